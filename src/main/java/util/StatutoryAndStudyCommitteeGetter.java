/*
 * Collects statutory and study committee records by scraping an ASP.NET committee website.
 * getStatutoryAndStudyCommittees posts the search form for active committees, and
 * addStatutoryStudyCommitteeFromUrl then follows each details link.
 * addStatutoryStudyCommitteeFromFile does the same for addresses listed in urls.txt under
 * Driver.dbDirectory. Each details page is fetched twice: the plain GET page supplies reports,
 * general info, members and committee details, while the response to posting its own form tokens
 * back with the previous-meetings button supplies only the meeting dates. Pages become org.w3c.dom
 * documents so ParserUtil can query them with XPath, and each filled StatutoryStudyCommittee is
 * appended to a caller-owned list.
 */
package util;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import main.Driver;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and share no state; each call carries its data through the list and
 * document parameters.
 */
public class StatutoryAndStudyCommitteeGetter {

	/**
	 * Runs the whole scrape and prints every collected committee through its toString.
	 */
	public static void main(String[] args) {

 		ArrayList<StatutoryStudyCommittee> committees = StatutoryAndStudyCommitteeGetter
				.getStatutoryAndStudyCommittees();
		for (StatutoryStudyCommittee comm : committees){
			System.out.println(comm.toString());
		}
	}

	/**
	 * Builds one committee per line of urls.txt, using each line as a complete address with no
	 * base prefix. The document and the three token parameters are reassigned for each URL before
	 * they are read, so the values passed in are not used.
	 */
	public static void addStatutoryStudyCommitteeFromFile(
			ArrayList<StatutoryStudyCommittee> statutoryStudyCommitteeList,
			org.w3c.dom.Document document, String viewState,
			String viewStateGenarator, String eventValidation) {
		try {
			// hasNext skips whitespace, so trailing blank lines end the loop, but a blank line
			// between entries is still read as an empty URL.
			Scanner scan = new Scanner(new File(Driver.dbDirectory + "/urls.txt"));
			ArrayList<String> urls = new ArrayList<String>();
			while (scan.hasNext())
				urls.add(scan.nextLine());
			for (String url : urls) {
				StatutoryStudyCommittee statutoryStudyCommittee = new StatutoryStudyCommittee();
				String committeeUrl = url;
				// This GET result is the source of the form tokens and of every field except the
				// meeting dates.
				document = ParserUtil.getUrlHtmlDataByJsoup(committeeUrl);
				System.out.println("committee url:" + committeeUrl);

				String committeeName = "";
				// An ASP.NET postback needs the same hidden __VIEWSTATE, __VIEWSTATEGENERATOR and
				// __EVENTVALIDATION values the page rendered, because the server checks them
				// before it handles the button.
				viewState = ParserUtil.getNodeValue(document,
						"//input[@id='__VIEWSTATE']/@value");
				viewStateGenarator = ParserUtil.getNodeValue(document,
						"//input[@id='__VIEWSTATEGENERATOR']/@value");
				eventValidation = ParserUtil.getNodeValue(document,
						"//input[@id='__EVENTVALIDATION']/@value");

				// Post the form back to get the page including previous meetings
				String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0";
				org.jsoup.nodes.Document jsoupDoc = Jsoup
						.connect(committeeUrl)
						.header("Host", "http://www.gencourt.state.nh.us")
						.timeout(35000)
						.userAgent(userAgent)
						.referrer(committeeUrl)
						.ignoreContentType(true)
						.data("__VIEWSTATE", viewState)
						.data("__VIEWSTATEGENERATOR", viewStateGenarator)
						.data("__EVENTVALIDATION", eventValidation)
						.data("btnoldmeetings", "Show Previous Meetings")
						.cookie("ASP.NET_SessionId",
								"YOUR_SESSION_ID")
						.parser(Parser.xmlParser()).post();

				// The body is serialized and reparsed by getDocFromStr so XPath can run on it. If
				// the response has no body, first() yields null and the NullPointerException
				// reaches the outer catch, ending the loop.
				Element mainContent = jsoupDoc.select("body").first();
				String bodyHtml = mainContent.toString();
				System.out.println("start aa");
				System.out.println(bodyHtml);
				System.out.println("end aa");
				org.w3c.dom.Document document1 = ParserUtil.getDocFromStr(bodyHtml);

				ArrayList<BillDocument> reports = new ArrayList<BillDocument>();
				// Reports come from the GET page, not from the postback response.
				NodeList reportList = ParserUtil.getNodeList(document,
						"//a[contains(@href,'.pdf')]");
				for (int reportIndex = 0; reportIndex < reportList.getLength(); reportIndex++) {
					Node reportNode = reportList.item(reportIndex);
					BillDocument billDocument = new BillDocument();
					// The href is appended to the committee site's base path, so a relative href
					// such as reports/final.pdf becomes that base plus reports/final.pdf.
					billDocument
							.setUrl("http://www.gencourt.state.nh.us/statstudcomm/"
									+ ParserUtil.getNodeValue(reportNode,
											"./@href"));
					billDocument.setName(ParserUtil.getNodeValue(reportNode,
							"./text()"));
					reports.add(billDocument);
				}
				statutoryStudyCommittee.setReports(reports);
				// A single row holds the Year, Bill Number and Effective Date labels, and each
				// value is the cell right after its label; for a row Year: | 2015 | Bill Number: |
				// HB 1, year is 2015.
				Node generalInfoNode = ParserUtil.getNode(document,
						"//tr[td[text()='Year:']]");
				String year = ParserUtil.getNodeValue(generalInfoNode,
						"./td[text()='Year:']/following-sibling::td[1]");
				String billNumber = ParserUtil.getNodeValue(generalInfoNode,
						"./td[text()='Bill Number:']/following-sibling::td[1]/a");
				String effectiveDate = ParserUtil
						.getNodeValue(generalInfoNode,
								"./td[text()='Effective Date:']/following-sibling::td[1]");
				// Unlike the row lookups, amending bills are searched across the whole document,
				// and the italic text in the cell after the label is taken.
				String ammendmentBill = ParserUtil.getNodeValue(document,
						".//td[text()='Amending Bills:']/following-sibling::td[1]/i");
				statutoryStudyCommittee.setAmendingBills(ammendmentBill);
				statutoryStudyCommittee.setYear(year);
				statutoryStudyCommittee.setName(committeeName);
				statutoryStudyCommittee.setTitle(committeeName);
				// A missing bill number leaves the committee's bill number unset; otherwise
				// Bill.formatBillNum normalizes it.
				if (billNumber == null)
					billNumber = "";
				else
					statutoryStudyCommittee.setBillNumber(Bill
							.formatBillNum(billNumber));
				statutoryStudyCommittee.setEffectiveDate(effectiveDate);
				// The second info row is found by its Report Filed label and also carries Chapter
				// Law and RSA Chapter.
				generalInfoNode = ParserUtil.getNode(document,
						"//tr[td[text()='Report Filed:']]");
				String chapterLaw = ParserUtil.getNodeValue(generalInfoNode,
						"./td[text()='Chapter Law:']/following-sibling::td[1]");
				String RSAChapter = ParserUtil.getNodeValue(generalInfoNode,
						"./td[text()='RSA Chapter:']/following-sibling::td[1]");
				String reportFiled = ParserUtil.getNodeValue(generalInfoNode,
						"./td[text()='Report Filed:']/following-sibling::td[1]");
				statutoryStudyCommittee.setLaw(chapterLaw);
				statutoryStudyCommittee.setRsa(RSAChapter);
				statutoryStudyCommittee.setReportFiled(reportFiled);
				// The third info row is found by its Final Report Due label and also carries the
				// committee status.
				generalInfoNode = ParserUtil.getNode(document,
						"//tr[td[text()='Final Report Due:']]");
				String status = ParserUtil
						.getNodeValue(generalInfoNode,
								"./td[text()='Comm. Status:']/following-sibling::td[1]");
				String finalReportDue = ParserUtil
						.getNodeValue(generalInfoNode,
								"./td[text()='Final Report Due:']/following-sibling::td[1]");
				statutoryStudyCommittee.setStatus(status);
				statutoryStudyCommittee.setFinalReportDue(finalReportDue);

				// Each cell of the dlist table yields one entry, its own direct text.
				NodeList memberList = ParserUtil.getNodeList(document,
						"//table[@id='dlist']/tbody/tr/td");
				ArrayList<String> memberNames = new ArrayList<String>();
				for (int memberIndex = 0; memberIndex < memberList.getLength(); memberIndex++) {
					Node membrNode = memberList.item(memberIndex);
					memberNames.add(ParserUtil.getNodeValue(membrNode,
							"./text()"));
				}
				statutoryStudyCommittee.setMemberNames(memberNames);
				// The details are the first cell in table6 that contains a bold element. Each bold
				// label is followed by a text node holding its value; when no such cell exists,
				// these four fields stay unset.
				Node comitteeDetailsNode = ParserUtil.getNode(document,
						"//table[@id='table6']/tbody/tr/td[b]");
				if (comitteeDetailsNode != null) {
					String firstMeeting = ParserUtil
							.getNodeValue(comitteeDetailsNode,
									"./b[text()='First Meeting:']/following-sibling::text()[1]");
					String quorum = ParserUtil
							.getNodeValue(comitteeDetailsNode,
									"./b[text()='Quorum:']/following-sibling::text()[1]");
					String report = ParserUtil
							.getNodeValue(comitteeDetailsNode,
									"./b[text()='Report:']/following-sibling::text()[1]");
					String terminationDate = ParserUtil
							.getNodeValue(comitteeDetailsNode,
									"./b[text()='Termination Date:']/following-sibling::text()[1]");

					statutoryStudyCommittee.setFirstMeeting(firstMeeting);
					statutoryStudyCommittee.setQuorum(quorum);
					statutoryStudyCommittee.setReport(report);
					statutoryStudyCommittee.setTermination(terminationDate);
				}
				ArrayList<String> meetingDates = new ArrayList<String>();
				// Meeting dates come from the postback response, since only that page lists
				// previous meetings; a row is picked when one of its cells contains AM or PM.
				NodeList meetingdateNodeList = ParserUtil.getNodeList(document1,
						"//table[@id='tablems']/tr[td[contains(text(),'PM') or contains(text(),'AM')]]");
				for (int meetingIndex = 0; meetingIndex < meetingdateNodeList
						.getLength(); meetingIndex++) {
					Node meetingNode = meetingdateNodeList.item(meetingIndex);
					String temp = ParserUtil
							.getNodeValue(meetingNode,
									"./td[contains(text(),'PM') or contains(text(),'AM')]");
					// Joins the time cell and the cell after it, so 10:00 AM and Room 100 become
					// "10:00 AM    -      Room 100".
					temp = temp
							+ "    -      "
							+ ParserUtil
									.getNodeValue(meetingNode,
											"./td[contains(text(),'PM') or contains(text(),'AM')]/following-sibling::td");

					meetingDates.add(temp);

				}
				statutoryStudyCommittee.setMeetingDates(meetingDates);

				// The stored URL is the line exactly as read from the file.
				statutoryStudyCommittee.setURL(committeeUrl);
				statutoryStudyCommitteeList.add(statutoryStudyCommittee);
			}
			// Prints every address read, after all committees are processed.
			System.out.println("url list:");
			for (String url : urls) {
				System.out.println(url);
			}
		} catch (Exception e) {
			// Any failure stops the remaining URLs, but committees already added stay in the
			// caller's list.
			e.printStackTrace();
		}
	}

	/**
	 * Returns active statutory and study committees, possibly partial or empty if a request or
	 * parse fails.
	 */
	public static ArrayList<StatutoryStudyCommittee> getStatutoryAndStudyCommittees() {
		ArrayList<StatutoryStudyCommittee> statutoryStudyCommitteeList = new ArrayList<StatutoryStudyCommittee>();

		try {
			// The search page is fetched first only to obtain the hidden form tokens needed for
			// the search post.
			org.w3c.dom.Document document = ParserUtil
					.getUrlHtmlDataByJsoup("http://www.gencourt.state.nh.us/statstudcomm/");
			String viewState = ParserUtil.getNodeValue(document,
					"//input[@id='__VIEWSTATE']/@value");
			String viewStateGenarator = ParserUtil.getNodeValue(document,
					"//input[@id='__VIEWSTATEGENERATOR']/@value");
			String eventValidation = ParserUtil.getNodeValue(document,
					"//input[@id='__EVENTVALIDATION']/@value");
			String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0";
			// The search post switches on the active statutory and study flags, turns off both
			// archives, leaves every filter blank, and allows 200000 ms before timing out.
			System.out.println("start jouspDoc");
			// Submit the search form for active statutory and study committees
			org.jsoup.nodes.Document jsoupDoc = Jsoup
					.connect("http://www.gencourt.state.nh.us/statstudcomm/")
					.timeout(200000)
					.userAgent(userAgent)
					.referrer("http://www.gencourt.state.nh.us/statstudcomm/")
					.ignoreContentType(true)
					.data("__VIEWSTATE", viewState)
					.data("__VIEWSTATEGENERATOR", viewStateGenarator)
					.data("__EVENTVALIDATION", eventValidation)
					.data("StatAct", "on")
					.data("StatArch", "off")
					.data("studyact", "on")
					.data("studyArch", "off")
					.data("txtyear", "")
					.data("txtkeyword", "")
					.data("txtbillnumber", "")
					.data("txtchapternumber", "")
					.data("drplegislator", "")
					.data("txtchapterlaw", "")
					.data("txtreportduedate", "")
					.data("txtmeetingdate", "")
					.data("rbl", "1")
					.data("cmdsubmit", "Submit")
					.cookie("ASP.NET_SessionId",
							"YOUR_SESSION_ID")
					.parser(Parser.xmlParser()).post();
			System.out.println("done jouspDoc");
			// A response without a body makes mainContent null, and the exception is printed below
			// with an empty list returned.
			Element mainContent = jsoupDoc.select("body").first();

			String bodyHtml = mainContent.toString();
			System.out.println("start aa");

			// The search results replace the search page, and the tokens are passed on although
			// the callee reads fresh ones for each details page.
			document = ParserUtil.getDocFromStr(bodyHtml);
			System.out.println("done aa");
			addStatutoryStudyCommitteeFromUrl(statutoryStudyCommitteeList,
					document, viewState, viewStateGenarator, eventValidation);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The printed size reflects only committees whose details were gathered before any
		// exception.
		System.out.println("Size--" + statutoryStudyCommitteeList.size());
		return statutoryStudyCommitteeList;
	}

	/**
	 * Walks every details link in the search results and builds a committee for each one marked
	 * Active. The fields are gathered the same way as in addStatutoryStudyCommitteeFromFile,
	 * except that the name and title come from the link text.
	 */
	public static void addStatutoryStudyCommitteeFromUrl(
			ArrayList<StatutoryStudyCommittee> statutoryStudyCommitteeList,
			org.w3c.dom.Document document, String viewState,
			String viewStateGenarator, String eventValidation) {
		try {
			ArrayList<String> urls = new ArrayList<String>();
			// Only anchors whose href contains details.aspx?id= are treated as committee links.
			NodeList nodeList = ParserUtil.getNodeList(document,
					"//a[contains(@href,'details.aspx?id=')]");
			for (int index = 0; index < nodeList.getLength(); index++) {

				Node node = nodeList.item(index);
				// The status is read from a font cell in the rows after the link's row. A null
				// value here throws at the contains check below, and the catch then ends the whole
				// loop.
				String isActiveComittee = ParserUtil.getNodeValue(node,
						"./parent::td/parent::tr/following-sibling::tr/td/font");
				String committeeName = ParserUtil.getNodeValue(node,
						"./text()");
				String committeeUrl = ParserUtil.getNodeValue(node, "./@href");
				System.out.println("process:" + committeeUrl);
				// Every link is recorded for the final printout, including links later skipped as
				// inactive.
				urls.add("http://www.gencourt.state.nh.us/statstudcomm/"
						+ committeeUrl);
				// The details page is processed only when ParserUtil.checkForNullOrEmptyString
				// returns true for the raw href.
				if(ParserUtil.checkForNullOrEmptyString(committeeUrl)){
				if (isActiveComittee.contains("Active")) {
					StatutoryStudyCommittee statutoryStudyCommittee = new StatutoryStudyCommittee();

					// The href is relative, so it is prefixed with the site's base path before
					// fetching.
					committeeUrl = "http://www.gencourt.state.nh.us/statstudcomm/"
							+ committeeUrl;
					// This GET page supplies the tokens for the postback and every field except
					// the meeting dates.
					document = ParserUtil.getUrlHtmlDataByJsoup(committeeUrl);
					System.out.println("committee url:" + committeeUrl);

					viewState = ParserUtil.getNodeValue(document,
							"//input[@id='__VIEWSTATE']/@value");
					viewStateGenarator = ParserUtil.getNodeValue(document,
							"//input[@id='__VIEWSTATEGENERATOR']/@value");
					eventValidation = ParserUtil.getNodeValue(document,
							"//input[@id='__EVENTVALIDATION']/@value");

					// Post the form back to get the page including previous meetings
					String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0";
					org.jsoup.nodes.Document jsoupDoc = Jsoup
							.connect(committeeUrl)
							.header("Host", "http://www.gencourt.state.nh.us")
							.timeout(35000)
							.userAgent(userAgent)
							.referrer(committeeUrl)
							.ignoreContentType(true)
							.data("__VIEWSTATE", viewState)
							.data("__VIEWSTATEGENERATOR", viewStateGenarator)
							.data("__EVENTVALIDATION", eventValidation)
							.data("btnoldmeetings", "Show Previous Meetings")
							.cookie("ASP.NET_SessionId",
									"YOUR_SESSION_ID")
							.parser(Parser.xmlParser()).post();

					// The postback body is reparsed into a separate document so that meeting rows
					// are not looked up on the GET page.
					Element mainContent = jsoupDoc.select("body").first();
					String bodyHtml = mainContent.toString();
					org.w3c.dom.Document document1 = ParserUtil
							.getDocFromStr(bodyHtml);

					ArrayList<BillDocument> reports = new ArrayList<BillDocument>();
					// Reports are taken from the GET page and resolved against the base path.
					NodeList reportList = ParserUtil.getNodeList(document,
							"//a[contains(@href,'.pdf')]");
					for (int reportIndex = 0; reportIndex < reportList
							.getLength(); reportIndex++) {
						Node reportNode = reportList.item(reportIndex);
						BillDocument billDocument = new BillDocument();
						billDocument
								.setUrl("http://www.gencourt.state.nh.us/statstudcomm/"
										+ ParserUtil.getNodeValue(reportNode,
												"./@href"));
						billDocument.setName(ParserUtil.getNodeValue(
								reportNode, "./text()"));
						reports.add(billDocument);
					}
					statutoryStudyCommittee.setReports(reports);
					Node generalInfoNode = ParserUtil.getNode(document,
							"//tr[td[text()='Year:']]");
					String year = ParserUtil.getNodeValue(generalInfoNode,
							"./td[text()='Year:']/following-sibling::td[1]");
					String billNumber = ParserUtil
							.getNodeValue(generalInfoNode,
									"./td[text()='Bill Number:']/following-sibling::td[1]/a");
					String effectiveDate = ParserUtil
							.getNodeValue(generalInfoNode,
									"./td[text()='Effective Date:']/following-sibling::td[1]");
					String ammendmentBill = ParserUtil
							.getNodeValue(document,
									".//td[text()='Amending Bills:']/following-sibling::td[1]/i");
					statutoryStudyCommittee.setAmendingBills(ammendmentBill);
					statutoryStudyCommittee.setYear(year);
					// Both name and title take the link text, the only place a committee name is
					// read.
					statutoryStudyCommittee.setName(committeeName);
					statutoryStudyCommittee.setTitle(committeeName);
					// When there is no bill-number link, the committee's bill number stays unset.
					if (billNumber == null)
						billNumber = "";
					else
						statutoryStudyCommittee.setBillNumber(Bill
								.formatBillNum(billNumber));
					statutoryStudyCommittee.setEffectiveDate(effectiveDate);
					generalInfoNode = ParserUtil.getNode(document,
							"//tr[td[text()='Report Filed:']]");
					String chapterLaw = ParserUtil.getNodeValue(generalInfoNode,
							"./td[text()='Chapter Law:']/following-sibling::td[1]");
					String RSAChapter = ParserUtil.getNodeValue(generalInfoNode,
							"./td[text()='RSA Chapter:']/following-sibling::td[1]");
					String reportFiled = ParserUtil.getNodeValue(
							generalInfoNode,
							"./td[text()='Report Filed:']/following-sibling::td[1]");
					statutoryStudyCommittee.setLaw(chapterLaw);
					statutoryStudyCommittee.setRsa(RSAChapter);
					statutoryStudyCommittee.setReportFiled(reportFiled);
					generalInfoNode = ParserUtil.getNode(document,
							"//tr[td[text()='Final Report Due:']]");
					String status = ParserUtil
							.getNodeValue(generalInfoNode,
									"./td[text()='Comm. Status:']/following-sibling::td[1]");
					String finalReportDue = ParserUtil
							.getNodeValue(generalInfoNode,
									"./td[text()='Final Report Due:']/following-sibling::td[1]");
					statutoryStudyCommittee.setStatus(status);
					statutoryStudyCommittee.setFinalReportDue(finalReportDue);

					// Each cell of the dlist table becomes one member entry.
					NodeList memberList = ParserUtil.getNodeList(document,
							"//table[@id='dlist']/tbody/tr/td");
					ArrayList<String> memberNames = new ArrayList<String>();
					for (int memberIndex = 0; memberIndex < memberList
							.getLength(); memberIndex++) {
						Node membrNode = memberList.item(memberIndex);
						memberNames.add(ParserUtil.getNodeValue(membrNode,
								"./text()"));
					}
					statutoryStudyCommittee.setMemberNames(memberNames);
					Node comitteeDetailsNode = ParserUtil.getNode(document,
							"//table[@id='table6']/tbody/tr/td[b]");
					// Without a table6 cell holding bold labels, first meeting, quorum, report and
					// termination stay unset.
					if (comitteeDetailsNode != null) {
						String firstMeeting = ParserUtil
								.getNodeValue(comitteeDetailsNode,
										"./b[text()='First Meeting:']/following-sibling::text()[1]");
						String quorum = ParserUtil
								.getNodeValue(comitteeDetailsNode,
										"./b[text()='Quorum:']/following-sibling::text()[1]");
						String report = ParserUtil
								.getNodeValue(comitteeDetailsNode,
										"./b[text()='Report:']/following-sibling::text()[1]");
						String terminationDate = ParserUtil
								.getNodeValue(comitteeDetailsNode,
										"./b[text()='Termination Date:']/following-sibling::text()[1]");

						statutoryStudyCommittee.setFirstMeeting(firstMeeting);
						statutoryStudyCommittee.setQuorum(quorum);
						statutoryStudyCommittee.setReport(report);
						statutoryStudyCommittee.setTermination(terminationDate);
					}
					ArrayList<String> meetingDates = new ArrayList<String>();
					// Only rows of tablems with an AM or PM cell count as meetings, taken from the
					// postback response.
					NodeList meetingdateNodeList = ParserUtil
							.getNodeList(
									document1,
									"//table[@id='tablems']/tr[td[contains(text(),'PM') or contains(text(),'AM')]]");
					for (int meetingIndex = 0; meetingIndex < meetingdateNodeList
							.getLength(); meetingIndex++) {
						Node meetingNode = meetingdateNodeList
								.item(meetingIndex);
						String temp = ParserUtil
								.getNodeValue(meetingNode,
										"./td[contains(text(),'PM') or contains(text(),'AM')]");
						// Each entry is the time cell, a spaced dash, then the value of the cell
						// that follows it.
						temp = temp
								+ "    -      "
								+ ParserUtil
										.getNodeValue(meetingNode,
												"./td[contains(text(),'PM') or contains(text(),'AM')]/following-sibling::td");

						meetingDates.add(temp);

					}
					statutoryStudyCommittee.setMeetingDates(meetingDates);

					statutoryStudyCommittee.setURL(committeeUrl);
					// Committees are appended in the order their links appear in the results.
					statutoryStudyCommitteeList.add(statutoryStudyCommittee);

				}
				}
			}
			// Lists every details address seen, whether or not it was processed.
			System.out.println("url list:");
			for (String url : urls) {
				System.out.println(url);
			}

		} catch (Exception e) {
			// An exception ends the scan, and committees already appended remain in the list.
			e.printStackTrace();
		}
	}

}
