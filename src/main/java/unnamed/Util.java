/*
 * Static helpers: showAlert shows a timed alert on a MIDlet's display, and sleep pauses the
 * current thread, ignoring interruption.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final public class Util
{
    public final static void showAlert(MIDlet thisMidlet, AlertType type, int millisecs, String title, String text)
    {
        // The alert covers the current screen for millisecs and then returns to it.
        Alert alert = new Alert(title, text, null, type); // null = no image
        alert.setTimeout(millisecs);
        Display.getDisplay(thisMidlet).setCurrent(alert);
    }

    public final static void sleep(long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch(Exception e)
        {
        }
    }
}
