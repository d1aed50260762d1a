/*
 * Stand-in for the SDK's server (com.lanviza's backend, the "services" host of SessionController.serverUrl,
 * of the asset's serverEndpoint and of the endpointAddress a session start hands out). Plain JDK HTTP
 * server on loopback, in memory. It answers in the shapes the SDK reads and keeps what it receives.
 * Every call is a POST to <base>?method=<name>; the method name is recorded as given, and a call is
 * routed by what it carries (gzip JSON, a JPEG body, WAV samples, its form fields), so no method name
 * needs to be known here. Whether a start is refused, outdated or expired comes from the settings below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {

    /** Kinds of call, as routed. */
    public static final String SESSION_START = "session-start", RESUME = "resume-session", CLOSE = "close-session",
            EVENTS = "events", SCREENSHOT = "screenshot", CRASH = "crash", ANONYMOUS_CRASH = "anonymous-crash",
            USER_DATA = "user-data", FEEDBACK = "feedback", BUILD_INFO = "build-info", AUDIO = "audio",
            CREATE_TESTER = "create-tester", VERIFY_TESTER = "verify-tester", UNKNOWN = "unknown";

    /**
     * The form key of the app token in a session start: SessionController's app token, or Bootstrap's and
     * BackgroundUploader's "tester-project-build-secret" (the key WelcomeActivity sends that same string under).
     */
    static final String TOKEN_KEY = "token";

    // ---- settings (a test or launcher sets these before or between calls) ----
    /** App tokens accepted at session start; empty: any non-blank token. A refused one gets code 107. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The options string (OptionsParser's keywords, comma separated) each session start hands out. */
    public volatile String options = "logcat,cpu,memory,network,battery,wifi,phone-signal,video,shake,screenshot-interval=1";
    /** A newer version on offer: builds numbered below versionCode are answered with code 101. */
    public volatile String appName, newVersion, upgradeUrl;
    public volatile int versionCode;
    /** When true, a client that declines the update ("ignore-auto-update") still gets code 101. */
    public volatile boolean upgradeMandatory;
    /** Build ids (the asset's build) that have expired: code 101 with an expiry dialog. */
    public final Set<Integer> expiredBuilds = ConcurrentHashMap.newKeySet();
    /** When not 0, every session start fails with this code (100 stop recording, 119 offline, others a message). */
    public volatile int failCode;
    /** When true, session starts ask for the build info (activities, permissions, icon). */
    public volatile boolean requestBuildInfo;

    /** One received call: the method as given, the query and form fields, file parts, and the body. */
    public static class Call {
        public final String kind, method;
        public final Map<String, String> fields;
        public final Map<String, byte[]> files;
        public final byte[] body;
        public int status;
        String note = "";

        Call(String kind, String method, Map<String, String> fields, Map<String, byte[]> files, byte[] body) {
            this.kind = kind;
            this.method = method;
            this.fields = fields;
            this.files = files;
            this.body = body;
        }

        public String get(String key) {
            return fields.get(key);
        }
    }

    public static class Session {
        public final String token;
        public final Map<String, String> start;
        public final boolean offline;
        public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
        public volatile String endTime, correlationId;
        public volatile int resumes;

        Session(String token, Map<String, String> start) {
            this.token = token;
            this.start = start;
            this.offline = "1".equals(start.get("isOffline"));
        }
    }

    public static class Tester {
        public final int id, projectId;
        public final String email, secret;

        Tester(int id, int projectId, String email, String secret) {
            this.id = id;
            this.projectId = projectId;
            this.email = email;
            this.secret = secret;
        }
    }

    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final List<Tester> testers = Collections.synchronizedList(new ArrayList<Tester>());
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    /** Starts on 127.0.0.1 at the port (0: any free one) and returns the base URL, ".../services/". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "sdk-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return url();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Where session starts, testers and crashes go. */
    public String url() {
        return base + "services/";
    }

    /** The endpointAddress handed out: where events, screenshots and audio go. */
    public String endpoint() {
        return base + "upload/";
    }

    // ---- what it received ----
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    /** The accepted calls (status under 300) of one kind. */
    public List<Call> calls(String kind) {
        List<Call> out = new ArrayList<Call>();
        for (Call call : calls()) {
            if (call.kind.equals(kind) && call.status < 300) {
                out.add(call);
            }
        }
        return out;
    }

    public Map<String, Session> sessions() {
        return Collections.unmodifiableMap(sessions);
    }

    /** Every event received, in arrival order, each as the SDK sent it. */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<JSONObject>(events);
        }
    }

    /** The events of one type (Event's type number). */
    public List<JSONObject> events(int type) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject event : events()) {
            if (event.optInt("type", -1) == type) {
                out.add(event);
            }
        }
        return out;
    }

    public List<Tester> testers() {
        synchronized (testers) {
            return new ArrayList<Tester>(testers);
        }
    }

    /** Registers a tester of a project (as the project's owner would), with a fresh secret. */
    public Tester addTester(String email, int projectId) {
        synchronized (testers) {
            for (Tester tester : testers) {
                if (tester.projectId == projectId && email != null && email.equalsIgnoreCase(tester.email)) {
                    return tester;
                }
            }
            Tester tester = new Tester(testers.size() + 1, projectId, email, newSecret(8));
            testers.add(tester);
            return tester;
        }
    }

    // ---- HTTP ----
    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(UNKNOWN, null, new LinkedHashMap<String, String>(), new LinkedHashMap<String, byte[]>(), new byte[0]);
        String reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), fields, files);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (isGzip(body)) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String method = fields.remove("method");
            call = new Call(route(body, fields, files), method, fields, files, body);
            reply = answer(call).toString();
        } catch (Exception e) {
            reply = fail(call, 400, 0, "bad request: " + e).toString();
        }
        calls.add(call);
        System.out.println("sdk-server: " + call.method + " [" + call.kind + "] " + summary(call) + " -> " + call.status + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(call.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** What a call is, from what it carries. */
    private static String route(byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        boolean hasToken = fields.get("sessionToken") != null;
        String data = fields.get("data");
        if (body.length > 2 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8) return SCREENSHOT;
        if (body.length > 0 && body[0] == '{' && hasToken) return EVENTS;
        if (files.containsKey("samples")) return AUDIO;
        if (fields.containsKey("activities") || fields.containsKey("permissions")) return BUILD_INFO;
        if (fields.containsKey("endTime")) return CLOSE;
        if (fields.containsKey("email") && fields.containsKey("token")) return CREATE_TESTER;
        if (fields.containsKey("hashedEmails")) return VERIFY_TESTER;
        if (fields.containsKey("text")) return FEEDBACK;
        if (fields.containsKey("stackTrace") && !hasToken) return ANONYMOUS_CRASH;
        if (data != null && hasToken) {
            return data.contains("\"events\"") ? EVENTS : data.contains("\"stackTrace\"") ? CRASH : USER_DATA;
        }
        if (fields.containsKey("wifi") && !hasToken) return SESSION_START;
        if (hasToken && fields.size() == 1) return RESUME;
        return UNKNOWN;
    }

    /** Acts on a call and returns the JSON reply; the call's status is set on the way. */
    private synchronized JSONObject answer(Call call) throws JSONException {
        switch (call.kind) {
            case SESSION_START: return startSession(call);
            case ANONYMOUS_CRASH: return ok(call);
            case CREATE_TESTER: return createTester(call);
            case VERIFY_TESTER: return verifyTester(call);
            case UNKNOWN: return fail(call, 400, 0, "unknown call");
        }
        Session session = sessions.get(String.valueOf(call.get("sessionToken")));
        if (session == null) return fail(call, 404, 107, "unknown session");
        switch (call.kind) {
            case RESUME:
                session.resumes++;
                return ok(call).put("endpointAddress", endpoint());
            case CLOSE:
                session.endTime = call.get("endTime");
                return ok(call);
            case EVENTS:
                return addEvents(call, session);
            case USER_DATA:
                session.correlationId = new JSONObject(call.get("data")).optString("correlationId", null);
                return ok(call);
            default:
                return ok(call);
        }
    }

    private JSONObject addEvents(Call call, Session session) throws JSONException {
        String json = call.get("data") != null ? call.get("data") : new String(call.body, StandardCharsets.UTF_8);
        JSONArray array = new JSONObject(json).getJSONArray("events");
        for (int i = 0; i < array.length(); i++) {
            session.events.add(array.getJSONObject(i));
            events.add(array.getJSONObject(i));
        }
        call.note = array.length() + " events";
        return ok(call);
    }

    /** Refuses (107 token, 101 new version or expired build, or the set failCode) or opens a session. */
    private JSONObject startSession(Call call) throws JSONException {
        Map<String, String> fields = call.fields;
        if (failCode != 0) return fail(call, 200, failCode, "session start refused");
        String token = fields.get(TOKEN_KEY);
        String[] auth = token == null ? null : token.split("-", 4);
        boolean isAuth = auth != null && auth.length == 4 && auth[0].matches("-?\\d+") && auth[1].matches("\\d+")
                && auth[2].matches("-?\\d+");
        int build = -1;
        int project = 0;
        int tester = 0;
        if (isAuth) {
            tester = Integer.parseInt(auth[0]);
            project = Integer.parseInt(auth[1]);
            build = Integer.parseInt(auth[2]);
            if (tester > 0 && !knownTester(tester, auth[3])) return fail(call, 200, 107, "unknown tester");
            if (expiredBuilds.contains(build)) {
                JSONObject dialog = new JSONObject().put("title", "This build has expired").put("button", "Update")
                        .put("action", upgradeUrl != null ? upgradeUrl : base + "download/" + project);
                return fail(call, 200, 101, "build expired").put("dialog", dialog);
            }
        } else {
            if (token == null || token.trim().isEmpty() || (!tokens.isEmpty() && !tokens.contains(token))) {
                return fail(call, 200, 107, "wrong app token");
            }
            String bundle = fields.get("bundleVersion");
            build = bundle != null && bundle.matches("\\d+") ? Integer.parseInt(bundle) : -1;
        }
        String clientOptions = fields.get("options");
        boolean declined = clientOptions != null && new JSONObject(clientOptions).optBoolean("ignore-auto-update");
        if (newVersion != null && build < versionCode && (upgradeMandatory || !declined)) {
            return fail(call, 200, 101, "new version").put("appName", appName).put("newVersion", newVersion)
                    .put("upgradeUrl", upgradeUrl).put("isUpgradeMandatory", upgradeMandatory);
        }
        String sessionToken = newSecret(16);
        sessions.put(sessionToken, new Session(sessionToken, fields));
        JSONObject reply = ok(call).put("sessionToken", sessionToken).put("endpointAddress", endpoint())
                .put("options", options).put("build", build).put("project", project);
        if (isAuth && tester == 0) {
            Tester newTester = addTester(null, project);
            reply.put("credentials", new JSONObject().put("testerId", newTester.id).put("secret", newTester.secret));
        }
        if (requestBuildInfo) reply.put("requestBuildInfo", true);
        return reply;
    }

    private boolean knownTester(int id, String secret) {
        for (Tester tester : testers()) {
            if (tester.id == id && tester.secret.equals(secret)) return true;
        }
        return false;
    }

    private JSONObject createTester(Call call) throws JSONException {
        String email = call.get("email");
        String[] parts = call.get("token").split("-", 4);
        if (email.indexOf('@') < 1 || parts.length < 4 || !parts[1].matches("\\d+")) {
            return fail(call, 200, 0, "bad e-mail or token");
        }
        Tester tester = addTester(email, Integer.parseInt(parts[1]));
        return ok(call).put("testerId", tester.id).put("secret", tester.secret);
    }

    private JSONObject verifyTester(Call call) throws JSONException {
        String projectId = call.get("projectId");
        List<String> hashes = Arrays.asList(call.get("hashedEmails").split(","));
        for (Tester tester : testers()) {
            if (tester.email != null && String.valueOf(tester.projectId).equals(projectId) && hashes.contains(md5(tester.email.toLowerCase()))) {
                return ok(call).put("testerId", tester.id).put("secret", tester.secret);
            }
        }
        return fail(call, 200, 0, "None of the e-mails on this device is a tester of this build.");
    }

    // ---- helpers ----
    private static JSONObject ok(Call call) throws JSONException {
        call.status = 200;
        return new JSONObject().put("status", "ok");
    }

    /** A refusal: "fail" with a message, and the code the SDK reads when there is one. */
    private static JSONObject fail(Call call, int httpStatus, int code, String message) {
        call.status = httpStatus;
        try {
            JSONObject reply = new JSONObject().put("status", "fail").put("message", message);
            return code != 0 ? reply.put("code", code) : reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String summary(Call call) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : call.fields.entrySet()) {
            String value = entry.getValue();
            sb.append(entry.getKey()).append('=').append(value.length() > 40 ? value.substring(0, 40) + "..." : value).append(' ');
        }
        for (Map.Entry<String, byte[]> entry : call.files.entrySet()) {
            sb.append(entry.getKey()).append("=<").append(entry.getValue().length).append(" bytes> ");
        }
        if (call.kind.equals(SCREENSHOT)) {
            sb.append("jpeg=<").append(call.body.length).append(" bytes> ");
        }
        return sb.append(call.note).toString().trim();
    }

    private String newSecret(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte value : bytes) {
            sb.append(String.format("%02x", value & 0xff));
        }
        return sb.toString();
    }

    private static boolean isGzip(byte[] data) {
        return data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return out;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    /** multipart/form-data: text parts go into fields, parts with a filename into files. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // the CRLF before the delimiter
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(end, headersEnd + 4));
            String name = param(headers, "name");
            if (name != null) {
                if (param(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String param(String headers, String key) {
        Matcher matcher = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
