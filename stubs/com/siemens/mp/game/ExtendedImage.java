// Stand-in for the Siemens game API's ExtendedImage, which no registry serves: a 1-bit picture kept
// in a mutable Image, put on MicroEmulator's screen in place of the SL45's LCD.
package com.siemens.mp.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage
{
    // The phone shows about 18 frames a second, and the game's clock counts frames.
    private static final int FRAME_MILLIS = 1000 / 18;

    // When the last frame was shown
    private static long lastFrame;

    // Set while the emulator repaints: the canvas's paint blits again, and that nested blit only draws.
    private static boolean repainting;

    private Image image;

    public ExtendedImage(Image image)
    {
        this.image = image;
    }

    public Image getImage()
    {
        return this.image;
    }

    // Colour 0 is the LCD's white background, any other black.
    public void clear(byte color)
    {
        Graphics g = this.image.getGraphics();

        g.setColor(color == 0 ? 0xFFFFFF : 0x000000);
        g.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height)
    {
        draw(this.image.getGraphics(), pixels, 0, null, 0, x, y, width, height);
    }

    public void blitToScreen(int x, int y)
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();

        // Only a canvas is drawn over: the menu and the forms stay as they are.
        if (access == null || access.getDisplayAccess() == null
            || !(access.getDisplayAccess().getCurrent() instanceof Canvas))
            return;

        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();

        if (repainting)
        {
            Rectangle screen = ((J2SEDeviceDisplay)display).getDisplayPaintable();
            Graphics g = display.getDisplayImage().getGraphics();

            // The screen is wider than the image: the rest of it shows the white background.
            g.setColor(0xFFFFFF);
            g.fillRect(screen.x, screen.y, screen.width, screen.height);
            g.drawImage(this.image, screen.x + x, screen.y + y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();

        if (wait > 0)
        {
            try
            {
                Thread.sleep(wait);
            } catch (InterruptedException e) {}
        }

        lastFrame = System.currentTimeMillis();

        // The emulator's repaint paints the canvas at once; headless it does nothing.
        repainting = true;

        try
        {
            display.repaint(0, 0, display.getFullWidth(), display.getFullHeight());
        }
        finally
        {
            repainting = false;
        }
    }

    // Draws 1-bit rows of width / 8 bytes, most significant bit leftmost: a set bit is black, and with
    // a mask only the pixels whose mask bit is set are drawn.
    static void draw(Graphics g, byte[] pixels, int pixelOffset, byte[] mask, int maskOffset,
                     int x, int y, int width, int height)
    {
        int[] argb = new int[width * height];

        for (int n = 0; n < argb.length; n++)
        {
            int bit = 7 - (n & 7);

            if (mask != null && ((mask[maskOffset + (n >> 3)] >> bit) & 1) == 0)
                argb[n] = 0;
            else if (((pixels[pixelOffset + (n >> 3)] >> bit) & 1) != 0)
                argb[n] = 0xFF000000;
            else
                argb[n] = 0xFFFFFFFF;
        }

        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
