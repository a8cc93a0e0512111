/*
 * Shows a one-entry settings list straight from its constructor. Back returns to the screen that
 * opened it, and choosing the entry opens the audio settings form with this list as the screen to
 * come back to.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/** Settings menu: each entry opens its own settings form. */
public final class SettingsScreen implements CommandListener {

    public List list = null;
    public MIDlet midlet = null;
    public Displayable parentScreen = null;
    public Command cmdBack = null;

    public SettingsScreen(MIDlet midlet, Displayable parentScreen) {

        this.midlet = midlet;
        this.parentScreen = parentScreen;

        // An IMPLICIT list reports a selection as List.SELECT_COMMAND, which commandAction checks
        // together with the selected index.
        list = new List("IMPOSTAZIONI", List.IMPLICIT);
        list.append("Audio", null);
        cmdBack = new Command("Indietro", Command.BACK, 1);
        list.addCommand(cmdBack);
        list.setCommandListener(this);

        show();
    }

    public final void show() {
        Display.getDisplay(midlet).setCurrent(list);
    }

    public final void commandAction(Command command, Displayable disp) {

        if (command == cmdBack) {
            // parentScreen is whatever opened the list; when opened from the radar's settings
            // command, that is the radar canvas.
            Display.getDisplay(midlet).setCurrent(parentScreen);
        } else if (command == List.SELECT_COMMAND && list.getSelectedIndex() == 0) {
            // The form shows itself, and its back command calls show() again.
            new AudioSettingsForm(midlet, this);
        }

    }

}
