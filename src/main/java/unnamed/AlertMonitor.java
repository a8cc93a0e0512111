package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Periodically evaluates GPS fix, connectivity and alert conditions, driving
 * user notifications (backlight, sounds) and building the payload to send.
 */
public final class AlertMonitor implements Runnable {

    private Thread thread = null;
    private MIDlet midlet;
    private HttpPoster httpClient;
    private GpsReceiver gpsReceiver;
    private SoundPlayer soundPlayer;

    private String lastGpsTime = "";

    /** True when the GPS time did not change between two checks */
    public boolean gpsMatched = false;

    private int busyCount = 0;
    private int gpsCount = 0;
    private int backlightCounter = 0;
    private int readyCounter = 0;

    private volatile boolean running = false;

    /** Payload built from the GPS data */
    public String payload = "";

    /**
     * Constructor
     * @param midlet the main MIDlet, used to obtain the Display object
     */
    public AlertMonitor(MIDlet midlet, HttpPoster client, GpsReceiver gpsReceiver) {
        this.midlet = midlet;
        this.httpClient = client;
        this.gpsReceiver = gpsReceiver;
        this.soundPlayer = new SoundPlayer(Display.getDisplay(this.midlet));
    }


    /** Start the monitor in a new thread */
    public final void start() {
        if (!this.running) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }


    /** Stop the monitor */
    public final void stop() {
        this.running = false;
    }


    /** Main loop: evaluates conditions */
    public final void run() {
        this.busyCount = 0;
        this.gpsCount = 0;
        // Starts above the limit less one so the first backlight flash comes after about two
        // seconds instead of thirty.
        this.backlightCounter = 30;
        // Starting at 11 lets buildPayload send at once; after each send it waits ten one-second
        // ticks.
        this.readyCounter = 11;

        while (this.running) {
            this.updateBusyCount();
            this.updateGpsState();
            this.updateReadyCounter();
            this.updateBacklightTimer();
            sleepOneSecond();
        }

        this.running = false;
    }

    private static void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // NOP
        }
    }

    private void updateBusyCount() {
        // After more than 8 seconds busy, the request is closed and the user is warned by light
        // and vibration.
        if (this.busyCount > 8) {
            this.httpClient.close();
            Display.getDisplay(this.midlet).flashBacklight(400);
            Display.getDisplay(this.midlet).vibrate(200);
            resetBusyCount();
        }

        if (this.httpClient.running) {
            this.busyCount++;
        } else {
            this.busyCount = 0;
        }
    }

    private void resetBusyCount() {
        this.busyCount = 0;
    }

    private void updateGpsState() {
        // About every 21 seconds of GPS activity the GPS time is compared with the last one; if it
        // has not changed, a sound is played.
        if (this.gpsCount > 20) {
            if (this.lastGpsTime.compareTo(this.gpsReceiver.time) == 0) {
                this.gpsMatched = true;
                Display.getDisplay(this.midlet).flashBacklight(400);
                this.soundPlayer.startPlayback();
            } else {
                this.gpsMatched = false;
            }

            // The time is stored as is; if it is null, the next compareTo throws.
            this.lastGpsTime = this.gpsReceiver.time;
            this.gpsCount = 0;
        }

        if (this.gpsReceiver.running) {
            this.gpsCount++;
        } else {
            this.gpsCount = 0;
        }
    }

    private void updateBacklightTimer() {
        // Flashes the backlight about every 32 seconds, which keeps the screen lit during
        // monitoring.
        if (this.backlightCounter > 30) {
            Display.getDisplay(this.midlet).flashBacklight(500);
            this.backlightCounter = 0;
        } else {
            this.backlightCounter++;
        }
    }

    private void updateReadyCounter() {
        if (this.readyCounter < 10) {
            this.readyCounter++;
        }
    }

    /** Clear the payload */
    public final void clearPayload() {
        this.payload = "";
    }


    /**
     * Build the final payload used for server submission.
     * @return true if payload is ready, false if not ready to be sent
     */
    public final boolean buildPayload() {
        // Rate limit: a payload is built at most once every ten loop ticks, i.e. about every ten
        // seconds.
        if (this.readyCounter < 10) {
            return false;
        }

        try {
            String payloadFixInfo = this.gpsReceiver.valid;

            // Only "A" in valid counts as a usable fix; any other value, or null via the catch,
            // returns false.
            if (payloadFixInfo.compareTo("A") != 0) {
                return false;
            }

            CoordinateConverter converter = new CoordinateConverter();
            String payloadLatitude = converter.formatLatitude(this.gpsReceiver.latitude);
            String payloadLongitude = converter.formatLongitude(this.gpsReceiver.longitude);

            // Appends to the payload instead of replacing it, so clearPayload must be called
            // between sends or entries pile up.
            this.payload += "@" + payloadLatitude + "@" + payloadLongitude + "@" + "9";

            this.readyCounter = 0;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
