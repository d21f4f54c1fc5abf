/*
 * Shows how a regular expression finds the first run of digits in a sentence.
 */
package util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpUtil {

    public static void main(String[] args) throws ParseException {

        Pattern p = Pattern.compile("\\d+");

        String line = "The bill takes effect June 1, 2013.";
        Matcher matcher = p.matcher(line);
        
        // `find` stops at the first match, so this prints `true` and then `1`, not `2013`.
        System.out.println(matcher.find());
        System.out.println(matcher.group());
        
    }
}
