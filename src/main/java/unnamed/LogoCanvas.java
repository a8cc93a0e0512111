/*
 * Full-screen splash canvas that paints a black background with an image resource centred on it.
 * The constructor loads the image; if loading fails, logo stays null and drawLogo's catch skips
 * the drawing. getScreenHeight and getScreenWidth report the canvas size to other code and return
 * -1 if the query throws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// /////////////////////////////////////////////////////////////////////////
// SPLASHSCREEN
// /////////////////////////////////////////////////////////////////////////
final public class LogoCanvas extends Canvas
{
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // LOCALS
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private Image logo = null;

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public LogoCanvas()
    {
        try
        {
            final String splashfile = "/LOGOj2v.png";
            // Loaded from the application's resources; any failure leaves logo null.
            logo = Image.createImage(splashfile);
        }
        catch (Exception e)
        {
        }

        // Full-screen mode is set before the first repaint, so paint covers the whole display.
        this.setFullScreenMode(true);

        // repaints automatically
        this.repaint();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // fillBackground()
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private final void fillBackground(int red, int green, int blue, Graphics gr)
    {
        gr.setColor(red, green, blue);
        // Fills the whole canvas, which erases anything previously drawn.
        gr.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // drawLogo()
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private void drawLogo(Graphics gr)
    {
        try
        {
            // The HCENTER|VCENTER anchor makes the given point the centre of the image. A null
            // logo throws NullPointerException, which is ignored.
            gr.drawImage(logo,
                    this.getWidth() / 2, this.getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e)
        {
        }
    }

    // for external things
    public final int getScreenHeight()
    {
        // -1 stays as the result if getHeight throws.
        int h = -1;
        try
        {
            h = this.getHeight();
        }
        catch(Exception e)
        {
        }
        
        return h;
    }
    
    public final int getScreenWidth()
    {
        int w = -1;
        try
        {
            w = this.getWidth();
        }
        catch(Exception e)
        {
        }
        
        return w;
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // paint()
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public final void paint(Graphics graphics)
    {
        // The background is painted first so the logo is drawn on top of it.
        fillBackground(0, 0, 0, graphics); // black
        drawLogo(graphics);
    }
}
