package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Audio playback helper supporting tones, alerts and simple audio files.
 */
public final class SoundPlayer implements Runnable {

    private SettingsBuffer settings = null;

    /** Command to execute in run() */
    public String command = "";

    private Display display = null;
    private Thread thread = null;

    /** Message of the last playback error */
    public String errorMessage = "";


    /**
     * Constructor
     * @param display the current display, used for MIDP standard alerts
     */
    public SoundPlayer(Display display) {
        this.display = display;
        this.settings = new SettingsBuffer();
    }


    /** Read the command from the settings */
    public final void chooseCommand() {
        // The first character read from settings picks the sound played in run().
        this.command = this.settings.getPart(0, 1);
    }


    /** Play the alarm sound chosen in the settings, in a new thread */
    public final void playSpeedAlarm() {
        // Reloads the settings, so a sound chosen since this player was built is the one played.
        this.settings = new SettingsBuffer();
        this.chooseCommand();
        this.startPlayback();
    }


    /** Start playback in a new thread */
    public final void startPlayback() {
        // Each call starts a new thread, so playbacks started close together can overlap.
        this.thread = new Thread(this);
        this.thread.start();
    }


    /** Play alarm sounds (3x) */
    public final void playAlarm(Display display) {
        // Blocks about two seconds, so call it from the playback thread, not the UI thread.
        try {
            AlertType alert = AlertType.ALARM;
            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }
    }


    /** Play confirmation sounds (3x) */
    public final void playConfirmation(Display display) {
        try {
            AlertType alert = AlertType.CONFIRMATION;
            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }
    }


    /** Play error sounds (3x) */
    public final void playError(Display display) {
        try {
            AlertType alert = AlertType.ERROR;
            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }
    }


    /** Play info sounds (3x) */
    public final void playInfo(Display display) {
        try {
            AlertType alert = AlertType.INFO;
            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }
    }


    /** Play warning sounds (3x) */
    public final void playWarning(Display display) {
        try {
            AlertType alert = AlertType.WARNING;
            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
            Thread.sleep(1000);

            alert.playSound(display);
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }
    }


    /** Play a short tone */
    public final void playTone() {
        try {
            // Arguments are note, duration in ms and volume, as in Manager.playTone.
            Manager.playTone(95, 200, 95);
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }
    }


    /** Play a MIDI sound */
    public final void playMidi() {
        Player player = null;
        try {
            // A missing resource gives a null stream; createPlayer then throws and only
            // errorMessage is set.
            InputStream midiStream = this.getClass().getResourceAsStream("/beep.mid");
            player = Manager.createPlayer(midiStream, "audio/midi");
            player.realize();
            player.prefetch();
            player.start();
            // Fixed wait before release; a clip longer than 2.7 s is cut off.
            Thread.sleep(2700);
            player.deallocate();
            player.close();
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
            if (player != null) {
                player.close(); // releases what the failed playback held
            }
        }
    }


    /** Play a WAV sound */
    public final void playWav() {
        Player player = null;
        try {
            InputStream wavStream = this.getClass().getResourceAsStream("/ding.wav");
            player = Manager.createPlayer(wavStream, "audio/x-wav");
            player.realize();
            player.prefetch();
            player.start();
            Thread.sleep(2700);
            player.deallocate();
            player.close();
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
            if (player != null) {
                player.close(); // releases what the failed playback held
            }
        }
    }


    /** Main sound playback method: selects and launches the sound */
    public final void run() {
        // Matching is case-sensitive: lower-case letters pick alert types, upper-case "T", "M" and
        // "W" pick tone, MIDI and WAV.
        if (this.command.startsWith("a")) {
            this.playAlarm(this.display);
            return;
        }

        if (this.command.startsWith("c")) {
            this.playConfirmation(this.display);
            return;
        }

        if (this.command.startsWith("e")) {
            this.playError(this.display);
            return;
        }

        if (this.command.startsWith("i")) {
            this.playInfo(this.display);
            return;
        }

        if (this.command.startsWith("w")) {
            this.playWarning(this.display);
            return;
        }

        if (this.command.startsWith("T")) {
            this.playTone();
            return;
        }

        if (this.command.startsWith("M")) {
            this.playMidi();
            return;
        }

        if (this.command.startsWith("W")) {
            this.playWav();
            return;
        }

        // An empty or unknown command falls back to the alarm.
        this.playAlarm(this.display);
    }
}
