package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Form-based subscription UI. Collects user details and submits them to the
 * server for service registration. Displays the GPS address passed in.
 */
public final class RegistrationForm {

    private HttpPoster httpClient = null;
    private MIDlet midlet = null;
    private StringItem infoItem = null;
    private StringItem gpsItem = null;
    private ChoiceGroup sexChoice = null;
    private TextField ageField = null;

    /**
     * Local copy of the alert helper so this class depends only on the MIDP API.
     */
    private void showAlert(AlertType type, int timeout, String title, String text) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(timeout);
        Display.getDisplay(this.midlet).setCurrent(alert);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * Initializes the form references from the current Form.
     * @param form the current form displayed to the user
     * @param midlet the current MIDlet
     * @param client the current HttpPoster
     * @param macGps MAC address of the GPS device already found
     */
    public final void initialize(Form form, MIDlet midlet, HttpPoster client, String macGps) {
        // Items are read by position: 0 info text, 1 GPS address, 2 age field, 3 sex choice; a
        // different layout makes a cast fail and shows the error alert.
        try {
            this.midlet = midlet;
            this.infoItem = (StringItem) form.get(0);
            this.infoItem.setText("Inserire i dati");

            this.gpsItem = (StringItem) form.get(1);
            this.gpsItem.setText(macGps);

            this.ageField = (TextField) form.get(2);
            this.sexChoice = (ChoiceGroup) form.get(3);

            this.httpClient = client;
        } catch (Exception e) {
            this.showAlert(AlertType.ERROR, 1000, "ERRORE", "Impossibile inizializzare il form");
        }
    }


    /**
     * Validates input and submits subscription data to the server.
     */
    public final void submit() {
        // Validate age
        int eta;
        String etaStr = this.ageField.getString();

        // An empty or one-digit age is refused before parsing, so values below 10 never reach
        // parseInt.
        if (etaStr.length() < 2) {
            this.showAlert(AlertType.ERROR, 1000, "ATTENZIONE", "Et\u00E0 minima 14");
            return;
        }

        // Non-numeric text would throw here; the two-character check only filters length.
        eta = Integer.parseInt(etaStr);

        if (eta < 14) {
            this.showAlert(AlertType.ERROR, 1000, "ATTENZIONE", "Et\u00E0 minima 14");
            return;
        }

        // Read sex
        String sesso = null;
        // Index 0 is taken as "M"; any other selection, including none, counts as "F".
        if (this.sexChoice.getSelectedIndex() == 0) {
            sesso = "M";
        } else {
            sesso = "F";
        }

        // Start submit
        this.infoItem.setText("Avvio connessione..");
        sleep(1000);

        if (this.httpClient == null) {
            this.httpClient = new HttpPoster();
        }

        // Fields are joined with '&' as in a form-encoded body, unlike the '@' used by the setup
        // request.
        String payload = "MAC=" + this.gpsItem.getText();
        payload += "&ETA=" + eta;
        payload += "&SESSO=" + sesso;
        // A request still under way keeps its reply for the submit that sent it.
        if (!this.httpClient.post("http://www.tracker.example/IscrizCLIENT.php", payload)) {
            return;
        }
        sleep(100);

        while (this.httpClient.running) {
            sleep(100);
            this.infoItem.setText("Connessione in corso..");
        }

        String serverReply = this.httpClient.getServerReply();
        // A failed connection gives no reply, which reads as a failed registration.
        if (serverReply == null) {
            serverReply = "";
        }
        serverReply = serverReply.toUpperCase();

        // Checked before DUPLIC, so any reply containing "OK" counts as success.
        if (serverReply.indexOf("OK") >= 0) {
            this.infoItem.setText("Registrazione effettuata con successo!");
            return;
        }

        if (serverReply.indexOf("DUPLIC") >= 0) {
            this.infoItem.setText("Applicazione gi\u00E0 registrata!");
            return;
        }

        this.infoItem.setText("Registrazione fallita");
    }
}
