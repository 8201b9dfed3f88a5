/*
 * Stand-in for the campaign (accelerator) server: answers the JSON resources ip, demographics,
 * campaign, geofence (plain HTTP), venue-by-id and venue-by-location (HTTPS) on one 127.0.0.1 port,
 * computing every answer from the request and the data file (stubs/data/campaign-data.json).
 * The port tells TLS from plain HTTP by the first byte (0x16 = TLS handshake) and pipes the
 * connection to an internal HttpsServer or HttpServer.
 */
package stubs;

import com.fenbetia.utils.GeoMath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignServer implements AutoCloseable {
    private static final int LEVEL = 2, GROUP = 25;

    private final JSONObject data;
    private final ServerSocket front;
    private final HttpsServer https;
    private final HttpServer http;
    private final Map<String, List<JSONObject>> requests = new HashMap<>();
    private volatile int status;

    /** Serves the given data file (e.g. "stubs/data/campaign-data.json") on 127.0.0.1, any free port. */
    public CampaignServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https.createContext("/", this::handle);
        http.createContext("/", this::handle);
        https.start();
        http.start();
        front = new ServerSocket(0, 50, loopback);
        daemon(this::accept);
    }

    /** The value for the AcceleratorServerUrl tunable: no scheme, ends with '/'. */
    public String url() {
        return "127.0.0.1:" + front.getLocalPort() + "/";
    }

    /** Answers every request with this HTTP status and no body (e.g. 401); 0 restores normal answers. */
    public void setStatus(int code) {
        status = code;
    }

    /** The bodies received for a resource (e.g. "campaign"), unwrapped (the CampaignRQ object), oldest first. */
    public synchronized List<JSONObject> requests(String resource) {
        return new ArrayList<>(requests.getOrDefault(resource, List.of()));
    }

    @Override
    public void close() throws IOException {
        front.close();
        https.stop(0);
        http.stop(0);
    }

    private static void daemon(Runnable r) {
        final Thread t = new Thread(r, "CampaignServer");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                final Socket client = front.accept();
                daemon(() -> route(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void route(Socket client) {
        try {
            final int first = client.getInputStream().read();
            final InetSocketAddress to = (first == 0x16 ? https : http).getAddress();
            final Socket backend = new Socket(to.getAddress(), to.getPort());
            backend.getOutputStream().write(first);
            final InputStream fromBackend = backend.getInputStream();
            final OutputStream toClient = client.getOutputStream();
            daemon(() -> pipe(fromBackend, toClient, client, backend));
            pipe(client.getInputStream(), backend.getOutputStream(), client, backend);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private static void pipe(InputStream in, OutputStream out, Socket a, Socket b) {
        try (a; b) {
            in.transferTo(out);
        } catch (IOException e) {
            // either side closed
        }
    }

    private void handle(HttpExchange x) throws IOException {
        final String path = x.getRequestURI().getPath();
        final String resource = path.substring(path.lastIndexOf('/') + 1);
        final String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = status != 0 ? status : 200;
        byte[] out = new byte[0];
        try {
            final JSONObject rq = new JSONObject(body);
            final JSONObject inner = rq.getJSONObject(rq.keys().next());
            synchronized (this) {
                requests.computeIfAbsent(resource, k -> new ArrayList<>()).add(inner);
            }
            // geofence only over plain HTTP, all others only over TLS
            if (resource.equals("geofence") == x instanceof HttpsExchange)
                code = 404;
            if (code == 200) {
                final JSONObject rs = answer(resource, inner, x.getRemoteAddress().getAddress());
                if (rs == null)
                    code = 404;
                else
                    out = rs.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
        }
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private JSONObject answer(String resource, JSONObject rq, InetAddress peer) throws JSONException {
        switch (resource) {
            case "ip": {
                final JSONObject range = ipRange(peer);
                return wrap("data", range == null ? new JSONObject() : new JSONObject().put("location", range.getJSONObject("location")));
            }
            case "demographics":
                return wrap("DemographicsRS", demographics(rq, peer));
            case "campaign":
                return wrap("CampaignRS", new JSONObject().put("campaigns", campaigns(rq)));
            case "geofence":
                return wrap("GeofenceRS", geofences(rq));
            case "venue-by-id": {
                final JSONArray ids = rq.getJSONArray("venues"), venues = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    final JSONObject v = venue(ids.getLong(i));
                    if (v != null)
                        venues.put(venueJson(v));
                }
                return wrap("VenueByIdRS", new JSONObject().put("venues", venues));
            }
            case "venue-by-location":
                return wrap("VenueByLocationRS", new JSONObject().put("venues", venuesNear(rq)));
            default:
                return null;
        }
    }

    private static JSONObject wrap(String name, JSONObject value) throws JSONException {
        return new JSONObject().put(name, value);
    }

    private JSONObject ipRange(InetAddress peer) throws JSONException {
        final JSONArray ranges = data.getJSONArray("ipRanges");
        final long ip = ipv4(peer);
        for (int i = 0; i < ranges.length(); i++) {
            final JSONObject r = ranges.getJSONObject(i);
            if (ipv4(r.getString("from")) <= ip && ip <= ipv4(r.getString("to")))
                return r;
        }
        return null;
    }

    private static long ipv4(String dotted) {
        try {
            return ipv4(InetAddress.getByName(dotted));
        } catch (IOException e) {
            throw new IllegalArgumentException(dotted, e);
        }
    }

    private static long ipv4(InetAddress a) {
        long v = 0;
        for (byte b : a.getAddress())
            v = v << 8 | (b & 0xff);
        return v;
    }

    /** Source 2 (LOCATION) for a request with a position, else 3 (IP) from the caller's address; {} outside every area. */
    private JSONObject demographics(JSONObject rq, InetAddress peer) throws JSONException {
        int source = 2;
        double lat = rq.optDouble("latitude"), lon = rq.optDouble("longitude");
        if (!rq.has("latitude") || !rq.has("longitude")) {
            final JSONObject range = ipRange(peer);
            if (range == null)
                return new JSONObject();
            source = 3;
            lat = range.getJSONObject("location").getDouble("latitude");
            lon = range.getJSONObject("location").getDouble("longitude");
        }
        final JSONArray areas = data.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            final JSONObject a = areas.getJSONObject(i);
            if (GeoMath.distance(lat, lon, a.getDouble("latitude"), a.getDouble("longitude")) <= a.getDouble("radius"))
                return new JSONObject().put("source", source).put("demographics", a.getJSONObject("demographics"));
        }
        return new JSONObject();
    }

    /** Campaigns (all for [] or "") with fences in the 25 level-2 tiles around the request's centre; none for radius 0. */
    private JSONArray campaigns(JSONObject rq) throws JSONException {
        final JSONArray result = new JSONArray();
        if (rq.getDouble("radius") <= 0)
            return result;
        final List<String> group = GeoMath.createGroupFromTile(
            GeoMath.tileIdFromLocation(rq.getDouble("latitude"), rq.getDouble("longitude"), LEVEL), LEVEL, GROUP);
        final List<String> wanted = new ArrayList<>();
        final JSONArray names = rq.getJSONArray("campaigns");
        for (int i = 0; i < names.length(); i++)
            wanted.add(names.getString(i));
        final JSONArray campaigns = data.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            final JSONObject c = campaigns.getJSONObject(i);
            if (!wanted.isEmpty() && !wanted.contains("") && !wanted.contains(c.getString("name")))
                continue;
            final Map<String, Integer> sizes = new TreeMap<>();
            final JSONArray fences = c.getJSONArray("fences");
            for (int f = 0; f < fences.length(); f++) {
                final String tile = tileOf(fences.getJSONObject(f).getLong("venue"));
                if (group.contains(tile))
                    sizes.merge(tile, 1, Integer::sum);
            }
            if (sizes.isEmpty())
                continue;
            final JSONArray tiles = new JSONArray();
            for (Map.Entry<String, Integer> e : sizes.entrySet())
                tiles.put(new JSONObject().put("id", e.getKey()).put("version", c.getInt("version")).put("size", e.getValue()));
            final JSONObject out = new JSONObject().put("name", c.getString("name")).put("tiles", tiles);
            if (c.has("cuText"))
                out.put("cuText", c.getString("cuText"));
            result.put(out);
        }
        return result;
    }

    /** For each asked campaign and tile, the fences (venue ids) whose venue lies in that tile, and their shapes. */
    private JSONObject geofences(JSONObject rq) throws JSONException {
        final JSONArray asked = rq.getJSONArray("campaigns"), result = new JSONArray(), shapes = new JSONArray();
        final Map<Long, String> wkts = new TreeMap<>();
        for (int i = 0; i < asked.length(); i++) {
            final JSONObject c = campaign(asked.getJSONObject(i).getString("name"));
            if (c == null)
                continue;
            final JSONArray tileIds = asked.getJSONObject(i).getJSONArray("tileIds"), tiles = new JSONArray();
            final JSONArray fences = c.getJSONArray("fences");
            for (int t = 0; t < tileIds.length(); t++) {
                final JSONArray ids = new JSONArray();
                for (int f = 0; f < fences.length(); f++) {
                    final long venue = fences.getJSONObject(f).getLong("venue");
                    if (tileOf(venue).equals(tileIds.getString(t))) {
                        ids.put(venue);
                        wkts.put(venue, wkt(fences.getJSONObject(f).getJSONArray("polygon")));
                    }
                }
                tiles.put(new JSONObject().put("id", tileIds.getString(t)).put("version", c.getInt("version")).put("geofences", ids));
            }
            result.put(new JSONObject().put("name", c.getString("name")).put("tiles", tiles));
        }
        for (Map.Entry<Long, String> e : wkts.entrySet())
            shapes.put(new JSONObject().put("geofenceId", e.getKey()).put("wkt", e.getValue()));
        return new JSONObject().put("campaigns", result).put("shapes", shapes);
    }

    /** Venues within max(hpe, "nearby") metres of the request's position, nearest first. */
    private JSONArray venuesNear(JSONObject rq) throws JSONException {
        final double lat = rq.getDouble("latitude"), lon = rq.getDouble("longitude");
        final double reach = Math.max(rq.optDouble("hpe", 0), data.getDouble("nearby"));
        final List<JSONObject> near = new ArrayList<>();
        final JSONArray venues = data.getJSONArray("venues");
        for (int i = 0; i < venues.length(); i++)
            if (distance(venues.getJSONObject(i), lat, lon) <= reach)
                near.add(venues.getJSONObject(i));
        near.sort(Comparator.comparingDouble(v -> distance(v, lat, lon)));
        final JSONArray result = new JSONArray();
        for (JSONObject v : near)
            result.put(venueJson(v));
        return result;
    }

    private static double distance(JSONObject venue, double lat, double lon) {
        return GeoMath.distance(venue.optDouble("lat"), venue.optDouble("lon"), lat, lon);
    }

    private static JSONObject venueJson(JSONObject v) throws JSONException {
        final JSONObject out = new JSONObject().put("id", v.getLong("id")).put("vsname", v.getString("name"))
            .put("latitude", v.getDouble("lat")).put("longitude", v.getDouble("lon"));
        for (String k : new String[] {"addr", "city", "state", "postcode", "country", "phone", "url"})
            if (v.has(k))
                out.put(k, v.getString(k));
        return out;
    }

    private JSONObject venue(long id) throws JSONException {
        final JSONArray venues = data.getJSONArray("venues");
        for (int i = 0; i < venues.length(); i++)
            if (venues.getJSONObject(i).getLong("id") == id)
                return venues.getJSONObject(i);
        return null;
    }

    private JSONObject campaign(String name) throws JSONException {
        final JSONArray campaigns = data.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++)
            if (campaigns.getJSONObject(i).getString("name").equals(name))
                return campaigns.getJSONObject(i);
        return null;
    }

    private String tileOf(long venueId) throws JSONException {
        final JSONObject v = venue(venueId);
        return GeoMath.stringFromTileID(GeoMath.tileIdFromLocation(v.getDouble("lat"), v.getDouble("lon"), LEVEL), LEVEL);
    }

    /** WKT polygon (lon lat order, closed, plain decimals) from [[lat, lon], ...]. */
    private static String wkt(JSONArray polygon) throws JSONException {
        final StringBuilder sb = new StringBuilder("POLYGON((");
        for (int i = 0; i <= polygon.length(); i++) {
            final JSONArray p = polygon.getJSONArray(i % polygon.length());
            sb.append(i == 0 ? "" : ", ").append(String.format(Locale.ROOT, "%.6f %.6f", p.getDouble(1), p.getDouble(0)));
        }
        return sb.append("))").toString();
    }
}
