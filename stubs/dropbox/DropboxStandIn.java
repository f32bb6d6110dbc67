/*
 * Stand-in for Dropbox's content server (content.dropboxapi.com), which can't be reached here. It serves the files of
 * a local folder through POST /2/files/download the way Dropbox's download API does, so that the real Dropbox SDK
 * downloads through it. JDK only; run it from the project root (binding port 443 needs root):
 *
 *     java stubs/dropbox/DropboxStandIn.java <folder> <access key>
 *
 * A client reaches it with -Djdk.net.hosts.file=stubs/dropbox/hosts and stubs/dropbox/trust first on its class path,
 * which holds this server's certificate in the SDK's trust store format.
 *
 * standin.p12 (password "standin") was made with
 *     keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=content.dropboxapi.com"
 *         -ext SAN=dns:content.dropboxapi.com,dns:api.dropboxapi.com -keystore stubs/dropbox/standin.p12
 *         -storetype PKCS12 -storepass standin
 * and trust/com/dropbox/core/trusted-certs.raw holds its certificate (keytool -exportcert, DER) as a big-endian
 * unsigned 16-bit length, the DER bytes and a closing zero length.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStandIn {
    private static final char[] PASSWORD = "standin".toCharArray();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java stubs/dropbox/DropboxStandIn.java <folder> <access key>");
            System.exit(4);
        }
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        String authorization = "Bearer " + args[1];

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/dropbox/standin.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/2/files/download", exchange -> {
            try (exchange) {
                download(exchange, root, authorization);
            }
        });
        server.start();
        System.out.println("Dropbox stand-in serving " + root + " at https://content.dropboxapi.com (127.0.0.1:443)");
    }

    /**
     * Answer a download request: the file's bytes with its metadata in the Dropbox-API-Result header, or Dropbox's
     * JSON error for a wrong access key or a path that isn't there.
     */
    private static void download(HttpExchange exchange, Path root, String authorization) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "invalid_access_token/..", "{\".tag\": \"invalid_access_token\"}");
            return;
        }

        String path = pathArgument(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        Path file = path == null ? null : root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
            error(exchange, 409, "path/not_found/..", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
            return;
        }

        long size = Files.size(file), modified = Files.getLastModifiedTime(file).toMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = quote(format.format(new Date(modified)));
        String result = "{\".tag\": \"file\", \"name\": " + quote(file.getFileName().toString()) +
                ", \"id\": " + quote("id:" + UUID.nameUUIDFromBytes(path.toLowerCase().getBytes(StandardCharsets.UTF_8))) +
                ", \"client_modified\": " + time + ", \"server_modified\": " + time +
                ", \"rev\": " + quote(String.format("%016x", modified)) + ", \"size\": " + size +
                ", \"path_display\": " + quote(path) + ", \"path_lower\": " + quote(path.toLowerCase()) + "}";
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Dropbox-API-Result", result);
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void error(HttpExchange exchange, int status, String summary, String error) throws IOException {
        byte[] body = ("{\"error_summary\": " + quote(summary) + ", \"error\": " + error + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The string value of "path" in the JSON request argument, or null if there is none.
     */
    private static String pathArgument(String json) {
        if (json == null) return null;
        int key = json.indexOf("\"path\"");
        int i = key < 0 ? -1 : json.indexOf('"', json.indexOf(':', key + 6) + 1);
        if (i < 0) return null;

        StringBuilder value = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return value.toString();
            if (c == '\\') {
                char escaped = json.charAt(++i);
                switch (escaped) {
                    case 'u': value.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                    case 'n': value.append('\n'); break;
                    case 't': value.append('\t'); break;
                    case 'r': value.append('\r'); break;
                    case 'b': value.append('\b'); break;
                    case 'f': value.append('\f'); break;
                    default: value.append(escaped);
                }
            } else {
                value.append(c);
            }
        }
        return null;
    }

    /**
     * A JSON string literal that is safe in an HTTP header: quotes, backslashes, controls and non-ASCII escaped.
     */
    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
