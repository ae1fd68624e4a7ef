/*
 * Stand-in for the carrier-billing server, which is not rebuilt here: a small HTTP
 * server on 127.0.0.1 that answers the payment plug-in's version check
 * {"clientName", "versionCode", "type"} with a retCode and the URL of the named
 * client; a body it can't read gets status 400.
 * Start: java stubs/billing/BillingServer.java [port]   (port 8765 by default)
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingServer {

	private static final Pattern CLIENT_NAME = Pattern.compile("\"clientName\"\\s*:\\s*\"([A-Za-z0-9_.-]+)\"");

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", BillingServer::versionCheck);
		server.start();
		return server;
	}

	private static void versionCheck(HttpExchange exchange) throws IOException {
		Matcher m = CLIENT_NAME.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int status = 400;
		String reply = "{\"retCode\":\"9999\"}";
		if (m.find()) {
			int port = exchange.getLocalAddress().getPort();
			status = 200;
			reply = "{\"retCode\":\"0000\",\"URL\":\"http://127.0.0.1:" + port + "/client/" + m.group(1) + ".apk\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("billing server stand-in on http://127.0.0.1:" + port + "/");
	}
}
