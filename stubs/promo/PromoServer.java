/*
 * Stand-in for the promo server that AdManager reads, which can't be reached here: a static file
 * server on 127.0.0.1 for the files beside it (android/...), in the form AdManager parses them.
 * AdManager's URLs stay as written; the JVM's http.proxyHost and http.proxyPort point them here.
 * By hand, from the project's root: java stubs/promo/PromoServer.java PORT
 */
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PromoServer {

	public static HttpServer start(int port) throws IOException {
		final Path root = Paths.get("stubs", "promo");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
				boolean found = Files.isRegularFile(file);
				byte[] body = found ? Files.readAllBytes(file) : new byte[0];
				boolean head = exchange.getRequestMethod().equals("HEAD");
				exchange.sendResponseHeaders(found ? 200 : 404, head || body.length == 0 ? -1 : body.length);
				if(!head)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
