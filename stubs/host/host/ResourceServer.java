package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the resource server (theme list, package sets, icons, message documents) on loopback
 * over HTTPS: it serves the files a test put, GET and HEAD, each with its Content-Length and an ETag
 * that is the quoted MD5 hex of the file (or the one the test gave), and answers 304 to a matching
 * If-None-Match and 404 to anything else. The app is pointed at url() by its debug setting
 * (debug_menu_preferences resource_preference).
 */
public class ResourceServer extends LoopbackServer {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> etags = new ConcurrentHashMap<>();

    /** Serves data at path (starting with "/") with its MD5 as ETag. */
    public ResourceServer put(String path, byte[] data) {
        return put(path, data, "\"" + md5(data) + "\"");
    }

    /** Serves data at path with the given ETag header (null: none). */
    public ResourceServer put(String path, byte[] data, String etag) {
        files.put(path, data);
        if (etag == null) {
            etags.remove(path);
        } else {
            etags.put(path, etag);
        }
        return this;
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void serve(Request r, HttpExchange x) throws IOException {
        byte[] data = files.get(r.path);
        if (data == null || !("GET".equals(r.method) || "HEAD".equals(r.method))) {
            respond(x, data == null ? 404 : 405, new byte[0]);
            return;
        }
        String etag = etags.get(r.path);
        if (etag != null) {
            x.getResponseHeaders().set("ETag", etag);
        }
        if (etag != null && etag.equals(r.headers.getFirst("If-None-Match"))) {
            respond(x, 304, new byte[0]);
            return;
        }
        if ("HEAD".equals(r.method)) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        }
        respond(x, 200, data);
    }
}
