package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.emu.EmuServer;

import standin.WebServiceStandIn;

/**
 * Test helper: VelmeTo in MicroEmulator, headless, in the test's JVM (the phone's Bluetooth and
 * HTTP proxy settings are surefire's), with the stand-ins of stubs/, and what the user sees and does.
 */
public final class Phone {

    /**
     * Set by surefire. Integer.getInteger gives null when the property is missing, and loading
     * this class then fails.
     */
    public static final int WEB_PORT = Integer.getInteger("http.proxyPort").intValue();

    public static WebServiceStandIn web;

    /** BlueCove's emulated radio, in this JVM, and the GPS stand-in in its own, as when run by hand. */
    public static void startRadioAndGps() throws Exception {
        // A daemon thread, so the radio does not keep the JVM alive after the tests.
        Thread radio = new Thread(() -> {
            try {
                EmuServer.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        radio.setDaemon(true);
        radio.start();
        Thread.sleep(2500);
        // Runs in its own JVM on the same classpath, on BlueCove's emulated stack.
        Process gps = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "standin.GpsReceiverStandIn").inheritIO().start();
        // Stops the child JVM when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(gps::destroy));
        Thread.sleep(2500);
    }

    public static void startWeb(String version) throws Exception {
        web = new WebServiceStandIn(version, "stubs/pois.txt");
        web.start(WEB_PORT);
    }

    /** Starts the MIDlet as the phone does, from the project's JAD. */
    public static void startMidlet() {
        // The system class loader loads the MIDlet with the test's classes, so tests can cast to
        // VelmeTo_2 and its classes.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                new File("target/VelmeTo.jad").getAbsolutePath(), "VelmeTo.VelmeTo_2" });
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Puts that screen on the phone, as when the user comes back to it. */
    public static void show(Displayable screen) throws InterruptedException {
        Display.getDisplay(midlet()).setCurrent(screen);
        // setCurrent may take effect later, so wait until the screen is current.
        await("the screen shows", 5, () -> current() == screen);
    }

    /** The title and the text of the current screen. */
    public static String text() {
        Displayable screen = current();
        if (screen == null) {
            return "";
        }
        // A missing title reads as "null".
        StringBuffer text = new StringBuffer(String.valueOf(screen.getTitle()));
        if (screen instanceof Alert) {
            text.append('\n').append(((Alert) screen).getString());
        }
        if (screen instanceof Form) {
            Form form = (Form) screen;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof StringItem) {
                    text.append('\n').append(((StringItem) item).getText());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup choice = (ChoiceGroup) item;
                    for (int j = 0; j < choice.size(); j++) {
                        text.append("\n[").append(choice.getString(j)).append(']');
                    }
                }
            }
        }
        return text.toString();
    }

    /** Waits until the condition holds, failing with what was awaited. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // A long, so large waits do not overflow.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + seconds + " s: " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the screen's text holds what is wanted, and returns that text. */
    public static String waitFor(String wanted, int seconds) throws InterruptedException {
        // A one-element array lets the lambda keep the last text seen, for the failure message.
        String[] seen = { "" };
        try {
            await("for \"" + wanted + "\"", seconds, () -> (seen[0] = text()).indexOf(wanted) >= 0);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", the screen shows:\n" + seen[0]);
        }
        return seen[0];
    }

    /** Reads a field of the program's own, private ones too. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not on its
        // superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object call(Object target, Class<?> owner, String name, Class<?> type, Object arg) throws Exception {
        // A null type means a method with no arguments. The owner is passed so methods declared on
        // a superclass such as Displayable can be found.
        Method method = type == null ? owner.getDeclaredMethod(name) : owner.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(target) : method.invoke(target, arg);
    }

    /** Waits for the search to list the GPS stand-in, picks it and returns its address. */
    public static String pickGps() throws Exception {
        String found = waitFor("[EmuDevice", 40);
        Displayable search = current();
        // Takes the entry between '[' and ']', for example "EmuDevice" followed by the address.
        String name = found.substring(found.indexOf("[EmuDevice") + 1, found.indexOf(']', found.indexOf("[EmuDevice")));
        choose(name);
        waitFor(name + "\nselezionato", 5);
        // After confirming the selection, the phone returns to the search form.
        await("back on the search", 5, () -> current() == search);
        return name.substring("EmuDevice".length());
    }

    /**
     * Stops the search on the current form and waits until its scanner has ended it: the inquiry's
     * end may come before or after the form says it was stopped.
     */
    public static void stopSearch() throws Exception {
        Object listener = call(current(), Displayable.class, "getCommandListener", null, null);
        // The current form's listener is either a ScanScreen, whose scanner is in "scanner", or
        // one keeping it in "bluetoothController".
        DeviceScanner scanner = (DeviceScanner) field(listener, listener instanceof ScanScreen ? "scanner" : "bluetoothController");
        command("Interrompi ricerca");
        await("the search to end", 5, () -> !scanner.searching);
        String shown = text();
        if (shown.indexOf("Ricerca interrotta") < 0 && shown.indexOf("Ricerca completata") < 0) {
            throw new AssertionError("the stopped search shows:\n" + shown);
        }
    }

    /** Presses the current screen's command with that label. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        // Displayable's command list is read through reflection.
        Vector<?> commands = (Vector<?>) call(screen, Displayable.class, "getCommands", null, null);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                // Sent through the display, as a key press on that command would be.
                MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().commandAction(command, screen);
                Thread.sleep(500); // the phone shows what the command brings
                return;
            }
        }
        throw new AssertionError("no command " + label + " on:\n" + text());
    }

    /** Picks an entry of the current form's choice, or of the current list, as the user does. */
    public static void choose(String entry) throws Exception {
        Displayable screen = current();
        if (screen instanceof List) {
            List list = (List) screen;
            for (int j = 0; j < list.size(); j++) {
                if (list.getString(j).equals(entry)) {
                    list.setSelectedIndex(j, true);
                    MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
                    return;
                }
            }
        }
        // Anything but a list, or a list without that entry, is taken as a form.
        Form form = (Form) screen;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup choice = (ChoiceGroup) form.get(i);
                for (int j = 0; j < choice.size(); j++) {
                    if (choice.getString(j).equals(entry)) {
                        choice.setSelectedIndex(j, true);
                        // setSelectedIndex alone does not notify the form's listener, so the
                        // change is delivered as a user's would be.
                        call(form, Form.class, "fireItemStateListener", Item.class, choice);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no entry " + entry + " on:\n" + text());
    }

    /**
     * Paints the radar as the phone does and reads its POI red: {how many pixels, their mean x and y
     * from the radar's centre, y up}, over the rows more than margin from its top and bottom.
     */
    public static int[] red(RadarCanvas radar, int margin) {
        int width = radar.getWidth();
        int height = radar.getHeight();
        Image image = Image.createImage(width, height);
        radar.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int count = 0;
        int x = 0;
        int y = 0;
        // Skips margin rows at the top and bottom.
        for (int i = width * margin; i < pixels.length - width * margin; i++) {
            // The alpha byte is dropped. Only pure red counts: the POI dots, the alarm popup and
            // red status marks.
            if ((pixels[i] & 0xFFFFFF) == 0xFF0000) {
                count++;
                x += i % width;
                y += i / width;
            }
        }
        // Means are taken from the centre, with y up. For example, a mean of (170, 100) on 240x320
        // gives {count, 50, 60}. With no red at all, the result is {0, 0, 0}.
        return count == 0 ? new int[3] : new int[] { count, x / count - width / 2, height / 2 - y / count };
    }

    /** Types into the current form's text field. */
    public static void type(String value) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no text field on:\n" + text());
    }
}
