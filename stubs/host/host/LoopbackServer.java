package host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Host stand-in base for the servers the app talks to: an HTTPS server on loopback (127.0.0.1, a free
 * port) whose certificate is the test CA that the test build pins as assets/DigiCertCA.crt (res.sh
 * makes both, target/test-ca.p12). It keeps every request it gets; a subclass answers them.
 */
public abstract class LoopbackServer implements Closeable {
    /** A request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Headers headers;
        public final byte[] body;

        Request(HttpExchange x, byte[] body) {
            method = x.getRequestMethod();
            path = x.getRequestURI().getPath();
            query = x.getRequestURI().getRawQuery();
            headers = x.getRequestHeaders();
            this.body = body;
        }
    }

    /** The test CA's key store (res.sh makes it) and its password. */
    static final String TEST_CA = "target/test-ca.p12";
    static final String TEST_CA_PASSWORD = "testca";

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    protected LoopbackServer() {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(testCa(), TEST_CA_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", x -> {
            try {
                Request r = new Request(x, readAll(x.getRequestBody()));
                requests.add(r);
                serve(r, x);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                respond(x, 500, new byte[0]);
            } finally {
                x.close();
            }
        });
        server.start();
    }

    /** Answers one request (the exchange's body is already read into r.body). */
    protected abstract void serve(Request r, HttpExchange x) throws IOException;

    /** https://127.0.0.1:port, without a trailing slash. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Sends the status and the body (none for HEAD, 304 and 204). Headers are set before. */
    protected static void respond(HttpExchange x, int code, byte[] body) throws IOException {
        boolean none = "HEAD".equals(x.getRequestMethod()) || code == 304 || code == 204 || body.length == 0;
        x.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The test CA: its certificate and key. */
    static KeyStore testCa() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(TEST_CA)) {
            keys.load(in, TEST_CA_PASSWORD.toCharArray());
        }
        return keys;
    }

    /** The decoded query (or form) parameters of a request, in order. */
    public static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
