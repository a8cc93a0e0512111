package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import VelmeTo.VelmeTo_2;

/**
 * Registration from the wizard, and on the MIDlet's own registration form, then the version check
 * that offers the download.
 */
public class RegistrationTest {

    /**
     * Every step waits for the screen text it needs, so the order of commands below is the order
     * the wizard demands.
     */
    @Test
    public void registersThenOffersTheAnnouncedVersion() throws Exception {
        Phone.startRadioAndGps();
        Phone.startWeb("9.9");
        Phone.startMidlet();
        String gps = Phone.pickGps();
        Phone.command("Riavvia applicazione");
        Phone.waitFor("Applicazione non registrata!", 30);
        String form = Phone.waitFor("REGISTRAZIONE VELMETO", 5);
        // The picked GPS address must appear inside the form, after its title, because that
        // address is what gets registered.
        assertTrue(form, form.indexOf(gps) > 0);

        // the minimum age, and an empty age, are refused before anything is sent
        Phone.type("13");
        Phone.command("Registra");
        Phone.waitFor("Et\u00E0 minima 14", 5);
        Phone.waitFor("REGISTRAZIONE VELMETO", 5);
        Phone.type("");
        Phone.command("Registra");
        Phone.waitFor("Et\u00E0 minima 14", 5);
        // Both refusals happen on the phone: the service never saw the address.
        assertFalse(Phone.web.registered.contains(gps));

        Phone.waitFor("REGISTRAZIONE VELMETO", 5);
        Phone.type("14");
        Phone.choose("F");
        Phone.command("Registra");
        Phone.waitFor("Registrazione effettuata con successo!", 10);
        assertTrue(Phone.web.registered.contains(gps));
        Phone.command("Registra");
        // A second registration of the same address is answered as already registered.
        Phone.waitFor("Applicazione gi\u00E0 registrata!", 10);

        // the same wizard on the MIDlet's own forms, with its own registration form
        Displayable setupRegistration = Phone.current();
        // Forget the address so the second registration is not answered as a duplicate.
        Phone.web.registered.remove(gps);
        VelmeTo_2 velmeTo = (VelmeTo_2) Phone.midlet();
        Phone.show(velmeTo.get_fmREGISTRAZIONE());
        Phone.command("Riavvia Applicazione");
        Phone.waitFor("Applicazione non registrata!", 30);
        Phone.waitFor("REGISTRAZIONE VELMETO\nInserire i dati\n" + gps, 5);
        Phone.type("35");
        Phone.command("Registrami");
        // Checked before any wait, so the progress text must be on screen while the request runs.
        assertTrue("the screen goes on while it registers", Phone.text().indexOf("Avvio connessione..") > 0);
        Phone.waitFor("Registrazione effettuata con successo!", 10);
        assertTrue(Phone.web.registered.contains(gps));
        // Back to the wizard, whose restart command is spelled "Riavvia applicazione", not
        // "Riavvia Applicazione".
        Phone.show(setupRegistration);

        // registered now, the service answers OK9.9: another version than the MIDlet's 1.0.0
        Phone.command("Riavvia applicazione");
        Phone.waitFor("E' disponibile una nuova versione di VelmeTo (9.9)", 30);
        Phone.waitFor("VELMETO SETUP", 5);
        Phone.command("Scarica nuova ver.");
        // Give the MIDlet time to leave before checking that it is gone.
        Thread.sleep(1500);
        assertFalse(Phone.midlet() instanceof VelmeTo_2);
    }
}
