/*
 * Stand-in for the WPS location server (XML over HTTP or HTTPS), used by the example and the
 * tests. It binds 127.0.0.1 on a free port and computes its answers from each request and the
 * small table in stubs/data/wps-data.txt: known APs and cells, places with street addresses and IP
 * ranges. Paths: /location, /location-with-score, /ip-location, /registration (HTTPS only),
 * /user-location, /tiling, and GET /tiling/... for the tiles it names, written by
 * PositioningFileWriter from the same table for the request's realm.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fenbetia.utils.GeoMath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LocationServer {
    /** The data file, found from the Maven base directory (or the working directory). */
    static final Path DATA = Path.of(System.getProperty("basedir", "."), "stubs/data/wps-data.txt");

    /** "ap MAC", "gsm|umts mcc mnc lac ci" or "lte mcc mnc eucid" to {lat, lon}. */
    private final Map<String, double[]> known = new ConcurrentHashMap<>();
    private final List<String[]> places = new ArrayList<>(), ips = new ArrayList<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet(), tuned = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();
    private volatile boolean requireRegistered;
    private volatile int failStatus, version;
    private boolean https;
    private HttpServer server;
    private ExecutorService pool;

    public LocationServer() throws IOException {
        for (String[] e : data()) {
            if (e[0].equals("place"))
                places.add(e);
            else if (e[0].equals("ip"))
                ips.add(e);
            else if (!e[0].equals("flight"))
                known.put(String.join(" ", Arrays.copyOf(e, e.length - 2)),
                    new double[] {Double.parseDouble(e[e.length - 2]), Double.parseDouble(e[e.length - 1])});
        }
        version = (int) (Files.getLastModifiedTime(DATA).toMillis() / 1000);
    }

    /** The data file's entries split into fields; a place's fields after lat/lon are split at '|'. */
    static List<String[]> data() throws IOException {
        final List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(DATA, UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#"))
                continue;
            final int bar = line.indexOf('|');
            final List<String> f = new ArrayList<>(Arrays.asList((bar < 0 ? line : line.substring(0, bar)).trim().split("\\s+")));
            if (bar >= 0)
                f.addAll(Arrays.asList(line.substring(bar + 1).split("\\|")));
            out.add(f.toArray(new String[0]));
        }
        return out;
    }

    public LocationServer start(boolean https) throws Exception {
        this.https = https;
        final InetSocketAddress at = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            final HttpsServer s = HttpsServer.create(at, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
            server = s;
        } else
            server = HttpServer.create(at, 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** e.g. "http://127.0.0.1:PORT"; the SDK appends "/location" etc. */
    public String url() {
        return (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    /** When on, requests other than /registration from users not in {@link #users()} get 401. */
    public void requireRegisteredUsers(boolean on) {
        requireRegistered = on;
    }

    /** The known users, "username@realm" (key authentication: "username@key"); tests may add. */
    public Set<String> users() {
        return users;
    }

    /** The IP-range table, {"ip", first, last, lat, lon} rows; tests may remove rows. */
    public List<String[]> ipRanges() {
        return ips;
    }

    /** Answers every request with this HTTP status and no body; 0 answers normally again. */
    public void failWith(int status) {
        failStatus = status;
    }

    /** The body of the last request to this path, or null. */
    public String lastRequest(String path) {
        return lastRequests.get(path);
    }

    private void handle(HttpExchange x) throws IOException {
        final String path = x.getRequestURI().getPath();
        final boolean get = x.getRequestMethod().equals("GET");
        final byte[] body = x.getRequestBody().readAllBytes();
        lastRequests.put(path, new String(body, UTF_8));
        int status = failStatus;
        byte[] out = null;
        try {
            if (status == 0 && get) {
                out = tile(path);
                status = out == null ? 404 : 200;
            } else if (status == 0) {
                final Element rq = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
                if (requireRegistered && !path.equals("/registration") && !users.contains(user(rq)))
                    status = 401;
                else {
                    final String xml = answer(path, rq, x.getRemoteAddress().getAddress().getHostAddress());
                    out = xml == null ? null : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(UTF_8);
                    status = out == null ? 404 : 200;
                }
            }
        } catch (Exception e) {
            status = 400;
            out = null;
        }
        x.getResponseHeaders().set("Content-Type", get ? "application/octet-stream" : "text/xml; charset=UTF-8");
        x.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null)
            x.getResponseBody().write(out);
        x.close();
    }

    private String answer(String path, Element rq, String ip) throws Exception {
        switch (path) {
            case "/location":
                return location(rq, null);
            case "/location-with-score":
                return location(rq, ip);
            case "/ip-location":
                return ipLocation(rq, ip);
            case "/registration":
                return registration(rq);
            case "/user-location":
                return userLocation(rq);
            case "/tiling":
                return tiling(rq);
            default:
                return null;
        }
    }

    /**
     * Tiling: the tiles holding the scanned known beacons of the kinds the request
     * includes, the tile with the most of them first, as long as each budget (maxSize for AP and
     * user tiles, maxCellSize for cell tiles) allows; each URL carries the request's realm. A
     * request for tiles (a budget above 0) that names no known beacon gets an error.
     */
    String tiling(Element rq) throws IOException {
        final Map<String, Integer> hits = new HashMap<>();
        for (String[] s : signals(rq))
            if (known.containsKey(s[0]) && rq.getAttribute("include-" + s[0].split(" ")[0]).equals("true"))
                hits.merge(tileOf(s[0]), 1, Integer::sum);
        final List<String> order = new ArrayList<>(hits.keySet());
        order.sort((a, b) -> hits.get(b) - hits.get(a));
        final String realm = realm(rq);
        final long[] left = {Long.parseLong(rq.getAttribute("maxSize")), Long.parseLong(rq.getAttribute("maxCellSize"))};
        if (hits.isEmpty() && left[0] + left[1] > 0)
            return "<TilingRS><error>no tiles for the scanned beacons</error></TilingRS>";
        final StringBuilder sb = new StringBuilder("<TilingRS>");
        for (String t : order) {
            final String kind = t.substring(0, t.indexOf('/'));
            final int budget = kind.equals("ap") || kind.equals("user") ? 0 : 1;
            final long size = tileFile(realm, t).length;
            if (size > left[budget])
                continue;
            left[budget] -= size;
            final String tag = kind.equals("ap") ? "tile" : kind + "-tile";
            sb.append('<').append(tag).append(" id=\"").append(t.substring(kind.length() + 1)).append("\" version=\"")
                .append(version).append("\" size=\"").append(size).append("\"><url>/")
                .append(URLEncoder.encode(realm, UTF_8)).append('/').append(t).append("</url></").append(tag).append('>');
        }
        return sb.append("</TilingRS>").toString();
    }

    /** The tile for a "/tiling/REALM/KIND/ID" path, or null (404) if none holds a beacon. */
    byte[] tile(String path) {
        final String[] p = path.split("/");
        return p.length == 5 && p[1].equals("tiling") ? tileFile(URLDecoder.decode(p[2], UTF_8), p[3] + "/" + p[4]) : null;
    }

    /** "ap/ID" (level-4 square), "user/ID" for a tuned AP, "gsm|umts|lte/MCCMNC" for a cell. */
    private String tileOf(String key) {
        final String[] f = key.split(" ");
        if (!f[0].equals("ap"))
            return f[0] + "/" + f[1] + f[2];
        final double[] p = known.get(key);
        return (tuned.contains(key) ? "user/" : "ap/") + GeoMath.stringFromTileID(GeoMath.tileIdFromLocation(p[0], p[1], 4), 4);
    }

    /** The known beacons of one tile as a file for the realm: WPS2 for AP tiles, WPS3 for the others. */
    private byte[] tileFile(String realm, String tile) {
        final List<PositioningFileWriter.Ap> aps = new ArrayList<>();
        final List<PositioningFileWriter.Cell> cells = new ArrayList<>();
        for (Map.Entry<String, double[]> e : known.entrySet()) {
            final String[] f = e.getKey().split(" ");
            final double lat = e.getValue()[0], lon = e.getValue()[1];
            if (!tileOf(e.getKey()).equals(tile))
                continue;
            if (f[0].equals("ap"))
                aps.add(new PositioningFileWriter.Ap(Long.parseLong(f[1], 16), lat, lon));
            else
                cells.add(new PositioningFileWriter.Cell(PositioningFileWriter.GSM + Arrays.asList("gsm", "umts", "lte").indexOf(f[0]),
                    Integer.parseInt(f[1]), Integer.parseInt(f[2]), f.length == 5 ? Integer.parseInt(f[3]) : 0,
                    Integer.parseInt(f[f.length - 1]), lat, lon));
        }
        if (aps.isEmpty() && cells.isEmpty())
            return null;
        final boolean user = tile.startsWith("user/");
        return tile.startsWith("ap/") ? PositioningFileWriter.wps2(aps, realm)
            : PositioningFileWriter.wps3(List.of(), user ? aps : List.of(), List.of(), 0, cells, PositioningFileWriter.NEVER, realm);
    }

    /** The request's realm (simple authentication). */
    private static String realm(Element rq) {
        return text(rq, "realm");
    }

    private static String user(Element rq) {
        final Element auth = first(rq, "authentication");
        if (auth == null)
            return "";
        final Element key = first(auth, "key");
        return key != null ? key.getAttribute("username") + "@" + key.getAttribute("key")
            : text(auth, "username") + "@" + text(auth, "realm");
    }

    /** The request's APs and cells as {table key, signal in dBm}. */
    private static List<String[]> signals(Element rq) {
        final List<String[]> out = new ArrayList<>();
        for (Element ap : all(rq, "access-point"))
            out.add(new String[] {"ap " + text(ap, "mac"), text(ap, "signal-strength")});
        for (String kind : new String[] {"gsm", "umts", "lte"})
            for (Element c : all(rq, kind + "-tower"))
                out.add(new String[] {kind + " " + text(c, "mcc") + " " + text(c, "mnc") + " "
                    + (kind.equals("lte") ? text(c, "eucid") : text(c, "lac") + " " + text(c, "ci")), text(c, "rssi")});
        return out;
    }

    /** Signal-weighted mean of the known APs, else of the known cells; ip != null for the score variant. */
    private String location(Element rq, String ip) {
        final List<double[]> aps = new ArrayList<>(), cells = new ArrayList<>();
        final Set<String> lacs = new HashSet<>();
        for (String[] s : signals(rq)) {
            final double[] p = known.get(s[0]);
            if (p == null)
                continue;
            final double[] u = {p[0], p[1], Math.pow(10, Double.parseDouble(s[1]) / 20)};
            if (s[0].startsWith("ap "))
                aps.add(u);
            else {
                cells.add(u);
                lacs.add(s[0].substring(0, s[0].lastIndexOf(' ')));
            }
        }
        final String root = ip == null ? "LocationRS" : "LocationWithScoreRS";
        final StringBuilder sb = new StringBuilder("<").append(root);
        if (ip != null)
            sb.append(" timestamp=\"").append(System.currentTimeMillis()).append("\" ip=\"").append(ip).append('"');
        sb.append('>');
        final List<double[]> used = aps.isEmpty() ? cells : aps;
        if (used.isEmpty())
            return sb.append("<error>Unable to locate location</error></").append(root).append('>').toString();
        double w = 0, lat = 0, lon = 0, d2 = 0;
        for (double[] u : used) {
            w += u[2];
            lat += u[0] * u[2];
            lon += u[1] * u[2];
        }
        lat /= w;
        lon /= w;
        for (double[] u : used)
            d2 += u[2] * Math.pow(GeoMath.distance(lat, lon, u[0], u[1]), 2);
        final long hpe = Math.max(aps.isEmpty() ? 500 : 25, Math.round(Math.sqrt(d2 / w)));
        sb.append("<location nap=\"").append(aps.size()).append("\" ncell=\"").append(aps.isEmpty() ? cells.size() : 0)
            .append("\" nlac=\"").append(aps.isEmpty() ? lacs.size() : 0).append('"');
        if (rq.hasAttribute("rqtime"))
            sb.append(" rqtime=\"").append(rq.getAttribute("rqtime")).append('"');
        if (ip != null)
            sb.append(" score=\"").append(Math.min(10f, 2.5f * used.size())).append('"');
        sb.append("><latitude>").append(lat).append("</latitude><longitude>").append(lon)
            .append("</longitude><hpe>").append(hpe).append("</hpe>");
        address(sb, rq.getAttribute("street-address-lookup"), lat, lon);
        return sb.append("</location></").append(root).append('>').toString();
    }

    private String ipLocation(Element rq, String ip) throws IOException {
        final long a = ipv4(ip);
        for (String[] r : ips)
            if (ipv4(r[1]) <= a && a <= ipv4(r[2])) {
                final double lat = Double.parseDouble(r[3]), lon = Double.parseDouble(r[4]);
                final StringBuilder sb = new StringBuilder("<IPLocationRS><ip>").append(ip).append("</ip><location><latitude>")
                    .append(lat).append("</latitude><longitude>").append(lon).append("</longitude>");
                address(sb, rq.getAttribute("street-address-lookup"), lat, lon);
                return sb.append("</location></IPLocationRS>").toString();
            }
        return "<IPLocationRS><error>Unknown IP address</error></IPLocationRS>";
    }

    private String registration(Element rq) {
        if (!https)
            return "<RegistrationRS><error>registration needs https</error></RegistrationRS>";
        for (Node n = rq.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeName().equals("simple")) {
                users.add(text((Element) n, "username") + "@" + text((Element) n, "realm"));
                return "<RegistrationRS/>";
            }
        return "<RegistrationRS><error>no user to register</error></RegistrationRS>";
    }

    /** Places the scanned APs and cells at the given location. */
    private String userLocation(Element rq) {
        final Element loc = first(rq, "location");
        final List<String[]> scanned = signals(rq);
        if (loc == null || scanned.isEmpty())
            return "<UserLocationRS><error>nothing to tune</error></UserLocationRS>";
        final double[] p = {Double.parseDouble(text(loc, "latitude")), Double.parseDouble(text(loc, "longitude"))};
        for (String[] s : scanned) {
            known.put(s[0], p);
            tuned.add(s[0]);
        }
        version = (int) (System.currentTimeMillis() / 1000);
        return "<UserLocationRS/>";
    }

    /** The nearest place's address: limited = city, postal code, state, country; full adds the rest. */
    private void address(StringBuilder sb, String lookup, double lat, double lon) {
        if (!lookup.equals("limited") && !lookup.equals("full") || places.isEmpty())
            return;
        String[] p = places.get(0);
        for (String[] q : places)
            if (GeoMath.distance(lat, lon, Double.parseDouble(q[1]), Double.parseDouble(q[2]))
                < GeoMath.distance(lat, lon, Double.parseDouble(p[1]), Double.parseDouble(p[2])))
                p = q;
        sb.append("<street-address>");
        if (lookup.equals("full")) {
            tag(sb, "street-number", p[3]);
            for (String line : p[4].split(";"))
                tag(sb, "address-line", line);
            tag(sb, "county", p[9]);
        }
        tag(sb, "city", p[5]);
        tag(sb, "postal-code", p[6]);
        sb.append("<state code=\"").append(esc(p[7])).append("\">").append(esc(p[8])).append("</state>");
        sb.append("<country code=\"").append(esc(p[10])).append("\">").append(esc(p[11])).append("</country>");
        sb.append("</street-address>");
    }

    /** An IPv4 address as a number, -1 for other addresses. */
    private static long ipv4(String ip) throws IOException {
        final byte[] b = InetAddress.getByName(ip).getAddress();
        if (b.length != 4)
            return -1;
        long a = 0;
        for (byte x : b)
            a = a << 8 | (x & 0xff);
        return a;
    }

    private static void tag(StringBuilder sb, String tag, String text) {
        sb.append('<').append(tag).append('>').append(esc(text)).append("</").append(tag).append('>');
    }

    private static String esc(String s) {
        return s.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<Element> all(Element e, String tag) {
        final NodeList n = e.getElementsByTagName(tag);
        final List<Element> out = new ArrayList<>();
        for (int i = 0; i < n.getLength(); i++)
            out.add((Element) n.item(i));
        return out;
    }

    private static Element first(Element e, String tag) {
        final NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : (Element) n.item(0);
    }

    private static String text(Element e, String tag) {
        final Element f = first(e, tag);
        return f == null ? null : f.getTextContent();
    }
}
