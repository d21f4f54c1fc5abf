/*
 * Passes editor HTML through jsoup's cleaner with a safelist that is built again on each call.
 * Changing which tags are allowed means editing the one builder below.
 */
package util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Cleans HTML from the rich text editors down to formatting markup. Scripts, styles, event
 * attributes and unknown tags are removed; text, paragraphs, line breaks, lists, tables, links,
 * fonts and basic inline formatting are kept. null stays null.
 */
public class HTMLSanitiser {

	/**
	 * Same as stripInvalidMarkup(html, true).
	 */
	public static String stripInvalidMarkup(String html) {
		return stripInvalidMarkup(html, true);
	}

	/**
	 * With prettyPrint the result is reformatted with line breaks and indents between block
	 * elements; without it the text keeps the layout it came in with.
	 */
	public static String stripInvalidMarkup(String html, boolean prettyPrint) {
		if(html == null)
			return null;
		// Extends jsoup's relaxed list with older formatting tags that editors still produce, the
		// font attributes, and align on every tag through the ":all" key.
		Safelist safelist = Safelist.relaxed()
				.addTags("font", "strike", "s", "hr", "center")
				.addAttributes("font", "color", "face", "size")
				.addAttributes(":all", "align");
		Document.OutputSettings settings = new Document.OutputSettings();
		settings.prettyPrint(prettyPrint);
		return Jsoup.clean(html, "", safelist, settings);
	}
}
