/*
 * Builds a titled form with back and save commands, loads a SettingsBuffer from the record store,
 * and returns to the parent screen when back is chosen. Nothing here sets the form's command
 * listener, so commandAction runs only when a subclass forwards to it. Subclasses add their own
 * items, handle the save command and call show.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class SettingsForm {

    public Form form = null;
    public MIDlet midlet = null;
    public SettingsScreen parentScreen = null;
    public Command cmdBack = null;
    public Command saveCommand = null;
    public SettingsBuffer settings = null;

    public SettingsForm(MIDlet midlet, SettingsScreen parentScreen, String formTitle) {

        this.midlet = midlet;
        this.parentScreen = parentScreen;
        settings = new SettingsBuffer();
        initForm(formTitle);

    }

    public final void initForm(String formTitle) {

        this.form = new Form(formTitle);
        cmdBack = new Command("Indietro", Command.BACK, 1);
        saveCommand = new Command("Salva Impostazioni", Command.SCREEN, 2);
        form.addCommand(cmdBack);
        form.addCommand(saveCommand);
    }


    public final void show() {
        Display.getDisplay(midlet).setCurrent(form);
    }

    public void commandAction(Command command, Displayable disp) {

        // Only the back command is handled here; the save command is left to subclasses.
        if (disp != form) return; // ignora comandi non relativi a questa maschera
        if (command == cmdBack) {
            parentScreen.show();
        }

    }

}
