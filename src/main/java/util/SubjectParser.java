/*
 * Reads a broad-subject file and then a narrow-subject file of option-style HTML lines, extracting
 * each line's visible text and quoted code, then prints the distinct subjects of each file in
 * first-seen order; the codes are only printed.
 */
package util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

public class SubjectParser {

	public static void main(String[] args) throws FileNotFoundException {
		File file = new File("mlis_broadsubjects.txt");
		ArrayList<String> broadSubjects = new ArrayList<String>();
		ArrayList<String> narrowSubjects = new ArrayList<String>();
		System.out.println(file.exists());
		Scanner scan = new Scanner(file);
		String line = "";
		
		while (scan.hasNext()) {
			line = scan.nextLine();
			System.out.println(line);
			// Subject is the text between the first > and the last <, and code is the text between
			// the first and last double quote; for <option value="12">Taxes</option> they are
			// Taxes and 12. A line lacking < throws StringIndexOutOfBoundsException.
			String subject = line.substring(line.indexOf(">") + 1,
					line.lastIndexOf("<"));
			String code = line.substring(line.indexOf("\"") + 1,
					line.lastIndexOf("\""));
			System.out.println("subject:" + subject + "\t" + code);
			if (!broadSubjects.contains(subject))
				broadSubjects.add(subject);
		}
		
		file = new File("mlis_narrowsubjects.txt");
		System.out.println(file.exists());
		scan = new Scanner(file);
		line = "";
		
		while (scan.hasNext()) {
			line = scan.nextLine();
			System.out.println(line);
			String subject = line.substring(line.indexOf(">") + 1,
					line.lastIndexOf("<"));
			String code = line.substring(line.indexOf("\"") + 1,
					line.lastIndexOf("\""));
			System.out.println("subject:" + subject + "\t" + code);
			if (!narrowSubjects.contains(subject))
				narrowSubjects.add(subject);
		}
		
		System.out.println(broadSubjects);
		System.out.println(narrowSubjects);
	}

}
