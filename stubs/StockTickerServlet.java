/*
 * Stand-in for the quote servlet that StockTicker reads from its ServletPath; the real servlet
 * and its quote feed are not part of this project. It serves, in request order, the quotes of
 * stubs/quotes.txt (one "SYMBOL|Name|Price|Change|PercentChange" a line, read on every request)
 * as a Vector of Hashtables, or with mode=logo the Base64 text of stubs/logos/SYMBOL.png, with
 * null for a symbol it has nothing for. Run from the project root:
 *     java stubs/StockTickerServlet.java [port]      (port 8080 by default, localhost only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class StockTickerServlet {
	static final String PATH = "/servlet/com.novell.stockticker.StockTickerServlet";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, StockTickerServlet::handle);
		server.start();
		System.out.println("quote servlet stand-in at http://localhost:" + port + PATH);
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		boolean logos = "logo".equals(query.get("mode"));
		Map<String, Hashtable<String, String>> quotes = logos ? null : readQuotes();

		Vector<Object> reply = new Vector<>();
		for (String symbol : query.getOrDefault("symbol", "").trim().split(" +")) {
			if (logos) {
				Path logo = Path.of("stubs", "logos", symbol + ".png");
				reply.add(Files.isRegularFile(logo) ? Base64.getEncoder().encodeToString(Files.readAllBytes(logo)) : null);
			} else
				reply.add(quotes.get(symbol));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(reply);
		}
		ex.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
		ex.sendResponseHeaders(200, bytes.size());
		try (OutputStream body = ex.getResponseBody()) {
			bytes.writeTo(body);
		}
	}

	static Map<String, Hashtable<String, String>> readQuotes() throws IOException {
		Map<String, Hashtable<String, String>> quotes = new HashMap<>();
		for (String line : Files.readAllLines(Path.of("stubs", "quotes.txt"))) {
			String[] f = line.trim().split("\\|");
			if (f.length < 5)
				continue;
			Hashtable<String, String> quote = new Hashtable<>();
			quote.put("Name", f[1]);
			quote.put("Price", f[2]);
			quote.put("Change", f[3]);
			quote.put("PercentChange", f[4]);
			quotes.put(f[0], quote);
		}
		return quotes;
	}
}
