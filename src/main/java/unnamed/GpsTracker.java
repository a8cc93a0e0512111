package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import VelmeTo.VelmeTo_2;

/**
 * Top-level tracking controller. A background thread refreshes the info
 * panel and the radar once per second and fetches POIs over HTTP when the
 * fetch tick is reached, or every ten ticks while out of the start area.
 * The GPS stream is suspended during the HTTP call.
 */
public final class GpsTracker implements Runnable {

    private Thread trackerThread;

    private String lastResponse;

    private Form mainForm;
    private StringItem infoPanel;

    private GpsReceiver gpsReceiver;
    private CoordinateConverter converter;
    private Task pointMgr;
    private HttpPoster httpPoster;
    private AlertMonitor statMon;

    private RadarCanvas radarScreen;

    private MIDlet midlet;

    private boolean stopRequested;

    private int turnCount;

    private long latitude;
    private long longitude;
    private String lastError;
    private String adServerData;
    private int counter;

    private SoundPlayer soundPlayer;


    public GpsTracker(MIDlet midlet, GpsReceiver gpsReceiver, HttpPoster httpPoster) {
        this.midlet = midlet;
        this.gpsReceiver = gpsReceiver;
        this.httpPoster = httpPoster;
        converter = new CoordinateConverter();
        pointMgr = new Task();
        soundPlayer = new SoundPlayer(Display.getDisplay(midlet));
        // POI fetch period, in one-second ticks of the main loop
        turnCount = 60;

        // The main form and its info panel are the MIDlet's; the MIDlet sends the main form's
        // commands back to this tracker.
        VelmeTo_2 velmeTo = (VelmeTo_2) midlet;
        mainForm = velmeTo.get_fmPrincipale();
        infoPanel = velmeTo.get_strItmMAINreport();
        velmeTo.setGpsTracker(this);
    }


    public final void start () {
        if (mainForm != null) {
            Display.getDisplay(midlet).setCurrent(mainForm);
        }

        // Launches the loop on a new thread
        trackerThread = new Thread(this);
        // The loop runs on its own thread so start returns to the caller at once.
        trackerThread.start();

    }


    public final void run() {

        mainLoop();

    }


    public final void showScreen() {
        radarScreen.setCommandListener(radarScreen);
        Display.getDisplay(midlet).setCurrent(radarScreen);
    }

    public final void showPoiView() {
        infoPanelStatus = 2;

    }

    public final void showStatusView() {
        infoPanelStatus = 1;

    }

    public final void showHttpView() {
        infoPanelStatus = 3;

    }


    // Refreshes the info panel and the radar, once every second

    private String latStr;
    private String lonStr;
    private int infoPanelStatus;

    /**
     * Once the alarm has sounded, alarmCount keeps climbing each cycle and wraps to 0 after 12,
     * re-arming the sound; at 0 it stays at 0.
     */
    private void updateAlarmCount() {
        if (alarmCount > 0) alarmCount +=1;
        else alarmCount = 0;

        if (alarmCount > 12) alarmCount = 0; // count 12 refresh cycles before retriggering the alarm sound
    }


    private int alarmCount;

    private void refreshGps (int count) {
        String warningMsg = "";

        latStr = converter.formatLatitude(gpsReceiver.latitude);
        lonStr = converter.formatLongitude(gpsReceiver.longitude);

        int[] point = pointMgr.checkTurnpoints(gpsReceiver.latitude, gpsReceiver.longitude, gpsReceiver.speed, gpsReceiver.direction);

        String headerMsg = "Center at " + pointMgr.lastDistance + " mt\n";
        headerMsg = headerMsg + "POIs around you: " + pointMgr.getTurnpointCount() + "\n";
        if (pointMgr.isOutOfStartArea(gpsReceiver.latitude, gpsReceiver.longitude)) {
            radarScreen.setStatusIcons(false,false,true);
        }
        else { if (turnpointsReceived) radarScreen.setStatusIcons(true, false, false);
        else radarScreen.setStatusIcons(false, true,false);
        }

        // Each POI takes three ints: distance, bearing and sequence number
        if (point != null) {
            // point holds triples, so its length must be a multiple of 3; e.g. 6 ints describe 2
            // POIs.
            for (int index = 0; index < point.length; index += 3) {
                headerMsg = headerMsg + point[index+2] + ")  " // counter
                + point[index] + " mt   " // proximity
                + point[index+1] + "\u00B0\n"; // bearing (°)
            }
        }

        if (pointMgr.speedAlarm) {
            // Toggles the popup each tick, making it blink while the alarm lasts.
            if (counter%2 == 0) radarScreen.alertPopupShown = true;
            else radarScreen.alertPopupShown = false;

            // Sounds at most while alarmCount is 0..2 and speed is above 15; updateAlarmCount then
            // holds it off until the count wraps.
            if (alarmCount <= 2 && gpsReceiver.speed > 15) { // Avoids playing the sound at every refresh
                soundPlayer.playSpeedAlarm();
                alarmCount++;
            }
            warningMsg = " ATTENZIONE!";
            Display.getDisplay(midlet).flashBacklight(300);

        }

        else { radarScreen.alertPopupShown = false; }


        updateAlarmCount();


        if (statMon.gpsMatched) radarScreen.setGpsStatus(false,true);
        else {
            if (gpsReceiver.valid.compareTo("A")==0) radarScreen.setGpsStatus(true,false);
            else radarScreen.setGpsStatus(false,false);
        }

        radarScreen.setData(point, gpsReceiver.direction, gpsReceiver.speed);

        // Prepares string for the status window
        String newLine = "\n";
        String infoMsg = "LAT: " + latStr
                + newLine
                + "LON: " + lonStr
                + newLine
                + "FIX: " + gpsReceiver.valid
                + newLine
                + gpsReceiver.speed + " Km/h " + " "
                + gpsReceiver.direction + "\u00B0 N"
                + newLine
                + "GPS BT: " + gpsReceiver.gpsAddress
                + newLine
                + gpsReceiver.date + " " + gpsReceiver.time
                + newLine
                + String.valueOf(count)
                + "  " + warningMsg
                + newLine
                + "-DEBUG: " + gpsReceiver.statusText
                + newLine
                + "-ERRORI: " + gpsReceiver.lastError
                + "\n ";

        if (lastResponse==null) lastResponse = "null";

        // Prepares string for HTTP DATA window
        String adDataStr = "Last HTTP exitus: " + String.valueOf(turnpointsReceived) + "\n";
        adDataStr += "Last HTTP cause: " + lastError + "\n";
        adDataStr += "Body C.L.: " + String.valueOf(httpPoster.fixedLength) + " (" + httpPoster.length + ")" + "\n";
        adDataStr += "Body DATA:\n" + lastResponse;

        // Sets form data to the appropriate value
        if (infoPanelStatus==3) infoPanel.setText(adDataStr); // (3)
        else if (infoPanelStatus==2) infoPanel.setText(headerMsg); // (2)
        else {  // (1)
            infoPanel.setText(infoMsg);
        }


    }


    // Fetches the POIs over HTTP, on timeout or out of the start area
    private boolean turnpointsReceived;
    private void requestHttpTaskFetch(boolean fixTimeout) {

        counter = 0;

        Display.getDisplay(midlet).flashBacklight(200); // 200ms

        latitude = gpsReceiver.latitude;
        longitude = gpsReceiver.longitude;

        latStr = converter.formatLatitude(latitude);
        lonStr = converter.formatLongitude(longitude);

        // POIs are requested only with a valid fix, because the position goes into the request
        // body.
        if (gpsReceiver.valid.startsWith("A")) {

            try {

                radarScreen.setConnecting(true);

                // Force gps stream interruption and wait for the GPS thread to stop
                gpsReceiver.requestStop();
                // The GPS stream must be fully stopped before the HTTP call starts.
                while (gpsReceiver.running) {
                    infoPanel.setText("Interruzione GPS...");
                    Thread.sleep(50);

                }

                if (fixTimeout)
                    lastError = "max timeout";
                else
                    lastError = "safety area out";


                // Immediately show the request cause
                infoPanel.setText("HTTP CONNECTION\n(" + lastError + ")\n\n...");

                // Request body: @<BT address>@<latitude>@<longitude>@0<monitor data>
                String body = "@" + gpsReceiver.gpsAddress + "@";
                body += latStr + "@" +
                        lonStr + "@" +
                        "0" +
                        statMon.payload;

                // Sends the POST to the HTTP Server
                httpPoster.post("http://poi-service.example/update.php", body);

                // wait for the other thread to complete
                while (httpPoster.running) {
                    Thread.sleep(50);
                }

                String answer = httpPoster.getServerReply();
                lastResponse = answer;

                if (answer != null) {

                    // The first line holds the POIs, the rest is advertising text
                    int cutLength = answer.indexOf("\n");

                    // A newline at index 0 leaves the whole answer unsplit; with no newline the
                    // whole answer is parsed as POIs.
                    if (cutLength > 0) {
                        adServerData = answer.substring(cutLength + 1);
                        answer = answer.substring(0, cutLength);

                        infoPanel.setText("PUBBLICITA':\n" + adServerData);
                        Thread.sleep(10);
                    }

                    parseAnswer(answer);
                    // The fetch position is recorded only when a reply arrived, even if storing
                    // the POIs failed.
                    pointMgr.setStartPoint(latitude, longitude);

                } // end if
                else { // answer is null
                    infoPanel.setText("Risposta HTTP null !!");
                    turnpointsReceived = false;

                    Thread.sleep(500);
                }


                // Restart gps thread
                infoPanel.setText("Riavvio connessione GPS");

                // Pause of 2.5 s before the GPS receiver is restarted.
                Thread.sleep(2500);

                gpsReceiver.start();

            } // end try
            catch (Exception ex) {
                // the GPS stream may have been stopped above: it starts again
                gpsReceiver.start();
            }

        } else {

            infoPanel.setText("FIX NOT VALID.\nHTTP CONNECTION REFUSED");

        }

        radarScreen.setConnecting(false);

    }

    private void parseAnswer(String answer) {

        // Stores the received POIs in memory
        if (!pointMgr.parseTask(answer)) {
            infoPanel.setText("ERRORE durante la memorizzazione nella RAM dei POI ricevuti");
            turnpointsReceived = false;

        } else {
            statMon.clearPayload();
            turnpointsReceived = true;
        }

    }

    // Every ten ticks, fetches again while out of the start area
    private void checkStartArea() {
        // True on counter 10, 20, 30...; counter 0 and negative values are excluded by the
        // division test.
        boolean tenthTick = (counter/10) > 0 & counter%10==0;

        if (tenthTick && pointMgr.isOutOfStartArea(gpsReceiver.latitude, gpsReceiver.longitude)) {
            requestHttpTaskFetch(false);
        }

    }


    // Action to repeat every second (updates GUI)

    private void mainLoop() {

        try {

            gpsReceiver.start();

            statMon = new AlertMonitor(midlet, httpPoster, gpsReceiver);
            radarScreen = new RadarCanvas(midlet, mainForm, statMon);

            radarScreen.setStatusIcons(false,true,false);
            // Starting 9 below turnCount makes the first fetch happen about 9 seconds after
            // start-up; each fetch resets counter to 0.
            counter = turnCount - 9;

            // Switch to RadarCanvas
            showScreen();
            statMon.start();

            alarmCount = 0;


            // Loops until stopRequested is set, which ends the loop after the current tick.
            while(!stopRequested) {

                refreshGps(counter);

                if (counter==turnCount) {
                    requestHttpTaskFetch(true);
                }

                checkStartArea();

                counter++;
                Thread.sleep(1000);

            } // MAIN LOOP OVER


        } catch (Exception ex) {

        }


    }



}
