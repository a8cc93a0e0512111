package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import VelmeTo.VelmeTo_2;
import standin.WebServiceStandIn;

/**
 * Monitoring and what it offers, in one run of the phone, as a user meets them in turn: the wizard
 * passes every check (the service announces the MIDlet's own version) and monitoring starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitoringTest {

    private static String gps;

    @BeforeClass
    public static void startMonitoring() throws Exception {
        Phone.startRadioAndGps();
        Phone.startWeb("1.0.0");
        Phone.startMidlet();
        gps = Phone.pickGps();
        Phone.web.registered.add(gps);
        Phone.command("Riavvia applicazione");
        Phone.await("the radar after the wizard", 30, () -> Phone.current() instanceof RadarCanvas);
    }

    @Test
    public void a_gpsReadIntoPositionSpeedCourseAndFix() throws Exception {
        Phone.command("Indietro");
        Phone.command("Debug GPS");
        String view = Phone.waitFor("FIX: A", 5);
        assertTrue(view, view.indexOf("LAT: 45.46000") > 0);
        assertTrue(view, view.indexOf("LON: 009.20") > 0);
        assertTrue(view, view.indexOf("72 Km/h") > 0);
        assertTrue(view, view.indexOf("90\u00B0 N") > 0 || view.indexOf("270\u00B0 N") > 0);
        assertTrue(view, view.indexOf("GPS BT: " + gps) > 0);
    }

    @Test
    public void b_poisFetchedNearThePositionAndListed() throws Exception {
        Phone.command("Debug POIs");
        String view = Phone.waitFor("POIs around you: 3", 20);
        assertTrue(view, view.indexOf("\n1)  ") > 0 && view.indexOf("\n2)  ") > 0 && view.indexOf("\n3)  ") > 0);
    }

    @Test
    public void c_httpDebugView() throws Exception {
        Phone.command("Debug HTTP");
        String view = Phone.waitFor("Last HTTP exitus: true", 5);
        assertTrue(view, view.indexOf("Body DATA:\n@45.46000@9.20768@1@") > 0);
        assertTrue(view, view.indexOf(WebServiceStandIn.ADVERTISING) > 0);
    }

    @Test
    public void d_radarShowsThePoisAroundTheHeading() throws Exception {
        Phone.command("RADAR");
        RadarCanvas radar = (RadarCanvas) Phone.current();
        Phone.await("POIs drawn on the radar", 5, () -> {
            radar.alertPopupShown = false; // its popup is red too, and so are its marks on the lines of text
            // The 20-row margin leaves out the text lines at the top and bottom, where status
            // marks can also be red.
            return Phone.red(radar, 20)[0] >= 40;
        });
    }

    @Test
    public void e_audioSettingsChosenTriedAndKept() throws Exception {
        Phone.command("Impostazioni");
        Phone.choose("Audio");
        Phone.waitFor("[File .midi]", 5);
        Phone.choose("File .midi");
        // Choosing the entry writes M into the first place of the stored settings immediately,
        // before saving; PhoneRulesTest finds W there on a new store.
        assertEquals("M", new SettingsBuffer().getPart(0, 1));
        Phone.command("Prova sorgente selezionata");
        Phone.command("Salva Impostazioni");
        Phone.waitFor("Configurazione audio salvata", 5);
        Phone.waitFor("AUDIO", 5);
        Phone.command("Indietro");
        Phone.waitFor("IMPOSTAZIONI", 5);
        Phone.command("Indietro");
        assertTrue(Phone.current() instanceof RadarCanvas);
    }

    @Test
    public void f_speedAlarmNearAPoiAheadSoundsTheChosenSound() throws Exception {
        // The radar is taken before leaving it. Its popup flag keeps changing while another screen
        // shows, and the loop below samples it.
        RadarCanvas radar = (RadarCanvas) Phone.current();
        Phone.command("Indietro");
        Phone.command("Debug GPS");
        Phone.waitFor(" ATTENZIONE!", 130);
        boolean popup = false;
        // The flag alternates between ticks, so four samples 600 ms apart catch a true value.
        for (int tick = 0; tick < 4; tick++) {
            popup |= radar.alertPopupShown;
            Thread.sleep(600);
        }
        assertTrue("the alarm popup blinks", popup);
        // the sound chosen in the settings, once the alarm sounds again after at most 12 ticks
        SoundPlayer sound = (SoundPlayer) Phone.field(Phone.field(Phone.midlet(), "gpsTracker"), "soundPlayer");
        Phone.await("the alarm plays the MIDI file", 15, () -> "M".equals(sound.command));
    }

    @Test
    public void g_reportedPositionGoesWithTheNextPoiRequest() throws Exception {
        Phone.command("RADAR");
        Phone.command("Segnala posizione");
        Phone.waitFor("Posizione segnalata", 3);
        Phone.await("the report reaches the service", 80, () -> Phone.web.cameras.size() == 5);
        Phone.command("Indietro");
        Phone.command("Debug POIs");
        // One more than the three listed in b, once the report has reached the service.
        Phone.waitFor("POIs around you: 4", 10);
    }

    @Test
    public void h_exitFromTheMainForm() throws Exception {
        Phone.command("Esci");
        // After Esci, the emulator's current MIDlet is no longer VelmeTo_2.
        assertFalse(Phone.midlet() instanceof VelmeTo_2);
    }
}
