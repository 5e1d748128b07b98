/*
 * Stand-in for the app's backend (the "wapi" web API and the "tix" ticketing API, plus the few
 * static files the app fetches from fixed hosts). It serves on loopback (127.0.0.1) only and
 * answers from its own small data set (Data.java): nothing is canned, every answer is computed.
 *
 * Layout of URLs (PORT = the bound port):
 *   http://127.0.0.1:PORT/wapi/v1/...   wapi  (client_api_url = .../wapi/, client_api_version = v1/)
 *   http://127.0.0.1:PORT/tix/v1/...    tix   (tix_api_url   = .../tix/,  tix_api_version   = v1/)
 *   http://127.0.0.1:PORT/tix/...       ticket base (tix_api_url without version)
 *   http://127.0.0.1:PORT/s3/data/<lang>/locality.json, /v1/apis/wapi, /v1/apis/wtix,
 *   /s3/carriers/icons-x2/<id>.png, /carrier/<id>/book   the fixed https hosts' paths, served at the root
 *   http://127.0.0.1:PORT/_stub/events   the events received so far (for tests run against a separate process)
 *
 * Start: ApiServer.start(port) in-process (0 = free port), or main: java -cp target/classes:<gson jar> stubs.server.ApiServer [port].
 * Settings (system properties): stubs.server.port (main's default 8080), stubs.server.formVersion (default "2.3.0",
 * "2.4.0" = Adyen encrypted card fields), stubs.server.minBuild (auth answers 401/3003 below this Build-Number),
 * stubs.server.pingCity (city id reported as the ping's IP location, default NYC).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Every request goes through handle on an eight-thread daemon pool, which reads the body and takes
 * the X-TOKEN header with any leading Bearer dropped. It maps that token to a Session that has not
 * expired, then picks wapiRoute, tixRoute, the unversioned tix ticket base or staticRoute from the
 * path. A route returns either a map, sent as 200 JSON, or a Res with its own status and type. An
 * ApiError becomes its status with the error model inside that area's envelope, and any other
 * runtime exception becomes a 503. Sessions, users added at sign-in and received events sit in
 * concurrent collections shared across request threads.
 */
public final class ApiServer {
    /** The version path segment the app appends to client_api_url / tix_api_url. */
    public static final String VERSION = "v1/";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private volatile Clock clock = Clock.systemUTC();
    final Search search = new Search(this);
    final Booking booking = new Booking(this);
    final List<Data.User> users = new CopyOnWriteArrayList<>(Data.USERS);
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** A signed-in (userId set) or anonymous session, keyed by its token. */
    record Session(String token, String sessionId, String identityId, String userId, long iat, long exp) {
        String owner() { return userId != null ? userId : "anon:" + sessionId; }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        booking.seed();
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }
    /** http://127.0.0.1:PORT/ - also the base that replaces https://static-01.travel.example/ and https://wke-api.dev.travel.example/. */
    public String rootUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public String staticBaseUrl() { return rootUrl(); }
    /** Value for client_api_url (the app appends client_api_version = VERSION). */
    public String wapiUrl() { return rootUrl() + "wapi/"; }
    /** Value for tix_api_url (also the ticket base; the app appends tix_api_version = VERSION). */
    public String tixUrl() { return rootUrl() + "tix/"; }
    /** Full wapi base incl. version, as the app composes it and as wapi_custom_endpoint expects. */
    public String wapiBaseUrl() { return wapiUrl() + VERSION; }
    /** Full tix base incl. version, as the app composes it and as tix_custom_endpoint expects. */
    public String tixBaseUrl() { return tixUrl() + VERSION; }

    /** The users the server starts with, each {id, e-mail, password, first name, last name}: the sign-in stand-in's pool starts with them. */
    public static List<String[]> accounts() {
        return Data.USERS.stream().map(u -> new String[] {u.id(), u.email(), u.password(), u.firstName(), u.lastName()}).toList();
    }

    /** Fixes "now" (prices, alerts, upcoming/past trips) for tests. */
    public void setClock(Clock c) { clock = c; }
    Clock clock() { return clock; }
    LocalDate today(ZoneId z) { return LocalDate.now(clock.withZone(z)); }

    /** Events received on POST wapi events and tix events, each {"api":"wapi"|"tix","event":...}. */
    public List<JsonObject> events() { return Collections.unmodifiableList(events); }
    /** Number of orders stored (bookings and insurance), for tests. */
    public int orderCount() { return booking.count(); }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.server.port", 8080);
        ApiServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in API server on " + s.rootUrl());
        System.out.println("  client_api_url = " + s.wapiUrl() + "   client_api_version = " + VERSION);
        System.out.println("  tix_api_url    = " + s.tixUrl() + "    tix_api_version    = " + VERSION);
        System.out.println("  wapi_custom_endpoint = " + s.wapiBaseUrl() + "   tix_custom_endpoint = " + s.tixBaseUrl());
        System.out.println("  static/wke base (replaces https://static-01.travel.example/ and https://wke-api.dev.travel.example/) = " + s.staticBaseUrl());
        System.out.println("Stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    // ================================ plumbing ================================

    /** One request: method, endpoint (path after the API base), query, body, session from X-TOKEN. */
    static final class Req {
        final String method, endpoint, body;
        final Map<String, String> query;
        final HttpExchange ex;
        final Session session;

        Req(HttpExchange ex, String endpoint, String body, Session session) {
            this.ex = ex; this.method = ex.getRequestMethod(); this.endpoint = endpoint; this.body = body; this.session = session;
            query = parseQuery(ex.getRequestURI().getRawQuery());
        }

        String q(String k, String def) { return query.getOrDefault(k, def); }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }

        JsonElement parsed() {
            if (body == null || body.isBlank()) return new JsonObject();
            try { return JsonParser.parseString(body); }
            catch (JsonParseException e) { throw new ApiError(400, 4000, "BAD_JSON", "Request body is not JSON"); }
        }

        JsonObject json() {
            JsonElement e = parsed();
            if (!e.isJsonObject()) throw new ApiError(400, 4000, "BAD_JSON", "Request body must be a JSON object");
            return e.getAsJsonObject();
        }

        Session need() {
            if (session == null) throw new ApiError(401, 4010, "INVALID_TOKEN", "Missing or expired X-TOKEN; authenticate first");
            return session;
        }
    }

    /** A response other than 200 JSON. */
    record Res(int status, String type, byte[] bytes) {
        static Res json(int status, Object body) { return new Res(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8)); }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> list(Object... items) { return new ArrayList<>(Arrays.asList(items)); }

    static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String k, int def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? (int) Double.parseDouble(o.get(k).getAsString()) : def; }
        catch (RuntimeException e) { throw new ApiError(400, 4000, "BAD_NUMBER", k + " must be a number"); }
    }

    static Map<String, Object> meta() { return obj("offset", 0, "limit", 0, "count", 0); }

    /** wapi envelope: version, error, result, meta. */
    static Map<String, Object> wapi(Object result, Map<String, Object> meta) {
        return obj("version", "1", "error", null, "result", result, "meta", meta == null ? meta() : meta);
    }

    /** tix envelope: result, meta, error. */
    static Map<String, Object> tix(Object result, Map<String, Object> meta) {
        return obj("result", result, "meta", meta == null ? meta() : meta, "error", null);
    }

    private void handle(HttpExchange ex) {
        Object out;
        String area = "static";
        try (ex) {
            try {
                String path = ex.getRequestURI().getRawPath();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String token = ex.getRequestHeaders().getFirst("X-TOKEN");
                token = token == null ? "" : token.replaceFirst("(?i)^Bearer\\s*", "").trim();
                Session session = token.isEmpty() ? null : sessions.get(token);
                if (session != null && session.exp() < Instant.now(clock).getEpochSecond()) session = null;
                Matcher m = Pattern.compile("^/(wapi|tix)/(?:(v\\d+)/)?(.*)$").matcher(path);
                if (m.matches() && (m.group(2) != null || "tix".equals(m.group(1)))) {
                    area = m.group(2) == null ? "ticket" : m.group(1);
                    Req r = new Req(ex, m.group(3), body, session);
                    out = "wapi".equals(area) ? wapiRoute(r) : "tix".equals(area) ? tixRoute(r) : booking.ticketBase(r);
                } else {
                    out = staticRoute(new Req(ex, path.replaceFirst("^/+", ""), body, session));
                }
            } catch (ApiError e) {
                Map<String, Object> env = "wapi".equals(area) ? wapi(null, null) : "static".equals(area) ? obj() : tix(null, null);
                env.put("error", e.model());
                env.putAll(e.envelope);
                out = Res.json(e.status, env);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ApiError err = new ApiError(503, 5030, "SERVER_ERROR", String.valueOf(e));
                Map<String, Object> env = "wapi".equals(area) ? wapi(null, null) : tix(null, null);
                env.put("error", err.model());
                out = Res.json(503, env);
            }
            Res res = out instanceof Res r ? r : Res.json(200, out);
            ex.getResponseHeaders().set("Content-Type", res.type());
            ex.sendResponseHeaders(res.status(), res.bytes().length == 0 ? -1 : res.bytes().length);
            if (res.bytes().length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(res.bytes()); }
        } catch (IOException e) {
            // client went away
        }
    }

    private static void method(Req r, String m) {
        if (!r.method.equalsIgnoreCase(m)) throw new ApiError(405, 4050, "METHOD_NOT_ALLOWED", r.method + " not allowed on " + r.endpoint);
    }

    private Object wapiRoute(Req r) {
        String e = r.endpoint.replaceAll("/+$", "");
        String[] p = e.split("/");
        switch (p[0]) {
            case "auth": method(r, "POST"); return auth(r);
            case "logout.json": method(r, "POST"); if (r.session != null) sessions.remove(r.session.token()); return obj();
            case "ping": method(r, "GET"); return ping(r);
            case "userinfo": method(r, "GET"); return userInfo(r);
            case "travelalerts": method(r, "GET"); return alerts(r);
            case "currency":
                method(r, "GET");
                if (e.equals("currency/supported")) return wapi(new ArrayList<>(Data.CURRENCIES.stream().map(Data.Currency::code).toList()), null);
                if (e.equals("currency/exchangerates")) return rates(r);
                break;
            case "cities": method(r, "GET"); return search.cities(r);
            case "stations": method(r, "GET"); if (p.length == 2) return search.station(dec(p[1])); break;
            case "carriers": method(r, "GET"); if (p.length == 2) return search.carrier(dec(p[1])); break;
            case "maps":
                method(r, "GET");
                if (p.length == 4 && p[1].equals("predictions")) return search.predictions(dec(p[3]));
                if (p.length == 3 && p[1].equals("predictions")) return search.predictions("");
                if (p.length == 5 && p[1].equals("places")) return search.places(dec(p[4]));
                if (p.length == 2 && p[1].equals("geocode")) return search.geocode(r);
                break;
            case "psearch": method(r, "POST"); return search.psearch(r);
            case "aggregate": method(r, "POST"); if (e.equals("aggregate/pricing")) return search.pricing(r); break;
            case "live": method(r, "POST"); if (e.equals("live/link")) return search.liveLink(r); break;
            case "tripinfo": method(r, "POST"); return search.tripInfo(r);
            case "itineraryinfo": method(r, "POST"); return search.itineraryInfo(r);
            case "events": method(r, "POST"); return wapiEvents(r);
            default: break;
        }
        throw new ApiError(404, 4040, "NOT_FOUND", "No wapi endpoint " + r.method + " " + r.endpoint);
    }

    private Object tixRoute(Req r) {
        String e = r.endpoint.replaceAll("/+$", "");
        switch (e) {
            case "events": method(r, "POST"); return tixEvents(r);
            case "book/form/combined": method(r, "POST"); return booking.formCombined(r);
            case "book/form/validate": method(r, "POST"); return booking.validate(r);
            case "book": method(r, "POST"); return booking.book(r);
            case "book/status": method(r, "GET"); return booking.status(r);
            case "book/confirmation": method(r, "GET"); return booking.confirmation(r);
            case "trips": method(r, "GET"); return booking.trips(r);
            case "trips/cancel/check": method(r, "GET"); return booking.cancel(r, false);
            case "trips/cancel": method(r, "POST"); return booking.cancel(r, true);
            case "trips/generateTransitPass": method(r, "POST"); return booking.transitPass(r);
            default: return booking.ticketBase(r);
        }
    }

    // ================================ static files (fixed hosts) ================================

    private Object staticRoute(Req r) throws IOException {
        String p = r.endpoint.replaceAll("/+$", "");
        Matcher m;
        if ((m = Pattern.compile("^s3/data/([^/]+)/locality\\.json$").matcher(p)).matches()) return locality(dec(m.group(1)));
        if (p.equals("v1/apis/wapi")) return list(wapiBaseUrl());
        if (p.equals("v1/apis/wtix")) return list(tixBaseUrl());
        if ((m = Pattern.compile("^s3/carriers/icons-x2/([^/]+)\\.png$").matcher(p)).matches()) return icon(dec(m.group(1)));
        if ((m = Pattern.compile("^carrier/([^/]+)/book$").matcher(p)).matches()) return booking.carrierPage(dec(m.group(1)), r);
        if (p.equals("_stub/events")) return obj("count", events.size(), "events", events);
        if (p.isEmpty()) return obj("wapi", wapiBaseUrl(), "tix", tixBaseUrl(), "static", staticBaseUrl());
        throw new ApiError(404, 4040, "NOT_FOUND", "No file " + r.endpoint);
    }

    private Object locality(String tag) {
        String lang = tag.split("[-_]")[0].toLowerCase(Locale.ROOT);
        if (!Set.of("en", "es", "fr").contains(lang)) throw new ApiError(404, 4041, "NO_LOCALITY", "No locality data for " + tag);
        List<Object> countries = new ArrayList<>();
        for (Data.Country c : Data.COUNTRIES) {
            List<Object> states = null;
            if (c.states() != null) {
                states = new ArrayList<>();
                for (String[] s : c.states()) states.add(obj("id", s[0], "name", s[1]));
            }
            countries.add(obj("id", c.id(), "name", c.names().get(lang), "states", states));
        }
        return obj("countries", countries);
    }

    private Object icon(String carrierId) throws IOException {
        Data.Carrier c = Search.mustCarrier(carrierId);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Math.abs(c.id().hashCode()) & 0xFFFFFF));
        g.fillRoundRect(0, 0, 96, 96, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Res(200, "image/png", out.toByteArray());
    }

    // ================================ auth and account ================================

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    Data.User user(String id) { return users.stream().filter(u -> u.id().equals(id)).findFirst().orElse(null); }

    /** POST auth: build-level (or empty) credentials give an anonymous session; federated ones sign a user in. */
    private Object auth(Req r) {
        int minBuild = Integer.getInteger("stubs.server.minBuild", 0);
        String build = r.header("Build-Number");
        if (build != null && build.matches("\\d+") && Integer.parseInt(build) < minBuild)
            throw new ApiError(401, 3003, "CLIENT_VERSION_NOT_SUPPORTED", "This app version is no longer supported");
        JsonObject body = r.json();
        JsonObject cred = body.has("credentials") && body.get("credentials").isJsonObject() ? body.getAsJsonObject("credentials") : null;
        Data.User user = null;
        if (cred != null && "federated".equals(str(cred, "type", ""))) {
            String provider = str(cred, "provider", ""), token = str(cred, "token", "");
            String email = null, password = null, id = token;
            JsonObject claims = new JsonObject();
            // -1 keeps the empty signature part of an unsigned ("alg": "none") token.
            if (token.split("\\.", -1).length == 3) {
                try {
                    claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                    email = str(claims, "email", null);
                    id = str(claims, "sub", str(claims, "cognito:username", ""));
                } catch (RuntimeException e) {
                    throw new ApiError(401, 4011, "INVALID_CREDENTIALS", "Unreadable " + provider + " token");
                }
            } else if (token.contains("@") && token.contains(":")) {
                email = token.substring(0, token.indexOf(':'));
                password = token.substring(token.indexOf(':') + 1);
            } else if (token.contains("@")) email = token;
            final String em = email, uid = id;
            user = users.stream().filter(u -> u.email().equalsIgnoreCase(String.valueOf(em)) || u.id().equals(uid)).findFirst().orElse(null);
            if (user == null && email != null && Set.of("cognito", "google", "facebook", "apple").contains(provider)) {
                String local = email.substring(0, email.indexOf('@'));
                user = new Data.User("u-" + hex(4), email,
                    str(cred, "firstName", str(claims, "given_name", str(claims, "first_name", local))),
                    str(cred, "lastName", str(claims, "family_name", str(claims, "last_name", ""))), null, true, 0,
                    local.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "") + users.size(), 0);
                users.add(user);
            }
            if (user == null || token.isEmpty() || (password != null && !password.equals(user.password())))
                throw new ApiError(401, 4011, "INVALID_CREDENTIALS", "Unknown user or wrong password for " + provider);
            if (!user.verified()) throw new ApiError(200, 4030, "EMAIL_NOT_VERIFIED", "Please verify " + user.email() + " first");
        }
        long now = Instant.now(clock).getEpochSecond();
        String sessionId = "ses_" + hex(8);
        String identity = "us-east-1:" + (user == null ? UUID.randomUUID()
            : UUID.nameUUIDFromBytes(user.id().getBytes(StandardCharsets.UTF_8)));
        Session s = new Session("tok_" + hex(16), sessionId, identity, user == null ? null : user.id(), now, now + 86400);
        sessions.put(s.token(), s);
        Map<String, Object> result = obj("token", s.token(), "exp", s.exp(), "iat", s.iat(), "sessionId", sessionId,
            "identityId", identity, "userId", user == null ? "anon-" + sessionId : user.id());
        if (user != null) { result.put("email", user.email()); result.put("firstName", user.firstName()); result.put("lastName", user.lastName()); }
        return wapi(result, null);
    }

    private Object userInfo(Req r) {
        Session s = r.need();
        Data.User u = s.userId() == null ? null : user(s.userId());
        if (u == null)
            throw new ApiError(403, 4031, "NOT_SIGNED_IN", "Sign in to see points and referrals")
                .with("result", obj("referral", obj("code", "", "url", ""), "points", obj("available", 0, "pending", 0)));
        int[] pts = booking.points(u);
        // The url goes without a scheme: the app puts "https://" in front (ProfileActivity, ReferralsPointsActivity).
        return wapi(obj("referral", obj("code", u.referralCode(), "url", rootUrl().replaceFirst("^[a-z]+://", "") + "r/" + u.referralCode()),
            "points", obj("available", pts[0], "pending", pts[1]), "name", (u.firstName() + " " + u.lastName()).trim(),
            "firstName", u.firstName(), "lastName", u.lastName(), "email", u.email(), "referrals", u.referrals()), null);
    }

    private Object ping(Req r) {
        String country = r.header("Locale") == null || r.header("Locale").isBlank() ? "US" : r.header("Locale").toUpperCase(Locale.ROOT);
        String al = r.header("Accept-Language");
        String lang = al == null || al.isBlank() ? "en" : al.split("[-_,;]")[0].toLowerCase(Locale.ROOT);
        Data.City c = Data.city(System.getProperty("stubs.server.pingCity", "NYC"));
        Data.Station st = Data.stationsIn(c.id()).get(0);
        String ip = r.ex.getRemoteAddress().getAddress().getHostAddress();
        Map<String, Object> result = obj("message", "pong", "capabilities", list("accounts", "points", "travelAlerts"),
            "suggestion", obj("language", lang, "currency", Data.COUNTRY_CURRENCY.getOrDefault(country, "USD")),
            "settings", obj("datadog", null),
            "ipLocation", obj("inEuropeanUnion", false, "continent", "NA", "country", c.country(), "state", c.state(), "city", c.name(),
                "postalCode", st.postal(), "loc", obj("lng", c.lng(), "lat", c.lat()), "accuracyKm", 20, "inServiceArea", true, "publicIp", ip));
        return wapi(result, obj("offset", 0, "limit", 0, "count", 0, "countryCode", country));
    }

    private Object alerts(Req r) {
        String lang = r.q("locale", "en").split("[-_]")[0].toLowerCase(Locale.ROOT);
        LocalDate today = today(ZoneId.of("UTC"));
        List<Object> out = new ArrayList<>();
        for (Data.Alert a : Data.ALERTS)
            if (Data.alertActive(a, today))
                out.add(obj("id", a.id(), "description", a.text().getOrDefault(lang, a.text().get("en")), "url", a.url(), "dismissable", a.dismissable()));
        return wapi(out, obj("offset", 0, "limit", out.size(), "count", out.size()));
    }

    /** Always 200: unknown codes are left out. */
    private Object rates(Req r) {
        String codes = r.q("code_to", "");
        Map<String, Object> rates = new LinkedHashMap<>();
        for (Data.Currency c : Data.CURRENCIES)
            if (codes.isBlank() || Arrays.stream(codes.split(",")).anyMatch(x -> x.trim().equalsIgnoreCase(c.code()))) rates.put(c.code(), c.rate());
        return wapi(obj("base", "USD", "rates", rates), null);
    }

    private Object wapiEvents(Req r) {
        JsonElement e = r.parsed();
        if (!e.isJsonArray())
            throw new ApiError(400, 4000, "BAD_EVENTS", "events body must be a JSON array").with("result", obj("message", "rejected"));
        e.getAsJsonArray().forEach(x -> events.add(event("wapi", x)));
        return wapi(obj("message", "accepted " + e.getAsJsonArray().size() + " events"), null);
    }

    private Object tixEvents(Req r) {
        JsonElement e = r.parsed();
        if (!e.isJsonArray())
            return Res.json(400, obj("result", obj("success", false),
                "error", obj("name", "BadRequest", "code", 400, "message", "events body must be a JSON array", "status", 400)));
        e.getAsJsonArray().forEach(x -> events.add(event("tix", x)));
        return obj("result", obj("success", true), "error", null);
    }

    private static JsonObject event(String api, JsonElement e) {
        JsonObject o = new JsonObject();
        o.addProperty("api", api);
        o.add("event", e);
        return o;
    }
}
