/*
 * Fetches the text of one web page, echoes every line to standard output, and then prints the
 * lines that look like biography entries, gathered until a known navigation link line appears.
 */
package util;

import java.util.Scanner;

import ont.NHOntologyClientInterface;

public class OpenStatesUtil
{
    public static void main(String args[]) {
        String legID = "MDL000230";
        String url = "http://www.msa.md.gov/msa/mdmanual/06hse/html/msa14633.html";
        String text = NHOntologyClientInterface.getWebsiteText(url);
        Scanner scan = new Scanner(text);
        String line = "";
        String bio = "";

        // Print the page and collect biography lines until the navigation links are reached
        while (scan.hasNext()) {
            line = scan.nextLine();

            System.out.println(line);

            // A line is kept if any of the three keywords appears anywhere in it,
            // case-sensitively; each kept line gets its own newline so the final print shows one
            // entry per line.
            if (line.contains("Member") || line.contains("Born") || line.contains("Attended")) {
                bio += (line + "\n");
            }

            // The match is on the whole line, exactly. A stop line with extra text never ends the
            // loop, and the stop line itself is still printed.
            if (line.equals("<http://www.msa.md.gov/msa/mdmanual/06hse/html/hse.html>House of Delegates") ||
                line.equals("<http://www.msa.md.gov/msa/mdmanual/07leg/html/gacom.html>Legislative Committees")) {
                break;
            }
        }

        System.out.println(bio);

    }
}
