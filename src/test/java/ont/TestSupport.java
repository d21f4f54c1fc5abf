package ont;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;

import main.Driver;

import util.AES;
import util.Account;
import util.Bill;

import org.openrdf.model.Resource;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.Query;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.sail.memory.MemoryStore;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;

/**
 * Test helpers: a fresh Driver.dbDirectory holding the shipped setup files, and the bill-data
 * server as a Sesame memory store (loaded from stubs/billserver/*.ttl) behind a SPARQL endpoint
 * on this machine, read by the program's own SPARQL client.
 */
public class TestSupport {

	/** A new dbDirectory with setup/*, and NHOntologyClientInterface's caches emptied. */
	public static File newDbDirectory() throws IOException {
		File dir = Files.createTempDirectory("legtracker").toFile();
		for (File file : new File("setup").listFiles()) {
			Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Driver.dbDirectory = dir.getAbsolutePath();
		NHOntologyClientInterface.backupFolder = dir.getAbsolutePath() + "/backups/";
		Driver.testMode = true;
		Driver.loadConfigFile();
		NHOntologyClientInterface.allBills.clear();
		NHOntologyClientInterface.allLegislators.clear();
		NHOntologyClientInterface.allLegislatorsLoaded = false;
		NHOntologyClientInterface.legislatorsRequestedFromServer = false;
		NHOntologyClientInterface.allClients = null;
		NHOntologyClientInterface.allPeerAccounts = null;
		NHOntologyClientInterface.groupBills = null;
		return dir;
	}

	/** The web stand-in (stubs/webproxy) on a free port, set as this JVM's HTTP proxy. */
	public static Process startWebProxy() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process proxy = new ProcessBuilder(java, "stubs/webproxy/WebProxy.java", "" + port).redirectErrorStream(true).start();
		// the stand-in prints one line once it listens
		new BufferedReader(new InputStreamReader(proxy.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
		return proxy;
	}

	/** A private field of a tab's panel, as the tests that drive a tab read it. */
	public static Object field(Object panel, String name) throws Exception {
		Field field = panel.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(panel);
	}

	/** A login of the account, as the current application of this thread, with no panels yet. */
	public static Driver signIn(Account user) {
		Driver driver = new Driver();
		driver.setCurrentUser(user);
		driver.onRequestStart(null, null);
		Driver.currentPanelMap = new HashMap<Driver, Panel>();
		return driver;
	}

	/** A player on the bill, as the Players tab's Add Player stores it. */
	public static Resource addPlayer(NHOntologyClientInterface ont, Account user, Bill bill, String name) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("hasActorName", name);
		values.put("hasActorPosition", "TBD");
		Resource actorResource = ont.createResourceAndPopulateWithMap("BillActor", values);
		ont.setDataPropertyValue(actorResource, "hasActorNote", AES.encrypt("Note"));
		ont.setDataPropertyValue(actorResource, "hasActorContactNote", AES.encrypt("Contact Info"));
		ont.addObjectPropertyToResource(user.getGroupResource(), "hasBillActor", actorResource);
		ont.addObjectPropertyToResource(bill.getBillResource(), "hasBillActor", actorResource);
		return actorResource;
	}

	/** The table of the caption in a window or panel, as a user finds it on the screen. */
	public static Table findTable(Component component, String caption) {
		return find(component, Table.class, caption);
	}

	/** The field or button of the type and caption in a window or panel, as a user finds it on the screen. */
	public static <T extends Component> T find(Component component, Class<T> type, String caption) {
		if (type.isInstance(component) && caption.equals(component.getCaption())) {
			return type.cast(component);
		}
		if (component instanceof ComponentContainer) {
			Iterator<Component> it = ((ComponentContainer) component).getComponentIterator();
			while (it.hasNext()) {
				T found = find(it.next(), type, caption);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** An SMTP server in this process on a free port, and MessageSender pointed at it. */
	public static GreenMail startMail() {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		return mail;
	}

	/** The bill-data server stand-in's data, served at http://localhost:port/bills/sparql. */
	public static class BillServer {
		public Repository repository;
		private HttpServer server;

		public BillServer() throws Exception {
			repository = new SailRepository(new MemoryStore());
			repository.initialize();
			RepositoryConnection con = repository.getConnection();
			for (File file : new File("stubs/billserver").listFiles()) {
				if (file.getName().endsWith(".ttl")) {
					con.add(file, NHOntologyClientInterface.NS, RDFFormat.TURTLE);
				}
			}
			con.close();
			server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/bills/sparql", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					answer(exchange);
				}
			});
			server.start();
			NHOntologyClientInterface.billServerURL = "http://localhost:" + server.getAddress().getPort() + "/bills/";
		}

		/** Runs a SPARQL update on the server's data. */
		public void update(String sparql) throws Exception {
			RepositoryConnection con = repository.getConnection();
			con.prepareUpdate(QueryLanguage.SPARQL, sparql).execute();
			con.close();
		}

		public void stop() {
			server.stop(0);
		}

		private void answer(HttpExchange exchange) throws IOException {
			String params = exchange.getRequestURI().getRawQuery();
			if ("POST".equals(exchange.getRequestMethod())) {
				InputStream in = exchange.getRequestBody();
				params = new String(in.readAllBytes(), "UTF-8");
			}
			String query = null;
			for (String pair : params.split("&")) {
				if (pair.startsWith("query=")) {
					query = URLDecoder.decode(pair.substring(6), "UTF-8");
				}
			}
			try {
				RepositoryConnection con = repository.getConnection();
				Query prepared = con.prepareQuery(QueryLanguage.SPARQL, query);
				OutputStream out = exchange.getResponseBody();
				if (prepared instanceof TupleQuery) {
					exchange.getResponseHeaders().set("Content-Type", TupleQueryResultFormat.SPARQL.getDefaultMIMEType());
					exchange.sendResponseHeaders(200, 0);
					QueryResultIO.write(((TupleQuery) prepared).evaluate(), TupleQueryResultFormat.SPARQL, out);
				} else if (prepared instanceof GraphQuery) {
					exchange.getResponseHeaders().set("Content-Type", RDFFormat.NTRIPLES.getDefaultMIMEType());
					exchange.sendResponseHeaders(200, 0);
					QueryResultIO.write(((GraphQuery) prepared).evaluate(), RDFFormat.NTRIPLES, out);
				} else {
					exchange.getResponseHeaders().set("Content-Type", BooleanQueryResultFormat.SPARQL.getDefaultMIMEType());
					exchange.sendResponseHeaders(200, 0);
					QueryResultIO.write(((BooleanQuery) prepared).evaluate(), BooleanQueryResultFormat.SPARQL, out);
				}
				out.close();
				con.close();
			} catch (Exception e) {
				byte[] message = String.valueOf(e.getMessage()).getBytes("UTF-8");
				exchange.sendResponseHeaders(400, message.length);
				exchange.getResponseBody().write(message);
				exchange.close();
			}
		}
	}
}
