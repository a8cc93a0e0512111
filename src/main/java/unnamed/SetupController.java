/*
 * Runs the startup sequence that start() launches on a new thread. It shows a logo, then a status
 * form, and then checks phone Bluetooth, the default GPS, GPS reachability, an HTTP request to the
 * service, registration and version, stopping at the first step that fails. Failed steps either
 * build another screen (ScanScreen or RegistrationScreen) or leave a message on the form; passing
 * every step creates and starts a GpsTracker sharing the same receiver and poster. The reply from
 * the HTTP check is kept in serverResponse and read by the registration and version steps, so
 * those must run after it. commandAction handles exit and the download command that the version
 * step adds.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Setup and startup controller. Runs the wizard that initializes the GPS
 * device, validates network connectivity and application version, and then
 * hands control to the monitoring screen.
 */
public final class SetupController implements Runnable, CommandListener {

    private GpsReceiver gpsReceiver = null;
    private HttpPoster httpClient = null;

    private Thread thread = null;
    private MIDlet midlet = null;

    private Form form = null;
    private Command exitCommand = null;
    private StringItem statusItem = null;

    private int displayWidth;
    private int displayHeight;
    private String platform;

    /**
     * Set by checkInternet from the poster's reply, and null until then and after resetFields.
     * checkRegistration and checkVersion dereference it, relying on checkInternet having returned
     * true only when it is non-null.
     */
    public String serverResponse = null;

    /**
     * Constructor
     * @param midlet the main MIDlet, used to obtain the Display object
     */
    public SetupController(MIDlet midlet, GpsReceiver gpsReceiver, HttpPoster client, SoundPlayer soundPlayer) {

        this.midlet = midlet;
        this.gpsReceiver = gpsReceiver;
        this.httpClient = client;
    }


    /**
     * Launches run() in a new thread
     */
    public final void start() {
        // Each call builds a new thread without looking for one already running;
        // RegistrationScreen's restart command calls this, so the whole wizard reruns from the
        // logo.
        this.thread = new Thread(this);
        this.thread.start();
    }


    /** Setup wizard */
    public final void run() {

        // Clears what an earlier run left, including the last server reply, before a new form is
        // built.
        this.resetFields();

        this.initDisplay();

        // Little pause...
        Util.sleep(2000);

        this.showSetupForm();

        this.playStartSound();

        // A step that returns false has already shown its own alert, status text or next screen,
        // so run simply ends here.
        if (!this.checkBluetooth()) {
            return;
        }

        if (!this.checkDefaultGps()) {
            return;
        }

        if (!this.checkGpsReachable()) {
            return;
        }

        if (!this.checkInternet()) {
            return;
        }

        if (!this.checkRegistration()) {
            return;
        }

        if (!this.checkVersion()) {
            return;
        }

        this.startMonitoring();
    }

    private void resetFields() {
        this.form = null;
        this.statusItem = null;
        this.exitCommand = null;
        this.serverResponse = null;
    }

    private void initDisplay() {
        LogoCanvas logo = new LogoCanvas();
        Display display = Display.getDisplay(midlet);
        display.setCurrent(logo);
        // The screen size read from the logo canvas is sent later in the HTTP payload as DW and
        // DH.
        this.displayHeight = logo.getScreenHeight();
        this.displayWidth = logo.getScreenWidth();
        this.platform = System.getProperty("microedition.platform");
    }

    private void showSetupForm() {
        this.form = new Form("VELMETO SETUP");
        this.form.setCommandListener(this);
        this.exitCommand = new Command("Esci", Command.EXIT, 1);
        this.form.addCommand(this.exitCommand);

        // If the image resource is missing or cannot be decoded, the form shows only the status
        // text.
        try {
            ImageItem toolsImage = new ImageItem(null,
                Image.createImage("/Attrezzi.png"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null);
            this.form.append(toolsImage);
        } catch (Exception e) {
            // image is optional
        }

        this.statusItem = new StringItem(null, "Avvio VelmeTo");
        this.statusItem.setLayout(Item.LAYOUT_CENTER);
        this.form.append(this.statusItem);

        Display display = Display.getDisplay(midlet);
        display.setCurrent(this.form);
    }

    private void playStartSound() {
        AlertType.INFO.playSound(Display.getDisplay(midlet));
    }

    private boolean checkBluetooth() {
        this.statusItem.setText("Test BT telefono..");
        Util.sleep(500);

        if (!this.gpsReceiver.isBluetoothReady()) {
            Util.showAlert(this.midlet, AlertType.ERROR, 1000, "ERRORE", "Bluetooth non avviato o in errore!");
            this.statusItem.setText("AVVIARE BT telefono");
            return false;
        }

        this.statusItem.setText("BT telefono: OK");
        return true;
    }

    private boolean checkDefaultGps() {
        this.statusItem.setText("Recupero GPS BT predefinito..");
        Util.sleep(500);

        if (!this.gpsReceiver.loadDefaultGps()) {
            Util.showAlert(this.midlet, AlertType.WARNING, 1000, "ATTENZIONE", "GPS predefinito non impostato!");
            Util.sleep(1100);
            // The scan screen receives this controller and the receiver; the wizard ends here and
            // does not continue.
            new ScanScreen(this.midlet, this, this.gpsReceiver);
            return false;
        }

        this.statusItem.setText("GPS predefinito:\n" + this.gpsReceiver.gpsName);
        Util.sleep(500);
        return true;
    }

    private boolean checkGpsReachable() {
        this.statusItem.setText("Test GPS BT predefinito..");
        Util.sleep(500);

        if (!this.gpsReceiver.canConnect()) {
            Util.showAlert(this.midlet, AlertType.WARNING, 1000, "ATTENZIONE", "GPS predefinito non raggiungibile!");
            Util.sleep(1100);
            new ScanScreen(this.midlet, this, this.gpsReceiver);
            return false;
        }

        this.statusItem.setText("Test GPS predefinito: OK");
        Util.sleep(500);
        return true;
    }

    private boolean checkInternet() {
        this.statusItem.setText("Test connessione internet..");
        Util.sleep(500);

        if (this.httpClient == null) {
            this.httpClient = new HttpPoster();
        }

        // Each field ends with "@"; for example address abc, platform X and a 240x320 display give
        // "MAC=abc@MN=X@DW=240@DH=320@".
        String payload = "MAC=" + this.gpsReceiver.gpsAddress + "@";
        payload += "MN=" + this.platform + "@";
        payload += "DW=" + this.displayWidth + "@";
        payload += "DH=" + this.displayHeight + "@";

        this.httpClient.post("http://www.tracker.example/SonoIscritto.php", payload);
        Util.sleep(100);

        // Polls every 100 ms until the poster clears running; there is no timeout here, so a request
        // that never finishes keeps this thread looping.
        while (this.httpClient.running) {
            Util.sleep(100);
            this.statusItem.setText("Connessione a VELMETO web..");
        }

        this.serverResponse = this.httpClient.getServerReply();

        // A null reply is the only failure this step detects; any text at all, even an error page,
        // passes on to the registration check.
        if (this.serverResponse == null) {
            this.statusItem.setText("Si sono riscontrati problemi di connessione http!\nControllare le impostazioni e riprovare");
            return false;
        }

        return true;
    }

    private boolean checkRegistration() {
        this.statusItem.setText("Test registrazione servizio..");
        Util.sleep(500);

        // The reply must begin with "OK"; whatever follows is read by checkVersion as the server's
        // version, so "OK1.2.0" passes here and yields "1.2.0".
        if (this.serverResponse.startsWith("OK")) {
            this.statusItem.setText("Registrazione servizio: OK");
            return true;
        }

        this.statusItem.setText("Applicazione NON registrata");
        Util.showAlert(this.midlet, AlertType.WARNING, 900, "ATTENZIONE", "Applicazione non registrata!");
        Util.sleep(1000);

        // The registration screen becomes the current display and receives this controller, so its
        // restart command can call start again.
        new RegistrationScreen(this.midlet, this, gpsReceiver, httpClient);
        return false;
    }

    private boolean checkVersion() {
        this.statusItem.setText("Test versione VelmeTo..");
        Util.sleep(500);

        // substring(2) drops the "OK" prefix. Equality with MIDlet-Version is exact, so any
        // difference, including a higher local version, counts as outdated.
        String serverVersion = this.serverResponse.substring(2);
        String localVersion = midlet.getAppProperty("MIDlet-Version");

        if (serverVersion.compareTo(localVersion) == 0) {
            this.statusItem.setText("Versione VelmeTo: OK");
            return true;
        }

        // commandAction recognises this command only by priority 11, since it is not kept in a
        // field; no other command on this form may use that priority.
        Command downloadCmd = new Command("Scarica nuova ver.", Command.SCREEN, 11);
        this.form.addCommand(downloadCmd);
        this.statusItem.setText("E' disponibile una nuova versione di VelmeTo (" + serverVersion + ")\n"
                + "Scaricarla ed installarla da\n" + "http://www.tracker.example" + "\noppure selezionare il comando apposito");
        Util.showAlert(this.midlet, AlertType.WARNING, 900, "ATTENZIONE", "Versione non aggiornata!");
        Util.sleep(1000);
        return false;
    }

    private void openDownloadPage() {
        try {
            // After asking the device to open the descriptor, the app pauses briefly and exits; if
            // the request throws, an alert is shown and the app stays open.
            this.midlet.platformRequest("http://www.tracker.example/Download/VelmeTo.jad");
            Thread.sleep(500);
            this.midlet.notifyDestroyed();
        } catch (Exception e) {
            Util.showAlert(this.midlet, AlertType.ERROR, 1500, "ERRORE", "Impossibile aprire la pagina di download");
        }
    }

    private void startMonitoring() {
        // The tracker receives the same receiver and poster that the checks used.
        GpsTracker tracker = new GpsTracker(this.midlet, this.gpsReceiver, this.httpClient);
        tracker.start();
    }

    /**
     * Handle command actions
     * @param command the command just activated
     * @param source the Displayable on which the command was activated
     */
    public final void commandAction(Command command, Displayable source) {
        // Only commands from the form built by the latest run are handled; after a restart,
        // commands from an older form are ignored.
        if (source != this.form) {
            return;
        }

        if (command == this.exitCommand) {
            this.midlet.notifyDestroyed();
            return;
        }

        if (command.getPriority() == 11) {
            this.openDownloadPage();
        }
    }
}
