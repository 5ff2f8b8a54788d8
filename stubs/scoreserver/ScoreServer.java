/*
 * Stand-in for the game's online high-score server, which can't be had here. It listens on
 * loopback, keeps the game stats posted to /upload in memory, and answers /scores with the top
 * ten stored games, best score first, one form-encoded line each.
 * Run it with: java -cp target/classes scoreserver.ScoreServer [port]
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	/** The port that the app's high_score_server setting names. */
	public static final int DEFAULT_PORT = 8642;

	private final HttpServer server;
	private final List<Map<String, String>> games = new ArrayList<>();

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/upload", this::upload);
		server.createContext("/scores", this::scores);
		server.start();
	}

	/** The stored games, each a map of the uploaded fields. */
	public synchronized List<Map<String, String>> getGames() {
		return new ArrayList<>(games);
	}

	public void stop() {
		server.stop(0);
	}

	private void upload(HttpExchange exchange) throws IOException {
		Map<String, String> game = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) game.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		int code = 200;
		try {
			Integer.parseInt(game.get("score"));
			synchronized (this) {
				games.add(game);
			}
		} catch (NumberFormatException e) {
			code = 400;
		}
		reply(exchange, code, "");
	}

	private void scores(HttpExchange exchange) throws IOException {
		List<Map<String, String>> top = getGames();
		top.sort(Comparator.comparingInt((Map<String, String> g) -> Integer.parseInt(g.get("score"))).reversed());
		StringBuilder reply = new StringBuilder();
		for (Map<String, String> game : top.subList(0, Math.min(10, top.size()))) {
			for (String field : new String[] { "name", "location", "score", "combo" }) {
				reply.append(field).append('=').append(URLEncoder.encode(game.getOrDefault(field, ""), StandardCharsets.UTF_8)).append(field.equals("combo") ? "\n" : "&");
			}
		}
		reply(exchange, 200, reply.toString());
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new ScoreServer(port);
		System.out.println("Score server listening on 127.0.0.1:" + port);
	}
}
