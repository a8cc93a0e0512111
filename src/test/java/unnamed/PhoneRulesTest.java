/*
 * Starts the MIDlet with no Bluetooth radio running and checks its first screens. Then it tests
 * single classes built by hand against the phone's record store, HTTP and display. Only a_ relies
 * on name order, so that it runs while the wizard is still on screen; the other tests build their
 * own HttpPoster, GpsReceiver, AlertMonitor, SettingsBuffer or RadarCanvas. The HTTP tests run a
 * local server on the phone's proxy port, which is where the MIDlet's requests arrive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import VelmeTo.VelmeTo_2;

/**
 * With no Bluetooth radio running: the wizard's first harmless mistake, the watchdogs, then the rules
 * that rest on the phone's own record store, HTTP and display.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneRulesTest {

    @BeforeClass
    public static void startWithoutRadio() {
        Phone.startMidlet();
    }

    @Test
    public void a_splashThenBluetoothOffStopsTheWizard() throws Exception {
        // Only one second is allowed, because the splash must be the first screen shown.
        Phone.await("the splash shows first", 1, () -> Phone.current() instanceof LogoCanvas);
        Phone.waitFor("Bluetooth non avviato o in errore!", 10);
        String setup = Phone.waitFor("AVVIARE BT telefono", 5);
        // With the radio off, the wizard stops on its setup form, titled VELMETO SETUP, asking the
        // user to start the phone's Bluetooth.
        assertTrue(setup, setup.startsWith("VELMETO SETUP"));
        // full screen before its first paint: switched while painted, the phone draws later screens lower
        assertTrue(new LogoCanvas().getHeight() > Phone.current().getHeight());
    }

    @Test
    public void watchdogsDropABusyRequestAndWarnOfAFrozenGps() throws Exception {
        // Setting running by hand makes the request look busy and the GPS look active, with no
        // real connection behind either.
        HttpPoster busy = new HttpPoster();
        busy.running = true;
        GpsReceiver frozen = new GpsReceiver();
        frozen.running = true;
        AlertMonitor monitor = new AlertMonitor(Phone.midlet(), busy, frozen);
        monitor.start();
        // Seven seconds in, the request is still running; within the next five seconds it is
        // dropped, past the 8 s limit.
        Thread.sleep(7000);
        assertTrue("dropped too soon", busy.running);
        Phone.await("a request busy over 8 s is dropped", 5, () -> !busy.running);
        // its time is compared every 21 s: the first comparison finds it moved from nothing
        assertFalse(monitor.gpsMatched);
        Phone.await("a GPS whose time stops changing is noticed", 35, () -> monitor.gpsMatched);
        monitor.stop();
    }

    @Test
    public void reportTakesAFixedPositionAtMostEveryTenSeconds() throws Exception {
        GpsReceiver gps = new GpsReceiver();
        AlertMonitor monitor = new AlertMonitor(Phone.midlet(), new HttpPoster(), gps);
        monitor.start();
        Thread.sleep(300);
        assertFalse("no fix, no report", monitor.buildPayload());
        gps.valid = "A";
        gps.latitude = 4546000;
        gps.longitude = -920000;
        assertTrue(monitor.buildPayload());
        // Both coordinates use the converter's five-decimal format, including sign and zero
        // padding.
        assertEquals("@45.46000@-009.20000@9", monitor.payload);
        // A second report straight after the first is refused because of the ten-second gap.
        assertFalse("too soon after the last", monitor.buildPayload());
        monitor.clearPayload();
        assertEquals("", monitor.payload);
        monitor.stop();
    }

    @Test
    public void gpsAddressRulesAndTheStoredDefaultGps() {
        // An address is exactly twelve hexadecimal digits in either case. Eleven characters, a G
        // or a colon are all refused.
        assertTrue(GpsReceiver.isValidAddress("0b10000000fF"));
        assertFalse(GpsReceiver.isValidAddress("0B100000000"));
        assertFalse(GpsReceiver.isValidAddress("0B100000000G"));
        assertFalse(GpsReceiver.isValidAddress("0B10000000:0"));

        GpsReceiver gps = new GpsReceiver();
        assertFalse(gps.registerGps("0B10000000ZZ", "Nessuno"));
        assertTrue(gps.registerGps("0B1000000000", "GPS auto"));
        // A refused address leaves the stored default unchanged, which the fresh receiver below
        // then loads.
        assertFalse(gps.registerGps("0B10000000ZZ", "Nessuno"));
        GpsReceiver restarted = new GpsReceiver();
        assertTrue(restarted.loadDefaultGps());
        assertEquals("0B1000000000", restarted.gpsAddress);
        assertEquals("GPS auto", restarted.gpsName);
    }

    @Test
    public void settingsStartFromTheirDefaultsAndKeepAReplacedPart() {
        // the MIDlet's own sound player made the settings on the new store
        SettingsBuffer settings = new SettingsBuffer();
        assertEquals("W", settings.getPart(0, 1));
        assertEquals("    ", settings.getPart(46, 4));
        // Only as many characters as the given length are written, here "ab" at places 5 and 6. A
        // new SettingsBuffer reads them back from the store.
        settings.replacePart(5, 2, "ab-ignored");
        SettingsBuffer reloaded = new SettingsBuffer();
        assertEquals("W    ab ", reloaded.getPart(0, 8));
    }

    /**
     * A server of this test's own on the phone's proxy port: /length and /chunked reply OK@1@2@3,
     * /wait<ms> replies its body after that many ms, any other page gives no reply after 1.5 s.
     */
    private static HttpServer replies(StringBuffer received) throws Exception {
        // Bound to the phone's proxy port, so the poster's requests arrive here.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Phone.WEB_PORT), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            StringBuffer body = new StringBuffer();
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.append((char) b);
            }
            received.append(exchange.getRequestMethod()).append(' ').append(body);
            String path = exchange.getRequestURI().getPath();
            byte[] reply = "OK@1@2@3".getBytes("US-ASCII");
            try {
                if (path.startsWith("/wait")) {
                    Thread.sleep(Integer.parseInt(path.substring(5)));
                    reply = body.toString().getBytes("US-ASCII");
                } else if (!path.equals("/length") && !path.equals("/chunked")) {
                    Thread.sleep(1500);
                    throw new IOException("no reply");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean length = !path.equals("/chunked");
            // A length of 0 makes this server send the reply chunked, with no Content-Length,
            // which happens only for /chunked.
            exchange.sendResponseHeaders(200, length ? reply.length : 0);
            OutputStream out = exchange.getResponseBody();
            // The reply goes out in two pieces with a flush in between, OK@ and then the rest, so
            // the poster must join several reads.
            out.write(reply, 0, 3);
            out.flush();
            out.write(reply, 3, reply.length - 3);
            out.close();
        });
        server.start();
        return server;
    }

    private static String post(HttpPoster poster, String url, String body) throws InterruptedException {
        assertTrue(poster.post(url, body));
        assertFalse("one request at a time", poster.post(url, body));
        Phone.await("the reply", 10, () -> !poster.running);
        return poster.getServerReply();
    }

    @Test
    public void httpPosterReadsRepliesWithAndWithoutALengthAndGivesNullOnFailure() throws Exception {
        StringBuffer received = new StringBuffer();
        HttpServer server = replies(received);
        HttpPoster poster = new HttpPoster();
        try {
            assertEquals("OK@1@2@3", post(poster, "http://www.tracker.example/length", "MAC=1@"));
            assertTrue(poster.fixedLength);
            // 8 is the length of OK@1@2@3, taken from the Content-Length header.
            assertEquals(8, poster.length);
            assertEquals("POST MAC=1@", received.toString());
            assertNull("a reply is given once", poster.getServerReply());

            assertEquals("OK@1@2@3", post(poster, "http://www.tracker.example/chunked", "x"));
            assertFalse(poster.fixedLength);

            // a request dropped as the watchdog does, still running, leaves the next one its reply
            assertTrue(poster.post("http://www.tracker.example/wait1000", "old"));
            // close drops the request that is still waiting. Its later reply, "old", must not
            // replace the reply to the next request.
            poster.close();
            assertEquals("new", post(poster, "http://www.tracker.example/wait2000", "new"));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the poster still accepts the post, but its reply is null.
        assertNull(post(poster, "http://www.tracker.example/length", "x"));
    }

    @Test
    public void registrationShowsItsProgressThenAFailureWhenTheServiceGivesNoReply() throws Exception {
        HttpServer server = replies(new StringBuffer());
        try {
            new RegistrationScreen(Phone.midlet(), null, new GpsReceiver(), new HttpPoster());
            Phone.waitFor("REGISTRAZIONE VELMETO", 5);
            Phone.type("35");
            Phone.command("Registra");
            assertTrue(Phone.text(), Phone.text().indexOf("Connessione in corso..") > 0);
            // The local server answers only its three paths and gives no reply to any other page
            // after 1.5 s. The screen is expected to end on failure within ten seconds.
            Phone.waitFor("Registrazione fallita", 10);

            VelmeTo_2 velmeTo = (VelmeTo_2) Phone.midlet();
            RegistrationForm form = new RegistrationForm();
            // The same rule on the MIDlet's own registration form: submitting with age 35 leaves
            // Registrazione fallita in its info item.
            form.initialize(velmeTo.get_fmREGISTRAZIONE(), velmeTo, new HttpPoster(), "0B1000000000");
            velmeTo.get_txETA().setString("35");
            form.submit();
            assertEquals("Registrazione fallita", velmeTo.get_strItmInfoReg().getText());
        } finally {
            server.stop(0);
        }
    }

    /** Where the radar draws its one POI, as {x, y} from the radar's centre, y up; null for nowhere. */
    private static int[] drawnAt(RadarCanvas radar, int distance, int bearing, int heading) {
        radar.setData(new int[] { distance, bearing, 7 }, heading, 50);
        int[] red = Phone.red(radar, 0);
        return red[0] == 0 ? null : new int[] { red[1], red[2] };
    }

    @Test
    public void radarPlacesAPoiByItsBearingLessTheHeadingAndByItsDistance() {
        RadarCanvas radar = new RadarCanvas(Phone.midlet(), null, null);
        // Green POI and FIX marks keep the status text from adding red pixels, so drawnAt can
        // count every row.
        radar.setStatusIcons(true, false, false);
        radar.setGpsStatus(true, false);

        // Bearing 90 with heading 0 gives relative 90, drawn right of centre on the horizontal
        // axis.
        int[] east = drawnAt(radar, 1000, 90, 0);
        assertTrue(east[0] > 20 && Math.abs(east[1]) <= 2);
        // The same bearing with heading 90 gives relative 0, straight ahead.
        int[] ahead = drawnAt(radar, 1000, 90, 90);
        assertTrue(ahead[1] > 20 && Math.abs(ahead[0]) <= 2);
        // 500 m scales to half the pixels of 1000 m, within 4 pixels to allow for truncation and
        // the dot's size.
        assertEquals("half the distance, half as far out", ahead[1], 2 * drawnAt(radar, 500, 90, 90)[1], 4);
        // 0 - 135 wraps to 225, which is behind and to the left.
        int[] behindLeft = drawnAt(radar, 1000, 0, 135);
        assertTrue(behindLeft[0] < -10 && behindLeft[1] < -10);
        int[] aheadLeft = drawnAt(radar, 1000, 300, 0);
        assertTrue(aheadLeft[0] < -10 && aheadLeft[1] > 5 && aheadLeft[1] < -aheadLeft[0]);
        int[] behindRight = drawnAt(radar, 1000, 160, 0);
        assertTrue(behindRight[0] > 5 && behindRight[1] < -10);
        // 4000 m exceeds RANGE, so drawPoint returns before any red is drawn.
        assertNull("beyond the radar's range", drawnAt(radar, 4000, 90, 0));
    }
}
