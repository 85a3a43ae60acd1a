package com.baidu.lifenote;

import android.content.Context;

import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: an HTTP server on 127.0.0.1 that the app's ServerConfig setting points at. It
 * answers each path with a set reply (200 and an empty body by default) and records what came in.
 */
public final class LoopbackServer implements HttpHandler, AutoCloseable {

	/** One request as the server saw it. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Request(HttpExchange exchange, byte[] body) {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			this.query = exchange.getRequestURI().getRawQuery();
			this.headers = exchange.getRequestHeaders();
			this.body = body;
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public final HttpServer server;
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Integer> codes = new ConcurrentHashMap<>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

	/** Starts the server and points the app's server setting at it. */
	public LoopbackServer(Context context) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		PreferenceStore.getInstance(context).putString(ServerConfig.KEY_BASE_URL,
				"http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Serves the path (and all below it) with the handler instead of the set replies. */
	public LoopbackServer mount(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	public LoopbackServer reply(String path, int code, String body) {
		codes.put(path, code);
		bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** Waits up to the given seconds for a request to the path, null when none came. */
	public Request await(String path, int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		do {
			for (Request request : requests) {
				if (request.path.equals(path)) {
					return request;
				}
			}
			Thread.sleep(20);
		} while (System.nanoTime() < end);
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		Request request = new Request(exchange, body.toByteArray());
		requests.add(request);
		byte[] reply = bodies.getOrDefault(request.path, new byte[0]);
		exchange.sendResponseHeaders(codes.getOrDefault(request.path, 200), reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
