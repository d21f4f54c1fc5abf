package ont;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import main.Driver;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.openrdf.sail.nativerdf.NativeStore;

/**
 * The data layer: a Sesame NativeStore under Driver.dbDirectory holding the group's accounts,
 * clients, categories, positions, notes, alerts, tasks, value changes and the local copies of
 * bills. Every resource is a URI in NS; types and properties are the names the callers pass.
 */
import java.io.IOException;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import util.AES;
import util.Account;
import util.Bill;
import util.Category;
import util.Client;
import util.MessageSender;
import util.PositionOption;
import util.ValueChange;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQuery;
import org.openrdf.repository.sparql.SPARQLRepository;
import util.Alert;
import util.BillAction;
import util.BillActor;
import util.BillDocument;
import util.BillHearing;
import util.BillSubject;
import util.CalendarItem;
import util.Committee;
import util.CommitteeMeeting;
import util.Legislator;
import util.Sponsor;
import util.StatutoryStudyCommittee;
import util.VoteSummary;
import org.openrdf.model.BNode;
import util.ActualVote;
import util.ContactMechanism;
import util.MailingAddress;
import util.Role;
import util.ScorecardItem;
import util.StructuredName;
import java.util.IdentityHashMap;
import util.Priority;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import util.SavedSearch;
import java.util.LinkedHashSet;
import jxl.Sheet;
import jxl.Workbook;
import util.Hospital;
import util.LegislatorIntention;
import util.LegislatorTask;
import util.ResearchPoint;
import util.Task;
public class NHOntologyClientInterface {

	public static final String NS = "http://nhleg.example.org/ont#";
	public static final String STORE_FOLDER = "store";

	private Repository localRepository;
	private ValueFactory vf;
	/** The stores open in this JVM, by folder. */
	private static final HashMap<String, Repository> openStores = new HashMap<String, Repository>();

	public NHOntologyClientInterface() {
		this(false);
	}

	/**
	 * @param skipInitData true opens the store as it is, without loading the LoadInit* files
	 */
	public NHOntologyClientInterface(boolean skipInitData) {
		File dir = new File(Driver.dbDirectory + "/" + STORE_FOLDER);
		dir.mkdirs();
		System.out.println("opening store at " + dir.getAbsolutePath());
		try {
			// a store this JVM has open already (Driver makes a new instance after carryover) is shared
			synchronized (openStores) {
				localRepository = openStores.get(dir.getAbsolutePath());
				if (localRepository == null) {
					localRepository = new SailRepository(new NativeStore(dir, "spoc,posc,opsc"));
					localRepository.initialize();
					openStores.put(dir.getAbsolutePath(), localRepository);
				}
			}
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
		vf = localRepository.getValueFactory();
		if (!skipInitData) {
			loadInitData();
		}
	}

	public void shutdown() {
		try {
			synchronized (openStores) {
				openStores.values().remove(localRepository);
			}
			localRepository.shutDown();
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
	}

	public RepositoryConnection getLocalConnection() {
		try {
			return localRepository.getConnection();
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	public void closeConnection(RepositoryConnection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
	}

	/** Where export() writes; BackupTask prunes the same folder. */
	public static String backupFolder = "/opt/backups/backup_rdfs/";

	/**
	 * Writes the whole store as Turtle, zipped, to backupFolder and returns the file.
	 */
	public File export() {
		File folder = new File(backupFolder);
		folder.mkdirs();
		File file = new File(folder, "backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip");
		RepositoryConnection con = getLocalConnection();
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
			out.putNextEntry(new ZipEntry("store.ttl"));
			con.export(Rio.createWriter(RDFFormat.TURTLE, out));
			out.closeEntry();
			out.close();
			System.out.println("exported store to " + file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(con);
		}
		return file;
	}

	/**
	 * Runs a SPARQL select typed by an admin and prints each row.
	 */
	public ArrayList<String> executeQuery(String query) {
		ArrayList<String> rows = new ArrayList<String>();
		RepositoryConnection con = getLocalConnection();
		try {
			TupleQueryResult result = con.prepareTupleQuery(QueryLanguage.SPARQL, query).evaluate();
			while (result.hasNext()) {
				BindingSet set = result.next();
				rows.add(set.toString());
				System.out.println(set);
			}
			result.close();
		} catch (Exception e) {
			System.out.println("query failed:" + e.getMessage());
		} finally {
			closeConnection(con);
		}
		return rows;
	}

	// ---------------------------------------------------------------------------------------
	// Generic resource API
	// ---------------------------------------------------------------------------------------

	public URI getSesameProperty(String name) {
		return vf.createURI(NS + name);
	}

	public Resource getSesameResource(String name) {
		if (name == null) {
			return null;
		}
		if (name.startsWith("http:")) {
			return vf.createURI(name);
		}
		return vf.createURI(NS + name);
	}

	public String getResourceName(Resource resource) {
		if (resource == null) {
			return null;
		}
		if (resource instanceof URI) {
			return ((URI) resource).getLocalName();
		}
		return resource.stringValue();
	}

	/** A new resource of the type, with rdf:type set. */
	public Resource newResource(String type) {
		URI resource = vf.createURI(NS + type + "_" + UUID.randomUUID().toString().replace("-", ""));
		add(resource, RDF.TYPE, vf.createURI(NS + type));
		return resource;
	}

	/**
	 * Creates a resource of the type and gives it each value of the map: a Resource as an object
	 * property, a Collection as one value each, anything else as its text.
	 */
	public Resource createResourceAndPopulateWithMap(String type, Map<String, ? extends Object> values) {
		Resource resource = newResource(type);
		for (String property : values.keySet()) {
			Object value = values.get(property);
			if (value instanceof Collection) {
				for (Object item : (Collection<?>) value) {
					add(resource, getSesameProperty(property), toValue(item));
				}
			} else if (value != null) {
				add(resource, getSesameProperty(property), toValue(value));
			}
		}
		return resource;
	}

	/** Replaces every value of the property with the one given. */
	public void setDataPropertyValue(Resource resource, String property, Object value) {
		if (resource == null) {
			return;
		}
		RepositoryConnection con = getLocalConnection();
		try {
			con.begin();
			con.remove(resource, getSesameProperty(property), null);
			if (value != null) {
				con.add(resource, getSesameProperty(property), toValue(value));
			}
			con.commit();
		} catch (RepositoryException e) {
			e.printStackTrace();
		} finally {
			closeConnection(con);
		}
	}

	public void addPropertyToResource(Resource resource, String property, String value) {
		if (resource != null && value != null) {
			add(resource, getSesameProperty(property), vf.createLiteral(value));
		}
	}

	public void addObjectPropertyToResource(Resource resource, String property, Resource object) {
		if (resource != null && object != null) {
			add(resource, getSesameProperty(property), object);
		}
	}

	public void removePropertyFromResource(Resource resource, String property) {
		remove(resource, getSesameProperty(property), null);
	}

	public void removePropertyFromResource(Resource resource, String property, String value) {
		if (value != null) {
			remove(resource, getSesameProperty(property), vf.createLiteral(value));
		}
	}

	public void removeObjectPropertyFromResource(Resource resource, String property, Resource object) {
		if (object != null) {
			remove(resource, getSesameProperty(property), object);
		}
	}

	/** Removes every statement about the resource and every link to it. */
	public void removeResource(Resource resource) {
		if (resource == null) {
			return;
		}
		remove(resource, null, null);
		remove(null, null, resource);
	}

	public String getPropertyStringValue(Resource resource, String property) {
		Value value = getValue(resource, property);
		return value == null ? null : value.stringValue();
	}

	public ArrayList<String> getPropertyStringValues(Resource resource, String property) {
		ArrayList<String> values = new ArrayList<String>();
		for (Value value : getValues(resource, property)) {
			values.add(value.stringValue());
		}
		return values;
	}

	/** Every resource of the type. */
	public ArrayList<Resource> getAll(String type) {
		ArrayList<Resource> list = new ArrayList<Resource>();
		for (Statement st : getStatements(null, RDF.TYPE, vf.createURI(NS + type))) {
			list.add(st.getSubject());
		}
		return list;
	}

	public void removeAll(String type) {
		for (Resource resource : getAll(type)) {
			removeResource(resource);
		}
	}

	public String getTimeStamp() {
		return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date());
	}

	// ---------------------------------------------------------------------------------------
	// Store helpers for the members below
	// ---------------------------------------------------------------------------------------

	/** Dates are kept as Date.toString() text, as the callers write them; the rest as text. */
	Value toValue(Object value) {
		if (value instanceof Value) {
			return (Value) value;
		}
		return vf.createLiteral(String.valueOf(value));
	}

	void add(Resource s, URI p, Value o) {
		RepositoryConnection con = getLocalConnection();
		try {
			con.add(s, p, o);
		} catch (RepositoryException e) {
			e.printStackTrace();
		} finally {
			closeConnection(con);
		}
	}

	void remove(Resource s, URI p, Value o) {
		RepositoryConnection con = getLocalConnection();
		try {
			con.remove(s, p, o);
		} catch (RepositoryException e) {
			e.printStackTrace();
		} finally {
			closeConnection(con);
		}
	}

	ArrayList<Statement> getStatements(Resource s, URI p, Value o) {
		ArrayList<Statement> list = new ArrayList<Statement>();
		RepositoryConnection con = getLocalConnection();
		try {
			RepositoryResult<Statement> result = con.getStatements(s, p, o, false);
			while (result.hasNext()) {
				list.add(result.next());
			}
			result.close();
		} catch (RepositoryException e) {
			e.printStackTrace();
		} finally {
			closeConnection(con);
		}
		return list;
	}

	boolean hasStatement(Resource s, String property, Value o) {
		return !getStatements(s, property == null ? null : getSesameProperty(property), o).isEmpty();
	}

	Value getValue(Resource resource, String property) {
		if (resource == null) {
			return null;
		}
		ArrayList<Statement> list = getStatements(resource, getSesameProperty(property), null);
		return list.isEmpty() ? null : list.get(0).getObject();
	}

	ArrayList<Value> getValues(Resource resource, String property) {
		ArrayList<Value> values = new ArrayList<Value>();
		if (resource == null) {
			return values;
		}
		for (Statement st : getStatements(resource, getSesameProperty(property), null)) {
			values.add(st.getObject());
		}
		return values;
	}

	/** The text of the property, or "" when it has none. */
	String getString(Resource resource, String property) {
		Value value = getValue(resource, property);
		return value == null ? "" : value.stringValue();
	}

	boolean getBoolean(Resource resource, String property) {
		return Boolean.valueOf(getString(resource, property));
	}

	/** The date of the property, read from Date.toString() text (or a few other forms). */
	Date getDate(Resource resource, String property) {
		return parseDate(getString(resource, property));
	}

	public static Date parseDate(String text) {
		if (text == null || text.trim().length() == 0 || text.equals("None") || text.equals("null")) {
			return null;
		}
		String[] patterns = { "EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
				"MM/dd/yyyy hh:mm a", "MM/dd/yyyy HH:mm", "MM/dd/yyyy" };
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, java.util.Locale.US).parse(text.trim());
			} catch (java.text.ParseException e) {
				// next form
			}
		}
		try {
			return new Date(Long.parseLong(text.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Resource getObjectResource(Resource resource, String property) {
		Value value = getValue(resource, property);
		return value instanceof Resource ? (Resource) value : null;
	}

	ArrayList<Resource> getObjectResources(Resource resource, String property) {
		ArrayList<Resource> list = new ArrayList<Resource>();
		for (Value value : getValues(resource, property)) {
			if (value instanceof Resource) {
				list.add((Resource) value);
			}
		}
		return list;
	}

	/** The resources that point to the object through the property. */
	ArrayList<Resource> getSubjectResources(String property, Value object) {
		ArrayList<Resource> list = new ArrayList<Resource>();
		if (object == null) {
			return list;
		}
		for (Statement st : getStatements(null, getSesameProperty(property), object)) {
			list.add(st.getSubject());
		}
		return list;
	}

	/** The resources whose property holds the text. */
	ArrayList<Resource> getSubjectsWithText(String property, String text) {
		return getSubjectResources(property, vf.createLiteral(text));
	}

	boolean isOfType(Resource resource, String type) {
		return !getStatements(resource, RDF.TYPE, vf.createURI(NS + type)).isEmpty();
	}

	ValueFactory getValueFactory() {
		return vf;
	}

	Literal literal(String text) {
		return vf.createLiteral(text);
	}


	// ---------------------------------------------------------------------------------------
	// Core: text helpers, accounts and the group, value changes, first data
	// ---------------------------------------------------------------------------------------

	/** The group's accounts, filled by getPeerAccounts; set to null to have them read again. */
	public static ArrayList<Account> allPeerAccounts = null;

	/** The group's name, set by getGroupName() and setGroupName. */
	public static String groupName = null;

	/**
	 * Corrections for bill data read from the bill-data server: a bill number or full LSR as the
	 * server gives it, mapped to the one to use instead. Loaded by setFixMap from fixes.txt in
	 * Driver.dbDirectory (one "from|to" pair a line, # starts a comment).
	 */
	public static HashMap<String, String> fixMap = new HashMap<String, String>();

	private static final String FIXES_FILE = "fixes.txt";
	private static final String DOWNLOAD_FOLDER = "downloads";
	private static final String PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom random = new SecureRandom();

	// ----- dates -----

	/** "01/12/2021"; "" for null. */
	public static String getDateText(Date date) {
		return formatDate(date, "MM/dd/yyyy");
	}

	/** "Tue 01/12/2021"; "" for null. */
	public static String getDateTextWithWeekday(Date date) {
		return formatDate(date, "EEE MM/dd/yyyy");
	}

	/** The same day at midnight; null for null. */
	public static Date getJustDate(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** "Tue 01/12/2021 10:00 AM"; "" for null. */
	public static String makeDateTimeText(Date date) {
		return formatDate(date, "EEE MM/dd/yyyy hh:mm a");
	}

	/** "01/12/2021 10:00 AM"; "" for null. */
	public static String makeDateTimeTextWithoutWeekday(Date date) {
		return formatDate(date, "MM/dd/yyyy hh:mm a");
	}

	/** "Tuesday, January 12, 2021 at 10:00 AM"; "" for null. */
	public static String makeLongDateTimeText(Date date) {
		return formatDate(date, "EEEE, MMMM d, yyyy 'at' h:mm a");
	}

	/** The week's date as in "Week of January 12, 2021"; "" for null. */
	public static String getWeekText(Date date) {
		return formatDate(date, "MMMM d, yyyy");
	}

	/** A hearing's time as alerts show it: "Tue 01/12/2021 10:00 AM"; "" for null. */
	public static String getAlertTime(Date date) {
		return formatDate(date, "EEE MM/dd/yyyy h:mm a");
	}

	/** A date and time that can stand in a file name: "2021-01-12 10.05.30"; "" for null. */
	public static String getFileDateText(Date date) {
		return formatDate(date, "yyyy-MM-dd HH.mm.ss");
	}

	/** "01/12/2021"; "" for null. */
	public static String getDay(Date date) {
		return formatDate(date, "MM/dd/yyyy");
	}

	/** "Tuesday"; "" for null. */
	public static String getDayOfWeek(Date date) {
		return formatDate(date, "EEEE");
	}

	/** "10:00 AM"; "" for null. */
	public static String getTime(Date date) {
		return formatDate(date, "h:mm a");
	}

	private static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, java.util.Locale.US).format(date);
	}

	// ----- lists and text -----

	/** The items joined by "; " ("" for null or empty). */
	public static String makeListIntoString(Collection<?> list) {
		return joinItems(list, "; ", false);
	}

	/** The items title-cased and joined by "; ". */
	public static String makeListIntoTitleCaseString(Collection<?> list) {
		return joinItems(list, "; ", true);
	}

	/** One item a line. */
	public static String makeListIntoMultiLineText(Collection<?> list) {
		return joinItems(list, "\n", false);
	}

	private static String joinItems(Collection<?> list, String separator, boolean titleCase) {
		StringBuilder text = new StringBuilder();
		if (list == null) {
			return "";
		}
		for (Object item : list) {
			if (item == null) {
				continue;
			}
			String value = titleCase ? makeTitleCase(item.toString()) : item.toString();
			if (text.length() > 0) {
				text.append(separator);
			}
			text.append(value);
		}
		return text.toString();
	}

	/**
	 * "HOUSE WAYS AND MEANS" gives "House Ways and Means": each word capitalized, the rest in lower
	 * case, short joining words in lower case unless first. Letters after "-", "/", "(" and "."
	 * start a word too. null stays null.
	 */
	public static String makeTitleCase(String text) {
		if (text == null) {
			return null;
		}
		String[] small = { "a", "an", "and", "as", "at", "by", "for", "in", "of", "on", "or", "the", "to", "with" };
		ArrayList<String> smallWords = new ArrayList<String>(java.util.Arrays.asList(small));
		StringBuilder result = new StringBuilder();
		String[] words = text.trim().split(" ");
		for (int i = 0; i < words.length; i++) {
			String word = words[i].toLowerCase();
			if (i > 0) {
				result.append(" ");
			}
			if (word.length() == 0) {
				continue;
			}
			if (i > 0 && smallWords.contains(word)) {
				result.append(word);
				continue;
			}
			boolean start = true;
			for (char c : word.toCharArray()) {
				if (start && Character.isLetter(c)) {
					result.append(Character.toUpperCase(c));
					start = false;
				} else {
					result.append(c);
					if (c == '-' || c == '/' || c == '(' || c == '.') {
						start = true;
					}
				}
			}
		}
		return result.toString();
	}

	/** A copy without repeats (by equals), first occurrences kept in order. */
	public static <T> ArrayList<T> removeDuplicates(List<T> list) {
		ArrayList<T> result = new ArrayList<T>();
		if (list == null) {
			return result;
		}
		for (T item : list) {
			if (!result.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/** Prints each key and value, one pair a line. */
	public static void printHashMap(Map<?, ?> map) {
		if (map == null) {
			System.out.println("map: null");
			return;
		}
		for (Object key : map.keySet()) {
			System.out.println(key + "\t" + map.get(key));
		}
	}

	/** The text with HTML tags taken out and the common entities turned back into characters. */
	public static String removeTags(String text) {
		if (text == null) {
			return null;
		}
		String plain = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n");
		plain = plain.replaceAll("<[^>]*>", "");
		plain = plain.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
		return plain.trim();
	}

	/** Reads the corrections of fixes.txt in Driver.dbDirectory into fixMap. */
	public static void setFixMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		File file = new File(Driver.dbDirectory + "/" + FIXES_FILE);
		if (file.exists()) {
			for (String[] fields : readRecords(file)) {
				if (fields.length >= 2 && fields[0].length() > 0) {
					map.put(fields[0], fields[1]);
				}
			}
		}
		fixMap = map;
		System.out.println("fix map: " + fixMap.size() + " corrections");
	}

	// ----- files and web pages -----

	public static File downloadFile(String url, String fileName) {
		return downloadFile(url, fileName, false);
	}

	/**
	 * Saves the content at url as fileName in the downloads folder of Driver.dbDirectory and
	 * returns that file. A copy already there is kept, without fetching, unless refresh is true or
	 * Driver.reloadWebpages is set; when the fetch fails the copy there (if any) is returned.
	 */
	public static File downloadFile(String url, String fileName, boolean refresh) {
		File folder = new File(Driver.dbDirectory + "/" + DOWNLOAD_FOLDER);
		folder.mkdirs();
		String safeName = fileName == null ? "download" : fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
		File file = new File(folder, safeName);
		if (file.exists() && file.length() > 0 && !refresh && !Driver.reloadWebpages) {
			return file;
		}
		if (url == null || url.trim().length() == 0) {
			System.out.println("no url to download " + safeName);
			return file;
		}
		File partFile = new File(folder, safeName + ".part");
		try {
			InputStream in = openUrl(url.trim());
			FileOutputStream out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			if (file.exists()) {
				file.delete();
			}
			partFile.renameTo(file);
			System.out.println("downloaded " + url + " to " + file.getAbsolutePath());
		} catch (IOException e) {
			System.out.println("couldn't download " + url + ": " + e);
			partFile.delete();
		}
		return file;
	}

	/** The page's text (its HTML source), lines joined by "\n"; "" when it can't be read. */
	public static String getWebsiteText(String url) {
		return getWebsiteText(url, false);
	}

	/** As getWebsiteText(url), with the HTML tags taken out when stripTags is true. */
	public static String getWebsiteText(String url, boolean stripTags) {
		if (url == null || url.trim().length() == 0) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openUrl(url.trim()), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			System.out.println("couldn't read " + url + ": " + e);
			return "";
		}
		return stripTags ? removeTags(text.toString()) : text.toString();
	}

	/** The file's content as text; "" when the file is missing. */
	public static String getTextOfFile(File file) {
		if (file == null || !file.exists() || file.isDirectory()) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append("\n");
			}
			reader.close();
		} catch (IOException e) {
			System.out.println("couldn't read " + file.getAbsolutePath() + ": " + e);
		}
		return text.toString();
	}

	/** Opens the address (following redirects, also from http to https and back). */
	private static InputStream openUrl(String address) throws IOException {
		String current = address;
		for (int hops = 0; hops < 5; hops++) {
			URLConnection connection = new java.net.URL(current).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; legislation tracker)");
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				if (code >= 300 && code < 400 && http.getHeaderField("Location") != null) {
					current = new java.net.URL(new java.net.URL(current), http.getHeaderField("Location")).toString();
					http.disconnect();
					continue;
				}
				if (code >= 400) {
					http.disconnect();
					throw new IOException("HTTP " + code + " for " + current);
				}
			}
			return connection.getInputStream();
		}
		throw new IOException("too many redirects for " + address);
	}

	// ----- accounts and the group -----

	/** The account of the resource (a client's resource gives its name as first name). */
	public Account getAccount(Resource accountResource) {
		Account account = new Account();
		if (accountResource == null) {
			return account;
		}
		account.setAccountResource(accountResource);
		if (!isOfType(accountResource, "Account") && isOfType(accountResource, "Client")) {
			account.setFirstName(getString(accountResource, "hasClientName"));
			account.setLastName("");
			return account;
		}
		account.setUsername(getString(accountResource, "hasUsername"));
		account.setPassword(getString(accountResource, "hasPassword"));
		account.setFirstName(getString(accountResource, "hasFirstName"));
		account.setLastName(getString(accountResource, "hasLastName"));
		account.setEmail(getString(accountResource, "hasEmail"));
		account.setCell(getString(accountResource, "hasCellPhoneNumber"));
		account.setCellProvider(getString(accountResource, "hasCellPhoneProvider"));
		account.setRole(getString(accountResource, "hasRole"));
		account.setCanLogin(getBoolean(accountResource, "canLogin"));
		Resource group = getObjectResource(accountResource, "isMemberOf");
		if (group == null) {
			group = getTheGroup();
		}
		account.setGroupResource(group);
		return account;
	}

	/** The account with the username, or null. */
	public Account getUser(String username) {
		Resource resource = getAccountResource(username);
		return resource == null ? null : getAccount(resource);
	}

	private Resource getAccountResource(String username) {
		if (username == null) {
			return null;
		}
		for (Resource resource : getSubjectsWithText("hasUsername", username)) {
			if (isOfType(resource, "Account")) {
				return resource;
			}
		}
		// a login typed in another case or with spaces around it
		for (Resource resource : getAll("Account")) {
			if (getString(resource, "hasUsername").trim().equalsIgnoreCase(username.trim()) && username.trim().length() > 0) {
				return resource;
			}
		}
		return null;
	}

	/** The group's account with the full name ("First Last"), or null. */
	public Account getAccountByFullName(Account user, String fullName) {
		if (fullName == null) {
			return null;
		}
		for (Account account : getPeerAccounts(user)) {
			if (account.getFullName().equalsIgnoreCase(fullName.trim())) {
				return account;
			}
		}
		return null;
	}

	/** Every account of the user's group (the firm), sorted by full name. */
	public ArrayList<Account> getPeerAccounts(Account user) {
		Resource group = user == null ? null : user.getGroupResource();
		if (group == null && user != null && user.getAccountResource() != null) {
			group = getObjectResource(user.getAccountResource(), "isMemberOf");
		}
		if (group == null) {
			group = getTheGroup();
		}
		Resource cachedGroup = null;
		if (allPeerAccounts != null && allPeerAccounts.size() > 0) {
			cachedGroup = allPeerAccounts.get(0).getGroupResource();
		}
		if (allPeerAccounts == null || (group != null && cachedGroup != null && !group.equals(cachedGroup))) {
			ArrayList<Resource> resources = group == null ? getAll("Account") : getSubjectResources("isMemberOf", group);
			ArrayList<Account> accounts = new ArrayList<Account>();
			for (Resource resource : resources) {
				if (isOfType(resource, "Account")) {
					accounts.add(getAccount(resource));
				}
			}
			Collections.sort(accounts);
			allPeerAccounts = accounts;
		}
		return new ArrayList<Account>(allPeerAccounts);
	}

	/** Stores the new account in the user's group and returns its resource. */
	public Resource addAccount(Account user, Account newAccount) {
		Resource group = user == null ? null : user.getGroupResource();
		if (group == null) {
			group = getTheGroup();
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("hasUsername", nullToEmpty(newAccount.getUsername()));
		map.put("hasPassword", nullToEmpty(newAccount.getPassword()));
		map.put("hasFirstName", nullToEmpty(newAccount.getFirstName()));
		map.put("hasLastName", nullToEmpty(newAccount.getLastName()));
		map.put("hasEmail", nullToEmpty(newAccount.getEmail()));
		map.put("hasCellPhoneNumber", nullToEmpty(newAccount.getCell()));
		map.put("hasCellPhoneProvider", nullToEmpty(newAccount.getCellProvider()));
		map.put("hasRole", nullToEmpty(newAccount.getRole()));
		map.put("canLogin", String.valueOf(newAccount.isCanLogin()));
		if (group != null) {
			map.put("isMemberOf", group);
		}
		Resource resource = createResourceAndPopulateWithMap("Account", map);
		newAccount.setAccountResource(resource);
		newAccount.setGroupResource(group);
		allPeerAccounts = null;
		System.out.println("added account " + newAccount.getFullName());
		return resource;
	}

	/** Writes the account's fields (the password as the account carries it, encrypted). */
	public void updateAccount(Account account) {
		Resource resource = account.getAccountResource();
		if (resource == null) {
			return;
		}
		setDataPropertyValue(resource, "hasUsername", nullToEmpty(account.getUsername()));
		setDataPropertyValue(resource, "hasPassword", nullToEmpty(account.getPassword()));
		setDataPropertyValue(resource, "hasFirstName", nullToEmpty(account.getFirstName()));
		setDataPropertyValue(resource, "hasLastName", nullToEmpty(account.getLastName()));
		setDataPropertyValue(resource, "hasEmail", nullToEmpty(account.getEmail()));
		setDataPropertyValue(resource, "hasCellPhoneNumber", nullToEmpty(account.getCell()));
		setDataPropertyValue(resource, "hasCellPhoneProvider", account.getCellProvider());
		setDataPropertyValue(resource, "hasRole", nullToEmpty(account.getRole()));
		setDataPropertyValue(resource, "canLogin", String.valueOf(account.isCanLogin()));
		if (account.getGroupResource() != null && getObjectResource(resource, "isMemberOf") == null) {
			addObjectPropertyToResource(resource, "isMemberOf", account.getGroupResource());
		}
		allPeerAccounts = null;
		System.out.println("updated account " + account.getFullName());
	}

	public void removeAccount(Account account) {
		if (account == null || account.getAccountResource() == null) {
			return;
		}
		removeResource(account.getAccountResource());
		allPeerAccounts = null;
		System.out.println("removed account " + account.getFullName());
	}

	/** Whether an account has the name as its first name, full name or username. */
	public boolean hasAccount(String name) {
		if (name == null) {
			return false;
		}
		for (Resource resource : getAll("Account")) {
			Account account = getAccount(resource);
			if (name.equals(account.getFirstName()) || name.equals(account.getFullName()) || name.equals(account.getUsername())) {
				return true;
			}
		}
		return false;
	}

	/** The login is an account that may log in and the password is the one it keeps (encrypted). */
	public boolean isUserLoginValid(String login, String password) {
		if (login == null || password == null || password.length() == 0) {
			return false;
		}
		Account account = getUser(login);
		if (account == null) {
			return false;
		}
		if (!account.isCanLogin() && !account.getUsername().equals("admin")) {
			System.out.println(login + " may not log in");
			return false;
		}
		String stored = account.getPassword();
		if (stored == null || stored.length() == 0) {
			return false;
		}
		return password.equals(AES.decrypt(stored));
	}

	/** The login is a client's abbreviation and the password is the client's (kept encrypted). */
	public boolean isClientLoginValid(String login, String password) {
		if (login == null || password == null || password.length() == 0) {
			return false;
		}
		for (Resource resource : getAll("Client")) {
			String abbrev = getString(resource, "hasClientAbbrev").trim();
			if (abbrev.length() == 0 || !abbrev.equalsIgnoreCase(login.trim())) {
				continue;
			}
			String stored = getString(resource, "hasClientPassword");
			if (stored.length() > 0 && password.equals(AES.decrypt(stored))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accounts whose stored password can't be used get one that can: a missing or blank password,
	 * or the placeholder "password" new team members start with, on an account that may log in,
	 * is replaced by a new random one; a password kept as plain text is encrypted in place.
	 */
	public void handleBadPasswords() {
		for (Resource resource : getAll("Account")) {
			String stored = getString(resource, "hasPassword");
			String username = getString(resource, "hasUsername");
			String plain = AES.decrypt(stored);
			boolean canLogin = getBoolean(resource, "canLogin");
			if (plain == null || plain.trim().length() == 0) {
				if (canLogin || username.equals("admin")) {
					setDataPropertyValue(resource, "hasPassword", AES.encrypt(makeRandomPassword()));
					System.out.println("assigned a new password to " + username + " (none stored)");
				}
			} else if (plain.equals(stored) && !stored.equals(AES.encrypt(plain))) {
				setDataPropertyValue(resource, "hasPassword", AES.encrypt(plain));
				System.out.println("encrypted the plain text password of " + username);
			} else if (plain.equals("password") && canLogin && !username.equals("admin")) {
				setDataPropertyValue(resource, "hasPassword", AES.encrypt(makeRandomPassword()));
				System.out.println("assigned a new password to " + username + " (placeholder password)");
			}
		}
		allPeerAccounts = null;
	}

	/** Gives each account that may log in a new random password and e-mails it to the account. */
	public void assignAndEmailPasswords() {
		String name = getGroupName();
		for (Account account : getPeerAccounts(getUser("admin"))) {
			if (!account.isCanLogin() || account.getAccountResource() == null) {
				continue;
			}
			String password = makeRandomPassword();
			account.setPassword(AES.encrypt(password));
			setDataPropertyValue(account.getAccountResource(), "hasPassword", account.getPassword());
			if (account.getEmail() == null || !account.getEmail().contains("@")) {
				System.out.println("no email address for " + account.getUsername() + "; new password not sent");
				continue;
			}
			String subject = "Your " + name + " legislative tracking login";
			String message = "Hello " + account.getFirstName() + ",\n\n" + "Your login: " + account.getUsername() + "\n"
					+ "Your new password: " + password + "\n";
			MessageSender.sendEmail(account.getEmail(), subject, message, (File) null);
			System.out.println("sent a new password to " + account.getUsername());
		}
		allPeerAccounts = null;
	}

	private static String makeRandomPassword() {
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		}
		return password.toString();
	}

	/** The name of the group (the admin's); "" when there is none. */
	public String getGroupName() {
		Account admin = getUser("admin");
		String name = admin == null ? getString(getTheGroup(), "hasGroupName") : getGroupName(admin);
		groupName = name;
		return name;
	}

	/** The name of the account's group; "" when there is none. */
	public String getGroupName(Account account) {
		if (account == null) {
			return getString(getTheGroup(), "hasGroupName");
		}
		Resource group = account.getGroupResource();
		if (group == null && account.getAccountResource() != null) {
			group = getObjectResource(account.getAccountResource(), "isMemberOf");
		}
		return getString(group, "hasGroupName");
	}

	/** Renames the group (the admin's). */
	public void setGroupName(String name) {
		Account admin = getUser("admin");
		Resource group = admin != null && admin.getGroupResource() != null ? admin.getGroupResource() : getTheGroup();
		if (group == null) {
			group = createGroup(name);
		}
		setDataPropertyValue(group, "hasGroupName", name);
		groupName = name;
		Driver.groupName = name;
		System.out.println("group name set to " + name);
	}

	/** The admin's group, or else the first group stored; null when there is none. */
	private Resource getTheGroup() {
		Resource adminResource = getAccountResource("admin");
		Resource group = getObjectResource(adminResource, "isMemberOf");
		if (group != null) {
			return group;
		}
		ArrayList<Resource> groups = getAll("Group");
		return groups.isEmpty() ? null : groups.get(0);
	}

	private Resource createGroup(String name) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("hasGroupName", name);
		return createResourceAndPopulateWithMap("Group", map);
	}

	private static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	// ----- value changes -----

	/** Logs a change made by an account. Values passed encrypted stay encrypted. */
	public void addValueChange(Resource resource, String property, boolean encrypted, String prevValue, String newValue,
			Account changer, String description, boolean add, boolean delete) {
		Resource changerResource = changer == null ? null : changer.getAccountResource();
		addValueChangeItem(makeValueChange(resource, property, encrypted, prevValue, newValue, changerResource, description, add, delete));
	}

	/** Logs a change made by a client. */
	public void addValueChange(Resource resource, String property, boolean encrypted, String prevValue, String newValue,
			Client changer, String description, boolean add, boolean delete) {
		Resource changerResource = changer == null ? null : changer.getClientResource();
		addValueChangeItem(makeValueChange(resource, property, encrypted, prevValue, newValue, changerResource, description, add, delete));
	}

	/** Stores the change as a "ValueChange" resource and returns it. */
	public Resource addValueChangeItem(ValueChange change) {
		return storeChange("ValueChange", change);
	}

	/** Logs a change to a bill made in the bill review, in the bill's review history. */
	public void addReviewChange(Bill bill, String property, boolean encrypted, String prevValue, String newValue,
			Account changer, String description, boolean add, boolean delete) {
		if (bill == null) {
			return;
		}
		Resource changerResource = changer == null ? null : changer.getAccountResource();
		addReviewChangeItemToBill(bill, makeValueChange(bill.getBillResource(), property, encrypted, prevValue, newValue,
				changerResource, description, add, delete));
	}

	/** Adds the change to the bill's review history ("hasReviewChange" to a "ReviewChange"). */
	public void addReviewChangeItemToBill(Bill bill, ValueChange change) {
		if (bill == null || bill.getBillResource() == null || change == null) {
			return;
		}
		Resource changeResource = storeChange("ReviewChange", change);
		addObjectPropertyToResource(bill.getBillResource(), "hasReviewChange", changeResource);
	}

	/** The bill's review history, newest first. */
	public ArrayList<ValueChange> getReviewChanges(Bill bill) {
		ArrayList<ValueChange> changes = new ArrayList<ValueChange>();
		if (bill == null || bill.getBillResource() == null) {
			return changes;
		}
		for (Resource resource : getObjectResources(bill.getBillResource(), "hasReviewChange")) {
			changes.add(readValueChange(resource));
		}
		sortNewestFirst(changes);
		return changes;
	}

	/** The logged changes of the resource's property, newest first. */
	public ArrayList<ValueChange> getValueChanges(Resource resource, String property) {
		ArrayList<ValueChange> changes = new ArrayList<ValueChange>();
		if (resource == null) {
			return changes;
		}
		ArrayList<Resource> found = new ArrayList<Resource>(getSubjectsWithText("hasChangedResourceName", getResourceName(resource)));
		for (Resource r : getSubjectsWithText("hasChangedResourceName", resource.stringValue())) {
			if (!found.contains(r)) {
				found.add(r);
			}
		}
		for (Resource r : found) {
			if (!isOfType(r, "ValueChange")) {
				continue;
			}
			ValueChange change = readValueChange(r);
			if (property == null || property.equals(change.getPropertyName())) {
				changes.add(change);
			}
		}
		sortNewestFirst(changes);
		return changes;
	}

	/** Today's changes, newest first. */
	public ArrayList<ValueChange> getValueChangesForToday() {
		return getValueChangesForPastDays(0);
	}

	/** The changes of today and of the days days before it, newest first. */
	public ArrayList<ValueChange> getValueChangesForPastDays(int days) {
		ArrayList<ValueChange> changes = new ArrayList<ValueChange>();
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i <= Math.max(0, days); i++) {
			String day = formatDate(cal.getTime(), "yyyy-MM-dd");
			for (Resource resource : getSubjectsWithText("hasChangeDay", day)) {
				if (isOfType(resource, "ValueChange")) {
					changes.add(readValueChange(resource));
				}
			}
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		sortNewestFirst(changes);
		return changes;
	}

	private ValueChange makeValueChange(Resource resource, String property, boolean encrypted, String prevValue, String newValue,
			Resource changerResource, String description, boolean add, boolean delete) {
		ValueChange change = new ValueChange();
		change.setResourceName(resource == null ? "" : getResourceName(resource));
		change.setPropertyName(property);
		change.setEncrypted(encrypted);
		change.setPrevValue(prevValue);
		change.setNewValue(newValue);
		change.setChangerResourceName(changerResource == null ? "" : getResourceName(changerResource));
		change.setTime(new Date());
		change.setDescription(description);
		change.setAdd(add);
		change.setDelete(delete);
		return change;
	}

	private Resource storeChange(String type, ValueChange change) {
		Date time = change.getTime() == null ? new Date() : change.getTime();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("hasChangedResourceName", change.getResourceName());
		map.put("hasChangedPropertyName", change.getPropertyName());
		map.put("hasPrevValue", change.getPrevValue());
		map.put("hasNewValue", change.getNewValue());
		map.put("hasChangerResourceName", change.getChangerResourceName());
		map.put("hasChangeTime", time.toString());
		map.put("hasChangeDay", formatDate(time, "yyyy-MM-dd"));
		map.put("hasChangeDescription", change.getDescription());
		map.put("isEncrypted", String.valueOf(change.isEncrypted()));
		map.put("isAdd", String.valueOf(change.isAdd()));
		map.put("isDelete", String.valueOf(change.isDelete()));
		return createResourceAndPopulateWithMap(type, map);
	}

	private ValueChange readValueChange(Resource resource) {
		ValueChange change = new ValueChange();
		change.setResourceName(getPropertyStringValue(resource, "hasChangedResourceName"));
		change.setPropertyName(getPropertyStringValue(resource, "hasChangedPropertyName"));
		change.setPrevValue(getPropertyStringValue(resource, "hasPrevValue"));
		change.setNewValue(getPropertyStringValue(resource, "hasNewValue"));
		change.setChangerResourceName(getString(resource, "hasChangerResourceName"));
		change.setTime(getDate(resource, "hasChangeTime"));
		change.setDescription(getString(resource, "hasChangeDescription"));
		change.setEncrypted(getBoolean(resource, "isEncrypted"));
		change.setAdd(getBoolean(resource, "isAdd"));
		change.setDelete(getBoolean(resource, "isDelete"));
		return change;
	}

	private static void sortNewestFirst(ArrayList<ValueChange> changes) {
		Collections.sort(changes, new Comparator<ValueChange>() {
			public int compare(ValueChange a, ValueChange b) {
				long ta = a.getTime() == null ? 0 : a.getTime().getTime();
				long tb = b.getTime() == null ? 0 : b.getTime().getTime();
				return Long.compare(tb, ta);
			}
		});
	}

	// ----- first data -----

	/**
	 * Loads the LoadInit* files of Driver.dbDirectory into a store that doesn't hold them yet:
	 * accounts.txt (username|password|first name|last name|email|role|can login|group name; the
	 * password in plain text, encrypted here), positions.txt (position|max weight, empty for none),
	 * categories.txt (category name) and clients.txt (name|abbreviation|password|email). One record
	 * a line, fields split by "|" (or "," when a line has no "|"); lines starting with # are
	 * comments.
	 */
	private void loadInitData() {
		if (Driver.loadAccounts && getAll("Account").isEmpty()) {
			try {
				loadInitAccounts(new File(Driver.dbDirectory + "/accounts.txt"));
			} catch (Exception e) {
				System.out.println("couldn't load the initial accounts: " + e);
				e.printStackTrace();
			}
		}
		Account admin = getUser("admin");
		if (admin == null && (Driver.loadPositions || Driver.loadCategories || Driver.loadClients)) {
			System.out.println("no admin account: initial positions, categories and clients not loaded");
		}
		if (admin != null && Driver.loadPositions) {
			try {
				if (getPositionOptions(admin).isEmpty()) {
					loadInitPositions(admin, new File(Driver.dbDirectory + "/positions.txt"));
				}
			} catch (Exception e) {
				System.out.println("couldn't load the initial positions: " + e);
				e.printStackTrace();
			}
		}
		if (admin != null && Driver.loadCategories) {
			try {
				if (getCategories(admin).isEmpty()) {
					loadInitCategories(admin, new File(Driver.dbDirectory + "/categories.txt"));
				}
			} catch (Exception e) {
				System.out.println("couldn't load the initial categories: " + e);
				e.printStackTrace();
			}
		}
		if (admin != null && Driver.loadClients) {
			try {
				if (getAll("Client").isEmpty()) {
					loadInitClients(admin, new File(Driver.dbDirectory + "/clients.txt"));
				}
			} catch (Exception e) {
				System.out.println("couldn't load the initial clients: " + e);
				e.printStackTrace();
			}
		}
		getGroupName();
	}

	private void loadInitAccounts(File file) {
		HashMap<String, Resource> groups = new HashMap<String, Resource>();
		for (Resource group : getAll("Group")) {
			groups.put(getString(group, "hasGroupName"), group);
		}
		for (String[] fields : readRecords(file)) {
			if (fields.length < 2 || fields[0].length() == 0) {
				continue;
			}
			Account account = new Account();
			account.setUsername(fields[0]);
			account.setPassword(AES.encrypt(fields[1]));
			account.setFirstName(field(fields, 2));
			account.setLastName(field(fields, 3));
			account.setEmail(field(fields, 4));
			account.setRole(field(fields, 5));
			account.setCanLogin(field(fields, 6).length() == 0 || Boolean.valueOf(field(fields, 6)));
			String name = field(fields, 7);
			Resource group = groups.get(name);
			if (group == null) {
				group = createGroup(name);
				groups.put(name, group);
				System.out.println("created group " + name);
			}
			Account member = new Account();
			member.setGroupResource(group);
			addAccount(member, account);
		}
		allPeerAccounts = null;
	}

	private void loadInitPositions(Account admin, File file) {
		for (String[] fields : readRecords(file)) {
			if (fields[0].length() == 0) {
				continue;
			}
			PositionOption option = new PositionOption();
			option.setPosition(fields[0]);
			option.setMaxWeight(-1);
			String weight = field(fields, 1);
			if (weight.length() > 0) {
				try {
					option.setMaxWeight(Integer.parseInt(weight));
				} catch (NumberFormatException e) {
					System.out.println("not a weight: " + weight);
				}
			}
			option.setOptionResource(addPositionOption(admin, option));
			System.out.println("added position option " + option);
		}
	}

	private void loadInitCategories(Account admin, File file) {
		for (String[] fields : readRecords(file)) {
			if (fields[0].length() == 0) {
				continue;
			}
			Category category = addCategory(admin, fields[0]);
			System.out.println("added category " + (category == null ? fields[0] : category.getName()));
		}
	}

	private void loadInitClients(Account admin, File file) {
		for (String[] fields : readRecords(file)) {
			if (fields.length < 2 || fields[0].length() == 0) {
				continue;
			}
			Client client = new Client();
			client.setName(fields[0]);
			client.setAbbrev(fields[1]);
			client.setPassword(AES.encrypt(field(fields, 2)));
			client.setEmail(field(fields, 3));
			client.setClientResource(addClient(admin, client));
			System.out.println("added client " + client.getName());
		}
	}

	private static String field(String[] fields, int index) {
		return index < fields.length && fields[index] != null ? fields[index].trim() : "";
	}

	/** The records of a plain data file: trimmed fields (surrounding quotes removed), comment and blank lines skipped. */
	private static ArrayList<String[]> readRecords(File file) {
		ArrayList<String[]> records = new ArrayList<String[]>();
		if (!file.exists()) {
			System.out.println("no file " + file.getAbsolutePath());
			return records;
		}
		for (String line : getTextOfFile(file).split("\n")) {
			String text = line.trim();
			if (text.length() == 0 || text.startsWith("#")) {
				continue;
			}
			String[] fields = text.contains("|") ? text.split("\\|", -1) : text.split(",", -1);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
				if (fields[i].length() > 1 && fields[i].startsWith("\"") && fields[i].endsWith("\"")) {
					fields[i] = fields[i].substring(1, fields[i].length() - 1).trim();
				}
			}
			records.add(fields);
		}
		System.out.println("read " + records.size() + " records from " + file.getAbsolutePath());
		return records;
	}


	// ---------------------------------------------------------------------------------------
	// Bills: the bill-data server, local copies of bills, committees, meetings, SS comms
	// ---------------------------------------------------------------------------------------
	//
	// The bill-data server is a SPARQL endpoint (billServerURL + "sparql") holding bills, their
	// docket actions, sponsors and documents, status codes, committees, districts, committee
	// meetings and statutory/study committees, all in NS with the vocabulary of NHLegInfoLoader.
	// A local copy is made statement by statement under the same URIs. Statements copied from the
	// server are kept in the named graph NS + "serverData"; everything the rest of the program
	// writes about a bill (tasks, categories, notes, nicknames ...) stays in the default graph, so
	// a refresh replaces only what came from the server.

	/** Where the bill-data server is; the SPARQL endpoint is this + "sparql". */
	public static String billServerURL = System.getProperty("billserver.url", "http://localhost:3030/bills/");
	/** Set by every server call: false once the server could not be reached. */
	public static boolean billServerReachable = false;
	/** Text of the last bill update, e.g. for an admin panel. */
	public static String lastBillUpdateStatus = "";

	/** Cache of the local bills (every "Legislation" of the store), filled by getAllBills. */
	public static ArrayList<Bill> allBills = new ArrayList<Bill>();
	private static boolean allBillsLoaded = false;

	public static ArrayList<StatutoryStudyCommittee> statStudComms = new ArrayList<StatutoryStudyCommittee>();
	public static ArrayList<String> keywords = new ArrayList<String>();

	/** body status code -> description (StatusCode resources) */
	public static HashMap<String, String> statusCodeMap = new HashMap<String, String>();
	/** committee code -> committee name (Committee resources) */
	public static HashMap<String, String> commCodeMap = new HashMap<String, String>();
	/** general status code -> description (GeneralStatusCode resources) */
	public static HashMap<String, String> genStatusCodeMap = new HashMap<String, String>();
	/** county code + "-" + district code -> towns (HouseDistrict resources) */
	public static HashMap<String, ArrayList<String>> districtHouseCodeMap = new HashMap<String, ArrayList<String>>();
	/** district code -> towns (SenateDistrict resources) */
	public static HashMap<String, ArrayList<String>> districtSenateCodeMap = new HashMap<String, ArrayList<String>>();
	/** raw LSR numbers (Bill.getLsr()) and session-LSR keys of the withdrawn LSRs of the current session */
	public static ArrayList<String> withdrawnLSRs = new ArrayList<String>();

	/** iCal files for hearings/meetings that are linked from alert texts go here ... */
	public static String publicICalFolder = System.getProperty("ical.public.folder", "/var/www/ical");
	/** ... and are served from this address. */
	public static String publicICalURL = System.getProperty("ical.public.url", "http://localhost/ical/");

	private static ArrayList<Committee> knownCommittees = new ArrayList<Committee>();
	private static final Object billUpdateLock = new Object();
	private static final String SERVER_GRAPH = "serverData";
	/** Resources that belong to a bill and are copied with it. */
	private static final String[] BILL_CHILD_PROPERTIES = { "hasDocket", "hasSponsor", "hasBillDocument", "hasVoteSummary" };
	/** Reference data copied by updateCommittees and read by populateCodeMaps. */
	private static final String[] REFERENCE_TYPES = { "StatusCode", "GeneralStatusCode", "Committee", "HouseDistrict", "SenateDistrict" };
	private static final String[] NO_TEXT = new String[0];

	private SPARQLRepository billServerRepository;
	private String billServerRepositoryURL;

	// ---------------------------------------------------------------------------------------
	// Server access
	// ---------------------------------------------------------------------------------------

	private static String getBillServerQueryURL() {
		String base = billServerURL == null ? "" : billServerURL.trim();
		if (!base.endsWith("/")) {
			base += "/";
		}
		return base + "sparql";
	}

	private URI getServerGraph() {
		return getValueFactory().createURI(NS + SERVER_GRAPH);
	}

	/** A connection to the bill-data server, or null when the repository can't be set up. */
	private RepositoryConnection openBillServerConnection() {
		String url = getBillServerQueryURL();
		try {
			if (billServerRepository == null || !url.equals(billServerRepositoryURL)) {
				if (billServerRepository != null) {
					try {
						billServerRepository.shutDown();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SPARQLRepository repository = new SPARQLRepository(url) {
					@Override
					protected org.openrdf.http.client.HTTPClient createHTTPClient() {
						org.openrdf.http.client.HTTPClient client = super.createHTTPClient();
						client.setConnectionTimeout(20000);
						return client;
					}
				};
				repository.initialize();
				billServerRepository = repository;
				billServerRepositoryURL = url;
			}
			return billServerRepository.getConnection();
		} catch (Exception e) {
			System.out.println("bill-data server " + url + " can't be opened: " + e.getMessage());
			billServerReachable = false;
			return null;
		}
	}

	private void reportServerDown(String what, Exception e) {
		billServerReachable = false;
		System.out.println("bill-data server " + getBillServerQueryURL() + " can't be reached (" + what + "): " + e.getMessage());
	}

	public boolean canConnectToAdvoKitServer() {
		RepositoryConnection server = openBillServerConnection();
		if (server == null) {
			return false;
		}
		try {
			BooleanQuery query = server.prepareBooleanQuery(QueryLanguage.SPARQL, "ASK { ?s ?p ?o }");
			query.evaluate();
			billServerReachable = true;
		} catch (Exception e) {
			reportServerDown("connection check", e);
		} finally {
			closeConnection(server);
		}
		return billServerReachable;
	}

	/** Literals of the server are kept as plain text, the way the local store writes them. */
	private Value normalizeServerValue(Value value) {
		if (value instanceof Literal) {
			Literal literal = (Literal) value;
			if (literal.getLanguage() == null && (literal.getDatatype() == null || XMLSchema.STRING.equals(literal.getDatatype()))) {
				return getValueFactory().createLiteral(literal.getLabel());
			}
		}
		return value;
	}

	private static String statementKey(URI predicate, Value object) {
		String key = predicate.stringValue() + " ";
		if (object instanceof Literal) {
			Literal literal = (Literal) object;
			key += "\"" + literal.getLabel() + "\"@" + literal.getLanguage() + "^^" + literal.getDatatype();
		} else {
			key += "<" + object.stringValue() + ">";
		}
		return key;
	}

	/** The subjects of the type on the server whose properties have the given texts. */
	private ArrayList<Resource> getServerSubjects(RepositoryConnection server, String type, String[] properties, String[] values) throws Exception {
		StringBuilder query = new StringBuilder("SELECT DISTINCT ?s WHERE { ?s a ?type . ");
		for (int i = 0; i < properties.length; i++) {
			query.append("?s ?p" + i + " ?v" + i + " . ");
		}
		query.append("}");
		TupleQuery tupleQuery = server.prepareTupleQuery(QueryLanguage.SPARQL, query.toString());
		ValueFactory f = getValueFactory();
		tupleQuery.setBinding("type", f.createURI(NS + type));
		for (int i = 0; i < properties.length; i++) {
			tupleQuery.setBinding("p" + i, f.createURI(NS + properties[i]));
			tupleQuery.setBinding("v" + i, f.createLiteral(values[i]));
		}
		ArrayList<Resource> list = new ArrayList<Resource>();
		TupleQueryResult result = tupleQuery.evaluate();
		try {
			while (result.hasNext()) {
				BindingSet set = result.next();
				Value s = set.getValue("s");
				if (s instanceof Resource) {
					list.add((Resource) s);
				}
			}
		} finally {
			result.close();
		}
		return list;
	}

	/**
	 * Every statement of the server about the resources of the type (with the given texts), or,
	 * with childProperties, about the resources those resources link to through them.
	 */
	private LinkedHashMap<Resource, ArrayList<Statement>> getServerStatements(RepositoryConnection server, String type, String[] properties,
			String[] values, String[] childProperties) throws Exception {
		StringBuilder query = new StringBuilder();
		String node = childProperties.length > 0 ? "?c" : "?s";
		query.append("CONSTRUCT { " + node + " ?p ?o } WHERE { ?s a ?type . ");
		for (int i = 0; i < properties.length; i++) {
			query.append("?s ?fp" + i + " ?fv" + i + " . ");
		}
		if (childProperties.length > 0) {
			query.append("?s ?link ?c . FILTER(?link IN (");
			for (int i = 0; i < childProperties.length; i++) {
				query.append((i > 0 ? ", " : "") + "<" + NS + childProperties[i] + ">");
			}
			query.append(")) ");
		}
		query.append(node + " ?p ?o . }");
		GraphQuery graphQuery = server.prepareGraphQuery(QueryLanguage.SPARQL, query.toString());
		ValueFactory f = getValueFactory();
		graphQuery.setBinding("type", f.createURI(NS + type));
		for (int i = 0; i < properties.length; i++) {
			graphQuery.setBinding("fp" + i, f.createURI(NS + properties[i]));
			graphQuery.setBinding("fv" + i, f.createLiteral(values[i]));
		}
		LinkedHashMap<Resource, ArrayList<Statement>> map = new LinkedHashMap<Resource, ArrayList<Statement>>();
		GraphQueryResult result = graphQuery.evaluate();
		try {
			while (result.hasNext()) {
				Statement st = result.next();
				ArrayList<Statement> list = map.get(st.getSubject());
				if (list == null) {
					list = new ArrayList<Statement>();
					map.put(st.getSubject(), list);
				}
				list.add(st);
			}
		} finally {
			result.close();
		}
		return map;
	}

	private ArrayList<Statement> getServerStatementsAbout(RepositoryConnection server, Resource subject) throws Exception {
		ArrayList<Statement> list = new ArrayList<Statement>();
		RepositoryResult<Statement> result = server.getStatements(subject, null, null, false);
		try {
			while (result.hasNext()) {
				list.add(result.next());
			}
		} finally {
			result.close();
		}
		return list;
	}

	/**
	 * Makes the server-sourced statements of the local subject equal to the server's statements:
	 * adds what is new and removes what the server no longer has. Statements in the default graph
	 * (written by the rest of the program) are left alone. With dryRun nothing is written.
	 *
	 * @return the number of statements added or removed (or that would be)
	 */
	private int syncServerStatements(RepositoryConnection local, Resource localSubject, ArrayList<Statement> remote, boolean dryRun)
			throws Exception {
		URI graph = getServerGraph();
		LinkedHashMap<String, Statement> remoteByKey = new LinkedHashMap<String, Statement>();
		for (Statement st : remote) {
			Value object = normalizeServerValue(st.getObject());
			remoteByKey.put(statementKey(st.getPredicate(), object), getValueFactory().createStatement(localSubject, st.getPredicate(), object));
		}
		HashSet<String> localKeys = new HashSet<String>();
		ArrayList<Statement> stale = new ArrayList<Statement>();
		RepositoryResult<Statement> result = local.getStatements(localSubject, null, null, false, graph);
		try {
			while (result.hasNext()) {
				Statement st = result.next();
				String key = statementKey(st.getPredicate(), st.getObject());
				if (remoteByKey.containsKey(key)) {
					localKeys.add(key);
				} else {
					stale.add(st);
				}
			}
		} finally {
			result.close();
		}
		int changes = stale.size();
		for (String key : remoteByKey.keySet()) {
			if (!localKeys.contains(key)) {
				changes++;
			}
		}
		if (dryRun || changes == 0) {
			return changes;
		}
		for (Statement st : stale) {
			local.remove(localSubject, st.getPredicate(), st.getObject(), graph);
		}
		for (String key : remoteByKey.keySet()) {
			if (!localKeys.contains(key)) {
				Statement st = remoteByKey.get(key);
				// the same statement written locally before (e.g. by a restored backup) moves into
				// the server graph, so it is not held twice
				local.remove(localSubject, st.getPredicate(), st.getObject(), (Resource) null);
				local.add(localSubject, st.getPredicate(), st.getObject(), graph);
			}
		}
		return changes;
	}

	/** Copies every resource of the type (and its children) from the server. */
	private int copyServerResourcesOfType(RepositoryConnection server, String type, String[] properties, String[] values,
			String[] childProperties) throws Exception {
		LinkedHashMap<Resource, ArrayList<Statement>> main = getServerStatements(server, type, properties, values, NO_TEXT);
		LinkedHashMap<Resource, ArrayList<Statement>> children = new LinkedHashMap<Resource, ArrayList<Statement>>();
		if (childProperties.length > 0) {
			children = getServerStatements(server, type, properties, values, childProperties);
		}
		int changes = 0;
		RepositoryConnection local = getLocalConnection();
		try {
			local.begin();
			for (Resource subject : main.keySet()) {
				changes += syncServerStatements(local, subject, main.get(subject), false);
			}
			for (Resource child : children.keySet()) {
				changes += syncServerStatements(local, child, children.get(child), false);
			}
			local.commit();
		} catch (Exception e) {
			local.rollback();
			throw e;
		} finally {
			closeConnection(local);
		}
		return changes;
	}

	/**
	 * Brings the local copy of one bill (the bill node and its docket, sponsor, document and vote
	 * nodes; roll calls are copied by the legislators' code) in line with the server. The server's bill node may have another URI than the local
	 * one (a draft that got its number); its statements are then written about the local node.
	 *
	 * @param billStatements the server's statements about the bill, or null to fetch them
	 * @param childStatements the server's statements about child nodes, or null to fetch them
	 */
	private int copyBillFromServer(RepositoryConnection server, Resource serverBill, Resource localBill, ArrayList<Statement> billStatements,
			HashMap<Resource, ArrayList<Statement>> childStatements, boolean dryRun) throws Exception {
		if (billStatements == null) {
			billStatements = getServerStatementsAbout(server, serverBill);
		}
		HashSet<String> childProperties = new HashSet<String>();
		for (String prop : BILL_CHILD_PROPERTIES) {
			childProperties.add(NS + prop);
		}
		ArrayList<Resource> newChildren = new ArrayList<Resource>();
		for (Statement st : billStatements) {
			if (childProperties.contains(st.getPredicate().stringValue()) && st.getObject() instanceof Resource && !newChildren.contains(st.getObject())) {
				newChildren.add((Resource) st.getObject());
			}
		}
		URI graph = getServerGraph();
		int changes = 0;
		RepositoryConnection local = getLocalConnection();
		try {
			if (!dryRun) {
				local.begin();
			}
			HashSet<Resource> oldChildren = new HashSet<Resource>();
			for (String prop : BILL_CHILD_PROPERTIES) {
				RepositoryResult<Statement> result = local.getStatements(localBill, getSesameProperty(prop), null, false, graph);
				while (result.hasNext()) {
					Value child = result.next().getObject();
					if (child instanceof Resource) {
						oldChildren.add((Resource) child);
					}
				}
				result.close();
			}
			changes += syncServerStatements(local, localBill, billStatements, dryRun);
			for (Resource child : newChildren) {
				ArrayList<Statement> statements = childStatements == null ? null : childStatements.get(child);
				if (statements == null) {
					statements = childStatements == null ? getServerStatementsAbout(server, child) : new ArrayList<Statement>();
				}
				changes += syncServerStatements(local, child, statements, dryRun);
			}
			for (Resource child : oldChildren) {
				if (!newChildren.contains(child)) {
					// a docket item, sponsor or document the server dropped
					changes += syncServerStatements(local, child, new ArrayList<Statement>(), dryRun);
				}
			}
			if (!dryRun) {
				local.commit();
			}
		} catch (Exception e) {
			if (!dryRun) {
				local.rollback();
			}
			throw e;
		} finally {
			closeConnection(local);
		}
		return changes;
	}

	/** The server's node of a local bill: the same URI, else the same full LSR, number or LSR. */
	private Resource findServerBillFor(RepositoryConnection server, Resource localBill) throws Exception {
		URI legislation = getValueFactory().createURI(NS + "Legislation");
		if (server.hasStatement(localBill, RDF.TYPE, legislation, false)) {
			return localBill;
		}
		String session = getBillSession(localBill);
		String fullLSR = getString(localBill, "hasFullLSR");
		if (fullLSR.length() > 0) {
			ArrayList<Resource> found = getServerSubjects(server, "Legislation", new String[] { "hasFullLSR" }, new String[] { fullLSR });
			if (found.size() > 0) {
				return found.get(0);
			}
		}
		String number = getString(localBill, "hasCondensedBillNo");
		if (number.length() == 0) {
			number = getString(localBill, "hasBillNum");
		}
		if (number.length() > 0) {
			Resource found = findServerBillByNumber(server, number, session);
			if (found != null) {
				return found;
			}
		}
		String lsr = getString(localBill, "hasLSR");
		if (lsr.length() > 0) {
			return findServerBillByNumber(server, "LSR " + lsr, session);
		}
		return null;
	}

	/** The server's node of a bill number ("HB 12", "HB12", "LSR 150", a full LSR) in a session. */
	private Resource findServerBillByNumber(RepositoryConnection server, String billNum, String session) throws Exception {
		String number = billNum.toUpperCase().trim();
		ArrayList<Resource> found;
		if (number.split("[-]").length == 4) {
			found = getServerSubjects(server, "Legislation", new String[] { "hasFullLSR" }, new String[] { number });
		} else if (number.startsWith("LSR")) {
			found = getServerSubjects(server, "Legislation", new String[] { "hasSessionYear", "hasLSR" },
					new String[] { session, stripLeadingZeros(number.substring(3).trim()) });
		} else if (number.startsWith("DB")) {
			return null;
		} else {
			found = getServerSubjects(server, "Legislation", new String[] { "hasSessionYear", "hasCondensedBillNo" },
					new String[] { session, condenseBillNumber(number) });
		}
		return found.isEmpty() ? null : found.get(0);
	}

	// ---------------------------------------------------------------------------------------
	// Updates from the server
	// ---------------------------------------------------------------------------------------

	/**
	 * Refreshes every local bill of the current session from the server and copies the server's
	 * new bills. A bill whose copy changed is marked (hasUpdate, hasUpdateMessage, hasUpdateDate);
	 * its alerts go out from sendMissedAlerts. When the server can't be reached the
	 * local bills stay as they were and false is returned.
	 */
	public boolean updateAllLocalBillsFromAdvoKitServer() {
		synchronized (billUpdateLock) {
			long start = System.currentTimeMillis();
			if (!canConnectToAdvoKitServer()) {
				lastBillUpdateStatus = "bill update @ " + new Date() + ": the bill-data server " + getBillServerQueryURL()
						+ " can't be reached; local bills left as they were";
				System.out.println(lastBillUpdateStatus);
				return false;
			}
			RepositoryConnection server = openBillServerConnection();
			if (server == null) {
				return false;
			}
			int added = 0;
			int changed = 0;
			int checked = 0;
			try {
				copyReferenceDataFromServer(server);
				fillCodeMaps();
				// a store without legislators gets them, with the roll calls, before its bills are built
				getAllLegislators();
				if (!allBillsLoaded) {
					getAllBills(true);
				}
				String session = Driver.currentSession;
				String[] sessionProp = new String[] { "hasSessionYear" };
				String[] sessionValue = new String[] { session };
				LinkedHashMap<Resource, ArrayList<Statement>> serverBills = getServerStatements(server, "Legislation", sessionProp, sessionValue, NO_TEXT);
				LinkedHashMap<Resource, ArrayList<Statement>> children = getServerStatements(server, "Legislation", sessionProp, sessionValue,
						BILL_CHILD_PROPERTIES);
				HashMap<String, Resource> localIndex = getLocalBillIndex();
				for (Resource serverBill : serverBills.keySet()) {
					ArrayList<Statement> statements = serverBills.get(serverBill);
					Resource localBill = findLocalMatch(serverBill, statements, session, localIndex);
					boolean isNew = localBill == null;
					if (isNew) {
						localBill = serverBill;
					}
					try {
						checked++;
						int diff = copyBillFromServer(server, serverBill, localBill, statements, children, true);
						if (diff == 0) {
							if (getBoolean(localBill, "hasUpdate")) {
								setDataPropertyValue(localBill, "hasUpdate", "false");
								Bill bill = getBill(localBill);
								if (bill != null) {
									putInAllBills(bill);
								}
							}
							continue;
						}
						Bill bill = refreshBillFromServer(server, serverBill, localBill, statements, children);
						if (isNew) {
							added++;
						} else if (bill != null && bill.isHasUpdate()) {
							changed++;
						}
					} catch (Exception e) {
						System.out.println("bill update failed for " + serverBill + ": " + e.getMessage());
					}
				}
				fillWithdrawnLSRs();
				lastBillUpdateStatus = "bill update @ " + new Date() + " from " + getBillServerQueryURL() + ": " + checked + " server bills, " + added
						+ " new, " + changed + " changed, in " + (System.currentTimeMillis() - start) + " ms";
				System.out.println(lastBillUpdateStatus);
				return true;
			} catch (Exception e) {
				reportServerDown("bill update", e);
				lastBillUpdateStatus = "bill update @ " + new Date() + " stopped: " + e.getMessage();
				return false;
			} finally {
				closeConnection(server);
			}
		}
	}

	/**
	 * Refreshes the bill's local copy from the server and returns the refreshed bill. A null bill
	 * gives null; when the server can't be reached or doesn't have the bill, the local bill comes
	 * back as it is.
	 */
	public Bill getUpdatedLocalBillFromAdvoKitServer(Bill bill) {
		if (bill == null) {
			System.out.println("no bill to update from the bill-data server");
			return null;
		}
		Resource localBill = bill.getBillResource();
		if (localBill == null) {
			localBill = findLocalBillResource(bill.getBillNum(), bill.getSession());
		}
		synchronized (billUpdateLock) {
			RepositoryConnection server = openBillServerConnection();
			if (server == null) {
				return bill;
			}
			try {
				String session = bill.getSession().length() > 0 ? bill.getSession() : Driver.currentSession;
				Resource serverBill = localBill != null ? findServerBillFor(server, localBill) : findServerBillByNumber(server, bill.getBillNum(), session);
				if (serverBill == null) {
					System.out.println(bill.getBillNum() + " is not on the bill-data server; local copy kept");
					return localBill == null ? bill : getBill(localBill);
				}
				billServerReachable = true;
				Bill updated = refreshBillFromServer(server, serverBill, localBill != null ? localBill : serverBill, null, null);
				return updated == null ? bill : updated;
			} catch (Exception e) {
				reportServerDown("update of " + bill.getBillNum(), e);
				return bill;
			} finally {
				closeConnection(server);
			}
		}
	}

	/** Copies the bill with the number from the server (refreshing the local copy); null when it isn't there. */
	private Bill getBillFromAdvoKitServer(Resource localBill, String billNum, String session) {
		synchronized (billUpdateLock) {
			RepositoryConnection server = openBillServerConnection();
			if (server == null) {
				return null;
			}
			try {
				Resource serverBill = localBill != null ? findServerBillFor(server, localBill) : findServerBillByNumber(server, billNum, session);
				billServerReachable = true;
				if (serverBill == null) {
					return null;
				}
				return refreshBillFromServer(server, serverBill, localBill != null ? localBill : serverBill, null, null);
			} catch (Exception e) {
				reportServerDown("lookup of " + billNum, e);
				return null;
			} finally {
				closeConnection(server);
			}
		}
	}

	/**
	 * Copies one bill from the server, compares it with the local copy before the copy and marks
	 * the changes; returns the bill built from the new local copy.
	 */
	private Bill refreshBillFromServer(RepositoryConnection server, Resource serverBill, Resource localBill, ArrayList<Statement> billStatements,
			HashMap<Resource, ArrayList<Statement>> childStatements) throws Exception {
		boolean existed = isOfType(localBill, "Legislation");
		Bill before = existed ? getBill(localBill) : null;
		String crossfileBefore = existed ? getString(localBill, "hasCrossfiledBillNum") : "";
		int changes = copyBillFromServer(server, serverBill, localBill, billStatements, childStatements, false);
		if (!existed) {
			String now = new Date().toString();
			setDataPropertyValue(localBill, "hasCreationDate", now);
			setDataPropertyValue(localBill, "hasUpdateDate", now);
		}
		Bill after = getBill(localBill);
		if (after == null) {
			return null;
		}
		if (before != null) {
			LinkedHashMap<String, ArrayList<String>> events = null;
			if (changes > 0) {
				events = findBillChanges(before, after, crossfileBefore, getString(localBill, "hasCrossfiledBillNum"));
			}
			if (events != null && events.get(Alert.ANY_CHANGE).size() > 0) {
				markBillChanged(after, events);
			} else if (after.isHasUpdate()) {
				setDataPropertyValue(localBill, "hasUpdate", "false");
				after.setHasUpdate(false);
			}
		}
		putInAllBills(after);
		return after;
	}

	private static void addBillChange(LinkedHashMap<String, ArrayList<String>> events, String event, String message) {
		events.get(event).add(message);
		if (!event.equals(Alert.ANY_CHANGE)) {
			events.get(Alert.ANY_CHANGE).add(message);
		}
	}

	/** The changes from the old copy of a bill to the new one, by alert event. */
	private LinkedHashMap<String, ArrayList<String>> findBillChanges(Bill before, Bill after, String crossfileBefore, String crossfileAfter) {
		LinkedHashMap<String, ArrayList<String>> events = new LinkedHashMap<String, ArrayList<String>>();
		String[] kinds = { Alert.ANY_CHANGE, Alert.NEW_DOCKET, Alert.NEW_FPN, Alert.NEW_SPONSOR, Alert.NEW_HEARING, Alert.NEW_AMENDMENT,
				Alert.NEW_REPORT, Alert.NEW_CROSSFILE, Alert.LSR_CHANGE };
		for (String kind : kinds) {
			events.put(kind, new ArrayList<String>());
		}
		SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
		for (BillAction action : after.getActions()) {
			if (!before.getActions().contains(action)) {
				String date = action.getCalendarDate() == null ? "" : " (" + day.format(action.getCalendarDate()) + ")";
				String body = action.getBody().length() > 0 ? " - " + action.getBody().charAt(0) : "";
				addBillChange(events, Alert.NEW_DOCKET, "New Docket Item: " + action.getDescription() + date + body);
			}
		}
		HashSet<String> oldHearings = new HashSet<String>();
		if (before.getHearings() != null) {
			for (BillHearing hearing : before.getHearings()) {
				oldHearings.add(hearing.getDescription() + "|" + hearing.getTime());
			}
		}
		if (after.getHearings() != null) {
			for (BillHearing hearing : after.getHearings()) {
				if (!oldHearings.contains(hearing.getDescription() + "|" + hearing.getTime())) {
					addBillChange(events, Alert.NEW_HEARING, "New Hearing: " + hearing.getDescription() + " (" + getFullHearingTime(hearing.getTime()) + ")");
				}
			}
		}
		for (Sponsor sponsor : after.getSponsors()) {
			if (!before.getSponsors().contains(sponsor)) {
				addBillChange(events, Alert.NEW_SPONSOR, "New Sponsor: " + sponsor.getName() + " (" + sponsor.getType() + ")");
			}
		}
		for (BillDocument doc : after.getDocs()) {
			if (!before.getDocs().contains(doc)) {
				String event = Alert.NEW_REPORT;
				if (doc.getName().contains("Amend")) {
					event = Alert.NEW_AMENDMENT;
				} else if (doc.getName().contains("Fiscal")) {
					event = Alert.NEW_FPN;
				}
				addBillChange(events, event, "New Document: " + doc.getName() + " " + doc.getUrl());
			}
		}
		if (crossfileAfter.length() > 0 && !crossfileAfter.equals(crossfileBefore)) {
			addBillChange(events, Alert.NEW_CROSSFILE, "New Crossfile: " + crossfileAfter);
		}
		if (before.isPrefile() && !after.isPrefile()) {
			addBillChange(events, Alert.LSR_CHANGE, "LSR " + after.getLsr() + " was introduced as " + after.getBillNum());
		}
		if (!before.getTitle().equals(after.getTitle())) {
			addBillChange(events, Alert.LSR_CHANGE, "Title changed from '" + before.getTitle() + "' to '" + after.getTitle() + "'");
		}
		if (!before.getHouseStatusCode().equals(after.getHouseStatusCode())) {
			addBillChange(events, Alert.ANY_CHANGE, "House status: " + after.getHouseStatusFromCode());
		}
		if (!before.getSenateStatusCode().equals(after.getSenateStatusCode())) {
			addBillChange(events, Alert.ANY_CHANGE, "Senate status: " + after.getSenateStatusFromCode());
		}
		if (!before.getStatusCode().equals(after.getStatusCode())) {
			addBillChange(events, Alert.ANY_CHANGE, "Status: " + after.getStatus());
		}
		if (!before.getSynopsis().equals(after.getSynopsis())) {
			addBillChange(events, Alert.ANY_CHANGE, "Analysis changed");
		}
		return events;
	}

	/**
	 * Marks a bill that changed on the server: hasUpdate "true", hasUpdateMessage (the change
	 * lines) and hasUpdateDate, on the store and on the Bill. The alerts go out from
	 * sendMissedAlerts, which compares each alert's bill with what the alert already sent.
	 */
	private void markBillChanged(Bill bill, LinkedHashMap<String, ArrayList<String>> events) {
		StringBuilder text = new StringBuilder();
		for (String change : events.get(Alert.ANY_CHANGE)) {
			text.append(change).append("\n");
		}
		String message = text.toString().trim();
		Date now = new Date();
		Resource resource = bill.getBillResource();
		setDataPropertyValue(resource, "hasUpdate", "true");
		setDataPropertyValue(resource, "hasUpdateMessage", message);
		setDataPropertyValue(resource, "hasUpdateDate", now.toString());
		bill.setHasUpdate(true);
		bill.setHasUpdateMessage(message);
		bill.setUpdateDate(now);
		System.out.println("changed on the bill-data server: " + bill.getBillNum() + "\n" + message);
	}

	/** Keys of the local bills: "uri:", "lsr:session|full LSR", "num:session|condensed number". */
	private HashMap<String, Resource> getLocalBillIndex() {
		HashMap<String, Resource> index = new HashMap<String, Resource>();
		for (Resource bill : getAll("Legislation")) {
			index.put("uri:" + bill.stringValue(), bill);
			String session = getBillSession(bill);
			String fullLSR = getString(bill, "hasFullLSR");
			if (fullLSR.length() > 0) {
				index.put("lsr:" + fullLSR.toUpperCase(), bill);
			}
			String number = getString(bill, "hasCondensedBillNo");
			if (number.length() == 0) {
				number = getString(bill, "hasBillNum");
			}
			if (number.length() > 0) {
				index.put("num:" + session + "|" + condenseBillNumber(number), bill);
			}
		}
		return index;
	}

	private Resource findLocalMatch(Resource serverBill, ArrayList<Statement> statements, String session, HashMap<String, Resource> index) {
		Resource match = index.get("uri:" + serverBill.stringValue());
		if (match != null) {
			return match;
		}
		String fullLSR = "";
		String number = "";
		for (Statement st : statements) {
			String prop = st.getPredicate().stringValue();
			if (prop.equals(NS + "hasFullLSR")) {
				fullLSR = st.getObject().stringValue();
			} else if (prop.equals(NS + "hasCondensedBillNo")) {
				number = st.getObject().stringValue();
			}
		}
		if (fullLSR.length() > 0 && index.get("lsr:" + fullLSR.toUpperCase()) != null) {
			return index.get("lsr:" + fullLSR.toUpperCase());
		}
		if (number.length() > 0) {
			return index.get("num:" + session + "|" + condenseBillNumber(number));
		}
		return null;
	}

	/** Copies status codes, committees and districts from the server. */
	private int copyReferenceDataFromServer(RepositoryConnection server) throws Exception {
		int changes = 0;
		for (String type : REFERENCE_TYPES) {
			changes += copyServerResourcesOfType(server, type, NO_TEXT, NO_TEXT, NO_TEXT);
		}
		return changes;
	}

	/** Copies the committees, status codes and districts from the server and refills the code maps. */
	public boolean updateCommittees() {
		RepositoryConnection server = openBillServerConnection();
		boolean done = false;
		if (server != null) {
			try {
				int changes = copyReferenceDataFromServer(server);
				billServerReachable = true;
				System.out.println("committees, status codes and districts copied from the bill-data server: " + changes + " statements changed");
				done = true;
			} catch (Exception e) {
				reportServerDown("committee update", e);
			} finally {
				closeConnection(server);
			}
		}
		fillCodeMaps();
		return done;
	}

	/** Copies the committee meetings from the server; meetings made here stay as they are. */
	public boolean updateCommitteeMeetingsFromAdvoKitServer() {
		synchronized (billUpdateLock) {
			RepositoryConnection server = openBillServerConnection();
			if (server == null) {
				return false;
			}
			try {
				int changes = copyServerResourcesOfType(server, "CommitteeMeeting", NO_TEXT, NO_TEXT, NO_TEXT);
				billServerReachable = true;
				System.out.println("committee meetings updated from the bill-data server @ " + new Date() + ": " + changes + " statements changed");
				return true;
			} catch (Exception e) {
				reportServerDown("committee meeting update", e);
				System.out.println("local committee meetings left as they were");
				return false;
			} finally {
				closeConnection(server);
			}
		}
	}

	/**
	 * The statutory and study committees: copied from the server when it can be reached, and read
	 * from the local copies.
	 */
	public ArrayList<StatutoryStudyCommittee> getSSComms() {
		RepositoryConnection server = openBillServerConnection();
		if (server != null) {
			try {
				int changes = copyServerResourcesOfType(server, "StatutoryStudyCommittee", NO_TEXT, NO_TEXT, new String[] { "hasReportDocument" });
				billServerReachable = true;
				System.out.println("statutory/study committees copied from the bill-data server: " + changes + " statements changed");
			} catch (Exception e) {
				reportServerDown("statutory/study committees", e);
				System.out.println("using the local statutory/study committees");
			} finally {
				closeConnection(server);
			}
		}
		return getLocalSSComms();
	}

	// ---------------------------------------------------------------------------------------
	// Reading the local store
	// ---------------------------------------------------------------------------------------

	/** Every statement about the resource, by property local name ("type" for rdf:type). */
	private HashMap<String, ArrayList<Value>> readBillProperties(Resource resource) {
		HashMap<String, ArrayList<Value>> map = new HashMap<String, ArrayList<Value>>();
		if (resource == null) {
			return map;
		}
		for (Statement st : getStatements(resource, null, null)) {
			String name = st.getPredicate().stringValue();
			if (name.startsWith(NS)) {
				name = name.substring(NS.length());
			} else if (st.getPredicate().equals(RDF.TYPE)) {
				name = "type";
			}
			ArrayList<Value> values = map.get(name);
			if (values == null) {
				values = new ArrayList<Value>();
				map.put(name, values);
			}
			if (!values.contains(st.getObject())) {
				values.add(st.getObject());
			}
		}
		return map;
	}

	private static String firstText(HashMap<String, ArrayList<Value>> map, String property) {
		ArrayList<Value> values = map.get(property);
		if (values == null || values.isEmpty()) {
			return "";
		}
		return values.get(0).stringValue().trim();
	}

	private static ArrayList<String> allTexts(HashMap<String, ArrayList<Value>> map, String property) {
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<Value> values = map.get(property);
		if (values != null) {
			for (Value value : values) {
				String text = value.stringValue().trim();
				if (text.length() > 0 && !list.contains(text)) {
					list.add(text);
				}
			}
		}
		return list;
	}

	private static ArrayList<Resource> allResources(HashMap<String, ArrayList<Value>> map, String property) {
		ArrayList<Resource> list = new ArrayList<Resource>();
		ArrayList<Value> values = map.get(property);
		if (values != null) {
			for (Value value : values) {
				if (value instanceof Resource && !list.contains(value)) {
					list.add((Resource) value);
				}
			}
		}
		return list;
	}

	private static boolean isYes(String text) {
		String t = text.trim().toLowerCase();
		return t.equals("y") || t.equals("yes") || t.equals("true") || t.equals("1");
	}

	private static int parseNumber(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private String getBillSession(Resource bill) {
		String session = getString(bill, "hasSessionYear");
		if (session.length() == 0) {
			session = getString(bill, "hasSession");
		}
		return session;
	}

	private static String stripLeadingZeros(String text) {
		String t = text.trim();
		while (t.length() > 1 && t.startsWith("0")) {
			t = t.substring(1);
		}
		return t;
	}

	/** "hb12", "HB 0012", "HB12" give "HB 12"; LSR and draft numbers stay as they are. */
	private static String formatBillNumber(String billNum) {
		if (billNum == null) {
			return "";
		}
		String number = billNum.toUpperCase().trim();
		if (number.startsWith("LSR") || number.startsWith("DB")) {
			return number;
		}
		String compact = number.replace(" ", "");
		int i = 0;
		while (i < compact.length() && Character.isLetter(compact.charAt(i))) {
			i++;
		}
		String prefix = compact.substring(0, i);
		String digits = compact.substring(i);
		if (prefix.length() == 0 || digits.length() == 0) {
			return number;
		}
		try {
			return prefix + " " + Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return number;
		}
	}

	private static String condenseBillNumber(String billNum) {
		return formatBillNumber(billNum).replace(" ", "");
	}

	/** The local bill of the number ("HB 12", "LSR 150", "DB ...", a full LSR) in the session. */
	private Resource findLocalBillResource(String billNum, String session) {
		if (billNum == null || billNum.trim().length() == 0) {
			return null;
		}
		String number = billNum.toUpperCase().trim();
		ArrayList<Resource> candidates = new ArrayList<Resource>();
		if (number.split("[-]").length == 4) {
			candidates.addAll(getSubjectsWithText("hasFullLSR", number));
		} else if (number.startsWith("LSR")) {
			String lsr = number.substring(3).trim();
			candidates.addAll(getSubjectsWithText("hasLSR", stripLeadingZeros(lsr)));
			candidates.addAll(getSubjectsWithText("hasLSR", lsr));
		} else if (number.startsWith("DB")) {
			candidates.addAll(getSubjectsWithText("hasDraftBillNum", number));
			if (!number.startsWith("DB ")) {
				candidates.addAll(getSubjectsWithText("hasDraftBillNum", "DB " + number.substring(2).trim()));
			}
		} else {
			// a draft that got its number comes first: it holds the group's own data
			candidates.addAll(getSubjectsWithText("hasBillNum", number));
			candidates.addAll(getSubjectsWithText("hasBillNum", formatBillNumber(number)));
			candidates.addAll(getSubjectsWithText("hasCondensedBillNo", condenseBillNumber(number)));
		}
		for (Resource candidate : candidates) {
			if (!isOfType(candidate, "Legislation")) {
				continue;
			}
			if (session == null || session.length() == 0 || getBillSession(candidate).equals(session)) {
				return candidate;
			}
		}
		return null;
	}

	/** The name of a sponsor: from the legislator's local record, else the name the server gave. */
	private String getSponsorName(HashMap<String, ArrayList<Value>> sponsor, String employeeNo) {
		Resource legislator = null;
		ArrayList<Resource> links = allResources(sponsor, "hasLegislator");
		if (links.size() > 0) {
			legislator = links.get(0);
		} else if (employeeNo.length() > 0) {
			legislator = getSesameResource("Legislator_" + employeeNo);
		}
		if (legislator != null) {
			String last = getString(legislator, "hasLastName");
			if (last.length() > 0) {
				String first = getString(legislator, "hasFirstName");
				String body = getString(legislator, "hasLegislativeBody");
				String title = (body.startsWith("S") || body.equals("upper")) ? "Sen. " : "Rep. ";
				return title + (first.length() > 0 ? first + " " : "") + last;
			}
		}
		return firstText(sponsor, "hasSponsorName");
	}

	/**
	 * Builds a Bill from its local copy, with its actions (from which Bill works out the
	 * hearings), sponsors, documents, votes and the group's own fields. Null when the resource is
	 * no bill.
	 */
	public Bill getBill(Resource billResource) {
		HashMap<String, ArrayList<Value>> p = readBillProperties(billResource);
		if (p.isEmpty() || !isOfType(billResource, "Legislation")) {
			return null;
		}
		Bill bill = new Bill();
		bill.setBillResource(billResource);
		String state = firstText(p, "hasState");
		bill.setState(state.length() > 0 ? state : Driver.currentState);
		String session = firstText(p, "hasSessionYear");
		if (session.length() == 0) {
			session = firstText(p, "hasSession");
		}
		bill.setSession(session);
		String condensed = firstText(p, "hasCondensedBillNo");
		String ownNumber = firstText(p, "hasBillNum");
		String number = ownNumber.length() > 0 ? formatBillNumber(ownNumber) : formatBillNumber(condensed);
		if (number.length() > 0) {
			bill.setBillNum(number);
		}
		bill.setDraftBillNum(firstText(p, "hasDraftBillNum"));
		bill.setCondensedBillNum(condensed);
		bill.setExpandedBillNum(firstText(p, "hasExpandedBillNo"));
		bill.setLsr(firstText(p, "hasLSR"));
		bill.setFullLSR(firstText(p, "hasFullLSR"));
		bill.setId(billResource.stringValue());
		String title = firstText(p, "hasLSRTitle");
		if (title.length() > 0) {
			bill.setTitle(title);
		}
		bill.setSynopsis(firstText(p, "hasSynopsis"));
		String chamber = firstText(p, "hasLegislativeBody");
		if (chamber.length() == 0) {
			chamber = bill.getBillNum().length() > 0 ? bill.getBillNum().substring(0, 1) : "";
		}
		bill.setChamber(chamber.startsWith("H") ? "House" : chamber.startsWith("S") ? "Senate" : chamber);
		bill.setLevel("state");
		bill.setCountry("US");

		bill.setAppropriationCode(firstText(p, "hasAppropriationCode"));
		bill.setType(firstText(p, "hasBillType"));
		bill.setChapter(firstText(p, "hasChapterNo"));
		bill.setFiscalImpactCode(firstText(p, "hasFiscalImpactCode"));
		bill.setLocalCode(firstText(p, "hasLocalCode"));
		bill.setHouseStatusCode(firstText(p, "hasHouseStatusCode"));
		bill.setSenateStatusCode(firstText(p, "hasSenateStatusCode"));
		String generalCode = firstText(p, "hasGeneralStatusCode");
		bill.setStatusCode(generalCode);
		bill.setStatus(genStatusCodeMap.get(generalCode) != null ? genStatusCodeMap.get(generalCode) : "");
		bill.setHouseCommitteeReferralCode(firstText(p, "hasHouseCommitteeReferralCode"));
		bill.setHouseCurrentCommitteeCode(firstText(p, "hasHouseCurrentCommitteeCode"));
		bill.setSenateCommitteeReferralCode(firstText(p, "hasSenateCommitteeReferralCode"));
		bill.setSenateCurrentCommitteeCode(firstText(p, "hasSenateCurrentCommitteeCode"));
		bill.setLatestCommitteeHearingCode(firstText(p, "hasLatestCommitteeHearingCode"));
		bill.setLatestCommitteeHearingPlace(firstText(p, "hasLatestCommitteeHearingPlace"));
		bill.setLatestMajorityReportCode(firstText(p, "hasLatestMajorityReportCode"));
		bill.setLatestMinorityReportCode(firstText(p, "hasLatestMinorityReportCode"));
		bill.setLatestReportingCommitteeCode(firstText(p, "hasLatestReportingCommitteeCode"));
		bill.setLatestCommitteeHearingDate(parseDate(firstText(p, "hasLatestCommitteeHearingDate")));
		bill.setHouseIntroductionDate(parseDate(firstText(p, "hasHouseDateIntroduced")));
		bill.setHouseDueDate(parseDate(firstText(p, "hasHouseDueDate")));
		bill.setHouseFloorDate(parseDate(firstText(p, "hasHouseFloorDate")));
		bill.setHouseStatusDate(parseDate(firstText(p, "hasHouseStatusDate")));
		bill.setSenateIntroductionDate(parseDate(firstText(p, "hasSenateDateIntroduced")));
		bill.setSenateDueDate(parseDate(firstText(p, "hasSenateDueDate")));
		bill.setSenateFloorDate(parseDate(firstText(p, "hasSenateFloorDate")));
		bill.setSenateStatusDate(parseDate(firstText(p, "hasSenateStatusDate")));
		bill.setHouseAmended(isYes(firstText(p, "hasHouseAmended")));
		bill.setSenateAmended(isYes(firstText(p, "hasSenateAmended")));
		bill.setReferred(isYes(firstText(p, "hasRereferred")));
		bill.setRetained(isYes(firstText(p, "hasRetained")));
		bill.setEffectiveDate(firstText(p, "hasEffectiveDate"));
		bill.setCrossfiledBillNum(firstText(p, "hasCrossfiledBillNum"));
		bill.setBroadSubjects(allTexts(p, "hasBroadSubject"));
		bill.setNarrowSubjects(allTexts(p, "hasNarrowSubject"));
		bill.setStatutes(allTexts(p, "hasStatute"));
		bill.setAltTitles(allTexts(p, "hasAlternateTitle"));
		ArrayList<String> sources = new ArrayList<String>();
		sources.add(getURLForBill(bill));
		bill.setSources(sources);

		// docket actions, in docket order
		final HashMap<BillAction, Long> sortKeys = new HashMap<BillAction, Long>();
		ArrayList<BillAction> actions = new ArrayList<BillAction>();
		for (Resource docket : allResources(p, "hasDocket")) {
			HashMap<String, ArrayList<Value>> d = readBillProperties(docket);
			String description = firstText(d, "hasDescription");
			if (description.length() < 2) {
				continue;
			}
			BillAction action = new BillAction();
			action.setDescription(description);
			String body = firstText(d, "hasLegislativeBody");
			action.setChamber(body.startsWith("H") ? "House" : body.startsWith("S") ? "Senate" : body);
			action.setBillNum(bill.getBillNum());
			action.setState(bill.getState());
			action.setSession(session);
			action.setActionResource(docket);
			Date date = parseDate(firstText(d, "hasStatusDate"));
			if (date != null) {
				action.setCalendarDate(date);
				action.setLegislativeDate(date);
			}
			sortKeys.put(action, (date == null ? 0L : date.getTime()) * 1000L + parseNumber(firstText(d, "hasSequenceNo"), 0));
			actions.add(action);
		}
		Collections.sort(actions, new Comparator<BillAction>() {
			public int compare(BillAction a, BillAction b) {
				return sortKeys.get(a).compareTo(sortKeys.get(b));
			}
		});
		for (int i = 0; i < actions.size(); i++) {
			actions.get(i).setOrderNumber(i);
		}
		bill.setActions(actions);

		// sponsors, prime sponsors first
		ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>();
		for (Resource sponsorResource : allResources(p, "hasSponsor")) {
			HashMap<String, ArrayList<Value>> s = readBillProperties(sponsorResource);
			String employeeNo = firstText(s, "hasEmployeeNo");
			Sponsor sponsor = new Sponsor();
			sponsor.setId(employeeNo);
			sponsor.setName(getSponsorName(s, employeeNo));
			String prime = firstText(s, "hasPrimeSponsor");
			sponsor.setType(isYes(prime) || prime.equalsIgnoreCase("primary") || prime.equalsIgnoreCase("prime") ? "primary" : "cosponsor");
			sponsor.setSponsorResource(sponsorResource);
			sponsors.add(sponsor);
		}
		Collections.sort(sponsors);
		bill.setSponsors(sponsors);

		// documents, in their order
		final HashMap<BillDocument, Integer> docOrder = new HashMap<BillDocument, Integer>();
		ArrayList<BillDocument> docs = new ArrayList<BillDocument>();
		for (Resource docResource : allResources(p, "hasBillDocument")) {
			HashMap<String, ArrayList<Value>> d = readBillProperties(docResource);
			BillDocument doc = new BillDocument();
			doc.setName(firstText(d, "hasDocumentName"));
			doc.setUrl(firstText(d, "hasDocumentURL"));
			docOrder.put(doc, parseNumber(firstText(d, "hasSequenceNo"), docs.size()));
			docs.add(doc);
		}
		Collections.sort(docs, new Comparator<BillDocument>() {
			public int compare(BillDocument a, BillDocument b) {
				return docOrder.get(a).compareTo(docOrder.get(b));
			}
		});
		bill.setDocs(docs);
		bill.setHasFiscalNote(bill.getFiscalNote() != null || isYes(firstText(p, "hasFiscalNote")));

		// votes (read by the legislators' code)
		ArrayList<Resource> voteResources = allResources(p, "hasVoteSummary");
		if (condensed.length() > 0) {
			for (Resource vote : getSubjectsWithText("hasCondensedBillNo", condensed)) {
				if ((isOfType(vote, "RollCallSummary") || isOfType(vote, "VoteSummary")) && getString(vote, "hasSessionYear").equals(session)
						&& !voteResources.contains(vote)) {
					voteResources.add(vote);
				}
			}
		}
		for (Resource voteResource : voteResources) {
			try {
				VoteSummary vote = getVote(voteResource);
				if (vote != null) {
					bill.addVote(vote);
				}
			} catch (Exception e) {
				System.out.println("vote " + voteResource + " of " + bill.getBillNum() + " can't be read: " + e.getMessage());
			}
		}

		// the group's own fields
		bill.setNickname(firstText(p, "hasNickname"));
		bill.setManualCF(firstText(p, "hasManualCrossfiledBillNum"));
		bill.setPriority(isYes(firstText(p, "isPriority")));
		bill.setMiscBooleanValue(isYes(firstText(p, "hasMiscBooleanValue")));
		if (firstText(p, "needsReview").length() > 0) {
			bill.setNeedsReview(isYes(firstText(p, "needsReview")));
		}
		bill.setStudyCommitteeBill(isYes(firstText(p, "isStudyCommitteeBill")));
		bill.setReportCardCandidate(isYes(firstText(p, "isReportCardCandidate")));
		bill.setInterestingToNHLAMember(isYes(firstText(p, "isInterestingToNHLAMember")));
		bill.setLibertyRatingScore(firstText(p, "hasLibertyRatingScore"));
		bill.setImpactRatingScore(firstText(p, "hasImpactRatingScore"));
		bill.setCivilRightsScore(firstText(p, "hasCivilRightsScore"));
		bill.setPersonalResponsibilityScore(firstText(p, "hasPersonalResponsibilityScore"));
		bill.setRightToPropertyScore(firstText(p, "hasRightToPropertyScore"));
		bill.setClarityScore(firstText(p, "hasClarityScore"));
		bill.setAccountabilityScore(firstText(p, "hasAccountabilityScore"));
		bill.setConstitutionalityScore(firstText(p, "hasConstitutionalityScore"));
		bill.setEnforcibilityScore(firstText(p, "hasEnforcibilityScore"));
		bill.setRegulationsScore(firstText(p, "hasRegulationsScore"));
		bill.setFiscalImpactScore(firstText(p, "hasFiscalImpactScore"));
		bill.setTaxationScore(firstText(p, "hasTaxationScore"));
		bill.setLbaData(parseDate(firstText(p, "hasLBARequestDate")));
		bill.setDueDate(parseDate(firstText(p, "hasDueDate")));
		bill.setSentDate(parseDate(firstText(p, "hasSentDate")));
		Date created = parseDate(firstText(p, "hasCreationDate"));
		if (created != null) {
			bill.setCreationDate(created);
		}
		Date updated = parseDate(firstText(p, "hasUpdateDate"));
		if (updated != null) {
			bill.setUpdateDate(updated);
		}
		bill.setHasUpdate(isYes(firstText(p, "hasUpdate")));
		bill.setHasUpdateMessage(firstText(p, "hasUpdateMessage"));
		bill.setWithdrawn(bill.getLsr().length() > 0 && session.equals(Driver.currentSession) && withdrawnLSRs.contains(bill.getLsr()));
		return bill;
	}

	/** The bill of the number in the current state and session (local, else from the server). */
	public Bill getBill(String billNum) {
		return getBill(Driver.currentState, billNum, Driver.currentSession);
	}

	/** The bill of the number in the current session; fromServer refreshes it from the server first. */
	public Bill getBill(String billNum, boolean fromServer) {
		return getBill(Driver.currentState, billNum, Driver.currentSession, fromServer);
	}

	/** The local bill, or, when there is no local copy, the server's bill copied locally; else null. */
	public Bill getBill(String state, String billNum, String session) {
		Bill bill = getBill(state, billNum, session, false);
		if (bill == null) {
			bill = getBill(state, billNum, session, true);
		}
		return bill;
	}

	/**
	 * The bill of the number ("HB 12", "LSR 150", "DB ..." or a full LSR) in the session, built
	 * from the local store. With fromServer the local copy is first refreshed from (or made from)
	 * the server. Null when no such bill is found.
	 */
	public Bill getBill(String state, String billNum, String session, boolean fromServer) {
		if (billNum == null || billNum.trim().length() == 0) {
			return null;
		}
		if (session == null || session.trim().length() == 0) {
			session = Driver.currentSession;
		}
		Resource local = findLocalBillResource(billNum, session.trim());
		if (fromServer) {
			Bill fromServerBill = getBillFromAdvoKitServer(local, billNum, session.trim());
			if (fromServerBill != null) {
				return fromServerBill;
			}
		}
		if (local == null) {
			return null;
		}
		Bill bill = getBill(local);
		if (bill != null) {
			putInAllBills(bill);
		}
		return bill;
	}

	/** Replaces the cached copy of the bill (same resource) or adds it. */
	private void putInAllBills(Bill bill) {
		if (!allBillsLoaded || bill == null || bill.getBillResource() == null) {
			return;
		}
		synchronized (billUpdateLock) {
			ArrayList<Bill> list = allBills;
			for (int i = 0; i < list.size(); i++) {
				if (bill.getBillResource().equals(list.get(i).getBillResource())) {
					list.set(i, bill);
					return;
				}
			}
			list.add(bill);
		}
	}

	/** Every local bill; reload rebuilds the cached list from the store. */
	public ArrayList<Bill> getAllBills(boolean reload) {
		if (reload || !allBillsLoaded) {
			long start = System.currentTimeMillis();
			ArrayList<Bill> list = new ArrayList<Bill>();
			for (Resource resource : getAll("Legislation")) {
				try {
					Bill bill = getBill(resource);
					if (bill != null) {
						list.add(bill);
					}
				} catch (Exception e) {
					System.out.println("bill " + resource + " can't be read: " + e.getMessage());
					e.printStackTrace();
				}
			}
			allBills = list;
			allBillsLoaded = true;
			System.out.println("loaded " + list.size() + " bills in " + (System.currentTimeMillis() - start) + " ms");
		}
		return allBills;
	}

	/** The bill of the full LSR (e.g. "2021-H-0150-R0"); a differing last part still matches. */
	public Bill getBillByFullLSR(String fullLSR) {
		if (fullLSR == null || fullLSR.trim().length() == 0) {
			return null;
		}
		String wanted = fullLSR.trim().toUpperCase();
		String wantedPartial = wanted.contains("-") ? wanted.substring(0, wanted.lastIndexOf("-")) : wanted;
		Resource partialMatch = null;
		for (Resource resource : getAll("Legislation")) {
			String lsr = getString(resource, "hasFullLSR").toUpperCase();
			if (lsr.length() == 0) {
				continue;
			}
			if (lsr.equals(wanted)) {
				return getBill(resource);
			}
			String partial = lsr.contains("-") ? lsr.substring(0, lsr.lastIndexOf("-")) : lsr;
			if (partialMatch == null && wanted.contains("-") && partial.equals(wantedPartial)) {
				partialMatch = resource;
			}
		}
		if (partialMatch != null) {
			return getBill(partialMatch);
		}
		if (wanted.split("[-]").length == 4) {
			return getBillFromAdvoKitServer(null, wanted, Driver.currentSession);
		}
		return null;
	}

	public Bill getBillByNickname(String nickname) {
		if (nickname == null || nickname.trim().length() == 0) {
			return null;
		}
		for (Resource resource : getAll("Legislation")) {
			if (getString(resource, "hasNickname").equalsIgnoreCase(nickname.trim())) {
				return getBill(resource);
			}
		}
		return null;
	}

	/** Bills introduced from the start day through the end day (either may be null: open). */
	public ArrayList<Bill> getBillsIntroducedBetween(Date start, Date end) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		Date from = start == null ? null : getJustDate(start);
		Date until = null;
		if (end != null) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(getJustDate(end));
			cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
			until = cal.getTime();
		}
		for (Bill bill : getAllBills(false)) {
			Date introduced = bill.getIntroductionDate();
			if (introduced == null) {
				introduced = bill.getBody().equals("Senate") ? bill.getSenateIntroductionDate() : bill.getHouseIntroductionDate();
			}
			if (introduced == null) {
				continue;
			}
			if ((from == null || !introduced.before(from)) && (until == null || introduced.before(until))) {
				list.add(bill);
			}
		}
		return list;
	}

	/** The local bills with a hearing from the start day through the end day. */
	public ArrayList<Bill> getBillsWithHearingsBetween(Date start, Date end) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		Date from = start == null ? null : getJustDate(start);
		Date until = null;
		if (end != null) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(getJustDate(end));
			cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
			until = cal.getTime();
		}
		for (Bill bill : getAllBills(false)) {
			for (BillHearing hearing : bill.getHearingDates()) {
				Date time = hearing.getTime();
				if (time != null && (from == null || !time.before(from)) && (until == null || time.before(until))) {
					list.add(bill);
					break;
				}
			}
		}
		return list;
	}

	/** Committee names the way the bill is referred: "Judiciary/H" ... */
	private ArrayList<String> getBillCommitteeKeys(Bill bill) {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		try {
			names.addAll(bill.getCommittees());
		} catch (Exception e) {
			System.out.println("committees of " + bill.getBillNum() + " can't be read: " + e.getMessage());
		}
		String[] codes = { bill.getHouseCommitteeReferralCode(), bill.getHouseCurrentCommitteeCode(), bill.getSenateCommitteeReferralCode(),
				bill.getSenateCurrentCommitteeCode() };
		for (String code : codes) {
			if (code != null && code.length() > 0 && commCodeMap.get(code) != null) {
				names.add(commCodeMap.get(code) + "/" + code.charAt(0));
			}
		}
		for (String name : names) {
			String key = name.trim().toLowerCase();
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/** Bills referred to any of the committees ("Name/H", "Name/S" or just "Name"). */
	public ArrayList<Bill> getBillsInCommittees(ArrayList<String> commNames) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		if (commNames == null || commNames.isEmpty()) {
			return list;
		}
		for (Bill bill : getAllBills(false)) {
			ArrayList<String> keys = getBillCommitteeKeys(bill);
			boolean found = false;
			for (String wanted : commNames) {
				String w = wanted.trim().toLowerCase();
				for (String key : keys) {
					if (key.equals(w) || (!w.contains("/") && key.contains("/") && key.substring(0, key.lastIndexOf("/")).equals(w))) {
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			if (found && !list.contains(bill)) {
				list.add(bill);
			}
		}
		return list;
	}

	private static String plainSponsorName(String name) {
		String n = name == null ? "" : name.trim();
		if (n.startsWith("Rep. ") || n.startsWith("Sen. ")) {
			n = n.substring(5).trim();
		}
		return n.toLowerCase();
	}

	private static boolean isSamePerson(Sponsor a, Sponsor b) {
		if (a.getId() != null && b.getId() != null && a.getId().length() > 0 && b.getId().length() > 0) {
			return a.getId().equals(b.getId());
		}
		return plainSponsorName(a.getName()).equals(plainSponsorName(b.getName()));
	}

	private static String sponsorKind(String type) {
		String t = type == null ? "" : type.trim().toLowerCase();
		return (t.equals("prime") || t.equals("primary")) ? "primary" : t;
	}

	/** Bills the person sponsors; a sponsor with a type ("primary", "cosponsor") matches that type only. */
	public ArrayList<Bill> getBillsWithSponsor(Sponsor sponsor) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		if (sponsor == null) {
			return list;
		}
		String kind = sponsorKind(sponsor.getType());
		for (Bill bill : getAllBills(false)) {
			for (Sponsor s : bill.getSponsors()) {
				if (isSamePerson(s, sponsor) && (kind.length() == 0 || kind.equals(sponsorKind(s.getType())))) {
					list.add(bill);
					break;
				}
			}
		}
		return list;
	}

	/** Bills the legislator sponsors in any way. */
	public ArrayList<Bill> getBillsWithSponsor(Legislator leg) {
		if (leg == null) {
			return new ArrayList<Bill>();
		}
		Sponsor sponsor = new Sponsor();
		sponsor.setId(leg.getEmployeeNum());
		sponsor.setName(leg.getFullName());
		sponsor.setType("");
		return getBillsWithSponsor(sponsor);
	}

	/** Bills that any of the people sponsors. */
	public ArrayList<Bill> getBillsWithSponsors(ArrayList<Sponsor> sponsors) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		if (sponsors == null || sponsors.isEmpty()) {
			return list;
		}
		for (Bill bill : getAllBills(false)) {
			boolean found = false;
			for (Sponsor s : bill.getSponsors()) {
				for (Sponsor wanted : sponsors) {
					if (wanted != null && isSamePerson(s, wanted)) {
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			if (found) {
				list.add(bill);
			}
		}
		return list;
	}

	private static boolean containsIgnoreCase(ArrayList<String> list, String text) {
		for (String item : list) {
			if (item.trim().equalsIgnoreCase(text.trim())) {
				return true;
			}
		}
		return false;
	}

	/** Bills with any of the subjects (broad or narrow). */
	public ArrayList<Bill> getBillsWithSubjects(ArrayList<String> subjects) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		if (subjects == null) {
			return list;
		}
		for (Bill bill : getAllBills(false)) {
			for (String subject : subjects) {
				if (containsIgnoreCase(bill.getSubjects(), subject)) {
					list.add(bill);
					break;
				}
			}
		}
		return list;
	}

	/**
	 * The statutes a bill cites, from its local copy, numbers without leading zeros (as
	 * Bill.getStatutes gives them, without its trace for each statute that is no number).
	 */
	private ArrayList<String> getStatutesOfBill(Bill bill) {
		ArrayList<String> statutes = new ArrayList<String>();
		if (bill.getBillResource() == null) {
			return statutes;
		}
		for (String statute : getPropertyStringValues(bill.getBillResource(), "hasStatute")) {
			String text = parseNumber(statute, -1) >= 0 ? "" + parseNumber(statute, -1) : statute.trim();
			if (text.length() > 0 && !statutes.contains(text)) {
				statutes.add(text);
			}
		}
		return statutes;
	}

	/** Bills that cite any of the statutes. */
	public ArrayList<Bill> getBillsWithStatutes(ArrayList<String> statutes) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		if (statutes == null) {
			return list;
		}
		ArrayList<String> wanted = new ArrayList<String>();
		for (String statute : statutes) {
			wanted.add(stripLeadingZeros(statute));
		}
		for (Bill bill : getAllBills(false)) {
			for (String statute : getStatutesOfBill(bill)) {
				if (containsIgnoreCase(wanted, stripLeadingZeros(statute))) {
					list.add(bill);
					break;
				}
			}
		}
		return list;
	}

	/** Bills whose title or analysis holds any of the terms (separated by semicolons). */
	public ArrayList<Bill> getBillsWithKeywords(String text) {
		ArrayList<Bill> list = new ArrayList<Bill>();
		if (text == null) {
			return list;
		}
		ArrayList<String> terms = new ArrayList<String>();
		for (String term : text.split(";")) {
			if (term.trim().length() > 0) {
				terms.add(term.trim());
			}
		}
		if (terms.isEmpty()) {
			return list;
		}
		for (Bill bill : getAllBills(false)) {
			if (bill.isKeywordBill(terms)) {
				list.add(bill);
			}
		}
		return list;
	}

	public ArrayList<BillSubject> getAllBillSubjects() {
		ArrayList<String> names = new ArrayList<String>();
		for (Bill bill : getAllBills(false)) {
			for (String subject : bill.getSubjects()) {
				if (subject.trim().length() > 0 && !containsIgnoreCase(names, subject)) {
					names.add(subject.trim());
				}
			}
		}
		ArrayList<BillSubject> subjects = new ArrayList<BillSubject>();
		for (String name : names) {
			BillSubject subject = new BillSubject();
			subject.setName(name);
			subjects.add(subject);
		}
		Collections.sort(subjects);
		return subjects;
	}

	/** The statutes the bills cite, numbers in order first, then the others. */
	public ArrayList<String> getAllStatutes() {
		ArrayList<String> statutes = new ArrayList<String>();
		for (Bill bill : getAllBills(false)) {
			for (String statute : getStatutesOfBill(bill)) {
				if (statute.trim().length() > 0 && !containsIgnoreCase(statutes, statute)) {
					statutes.add(statute.trim());
				}
			}
		}
		Collections.sort(statutes, new Comparator<String>() {
			public int compare(String a, String b) {
				int na = parseNumber(a, -1);
				int nb = parseNumber(b, -1);
				if (na >= 0 && nb >= 0) {
					return na - nb;
				}
				if (na >= 0) {
					return -1;
				}
				if (nb >= 0) {
					return 1;
				}
				return a.compareToIgnoreCase(b);
			}
		});
		return statutes;
	}

	/** Everyone who sponsors a local bill, once each (type left empty), by name. */
	public ArrayList<Sponsor> getAllSponsors() {
		ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>();
		for (Bill bill : getAllBills(false)) {
			for (Sponsor s : bill.getSponsors()) {
				if (s.getName() == null || s.getName().trim().length() == 0) {
					continue;
				}
				boolean known = false;
				for (Sponsor other : sponsors) {
					if (isSamePerson(other, s)) {
						known = true;
						break;
					}
				}
				if (!known) {
					Sponsor sponsor = new Sponsor();
					sponsor.setId(s.getId());
					sponsor.setName(s.getName());
					sponsor.setType("");
					sponsor.setSponsorResource(s.getSponsorResource());
					sponsors.add(sponsor);
				}
			}
		}
		Collections.sort(sponsors);
		return sponsors;
	}

	private BillActor getBillActor(Resource actorResource) {
		BillActor actor = new BillActor();
		actor.setBillActorResource(actorResource);
		actor.setName(getString(actorResource, "hasActorName"));
		actor.setPosition(getString(actorResource, "hasActorPosition"));
		actor.setNote(getString(actorResource, "hasActorNote"));
		actor.setContactInfoNote(getString(actorResource, "hasActorContactNote"));
		actor.setRepresentingUs(getBoolean(actorResource, "isRepresentingUs"));
		return actor;
	}

	/** The players (BillActor) the user's group added to the bill. */
	public ArrayList<BillActor> getActorsForBill(Account user, Bill bill) {
		ArrayList<BillActor> actors = new ArrayList<BillActor>();
		if (bill == null || bill.getBillResource() == null) {
			return actors;
		}
		Resource group = user == null ? null : user.getGroupResource();
		for (Resource actorResource : getObjectResources(bill.getBillResource(), "hasBillActor")) {
			if (group != null && !hasStatement(group, "hasBillActor", actorResource)) {
				continue;
			}
			actors.add(getBillActor(actorResource));
		}
		return actors;
	}

	public BillActor getBillActor(Account user, Bill bill, String name) {
		if (name == null) {
			return null;
		}
		for (BillActor actor : getActorsForBill(user, bill)) {
			if (actor.getName() != null && actor.getName().trim().equals(name.trim())) {
				return actor;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Code maps, committees, withdrawn LSRs, keywords
	// ---------------------------------------------------------------------------------------

	/**
	 * Fills the code maps (status codes, committees, general status codes, districts), the
	 * keywords and the withdrawn LSRs from the local store; when the store has no codes yet, they
	 * are copied from the server first.
	 */
	public void populateCodeMaps() {
		if (getAll("StatusCode").isEmpty() && getAll("Committee").isEmpty()) {
			System.out.println("no status codes or committees in the local store: copying them from the bill-data server");
			updateCommittees();
			return;
		}
		fillCodeMaps();
	}

	private static void addDistrictTowns(HashMap<String, ArrayList<String>> map, String key, String town) {
		ArrayList<String> towns = map.get(key);
		if (towns == null) {
			towns = new ArrayList<String>();
			map.put(key, towns);
		}
		if (!towns.contains(town)) {
			towns.add(town);
		}
	}

	/** The code as given, without leading zeros and two digits long: "01", "1". */
	private static ArrayList<String> codeForms(String code) {
		ArrayList<String> forms = new ArrayList<String>();
		forms.add(code);
		int number = parseNumber(code, -1);
		if (number >= 0) {
			String plain = "" + number;
			String padded = number < 10 ? "0" + number : plain;
			if (!forms.contains(plain)) {
				forms.add(plain);
			}
			if (!forms.contains(padded)) {
				forms.add(padded);
			}
		}
		return forms;
	}

	private void fillCodeMaps() {
		HashMap<String, String> statusCodes = new HashMap<String, String>();
		for (Resource r : getAll("StatusCode")) {
			String code = getString(r, "hasBodyStatusCode");
			if (code.length() > 0) {
				statusCodes.put(code, getString(r, "hasStatusDescription"));
			}
		}
		HashMap<String, String> generalCodes = new HashMap<String, String>();
		for (Resource r : getAll("GeneralStatusCode")) {
			String code = getString(r, "hasGeneralCode");
			if (code.length() > 0) {
				generalCodes.put(code, getString(r, "hasGeneralDescription"));
			}
		}
		HashMap<String, String> committeeCodes = new HashMap<String, String>();
		ArrayList<Committee> committees = new ArrayList<Committee>();
		for (Resource r : getAll("Committee")) {
			Committee committee = buildCommittee(r);
			if (committee == null) {
				continue;
			}
			committees.add(committee);
			if (committee.getId() != null && committee.getId().length() > 0) {
				committeeCodes.put(committee.getId(), committee.getName());
			}
		}
		Collections.sort(committees);
		HashMap<String, ArrayList<String>> houseDistricts = new HashMap<String, ArrayList<String>>();
		for (Resource r : getAll("HouseDistrict")) {
			String town = getString(r, "hasTown");
			String ward = getString(r, "hasWard");
			if (ward.length() > 0 && !ward.equals("0")) {
				town += " Ward " + ward;
			}
			for (String county : codeForms(getString(r, "hasCountyCode"))) {
				for (String district : codeForms(getString(r, "hasDistrictCode"))) {
					addDistrictTowns(houseDistricts, county + "-" + district, town);
				}
			}
		}
		HashMap<String, ArrayList<String>> senateDistricts = new HashMap<String, ArrayList<String>>();
		for (Resource r : getAll("SenateDistrict")) {
			String town = getString(r, "hasTown");
			String ward = getString(r, "hasWard");
			if (ward.length() > 0 && !ward.equals("0")) {
				town += " Ward " + ward;
			}
			for (String district : codeForms(getString(r, "hasDistrictCode"))) {
				addDistrictTowns(senateDistricts, district, town);
			}
		}
		statusCodeMap = statusCodes;
		genStatusCodeMap = generalCodes;
		commCodeMap = committeeCodes;
		knownCommittees = committees;
		districtHouseCodeMap = houseDistricts;
		districtSenateCodeMap = senateDistricts;
		keywords = loadKeywords();
		fillWithdrawnLSRs();
		if (statStudComms == null || statStudComms.isEmpty()) {
			statStudComms = getLocalSSComms();
		}
		System.out.println("code maps: " + statusCodes.size() + " status codes, " + generalCodes.size() + " general codes, " + committees.size()
				+ " committees, " + houseDistricts.size() + "/" + senateDistricts.size() + " district keys, " + keywords.size() + " keywords, "
				+ withdrawnLSRs.size() + " withdrawn LSR keys");
	}

	/** The keywords the group's clients (and the group) watch for. */
	private ArrayList<String> loadKeywords() {
		ArrayList<String> list = new ArrayList<String>();
		for (String type : new String[] { "Client", "Group" }) {
			for (Resource r : getAll(type)) {
				for (String keyword : getPropertyStringValues(r, "hasKeyword")) {
					if (keyword.trim().length() > 0 && !list.contains(keyword.trim())) {
						list.add(keyword.trim());
					}
				}
			}
		}
		return list;
	}

	/** The LSRs of the current session whose status says withdrawn. */
	private void fillWithdrawnLSRs() {
		ArrayList<String> list = new ArrayList<String>();
		for (Resource r : getAll("Legislation")) {
			if (!getBillSession(r).equals(Driver.currentSession)) {
				continue;
			}
			String lsr = getString(r, "hasLSR");
			if (lsr.length() == 0) {
				continue;
			}
			String[] descriptions = { genStatusCodeMap.get(getString(r, "hasGeneralStatusCode")), statusCodeMap.get(getString(r, "hasHouseStatusCode")),
					statusCodeMap.get(getString(r, "hasSenateStatusCode")) };
			for (String description : descriptions) {
				if (description != null && description.toLowerCase().contains("withdrawn")) {
					if (!list.contains(lsr)) {
						list.add(lsr);
					}
					String key = Driver.currentSession + "-" + lsr;
					if (!list.contains(key)) {
						list.add(key);
					}
				}
			}
		}
		withdrawnLSRs = list;
	}

	private Committee buildCommittee(Resource r) {
		String name = getString(r, "hasCommitteeName");
		if (name.length() == 0) {
			return null;
		}
		Committee committee = new Committee();
		committee.setName(name);
		String code = getString(r, "hasCommitteeCode");
		committee.setId(code);
		String body = getString(r, "hasLegislativeBody");
		if (body.length() == 0 && code.length() > 0) {
			body = code.substring(0, 1);
		}
		committee.setChamber(body.startsWith("H") ? "House" : body.startsWith("S") ? "Senate" : body.startsWith("J") ? "Joint" : body);
		committee.setState("NH");
		committee.setAbbrev(getString(r, "hasCommitteeAbbreviation"));
		committee.setCommResource(r);
		String session = getString(r, "hasSessionYear");
		committee.setSession(session.length() > 0 ? session : Driver.currentSession);
		committee.setUrl(getString(r, "hasURL"));
		committee.setLocation(getString(r, "hasLocation"));
		committee.setPhone(getString(r, "hasPhone"));
		committee.setEmail(getString(r, "hasEmail"));
		committee.setChairs(getPropertyStringValues(r, "hasChairName"));
		committee.setViceChairs(getPropertyStringValues(r, "hasViceChairName"));
		committee.setParentID(getString(r, "hasParentCommitteeCode"));
		committee.setActive(!getString(r, "isActive").equals("false"));
		return committee;
	}

	/** The committees of the local store (copied from the server when there are none yet). */
	public ArrayList<Committee> getAllCommittees() {
		if (getAll("Committee").isEmpty()) {
			updateCommittees();
		}
		ArrayList<Committee> committees = new ArrayList<Committee>();
		for (Resource r : getAll("Committee")) {
			Committee committee = buildCommittee(r);
			if (committee != null) {
				committees.add(committee);
			}
		}
		Collections.sort(committees);
		knownCommittees = committees;
		return committees;
	}

	/** The committee of a name such as "Judiciary", "Judiciary/H" or "Finance/S" (or its code). */
	public static Committee getCommByName(String commName) {
		if (commName == null || commName.trim().length() == 0) {
			return null;
		}
		String name = commName.trim();
		String body = "";
		if (name.length() > 2 && name.charAt(name.length() - 2) == '/') {
			body = name.substring(name.length() - 1).toUpperCase();
			name = name.substring(0, name.length() - 2).trim();
		}
		ArrayList<Committee> committees = knownCommittees;
		for (Committee committee : committees) {
			if (committee.getName() != null && committee.getName().trim().equalsIgnoreCase(name)
					&& (body.length() == 0 || committee.getBody().toUpperCase().startsWith(body))) {
				return committee;
			}
		}
		for (Committee committee : committees) {
			boolean sameCode = name.equalsIgnoreCase(committee.getId()) || name.equalsIgnoreCase(committee.getAbbrev());
			if (sameCode && (body.length() == 0 || committee.getBody().toUpperCase().startsWith(body))) {
				return committee;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Dates, places and links of actions and hearings
	// ---------------------------------------------------------------------------------------

	private static final Pattern BILL_DATE_PATTERN = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})");
	private static final Pattern BILL_TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*([AaPp])\\.?\\s*[Mm]\\.?");

	/** The date (and time) written in the text, e.g. "02/09/2021 10:00 am"; null when it has none. */
	private static Date parseDateAndTime(String text) {
		if (text == null) {
			return null;
		}
		Matcher date = BILL_DATE_PATTERN.matcher(text);
		if (!date.find()) {
			return null;
		}
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.clear();
		cal.set(Integer.parseInt(date.group(3)), Integer.parseInt(date.group(1)) - 1, Integer.parseInt(date.group(2)), 0, 0, 0);
		Matcher time = BILL_TIME_PATTERN.matcher(text);
		if (time.find(date.end()) || time.find(0)) {
			int hour = Integer.parseInt(time.group(1)) % 12;
			if (time.group(3).equalsIgnoreCase("p")) {
				hour += 12;
			}
			cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
			cal.set(java.util.Calendar.MINUTE, Integer.parseInt(time.group(2)));
		}
		return cal.getTime();
	}

	/**
	 * The date and time of a docket action: the one written in its text (a hearing "Public
	 * Hearing: 02/09/2021 10:00 am LOB 206-208"), else the action's date.
	 */
	public static Date getDateFromBillAction(BillAction action) {
		if (action == null) {
			return null;
		}
		Date date = parseDateAndTime(action.getDescription());
		return date != null ? date : action.getCalendarDate();
	}

	/** The place of a hearing action: its text without the kind, date, time and journal part. */
	public static String getLocationFromBillAction(BillAction action) {
		if (action == null || action.getDescription() == null) {
			return "";
		}
		String text = action.getDescription();
		if (text.contains("==")) {
			text = text.substring(text.lastIndexOf("==") + 2).trim();
		}
		Matcher date = BILL_DATE_PATTERN.matcher(text);
		int colon = text.indexOf(":");
		if (colon >= 0 && (!date.find() || colon < date.start())) {
			text = text.substring(colon + 1);
		}
		if (text.contains("http")) {
			text = text.substring(0, text.indexOf("http"));
		}
		text = BILL_DATE_PATTERN.matcher(text).replaceFirst("");
		text = BILL_TIME_PATTERN.matcher(text).replaceFirst("");
		if (text.contains(";")) {
			text = text.substring(0, text.indexOf(";"));
		}
		StringBuilder location = new StringBuilder();
		for (String part : text.split(",")) {
			if (part.trim().length() > 0) {
				location.append(location.length() > 0 ? ", " : "").append(part.trim());
			}
		}
		return location.toString();
	}

	/** The LSR number of the bill ("150" from "2021-H-0150-R0"), or its raw LSR. */
	private static String getLSRNumberOfBill(Bill bill) {
		String full = bill.getFullLSR();
		if (full != null) {
			String[] parts = full.split("[-]");
			if (parts.length >= 3) {
				return stripLeadingZeros(parts[2]);
			}
		}
		return bill.getLsr() == null ? "" : stripLeadingZeros(bill.getLsr());
	}

	/** The bill's page at the General Court. */
	public static String getURLForBill(Bill bill) {
		if (bill == null) {
			return "";
		}
		String lsr = getLSRNumberOfBill(bill);
		String session = bill.getSession().length() > 0 ? bill.getSession() : Driver.currentSession;
		if (lsr.length() == 0) {
			return "http://www.gencourt.state.nh.us/bill_status/";
		}
		return "http://www.gencourt.state.nh.us/bill_status/bill_status.aspx?lsr=" + lsr + "&sy=" + session + "&txtFormat=html";
	}

	/** The bill's docket page at the General Court. */
	public static String getDocketURLForBill(Bill bill) {
		if (bill == null) {
			return "";
		}
		String lsr = getLSRNumberOfBill(bill);
		String session = bill.getSession().length() > 0 ? bill.getSession() : Driver.currentSession;
		if (lsr.length() == 0) {
			return "http://www.gencourt.state.nh.us/bill_status/";
		}
		return "http://www.gencourt.state.nh.us/bill_status/bill_docket.aspx?lsr=" + lsr + "&sy=" + session + "&txtFormat=html";
	}

	/** "Tuesday, February 9, 2021 10:00 AM" ("" for no date). */
	public static String getFullHearingTime(Date time) {
		return formatDate(time, "EEEE, MMMM d, yyyy hh:mm a");
	}

	/** "Tue 02/09/2021 at 10:00 AM" ("" for no date). */
	public String getHearingTimeText(Date time) {
		return formatDate(time, "EEE MM/dd/yyyy 'at' hh:mm a");
	}

	/** A copy of the list in time order (no time last), each hearing set to sort just by time. */
	public ArrayList<BillHearing> sortHearingsJustByTime(ArrayList<BillHearing> hearings) {
		ArrayList<BillHearing> sorted = new ArrayList<BillHearing>();
		if (hearings == null) {
			return sorted;
		}
		for (BillHearing hearing : hearings) {
			hearing.setSortJustByTime(true);
			sorted.add(hearing);
		}
		Collections.sort(sorted, new Comparator<BillHearing>() {
			public int compare(BillHearing a, BillHearing b) {
				if (a.getTime() == null) {
					return b.getTime() == null ? 0 : 1;
				}
				if (b.getTime() == null) {
					return -1;
				}
				return a.getTime().compareTo(b.getTime());
			}
		});
		return sorted;
	}

	/**
	 * Looks through the upcoming hearings of the group's bills for hearings whose time could not
	 * be read, without a place, or at the same time in different places; prints and returns them.
	 */
	public ArrayList<String> findHearingIssues() {
		ArrayList<String> issues = new ArrayList<String>();
		Date today = getJustDate(new Date());
		ArrayList<BillHearing> upcoming = new ArrayList<BillHearing>();
		ArrayList<Bill> bills = getBillsForAccount(getUser("admin"));
		if (bills == null) {
			bills = new ArrayList<Bill>();
		}
		for (Bill bill : bills) {
			for (BillHearing hearing : bill.getHearingDates()) {
				if (hearing.isCancelled()) {
					continue;
				}
				if (hearing.getTime() == null) {
					issues.add(bill.getBillNum() + ": no time can be read from '" + hearing.getDescription() + "'");
					continue;
				}
				if (hearing.getTime().before(today)) {
					continue;
				}
				if (hearing.getLocation().trim().length() == 0) {
					issues.add(bill.getBillNum() + ": no place for '" + hearing.getDescription() + "'");
				}
				upcoming.add(hearing);
			}
		}
		upcoming = sortHearingsJustByTime(upcoming);
		for (int i = 0; i < upcoming.size(); i++) {
			for (int j = i + 1; j < upcoming.size(); j++) {
				BillHearing a = upcoming.get(i);
				BillHearing b = upcoming.get(j);
				if (!a.getTime().equals(b.getTime())) {
					break;
				}
				if (a.getBill() != b.getBill() && !a.getLocation().equalsIgnoreCase(b.getLocation())) {
					issues.add("conflict at " + getFullHearingTime(a.getTime()) + ": " + a.getBill().getBillNum() + " in " + a.getLocation() + " and "
							+ b.getBill().getBillNum() + " in " + b.getLocation());
				}
			}
		}
		System.out.println("hearing issues @ " + new Date() + ": " + issues.size());
		for (String issue : issues) {
			System.out.println("\t" + issue);
		}
		return issues;
	}

	// ---------------------------------------------------------------------------------------
	// Committee meetings and statutory/study committees
	// ---------------------------------------------------------------------------------------

	/** A committee meeting from its local resource (null when it has no start time). */
	public CommitteeMeeting getCommitteeMeeting(Resource meetingResource) {
		HashMap<String, ArrayList<Value>> p = readBillProperties(meetingResource);
		Date start = parseDate(firstText(p, "hasStartTime"));
		if (p.isEmpty() || start == null) {
			return null;
		}
		CommitteeMeeting meeting = new CommitteeMeeting();
		meeting.setMeetingResource(meetingResource);
		meeting.setUid(firstText(p, "hasMeetingUID"));
		meeting.setCommittee(firstText(p, "hasCommittee"));
		meeting.setContactInfo(firstText(p, "hasContactInfo"));
		meeting.setStartTime(start);
		meeting.setDuration(firstText(p, "hasDuration"));
		meeting.setSubject(firstText(p, "hasMeetingSubject"));
		meeting.setLocation(firstText(p, "hasLocation"));
		meeting.setNote(firstText(p, "hasMeetingNote"));
		meeting.setChanges(firstText(p, "hasMeetingChangeNote"));
		meeting.setTypes(allTexts(p, "hasMeetingType"));
		Date day = parseDate(firstText(p, "hasMeetingDate"));
		meeting.setDay(day != null ? day : getJustDate(start));
		for (Resource billResource : allResources(p, "hasBill")) {
			Bill bill = getBill(billResource);
			if (bill != null) {
				meeting.addBill(bill);
				if (meeting.getBill() == null) {
					meeting.setBill(bill);
				}
			}
		}
		return meeting;
	}

	/** Every committee meeting of the local store (from the server and made here). */
	public ArrayList<CommitteeMeeting> getAllCommitteeMeetings() {
		ArrayList<CommitteeMeeting> meetings = new ArrayList<CommitteeMeeting>();
		for (Resource r : getAll("CommitteeMeeting")) {
			CommitteeMeeting meeting = getCommitteeMeeting(r);
			if (meeting != null) {
				meetings.add(meeting);
			}
		}
		Collections.sort(meetings);
		return meetings;
	}

	/** The committees that have meetings, for the meeting filter. */
	public ArrayList<String> getCommitteeMeetingOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (Resource r : getAll("CommitteeMeeting")) {
			String committee = getString(r, "hasCommittee");
			if (committee.length() > 0 && !options.contains(committee)) {
				options.add(committee);
			}
		}
		Collections.sort(options);
		return options;
	}

	private StatutoryStudyCommittee buildSSComm(Resource r) {
		HashMap<String, ArrayList<Value>> p = readBillProperties(r);
		String name = firstText(p, "hasCommitteeName");
		if (name.length() == 0) {
			return null;
		}
		StatutoryStudyCommittee comm = new StatutoryStudyCommittee();
		comm.setName(name);
		comm.setTitle(firstText(p, "hasCommitteeTitle"));
		comm.setURL(firstText(p, "hasURL"));
		comm.setYear(firstText(p, "hasYear"));
		comm.setBillNumber(firstText(p, "hasEstablishingBill"));
		comm.setEffectiveDate(firstText(p, "hasEffectiveDate"));
		comm.setAmendingBills(firstText(p, "hasAmendingBills"));
		comm.setLaw(firstText(p, "hasLaw"));
		comm.setRsa(firstText(p, "hasRSA"));
		comm.setReportFiled(firstText(p, "hasReportFiled"));
		comm.setStatus(firstText(p, "hasCommitteeStatus"));
		comm.setFinalReportDue(firstText(p, "hasFinalReportDue"));
		comm.setFirstMeeting(firstText(p, "hasFirstMeeting"));
		comm.setQuorum(firstText(p, "hasQuorum"));
		comm.setReport(firstText(p, "hasReportInfo"));
		comm.setTermination(firstText(p, "hasTermination"));
		ArrayList<String> members = allTexts(p, "hasMemberName");
		Collections.sort(members);
		comm.setMemberNames(members);
		ArrayList<String> meetings = allTexts(p, "hasMeetingDateText");
		Collections.sort(meetings, new Comparator<String>() {
			public int compare(String a, String b) {
				Date da = parseDateAndTime(a);
				Date db = parseDateAndTime(b);
				if (da == null || db == null) {
					return a.compareTo(b);
				}
				return da.compareTo(db);
			}
		});
		comm.setMeetingDates(meetings);
		ArrayList<BillDocument> reports = new ArrayList<BillDocument>();
		for (Resource reportResource : allResources(p, "hasReportDocument")) {
			BillDocument doc = new BillDocument();
			doc.setName(getString(reportResource, "hasDocumentName"));
			doc.setUrl(getString(reportResource, "hasDocumentURL"));
			reports.add(doc);
		}
		comm.setReports(reports);
		return comm;
	}

	private ArrayList<StatutoryStudyCommittee> getLocalSSComms() {
		ArrayList<StatutoryStudyCommittee> comms = new ArrayList<StatutoryStudyCommittee>();
		for (Resource r : getAll("StatutoryStudyCommittee")) {
			StatutoryStudyCommittee comm = buildSSComm(r);
			if (comm != null && !comms.contains(comm)) {
				comms.add(comm);
			}
		}
		Collections.sort(comms);
		return comms;
	}

	/**
	 * The meetings of a statutory/study committee as hearings, from its meeting texts
	 * ("02/15/2021 10:00 AM    -      Regular Meeting; LOB Room 104"), in time order.
	 */
	public static ArrayList<BillHearing> getHearingsFromAStatStudyComm(StatutoryStudyCommittee comm) {
		ArrayList<BillHearing> hearings = new ArrayList<BillHearing>();
		if (comm == null || comm.getMeetingDates() == null) {
			return hearings;
		}
		for (String text : comm.getMeetingDates()) {
			Date time = parseDateAndTime(text);
			if (time == null) {
				continue;
			}
			String rest = "";
			int separator = text.indexOf(" - ");
			if (separator >= 0) {
				rest = text.substring(separator + 3).trim();
			}
			String location = rest.contains(";") ? rest.substring(rest.indexOf(";") + 1).trim() : rest;
			BillHearing hearing = new BillHearing();
			hearing.setStatStudyComm(comm);
			hearing.setDescription(rest.length() > 0 ? rest : comm.getName());
			hearing.setLocation(location);
			hearing.setChamber("");
			hearing.setTime(time);
			hearing.setSortJustByTime(true);
			hearings.add(hearing);
		}
		Collections.sort(hearings, new Comparator<BillHearing>() {
			public int compare(BillHearing a, BillHearing b) {
				return a.getTime().compareTo(b.getTime());
			}
		});
		return hearings;
	}

	// ---------------------------------------------------------------------------------------
	// iCal files
	// ---------------------------------------------------------------------------------------

	private static String getICalFileName(CalendarItem item) {
		String stamp = "";
		String name = "event";
		if (item instanceof BillHearing) {
			BillHearing hearing = (BillHearing) item;
			if (hearing.getTime() != null) {
				stamp = new SimpleDateFormat("yyyyMMddHHmm").format(hearing.getTime());
			}
			if (hearing.getBill() != null) {
				name = hearing.getBill().getSession() + "_" + hearing.getBill().getBillNum();
			} else if (hearing.getStatStudyComm() != null) {
				name = hearing.getStatStudyComm().getName();
			}
			name += "_" + Math.abs(hearing.getDescription().hashCode());
		} else if (item instanceof CommitteeMeeting) {
			CommitteeMeeting meeting = (CommitteeMeeting) item;
			if (meeting.getStartTime() != null) {
				stamp = new SimpleDateFormat("yyyyMMddHHmm").format(meeting.getStartTime());
			}
			name = "meeting_" + meeting.getUid();
		}
		return (name + "_" + stamp).replaceAll("[^A-Za-z0-9_.-]", "") + ".ics";
	}

	/** Writes one event (a bill hearing or committee meeting) as an iCal file. */
	private static void writeICalFile(CalendarItem item, File file) {
		Date start = null;
		Date end = null;
		String summary = "";
		String location = "";
		String description = "";
		if (item instanceof BillHearing) {
			BillHearing hearing = (BillHearing) item;
			start = hearing.getTime();
			String what = hearing.getBill() != null ? hearing.getBill().getBillNum() + " " + hearing.getType()
					: (hearing.getStatStudyComm() != null ? hearing.getStatStudyComm().getName() : hearing.getType());
			summary = what.trim();
			location = hearing.getLocation();
			description = hearing.getDescription() + (hearing.getBill() != null ? "\n" + hearing.getBill().getTitle() : "");
		} else if (item instanceof CommitteeMeeting) {
			CommitteeMeeting meeting = (CommitteeMeeting) item;
			start = meeting.getStartTime();
			end = meeting.getEndTime();
			summary = (meeting.getCommittee() + " " + meeting.getSubject()).trim();
			location = meeting.getLocation();
			description = meeting.getSubject() + (meeting.getNote().length() > 0 ? "\n" + meeting.getNote() : "");
		}
		try {
			file.getParentFile().mkdirs();
			net.fortuna.ical4j.model.Calendar calendar = new net.fortuna.ical4j.model.Calendar();
			calendar.getProperties().add(new net.fortuna.ical4j.model.property.ProdId("-//NH Legislative Tracking//Hearings//EN"));
			calendar.getProperties().add(net.fortuna.ical4j.model.property.Version.VERSION_2_0);
			calendar.getProperties().add(net.fortuna.ical4j.model.property.CalScale.GREGORIAN);
			if (start != null) {
				if (end == null || !end.after(start)) {
					end = new Date(start.getTime() + 60L * 60L * 1000L);
				}
				net.fortuna.ical4j.model.DateTime startTime = new net.fortuna.ical4j.model.DateTime(start);
				startTime.setUtc(true);
				net.fortuna.ical4j.model.DateTime endTime = new net.fortuna.ical4j.model.DateTime(end);
				endTime.setUtc(true);
				net.fortuna.ical4j.model.component.VEvent event = new net.fortuna.ical4j.model.component.VEvent(startTime, endTime, summary);
				event.getProperties().add(new net.fortuna.ical4j.model.property.Uid(file.getName().replace(".ics", "") + "@nhleg"));
				if (location != null && location.length() > 0) {
					event.getProperties().add(new net.fortuna.ical4j.model.property.Location(location));
				}
				event.getProperties().add(new net.fortuna.ical4j.model.property.Description(description));
				calendar.getComponents().add(event);
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				new net.fortuna.ical4j.data.CalendarOutputter(false).output(calendar, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			System.out.println("iCal file " + file + " can't be written: " + e.getMessage());
		}
	}

	/** An iCal file of the hearing or meeting under Driver.dbDirectory/reports/icals, for download. */
	public static File getPrivateICalFileForEvent(CalendarItem item) {
		File file = new File(Driver.dbDirectory + "/reports/icals", getICalFileName(item));
		writeICalFile(item, file);
		return file;
	}

	/** Writes the event's iCal file to publicICalFolder and gives its address under publicICalURL. */
	public static String getPublicICalURLForEvent(CalendarItem item) {
		String name = getICalFileName(item);
		writeICalFile(item, new File(publicICalFolder, name));
		String base = publicICalURL.endsWith("/") ? publicICalURL : publicICalURL + "/";
		return base + name;
	}

	// ---------------------------------------------------------------------------------------
	// Other bill helpers
	// ---------------------------------------------------------------------------------------

	/** True when the client of the abbreviation is paired with another client (hasPairedClient). */
	public boolean hasPairing(String clientAbbrev) {
		if (clientAbbrev == null) {
			return false;
		}
		for (Resource client : getSubjectsWithText("hasClientAbbrev", clientAbbrev.trim())) {
			if (!getObjectResources(client, "hasPairedClient").isEmpty() || !getSubjectResources("hasPairedClient", client).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A carried-over bill keeps the full LSR of the year it was filed: for such a bill whose full
	 * LSR carries its session year, the copy returned has the year before in it; any other bill
	 * comes back as it is.
	 */
	public Bill fixBill(Bill bill) {
		if (bill == null || bill.getFullLSR() == null || bill.getSession() == null) {
			return bill;
		}
		String session = bill.getSession();
		if (!bill.isCarryover() || !bill.getFullLSR().startsWith(session + "-")) {
			return bill;
		}
		int year = parseNumber(session, -1);
		if (year < 0) {
			return bill;
		}
		Bill fixed = bill.getBillResource() != null ? getBill(bill.getBillResource()) : null;
		if (fixed == null) {
			return bill;
		}
		fixed.setFullLSR((year - 1) + bill.getFullLSR().substring(session.length()));
		return fixed;
	}


	// ---------------------------------------------------------------------------------------
	// Legislators, committee members and roll-call votes
	//
	// Legislators (type "Legislator", URI NS + "Legislator_" + employee number), their committee
	// links and the roll calls (types "RollCallSummary" and "RollCallHistory", the vocabulary of
	// util/NHLegInfoLoader) come from the bill-data server and are copied into the local store by
	// the same URIs. Notes that users write on a legislator (hasScorecardScore, hasStaffInfo ...)
	// stay on the same resource; a copy from the server replaces only the properties that the
	// server gives.
	//   Legislator: hasEmployeeNo, hasFirstName, hasMiddleName, hasLastName, hasSuffix,
	//     hasLegislativeBody (H/S), hasSeatNo, hasCountyCode, representsCounty (county name),
	//     hasDistrict, hasDistrictCode, hasParty (D/R/...), hasStreet, hasAddress2, hasCity,
	//     hasState, hasZipCode, hasEMailAddress1, hasPhoneNumber, hasSessionYear,
	//     isMemberOfCommittee / isChairOfCommittee / isViceChairOfCommittee -> Committee
	//   Committee (written by the bills data): hasCommitteeCode, hasCommitteeName,
	//     hasCommitteeAbbreviation, optional hasLegislativeBody, hasParentCommittee -> Committee
	//   RollCallSummary: hasSessionYear, hasLegislativeBody, hasVoteSequenceNumber, hasVoteDate,
	//     hasCondensedBillNo, hasYeas, hasNays, hasPresent, hasAbsent, hasQuestionMotion,
	//     hasAbbreviatedTitle1, hasAbbreviatedTitle2
	//   RollCallHistory: hasSessionYear, hasLegislativeBody, hasVoteSequenceNumber, hasEmployeeNo,
	//     hasCondensedBillNo, hasVote (Yea / Nay / Excused / Not Voting)
	// ---------------------------------------------------------------------------------------

	/** Every legislator of the local store, sorted; callers may replace entries in it. */
	public static ArrayList<Legislator> allLegislators = new ArrayList<Legislator>();
	static boolean allLegislatorsLoaded = false;
	static boolean legislatorsRequestedFromServer = false;
	/** "billNum-motion" of each roll call -> whether the individual votes are in the store. */
	public static HashMap<String, Boolean> hasVotesMap = null;
	/** Roll-call documents of each bill's votes, filled by getVoteDocMap. */
	public static HashMap<Bill, HashMap<VoteSummary, BillDocument>> billVoteDocMap = new HashMap<Bill, HashMap<VoteSummary, BillDocument>>();
	/** Bills ("session_condensedNum") whose roll calls were already asked of the server. */
	private static HashSet<String> rollCallBillsAskedOfServer = new HashSet<String>();
	private static final String[] LEGS_ACTUAL_VOTE_OPTIONS = { "Yea", "Nay", "Excused", "Not Voting" };
	private static final String[] LEGS_RATING_OPTIONS = { "A+", "A", "A-", "B+", "B", "B-", "C+", "C", "C-", "D", "F" };

	// ---------------------------------------------------------------------------------------
	// Copying from the bill-data server
	// ---------------------------------------------------------------------------------------

	/**
	 * Copies every resource of the type on the server (optionally only those whose
	 * filterProperty holds filterValue) into the local store: for each copied resource the
	 * properties the server gives are replaced by the server's values; other local properties
	 * stay. Literals are stored as plain text. Returns the number of resources copied.
	 */
	private int legsCopyTypeFromBillServer(RepositoryConnection server, String type, String filterProperty, String filterValue) throws Exception {
		String queryText = "CONSTRUCT { ?s ?p ?o } WHERE { ?s a ?type . ?s ?p ?o }";
		if (filterProperty != null) {
			queryText = "CONSTRUCT { ?s ?p ?o } WHERE { ?s a ?type . ?s ?filterProperty ?filterValue . ?s ?p ?o }";
		}
		GraphQuery query = server.prepareGraphQuery(QueryLanguage.SPARQL, queryText);
		query.setBinding("type", vf.createURI(NS + type));
		if (filterProperty != null) {
			query.setBinding("filterProperty", getSesameProperty(filterProperty));
			query.setBinding("filterValue", vf.createLiteral(filterValue));
		}
		HashMap<Resource, ArrayList<Statement>> bySubject = new HashMap<Resource, ArrayList<Statement>>();
		HashSet<URI> predicates = new HashSet<URI>();
		GraphQueryResult result = query.evaluate();
		try {
			while (result.hasNext()) {
				Statement st = result.next();
				if (st.getSubject() instanceof BNode || st.getObject() instanceof BNode) {
					continue;
				}
				Resource subject = vf.createURI(st.getSubject().stringValue());
				URI predicate = vf.createURI(st.getPredicate().stringValue());
				Value object = st.getObject();
				if (object instanceof Literal) {
					object = vf.createLiteral(object.stringValue());
				} else {
					object = vf.createURI(object.stringValue());
				}
				if (!bySubject.containsKey(subject)) {
					bySubject.put(subject, new ArrayList<Statement>());
				}
				bySubject.get(subject).add(vf.createStatement(subject, predicate, object));
				predicates.add(predicate);
			}
		} finally {
			result.close();
		}
		if (bySubject.isEmpty()) {
			return 0;
		}
		RepositoryConnection con = getLocalConnection();
		try {
			con.begin();
			for (Resource subject : bySubject.keySet()) {
				for (URI predicate : predicates) {
					con.remove(subject, predicate, null);
				}
				con.add(bySubject.get(subject));
			}
			con.commit();
		} catch (RepositoryException e) {
			e.printStackTrace();
			try {
				con.rollback();
			} catch (RepositoryException e2) {
				e2.printStackTrace();
			}
		} finally {
			closeConnection(con);
		}
		return bySubject.size();
	}

	/** Copies the legislators and all roll calls from the server; false when it can't be reached. */
	private boolean copyLegislatorsAndVotesFromBillServer() {
		RepositoryConnection serverCon = openBillServerConnection();
		if (serverCon == null) {
			return false;
		}
		boolean done = false;
		try {
			int legs = legsCopyTypeFromBillServer(serverCon, "Legislator", null, null);
			int summaries = legsCopyTypeFromBillServer(serverCon, "RollCallSummary", null, null);
			int votes = legsCopyTypeFromBillServer(serverCon, "RollCallHistory", null, null);
			System.out.println("copied from the bill-data server: " + legs + " legislators, " + summaries + " roll calls, " + votes + " individual votes");
			done = true;
			if (summaries > 0) {
				// the bills already built get their roll calls: build them again
				getAllBills(true);
				groupBills = null;
			}
		} catch (Exception e) {
			System.out.println("could not copy legislators from the bill-data server:" + e.getMessage());
		} finally {
			closeConnection(serverCon);
		}
		return done;
	}

	/** Copies the roll calls of one bill from the server, once per bill and run. */
	private void copyRollCallsOfBillFromBillServer(String condensedBillNum, String session) {
		String key = session + "_" + condensedBillNum;
		synchronized (rollCallBillsAskedOfServer) {
			if (rollCallBillsAskedOfServer.contains(key)) {
				return;
			}
			rollCallBillsAskedOfServer.add(key);
		}
		RepositoryConnection serverCon = openBillServerConnection();
		if (serverCon == null) {
			return;
		}
		try {
			int summaries = legsCopyTypeFromBillServer(serverCon, "RollCallSummary", "hasCondensedBillNo", condensedBillNum);
			int votes = 0;
			if (summaries > 0) {
				votes = legsCopyTypeFromBillServer(serverCon, "RollCallHistory", "hasCondensedBillNo", condensedBillNum);
				hasVotesMap = null;
			}
			System.out.println("copied roll calls of " + condensedBillNum + ": " + summaries + " roll calls, " + votes + " votes");
		} catch (Exception e) {
			System.out.println("could not copy roll calls of " + condensedBillNum + ":" + e.getMessage());
		} finally {
			closeConnection(serverCon);
		}
	}

	/**
	 * Copies the legislators (with their committee links) and the roll-call votes from the
	 * bill-data server into the local store, then rebuilds the legislator cache.
	 */
	public void updateLegislators() {
		System.out.println("updating legislators from " + billServerURL);
		legislatorsRequestedFromServer = true;
		copyLegislatorsAndVotesFromBillServer();
		hasVotesMap = null;
		billVoteDocMap.clear();
		loadAllLegislatorsFromStore();
	}

	// ---------------------------------------------------------------------------------------
	// Building legislators
	// ---------------------------------------------------------------------------------------

	/** "House" or "Senate" for the codes the data uses (H, S, lower, upper ...), else the text. */
	private static String legsBodyName(String body) {
		if (body == null) {
			return "";
		}
		String text = body.trim();
		if (text.equalsIgnoreCase("lower") || text.toUpperCase().startsWith("H")) {
			return "House";
		}
		if (text.equalsIgnoreCase("upper") || text.toUpperCase().startsWith("S")) {
			return "Senate";
		}
		return text;
	}

	/** Builds the Legislator of a resource from the store, or null when the store knows nothing of it. */
	private Legislator buildLegislator(Resource resource) {
		if (resource == null) {
			return null;
		}
		HashMap<String, ArrayList<Value>> map = readBillProperties(resource);
		if (map.isEmpty()) {
			return null;
		}
		Legislator leg = new Legislator();
		leg.setLegResource(resource);
		String employeeNum = firstText(map, "hasEmployeeNo");
		leg.setEmployeeNum(employeeNum);
		String id = employeeNum.length() > 0 ? employeeNum : getResourceName(resource);
		leg.setId(id);
		leg.setLegID(id);
		leg.setFirstName(firstText(map, "hasFirstName"));
		leg.setMiddleName(firstText(map, "hasMiddleName"));
		leg.setLastName(firstText(map, "hasLastName"));
		leg.setSuffixes(firstText(map, "hasSuffix"));
		StructuredName name = new StructuredName();
		name.setFirstName(leg.getFirstName());
		name.setInitial(leg.getMiddleName().length() > 0 ? leg.getMiddleName().substring(0, 1) : "");
		name.setLastName(leg.getLastName());
		name.setSuffix(leg.getSuffixes());
		leg.setStructuredName(name);
		leg.setChamber(legsBodyName(firstText(map, "hasLegislativeBody")));
		String party = firstText(map, "hasParty");
		if (party.length() == 0) {
			party = firstText(map, "hasPartyAffiliation");
		}
		if (party.length() > 0) {
			leg.setParty(party);
		}
		leg.setState(Driver.currentState);
		leg.setCountry("US");
		leg.setLevel("state");
		leg.setSeatNum(firstText(map, "hasSeatNo"));
		String district = firstText(map, "hasDistrict");
		if (district.length() == 0) {
			district = firstText(map, "representsDistrict");
		}
		leg.setDistrict(district);
		String districtCode = firstText(map, "hasDistrictCode");
		leg.setDistrictCode(districtCode.length() > 0 ? districtCode : district);
		leg.setCountyCode(firstText(map, "hasCountyCode"));
		ArrayList<String> counties = allTexts(map, "representsCounty");
		if (counties.isEmpty() && leg.getCountyCode().length() > 0) {
			for (Resource county : getSubjectsWithText("hasCountyCode", leg.getCountyCode())) {
				if (isOfType(county, "County")) {
					String countyName = getString(county, "hasCountyDescription");
					if (countyName.length() > 0 && !counties.contains(countyName)) {
						counties.add(countyName);
					}
				}
			}
		}
		leg.setCounties(counties);
		String email = firstText(map, "hasEMailAddress1");
		if (email.length() == 0) {
			email = firstText(map, "hasEmailAddress");
		}
		leg.setEmail(email);
		for (String otherEmail : allTexts(map, "hasEmailAddress")) {
			if (!otherEmail.equalsIgnoreCase(leg.getEmail())) {
				ContactMechanism cm = new ContactMechanism();
				cm.setType("Email");
				cm.setInfo(otherEmail.toLowerCase());
				leg.getEmails().add(cm);
			}
		}
		for (String phone : allTexts(map, "hasPhoneNumber")) {
			ContactMechanism cm = new ContactMechanism();
			cm.setType("Phone");
			cm.setInfo(phone);
			leg.getPhones().add(cm);
		}
		String street = firstText(map, "hasStreet");
		String address2 = firstText(map, "hasAddress2");
		String city = firstText(map, "hasCity");
		String state = firstText(map, "hasState");
		String zip = firstText(map, "hasZipCode");
		if (street.length() > 0 || city.length() > 0) {
			MailingAddress address = new MailingAddress();
			address.setStreet(address2.length() > 0 ? street + ", " + address2 : street);
			address.setCity(city);
			address.setState(state);
			address.setZip(zip);
			String raw = address.getStreet() + ", " + city + ", " + state + " " + zip;
			address.setRaw(raw.trim());
			leg.addMailingAddress(address);
			ContactMechanism cm = new ContactMechanism();
			cm.setType("Address");
			cm.setInfo(address.getRaw());
			leg.getAddresses().add(cm);
			leg.setHomeCity(city);
		}
		String photo = firstText(map, "hasIdentificationPictureURL");
		if (photo.length() > 0) {
			leg.setPhotoURL(photo);
		}
		leg.setBirthPlace(firstText(map, "hasBirthPlace"));
		leg.setBirthday(firstText(map, "hasBirthdate"));
		leg.setSessions(allTexts(map, "hasSessionYear"));
		leg.setActive(leg.getSessions().isEmpty() || leg.getSessions().contains(Driver.currentSession));
		Date updated = parseDate(firstText(map, "hasUpdateDate"));
		if (updated != null) {
			leg.setUpdateDate(updated);
		}
		// the group's own notes on the legislator
		leg.setScorecardScore(firstText(map, "hasScorecardScore"));
		leg.setScorecardInfo(firstText(map, "hasScorecardInfo"));
		leg.setStaffInfo(firstText(map, "hasStaffInfo"));
		leg.setReminderInfo(firstText(map, "hasReminderInfo"));
		leg.setLobbyDayInfo(firstText(map, "hasLobbyDayInfo"));
		leg.setInfluenceInfo(firstText(map, "hasInfluenceInfo"));
		leg.setConcernInfo(firstText(map, "hasConcernInfo"));
		leg.setBiasInfo(firstText(map, "hasBiasInfo"));
		leg.setBioInfo(firstText(map, "hasBioInfo"));
		leg.setCustomContactInfo(firstText(map, "hasCustomContactInfo"));
		// committee roles
		ArrayList<Resource> chairOf = allResources(map, "isChairOfCommittee");
		ArrayList<Resource> viceChairOf = allResources(map, "isViceChairOfCommittee");
		ArrayList<Resource> comms = allResources(map, "isMemberOfCommittee");
		for (Resource comm : chairOf) {
			if (!comms.contains(comm)) {
				comms.add(comm);
			}
		}
		for (Resource comm : viceChairOf) {
			if (!comms.contains(comm)) {
				comms.add(comm);
			}
		}
		for (Resource comm : comms) {
			Role role = new Role();
			String commName = getString(comm, "hasCommitteeName");
			role.setCommittee(commName.length() > 0 ? commName : getResourceName(comm));
			if (viceChairOf.contains(comm)) {
				role.setType("Vice-Chair");
			} else if (chairOf.contains(comm)) {
				role.setType("Chair");
			} else {
				role.setType("Member");
			}
			leg.getCommitteeRoles().add(role);
		}
		return leg;
	}

	/** Rebuilds the legislator cache from the store. */
	private void loadAllLegislatorsFromStore() {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		for (Resource resource : getAll("Legislator")) {
			Legislator leg = buildLegislator(resource);
			if (leg != null) {
				legs.add(leg);
			}
		}
		Collections.sort(legs);
		synchronized (NHOntologyClientInterface.class) {
			allLegislators = legs;
			allLegislatorsLoaded = true;
		}
		System.out.println("loaded " + legs.size() + " legislators");
	}

	public ArrayList<Legislator> getAllLegislators() {
		return getAllLegislators(true);
	}

	/**
	 * Every legislator, sorted. With useCache false (or before the first load) the list is rebuilt
	 * from the store; an empty store is first filled from the bill-data server.
	 */
	public ArrayList<Legislator> getAllLegislators(boolean useCache) {
		if (!useCache || !allLegislatorsLoaded) {
			if (!legislatorsRequestedFromServer && getAll("Legislator").isEmpty()) {
				legislatorsRequestedFromServer = true;
				copyLegislatorsAndVotesFromBillServer();
			}
			loadAllLegislatorsFromStore();
		}
		return new ArrayList<Legislator>(allLegislators);
	}

	public ArrayList<Legislator> getAllHouseLegislators() {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		for (Legislator leg : getAllLegislators()) {
			if (leg.getBody().equals("House")) {
				legs.add(leg);
			}
		}
		return legs;
	}

	public ArrayList<Legislator> getAllSenateLegislators() {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		for (Legislator leg : getAllLegislators()) {
			if (leg.getBody().equals("Senate")) {
				legs.add(leg);
			}
		}
		return legs;
	}

	/** Puts the changed legislator in place of its old copy in the cache. */
	public void updateLegInAllLegs(Legislator leg) {
		if (leg == null) {
			return;
		}
		synchronized (NHOntologyClientInterface.class) {
			for (int i = 0; i < allLegislators.size(); i++) {
				Legislator other = allLegislators.get(i);
				if (other == leg) {
					return;
				}
				if ((leg.getLegResource() != null && leg.getLegResource().equals(other.getLegResource())) || other.equals(leg)) {
					allLegislators.set(i, leg);
					return;
				}
			}
			allLegislators.add(leg);
			Collections.sort(allLegislators);
		}
	}

	public Legislator getLegislator(Resource resource) {
		if (resource == null) {
			return null;
		}
		for (Legislator leg : getAllLegislators()) {
			if (resource.equals(leg.getLegResource())) {
				return leg;
			}
		}
		return buildLegislator(resource);
	}

	/** The legislator with the id: employee number, legislator id or the resource's local name. */
	public Legislator getLegislator(String id) {
		if (id == null || id.trim().length() == 0) {
			return null;
		}
		id = id.trim();
		for (Legislator leg : getAllLegislators()) {
			if (id.equals(leg.getEmployeeNum()) || id.equals(leg.getLegID()) || id.equals(getResourceName(leg.getLegResource()))) {
				return leg;
			}
		}
		for (Resource resource : getSubjectsWithText("hasEmployeeNo", id)) {
			if (isOfType(resource, "Legislator")) {
				return buildLegislator(resource);
			}
		}
		Resource resource = getSesameResource(id.startsWith("Legislator_") ? id : "Legislator_" + id);
		if (isOfType(resource, "Legislator")) {
			return buildLegislator(resource);
		}
		return null;
	}

	/** Whether the text names the legislator (full name, name with title, "Last, First" ...). */
	private static boolean legislatorHasName(Legislator leg, String name) {
		if (name == null) {
			return false;
		}
		String text = name.trim().replaceAll("\\s+", " ");
		if (text.length() == 0) {
			return false;
		}
		ArrayList<String> forms = new ArrayList<String>();
		forms.add(leg.getFullName());
		forms.add(leg.getOrderedName());
		forms.add(leg.getName());
		forms.add(leg.getNameWithMiddleAndSuffix());
		forms.add(leg.getLastName() + ", " + leg.getFirstName());
		if (leg.getMiddleName().length() > 0) {
			forms.add(leg.getFirstName() + " " + leg.getMiddleName() + " " + leg.getLastName());
			forms.add(leg.getPrefix() + leg.getFirstName() + " " + leg.getMiddleName() + " " + leg.getLastName());
		}
		for (String form : forms) {
			if (form != null && form.trim().replaceAll("\\s+", " ").equalsIgnoreCase(text)) {
				return true;
			}
		}
		return false;
	}

	/** The legislator named as the lists show them ("Rep. First Last", "First Last" ...). */
	public Legislator getLegislatorByName(String name) {
		if (name == null) {
			return null;
		}
		if (name.indexOf("(") != -1) {
			name = name.substring(0, name.indexOf("("));
		}
		for (Legislator leg : getAllLegislators()) {
			if (legislatorHasName(leg, name)) {
				return leg;
			}
		}
		return null;
	}

	public Legislator getLegislatorByEmail(String email) {
		if (email == null || email.trim().length() == 0) {
			return null;
		}
		email = email.trim();
		for (Legislator leg : getAllLegislators()) {
			if (leg.getEmail().equalsIgnoreCase(email)) {
				return leg;
			}
			for (ContactMechanism cm : leg.getEmails()) {
				if (cm.getInfo().equalsIgnoreCase(email)) {
					return leg;
				}
			}
		}
		return null;
	}

	/** The legislators of the body (any body when empty) that carry one of the names. */
	public ArrayList<Legislator> getLegsWithNames(ArrayList<String> names, String body) {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		if (names == null || names.isEmpty()) {
			return legs;
		}
		String wantedBody = legsBodyName(body);
		for (Legislator leg : getAllLegislators()) {
			if (wantedBody.length() > 0 && !leg.getBody().equals(wantedBody)) {
				continue;
			}
			for (String name : names) {
				if (legislatorHasName(leg, name)) {
					legs.add(leg);
					break;
				}
			}
		}
		return legs;
	}

	public ArrayList<Legislator> getLegsByDistrict(String district) {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		if (district == null) {
			return legs;
		}
		String wanted = stripLeadingZeros(district);
		for (Legislator leg : getAllLegislators()) {
			if (stripLeadingZeros(leg.getDistrict()).equalsIgnoreCase(wanted) || stripLeadingZeros(leg.getDistrictCode()).equalsIgnoreCase(wanted)) {
				legs.add(leg);
			}
		}
		return legs;
	}

	// ---------------------------------------------------------------------------------------
	// Committees of legislators
	// ---------------------------------------------------------------------------------------

	/** "House", "Senate" (from hasLegislativeBody or the code's first letter), else "Joint". */
	private String getCommitteeBodyForLegislators(Resource comm) {
		String body = legsBodyName(getString(comm, "hasLegislativeBody"));
		if (body.equals("House") || body.equals("Senate")) {
			return body;
		}
		String code = getString(comm, "hasCommitteeCode");
		if (code.length() == 0) {
			code = getResourceName(comm).replace("Committee_", "");
		}
		body = legsBodyName(code);
		if (body.equals("House") || body.equals("Senate")) {
			return body;
		}
		return "Joint";
	}

	/** The legislators linked to the committee by the property, from the cache. */
	private ArrayList<Legislator> getLegislatorsLinkedToCommittee(Resource comm, String property) {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		for (Resource resource : getSubjectResources(property, comm)) {
			Legislator leg = getLegislator(resource);
			if (leg != null && !legs.contains(leg)) {
				legs.add(leg);
			}
		}
		return legs;
	}

	/** A Committee of the store; with members, its chairs, vice-chairs and members are filled in. */
	private Committee buildCommitteeForLegislators(Resource comm, boolean withMembers) {
		Committee committee = new Committee();
		committee.setCommResource(comm);
		String code = getString(comm, "hasCommitteeCode");
		if (code.length() == 0) {
			code = getResourceName(comm).replace("Committee_", "");
		}
		committee.setId(code);
		String name = getString(comm, "hasCommitteeName");
		committee.setName(name.length() > 0 ? name : code);
		String abbrev = getString(comm, "hasCommitteeAbbreviation");
		committee.setAbbrev(abbrev.length() > 0 ? abbrev : Committee.getAbbrev(committee.getName()));
		committee.setChamber(getCommitteeBodyForLegislators(comm));
		committee.setState(Driver.currentState);
		String session = getString(comm, "hasSessionYear");
		committee.setSession(session.length() > 0 ? session : Driver.currentSession);
		String active = getString(comm, "isActive");
		committee.setActive(active.length() == 0 || Boolean.valueOf(active));
		Resource parent = getObjectResource(comm, "hasParentCommittee");
		if (parent != null) {
			String parentCode = getString(parent, "hasCommitteeCode");
			committee.setParentID(parentCode.length() > 0 ? parentCode : getResourceName(parent));
			committee.setSubcommittee(committee.getName());
		}
		if (withMembers) {
			ArrayList<Legislator> members = getLegislatorsLinkedToCommittee(comm, "isMemberOfCommittee");
			for (Legislator leg : getLegislatorsLinkedToCommittee(comm, "isChairOfCommittee")) {
				committee.addChair(leg.getName());
				if (!members.contains(leg)) {
					members.add(leg);
				}
			}
			for (Legislator leg : getLegislatorsLinkedToCommittee(comm, "isViceChairOfCommittee")) {
				committee.addViceChair(leg.getName());
				if (!members.contains(leg)) {
					members.add(leg);
				}
			}
			Collections.sort(members);
			committee.setLegislators(members);
			ArrayList<String> memberNames = new ArrayList<String>();
			for (Legislator leg : members) {
				memberNames.add(leg.getName());
			}
			committee.setMemberNames(memberNames);
			for (Resource sub : getSubjectResources("hasParentCommittee", comm)) {
				committee.addSubcommittee(buildCommitteeForLegislators(sub, false));
			}
		}
		return committee;
	}

	/** The committee resources the legislator is linked to (as member, chair or vice-chair). */
	private ArrayList<Resource> getCommitteeResourcesOfLegislator(Legislator leg) {
		ArrayList<Resource> comms = new ArrayList<Resource>();
		if (leg == null || leg.getLegResource() == null) {
			return comms;
		}
		String[] properties = { "isMemberOfCommittee", "isChairOfCommittee", "isViceChairOfCommittee" };
		for (String property : properties) {
			for (Resource comm : getObjectResources(leg.getLegResource(), property)) {
				if (!comms.contains(comm)) {
					comms.add(comm);
				}
			}
		}
		return comms;
	}

	/**
	 * The standing committees (not subcommittees) the legislator sits on; with withRoles the
	 * committees carry their chairs, vice-chairs and members.
	 */
	public ArrayList<Committee> getCommitteesForLegislator(Legislator leg, boolean withRoles) {
		ArrayList<Committee> committees = new ArrayList<Committee>();
		for (Resource comm : getCommitteeResourcesOfLegislator(leg)) {
			if (getObjectResource(comm, "hasParentCommittee") != null) {
				continue;
			}
			committees.add(buildCommitteeForLegislators(comm, withRoles));
		}
		Collections.sort(committees);
		return committees;
	}

	/** The committees and subcommittees the legislator sits on, with their chairs and members. */
	public ArrayList<Committee> getCommitteesAndSubcommitteesForLegislator(Legislator leg) {
		ArrayList<Committee> committees = new ArrayList<Committee>();
		for (Resource comm : getCommitteeResourcesOfLegislator(leg)) {
			committees.add(buildCommitteeForLegislators(comm, true));
		}
		Collections.sort(committees);
		return committees;
	}

	/** Whether the committee is named by the text: "Name/H", "Name", its code or abbreviation. */
	private boolean committeeHasNameForLegislators(Resource comm, String text) {
		if (text == null) {
			return false;
		}
		text = text.trim();
		String code = getString(comm, "hasCommitteeCode").trim();
		if (code.length() == 0) {
			code = getResourceName(comm).replace("Committee_", "");
		}
		String name = getString(comm, "hasCommitteeName").trim();
		if (name.length() == 0) {
			name = code;
		}
		String body = getCommitteeBodyForLegislators(comm);
		if (text.contains("/")) {
			String namePart = text.substring(0, text.lastIndexOf("/")).trim();
			String bodyPart = text.substring(text.lastIndexOf("/") + 1).trim();
			return namePart.equalsIgnoreCase(name) && (bodyPart.length() == 0 || body.toUpperCase().startsWith(bodyPart.toUpperCase()));
		}
		return text.equalsIgnoreCase(name) || text.equalsIgnoreCase(code) || text.equalsIgnoreCase(getString(comm, "hasCommitteeAbbreviation"));
	}

	/** Every committee of the store: typed "Committee" or linked to from a legislator. */
	private ArrayList<Resource> getCommitteeResourcesForLegislators() {
		ArrayList<Resource> comms = getAll("Committee");
		String[] properties = { "isMemberOfCommittee", "isChairOfCommittee", "isViceChairOfCommittee" };
		for (String property : properties) {
			for (Statement st : getStatements(null, getSesameProperty(property), null)) {
				if (st.getObject() instanceof Resource && !comms.contains(st.getObject())) {
					comms.add((Resource) st.getObject());
				}
			}
		}
		return comms;
	}

	/** The members of the committee named "Name/H" (as VoteCount passes it) or by name or code. */
	public ArrayList<Legislator> getLegsByCommittee(String commName) {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		for (Resource comm : getCommitteeResourcesForLegislators()) {
			if (!committeeHasNameForLegislators(comm, commName)) {
				continue;
			}
			String[] properties = { "isMemberOfCommittee", "isChairOfCommittee", "isViceChairOfCommittee" };
			for (String property : properties) {
				for (Legislator leg : getLegislatorsLinkedToCommittee(comm, property)) {
					if (!legs.contains(leg)) {
						legs.add(leg);
					}
				}
			}
		}
		Collections.sort(legs);
		return legs;
	}

	// ---------------------------------------------------------------------------------------
	// Legislator filters
	// ---------------------------------------------------------------------------------------

	/** Sorts texts with numbers by their number ("2" before "12"), others alphabetically. */
	private static void legsSortOptions(ArrayList<String> options) {
		Collections.sort(options, new java.util.Comparator<String>() {
			public int compare(String a, String b) {
				boolean aNumber = a.trim().matches("\\d+");
				boolean bNumber = b.trim().matches("\\d+");
				if (aNumber && bNumber) {
					return Long.valueOf(a.trim()).compareTo(Long.valueOf(b.trim()));
				}
				if (aNumber) {
					return -1;
				}
				if (bNumber) {
					return 1;
				}
				return a.compareToIgnoreCase(b);
			}
		});
	}

	public ArrayList<String> getLegislatorPartyOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (Legislator leg : getAllLegislators()) {
			String party = leg.getParty();
			if (party.length() > 0 && !options.contains(party)) {
				options.add(party);
			}
		}
		legsSortOptions(options);
		return options;
	}

	public ArrayList<String> getLegislatorBodyOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (Legislator leg : getAllLegislators()) {
			String body = leg.getBody();
			if (body.length() > 0 && !options.contains(body)) {
				options.add(body);
			}
		}
		legsSortOptions(options);
		return options;
	}

	public ArrayList<String> getLegislatorDistrictOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (Legislator leg : getAllLegislators()) {
			String district = leg.getDistrict();
			if (district.length() > 0 && !options.contains(district)) {
				options.add(district);
			}
		}
		legsSortOptions(options);
		return options;
	}

	/** "Name/H" or "Name/S" of every committee that has a legislator on it. */
	public ArrayList<String> getLegislatorCommitteeOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (Resource comm : getCommitteeResourcesForLegislators()) {
			if (getSubjectResources("isMemberOfCommittee", comm).isEmpty() && getSubjectResources("isChairOfCommittee", comm).isEmpty()
					&& getSubjectResources("isViceChairOfCommittee", comm).isEmpty()) {
				continue;
			}
			String option = buildCommitteeForLegislators(comm, false).getNameWithBody();
			if (!options.contains(option)) {
				options.add(option);
			}
		}
		legsSortOptions(options);
		return options;
	}

	public ArrayList<String> getCountyOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (Legislator leg : getAllLegislators()) {
			for (String county : leg.getCounties()) {
				if (county.length() > 0 && !options.contains(county)) {
					options.add(county);
				}
			}
		}
		legsSortOptions(options);
		return options;
	}

	/** The letter grades, plus any other rating already given to a legislator. */
	public ArrayList<String> getLegislatorRatingOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (String option : LEGS_RATING_OPTIONS) {
			options.add(option);
		}
		for (Statement st : getStatements(null, getSesameProperty("hasScorecardScore"), null)) {
			String rating = st.getObject().stringValue().trim();
			if (rating.length() > 0 && !options.contains(rating)) {
				options.add(rating);
			}
		}
		return options;
	}

	private static boolean legsFilterAllows(ArrayList<String> selections, String value) {
		if (selections == null || selections.isEmpty()) {
			return true;
		}
		for (String selection : selections) {
			if (selection != null && selection.trim().equalsIgnoreCase(value.trim())) {
				return true;
			}
		}
		return false;
	}

	/** The legislators matching every non-empty selection (any of the selected values of each). */
	public ArrayList<Legislator> getLegislatorsForFilters(ArrayList<String> districts, ArrayList<String> parties, ArrayList<String> chambers,
			ArrayList<String> committees, ArrayList<String> counties, ArrayList<String> ratings) {
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		for (Legislator leg : getAllLegislators()) {
			if (!legsFilterAllows(districts, leg.getDistrict())) {
				continue;
			}
			if (!legsFilterAllows(parties, leg.getParty())) {
				continue;
			}
			if (!legsFilterAllows(chambers, leg.getBody())) {
				continue;
			}
			if (!legsFilterAllows(ratings, leg.getScorecardScore())) {
				continue;
			}
			if (counties != null && !counties.isEmpty()) {
				boolean found = false;
				for (String county : leg.getCounties()) {
					if (legsFilterAllows(counties, county)) {
						found = true;
					}
				}
				if (!found) {
					continue;
				}
			}
			if (committees != null && !committees.isEmpty()) {
				boolean found = false;
				for (Resource comm : getCommitteeResourcesOfLegislator(leg)) {
					for (String selection : committees) {
						if (committeeHasNameForLegislators(comm, selection)) {
							found = true;
						}
					}
				}
				if (!found) {
					continue;
				}
			}
			legs.add(leg);
		}
		return legs;
	}

	// ---------------------------------------------------------------------------------------
	// Sponsors
	// ---------------------------------------------------------------------------------------

	/** The share (0..1) of the legislator's sponsored bills that passed. */
	public double getSponsorSuccessRate(Legislator leg) {
		if (leg == null) {
			return 0.0;
		}
		int sponsored = 0;
		int passed = 0;
		for (Bill bill : getBillsWithSponsor(leg)) {
			sponsored++;
			if (bill.didSucceed()) {
				passed++;
			}
		}
		if (sponsored == 0) {
			return 0.0;
		}
		return (double) passed / sponsored;
	}

	/** The legislator behind a bill sponsor (by its employee number, else by name), or null. */
	public Legislator convertSponsor(Sponsor sponsor) {
		if (sponsor == null) {
			return null;
		}
		if (sponsor.getId() != null && sponsor.getId().trim().length() > 0) {
			Legislator leg = getLegislator(sponsor.getId());
			if (leg != null) {
				return leg;
			}
		}
		String name = sponsor.getName() == null ? "" : sponsor.getName().trim();
		if (name.indexOf("(") != -1) {
			name = name.substring(0, name.indexOf("(")).trim();
		}
		if (name.length() == 0) {
			return null;
		}
		Legislator leg = getLegislatorByName(name);
		if (leg != null) {
			return leg;
		}
		// "Rep. Smith", "Sen. Smith" or "Smith": a last name that only one legislator (of the
		// body, when the title names it) carries
		String body = "";
		String lastName = name;
		if (lastName.startsWith("Rep.") || lastName.startsWith("Rep ")) {
			body = "House";
			lastName = lastName.substring(4).trim();
		} else if (lastName.startsWith("Sen.") || lastName.startsWith("Sen ")) {
			body = "Senate";
			lastName = lastName.substring(4).trim();
		}
		Legislator found = null;
		for (Legislator candidate : getAllLegislators()) {
			if (body.length() > 0 && !candidate.getBody().equals(body)) {
				continue;
			}
			if (candidate.getLastName().equalsIgnoreCase(lastName) || candidate.getName().equalsIgnoreCase(lastName)) {
				if (found != null) {
					return null;
				}
				found = candidate;
			}
		}
		return found;
	}

	/**
	 * The bill's sponsors as one line, prime sponsors first, each as
	 * "Rep. First Last (R-Hillsborough 12)"; sponsors that are no legislator keep their name.
	 */
	public String getGCGSponsorText(Bill bill) {
		if (bill == null) {
			return "";
		}
		ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>(bill.getSponsors());
		Collections.sort(sponsors);
		ArrayList<String> parts = new ArrayList<String>();
		for (Sponsor sponsor : sponsors) {
			if (sponsor.getName().endsWith(")")) {
				continue;
			}
			Legislator leg = convertSponsor(sponsor);
			String text;
			if (leg == null) {
				text = sponsor.getName();
			} else {
				text = leg.getFullName().trim();
				String where = "";
				if (leg.getBody().equals("House") && !leg.getCounties().isEmpty()) {
					where = leg.getCounties().get(0) + " " + leg.getDistrict();
				} else if (leg.getDistrict().length() > 0) {
					where = "Dist. " + leg.getDistrict();
				}
				String party = leg.getParty().length() > 0 ? leg.getParty().substring(0, 1).toUpperCase() : "";
				if (party.length() > 0 || where.length() > 0) {
					text += " (" + party + (party.length() > 0 && where.length() > 0 ? "-" : "") + where + ")";
				}
			}
			if (sponsor.getType().equals("primary") || sponsor.getType().equals("prime")) {
				text += " [prime]";
			}
			if (!parts.contains(text)) {
				parts.add(text);
			}
		}
		String text = "";
		for (String part : parts) {
			if (text.length() > 0) {
				text += "; ";
			}
			text += part;
		}
		return text;
	}

	// ---------------------------------------------------------------------------------------
	// Roll-call votes
	// ---------------------------------------------------------------------------------------

	public ArrayList<String> getActualVoteOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (String option : LEGS_ACTUAL_VOTE_OPTIONS) {
			options.add(option);
		}
		return options;
	}

	/** One of the actual-vote options for the codes the data may use (Y, N, E, NV ...). */
	private static String normalizeActualVote(String vote) {
		String text = vote == null ? "" : vote.trim();
		String upper = text.toUpperCase();
		if (upper.equals("Y") || upper.equals("YEA") || upper.equals("YES") || upper.equals("AYE")) {
			return "Yea";
		}
		if (upper.equals("N") || upper.equals("NAY") || upper.equals("NO")) {
			return "Nay";
		}
		if (upper.equals("E") || upper.equals("EXCUSED") || upper.equals("EXC")) {
			return "Excused";
		}
		if (upper.equals("NV") || upper.equals("NOT VOTING") || upper.equals("A") || upper.equals("ABSENT")) {
			return "Not Voting";
		}
		return text;
	}

	/** "HB1" from "HB 1" or "HB 0001". */
	private static String condenseBillNumForVotes(String billNum) {
		if (billNum == null) {
			return "";
		}
		String text = billNum.replaceAll("\\s", "").toUpperCase();
		int i = 0;
		while (i < text.length() && !Character.isDigit(text.charAt(i))) {
			i++;
		}
		return text.substring(0, i) + stripLeadingZeros(text.substring(i));
	}

	/** "HB 1" from "HB1". */
	private static String expandBillNumForVotes(String condensed) {
		String text = condensed == null ? "" : condensed.replaceAll("\\s", "").toUpperCase();
		for (int i = 0; i < text.length(); i++) {
			if (Character.isDigit(text.charAt(i))) {
				return text.substring(0, i) + " " + stripLeadingZeros(text.substring(i));
			}
		}
		return text;
	}

	/** The roll call (a RollCallSummary resource) as a VoteSummary, or null when unknown. */
	public VoteSummary getVote(Resource voteResource) {
		if (voteResource == null) {
			return null;
		}
		HashMap<String, ArrayList<Value>> map = readBillProperties(voteResource);
		if (map.isEmpty()) {
			return null;
		}
		VoteSummary vote = new VoteSummary();
		vote.setVoteResource(voteResource);
		String session = firstText(map, "hasSessionYear");
		String condensed = firstText(map, "hasCondensedBillNo");
		String body = legsBodyName(firstText(map, "hasLegislativeBody"));
		vote.setSession(session);
		vote.setBillNum(expandBillNumForVotes(condensed));
		if (condensed.length() > 0 && session.length() > 0) {
			vote.setBillResource(getSesameResource("Legislation_" + session + "_" + condenseBillNumForVotes(condensed)));
		}
		vote.setChamber(body);
		vote.setSeqNum(firstText(map, "hasVoteSequenceNumber"));
		vote.setDate(parseDate(firstText(map, "hasVoteDate")));
		String type = firstText(map, "hasVoteType");
		vote.setType(type.length() > 0 ? type : "Floor");
		String motion = firstText(map, "hasQuestionMotion");
		if (motion.length() == 0) {
			motion = firstText(map, "hasAbbreviatedTitle2");
		}
		if (!vote.getType().equals("Committee") && body.length() > 0 && !motion.contains("House") && !motion.contains("Senate")) {
			motion = (body + " " + motion).trim();
		}
		vote.setMotion(motion);
		String title = firstText(map, "hasTitle1");
		if (title.length() == 0) {
			title = firstText(map, "hasAbbreviatedTitle1");
		}
		vote.setTitle(title);
		vote.setFinalAction(firstText(map, "hasVoteResult"));
		vote.setYeas(parseNumber(firstText(map, "hasYeas"), 0));
		vote.setNays(parseNumber(firstText(map, "hasNays"), 0));
		vote.setPresent(parseNumber(firstText(map, "hasPresent"), 0));
		vote.setAbsent(parseNumber(firstText(map, "hasAbsent"), 0));
		if (!vote.getType().equals("Committee") && vote.getSeqNum().length() > 0 && body.length() > 0 && condensed.length() > 0) {
			vote.setRollCallVoteDocURL("http://www.gencourt.state.nh.us/bill_status/Roll_calls/billstatus_rcdetails.aspx?vs=" + vote.getSeqNum() + "&sy=" + session + "&lb="
					+ body.charAt(0) + "&eb=" + Bill.getPaddedBillNum(vote.getBillNum()).replace(" ", "%20") + "&sortoption=&ddlsponsors=");
		}
		return vote;
	}

	/**
	 * The roll calls of a bill in the local store (copied from the bill-data server the first time
	 * none are there), sorted. For use wherever a Bill's votes are built.
	 */
	ArrayList<VoteSummary> getRollCallVotesForBill(String billNum, String session) {
		ArrayList<VoteSummary> votes = new ArrayList<VoteSummary>();
		String condensed = condenseBillNumForVotes(billNum);
		if (condensed.length() == 0) {
			return votes;
		}
		ArrayList<Resource> summaries = getRollCallSummariesOfBill(condensed, session);
		if (summaries.isEmpty()) {
			copyRollCallsOfBillFromBillServer(condensed, session);
			summaries = getRollCallSummariesOfBill(condensed, session);
		}
		for (Resource summary : summaries) {
			VoteSummary vote = getVote(summary);
			if (vote != null && !votes.contains(vote)) {
				votes.add(vote);
			}
		}
		Collections.sort(votes);
		return votes;
	}

	private ArrayList<Resource> getRollCallSummariesOfBill(String condensed, String session) {
		ArrayList<Resource> summaries = new ArrayList<Resource>();
		for (Resource resource : getSubjectsWithText("hasCondensedBillNo", condensed)) {
			if (!isOfType(resource, "RollCallSummary")) {
				continue;
			}
			if (session != null && session.length() > 0 && !getString(resource, "hasSessionYear").equals(session)) {
				continue;
			}
			summaries.add(resource);
		}
		return summaries;
	}

	/** The bill's votes; when the bill carries none, the roll calls of the store. */
	private ArrayList<VoteSummary> getVotesOfBillForDocs(Bill bill) {
		ArrayList<VoteSummary> votes = bill.getVotes();
		if (votes == null || votes.isEmpty()) {
			votes = getRollCallVotesForBill(bill.getBillNum(), bill.getSession());
			bill.addVotes(votes);
		}
		return votes;
	}

	/** The roll-call document of each of the bill's votes that has one; kept in billVoteDocMap. */
	public HashMap<VoteSummary, BillDocument> getVoteDocMap(Bill bill) {
		HashMap<VoteSummary, BillDocument> docMap = new HashMap<VoteSummary, BillDocument>();
		if (bill == null) {
			return docMap;
		}
		for (VoteSummary vote : getVotesOfBillForDocs(bill)) {
			BillDocument doc = getVoteDocForBill(vote, bill);
			if (doc != null) {
				docMap.put(vote, doc);
			}
		}
		billVoteDocMap.put(bill, docMap);
		return docMap;
	}

	/**
	 * The roll-call document of the vote: the bill's "Roll Call" document that names the vote's
	 * sequence number, else the roll-call page of the vote; null for votes without one.
	 */
	public BillDocument getVoteDocForBill(VoteSummary vote, Bill bill) {
		if (vote == null) {
			return null;
		}
		if (bill != null && vote.getSeqNum().length() > 0) {
			java.util.regex.Pattern seq = java.util.regex.Pattern.compile("(^|\\D)0*" + java.util.regex.Pattern.quote(stripLeadingZeros(vote.getSeqNum())) + "(\\D|$)");
			for (BillDocument doc : bill.getVoteDocs()) {
				boolean sameBody = vote.getBody().length() == 0 || doc.getName().contains(vote.getBody()) || (!doc.getName().contains("House") && !doc.getName().contains("Senate"));
				if (sameBody && (seq.matcher(doc.getName()).find() || doc.getUrl().contains("vs=" + vote.getSeqNum() + "&"))) {
					return doc;
				}
			}
		}
		if (vote.getRollCallVoteDocURL() != null && vote.getRollCallVoteDocURL().length() > 0) {
			BillDocument doc = new BillDocument();
			doc.setName("Roll Call " + vote.getBody() + " " + vote.getSeqNum());
			doc.setUrl(vote.getRollCallVoteDocURL());
			return doc;
		}
		return null;
	}

	/** The RollCallHistory resources (one per legislator) of the vote. */
	private ArrayList<HashMap<String, ArrayList<Value>>> getRollCallHistoriesOfVote(VoteSummary vote) {
		ArrayList<HashMap<String, ArrayList<Value>>> histories = new ArrayList<HashMap<String, ArrayList<Value>>>();
		String seqNum = vote.getSeqNum();
		String session = vote.getSession();
		String body = vote.getBody();
		String condensed = condenseBillNumForVotes(vote.getBillNum());
		if ((seqNum.length() == 0 || session.length() == 0) && vote.getVoteResource() != null) {
			VoteSummary stored = getVote(vote.getVoteResource());
			if (stored != null) {
				seqNum = stored.getSeqNum();
				session = stored.getSession();
				body = stored.getBody();
				if (condensed.length() == 0) {
					condensed = condenseBillNumForVotes(stored.getBillNum());
				}
			}
		}
		if (seqNum.length() == 0) {
			return histories;
		}
		for (Resource resource : getSubjectsWithText("hasVoteSequenceNumber", seqNum)) {
			HashMap<String, ArrayList<Value>> map = readBillProperties(resource);
			boolean isHistory = false;
			for (Value type : map.containsKey("type") ? map.get("type") : new ArrayList<Value>()) {
				if (type.stringValue().equals(NS + "RollCallHistory")) {
					isHistory = true;
				}
			}
			if (!isHistory) {
				continue;
			}
			if (session.length() > 0 && !firstText(map, "hasSessionYear").equals(session)) {
				continue;
			}
			if (body.length() > 0 && !legsBodyName(firstText(map, "hasLegislativeBody")).equals(body)) {
				continue;
			}
			String voteBill = condenseBillNumForVotes(firstText(map, "hasCondensedBillNo"));
			if (condensed.length() > 0 && voteBill.length() > 0 && !voteBill.equals(condensed)) {
				continue;
			}
			histories.add(map);
		}
		return histories;
	}

	/** Each legislator's recorded vote on the roll call, keyed by the legislator's ordered name. */
	public HashMap<String, ActualVote> getActualVotesMapForVote(VoteSummary vote) {
		HashMap<String, ActualVote> voteMap = new HashMap<String, ActualVote>();
		if (vote == null) {
			return voteMap;
		}
		HashMap<String, Legislator> legsByEmployeeNum = new HashMap<String, Legislator>();
		for (Legislator leg : getAllLegislators()) {
			legsByEmployeeNum.put(leg.getEmployeeNum(), leg);
		}
		for (HashMap<String, ArrayList<Value>> history : getRollCallHistoriesOfVote(vote)) {
			Legislator leg = legsByEmployeeNum.get(firstText(history, "hasEmployeeNo"));
			if (leg == null) {
				continue;
			}
			ActualVote actualVote = new ActualVote();
			actualVote.setVote(normalizeActualVote(firstText(history, "hasVote")));
			voteMap.put(leg.getOrderedName(), actualVote);
		}
		return voteMap;
	}

	/** For every roll call in the store, "billNum-motion" -> whether its individual votes are there. */
	public HashMap<String, Boolean> getHasActualVotesMap() {
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		HashSet<String> withVotes = new HashSet<String>();
		String[] keyProperties = { "hasSessionYear", "hasLegislativeBody", "hasVoteSequenceNumber", "hasCondensedBillNo" };
		HashMap<Resource, String[]> keyParts = new HashMap<Resource, String[]>();
		for (Resource history : getAll("RollCallHistory")) {
			keyParts.put(history, new String[] { "", "", "", "" });
		}
		for (int i = 0; i < keyProperties.length; i++) {
			for (Statement st : getStatements(null, getSesameProperty(keyProperties[i]), null)) {
				String[] parts = keyParts.get(st.getSubject());
				if (parts != null) {
					parts[i] = st.getObject().stringValue().trim();
				}
			}
		}
		for (String[] parts : keyParts.values()) {
			withVotes.add(parts[0] + "|" + legsBodyName(parts[1]) + "|" + parts[2] + "|" + condenseBillNumForVotes(parts[3]));
		}
		for (Resource summary : getAll("RollCallSummary")) {
			VoteSummary vote = getVote(summary);
			if (vote == null) {
				continue;
			}
			String key = vote.getBillNum() + "-" + vote.getMotion();
			boolean has = withVotes.contains(vote.getSession() + "|" + vote.getBody() + "|" + vote.getSeqNum() + "|" + condenseBillNumForVotes(vote.getBillNum()));
			if (!map.containsKey(key) || has) {
				map.put(key, has);
			}
		}
		return map;
	}

	// ---------------------------------------------------------------------------------------
	// Scorecard
	// ---------------------------------------------------------------------------------------

	/** Whether the user's group scores the vote (has a ScorecardItem that "scores" it). */
	public boolean isScoringVote(Account user, VoteSummary vote) {
		if (vote == null || vote.getVoteResource() == null) {
			return false;
		}
		Resource group = null;
		if (user != null) {
			group = user.getGroupResource();
			if (group == null && user.getAccountResource() != null) {
				group = getObjectResource(user.getAccountResource(), "isMemberOf");
			}
		}
		for (Resource item : getSubjectResources("scores", vote.getVoteResource())) {
			if (group == null || hasStatement(group, "hasScorecardItem", item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The legislator's score (0..1) on the user's scorecard, as the scorecard panel computes it:
	 * weight earned where the legislator voted the item's position (Yea, Nay or Other) over the
	 * weight of the items the legislator voted on (a Yea/Nay item voted otherwise earns 0).
	 */
	public double getScorecardValue(Legislator leg, Account user) {
		if (leg == null) {
			return 0.0;
		}
		double earned = 0.0;
		double possible = 0.0;
		int counted = 0;
		for (ScorecardItem item : getScorecardItems(user)) {
			String position = item.getPosition() == null ? "" : item.getPosition().trim();
			if (!position.equals("Yea") && !position.equals("Nay") && !position.equals("Other")) {
				continue;
			}
			VoteSummary vote = getVote(item.getVoteSummaryResource());
			if (vote == null) {
				continue;
			}
			ActualVote actualVote = getActualVotesMapForVote(vote).get(leg.getOrderedName());
			if (actualVote == null || actualVote.getVote() == null || actualVote.getVote().equals("")) {
				continue;
			}
			if (position.equals(actualVote.getVote())) {
				earned += item.getWeight();
				possible += item.getWeight();
				counted++;
			} else if (position.equals("Yea") || position.equals("Nay")) {
				possible += item.getWeight();
				counted++;
			}
		}
		if (counted == 0 || possible == 0.0) {
			return 0.0;
		}
		return earned / possible;
	}


	// ---------------------------------------------------------------------------------------
	// Tracking: the group's tracked bills, assignments, leads, clients
	//
	// Vocabulary of this part:
	//   group interestedIn bill        the firm tracks the bill (an account's own interestedIn
	//                                  link counts as tracking too); bill hasTrackDate (Date text)
	//   group ignores bill             the bill is hidden
	//   account assignedTo bill        assignment;   account isLeadOn bill   lead
	//   bill attendingBy account       the account attends for the bill (DHHS)
	//   bill isPriority "true"/"false" the bill's own priority (written by the callers)
	//   Client          hasClientName, hasClientAbbrev, hasClientPassword (AES text, as given),
	//                   hasClientEmail, hasKeyword (one each), hasCategory category,
	//                   tracksComm text, tracksSubject text, hasFile UploadedFile;
	//                   group hasClient client
	//   client interestedIn bill       the client's bills
	//   account assignedTo client, account isLeadOn client
	//   client hasPriorityBillNum bill the client's priority flag on the bill
	//   ClientPriority  isPriorityOf client, isPriorityOn bill, hasPriorityLevel (Priority option)
	//   ClientPosition  isPositionOf client, isPositionOn bill, hasPosition text
	//   UploadedFile    hasFileName, hasFilePath (relative to Driver.dbDirectory), hasUploadDate,
	//                   uploadedBy account, hasDocumentNote (AES text)
	//   carried-over bill  hasCarryoverFromSession, hasCarryoverToSession (session text)
	// ---------------------------------------------------------------------------------------

	/** The group's tracked bills, as getBillsForAccount built them; null to rebuild. */
	public static ArrayList<Bill> groupBills;

	/** The group's clients, as getClients built them; null to rebuild. */
	public static ArrayList<Client> allClients;

	// ----- helpers -----

	/** The bill's resource, looked up by number when the object has none. */
	private Resource trackingBillResource(Bill bill) {
		if (bill == null) {
			return null;
		}
		if (bill.getBillResource() != null) {
			return bill.getBillResource();
		}
		try {
			Bill stored = getBill(bill.getState(), bill.getBillNum(), bill.getSession());
			if (stored != null && stored.getBillResource() != null) {
				bill.setBillResource(stored.getBillResource());
				return stored.getBillResource();
			}
		} catch (Exception e) {
			System.out.println("no stored bill for " + bill.getBillNum() + ":" + e.getMessage());
		}
		return null;
	}

	/** The client's resource, looked up by name when the object has none. */
	private Resource trackingClientResource(Client client) {
		if (client == null) {
			return null;
		}
		if (client.getClientResource() != null) {
			return client.getClientResource();
		}
		for (Client stored : getClients(null)) {
			if (stored.getName().equals(client.getName()) && stored.getClientResource() != null) {
				client.setClientResource(stored.getClientResource());
				return stored.getClientResource();
			}
		}
		return null;
	}

	private static Bill trackingCachedBill(ArrayList<Bill> list, Resource billResource) {
		if (list == null || billResource == null) {
			return null;
		}
		for (Bill bill : new ArrayList<Bill>(list)) {
			if (bill != null && billResource.equals(bill.getBillResource())) {
				return bill;
			}
		}
		return null;
	}

	/** The Bill objects already built (all bills, then the group's), by resource. */
	private HashMap<Resource, Bill> trackingBillIndex() {
		HashMap<Resource, Bill> index = new HashMap<Resource, Bill>();
		if (allBills != null) {
			for (Bill bill : new ArrayList<Bill>(allBills)) {
				if (bill != null && bill.getBillResource() != null) {
					index.put(bill.getBillResource(), bill);
				}
			}
		}
		if (groupBills != null) {
			for (Bill bill : new ArrayList<Bill>(groupBills)) {
				if (bill != null && bill.getBillResource() != null) {
					index.put(bill.getBillResource(), bill);
				}
			}
		}
		return index;
	}

	/** The Bill of a stored bill: from the caches, else built by getBill(Resource). */
	private Bill trackingBill(Resource billResource, HashMap<Resource, Bill> index) {
		if (billResource == null) {
			return null;
		}
		Bill bill = index == null ? null : index.get(billResource);
		if (bill == null && index == null) {
			bill = trackingCachedBill(groupBills, billResource);
			if (bill == null) {
				bill = trackingCachedBill(allBills, billResource);
			}
		}
		if (bill == null) {
			try {
				bill = getBill(billResource);
			} catch (Exception e) {
				System.out.println("could not build bill " + getResourceName(billResource) + ":" + e.getMessage());
			}
			if (bill != null && index != null) {
				index.put(billResource, bill);
			}
		}
		return bill;
	}

	/** The tracking fields of the Bill that this part keeps on the bill resource. */
	private void trackingFillBill(Bill bill) {
		Resource billResource = bill.getBillResource();
		if (billResource == null) {
			return;
		}
		String priority = getString(billResource, "isPriority");
		if (priority.length() > 0) {
			bill.setPriority(Boolean.valueOf(priority.trim()));
		}
		String manualCF = getString(billResource, "hasManualCrossfiledBillNum");
		if (manualCF.length() > 0 && (bill.getManualCF() == null || bill.getManualCF().length() == 0)) {
			bill.setManualCF(manualCF);
		}
	}

	/** The accounts of the group by resource. */
	private HashMap<Resource, Account> trackingAccountIndex() {
		HashMap<Resource, Account> index = new HashMap<Resource, Account>();
		for (Account account : getPeerAccounts(getUser("admin"))) {
			if (account.getAccountResource() != null) {
				index.put(account.getAccountResource(), account);
			}
		}
		return index;
	}

	/** The account of an account resource (not a client's), or null. */
	private Account trackingAccount(Resource resource, HashMap<Resource, Account> index) {
		if (resource == null) {
			return null;
		}
		Account account = index.get(resource);
		if (account == null && isOfType(resource, "Account")) {
			account = getAccount(resource);
			index.put(resource, account);
		}
		return account;
	}

	private ArrayList<Account> trackingAccounts(ArrayList<Resource> resources) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		if (resources.isEmpty()) {
			return accounts;
		}
		HashMap<Resource, Account> index = trackingAccountIndex();
		for (Resource resource : resources) {
			Account account = trackingAccount(resource, index);
			if (account != null && !accounts.contains(account)) {
				accounts.add(account);
			}
		}
		Collections.sort(accounts);
		return accounts;
	}

	/** The group's clients by resource. */
	private HashMap<Resource, Client> trackingClientIndex() {
		HashMap<Resource, Client> index = new HashMap<Resource, Client>();
		for (Client client : getClients(null)) {
			if (client.getClientResource() != null) {
				index.put(client.getClientResource(), client);
			}
		}
		return index;
	}

	/** "HB 0012", "hb12" and "HB 12" all give "HB12". */
	private static String trackingNormalNum(String billNum) {
		if (billNum == null) {
			return "";
		}
		String num = billNum.toUpperCase().replace(" ", "").trim();
		return num.replaceAll("^([A-Z]+)0+(\\d)", "$1$2");
	}

	/** The crossfiled bill number (a manual crossfile first), without leading zeros; or null. */
	private static String trackingCrossfileNum(Bill bill) {
		if (bill == null) {
			return null;
		}
		String cf = bill.getManualCF();
		if (cf == null || cf.trim().length() <= 2) {
			cf = bill.getCrossfiledBillNum();
		}
		if (cf == null || cf.trim().length() <= 2) {
			return null;
		}
		return cf.trim().replaceAll(" 0+(\\d)", " $1");
	}

	/** The crossfiled bill of the bill, or null. */
	private Bill trackingCrossfile(Bill bill) {
		String cf = trackingCrossfileNum(bill);
		if (cf == null) {
			return null;
		}
		try {
			Bill cfBill = getBill(bill.getState(), cf, bill.getSession());
			if (cfBill == null || cfBill.getBillResource() == null || cfBill.getBillResource().equals(bill.getBillResource())) {
				return null;
			}
			return cfBill;
		} catch (Exception e) {
			System.out.println("no crossfile " + cf + " for " + bill.getBillNum() + ":" + e.getMessage());
			return null;
		}
	}

	private static void trackingReplaceInList(ArrayList<Bill> list, Bill bill, boolean addWhenMissing) {
		if (list == null || bill == null) {
			return;
		}
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				Bill item = list.get(i);
				if (item == bill) {
					return;
				}
				boolean same = bill.getBillResource() != null ? bill.getBillResource().equals(item.getBillResource())
						: (item.getBillResource() == null && item.equals(bill));
				if (same) {
					list.set(i, bill);
					return;
				}
			}
			if (addWhenMissing) {
				list.add(bill);
			}
		}
	}

	private static void trackingRemoveFromList(ArrayList<Bill> list, Bill bill) {
		if (list == null || bill == null) {
			return;
		}
		synchronized (list) {
			for (int i = list.size() - 1; i >= 0; i--) {
				Bill item = list.get(i);
				boolean same = item == bill || (bill.getBillResource() != null ? bill.getBillResource().equals(item.getBillResource())
						: (item.getBillResource() == null && item.equals(bill)));
				if (same) {
					list.remove(i);
				}
			}
		}
	}

	// ----- the group's tracked bills -----

	/** The bills the account's group tracks (the cached list when there is one). */
	public ArrayList<Bill> getBillsForAccount(Account account) {
		return getBillsForAccount(account, false);
	}

	/**
	 * The bills the account's group tracks. With refresh, every bill is built again from the store
	 * (and replaces its copy in allBills); without it the cached group list is used when present.
	 */
	public ArrayList<Bill> getBillsForAccount(Account account, boolean refresh) {
		ArrayList<Bill> bills = groupBills;
		if (refresh || bills == null) {
			long start = System.currentTimeMillis();
			HashMap<Resource, Bill> index = refresh ? new HashMap<Resource, Bill>() : trackingBillIndex();
			bills = new ArrayList<Bill>();
			HashSet<Resource> added = new HashSet<Resource>();
			for (Resource billResource : getObjectResources(workGroupOf(account), "interestedIn")) {
				if (added.contains(billResource)) {
					continue;
				}
				Bill bill = trackingBill(billResource, index);
				if (bill == null) {
					System.out.println("tracked bill not found:" + getResourceName(billResource));
					continue;
				}
				trackingFillBill(bill);
				bills.add(bill);
				added.add(billResource);
				if (refresh) {
					trackingReplaceInList(allBills, bill, false);
				}
			}
			groupBills = bills;
			System.out.println("built " + bills.size() + " group bills in " + (System.currentTimeMillis() - start) + " ms");
		}
		ArrayList<Bill> result = new ArrayList<Bill>(bills);
		// bills the account tracks on its own
		if (account != null && account.getAccountResource() != null) {
			for (Resource billResource : getObjectResources(account.getAccountResource(), "interestedIn")) {
				if (trackingCachedBill(result, billResource) == null) {
					Bill bill = trackingBill(billResource, null);
					if (bill != null) {
						trackingFillBill(bill);
						result.add(bill);
					}
				}
			}
		}
		return result;
	}

	/** The tracked bills the account is assigned to. */
	public ArrayList<Bill> getAssignedBills(Account account) {
		ArrayList<Bill> bills = new ArrayList<Bill>();
		if (account == null || account.getAccountResource() == null) {
			return bills;
		}
		HashSet<Resource> assigned = new HashSet<Resource>(getObjectResources(account.getAccountResource(), "assignedTo"));
		for (Bill bill : getBillsForAccount(account)) {
			if (assigned.contains(bill.getBillResource())) {
				bills.add(bill);
			}
		}
		return bills;
	}

	/** The tracked bills the account is lead on. */
	public ArrayList<Bill> getLeadBillsForAccount(Account account) {
		ArrayList<Bill> bills = new ArrayList<Bill>();
		if (account == null || account.getAccountResource() == null) {
			return bills;
		}
		HashSet<Resource> leads = new HashSet<Resource>(getObjectResources(account.getAccountResource(), "isLeadOn"));
		for (Bill bill : getBillsForAccount(account)) {
			if (leads.contains(bill.getBillResource())) {
				bills.add(bill);
			}
		}
		return bills;
	}

	/** The tracked bills that are priority bills (see isPriorityBill). */
	public ArrayList<Bill> getPriorityBillsForAccount(Account account) {
		ArrayList<Bill> bills = new ArrayList<Bill>();
		for (Bill bill : getBillsForAccount(account)) {
			if (bill.isPriority() || isPriorityBill(bill)) {
				bills.add(bill);
			}
		}
		return bills;
	}

	/**
	 * The account's group tracks the bill from now on (and no longer hides it). A bill the group
	 * did not track yet gets its track date and the configured automatic assignments
	 * (AutoAssignAllUsersToTrackedBills, AutoAssignSpecificUsersToTrackedBills, DefaultLead), and
	 * with AutoTrackCrossfiles its crossfile is tracked too.
	 */
	public void addBillToAccount(Account user, Bill bill) {
		trackingStartTracking(user, bill, Driver.autoTrackCrossfiles);
	}

	private void trackingStartTracking(Account user, Bill bill, boolean withCrossfile) {
		Resource billResource = trackingBillResource(bill);
		Resource group = workGroupOf(user);
		if (billResource == null || group == null) {
			System.out.println("cannot track " + bill + ": no stored bill or group");
			return;
		}
		boolean alreadyTracked = hasStatement(group, "interestedIn", billResource);
		addObjectPropertyToResource(group, "interestedIn", billResource);
		removeObjectPropertyFromResource(group, "ignores", billResource);
		if (getString(billResource, "hasTrackDate").length() == 0) {
			setDataPropertyValue(billResource, "hasTrackDate", new Date().toString());
		}
		if (groupBills != null && trackingCachedBill(groupBills, billResource) == null) {
			trackingFillBill(bill);
			groupBills.add(bill);
		}
		if (alreadyTracked) {
			return;
		}
		System.out.println("tracking " + bill.getBillNum());
		Account owner = user != null ? user : getUser("admin");
		if (Driver.autoAssignAllUsersToTrackedBills && owner != null) {
			for (Account acct : getPeerAccounts(owner)) {
				assignAccountToBill(acct, bill);
			}
		}
		if (Driver.autoAssignSpecificUsers != null) {
			for (String username : Driver.autoAssignSpecificUsers) {
				Account acct = getUser(username.trim());
				if (acct != null) {
					assignAccountToBill(acct, bill);
				}
			}
		}
		if (Driver.defaultLead != null && Driver.defaultLead.trim().length() > 0) {
			Account lead = getUser(Driver.defaultLead.trim());
			if (lead != null) {
				assignAccountToBill(lead, bill);
				assignLeadOnBill(lead, bill);
			}
		}
		if (withCrossfile) {
			Bill cfBill = trackingCrossfile(bill);
			if (cfBill != null) {
				System.out.println("auto track crossfile " + cfBill.getBillNum() + " of " + bill.getBillNum());
				trackingStartTracking(user, cfBill, false);
			}
		}
	}

	/** The account's group (and the account) no longer track the bill. */
	public void removeBillFromAccount(Account user, Resource billResource) {
		if (billResource == null) {
			return;
		}
		removeObjectPropertyFromResource(workGroupOf(user), "interestedIn", billResource);
		if (user != null && user.getAccountResource() != null) {
			removeObjectPropertyFromResource(user.getAccountResource(), "interestedIn", billResource);
		}
		removePropertyFromResource(billResource, "hasTrackDate");
		if (groupBills != null) {
			synchronized (groupBills) {
				for (int i = groupBills.size() - 1; i >= 0; i--) {
					if (billResource.equals(groupBills.get(i).getBillResource())) {
						groupBills.remove(i);
					}
				}
			}
		}
	}

	public boolean isTracked(Account account, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (billResource == null) {
			return false;
		}
		if (hasStatement(workGroupOf(account), "interestedIn", billResource)) {
			return true;
		}
		return account != null && account.getAccountResource() != null
				&& hasStatement(account.getAccountResource(), "interestedIn", billResource);
	}

	/** When the group began tracking the bill; null when it is not tracked. */
	public Date getTrackDate(Bill bill) {
		Resource billResource = trackingBillResource(bill);
		return billResource == null ? null : getDate(billResource, "hasTrackDate");
	}

	/** Hides the bill from the group (ignore true) or shows it again. */
	public void setBillIgnoreStatus(Account user, Bill bill, boolean ignore) {
		Resource billResource = trackingBillResource(bill);
		Resource group = workGroupOf(user);
		if (billResource == null || group == null) {
			return;
		}
		if (ignore) {
			addObjectPropertyToResource(group, "ignores", billResource);
		} else {
			removeObjectPropertyFromResource(group, "ignores", billResource);
		}
	}

	/** The bills the group hides. */
	public ArrayList<Bill> getIgnoredBills() {
		ArrayList<Bill> bills = new ArrayList<Bill>();
		ArrayList<Resource> resources = getObjectResources(getTheGroup(), "ignores");
		if (resources.isEmpty()) {
			return bills;
		}
		HashMap<Resource, Bill> index = trackingBillIndex();
		for (Resource billResource : resources) {
			Bill bill = trackingBill(billResource, index);
			if (bill != null) {
				bills.add(bill);
			}
		}
		return bills;
	}

	// ----- the cached lists -----

	/** Puts the bill in place of its older copy in allBills (adding it when missing) and groupBills. */
	public void updateBillInAllBillsList(Bill bill) {
		if (bill == null) {
			return;
		}
		trackingReplaceInList(allBills, bill, true);
		trackingReplaceInList(groupBills, bill, false);
	}

	/** Puts the bill in place of its older copy in groupBills (adding it when the group tracks it). */
	public void updateBillInGroupBillsList(Bill bill) {
		if (bill == null || groupBills == null) {
			return;
		}
		trackingReplaceInList(groupBills, bill, isTracked(null, bill));
	}

	/** Takes the bill out of the cached lists (allBills and groupBills); the store keeps it. */
	public void removeBillFromAllBills(Bill bill) {
		trackingRemoveFromList(allBills, bill);
		trackingRemoveFromList(groupBills, bill);
	}

	// ----- assignments, leads, attending -----

	public void assignAccountToBill(Account account, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return;
		}
		addObjectPropertyToResource(account.getAccountResource(), "assignedTo", billResource);
	}

	/** Removes the assignment only; callers remove the lead themselves. */
	public void removeAccountAssignmentFromBill(Account account, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return;
		}
		removeObjectPropertyFromResource(account.getAccountResource(), "assignedTo", billResource);
	}

	public boolean isBillAssignedToAccount(Bill bill, Account account) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return false;
		}
		return hasStatement(account.getAccountResource(), "assignedTo", billResource);
	}

	public ArrayList<Account> getAccountsAssignedToBill(Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (billResource == null) {
			return new ArrayList<Account>();
		}
		return trackingAccounts(getSubjectResources("assignedTo", billResource));
	}

	public void assignAccountToAttendBill(Account account, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return;
		}
		addObjectPropertyToResource(billResource, "attendingBy", account.getAccountResource());
	}

	public void removeAttendingAccountAssignmentFromBill(Account account, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return;
		}
		removeObjectPropertyFromResource(billResource, "attendingBy", account.getAccountResource());
	}

	public ArrayList<Account> getAccountsAttendingBill(Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (billResource == null) {
			return new ArrayList<Account>();
		}
		return trackingAccounts(getObjectResources(billResource, "attendingBy"));
	}

	/** Makes the account lead on the bill (the assignment is the callers' own step). */
	public void assignLeadOnBill(Account account, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return;
		}
		addObjectPropertyToResource(account.getAccountResource(), "isLeadOn", billResource);
	}

	public void removeLeadOnBill(Account account, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return;
		}
		removeObjectPropertyFromResource(account.getAccountResource(), "isLeadOn", billResource);
	}

	public boolean isLeadOnBill(Bill bill, Account account) {
		Resource billResource = trackingBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return false;
		}
		return hasStatement(account.getAccountResource(), "isLeadOn", billResource);
	}

	public ArrayList<Account> getLeadAccountsOnBill(Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (billResource == null) {
			return new ArrayList<Account>();
		}
		return trackingAccounts(getSubjectResources("isLeadOn", billResource));
	}

	/** Bill number to the accounts assigned to that bill. */
	public HashMap<String, ArrayList<Account>> getAssignmentsMap() {
		return trackingAccountBillMap("assignedTo");
	}

	/** Bill number to the accounts that are lead on that bill. */
	public HashMap<String, ArrayList<Account>> getLeadsMap() {
		return trackingAccountBillMap("isLeadOn");
	}

	private HashMap<String, ArrayList<Account>> trackingAccountBillMap(String property) {
		HashMap<String, ArrayList<Account>> map = new HashMap<String, ArrayList<Account>>();
		ArrayList<Statement> statements = getStatements(null, getSesameProperty(property), null);
		if (statements.isEmpty()) {
			return map;
		}
		HashMap<Resource, Account> accounts = trackingAccountIndex();
		HashMap<Resource, Bill> bills = trackingBillIndex();
		for (Statement st : statements) {
			if (!(st.getObject() instanceof Resource)) {
				continue;
			}
			Resource target = (Resource) st.getObject();
			if (isOfType(target, "Client")) {
				continue;
			}
			Account account = trackingAccount(st.getSubject(), accounts);
			if (account == null) {
				continue;
			}
			Bill bill = trackingBill(target, bills);
			if (bill == null) {
				continue;
			}
			ArrayList<Account> list = map.get(bill.getBillNum());
			if (list == null) {
				list = new ArrayList<Account>();
				map.put(bill.getBillNum(), list);
			}
			if (!list.contains(account)) {
				list.add(account);
			}
		}
		for (ArrayList<Account> list : map.values()) {
			Collections.sort(list);
		}
		return map;
	}

	// ----- crossfiles -----

	/**
	 * Gives cfBill the tracking of bill: the group's tracking, assignments, leads, attending
	 * accounts, the bill's priority, and the clients' interest, priority flags, priority levels
	 * and positions. With replace, cfBill's own assignments, leads and client data are cleared
	 * first; without it they are kept and bill's are added.
	 */
	public void transferCFInfo(Bill bill, Bill cfBill, boolean replace) {
		Resource from = trackingBillResource(bill);
		Resource to = trackingBillResource(cfBill);
		if (from == null || to == null || from.equals(to)) {
			return;
		}
		System.out.println("transfer crossfile info " + bill.getBillNum() + " -> " + cfBill.getBillNum());
		if (replace) {
			for (String property : new String[] { "assignedTo", "isLeadOn", "interestedIn", "hasPriorityBillNum" }) {
				for (Resource subject : getSubjectResources(property, to)) {
					if (property.equals("interestedIn") && !isOfType(subject, "Client")) {
						continue;
					}
					removeObjectPropertyFromResource(subject, property, to);
				}
			}
			removePropertyFromResource(to, "attendingBy");
			for (Resource resource : getSubjectResources("isPriorityOn", to)) {
				removeResource(resource);
			}
			for (Resource resource : getSubjectResources("isPositionOn", to)) {
				if (isOfType(resource, "ClientPosition")) {
					removeResource(resource);
				}
			}
		}
		Resource group = getTheGroup();
		if (group != null && hasStatement(group, "interestedIn", from) && !hasStatement(group, "interestedIn", to)) {
			addObjectPropertyToResource(group, "interestedIn", to);
			removeObjectPropertyFromResource(group, "ignores", to);
			if (getString(to, "hasTrackDate").length() == 0) {
				setDataPropertyValue(to, "hasTrackDate", new Date().toString());
			}
		}
		for (String property : new String[] { "assignedTo", "isLeadOn", "interestedIn", "hasPriorityBillNum" }) {
			for (Resource subject : getSubjectResources(property, from)) {
				if (property.equals("interestedIn") && !isOfType(subject, "Client")) {
					continue;
				}
				addObjectPropertyToResource(subject, property, to);
			}
		}
		for (Resource attending : getObjectResources(from, "attendingBy")) {
			addObjectPropertyToResource(to, "attendingBy", attending);
		}
		if (getBoolean(from, "isPriority")) {
			setDataPropertyValue(to, "isPriority", "true");
			cfBill.setPriority(true);
		}
		for (Resource resource : getSubjectResources("isPriorityOn", from)) {
			Resource clientResource = getObjectResource(resource, "isPriorityOf");
			String level = getString(resource, "hasPriorityLevel");
			if (clientResource != null && level.length() > 0 && trackingPriorityResource(clientResource, to) == null) {
				trackingSetPriorityLevel(clientResource, to, level);
			}
		}
		for (Resource resource : getSubjectResources("isPositionOn", from)) {
			if (!isOfType(resource, "ClientPosition")) {
				continue;
			}
			Resource clientResource = getObjectResource(resource, "isPositionOf");
			String position = getString(resource, "hasPosition");
			if (clientResource != null && position.length() > 0 && trackingPositionResource(clientResource, to) == null) {
				trackingSetPosition(clientResource, to, position);
			}
		}
		if (groupBills != null && hasStatement(group, "interestedIn", to)) {
			trackingReplaceInList(groupBills, cfBill, true);
		}
	}

	/** groupBillsByCF(bills, true). */
	public ArrayList<Bill> groupBillsByCF(ArrayList<Bill> bills) {
		return groupBillsByCF(bills, true);
	}

	/**
	 * The bills in their order, each followed by its crossfile: the crossfile is taken out of its
	 * own place in the list, or, when it is not in the list and addMissing is set, looked up
	 * (so the list can grow).
	 */
	public ArrayList<Bill> groupBillsByCF(ArrayList<Bill> bills, boolean addMissing) {
		ArrayList<Bill> grouped = new ArrayList<Bill>();
		if (bills == null) {
			return grouped;
		}
		IdentityHashMap<Bill, Boolean> placed = new IdentityHashMap<Bill, Boolean>();
		HashSet<Resource> placedResources = new HashSet<Resource>();
		HashMap<String, Bill> byNum = new HashMap<String, Bill>();
		for (Bill bill : bills) {
			String key = bill.getSession() + "|" + trackingNormalNum(bill.getBillNum());
			if (!byNum.containsKey(key)) {
				byNum.put(key, bill);
			}
		}
		for (Bill bill : bills) {
			if (placed.containsKey(bill) || (bill.getBillResource() != null && placedResources.contains(bill.getBillResource()))) {
				continue;
			}
			grouped.add(bill);
			placed.put(bill, true);
			if (bill.getBillResource() != null) {
				placedResources.add(bill.getBillResource());
			}
			String cf = trackingCrossfileNum(bill);
			if (cf == null) {
				continue;
			}
			Bill cfBill = byNum.get(bill.getSession() + "|" + trackingNormalNum(cf));
			if (cfBill == null && addMissing) {
				cfBill = trackingCrossfile(bill);
			}
			if (cfBill == null || cfBill == bill || placed.containsKey(cfBill)
					|| (cfBill.getBillResource() != null && placedResources.contains(cfBill.getBillResource()))) {
				continue;
			}
			grouped.add(cfBill);
			placed.put(cfBill, true);
			if (cfBill.getBillResource() != null) {
				placedResources.add(cfBill.getBillResource());
			}
		}
		return grouped;
	}

	// ----- sorting -----

	/** The bills in Bill's order with the priority rule switched off (the bills' flags are restored). */
	public ArrayList<Bill> sortBillsIgnoringPriority(ArrayList<Bill> bills) {
		ArrayList<Bill> sorted = new ArrayList<Bill>();
		if (bills == null) {
			return sorted;
		}
		sorted.addAll(bills);
		IdentityHashMap<Bill, Boolean> flags = new IdentityHashMap<Bill, Boolean>();
		for (Bill bill : sorted) {
			flags.put(bill, bill.isIgnorePriority());
			bill.setIgnorePriority(true);
		}
		try {
			Collections.sort(sorted);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			for (Bill bill : flags.keySet()) {
				bill.setIgnorePriority(flags.get(bill));
			}
		}
		return sorted;
	}

	/**
	 * The bills in Bill's order, then by the client's priority: the levels in the order of
	 * Priority.PRIOIRTY_OPTIONS (a bill the client only flagged counts as the first level), then
	 * bills without priority.
	 */
	public ArrayList<Bill> sortBillsByClientPriority(ArrayList<Bill> bills, Client client) {
		ArrayList<Bill> sorted = new ArrayList<Bill>();
		if (bills == null) {
			return sorted;
		}
		sorted.addAll(bills);
		try {
			Collections.sort(sorted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Resource clientResource = trackingClientResource(client);
		if (clientResource == null) {
			return sorted;
		}
		HashMap<Resource, String> levels = new HashMap<Resource, String>();
		for (Resource resource : getSubjectResources("isPriorityOf", clientResource)) {
			Resource billResource = getObjectResource(resource, "isPriorityOn");
			if (billResource != null) {
				levels.put(billResource, getString(resource, "hasPriorityLevel"));
			}
		}
		HashSet<Resource> flagged = new HashSet<Resource>(getObjectResources(clientResource, "hasPriorityBillNum"));
		final IdentityHashMap<Bill, Integer> ranks = new IdentityHashMap<Bill, Integer>();
		int none = Priority.PRIOIRTY_OPTIONS.length;
		for (Bill bill : sorted) {
			int rank = none;
			String level = levels.get(bill.getBillResource());
			if (level != null) {
				for (int i = 0; i < Priority.PRIOIRTY_OPTIONS.length; i++) {
					if (Priority.PRIOIRTY_OPTIONS[i].equalsIgnoreCase(level.trim())) {
						rank = i;
					}
				}
			}
			if (rank == none && flagged.contains(bill.getBillResource())) {
				rank = 0;
			}
			ranks.put(bill, rank);
		}
		Collections.sort(sorted, new Comparator<Bill>() {
			public int compare(Bill a, Bill b) {
				return ranks.get(a).compareTo(ranks.get(b));
			}
		});
		return sorted;
	}

	/**
	 * The bills by their next hearing (soonest first, bills without one last), then by current
	 * committee, then by bill number.
	 */
	public ArrayList<Bill> sortBillsByHearingAndComm(ArrayList<Bill> bills) {
		ArrayList<Bill> sorted = new ArrayList<Bill>();
		if (bills == null) {
			return sorted;
		}
		sorted.addAll(bills);
		final IdentityHashMap<Bill, Date> hearings = new IdentityHashMap<Bill, Date>();
		final IdentityHashMap<Bill, String> comms = new IdentityHashMap<Bill, String>();
		for (Bill bill : sorted) {
			Date next = null;
			try {
				for (BillHearing hearing : bill.getUpcomingHearingDates()) {
					if (hearing.getTime() != null && (next == null || hearing.getTime().before(next))) {
						next = hearing.getTime();
					}
				}
			} catch (Exception e) {
				System.out.println("no hearings for " + bill.getBillNum() + ":" + e);
			}
			hearings.put(bill, next);
			String comm = "";
			try {
				comm = bill.getCurrentCommitteeName();
			} catch (Exception e) {
				System.out.println("no committee for " + bill.getBillNum() + ":" + e);
			}
			comms.put(bill, comm == null ? "" : comm);
		}
		Collections.sort(sorted, new Comparator<Bill>() {
			public int compare(Bill a, Bill b) {
				Date da = hearings.get(a);
				Date db = hearings.get(b);
				if (da != null && db == null) {
					return -1;
				}
				if (da == null && db != null) {
					return 1;
				}
				if (da != null && !da.equals(db)) {
					return da.compareTo(db);
				}
				int dif = comms.get(a).compareToIgnoreCase(comms.get(b));
				if (dif != 0) {
					return dif;
				}
				String prefixA = a.getBillNum().replaceAll("[^A-Za-z]", "");
				String prefixB = b.getBillNum().replaceAll("[^A-Za-z]", "");
				dif = prefixA.compareTo(prefixB);
				if (dif != 0) {
					return dif;
				}
				dif = Integer.compare(Bill.getJustBillNum(a.getBillNum()), Bill.getJustBillNum(b.getBillNum()));
				if (dif != 0) {
					return dif;
				}
				return a.getBillNum().compareTo(b.getBillNum());
			}
		});
		return sorted;
	}

	// ----- carryover -----

	/**
	 * Moves the group's tracked bills of the previous session that carry over (retained,
	 * re-referred or laid on the table; interim-study bills too in carryoverInterimStudyMode) into
	 * Driver.currentSession: their session values ("hasSession", and "hasSessionYear" where the
	 * bill has one) become the current session, and the bill keeps its tracking, assignments,
	 * leads, clients, priorities and positions. Each moved bill records hasCarryoverFromSession
	 * and hasCarryoverToSession, which undoCarryoverBills reads.
	 */
	public void carryoverBills() {
		String to = Driver.currentSession == null ? "" : Driver.currentSession.trim();
		String from;
		try {
			from = String.valueOf(Integer.parseInt(to) - 1);
		} catch (NumberFormatException e) {
			System.out.println("carryover: no session number in " + to);
			return;
		}
		System.out.println("carryover of tracked bills from " + from + " to " + to);
		int count = 0;
		for (Resource billResource : getObjectResources(getTheGroup(), "interestedIn")) {
			Bill bill = null;
			try {
				bill = getBill(billResource);
			} catch (Exception e) {
				System.out.println("carryover: could not build " + getResourceName(billResource) + ":" + e.getMessage());
			}
			if (bill == null || bill.getSession() == null || !bill.getSession().trim().equals(from)) {
				continue;
			}
			boolean carry;
			try {
				if (bill.isDraftBill()) {
					continue;
				}
				carry = bill.isRetained() || bill.isReferred() || bill.isLaidOnTable()
						|| (Driver.carryoverInterimStudyMode && bill.isInterimStudyBill());
			} catch (Exception e) {
				System.out.println("carryover: could not read status of " + bill.getBillNum() + ":" + e);
				continue;
			}
			if (!carry) {
				continue;
			}
			trackingSetSession(billResource, to);
			setDataPropertyValue(billResource, "hasCarryoverFromSession", from);
			setDataPropertyValue(billResource, "hasCarryoverToSession", to);
			trackingRefreshCachedBill(billResource);
			count++;
			System.out.println("carried over " + bill.getBillNum() + " to " + to);
		}
		groupBills = null;
		System.out.println("carried over " + count + " bills");
	}

	/** Brings every carried-over bill back to the session it came from. */
	public void undoCarryoverBills() {
		int count = 0;
		for (Statement st : getStatements(null, getSesameProperty("hasCarryoverFromSession"), null)) {
			Resource billResource = st.getSubject();
			String from = st.getObject().stringValue();
			if (from.length() == 0) {
				continue;
			}
			trackingSetSession(billResource, from);
			removePropertyFromResource(billResource, "hasCarryoverFromSession");
			removePropertyFromResource(billResource, "hasCarryoverToSession");
			trackingRefreshCachedBill(billResource);
			count++;
			System.out.println("carryover undone for " + getResourceName(billResource) + " back to " + from);
		}
		groupBills = null;
		System.out.println("undid carryover of " + count + " bills");
	}

	private void trackingSetSession(Resource billResource, String session) {
		boolean set = false;
		for (String property : new String[] { "hasSession", "hasSessionYear" }) {
			if (getValue(billResource, property) != null) {
				setDataPropertyValue(billResource, property, session);
				set = true;
			}
		}
		if (!set) {
			setDataPropertyValue(billResource, "hasSession", session);
		}
	}

	private void trackingRefreshCachedBill(Resource billResource) {
		try {
			Bill bill = getBill(billResource);
			if (bill != null) {
				trackingReplaceInList(allBills, bill, false);
			}
		} catch (Exception e) {
			System.out.println("could not rebuild " + getResourceName(billResource) + ":" + e.getMessage());
		}
	}

	// ----- clients -----

	private Client trackingBuildClient(Resource clientResource) {
		Client client = new Client();
		client.setClientResource(clientResource);
		client.setName(getString(clientResource, "hasClientName"));
		client.setAbbrev(getString(clientResource, "hasClientAbbrev"));
		client.setPassword(getString(clientResource, "hasClientPassword"));
		client.setEmail(getString(clientResource, "hasClientEmail"));
		client.setCategories(getObjectResources(clientResource, "hasCategory"));
		ArrayList<String> keywords = new ArrayList<String>();
		for (String keyword : getPropertyStringValues(clientResource, "hasKeyword")) {
			if (keyword.trim().length() > 0 && !keywords.contains(keyword.trim())) {
				keywords.add(keyword.trim());
			}
		}
		client.setKeywords(keywords);
		return client;
	}

	/** The group's clients (every stored resource of type "Client"), sorted by name. */
	public ArrayList<Client> getClients(Account user) {
		ArrayList<Client> clients = allClients;
		if (clients == null) {
			clients = new ArrayList<Client>();
			for (Resource clientResource : getAll("Client")) {
				clients.add(trackingBuildClient(clientResource));
			}
			try {
				Collections.sort(clients);
			} catch (Exception e) {
				e.printStackTrace();
			}
			allClients = clients;
		}
		return new ArrayList<Client>(clients);
	}

	public Client getClient(Resource clientResource) {
		if (clientResource == null) {
			return null;
		}
		for (Client client : getClients(null)) {
			if (clientResource.equals(client.getClientResource())) {
				return client;
			}
		}
		if (isOfType(clientResource, "Client") || getValue(clientResource, "hasClientName") != null) {
			return trackingBuildClient(clientResource);
		}
		return null;
	}

	/** The client with the name (or, failing that, the abbreviation); null when none. */
	public Client getClient(Account user, String name) {
		if (name == null) {
			return null;
		}
		ArrayList<Client> clients = getClients(user);
		for (Client client : clients) {
			if (client.getName().equals(name)) {
				return client;
			}
		}
		for (Client client : clients) {
			if (client.getName().trim().equalsIgnoreCase(name.trim())) {
				return client;
			}
		}
		for (Client client : clients) {
			if (client.getAbbrev().equalsIgnoreCase(name.trim())) {
				return client;
			}
		}
		return null;
	}

	/** The client with the abbreviation (its login); null when none. */
	public Client getClientByAbbrev(String abbrev) {
		if (abbrev == null) {
			return null;
		}
		ArrayList<Client> clients = getClients(null);
		for (Client client : clients) {
			if (client.getAbbrev().equals(abbrev.trim())) {
				return client;
			}
		}
		for (Client client : clients) {
			if (client.getAbbrev().equalsIgnoreCase(abbrev.trim())) {
				return client;
			}
		}
		return null;
	}

	/** Stores the client (its password as given, already encrypted) and links it to the group. */
	public Resource addClient(Account user, Client client) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasClientName", client.getName() == null ? "" : client.getName().trim());
		values.put("hasClientAbbrev", client.getAbbrev() == null ? "" : client.getAbbrev().trim());
		if (client.getPassword() != null) {
			values.put("hasClientPassword", client.getPassword());
		}
		if (client.getEmail() != null) {
			values.put("hasClientEmail", client.getEmail());
		}
		ArrayList<String> keywords = new ArrayList<String>();
		if (client.getKeywords() != null) {
			for (String keyword : client.getKeywords()) {
				if (keyword != null && keyword.trim().length() > 0 && !keywords.contains(keyword.trim())) {
					keywords.add(keyword.trim());
				}
			}
		}
		if (!keywords.isEmpty()) {
			values.put("hasKeyword", keywords);
		}
		if (client.getCategories() != null && !client.getCategories().isEmpty()) {
			values.put("hasCategory", new ArrayList<Resource>(client.getCategories()));
		}
		Resource clientResource = createResourceAndPopulateWithMap("Client", values);
		addObjectPropertyToResource(workGroupOf(user), "hasClient", clientResource);
		client.setClientResource(clientResource);
		allClients = null;
		System.out.println("added client " + client.getName() + " (" + client.getAbbrev() + ")");
		return clientResource;
	}

	/** Writes the fields of newClient that differ from oldClient (Client.getUpdateMap). */
	public void updateClient(Account user, Client oldClient, Client newClient) {
		if (oldClient == null || newClient == null) {
			return;
		}
		Resource clientResource = trackingClientResource(oldClient);
		if (clientResource == null) {
			System.out.println("no stored client " + oldClient);
			return;
		}
		HashMap map = oldClient.getUpdateMap(newClient);
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			setDataPropertyValue(clientResource, key.toString(), value == null ? "" : value.toString().trim());
		}
		newClient.setClientResource(clientResource);
		allClients = null;
	}

	/** Removes the client with its priorities, positions and file records (the files stay on disk). */
	public void removeClient(Account user, Client client) {
		Resource clientResource = trackingClientResource(client);
		if (clientResource == null && client != null) {
			Client stored = getClientByAbbrev(client.getAbbrev());
			clientResource = stored == null ? null : stored.getClientResource();
		}
		if (clientResource == null) {
			System.out.println("no stored client " + client);
			return;
		}
		for (Resource resource : getSubjectResources("isPriorityOf", clientResource)) {
			removeResource(resource);
		}
		for (Resource resource : getSubjectResources("isPositionOf", clientResource)) {
			if (isOfType(resource, "ClientPosition")) {
				removeResource(resource);
			}
		}
		for (Resource resource : getObjectResources(clientResource, "hasFile")) {
			removeResource(resource);
		}
		removeResource(clientResource);
		allClients = null;
	}

	public boolean hasClient(Account user, String name) {
		if (name == null) {
			return false;
		}
		for (Client client : getClients(user)) {
			if (client.getName().trim().equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}

	public boolean hasClientAbbrev(Account user, String abbrev) {
		if (abbrev == null) {
			return false;
		}
		for (Client client : getClients(user)) {
			if (client.getAbbrev().equalsIgnoreCase(abbrev.trim())) {
				return true;
			}
		}
		return false;
	}

	/** "ABC; DEF": the clients' abbreviations as makeListIntoString joins them. */
	public String makeClientsListIntoString(ArrayList<Client> clients) {
		ArrayList<String> abbrevs = new ArrayList<String>();
		if (clients != null) {
			for (Client client : clients) {
				abbrevs.add(client.getAbbrev());
			}
		}
		return makeListIntoString(abbrevs);
	}

	// ----- a client's bills -----

	/**
	 * The client is interested in the bill; the group tracks it too (as addBillToAccount). With
	 * AutoAssignUsersToBillsByClientAssignment the client's accounts are assigned to the bill and
	 * the client's leads made lead on it.
	 */
	public void addBillToClient(Bill bill, Client client) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			System.out.println("cannot add " + bill + " to client " + client);
			return;
		}
		addObjectPropertyToResource(clientResource, "interestedIn", billResource);
		if (!isTracked(null, bill)) {
			trackingStartTracking(getUser("admin"), bill, Driver.autoTrackCrossfiles);
		}
		if (Driver.autoAssignUsersToBillsByClientAssignment) {
			for (Account acct : getAccountsAssignedToClient(client)) {
				assignAccountToBill(acct, bill);
				if (isAccountLeadOnClient(client, acct)) {
					assignLeadOnBill(acct, bill);
				}
			}
		}
	}

	/** The client is no longer interested in the bill (its priority and position stay stored). */
	public void removeBillFromClient(Bill bill, Client client) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return;
		}
		removeObjectPropertyFromResource(clientResource, "interestedIn", billResource);
	}

	public boolean hasInterestedClient(Bill bill, Client client) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return false;
		}
		return hasStatement(clientResource, "interestedIn", billResource);
	}

	/**
	 * The client's bills: those it is interested in, and with ClientSubjectMatching also the
	 * group's tracked bills with a subject the client tracks.
	 */
	public ArrayList<Bill> getClientBills(Resource clientResource) {
		ArrayList<Bill> bills = new ArrayList<Bill>();
		if (clientResource == null) {
			return bills;
		}
		HashMap<Resource, Bill> index = trackingBillIndex();
		for (Resource billResource : getObjectResources(clientResource, "interestedIn")) {
			Bill bill = trackingBill(billResource, index);
			if (bill != null && trackingCachedBill(bills, billResource) == null) {
				trackingFillBill(bill);
				bills.add(bill);
			}
		}
		if (Driver.clientSubjectMatching) {
			HashSet<String> subjects = new HashSet<String>();
			for (String subject : getPropertyStringValues(clientResource, "tracksSubject")) {
				subjects.add(subject.trim().toLowerCase());
			}
			if (!subjects.isEmpty()) {
				for (Bill bill : getBillsForAccount(getUser("admin"))) {
					if (trackingCachedBill(bills, bill.getBillResource()) != null) {
						continue;
					}
					for (String subject : bill.getSubjects()) {
						if (subject != null && subjects.contains(subject.trim().toLowerCase())) {
							bills.add(bill);
							break;
						}
					}
				}
			}
		}
		return bills;
	}

	/** Client name to the numbers of the client's bills. */
	public HashMap<String, ArrayList<String>> getClientBillsMap() {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		for (Client client : getClients(null)) {
			ArrayList<String> billNums = new ArrayList<String>();
			for (Bill bill : getClientBills(client.getClientResource())) {
				if (!billNums.contains(bill.getBillNum())) {
					billNums.add(bill.getBillNum());
				}
			}
			map.put(client.getName(), billNums);
		}
		return map;
	}

	/** The group's clients interested in the bill. */
	public ArrayList<Client> getClientsInterestedInBill(Account user, Bill bill) {
		ArrayList<Client> clients = new ArrayList<Client>();
		Resource billResource = trackingBillResource(bill);
		if (billResource == null) {
			return clients;
		}
		ArrayList<Resource> subjects = getSubjectResources("interestedIn", billResource);
		if (subjects.isEmpty()) {
			return clients;
		}
		HashMap<Resource, Client> index = trackingClientIndex();
		for (Resource subject : subjects) {
			Client client = index.get(subject);
			if (client != null && !clients.contains(client)) {
				clients.add(client);
			}
		}
		Collections.sort(clients);
		return clients;
	}

	/**
	 * The interested clients of every bill, each list under the bill's full LSR and under its
	 * bill number.
	 */
	public HashMap<String, ArrayList<Client>> getInterestedClientsMap() {
		HashMap<String, ArrayList<Client>> map = new HashMap<String, ArrayList<Client>>();
		HashMap<Resource, Client> clients = trackingClientIndex();
		if (clients.isEmpty()) {
			return map;
		}
		HashMap<Resource, Bill> bills = trackingBillIndex();
		for (Statement st : getStatements(null, getSesameProperty("interestedIn"), null)) {
			Client client = clients.get(st.getSubject());
			if (client == null || !(st.getObject() instanceof Resource)) {
				continue;
			}
			Bill bill = trackingBill((Resource) st.getObject(), bills);
			if (bill == null) {
				continue;
			}
			for (String key : new String[] { bill.getFullLSR(), bill.getBillNum() }) {
				if (key == null || key.length() == 0) {
					continue;
				}
				ArrayList<Client> list = map.get(key);
				if (list == null) {
					list = new ArrayList<Client>();
					map.put(key, list);
				}
				if (!list.contains(client)) {
					list.add(client);
				}
			}
		}
		for (ArrayList<Client> list : map.values()) {
			Collections.sort(list);
		}
		return map;
	}

	// ----- priorities -----

	/** Priority.PRIOIRTY_OPTIONS as a list. */
	public ArrayList<String> getPriorityOptions() {
		ArrayList<String> options = new ArrayList<String>();
		for (String option : Priority.PRIOIRTY_OPTIONS) {
			options.add(option);
		}
		return options;
	}

	/** Flags (or unflags) the bill as a priority of the client; ApplyPriorityToCrossfile mirrors it. */
	public void setBillPriorityForClient(Client client, Bill bill, boolean isPriority) {
		trackingSetPriorityFlag(client, bill, isPriority);
		if (Driver.applyPriorityToCrossfile) {
			Bill cfBill = trackingCrossfile(bill);
			if (cfBill != null) {
				trackingSetPriorityFlag(client, cfBill, isPriority);
			}
		}
	}

	private void trackingSetPriorityFlag(Client client, Bill bill, boolean isPriority) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return;
		}
		if (isPriority) {
			addObjectPropertyToResource(clientResource, "hasPriorityBillNum", billResource);
		} else {
			removeObjectPropertyFromResource(clientResource, "hasPriorityBillNum", billResource);
		}
	}

	/** The ClientPriority resource of the client on the bill, or null. */
	private Resource trackingPriorityResource(Resource clientResource, Resource billResource) {
		for (Resource resource : getSubjectResources("isPriorityOn", billResource)) {
			if (hasStatement(resource, "isPriorityOf", clientResource)) {
				return resource;
			}
		}
		return null;
	}

	private void trackingSetPriorityLevel(Resource clientResource, Resource billResource, String level) {
		Resource resource = trackingPriorityResource(clientResource, billResource);
		if (level == null || level.trim().length() == 0) {
			if (resource != null) {
				removeResource(resource);
			}
			return;
		}
		if (resource == null) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("isPriorityOf", clientResource);
			values.put("isPriorityOn", billResource);
			values.put("hasPriorityLevel", level.trim());
			createResourceAndPopulateWithMap("ClientPriority", values);
		} else {
			setDataPropertyValue(resource, "hasPriorityLevel", level.trim());
		}
	}

	/** Sets the client's priority level on the bill; ApplyPriorityToCrossfile mirrors it. */
	public void setClientPriorityForBill(Client client, Bill bill, String priority) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return;
		}
		trackingSetPriorityLevel(clientResource, billResource, priority);
		if (Driver.applyPriorityToCrossfile) {
			Bill cfBill = trackingCrossfile(bill);
			if (cfBill != null && cfBill.getBillResource() != null) {
				trackingSetPriorityLevel(clientResource, cfBill.getBillResource(), priority);
			}
		}
	}

	/** The client's priority level on the bill, or null when it has none. */
	public String getClientPriorityForBill(Client client, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return null;
		}
		Resource resource = trackingPriorityResource(clientResource, billResource);
		if (resource == null) {
			return null;
		}
		String level = getString(resource, "hasPriorityLevel");
		return level.length() == 0 ? null : level;
	}

	/** Removes the client's priority level and priority flag on the bill. */
	public void removeClientPriority(Client client, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return;
		}
		trackingSetPriorityLevel(clientResource, billResource, null);
		removeObjectPropertyFromResource(clientResource, "hasPriorityBillNum", billResource);
	}

	/** The client flagged the bill, or gave it the first (highest) priority level. */
	public boolean isBillPriorityForClient(Client client, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return false;
		}
		return trackingIsClientPriority(clientResource, billResource);
	}

	private boolean trackingIsClientPriority(Resource clientResource, Resource billResource) {
		if (hasStatement(clientResource, "hasPriorityBillNum", billResource)) {
			return true;
		}
		Resource resource = trackingPriorityResource(clientResource, billResource);
		return resource != null && Priority.PRIOIRTY_OPTIONS.length > 0
				&& Priority.PRIOIRTY_OPTIONS[0].equalsIgnoreCase(getString(resource, "hasPriorityLevel").trim());
	}

	/** The bill's own priority is set, or one of its interested clients has it as a priority. */
	public boolean isPriorityBill(Bill bill) {
		Resource billResource = trackingBillResource(bill);
		if (billResource == null) {
			return bill != null && bill.isPriority();
		}
		if (getBoolean(billResource, "isPriority")) {
			return true;
		}
		for (Resource clientResource : getSubjectResources("interestedIn", billResource)) {
			if (isOfType(clientResource, "Client") && trackingIsClientPriority(clientResource, billResource)) {
				return true;
			}
		}
		return false;
	}

	// ----- positions of clients on bills -----

	/** The ClientPosition resource of the client on the bill, or null. */
	private Resource trackingPositionResource(Resource clientResource, Resource billResource) {
		for (Resource resource : getSubjectResources("isPositionOn", billResource)) {
			if (hasStatement(resource, "isPositionOf", clientResource) && isOfType(resource, "ClientPosition")) {
				return resource;
			}
		}
		return null;
	}

	private void trackingSetPosition(Resource clientResource, Resource billResource, String position) {
		Resource resource = trackingPositionResource(clientResource, billResource);
		if (position == null || position.trim().length() == 0) {
			if (resource != null) {
				removeResource(resource);
			}
			return;
		}
		if (resource == null) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("isPositionOf", clientResource);
			values.put("isPositionOn", billResource);
			values.put("hasPosition", position.trim());
			createResourceAndPopulateWithMap("ClientPosition", values);
		} else {
			setDataPropertyValue(resource, "hasPosition", position.trim());
		}
	}

	/** The client's position on the bill; "" when it has none. */
	public String getClientPosition(Client client, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return "";
		}
		Resource resource = trackingPositionResource(clientResource, billResource);
		return resource == null ? "" : getString(resource, "hasPosition");
	}

	/** As getClientPosition, read over the caller's open connection. */
	public String getClientPosition(Client client, Bill bill, RepositoryConnection connection) {
		if (connection == null) {
			return getClientPosition(client, bill);
		}
		Resource billResource = bill == null ? null : bill.getBillResource();
		Resource clientResource = client == null ? null : client.getClientResource();
		if (billResource == null || clientResource == null) {
			return getClientPosition(client, bill);
		}
		try {
			RepositoryResult<Statement> result = connection.getStatements(null, getSesameProperty("isPositionOn"), billResource, false);
			try {
				while (result.hasNext()) {
					Resource resource = result.next().getSubject();
					if (!connection.hasStatement(resource, getSesameProperty("isPositionOf"), clientResource, false)) {
						continue;
					}
					RepositoryResult<Statement> texts = connection.getStatements(resource, getSesameProperty("hasPosition"), null, false);
					try {
						if (texts.hasNext()) {
							return texts.next().getObject().stringValue();
						}
					} finally {
						texts.close();
					}
				}
			} finally {
				result.close();
			}
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** Sets the client's position on the bill ("" removes it); TransferPositionToCrossfile mirrors it. */
	public void setClientPosition(Client client, Bill bill, String position) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			System.out.println("cannot set position of " + client + " on " + bill);
			return;
		}
		trackingSetPosition(clientResource, billResource, position);
		if (Driver.transferPositionToCrossfile) {
			Bill cfBill = trackingCrossfile(bill);
			if (cfBill != null && cfBill.getBillResource() != null) {
				trackingSetPosition(clientResource, cfBill.getBillResource(), position);
			}
		}
	}

	/** Clears the client's position on the bill (and, with TransferPositionToCrossfile, on its crossfile). */
	public void clearClientPosition(Client client, Bill bill) {
		setClientPosition(client, bill, "");
	}

	/** Removes the client's position on this bill only. */
	public void removeClientPosition(Client client, Bill bill) {
		Resource billResource = trackingBillResource(bill);
		Resource clientResource = trackingClientResource(client);
		if (billResource == null || clientResource == null) {
			return;
		}
		trackingSetPosition(clientResource, billResource, null);
	}

	// ----- accounts of a client -----

	public void assignAccountToClient(Account account, Client client) {
		Resource clientResource = trackingClientResource(client);
		if (account == null || account.getAccountResource() == null || clientResource == null) {
			return;
		}
		addObjectPropertyToResource(account.getAccountResource(), "assignedTo", clientResource);
	}

	public void removeAccountFromClient(Account account, Client client) {
		Resource clientResource = trackingClientResource(client);
		if (account == null || account.getAccountResource() == null || clientResource == null) {
			return;
		}
		removeObjectPropertyFromResource(account.getAccountResource(), "assignedTo", clientResource);
	}

	public ArrayList<Account> getAccountsAssignedToClient(Client client) {
		Resource clientResource = trackingClientResource(client);
		if (clientResource == null) {
			return new ArrayList<Account>();
		}
		return trackingAccounts(getSubjectResources("assignedTo", clientResource));
	}

	/** The clients the account is assigned to. */
	public ArrayList<Client> getAssignedClients(Account account) {
		ArrayList<Client> clients = new ArrayList<Client>();
		for (Client client : getClients(account)) {
			if (isClientAssignedToAccount(client, account)) {
				clients.add(client);
			}
		}
		return clients;
	}

	public boolean isClientAssignedToAccount(Client client, Account account) {
		Resource clientResource = trackingClientResource(client);
		if (account == null || account.getAccountResource() == null || clientResource == null) {
			return false;
		}
		return hasStatement(account.getAccountResource(), "assignedTo", clientResource);
	}

	public void assignLeadOnClient(Account account, Client client) {
		Resource clientResource = trackingClientResource(client);
		if (account == null || account.getAccountResource() == null || clientResource == null) {
			return;
		}
		addObjectPropertyToResource(account.getAccountResource(), "isLeadOn", clientResource);
	}

	public void removeLeadOnClient(Account account, Client client) {
		Resource clientResource = trackingClientResource(client);
		if (account == null || account.getAccountResource() == null || clientResource == null) {
			return;
		}
		removeObjectPropertyFromResource(account.getAccountResource(), "isLeadOn", clientResource);
	}

	public boolean isAccountLeadOnClient(Client client, Account account) {
		Resource clientResource = trackingClientResource(client);
		if (account == null || account.getAccountResource() == null || clientResource == null) {
			return false;
		}
		return hasStatement(account.getAccountResource(), "isLeadOn", clientResource);
	}

	// ----- subjects a client tracks -----

	public void trackSubjectForClient(String subject, Client client) {
		Resource clientResource = trackingClientResource(client);
		if (subject == null || subject.trim().length() == 0 || clientResource == null) {
			return;
		}
		if (!getPropertyStringValues(clientResource, "tracksSubject").contains(subject.trim())) {
			addPropertyToResource(clientResource, "tracksSubject", subject.trim());
		}
	}

	public void removeSubjectTrackingForClient(String subject, Client client) {
		Resource clientResource = trackingClientResource(client);
		if (subject == null || clientResource == null) {
			return;
		}
		removePropertyFromResource(clientResource, "tracksSubject", subject.trim());
	}

	public boolean isClientTrackingSubject(Client client, String subject) {
		Resource clientResource = trackingClientResource(client);
		if (subject == null || clientResource == null) {
			return false;
		}
		return getPropertyStringValues(clientResource, "tracksSubject").contains(subject.trim());
	}

	// ----- files of a client (under Driver.dbDirectory/files/<abbrev>/) -----

	/**
	 * Records the file that UploadReceiverForClientFile wrote for the client: the upload's name
	 * stamped with the time the upload began, so the newest file of that name in the client's
	 * folder. null when there is none (a failed upload).
	 */
	public Resource addFileToClient(Account user, Client client, String fileName) {
		Resource clientResource = trackingClientResource(client);
		if (clientResource == null || fileName == null || fileName.length() == 0) {
			System.out.println("no file to add to client " + client);
			return null;
		}
		String folderPath = "files/" + client.getAbbrev();
		String base = new File(fileName).getName();
		File folder = new File(Driver.dbDirectory + "/" + folderPath);
		File newest = null;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().startsWith(base + " (")
						&& (newest == null || file.lastModified() > newest.lastModified())) {
					newest = file;
				}
			}
		}
		if (newest == null) {
			System.out.println("uploaded client file is missing:" + folder.getAbsolutePath() + "/" + base);
			return null;
		}
		String name = newest.getName();
		String path = folderPath + "/" + name;
		for (Resource fileResource : getObjectResources(clientResource, "hasFile")) {
			if (path.equals(getString(fileResource, "hasFilePath"))) {
				setDataPropertyValue(fileResource, "hasUploadDate", new Date().toString());
				return fileResource;
			}
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasFileName", name);
		values.put("hasFilePath", path);
		values.put("hasUploadDate", new Date().toString());
		values.put("hasDocumentNote", AES.encrypt(""));
		if (user != null && user.getAccountResource() != null) {
			values.put("uploadedBy", user.getAccountResource());
		}
		Resource fileResource = createResourceAndPopulateWithMap("UploadedFile", values);
		addObjectPropertyToResource(clientResource, "hasFile", fileResource);
		System.out.println("added client file " + path);
		return fileResource;
	}

	/** The client's recorded files, sorted by name; paths are relative to Driver.dbDirectory. */
	public ArrayList<util.Document> getClientFiles(Account user, Client client) {
		ArrayList<util.Document> docs = new ArrayList<util.Document>();
		Resource clientResource = trackingClientResource(client);
		if (clientResource == null) {
			return docs;
		}
		for (Resource fileResource : getObjectResources(clientResource, "hasFile")) {
			util.Document doc = new util.Document();
			doc.setFileResource(fileResource);
			doc.setName(getString(fileResource, "hasFileName"));
			doc.setPath(getString(fileResource, "hasFilePath"));
			doc.setNote(getString(fileResource, "hasDocumentNote"));
			doc.setFile(new File(Driver.dbDirectory + "/" + doc.getPath()));
			docs.add(doc);
		}
		try {
			Collections.sort(docs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return docs;
	}


	// ---------------------------------------------------------------------------------------
	// catalog: categories, positions, notes (field values), bill files, filters, saved searches
	//
	// Vocabulary of this part:
	//   Category        hasCategoryName, hasKeyword (one per keyword), hasCategoryEmails;
	//                   category categorizes bill; client hasCategory category
	//   PositionOption  hasPosition, hasMaxWeight ("-1" when not weighted)
	//   AccountPosition isPositionOf account, isPositionOn bill, hasPosition
	//   CustomField     hasFieldName, hasFieldValue (AES text); bill hasCustomField field
	//   UploadedFile    hasFileName, hasFilePath (relative to Driver.dbDirectory), hasUploadDate,
	//                   uploadedBy account, hasDocumentNote (AES text); bill hasFile file
	//   SavedSearch     hasSearchDescription, hasSearchType, hasSearchValue, isAutoRun,
	//                   autoRunsFor account; group hasSavedSearch search
	//   saved names     group hasSavedName text
	// ---------------------------------------------------------------------------------------

	/** The first character after a filter option's text tells the kind of filter. */
	private static final char FILTER_CLIENT = '\u0011';
	private static final char FILTER_CATEGORY = '\u0012';
	private static final char FILTER_POSITION = '\u0013';
	private static final char FILTER_ADVOCATE = '\u0014';
	private static final char FILTER_LEAD = '\u0015';
	private static final char FILTER_SESSION = '\u0016';

	// ---------------------------------------------------------------------------------------
	// Categories
	// ---------------------------------------------------------------------------------------

	/** Builds the Category of a stored category resource. */
	private Category catalogCategory(Resource catResource) {
		if (catResource == null) {
			return null;
		}
		Category cat = new Category();
		cat.setCatResource(catResource);
		cat.setName(getString(catResource, "hasCategoryName"));
		ArrayList<String> keywords = new ArrayList<String>();
		for (String keyword : getPropertyStringValues(catResource, "hasKeyword")) {
			if (keyword.trim().length() > 0 && !keywords.contains(keyword.trim())) {
				keywords.add(keyword.trim());
			}
		}
		Collections.sort(keywords);
		cat.setKeywords(keywords);
		cat.setEmails(getString(catResource, "hasCategoryEmails"));
		return cat;
	}

	/** The category resource with that name, or null. */
	private Resource catalogCategoryResource(String name) {
		if (name == null) {
			return null;
		}
		for (Resource resource : getSubjectsWithText("hasCategoryName", name)) {
			if (isOfType(resource, "Category")) {
				return resource;
			}
		}
		return null;
	}

	/** The stored resource of a category object: its own, or the one found by its name. */
	private Resource catalogCategoryResource(Category cat) {
		if (cat == null) {
			return null;
		}
		if (cat.getCatResource() != null) {
			return cat.getCatResource();
		}
		return catalogCategoryResource(cat.getName());
	}

	/** The group's categories (one group per store), sorted by name. */
	public ArrayList<Category> getCategories(Account user) {
		ArrayList<Category> cats = new ArrayList<Category>();
		for (Resource resource : getAll("Category")) {
			Category cat = catalogCategory(resource);
			if (!cats.contains(cat)) {
				cats.add(cat);
			}
		}
		Collections.sort(cats);
		return cats;
	}

	/** The category with that name, or null when there is none. */
	public Category getCategory(Account user, String name) {
		return catalogCategory(catalogCategoryResource(name));
	}

	public boolean hasCategory(Account user, String name) {
		return catalogCategoryResource(name) != null;
	}

	/** Creates a category with the name (or returns the one that has it already). */
	public Category addCategory(Account user, String name) {
		Resource existing = catalogCategoryResource(name);
		if (existing != null) {
			System.out.println("category already exists:" + name);
			return catalogCategory(existing);
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasCategoryName", name);
		values.put("hasCategoryEmails", "");
		Resource catResource = createResourceAndPopulateWithMap("Category", values);
		System.out.println("added category:" + name);
		return catalogCategory(catResource);
	}

	/** Removes the category, its links to clients and its bills. */
	public void removeCategory(Account user, String name) {
		Resource catResource = catalogCategoryResource(name);
		if (catResource == null) {
			System.out.println("no category to remove:" + name);
			return;
		}
		removeResource(catResource);
		System.out.println("removed category:" + name);
	}

	/**
	 * Renames the category to newName and stores the keywords and emails the object carries
	 * (empty keywords are left out). The object takes the new name.
	 */
	public void updateCategoryName(Category cat, String newName) {
		Resource catResource = catalogCategoryResource(cat);
		if (catResource == null) {
			System.out.println("no category to update:" + cat);
			return;
		}
		if (newName != null && newName.trim().length() > 0) {
			setDataPropertyValue(catResource, "hasCategoryName", newName.trim());
			cat.setName(newName.trim());
		}
		removePropertyFromResource(catResource, "hasKeyword");
		if (cat.getKeywords() != null) {
			for (String keyword : cat.getKeywords()) {
				if (keyword != null && keyword.trim().length() > 0) {
					addPropertyToResource(catResource, "hasKeyword", keyword.trim());
				}
			}
		}
		setDataPropertyValue(catResource, "hasCategoryEmails", cat.getEmails() == null ? "" : cat.getEmails().trim());
		cat.setCatResource(catResource);
	}

	public void addBillToCategory(Bill bill, Category cat) {
		Resource catResource = catalogCategoryResource(cat);
		Resource billResource = catalogBillResource(bill);
		if (catResource == null || billResource == null) {
			System.out.println("cannot categorize " + bill + " in " + cat);
			return;
		}
		if (!hasStatement(catResource, "categorizes", billResource)) {
			addObjectPropertyToResource(catResource, "categorizes", billResource);
		}
	}

	public void removeBillFromCategory(Bill bill, Category cat) {
		Resource catResource = catalogCategoryResource(cat);
		Resource billResource = catalogBillResource(bill);
		if (catResource == null || billResource == null) {
			return;
		}
		removeObjectPropertyFromResource(catResource, "categorizes", billResource);
	}

	public boolean hasBillInCategory(Bill bill, Category cat) {
		Resource catResource = catalogCategoryResource(cat);
		Resource billResource = catalogBillResource(bill);
		if (catResource == null || billResource == null) {
			return false;
		}
		return hasStatement(catResource, "categorizes", billResource);
	}

	/** The bills that the named category holds. */
	public ArrayList<Bill> getBillsInCategory(Account user, String catName) {
		ArrayList<Bill> bills = new ArrayList<Bill>();
		Resource catResource = catalogCategoryResource(catName);
		if (catResource == null) {
			return bills;
		}
		HashMap<Resource, Bill> index = catalogBillIndex();
		for (Resource billResource : getObjectResources(catResource, "categorizes")) {
			Bill bill = catalogBill(index, billResource);
			if (bill != null && !bills.contains(bill)) {
				bills.add(bill);
			}
		}
		return bills;
	}

	/** The names of the categories the bill is in, sorted. */
	public ArrayList<String> getBillCategories(Bill bill) {
		ArrayList<String> names = new ArrayList<String>();
		Resource billResource = catalogBillResource(bill);
		if (billResource == null) {
			return names;
		}
		for (Resource catResource : getSubjectResources("categorizes", billResource)) {
			String name = getString(catResource, "hasCategoryName");
			if (name.length() > 0 && !names.contains(name)) {
				names.add(name);
			}
		}
		Collections.sort(names);
		return names;
	}

	/** Bill number to the names of the categories the bill is in, for every categorized bill. */
	public HashMap<String, ArrayList<String>> getBillCategoriesMap() {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		HashMap<Resource, String> catNames = catalogTextMap("hasCategoryName");
		HashMap<Resource, Bill> index = catalogBillIndex();
		for (Statement st : getStatements(null, getSesameProperty("categorizes"), null)) {
			if (!(st.getObject() instanceof Resource)) {
				continue;
			}
			String catName = catNames.get(st.getSubject());
			Bill bill = catalogBill(index, (Resource) st.getObject());
			if (catName == null || bill == null) {
				continue;
			}
			ArrayList<String> names = map.get(bill.getBillNum());
			if (names == null) {
				names = new ArrayList<String>();
				map.put(bill.getBillNum(), names);
			}
			if (!names.contains(catName)) {
				names.add(catName);
			}
		}
		for (ArrayList<String> names : map.values()) {
			Collections.sort(names);
		}
		return map;
	}

	/**
	 * Bill number to the categories that can apply to the bill: the categories of the clients
	 * interested in it plus the categories it is in, for every bill a client is interested in or
	 * a category holds.
	 */
	public HashMap<String, ArrayList<Category>> getCategoryOptionsMap() {
		HashMap<String, ArrayList<Category>> map = new HashMap<String, ArrayList<Category>>();
		HashMap<Resource, Category> cats = new HashMap<Resource, Category>();
		for (Resource catResource : getAll("Category")) {
			cats.put(catResource, catalogCategory(catResource));
		}
		Account admin = getUser("admin");
		ArrayList<Client> clients = admin == null ? new ArrayList<Client>() : getClients(admin);
		for (Client client : clients) {
			if (client.getClientResource() == null) {
				continue;
			}
			ArrayList<Category> clientCats = new ArrayList<Category>();
			for (Resource catResource : getObjectResources(client.getClientResource(), "hasCategory")) {
				if (cats.containsKey(catResource)) {
					clientCats.add(cats.get(catResource));
				}
			}
			if (clientCats.isEmpty()) {
				continue;
			}
			for (Bill bill : getClientBills(client.getClientResource())) {
				catalogAddOptions(map, bill.getBillNum(), clientCats);
			}
		}
		HashMap<Resource, Bill> index = catalogBillIndex();
		for (Statement st : getStatements(null, getSesameProperty("categorizes"), null)) {
			Category cat = cats.get(st.getSubject());
			if (cat == null || !(st.getObject() instanceof Resource)) {
				continue;
			}
			Bill bill = catalogBill(index, (Resource) st.getObject());
			if (bill != null) {
				ArrayList<Category> one = new ArrayList<Category>();
				one.add(cat);
				catalogAddOptions(map, bill.getBillNum(), one);
			}
		}
		for (ArrayList<Category> options : map.values()) {
			Collections.sort(options);
		}
		return map;
	}

	private void catalogAddOptions(HashMap<String, ArrayList<Category>> map, String billNum, ArrayList<Category> cats) {
		ArrayList<Category> options = map.get(billNum);
		if (options == null) {
			options = new ArrayList<Category>();
			map.put(billNum, options);
		}
		for (Category cat : cats) {
			if (!options.contains(cat)) {
				options.add(cat);
			}
		}
	}

	/**
	 * The categories that can apply to the bill: those of the clients interested in it plus those
	 * it is in already, sorted.
	 */
	public ArrayList<Category> getCategoryOptionsForBill(Bill bill) {
		ArrayList<Category> options = new ArrayList<Category>();
		Account admin = getUser("admin");
		if (admin != null) {
			for (Client client : getClientsInterestedInBill(admin, bill)) {
				for (Category cat : getClientCategories(admin, client)) {
					if (!options.contains(cat)) {
						options.add(cat);
					}
				}
			}
		}
		Resource billResource = catalogBillResource(bill);
		if (billResource != null) {
			for (Resource catResource : getSubjectResources("categorizes", billResource)) {
				Category cat = catalogCategory(catResource);
				if (isOfType(catResource, "Category") && !options.contains(cat)) {
					options.add(cat);
				}
			}
		}
		Collections.sort(options);
		return options;
	}

	/**
	 * As getCategoryOptionsForBill, in one query: categories of the clients interestedIn the bill
	 * and the categories that categorize it.
	 */
	public ArrayList<Category> getCategoryOptionsForBillWithQuery(Bill bill) {
		ArrayList<Category> options = new ArrayList<Category>();
		Resource billResource = catalogBillResource(bill);
		if (billResource == null) {
			return options;
		}
		String query = "PREFIX ns: <" + NS + ">\n"
				+ "SELECT DISTINCT ?cat WHERE {\n"
				+ " { ?client ns:interestedIn ?bill . ?client ns:hasCategory ?cat . }\n"
				+ " UNION { ?cat ns:categorizes ?bill . }\n"
				+ " ?cat a ns:Category .\n"
				+ "}";
		ArrayList<Resource> catResources = new ArrayList<Resource>();
		RepositoryConnection con = getLocalConnection();
		try {
			TupleQuery tupleQuery = con.prepareTupleQuery(QueryLanguage.SPARQL, query);
			tupleQuery.setBinding("bill", billResource);
			TupleQueryResult result = tupleQuery.evaluate();
			while (result.hasNext()) {
				Value value = result.next().getValue("cat");
				if (value instanceof Resource) {
					catResources.add((Resource) value);
				}
			}
			result.close();
		} catch (Exception e) {
			System.out.println("category options query failed:" + e.getMessage());
		} finally {
			closeConnection(con);
		}
		for (Resource catResource : catResources) {
			Category cat = catalogCategory(catResource);
			if (!options.contains(cat)) {
				options.add(cat);
			}
		}
		Collections.sort(options);
		return options;
	}

	/**
	 * Every category of the group, each with the clients that have it and are interested in the
	 * bill (an empty list when none).
	 */
	public HashMap<Category, ArrayList<Client>> getCategoryClientsMap(Bill bill) {
		HashMap<Category, ArrayList<Client>> map = new HashMap<Category, ArrayList<Client>>();
		HashMap<Resource, Category> cats = new HashMap<Resource, Category>();
		for (Resource catResource : getAll("Category")) {
			Category cat = catalogCategory(catResource);
			cats.put(catResource, cat);
			map.put(cat, new ArrayList<Client>());
		}
		Account admin = getUser("admin");
		if (admin == null || bill == null) {
			return map;
		}
		ArrayList<Client> interested = getClientsInterestedInBill(admin, bill);
		Collections.sort(interested);
		for (Client client : interested) {
			if (client.getClientResource() == null) {
				continue;
			}
			for (Resource catResource : getObjectResources(client.getClientResource(), "hasCategory")) {
				Category cat = cats.get(catResource);
				if (cat != null && !map.get(cat).contains(client)) {
					map.get(cat).add(client);
				}
			}
		}
		return map;
	}

	/** The resource of the named client of the user's group, or null. */
	private Resource catalogClientResource(Account user, String clientName) {
		if (clientName == null) {
			return null;
		}
		Account owner = user != null ? user : getUser("admin");
		if (owner != null) {
			for (Client client : getClients(owner)) {
				if (clientName.equals(client.getName()) && client.getClientResource() != null) {
					return client.getClientResource();
				}
			}
		}
		for (Resource resource : getSubjectsWithText("hasClientName", clientName)) {
			if (isOfType(resource, "Client")) {
				return resource;
			}
		}
		return null;
	}

	public void addCategoryToClient(Account user, String clientName, String catName) {
		Resource clientResource = catalogClientResource(user, clientName);
		Resource catResource = catalogCategoryResource(catName);
		if (clientResource == null || catResource == null) {
			System.out.println("cannot add category '" + catName + "' to client '" + clientName + "'");
			return;
		}
		if (!hasStatement(clientResource, "hasCategory", catResource)) {
			addObjectPropertyToResource(clientResource, "hasCategory", catResource);
		}
	}

	public void removeCategoryFromClient(Account user, String clientName, String catName) {
		Resource clientResource = catalogClientResource(user, clientName);
		Resource catResource = catalogCategoryResource(catName);
		if (clientResource == null || catResource == null) {
			return;
		}
		removeObjectPropertyFromResource(clientResource, "hasCategory", catResource);
	}

	/** The categories the client has, sorted. */
	public ArrayList<Category> getClientCategories(Account user, Client client) {
		ArrayList<Category> cats = new ArrayList<Category>();
		if (client == null || client.getClientResource() == null) {
			return cats;
		}
		for (Resource catResource : getObjectResources(client.getClientResource(), "hasCategory")) {
			if (isOfType(catResource, "Category")) {
				Category cat = catalogCategory(catResource);
				if (!cats.contains(cat)) {
					cats.add(cat);
				}
			}
		}
		Collections.sort(cats);
		return cats;
	}

	public boolean hasClientCategory(Account user, Resource clientResource, String catName) {
		Resource catResource = catalogCategoryResource(catName);
		if (clientResource == null || catResource == null) {
			return false;
		}
		return hasStatement(clientResource, "hasCategory", catResource);
	}

	/** The clients that have the category, sorted. */
	public ArrayList<Client> getClientsWithCategory(Account user, Category cat) {
		ArrayList<Client> clients = new ArrayList<Client>();
		Resource catResource = catalogCategoryResource(cat);
		if (catResource == null) {
			return clients;
		}
		for (Resource clientResource : getSubjectResources("hasCategory", catResource)) {
			if (!isOfType(clientResource, "Client")) {
				continue;
			}
			Client client = getClient(clientResource);
			if (client != null && !clients.contains(client)) {
				clients.add(client);
			}
		}
		Collections.sort(clients);
		return clients;
	}

	/** Bill number to the names of its categories, for each bill the client is interested in. */
	public HashMap<String, ArrayList<String>> getClientBillCategoriesMap(Client client) {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		if (client == null || client.getClientResource() == null) {
			return map;
		}
		HashMap<Resource, String> catNames = catalogTextMap("hasCategoryName");
		HashMap<Resource, ArrayList<String>> billCats = new HashMap<Resource, ArrayList<String>>();
		for (Statement st : getStatements(null, getSesameProperty("categorizes"), null)) {
			String catName = catNames.get(st.getSubject());
			if (catName == null || !(st.getObject() instanceof Resource)) {
				continue;
			}
			ArrayList<String> names = billCats.get((Resource) st.getObject());
			if (names == null) {
				names = new ArrayList<String>();
				billCats.put((Resource) st.getObject(), names);
			}
			if (!names.contains(catName)) {
				names.add(catName);
			}
		}
		for (Bill bill : getClientBills(client.getClientResource())) {
			ArrayList<String> names = new ArrayList<String>();
			if (bill.getBillResource() != null && billCats.containsKey(bill.getBillResource())) {
				names.addAll(billCats.get(bill.getBillResource()));
			}
			Collections.sort(names);
			map.put(bill.getBillNum(), names);
		}
		return map;
	}

	// ---------------------------------------------------------------------------------------
	// Positions
	// ---------------------------------------------------------------------------------------

	private PositionOption catalogPositionOption(Resource optionResource) {
		PositionOption option = new PositionOption();
		option.setOptionResource(optionResource);
		option.setPosition(getString(optionResource, "hasPosition"));
		int maxWeight = -1;
		try {
			String text = getString(optionResource, "hasMaxWeight").trim();
			if (text.length() > 0) {
				maxWeight = Integer.parseInt(text);
			}
		} catch (NumberFormatException e) {
			maxWeight = -1;
		}
		option.setMaxWeight(maxWeight);
		return option;
	}

	/** The group's position options, sorted. */
	public ArrayList<PositionOption> getPositionOptions(Account user) {
		ArrayList<PositionOption> options = new ArrayList<PositionOption>();
		for (Resource resource : getAll("PositionOption")) {
			PositionOption option = catalogPositionOption(resource);
			if (option.getPosition().length() > 0) {
				options.add(option);
			}
		}
		Collections.sort(options);
		return options;
	}

	/**
	 * The positions a client, account or filter can take: each unweighted option as its text, each
	 * weighted option once per weight ("Support 1" ... "Support 5" for a max weight of 5).
	 */
	public ArrayList<String> getPositionOptionsList() {
		ArrayList<String> list = new ArrayList<String>();
		for (PositionOption option : getPositionOptions(null)) {
			if (option.getMaxWeight() > 0) {
				for (int weight = 1; weight <= option.getMaxWeight(); weight++) {
					String text = option.getPosition() + " " + weight;
					if (!list.contains(text)) {
						list.add(text);
					}
				}
			} else if (!list.contains(option.getPosition())) {
				list.add(option.getPosition());
			}
		}
		return list;
	}

	/** The option texts without weights, sorted (used for the positions of players). */
	public ArrayList<String> getBasicPositions() {
		ArrayList<String> list = new ArrayList<String>();
		for (PositionOption option : getPositionOptions(null)) {
			if (!list.contains(option.getPosition())) {
				list.add(option.getPosition());
			}
		}
		return list;
	}

	public boolean hasPositionOption(Account user, String position) {
		return catalogPositionOptionResource(position) != null;
	}

	private Resource catalogPositionOptionResource(String position) {
		if (position == null) {
			return null;
		}
		for (Resource resource : getSubjectsWithText("hasPosition", position)) {
			if (isOfType(resource, "PositionOption")) {
				return resource;
			}
		}
		return null;
	}

	public Resource addPositionOption(Account user, PositionOption option) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasPosition", option.getPosition() == null ? "" : option.getPosition().trim());
		values.put("hasMaxWeight", String.valueOf(option.getMaxWeight()));
		Resource optionResource = createResourceAndPopulateWithMap("PositionOption", values);
		option.setOptionResource(optionResource);
		System.out.println("added position option:" + option);
		return optionResource;
	}

	/** Gives the stored option of oldOption the text and weight of newOption. */
	public void updatePositionOption(PositionOption oldOption, PositionOption newOption) {
		Resource optionResource = oldOption.getOptionResource();
		if (optionResource == null) {
			optionResource = catalogPositionOptionResource(oldOption.getPosition());
		}
		if (optionResource == null) {
			System.out.println("no position option to update:" + oldOption);
			return;
		}
		setDataPropertyValue(optionResource, "hasPosition", newOption.getPosition() == null ? "" : newOption.getPosition().trim());
		setDataPropertyValue(optionResource, "hasMaxWeight", String.valueOf(newOption.getMaxWeight()));
		newOption.setOptionResource(optionResource);
	}

	public void removePositionOption(Account user, PositionOption option) {
		Resource optionResource = option.getOptionResource();
		if (optionResource == null) {
			optionResource = catalogPositionOptionResource(option.getPosition());
		}
		if (optionResource != null) {
			removeResource(optionResource);
		}
	}

	/** The AccountPosition resource of the account on the bill, or null. */
	private Resource catalogAccountPositionResource(Account account, Resource billResource) {
		if (account == null || account.getAccountResource() == null || billResource == null) {
			return null;
		}
		for (Resource resource : getSubjectResources("isPositionOn", billResource)) {
			if (hasStatement(resource, "isPositionOf", account.getAccountResource())) {
				return resource;
			}
		}
		return null;
	}

	/** The account's own position on the bill, "" when it has none. */
	public String getAccountPosition(Account account, Bill bill) {
		Resource resource = catalogAccountPositionResource(account, catalogBillResource(bill));
		return resource == null ? "" : getString(resource, "hasPosition");
	}

	/** Sets the account's own position on the bill; an empty position removes it. */
	public void setAccountPosition(Account account, Bill bill, String position) {
		Resource billResource = catalogBillResource(bill);
		if (account == null || account.getAccountResource() == null || billResource == null) {
			System.out.println("cannot set position on " + bill + " for " + account);
			return;
		}
		Resource resource = catalogAccountPositionResource(account, billResource);
		if (position == null || position.trim().length() == 0) {
			if (resource != null) {
				removeResource(resource);
			}
			return;
		}
		if (resource == null) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("isPositionOf", account.getAccountResource());
			values.put("isPositionOn", billResource);
			values.put("hasPosition", position.trim());
			createResourceAndPopulateWithMap("AccountPosition", values);
		} else {
			setDataPropertyValue(resource, "hasPosition", position.trim());
		}
	}

	/** The distinct positions the group's clients and accounts take on the bill. */
	public ArrayList<String> getPositionsOnBill(Account user, Bill bill) {
		ArrayList<String> positions = new ArrayList<String>();
		Account owner = user != null ? user : getUser("admin");
		if (owner != null) {
			for (Client client : getClients(owner)) {
				String position = getClientPosition(client, bill);
				if (position != null && position.length() > 0 && !positions.contains(position)) {
					positions.add(position);
				}
			}
		}
		Resource billResource = catalogBillResource(bill);
		if (billResource != null) {
			for (Resource resource : getSubjectResources("isPositionOn", billResource)) {
				String position = getString(resource, "hasPosition");
				if (position.length() > 0 && !positions.contains(position)) {
					positions.add(position);
				}
			}
		}
		return positions;
	}

	// ---------------------------------------------------------------------------------------
	// Notes: field values of a bill
	// ---------------------------------------------------------------------------------------

	/**
	 * The field resource holding the bill's note of that name; it is made (empty) when the bill has
	 * none yet, so editors can hold it before the first save. null only for a bill not stored.
	 */
	public synchronized Resource getCustomFieldResource(Bill bill, String fieldName) {
		Resource billResource = catalogBillResource(bill);
		if (billResource == null || fieldName == null) {
			return null;
		}
		for (Resource field : getObjectResources(billResource, "hasCustomField")) {
			if (fieldName.equals(getString(field, "hasFieldName"))) {
				return field;
			}
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasFieldName", fieldName);
		Resource field = createResourceAndPopulateWithMap("CustomField", values);
		addObjectPropertyToResource(billResource, "hasCustomField", field);
		return field;
	}

	/** Stores the note text (kept AES-encrypted in the store). */
	public void setFieldValue(Bill bill, String fieldName, String value) {
		Resource field = getCustomFieldResource(bill, fieldName);
		if (field == null) {
			System.out.println("cannot set field '" + fieldName + "' of " + bill);
			return;
		}
		setDataPropertyValue(field, "hasFieldValue", AES.encrypt(value == null ? "" : value));
	}

	/** Field name to note text (decrypted) for one bill. */
	public HashMap<String, String> getFieldValueMapForBill(Bill bill) {
		HashMap<String, String> map = new HashMap<String, String>();
		Resource billResource = catalogBillResource(bill);
		if (billResource == null) {
			return map;
		}
		for (Resource field : getObjectResources(billResource, "hasCustomField")) {
			String name = getString(field, "hasFieldName");
			if (name.length() > 0) {
				map.put(name, AES.decrypt(getString(field, "hasFieldValue")));
			}
		}
		return map;
	}

	/** Every bill with notes, each with its field name to note text (decrypted). */
	public HashMap<Bill, HashMap<String, String>> getFieldValueMap() {
		HashMap<Bill, HashMap<String, String>> map = new HashMap<Bill, HashMap<String, String>>();
		HashMap<Resource, String> names = catalogTextMap("hasFieldName");
		HashMap<Resource, String> values = catalogTextMap("hasFieldValue");
		HashMap<Resource, Bill> index = catalogBillIndex();
		for (Statement st : getStatements(null, getSesameProperty("hasCustomField"), null)) {
			if (!(st.getObject() instanceof Resource)) {
				continue;
			}
			String name = names.get((Resource) st.getObject());
			if (name == null) {
				continue;
			}
			Bill bill = catalogBill(index, st.getSubject());
			if (bill == null) {
				continue;
			}
			HashMap<String, String> notes = map.get(bill);
			if (notes == null) {
				notes = new HashMap<String, String>();
				map.put(bill, notes);
			}
			String value = values.get((Resource) st.getObject());
			notes.put(name, value == null ? "" : AES.decrypt(value));
		}
		return map;
	}

	/** The note names every bill gets: the bill note, the process note and the group's own. */
	private ArrayList<String> catalogBasicFieldNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("Bill Note");
		if (Driver.internalNoteHeader != null && Driver.internalNoteHeader.trim().length() > 0) {
			names.add(Driver.internalNoteHeader.trim() + " Note");
		}
		names.add("Process Note");
		if (Driver.analysisNotes) {
			names.add("Bill Analysis");
			names.add("Amendment Analysis");
		}
		if (Driver.chamberExtraNotes) {
			names.add("History Note");
			names.add("Position Summary");
		}
		return names;
	}

	/** The note names in use: the basic ones, then every other stored one, sorted. */
	public ArrayList<String> getFieldOptions() {
		ArrayList<String> options = catalogBasicFieldNames();
		ArrayList<String> others = new ArrayList<String>();
		for (String name : catalogTextMap("hasFieldName").values()) {
			if (name.length() > 0 && !options.contains(name) && !others.contains(name)) {
				others.add(name);
			}
		}
		Collections.sort(others);
		options.addAll(others);
		return options;
	}

	/** Gives the bill an empty note for each basic note name it lacks. */
	public void addBasicFields(Bill bill) {
		if (catalogBillResource(bill) == null) {
			System.out.println("cannot add fields to " + bill);
			return;
		}
		HashMap<String, String> existing = getFieldValueMapForBill(bill);
		for (String name : catalogBasicFieldNames()) {
			if (!existing.containsKey(name)) {
				setFieldValue(bill, name, "");
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Files uploaded for bills (under Driver.dbDirectory/files/<session>/<bill #>/docs/)
	// ---------------------------------------------------------------------------------------

	private util.Document catalogDocument(Resource fileResource) {
		util.Document doc = new util.Document();
		doc.setFileResource(fileResource);
		doc.setName(getString(fileResource, "hasFileName"));
		doc.setPath(getString(fileResource, "hasFilePath"));
		doc.setNote(getString(fileResource, "hasDocumentNote"));
		doc.setFile(new File(Driver.dbDirectory + "/" + doc.getPath()));
		return doc;
	}

	/**
	 * Records a file that UploadReceiverForBillFile wrote to the bill's "docs" folder. null when the
	 * file is not there (a failed upload); a file uploaded again keeps its record.
	 */
	public Resource addFileToBill(Account user, Bill bill, String fileName) {
		Resource billResource = catalogBillResource(bill);
		if (billResource == null || fileName == null || fileName.length() == 0) {
			System.out.println("no file to add to " + bill);
			return null;
		}
		String name = new File(fileName).getName();
		String path = "files/" + bill.getSession() + "/" + bill.getBillNum() + "/docs/" + name;
		File file = new File(Driver.dbDirectory + "/" + path);
		if (!file.exists()) {
			System.out.println("uploaded file is missing:" + file.getAbsolutePath());
			return null;
		}
		for (Resource fileResource : getObjectResources(billResource, "hasFile")) {
			if (path.equals(getString(fileResource, "hasFilePath"))) {
				setDataPropertyValue(fileResource, "hasUploadDate", new Date().toString());
				if (user != null && user.getAccountResource() != null) {
					removePropertyFromResource(fileResource, "uploadedBy");
					addObjectPropertyToResource(fileResource, "uploadedBy", user.getAccountResource());
				}
				return fileResource;
			}
		}
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasFileName", name);
		values.put("hasFilePath", path);
		values.put("hasUploadDate", new Date().toString());
		values.put("hasDocumentNote", AES.encrypt(""));
		if (user != null && user.getAccountResource() != null) {
			values.put("uploadedBy", user.getAccountResource());
		}
		Resource fileResource = createResourceAndPopulateWithMap("UploadedFile", values);
		addObjectPropertyToResource(billResource, "hasFile", fileResource);
		System.out.println("added file " + path);
		return fileResource;
	}

	public ArrayList<util.Document> getBillFiles(Account user, Bill bill) {
		return getBillFiles(user, bill, false);
	}

	/**
	 * The files recorded for the bill, sorted by name; with onlyExisting, those whose file is
	 * still on disk.
	 */
	public ArrayList<util.Document> getBillFiles(Account user, Bill bill, boolean onlyExisting) {
		ArrayList<util.Document> docs = new ArrayList<util.Document>();
		Resource billResource = catalogBillResource(bill);
		if (billResource == null) {
			return docs;
		}
		for (Resource fileResource : getObjectResources(billResource, "hasFile")) {
			util.Document doc = catalogDocument(fileResource);
			if (onlyExisting && !new File(Driver.dbDirectory + "/" + doc.getPath()).exists()) {
				System.out.println("file missing on disk:" + doc.getPath());
				continue;
			}
			docs.add(doc);
		}
		Collections.sort(docs);
		return docs;
	}

	public void removeFileFromBill(Account user, Bill bill, util.Document doc) {
		Resource fileResource = doc.getFileResource();
		if (fileResource == null) {
			Resource billResource = catalogBillResource(bill);
			for (Resource resource : getObjectResources(billResource, "hasFile")) {
				if (getString(resource, "hasFilePath").equals(doc.getPath())) {
					fileResource = resource;
				}
			}
		}
		if (fileResource != null) {
			removeResource(fileResource);
			System.out.println("removed file record " + doc.getPath());
		}
	}

	/** Removes a client's file record (the file itself is deleted by the caller). */
	public void removeFileFromBill(Account user, Client client, util.Document doc) {
		Resource fileResource = doc.getFileResource();
		if (fileResource == null && client != null && client.getClientResource() != null) {
			for (Resource resource : getObjectResources(client.getClientResource(), "hasFile")) {
				if (getString(resource, "hasFilePath").equals(doc.getPath())) {
					fileResource = resource;
				}
			}
		}
		if (fileResource != null) {
			removeResource(fileResource);
			System.out.println("removed file record " + doc.getPath());
		}
	}

	/** Prints and returns the recorded files that are no longer on disk. */
	public ArrayList<util.Document> testForMissingUploadedDocs() {
		ArrayList<util.Document> missing = new ArrayList<util.Document>();
		for (Statement st : getStatements(null, getSesameProperty("hasFilePath"), null)) {
			String path = st.getObject().stringValue();
			File file = new File(Driver.dbDirectory + "/" + path);
			if (!file.exists()) {
				util.Document doc = catalogDocument(st.getSubject());
				missing.add(doc);
				System.out.println("missing uploaded doc:" + file.getAbsolutePath());
			}
		}
		System.out.println("missing uploaded docs:" + missing.size());
		return missing;
	}

	/** Writes the image as PNG to Driver.dbDirectory/pics/<name>.png; null when it can't. */
	public File convertToPNG(File imageFile) {
		if (imageFile == null || !imageFile.exists()) {
			System.out.println("no image to convert:" + imageFile);
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(imageFile);
			if (image == null) {
				System.out.println("not a readable image:" + imageFile.getAbsolutePath());
				return null;
			}
			File folder = new File(Driver.dbDirectory + "/pics");
			folder.mkdirs();
			String name = imageFile.getName();
			if (name.lastIndexOf('.') > 0) {
				name = name.substring(0, name.lastIndexOf('.'));
			}
			File pngFile = new File(folder, name + ".png");
			if (!ImageIO.write(image, "png", pngFile)) {
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = rgb.createGraphics();
				g.drawImage(image, 0, 0, null);
				g.dispose();
				if (!ImageIO.write(rgb, "png", pngFile)) {
					System.out.println("could not write png:" + pngFile.getAbsolutePath());
					return null;
				}
			}
			return pngFile;
		} catch (IOException e) {
			System.out.println("convert to png failed:" + e.getMessage());
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Bill filters
	// ---------------------------------------------------------------------------------------

	/** The sessions of the local bills and the current one, newest first. */
	public ArrayList<String> getSessionOptions() {
		ArrayList<String> sessions = new ArrayList<String>();
		if (Driver.currentSession != null && Driver.currentSession.length() > 0) {
			sessions.add(Driver.currentSession);
		}
		ArrayList<Bill> bills = allBills != null ? allBills : getAllBills(false);
		if (bills != null) {
			for (Bill bill : new ArrayList<Bill>(bills)) {
				String session = bill.getSession();
				if (session != null && session.trim().length() > 0 && !sessions.contains(session.trim())) {
					sessions.add(session.trim());
				}
			}
		}
		Collections.sort(sessions);
		Collections.reverse(sessions);
		return sessions;
	}

	/**
	 * The filter options: client names, categories, positions, advocates (assigned), leads and
	 * sessions, each option ending in the character of its kind (FILTER_CLIENT ...
	 * FILTER_SESSION), each kind after a plain heading that filters nothing.
	 */
	public ArrayList<String> getBillFilterOptions(Account user) {
		ArrayList<String> options = new ArrayList<String>();
		Account owner = user != null ? user : getUser("admin");
		ArrayList<Client> clients = owner == null ? new ArrayList<Client>() : getClients(owner);
		Collections.sort(clients);
		if (clients.size() > 0) {
			options.add("Clients:");
			for (Client client : clients) {
				options.add(client.getName() + FILTER_CLIENT);
			}
		}
		ArrayList<Category> cats = getCategories(owner);
		if (cats.size() > 0) {
			options.add("Categories:");
			for (Category cat : cats) {
				options.add(cat.getName() + FILTER_CATEGORY);
			}
		}
		ArrayList<String> positions = getPositionOptionsList();
		if (positions.size() > 0) {
			options.add("Positions:");
			for (String position : positions) {
				options.add(position + FILTER_POSITION);
			}
		}
		ArrayList<Account> peers = owner == null ? new ArrayList<Account>() : getPeerAccounts(owner);
		Collections.sort(peers);
		if (peers.size() > 0) {
			options.add("Assigned:");
			for (Account acct : peers) {
				options.add(acct.getFullName() + FILTER_ADVOCATE);
			}
			options.add("Lead:");
			for (Account acct : peers) {
				options.add(acct.getFullName() + FILTER_LEAD);
			}
		}
		options.add("Sessions:");
		for (String session : getSessionOptions()) {
			options.add(session + FILTER_SESSION);
		}
		return options;
	}

	/**
	 * The user's bills that match the filters: any value of a kind matches, and every kind given
	 * must match. Options without a kind character are headings and filter nothing; no filter
	 * gives no bills.
	 */
	public ArrayList<Bill> getBillsForFilter(Account user, ArrayList<String> filters) {
		ArrayList<Bill> results = new ArrayList<Bill>();
		ArrayList<String> clientNames = new ArrayList<String>();
		ArrayList<String> catNames = new ArrayList<String>();
		ArrayList<String> positions = new ArrayList<String>();
		ArrayList<String> advocates = new ArrayList<String>();
		ArrayList<String> leads = new ArrayList<String>();
		ArrayList<String> sessions = new ArrayList<String>();
		if (filters == null) {
			return results;
		}
		for (String filter : filters) {
			if (filter == null || filter.length() < 2) {
				continue;
			}
			char kind = filter.charAt(filter.length() - 1);
			String value = filter.substring(0, filter.length() - 1).trim();
			if (kind == FILTER_CLIENT) {
				clientNames.add(value);
			} else if (kind == FILTER_CATEGORY) {
				catNames.add(value);
			} else if (kind == FILTER_POSITION) {
				positions.add(value);
			} else if (kind == FILTER_ADVOCATE) {
				advocates.add(value);
			} else if (kind == FILTER_LEAD) {
				leads.add(value);
			} else if (kind == FILTER_SESSION) {
				sessions.add(value);
			}
		}
		if (clientNames.isEmpty() && catNames.isEmpty() && positions.isEmpty() && advocates.isEmpty() && leads.isEmpty()
				&& sessions.isEmpty()) {
			return results;
		}
		Account owner = user != null ? user : getUser("admin");
		if (owner == null) {
			return results;
		}
		ArrayList<Client> allClients = getClients(owner);
		ArrayList<Client> filterClients = new ArrayList<Client>();
		for (Client client : allClients) {
			if (clientNames.contains(client.getName()) || clientNames.contains(client.getAbbrev())) {
				filterClients.add(client);
			}
		}
		ArrayList<Resource> catBills = new ArrayList<Resource>();
		for (String catName : catNames) {
			Resource catResource = catalogCategoryResource(catName);
			if (catResource != null) {
				catBills.addAll(getObjectResources(catResource, "categorizes"));
			}
		}
		ArrayList<Account> peers = getPeerAccounts(owner);
		ArrayList<Account> filterAdvocates = new ArrayList<Account>();
		ArrayList<Account> filterLeads = new ArrayList<Account>();
		for (Account acct : peers) {
			if (advocates.contains(acct.getFullName())) {
				filterAdvocates.add(acct);
			}
			if (leads.contains(acct.getFullName())) {
				filterLeads.add(acct);
			}
		}
		for (Bill bill : getBillsForAccount(owner)) {
			if (!sessions.isEmpty() && !sessions.contains(bill.getSession())) {
				continue;
			}
			if (!catNames.isEmpty() && (bill.getBillResource() == null || !catBills.contains(bill.getBillResource()))) {
				continue;
			}
			if (!clientNames.isEmpty()) {
				boolean match = false;
				for (Client client : filterClients) {
					if (hasInterestedClient(bill, client)) {
						match = true;
						break;
					}
				}
				if (!match) {
					continue;
				}
			}
			if (!positions.isEmpty()) {
				boolean match = false;
				for (Client client : allClients) {
					if (positions.contains(getClientPosition(client, bill))) {
						match = true;
						break;
					}
				}
				if (!match && bill.getBillResource() != null) {
					for (Resource resource : getSubjectResources("isPositionOn", bill.getBillResource())) {
						if (positions.contains(getString(resource, "hasPosition"))) {
							match = true;
							break;
						}
					}
				}
				if (!match) {
					continue;
				}
			}
			if (!advocates.isEmpty()) {
				boolean match = false;
				for (Account acct : filterAdvocates) {
					if (isBillAssignedToAccount(bill, acct)) {
						match = true;
						break;
					}
				}
				if (!match) {
					continue;
				}
			}
			if (!leads.isEmpty()) {
				boolean match = false;
				for (Account acct : filterLeads) {
					if (isLeadOnBill(bill, acct)) {
						match = true;
						break;
					}
				}
				if (!match) {
					continue;
				}
			}
			if (!results.contains(bill)) {
				results.add(bill);
			}
		}
		System.out.println("bills for filter " + filters.size() + " filters:" + results.size());
		return results;
	}

	// ---------------------------------------------------------------------------------------
	// Saved searches and saved names (the group's)
	// ---------------------------------------------------------------------------------------

	/** The group resource: the user's, else the store's group, else the admin's. */
	private Resource catalogGroupResource(Account user) {
		if (user != null && user.getGroupResource() != null) {
			return user.getGroupResource();
		}
		ArrayList<Resource> groups = getAll("Group");
		if (!groups.isEmpty()) {
			return groups.get(0);
		}
		Account admin = getUser("admin");
		return admin == null ? null : admin.getGroupResource();
	}

	/**
	 * Stores a search described as "<type>: <value1>|<value2>|..." (type and values are kept too),
	 * not auto-run, for the user's group.
	 */
	public Resource addSavedSearch(Account user, String desc) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasSearchDescription", desc == null ? "" : desc);
		values.put("isAutoRun", "false");
		if (desc != null && desc.indexOf(':') > 0) {
			values.put("hasSearchType", desc.substring(0, desc.indexOf(':')));
			ArrayList<String> searchValues = new ArrayList<String>();
			for (String value : desc.substring(desc.indexOf(':') + 1).trim().split("[|]")) {
				if (value.length() > 0) {
					searchValues.add(value);
				}
			}
			values.put("hasSearchValue", searchValues);
		}
		Resource searchResource = createResourceAndPopulateWithMap("SavedSearch", values);
		Resource owner = catalogGroupResource(user);
		if (owner == null && user != null) {
			owner = user.getAccountResource();
		}
		addObjectPropertyToResource(owner, "hasSavedSearch", searchResource);
		return searchResource;
	}

	public void removeSavedSearch(SavedSearch search) {
		if (search != null && search.getSearchResource() != null) {
			removeResource(search.getSearchResource());
		}
	}

	/** The saved searches of the user's group, sorted by description, with their recipients. */
	public ArrayList<SavedSearch> getSavedSearches(Account user) {
		ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
		ArrayList<Resource> resources = new ArrayList<Resource>();
		Resource group = catalogGroupResource(user);
		if (group != null) {
			resources.addAll(getObjectResources(group, "hasSavedSearch"));
		}
		if (user != null && user.getAccountResource() != null) {
			for (Resource resource : getObjectResources(user.getAccountResource(), "hasSavedSearch")) {
				if (!resources.contains(resource)) {
					resources.add(resource);
				}
			}
		}
		for (Resource resource : resources) {
			SavedSearch search = new SavedSearch();
			search.setSearchResource(resource);
			String desc = getString(resource, "hasSearchDescription");
			search.setDesc(desc);
			String type = getString(resource, "hasSearchType");
			if (type.length() == 0 && desc.indexOf(':') > 0) {
				type = desc.substring(0, desc.indexOf(':'));
			}
			search.setType(type);
			search.setValues(getPropertyStringValues(resource, "hasSearchValue"));
			search.setAutoRun(getBoolean(resource, "isAutoRun"));
			search.setRecipients(getRecipientAccountsForSavedSearch(search));
			searches.add(search);
		}
		Collections.sort(searches);
		return searches;
	}

	public boolean isRecipientForSavedSearch(Account acct, SavedSearch search) {
		if (acct == null || acct.getAccountResource() == null || search == null || search.getSearchResource() == null) {
			return false;
		}
		return hasStatement(search.getSearchResource(), "autoRunsFor", acct.getAccountResource());
	}

	/** The accounts the saved search auto-runs for, sorted. */
	public ArrayList<Account> getRecipientAccountsForSavedSearch(SavedSearch search) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		if (search == null || search.getSearchResource() == null) {
			return accounts;
		}
		for (Resource accountResource : getObjectResources(search.getSearchResource(), "autoRunsFor")) {
			Account acct = getAccount(accountResource);
			if (acct != null && !accounts.contains(acct)) {
				accounts.add(acct);
			}
		}
		Collections.sort(accounts);
		return accounts;
	}

	public void removeAccountFromSavedSearch(Account acct, SavedSearch search) {
		if (acct == null || search == null || search.getSearchResource() == null) {
			return;
		}
		removeObjectPropertyFromResource(search.getSearchResource(), "autoRunsFor", acct.getAccountResource());
	}

	/** Saves a player name for the group (once). */
	public void addSavedName(String name) {
		Resource group = catalogGroupResource(null);
		if (group == null || name == null || name.trim().length() == 0) {
			return;
		}
		if (!getPropertyStringValues(group, "hasSavedName").contains(name.trim())) {
			addPropertyToResource(group, "hasSavedName", name.trim());
		}
	}

	public void removeSavedName(String name) {
		Resource group = catalogGroupResource(null);
		if (group == null || name == null) {
			return;
		}
		removePropertyFromResource(group, "hasSavedName", name);
		removePropertyFromResource(group, "hasSavedName", name.trim());
	}

	/** The group's saved player names, sorted (a new list the caller may change). */
	public ArrayList<String> getSavedNames() {
		ArrayList<String> names = new ArrayList<String>();
		Resource group = catalogGroupResource(null);
		if (group == null) {
			return names;
		}
		for (String name : getPropertyStringValues(group, "hasSavedName")) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		Collections.sort(names);
		return names;
	}

	// ---------------------------------------------------------------------------------------
	// Helpers of this part
	// ---------------------------------------------------------------------------------------

	/** The bill's resource; a bill without one is looked up in the local copy. */
	private Resource catalogBillResource(Bill bill) {
		if (bill == null) {
			return null;
		}
		if (bill.getBillResource() != null) {
			return bill.getBillResource();
		}
		if (bill.getBillNum() == null || bill.getBillNum().length() == 0) {
			return null;
		}
		String state = bill.getState() == null || bill.getState().length() == 0 ? Driver.currentState : bill.getState();
		String session = bill.getSession() == null || bill.getSession().length() == 0 ? Driver.currentSession : bill.getSession();
		Bill stored = getBill(state, bill.getBillNum(), session);
		return stored == null ? null : stored.getBillResource();
	}

	/** The cached local bills by resource. */
	private HashMap<Resource, Bill> catalogBillIndex() {
		HashMap<Resource, Bill> index = new HashMap<Resource, Bill>();
		if (allBills != null) {
			for (Bill bill : new ArrayList<Bill>(allBills)) {
				if (bill != null && bill.getBillResource() != null) {
					index.put(bill.getBillResource(), bill);
				}
			}
		}
		return index;
	}

	/** The bill of the resource, from the index or else built from the store (and indexed). */
	private Bill catalogBill(HashMap<Resource, Bill> index, Resource billResource) {
		if (billResource == null) {
			return null;
		}
		if (index.containsKey(billResource)) {
			return index.get(billResource);
		}
		Bill bill = getBill(billResource);
		index.put(billResource, bill);
		return bill;
	}

	/** Subject to text of every statement of the property (first value of each subject). */
	private HashMap<Resource, String> catalogTextMap(String property) {
		HashMap<Resource, String> map = new HashMap<Resource, String>();
		for (Statement st : getStatements(null, getSesameProperty(property), null)) {
			if (!map.containsKey(st.getSubject())) {
				map.put(st.getSubject(), st.getObject().stringValue());
			}
		}
		return map;
	}


	// ---------------------------------------------------------------------------------------
	// Alerts
	//
	// An alert is a resource of type "Alert" for one bill and one event (one of
	// Alert.getAlertOptions()):
	//   "hasAlertEvent"     the event text ("Any Change", "New Hearing", ...)
	//   "isAlertForBill"    the bill resource; the bill and the owning group link back to the
	//                       alert with "hasAlert" (as with "hasTask")
	//   "isOn", "shouldEmail", "shouldText"   "true"/"false", set by the callers
	//   "alerts"            each recipient: an Account resource or a Client resource (removing the
	//                       whole property empties both lists, as ui/Alerts does)
	//   "hasAlertedItem"    each change line already sent (or seen) for this alert, so that no
	//                       change goes out twice, across runs and restarts
	//   "hasLastAlertCheck" Date text of the last check; an alert without it has no baseline
	//                       yet, and its first check records the bill's current lines unsent
	// A saved search's auto-run recipients are "autoRunsFor" links from the search resource.
	// ---------------------------------------------------------------------------------------

	/**
	 * The alert of the bill for the event, created (off, no recipients) when the bill has none
	 * yet. The new alert is linked to the bill and to the user's group. Null without a bill.
	 */
	public Alert getAlert(Account user, Bill bill, String event) {
		if (bill == null || bill.getBillResource() == null || event == null) {
			return null;
		}
		Resource alertResource = findAlertResource(bill.getBillResource(), event);
		if (alertResource == null) {
			alertResource = createAlertResource(workGroupOf(user), bill.getBillResource(), event);
		}
		return makeAlert(alertResource, bill);
	}

	/** The alert stored under the resource, read again from the store, with its bill. */
	public Alert getAlert(Resource alertResource) {
		if (alertResource == null) {
			return null;
		}
		Resource billResource = getAlertBillResource(alertResource);
		Bill bill = null;
		if (billResource != null) {
			try {
				bill = getBill(billResource);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return makeAlert(alertResource, bill);
	}

	/** Whether the bill has an alert for the event (on or off). */
	public boolean hasAlert(Bill bill, String event) {
		if (bill == null || bill.getBillResource() == null) {
			return false;
		}
		return findAlertResource(bill.getBillResource(), event) != null;
	}

	/** Every alert of the bill, on or off, with its recipients. */
	public ArrayList<Alert> getAlertsForBill(Bill bill) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		if (bill == null || bill.getBillResource() == null) {
			return alerts;
		}
		for (Resource alertResource : getAlertResourcesForBill(bill.getBillResource())) {
			alerts.add(makeAlert(alertResource, bill));
		}
		return alerts;
	}

	/** Gives a newly added bill one alert (off, no recipients) for each alert option. */
	public void addAlertOptions(Bill bill) {
		if (bill == null || bill.getBillResource() == null) {
			return;
		}
		Resource group = workGroupOf(null);
		for (String event : Alert.getAlertOptions()) {
			if (findAlertResource(bill.getBillResource(), event) == null) {
				createAlertResource(group, bill.getBillResource(), event);
			}
		}
		System.out.println("added alert options for " + bill.getBillNum());
	}

	public void addRecipientAccountToAlert(Account account, Alert alert) {
		if (account == null || account.getAccountResource() == null || alert == null || alert.getAlertResource() == null) {
			return;
		}
		ensureAlertBaseline(alert);
		if (!hasStatement(alert.getAlertResource(), "alerts", account.getAccountResource())) {
			addObjectPropertyToResource(alert.getAlertResource(), "alerts", account.getAccountResource());
		}
	}

	/** Adds the account to the accounts a saved search runs for automatically ("autoRunsFor"). */
	public void addRecipientAccountToAlert(Account account, SavedSearch search) {
		if (account == null || account.getAccountResource() == null || search == null || search.getSearchResource() == null) {
			return;
		}
		if (!hasStatement(search.getSearchResource(), "autoRunsFor", account.getAccountResource())) {
			addObjectPropertyToResource(search.getSearchResource(), "autoRunsFor", account.getAccountResource());
		}
	}

	public void removeAccountFromAlert(Account account, Alert alert) {
		if (account == null || alert == null || alert.getAlertResource() == null) {
			return;
		}
		removeObjectPropertyFromResource(alert.getAlertResource(), "alerts", account.getAccountResource());
	}

	/** The accounts the stored alert goes to (read from the store, not from the object). */
	public ArrayList<Account> getRecipientAccountsForAlert(Alert alert) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		if (alert == null || alert.getAlertResource() == null) {
			return accounts;
		}
		for (Resource recipient : getObjectResources(alert.getAlertResource(), "alerts")) {
			if (isAccountResource(recipient)) {
				Account account = getAccount(recipient);
				if (account != null && !accounts.contains(account)) {
					accounts.add(account);
				}
			}
		}
		return accounts;
	}

	public boolean isRecipientForAlert(Account account, Alert alert) {
		if (account == null || account.getAccountResource() == null || alert == null || alert.getAlertResource() == null) {
			return false;
		}
		return hasStatement(alert.getAlertResource(), "alerts", account.getAccountResource());
	}

	public boolean isRecipientForAlert(Client client, Alert alert) {
		if (client == null || client.getClientResource() == null || alert == null || alert.getAlertResource() == null) {
			return false;
		}
		return hasStatement(alert.getAlertResource(), "alerts", client.getClientResource());
	}

	public void addClientAccountToAlert(Client client, Alert alert) {
		if (client == null || client.getClientResource() == null || alert == null || alert.getAlertResource() == null) {
			return;
		}
		ensureAlertBaseline(alert);
		if (!hasStatement(alert.getAlertResource(), "alerts", client.getClientResource())) {
			addObjectPropertyToResource(alert.getAlertResource(), "alerts", client.getClientResource());
		}
	}

	public void removeClientFromAlert(Client client, Alert alert) {
		if (client == null || alert == null || alert.getAlertResource() == null) {
			return;
		}
		removeObjectPropertyFromResource(alert.getAlertResource(), "alerts", client.getClientResource());
	}

	/** The clients the stored alert goes to. */
	public ArrayList<Client> getClientRecipientsForAlert(Resource alertResource) {
		ArrayList<Client> clients = new ArrayList<Client>();
		if (alertResource == null) {
			return clients;
		}
		for (Resource recipient : getObjectResources(alertResource, "alerts")) {
			if (!isAccountResource(recipient)) {
				Client client = getClient(recipient);
				if (client != null && !clients.contains(client)) {
					clients.add(client);
				}
			}
		}
		return clients;
	}

	/**
	 * For a bill made a priority (or given a lead on a priority bill): switches on the bill's
	 * "Any Change" alert with email and makes every lead on the bill a recipient.
	 */
	public void updateBillAlertToReflectPriority(Bill bill) {
		if (bill == null || bill.getBillResource() == null) {
			return;
		}
		ArrayList<Account> leads = getLeadAccountsOnBill(bill);
		if (leads == null || leads.size() == 0) {
			System.out.println("no leads on " + bill.getBillNum() + ", no priority alert");
			return;
		}
		Alert alert = getAlert(leads.get(0), bill, Alert.ANY_CHANGE);
		if (alert == null) {
			return;
		}
		setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
		setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
		for (Account lead : leads) {
			addRecipientAccountToAlert(lead, alert);
			System.out.println("priority alert on " + bill.getBillNum() + " for " + lead.getFullName());
		}
	}

	/**
	 * Sends, for every alert that is on, the changes of its bill that it has not sent yet: the
	 * lines of the bill's current data for the alert's event (docket items, hearings, documents,
	 * sponsors, crossfile, title/number) that are not among the alert's "hasAlertedItem" lines.
	 * They go out through Alert.executeAlert (or into the summary in summary mode) and are then
	 * recorded, so nothing is sent twice. Alerts that are off lose their baseline, so switching
	 * one on later does not send the changes made while it was off.
	 */
	public void sendMissedAlerts() {
		System.out.println("checking for missed alerts @ " + new Date());
		LinkedHashMap<Resource, ArrayList<Resource>> alertsByBill = new LinkedHashMap<Resource, ArrayList<Resource>>();
		for (Resource alertResource : getAll("Alert")) {
			if (!getBoolean(alertResource, "isOn")) {
				if (getValue(alertResource, "hasLastAlertCheck") != null) {
					removePropertyFromResource(alertResource, "hasLastAlertCheck");
				}
				continue;
			}
			Resource billResource = getAlertBillResource(alertResource);
			if (billResource == null) {
				continue;
			}
			ArrayList<Resource> list = alertsByBill.get(billResource);
			if (list == null) {
				list = new ArrayList<Resource>();
				alertsByBill.put(billResource, list);
			}
			list.add(alertResource);
		}
		int sent = 0;
		for (Resource billResource : alertsByBill.keySet()) {
			Bill bill = null;
			try {
				bill = getBill(billResource);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bill == null) {
				System.out.println("no bill for alerts on " + getResourceName(billResource));
				continue;
			}
			for (Resource alertResource : alertsByBill.get(billResource)) {
				try {
					if (sendAlertChanges(makeAlert(alertResource, bill))) {
						sent++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("missed alerts sent:" + sent + " (" + alertsByBill.size() + " bills with alerts on)");
	}

	/** The full names of the accounts, as one list text. */
	public String makeAccountListIntoString(ArrayList<Account> accounts) {
		ArrayList<String> names = new ArrayList<String>();
		if (accounts != null) {
			for (Account account : accounts) {
				if (account != null) {
					names.add(account.getFullName());
				}
			}
		}
		return makeListIntoString(names);
	}

	// ---- alert helpers ------------------------------------------------------------------------

	/**
	 * Sends the unsent change lines of one alert that is on and records them. An alert without a
	 * baseline only records the bill's current lines. Returns true when something was sent.
	 */
	boolean sendAlertChanges(Alert alert) {
		Resource alertResource = alert.getAlertResource();
		Bill bill = alert.getBill();
		if (bill == null || !alert.isOn()) {
			return false;
		}
		ArrayList<String> items = getAlertItems(bill, alert.getEvent());
		if (getValue(alertResource, "hasLastAlertCheck") == null) {
			System.out.println("first check of " + alert + ": recording " + items.size() + " lines");
			recordAlertItems(alertResource, items);
			return false;
		}
		ArrayList<String> done = getPropertyStringValues(alertResource, "hasAlertedItem");
		ArrayList<String> changes = new ArrayList<String>();
		for (String item : items) {
			if (!done.contains(item) && !changes.contains(item)) {
				changes.add(item);
			}
		}
		if (changes.size() == 0) {
			setDataPropertyValue(alertResource, "hasLastAlertCheck", new Date().toString());
			return false;
		}
		boolean sent = false;
		if (alert.getAdvocateRecipients().size() > 0 || alert.getClientRecipients().size() > 0) {
			System.out.println("missed alert for " + bill.getBillNum() + " " + alert.getEvent() + ": " + changes);
			alert.executeAlert(changes);
			sent = true;
		}
		recordAlertItems(alertResource, changes);
		return sent;
	}

	/** Records the baseline of an alert that has none, from its bill's current data. */
	void ensureAlertBaseline(Alert alert) {
		Resource alertResource = alert.getAlertResource();
		if (getValue(alertResource, "hasLastAlertCheck") != null) {
			return;
		}
		Bill bill = alert.getBill();
		if (bill == null) {
			Resource billResource = getAlertBillResource(alertResource);
			if (billResource != null) {
				try {
					bill = getBill(billResource);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (bill != null) {
			recordAlertItems(alertResource, getAlertItems(bill, alert.getEvent()));
		}
	}

	/** Adds the lines as "hasAlertedItem" values and stamps "hasLastAlertCheck", in one go. */
	void recordAlertItems(Resource alertResource, ArrayList<String> items) {
		ArrayList<String> done = getPropertyStringValues(alertResource, "hasAlertedItem");
		RepositoryConnection con = getLocalConnection();
		try {
			con.begin();
			for (String item : items) {
				if (!done.contains(item)) {
					con.add(alertResource, getSesameProperty("hasAlertedItem"), literal(item));
					done.add(item);
				}
			}
			con.remove(alertResource, getSesameProperty("hasLastAlertCheck"), null);
			con.add(alertResource, getSesameProperty("hasLastAlertCheck"), literal(new Date().toString()));
			con.commit();
		} catch (RepositoryException e) {
			e.printStackTrace();
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * The change lines of the bill's current data that the event watches. "Any Change" watches
	 * all of them.
	 */
	ArrayList<String> getAlertItems(Bill bill, String event) {
		ArrayList<String> items = new ArrayList<String>();
		boolean any = Alert.ANY_CHANGE.equals(event);
		if ((any || Alert.NEW_DOCKET.equals(event)) && bill.getActions() != null) {
			for (BillAction action : bill.getActions()) {
				try {
					String text = action.getCalendarDate() == null ? action.getDescription() : action.getDescWithDate();
					addAlertItem(items, Alert.NEW_DOCKET + ": " + text);
				} catch (Exception e) {
					System.out.println("can't read action for alert:" + e.getMessage());
				}
			}
		}
		if ((any || Alert.NEW_HEARING.equals(event)) && bill.getHearings() != null) {
			for (BillHearing hearing : bill.getHearings()) {
				try {
					addAlertItem(items, Alert.NEW_HEARING + ": " + hearing.toReportString());
				} catch (Exception e) {
					System.out.println("can't read hearing for alert:" + e.getMessage());
				}
			}
		}
		if (bill.getDocs() != null) {
			if (any || Alert.NEW_REPORT.equals(event)) {
				for (BillDocument doc : bill.getDocs()) {
					addAlertItem(items, Alert.NEW_REPORT + ": " + getAlertDocText(doc));
				}
			}
			if (Alert.NEW_AMENDMENT.equals(event)) {
				for (BillDocument doc : bill.getAmendments()) {
					addAlertItem(items, Alert.NEW_AMENDMENT + ": " + getAlertDocText(doc));
				}
			}
			if (Alert.NEW_FPN.equals(event) && bill.getFiscalNote() != null) {
				addAlertItem(items, Alert.NEW_FPN + ": " + getAlertDocText(bill.getFiscalNote()));
			}
		}
		if ((any || Alert.NEW_SPONSOR.equals(event)) && bill.getSponsors() != null) {
			for (Sponsor sponsor : bill.getSponsors()) {
				if (sponsor != null && sponsor.getName() != null) {
					addAlertItem(items, Alert.NEW_SPONSOR + ": " + sponsor.getName());
				}
			}
		}
		if (any || Alert.NEW_CROSSFILE.equals(event)) {
			String cfNum = bill.getCrossfiledBillNum();
			if (cfNum != null && cfNum.length() > 1) {
				addAlertItem(items, Alert.NEW_CROSSFILE + ": " + cfNum);
			}
		}
		if (any || Alert.LSR_CHANGE.equals(event)) {
			if (bill.getBillNum() != null && bill.getBillNum().length() > 0) {
				addAlertItem(items, "Bill Number: " + bill.getBillNum());
			}
			if (bill.getTitle() != null && bill.getTitle().length() > 0) {
				addAlertItem(items, "Title: " + bill.getTitle());
			}
		}
		return items;
	}

	private void addAlertItem(ArrayList<String> items, String item) {
		if (!items.contains(item)) {
			items.add(item);
		}
	}

	private String getAlertDocText(BillDocument doc) {
		String text = doc.getName() == null ? "" : doc.getName();
		if (doc.getUrl() != null && doc.getUrl().length() > 0) {
			text += " " + doc.getUrl();
		}
		return text;
	}

	/** Builds the Alert of the stored resource; the bill may be null. */
	Alert makeAlert(Resource alertResource, Bill bill) {
		Alert alert = new Alert();
		alert.setAlertResource(alertResource);
		if (bill != null && bill.getBillResource() != null) {
			alert.setBillResource(bill.getBillResource());
		} else {
			alert.setBillResource(getAlertBillResource(alertResource));
		}
		alert.setBill(bill);
		alert.setEvent(getString(alertResource, "hasAlertEvent"));
		alert.setOn(getBoolean(alertResource, "isOn"));
		alert.setEmail(getBoolean(alertResource, "shouldEmail"));
		alert.setPhone(getBoolean(alertResource, "shouldText"));
		ArrayList<Account> accounts = new ArrayList<Account>();
		ArrayList<Client> clients = new ArrayList<Client>();
		for (Resource recipient : getObjectResources(alertResource, "alerts")) {
			if (isAccountResource(recipient)) {
				Account account = getAccount(recipient);
				if (account != null && !accounts.contains(account)) {
					accounts.add(account);
				}
			} else {
				Client client = getClient(recipient);
				if (client != null && !clients.contains(client)) {
					clients.add(client);
				}
			}
		}
		alert.setAdvocateRecipients(accounts);
		alert.setClientRecipients(clients);
		return alert;
	}

	Resource createAlertResource(Resource groupResource, Resource billResource, String event) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("hasAlertEvent", event);
		values.put("isOn", "false");
		values.put("shouldEmail", "false");
		values.put("shouldText", "false");
		values.put("hasCreationDate", new Date().toString());
		Resource alertResource = createResourceAndPopulateWithMap("Alert", values);
		addObjectPropertyToResource(alertResource, "isAlertForBill", billResource);
		addObjectPropertyToResource(billResource, "hasAlert", alertResource);
		if (groupResource != null) {
			addObjectPropertyToResource(groupResource, "hasAlert", alertResource);
		}
		System.out.println("created " + event + " alert for " + getResourceName(billResource));
		return alertResource;
	}

	/** The alerts of the bill, found through either link. */
	ArrayList<Resource> getAlertResourcesForBill(Resource billResource) {
		ArrayList<Resource> list = new ArrayList<Resource>();
		for (Resource alertResource : getSubjectResources("isAlertForBill", billResource)) {
			if (!list.contains(alertResource)) {
				list.add(alertResource);
			}
		}
		for (Resource alertResource : getObjectResources(billResource, "hasAlert")) {
			if (!list.contains(alertResource) && isOfType(alertResource, "Alert")) {
				list.add(alertResource);
			}
		}
		return list;
	}

	Resource findAlertResource(Resource billResource, String event) {
		if (billResource == null || event == null) {
			return null;
		}
		for (Resource alertResource : getAlertResourcesForBill(billResource)) {
			if (event.equals(getString(alertResource, "hasAlertEvent"))) {
				return alertResource;
			}
		}
		return null;
	}

	Resource getAlertBillResource(Resource alertResource) {
		Resource billResource = getObjectResource(alertResource, "isAlertForBill");
		if (billResource == null) {
			for (Resource subject : getSubjectResources("hasAlert", alertResource)) {
				if (!isOfType(subject, "Group")) {
					return subject;
				}
			}
		}
		return billResource;
	}

	/** Accounts are typed "Account" and belong to the group ("isMemberOf"); clients are not. */
	private boolean isAccountResource(Resource resource) {
		return isOfType(resource, "Account") || hasStatement(resource, "isMemberOf", null);
	}



	// ---------------------------------------------------------------------------------------
	// Work: tasks, legislator tasks, vote intentions, scorecard, research points,
	// witnesses, tracked/ignored meetings, statutory/study committee hearings, hospitals, imports.
	//
	// Vocabulary (as the callers write it):
	//   "Task": hasTaskDescription, hasTaskPriority, hasTaskDueDate / hasTaskCompletionDate (Date
	//     text or "None"), isTaskCompleted, hasTaskNote (encrypted), hasTaskAssignment (Account
	//     links; the creating map also leaves a "None" text, which is not a person),
	//     isTaskForPoint (ResearchPoint). Group, bill and (grouping by client) client link to
	//     it with "hasTask".
	//   "LegislatorTask": shouldEngage, isCompleted, hasLegTaskNote (encrypted),
	//     hasVoteIntention, hasLegislator, hasMeetingAssignment (Account links). Group, bill and
	//     client link to it with "hasLegislatorTask".
	//   "LegislatorIntention" (made here on first use): hasIntendedVote, hasIntentionNote
	//     (encrypted), hasActualVote, hasLegislator, isIntentionForBill, isIntentionForVote
	//     (the roll call resource), hasIntentionMotion (the motion text, for votes without a
	//     resource); the group links to it with "hasLegislatorIntention".
	//   Intended vote options: "hasIntendedVoteOption" texts on the group.
	//   "ScorecardItem": hasScorecardWeight, hasScorecardPosition, scores (the vote); the group
	//     links with "hasScorecardItem".
	//   "ResearchPoint": hasPointText / hasPointSource / hasPointReaction (encrypted),
	//     hasPointQuality, hasPointPosition, hasPointTag (several), needsFollowup; group and bill
	//     link with "hasResearchPoint".
	//   "BillActor": hasActorName, hasActorPosition, hasActorNote, hasActorContactNote,
	//     isRepresentingUs; the bill links with "hasBillActor".
	//   Meetings: the group's "interestedInMeeting" / "ignoresMeeting" links; a meeting's
	//     "hasInterestedAdvocate" (Account) and "hasInterestedClient" (Client) links.
	//   Statutory/study committees: "tracksComm" texts (committee names) on clients and accounts.
	//   "Hospital": hasHospitalName, hasHospitalAddress, hasLegislativeDistrict (several),
	//     hasCongressionalDistrict (several).
	// ---------------------------------------------------------------------------------------

	// ----- shared helpers of this part -----

	/** The group resource of the account (or the firm's group when the account has none). */
	private Resource workGroupOf(Account user) {
		Resource group = null;
		if (user != null) {
			group = user.getGroupResource();
			if (group == null && user.getAccountResource() != null) {
				group = getObjectResource(user.getAccountResource(), "isMemberOf");
			}
		}
		if (group == null) {
			group = getTheGroup();
		}
		return group;
	}

	private boolean workIsBillResource(Resource resource) {
		if (resource == null) {
			return false;
		}
		String name = getResourceName(resource);
		return isOfType(resource, "Legislation") || (name != null && name.startsWith("Legislation"));
	}

	/** The bill that links to the item through the property (e.g. "hasTask"), or null. */
	private Resource workBillLinkingTo(String property, Resource item) {
		for (Resource subject : getSubjectResources(property, item)) {
			if (workIsBillResource(subject)) {
				return subject;
			}
		}
		return null;
	}

	/** The accounts linked from the resource through the property (texts such as "None" are skipped). */
	private ArrayList<Account> workAccountsOf(Resource resource, String property) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		for (Resource accountResource : getObjectResources(resource, property)) {
			Account account = getAccount(accountResource);
			if (account != null && !accounts.contains(account)) {
				accounts.add(account);
			}
		}
		return accounts;
	}

	/** The objects of the first resource's property that the second resource also links to. */
	private ArrayList<Resource> workLinkedFromBoth(Resource first, Resource second, String property) {
		ArrayList<Resource> list = new ArrayList<Resource>();
		if (first == null) {
			return list;
		}
		for (Resource item : getObjectResources(first, property)) {
			if (second == null || hasStatement(second, property, item)) {
				if (!list.contains(item)) {
					list.add(item);
				}
			}
		}
		return list;
	}

	// ----- tasks -----

	private Task workBuildTask(Resource taskResource) {
		Task task = new Task();
		task.setTaskResource(taskResource);
		task.setDescription(getString(taskResource, "hasTaskDescription"));
		task.setPriority(getString(taskResource, "hasTaskPriority"));
		task.setDueDate(getDate(taskResource, "hasTaskDueDate"));
		task.setCompletionDate(getDate(taskResource, "hasTaskCompletionDate"));
		task.setCompleted(getBoolean(taskResource, "isTaskCompleted"));
		task.setNote(getString(taskResource, "hasTaskNote"));
		task.setAssignedPeople(workAccountsOf(taskResource, "hasTaskAssignment"));
		task.setBillResource(workBillLinkingTo("hasTask", taskResource));
		return task;
	}

	/** Every task of the user's group, on any bill. */
	public ArrayList<Task> getTasks(Account user) {
		ArrayList<Task> tasks = new ArrayList<Task>();
		Resource group = workGroupOf(user);
		if (group == null) {
			return tasks;
		}
		for (Resource taskResource : getObjectResources(group, "hasTask")) {
			tasks.add(workBuildTask(taskResource));
		}
		return tasks;
	}

	/** The tasks of the user's group on the bill. */
	public ArrayList<Task> getTasks(Account user, Bill bill) {
		ArrayList<Task> tasks = new ArrayList<Task>();
		if (bill == null || bill.getBillResource() == null) {
			return tasks;
		}
		for (Resource taskResource : workLinkedFromBoth(bill.getBillResource(), workGroupOf(user), "hasTask")) {
			tasks.add(workBuildTask(taskResource));
		}
		return tasks;
	}

	/** The tasks of the user's group on the bill that belong to one of the clients. */
	public ArrayList<Task> getTasks(Account user, Bill bill, Client[] clients) {
		ArrayList<Task> tasks = new ArrayList<Task>();
		if (clients == null) {
			return getTasks(user, bill);
		}
		for (Task task : getTasks(user, bill)) {
			for (Client client : clients) {
				if (client != null && client.getClientResource() != null && hasStatement(client.getClientResource(), "hasTask", task.getTaskResource())) {
					tasks.add(task);
					break;
				}
			}
		}
		return tasks;
	}

	/** The client the task was made for (grouping tasks by client), or null. */
	public Client getClientForTask(Task task) {
		if (task == null || task.getTaskResource() == null) {
			return null;
		}
		for (Resource subject : getSubjectResources("hasTask", task.getTaskResource())) {
			if (isOfType(subject, "Client")) {
				return getClient(subject);
			}
		}
		for (Resource subject : getSubjectResources("hasTask", task.getTaskResource())) {
			if (!workIsBillResource(subject) && !isOfType(subject, "Group") && !isOfType(subject, "Account")) {
				return getClient(subject);
			}
		}
		return null;
	}

	/** Removes the follow-up task(s) made for the research point. */
	public void removeTaskForPoint(ResearchPoint point) {
		if (point == null || point.getPointResource() == null) {
			return;
		}
		for (Resource taskResource : getSubjectResources("isTaskForPoint", point.getPointResource())) {
			System.out.println("removing follow-up task " + getResourceName(taskResource));
			removeResource(taskResource);
		}
	}

	// ----- legislator tasks (meetings with legislators about a bill) -----

	private LegislatorTask workBuildLegislatorTask(Resource legTaskResource) {
		LegislatorTask legTask = new LegislatorTask();
		legTask.setLegTaskResource(legTaskResource);
		legTask.setShouldEngage(getBoolean(legTaskResource, "shouldEngage"));
		legTask.setCompleted(getBoolean(legTaskResource, "isCompleted"));
		legTask.setNote(getString(legTaskResource, "hasLegTaskNote"));
		legTask.setVoteIntention(getString(legTaskResource, "hasVoteIntention"));
		legTask.setLegResource(getObjectResource(legTaskResource, "hasLegislator"));
		legTask.setBillResource(workBillLinkingTo("hasLegislatorTask", legTaskResource));
		legTask.setAssignedPeople(workAccountsOf(legTaskResource, "hasMeetingAssignment"));
		return legTask;
	}

	/** Every legislator task of the user's group. */
	public ArrayList<LegislatorTask> getLegislatorTasks(Account user) {
		ArrayList<LegislatorTask> legTasks = new ArrayList<LegislatorTask>();
		Resource group = workGroupOf(user);
		if (group == null) {
			return legTasks;
		}
		for (Resource legTaskResource : getObjectResources(group, "hasLegislatorTask")) {
			legTasks.add(workBuildLegislatorTask(legTaskResource));
		}
		return legTasks;
	}

	/** The legislator tasks of the user's group on the bill. */
	public ArrayList<LegislatorTask> getLegislatorTasksForBill(Account user, Bill bill) {
		ArrayList<LegislatorTask> legTasks = new ArrayList<LegislatorTask>();
		if (bill == null || bill.getBillResource() == null) {
			return legTasks;
		}
		for (Resource legTaskResource : workLinkedFromBoth(bill.getBillResource(), workGroupOf(user), "hasLegislatorTask")) {
			legTasks.add(workBuildLegislatorTask(legTaskResource));
		}
		return legTasks;
	}

	/** The legislator tasks of the user's group on the bill, by legislator. */
	public HashMap<Legislator, LegislatorTask> getLegislatorTasksMapForBill(Account user, Bill bill) {
		return workLegTasksByLegislator(getLegislatorTasksForBill(user, bill), null);
	}

	/** The same, limited to the tasks made for the client. */
	public HashMap<Legislator, LegislatorTask> getLegislatorTasksMapForBill(Account user, Bill bill, Client client) {
		Resource clientResource = client == null ? null : client.getClientResource();
		if (clientResource == null) {
			return getLegislatorTasksMapForBill(user, bill);
		}
		return workLegTasksByLegislator(getLegislatorTasksForBill(user, bill), clientResource);
	}

	private HashMap<Legislator, LegislatorTask> workLegTasksByLegislator(ArrayList<LegislatorTask> legTasks, Resource clientResource) {
		HashMap<Legislator, LegislatorTask> map = new HashMap<Legislator, LegislatorTask>();
		for (LegislatorTask legTask : legTasks) {
			if (clientResource != null && !hasStatement(clientResource, "hasLegislatorTask", legTask.getLegTaskResource())) {
				continue;
			}
			if (legTask.getLegResource() == null) {
				continue;
			}
			Legislator leg = getLegislator(legTask.getLegResource());
			if (leg == null) {
				continue;
			}
			// one task per legislator; an engaged one wins over a stale one
			LegislatorTask known = map.get(leg);
			if (known == null || (!known.isShouldEngage() && legTask.isShouldEngage())) {
				map.put(leg, legTask);
			}
		}
		return map;
	}

	/** For each legislator the group engages, the bills (resources) of those meetings. */
	public HashMap<Legislator, ArrayList<Resource>> getLegislatorBillMeetings(Account user) {
		HashMap<Legislator, ArrayList<Resource>> map = new HashMap<Legislator, ArrayList<Resource>>();
		HashMap<Resource, Legislator> legs = new HashMap<Resource, Legislator>();
		for (LegislatorTask legTask : getLegislatorTasks(user)) {
			if (!legTask.isShouldEngage() || legTask.getLegResource() == null || legTask.getBillResource() == null) {
				continue;
			}
			Legislator leg = legs.get(legTask.getLegResource());
			if (leg == null) {
				leg = getLegislator(legTask.getLegResource());
				if (leg == null) {
					continue;
				}
				legs.put(legTask.getLegResource(), leg);
			}
			ArrayList<Resource> bills = map.get(leg);
			if (bills == null) {
				bills = new ArrayList<Resource>();
				map.put(leg, bills);
			}
			if (!bills.contains(legTask.getBillResource())) {
				bills.add(legTask.getBillResource());
			}
		}
		return map;
	}

	// ----- vote intentions -----

	/**
	 * The group's intention record for the legislator on the vote of the bill, made (blank) when
	 * there is none yet, so the vote count can write into it.
	 */
	public LegislatorIntention getLegislatorIntentionForBill(Account user, Bill bill, VoteSummary vote, Legislator leg) {
		if (leg == null || leg.getLegResource() == null || vote == null) {
			return null;
		}
		Resource group = workGroupOf(user);
		Resource billResource = bill != null && bill.getBillResource() != null ? bill.getBillResource() : vote.getBillResource();
		Resource voteResource = vote.getVoteResource();
		String motion = vote.getMotion() == null ? "" : vote.getMotion();
		Resource found = null;
		for (Resource candidate : getSubjectResources("hasLegislator", leg.getLegResource())) {
			if (!isOfType(candidate, "LegislatorIntention")) {
				continue;
			}
			if (group != null && !hasStatement(group, "hasLegislatorIntention", candidate)) {
				continue;
			}
			if (voteResource != null) {
				if (hasStatement(candidate, "isIntentionForVote", voteResource)) {
					found = candidate;
					break;
				}
			} else if (billResource != null && hasStatement(candidate, "isIntentionForBill", billResource)
					&& getString(candidate, "hasIntentionMotion").equals(motion)) {
				found = candidate;
				break;
			}
		}
		if (found == null) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("hasIntendedVote", "");
			values.put("hasIntentionNote", "");
			values.put("hasIntentionMotion", motion);
			values.put("hasLegislator", leg.getLegResource());
			if (billResource != null) {
				values.put("isIntentionForBill", billResource);
			}
			if (voteResource != null) {
				values.put("isIntentionForVote", voteResource);
			}
			found = createResourceAndPopulateWithMap("LegislatorIntention", values);
			if (group != null) {
				addObjectPropertyToResource(group, "hasLegislatorIntention", found);
			}
		}
		LegislatorIntention intention = new LegislatorIntention();
		intention.setLegIntentionResource(found);
		intention.setLegResoure(leg.getLegResource());
		intention.setBillResource(getObjectResource(found, "isIntentionForBill"));
		intention.setVoteResoure(getObjectResource(found, "isIntentionForVote"));
		intention.setIntention(getString(found, "hasIntendedVote"));
		intention.setNote(getString(found, "hasIntentionNote"));
		String actual = getString(found, "hasActualVote");
		intention.setActual(actual.length() == 0 ? null : actual);
		return intention;
	}

	/**
	 * The choices for a legislator's intended vote (also the players' positions): the group's
	 * stored "hasIntendedVoteOption" texts; the first call stores the usual ones.
	 */
	public ArrayList<String> getIntendedVoteOptions() {
		Resource group = getTheGroup();
		ArrayList<String> options = new ArrayList<String>();
		if (group != null) {
			options = getPropertyStringValues(group, "hasIntendedVoteOption");
		}
		if (options.isEmpty()) {
			String[] defaults = { " ", "Yea", "Leaning Yea", "Undecided", "Leaning Nay", "Nay", "TBD" };
			for (String option : defaults) {
				options.add(option);
				if (group != null) {
					addPropertyToResource(group, "hasIntendedVoteOption", option);
				}
			}
		}
		String[] order = { " ", "Yea", "Leaning Yea", "Undecided", "Leaning Nay", "Nay", "TBD" };
		ArrayList<String> sorted = new ArrayList<String>();
		for (String option : order) {
			if (options.contains(option)) {
				sorted.add(option);
			}
		}
		for (String option : options) {
			if (!sorted.contains(option)) {
				sorted.add(option);
			}
		}
		return sorted;
	}

	// ----- scorecard -----

	private ScorecardItem workBuildScorecardItem(Resource itemResource) {
		ScorecardItem item = new ScorecardItem();
		item.setScorecardItemResource(itemResource);
		String weight = getString(itemResource, "hasScorecardWeight").trim();
		try {
			item.setWeight(weight.length() == 0 ? 0.0 : Double.parseDouble(weight));
		} catch (NumberFormatException e) {
			System.out.println("not a scorecard weight: " + weight);
			item.setWeight(0.0);
		}
		item.setPosition(getString(itemResource, "hasScorecardPosition"));
		Resource voteResource = getObjectResource(itemResource, "scores");
		item.setVoteSummaryResource(voteResource);
		Resource billResource = null;
		String billNum = "";
		VoteSummary vote = getVote(voteResource);
		if (vote != null) {
			billResource = vote.getBillResource();
			billNum = vote.getBillNum() == null ? "" : vote.getBillNum();
		}
		if (billResource == null && voteResource != null) {
			for (Statement st : getStatements(null, null, voteResource)) {
				if (workIsBillResource(st.getSubject())) {
					billResource = st.getSubject();
					break;
				}
			}
		}
		if (billNum.length() == 0 && billResource != null) {
			Bill bill = getBill(billResource);
			if (bill != null && bill.getBillNum() != null) {
				billNum = bill.getBillNum();
			}
		}
		item.setBillResource(billResource);
		item.setBillNum(billNum);
		return item;
	}

	/** The scorecard items of the user's group. */
	public ArrayList<ScorecardItem> getScorecardItems(Account user) {
		ArrayList<ScorecardItem> items = new ArrayList<ScorecardItem>();
		Resource group = workGroupOf(user);
		if (group == null) {
			return items;
		}
		for (Resource itemResource : getObjectResources(group, "hasScorecardItem")) {
			if (isOfType(itemResource, "ScorecardItem")) {
				items.add(workBuildScorecardItem(itemResource));
			}
		}
		return items;
	}

	/** The group's scorecard item that scores the vote, or null. */
	public ScorecardItem getScorecardItem(Account user, VoteSummary vote) {
		if (vote == null || vote.getVoteResource() == null) {
			return null;
		}
		Resource group = workGroupOf(user);
		for (Resource itemResource : getSubjectResources("scores", vote.getVoteResource())) {
			if (group == null || hasStatement(group, "hasScorecardItem", itemResource)) {
				ScorecardItem item = workBuildScorecardItem(itemResource);
				if (item.getBillResource() == null) {
					item.setBillResource(vote.getBillResource());
				}
				if ((item.getBillNum() == null || item.getBillNum().length() == 0) && vote.getBillNum() != null) {
					item.setBillNum(vote.getBillNum());
				}
				return item;
			}
		}
		return null;
	}

	// ----- research points and witnesses -----

	/** The group's research points on the bill. */
	public ArrayList<ResearchPoint> getResearchPoints(Account user, Bill bill) {
		ArrayList<ResearchPoint> points = new ArrayList<ResearchPoint>();
		if (bill == null || bill.getBillResource() == null) {
			return points;
		}
		for (Resource pointResource : workLinkedFromBoth(bill.getBillResource(), workGroupOf(user), "hasResearchPoint")) {
			ResearchPoint point = new ResearchPoint();
			point.setPointResource(pointResource);
			point.setPoint(getString(pointResource, "hasPointText"));
			point.setSource(getString(pointResource, "hasPointSource"));
			point.setReaction(getString(pointResource, "hasPointReaction"));
			point.setQuality(getString(pointResource, "hasPointQuality"));
			point.setPosition(getString(pointResource, "hasPointPosition"));
			point.setTags(getPropertyStringValues(pointResource, "hasPointTag"));
			point.setNeedsFollowup(getBoolean(pointResource, "needsFollowup"));
			points.add(point);
		}
		return points;
	}

	/** The bill's players who testify for the group ("isRepresentingUs"), sorted. */
	public ArrayList<BillActor> getWitnesses(Bill bill) {
		ArrayList<BillActor> witnesses = new ArrayList<BillActor>();
		if (bill == null || bill.getBillResource() == null) {
			return witnesses;
		}
		for (Resource actorResource : getObjectResources(bill.getBillResource(), "hasBillActor")) {
			if (!getBoolean(actorResource, "isRepresentingUs")) {
				continue;
			}
			witnesses.add(getBillActor(actorResource));
		}
		try {
			java.util.Collections.sort(witnesses);
		} catch (Exception e) {
			System.out.println("couldn't sort witnesses: " + e);
		}
		return witnesses;
	}

	// ----- committee meetings the firm tracks or hides -----

	private ArrayList<CommitteeMeeting> workGroupMeetings(String property) {
		ArrayList<CommitteeMeeting> meetings = new ArrayList<CommitteeMeeting>();
		LinkedHashSet<Resource> resources = new LinkedHashSet<Resource>();
		for (Resource group : getAll("Group")) {
			resources.addAll(getObjectResources(group, property));
		}
		Resource firm = getTheGroup();
		if (firm != null) {
			resources.addAll(getObjectResources(firm, property));
		}
		for (Resource meetingResource : resources) {
			CommitteeMeeting meeting = getCommitteeMeeting(meetingResource);
			if (meeting == null) {
				continue;
			}
			if (meeting.getMeetingResource() == null) {
				meeting.setMeetingResource(meetingResource);
			}
			meeting.setInterestedAdvocates(workAccountsOf(meetingResource, "hasInterestedAdvocate"));
			meeting.setInterestedClients(workClientsOf(meetingResource));
			if (!meetings.contains(meeting)) {
				meetings.add(meeting);
			}
		}
		return meetings;
	}

	private ArrayList<Client> workClientsOf(Resource meetingResource) {
		ArrayList<Client> clients = new ArrayList<Client>();
		for (Resource clientResource : getObjectResources(meetingResource, "hasInterestedClient")) {
			Client client = getClient(clientResource);
			if (client != null && !clients.contains(client)) {
				clients.add(client);
			}
		}
		return clients;
	}

	/** The meetings the firm tracks ("interestedInMeeting"). */
	public ArrayList<CommitteeMeeting> getTrackedMeetings() {
		ArrayList<CommitteeMeeting> meetings = workGroupMeetings("interestedInMeeting");
		// a hidden meeting is not tracked: Hide unchecks Track in the Meetings tab without its click
		meetings.removeAll(getIgnoredMeetings());
		return meetings;
	}

	/** The meetings the firm hides ("ignoresMeeting"). */
	public ArrayList<CommitteeMeeting> getIgnoredMeetings() {
		return workGroupMeetings("ignoresMeeting");
	}

	/** The tracked meetings the account is an interested advocate of. */
	public ArrayList<CommitteeMeeting> getMeetingsForAdvocate(Account user) {
		ArrayList<CommitteeMeeting> meetings = new ArrayList<CommitteeMeeting>();
		if (user == null || user.getAccountResource() == null) {
			return meetings;
		}
		for (CommitteeMeeting meeting : getTrackedMeetings()) {
			if (meeting.getMeetingResource() != null && hasStatement(meeting.getMeetingResource(), "hasInterestedAdvocate", user.getAccountResource())) {
				meetings.add(meeting);
			}
		}
		return meetings;
	}

	public ArrayList<Account> getAdvocatesInterestedInMeeting(CommitteeMeeting meeting) {
		if (meeting == null || meeting.getMeetingResource() == null) {
			return new ArrayList<Account>();
		}
		return workAccountsOf(meeting.getMeetingResource(), "hasInterestedAdvocate");
	}

	public ArrayList<Client> getClientsInterestedInMeeting(CommitteeMeeting meeting) {
		if (meeting == null || meeting.getMeetingResource() == null) {
			return new ArrayList<Client>();
		}
		return workClientsOf(meeting.getMeetingResource());
	}

	// ----- statutory and study committee hearings -----

	private ArrayList<BillHearing> workHearingsOfComms(LinkedHashSet<String> names) {
		ArrayList<BillHearing> hearings = new ArrayList<BillHearing>();
		if (names.isEmpty()) {
			return hearings;
		}
		if (statStudComms == null) {
			statStudComms = getSSComms();
		}
		if (statStudComms == null) {
			return hearings;
		}
		for (StatutoryStudyCommittee comm : new ArrayList<StatutoryStudyCommittee>(statStudComms)) {
			if (comm == null || !names.contains(comm.getName())) {
				continue;
			}
			try {
				for (BillHearing hearing : getHearingsFromAStatStudyComm(comm)) {
					if (hearing != null && !hearings.contains(hearing)) {
						hearings.add(hearing);
					}
				}
			} catch (Exception e) {
				System.out.println("couldn't get the hearings of " + comm.getName() + ": " + e);
			}
		}
		return hearings;
	}

	/** The hearings of every statutory/study committee a client or an account of the firm tracks. */
	public ArrayList<BillHearing> getSSCommHearingsForFirm() {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (Statement st : getStatements(null, getSesameProperty("tracksComm"), null)) {
			names.add(st.getObject().stringValue());
		}
		return workHearingsOfComms(names);
	}

	/** The hearings of the committees the account tracks, itself or through its clients. */
	public ArrayList<BillHearing> getSSCommHearingsForAdvocate(Account user) {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		if (user == null) {
			return new ArrayList<BillHearing>();
		}
		if (user.getAccountResource() != null) {
			names.addAll(getPropertyStringValues(user.getAccountResource(), "tracksComm"));
		}
		for (Client client : getClients(user)) {
			if (client.getClientResource() != null && isClientAssignedToAccount(client, user)) {
				names.addAll(getPropertyStringValues(client.getClientResource(), "tracksComm"));
			}
		}
		return workHearingsOfComms(names);
	}

	/**
	 * Tracks each statutory/study committee that a bill the firm tracks set up (its bill number,
	 * or one of its amending bills, in that session): on the firm's first client (the committees
	 * tab's box), on the clients interested in the bill and on the accounts assigned to it.
	 */
	public void trackSSCommsByTrackedBill() {
		Account admin = getUser("admin");
		if (admin == null) {
			System.out.println("no admin account: can't track committees by tracked bill");
			return;
		}
		if (statStudComms == null) {
			statStudComms = getSSComms();
		}
		if (statStudComms == null) {
			return;
		}
		ArrayList<Client> firmClients = getClients(admin);
		Client firstClient = firmClients.isEmpty() ? null : firmClients.get(0);
		ArrayList<Bill> trackedBills = getBillsForAccount(admin);
		for (StatutoryStudyCommittee comm : new ArrayList<StatutoryStudyCommittee>(statStudComms)) {
			if (comm == null || comm.getName() == null || comm.getName().length() == 0) {
				continue;
			}
			ArrayList<String> commBills = new ArrayList<String>();
			if (comm.getBillNumber() != null && comm.getBillNumber().trim().length() > 0) {
				commBills.add(Bill.formatBillNum(comm.getBillNumber()));
			}
			if (comm.getAmendingBills() != null) {
				for (String part : comm.getAmendingBills().split("[,;]")) {
					if (part.trim().matches("(?i)[A-Z]+\\s*\\d+.*")) {
						commBills.add(Bill.formatBillNum(part.trim()));
					}
				}
			}
			if (commBills.isEmpty()) {
				continue;
			}
			for (Bill bill : trackedBills) {
				if (bill == null || bill.getBillNum() == null || bill.getBillNum().length() == 0) {
					continue;
				}
				if (!commBills.contains(Bill.formatBillNum(bill.getBillNum()))) {
					continue;
				}
				String year = comm.getYear() == null ? "" : comm.getYear().trim();
				if (year.length() > 0 && bill.getSession() != null && bill.getSession().length() > 0 && !year.equals(bill.getSession())) {
					continue;
				}
				System.out.println("track committee " + comm.getName() + " by " + bill.getBillNum());
				if (firstClient != null) {
					workTrackComm(firstClient.getClientResource(), comm.getName());
				}
				for (Client client : getClientsInterestedInBill(admin, bill)) {
					workTrackComm(client.getClientResource(), comm.getName());
				}
				for (Account account : getAccountsAssignedToBill(bill)) {
					workTrackComm(account.getAccountResource(), comm.getName());
				}
			}
		}
	}

	private void workTrackComm(Resource resource, String commName) {
		if (resource != null && !getPropertyStringValues(resource, "tracksComm").contains(commName)) {
			addPropertyToResource(resource, "tracksComm", commName);
		}
	}

	// ----- hospitals -----

	private Hospital workBuildHospital(Resource hospitalResource, HashMap<String, ArrayList<Legislator>> legsByDistrict) {
		Hospital hospital = new Hospital();
		hospital.setHospitalResource(hospitalResource);
		hospital.setName(getString(hospitalResource, "hasHospitalName"));
		hospital.setAddress(getString(hospitalResource, "hasHospitalAddress"));
		ArrayList<String> districts = new ArrayList<String>();
		for (String district : getPropertyStringValues(hospitalResource, "hasLegislativeDistrict")) {
			if (district.trim().length() > 0 && !districts.contains(district)) {
				districts.add(district);
			}
		}
		hospital.setStateLegislativeDistricts(districts);
		ArrayList<String> congressional = new ArrayList<String>();
		for (String district : getPropertyStringValues(hospitalResource, "hasCongressionalDistrict")) {
			if (district.trim().length() > 0 && !congressional.contains(district)) {
				congressional.add(district);
			}
		}
		hospital.setCongressionalDistricts(congressional);
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		for (String district : districts) {
			for (Legislator leg : workLegsOfDistrict(district, legsByDistrict)) {
				if (!legs.contains(leg)) {
					legs.add(leg);
				}
			}
		}
		hospital.setLegs(legs);
		return hospital;
	}

	private ArrayList<Legislator> workLegsOfDistrict(String district, HashMap<String, ArrayList<Legislator>> legsByDistrict) {
		ArrayList<Legislator> legs = legsByDistrict.get(district);
		if (legs == null) {
			legs = getLegsByDistrict(district);
			legsByDistrict.put(district, legs);
		}
		return legs;
	}

	public ArrayList<Hospital> getAllHospitals() {
		ArrayList<Hospital> hospitals = new ArrayList<Hospital>();
		HashMap<String, ArrayList<Legislator>> legsByDistrict = new HashMap<String, ArrayList<Legislator>>();
		for (Resource hospitalResource : getAll("Hospital")) {
			hospitals.add(workBuildHospital(hospitalResource, legsByDistrict));
		}
		return hospitals;
	}

	public Hospital getHospital(Resource hospitalResource) {
		if (hospitalResource == null) {
			return null;
		}
		return workBuildHospital(hospitalResource, new HashMap<String, ArrayList<Legislator>>());
	}

	/** Stores the hospital and returns its resource (also set on the hospital). */
	public Resource addHospital(Hospital hospital) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("hasHospitalName", hospital.getName() == null ? "" : hospital.getName());
		values.put("hasHospitalAddress", hospital.getAddress() == null ? "" : hospital.getAddress());
		if (hospital.getStateLegislativeDistricts() != null) {
			values.put("hasLegislativeDistrict", new ArrayList<String>(hospital.getStateLegislativeDistricts()));
		}
		if (hospital.getCongressionalDistricts() != null) {
			values.put("hasCongressionalDistrict", new ArrayList<String>(hospital.getCongressionalDistricts()));
		}
		Resource hospitalResource = createResourceAndPopulateWithMap("Hospital", values);
		hospital.setHospitalResource(hospitalResource);
		System.out.println("added hospital " + hospital.getName());
		return hospitalResource;
	}

	public void removeHospital(Hospital hospital) {
		if (hospital != null && hospital.getHospitalResource() != null) {
			removeResource(hospital.getHospitalResource());
		}
	}

	/** Whether a hospital has the name. */
	public boolean hasHospital(String name) {
		if (name == null) {
			return false;
		}
		for (Resource resource : getSubjectsWithText("hasHospitalName", name)) {
			if (isOfType(resource, "Hospital")) {
				return true;
			}
		}
		return false;
	}

	/** The hospitals in the legislator's district. */
	public ArrayList<Hospital> getHospitalsForLegislator(Legislator leg) {
		ArrayList<Hospital> hospitals = new ArrayList<Hospital>();
		if (leg == null) {
			return hospitals;
		}
		HashMap<String, ArrayList<Legislator>> legsByDistrict = new HashMap<String, ArrayList<Legislator>>();
		for (Resource hospitalResource : getAll("Hospital")) {
			Hospital hospital = workBuildHospital(hospitalResource, legsByDistrict);
			if (hospital.getLegs().contains(leg)) {
				hospitals.add(hospital);
			}
		}
		return hospitals;
	}

	/** The hospitals with the state legislative district. */
	public ArrayList<Hospital> getHospitalsByDisrict(String district) {
		ArrayList<Hospital> hospitals = new ArrayList<Hospital>();
		if (district == null) {
			return hospitals;
		}
		HashMap<String, ArrayList<Legislator>> legsByDistrict = new HashMap<String, ArrayList<Legislator>>();
		for (Resource hospitalResource : getAll("Hospital")) {
			for (String hospitalDistrict : getPropertyStringValues(hospitalResource, "hasLegislativeDistrict")) {
				if (workSameDistrict(hospitalDistrict, district)) {
					hospitals.add(workBuildHospital(hospitalResource, legsByDistrict));
					break;
				}
			}
		}
		return hospitals;
	}

	private static boolean workSameDistrict(String a, String b) {
		return stripLeadingZeros(a).equalsIgnoreCase(stripLeadingZeros(b));
	}

	// ----- imports (the admin's Fix button, per group) -----

	/** The current session's bill with the number ("HB 12", "hb12", ...), or null. */
	private Bill workFindBill(String billNum) {
		if (billNum == null || billNum.trim().length() == 0 || !billNum.trim().matches("(?i)[A-Z]+\\s*\\d+.*")) {
			return null;
		}
		try {
			return getBill(Driver.currentState, Bill.formatBillNum(billNum), Driver.currentSession);
		} catch (Exception e) {
			System.out.println("couldn't get bill " + billNum + ": " + e);
			return null;
		}
	}

	/** The accounts of the firm named (full names) in the text, separated by ";" or ",". */
	private ArrayList<Account> workAccountsNamed(Account admin, String text) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		if (text == null) {
			return accounts;
		}
		for (String name : text.split("[;,]")) {
			if (name.trim().length() == 0) {
				continue;
			}
			Account account = getAccountByFullName(admin, name.trim());
			if (account == null) {
				account = getUser(name.trim());
			}
			if (account == null) {
				System.out.println("no account named " + name.trim());
			} else if (!accounts.contains(account)) {
				accounts.add(account);
			}
		}
		return accounts;
	}

	/**
	 * NHAJ: NHAJImport.csv in Driver.dbDirectory, one bill a line: bill number, position. Each bill
	 * is tracked by the firm and, when a position is given, that is the firm's (first client's)
	 * position on it.
	 */
	public void importNHAJData() {
		Account admin = getUser("admin");
		if (admin == null) {
			System.out.println("no admin account: NHAJ data not imported");
			return;
		}
		ArrayList<Client> clients = getClients(admin);
		int count = 0;
		for (String[] fields : readRecords(new File(Driver.dbDirectory + "/NHAJImport.csv"))) {
			Bill bill = workFindBill(field(fields, 0));
			if (bill == null) {
				System.out.println("skip NHAJ line (no bill): " + field(fields, 0));
				continue;
			}
			addBillToAccount(admin, bill);
			String position = field(fields, 1);
			if (position.length() > 0 && !clients.isEmpty()) {
				setClientPosition(clients.get(0), bill, position);
			}
			count++;
		}
		System.out.println("imported NHAJ data for " + count + " bills");
	}

	/**
	 * Judiciary: JudiciaryImport.csv in Driver.dbDirectory, one bill a line: bill number, LBA
	 * request date, due date, sent date (any date form; blank leaves the field). The bill is
	 * tracked by the firm and the dates are stored as the bill panel stores them
	 * (hasLBARequestDate, hasDueDate, hasSentDate, Date text).
	 */
	public void importJudiciaryData() {
		Account admin = getUser("admin");
		if (admin == null) {
			System.out.println("no admin account: Judiciary data not imported");
			return;
		}
		String[] properties = { "hasLBARequestDate", "hasDueDate", "hasSentDate" };
		int count = 0;
		for (String[] fields : readRecords(new File(Driver.dbDirectory + "/JudiciaryImport.csv"))) {
			Bill bill = workFindBill(field(fields, 0));
			if (bill == null || bill.getBillResource() == null) {
				System.out.println("skip Judiciary line (no bill): " + field(fields, 0));
				continue;
			}
			addBillToAccount(admin, bill);
			for (int i = 0; i < properties.length; i++) {
				String text = field(fields, i + 1);
				if (text.length() == 0) {
					continue;
				}
				Date date = parseDate(text);
				if (date == null) {
					System.out.println("not a date for " + bill.getBillNum() + ": " + text);
					continue;
				}
				setDataPropertyValue(bill.getBillResource(), properties[i], date.toString());
			}
			count++;
		}
		System.out.println("imported Judiciary data for " + count + " bills");
	}

	/**
	 * DHHS: DHHSImport.xls in Driver.dbDirectory, first sheet, one bill a row: bill number, lead
	 * staff, assigned staff, attending staff (full names separated by ";" or ","). Each bill is
	 * tracked by the firm and the staff are made lead / assigned / attending; rows without a known
	 * bill (a heading) are skipped.
	 */
	public void importDHHSData() {
		Account admin = getUser("admin");
		if (admin == null) {
			System.out.println("no admin account: DHHS data not imported");
			return;
		}
		File file = new File(Driver.dbDirectory + "/DHHSImport.xls");
		if (!file.exists()) {
			System.out.println("no file " + file.getAbsolutePath());
			return;
		}
		Workbook workbook = null;
		int count = 0;
		try {
			workbook = Workbook.getWorkbook(file);
			Sheet sheet = workbook.getSheet(0);
			for (int row = 0; row < sheet.getRows(); row++) {
				String[] fields = new String[4];
				for (int col = 0; col < fields.length; col++) {
					fields[col] = col < sheet.getColumns() ? sheet.getCell(col, row).getContents() : "";
				}
				Bill bill = workFindBill(field(fields, 0));
				if (bill == null) {
					System.out.println("skip DHHS row " + row + " (no bill): " + field(fields, 0));
					continue;
				}
				addBillToAccount(admin, bill);
				for (Account account : workAccountsNamed(admin, field(fields, 1))) {
					assignAccountToBill(account, bill);
					assignLeadOnBill(account, bill);
				}
				for (Account account : workAccountsNamed(admin, field(fields, 2))) {
					assignAccountToBill(account, bill);
				}
				for (Account account : workAccountsNamed(admin, field(fields, 3))) {
					assignAccountToAttendBill(account, bill);
				}
				count++;
			}
		} catch (Exception e) {
			System.out.println("couldn't import " + file.getAbsolutePath() + ": " + e);
			e.printStackTrace();
		} finally {
			if (workbook != null) {
				workbook.close();
			}
		}
		System.out.println("imported DHHS data for " + count + " bills");
	}

	/** DOT: adds the accounts listed in DOTAccounts.csv (Driver.dbDirectory) to the firm. */
	public void loadDOTAccountsFile() {
		workAddAccountsFromFile("DOTAccounts.csv");
	}

	/** DOS: adds the accounts listed in DOSAccounts.csv (Driver.dbDirectory) to the firm. */
	public void addDOSAccounts() {
		workAddAccountsFromFile("DOSAccounts.csv");
	}

	/**
	 * One account a line, the columns of accounts.txt without the group: username, password,
	 * first name, last name, email, role, can login. A blank password gets a random one (sent
	 * later with assignAndEmailPasswords); a blank "can login" is false. Existing usernames are
	 * skipped.
	 */
	private void workAddAccountsFromFile(String fileName) {
		Account admin = getUser("admin");
		if (admin == null) {
			System.out.println("no admin account: accounts of " + fileName + " not added");
			return;
		}
		int count = 0;
		for (String[] fields : readRecords(new File(Driver.dbDirectory + "/" + fileName))) {
			String username = field(fields, 0);
			if (username.length() == 0 || username.equalsIgnoreCase("username")) {
				continue;
			}
			if (getUser(username) != null) {
				System.out.println("account exists: " + username);
				continue;
			}
			Account account = new Account();
			account.setUsername(username);
			String password = field(fields, 1);
			if (password.length() == 0) {
				password = UUID.randomUUID().toString().substring(0, 10);
			}
			account.setPassword(AES.encrypt(password));
			account.setFirstName(field(fields, 2));
			account.setLastName(field(fields, 3));
			account.setEmail(field(fields, 4));
			account.setRole(field(fields, 5));
			account.setCanLogin(Boolean.valueOf(field(fields, 6)));
			account.setCell("");
			account.setCellProvider("");
			addAccount(admin, account);
			count++;
		}
		allPeerAccounts = null;
		System.out.println("added " + count + " accounts from " + fileName);
	}

	/**
	 * Shrinks the store on disk: exports it (the core's backup file), then rebuilds the native
	 * store folder from that export alone, so space left by removed statements is given back.
	 * The old folder is deleted once the rebuilt store holds as many statements; otherwise it is
	 * put back.
	 */
	public void reduceAndRestore() {
		long before = workStoreSize();
		File backup = export();
		if (backup == null || !backup.exists() || backup.length() == 0) {
			System.out.println("export failed: store left as it is");
			return;
		}
		File dir = new File(Driver.dbDirectory + "/" + STORE_FOLDER);
		File old = new File(Driver.dbDirectory + "/" + STORE_FOLDER + "_before_reduce_" + System.currentTimeMillis());
		shutdown();
		if (!dir.renameTo(old)) {
			System.out.println("couldn't move " + dir.getAbsolutePath() + ": store left as it is");
			workOpenStore(dir);
			return;
		}
		dir.mkdirs();
		workOpenStore(dir);
		boolean ok = false;
		RepositoryConnection con = getLocalConnection();
		try {
			con.add(backup, NS, RDFFormat.TURTLE);
			ok = con.size() == before;
			System.out.println("restored " + con.size() + " statements of " + before);
		} catch (Exception e) {
			System.out.println("couldn't restore from " + backup.getAbsolutePath() + ": " + e);
			e.printStackTrace();
		} finally {
			closeConnection(con);
		}
		if (ok) {
			workDeleteFolder(old);
			System.out.println("store reduced and restored from " + backup.getAbsolutePath());
		} else {
			shutdown();
			workDeleteFolder(dir);
			if (!old.renameTo(dir)) {
				System.out.println("couldn't put back " + old.getAbsolutePath() + " as " + dir.getAbsolutePath());
			}
			workOpenStore(dir);
			System.out.println("store put back as it was");
		}
	}

	private long workStoreSize() {
		RepositoryConnection con = getLocalConnection();
		try {
			return con.size();
		} catch (RepositoryException e) {
			e.printStackTrace();
			return -1;
		} finally {
			closeConnection(con);
		}
	}

	private void workOpenStore(File dir) {
		try {
			localRepository = new SailRepository(new NativeStore(dir, "spoc,posc,opsc"));
			localRepository.initialize();
			vf = localRepository.getValueFactory();
			System.out.println("opened store at " + dir.getAbsolutePath());
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	private static void workDeleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					workDeleteFolder(file);
				} else {
					file.delete();
				}
			}
		}
		folder.delete();
	}

}
