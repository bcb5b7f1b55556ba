package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in for the two servers of the content-sync SDK (com.velnenor.sonyselect), in plain HTTP
 * on loopback as the SDK talks them, one request a connection. Header names go out exactly as the
 * SDK looks them up ("ETag", "Cache-Control", "Retry-After"): its lookup is case-sensitive, and the
 * host's HttpURLConnection keeps the case it gets.
 * <p>The Select server (url(); the SDK's root URL is root()) serves the channels, lists and items a
 * test made: root (links "channels", "config") → channel list → channel (its lists, each with an
 * "items" link) → items. Channels and lists carry an ETag (the quoted MD5 of the body) and answer 304
 * when the request's "ETag" header holds it; a list sends Cache-Control max-age when the test gave
 * one, and a pending list answers 202 with Retry-After and no body. The config (GET, and POST to its
 * allow/disallow links with {"accountId":...}) keeps personalDataAllowed per account. A path the test
 * made fail answers its status with a JSON error body.
 * <p>GeoIP: the SDK asks the fixed http://geoip.example for the X-Country header; while this server is
 * open the JVM's HTTP proxy setting (http.proxyHost/Port) points at it, and it answers any request for
 * another host with the country the test set (none by default). Loopback addresses bypass that proxy
 * (the JDK's default http.nonProxyHosts), so the Select requests come straight.
 */
public class SelectServer implements Closeable {
    /** A request as the server got it; header names are matched without case. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Request(InputStream in) throws IOException {
            String[] line = readLine(in).split(" ");
            method = line[0];
            URI target = URI.create(line[1]);
            host = target.getHost();
            path = target.getRawPath();
            query = target.getRawQuery();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int colon = h.indexOf(':') < 0 ? h.length() : h.indexOf(':');
                headers.put(h.substring(0, colon).trim(), h.substring(Math.min(colon + 1, h.length())).trim());
            }
            body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }

    /** A list of a channel as the test made it. */
    public static final class ItemList {
        public final String title;
        public final List<String> items = new ArrayList<>();
        public String trackingName;
        public final List<String> types = new ArrayList<>();
        /** Cache-Control max-age in seconds; null sends none. */
        public Integer maxAge;
        /** When above 0, the list is pending: 202 with this Retry-After. */
        public int retryAfter;
        /** The rel of the list's link in its channel. */
        public String rel = "items";

        ItemList(String title) {
            this.title = title;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<ItemList>> channels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<ItemList> lists = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> personalData = new ConcurrentHashMap<>();
    private final Map<String, Object[]> errors = new ConcurrentHashMap<>();
    private volatile String country;
    private final ServerSocket socket;

    public SelectServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::run, "select-server");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public String root() {
        return url() + "/root";
    }

    /** The country GeoIP answers (X-Country). */
    public void country(String country) {
        this.country = country;
    }

    /** Adds a list with the given item JSON texts to a channel (made on first use). */
    public ItemList list(String channel, String title, String... items) {
        ItemList list = new ItemList(title);
        Collections.addAll(list.items, items);
        lists.add(list);
        channels.computeIfAbsent(channel, c -> Collections.synchronizedList(new ArrayList<>())).add(list);
        return list;
    }

    public boolean isPersonalDataAllowed(String accountId) {
        return Boolean.TRUE.equals(personalData.get(accountId));
    }

    /** Makes path answer status with the error body the SDK reads. */
    public void error(String path, int status, String endUserTitle, String endUserMessage, String errorMessage) {
        errors.put(path, new Object[] {status, endUserTitle, endUserMessage, errorMessage});
    }

    private void run() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                Map<String, String> headers = new LinkedHashMap<>();
                int code;
                String body;
                try {
                    Request r = new Request(s.getInputStream());
                    requests.add(r);
                    Object[] answer = serve(r, headers);
                    code = (Integer) answer[0];
                    body = (String) answer[1];
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    code = 500;
                    body = "";
                }
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " Status\r\n");
                headers.put("Content-Length", String.valueOf(data.length));
                headers.put("Connection", "close");
                headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
                OutputStream out = s.getOutputStream();
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.write(data);
                out.flush();
            } catch (IOException e) {
                // closed, or the client left
            }
        }
    }

    /** Answers one request: {status, body}; response headers go into headers. */
    private Object[] serve(Request r, Map<String, String> headers) {
        if (r.host != null && !r.host.equals("127.0.0.1")) {
            // Through the proxy setting: GeoIP.
            if (country != null) {
                headers.put("X-Country", country);
            }
            return new Object[] {200, ""};
        }
        headers.put("Content-Type", "application/json");
        Object[] error = errors.get(r.path);
        if (error != null) {
            JsonObject body = new JsonObject();
            body.addProperty("endUserTitle", (String) error[1]);
            body.addProperty("endUserMessage", (String) error[2]);
            body.addProperty("errorMessage", (String) error[3]);
            body.add("errorMessageLinks", new JsonArray());
            return new Object[] {error[0], body.toString()};
        }
        String[] part = r.path.split("/");
        if (r.path.equals("/root")) {
            JsonArray links = new JsonArray();
            links.add(link(null, "channels", url() + "/channels"));
            links.add(link(null, "config", url() + "/config"));
            JsonObject root = new JsonObject();
            root.add("links", links);
            return new Object[] {200, root.toString()};
        } else if (r.path.equals("/channels")) {
            JsonArray links = new JsonArray();
            for (String name : channels.keySet()) {
                links.add(link(name, "channel", url() + "/channels/" + name));
            }
            JsonObject list = new JsonObject();
            list.add("channels", links);
            return new Object[] {200, list.toString()};
        } else if (part.length == 3 && part[1].equals("channels") && channels.containsKey(part[2])) {
            JsonArray lists = new JsonArray();
            for (ItemList list : channels.get(part[2])) {
                JsonArray links = new JsonArray();
                links.add(link(null, list.rel, url() + "/lists/" + this.lists.indexOf(list)));
                JsonObject entry = new JsonObject();
                entry.addProperty("title", list.title);
                entry.add("links", links);
                lists.add(entry);
            }
            JsonObject channel = new JsonObject();
            channel.addProperty("name", part[2]);
            channel.add("lists", lists);
            return tagged(r, headers, channel.toString());
        } else if (part.length == 3 && part[1].equals("lists") && part[2].matches("\\d+")
                && Integer.parseInt(part[2]) < lists.size()) {
            ItemList list = lists.get(Integer.parseInt(part[2]));
            if (list.retryAfter > 0) {
                headers.put("Retry-After", String.valueOf(list.retryAfter));
                return new Object[] {202, ""};
            }
            JsonObject body = new JsonObject();
            body.addProperty("title", list.title);
            body.addProperty("trackingName", list.trackingName);
            JsonArray types = new JsonArray();
            list.types.forEach(types::add);
            body.add("types", types);
            JsonArray items = new JsonArray();
            for (String item : list.items) {
                items.add(new JsonParser().parse(item));
            }
            body.add("items", items);
            if (list.maxAge != null) {
                headers.put("Cache-Control", "max-age=" + list.maxAge);
            }
            return tagged(r, headers, body.toString());
        } else if (r.path.equals("/config") && "GET".equals(r.method)) {
            JsonArray links = new JsonArray();
            links.add(link(null, "allowpersonaldata", url() + "/config/allow"));
            links.add(link(null, "disallowpersonaldata", url() + "/config/disallow"));
            JsonObject config = new JsonObject();
            config.addProperty("personalDataAllowed", isPersonalDataAllowed(LoopbackServer.params(r.query).get("accountId")));
            config.add("links", links);
            return new Object[] {200, config.toString()};
        } else if (r.path.startsWith("/config/") && "POST".equals(r.method)) {
            JsonObject body = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            personalData.put(body.get("accountId").getAsString(), r.path.equals("/config/allow"));
            return new Object[] {200, ""};
        }
        return new Object[] {404, ""};
    }

    private static JsonObject link(String id, String rel, String href) {
        JsonObject link = new JsonObject();
        if (id != null) {
            link.addProperty("id", id);
            link.addProperty("title", id);
        }
        link.addProperty("rel", rel);
        link.addProperty("href", href);
        return link;
    }

    /** The body with its ETag, or 304 without a body when the request's "ETag" header holds it. */
    private static Object[] tagged(Request r, Map<String, String> headers, String body) {
        String etag = "\"" + ResourceServer.md5(body.getBytes(StandardCharsets.UTF_8)) + "\"";
        headers.put("ETag", etag);
        return etag.equals(r.headers.get("ETag")) ? new Object[] {304, ""} : new Object[] {200, body};
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        socket.close();
    }
}
