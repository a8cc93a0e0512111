/*
 * Holds the chosen Bluetooth GPS and, on its own thread, reads the receiver's serial stream and
 * publishes the parsed fix in public fields. The choice is stored in the record store as a
 * 12-character address followed directly by the name: registerGps writes it, and loadDefaultGps
 * and run read it back. start launches run, which opens RFCOMM channel 1 on the stored address,
 * checks the stream once a second, feeds the text to NmeaParser and copies its results through
 * applyParsed. On any error it clears the data, closes the streams and reconnects, until
 * requestStop sets exitRequested. statusText and lastError describe progress for code that reads
 * them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class GpsReceiver implements Runnable
{
    /**
     * Placeholder for any text value that is not known; DeviceScanner also uses it for devices
     * without a name.
     */
    final public static String  NoData = "- -";
    
    // ///////////////////////////////////////////////////////////////////////////////////
    // LOCALS
    // ///////////////////////////////////////////////////////////////////////////////////
    public String           gpsAddress = NoData;
    public String           gpsName = NoData;
    /**
     * True from start until run finishes; start refuses to launch a second thread while it is set.
     */
    public boolean          running = false;

    // NMEA Parsed Data
    public String           lastError = "";
    public String           statusText = "";
    public String           time = NoData;
    public String           date = NoData;
    public String           valid = NoData;
    /**
     * resetData sets latitude and longitude to 0 and direction and speed to -1; these values mean
     * no fix has been parsed.
     */
    public long             latitude = 0;
    public long             longitude = 0;
    public int              direction = -1;
    public int              speed = -1;

    /**
     * Built in run from the stored record, not from gpsAddress.
     */
    private String          url;
    private Thread          thread = null;
    /**
     * Checked by both loops in run; requestStop sets it.
     */
    private boolean         exitRequested = false;

    private StreamConnection    connection = null;
    private DataInputStream     dataInput = null;
    private NmeaParser         parser = null;

    // ///////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR / DESTRUCTOR
    // ///////////////////////////////////////////////////////////////////////////////////
    public GpsReceiver()
    {
        // Gives the fix fields their placeholder values, the same values resetData restores after
        // errors.
        resetData();
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // isValidAddress()
    // ///////////////////////////////////////////////////////////////////////////////////
    public final static boolean isValidAddress(String address)
    {
        // Upper-casing lets lowercase hex pass. A null address throws here; deviceDiscovered
        // checks for null first, and registerGps catches the exception.
        address = address.toUpperCase();

        // must be 12 chars long
        if (address.length() != 12)
        {
            // "001122AABBCC" passes this length check; "00:11:22:AA:BB:CC" has 17 characters and
            // is rejected.
            return false;
        }

        // and must be all hex digits
        for (int ta = 0; ta < 12; ta++)
        {
            final char c = address.charAt(ta);

            // Strictly between '/' and ':' means the characters '0' to '9'.
            boolean b1 = (c > '/');
            boolean b2 = (c < ':');
            
            if (b1 & b2) // isdigit()
            {
            }
            else
            {
                // Strictly between '@' and 'G' means the characters 'A' to 'F'.
                b1 = (c > '@');
                b2 = (c < 'G');
                
                if (b1 & b2) // A-F
                {
                }
                else
                {
                    return false;
                }
            }
        }

        return true;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // isBluetoothReady()
    // ///////////////////////////////////////////////////////////////////////////////////
    public final boolean isBluetoothReady()
    {
        try
        {
            // These calls only confirm that the stack responds; any exception they throw makes the
            // method return false.
            LocalDevice LD = LocalDevice.getLocalDevice();
            LD.getBluetoothAddress();
            LD.getFriendlyName();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // loadDefaultGps()
    // ///////////////////////////////////////////////////////////////////////////////////
    public final boolean loadDefaultGps()
    {
        try
        {
            final RecordStoreAccess GpsRecord = new RecordStoreAccess("GpsBTtoUse");
            final String record = GpsRecord.readRecord();
            
            // Treated as no saved GPS, so the caller falls back to a device search.
            if (record == null)
            {
                return false;
            }
            
            // The first 12 characters are the address and the rest is the name. For example,
            // "001122AABBCCMy GPS" splits into "001122AABBCC" and "My GPS". A record shorter than
            // 12 characters throws, and the method returns false.
            String address = record.substring(0, 12);
            String name = record.substring(12);

            // valido? - Gia fatto in fase di scrittura del record
            gpsAddress = address;
            gpsName = name;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // canConnect() - TEST IMMEDIATO
    // ///////////////////////////////////////////////////////////////////////////////////
    public final boolean canConnect()
    {
        try
        {
            // Uses gpsAddress, so loadDefaultGps must have filled it first. The connection is
            // opened read-only and closed at once; this blocks for as long as the connection
            // attempt takes.
            final String URL = "btspp://" + gpsAddress + ":1";
            final StreamConnection conn = (StreamConnection) Connector.open(URL, Connector.READ);
            conn.close();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // registerGps(address, name)
    // ///////////////////////////////////////////////////////////////////////////////////
    public final boolean registerGps(final String address, final String name)
    {
        try
        {
            // Invalid addresses are rejected before the store is touched.
            if (!isValidAddress(address))
            {
                return false;
            }
            
            RecordStoreAccess GpsRecord = new RecordStoreAccess("GpsBTtoUse");
            // The address and name are joined with no separator; readers rely on the address's
            // fixed length of 12 to split them.
            GpsRecord.writeRecord(address + name);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // requestStop()
    // /////////////////////////////////////////////////////////////////////////
    public final void requestStop()
    {
        // Only raises the flag. run notices it at the next loop check, so stopping can take about
        // a second plus the pause in closeStreams.
        exitRequested = true;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // start()
    // ///////////////////////////////////////////////////////////////////////////////////
    public final void start()
    {
        // Refuses a second start while the previous thread is still marked running.
        if (running)
        {
            statusText = "GPS già attivo. Esco";
            return;
        }

        resetData(); // jic

        // Set before the thread starts, so a start call made right after this one already sees it.
        running = true;
        exitRequested = false;
        thread = new Thread(this);
        thread.start();
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // run()
    // ///////////////////////////////////////////////////////////////////////////////////
    public final void run()
    {
        running = true;
        lastError = "";

        int available = 0;

        try
        {
            // A missing record makes substring throw; the catch below then ends run with running
            // false.
            RecordStoreAccess GpsRecord = new RecordStoreAccess("GpsBTtoUse");
            final String record = GpsRecord.readRecord();
            String address = record.substring(0, 12);

            // In btspp URLs the number after the address is the RFCOMM server channel.
            url = "btspp://" + address + ":1";

            // just so the status is available
            statusText = "URL BT: " + url;

            connection = null;
            dataInput = null;
            // A new parser for each run, so earlier runs leave no partial sentence behind.
            parser = new NmeaParser();

            statusText = "Creato il parser";
        }
        catch (Exception e)
        {
            lastError = "ERRORE inizializzazione connessione:\n" + e.getMessage();
            running = false;
            return;
        }

        // stop only when told so
        while(!exitRequested)
        {
            try
            {
                connection = (StreamConnection) Connector.open(url, Connector.READ);
                statusText = "Creata connessione al GPS BT";

                // Brief wait after connecting before the input stream is opened.
                Thread.sleep(100); // attesa minima
                dataInput = connection.openDataInputStream();
                statusText = "Aperto InputStream";

                // ///////////////////////////////////////////////////////////////////////////////
                while (!exitRequested) // fino all'uscita volontaria o una eccezione
                {
                    lastError = "";

                    // available() reports buffered bytes without blocking, so the read below
                    // happens only when data is already waiting.
                    available = dataInput.available();
                    if (available > 0)
                    {
                        statusText = "Leggo " + String.valueOf(available) + " Bytes";
                        byte[] buffer = new byte[available];
                        dataInput.read(buffer);

                        if (buffer.length > 0)
                        {
                            // The bytes are decoded with the platform default encoding. Each chunk
                            // goes to the parser, which may contain partial sentences, and the
                            // parser's current values are then copied into this object.
                            final String s = new String(buffer);
                            parser.feed(s);
                            applyParsed(parser);
                        }
                    }

                    // attesa 1 secondo o no secondo chi passa per primo
                    if (!exitRequested)
                    {
                        Thread.sleep(1000);
                    }
                }
            }
            catch (Exception e)
            {
                // Clearing the fix stops a dropped connection from leaving a stale position
                // visible.
                resetData();
                lastError = "ERRORE durante la connessione:\n" + e.getMessage();
                closeStreams(); // chiude la connessione caduta prima di aprirne un'altra
                // salta fuori per riposarsi un secondo e rientra, se non gli e' stato chiesto di uscire
                try
                {
                    // Waits a second before the outer loop reconnects.
                    Thread.sleep(1000);
                }
                catch (Exception ee)
                {
                }
            }
        }

        // Normal exit path. Flags are reset so the object is ready for the next start.
        closeStreams();
        resetData();
        exitRequested = false;
        running = false;
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // closeStreams()
    // ///////////////////////////////////////////////////////////////////////////////////
    private void closeStreams()
    {
        // Each step has its own try, so a null or failing input stream still lets the connection
        // close. Calling close on a null field throws NullPointerException, which is ignored.
        try // INP
        {
            dataInput.close();
        }
        catch (Exception ee)
        {
        }
        try // INP
        {
            dataInput = null;
        }
        catch (Exception ee)
        {
        }

        try // CONN
        {
            connection.close();
        }
        catch (Exception ee)
        {
        }
        try // CONN
        {
            connection = null;
        }
        catch (Exception ee)
        {
        }

        try
        {
            // Fixed pause after closing, taken on every call, including each reconnect in run.
            Thread.sleep(700); // wait for system to settle
        }
        catch (Exception ee)
        {
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // applyParsed()
    // ///////////////////////////////////////////////////////////////////////////////////
    private void applyParsed(NmeaParser parser)
    {
        try
        {
            // A null time means the parser has not produced a time yet, so the fields go back to
            // their placeholders.
            if (parser.time == null)
            {
                // at startup the data is null
                resetData();
            }
            else
            {
                time = parser.time;
                date = parser.date;
                valid = parser.status;

                this.latitude = parser.latitude;
                this.longitude = parser.longitude;
                // The parser's course value is published as direction.
                this.direction = parser.course;
                this.speed = parser.speed;
            }
        }
        catch (Exception e)
        {
            resetData();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // resetData()
    // ///////////////////////////////////////////////////////////////////////////////////
    private void resetData()
    {
        // Restores every fix field to its no-data value: placeholder text, zero coordinates, and
        // -1 for direction and speed.
        time = NoData;
        date = NoData;
        valid = NoData;
        latitude = 0;
        longitude = 0;
        direction = -1;
        speed = -1;
    }
}
