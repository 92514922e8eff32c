import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real start: the headless emulator loads the SL45 profile and starts ColldemoSl45, whose runner
 * thread then steps the game at the phone's frame rate.
 */
public class StartTest
{
    private Object game;

    private int state() throws Exception
    {
        return ((Integer)GameTest.get(this.game, "gameState")).intValue();
    }

    @Test
    public void theSplashShowsForThreeSecondsThenTheTitleAndTheTable() throws Exception
    {
        long start = System.currentTimeMillis();

        Headless.main(new String[] { "--appclassloader", "system", "--device", "sl45/device.xml", "ColldemoSl45" });

        ColldemoSl45 app = (ColldemoSl45)MIDletBridge.getCurrentMIDlet();
        this.game = GameTest.get(app, "game");

        assertEquals(0, state());

        while (state() == 0 && System.currentTimeMillis() - start < 6000)
            Thread.sleep(20);

        assertEquals(1, state());
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertSame(this.game, app.display.getCurrent());
        assertArrayEquals(new String[] { "Nigel", "Andrew", "Sarah", "Phil" },
                          (String[])GameTest.get(this.game, "hi_names"));
        assertArrayEquals(new int[] { 1000, 950, 900, 850 }, (int[])GameTest.get(this.game, "hi_scores"));

        // The table follows the title after 5 s: its text is all that is not white on the blank art.
        Image screen = (Image)GameTest.get(this.game, "gameScreenImage");
        int[] pixels = new int[96 * 80];

        GameTest.set(this.game, "gameTimer", Integer.valueOf((int)System.currentTimeMillis() - 5001));

        boolean text = false;

        for (int n = 0; n < 100 && !text; n++)
        {
            Thread.sleep(20);
            screen.getRGB(pixels, 0, 96, 0, 0, 96, 80);

            for (int i = 0; i < pixels.length; i++)
                text |= (pixels[i] & 0xFFFFFF) != 0xFFFFFF;
        }

        assertTrue(text);

        // A pause and resume run startApp again: the one game loop goes on alone.
        Thread runner = app.runner;

        MIDletBridge.getMIDletAccess(app).pauseApp();
        MIDletBridge.getMIDletAccess(app).startApp();
        assertSame(runner, app.runner);
        assertTrue(runner.isAlive());
    }
}
