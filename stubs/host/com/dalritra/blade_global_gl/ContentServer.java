package com.dalritra.blade_global_gl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's service-state, UDW and CDN servers: a static file server over a folder
 * on this machine, on the JDK's own HTTP server. GET and POST give the file at the path (query
 * strings ignored; a POST body must be form data, as the service-state server parses it, else 415),
 * HEAD its status and Content-Length, "Range: bytes=N-" the rest of the file.
 * Compiled for the start and the tests only. Run alone: ContentServer [folder] [port], where
 * port 0 picks a free one.
 */
public class ContentServer {

	private final HttpServer server;

	public ContentServer(final File root, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(root, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if ("POST".equals(exchange.getRequestMethod())
				&& !"application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
			exchange.sendResponseHeaders(415, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			from = Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
		}
		int length = data.length - from;
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(data, from, length);
		}
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/content");
		ContentServer server = new ContentServer(root, args.length > 1 ? Integer.parseInt(args[1]) : 18471);
		System.out.println("Serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + server.getPort() + "/");
	}
}
