/*
 * Stand-in for the in-flight portal page and the flight-status SOAP service, used by
 * the example and the tests. Plain HTTP on 127.0.0.1: GET /portal redirects to /flight, whose page
 * names the current flight; POST /ws/FlightStatus answers FIDynamic with the flight's position
 * along its route in stubs/data/wps-data.txt at the current time.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fenbetia.utils.GeoMath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NodeList;

public final class FlightServer {
    /** Flight number to {flight, number, from-lat, from-lon, to-lat, to-lon, alt ft, speed kn, minutes airborne}. */
    private final Map<String, String[]> flights = new LinkedHashMap<>();
    private volatile String flightNumber;
    private long started;
    private HttpServer server;

    public FlightServer() throws IOException {
        for (String[] e : LocationServer.data())
            if (e[0].equals("flight"))
                flights.put(e[1], e);
        flightNumber = flights.keySet().iterator().next();
    }

    public FlightServer start() throws IOException {
        started = System.currentTimeMillis();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:PORT"; FlightNumberUrl = url() + "/portal", FlightLocationUrl = url() + "/ws/FlightStatus". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The flight number the portal names (initially the data file's first flight). */
    public void flightNumber(String number) {
        flightNumber = number;
    }

    private void handle(HttpExchange x) throws IOException {
        final String path = x.getRequestURI().getPath();
        final byte[] body = x.getRequestBody().readAllBytes();
        String out = "";
        int status = 200;
        if (path.equals("/portal"))
            out = "<html><head>\n<meta http-equiv=\"refresh\" content=\"0; url=" + url() + "/flight\">\n</head></html>\n";
        else if (path.equals("/flight"))
            out = "<html><head>\n<meta name='DCSext.flight_no' content='" + flightNumber + "'>\n</head></html>\n";
        else if (path.equals("/ws/FlightStatus")) {
            try {
                final NodeList n = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getElementsByTagName("*");
                String ident = null;
                for (int i = 0; i < n.getLength(); i++)
                    if (n.item(i).getNodeName().endsWith("ident"))
                        ident = n.item(i).getTextContent();
                out = flightStatus(flights.get(ident));
            } catch (Exception e) {
                out = flightStatus(null);
            }
            if (!out.contains("FIDynamic"))
                status = 500;
        } else
            status = 404;
        final byte[] bytes = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", path.startsWith("/ws") ? "text/xml; charset=utf-8" : "text/html");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** The flight's position flown at its ground speed along the straight route; a fault for no flight. */
    private String flightStatus(String[] f) {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
            + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        if (f == null)
            return sb.append("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown flight</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>").toString();
        final double lat0 = Double.parseDouble(f[2]), lon0 = Double.parseDouble(f[3]);
        final double lat1 = Double.parseDouble(f[4]), lon1 = Double.parseDouble(f[5]);
        final double hours = Double.parseDouble(f[8]) / 60 + (System.currentTimeMillis() - started) / 3.6e6;
        final double frac = Math.min(1, hours * Double.parseDouble(f[7]) * 1852 / GeoMath.distance(lat0, lon0, lat1, lon1));
        final double course = (Math.toDegrees(Math.atan2((lon1 - lon0) * Math.cos(Math.toRadians((lat0 + lat1) / 2)),
            lat1 - lat0)) + 360) % 360;
        return sb.append("<FlightStatusResponse xmlns=\"http://planexml.flightwise.com/ws\"><FlightStatusResult><FIDynamic>")
            .append("<Lat>").append(lat0 + frac * (lat1 - lat0)).append("</Lat>")
            .append("<Lon>").append(lon0 + frac * (lon1 - lon0)).append("</Lon>")
            .append("<Alt>").append(frac < 1 ? f[6] : "0").append("</Alt>")
            .append("<GS>").append(frac < 1 ? f[7] : "0").append("</GS>")
            .append("<Course>").append(Math.round(course)).append("</Course>")
            .append("<TimeStamp>").append(System.currentTimeMillis() / 1000).append("</TimeStamp>")
            .append("</FIDynamic></FlightStatusResult></FlightStatusResponse></soap:Body></soap:Envelope>").toString();
    }
}
