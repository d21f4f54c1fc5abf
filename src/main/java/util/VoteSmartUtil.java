/*
 * Command-line scraper that fetches a fixed candidate's evaluations page as text and scans it line
 * by line. It prints the issue names, any endorsements, and tab-separated rows of subject, year,
 * organization and score, then prints the campaign-finance page line by line. Parsing relies on
 * exact marker lines; if a marker is missing, nextLine throws NoSuchElementException.
 */
package util;

import java.util.ArrayList;
import java.util.Scanner;

import ont.NHOntologyClientInterface;

public class VoteSmartUtil {

	// Scrapes a candidate's evaluations and campaign finance pages and prints them
	public static void main(String[] args){
		String legID = "36182";
		String url = "http://votesmart.org/candidate/evaluations/" + legID;
		String text = NHOntologyClientInterface.getWebsiteText(url);
		Scanner scan = new Scanner(text);
		String line = "";
		while(!line.endsWith(">Issues"))
			line = scan.nextLine();
		ArrayList<String> issueTypes = new ArrayList<String>();
		// Every line after the one ending ">Issues" is kept, with text up to its first '>'
		// removed, through the line ending "Donate Now", which is also kept.
		while(!line.endsWith("Donate Now")){
			line = scan.nextLine();
			line = line.substring(line.indexOf(">")+1);
			issueTypes.add(line);
		}
		System.out.println(issueTypes);
		System.out.println(issueTypes.size());
		while(!line.endsWith("Issue Positions (Political Courage Test)"))
			line = scan.nextLine();
		
		String subject = "";
		String year = "";
		ArrayList<String> output = new ArrayList<String>();
		// Stops at the end of input or at a line containing ">History".
		while(scan.hasNext()){
			line = scan.nextLine();
			System.out.println("line:"+line);
			if(line.contains(">History")){
				break;
			}
			ArrayList<String> endorsements = new ArrayList<String>();
			// Endorsements are printed only and do not go into output.
			if(line.endsWith(" Endorsements")){
				line = scan.nextLine();
				while(!line.endsWith("About Project Vote Smart")){
					line = line.substring(line.indexOf(">")+1);
					endorsements.add(line);
					line = scan.nextLine();
				}
				System.out.println("endorsements:"+endorsements);
				
			}
			if(issueTypes.contains(line)){
				System.out.println("line is a subject");
				subject = line;
			}
			// A numeric line opens a row: the next line, with text up to its first '>' removed, is
			// the organization, and the line after it is the raw score. The most recent subject
			// line is used.
			if(isNumber(line)){
				System.out.println("line is a number");
				year = line;
				line = scan.nextLine();
				String org = line.substring(line.indexOf(">")+1);
				String score = scan.nextLine();
				output.add(subject+"\t"+year+"\t"+org+"\t"+score+"\t");
			}
		}
		for(String out:output)
			System.out.println(out);
		
		url = "http://votesmart.org/candidate/campaign-finance/" + legID;
		text = NHOntologyClientInterface.getWebsiteText(url);
		scan = new Scanner(text);
		
		line = "";
		while(scan.hasNext()){
			line = scan.nextLine();
			System.out.println(line);
		}
	}

	/**
	 * Removes every hyphen and then tries to parse the rest as an int, so a line like 12-14 counts
	 * as 1214. An empty line, a lone hyphen, or a value beyond int range returns false.
	 */
	private static boolean isNumber(String text) {
		try{
			text = text.replace("-", "");
			Integer.valueOf(text);
			return true;
		}catch(Exception e){
			return false;
		}
	}

}
