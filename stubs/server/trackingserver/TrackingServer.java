package trackingserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GPS Explorer tracking service: the real one commands the vehicles' trackers and cannot be had here.
 * It also stands in for the third-party pages the app loads (Google Translate, the Google Time Zone API, the FMS
 * dashboard page). {@link #start()} runs one HTTP server per JVM on 127.0.0.1 (a free port, or -Dtrackingserver.port)
 * that serves every host the app names, by path; the app reaches it when -Dgpsexplorer.server is the URL start() returns.
 *
 * Nothing is canned: every reply is computed from an in-memory state and from the request. The state is seeded from
 * stubs/server/trackingserver/data.json (read relative to the working directory, or -Dtrackingserver.data): accounts,
 * vehicles, tracks, messages, device files, rules, jobs, contacts, Bluetooth tags, the FMS catalogue. Tracks are
 * relative to the server's date (day offset + Berlin time of day), so today and the three days before have trips
 * (the server's clock starts at 00:10 Berlin at the earliest). What the app sends is kept and shows where it reads it.
 * Seeded accounts: demo/demo123 (activated, every feature, vehicles 1001-1004), gast/gast123 (activated, data over IP
 * only, no vehicles of its own: sees what demo shares with gast@fleet.example), neu/neu123 (not activated).
 *
 * Routes. The command and node calls check user plus the md5 hex of the password (pwd, node: password).
 *   GET|POST /?module=..&action=..  the command API; query string and form body merged, url-decoded as UTF-8.
 *       Replies "key:=value;.." in ISO-8859-1, JSON with format=json; return:=-1 on success, otherwise
 *       return:=code;reason:=text (HTTP 400; 403 for the credentials). Lists: anzahl, then 1-based keys id1, id2, ..
 *       Dates "yyyy-MM-dd HH:mm:ss" in the JVM's zone (events, jobs, messages, files) or UTC (fms ts).
 *     gpsaccounts checkauth  loginuser + loginpwd (plain) when sent, else user + pwd; resendemail -> the flags
 *                            dataoverip, geofencing, manpos, webaccess, sharekey; "not activated" / "email sent"
 *                 getconfig  overipapp -> {config, favorites} (the stored JSON text)
 *                 setconfig  overipapp, config or favorites (JSON text) -> key:=value even with format=json
 *     accounts    register (no login, POST) email, accpwd, .. -> {success, data.id} | resendregistrationmail id
 *     devices     list mode=cars | allowwebaccess deviceid, email, valid (hours), licence (= sharekey), client
 *                 get mode=packagelist deviceid, date dd-MM-yyyy: that Berlin day's trips (kmN metres, vonN, bisN
 *                     Berlin, dauerN s, stN, kmvN, kmbN) | get mode=package package, range: zlib unless nozlib=1
 *                 setdigi device (or deviceid), digi: the digital outputs, shown by later live positions
 *     fms         get deviceid | get_live fields, showts 0|1
 *     utility     getfields (page/block/field catalogue, labels base64) | getresources mod, language
 *     messenger   list deviceid, inout (1 received, 0 sent), count, before=1&id (JSON)
 *                 set message, deviceid (a,b), language, sourceMessage, sourceLanguage
 *     message     read messageid | delete messageid
 *     manpos      get [deviceid]: a fresh live position at the server's clock, where the vehicle is along its track
 *     job         send deviceid, lat, lon, description (base64), .. | list exclude, templates, gpx, desc | get jobid
 *     rule        set deviceid, type protection|bit|speed, mode, value, lat/lon (NMEA), onevent
 *                 listevents [deviceid]: the events the rules raise along the tracks after they were set, up to now
 *     contacts list | bluetooth list, listadditionaldataidents | sms send number, text | reporting get deviceid, from, to
 *     hld         device files; not in the client yet, so defined here:
 *                 list   deviceid (or device) or all=1, mode (or dir) in|out (default in) -> anzahl, then per file
 *                        fileidN, deviceidN, filenameN (base64 of UTF-8), filesizeN, serviceN, writetimeN,
 *                        readtimeN ("" = not yet), modeN (1 = in: from the vehicle, 0 = out: to the vehicle)
 *                 upload deviceid (or device), filename, data (base64, form body), [service] -> fileid, filesize
 *   GET    /v1/devices | /v1/positions/live | /v1/positions?devices=a,b&from=&to= (UTC yyyy-MM-dd HH:mm:ss)
 *          | /v1/bluetooth/additional/last?ident=&mac=A,B    the node API, JSON, dates UTC yyyy-MM-dd HH:mm:ss
 *   POST   /v1/mobile/register/explorer | DELETE /v1/mobile/device
 *   POST   /language/translate/v2 (multipart or form: q.., target) -> each text as "[target] text"
 *   GET    /maps/api/timezone/json?location=lat,lon&timestamp=s -> the zone computed from the longitude
 *   GET    /gps-explorer/dashboard/dashboard.html -> a page defining setProfile(name) and setValues(object)
 *
 * Tests-only hooks: {@link #now()}, {@link #advance(long)} (the vehicles move on), {@link #reset()}.
 */
public final class TrackingServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    private static HttpServer server;
    private static String baseUrl;
    private static long clockOffset;
    static Fleet fleet;

    private TrackingServer() {
    }

    /** Starts the server once per JVM and returns its base URL "http://127.0.0.1:PORT". */
    public static synchronized String start() {
        if (server != null) return baseUrl;
        try {
            reset();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("trackingserver.port", 0)), 0);
            server.createContext("/", TrackingServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "trackingserver");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread inherits the daemon flag of the thread that starts it: start it from a daemon
            // thread, so the server never keeps a JVM alive
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            return baseUrl;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("tracking server: " + e, e);
        }
    }

    /** Tests-only: the server's clock (ms); tracks, live positions and deliveries follow it. */
    public static synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Tests-only: moves the server's clock on (or back, if negative), so the vehicles move on along their tracks. */
    public static synchronized void advance(long minutes) {
        clockOffset += minutes * Fleet.MINUTE;
    }

    /** Tests-only: back to the seed data and the real clock (what earlier requests stored is dropped). */
    public static synchronized void reset() {
        clockOffset = 0;
        // just after midnight today's first trip has not begun: the clock starts at 00:10 Berlin at the earliest
        LocalTime tod = Instant.ofEpochMilli(now()).atZone(Fleet.BERLIN).toLocalTime();
        if (tod.isBefore(LocalTime.of(0, 10))) clockOffset = (600 - tod.toSecondOfDay()) * 1000L;
        Path path = Paths.get(System.getProperty("trackingserver.data", "stubs/server/trackingserver/data.json"));
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            fleet = new Fleet(JsonParser.parseReader(r).getAsJsonObject(), now());
        } catch (IOException e) {
            throw new IllegalStateException("tracking server: cannot read " + path.toAbsolutePath() + ": " + e, e);
        }
    }

    /** Starts the server by hand (from the project root) and keeps it running. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("GPS Explorer stand-in tracking server: " + start());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------ plumbing

    static final class ApiError extends Exception {
        final int status, code;

        ApiError(int status, int code, String reason) {
            super(reason);
            this.status = status;
            this.code = code;
        }
    }

    static ApiError bad(String reason) {
        return new ApiError(400, 4, reason);
    }

    /** a "key:=value;.." reply (JSON object with format=json, unless text is forced) */
    static final class Text extends LinkedHashMap<String, Object> {
        boolean alwaysText;

        Text() {
            put("return", "-1");
        }

        Text add(String k, Object v) {
            put(k, v);
            return this;
        }
    }

    static final class Req {
        final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String k) {
            List<String> l = params.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String get(String k, String def) {
            String v = get(k);
            return v == null || v.trim().isEmpty() ? def : v.trim();
        }

        String need(String k) throws ApiError {
            String v = get(k, null);
            if (v == null) throw bad("missing parameter " + k);
            return v;
        }

        int num(String k) throws ApiError {
            return (int) dbl(k);
        }

        int num(String k, int def) {
            return Integer.parseInt(get(k, String.valueOf(def)));
        }

        double dbl(String k) throws ApiError {
            try {
                return Double.parseDouble(need(k));
            } catch (NumberFormatException e) {
                throw bad("not a number: " + k);
            }
        }

        List<String> all(String k) {
            List<String> l = params.get(k);
            return l == null ? new ArrayList<String>() : l;
        }

        boolean json() {
            return "json".equalsIgnoreCase(get("format"));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type;
        byte[] body;
        Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
        try {
            readParams(ex, req);
            Object reply;
            synchronized (TrackingServer.class) {
                reply = route(req);
            }
            if (reply instanceof String) {
                type = "text/html; charset=UTF-8";
                body = ((String) reply).getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof Text && (((Text) reply).alwaysText || !req.json())) {
                type = "text/plain; charset=ISO-8859-1";
                body = text((Text) reply).getBytes(LATIN1);
            } else if (reply instanceof byte[]) {
                type = "application/octet-stream";
                body = (byte[]) reply;
            } else {
                type = "application/json; charset=UTF-8";
                body = json(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            if (req.path.startsWith("/v1/") || req.json()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("success", false);
                m.put("return", e.code);
                m.put("reason", e.getMessage());
                type = "application/json; charset=UTF-8";
                body = json(m).getBytes(StandardCharsets.UTF_8);
            } else {
                type = "text/plain; charset=ISO-8859-1";
                body = ("return:=" + e.code + ";reason:=" + clean(e.getMessage())).getBytes(LATIN1);
            }
        } catch (RuntimeException e) {
            status = 500;
            type = "text/plain; charset=ISO-8859-1";
            body = ("return:=99;reason:=" + clean(String.valueOf(e))).getBytes(LATIN1);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object route(Req req) throws ApiError {
        String p = req.path;
        try {
            if (p.isEmpty() || p.equals("/")) return Commands.handle(req);
            if (p.startsWith("/v1/")) return Node.handle(req);
            // These Google paths check no API key and no credentials. The real Translate and Time
            // Zone APIs refuse a request without a valid key.
            if (p.equals("/language/translate/v2")) return Node.translate(req);
            if (p.equals("/maps/api/timezone/json")) return Node.timeZone(req);
            if (p.equals("/gps-explorer/dashboard/dashboard.html")) return Node.dashboard(req);
        } catch (NumberFormatException e) {
            throw bad("not a number: " + e.getMessage());
        }
        throw new ApiError(404, 9, "no such path " + p);
    }

    /** query string, then the body (form-urlencoded or multipart); values decoded as UTF-8 */
    private static void readParams(HttpExchange ex, Req req) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, ct, req.params);
        } else if (body.length > 0) {
            parseForm(new String(body, LATIN1), req.params);
        }
    }

    static void parseForm(String s, Map<String, List<String>> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static void parseMultipart(byte[] body, String ct, Map<String, List<String>> into) {
        String boundary = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, LATIN1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = head.replaceAll("(?is).*name=\"([^\"]*)\".*", "$1");
            String cs = head.matches("(?is).*charset=.*") ? head.replaceAll("(?is).*charset=\"?([\\w-]+).*", "$1") : "UTF-8";
            String value = new String(content.getBytes(LATIN1), Charset.forName(cs));
            into.computeIfAbsent(name, x -> new ArrayList<>()).add(value);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String text(Text m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append(":=").append(clean(String.valueOf(e.getValue())));
        }
        return sb.toString();
    }

    /** a key:=value value: no ";" (the separator) and no line breaks */
    static String clean(String s) {
        return s == null ? "" : s.replace(';', ',').replace('\r', ' ').replace('\n', ' ');
    }

    /** JSON with every non-ASCII character escaped, so it reads the same in any charset */
    static String json(Object o) {
        String s = GSON.toJson(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------ credentials

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The account of the request's user whose password, as md5 hex (any case) in pwd or password, matches;
     * plain passwords count only where the app sends them plain (sms/send, /v1/mobile).
     */
    static Fleet.Account auth(Req req, boolean plainToo) throws ApiError {
        Fleet.Account a = fleet.accounts.get(req.get("user", ""));
        List<String> given = new ArrayList<>(req.all("pwd"));
        given.addAll(req.all("password"));
        boolean ok = false;
        if (a != null) {
            for (String g : given) ok |= g.trim().equalsIgnoreCase(md5(a.password)) || plainToo && g.equals(a.password);
        }
        if (!ok) throw new ApiError(403, 1, "wrong user or password");
        if (!a.activated) throw new ApiError(403, 2, "not activated");
        return a;
    }

    static String b64(String s, Charset cs) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(cs));
    }
}
