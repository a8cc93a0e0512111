/*
 * STAND-IN for the Bluetooth GPS receiver (a device, which can't be had here). It is a device on
 * BlueCove's emulated radio (run it with -Dbluecove.stack=emulator) with one SPP service, channel 1,
 * that sends once a second to every client a $GPRMC sentence, with its checksum, for a position it
 * computes: from a start, at a speed and a course, out along the route and back again, over and over.
 * Settings (system properties): gps.lat and gps.lon (the start, decimal degrees), gps.speed (km/h),
 * gps.course (degrees from north), gps.length (metres out before it turns back). The defaults drive
 * east over the first camera of stubs/pois.txt, 600 m from the start, and back, every two minutes.
 */
package standin;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class GpsReceiverStandIn {

    private static final double METRES_PER_DEGREE = 111320.0;

    private final double startLat;
    private final double startLon;
    private final double speed;
    private final double course;
    private final double length;
    private final long startMillis = System.currentTimeMillis();

    public GpsReceiverStandIn(double startLat, double startLon, double speed, double course, double length) {
        this.startLat = startLat;
        this.startLon = startLon;
        this.speed = speed;
        this.course = course;
        this.length = length;
    }

    /** The $GPRMC sentence for the position reached at the given time. */
    public String sentenceAt(long millis) {
        double travelled = speed / 3.6 * (millis - startMillis) / 1000.0;
        double alongRoute = travelled % (2 * length);
        double heading = course;
        if (alongRoute > length) {
            // on the way back
            alongRoute = 2 * length - alongRoute;
            heading = (course + 180) % 360;
        }
        double radians = Math.toRadians(course);
        double lat = startLat + alongRoute * Math.cos(radians) / METRES_PER_DEGREE;
        double lon = startLon + alongRoute * Math.sin(radians)
                / (METRES_PER_DEGREE * Math.cos(Math.toRadians(startLat)));

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(millis);
        String body = String.format(java.util.Locale.ROOT, "GPRMC,%02d%02d%02d.00,A,%s,%s,%s,%s,%.1f,%.1f,%02d%02d%02d,,,A",
                utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND),
                degreesMinutes(Math.abs(lat), 2), lat < 0 ? "S" : "N",
                degreesMinutes(Math.abs(lon), 3), lon < 0 ? "W" : "E",
                speed / 1.852, heading,
                utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, checksum);
    }

    /** NMEA's DDMM.mmmm (or DDDMM.mmmm) form of a positive angle. */
    private static String degreesMinutes(double degrees, int degreeDigits) {
        int whole = (int) degrees;
        double minutes = (degrees - whole) * 60;
        return String.format(java.util.Locale.ROOT, "%0" + degreeDigits + "d%07.4f", whole, minutes);
    }

    /** Sends a sentence a second to one client until it goes away. */
    private void serve(StreamConnection connection) {
        try {
            OutputStream out = connection.openOutputStream();
            while (true) {
                out.write(sentenceAt(System.currentTimeMillis()).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception gone) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        final GpsReceiverStandIn gps = new GpsReceiverStandIn(
                Double.parseDouble(System.getProperty("gps.lat", "45.46000")),
                Double.parseDouble(System.getProperty("gps.lon", "9.20000")),
                Double.parseDouble(System.getProperty("gps.speed", "72")),
                Double.parseDouble(System.getProperty("gps.course", "90")),
                Double.parseDouble(System.getProperty("gps.length", "1200")));

        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier server = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
        System.out.println("GPS stand-in " + device.getBluetoothAddress() + " (" + device.getFriendlyName() + ") ready");
        while (true) {
            final StreamConnection connection = server.acceptAndOpen();
            new Thread() {
                public void run() {
                    gps.serve(connection);
                }
            }.start();
        }
    }
}
