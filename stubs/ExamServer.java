/*
 * Stand-in for the exam server, which can't be had here: a small working replacement that serves
 * the exam in stubs/exam/ to the app and keeps the results it sends.
 *
 *   GET  /exam          {"id": ..., "exercises": [...], "files": [{"file": ..., "md5": ...}]}
 *   GET  /files/<name>  the file from stubs/exam/files/ (404 when there is none)
 *   POST /results       stores the body in stubs/results/ and prints a line
 *
 * Start: java stubs/ExamServer.java [examId] [port]. The exam id defaults to stubs/exam/id, the
 * port to 8765, where the app's kBaseUrl points.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ExamServer {
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer server;
	private final Path examDir;
	private final Path resultsDir;
	private final String examId;

	public ExamServer(Path examDir, Path resultsDir, String examId, int port) throws IOException {
		this.examDir = examDir;
		this.resultsDir = resultsDir;
		this.examId = examId != null ? examId
				: new String(Files.readAllBytes(examDir.resolve("id")), StandardCharsets.UTF_8).trim();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The files the app downloads, with their md5s. */
	public List<String[]> files() throws IOException {
		List<String[]> files = new ArrayList<>();
		try (Stream<Path> paths = Files.list(examDir.resolve("files"))) {
			for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
				files.add(new String[] { path.getFileName().toString(), md5(Files.readAllBytes(path)) });
			}
		}
		return files;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (method.equals("GET") && path.equals("/exam")) {
			StringBuilder json = new StringBuilder("{\"id\":\"").append(examId).append("\",\"exercises\":");
			json.append(new String(Files.readAllBytes(examDir.resolve("exercises.json")), StandardCharsets.UTF_8).trim());
			json.append(",\"files\":[");
			List<String[]> files = files();
			for (int i = 0; i < files.size(); i++) {
				json.append(i > 0 ? "," : "").append("{\"file\":\"").append(files.get(i)[0])
						.append("\",\"md5\":\"").append(files.get(i)[1]).append("\"}");
			}
			reply(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && path.startsWith("/files/")) {
			Path filesDir = examDir.resolve("files");
			Path file = filesDir.resolve(path.substring("/files/".length())).normalize();
			if (file.getParent() != null && file.getParent().equals(filesDir) && Files.isRegularFile(file)) {
				reply(exchange, 200, Files.readAllBytes(file));
			} else {
				reply(exchange, 404, new byte[0]);
			}
		} else if (method.equals("POST") && path.equals("/results")) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Files.createDirectories(resultsDir);
			Path stored = resultsDir.resolve("result-" + System.currentTimeMillis() + ".json");
			Files.write(stored, body);
			System.out.println("Ergebnis erhalten: " + stored + " (" + body.length + " Bytes)");
			reply(exchange, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		Path stubs = Paths.get("stubs");
		ExamServer server = new ExamServer(stubs.resolve("exam"), stubs.resolve("results"),
				args.length > 0 ? args[0] : null, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		System.out.println("Exam server: http://localhost:" + server.server.getAddress().getPort()
				+ "/ (exam " + server.examId + ")");
	}
}
