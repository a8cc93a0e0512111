/*
 * Standalone Bluetooth search screen. It builds its own form with four commands and an optional
 * logo, makes the form current, attaches a new DeviceScanner to the same form and starts a search
 * at once. commandAction forwards the commands to the scanner: repeat, stop, restart through the
 * supplied controller, or exit the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;

// ///////////////////////////////////////////////////////////////////////////////
// CLASSE PER LA VISUALIZZAZIONE DELLA RICERCA SERVER
// PROVVEDE AL FUNZIONAMENTO AUTONOMO PER RICERCA DI UN SERVER
// SCELTO A MANO DALL'UTILIZZATORE IN MEZZO ALLA LISTA
// ///////////////////////////////////////////////////////////////////////////////
final public class ScanScreen implements CommandListener
{
    // /////////////////////////////////////////////////////////////////////////
    // LOCALS
    // /////////////////////////////////////////////////////////////////////////
    private Form              form = null;
    private DeviceScanner             scanner = null;
    private GpsReceiver                  gpsManager = null;
    private SetupController    restarter = null;
    private MIDlet                 midlet = null;

    private Command                exitCommand = null;
    private Command                repeatCommand = null;
    private Command                stopCommand = null;
    private Command                restartCommand = null;

    // /////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    // /////////////////////////////////////////////////////////////////////////
    public ScanScreen(MIDlet mainClass, SetupController startSetup, GpsReceiver gpsmanager)
    {
        midlet = mainClass;
        restarter = startSetup;
        gpsManager = gpsmanager;

        // Order matters: setup clears the form and keeps its image item, so the form and logo must
        // exist before the scanner is attached.
        buildUi();
        startScanner();
        // Short pause between attaching the scanner and starting the search.
        Util.sleep(300);
        scanner.startSearch(); // avvia subito la ricerca
    }

    // ///////////////////////////////////////////////////////////////////////////
    // buildUi()
    // ///////////////////////////////////////////////////////////////////////////
    private void buildUi()
    {
        form = new Form("RICERCA GPS BT");
        form.setCommandListener(this);

        exitCommand = new Command("Esci", Command.EXIT, 1);
        repeatCommand = new Command("Ripeti ricerca", Command.SCREEN, 1);
        stopCommand = new Command("Interrompi ricerca", Command.SCREEN, 1);
        restartCommand = new Command("Riavvia applicazione", Command.SCREEN, 1);

        form.addCommand(repeatCommand);
        form.addCommand(stopCommand);
        form.addCommand(restartCommand);
        form.addCommand(exitCommand);

        try
        {
            // Centred logo with a line break after it, so the scanner's items start on the next
            // line. DeviceScanner keeps this ImageItem at the top whenever it resets the form.
            final ImageItem image = new ImageItem(null,
                    Image.createImage("/BTlogo.gif"),
                    ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER,
                    null);
            form.append(image);
        }
        catch (Exception e)
        {
            // If error with image it's not crucial
        }

        Display display = Display.getDisplay(midlet);
        // The form is shown before the scanner is set up, so alerts from setup and the search
        // return to it.
        display.setCurrent(form);
    }

    // /////////////////////////////////////////////////////////////////////////
    // startScanner()
    // /////////////////////////////////////////////////////////////////////////
    private void startScanner()
    {
        scanner = new DeviceScanner();
        Display disp = Display.getDisplay(midlet);
        // The scanner appends its status line and device list to this same form.
        scanner.setup(disp, form, gpsManager);
    }

    // /////////////////////////////////////////////////////////////////////////
    // commandAction()
    // /////////////////////////////////////////////////////////////////////////
    public final void commandAction(Command command, Displayable screen)
    {
        // Only commands coming from this screen's form are handled.
        if (screen != form)
        {
            return;
        }

        if (command == exitCommand)
        {
            // Ends the MIDlet straight away, even if a search is still running.
            midlet.notifyDestroyed();
        }
        else if (command == repeatCommand)
        {
            scanner.startSearch();
        }
        else if (command == stopCommand)
        {
            scanner.stopSearch();
        }
        else if (command == restartCommand)
        {
            // Stops any running inquiry and waits briefly before handing control to the supplied
            // controller.
            scanner.stopSearch();
            Util.sleep(300);
            restarter.start();
        }
    }
}
