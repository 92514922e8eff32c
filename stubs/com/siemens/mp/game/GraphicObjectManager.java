// Stand-in for the Siemens game API's GraphicObjectManager, which no registry serves: it draws its
// visible sprites onto an ExtendedImage in the order they were added.
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GraphicObjectManager
{
    private Vector objects = new Vector();

    public void addObject(Sprite sprite)
    {
        this.objects.addElement(sprite);
    }

    public void paint(ExtendedImage image, int x, int y)
    {
        Graphics g = image.getImage().getGraphics();

        for (int n = 0; n < this.objects.size(); n++)
            ((Sprite)this.objects.elementAt(n)).paint(g, x, y);
    }
}
