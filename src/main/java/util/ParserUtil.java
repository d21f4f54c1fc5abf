/*
 * Turns fetched pages and markup strings into DOM documents without namespaces, and answers XPath
 * queries on them. Fetched pages go through jsoup and W3CDom. Strings go through the JDK's
 * DocumentBuilder first and fall back to jsoup's XML parser on any failure. The XPath helpers
 * build a fresh XPath object per call and share no state, so they can be called in any order on
 * any node these builders return.
 */
package util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helpers for reading web pages as org.w3c.dom documents and querying them with XPath. Documents
 * are built without namespaces, so plain paths such as "//table[@id='x']/tbody/tr" match.
 */
public class ParserUtil {

	/**
	 * Fetches a page with jsoup and converts it to a DOM. Pages are parsed as HTML, so tables get
	 * their tbody element as in a browser.
	 */
	public static Document getUrlHtmlDataByJsoup(String url) throws IOException {
		// Waits up to 35 seconds for the page. ignoreContentType lets non-HTML responses be parsed
		// rather than rejected, and a failed fetch reaches the caller as the IOException.
		org.jsoup.nodes.Document jsoupDoc = Jsoup.connect(url)
				.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
				.timeout(35000)
				.ignoreContentType(true)
				.get();
		return new W3CDom().namespaceAware(false).fromJsoup(jsoupDoc);
	}

	/**
	 * Parses markup as XML, so no elements are added. Markup that is not well-formed XML is
	 * parsed leniently with jsoup's XML parser instead.
	 */
	public static Document getDocFromStr(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// Markup with a DOCTYPE declaration is rejected here, so it always ends up in the
			// jsoup fallback.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse errors are thrown to the catch below rather than printed.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Every exception reaches this fallback, configuration failures included. The message
			// is printed and the input is parsed again, so malformed markup still gives a
			// document.
			System.out.println("parsing leniently:" + e.getMessage());
			org.jsoup.nodes.Document jsoupDoc = Jsoup.parse(xml, "", Parser.xmlParser());
			return new W3CDom().namespaceAware(false).fromJsoup(jsoupDoc);
		}
	}

	/**
	 * The first node the path selects from the given node or document, or null.
	 */
	public static Node getNode(Node node, String xpath) throws XPathExpressionException {
		if(node == null)
			return null;
		XPath path = XPathFactory.newInstance().newXPath();
		// XPathConstants.NODE gives the first match in document order, or null when nothing
		// matches.
		return (Node) path.evaluate(xpath, node, XPathConstants.NODE);
	}

	/**
	 * Every node the path selects; an empty list when there are none or the node is null.
	 */
	public static NodeList getNodeList(Node node, String xpath) throws XPathExpressionException {
		// A null node is read as an empty document, which gives an empty list.
		if(node == null){
			try {
				node = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				throw new XPathExpressionException(e);
			}
		}
		XPath path = XPathFactory.newInstance().newXPath();
		return (NodeList) path.evaluate(xpath, node, XPathConstants.NODESET);
	}

	/**
	 * The trimmed text of the first node the path selects: an attribute's value, a text node's
	 * text, or all the text inside an element. null when the node is null or nothing matches.
	 */
	public static String getNodeValue(Node node, String xpath) throws XPathExpressionException {
		Node result = getNode(node, xpath);
		if(result == null)
			return null;
		// getTextContent on an element joins the text of all its descendants, so "<td> a <b>b</b>
		// </td>" gives " a b ", trimmed to "a b".
		return result.getTextContent().trim();
	}

	/**
	 * True when the text has something in it, false when it is null or blank.
	 */
	public static boolean checkForNullOrEmptyString(String text) {
		// For example, "  " trims to length 0 and gives false, while " x " gives true.
		return text != null && text.trim().length() > 0;
	}
}
