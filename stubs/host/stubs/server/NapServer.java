/* Stand-in for the app's server (HttpUtils, SyncManager) and for the lab's album and image hosts
 * (HaremHttp, the harem adapters, ImageActivity; their names point at 127.0.0.1 through
 * stubs/hosts). Listens on 127.0.0.1 and answers every request from the state it keeps, which the
 * requests change: users and tokens, channels and tracks (WAV tones built here), likes, records,
 * feedback, messages, firmware per device type, albums and their pictures. */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * All routes run inside one synchronized block on the server object, and the test-side add methods
 * lock the same object, so the state maps and the single nextId counter change one request at a
 * time. Users, channels, tracks, messages, albums and records all draw ids from that counter, so a
 * channel's tracks take the ids right after it. Paths that fail the route pattern give 404, and
 * album and image routes need no token. Every other route takes the user from a token query value
 * or an Authorization header starting with "Token ", and answers 401 without a known one. Any
 * RuntimeException while handling becomes a 400 whose body is its text.
 */
public class NapServer {
    public static final class Account {
        public final long id;
        public final String token;

        Account(long id, String token) {
            this.id = id; this.token = token;
        }
    }

    private static final class Track {
        final int id, channel;
        final String title;

        Track(int id, int channel, String title) {
            this.id = id; this.channel = channel; this.title = title;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Integer, String> channels = new LinkedHashMap<>();
    private final Map<Integer, Track> tracks = new LinkedHashMap<>();
    private final Map<Long, Set<Integer>> likes = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private final Map<Long, String> feedback = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, JsonObject> firmware = new HashMap<>();
    private final Map<String, byte[]> firmwareZips = new HashMap<>();
    private final Map<Long, JsonObject> albums = new LinkedHashMap<>();
    private long nextId = 1;

    private NapServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        // Channel ids 1 and 5, named as the app's music_channel array names those ids.
        addChannel("Piano", "Tide", "Shore", "Deep blue");
        addChannel("Classical", "Rain", "Birds", "Wind");
        addAlbum("Clouds", 4);
        addAlbum("Mountains", 6);
        addMessage("Welcome", "Thanks for napping with us.", new Date());
    }

    public static NapServer start(int port) {
        try {
            NapServer server = new NapServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- state for tests

    public synchronized Account addUser(String name) {
        long id = nextId++;
        String mail = name.toLowerCase(Locale.ROOT).replace(' ', '.') + "@nap.test";
        users.put(id, obj("id", id, "name", name, "account", mail, "phone", String.format(Locale.ROOT, "138%08d", id),
                "phone_verified", true, "email", mail, "email_verified", false));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id);
        return new Account(id, token);
    }

    public synchronized int addChannel(String name, String... titles) {
        int id = (int) nextId++;
        channels.put(id, name);
        for (String title : titles) {
            int trackId = (int) nextId++;
            tracks.put(trackId, new Track(trackId, id, title));
        }
        return id;
    }

    public synchronized void addMessage(String title, String content, Date date) {
        messages.add(obj("id", nextId++, "title", title, "content", content, "date", utc(date)));
    }

    public synchronized void setFirmware(String type, String version, String detail, byte[] zip) {
        firmware.put(type.toLowerCase(Locale.ROOT), obj("version", version, "detail", detail));
        firmwareZips.put(type.toLowerCase(Locale.ROOT) + "/" + version, zip);
    }

    public synchronized long addAlbum(String name, int pictures) {
        long id = nextId++;
        albums.put(id, obj("id", id, "name", name, "pic_count", pictures, "tmp", id));
        return id;
    }

    public synchronized List<JsonObject> records() {
        return new ArrayList<>(records);
    }

    public synchronized Set<Integer> likes(long userId) {
        return new LinkedHashSet<>(likes.getOrDefault(userId, new LinkedHashSet<>()));
    }

    public synchronized String feedback(long recordId) {
        return feedback.get(recordId);
    }

    // ---- HTTP

    private static final Pattern ROUTE = Pattern.compile("/(api|media|images/mimg|statistics|feedback)(?:/([^/]+))?(?:/([^/]+))?(?:/([^/]+))?");

    private void handle(HttpExchange ex) throws IOException {
        try {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher m = ROUTE.matcher(ex.getRequestURI().getPath());
            if (!m.matches()) {
                send(ex, 404, "text/plain", "no such page");
                return;
            }
            synchronized (this) {
                route(ex, base, q, m.group(1), m.group(2), m.group(3), m.group(4));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String base, Map<String, String> q, String root, String a, String b, String c) throws IOException {
        String method = ex.getRequestMethod();
        if (root.equals("images/mimg") || root.equals("media")) {
            String name = (c != null ? b + "/" + c : b).replaceAll("\\.[a-z]+$", "");
            JsonObject album = root.equals("media") ? null : albums.get(Long.valueOf(a));
            if (album != null && Integer.parseInt(name) <= album.get("pic_count").getAsInt()) {
                send(ex, 200, "image/jpeg", image(Long.parseLong(a) * 31 + Integer.parseInt(name), "jpg"));
            } else if ("tracks".equals(a) && tracks.containsKey(Integer.valueOf(name))) {
                send(ex, 200, "audio/wav", tone(Integer.parseInt(name)));
            } else if ("channels".equals(a) && channels.containsKey(Integer.valueOf(name))) {
                send(ex, 200, "image/png", image(Integer.parseInt(name), "png"));
            } else if ("firmware".equals(a) && firmwareZips.containsKey(name)) {
                send(ex, 200, "application/zip", firmwareZips.get(name));
            } else {
                send(ex, 404, "text/plain", "no such file");
            }
            return;
        }
        if (root.equals("api") && "albums".equals(a)) {
            List<JsonElement> list = new ArrayList<>();
            if (b == null) {
                List<JsonObject> all = new ArrayList<>(albums.values());
                int page = Integer.parseInt(q.getOrDefault("pager", "0"));
                list.addAll(all.subList(Math.min(all.size(), page * 10), Math.min(all.size(), page * 10 + 10)));
            } else if (albums.containsKey(Long.valueOf(b)) && "pictures".equals(c)) {
                JsonObject album = albums.get(Long.valueOf(b));
                for (int i = 0; i < album.get("pic_count").getAsInt(); i++) {
                    String name = album.get("name").getAsString() + " " + (i + 1);
                    list.add(obj("id", Long.parseLong(b) * 1000 + i, "name", name, "detail", "Picture " + name,
                            "url", base + "/images/mimg/" + b + "/" + i + ".jpg"));
                }
            } else {
                send(ex, 404, "text/plain", "no such album");
                return;
            }
            sendJson(ex, 200, page(list));
            return;
        }
        String token = q.get("token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Token ")) {
            token = auth.substring(6);
        }
        Long user = token == null ? null : tokens.get(token);
        if (user == null) {
            send(ex, 401, "text/plain", "sign in first");
            return;
        }
        Set<Integer> liked = likes.computeIfAbsent(user, k -> new LinkedHashSet<>());
        if (root.equals("statistics")) {
            send(ex, 200, "text/html", statistics(user, a, q.get("record_id")));
        } else if (root.equals("feedback")) {
            long recordId = Long.parseLong(q.get("record_id"));
            if (records.stream().noneMatch(r -> r.get("record_id").getAsLong() == recordId && r.get("user_id").getAsLong() == user)) {
                send(ex, 404, "text/html", "<html><body>No such record.</body></html>");
            } else {
                if (method.equals("POST")) {
                    feedback.put(recordId, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
                send(ex, 200, "text/html", feedbackPage(recordId));
            }
        } else if ("user".equals(a)) {
            sendJson(ex, 200, users.get(user));
        } else if ("channels".equals(a) && b == null) {
            List<JsonElement> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : channels.entrySet()) {
                list.add(obj("id", e.getKey(), "name", e.getValue(), "image_url", base + "/media/channels/" + e.getKey() + ".png"));
            }
            sendJson(ex, 200, page(list));
        } else if ("channels".equals(a) && "musics".equals(c)) {
            if (!channels.containsKey(Integer.valueOf(b))) {
                send(ex, 404, "text/plain", "no such channel");
                return;
            }
            List<Track> list = new ArrayList<>();
            for (Track t : tracks.values()) {
                if (t.channel == Integer.parseInt(b)) {
                    list.add(t);
                }
            }
            sendJson(ex, 200, musics(list, liked, base));
        } else if ("musics".equals(a) && "recommend".equals(b)) {
            List<Track> list = new ArrayList<>(tracks.values());
            list.sort((x, y) -> likeCount(y.id) - likeCount(x.id));
            sendJson(ex, 200, musics(list, liked, base));
        } else if ("musics".equals(a) && "liked".equals(b)) {
            List<Track> list = new ArrayList<>();
            for (int id : liked) {
                list.add(tracks.get(id));
            }
            sendJson(ex, 200, musics(list, liked, base));
        } else if ("musics".equals(a) && "like".equals(c)) {
            int id = Integer.parseInt(b);
            if (!tracks.containsKey(id)) {
                send(ex, 404, "text/plain", "no such track");
                return;
            }
            if (method.equals("DELETE")) {
                liked.remove(id);
            } else {
                liked.add(id);
            }
            sendJson(ex, 200, obj("liked", liked.contains(id)));
        } else if ("messages".equals(a)) {
            sendJson(ex, 200, page(new ArrayList<>(messages)));
        } else if ("firmware".equals(a)) {
            JsonObject f = firmware.get(b);
            if (f == null || compareVersions(f.get("version").getAsString(), q.getOrDefault("firmware", "")) <= 0) {
                send(ex, 204, null, new byte[0]);
                return;
            }
            JsonObject r = f.deepCopy();
            r.addProperty("url", base + "/media/firmware/" + b + "/" + f.get("version").getAsString() + ".zip");
            sendJson(ex, 200, r);
        } else if ("records".equals(a) && method.equals("POST")) {
            JsonObject r = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            r.addProperty("record_id", nextId++);
            r.addProperty("user_id", user);
            records.add(r);
            sendJson(ex, 200, r);
        } else {
            send(ex, 404, "text/plain", "no such resource");
        }
    }

    private int likeCount(int trackId) {
        int n = 0;
        for (Set<Integer> s : likes.values()) {
            n += s.contains(trackId) ? 1 : 0;
        }
        return n;
    }

    private JsonObject musics(List<Track> list, Set<Integer> liked, String base) {
        List<JsonElement> out = new ArrayList<>();
        for (Track t : list) {
            out.add(obj("id", t.id, "title", t.title, "url", base + "/media/tracks/" + t.id + ".wav", "liked", liked.contains(t.id)));
        }
        return page(out);
    }

    private static JsonObject page(List<? extends JsonElement> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return obj("count", list.size(), "total_count", list.size(), "list", array);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private String statistics(long user, String source, String recordId) {
        String field = "sleep_index".equals(source) ? "sleep_degree" : "relax_index".equals(source) ? "relax_degree" : "duration";
        StringBuilder rows = new StringBuilder();
        for (JsonObject r : records) {
            if (r.get("user_id").getAsLong() == user) {
                long value = r.get(field).getAsLong() / (field.equals("duration") ? 60 : 1);
                String mark = r.get("record_id").getAsString().equals(recordId) ? " id=\"current\"" : "";
                rows.append("<tr").append(mark).append("><td>").append(r.get("start_time").getAsString())
                        .append("</td><td>").append(value).append("</td></tr>");
            }
        }
        return "<html><body><h1>" + source + "</h1><table>" + rows + "</table></body></html>";
    }

    private String feedbackPage(long recordId) {
        if (feedback.containsKey(recordId)) {
            return "<html><body><div id=\"divdsc\">Thank you for your feedback.</div></body></html>";
        }
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\">");
        for (int i = 1; i <= 10; i++) {
            form.append("<div id=\"div").append(i).append("\"><input id=\"q").append(i).append("\" name=\"q").append(i).append("\"></div>");
        }
        return form.append("<p>How rested do you feel (1-5)?</p><input id=\"q11\" name=\"q11\">")
                .append("<button type=\"submit\">Submit</button></form></body></html>").toString();
    }

    /**
     * Parts are compared as numbers after non-digits are dropped, and a missing or digitless part
     * counts as 0, so "1.10" beats "1.9" and "2.0" equals "2"; the firmware route sends 204 unless
     * the stored version is strictly newer than the firmware query value.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** One second of a 16-bit mono 8 kHz sine tone, its pitch set by the track id. */
    private static byte[] tone(int trackId) {
        int rate = 8000, samples = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        double hz = 220 + 20 * (trackId % 20);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }

    /** A 64x64 picture in a colour derived from seed. */
    private static byte[] image(long seed, String format) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed % 97) / 97f, 0.5f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static String utc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + (type.contains("charset") ? "" : "; charset=utf-8"), body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
