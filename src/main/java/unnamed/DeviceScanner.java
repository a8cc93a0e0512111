/*
 * Runs a Bluetooth inquiry, lists the devices it finds in an exclusive choice group on a form
 * supplied by the caller, and stores the one the user picks through the GPS receiver. setup must
 * run first: it binds the display, form and receiver, creates the status item and list, clears the
 * form and obtains the discovery agent. startSearch rebuilds the list and starts a general inquiry
 * with this object as listener. The stack then calls deviceDiscovered once per device and
 * inquiryCompleted at the end. Entries in deviceList and the addresses array share indexes, and
 * itemStateChanged relies on that to map a selection back to an address.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class DeviceScanner implements DiscoveryListener, ItemStateListener
{
    // /////////////////////////////////////////////////////////////////////////
    // LOCALS
    // /////////////////////////////////////////////////////////////////////////
    private LocalDevice         localDevice = null;
    private DiscoveryAgent      discoveryAgent = null;

    private Display             display = null;
    private Form                form = null;

    private ChoiceGroup         deviceList = null;
    private StringItem          statusItem = null;

    /**
     * Kept in step with deviceList: the name at list index i belongs to the address in
     * addresses[i]. A new array of maxDevices slots is allocated for each search.
     */
    private String[]            addresses = null;
    /**
     * Both the next free slot in addresses and the number of devices accepted in the current
     * search.
     */
    private int                 deviceCount = 0;
    /**
     * Cap on listed devices; deviceDiscovered ignores further devices once this many are stored,
     * which keeps writes to addresses in bounds.
     */
    private final static int    maxDevices = 50;

    /**
     * Set when an inquiry starts and cleared by inquiryCompleted or by a failed start; startSearch
     * and stopSearch check it.
     */
    public boolean              searching = false;
    public GpsReceiver              gpsManager = null;

    // /////////////////////////////////////////////////////////////////////////
    // SETUP
    // /////////////////////////////////////////////////////////////////////////
    public final boolean setup(Display disp, Form forminstance, GpsReceiver gpsmanager)
    {
        display = disp;
        form = forminstance;

        // create objects
        deviceList = new ChoiceGroup("Dispositivi trovati", ChoiceGroup.EXCLUSIVE);

        gpsManager = gpsmanager;
        statusItem = new StringItem("", "");

        // deviceList and statusItem must already exist here, because resetForm empties the list
        // and appends the status item to the form.
        resetForm();

        try
        {
            // getLocalDevice throws when the Bluetooth stack is not available; setup then returns
            // false and discoveryAgent stays null.
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // startSearch()
    // /////////////////////////////////////////////////////////////////////////
    public final void startSearch()
    {
        // A second request while an inquiry is running only raises a warning alert.
        if (searching)
        {
            showAlert(AlertType.WARNING, 1500, "ATTENZIONE", "Ricerca dispositivi già in corso");
            return;
        }

        try
        {
            resetForm();

            statusItem.setText("Inizio ricerca..");
            searching = true;

            // A fresh choice group replaces the one resetForm emptied, so the new list is appended
            // below the image and status item.
            deviceList = new ChoiceGroup("Dispositivi trovati:", ChoiceGroup.EXCLUSIVE);

            deviceCount = 0;
            // Reallocated so that indexes restart at 0 together with the new list.
            addresses = new String[maxDevices];
            form.append(deviceList);

            statusItem.setText("Ricerca in corso..");
            // GIAC asks for a general inquiry; the call returns at once, and results arrive later
            // through the DiscoveryListener callbacks.
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch(Exception e)
        {
            showAlert(AlertType.ERROR, 1500, "ERRORE", "Impossibile avviare la ricerca dispositivi");
            statusItem.setText("Errore in avvio ricerca!");
            // Clearing the flag lets the user try to start a search again.
            searching = false;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // stopSearch()
    // /////////////////////////////////////////////////////////////////////////
    public final void stopSearch()
    {
        // With no inquiry running there is nothing to cancel.
        if (!searching)
        {
            return;
        }

        try
        {
            // In JSR-82 a cancelled inquiry ends with inquiryCompleted, which is where searching
            // is cleared; this method leaves the flag unchanged.
            discoveryAgent.cancelInquiry(this);
            statusItem.setText("Ricerca interrotta");
            Thread.sleep(400);
        }
        catch(Exception e)
        {
            final String msg = e.getMessage();
            showAlert(AlertType.ERROR, 1500, "ERRORE", msg);
            statusItem.setText("ERRORE interruzione ricerca");
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // resetForm() - prepara il form per la ricerca
    // /////////////////////////////////////////////////////////////////////////
    private void resetForm()
    {
        // Try to get the image item, don't mind about it
        ImageItem image = null;
        // Keeps the last item that casts to ImageItem. Any other item throws ClassCastException,
        // which is ignored, so image keeps its previous match.
        for (int i=0; i<form.size(); i++)
        {
            try
            {
                image = (ImageItem) form.get(i);
            }
            catch (Exception e)
            {
            }
        }
        
        // The form is emptied and rebuilt with the image first, so the logo stays at the top above
        // the status line.
        form.deleteAll();
        form.append(image);
        
        statusItem.setText("");
        statusItem.setLayout(Item.LAYOUT_CENTER);
        deviceList.deleteAll();
        form.append(statusItem);
        // Without this listener, picking an entry in the choice group would not reach
        // itemStateChanged.
        form.setItemStateListener(this);
    }

    // /////////////////////////////////////////////////////////////////////////
    // showAlert()
    // /////////////////////////////////////////////////////////////////////////
    private void showAlert(AlertType type, int millisecs, String title, String text)
    {
        // Display.setCurrent with an Alert shows it over the current screen and returns to that
        // screen after the timeout.
        Alert alert = new Alert(title, text, null, type); // null = no image
        alert.setTimeout(millisecs);
        display.setCurrent(alert);
    }

    // /////////////////////////////////////////////////////////////////////////
    // DiscoveryListener interface METHODS (inutilizzati)
    // /////////////////////////////////////////////////////////////////////////
    public final void servicesDiscovered(final int transID, final ServiceRecord [] servRecord)
    {
        // non usati
    }

    /**
     * Required by DiscoveryListener; this class never starts a service search.
     */
    public final void serviceSearchCompleted(final int transID, final int respCode)
    {
        // non usati
    }

    // /////////////////////////////////////////////////////////////////////////
    // inquiryCompleted()
    // /////////////////////////////////////////////////////////////////////////
    public final void inquiryCompleted(final int discType)
    {
        // Called when the inquiry ends, whether it finished, was cancelled or failed.
        searching = false;
        statusItem.setText("Ricerca completata");
    }

    // /////////////////////////////////////////////////////////////////////////
    // deviceDiscovered()
    // /////////////////////////////////////////////////////////////////////////
    public final void deviceDiscovered(RemoteDevice bluetoothDevice, DeviceClass cod)
    {
        String address = null;
        String name = null;

        // Further devices are dropped once the array is full.
        if (deviceCount >= maxDevices)
        {
            return;
        }
        
        // getFriendlyName(false) may return a cached name instead of querying the device. If
        // either call throws, the fields it did not reach stay null.
        try
        {
            address = bluetoothDevice.getBluetoothAddress();
            name = bluetoothDevice.getFriendlyName(false);
        }
        catch (Exception e)
        {
        }

        // Unnamed devices are still listed, under the placeholder text.
        if (name ==  null)
        {
            name = GpsReceiver.NoData;
        }
        
        // A device without an address could not be registered, so it is not listed.
        if (address == null)
        {
            return;
        }
        
        // Only 12-hex-digit addresses are listed. The append and the array write use the same
        // index: the first accepted device goes to list index 0 and addresses[0], and deviceCount
        // becomes 1.
        if (GpsReceiver.isValidAddress(address))
        {
            deviceList.append(name, null);
            addresses[deviceCount++] = address;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // itemStateChanged() - GESTISCE L'EVENTO DI AVVENUTA SELEZIONE
    // /////////////////////////////////////////////////////////////////////////
    public final void itemStateChanged(Item item)
    {
        try
        {
            // getSelectedIndex returns -1 when nothing is selected; getString then throws, and the
            // catch below shows the error alert.
            final int index = deviceList.getSelectedIndex();
            final String name = deviceList.getString(index);
            final String address = addresses[index];

            // registra per uso futuro
            boolean done = gpsManager.registerGps(address, name);
            // registerGps validates the address again and persists address and name. Only on
            // success does the search stop.
            if (done)
            {
                showAlert(AlertType.INFO, 900, "", name + "\nselezionato");
                stopSearch();
            }
            else
            {
                showAlert(AlertType.ERROR, 1500, "", name + "\nnon valido");
            }
        }
        catch (Exception e)
        {
            showAlert(AlertType.ERROR, 1500, "ERRORE", "Impossibile selezionare");
        }
    }
}
