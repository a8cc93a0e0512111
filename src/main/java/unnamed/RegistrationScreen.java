package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Registration UI for collecting subscription data and device details.
 * Posts collected data to the server to register the device.
 */
public final class RegistrationScreen implements CommandListener {

    private Form form = null;
    private GpsReceiver gpsReceiver = null;

    private HttpPoster httpClient = null;
    private SetupController controller = null;
    private MIDlet midlet = null;

    private Command exitCommand = null;
    private Command registerCommand = null;
    private Command restartCommand = null;

    private StringItem statusItem = null;
    private StringItem gpsItem = null;
    private TextField ageField = null;
    private ChoiceGroup sexChoice = null;
    private StringItem termsItem = null;

    /**
     * Create and embed the registration form as the main screen.
     * @param midlet current MIDlet
     * @param controller setup controller to restart setup if needed
     * @param gpsReceiver GPS receiver currently in use
     * @param httpClient HTTP client used to post the registration
     */
    public RegistrationScreen(MIDlet midlet, SetupController controller, GpsReceiver gpsReceiver, HttpPoster httpClient) {
        this.midlet = midlet;
        this.controller = controller;
        this.httpClient = httpClient;
        this.gpsReceiver = gpsReceiver;

        this.buildForm();
    }

    private void buildForm() {
        this.form = new Form("REGISTRAZIONE VELMETO");
        this.form.setCommandListener(this);

        this.exitCommand = new Command("Esci", Command.EXIT, 1);
        this.registerCommand = new Command("Registra", Command.SCREEN, 1);
        this.restartCommand = new Command("Riavvia applicazione", Command.SCREEN, 1);

        this.form.addCommand(this.registerCommand);
        this.form.addCommand(this.restartCommand);
        this.form.addCommand(this.exitCommand);

        // The order of appends fixes the item positions RegistrationForm.initialize reads: status,
        // GPS, age, sex, then terms.
        this.statusItem = new StringItem("", "Inserire i dati");
        this.statusItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);

        // The shown GPS address is the MAC sent with the registration, read back from this item at
        // submit time.
        this.gpsItem = new StringItem("GPS:", this.gpsReceiver.gpsAddress);
        this.gpsItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        this.termsItem = new StringItem("CONDIZIONI", "");
        this.termsItem.setText(
            "La registrazione al VelmeTo \u00E8 completamente ANONIMA e GRATUITA. "
            + "Si richiedono esclusivamente Et\u00E0 e Sesso dell'utente. "
            + "In nessun modo sar\u00E0 possibile identificare un cellulare od il suo numero di telefono attraverso il VelmeTo. "
            + "Cliccando sull'apposito comando \"Registra\" si accetta quanto dichiarato."
        );

        // A two-digit numeric field caps age at 99 and keeps letters out on most devices.
        this.ageField = new TextField("Et\u00E0:", "", 2, TextField.NUMERIC);
        this.sexChoice = new ChoiceGroup("Sesso:", ChoiceGroup.EXCLUSIVE);
        this.sexChoice.append("M", null);
        this.sexChoice.append("F", null);

        this.form.append(this.statusItem);
        this.form.append(this.gpsItem);
        this.form.append(this.ageField);
        this.form.append(this.sexChoice);
        this.form.append(this.termsItem);

        Display display = Display.getDisplay(this.midlet);
        display.setCurrent(this.form);
    }

    private void submitRegistration() {
        int eta = 0;
        try {
            // An empty field makes parseInt throw; the catch shows the same minimum-age alert as a
            // low value.
            eta = Integer.parseInt(this.ageField.getString());

            if (eta < 14) {
                Util.showAlert(this.midlet, AlertType.ERROR, 1000, "ATTENZIONE", "Et\u00E0 minima 14");
                return;
            }
        } catch (Exception e) {
            Util.showAlert(this.midlet, AlertType.ERROR, 1000, "ATTENZIONE", "Et\u00E0 minima 14");
            return;
        }

        String sesso = null;
        if (this.sexChoice.getSelectedIndex() == 0) {
            sesso = "M";
        } else {
            sesso = "F";
        }

        this.statusItem.setText("Avvio connessione..");

        if (this.httpClient == null) {
            this.httpClient = new HttpPoster();
        }

        String payload = "MAC=" + this.gpsItem.getText();
        payload += "&ETA=" + eta;
        payload += "&SESSO=" + sesso;

        // Runs on its own thread (see commandAction), so the screen shows the connection while the
        // busy loop waits; a request still under way keeps its reply for the submit that sent it.
        if (!this.httpClient.post("http://www.tracker.example/IscrizCLIENT.php", payload)) {
            return;
        }
        Util.sleep(100);

        while (this.httpClient.running) {
            Util.sleep(100);
            this.statusItem.setText("Connessione in corso..");
        }

        String serverReply = this.httpClient.getServerReply();
        // A failed connection gives no reply, which reads as a failed registration.
        if (serverReply == null) {
            serverReply = "";
        }
        serverReply = serverReply.toUpperCase();

        if (serverReply.indexOf("OK") >= 0) {
            this.statusItem.setText("Registrazione effettuata con successo!");
            return;
        }

        if (serverReply.indexOf("DUPLIC") >= 0) {
            this.statusItem.setText("Applicazione gi\u00E0 registrata!");
            return;
        }

        this.statusItem.setText("Registrazione fallita");
    }

    /**
     * Handle command actions
     * @param command the command just activated
     * @param source the Displayable on which the command was activated
     */
    public final void commandAction(Command command, Displayable source) {
        if (source != this.form) {
            return;
        }

        if (command == this.exitCommand) {
            this.midlet.notifyDestroyed();
            return;
        }

        // Restarts the whole setup wizard on the same controller, rechecking Bluetooth, GPS and
        // registration.
        if (command == this.restartCommand) {
            this.controller.start();
            return;
        }

        // The submission waits for the service, so it runs on its own thread and the command
        // returns at once.
        if (command == this.registerCommand) {
            new Thread(new Runnable() {
                public void run() {
                    submitRegistration();
                }
            }).start();
        }
    }
}
