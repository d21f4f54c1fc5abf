/*
 * Stand-in for the public web sites the program reads by fixed address (gencourt.state.nh.us,
 * votesmart.org, ...): a plain HTTP proxy on this machine that answers every request with a page
 * made for the run, read from pages/<host>/<path> (the query string, if any, is part of the file
 * name after a "_"; a folder's page is its index.html; GET and POST get the same page); a request for a service of this machine (localhost) is passed on to it;
 * anything else gets 404. Start from the repository root:
 * java stubs/webproxy/WebProxy.java [port, default 3128] [pages folder], and start the web app
 * with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=3128.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebProxy {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3128;
		final File pages = new File(args.length > 1 ? args[1] : "stubs/webproxy/pages");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			String name = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "_" + uri.getRawQuery().replaceAll("[^A-Za-z0-9=&._-]", "_"));
			File file = new File(new File(pages, host == null ? "" : host.replaceFirst(":\\d+$", "")), name);
			if (file.isDirectory()) {
				file = new File(file, "index.html");
			}
			System.out.println(exchange.getRequestMethod() + " " + uri + " -> " + file);
			OutputStream out = exchange.getResponseBody();
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				String type = Files.probeContentType(file.toPath());
				if (type == null) {
					// pages are named by address, not by type: a PDF document is told by its first bytes
					type = new String(body, 0, Math.min(4, body.length), "ISO-8859-1").equals("%PDF") ? "application/pdf" : "text/html";
				}
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			} else if (uri.getHost() != null && uri.getHost().matches("localhost|127\\.0\\.0\\.1")) {
				// a service of this machine (the bill-data server stand-in: Sesame's HTTP client
				// sends every request through http.proxyHost) is passed on as it is
				HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
				con.setRequestMethod(exchange.getRequestMethod());
				exchange.getRequestHeaders().forEach((k, v) -> con.setRequestProperty(k, String.join(",", v)));
				byte[] request = exchange.getRequestBody().readAllBytes();
				if (request.length > 0) {
					con.setDoOutput(true);
					con.getOutputStream().write(request);
				}
				int code = con.getResponseCode();
				InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
				byte[] body = in == null ? new byte[0] : in.readAllBytes();
				// Only the local service's Content-Type header is passed back; its other response
				// headers, which the client would get over a direct connection, are dropped here.
				if (con.getContentType() != null) {
					exchange.getResponseHeaders().set("Content-Type", con.getContentType());
				}
				// An empty body from the local service is sent with no body at all, so the client
				// gets no Content-Length.
				exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
				out.write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			out.close();
		});
		server.start();
		System.out.println("web page stand-in on port " + port + " serving " + pages.getAbsolutePath());
	}
}
