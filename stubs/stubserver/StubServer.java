package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the two servers the app talks to, on this machine only:
 * <ul>
 * <li>POST /upload.php, the wardriving upload server: a multipart request without an
 * "uploadfile" part gets "no file"; with one, the zip is opened and the AP lines of its
 * gmon_wlan.txt (the lines after the header) are counted: "gmon_wlan.txt: N APs&lt;br&gt;".
 * Anything it can't read gets an answer without that phrase. The login is not checked.</li>
 * <li>GET /maps/api/elevation/json?path=lat,lon|lat,lon&amp;samples=N, the elevation service:
 * N points evenly along the path, each with an elevation computed from its own coordinates (no
 * elevation data is served here), in the JSON form of the public elevation API.</li>
 * </ul>
 */
public class StubServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload.php", StubServer::upload);
        server.createContext("/maps/api/elevation/json", StubServer::elevation);
        server.start();
        return server;
    }

    private static void upload(HttpExchange ex) throws IOException {
        String answer;
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            // ISO-8859-1 maps each byte to one char and back, so the zip bytes survive the string
            // split intact.
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
            byte[] zip = null;
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head > 0 && part.substring(0, head).contains("name=\"uploadfile\"")) {
                    String content = part.substring(head + 4);
                    if (content.endsWith("\r\n")) {
                        content = content.substring(0, content.length() - 2);
                    }
                    zip = content.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            answer = zip == null || zip.length == 0 ? "Login ok, no file received" : count(zip);
        } catch (Exception e) {
            answer = "Upload rejected: " + e;
        }
        reply(ex, "text/html", "<html><body>" + answer + "</body></html>");
    }

    private static String count(byte[] zip) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            if (e.getName().equals("gmon_wlan.txt")) {
                String[] lines = new String(readAll(in), StandardCharsets.UTF_8).split("\r?\n");
                int aps = 0;
                for (int i = 1; i < lines.length; i++) {
                    if (lines[i].trim().length() > 0) {
                        aps++;
                    }
                }
                return "gmon_wlan.txt: " + aps + " APs<br>";
            }
        }
        return "Upload rejected: the zip holds no gmon_wlan.txt";
    }

    private static void elevation(HttpExchange ex) throws IOException {
        String path = null;
        int samples = 0;
        String query = ex.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] kv = param.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("path")) {
                path = value;
            } else if (kv[0].equals("samples")) {
                samples = Integer.parseInt(value);
            }
        }
        if (path == null || samples < 2 || !path.contains("|")) {
            reply(ex, "application/json", "{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        // Only the first two path points are used; the public API samples along every point of a
        // longer path.
        String[] ends = path.split("\\|");
        String[] a = ends[0].split(",");
        String[] b = ends[1].split(",");
        double lat0 = Double.parseDouble(a[0]), lon0 = Double.parseDouble(a[1]);
        double lat1 = Double.parseDouble(b[0]), lon1 = Double.parseDouble(b[1]);
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (int i = 0; i < samples; i++) {
            // f runs evenly from 0 to 1; samples=3 gives 0, 0.5 and 1, so both ends are included.
            double f = i / (double) (samples - 1);
            double lat = lat0 + (lat1 - lat0) * f;
            double lon = lon0 + (lon1 - lon0) * f;
            // a made-up but repeatable landscape: rolling hills over a 100 m plain
            double height = 100 + 40 * Math.sin(lat * 300) + 25 * Math.cos(lon * 200);
            json.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                    "{\"elevation\":%.4f,\"location\":{\"lat\":%.6f,\"lng\":%.6f},\"resolution\":30.0}",
                    height, lat, lon));
        }
        reply(ex, "application/json", json.append("],\"status\":\"OK\"}").toString());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
