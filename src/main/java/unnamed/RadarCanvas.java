/*
 * Draws a heading-up radar of the points of interest within RANGE metres, with speed, heading,
 * range and status text around it and a red popup for the speed alarm. Callers push data in.
 * setData and setConnecting store their values and repaint. setStatusIcons and setGpsStatus only
 * store theirs, which appear at the next paint. paint reads all these fields and places each POI
 * through drawPoint, relative to the stored heading. The commands go back to the main form, ask
 * the AlertMonitor for a position report, or open the settings list with this canvas as the screen
 * to return to.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// /////////////////////////////////////////////////////////////////////////
// RADAR: POIs AROUND THE HEADING, SPEED AND STATUS MARKS
// /////////////////////////////////////////////////////////////////////////
final public class RadarCanvas extends Canvas implements CommandListener
{
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // LOCALS
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Distance in metres shown at the edge of the radar
    private final static int RANGE = 2000;

    private MIDlet midlet = null;
    private Form mainForm = null;
    private AlertMonitor statMon = null;

    private Command backCommand = null;
    private Command reportCommand = null;
    private Command settingsCommand = null;

    // Triples: distance in metres, bearing in degrees from north, POI number
    private int[] points = null;
    /**
     * Heading in degrees. drawPoint subtracts it from every bearing, so the top of the radar is
     * the direction of travel, and paint also prints it at the top right.
     */
    private int direction = 0;
    private int speed = 0;

    /**
     * Only one POI mark shows, in this order of priority: POI, then NO POI, then FUORI AREA. With
     * none of them set, the mark is an empty string.
     */
    private boolean poisReceived = false;
    private boolean noPoisReceived = false;
    private boolean outOfArea = false;
    /**
     * gpsFrozen takes precedence over fixValid: a frozen GPS shows GPS FERMO in red even when the
     * fix is valid.
     */
    private boolean fixValid = false;
    private boolean gpsFrozen = false;
    private boolean connecting = false;

    // True on alternate ticks of a speed alarm: the popup shows
    public boolean alertPopupShown = false;

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public RadarCanvas(MIDlet midlet, Form mainForm, AlertMonitor statMon)
    {
        this.midlet = midlet;
        this.mainForm = mainForm;
        this.statMon = statMon;

        backCommand = new Command("Indietro", Command.BACK, 1);
        reportCommand = new Command("Segnala posizione", Command.SCREEN, 1);
        settingsCommand = new Command("Impostazioni", Command.SCREEN, 2);
        addCommand(backCommand);
        addCommand(reportCommand);
        addCommand(settingsCommand);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // DATA FROM THE TRACKER
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public final void setData(int[] points, int direction, int speed)
    {
        // The array reference is stored as given and read again on every paint. Its length should
        // be a multiple of three, since paint skips a trailing incomplete triple.
        this.points = points;
        this.direction = direction;
        this.speed = speed;
        repaint();
    }

    /**
     * There is no repaint here, so the new marks appear at the next paint, such as the one that
     * setData or setConnecting asks for.
     */
    public final void setStatusIcons(boolean poisReceived, boolean noPoisReceived, boolean outOfArea)
    {
        this.poisReceived = poisReceived;
        this.noPoisReceived = noPoisReceived;
        this.outOfArea = outOfArea;
    }

    public final void setGpsStatus(boolean fixValid, boolean gpsFrozen)
    {
        this.fixValid = fixValid;
        this.gpsFrozen = gpsFrozen;
    }

    public final void setConnecting(boolean connecting)
    {
        this.connecting = connecting;
        repaint();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // commandAction()
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public final void commandAction(Command command, Displayable screen)
    {
        if (command == backCommand)
        {
            Display.getDisplay(midlet).setCurrent(mainForm);
        }
        else if (command == reportCommand)
        {
            // buildPayload refuses without a valid fix or when the last report is too recent, as
            // the warning text says; PhoneRulesTest checks a ten-second gap.
            if (statMon.buildPayload())
            {
                Util.showAlert(midlet, AlertType.CONFIRMATION, 1500, "SEGNALAZIONE", "Posizione segnalata: sar\u00E0 inviata con la prossima richiesta");
            }
            else
            {
                Util.showAlert(midlet, AlertType.WARNING, 1500, "ATTENZIONE", "Segnalazione non possibile ora (fix GPS non valido o segnalazione recente)");
            }
        }
        else if (command == settingsCommand)
        {
            // The list shows itself from its constructor, and passing this canvas makes its Back
            // command return to the radar.
            new SettingsScreen(midlet, this);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // drawPoint() - places a POI by its bearing less the heading and by its distance
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void drawPoint(Graphics gr, int cx, int cy, int radius, int distance, int bearing, int number)
    {
        // Distances below zero or beyond RANGE are not drawn, while a distance of exactly RANGE
        // lands on the outer ring. A far point reported as Integer.MAX_VALUE is skipped here.
        if ((distance < 0) | (distance > RANGE))
        {
            return;
        }

        // Java's % keeps the sign of the left operand. For example, bearing 0 with heading 135
        // gives -135, and adding 360 yields 225, so relative always ends up in 0..359, measured
        // clockwise from the top.
        int relative = (bearing - direction) % 360;
        if (relative < 0) relative += 360;

        // the sine and cosine tables cover 0..90 degrees: fold the angle into its quadrant
        final int angle = relative % 90;
        // Pixels from the centre, truncated. With radius 100, a distance of 1000 gives 100 * 1000
        // / 2000 = 50. Because distance is at most RANGE here, the product stays small.
        final int scaled = distance * radius / RANGE;
        final int along = CoordinateConverter.scaleBySine(scaled, angle);
        final int across = CoordinateConverter.scaleByCosine(scaled, angle);

        int east;
        int north;
        // The quadrant decides which component goes where and with which sign: relative 0 points
        // up, 90 right, 180 down and 270 left. For 225, quadrant 2 with angle 45 gives east =
        // -along and north = -across, which is behind and to the left. For 300, quadrant 3 gives
        // east = -across and north = along, which is ahead and to the left.
        switch (relative / 90)
        {
            case 0:  east = along;   north = across;  break;
            case 1:  east = across;  north = -along;  break;
            case 2:  east = -along;  north = -across; break;
            default: east = -across; north = along;   break;
        }

        final int x = cx + east;
        // Screen y grows downward, so north is subtracted from the centre's y.
        final int y = cy - north;
        gr.setColor(255, 0, 0);
        // A filled dot 7 pixels across in pure red, centred on the point. The tests find POIs by
        // counting pixels of exactly this colour, and the number beside the dot is white, so it
        // adds no red.
        gr.fillArc(x - 3, y - 3, 7, 7, 0, 360);
        gr.setColor(255, 255, 255);
        gr.drawString(String.valueOf(number), x + 5, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // paint()
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public final void paint(Graphics graphics)
    {
        final int width = this.getWidth();
        final int height = this.getHeight();
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        final int line = font.getHeight();
        graphics.setFont(font);

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);

        // radar, heading up, centred between the speed line and the status line
        final int cx = width / 2;
        final int cy = height / 2;
        // Leaves one text line above and below the radar, plus a 2 pixel gap. For example, on a
        // 240 by 320 screen with a 15 pixel line: min(120, 160 - 15) - 2 = 118.
        final int radius = Math.min(width / 2, height / 2 - line) - 2;
        graphics.setColor(0, 160, 0);
        graphics.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
        graphics.drawArc(cx - radius / 2, cy - radius / 2, radius, radius, 0, 360);
        graphics.drawLine(cx, cy - radius, cx, cy + radius);
        graphics.drawLine(cx - radius, cy, cx + radius, cy);
        graphics.setColor(255, 255, 255);
        graphics.fillTriangle(cx, cy - 6, cx - 4, cy + 4, cx + 4, cy + 4);

        if (points != null)
        {
            // The condition index + 2 < length stops before a trailing incomplete triple, and an
            // empty array draws nothing.
            for (int index = 0; index + 2 < points.length; index += 3)
            {
                drawPoint(graphics, cx, cy, radius, points[index], points[index + 1], points[index + 2]);
            }
        }

        // speed and heading
        graphics.setColor(255, 255, 255);
        graphics.drawString(speed + " Km/h", 2, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(direction + "\u00B0", width - 2, 0, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString((RANGE / 1000) + " km", width - 2, line, Graphics.RIGHT | Graphics.TOP);

        // status marks
        String poiMark = "";
        if (poisReceived)
        {
            graphics.setColor(0, 255, 0);
            poiMark = "POI";
        }
        else if (noPoisReceived)
        {
            graphics.setColor(255, 0, 0);
            poiMark = "NO POI";
        }
        else if (outOfArea)
        {
            graphics.setColor(255, 255, 0);
            poiMark = "FUORI AREA";
        }
        graphics.drawString(poiMark, 2, height, Graphics.LEFT | Graphics.BOTTOM);

        // Red NO FIX is the default; only a valid fix on a GPS that is not frozen turns the mark
        // green.
        String gpsMark = "NO FIX";
        graphics.setColor(255, 0, 0);
        if (gpsFrozen)
        {
            gpsMark = "GPS FERMO";
        }
        else if (fixValid)
        {
            graphics.setColor(0, 255, 0);
            gpsMark = "FIX";
        }
        graphics.drawString(gpsMark, width - 2, height, Graphics.RIGHT | Graphics.BOTTOM);

        if (connecting)
        {
            graphics.setColor(255, 255, 0);
            graphics.drawString("HTTP..", cx, height, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // speed alarm popup
        if (alertPopupShown)
        {
            // A red box 100 pixels wide and two lines high, centred on the radar. Starting the
            // text half a line above the centre places its one line in the middle of the box.
            // MonitoringTest clears this flag before counting red pixels, so the box is not taken
            // for POIs.
            graphics.setColor(255, 0, 0);
            graphics.fillRect(cx - 50, cy - line, 100, 2 * line);
            graphics.setColor(255, 255, 255);
            graphics.drawString("ATTENZIONE!", cx, cy - line / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
