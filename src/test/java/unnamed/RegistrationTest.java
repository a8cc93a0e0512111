package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import VelmeTo.VelmeTo_2;

/** Jobs 3 and 4: registration from the wizard, then the version check that offers the download. */
public class RegistrationTest {

    @Test
    public void registersThenOffersTheAnnouncedVersion() throws Exception {
        Phone.startRadioAndGps();
        Phone.startWeb("9.9");
        Phone.startMidlet();
        String gps = Phone.pickGps();
        Phone.command("Riavvia applicazione");
        Phone.waitFor("Applicazione non registrata!", 30);
        String form = Phone.waitFor("REGISTRAZIONE VELMETO", 5);
        assertTrue(form, form.indexOf(gps) > 0);

        // the minimum age, and an empty age, are refused before anything is sent
        Phone.type("13");
        Phone.command("Registra");
        Phone.waitFor("Et\u00E0 minima 14", 5);
        Phone.waitFor("REGISTRAZIONE VELMETO", 5);
        Phone.type("");
        Phone.command("Registra");
        Phone.waitFor("Et\u00E0 minima 14", 5);
        assertFalse(Phone.web.registered.contains(gps));

        Phone.waitFor("REGISTRAZIONE VELMETO", 5);
        Phone.type("14");
        Phone.choose("F");
        Phone.command("Registra");
        Phone.waitFor("Registrazione effettuata con successo!", 10);
        assertTrue(Phone.web.registered.contains(gps));
        Phone.command("Registra");
        Phone.waitFor("Applicazione gi\u00E0 registrata!", 10);

        // registered now, the service answers OK9.9: another version than the MIDlet's 1.0.0
        Phone.command("Riavvia applicazione");
        Phone.waitFor("E' disponibile una nuova versione di VelmeTo (9.9)", 30);
        Phone.waitFor("VELMETO SETUP", 5);
        Phone.command("Scarica nuova ver.");
        Thread.sleep(1500);
        assertFalse(Phone.midlet() instanceof VelmeTo_2);
    }
}
