/*
 * Stand-in for the app's backend at https://api.rideapp.example: a small working replacement on
 * the JDK's com.sun.net.httpserver, its state in memory. It serves every call of
 * CosmoBikeRestService, CosmoRestService and VersionCheckerService. Errors are JSON
 * {"errorText": ...} with the status codes VolleyErrorHelper reads; numbers the app reads as
 * doubles are written with a decimal point; ids are strings; dates are ISO 8601 with an offset.
 * It runs alone (main, with a port) or in-process (LocalServer.start).
 */
package com.lanravik.cosmo_bike_android.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves a JSON API over HTTP on the loopback address, with all state in memory: handle parses the
 * body, which must be a JSON object when not blank, and runs route under the same lock as the
 * synchronized methods tests call. GET app/version, images and follow and the login and register
 * posts need no token; every other call needs a Bearer token that authorize maps to a User. A
 * Failure becomes a JSON errorText reply with its status, any other runtime exception a 400.
 * Stopping a ride sets its summary; totals, last and historical read only such rides, newest
 * first.
 */
public class RideApiServer {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /** Summary fields the app reads as doubles; durationInSecond is a whole number of seconds. */
    private static final List<String> DOUBLE_FIELDS =
            Arrays.asList("distanceInMeter", "avgSpeed", "kCal", "minAltitude", "maxAltitude");
    /** Fields of /user that the account keeps for itself. */
    private static final List<String> RESERVED = Arrays.asList("id", "email", "token", "password");

    /** An account; provider is EMAIL, FACEBOOK or GOOGLE. */
    public static class User {
        public final String id, email, provider;
        final String password;
        public final String token = UUID.randomUUID().toString();
        /** What the app posted to /user: names, country, phone, civility, language, units... */
        public final JsonObject profile = new JsonObject();
        public JsonArray contacts = new JsonArray();
        public boolean share;

        User(String id, String email, String password, String provider) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.provider = provider;
        }
    }

    /** A tracking: started, fed positions, then stopped with its summary. */
    public static class Ride {
        public final String id;
        public final String trackingToken = UUID.randomUUID().toString();
        public final User user;
        public final OffsetDateTime startDate;
        public final JsonArray positions = new JsonArray();
        /** Null until the ride is stopped. */
        public JsonObject summary;

        Ride(String id, User user, OffsetDateTime startDate) {
            this.id = id;
            this.user = user;
            this.startDate = startDate;
        }
    }

    /** One SMS of the outbox, one per recipient. */
    public static class Sms {
        public final String from, to, text;

        Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private int seq = 0;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Ride> rides = new ArrayList<>();
    private final List<Sms> outbox = new ArrayList<>();
    private final List<JsonObject> crashLogs = new ArrayList<>();
    private final Map<String, String> lastVersions = new HashMap<>();
    private final Map<String, byte[]> softFiles = new HashMap<>();
    private String appVersion = "1.0";

    /** A server on the loopback address; port 0 takes a free one. Call start(). */
    public RideApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        putSoftVersion("BIKE", "1.2");
        putSoftVersion("REMOTE", "1.1");
    }

    public static void main(String[] args) throws IOException {
        RideApiServer server = new RideApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("RideApiServer listening on " + server.url());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** http://127.0.0.1:PORT, what the app stores as "server.url". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // State, for tests and the app's start.

    public synchronized User addUser(String email, String password) {
        return newUser(email, password, "EMAIL");
    }

    public synchronized User user(String email) {
        return users.get(email);
    }

    public synchronized List<Ride> rides(User user) {
        List<Ride> result = new ArrayList<>();
        for (Ride r : rides) {
            if (r.user == user) {
                result.add(r);
            }
        }
        return result;
    }

    /** A stopped ride of the past, with its summary. */
    public synchronized Ride addRide(User user, OffsetDateTime startDate, double distanceInMeter,
            long durationInSecond, double avgSpeed) {
        Ride r = new Ride(String.valueOf(++seq), user, startDate);
        rides.add(r);
        JsonObject body = new JsonObject();
        body.addProperty("endDate", DATE.format(startDate.plusSeconds(durationInSecond)));
        body.addProperty("distanceInMeter", distanceInMeter);
        body.addProperty("durationInSecond", durationInSecond);
        body.addProperty("avgSpeed", avgSpeed);
        r.summary = summary(r, body);
        return r;
    }

    public synchronized List<Sms> sms() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<JsonObject> crashLogs() {
        return new ArrayList<>(crashLogs);
    }

    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /** The file that /devicesoft/downloadFile/TYPE/VERSION sends, or null. */
    public synchronized byte[] softFile(String type, String version) {
        return softFiles.get(type + "/" + version);
    }

    /** Makes this version of the device software (BIKE or REMOTE) the last one. */
    public synchronized void putSoftVersion(String type, String version) {
        softFiles.put(type + "/" + version, dfuPackage(type, version));
        lastVersions.put(type, version);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = new JsonObject();
            if (!text.isBlank()) {
                JsonElement parsed = JsonParser.parseString(text);
                if (!parsed.isJsonObject()) {
                    throw new Failure(400, "The body must be a JSON object");
                }
                body = parsed.getAsJsonObject();
            }
            synchronized (this) {
                reply = route(method, path, exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Failure f) {
            reply = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, String auth, JsonObject body) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        String[] p = path.split("/");
        if (get && path.equals("app/version")) {
            return json(obj("version", appVersion));
        }
        if (get && p.length == 2 && p[0].equals("images")) {
            return image(p[1]);
        }
        if (get && p.length == 2 && p[0].equals("follow")) {
            return follow(p[1]);
        }
        if (post) {
            switch (path) {
                case "user/login":
                    return login(body);
                case "user/register":
                    return register(body, "EMAIL");
                case "user/register/facebook":
                    return register(body, "FACEBOOK");
                case "user/register/google":
                    return register(body, "GOOGLE");
            }
        }
        User user = authorize(auth);
        switch (method + " " + path) {
            case "POST user":
                return updateUser(user, body);
            case "POST user/contacts":
                return contacts(user, body);
            case "POST sms":
                return sendSms(body);
            case "GET config":
                return json(config());
            case "POST share":
                user.share = required(body, "share").getAsBoolean();
                return json(obj("share", user.share));
            case "POST crashLog":
                return crashLog(user, body);
            case "GET tracking/start":
                return startRide(user);
            case "GET tracking/user":
                return json(totals(user));
            case "GET tracking/last":
                return json(lastRide(user));
            case "POST tracking/historical":
                return json(historical(user, body));
            case "GET devicesoft/lastVersions":
                return json(obj("cosmoBikeVersion", lastVersions.get("BIKE"),
                        "cosmoRemoteVersion", lastVersions.get("REMOTE")));
        }
        if (p.length >= 2 && p[0].equals("tracking")) {
            Ride ride = ride(user, p[1]);
            if (post && p.length == 2) {
                return addPositions(ride, body);
            } else if (post && p.length == 3 && p[2].equals("stop")) {
                return stopRide(ride, body);
            } else if (get && p.length == 3 && p[2].equals("positions")) {
                return json(obj("id", ride.id, "values", ride.positions.deepCopy()));
            }
        }
        if (get && p.length == 4 && p[0].equals("devicesoft") && p[1].equals("downloadFile")) {
            byte[] file = softFiles.get(p[2] + "/" + p[3]);
            if (file == null) {
                throw new Failure(400, "Unknown software version");
            }
            return new Reply(200, "application/zip", file);
        }
        throw new Failure(404, "No such call: " + method + " /" + path);
    }

    // Users

    private User newUser(String email, String password, String provider) {
        User user = new User(String.valueOf(++seq), email, password, provider);
        users.put(email, user);
        tokens.put(user.token, user);
        return user;
    }

    private User authorize(String auth) {
        User user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) {
            throw new Failure(401, "Invalid or missing token");
        }
        return user;
    }

    private Reply login(JsonObject body) {
        User user = users.get(text(body, "email"));
        if (user == null || !user.password.equals(text(body, "password"))) {
            throw new Failure(401, "Wrong e-mail or password");
        }
        return json(userJson(user));
    }

    /** Facebook and Google accounts register again at each start: for them it is the log in. */
    private Reply register(JsonObject body, String provider) {
        String email = text(body, "email"), password = text(body, "password");
        if (!email.contains("@")) {
            throw new Failure(400, "Invalid e-mail");
        }
        User user = users.get(email);
        if (user == null) {
            user = newUser(email, password, provider);
        } else if (provider.equals("EMAIL") || !provider.equals(user.provider)) {
            throw new Failure(412, "This e-mail is already registered");
        } else if (!user.password.equals(password)) {
            throw new Failure(401, "Wrong e-mail or password");
        }
        return json(userJson(user));
    }

    private JsonObject userJson(User user) {
        JsonObject json = user.profile.deepCopy();
        json.addProperty("id", user.id);
        json.addProperty("email", user.email);
        json.addProperty("token", user.token);
        return json;
    }

    private Reply updateUser(User user, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!RESERVED.contains(e.getKey())) {
                user.profile.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return json(userJson(user));
    }

    private Reply contacts(User user, JsonObject body) {
        JsonArray contacts = required(body, "contacts").getAsJsonArray();
        for (JsonElement c : contacts) {
            text(c.getAsJsonObject(), "phone");
        }
        user.contacts = contacts.deepCopy();
        return json(obj("contacts", contacts));
    }

    private Reply sendSms(JsonObject body) {
        String text = text(body, "text");
        String from = body.has("from") ? body.get("from").getAsString() : "";
        JsonElement to = required(body, "to");
        JsonArray recipients = to.isJsonArray() ? to.getAsJsonArray() : new JsonArray();
        if (!to.isJsonArray()) {
            recipients.add(to);
        }
        if (recipients.size() == 0) {
            throw new Failure(400, "No recipient");
        }
        for (JsonElement r : recipients) {
            outbox.add(new Sms(from, r.getAsString(), text));
        }
        return json(obj("sent", recipients.size()));
    }

    private JsonObject config() {
        JsonArray countries = new JsonArray();
        String[][] codes = {{"FR", "33"}, {"BE", "32"}, {"CH", "41"}, {"DE", "49"}, {"ES", "34"},
                {"IT", "39"}, {"GB", "44"}, {"US", "1"}};
        for (String[] c : codes) {
            countries.add(obj("id", c[0], "phoneCode", c[1]));
        }
        JsonArray languages = new JsonArray();
        languages.add("FR");
        languages.add("EN");
        return obj("countries", countries, "languages", languages);
    }

    private Reply crashLog(User user, JsonObject body) {
        JsonObject log = body.deepCopy();
        log.addProperty("id", String.valueOf(++seq));
        log.addProperty("userId", user.id);
        crashLogs.add(log);
        return json(obj("id", log.get("id").getAsString()));
    }

    // Rides

    private Reply startRide(User user) {
        Ride ride = new Ride(String.valueOf(++seq), user, now());
        rides.add(ride);
        return json(obj("trackingId", ride.id, "trackingToken", ride.trackingToken));
    }

    private Ride ride(User user, String id) {
        for (Ride r : rides) {
            if (r.id.equals(id) && r.user == user) {
                return r;
            }
        }
        throw new Failure(400, "Unknown tracking " + id);
    }

    private Reply addPositions(Ride ride, JsonObject body) {
        if (ride.summary != null) {
            throw new Failure(412, "This tracking is stopped");
        }
        for (JsonElement e : required(body, "positions").getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject(), position = new JsonObject();
            position.addProperty("latitude", required(in, "latitude").getAsDouble());
            position.addProperty("longitude", required(in, "longitude").getAsDouble());
            if (in.has("altitude")) {
                position.addProperty("altitude", in.get("altitude").getAsDouble());
            }
            position.addProperty("date", in.has("date") ? in.get("date").getAsString() : DATE.format(now()));
            ride.positions.add(position);
        }
        return json(obj("id", ride.id, "nbOfPositions", ride.positions.size()));
    }

    private Reply stopRide(Ride ride, JsonObject body) {
        if (ride.summary != null) {
            throw new Failure(412, "This tracking is stopped");
        }
        ride.summary = summary(ride, body);
        return json(ride.summary.deepCopy());
    }

    private JsonObject summary(Ride ride, JsonObject body) {
        String end = body.has("endDate") ? body.get("endDate").getAsString() : DATE.format(now());
        JsonObject s = obj("id", ride.id, "startDate", DATE.format(ride.startDate), "endDate", end);
        s.addProperty("durationInSecond", body.has("durationInSecond") ? body.get("durationInSecond").getAsLong()
                : ChronoUnit.SECONDS.between(ride.startDate, OffsetDateTime.parse(end)));
        for (String field : DOUBLE_FIELDS) {
            if (body.has(field)) {
                s.addProperty(field, body.get(field).getAsDouble());
            }
        }
        return s;
    }

    private List<Ride> stoppedRides(User user) {
        List<Ride> result = new ArrayList<>();
        for (Ride r : rides(user)) {
            if (r.summary != null) {
                result.add(r);
            }
        }
        // Newest first.
        result.sort(Comparator.comparing((Ride r) -> r.startDate).reversed());
        return result;
    }

    private JsonObject totals(User user) {
        double distance = 0;
        long duration = 0;
        List<Ride> stopped = stoppedRides(user);
        for (Ride r : stopped) {
            distance += r.summary.has("distanceInMeter") ? r.summary.get("distanceInMeter").getAsDouble() : 0;
            duration += r.summary.get("durationInSecond").getAsLong();
        }
        return obj("cumulatedDistanceInMeter", distance, "cumulatedDurationInSeconds", duration,
                "nbTracking", stopped.size());
    }

    /** The newest stopped ride; {} when there is none. */
    private JsonObject lastRide(User user) {
        List<Ride> stopped = stoppedRides(user);
        return stopped.isEmpty() ? new JsonObject() : stopped.get(0).summary.deepCopy();
    }

    /**
     * Stopped rides, newest first, filtered by the day of their start (dateFrom to dateTo, both
     * days included, each in the offset it was sent with), minimal distance in metres and minimal
     * average speed. The app sends that speed in metres per hour (its km/h or mi/h field turned
     * into metres) while a ride's avgSpeed is in metres per second.
     */
    private JsonObject historical(User user, JsonObject body) {
        OffsetDateTime from = body.has("dateFrom") ? OffsetDateTime.parse(body.get("dateFrom").getAsString()) : null;
        OffsetDateTime to = body.has("dateTo") ? OffsetDateTime.parse(body.get("dateTo").getAsString()) : null;
        double minDistance = body.has("minDistanceInMeter") ? body.get("minDistanceInMeter").getAsDouble() : 0;
        double minSpeed = body.has("minAvgSpeed") ? body.get("minAvgSpeed").getAsDouble() : 0;
        int page = body.has("page") ? body.get("page").getAsInt() : 0;
        int size = body.has("nbOfElements") ? body.get("nbOfElements").getAsInt() : 10;
        List<JsonObject> found = new ArrayList<>();
        for (Ride r : stoppedRides(user)) {
            JsonObject s = r.summary;
            double distance = s.has("distanceInMeter") ? s.get("distanceInMeter").getAsDouble() : 0;
            double speed = s.has("avgSpeed") ? s.get("avgSpeed").getAsDouble() * 3600 : 0;
            if ((from == null || !day(r.startDate, from).isBefore(from.toLocalDate()))
                    && (to == null || !day(r.startDate, to).isAfter(to.toLocalDate()))
                    && distance >= minDistance && speed >= minSpeed) {
                found.add(s);
            }
        }
        JsonArray values = new JsonArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            values.add(found.get(i).deepCopy());
        }
        return obj("values", values, "page", page, "nbOfElements", values.size(), "totalElements", found.size());
    }

    /** The day of date in the offset of sent. */
    private static LocalDate day(OffsetDateTime date, OffsetDateTime sent) {
        return date.withOffsetSameInstant(sent.getOffset()).toLocalDate();
    }

    /** What a contact sees from the follow link of an SMS, while the rider shares rides. */
    private Reply follow(String trackingToken) {
        for (Ride r : rides) {
            if (r.trackingToken.equals(trackingToken)) {
                if (!r.user.share) {
                    throw new Failure(403, "This ride is not shared");
                }
                return json(obj("startDate", DATE.format(r.startDate), "stopped", r.summary != null,
                        "positions", r.positions.deepCopy()));
            }
        }
        throw new Failure(400, "Unknown ride");
    }

    // Files

    private Reply image(String name) {
        if (!name.endsWith(".png")) {
            throw new Failure(400, "Unknown image");
        }
        // A 64x64 image of one colour taken from the name.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = name.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new Failure(400, e.getMessage());
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    /**
     * A Nordic DFU package: manifest.json naming the application image, which starts with its
     * version in ASCII ended by a zero byte, and its init packet (legacy format: device type,
     * revision, application version, one soft device, CRC16 of the image).
     */
    private static byte[] dfuPackage(String type, String version) {
        String name = type.toLowerCase() + "_" + version;
        byte[] image = new byte[2048];
        new Random(name.hashCode()).nextBytes(image);
        byte[] label = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(label, 0, image, 0, label.length);
        image[label.length] = 0;
        int crc = crc16(image);
        byte[] init = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, 1, 0, (byte) 0xFE, (byte) 0xFF, (byte) crc, (byte) (crc >> 8)};
        String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"" + name + ".bin\",\"dat_file\":\""
                + name + ".dat\"}}}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(name + ".bin"));
            zip.write(image);
            zip.putNextEntry(new ZipEntry(name + ".dat"));
            zip.write(init);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** CRC-16-CCITT (start 0xFFFF), the one Nordic's init packets carry. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    // JSON

    private static OffsetDateTime now() {
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    private static JsonElement required(JsonObject body, String key) {
        if (!body.has(key) || body.get(key).isJsonNull()) {
            throw new Failure(400, key + " is required");
        }
        return body.get(key);
    }

    private static String text(JsonObject body, String key) {
        String value = required(body, key).getAsString();
        if (value.isEmpty()) {
            throw new Failure(400, key + " is required");
        }
        return value;
    }

    /** An object from keys and values; a null value leaves its key out. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v instanceof JsonElement) {
                o.add(key, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(key, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(key, (Boolean) v);
            } else if (v != null) {
                o.addProperty(key, v.toString());
            }
        }
        return o;
    }

    private static Reply json(JsonObject body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8",
                obj("errorText", message).toString().getBytes(StandardCharsets.UTF_8));
    }
}
