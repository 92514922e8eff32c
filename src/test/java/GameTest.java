/*
 * JUnit tests that drive ColldemoSl45's game, one step at a time, inside MicroEmulator's headless
 * SL45 emulator. The emulator starts once per class. Before each test the high-score store is
 * deleted and a fresh MIDlet is built, and its private game is moved past the splash to the title
 * (state 1). The helpers reach private fields by reflection; StartTest uses get and set as well.
 * They fake passing time by rewinding gameTimer, press a key for exactly one Update, and poll
 * until a Displayable becomes current. The tests expect these states: 2 stage card, 3 countdown, 4
 * race, 5 game over, 6 stage done, 7 all stages done, 8 hi-score entry, 10 help, 11 menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs and their rules, stepped through fresh ColldemoSl45 instances in MicroEmulator's headless
 * emulator with the SL45 profile. Keys are pressed with the SL45 key codes.
 */
public class GameTest
{
    /**
     * SL45 key codes as keyPressed receives them; theKeyMapFollowsTheSl45Codes checks the joystick
     * bit that each one sets.
     */
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int SELECT = -26;

    /**
     * Both are replaced before every test, so no game state carries over between tests.
     */
    private ColldemoSl45 app;
    private ColldemoSl45.Game game;

    @BeforeClass
    public static void startEmulator()
    {
        // No MIDlet is named, so the emulator runs without one and each test constructs its own
        // ColldemoSl45.
        Headless.main(new String[] { "--appclassloader", "system", "--device", "sl45/device.xml" });
    }

    @Before
    public void startGame() throws Exception
    {
        // Cleared before every construction so that the next ColldemoSl45 registers afresh rather
        // than inside the previous test's context.
        MIDletBridge.setThreadMIDletContext(null);

        try
        {
            // Without the store the defaults (Nigel 1000 down to Phil 850) are loaded; the
            // exception for a missing store is expected and ignored.
            RecordStore.deleteRecordStore("settings");
        } catch (RecordStoreException e) {}

        this.app = new ColldemoSl45();
        this.game = (ColldemoSl45.Game)get(this.app, "game");

        // After the splash's 3 s, the title
        elapse(3001);
        // One frame with the splash's 3 s already passed moves state 0 to the title.
        this.game.Update();
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not inherited ones.
     * Primitive fields come back boxed, so assertEquals(0, get(...)) compares two Integer objects.
     */
    static Object get(Object object, String name) throws Exception
    {
        Field field = object.getClass().getDeclaredField(name);

        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Primitive fields need a boxed value of the exact wrapper type, as elapse passes an Integer.
     */
    static void set(Object object, String name, Object value) throws Exception
    {
        Field field = object.getClass().getDeclaredField(name);

        field.setAccessible(true);
        field.set(object, value);
    }

    private int state() throws Exception
    {
        return ((Integer)get(this.game, "gameState")).intValue();
    }

    /**
     * Returns the game's live array, so tests that write into it change the running car directly.
     */
    private int[] player() throws Exception
    {
        return (int[])get(this.game, "player");
    }

    // Moves the state's wall-clock timer back, as if ms had passed.
    private void elapse(int ms) throws Exception
    {
        set(this.game, "gameTimer", Integer.valueOf((int)System.currentTimeMillis() - ms));
    }

    /**
     * The key is held for exactly one Update, so a single press never counts as a held key
     * (compare the nine held frames that shift gear).
     */
    private void press(int key)
    {
        this.game.keyPressed(key);
        this.game.Update();
        this.game.keyReleased(key);
    }

    /**
     * Any key still held from keyPressed stays held through these frames.
     */
    private void step(int frames)
    {
        for (int n = 0; n < frames; n++)
            this.game.Update();
    }

    private void shows(Displayable screen) throws InterruptedException
    {
        // The display switch may land after the call that asks for it, so this polls for up to 100
        // × 20 ms = 2 s before asserting.
        for (int n = 0; n < 100 && this.app.display.getCurrent() != screen; n++)
            Thread.sleep(20);

        assertSame(screen, this.app.display.getCurrent());
    }

    private void choose(int item)
    {
        // Indices follow the menu order that fireOnTheTitleOpensTheMainMenu checks: 0 Start, 1
        // Exit, 2 Back, 3 Help.
        this.app.mainMenu.setSelectedIndex(item, true);
        // mainMenu is its own command listener, so firing SELECT_COMMAND on it acts like the user
        // confirming the selection.
        this.app.mainMenu.commandAction(List.SELECT_COMMAND, this.app.mainMenu);
    }

    // The three one-second ticks of 3-2-1, then GO and the race.
    private void countdown() throws Exception
    {
        for (int n = 0; n < 3; n++)
        {
            assertEquals(3, state());
            // Each tick needs a full second past the last one, so 1001 ms is faked before every
            // frame.
            elapse(1001);
            this.game.Update();
        }

        assertEquals(4, state());
    }

    // From the title through the menu and the stage card's 2 s to the race.
    private void race() throws Exception
    {
        press(SELECT);
        choose(0);
        // The stage card ends after 2 s without a key; the menu's Start Game has already set state
        // 2.
        elapse(2001);
        this.game.Update();
        countdown();
    }

    // Drives in low gear until the state changes: Up is pressed for one frame whenever the car stands.
    private void drive() throws Exception
    {
        int from = state();

        // Capped at 3000 frames so a car that never reaches the next state ends the loop, and the
        // caller's state assertion then fails.
        for (int n = 0; n < 3000 && state() == from; n++)
        {
            // Up is pressed only while the car is driving ([0] == 0) and standing ([4] == 0);
            // one-frame presses never build up the nine held frames that shift into gear 1.
            if (player()[0] == 0 && player()[4] == 0)
                press(UP);
            else
                this.game.Update();

            assertEquals(0, player()[10]);
        }
    }

    @Test
    public void fireOnTheTitleOpensTheMainMenu() throws Exception
    {
        assertEquals(1, state());

        press(SELECT);

        assertEquals(11, state());
        shows(this.app.mainMenu);
        assertEquals("Main Menu", this.app.mainMenu.getTitle());
        assertEquals("Start Game", this.app.mainMenu.getString(0));
        assertEquals("Exit Game", this.app.mainMenu.getString(1));
        assertEquals("Back", this.app.mainMenu.getString(2));
        assertEquals("Help", this.app.mainMenu.getString(3));
    }

    @Test
    public void helpShowsTheTextAndDoneReturnsToTheTitle() throws Exception
    {
        press(SELECT);
        choose(3);

        assertEquals(10, state());
        shows(this.app.textDisp);
        assertEquals("Help", this.app.textDisp.getTitle());
        assertEquals(this.app.helpText, ((StringItem)this.app.textDisp.get(0)).getText());

        // The Done command is private to textDisp, so it is fetched by reflection and fired
        // through its commandAction.
        Command done = (Command)get(this.app.textDisp, "exitCommand");
        this.app.textDisp.commandAction(done, this.app.textDisp);

        assertEquals(1, state());
        shows(this.game);
    }

    @Test
    public void backReturnsToTheTitle() throws Exception
    {
        press(SELECT);
        shows(this.app.mainMenu);
        choose(2);

        assertEquals(1, state());
        shows(this.game);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        press(SELECT);
        choose(1);

        // Exiting destroys the MIDlet, which leaves no context registered for it.
        assertNull(MIDletBridge.getMIDletContext(this.app));
    }

    @Test
    public void startGameShowsTheStageCardUntilAKeyThenCountsDownToTheRace() throws Exception
    {
        press(SELECT);
        choose(0);
        shows(this.game);
        // The menu's choice takes effect on the next frame, which shows the stage card (state 2).
        this.game.Update();
        assertEquals(2, state());

        press(UP);
        this.game.Update();
        // Any key on the card, here Up, ends it at once and zeroes countDown before the three
        // ticks.
        assertEquals(0, get(this.game, "countDown"));
        countdown();

        // Each stage starts with 40 on the clock.
        assertEquals(40, player()[7]);
    }

    @Test
    public void upDownLeftAndRightDriveTheCar() throws Exception
    {
        race();

        this.game.keyPressed(UP);

        // Eight frames with Up held bring speed to 256 while still in gear 0.
        step(8);

        assertEquals(256, player()[4]);
        assertEquals(0, player()[10]);

        // The ninth held frame shifts to gear 1; lastGear records it.
        this.game.Update();
        this.game.keyReleased(UP);

        assertEquals(1, player()[10]);
        assertEquals(1, get(this.game, "lastGear"));

        // Down drops back to gear 0; [9] reads 32 after the first Down and -32 after the second.
        press(DOWN);
        assertEquals(0, player()[10]);
        assertEquals(32, player()[9]);

        press(DOWN);
        assertEquals(-32, player()[9]);

        press(RIGHT);
        assertTrue(player()[1] > 0);

        press(LEFT);
        // One Left only undoes part of the Right; the second one takes [1] below zero.
        press(LEFT);
        assertTrue(player()[1] < 0);

        // The HUD draws the values that the frame starts with.
        int speed = player()[8];

        this.game.Update();
        // The HUD's remembered speed equals the value read before this frame, not the one the
        // frame computes.
        assertEquals(speed, get(this.game, "lastSpeed"));
        assertEquals(player()[7], get(this.game, "lastCountdown"));
        assertEquals(player()[5], get(this.game, "lastScore"));
    }

    @Test
    public void offTheRoadTheCarSlowsTo512() throws Exception
    {
        race();
        press(UP);
        player()[4] = 768;
        // 9217 is one past the road edge at 9216; within 10 frames the speed falls from 768 to
        // 512.
        player()[1] = 9217;

        step(10);

        assertEquals(512, player()[4]);

        // 9216 itself counts as road, so the speed climbs back to 768.
        player()[1] = 9216;

        step(10);

        assertEquals(768, player()[4]);
    }

    @Test
    public void aFlagScoresAndAnObstacleCrashesTheCar() throws Exception
    {
        race();

        int frames = 0;

        // Each loop is one frame with Up; 500 frames caps the search for the first collision.
        while (player()[0] == 0 && frames++ < 500)
            press(UP);

        // By the time the car first crashes ([0] == 1) it has picked up 30 points from a flag.
        assertEquals(30, player()[5]);
        assertEquals(1, player()[0]);

        frames = 0;

        while (player()[0] == 1 && frames++ < 500)
            this.game.Update();

        assertEquals(0, player()[0]);
        // A crash holds the car for more than 30 frames before [0] returns to 0.
        assertTrue(frames > 30);
    }

    @Test
    public void whenTheClockRunsOutTheGameIsOver() throws Exception
    {
        race();

        // Eighteen frames make one clock second (40 to 39), matching the 18 frames a second of the
        // SL45.
        step(18);

        assertEquals(39, player()[7]);

        player()[7] = 1;

        step(18);

        assertEquals(0, player()[7]);
        assertEquals(5, state());

        // Game over (state 5) holds until 2 s have passed, then returns to the title.
        this.game.Update();
        assertEquals(5, state());

        elapse(2001);
        this.game.Update();

        assertEquals(1, state());
    }

    @Test
    public void fiveStagesAreFinishedWithTheScoreCarriedOver() throws Exception
    {
        race();

        for (int stage = 1; stage <= 5; stage++)
        {
            // Each stage is driven with one-frame presses until the state leaves 4.
            drive();
            assertEquals(6, state());

            int clock = player()[7];
            int score = player()[5];

            assertTrue(clock > 0);
            assertTrue(score > 0);

            elapse(3001);
            this.game.Update();

            // The bonus adds 20 points per remaining second; with 12 s left and a score of 90, the
            // score becomes 90 + 240 = 330.
            assertEquals(score + 20 * clock, player()[5]);

            if (stage < 5)
            {
                assertEquals(2, state());
                // levelNum equals the number of stages finished so far, 1 to 4 here.
                assertEquals(stage, get(this.game, "levelNum"));
                elapse(2001);
                this.game.Update();
                countdown();
            }
        }

        assertEquals(7, state());

        // After the fifth stage, state 7 lasts 5 s before the hi-score entry (state 8).
        elapse(5001);
        this.game.Update();

        assertEquals(8, state());
        shows(this.app.textEntry);
    }

    @Test
    public void theFinishIsTheSecondEntryIntoPieceOne() throws Exception
    {
        // Piece 1 from row 0, 0 from row 10, 1 from row 20, 0 from row 30, 1 from row 40
        byte[] track = { 1, 0, 0, 0, 10, 0, 1, 20, 0, 0, 30, 0, 1, 40, 0, (byte)0xFF, 0, 0 };
        ((byte[][])get(this.game, "levelTrk"))[0] = track;
        ((byte[][])get(this.game, "levelMap"))[0] = new byte[] { (byte)0xFF };

        race();

        // The track's map is empty (only the end byte 0xFF), so no flag or obstacle stops the car
        // before it finishes ([0] == 2).
        for (int n = 0; n < 500 && player()[0] == 0; n++)
            press(UP);

        // The piece is read 37 track bytes (8 a row) ahead of the car: the finish is at row 20, not 40.
        int row = ((player()[2] >> 8) + 37) / 8;

        assertEquals(2, player()[0]);
        assertTrue(row >= 20 && row < 30);
    }

    @Test
    public void mapAndTrackAreParsed() throws Exception
    {
        // Two obstacles on row 5, a flag on row 300 (2C 01 little-endian), then the end
        byte[] map = { 8, 5, 0, 1, 12, 5, 0, 3, 6, 0x2C, 1, 1, (byte)0xFF };
        // Piece 1 from row 0, 4 from row 12, 0 from row 300
        byte[] track = { 1, 0, 0, 4, 12, 0, 0, 0x2C, 1, (byte)0xFF, 0, 0 };

        this.game.initLevel(map, track);

        byte[] theMap = (byte[])get(this.game, "theMap");
        byte[] theTrack = (byte[])get(this.game, "theTrack");

        // Each row holds two (x, type) pairs in four bytes, so row 5 starts at 5 × 4 = 20 and row
        // 300 at 1200; row 6 at byte 24 stays empty.
        assertArrayEquals(new byte[] { 8, 1, 12, 3 }, new byte[] { theMap[20], theMap[21], theMap[22], theMap[23] });
        assertArrayEquals(new byte[] { 6, 1, 0, 0 }, new byte[] { theMap[1200], theMap[1201], theMap[1202], theMap[1203] });
        assertEquals(0, theMap[24]);

        // Eight bytes a row; the low bit alternates every two rows.
        assertEquals(2, theTrack[0]);
        // The asserted values fit piece × 2 + ((row / 2) & 1): row 2 of piece 1 gives 2 + 1 = 3,
        // and row 299 of piece 4 gives 8 + (149 & 1) = 9.
        assertEquals(3, theTrack[2 * 8 + 7]);
        assertEquals(2, theTrack[9 * 8 + 7]);
        assertEquals(8, theTrack[12 * 8]);
        assertEquals(9, theTrack[299 * 8]);
        assertEquals(0, theTrack[300 * 8]);
        // Piece 0 from row 300 runs on to at least row 999, where (499 & 1) = 1.
        assertEquals(1, theTrack[999 * 8]);
    }

    @Test
    public void theKeyMapFollowsTheSl45Codes() throws Exception
    {
        // Each pair is a key code and the joystick bit it sets; '1' maps to no bit.
        int[][] keys = {
            { UP, 4 }, { DOWN, 8 }, { LEFT, 1 }, { RIGHT, 2 }, { SELECT, 16 },
            { '2', 4 }, { '8', 8 }, { '4', 1 }, { '6', 2 }, { '5', 16 },
            { -4, 16 }, { -1, 32 }, { '1', 0 } };

        for (int n = 0; n < keys.length; n++)
        {
            this.game.keyPressed(keys[n][0]);
            assertEquals(keys[n][1], get(this.game, "joystick"));
            // Every key is released before the next one so that bits from earlier keys don't add
            // up.
            this.game.keyReleased(keys[n][0]);
        }

        // A key with no mapping leaves the title as it is.
        press('1');
        assertEquals(1, state());
    }

    @Test
    public void aHighScoreIsEnteredAndSaved() throws Exception
    {
        // The score is put straight into the player and state 8 is entered, skipping the race.
        player()[5] = 960;
        this.game.setState(8);
        shows(this.app.textEntry);
        assertEquals("Hi-score", this.app.textEntry.getTitle());
        assertEquals(8, this.app.textEntry.getMaxSize());

        this.app.textEntry.setString("Zed");
        this.app.textEntry.commandAction((Command)get(this.app.textEntry, "okCommand"), this.app.textEntry);
        this.game.Update();

        assertEquals(1, state());
        shows(this.game);
        // 960 falls between 1000 and 950, so Zed goes second and Phil (850) drops off the
        // four-entry table.
        assertArrayEquals(new String[] { "Nigel", "Zed", "Andrew", "Sarah" }, (String[])get(this.game, "hi_names"));
        assertArrayEquals(new int[] { 1000, 960, 950, 900 }, (int[])get(this.game, "hi_scores"));

        RecordStore store = RecordStore.openRecordStore("settings", false);

        // The whole table is stored as a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void aTieDoesNotBeatAnEntry() throws Exception
    {
        // The lowest entry is 850, and only a strictly greater score qualifies.
        assertFalse(this.game.checkHiScore(850));
        assertTrue(this.game.checkHiScore(851));

        // An equal score goes below the existing 950 rather than above it.
        this.game.addHiScore(950, "Tie");

        assertArrayEquals(new String[] { "Nigel", "Andrew", "Tie", "Sarah" }, (String[])get(this.game, "hi_names"));
        assertArrayEquals(new int[] { 1000, 950, 950, 900 }, (int[])get(this.game, "hi_scores"));
    }

    @Test
    public void theTableIsSavedAsOneRecordAndReadAtTheNextStart() throws Exception
    {
        this.game.addHiScore(1234, "Zed");
        this.game.WriteSettings();
        this.game.addHiScore(1100, "Amy");
        // A second save still leaves one record, so saving replaces the record instead of adding
        // one.
        this.game.WriteSettings();

        RecordStore store = RecordStore.openRecordStore("settings", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());

        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Each entry takes 18 bytes: a zero-ended name from its first byte and a little-endian
        // score at bytes 16 and 17.
        assertEquals("Zed", new String(record, 0, 3));
        assertEquals(0, record[3]);
        // 1234 is 4 × 256 + 210, so byte 16 holds 210 and byte 17 holds 4.
        assertEquals(1234 & 255, record[16] & 255);
        assertEquals(1234 >> 8, record[17]);
        assertEquals("Amy", new String(record, 18, 3));
        assertEquals("Andrew", new String(record, 3 * 18, 6));

        MIDletBridge.setThreadMIDletContext(null);
        // A new MIDlet reads the saved table when it is constructed, with no call from the test.
        ColldemoSl45.Game next = (ColldemoSl45.Game)get(new ColldemoSl45(), "game");

        assertArrayEquals(new String[] { "Zed", "Amy", "Nigel", "Andrew" }, (String[])get(next, "hi_names"));
        assertArrayEquals(new int[] { 1234, 1100, 1000, 950 }, (int[])get(next, "hi_scores"));
    }
}
