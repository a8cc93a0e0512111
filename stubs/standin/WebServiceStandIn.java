/*
 * STAND-IN for the VelmeTo web service (a server, which can't be had here). The phone reaches it as
 * its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so any host name of the app's
 * URLs arrives here; the path picks the page:
 *   SonoIscritto.php  MAC=<gps>@MN=..@DW=..@DH=..@    OK<announced version> when <gps> is registered, else NO
 *   IscrizCLIENT.php  MAC=<gps>&ETA=<age>&SESSO=M|F  OK, DUPLIC when registered already, else ERRORE
 *   update.php        @<gps>@<lat>@<lon>@0 then @<lat>@<lon>@9 per reported position: the cameras within
 *                     5 km as @lat@lon@number... (a lone @ when none), a newline and an advertising line
 *                     (the ad service's plain stand-in). Reported positions become cameras.
 * Settings (system properties): web.port (8082), web.version (the announced version; by default the
 * MIDlet-Version of target/VelmeTo.jad), web.pois (the cameras it starts from: stubs/pois.txt).
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebServiceStandIn implements HttpHandler {

    private static final double METRES_PER_DEGREE = 111320.0;
    private static final double NEAR = 5000;

    public static final String ADVERTISING = "VelmeTo: guida con prudenza!";

    private final String version;
    /** Registered GPS addresses. */
    public final Set<String> registered = new HashSet<String>();
    /** Cameras: {latitude, longitude} in degrees, numbered from 1 in this order. */
    public final List<double[]> cameras = new ArrayList<double[]>();

    public WebServiceStandIn(String version, String camerasFile) throws IOException {
        this.version = version;
        BufferedReader in = new BufferedReader(new FileReader(camerasFile));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                String[] field = line.split("\\s+");
                cameras.add(new double[] { Double.parseDouble(field[0]), Double.parseDouble(field[1]) });
            }
        }
        in.close();
    }

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String reply;
        if (path.endsWith("/SonoIscritto.php")) {
            reply = isRegistered(body);
        } else if (path.endsWith("/IscrizCLIENT.php")) {
            reply = register(body);
        } else if (path.endsWith("/update.php")) {
            reply = update(body);
        } else {
            reply = null;
        }
        System.out.println("web stand-in: " + exchange.getRequestURI() + " [" + body + "] -> " + reply);
        byte[] bytes = (reply == null ? "" : reply).getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString("ISO-8859-1");
    }

    /** The value of NAME= in a body whose fields end with the separator. */
    private static String field(String body, String name, char separator) {
        int start = body.indexOf(name + "=");
        if (start < 0) {
            return null;
        }
        start += name.length() + 1;
        int end = body.indexOf(separator, start);
        return end < 0 ? body.substring(start) : body.substring(start, end);
    }

    private synchronized String isRegistered(String body) {
        return registered.contains(field(body, "MAC", '@')) ? "OK" + version : "NO";
    }

    private synchronized String register(String body) {
        String address = field(body, "MAC", '&');
        String age = field(body, "ETA", '&');
        String sex = field(body, "SESSO", '&');
        if (address == null || address.length() != 12 || age == null || !age.matches("\\d+")
                || !("M".equals(sex) || "F".equals(sex))) {
            return "ERRORE";
        }
        return registered.add(address) ? "OK" : "DUPLIC";
    }

    private synchronized String update(String body) {
        String[] field = body.split("@");
        double lat = Double.parseDouble(field[2]);
        double lon = Double.parseDouble(field[3]);
        // field[4] is 0; each reported position follows as latitude, longitude and 9
        for (int i = 5; i + 1 < field.length; i += 3) {
            cameras.add(new double[] { Double.parseDouble(field[i]), Double.parseDouble(field[i + 1]) });
        }
        StringBuilder reply = new StringBuilder();
        for (int number = 1; number <= cameras.size(); number++) {
            double[] camera = cameras.get(number - 1);
            double north = (camera[0] - lat) * METRES_PER_DEGREE;
            double east = (camera[1] - lon) * METRES_PER_DEGREE * Math.cos(Math.toRadians(lat));
            if (Math.sqrt(north * north + east * east) <= NEAR) {
                reply.append(String.format(Locale.ROOT, "@%.5f@%.5f@%d", camera[0], camera[1], number));
            }
        }
        return (reply.length() == 0 ? "@" : reply.toString()) + "\n" + ADVERTISING;
    }

    /** The MIDlet-Version line of a JAD file. */
    private static String midletVersion(String jad) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(jad));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("MIDlet-Version:")) {
                    return line.substring("MIDlet-Version:".length()).trim();
                }
            }
        } finally {
            in.close();
        }
        throw new IOException("no MIDlet-Version in " + jad);
    }

    public static void main(String[] args) throws IOException {
        String version = System.getProperty("web.version");
        if (version == null) {
            version = midletVersion("target/VelmeTo.jad");
        }
        int port = Integer.parseInt(System.getProperty("web.port", "8082"));
        new WebServiceStandIn(version, System.getProperty("web.pois", "stubs/pois.txt")).start(port);
        System.out.println("web stand-in on port " + port + ", announcing version " + version);
    }
}
