// Stand-in für die beiden Server, die die App nennt und die hier nicht zu erreichen sind:
//   upload.example:  POST /post_it.php mit un, pw, fn, data speichert data unter dem Namen fn im Ordner
//                    und antwortet, was gespeichert wurde;
//   updates.example: GET /flensor/<Datei> liefert die Datei aus dem Ordner (404, wenn sie fehlt).
// Die App erreicht ihn über die JVM-Einstellungen http.proxyHost/http.proxyPort (dieser Rechner);
// ihre URLs bleiben, wie sie sind. Die Tests starten ihn im Prozess, allein läuft er mit
//   java stubs/stubs/StubServer.java <port> <ordner>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    public static HttpServer start(int port, Path ordner) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/post_it.php", exchange -> {
            Map<String, String> felder = new HashMap<>();
            for (String paar : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] teile = paar.split("=", 2);
                felder.put(URLDecoder.decode(teile[0], UTF_8), teile.length > 1 ? URLDecoder.decode(teile[1], UTF_8) : "");
            }
            String fn = felder.get("fn");
            byte[] data = felder.getOrDefault("data", "").getBytes(UTF_8);
            Files.write(ordner.resolve(fn), data);
            antworten(exchange, 200, fn + " gespeichert, " + data.length + " Bytes");
        });
        server.createContext("/flensor/", exchange -> {
            Path datei = ordner.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(datei)) {
                exchange.sendResponseHeaders(200, Files.size(datei));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(datei, out);
                }
            } else {
                antworten(exchange, 404, "nicht gefunden");
            }
        });
        server.start();
        return server;
    }

    private static void antworten(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
