// Stand-in for the Siemens game API's Sprite, which no registry serves: frames of 1-bit pixels with a
// mask, drawn by GraphicObjectManager at the sprite's position.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
    private byte[] pixels;
    private int pixelOffset;
    private byte[] mask;
    private int maskOffset;
    private int width;
    private int height;
    private int frame;
    private int x;
    private int y;
    private boolean visible = true;

    // The frames, each width × height, stand one after another in pixels and in mask.
    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frames)
    {
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.maskOffset = maskOffset;
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    void paint(Graphics g, int x, int y)
    {
        if (this.visible)
        {
            int frameBytes = this.width * this.height / 8 * this.frame;

            ExtendedImage.draw(g, this.pixels, this.pixelOffset + frameBytes, this.mask, this.maskOffset + frameBytes,
                               x + this.x, y + this.y, this.width, this.height);
        }
    }
}
