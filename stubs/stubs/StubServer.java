// Stand-in für die beiden Server, die die App nennt und die hier nicht zu erreichen sind:
//   upload.example:  HTTPS, POST /post_it.php mit un, pw, fn, data speichert data unter dem Namen fn im
//                    Ordner und antwortet, was gespeichert wurde;
//   updates.example: HTTP, GET /flensor/<Datei> liefert die Datei aus dem Ordner (404, wenn sie fehlt).
// Die App erreicht ihn über die JVM-Einstellungen http.proxyHost/http.proxyPort (dieser Rechner) und
// https.proxyHost/https.proxyPort (der Tunnel für CONNECT); ihre URLs bleiben, wie sie sind. Das
// Zertifikat für upload.example macht keytool selbst signiert als schluessel.p12 im Ordner (Passwort
// "stubstub"); die App nimmt es als Truststore. Die Tests starten ihn im Prozess, allein läuft er mit
//   java stubs/stubs/StubServer.java <port> <ordner>      (Tunnel: <port>+1)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    static final String PASSWORT = "stubstub";

    // updates.example
    public static HttpServer start(int port, Path ordner) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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

    // upload.example: HTTPS hinter einem Tunnel, der CONNECT annimmt und die Bytes durchreicht
    public static ServerSocket tunnel(int port, Path ordner) throws Exception {
        Path p12 = ordner.resolve("schluessel.p12");
        if (!Files.exists(p12)) {
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keyalg", "RSA", "-alias", "upload", "-dname", "CN=upload.example", "-ext", "SAN=dns:upload.example",
                    "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", PASSWORT).inheritIO().start().waitFor();
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl(p12)));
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
        server.start();
        ServerSocket tunnel = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket app = tunnel.accept();
                    InputStream ein = app.getInputStream();
                    // Kopf der CONNECT-Anfrage bis zur Leerzeile überlesen
                    for (int zeilenende = 0, b; zeilenende < 4 && (b = ein.read()) >= 0; ) {
                        zeilenende = (b == '\r' || b == '\n') ? zeilenende + 1 : 0;
                    }
                    app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                    Socket ziel = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
                    new Thread(() -> durchreichen(app, ziel)).start();
                    new Thread(() -> durchreichen(ziel, app)).start();
                }
            } catch (IOException e) {
                server.stop(0); // Tunnel geschlossen
            }
        }).start();
        return tunnel;
    }

    private static void durchreichen(Socket von, Socket nach) {
        try (nach) {
            von.getInputStream().transferTo(nach.getOutputStream());
        } catch (IOException e) {
            // Gegenseite zu
        }
    }

    // Schlüssel und Vertrauen aus schluessel.p12: für den Server und für die App
    public static SSLContext ssl(Path p12) throws Exception {
        KeyStore schluessel = KeyStore.getInstance(p12.toFile(), PASSWORT.toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(schluessel, PASSWORT.toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(schluessel);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return ssl;
    }

    private static void antworten(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        tunnel(Integer.parseInt(args[0]) + 1, Path.of(args[1]));
    }
}
