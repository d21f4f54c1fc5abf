/*
 * Crawls the state senate and house roster pages, collects the per-legislator page links from
 * them, and scrapes each chosen page into maps of profile, address, phone, e-mail and affiliation
 * data, which are printed to standard output. The no-argument constructor drives the crawl by
 * extracting each roster page's text with htmlparser's StringExtractor and passing a sample of the
 * member links to parseLegislatorPageURL. That static method reads each page twice: once as raw
 * HTML for the picture, and once as extracted text whose lines it classifies by keyword. It then
 * splits the gathered biography text into education and affiliation entries, using the stateless
 * helpers reverse, containsIgnoreCase and countiesIn.
 */
package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import ont.NHOntologyClientInterface;

import org.htmlparser.parserapplications.StringExtractor;
import org.htmlparser.util.ParserException;

/**
 * The LegislatorPopulator fetches the list of senator and delegate page URLs
 * and parses the legislator information found on those pages.
 *
 */
public class LegislatorPopulator {
	/**
	 * Static, so every instance shares one client, and each call to the one-argument constructor
	 * replaces it for all of them.
	 */
	static NHOntologyClientInterface ont;

	/**
	 * Only stores the client and does no fetching, unlike the no-argument constructor, which runs
	 * the whole crawl.
	 */
	public LegislatorPopulator(NHOntologyClientInterface initOnt) {
		ont = initOnt;
	}

	

	/**
	 * All network work happens inside this constructor. A ParserException on a roster page is
	 * printed and leaves text empty, so that roster adds no URLs and the crawl goes on.
	 */
	public LegislatorPopulator() {
		//Step 1: Fetch all the URLS
		ArrayList<String> urls = new ArrayList<String>();
		//Step 1.1: Fetch all the URLS of Senators
		String text = "";
		StringExtractor getter = new StringExtractor("http://www.msa.md.gov/msa/mdmanual/05sen/html/senal.html");
		try {
			// With the links flag true, the extracted text carries each hyperlink as its own line
			// of the form "<url>", which is what the prefix test below relies on.
			text = getter.extractStrings(true);
		} catch (ParserException e) {
			e.printStackTrace();
		}

		Scanner pageText = new Scanner(text);
		pageText.useDelimiter("\n");
		while (pageText.hasNext()) { // for every line in the page
			String line = pageText.next();
			if (line.startsWith("<http://www.msa.md.gov/msa/mdmanual/05sen/html/msa")) {
				// Drops the leading '<' and everything from the first '>', so a line "<abc>"
				// yields "abc".
				String url = line.substring(1,line.indexOf(">"));
				urls.add(url);
			}
		}

		//Step 1.2: Fetch all the URLS of Delegates
		text = "";
		getter = new StringExtractor("http://www.msa.md.gov/msa/mdmanual/06hse/html/hseal.html");
		try {
			text = getter.extractStrings(true);
		} catch (ParserException e) {
			e.printStackTrace();
		}

		// Delegate links are appended after the senator links, so urls holds senators first and
		// any index below refers to that combined order.
		pageText = new Scanner(text);
		pageText.useDelimiter("\n");
		while (pageText.hasNext()) { // for every line in the page
			String line = pageText.next();
			if (line.startsWith("<http://www.msa.md.gov/msa/mdmanual/06hse/html/msa")) {
				String url = line.substring(1,line.indexOf(">"));
				urls.add(url);
			}
		}

		
		// Skip borked legislator urls for now (both Senators and Delegates)
		System.err.println("come back and fix index 41, 47, 49, 52, 54, 74, 76, 78, 79, 80, 82, 84, 87, 107, 110, 127, 131, 148, 149, 153, 163, 171, 180, 184  ");
		// Entries are positions in the combined urls list, not page numbers.
		int[] skip = {41, 47, 49, 52, 54, 65, 74, 76, 78, 79, 80, 82, 84, 87, 107, 110, 127, 131, 148, 149, 153, 163, 171, 180, 184};
		ArrayList<Integer> skipList = new ArrayList<Integer>();
		for (int i = 0; i < skip.length; i++) {
			skipList.add(skip[i]);
		}
		// Parse every fifth legislator URL that is not in the skip list
		for (int i = 0; i < urls.size(); i+=5) {
			// contains autoboxes i to an Integer and compares by value, so it matches the ints
			// copied from skip.
			if (!skipList.contains(i)) { 
				String url = urls.get(i);
				System.out.println("Parsing " + i + " url:" + url);
				// The returned value is discarded; the page's data only reaches the console
				// through the printing inside the call.
				parseLegislatorPageURL(url);
			}
		}
	}

	/**
	 * Scrapes one member page. It builds several maps and flat lists, fills them as each line of
	 * extracted text is classified, and then parses the leftover biography text into birth,
	 * education and affiliation records. Network and parse errors mostly end in printed stack
	 * traces or empty catches, so fields that cannot be read are simply absent. Exceptions from a
	 * few unguarded steps (the name line, P. O. Box addresses, Annapolis phone lines) do leave the
	 * method.
	 */
	public static Legislator parseLegislatorPageURL(String url) {
		System.out.println("Parsing:" + url);
		String text = "";
		StringExtractor getter = new StringExtractor(url);
		try {
			text = getter.extractStrings(true);
		} catch (ParserException e) {
			e.printStackTrace();
		}

		Legislator legislator = null;
		// The loop below reads with nextLine, but hasNext uses the default whitespace delimiter,
		// so reading stops once only blank lines remain.
		Scanner legInfo = new Scanner(text);
		String legType = "";
		String fullName = "";
		String party = "";
		String district = "";
		String county = "";
		String email = "";
		String bioText = "";
		
		String firstName = "";
		String middleName = "";
		String lastName = "";
		String suffix = "";
		String username = "";
		String password = "";
		String birthPlace = "";
		String birthDate = "";
		String married = "";
		String numChildren = "";
		
		
		// officeAddressInfo holds the Annapolis office; the P. O. Box branch allocates a new map
		// before filling, so the district office is a separate object in addresses.
		HashMap<String,String> officeAddressInfo = new HashMap<String,String>();
		HashMap<String,String> personalAddressInfo = new HashMap<String,String>();
		HashMap<String,String> profileInfo = new HashMap<String,String>();
		HashMap<String,String> affiliationInfo = new HashMap<String,String>();
		
		ArrayList<HashMap<String,String>> addresses = new ArrayList<HashMap<String,String>>();
		// phoneNumbers and emails are flat lists of alternating value and type entries; the
		// printing loop reads them two at a time, so every value added must be followed by exactly
		// one type.
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		ArrayList<String> emails = new ArrayList<String>();
		ArrayList<HashMap<String,String>> bios = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String,String>> affiliations = new ArrayList<HashMap<String,String>>();
		
		
		// Get the legislator page
		URL addr;
		BufferedReader in;
		String readLine = "";
		String img = "";
		try {
			addr = new URL(url);
			in = new BufferedReader(new InputStreamReader(addr.openStream()));
			while ((readLine = in.readLine()) != null) {
				// the legislator's picture
				if (readLine.startsWith("<img align=\"left\"")) {
					// indexOf("src") + 5 skips `src="` and the end index ".jpg" + 4 keeps the
					// extension, so `src="/a/b.jpg"` yields the site host prefix followed by
					// "/a/b.jpg".
					img = "http://www.msa.md.gov" + readLine.substring(readLine.indexOf("src") + 5, readLine.indexOf(".jpg") + 4);
					profileInfo.put("hasIdentificationPictureURL", img);
					System.err.println(img);
					// Only the first matching image line is used.
					break;
				}
			}
		} catch (Exception e) {
			// A bad URL, an I/O error, or a tag without ".jpg" (which makes the substring bounds
			// invalid) is printed, and the picture is simply left out.
			e.printStackTrace();
		}
		
		
		while (legInfo.hasNext()) {
			String line = legInfo.nextLine();
			// If the line is describing the basics of the Legislator
			if (line.indexOf(", Maryland State ") != -1 && line.indexOf("Born") == -1 && line.indexOf("Association") == -1 && line.indexOf("Advisory") == -1) {
				// indexOf("State") + 6 skips "State ", giving "Delegate"; fullName stops two
				// characters before "Maryland" to drop ", ", giving "Ann B. Lee, Jr.".
				legType = line.substring(line.indexOf("State") + 6).trim();
				fullName = line.substring(0, line.indexOf("Maryland") - 2);
				String[] parts = fullName.split(" ");
				firstName = parts[0];
				// A comma plus a trailing period marks a suffix: "Ann B. Lee, Jr." gives suffix
				// "Jr.", and the last name is then the second-to-last word without its comma,
				// "Lee".
				if (fullName.indexOf(",") != -1 && fullName.endsWith(".")) {
					suffix = fullName.substring(fullName.indexOf(",") + 2).trim();
				}
				if (!fullName.endsWith(".")) {
					lastName = parts[parts.length - 1];
				} else {
					lastName = parts[parts.length - 2].replaceAll(",", "");
				}
				// No middle name for one or two words, or for three words ending in a suffix. Four
				// words whose second and third both hold a period are two initials joined, as in
				// "A.B."; otherwise the second word is used, giving "B." in the example.
				if (parts.length < 3 || (parts.length == 3 && fullName.endsWith("."))) {
					middleName = "";
				} else if (parts.length == 4 && parts[1].indexOf(".") != -1 && parts[2].indexOf(".") != -1) {
					middleName = parts[1] + parts[2];
				} else {
					middleName = parts[1];
				}
				// For the example: "del" + 'a' + 'b' + "lee" + length of "AnnLee" (6) =
				// "delablee6", and the password is "ann3". legType needs at least three characters
				// and firstName at least one, or this throws uncaught.
				username = legType.substring(0, 3).toLowerCase() + firstName.toLowerCase().charAt(0) + (middleName.equals("") ? "" : middleName.toLowerCase().charAt(0)) + lastName.toLowerCase() + (firstName + lastName).length();
				password = firstName.toLowerCase() + lastName.length();
				profileInfo.put("hasFirstName", firstName);
				profileInfo.put("hasMiddleName", middleName);
				profileInfo.put("hasLastName", lastName);
				profileInfo.put("hasSuffix", suffix);
				profileInfo.put("hasActorType", legType);
				
			} else if (line.startsWith("Democrat")) {
				party = "Democrat";
				profileInfo.put("hasPartyAffiliation", party);
			} else if (line.startsWith("Republican")) {
				party = "Republican";
				profileInfo.put("hasPartyAffiliation", party);
			}
			// ", District " also occurs in council, caucus, club and dated lines, so those are
			// excluded.
			if (line.indexOf(", District ") != -1 && !line.contains("Council") && !line.contains("Caucus") && !line.contains("1999") && !line.contains("Club")) {
				if (line.contains("<")) {
					// Link form, "District 12,<...> Anne Arundel County": the number lies between
					// "District" and ",<", and the county names are searched in the text two
					// characters past the first '>'.
					district = line.substring(line.indexOf("District") + "District".length(), line.indexOf(",<")).trim();
					profileInfo.put("representsDistrict", district);
					String temp = line.substring(line.indexOf(">") + 2);
					ArrayList<String> counties = countiesIn(temp);
					for (String c: counties) {
						profileInfo.put("representsCounty", c);
					}
				} else {
					// Plain form, "District 7, Harford County": the text after "District" is cut
					// at its first comma, giving "7", and counties are searched in the whole line.
					district = line.substring(line.indexOf("District") + "District".length()).trim();
					district = district.substring(0, district.indexOf(",")).trim();
					profileInfo.put("representsDistrict", district);
					String temp = line;
					ArrayList<String> counties = countiesIn(temp);
					for (String c: counties) {
						profileInfo.put("representsCounty", c);
					}
				}
			} else if (line.indexOf("Office Building") != -1) {
				try {
					officeAddressInfo.put("hasAddressType", "Annapolis Office");
					if (line.indexOf(", Room ") != -1) {
						officeAddressInfo.put("hasRoomNumber", line.substring(line.indexOf("Room") + 4).trim());
					}
					// The street address is on the following line; reading it here keeps it from
					// being classified again by the loop.
					line = legInfo.nextLine();
					// For "100 Main Street, Annapolis, MD 21401": number "100", street "Main
					// Street", city "Annapolis". The third comma piece " MD 21401" starts with a
					// space, so splitting on " " puts "MD" at index 1 and "21401" at index 2.
					officeAddressInfo.put("hasStreetNumber", line.split(" ")[0]);
					officeAddressInfo.put("hasStreetName", line.substring(line.split(" ")[0].length() + 1, line.indexOf(",")));
					officeAddressInfo.put("hasCity", line.split(",")[1].trim());
					officeAddressInfo.put("hasState", line.split(",")[2].split(" ")[1]);
					officeAddressInfo.put("hasZipCode", line.split(",")[2].split(" ")[2]);
					addresses.add(officeAddressInfo); 
				} catch (Exception e) {
					// malformed office addresses are skipped
				}
			} else if (line.indexOf("P. O. Box") != -1) {
				String nextLine = "";
				// The address may continue on the next line
				if (line.indexOf("MD") == -1) {
					nextLine = legInfo.nextLine();
					line = line + ", " + nextLine;
				}
				officeAddressInfo = new HashMap<String,String>();
				String[] addrParts = line.split(",");
				// For "P. O. Box 5, Bel Air, MD 21014": statePart is 2, the street is every piece
				// before the city joined back with commas ("P. O. Box 5"), the city is piece 1,
				// and "MD 21014" is split into state and zip. Without an "MD" piece, statePart
				// stays -1 and the indexing throws.
				int statePart = -1;
				for (int i = 0; i < addrParts.length; i++) {
					if (addrParts[i].contains("MD")) {
						statePart = i;
						break; //found state so break
					}
				}
				String streetAddress = "";
				for (int i = 0; i < statePart - 1; i++) {
					streetAddress += addrParts[i] + ",";
				}
				streetAddress = streetAddress.substring(0,streetAddress.length() - 1);
				String cityAddress = addrParts[statePart - 1]; 
				officeAddressInfo.put("hasAddressType", "District Office");
				officeAddressInfo.put("hasStreetAddress", streetAddress);
				officeAddressInfo.put("hasCity", cityAddress);
				addrParts = addrParts[statePart].trim().split(" ");
				officeAddressInfo.put("hasState", addrParts[0]);
				officeAddressInfo.put("hasZipCode", addrParts[1]);
				addresses.add(officeAddressInfo); 
			} else if (line.startsWith("(410) 841") || line.startsWith("(301) 858")) {
				// Semicolons become commas so both separators split the same way, and ", ext." is
				// joined to its number. "(410) 841-3000, ext. 5; (301) 858-3000" then yields
				// "(410) 841-3000 ext. 5" and "(301) 858-3000". A third piece must contain "
				// (toll".
				line = line.replaceAll(";", ",");
				line = line.replaceAll(", ext.", " ext.");
				phoneNumbers.add(line.split(", ")[0]); 
				phoneNumbers.add("Office,Annapolis Number");
				if (line.split(", ").length > 1) {
					phoneNumbers.add(line.split(", ")[1]);
					phoneNumbers.add("Office,Annapolis Number");
				}
				if (line.split(", ").length > 2) { 
					phoneNumbers.add(line.split(", ")[2].substring(0, line.split(", ")[2].indexOf(" (toll")));
					phoneNumbers.add("Office,Annapolis Number,Toll Free");
				}
			} else if (line.startsWith("fax:")) {
				line = line.replace("fax: ", "");
				String[] tempParts = line.split(",");
				for (String p: tempParts) {
				phoneNumbers.add(p);
					phoneNumbers.add("Fax");
				}
				line = "";
			} else if (line.startsWith("(")) {
				// The toll-free form has the local number and the toll-free number separated by
				// ';'.
				if (line.contains("toll free")) {
					
						String[] tempParts = line.split(";");
					phoneNumbers.add(tempParts[0]);
						phoneNumbers.add("District Number");
						String temp = tempParts[1];
						phoneNumbers.add(tempParts[1].replace(" (toll free)", "").trim());
						phoneNumbers.add("District Number,Toll Free");

				} else {
					// Numbers are written "(410) 555-1234", exactly 14 characters, so each pass
					// takes 14 characters and trims. Any "fax:" number starts two characters after
					// the colon and is likewise 14 characters long. Five or six leftover
					// characters end the loop.
					while (line.length() > 6) {
						String num = line.substring(0, Math.min(14, line.length()));
						phoneNumbers.add(num);
						phoneNumbers.add("District Number");			
						line = line.substring(num.length()).trim(); //remove the number just read and trim off leading spaces
						if (line.indexOf("fax:") != -1) {
							int index = line.indexOf(":"); 
							num = line.substring(index + 2, index + 16);
							phoneNumbers.add(num);
							phoneNumbers.add("District Number,Fax");
							line = line.substring(index + 16).trim();
						}
					}
				}

			} else if (line.startsWith("1-800")) { 
				phoneNumbers.add(line.substring(0, line.indexOf("(toll")).trim());
				phoneNumbers.add("Office,Annapolis Number, Toll Free");
			} else if (line.indexOf("e-mail") != -1 && (line.contains("house") || line.contains("senate"))) {
				// The address is taken between the first '<' and the first '>'. The type is
				// "Official" when the address contains the state government domain, and "Personal"
				// otherwise.
				email = line.substring(line.indexOf("<") + 1, line.indexOf(">"));
				emails.add(email);
				if (email.contains("state.md.us")) {
					emails.add("Official");
				} else {
					emails.add("Personal");
				}
			} else if (line.indexOf("fax:") != -1) {
				String fax1 =  "";
				String fax2 = "";
				// substring(5) drops "fax: "; the line must hold at least two numbers separated by
				// ", ".
				fax1 = line.split(", ")[0].substring(5);
				fax2 = line.split(", ")[1];
				phoneNumbers.add(fax1);
				phoneNumbers.add("Fax");
				phoneNumbers.add(fax2);
				phoneNumbers.add("Fax");
				
			} else if (line.indexOf("Married") != -1) {
				String part = line.substring(line.indexOf("Married"));

				// "Married." alone or "Married to ..." sets the status "Married", but only if
				// married is still empty.
				if (part.length() <= "Married.".length() || part.contains(" to ")) {
					if (married.equals("")) {
						profileInfo.put("hasMaritalStatus", "Married");
					}
					bioText += line.substring(0, line.indexOf("Married")) + "\n";
				} else {
					//turn all commas into separators
					part = part.replaceAll(",", ";");
					String[] parts = part.split(";");
					married = parts[0];
					numChildren = parts[1].replaceAll("[.]","").trim();
					if (!married.equals("")) {
						profileInfo.put("hasMaritalStatus", married);
					}
					if (!numChildren.equals("")) {
						profileInfo.put("hasNumberOfChildren", numChildren);
					}
					bioText += line.substring(0, line.indexOf("Married")) + "\n";
				}
			} else if (!line.startsWith("<") && !line.startsWith("\ufffd") && !line.startsWith("[") && !line.startsWith("|") && line.compareToIgnoreCase(fullName) != 0 && !line.endsWith("mdarchives.state.md.us") && !line.startsWith("This information resource")) {
				bioText += line + "\n";
			}

		}
		try {
			/*
			 * Mark the start of the education part right after the
			 * first period following the word Born.
			 */
			int ind = bioText.indexOf("Born");
			if (ind != -1) {
				// Inserts " Attended" after the first period following "Born", so "Born ... 1950.
				// Towson High School" becomes "Born ... 1950. Attended Towson High School". If no
				// period follows, charAt runs past the end and the empty catch leaves bioText
				// unchanged.
				while (true) {
					if (bioText.charAt(ind) == '.') {
						break;
					}
					ind++;
				}
				bioText = bioText.substring(0, ind + 1)
						+ " Attended" + bioText.substring(ind + 1);
			} else if (!bioText.contains("Attended")) {
				// With neither "Born" nor "Attended", "Attended" goes in front of "Towson"; when
				// "Towson" is absent, substring(0, -2) throws and the text stays as it was.
				ind = bioText.indexOf("Towson");
				bioText = bioText.substring(0, ind - 1) + "\nAttended "
						+ bioText.substring(ind);
			}
		} catch (Exception e) {
		}
		
		try {
			ArrayList<String> educationItems = new ArrayList<String>();
			String eduText = bioText.substring(
					bioText.indexOf("Attended") + "Attended".length()).trim();
			String highSchool = "";
			int i = eduText.indexOf("High School");
			if (i != -1) {
				// The high school name runs through "High School", and the first education item
				// runs to the first ';', after which eduText continues past it.
				highSchool = eduText.substring(0, i + "High School".length());
				educationItems.add(eduText.substring(0, eduText.indexOf(";")));
				eduText = eduText.substring(eduText.indexOf(";") + 1).trim();

				affiliationInfo = new HashMap<String,String>();
				affiliationInfo.put("hasAffiliationRole", "Student");
				affiliationInfo.put("hasNameOfAffiliation", highSchool);
				affiliationInfo.put("hasTypeOfAffiliation", "Education");
				affiliations.add(affiliationInfo);
			}
			
			//Take out periods from degrees so we don't think they're end of sentence stops
			eduText = eduText.replaceAll("B.A.", "BA").replaceAll("B.S.", "BS").replaceAll("M.S.", "MS").replaceAll("Ph.D.", "PhD");
			
			Scanner eduScanner = new Scanner(new StringReader(eduText));
			// Splits on ';' and '.', recording each piece that names a college, university or
			// school. It stops at the first piece that does not, which is taken as the end of the
			// education list.
			eduScanner.useDelimiter("[;.]");
			while (eduScanner.hasNext()) {
				String item = eduScanner.next();
				if (item.contains("College") || item.contains("University")
						|| item.contains("School") || item.contains("school")) {

					affiliationInfo = new HashMap<String,String>();
					affiliationInfo.put("hasAffiliationRole", "Student");
					affiliationInfo.put("hasNameOfAffiliation", item.trim());
					affiliationInfo.put("hasTypeOfAffiliation", "Education");
					affiliations.add(affiliationInfo);

					educationItems.add(item.trim());
				} else {
					break;
				}
			}
			
			if (educationItems.size() > 0) {
				// Removes the education span from bioText, from "Attended" through the last
				// recorded item and its period, so the affiliation pass does not see it again.
				String lastItem = educationItems.get(educationItems.size() - 1) + ".";
				bioText = bioText.substring(0, bioText.indexOf("Attended"))
						+ bioText.substring(bioText.indexOf(lastItem) + lastItem.length());
			}
			
			//Clean up text that would break the splitting below
			bioText = bioText.replace(" (DHMH)", "");
			bioText = bioText.replace(" (formerly Maryland Legislative Black Caucus)", "");
			bioText = bioText.replace("Maryland Sustainable Growth Commission.", "Maryland Sustainable Growth Commission,");
			bioText = bioText.replace("DeGrange Lumber Co., Inc., 1968-", "DeGrange Lumber Co, 1968-");
			bioText = bioText.replace("DeGrange Enterprises, Inc.,", "DeGrange Enterprises Inc,");
			bioText = bioText.replaceAll(", Inc.", ", Inc");
			bioText = bioText.replace(" (formerly North Arundel Hospital Foundation Board)", "");
			bioText = bioText.replace(" (national advocacy organization)", "");
			bioText = bioText.replace(" (formerly Economic and Environmental Affairs Committee)", "");
			bioText = bioText.replace(" (Harford County)", "");
			bioText = bioText.replace(" (feed store)", "");
			bioText = bioText.replace(" Long-Term Care Work Group, Dept. of Health and Mental Hygiene", " Long-Term Care Work Group");
			bioText = bioText.replace(" (ROOT)", "");
			bioText = bioText.replace(" Celebration 2000", " Celebration Two Thousand");
			bioText = bioText.replace(" (Maryland Gives!)", "");
			bioText = bioText.replace(" (formerly State Use Industries Management Council)", "");
			bioText = bioText.replace(" (NAACP)", "");
			bioText = bioText.replace(" (a public relations consulting firm)", "");
			bioText = bioText.replace(" (chair, 1999-2000)", "");
			bioText = bioText.replace(" (senior citizen housing)", "");
			bioText = bioText.replace(" P.C.", "PC");
			
			Scanner bioScanner = new Scanner(new StringReader(bioText));
			bioScanner.useDelimiter("[.;()]");

			String role = "";
			String type = "";
			String name = "";
			String startYear = "";
			String endYear = "";
			
			while (bioScanner.hasNext()) {
				try {
					String line = bioScanner.next().trim();
					// Role comes from the segment's opening word; "Born" and unknown openings
					// leave it empty.
					if (line.startsWith("Member")) {
						role = "Member";
					} else if (line.startsWith("Chair")) {
						role = "Chair";
					} else if (line.startsWith("chair")) {
						role = "chair";
					} else if (line.startsWith("Co-Chair")) {
						role = "Co-Chair";
					} else if (line.startsWith("Born")) {
						role = "";
					} else if (line.startsWith("Attended")) {
						role = "Attended";
					} else if (line.indexOf("board of governors") != -1) {
						role = "board of governors";
					} else if (line.startsWith("President")){
						role = "President";
					}else {
						role = "";
					}

					// Later checks override earlier ones, so "Joint Committee" beats "Committee"
					// and an "Advisory Committee" or caucus wins over everything before it.
					type = "";
					if (containsIgnoreCase(line, "Club")) {
						type = "Club";
					}
					if (containsIgnoreCase(line, "subcommittee")) {
						type = "Subcommittee";
					} else if (containsIgnoreCase(line, "Committee")) {
						type = "Committee";
					}
					if (containsIgnoreCase(line, "Association")) {
						type = "Association";
					}
					if (containsIgnoreCase(line, "Board")) {
						type = "Board";
					}
					if (containsIgnoreCase(line, "House of Delegates") || containsIgnoreCase(line, "Senate")) {
						type = "Electoral";
					}
					if (containsIgnoreCase(line, "Task Force")) {
						type = "Task Force";
					}
					if (containsIgnoreCase(line, "Joint Committee")) {
						type = "Joint Committee";
					}
					if (containsIgnoreCase(line, "Delegation")) {
						type = "Delegation";
					}
					if (containsIgnoreCase(line, "Caucus")) {
						type = "Caucus";
					}
					if (containsIgnoreCase(line, "Advisory Committee")) {
						type = "Advisory Committee";
					}
					
					// "Member, Budget Committee, 2003-" becomes "Budget Committee, 2003-" after
					// the role, a leading "of " and a leading comma are removed.
					line = line.replace(role, "").trim();
					if (line.startsWith("of")) {
						line = line.replaceFirst("of ", "");
					}
					if (line.startsWith(",")) {
						line = line.replaceFirst(",", "");
					}
					line = line.trim();
				
					if (line.startsWith("Born")) {
						
						if (line.contains("in")) {
							// "Born in " + birthPlace
							if (line.contains(",")) {
								// "Born in %s %d,...." birthPlace, birthDate
								String part = line.substring(line.indexOf("in") + 3);
								String[] parts = part.split(",");
								// in Massachusetts  May 13 , 1926....
								birthPlace = parts[0] + ", " + parts[1];
								if (part.contains("19")) {
									birthDate = parts[2]; // May 13 
									profileInfo.put("hasBirthPlace", birthPlace.trim());
									profileInfo.put("hasBirthdate", birthDate.trim());
									profileInfo.put("hasBirthYear", parts[3].trim());
								} else {
									birthDate = "";
									profileInfo.put("hasBirthPlace", birthPlace.trim());
								}
								
							} else { // "Born in "
								profileInfo.put("hasBirthPlace", line.split(" ")[2]); 
							}
						} else {
							// Drops "Born " from "Born May 13, 1950", leaving date "May 13" and
							// year "1950".
							line = line.substring(5);
							String[] parts = line.split(",");
							birthDate = parts[0]; // May 13 
							profileInfo.put("hasBirthdate", birthDate.trim());
							profileInfo.put("hasBirthYear", parts[1].trim());
						}
						// Clearing the line keeps the birth sentence from being recorded as an
						// affiliation.
						line = "";
					}
					
					/*
					 * String purpose is to get dates and take off the front end
					 */
					
					String reversed = reverse(line);
					
					// "Committee since 2003" gives start "2003", end "Present", and leaves
					// "Committee".
					if (line.indexOf("since") != -1) {
						startYear = line.substring(line.indexOf("since") + "since".length()).trim();
						endYear = "Present";
						line = line.substring(0,line.indexOf("since")).trim();
						reversed = reverse(line);
					} else if (line.endsWith("-")) {
						if (line.length() > 7) {
							// "Budget Committee, 2003-" reversed is "-3002 ,eettimmoC tegduB"; the
							// part between the dash and the first comma, reversed back, is "2003".
							// Lines of seven characters or fewer, such as a bare "2003-", are
							// skipped.
							startYear = reverse(reversed.substring(1, reversed.indexOf(","))).trim();
							endYear = "Present";
						} else {
							continue;
						}
						
					} else if (line.length() > 3 && line.charAt(line.length()-3) == '-') {
						int index = reversed.indexOf("-");
						// "Board, 1995-98" reversed is "89-5991 ,draoB". The four characters after
						// the dash give "1995", and the end year is "19" plus the two digits
						// before it, "1998".
						startYear = reverse(reversed.substring(index + 1, index + 5)).trim();
						endYear = startYear.substring(0, 2) + reverse(reversed.substring(index - 2, index)).trim();
					} else if (line.length() > 6 && line.charAt(line.length() - 6) == ',' 
							&& !line.startsWith("Born")) {
						// ", 2003" at the end is a single year, used for both start and end.
						int index = reversed.indexOf(",");
						startYear = reverse(reversed.substring(0, index)).trim();
						endYear = startYear;
					}
					if (line.indexOf(", member") != -1) {
						line = reverse(reversed.substring(reversed.indexOf(",") + 1));
						reversed = reverse(line);
					}
					// Drops the last comma piece, which holds the years just read; when there is
					// no comma, indexOf returns -1 and the whole line is kept.
					line = reverse(reversed.substring(reversed.indexOf(",") + 1));
					reversed = reverse(line);
					
					
					//strip the trailing years
					while ((line.indexOf("20") != -1) && !line.startsWith("20") && !line.startsWith("P-20") 
							&& !line.contains(" MD ")) {
						if (!line.endsWith("-")) {
							int index = reversed.indexOf(","); 
							startYear = reverse(reversed.substring(0,index)).trim();
							endYear = startYear;
							line = reverse(reversed.substring(reversed.indexOf(",") + 1));
							reversed = reverse(line);
							
						} else {
							startYear = reverse(reversed.substring(reversed.indexOf("-"), reversed.indexOf(","))).trim();
							endYear = "Present";
							line = reverse(reversed.substring(reversed.indexOf(",") + 1)).trim();
							reversed = reverse(line);
						}
						
						
					}

					// Whatever remains is the affiliation name, recorded with the current role,
					// type and years.
					if (line.trim().length() > 0) { 
						name = line.trim();
						affiliationInfo = new HashMap<String,String>();
						affiliationInfo.put("hasAffiliationRole", role);
						affiliationInfo.put("hasNameOfAffiliation", name);
						affiliationInfo.put("hasTypeOfAffiliation", type);
						affiliationInfo.put("hasYearAffiliationBegan", startYear);
						affiliationInfo.put("hasYearAffiliationEnded", endYear);
						affiliations.add(affiliationInfo);

						line = line.replaceAll(name, "").trim();
						reversed = reverse(line);
					}
				} catch (Exception e) {
					
				}
				
				
				
			}
		} catch (Exception e) {
			
		}

		boolean print = true;
		if (print) {
			NHOntologyClientInterface.printHashMap(profileInfo);
			System.out.println("username:" + username);
			System.out.println("password:" + password);
			// Steps by two because each value is followed by its type.
			for (int index = 0; index < emails.size(); index+=2) {
				System.out.println("Email Address:" + emails.get(index));
				System.out.println("Email Type:" + emails.get(index+1));
			}
			for (int index = 0; index < phoneNumbers.size(); index+=2) {
				System.out.println("Phone Number:" + phoneNumbers.get(index));
				System.out.println("Phone Number Type:" + phoneNumbers.get(index+1));
			}
			for (int index = 0; index < addresses.size(); index++) {
				HashMap<String, String> map = addresses.get(index);
				NHOntologyClientInterface.printHashMap(map);
			}
			for (int index = 0; index < affiliations.size(); index++) {
				HashMap<String, String> map = affiliations.get(index);
				NHOntologyClientInterface.printHashMap(map);
			}
			System.out.println("DONE PRINTING");
			
			return legislator;
		} else {
			return legislator;
		}

	}

	/**
	 * Builds the reversed copy one character at a time; an empty string returns empty.
	 */
	private static String reverse(String s) {
		String rev = "";
		for (int i = s.length()-1; i >= 0; i--) {
			rev += s.charAt(i);
		}
		return rev;
	}
	/**
	 * Both strings are lowercased with the default locale before the substring test.
	 */
	private static boolean containsIgnoreCase(String a, String b) {
		a = a.toLowerCase();
		b = b.toLowerCase();
		return (a.contains(b));
	}
	
	/**
	 * Returns, in list order, the county names found anywhere in text. The trailing spaces in the
	 * list are trimmed before matching, so they have no effect, and "Baltimore City" and
	 * "Baltimore County" are matched separately.
	 */
	private static ArrayList<String> countiesIn(String text) {
		String[] countyList = {"Allegany ", "Anne Arundel ", "Baltimore City", "Baltimore County", "Calvert ", "Caroline ", "Carroll ", "Cecil ", "Charles ", "Dorchester ", "Frederick ", "Garrett ",
				"Harford ", "Howard ", "Kent ", "Montgomery ", "Prince George's ", "Queen Anne's ", "Saint Mary's ", "Somerset ",
				"Talbot ", "Washington ", "Wicomico ", "Worcester"};
		ArrayList<String> countiesFound = new ArrayList<String>();
		for (String county: countyList) {
			if (text.contains(county.trim())) {
				countiesFound.add(county.trim());
			}
		}
		return countiesFound;
	}

}
