/*
 * Checks the parsers behind two command-line tools against fixed input. The committee test starts
 * a web proxy process through TestSupport and calls StatutoryAndStudyCommitteeGetter in this JVM,
 * so its page fetches go through that proxy. The subject test runs util.SubjectParser as a
 * separate JVM and checks the lines it prints. The proxy process and the HTTP proxy system
 * properties outlive a test unless tearDown ends them, and it does so after every test, pass or
 * fail.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ont.TestSupport;

import org.junit.After;
import org.junit.Test;

/**
 * The parsers that the command-line tools rest on, on the input made for their runs: the web
 * pages of stubs/webproxy/pages (served by the web stand-in as the JVM's HTTP proxy) and the
 * subject files of tools/.
 */
public class CommandLineToolsTest {

	/**
	 * Set only by the committee test; the subject test leaves it null, which is why tearDown
	 * checks it.
	 */
	private Process proxy;

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (proxy != null) {
			proxy.destroy();
		}
	}

	/**
	 * The launcher of the runtime running the tests, so the child JVM comes from the same Java
	 * installation.
	 */
	private static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	@Test
	public void committeeListHoldsTheActiveCommitteesOfTheSearchPage() throws Exception {
		proxy = TestSupport.startWebProxy();

		ArrayList<StatutoryStudyCommittee> committees = StatutoryAndStudyCommitteeGetter.getStatutoryAndStudyCommittees();
		// the third link of the search page is marked Inactive and left out
		assertEquals(2, committees.size());
		StatutoryStudyCommittee broadband = committees.get(0);
		assertEquals("Commission to Study Broadband Expansion", broadband.getName());
		assertEquals("http://www.gencourt.state.nh.us/statstudcomm/details.aspx?id=1701", broadband.getURL());
		assertEquals("HB 145", broadband.getBillNumber());
		assertEquals("RSA 12-A:46", broadband.getRsa());
		assertEquals("11/01/2022", broadband.getFinalReportDue());
		assertEquals("5 members", broadband.getQuorum());
		assertEquals(3, broadband.getMemberNames().size());
		// meetings come from the page posted back with "Show Previous Meetings"
		assertEquals(Arrays.asList("01/12/2027 10:00 AM    -      LOB 102", "09/14/2021 01:00 PM    -      LOB 305"),
				broadband.getMeetingDates());
		assertEquals("http://www.gencourt.state.nh.us/statstudcomm/reports/1701_2021_annual.pdf",
				broadband.getReports().get(0).getUrl());
		assertEquals("SB 130", committees.get(1).getBillNumber());
		assertTrue(committees.get(1).getReports().isEmpty());
	}

	@Test
	public void subjectParserListsEachSubjectOnceInFirstSeenOrder() throws Exception {
		// SubjectParser reads its two files from the working directory
		Process tool = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "util.SubjectParser")
				.directory(new File("tools")).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		// Stdout and stderr are merged, and all of it is read before waitFor, so the child never
		// stalls on a full output pipe.
		BufferedReader reader = new BufferedReader(new InputStreamReader(tool.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		assertEquals(0, tool.waitFor());
		assertTrue(lines.contains("subject:Education\tED2"));
		// The last two lines must match these exact lists, so a subject printed twice or out of
		// first-seen order fails here.
		assertEquals("[Agriculture, Education, Health, Municipalities]", lines.get(lines.size() - 2));
		assertEquals("[Broadband, Nurse Staffing, Short-Term Rentals]", lines.get(lines.size() - 1));
	}
}
