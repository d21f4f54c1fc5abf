/*
 * Stand-in for Google's Contacts service and its sign-in (ClientLogin), for runs of
 * util.GoogleContactsUtil. An HTTPS proxy: it answers "CONNECT www.google.com:443" and pipes the
 * tunnel to an HttpsServer on a free localhost port (self-signed certificate for www.google.com):
 *   POST /accounts/ClientLogin                   Email, Passwd -> "Auth=<token>" (403 if wrong)
 *   GET  /m8/feeds/{contacts|groups}/{user}/full  Atom feed of the entries it holds
 *   POST /m8/feeds/{contacts|groups}/{user}/full  stores the posted entry with a new id (201)
 * Feeds need "Authorization: GoogleLogin auth=<token>" (else 401). Entries live in memory, read at
 * start from stubs/google/contacts.xml. Start from the repository root: bash stubs/google/run.sh
 * (makes stubs/google/keystore.p12, then runs java stubs/google/ContactsStandIn.java [port, 3129]);
 * run the tool with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=3129
 * -Djavax.net.ssl.trustStore=stubs/google/keystore.p12 -Djavax.net.ssl.trustStorePassword=standin
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import javax.net.ssl.*;
import javax.xml.XMLConstants;
import javax.xml.parsers.*;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;
import com.sun.net.httpserver.*;

public class ContactsStandIn {
	static final String DIR = "stubs/google/", STOREPASS = "standin", ATOM = "http://www.w3.org/2005/Atom";
	static final Map<String, List<Element>> feeds = Map.of("contacts", new ArrayList<>(), "groups", new ArrayList<>());
	static final Map<String, String> tokens = new HashMap<>(); // issued token -> account
	static DocumentBuilder builder;
	static Document data;
	static String account, password;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3129;
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		builder = f.newDocumentBuilder();
		data = builder.parse(new File(DIR + "contacts.xml"));
		account = data.getDocumentElement().getAttribute("account");
		password = data.getDocumentElement().getAttribute("password");
		NodeList cats = data.getElementsByTagNameNS(ATOM, "category"); // kind: ...contact/2008#contact or #group
		for (int i = 0; i < cats.getLength(); i++) {
			String term = ((Element) cats.item(i)).getAttribute("term");
			if (term.startsWith("http://schemas.google.com/contact/2008#"))
				feeds.get(term.substring(term.indexOf('#') + 1) + "s").add((Element) cats.item(i).getParentNode());
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
			keys.load(in, STOREPASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STOREPASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ContactsStandIn::handle);
		https.start();
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Contacts stand-in on port " + port + " for " + account + ": "
				+ feeds.get("contacts").size() + " contacts, " + feeds.get("groups").size() + " groups");
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
		}
	}

	/** Reads "CONNECT www.google.com:443 ...", answers 200 and pipes the socket to the HttpsServer. */
	static void tunnel(Socket client, int inner) {
		try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), inner)) {
			StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				int b = client.getInputStream().read();
				if (b < 0)
					return;
				head.append((char) b);
			}
			String[] request = head.toString().split(" ");
			System.out.println(request[0] + " " + request[1]);
			boolean ok = request[0].equals("CONNECT") && request[1].equals("www.google.com:443");
			client.getOutputStream().write((ok ? "HTTP/1.1 200 Connection established\r\n\r\n"
					: "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n").getBytes());
			if (!ok)
				return;
			Thread back = new Thread(() -> pipe(server, client));
			back.start();
			pipe(client, server);
			back.join();
		} catch (Exception e) {
			System.out.println("tunnel: " + e);
		}
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			try { from.close(); to.close(); } catch (IOException ignored) { }
		}
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		// Only the path is read, so query parameters such as max-results and start-index have no
		// effect and every entry comes back in one feed, whereas Google's feeds paged their
		// results.
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		System.out.println(method + " " + path);
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			if (method.equals("POST") && path.equals("/accounts/ClientLogin")) {
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				// Google's ClientLogin also required a service name; this stub ignores every field
				// but Email and Passwd.
				if (!account.equals(form.get("Email")) || !password.equals(form.get("Passwd"))) {
					send(ex, 403, "text/plain", "Error=BadAuthentication\n");
					return;
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, account);
				// Google's ClientLogin answered with SID, LSID and Auth lines; this stub sends
				// only the Auth line.
				send(ex, 200, "text/plain", "Auth=" + token + "\n");
				return;
			}
			String[] parts = path.split("/"); // "", m8, feeds, contacts|groups, user, full
			if (parts.length != 6 || !path.startsWith("/m8/feeds/") || !feeds.containsKey(parts[3]) || !parts[5].equals("full")) {
				send(ex, 404, "text/plain", "Not found\n");
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String user = auth != null && auth.startsWith("GoogleLogin auth=") ? tokens.get(auth.substring(17)) : null;
			if (user == null || !user.equals(parts[4])) {
				send(ex, user == null ? 401 : 403, "text/plain", user == null ? "Token invalid\n" : "Not your feed\n");
				return;
			}
			List<Element> list = feeds.get(parts[3]);
			String url = "https://www.google.com" + path, atom = "application/atom+xml; charset=UTF-8";
			if (method.equals("GET")) {
				Document doc = builder.newDocument();
				Element feed = (Element) doc.appendChild(doc.createElementNS(ATOM, "feed"));
				feed.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:gd", "http://schemas.google.com/g/2005");
				feed.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:gContact", "http://schemas.google.com/contact/2008");
				feed.appendChild(doc.createElementNS(ATOM, "id")).setTextContent(url);
				feed.appendChild(doc.createElementNS(ATOM, "updated")).setTextContent(now());
				feed.appendChild(doc.createElementNS(ATOM, "title")).setTextContent(user + "'s " + parts[3]);
				for (String rel : new String[] { "http://schemas.google.com/g/2005#feed", "http://schemas.google.com/g/2005#post", "self" }) {
					Element link = (Element) feed.appendChild(doc.createElementNS(ATOM, "link"));
					link.setAttribute("rel", rel);
					link.setAttribute("type", "application/atom+xml");
					link.setAttribute("href", url);
				}
				for (Element entry : list)
					feed.appendChild(doc.importNode(entry, true));
				send(ex, 200, atom, xml(doc));
			} else if (method.equals("POST")) {
				Element entry = (Element) data.importNode(builder.parse(new ByteArrayInputStream(body)).getDocumentElement(), true);
				for (String name : new String[] { "id", "updated" }) // the server sets these
					for (NodeList old = entry.getElementsByTagNameNS(ATOM, name); old.getLength() > 0; )
						old.item(0).getParentNode().removeChild(old.item(0));
				// Ids here are sequential numbers, counted from the size of the list, while Google
				// gave each entry an opaque id.
				String id = "http://www.google.com/m8/feeds/" + parts[3] + "/" + URLEncoder.encode(user, "UTF-8") + "/base/" + (list.size() + 1);
				String prefix = entry.getPrefix() == null ? "" : entry.getPrefix() + ":";
				entry.insertBefore(data.createElementNS(ATOM, prefix + "updated"), entry.getFirstChild()).setTextContent(now());
				entry.insertBefore(data.createElementNS(ATOM, prefix + "id"), entry.getFirstChild()).setTextContent(id);
				list.add(entry);
				System.out.println("stored " + id);
				send(ex, 201, atom, xml(entry));
			} else
				send(ex, 405, "text/plain", "Method not allowed\n");
		} catch (Exception e) {
			System.out.println("error: " + e);
			send(ex, 400, "text/plain", e + "\n");
		}
	}

	static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	static String xml(Node node) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
