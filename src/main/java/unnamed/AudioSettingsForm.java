/*
 * Shows one exclusive list of eight sound sources on the form the base class builds, and saves
 * each new pick at once as a one-letter code in character 0 of the shared settings record. It
 * plays the highlighted source when the test command is chosen. The constructor builds the form
 * before showing it, and every command on the form reaches commandAction here, which first passes
 * it to the base class for the back command.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

/** Form that lets the user pick and test the alert sound source;
 *  the choice is stored in the first slot of the settings.
 */
public final class AudioSettingsForm extends SettingsForm implements CommandListener, ItemStateListener {


private Command playCommand = null;
private SoundPlayer soundPlayer = null;
private ChoiceGroup soundList = null;
private Display display = null;

    public AudioSettingsForm(MIDlet midlet, SettingsScreen parentScreen) {

        // The base constructor creates the form, its back and save commands, and loads the
        // settings buffer, so both are ready from the next line on.
        super(midlet, parentScreen, "AUDIO");
        soundPlayer = new SoundPlayer(Display.getDisplay(this.midlet));
        display = Display.getDisplay(this.midlet);

        form.setCommandListener(this);
        buildForm();

        // Calls the superclass, that SHOWS this form
        super.show();
    }

    private void buildForm() {

        soundList = new ChoiceGroup("Selezionare la sorgente sonora preferita", Choice.EXCLUSIVE);
        soundList.append("Tono allarme", null);
        soundList.append("Tono conferma", null);
        soundList.append("Tono errore", null);
        soundList.append("Tono info", null);
        soundList.append("Tono allerta", null);
        soundList.append("Tono generico", null);
        soundList.append("File .midi", null);
        soundList.append("File .wav", null);

        // Each selection change calls itemStateChanged, which writes the choice to the record
        // store straight away.
        form.setItemStateListener(this);

        form.append(soundList);

        playCommand = new Command("Prova sorgente selezionata", Command.SCREEN, 2);
        form.addCommand(playCommand);

    }

    private void playSelected() {

        // Indices 0 to 4 are the built-in alert tones, played through the display; 5 to 7 are
        // called without it.
        switch (soundList.getSelectedIndex()) {

             case 0:

                soundPlayer.playAlarm(display);
                break;

            case 1:

                soundPlayer.playConfirmation(display);
                break;

            case 2:

                soundPlayer.playError(display);
                break;

            case 3:

                soundPlayer.playInfo(display);
                break;

            case 4:

                soundPlayer.playWarning(display);
                break;

            case 5:

                soundPlayer.playTone();
                break;

            case 6:

                soundPlayer.playMidi();
                break;

            case 7:

                soundPlayer.playWav();

                break;

        }

    }



    public final void commandAction(Command command, Displayable disp) {

        // The base class answers the back command; the form check then ignores commands from any
        // other displayable.
        super.commandAction(command, disp);
        if (disp != form) return; // ignora comandi non relativi a questa maschera

        if (command == playCommand) {

            playSelected();

        } else if (command == saveCommand) {
            // Saving only shows a one-second confirmation, because itemStateChanged has already
            // written the selection.
            Util.showAlert(midlet, AlertType.INFO, 1000, "Attenzione",
                        "Configurazione audio salvata");
        }

    }

    /**
     * The item argument is not read, since soundList is the form's only item; the codes follow the
     * list order, so the default "W" from SettingsBuffer matches the .wav entry at index 7.
     */
    public final void itemStateChanged(Item item) {

        String selected = "";
        switch (soundList.getSelectedIndex()) {

            case 0:
                selected = "a";
                break;
            case 1:
                selected = "c";
                break;
            case 2:
                selected = "e";
                break;
            case 3:
                selected = "i";
                break;
            case 4:
                selected = "w";
                break;
            case 5:
                selected = "T";
                break;
            case 6:
                selected = "M";
                break;
            case 7:
                selected = "W";  // file .wav
                break;

        }
        // Replaces the one-character slot at offset 0 and writes the whole buffer back; picking
        // "File .midi" (index 6) turns a buffer starting with "W" into one starting with "M".
        settings.replacePart(0, 1, selected);

    }
}
