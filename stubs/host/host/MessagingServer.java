package host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the AR messaging server (in-app messages, token registration, traces, feedback) on
 * loopback over HTTPS: every request must carry the uuid query parameter and an Authorization header
 * that is the lowercase hex SHA-256 of uuid + the API secret + the UTC date (yyyyMMdd), else 401.
 * GET /v1/messaging/{event} answers the message a test set for the event (not alive when none), its
 * balloon, constraints and options as JSON text inside strings, as the format has them;
 * POST /v1/register (device_token), /v1/trace/{label} (message) and /v1/feedback/{id} (value) are
 * stored, a registration without a token answered 400. The app is pointed at url() by its debug
 * setting (debug_menu_preferences list_preference).
 */
public class MessagingServer extends LoopbackServer {
    /** uuid → the device token it registered. */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    /** label, message per trace, in order. */
    public final List<String[]> traces = Collections.synchronizedList(new ArrayList<>());
    /** id, value per feedback, in order. */
    public final List<String[]> feedback = Collections.synchronizedList(new ArrayList<>());

    private final String secret;
    private final Map<String, String> messages = new ConcurrentHashMap<>();

    /** A server that shares the given API secret with the app. */
    public MessagingServer(String secret) {
        this.secret = secret;
    }

    /**
     * Answers event with an alive message: html (or null) and the balloon, constraints and options
     * JSON texts (each or null), which go out as strings.
     */
    public MessagingServer message(String event, String html, String balloon, String constraints,
            String options) {
        JsonObject json = new JsonObject();
        json.addProperty("alive", true);
        json.addProperty("error", 0);
        json.addProperty("html", html);
        json.addProperty("balloon", balloon);
        json.addProperty("constraints", constraints);
        json.addProperty("options", options);
        messages.put(event, json.toString());
        return this;
    }

    /** The Authorization the server expects from uuid today. */
    public String authorization(String uuid) {
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (uuid + secret + date.format(new Date())).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void serve(Request r, HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        String uuid = params(r.query).get("uuid");
        if (uuid == null || !authorization(uuid).equals(r.headers.getFirst("Authorization"))) {
            respond(x, 401, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = params(new String(r.body, StandardCharsets.UTF_8));
        String answer = "{}";
        int code = 200;
        if ("GET".equals(r.method) && r.path.startsWith("/v1/messaging/")) {
            answer = messages.getOrDefault(r.path.substring("/v1/messaging/".length()),
                    "{\"alive\":false,\"error\":0}");
        } else if ("POST".equals(r.method) && r.path.equals("/v1/register")) {
            String token = form.get("device_token");
            if (token == null || token.isEmpty()) {
                code = 400;
            } else {
                registrations.put(uuid, token);
            }
        } else if ("POST".equals(r.method) && r.path.startsWith("/v1/trace/")) {
            traces.add(new String[] {r.path.substring("/v1/trace/".length()), form.get("message")});
        } else if ("POST".equals(r.method) && r.path.startsWith("/v1/feedback/")) {
            feedback.add(new String[] {r.path.substring("/v1/feedback/".length()), form.get("value")});
        } else {
            code = 404;
        }
        respond(x, code, answer.getBytes(StandardCharsets.UTF_8));
    }
}
