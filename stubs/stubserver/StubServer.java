// Stand-in for the publisher's and the ad server's HTTPS endpoints (not the real servers): it
// answers the requests that the app makes from the files in stubs/data, on 127.0.0.1:443.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static HttpsServer server;

    /** The self-signed certificate that the build makes for both host names. */
    public static SSLContext ssl() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Listens with that certificate. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        // The address that stubs/hosts gives the host names (127.0.0.1).
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.adserver.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        switch (path) {
            case "/eula/confirmation_page/get_eula_confirmation_page.php":
                body = versioned("eula/confirmation_page_" + query.get("ad") + ".htm", "page_ver=", query.get("page_ver"));
                break;
            case "/eula/get_eula.php":
                body = versioned("eula/syronor_eula.html", "eula_ver=", query.get("eula_ver"));
                break;
            case "/ad/rectangle/get_ad.php":
            case "/ad/rectangle_test/get_ad.php":
                body = read(path.substring(1, path.lastIndexOf('/')) + "/ad_" + query.get("lang") + ".json");
                break;
            case "/ad/get_ver.php":
                body = newsVersion(query.get("v"), query.get("la"));
                break;
            default:
                body = read(path.substring(1));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A repeated parameter takes its last value. */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /**
     * The whole page set, whose first line is KEY + its version list; KEY + "99999999" when the asked
     * list already holds every version of that line.
     */
    private static byte[] versioned(String file, String key, String asked) throws IOException {
        byte[] page = read(file);
        if (page == null) return null;
        String first = new String(page, StandardCharsets.UTF_8).split("\n", 2)[0].trim();
        String[] current = first.substring(key.length()).split(",");
        if (asked != null && Arrays.asList(asked.split(",")).containsAll(Arrays.asList(current))) {
            return (key + "99999999").getBytes(StandardCharsets.UTF_8);
        }
        return page;
    }

    /** ad/news/version.txt holds "VERSION,HEIGHT"; the page is the one for the asked language. */
    private static byte[] newsVersion(String asked, String language) throws IOException {
        byte[] data = read("ad/news/version.txt");
        if (data == null) return null;
        String current = new String(data, StandardCharsets.UTF_8).trim();
        if (current.split(",")[0].equals(asked)) return "OK".getBytes(StandardCharsets.UTF_8);
        String page = "news/news_" + ("ja".equals(language) ? "ja" : "en") + ".html";
        return ("UPDATE," + current + "," + page).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(String name) throws IOException {
        Path root = Paths.get(System.getProperty("stub.server.data", "stubs/data")).toAbsolutePath().normalize();
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) return null;
        return Files.readAllBytes(file);
    }
}
