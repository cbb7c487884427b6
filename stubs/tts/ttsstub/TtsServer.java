// Stand-in for the TTS server the app fetches pronunciations from (GET /tts.mp3?q=WORD+WORD),
// which can't be had here. It speaks q with Debian's espeak-ng and answers with the WAV bytes;
// 400 when q is missing, 500 when espeak-ng fails. Start it alone with:
//   java stubs/tts/ttsstub/TtsServer.java PORT
package ttsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TtsServer implements HttpHandler {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/tts.mp3", new TtsServer());
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String text = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("q=")) {
				text = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
			}
		}
		byte[] body = new byte[0];
		int status = 400;
		if (text != null && !text.isBlank()) {
			try {
				Process espeak = new ProcessBuilder("espeak-ng", "--stdout", text).start();
				body = espeak.getInputStream().readAllBytes();
				status = espeak.waitFor() == 0 && body.length > 0 ? 200 : 500;
			} catch (IOException | InterruptedException e) {
				status = 500;
			}
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "audio/wav" : "text/plain");
		exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
		if (status == 200) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
