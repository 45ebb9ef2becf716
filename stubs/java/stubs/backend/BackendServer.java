/*
 * Stand-in for the app's backend: a small in-memory replacement of the server that ServerConnection
 * and the *Task classes talk to, implementing the backend API the app calls, on 127.0.0.1. Users, locks,
 * tokens and profiles are seeded from a JSON data file (default stubs/backend-data.json, relative
 * to the working directory); sessions, devices and every report live in memory.
 *
 * Set-time command ("setTime" of POST /V2/settime/{segment}): Base64 (no line breaks) of the lock
 * TLV 35 0004 <4 bytes>, the 4 bytes being the server's current time as a big-endian count of
 * minutes since 2000-01-01T00:00:00Z (the format the app reads the lock's clock in,
 * ResourceInfoImpl.setResourceTime). {segment} names the lock: its resource id as the app sends ids
 * (Base64 with + -> -, / -> _, URL-encoded) or hex; a serial number is accepted too.
 *
 * State rules: a PIN package counts as done once reported delivered (/synchronize then leaves out
 * "maintenance"); a blacklist package once its current blackListVersion is reported delivered
 * (/synchronize then leaves out "blackListPackage").
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    public static final String DEFAULT_DATA_FILE = "stubs/backend-data.json";

    private static final String[] RESOURCE_FIELDS = {"resourceId", "macAddress", "description", "address",
            "keyProvider", "additionalInfo", "latitude", "longitude", "serialNumber", "blackListVersion"};
    private static final String[] PROFILE_FIELDS = {"firstName", "lastName", "email", "streetAddress", "city",
            "zipCode", "country", "phoneNumber", "role", "roleName", "accountId", "accountName"};
    private static final String[] EDITABLE_FIELDS = {"firstName", "lastName", "streetAddress", "zipCode", "city",
            "country", "phoneNumber"};

    private final SecureRandom random = new SecureRandom();
    private final long startTime = System.currentTimeMillis();
    private final JSONObject tos;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();    // login name -> {password, profile}
    private final List<JSONObject> locks = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();           // bearer token -> login name
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();  // login name + imei -> device
    private final List<JSONObject> maintenanceReports = new ArrayList<>();
    private final List<JSONObject> blackListDeliveries = new ArrayList<>();
    private final List<JSONObject> pinDeliveries = new ArrayList<>();
    private final List<JSONObject> pinFailures = new ArrayList<>();
    private final List<JSONObject> deviceInfos = new ArrayList<>();
    private final List<JSONObject> setTimeRequests = new ArrayList<>();
    private final ExecutorService executor;
    private final HttpServer http;

    /** A non-200 answer: {"exception": message} with the given status. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port, String dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8));
            tos = data.getJSONObject("tos");
            JSONArray userArray = data.getJSONArray("users");
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject user = userArray.getJSONObject(i);
                users.put(loginName(user.getString("email")), user);
            }
            JSONArray lockArray = data.getJSONArray("locks");
            for (int i = 0; i < lockArray.length(); i++) {
                JSONObject lock = lockArray.getJSONObject(i);
                JSONArray tokens = lock.getJSONArray("tokens");
                for (int j = 0; j < tokens.length(); j++) {
                    JSONObject token = tokens.getJSONObject(j);
                    token.put("notBefore", String.valueOf(startTime + (long) (token.getDouble("validFromHours") * 3600000)));
                    token.put("notAfter", String.valueOf(startTime + (long) (token.getDouble("validToHours") * 3600000)));
                }
                locks.add(lock);
            }
        } catch (JSONException e) {
            throw new IOException("Bad backend data file " + dataFile + ": " + e.getMessage(), e);
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BackendServer");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/api", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 = any free one) with the data file from the system property
     *  "stubs.backend.data", default stubs/backend-data.json. */
    public static BackendServer start(int port) throws IOException {
        return start(port, System.getProperty("stubs.backend.data", DEFAULT_DATA_FILE));
    }

    public static BackendServer start(int port, String dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    /** Standalone: args = [port [data file]]; prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer server = args.length > 1 ? start(port, args[1]) : start(port);
        System.out.println(server.baseUrl());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/api", no trailing slash: the value for oblenex.environment.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    /** Epoch ms the token windows of the data file are relative to. */
    public long startTime() {
        return startTime;
    }

    public synchronized String password(String login) {
        JSONObject user = users.get(loginName(login));
        return user == null ? null : user.optString("password", null);
    }

    /** The profile as GET /myprofile answers it, or null for an unknown user. */
    public synchronized JSONObject profile(String login) {
        try {
            return users.containsKey(loginName(login)) ? profileOf(loginName(login)) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Recorded reports: each is the posted body plus "user" (login name of the session) and, where a
    // lock was identified, "lockResourceId" (hex).

    public synchronized List<JSONObject> maintenanceReports() {
        return new ArrayList<>(maintenanceReports);
    }

    public synchronized List<JSONObject> blackListDeliveries() {
        return new ArrayList<>(blackListDeliveries);
    }

    /** {"user","pathId","lockResourceId","maintenanceId"} per POST /pin/delivered/{id}. */
    public synchronized List<JSONObject> pinDeliveries() {
        return new ArrayList<>(pinDeliveries);
    }

    public synchronized List<JSONObject> pinFailures() {
        return new ArrayList<>(pinFailures);
    }

    public synchronized List<JSONObject> deviceInfos() {
        return new ArrayList<>(deviceInfos);
    }

    /** {"user","segment","lockResourceId","serverTime","setTime"} per answered POST /V2/settime. */
    public synchronized List<JSONObject> setTimeRequests() {
        return new ArrayList<>(setTimeRequests);
    }

    /** Registered devices: the /registerdevice body plus "user" and "hmacKey" (Base64 of the key). */
    public synchronized List<JSONObject> devices() {
        return new ArrayList<>(devices.values());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getRawPath().substring("/api".length());
            answer = route(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Authorization"), body);
        } catch (Fail fail) {
            status = fail.status;
            answer = error(fail.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(String.valueOf(e));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject route(String method, String path, String auth, String body) throws Exception {
        switch (method + " " + path) {
            case "POST /login":
                return login(object(body));
            case "GET /tos":
                return new JSONObject(tos.toString());
            case "POST /registerdevice":
                return registerDevice(user(auth), object(body));
            case "GET /synchronize":
                return synchronize(user(auth));
            case "GET /myprofile":
                return profileOf(user(auth));
            case "PUT /myprofile":
                return editProfile(user(auth), object(body));
            case "POST /changePassword":
                return changePassword(user(auth), object(body));
            case "POST /V2/maintenance":
                return maintenance(user(auth), object(body));
            case "POST /blackListDelivered":
                return blackListDelivered(user(auth), object(body));
            case "POST /V2/deviceinfo":
                return record(user(auth), object(body), deviceInfos);
            default:
                break;
        }
        if (method.equals("POST") && path.startsWith("/V2/settime/")) {
            return setTime(user(auth), path.substring("/V2/settime/".length()));
        } else if (method.equals("POST") && path.startsWith("/pin/delivered/")) {
            return pinReport(user(auth), path.substring("/pin/delivered/".length()), object(body), pinDeliveries);
        } else if (method.equals("POST") && path.startsWith("/pin/failed/")) {
            return pinReport(user(auth), path.substring("/pin/failed/".length()), object(body), pinFailures);
        }
        throw new Fail(404, "No such endpoint: " + method + " /api" + path);
    }

    private JSONObject login(JSONObject request) throws Exception {
        String login = loginName(request.optString("email"));
        JSONObject user = users.get(login);
        if (user == null || !user.getString("password").equals(request.optString("password", null))) {
            throw new Fail(401, "Invalid email or password.");
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, login);
        return new JSONObject().put("token", token);
    }

    private JSONObject registerDevice(String login, JSONObject request) throws Exception {
        X509Certificate certificate;
        try {
            byte[] der = Base64.getMimeDecoder().decode(request.getString("publickey"));
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new Fail(400, "Invalid public key certificate.");
        }
        SecretKey key = KeyGenerator.getInstance("HmacSHA1").generateKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.WRAP_MODE, certificate.getPublicKey());
        String payload = Base64.getEncoder().encodeToString(cipher.wrap(key));
        request.put("user", login).put("hmacKey", Base64.getEncoder().encodeToString(key.getEncoded()));
        devices.put(login + "/" + request.optString("imei"), request);
        return new JSONObject().put("payload", payload);
    }

    private JSONObject synchronize(String login) throws JSONException {
        JSONArray resources = new JSONArray();
        for (JSONObject lock : locks) {
            JSONArray tokens = new JSONArray();
            JSONArray lockTokens = lock.getJSONArray("tokens");
            for (int i = 0; i < lockTokens.length(); i++) {
                JSONObject token = lockTokens.getJSONObject(i);
                if (loginName(token.getString("user")).equals(login)) {
                    tokens.put(new JSONObject().put("token", token.getString("token"))
                            .put("notBefore", token.getString("notBefore")).put("notAfter", token.getString("notAfter")));
                }
            }
            if (tokens.length() == 0) {
                continue;
            }
            JSONObject resource = new JSONObject();
            for (String field : RESOURCE_FIELDS) {
                resource.put(field, lock.has(field) ? lock.get(field) : JSONObject.NULL);
            }
            if (lock.has("softToken")) {
                resource.put("softToken", lock.getBoolean("softToken"));
            }
            if (lock.has("blackListPackage")
                    && !lock.optString("blackListVersion").equals(lock.optString("deliveredBlackListVersion", null))) {
                resource.put("blackListPackage", lock.getJSONArray("blackListPackage"));
            }
            if (lock.has("maintenanceId")) {
                resource.put("maintenanceId", lock.getString("maintenanceId"));
            }
            if (lock.has("maintenance") && !lock.optBoolean("pinDelivered")) {
                resource.put("maintenance", lock.getJSONArray("maintenance"));
            }
            resources.put(resource.put("tokens", tokens));
        }
        return new JSONObject().put("userId", login).put("resources", resources);
    }

    private JSONObject profileOf(String login) throws JSONException {
        JSONObject profile = users.get(login).getJSONObject("profile");
        JSONObject answer = new JSONObject();
        for (String field : PROFILE_FIELDS) {
            answer.put(field, profile.optString(field, ""));
        }
        return answer.put("email", login);
    }

    private JSONObject editProfile(String login, JSONObject request) throws JSONException {
        JSONObject profile = users.get(login).getJSONObject("profile");
        for (String field : EDITABLE_FIELDS) {
            if (request.has(field) && !request.isNull(field)) {
                profile.put(field, request.getString(field));
            }
        }
        return new JSONObject();
    }

    private JSONObject changePassword(String login, JSONObject request) throws Exception {
        JSONObject user = users.get(login);
        if (!user.getString("password").equals(request.optString("oldPassword", null))) {
            throw new Fail(400, "Old password does not match.");
        }
        String newPassword = request.optString("newPassword", null);
        if (newPassword == null || !isPasswordValid(newPassword)) {
            throw new Fail(400, "Given password is not strong enough.");
        }
        user.put("password", newPassword);
        return new JSONObject();
    }

    /** Same rule as ServiceLogic.isPasswordValid. */
    private static boolean isPasswordValid(String password) {
        return password.length() >= 8 && password.length() <= 16
                && Pattern.compile("[A-Z]").matcher(password).find()
                && Pattern.compile("[a-z]").matcher(password).find();
    }

    private static JSONObject record(String login, JSONObject request, List<JSONObject> reports) throws JSONException {
        reports.add(request.put("user", login));
        return new JSONObject();
    }

    private JSONObject maintenance(String login, JSONObject request) throws Exception {
        JSONObject lock = findLock("serialNumber", request.optString("serialNumber"));
        if (lock == null) {
            throw new Fail(404, "Unknown serial number.");
        }
        maintenanceReports.add(request.put("user", login).put("lockResourceId", lock.getString("resourceId")));
        return new JSONObject();
    }

    private JSONObject blackListDelivered(String login, JSONObject request) throws Exception {
        JSONObject lock = findLock("resourceId", request.optString("resourceId"));
        if (lock == null) {
            throw new Fail(404, "Unknown resource.");
        }
        String version = request.optString("snapshotVersion");
        if (version.equals(lock.optString("blackListVersion"))) {
            lock.put("deliveredBlackListVersion", version);
        }
        blackListDeliveries.add(request.put("user", login).put("lockResourceId", lock.getString("resourceId")));
        return new JSONObject();
    }

    private JSONObject pinReport(String login, String pathId, JSONObject request, List<JSONObject> reports)
            throws Exception {
        JSONObject lock = findLock("resourceId", URLDecoder.decode(pathId, StandardCharsets.UTF_8));
        if (lock == null) {
            throw new Fail(404, "Unknown resource.");
        }
        String maintenanceId = request.optString("maintenanceId", null);
        if (maintenanceId == null || !maintenanceId.equals(lock.optString("maintenanceId", null))) {
            throw new Fail(410, "Unknown maintenanceId.");
        }
        if (reports == pinDeliveries) {
            lock.put("pinDelivered", true);
        }
        reports.add(new JSONObject().put("user", login).put("pathId", pathId)
                .put("lockResourceId", lock.getString("resourceId")).put("maintenanceId", maintenanceId));
        return new JSONObject();
    }

    private JSONObject setTime(String login, String segment) throws Exception {
        String id = URLDecoder.decode(segment, StandardCharsets.UTF_8);
        JSONObject lock = findLock("resourceId", id);
        if (lock == null) {
            lock = findLock("serialNumber", id);
        }
        if (lock == null) {
            throw new Fail(404, "Unknown resource.");
        }
        long now = System.currentTimeMillis();
        long minutes = (now - 946684800000L) / 60000L;
        byte[] command = {0x35, 0x00, 0x04, (byte) (minutes >>> 24), (byte) (minutes >>> 16), (byte) (minutes >>> 8),
                (byte) minutes};
        String setTime = Base64.getEncoder().encodeToString(command);
        setTimeRequests.add(new JSONObject().put("user", login).put("segment", segment)
                .put("lockResourceId", lock.getString("resourceId")).put("serverTime", now).put("setTime", setTime));
        return new JSONObject().put("setTime", setTime);
    }

    /** The lock whose hex field equals id given as hex, or as Base64 (standard or with - and _). */
    private JSONObject findLock(String field, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        String hex = id;
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : Base64.getDecoder().decode(id.replace('-', '+').replace('_', '/'))) {
                builder.append(String.format("%02x", b));
            }
            hex = builder.toString();
        } catch (IllegalArgumentException notBase64) {
            // only the hex form can match
        }
        for (JSONObject lock : locks) {
            String value = lock.optString(field);
            if (value.equalsIgnoreCase(id) || value.equalsIgnoreCase(hex)) {
                return lock;
            }
        }
        return null;
    }

    private String user(String authorization) throws Fail {
        String token = authorization == null ? "" : authorization.replaceFirst("(?i)^Bearer\\s+", "").trim();
        String login = sessions.get(token);
        if (login == null) {
            throw new Fail(401, "Missing or unknown bearer token.");
        }
        return login;
    }

    private static JSONObject object(String body) throws Fail {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new Fail(400, "Request body must be a JSON object.");
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("exception", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The lower-cased login name without whitespace, as the app stores it. */
    private static String loginName(String email) {
        return email == null ? "" : email.replaceAll("\\s", "").toLowerCase(Locale.ROOT);
    }
}
