/*
 * Stands in for the outside servers that the app calls and that can't be had here: the app's
 * backend (https://api.example/<query>/), VK's API (api.vk.com: photos.get; the social feeds of VK and
 * Instagram are in Socials) and the image hosts
 * that their answers name (img.example for album photos, banners.example for banners). One
 * in-process server on 127.0.0.1:443 (HTTPS, key pair stubs/server.p12) and 127.0.0.1:80 (HTTP),
 * chosen by the Host header; stubs/hosts points those names here. State is in memory, seeded from
 * stubs/server/data.json; images are generated.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server. Tests call {@link #start()} in {@code @Before} (inside the Robolectric
 * sandbox, whose default TLS provider the HTTPS side needs) and {@link #stop()} in {@code @After}.
 */
public class StubServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer https;
    private static HttpServer http;

    private static JSONObject seed;
    /** Signed-up users: the form fields of addUser plus "userid" and "token". */
    private static final List<Map<String, String>> users = new ArrayList<>();
    /** Banner looks: "bannerid:isClick" to count. */
    private static final Map<String, Integer> looks = new HashMap<>();

    /** Seeds the state from stubs/server/data.json and listens on 127.0.0.1:443 and :80. */
    public static synchronized void start() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8));
        users.clear();
        looks.clear();
        Socials.seed(seed);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StubServer::handle);
        http.start();
    }

    /** Not synchronized: stopping waits for a request being answered, which takes the lock. */
    public static void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            https = null;
            http = null;
        }
    }

    /** Copies of the signed-up users. */
    public static synchronized List<Map<String, String>> users() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> u : users) {
            copy.add(new HashMap<>(u));
        }
        return copy;
    }

    /** How many views (isClick false) or clicks of a banner the backend has counted. */
    public static synchronized int lookCount(int bannerId, boolean isClick) {
        Integer n = looks.get(bannerId + ":" + isClick);
        return n == null ? 0 : n;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Object answer = null;
        try {
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            byte[] sent = ex.getRequestBody().readAllBytes();
            if (!"image/jpeg".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
                params.putAll(params(new String(sent, StandardCharsets.UTF_8)));
            }
            answer = route(ex.getRequestMethod(), host, path, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] body;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
        } else {
            body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static synchronized Object route(String method, String host, String path, Map<String, String> p)
            throws Exception {
        switch (host) {
            case "api.example":
                return backend(path.replace("/", ""), p);
            case "api.vk.com":
                return vk(path.substring(path.lastIndexOf('/') + 1), p);
            case "api.instagram.com":
                return Socials.instagram(method, path, p);
            case "img.example":
            case "banners.example":
                return image(path);
            default:
                return null;
        }
    }

    // ---- the app's backend: POST https://api.example/<query>/ ----

    private static JSONObject backend(String query, Map<String, String> p) throws JSONException {
        if (query.equals("addUser")) {
            return addUser(p);
        }
        if (query.equals("signin")) {
            return signin(p);
        }
        if (user(p) == null) {
            return error("10", "Токен устарел");
        }
        switch (query) {
            case "look":
                return look(p);
            case "change_user_city":
                // Keeps the user's new country and city.
                user(p).putAll(p);
                return success();
            case "get":
                return "available_banners".equals(p.get("what")) ? availableBanners()
                        : "vk_albums".equals(p.get("what")) ? vkAlbums(p) : null;
            default:
                return null;
        }
    }

    /** Stores the profile and answers a new user id and token; errorid 15 for a known device. */
    private static JSONObject addUser(Map<String, String> p) throws JSONException {
        for (Map<String, String> u : users) {
            if (String.valueOf(u.get("deviceid")).equals(p.get("deviceid"))) {
                return error("15", "Устройство уже зарегистрировано");
            }
        }
        Map<String, String> u = new HashMap<>(p);
        u.put("userid", String.valueOf(users.size() + 1));
        u.put("token", newToken());
        users.add(u);
        return success().put("userid", u.get("userid")).put("token", u.get("token"));
    }

    /** Signs in by e-mail; with isGetTokenAndID a new token and the user id are answered. */
    private static JSONObject signin(Map<String, String> p) throws JSONException {
        for (Map<String, String> u : users) {
            if (u.get("email") != null && u.get("email").equals(p.get("email"))) {
                if (!"true".equals(p.get("isGetTokenAndID"))) {
                    return success();
                }
                u.put("token", newToken());
                return success().put("userid", u.get("userid")).put("token", u.get("token"));
            }
        }
        return error("11", "Пользователь не найден");
    }

    private static JSONObject look(Map<String, String> p) throws JSONException {
        String key = Integer.parseInt(p.get("bannerid")) + ":" + Boolean.parseBoolean(p.get("isClick"));
        looks.put(key, looks.getOrDefault(key, 0) + 1);
        return success();
    }

    private static JSONObject availableBanners() throws JSONException {
        return success().put("banners", seed.getJSONArray("banners"));
    }

    /** The albums of the asked category ids, without their photos. */
    private static JSONObject vkAlbums(Map<String, String> p) throws JSONException {
        JSONArray asked = new JSONObject(p.get("categories")).getJSONArray("categories");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < asked.length(); i++) {
            ids.add(asked.getInt(i));
        }
        JSONArray albums = new JSONArray();
        JSONArray all = seed.getJSONArray("albums");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (ids.contains(a.getInt("category_id"))) {
                albums.put(new JSONObject().put("vk_group_id", a.getInt("vk_group_id"))
                        .put("vk_album_id", a.getInt("vk_album_id"))
                        .put("category_id", a.getInt("category_id")));
            }
        }
        return success().put("albums", albums);
    }

    private static Map<String, String> user(Map<String, String> p) {
        for (Map<String, String> u : users) {
            if (u.get("userid").equals(p.get("userid")) && u.get("token").equals(p.get("token"))) {
                return u;
            }
        }
        return null;
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("report", "success").put("explanation", "");
    }

    private static JSONObject error(String errorid, String explanation) throws JSONException {
        return new JSONObject().put("report", "error").put("explanation", explanation).put("errorid", errorid);
    }

    // ---- VK API: api.vk.com/method/<name> ----

    private static Object vk(String method, Map<String, String> p) throws JSONException {
        switch (method) {
            case "photos.get":
                return photosGet(p);
            default:
                return Socials.vk(method, p);
        }
    }

    /** An album's photos from offset, at most count; each photo's text is its seeded text. */
    private static JSONObject photosGet(Map<String, String> p) throws JSONException {
        // Unlike VK's photos.get, where count is optional (default 50, at most 1000), this stub
        // requires count and puts no cap on it; a missing count, owner_id or album_id makes
        // parseInt throw, and handle then answers 404 with the body "null".
        int gid = -Integer.parseInt(p.get("owner_id"));
        int aid = Integer.parseInt(p.get("album_id"));
        int count = Integer.parseInt(p.get("count"));
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        JSONArray all = seed.getJSONArray("albums");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.getInt("vk_group_id") == gid && a.getInt("vk_album_id") == aid) {
                JSONArray texts = a.getJSONArray("texts");
                JSONArray items = new JSONArray();
                // The stub never reads access_token or v, so the item fields are the same whatever
                // API version is asked for, while VK's answer depends on the requested version.
                for (int j = offset; j < texts.length() && j < offset + count; j++) {
                    int id = aid * 1000 + j;
                    String url = "http://img.example/photos/" + gid + "_" + id + "_";
                    items.put(new JSONObject().put("id", id).put("album_id", aid).put("owner_id", -gid)
                            .put("text", texts.getString(j))
                            .put("photo_807", url + "807x504.jpg")
                            .put("photo_1280", url + "1280x800.jpg")
                            .put("photo_2560", url + "2560x1600.jpg"));
                }
                return new JSONObject().put("response",
                        new JSONObject().put("count", texts.length()).put("items", items));
            }
        }
        return new JSONObject().put("error", new JSONObject().put("error_code", 200).put("error_msg", "Access denied"));
    }

    // ---- generated images ----

    private static final Map<String, int[]> DENSITY_SIZES = Map.of("ldpi", new int[]{240, 320},
            "mdpi", new int[]{320, 480}, "hdpi", new int[]{480, 800}, "xhdpi", new int[]{720, 1280},
            "xxhdpi", new int[]{1080, 1920});

    /**
     * A solid image, its colour taken from the path: its size is the path's "WxH", else that of
     * its density folder (banners), else 96x96 (icons); PNG for ".png", else JPEG.
     */
    private static byte[] image(String path) throws IOException {
        Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(path);
        int[] size = m.find() ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))}
                : DENSITY_SIZES.getOrDefault(path.split("/")[1], new int[]{96, 96});
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        int[] row = new int[size[0]];
        Arrays.fill(row, Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        for (int y = 0; y < size[1]; y++) {
            img.setRGB(0, y, size[0], 1, row, 0, size[0]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> params(String s) {
        Map<String, String> p = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }
}
