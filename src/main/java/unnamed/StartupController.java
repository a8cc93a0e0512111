/*
 * Runs the startup checks on a worker thread and sends the user to the right form. runStartup
 * shows the start form and then, in order, confirms Bluetooth, loads the saved GPS, tests a
 * connection to it, and checks the subscription and version with the server over HTTP. Only when
 * every step passes does it create and start GpsTracker. A Bluetooth failure exits the MIDlet, a
 * missing or unreachable GPS opens the scan form with a DeviceScanner search, and a negative
 * server reply opens the registration form. The forms and status item come from the MIDlet's
 * getters, and statusItem shows each step's progress.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import VelmeTo.VelmeTo_2;

final public class StartupController implements Runnable
{
    // /////////////////////////////////////////////////////////////////////////
    // LOCALS
    // /////////////////////////////////////////////////////////////////////////
    private Form              form;
    private Form              scanForm;
    private Form              regForm;

    private StringItem             statusItem;

    private Thread                 worker;
    private MIDlet                 midlet;
    private DeviceScanner        scanner;
    private GpsReceiver                  gpsManager;
    private HttpPoster         subscriptionChecker;
    private RegistrationForm   registrationForm;

    private GpsTracker         tracker;

    private String             deviceInfo;
    private int                screenWidth;
    private int                screenHeight;

    // /////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR - the MIDlet's own start, search and registration forms
    // /////////////////////////////////////////////////////////////////////////
    public StartupController(VelmeTo_2 velmeTo, GpsReceiver gps, HttpPoster checker, DeviceScanner btScanner, RegistrationForm registration)
    {
        midlet = velmeTo;
        gpsManager = gps;
        subscriptionChecker = checker;
        scanner = btScanner;
        registrationForm = registration;

        // Any of these may be null; each show method checks its form and shows an alert instead of
        // switching screens.
        form = velmeTo.get_fmINIT();
        scanForm = velmeTo.get_fmSRCbt();
        regForm = velmeTo.get_fmREGISTRAZIONE();
        statusItem = velmeTo.get_strItmStato();
    }

    // /////////////////////////////////////////////////////////////////////////
    // start()
    // /////////////////////////////////////////////////////////////////////////
    public final void start()
    {
        // The checks include pauses and blocking Bluetooth and HTTP calls, so they run on their
        // own thread rather than on the caller's.
        worker = new Thread(this);
        worker.start();
    }

    // /////////////////////////////////////////////////////////////////////////
    // run()
    // /////////////////////////////////////////////////////////////////////////
    public final void run()
    {
        runStartup();
    }

    // /////////////////////////////////////////////////////////////////////////
    // showStartForm()
    // /////////////////////////////////////////////////////////////////////////
    private void showStartForm()
    {
        if (form == null)
        {
            showAlert(AlertType.ALARM, 1500, "ATTENZIONE", "Form avvio nullo");
            return;
        }

        Display display = Display.getDisplay(midlet);
        display.setCurrent(form);
    }

    // /////////////////////////////////////////////////////////////////////////
    // showScanForm()
    // /////////////////////////////////////////////////////////////////////////
    private void showScanForm()
    {
        if (scanForm == null)
        {
            showAlert(AlertType.ALARM, 1500, "ATTENZIONE", "Form ricerca BT nullo");
            return;
        }

        Display display = Display.getDisplay(midlet);
        display.setCurrent(scanForm);

        // An existing scanner is reused, but setup binds it to the scan form again each time.
        if (scanner == null)
        {
            scanner = new DeviceScanner();
        }
        scanner.setup(Display.getDisplay(midlet), scanForm, gpsManager);

        scanner.startSearch();
    }

    // /////////////////////////////////////////////////////////////////////////
    // showRegisterForm()
    // /////////////////////////////////////////////////////////////////////////
    private void showRegisterForm()
    {
        if (regForm == null)
        {
            showAlert(AlertType.ALARM, 1500, "ATTENZIONE", "Form registrazione nullo");
            return;
        }

        // Passes the GPS address that loadDefaultGps loaded earlier in runStartup.
        registrationForm.initialize(regForm, midlet, subscriptionChecker, gpsManager.gpsAddress);
        Display.getDisplay(midlet).setCurrent(regForm);
    }

    // /////////////////////////////////////////////////////////////////////////
    // showAlert()
    // /////////////////////////////////////////////////////////////////////////
    private void showAlert(AlertType type, int millisecs, String title, String text)
    {
        Alert alert = new Alert(title, text, null, type); // null non ha img
        alert.setTimeout(millisecs);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    // /////////////////////////////////////////////////////////////////////////
    // pause()
    // /////////////////////////////////////////////////////////////////////////
    private final static void pause(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(Exception e)
        {
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // exit()
    // /////////////////////////////////////////////////////////////////////////
    private void exit()
    {
        // Clears the current screen before asking the platform to end the MIDlet.
        Display.getDisplay(midlet).setCurrent(null); // stop the display
        midlet.notifyDestroyed();
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // getSystemProperty()
    // ///////////////////////////////////////////////////////////////////////////////////
    private static String getSystemProperty(String strProp)
    {
        try
        {
            // Returns a placeholder if reading the property throws; a property that is not defined
            // still comes back as null.
            return System.getProperty(strProp);
        }
        catch(Exception e)
        {
            return " - - ";
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // runStartup() = OPERATIVITY OF THE MIDLET
    // /////////////////////////////////////////////////////////////////////////
    private void runStartup()
    {
        showStartForm(); // visualizza e non fa altro

        // Creates a receiver if none was passed to the constructor.
        if (gpsManager == null)
        {
            gpsManager = new GpsReceiver();
        }

        // /////////////////////////////////////////////////////////////////////
        // TEST BLUETOOTH (non GPS!!!)
        // /////////////////////////////////////////////////////////////////////
        statusItem.setText("Avvio Applicazione..");
        
        // System Properties
        deviceInfo = "@" + "MN=" + getSystemProperty("microedition.platform");
        // deviceInfo takes the form "@MN=<platform>@DW=<width>@DH=<height>" and is later appended
        // to the subscription query.
        deviceInfo += "@" + "DW=" + screenWidth;
        deviceInfo += "@" + "DH=" + screenHeight;
        pause(400);
        
        
        // BLUETOOTH
        statusItem.setText("Test BT telefono..");
        pause(400);
        // Without working Bluetooth nothing else can run, so the MIDlet exits after giving the
        // alert time to appear.
        if (!gpsManager.isBluetoothReady())
        {
            showAlert(AlertType.ERROR, 1500, "ERRORE", "Bluetooth non avviato o in errore!");
            pause(1500); // try to give ui time to show
            exit();
            return;
        }
        statusItem.setText("BT telefono: OK");
        pause(400);

        // GPS Default
        statusItem.setText("Recupero GPS BT predefinito..");
        pause(400);
        // No saved GPS: the user is sent to pick one through a search.
        if (!gpsManager.loadDefaultGps())
        {
            showAlert(AlertType.WARNING, 900, "ATTENZIONE", "GPS predefinito non impostato!");
            pause(1000); // try to give ui time to show
            showScanForm();
            return;
        }
        statusItem.setText("GPS predefinito:\n" + gpsManager.gpsName);
        pause(400);

        // TEST CONNESSIONE A GPS PREDEFINITO
        statusItem.setText("Test GPS BT predefinito..");
        // A saved GPS that cannot be reached also sends the user to the search screen.
        if (!gpsManager.canConnect())
        {
            showAlert(AlertType.WARNING, 900, "ATTENZIONE", "GPS predefinito non raggiungibile!");
            pause(1000); // try to give ui time to show
            showScanForm();
            return;
        }
        statusItem.setText("GPS BT predefinito: OK");
        pause(400);

        // A false result means checkSubscription has already shown a message or the registration
        // form.
        if (!this.checkSubscription())
        {
            return;
        }

        // Four pauses add up to 1.6 seconds, so the last status message stays visible before the
        // tracker starts.
        pause(400);
        pause(400);
        pause(400);
        pause(400);

        // ///////////////////////////////////////////////////////////////////
        // AVVIO LAUNCH DEL TRACKER
        // ///////////////////////////////////////////////////////////////////
        if (tracker == null)
        {
            // The tracker is created only once and reused if runStartup runs again.
            tracker = new GpsTracker(midlet, gpsManager, subscriptionChecker);
        }
        tracker.start();
    }

    // /////////////////////////////////////////////////////////////////////////
    // checkSubscription()
    // /////////////////////////////////////////////////////////////////////////
    private boolean checkSubscription()
    {
        // /////////////////////////////////////////////////////////////////////
        // TEST ISCRIZIONE PENDENTE
        // /////////////////////////////////////////////////////////////////////
        statusItem.setText("Test iscrizione servizio..");
        pause(400);
        
        if (subscriptionChecker == null)
        {
            subscriptionChecker = new HttpPoster();
        }
        // Example query: "MAC=001122AABBCC" followed by the deviceInfo text.
        String queryString = "MAC=" + gpsManager.gpsAddress;
        queryString += deviceInfo;
        subscriptionChecker.post("http://www.speedcam-app.example/SonoIscritto.php", queryString);
        pause(100);
        // Checks every 100 ms until the poster clears running, keeping the worker thread here
        // until the request ends.
        while (subscriptionChecker.running)
        {
            pause(100);
            statusItem.setText("Connessione a VELMETO web..");
        }
        String result = subscriptionChecker.getServerReply();
        // A null reply is reported as an HTTP connection problem, and startup stops.
        if (result == null)
        {
            statusItem.setText("Si sono riscontrati problemi di connessione http!\nControllare le impostazioni e riprovare");
            return false;
        }
        else // c'è una risposta
        {
            // For example, the reply "OK1.2" passes this test, and its remainder "1.2" is then
            // compared with the MIDlet-Version attribute.
            if (result.startsWith("OK"))
            {
                statusItem.setText("Registrazione servizio: OK");
                pause(400);
                // the reply carries the current version after "OK"
                result = result.substring(2);
                // compareTo returns 0 only when the two strings are identical, so the versions
                // must match exactly.
                if (result.compareTo(getAppVersion())  == 0)
                {
                    statusItem.setText("Versione VelmeTo: OK");
                    return true;
                }
                else
                {
                    statusItem.setText("Versione VelmeTo non aggiornata.\nVisitare il sito WEB\n" + "http://www.speedcam-app.example" + "\ne scaricare la versione corrente (" + result + ")");
                    return false;
                }
            }
            else // non è registrato
            {
                // Any reply that does not start with "OK" is treated as not registered.
                statusItem.setText("Applicazione NON registrata");
                showAlert(AlertType.WARNING, 900, "ATTENZIONE", "Applicazione non registrata!");
                pause(1000); // try to give ui time to show
                showRegisterForm();
                return false;
            }
        }
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // getAppVersion()
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private String getAppVersion()
    {
        // Reads the MIDlet-Version attribute from the application descriptor or manifest.
        return midlet.getAppProperty("MIDlet-Version");
    }
}
