// Stand-in for the app's server, which can't be had here: the country list with its ad limits, the
// station search, the play and report counters, the stations' audio streams (generated WAV), the
// flag and logo images (generated PNG) and the page that holds a regex station's real stream URL. It
// serves the data of stubs/server/data.json on 127.0.0.1:8765, where the app's server strings point.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class RadioServer {
    public static final int PORT = 8765;
    static final String BASE = "http://127.0.0.1:" + PORT;
    private static HttpServer server;
    public static JSONObject data;
    /** Station entries as served, with their URLs; tests may add to them. */
    public static final List<JSONObject> stations = new ArrayList<>();
    public static final Map<String, Integer> plays = new ConcurrentHashMap<>();
    public static final Map<String, Integer> reports = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        stations.clear();
        JSONArray list = data.getJSONArray("stations");
        for (int i = 0; i < list.length(); i++) {
            stations.add(station(list.getJSONObject(i)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/countries", ex -> send(ex, "application/json", countries(body(ex)).toString().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/stations", ex -> send(ex, "application/json", search(body(ex)).toString().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/play", ex -> send(ex, "application/json", count(plays, body(ex))));
        server.createContext("/api/check", ex -> send(ex, "application/json", count(reports, body(ex))));
        server.createContext("/stream/", ex -> send(ex, "audio/wav", wav(ex.getRequestURI().getPath())));
        server.createContext("/img/", ex -> send(ex, "image/png", png(ex.getRequestURI().getPath())));
        server.createContext("/page/", ex -> send(ex, "text/html", page(ex.getRequestURI().getPath())));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** A served station: the data file's entry with its stream, logo and flag URLs. */
    public static JSONObject station(JSONObject entry) throws Exception {
        JSONObject s = new JSONObject(entry.toString());
        String id = s.getString("id");
        // A regex station's stream URL is the page that holds its real stream URL.
        s.put("streamUrl", BASE + (s.has("regex") ? "/page/" : "/stream/") + id + ".wav");
        s.put("imgUrl", BASE + "/img/logo/" + id + ".png");
        s.put("countryUrl", BASE + "/img/flag/" + s.remove("countryCode") + ".png");
        return s;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        try {
            return bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static JSONObject countries(JSONObject request) {
        try {
            JSONObject out = new JSONObject();
            out.put("version", data.getString("version"));
            out.put("isForce", data.getBoolean("isForce"));
            for (String limit : new String[]{"nr", "nc", "ns"}) {
                out.put(limit, data.getInt(limit));
            }
            JSONArray list = new JSONArray();
            JSONArray all = data.getJSONArray("countries");
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                list.put(new JSONObject().put("name", c.getString("name")).put("code", c.getString("code"))
                        .put("imgUrl", BASE + "/img/flag/" + c.getString("code") + ".png"));
            }
            out.put("list_country", list);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stations of country c (all when empty) whose title holds q, from offset i, at most z. */
    private static JSONObject search(JSONObject request) {
        try {
            String country = request.optString("c", "");
            String query = request.optString("q", "").toLowerCase();
            int offset = request.optInt("i", 0), size = request.optInt("z", 100);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject s : stations) {
                if ((country.isEmpty() || country.equals(s.getString("country")))
                        && s.getString("title").toLowerCase().contains(query)) {
                    found.add(s);
                }
            }
            JSONArray page = new JSONArray();
            for (int k = offset; k < Math.min(found.size(), offset + size); k++) {
                page.put(found.get(k));
            }
            String payload = new JSONObject().put("total", found.size()).put("list_station", page).toString();
            String wrapped = "rw" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "x";
            return new JSONObject().put("result", wrapped);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] count(Map<String, Integer> counter, JSONObject request) {
        int n = counter.merge(request.optString("id"), 1, Integer::sum);
        return ("{\"count\":" + n + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject find(String path) throws Exception {
        String id = path.substring(path.lastIndexOf('/') + 1).replace(".wav", "");
        for (JSONObject s : stations) {
            if (s.getString("id").equals(id)) return s;
        }
        return null;
    }

    /** 5 s of a 44.1 kHz stereo 16-bit tone whose pitch follows the station id. */
    private static byte[] wav(String path) {
        try {
            JSONObject s = find(path);
            if (s == null) return null;
            int rate = 44100, frames = rate * 5;
            double pitch = 220 + 20 * Math.abs(s.getString("id").hashCode() % 20);
            ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVE".getBytes()).put("fmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
                    .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
            for (int i = 0; i < frames; i++) {
                short v = (short) (Math.sin(2 * Math.PI * pitch * i / rate) * 12000);
                b.putShort(v).putShort(v);
            }
            return b.array();
        } catch (Exception e) {
            return null;
        }
    }

    /** A solid square whose colour follows the name of the image. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A regex station's page: its text holds the real stream URL for the station's regex. */
    private static byte[] page(String path) {
        try {
            JSONObject s = find(path);
            if (s == null) return null;
            String html = "<html><body><p>" + s.getString("title") + " live: <a href=\"" + BASE + "/stream/"
                    + s.getString("id") + ".wav\">listen</a></p></body></html>";
            return html.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
