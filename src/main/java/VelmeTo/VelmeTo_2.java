package VelmeTo;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GpsReceiver;
import unnamed.GpsTracker;
import unnamed.HttpPoster;
import unnamed.RegistrationForm;
import unnamed.SetupController;
import unnamed.SoundPlayer;
import unnamed.DeviceScanner;
import unnamed.StartupController;

/**
 * Main VelmeTo MIDlet.
 */
public class VelmeTo_2 extends MIDlet implements CommandListener {
    
    // Main application objects
    private SetupController setupController;
    private StartupController startupController;
    private GpsTracker gpsTracker;
    private DeviceScanner bluetoothController;
    private GpsReceiver gpsReceiver;
    private HttpPoster httpPoster;
    private RegistrationForm registrationController;

    private Form logoForm;
    private Command exitCommand;
    private Command searchDevicesCommand;
    private Command startScanCommand;
    private Command stopScanCommand;
    private Command backCommand;
    private Command startSearchCommand;
    private Command restartCommand;
    private Command exitAppCommand;
    private Command exitInitCommand;
    private ImageItem logoItem;
    private Image logoImage;
    private Form initForm;
    private StringItem statusItem;
    private Image toolsImage;
    private Form bluetoothForm;
    private Command exitFormCommand;
    private Command exitScanCommand;
    private Command startGpsCommand;
    private Command stopSearchCommand;
    private Command restartAppCommand;
    private Image btLogoImage;
    private ImageItem toolsItem;
    private Form mainForm;
    private Command exitMainCommand;
    private StringItem mainReportItem;
    private ImageItem mainImageItem;
    private Command radarCommand;
    private Command debugPoisCommand;
    private Command debugGpsCommand;
    private Command debugHttpCommand;
    private Form registrationForm;
    private Command exitRegisterCommand;
    private Command registerCommand;
    private Command restartRegisterCommand;
    private StringItem regInfoItem;
    private ChoiceGroup genderGroup;
    private StringItem gpsItem;
    private StringItem disclaimerItem;
    private TextField ageField;
    private Command showRadarCommand;
    private ImageItem btLogoItem;

    /**
     * The VelmeTo constructor
     */
    public VelmeTo_2() {
        // Controllers are created while the MIDlet is constructed, before startApp(), so start()
        // runs exactly once per instance. startApp() is also called after a resume, and it stays
        // empty so a pause and resume do not repeat setup.
        initControllers();
    }
    
    /**
     * MIDlet lifecycle methods
     */
    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}
    
    /**
     * Main command handler - delegates to appropriate controllers
     */
    public void commandAction(Command c, Displayable s) {
        // Dispatch is by screen first, then by command. Several screens have their own exit and
        // restart Command objects, so the match is by object identity, not by label.
        if (s == logoForm) {
            if (c == exitCommand) {
                exitMIDlet();
            }
        }
        else if (s == initForm) {
            if (c == exitInitCommand) {
                exitMIDlet();
            }
        }
        else if (s == bluetoothForm) {
            if (c == stopSearchCommand) {
                bluetoothController.stopSearch();
            } else if (c == exitScanCommand) {
                exitMIDlet();
            } else if (c == startGpsCommand) {
                bluetoothController.startSearch();
            } else if (c == restartAppCommand) {
                // Only stop a search that is running before leaving the search form; the flag is
                // read directly from the scanner.
                if (bluetoothController.searching) {
                    bluetoothController.stopSearch();
                }
                // The logo form is shown before start() runs, so whatever the startup controller
                // puts on screen next replaces it.
                getDisplay().setCurrent(get_fmLOGO());
                startupController.start();
            }
        }
        else if (s == mainForm) {
            if (c == exitMainCommand) {
                exitMIDlet();
            } else if (c == showRadarCommand) {
                // gpsTracker may still be null when the main form is shown, so each view
                // command checks it and does nothing until it is set.
                if (gpsTracker != null) {
                    gpsTracker.showScreen();
                }
            } else if (c == debugPoisCommand) {
                if (gpsTracker != null) {
                    gpsTracker.showPoiView();
                }
            } else if (c == debugGpsCommand) {
                if (gpsTracker != null) {
                    gpsTracker.showStatusView();
                }
            } else if (c == debugHttpCommand) {
                if (gpsTracker != null) {
                    gpsTracker.showHttpView();
                }
            }
        }
        else if (s == registrationForm) {
            // Restart here and on the search form shows the logo form again and calls
            // startupController.start() on the existing controller, without rebuilding it.
            if (c == restartRegisterCommand) {
                getDisplay().setCurrent(get_fmLOGO());
                startupController.start();
            } else if (c == exitRegisterCommand) {
                exitMIDlet();
            } else if (c == registerCommand) {
                // Submission is left to the registration controller, which reads the age and
                // gender fields through the getters below; it waits for the service, so it runs
                // on its own thread.
                new Thread(new Runnable() {
                    public void run() {
                        registrationController.submit();
                    }
                }).start();
            }
        }
    }
    
    /**
     * Initialize the VelmeTo controllers with their dependencies
     */
    private void initControllers() {
        // The GPS receiver and HTTP poster are created before SetupController, because the setup
        // controller receives them as constructor arguments.
        gpsReceiver = new GpsReceiver();
        httpPoster = new HttpPoster();
        // The start-up controller of this MIDlet's own start, search and registration forms, with
        // the search and registration helpers that those forms' commands reach.
        bluetoothController = new DeviceScanner();
        registrationController = new RegistrationForm();
        startupController = new StartupController(this, gpsReceiver, httpPoster, bluetoothController, registrationController);
        // The sound player gets the same Display as getDisplay(), since Display.getDisplay returns
        // one instance per MIDlet.
        setupController = new SetupController(     // Creates SetupController with dependencies
                this, gpsReceiver, httpPoster, new SoundPlayer(Display.getDisplay(this)));
        setupController.start();
    }
    
    /**
     * Set the tracker that handles the main form's commands
     */
    public void setGpsTracker(GpsTracker tracker) {
        gpsTracker = tracker;
    }

    /**
     * Get the display for the VelmeTo MIDlet
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    /**
     * Exit the VelmeTo MIDlet
     */
    public void exitMIDlet() {
        // Clearing the current screen before notifyDestroyed() takes the UI down first.
        // destroyApp(true) is empty here, so this method is where shutdown happens.
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Returns an initialized instance of logoForm component.
     * @return the initialized component instance
     */
    public Form get_fmLOGO() {
        // Every get_ method builds its component lazily on first call and returns the same object
        // after that, so commandAction's identity checks hold across calls.
        if (logoForm == null) {
            // The logo form reuses the shared logo image, so a missing resource leaves an empty
            // image item instead of failing.
            logoForm = new Form("VELMETO", new Item[] { get_imgLOGO() });
            logoForm.addCommand(get_cmdEsci());
            logoForm.setCommandListener(this);
        }
        return logoForm;
    }

    /**
     * Returns an initialized instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdEsci() {
        if (exitCommand == null) {
            exitCommand = new Command("Esci", Command.EXIT, 1);
        }
        return exitCommand;
    }

    /**
     * Returns an initialized instance of initForm component.
     * @return the initialized component instance
     */
    public Form get_fmINIT() {
        if (initForm == null) {
            // The status item starts with placeholder text, so whatever drives startup must set
            // the real status.
            initForm = new Form("AVVIO APPLICAZIONE", new Item[] { get_imgITMingranaggi(), get_strItmStato() });
            initForm.addCommand(get_cmdEsci1());
            initForm.setCommandListener(this);
        }
        return initForm;
    }

    /**
     * Returns an initialized instance of bluetoothForm component.
     * @return the initialized component instance
     */
    public Form get_fmSRCbt() {
        if (bluetoothForm == null) {
            // The search form holds only the Bluetooth logo; its commands are the ones handled in
            // the bluetoothForm branch of commandAction.
            bluetoothForm = new Form("CERCA BLUETOOTH", new Item[] { get_imgLogoBT() });
            bluetoothForm.addCommand(get_cmdMostraGPS1());
            bluetoothForm.addCommand(get_cmdStopSRC());
            bluetoothForm.addCommand(get_cmdRestartAPP());
            bluetoothForm.addCommand(get_cmdEsciSRC());
            bluetoothForm.setCommandListener(this);
        }
        return bluetoothForm;
    }

    /**
     * Returns an initialized instance of exitInitCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdEsci1() {
        if (exitInitCommand == null) {
            exitInitCommand = new Command("Esci", Command.EXIT, 1);
        }
        return exitInitCommand;
    }

    /**
     * Returns an initialized instance of statusItem component.
     * @return the initialized component instance
     */
    public StringItem get_strItmStato() {
        if (statusItem == null) {
            statusItem = new StringItem(" ", "<Enter Text>");
            statusItem.setLayout(Item.LAYOUT_CENTER);
        }
        return statusItem;
    }

    /**
     * Returns an initialized instance of startGpsCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdMostraGPS1() {
        if (startGpsCommand == null) {
            startGpsCommand = new Command("Avvia ricerca", Command.SCREEN, 1);
        }
        return startGpsCommand;
    }

    /**
     * Returns an initialized instance of mainForm component.
     * @return the initialized component instance
     */
    public Form get_fmPrincipale() {
        if (mainForm == null) {
            // The report item comes before the image, so text set on it appears above the logo.
            // The main form reuses the logo image, not a separate copy.
            mainForm = new Form("VELMETO 4YOU", new Item[] { get_strItmMAINreport(), get_imgMainFm() });
            mainForm.addCommand(get_cmdMostraRADAR());
            mainForm.addCommand(get_cmdMostraGPS());
            mainForm.addCommand(get_cmdMostraPOIs());
            mainForm.addCommand(get_cmdMostraHTTP());
            mainForm.addCommand(get_cmdEsciMain());
            mainForm.setCommandListener(this);
        }
        return mainForm;
    }

    /**
     * Returns an initialized instance of exitRegisterCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdEsciRegistra() {
        if (exitRegisterCommand == null) {
            exitRegisterCommand = new Command("Esci", Command.EXIT, 1);
        }
        return exitRegisterCommand;
    }

    /**
     * Returns an initialized instance of registerCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRegistrami() {
        if (registerCommand == null) {
            registerCommand = new Command("Registrami", Command.SCREEN, 1);
        }
        return registerCommand;
    }

    /**
     * Returns an initialized instance of registrationForm component.
     * @return the initialized component instance
     */
    public Form get_fmREGISTRAZIONE() {
        if (registrationForm == null) {
            // Items are added in this order: info, GPS, age, gender, disclaimer. The layout flags
            // that follow rely on this order for their line breaks.
            registrationForm = new Form("REGISTRAZIONE VELMETO", new Item[] { get_strItmInfoReg(), get_strItmGPS(), get_txETA(), get_ckSESSO(), get_strItmDisclaimer() });
            registrationForm.addCommand(get_cmdRegistrami());
            registrationForm.addCommand(get_cmdRiavviaAPP());
            registrationForm.addCommand(get_cmdEsciRegistra());
            registrationForm.setCommandListener(this);
        }
        return registrationForm;
    }

    /**
     * Returns an initialized instance of restartRegisterCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRiavviaAPP() {
        if (restartRegisterCommand == null) {
            restartRegisterCommand = new Command("Riavvia Applicazione", Command.SCREEN, 1);
        }
        return restartRegisterCommand;
    }

    /**
     * Returns an initialized instance of gpsItem component.
     * @return the initialized component instance
     */
    public StringItem get_strItmGPS() {
        if (gpsItem == null) {
            // Starts empty so the registration flow can fill in GPS status once it is known.
            gpsItem = new StringItem("GPS:", "");
            gpsItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        }
        return gpsItem;
    }

    /**
     * Returns an initialized instance of genderGroup component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_ckSESSO() {
        if (genderGroup == null) {
            // An exclusive choice with index 0 preselected, so a gender is always set when
            // registering: index 0 is "M", 1 is "F".
            genderGroup = new ChoiceGroup("Sesso:", Choice.EXCLUSIVE, new String[] { "M", "F" }, new Image[] { null, null });
            genderGroup.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
            genderGroup.setSelectedFlags(new boolean[] { true, false });
        }
        return genderGroup;
    }

    /**
     * Returns an initialized instance of ageField component.
     * @return the initialized component instance
     */
    public TextField get_txETA() {
        if (ageField == null) {
            // A NUMERIC field with a maximum size of 2 limits the age to digits from 0 to 99 and
            // may be left empty. Callers must handle an empty string before parsing.
            ageField = new TextField("Et\u00e0:", "", 2, TextField.NUMERIC);
            ageField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        }
        return ageField;
    }

    /**
     * Returns an initialized instance of disclaimerItem component.
     * @return the initialized component instance
     */
    public StringItem get_strItmDisclaimer() {
        if (disclaimerItem == null) {
            // The disclaimer states that clicking "Registrami" means acceptance, so its text has
            // to match the label used in get_cmdRegistrami.
            disclaimerItem = new StringItem("CONDIZIONI", "La registrazione al VelmeTo \u00E8 completamente ANONIMA e GRATUITA.\nSi richiedono esclusivamente Et\u00E0 e Sesso dell\'utente.\nIn nessun modo sar\u00E0 possibile identificare un cellulare od il suo numero di telefono attraverso il VelmeTo.\n\nCliccando sull\'apposito comando \"Registrami\" si accetta quanto dichiarato.");
            disclaimerItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        }
        return disclaimerItem;
    }

    /**
     * Returns an initialized instance of exitMainCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdEsciMain() {
        if (exitMainCommand == null) {
            exitMainCommand = new Command("Esci", Command.EXIT, 1);
        }
        return exitMainCommand;
    }

    /**
     * Returns an initialized instance of mainReportItem component.
     * @return the initialized component instance
     */
    public StringItem get_strItmMAINreport() {
        if (mainReportItem == null) {
            mainReportItem = new StringItem("", "");
        }
        return mainReportItem;
    }

    /**
     * Returns an initialized instance of mainImageItem component.
     * @return the initialized component instance
     */
    public ImageItem get_imgMainFm() {
        if (mainImageItem == null) {
            // Shares the logo image with the logo form; if loading failed, the item is built with
            // a null image.
            mainImageItem = new ImageItem("", get_LOGO(), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_TOP | ImageItem.LAYOUT_NEWLINE_BEFORE, null);
        }
        return mainImageItem;
    }

    /**
     * Returns an initialized instance of radarCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRADAR() {
        // Not added to any form here. The main form uses showRadarCommand for the radar view
        // instead.
        if (radarCommand == null) {
            radarCommand = new Command("Radar", Command.SCREEN, 1);
        }
        return radarCommand;
    }

    /**
     * Returns an initialized instance of debugPoisCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdMostraPOIs() {
        if (debugPoisCommand == null) {
            debugPoisCommand = new Command("Debug POIs", Command.SCREEN, 1);
        }
        return debugPoisCommand;
    }

    /**
     * Returns an initialized instance of debugGpsCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdMostraGPS() {
        if (debugGpsCommand == null) {
            debugGpsCommand = new Command("Debug GPS", Command.SCREEN, 1);
        }
        return debugGpsCommand;
    }

    /**
     * Returns an initialized instance of debugHttpCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdMostraHTTP() {
        if (debugHttpCommand == null) {
            debugHttpCommand = new Command("Debug HTTP", Command.SCREEN, 1);
        }
        return debugHttpCommand;
    }

    /**
     * Returns an initialized instance of showRadarCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdMostraRADAR() {
        if (showRadarCommand == null) {
            showRadarCommand = new Command("RADAR", Command.SCREEN, 1);
        }
        return showRadarCommand;
    }

    /**
     * Returns an initialized instance of searchDevicesCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRicerca() {
        if (searchDevicesCommand == null) {
            searchDevicesCommand = new Command("Ricerca Dispositivi", Command.SCREEN, 1);
        }
        return searchDevicesCommand;
    }

    /**
     * Returns an initialized instance of startSearchCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdStartSRC1() {
        if (startSearchCommand == null) {
            startSearchCommand = new Command("Avvia Ricerca", Command.SCREEN, 1);
        }
        return startSearchCommand;
    }

    /**
     * Returns an initialized instance of stopSearchCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdStopSRC() {
        if (stopSearchCommand == null) {
            stopSearchCommand = new Command("Interrompi ricerca", Command.SCREEN, 1);
        }
        return stopSearchCommand;
    }

    /**
     * Returns an initialized instance of restartCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRestart() {
        if (restartCommand == null) {
            restartCommand = new Command("Avvia", Command.SCREEN, 1);
        }
        return restartCommand;
    }

    /**
     * Returns an initialized instance of exitFormCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand2() {
        if (exitFormCommand == null) {
            // Not attached to any form in this class, so commandAction never sees this command.
            exitFormCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitFormCommand;
    }

    /**
     * Returns an initialized instance of exitScanCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdEsciSRC() {
        if (exitScanCommand == null) {
            exitScanCommand = new Command("Esci", Command.EXIT, 1);
        }
        return exitScanCommand;
    }

    /**
     * Returns an initialized instance of startScanCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdStartSRC() {
        if (startScanCommand == null) {
            // Not attached to any form in this class.
            startScanCommand = new Command("Screen", Command.SCREEN, 1);
        }
        return startScanCommand;
    }

    /**
     * Returns an initialized instance of stopScanCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdStoptSRC() {
        if (stopScanCommand == null) {
            stopScanCommand = new Command("Interrompi Ricerca", Command.SCREEN, 1);
        }
        return stopScanCommand;
    }

    /**
     * Returns an initialized instance of backCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdEsciRicerca() {
        if (backCommand == null) {
            backCommand = new Command("Indietro", Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Returns an initialized instance of exitAppCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand1() {
        if (exitAppCommand == null) {
            exitAppCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitAppCommand;
    }

    /**
     * Returns an initialized instance of restartAppCommand component.
     * @return the initialized component instance
     */
    public Command get_cmdRestartAPP() {
        if (restartAppCommand == null) {
            restartAppCommand = new Command("Riavvia applicazione", Command.SCREEN, 1);
        }
        return restartAppCommand;
    }

    /**
     * Returns an initialized instance of regInfoItem component.
     * @return the initialized component instance
     */
    public StringItem get_strItmInfoReg() {
        if (regInfoItem == null) {
            regInfoItem = new StringItem("", "Inserire i dati");
            regInfoItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_AFTER);
        }
        return regInfoItem;
    }

    /**
     * Returns an initialized instance of btLogoItem component.
     * @return the initialized component instance
     */
    public ImageItem get_imgLogoBT() {
        if (btLogoItem == null) {
            btLogoItem = new ImageItem("", get_BTlogo(), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_TOP | ImageItem.LAYOUT_NEWLINE_AFTER, "Logo BT");
        }
        return btLogoItem;
    }

    /**
     * Returns an initialized instance of toolsItem component.
     * @return the initialized component instance
     */
    public ImageItem get_imgITMingranaggi() {
        if (toolsItem == null) {
            toolsItem = new ImageItem("", get_Attrezzi(), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_TOP | ImageItem.LAYOUT_NEWLINE_AFTER, null);
        }
        return toolsItem;
    }

    /**
     * Returns an initialized instance of btLogoImage component.
     * @return the initialized component instance
     */
    public Image get_BTlogo() {
        if (btLogoImage == null) {
            // An IOException is swallowed, so this returns null when the resource is missing and
            // tries again on the next call.
            try {
                btLogoImage = Image.createImage("/BTlogo.gif");
            } catch (java.io.IOException e) {
            }
        }
        return btLogoImage;
    }

    /**
     * Returns an initialized instance of logoImage component.
     * @return the initialized component instance
     */
    public Image get_LOGO() {
        if (logoImage == null) {
            try {
                // A load failure leaves logoImage null. Both the logo form and the main form then
                // show an image item with no image.
                logoImage = Image.createImage("/LOGOj2v.png");
            } catch (java.io.IOException e) {
            }
        }
        return logoImage;
    }

    /**
     * Returns an initialized instance of logoItem component.
     * @return the initialized component instance
     */
    public ImageItem get_imgLOGO() {
        if (logoItem == null) {
            logoItem = new ImageItem("", get_LOGO(), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER, "Logo Applicazione");
        }
        return logoItem;
    }

    /**
     * Returns an initialized instance of toolsImage component.
     * @return the initialized component instance
     */
    public Image get_Attrezzi() {
        if (toolsImage == null) {
            try {
                // On failure this returns null, and the init form shows no picture above the
                // status text.
                toolsImage = Image.createImage("/Attrezzi.png");
            } catch (java.io.IOException e) {
            }
        }
        return toolsImage;
    }

}
