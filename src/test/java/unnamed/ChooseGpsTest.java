package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import VelmeTo.VelmeTo_2;

/**
 * Choosing the GPS; and the start-up wizard up to its harmless mistake of a web service out of
 * reach. Then the same on the MIDlet's own start and search forms, up to the radar once the service
 * answers.
 */
public class ChooseGpsTest {

    @Test
    public void searchesPicksAndRestartsWithTheChosenGps() throws Exception {
        Phone.startRadioAndGps();
        Phone.startMidlet();
        // With no stored default GPS, the wizard starts a search.
        Phone.waitFor("GPS predefinito non impostato!", 10);
        Phone.waitFor("[EmuDevice", 40);
        // an inquiry runs about ten seconds: stopped, it ends at once
        Phone.stopSearch();
        Phone.command("Ripeti ricerca");
        Phone.waitFor("Ricerca in corso..", 5);
        String gps = Phone.pickGps();

        GpsReceiver stored = new GpsReceiver();
        // Picking stores the GPS as the default; its name is "EmuDevice" followed by the address.
        assertTrue(stored.loadDefaultGps());
        assertEquals(gps, stored.gpsAddress);
        assertEquals("EmuDevice" + gps, stored.gpsName);

        Phone.command("Riavvia applicazione");
        Phone.waitFor("GPS predefinito:\nEmuDevice" + gps, 30);
        Phone.waitFor("Test GPS predefinito: OK", 10);
        // no web stand-in runs: the proxy port is closed
        Phone.waitFor("Si sono riscontrati problemi di connessione http!", 20);

        VelmeTo_2 velmeTo = (VelmeTo_2) Phone.midlet();
        // Makes the default an address no device answers, so the next start reports it
        // unreachable.
        assertTrue(stored.registerGps("0B1000000099", "Spento"));
        // Commands are pressed on the current screen, and restarting is offered on this form.
        Phone.show(velmeTo.get_fmSRCbt());
        Phone.command("Riavvia applicazione");
        Phone.waitFor("GPS predefinito non raggiungibile!", 30);
        Phone.waitFor("[EmuDevice", 40);
        Phone.stopSearch();
        Phone.command("Avvia ricerca");
        Phone.waitFor("Ricerca in corso..", 5);
        assertEquals(gps, Phone.pickGps());
        // Once the service runs and knows this GPS, the wizard gets through to the radar.
        Phone.startWeb("1.0.0");
        Phone.web.registered.add(gps);
        Phone.command("Riavvia applicazione");
        Phone.waitFor("GPS predefinito:\nEmuDevice" + gps, 30);
        Phone.await("the radar after the wizard", 30, () -> Phone.current() instanceof RadarCanvas);
    }
}
