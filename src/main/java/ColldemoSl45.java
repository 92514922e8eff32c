/*
 * Runs a pseudo-3D driving game on a 96x80 screen, with a Game canvas and three screens for help,
 * the main menu and high-score name entry. The MIDlet builds these and starts Game.run on its own
 * thread. Each loop pass calls Update, which advances a numbered state machine, draws into an
 * off-screen ExtendedImage, then paints the managed sprites on top and blits the result. The
 * screens report back through Game.validateAction, which sets the next state. Setting a state can
 * in turn ask the MIDlet to show a screen, and the loop idles while one is shown. High scores are
 * kept in one record of the "settings" record store.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game is built before the screens because every screen takes it as the displayable to return to.
 * The MIDlet reference passed into Game lets setState switch screens.
 */
public class ColldemoSl45 extends MIDlet {
    
    // Needed by the TextDisplay class for data validation
    private Game game;
    
    // The available screens
    Thread runner;
    /**
     * Each of these screens shows the Game canvas again when it finishes with a VALID result.
     */
    TextEntry textEntry;
    TextDisplay textDisp;
    MainMenu mainMenu;

    // the MIDlet display
    Display display;

    // help text
    String helpText =
        "The aim of Collision Course is simple - Drive as quickly as " +
        "possible avoiding the obstacles and collecting the flags. \n\n" +
        "Press UP to set off and change up a gear, press DOWN to change down " +
        "a gear and press LEFT/RIGHT to control your position on the track. " +
        "You can use either the direction thumb pad or the 4, 6, 2 and 8 " +
        "number keys to play the game. \n\n" +
        
        "30 points are gained for every flag collected and 20 points are " +
        "awarded at the end of a stage for every second remaining on the " +
        "clock.";
    
    /**
     * Constructor
     */
    public ColldemoSl45() {
	
	// Create the game canvas
	game = new Game(this);
	
	// The display
	display = Display.getDisplay(this);

	// And the screens
	textEntry = new TextEntry(this, display, game, game);
	// The help form is given the help text once here. Its Done command is routed through
	// Game.validateAction before the canvas comes back.
	textDisp = new TextDisplay(this, display, game, helpText);
	mainMenu = new MainMenu(this, display, game);
    }

    /**
     * Start the application
     */
    public void startApp()
    {
	// set the display
	Display.getDisplay(this).setCurrent(game);
	
	// start runner once; a resume keeps the running one
	if (runner == null)
	{
	    // startApp can run again after a pause. The null check keeps a single game loop thread,
	    // which then simply continues.
	    runner = new Thread(game);
	    runner.start();
	}
    }
    
    /**
     * Pause the application
     */
    public void pauseApp() {
	// Only the paused state is reported here. The loop thread is not touched, so it keeps running.
	notifyPaused();
    }
    
    /**
     * Destroy the application
     */
    public void destroyApp(boolean unconditional)
    {
	// Clears the current displayable before reporting destruction. The menu's Exit choice calls
	// notifyDestroyed directly and does not pass through here.
	Display.getDisplay(this).setCurrent(null);
	notifyDestroyed();
    }
    
    /**
     * Sets the name entry screen
     */
    public void setNameBox()
    {
	// Clears the text box so a name typed after an earlier game is not offered again.
	textEntry.setString("");
	textEntry.showMe();
    }

    /**
     * Sets the help text screen
     */
    public void setHelpBox()
    {
	textDisp.showMe();
    }

    /**
     * Sets the main menu screen
     */
    public void setMainMenu()
    {
	mainMenu.showMe();
    }
    
    /**
     * Game class itself
     */
    static class Game
	extends Canvas
	implements Runnable
    {
	// images
	private byte[] car0Image;
	private byte[] car0Mask;
	private byte[] bgImage;
	/**
	 * 96x31 one-bit strip drawn at y=13. Update repaints it to wipe the countdown, GO and crash
	 * sprites drawn over the sky area.
	 */
	private byte[] mntsImage;
	private byte[] obsImage;
	private byte[] obsMask;
	private byte[] flipImage;
	private byte[] flipMask;
	private byte[] countImage;
	private byte[] countMask;
	private byte[] goImage;
	private byte[] goMask;
	private byte[] textImage;
	private byte[] textMask;
	private byte[] winnerImage;
	/**
	 * One 96x80 intro bitmap per stage, indexed by levelNum (0..4).
	 */
	private byte[][] stageImages;
	private byte[] devImage;
	private byte[] titleImage;

	// maps and tracks
	private byte[][] levelMap;
	/**
	 * Per-level track lists of 3-byte entries, 18 bytes each (3 + 5*3). initLevel expands them
	 * into theTrack.
	 */
	private byte[][] levelTrk;
	
	// raw map and track data
	private byte[] theMap = new byte[4000];
	/**
	 * theMap holds 1000 rows of 4 bytes: up to two obstacles per row as a column byte and a type
	 * byte. theTrack holds each row's road-piece index repeated 8 times, so it can be indexed by
	 * track position >> 8.
	 */
	private byte[] theTrack = new byte[8000];

	// declaration for drawing 3D road
	private Image gameScreenImage;
	/**
	 * Off-screen surface that Update draws into. run and paint let gfxManager draw the sprites
	 * over it and then copy it to the display.
	 */
	private ExtendedImage gameScreen;
	private GraphicObjectManager gfxManager;
	/**
	 * Stays false until the constructor ends, so a paint call cannot use gameScreen or gfxManager
	 * before they are set up.
	 */
	private boolean readyToPaint;

	// Images for numbers
	private Image[] numberImages;
	
	// Gear up/down images
	private Image[] gearImages;
	
	// road bitmap, 37 lines of 12 bytes
	private byte roadbmp[] = new byte[37 * 12];

	// 28 road pieces, 37 lines of 12 bytes each
	private byte roadpixels[][] = new byte[28][37 * 12];
	/**
	 * Raw track.bin: 14 pieces of 888 bytes (37 rows of 24 bytes). The constructor splits each
	 * into the two 12-byte-wide halves stored in roadpixels.
	 */
	private byte roadpix[];

	// for keys and joypad
	private byte[] keyMap;
	
	// sprites
	private Sprite countSprite;
	private Sprite goSprite;
	private Sprite textSprite;
	private Sprite carSprite;
	/**
	 * Eight pooled obstacle sprites. The slot at int offset k in obsticles drives obsSprite[k >>
	 * 2].
	 */
	private Sprite obsSprite[];
	private Sprite flipSprite;

	// z co-ordinates
	private int zvals[] = new int[] {
	    195, 174, 158, 144, 133, 123, 115, 107, 101, 95, 90, 86, 81, 78, 74, 71, 68, 65, 63, 61,
	    59, 57, 55, 53, 51, 50, 48, 47, 46, 44, 43, 42, 41, 40, 39, 38, 37 };
	
	// diffs between z co-ordinates
	private int zdiffs[];

	// object widths for each scale
	private int object_widths[] = new int[] {
	    16, 14, 12, 10, 8, 6, 4, 3 };

	/**
	 * z_to_y maps a depth 0..499 to a screen row. z_to_scale maps a depth to a size step 0..7,
	 * which is added to an obstacle's frame base.
	 */
	private int z_to_y[];
	private int z_to_scale[];

	// hi scores
	private String hi_names[] = new String[] { "Nigel", "Andrew", "Sarah", "Phil" };
	/**
	 * Kept in descending order by addHiScore. ReadSettings overwrites the defaults when a stored
	 * record exists.
	 */
	private int hi_scores[] = new int[] { 1000, 950, 900, 850 };
	
	// player state
	private int player[];
	
	// obstacles array
	private int obsticles[];
	/**
	 * Int offset (0, 4, ... 28) of the next obsticles slot to fill. It counts down and wraps from
	 * below 0 to 28, so the ninth live obstacle reuses the oldest slot.
	 */
	private int availObsticle;
	/**
	 * Last map row spawned, so each row's obstacles are created only once as the player crosses
	 * into it.
	 */
	private int mapPos;
	
	// fps
	private int frames;
	private int lasttime;
	private int fps;
	
	// road segments to be drawn
	private int linetab[];

	// other variables
	private int joystick;
	/**
	 * Last drawn HUD values. Digits are redrawn only when a value changes, and startGame sets
	 * these to -1 to force the first draw.
	 */
	private int lastScore;
	private int lastCountdown;
	private int lastSpeed;
	private int lastGear;
	private int lastTrack;
	/**
	 * Crash height in 1/16 pixel, where flipy >> 4 is the screen row. flipyvel is subtracted from
	 * it each frame and loses 10 per frame.
	 */
	private int flipy;
	private int flipyvel;
	/**
	 * 0 while the car sprite itself rises, 1 for flip frame 0 while climbing, 2 for flip frame 1
	 * once falling.
	 */
	private int flipspr;
	/**
	 * Counts Update passes. Every cdFPS (18) passes take one unit off the stage timer player[7],
	 * so the timer runs by frames, not by clock time.
	 */
	private int cdFrames;
	private int cdLastTime;
	private int cdDigit;
	private int cdFPS;
	/**
	 * 0 splash, 1 title/high scores, 2 stage intro, 3 countdown, 4 racing, 5 game over, 6 finish,
	 * 7 winner, 8 name entry, 9 save, 10 help, 11 menu.
	 */
	private int gameState;
	private int gameTimer;
	private Font fontsmall;
	/**
	 * Current stage 0..4. State 6 advances it, and endGame resets it to 0.
	 */
	private int levelNum;
	/**
	 * 0..2 show the 3-2-1 frames, 3 shows GO, and 4 means the start sequence is over.
	 */
	private int countDown;
	/**
	 * Counts entries into track pieces of class 1. Reaching 2 sets the finishing mode.
	 */
	private int trackSeg;
	private boolean redraw;
	
	// The screen size
	private static final int GAME_SCREEN_WIDTH     = 96;
	private static final int GAME_SCREEN_HEIGHT    = 80;

	// The owning MIDlet
	private final ColldemoSl45 app;
	
	/**
	 * Constructor
	 */
	public Game(final ColldemoSl45 appin) {

	    // set the app
	    app = appin;
	    
	    this.gameScreen = null;
	    this.readyToPaint = false;

	    // Every resource load shares this one try. An exception prints once, and the fields after
	    // the failing step keep their earlier values.
	    try {
		
		// Create the drawing context
		this.gameScreenImage =
		    Image.createImage(GAME_SCREEN_WIDTH, GAME_SCREEN_HEIGHT);
		
		// Create extended image
		this.gameScreen = new ExtendedImage(gameScreenImage);
		
		this.gameScreen.clear((byte)0);
		
		// Read the road
		roadpix = ReadByteArray("track.bin", 888 * 14);

		// Read the numbers
		this.numberImages = new Image[10];
		
		// numbers.png is a strip of ten 5-pixel-wide digits. Each digit is copied into its own 5x7
		// image.
		Image ni = Image.createImage("/numbers.png");

		for (int n = 0; n < 10; n++)
		{
		    numberImages[n] = Image.createImage(5, 7);		    

		    // Drawing the strip at x = -n*5 puts digit n at the origin. For n=3 the strip starts
		    // at -15, so pixels 15..19 land in the 5x7 image.
		    numberImages[n].getGraphics().drawImage(ni, -n * 5, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		// Read images from file
		// load all images

		obsImage = ReadByteArray("obs.1bp", 8 * 2 * 32 * 3);
		// One-bit data for 16x16 obstacles: 32 bytes per frame times 48 frames gives 8*2*32*3 =
		// 1536 bytes, and the masks are the same size.
		obsMask = ReadByteArray("obsm.1bp", 8 * 2 * 32 * 3);
		bgImage = ReadByteArray("bg.1bp", 96 * 10);
		devImage = ReadByteArray("dev.1bp", 96 * 10);		
		titleImage = ReadByteArray("title.1bp", 96 * 10);
		winnerImage = ReadByteArray("winner.1bp", 96 * 10);
		// The file names run stage1.1bp to stage5.1bp, and each holds 96*10 = 960 bytes, one bit
		// per pixel for 96x80.
		stageImages = new byte[5][];
		for (int n = 0; n < 5; n++)
		    stageImages[n] = ReadByteArray("stage" + (n + 1) + ".1bp", 96 * 10);
		
		gearImages = new Image[2];
		gearImages[0] = Image.createImage("/gear1.png");
		gearImages[1] = Image.createImage("/gear2.png");
		
		// 96x31 pixels at one bit each is 372 bytes.
		mntsImage = ReadByteArray("mnts.1bp", 96 * 31 / 8);
		// Three car frames of 32x17: 0 straight, 1 right, 2 left, as picked by the steering code
		// in Update.
		car0Image = ReadByteArray("car0.1bp", 32 * 17 * 3 / 8);
		car0Mask = ReadByteArray("car0m.1bp", 32 * 17 * 3 / 8);
		flipImage = ReadByteArray("flip.1bp", 32 * 32 * 2 / 8);
		flipMask = ReadByteArray("flipm.1bp", 32 * 32 * 2 / 8);
				
		// Three 24x29 frames for 3, 2 and 1. Update selects them with countDown 0..2.
		countImage = ReadByteArray("321.1bp", 24 * 29 * 3 / 8);
		countMask = ReadByteArray("321m.1bp", 24 * 29 * 3 / 8);
		goImage = ReadByteArray("go.1bp", 72 * 29 / 8);
		goMask = ReadByteArray("gom.1bp", 72 * 29 / 8);
		
		textImage = ReadByteArray("text.1bp", 56 * 11 * 3 / 8);
		textMask = ReadByteArray("textm.1bp", 56 * 11 * 3 / 8);

		// maps and tracks
		this.levelMap = new byte[5][];
		this.levelTrk = new byte[5][];
		
		for (int n = 0; n < 5; n++)
		{
		    // Each level map is read as (1 + 20) * 12 = 252 bytes of 4-byte entries. initLevel
		    // stops at the first entry whose first byte is 0xFF.
		    this.levelMap[n] = ReadByteArray("level" + (n + 1) + ".map", (1 + 20) * 12);
		    // Each track file gives 18 bytes of 3-byte entries, read by initLevel until a 0xFF
		    // first byte.
		    this.levelTrk[n] = ReadByteArray("level" + (n + 1) + ".trk", 3 + 5 * 3);
		}

		// create the sprites
		gfxManager = new GraphicObjectManager();

		// Row n of piece i starts at byte 888*i + n*24. Its first 12 bytes go to roadpixels[2i]
		// and the next 12 to roadpixels[2i+1]; for i=1, n=2 that is bytes 936..947 and 948..959.
		for (int n = 0; n < 37; n++)
		    for (int i = 0; i < 14; i++) {
			System.arraycopy(roadpix, 888 * i + n * 24,
					 roadpixels[i * 2 + 0], n * 12, 12);
			System.arraycopy(roadpix, 888 * i + n * 24 + 12,
					 roadpixels[i * 2 + 1], n * 12, 12);
		    }
		
		obsSprite = new Sprite[8];

                for (int i = 0; i < 8; i++)
                {
                    // Every slot shares the same 48-frame image, 16x16 each. The frame is a type
                    // base (type-1)*8 plus a size step 0..7, so six types times eight sizes covers
                    // 48.
                    obsSprite[i] =
			new Sprite(obsImage, 0, 16, 16, obsMask, 0, 16 * 3);
                    
                    gfxManager.addObject(obsSprite[i]);
		    
                    obsSprite[i].setVisible(false);
                }
		
		// Added to the manager after the obstacles, in the same order each time, and shown only by
		// startGame.
		carSprite = new Sprite(car0Image, 0, 32, 17, car0Mask, 0, 3);
		gfxManager.addObject(carSprite);
		carSprite.setPosition(32, 64);
		carSprite.setVisible(false);

		// Two frames, 32x32. flipspr 1 and 2 choose frame 0 and frame 1 during a crash.
		flipSprite = new Sprite(flipImage, 0, 32, 32, flipMask, 0, 2);
		gfxManager.addObject(flipSprite);
		flipSprite.setVisible(false);
		
		countSprite = new Sprite(countImage, 0, 24, 29, countMask, 0, 3);
		gfxManager.addObject(countSprite);
		countSprite.setVisible(false);
		
		goSprite = new Sprite(goImage, 0, 72, 29, goMask, 0, 1);
		gfxManager.addObject(goSprite);
		goSprite.setVisible(false);
		
		// Three 56x11 frames. Update uses frame 1 for FINISH and frame 2 for GAME OVER.
		textSprite = new Sprite(textImage, 0, 56, 11, textMask, 0, 3);
		gfxManager.addObject(textSprite);
		textSprite.setVisible(false);
		
	    } catch (java.lang.Exception e) {
		System.out.println("i1 Exception: " + e);
	    }

	    // Set-up the font
	    this.fontsmall = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    
	    // the player
	    this.player = new int[12];
	    
	    // the obsticles
	    this.obsticles = new int[32];
	    
	    // mapPos is set again by initObsticles before any race.
	    mapPos = 0;
	    
	    // compute z_to_y and z_to_scale tables
	    this.linetab = new int[37];
	    this.zdiffs = new int[37];
	    
	    for (int n = 0; n < 36; n++)
		this.zdiffs[n] = this.zvals[n] - this.zvals[n + 1];
	    
	    this.zdiffs[36] = 0;
	    
	    this.z_to_y = new int[500];
	    
	    // Depths below zvals[35] (38) sit at the bottom row 64 (80 - 16).
	    for (int n = 0; n < this.zvals[35]; n++)
		this.z_to_y[n] = GAME_SCREEN_HEIGHT - 16;
	    
	    // Depths at or beyond zvals[0] (195) sit at the horizon row 27.
	    for (int n = this.zvals[0]; n < 500; n++)
		this.z_to_y[n] = 27;
	    
	    // Depths in (zvals[n+1], zvals[n]] map to row 27 + n. For n=35 that covers depth 38 only,
	    // which gives row 62.
	    for (int n = 0; n < 36; n++)
	    {
		for (int i = this.zvals[n]; i > this.zvals[n + 1]; i--)
		    this.z_to_y[i] = 43 + n - 16;
	    }

	    // Width is 888 / depth, and the scale is the first object_widths index it reaches. Depth
	    // 37 gives 24, so scale 0. Depth 100 gives 8, so scale 4. Depth 400 gives 2, which is
	    // below 3, so scale 7. Depth 0 is set to width 16 to avoid dividing by zero.
	    this.z_to_scale = new int[500];
            
	    for (int n = 0; n < 500; n++)
            {
		int w;
		
		if (n > 0)
		    w = 888 / n;
		else
		    w = 16;
		
		// The fallback to 7 covers widths smaller than the smallest entry, which the loop below
		// would never match.
		if (w >= this.object_widths[7])
                {
		    for (int i = 0; i < 8; i++)
                    {
			if (w >= this.object_widths[i])
                        {
			    this.z_to_scale[n] = i;
			    
			    break;
			}
		    }
		}
		else
		    this.z_to_scale[n] = 7;
            }
	    
	    // Create the key map array
	    this.keyMap = new byte[256];

	    for (int n = 0; n < 256; n++)
		keyMap[n] = 0;
	    
	    // Game action keys
	    keyMap[getKeyCode(LEFT) & 0xFF] = 1;
	    keyMap[getKeyCode(RIGHT) & 0xFF] = 2;
	    keyMap[getKeyCode(UP) & 0xFF] = 4;
	    keyMap[getKeyCode(DOWN) & 0xFF] = 8;
	    keyMap[getKeyCode(FIRE) & 0xFF] = 16;

	    // Negative key codes (masked to a byte)
	    keyMap[252] = 16;
	    // Negative key codes wrap when masked: -1 & 255 = 255 and, just above, -4 & 255 = 252.
	    keyMap[255] = 32;
	    
	    // Number keys 4, 6, 2, 8 and 5
	    keyMap[52] = 1;
	    keyMap[54] = 2;
	    keyMap[50] = 4;
	    keyMap[56] = 8;
	    keyMap[53] = 16;
	    
	    // Requests a collection after the large temporary buffers used while loading.
	    System.gc();
	    
	    // Read the config
	    ReadSettings();

	    // set FPS of 321-GO!
	    this.cdFPS = 18;

            // set game state
	    setState(0);

	    // Set ready to paint
	    this.readyToPaint = true;
	}
	
	/**
	 * Read the Settings from RMS
	 */
	public int ReadSettings()
	{
	    // The record store
	    RecordStore rs = null;
	    
	    // Whether the store is open
	    boolean open = true;
	    
	    // Record offset position
	    int offset = 0;
	    
	    // The record
	    byte[] record;
	    
	    // Try to open the record store
	    try
	    {
		// Opened without create. If the store is missing, the defaults stay in place and the
		// method returns 0.
		rs = RecordStore.openRecordStore("settings", false);
	    } catch (RecordStoreException ex) {
		open = false;
	    }
	    
	    // check if record store is open
	    if (open == true)
	    {
		// Buffer for the name being read
		byte[] nameArray = new byte[16];
		
		// The record enumerator
		RecordEnumeration re = null;

		// The length of the name
		int nameLen;
		
		// record buffer
		record = new byte[128];
		// Record layout: four 18-byte entries, each a name of up to 16 bytes with zero padding,
		// then a 2-byte score with the low byte first. Only 72 of the 128 bytes are used.
		record[0] = 0;
		
		// enumerate the records, 
		try {
		    re = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException nopen) {}
		
		// get the first record id
		try {
		    // Only the first record in the enumeration is read. WriteSettings keeps just that one
		    // record.
		    offset = re.nextRecordId();
		} catch (InvalidRecordIDException oob) {}
		
		// now read the record into the array
		try {
		    rs.getRecord(offset, record, 0);
		} catch (RecordStoreException ex) {}
	    
		// Read names and scores
		for (int i = 0; i < 4; i++)
		{
		    nameLen = 0;
		    
		    for (int n = 0; n < 16; n++)
		    {
			// Non-zero bytes are packed to the front and zero bytes are skipped. nameArray is
			// reused for each entry, but only its first nameLen bytes become the name.
			if (record[i * 18 + n] != 0)
			{
			    nameArray[n] = record[i * 18 + n];
			    
			    nameLen++;
			}
		    }
		    
		    // Uses the platform default encoding, matching getBytes in WriteSettings.
		    this.hi_names[i] = new String(nameArray, 0, nameLen);
		    
		    // Low byte unsigned plus high byte shifted: bytes 0xE8, 0x03 give 232 | 768 = 1000.
		    this.hi_scores[i] =
			(record[i * 18 + 16] & 255) |
			(record[i * 18 + 17] << 8);
		}
		
		try
		{
		    rs.closeRecordStore();
		} catch (RecordStoreException ex) {}
		
		// read was fine
		return 1;
	    } else
		// there is no settings
		return 0;
	}

	// Write the scores
	public void WriteSettings() {
	    
	    // The record store
	    RecordStore rs = null;
	    
	    // Number of records
	    int nRec = 0;
	    
	    // Record offset position
	    int offset = 0;
	    
	    // The record
	    byte[] record;
	    
	    // Try to open the record store
	    try
	    {
		// Opened with create, so the first save makes the store. If opening still fails, rs stays
		// null and nothing is written.
		rs = RecordStore.openRecordStore("settings", true);
	    } catch (RecordStoreException ex) {}

	    // Check if record store is open
	    if (rs != null)
	    {
		// Try to get the number of records
		try {
		    // A count of 0 means a new store, so the record is added. Otherwise the first record
		    // found is overwritten.
		    nRec = rs.getNumRecords();
		} catch (RecordStoreException ex) {}
		
		// The record enumerator
		RecordEnumeration re = null;
		
		// record buffer
		record = new byte[128];
		
		// enumerate the records, 
		try {
		    re = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException nopen) {}
		
		// get the first record id
		try {
		    offset = re.nextRecordId();
		} catch (InvalidRecordIDException oob) {}
		
		// Pack the names and scores
		for (int n = 0; n < 4; n++)
		{
		    // The length of the name
		    int nameLen = this.hi_names[n].length();

		    // Bytes past 16 are dropped and short names are zero-padded, matching what
		    // ReadSettings expects.
		    byte name[] = this.hi_names[n].getBytes();
		    
		    // Write name bytes
		    for (int i = 0; i < 16; i++)
		    {
			if (i < nameLen)
			    record[n * 18 + i] = name[i];
			else
			    record[n * 18 + i] = 0;
		    }
		    
		    // Stored low byte first: 1000 becomes 0xE8 then 0x03.
		    record[n * 18 + 16] = (byte)(this.hi_scores[n] & 255);
		    record[n * 18 + 17] = (byte)((this.hi_scores[n] >> 8) & 255);
		}
		
		// if nRec = 0, Create a record
		if (nRec == 0)
		{
		    // addRecord writes the full 128-byte buffer.
		    try
		    {
			rs.addRecord(record, 0, record.length);
		    } catch (RecordStoreException ex) {}
		}
		else
		// else rewrite the record
		{
		    try
		    {
			// offset is the id of the first enumerated record, the same one ReadSettings reads.
			rs.setRecord(offset, record, 0, record.length);
		    } catch (RecordStoreException ex) {}
		}
		
		try
		{
		    rs.closeRecordStore();
		} catch (RecordStoreException ex) {}
		
	    }
	}

	// Initialise level
	public void initLevel(byte[] map, byte[] track)
	{
	    // clean buffers
	    for (int n = 0; n < 1000; n++)
	    {
		// All 1000 rows are cleared, because a zero column byte marks an empty obstacle slot.
		theMap[n * 4 + 0] = 0;
		theMap[n * 4 + 1] = 0;
		theMap[n * 4 + 2] = 0;
		theMap[n * 4 + 3] = 0;
	    };
	    
	    // map
	    for (int n = 0; (map[n * 4 + 0] & 255) != 0xFF; n++)
	    {
		// Each map entry is a column byte, a little-endian row number and a type byte. The first
		// entry for a row fills bytes 0-1 of that row, and any later entry for the same row writes
		// bytes 2-3.
		int i = (map[n * 4 + 1] & 255) | ((map[n * 4 + 2] & 255) << 8);
		
		if (this.theMap[i*4 + 0] == 0)
		{
		    this.theMap[i*4 + 0] = map[n * 4 + 0];
		    this.theMap[i*4 + 1] = map[n * 4 + 3];
		}
		else
		{
		    this.theMap[i*4 + 2] = map[n * 4 + 0];
		    this.theMap[i*4 + 3] = map[n * 4 + 3];
		}
	    };
	    
	    // track
	    int trk = track[0] << 1;
	    int i = 3;
	    // z is the row where the next entry takes over. It becomes -1 after the 0xFF terminator,
	    // which no row number n can equal.
	    int z = (track[i+1] & 255) | ((track[i+2] & 255) << 8);
	    
	    for (int n = 0; n < 1000; n++)
	    {
		if (n == z)
		{
		    trk = track[i+0] << 1;
		    
		    i +=3;
		    
		    if ((track[i] & 255) == 0xFF)
			z = -1;
		    else
			z = (track[i+1] & 255) | ((track[i+2] & 255) << 8);
		}
		
		// Alternates halves every two rows. With trk = 4, rows 0,1 use piece 4, rows 2,3 use piece
		// 5, and so on, which gives the striped road. Update recovers the pair with >> 1.
		int segno = trk + ((n & 2) >> 1);
		
		// Eight copies per row make theTrack[pos >> 8] match the row numbering pos >> 11 used for
		// obstacles, at 2048 position units per row.
		this.theTrack[n * 8 + 0] = (byte)segno;
		this.theTrack[n * 8 + 1] = (byte)segno;
		this.theTrack[n * 8 + 2] = (byte)segno;
		this.theTrack[n * 8 + 3] = (byte)segno;
		
		this.theTrack[n * 8 + 4] = (byte)segno;
		this.theTrack[n * 8 + 5] = (byte)segno;
		this.theTrack[n * 8 + 6] = (byte)segno;
		this.theTrack[n * 8 + 7] = (byte)segno;
	    };
	}
	
	// Start a new game
	public void startGame()
	{
	    // Frame 0 is the straight car. The x position is set again each frame from player[1].
	    this.carSprite.setVisible(true);
	    this.carSprite.setFrame(0);
	    this.carSprite.setPosition(32, 64);

	    this.flipSprite.setVisible(false);
                
	    // linetab caches which piece was last copied into each of the 37 road lines. The road loop
	    // copies a line only when its piece differs from this cache.
	    for (int n = 0; n < 37; n++)
		this.linetab[n] = 2;
	    
	    // Makes Update paint the full background once before drawing the HUD and road over it.
	    this.redraw = true;

            // player state
	    this.player[0] =  0;           // state: 0 driving, 1 crashed, 2 finishing
	    this.player[1] =  0;           // x-axis position on the road
	    this.player[2] =  0;           // current position on the track
	    this.player[3] =  0;           // car sprite frame

	    this.player[4] =  0;           // velocity (speed)
	    this.player[11] =  0;           // step on the z-axis

	    // Countdown of frames the car stays on the ground after a crash before driving resumes.
	    this.player[6] =  0;
	    // Stage timer in units of cdFPS frames. Each unit left at the finish is worth 20 points,
	    // and player[5], the score, is not reset here, so it carries over between stages.
	    this.player[7] =  40;          // timer counter
	    this.player[8] =  0;           // speed kmph
	    this.player[9] =  0;           // acceleration
	    this.player[10] =  0;           // gear 0=low, 1=high

	    // reset previous display values
	    this.lastScore = -1;
	    this.lastCountdown = -1;
	    this.lastSpeed = -1;
	    this.lastGear = -1;
	    this.lastTrack = 0;
	    // Matches the timer so the first pass compares against lastCountdown, which was set to -1
	    // above, and draws it.
	    this.cdDigit = this.player[7];
	    this.trackSeg = 0;
            
	    // initialize obsticles
	    initObsticles();
	}
	
	/**
	 * Hides every managed sprite. setState calls it before intro, save and new-game screens.
	 */
	public void spritesOff()
	{
	    this.countSprite.setVisible(false);
	    this.goSprite.setVisible(false);
	    this.textSprite.setVisible(false);
	    
	    for (int n = 0; n < 8; n++)
		this.obsSprite[n].setVisible(false);

	    this.carSprite.setVisible(false);
	    this.flipSprite.setVisible(false);
	}
	
	/**
	 * Resets the score and the stage so the next start begins at stage 1. setState(1) calls it on
	 * every return to the title.
	 */
	public void endGame()
	{
	    this.player[5] =  0;            // final score
	    this.levelNum = 0;
	    spritesOff();
	}
	
	/**
	 * Clears all eight slots, then spawns the obstacles for map rows 5..25 at depth m << 11. Row 5
	 * lands at 10240, which is depth 40 after >> 8. Slot ints are: last frame (-1 forces
	 * setFrame), lateral offset (column - 8) * 240, depth in 1/256 units, and frame base (type -
	 * 1) * 8.
	 */
	public void initObsticles()
	{
            int i, n;
            
            i = 5;
            n = 26;
                
	    // Offsets 28, 24, ... 0 address the depth field of each slot. A zero depth marks the slot
	    // as free to the update loop.
	    for (int l = 4 * 7; l >= 0; l -= 4)
		this.obsticles[l+2] = 0;               // the Z position of the obsticle = 0
                
	    this.availObsticle = 7 * 4;
                
	    // If more than eight obstacles fall in these rows, later ones wrap round and take over
	    // earlier slots.
	    for (int m = i; m < n; m++)
            {
		if (this.theMap[m*4 + 0] != 0)
                {
		    this.obsticles[this.availObsticle + 0] = -1; // old frame position
		    // Column 8 is centre. Column 10 gives an offset of 480, which becomes 480 / depth
		    // pixels right of centre.
		    this.obsticles[this.availObsticle + 1] = (this.theMap[m*4 + 0] - 8) * 240;
		    this.obsticles[this.availObsticle + 2] = m << 11;
		    this.obsticles[this.availObsticle + 3] = (this.theMap[m*4 + 1] - 1) * 8;

		    this.obsSprite[this.availObsticle >> 2].setVisible(true);
		    
		    this.availObsticle -= 4;
                        
		    if (this.availObsticle < 0)
			this.availObsticle = 7 * 4;
		}
		
                if (this.theMap[m*4 + 2] != 0)
                {
                    this.obsticles[this.availObsticle + 0] = -1;           // old frame position
                    this.obsticles[this.availObsticle + 1] = (this.theMap[m*4 + 2] - 8) * 240;
                    this.obsticles[this.availObsticle + 2] = m << 11;
                    this.obsticles[this.availObsticle + 3] = (this.theMap[m*4 + 3] - 1) * 8;

		    this.obsSprite[this.availObsticle >> 2].setVisible(true);
		    
                    this.availObsticle -= 4;
                        
                    if (this.availObsticle < 0)
                        this.availObsticle = 7 * 4;
                }
            }
        
            // 26 equals the first row Update computes for position 0, since (0 + 54784) >> 11 =
            // 26. This keeps that row from spawning again.
            this.mapPos = n;
	}
	
	/**
	 * Draws n right-aligned in nSigns digits, 6 pixels apart, padding with zeros. For n=123,
	 * nSigns=4, x=0: 3 at 18, 2 at 12, 1 at 6, 0 at 0. Digits above nSigns are dropped.
	 */
	public void drawNDigitNumber(Graphics gfx, int x_pos, int y_pos, int n, int nSigns)
	{
	    int pos = x_pos + 6 * (nSigns - 1);
	    int nDigit;
	    
	    for (int i = 0; i < nSigns; i++)
	    {
		nDigit = n % 10;
		
		gfx.drawImage(this.numberImages[nDigit], pos, y_pos, Graphics.TOP | Graphics.LEFT);
		
		n /= 10;
		pos -= 6;
	    }
	}
	
	// Function to read an image from file
	public byte[] ReadByteArray(String filename, int len)
	{
	    // Returns null only if the exception comes before the array is allocated. A later failure
	    // returns the array as far as it was filled.
	    byte[] array= null;
	    
	    try
	    {
		// The name has no leading slash, so it is resolved relative to the class's package.
		InputStream stream = this.getClass().getResourceAsStream(filename);
		
		array= new byte[len];
		new DataInputStream(stream).readFully(array, 0, len);
		stream.close();
	    }
	    catch (java.lang.Exception e)
	    {
		System.out.println("Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n"
				   + e);
	    }
	    
	    return array;
	}

	// Function to read a little-endian int array from a resource
	public int[] ReadIntArray(String filename, int len)
	{
	    // Opens the file through the generic connection framework's "resource:" scheme and reads
	    // len little-endian 32-bit ints.
	    int[] array= null;
	    
	    try
	    {
		DataInputStream stream = new DataInputStream(Connector.openInputStream("resource:" + filename));

		byte buf[] = new byte[4];
		
		array= new int[len];
		
		for (int i = 0; i < len; i++)
		{
		    stream.readFully(buf, 0, 4);

		    // Bytes 01 02 00 00 give 1 | 512 = 513.
		    array[i] = (buf[0] & 255) |
			((buf[1] & 255) << 8) |
			((buf[2] & 255) << 16) |
			((buf[3] & 255) << 24);
		}

		stream.close();
	    }
	    catch (java.lang.Exception e)
	    {
		System.out.println("Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n"
				   + e);
	    }
	    
	    return array;
	}
	
	// Needed to be able to disconnect the interfaces
	public int validateAction(final int actionNo, int id, String param)
	{
	    // Unmatched ids and menu indexes return INVALID, which leaves the calling screen on
	    // display.
	    int action = TextEntry.INVALID;
	    
	    // id identifies the caller: TextEntry sends 0 (VALID), TextDisplay sends 1 (INVALID),
	    // MainMenu sends 2 (VALIDNOSET). actionNo is the menu index for MainMenu and the command
	    // type for the other two screens.
	    switch (id)
	    {
	      // A name was entered. The score is inserted and state 9 saves it on the next pass, while
	      // the caller shows the canvas again.
	      case TextEntry.VALID :

		this.addHiScore(this.player[5], param);
		setState(9);
		
		action = TextEntry.VALID;
		
		break;

	      // The help form is done, so the game returns to the title.
	      case TextEntry.INVALID :
		
		setState(1);

		action = TextEntry.VALID;
		
		break;

	      // Menu indexes follow the append order in MainMenu: 0 Start, 1 Exit, 2 Back, 3 Help.
	      case MainMenu.VALIDNOSET :
		
		if (actionNo == 0)
		{
		    // set game state and go forwards
		    setState(2);

		    // no exception
		    action = TextEntry.VALID;
		}
		else if (actionNo == 1)
		{
		    // Ends the MIDlet directly, without going through destroyApp.
		    app.notifyDestroyed();

		    // no exception
		    action = TextEntry.VALID;
		}
		else if (actionNo == 2)
		{
		    // Back returns to the title loop once the menu hands the display back to the canvas.
		    setState(1);
		    
		    // no exception
		    action = TextEntry.VALID;
		}
		else if (actionNo == 3)
		{
		    // set the help state
		    setState(10);
		    
		    // keep the help screen shown
		    action = MainMenu.VALIDNOSET;
		}
		
		break;
	    }
	    
	    return action;
	}
	
	// check if this is a high score
	public boolean checkHiScore(int player_score)
	{
	    // The list is kept descending, so this is true exactly when the score beats the last
	    // entry. A tie with a listed score does not qualify.
	    for (int n = 0; n < 4; n++)
		if ( player_score > this.hi_scores[n])
		    return true;

	    return false;
	}
	
	/**
	 * Inserts above the first lower score and drops the last entry. For 960 against
	 * 1000/950/900/850, entries 2 and 3 shift down and the new score goes into index 1.
	 */
	public void addHiScore(int player_score, String name)
	{
	    for (int n = 0; n < 4; n++)
                if ( player_score > this.hi_scores[n])
                {
		    // make place for the new player
		    for (int i = 3; i > n; i--)
                    {
			this.hi_names[i] = this.hi_names[i - 1];
			this.hi_scores[i] = this.hi_scores[i - 1];
		    }
		    
                    // insert the new player information data
		    this.hi_names[n] = name;
		    this.hi_scores[n] = player_score;
		    
		    break;
		}
	}
	
	/**
	 * Layout: centred heading at y=0, then rows at y = 2 + 13n (15, 28, 41, 54). Each row has the
	 * rank at x 0, the name at x 8, and the score right-aligned to x 96.
	 */
	public void drawHiScore(Graphics gfx)
	{
	    gfx.setFont(fontsmall);
	    gfx.setColor(0);
	    
	    gfx.drawString("High Scores",
			   (getWidth() >> 1) - (fontsmall.stringWidth("High Scores") >> 1),
			   0,
			   Graphics.TOP|Graphics.LEFT);
	    
	    for (int n = 1; n < 5; n++) {
		gfx.drawString(String.valueOf(n),
			       0,
			       2 + 13 * n,
			       Graphics.TOP|Graphics.LEFT);
		
		gfx.drawString(this.hi_names[n - 1],
			       8,
			       2 + 13 * n,
			       Graphics.TOP|Graphics.LEFT);
		
		gfx.drawString(String.valueOf(this.hi_scores[n - 1]),
			       GAME_SCREEN_WIDTH - fontsmall.stringWidth(String.valueOf(this.hi_scores[n - 1])),
			       2 + 13 * n,
			       Graphics.TOP|Graphics.LEFT);
	    }
	}
	
	/**
	 * Zeroes the road buffer. The road loop only copies lines whose piece changed, so this buffer
	 * keeps what was copied before.
	 */
	public void clearRoad()
	{
	    for (int i = 0; i < 37*12; i++)
		this.roadbmp[i] = 0;
	}
	
	/**
	 * Each state's entry work is done here once. The per-frame work for the same state is done in
	 * Update.
	 */
	public void setState(int n)
	{
	    // Dropping the held keys keeps a press from the previous state, such as fire on the title,
	    // from acting in the new one.
	    this.joystick = 0;
	    
            this.gameState = n;
	    
            switch (n)
            {
	      // Splash state. Update shows it for 3 seconds measured from gameTimer.
	      case 0:
		// clear video memory
		clearRoad();

                // current time
		this.gameTimer = (int)System.currentTimeMillis();

		break;
		    
	      case 1:
                // clear video memory
		clearRoad();
                // current time
		this.gameTimer = (int)System.currentTimeMillis();

                // reset new game
		endGame();
		break;

	      // Stage intro. Update leaves after 2 seconds or on any key, and clearRoad makes the next
	      // race redraw its road lines.
	      case 2:
                // clean up screen & current time
		spritesOff();
		clearRoad();

		this.gameTimer = (int)System.currentTimeMillis();
		break;

	      // initLevel must fill theMap before startGame, because startGame's initObsticles spawns
	      // from it.
	      case 3:
                // initialize level map
		initLevel(this.levelMap[this.levelNum], this.levelTrk[this.levelNum]);
                // start game
		startGame();

		this.countDown = 0;

                // current time
		this.gameTimer = (int)System.currentTimeMillis();
		break;

	      // The race proper. Only the frame counter resets, so the GO display still times from the
	      // gameTimer set when the countdown reached 3.
	      case 4:
                // set start to 0
		this.cdFrames = 0;

                break;

                // game over
	      case 5:
                // current time
		this.gameTimer = (int)System.currentTimeMillis();
                
                break;

                // competition over
	      case 6:
		this.gameTimer = (int)System.currentTimeMillis();
		break;
                        
                // winner
	      case 7:
		this.gameTimer = (int)System.currentTimeMillis();
		break;

                // get name
	      case 8:
		// Shows the name box. The loop idles in states 8, 10 and 11 until validateAction sets
		// another state.
		app.setNameBox();
		break;

                // write settings
	      case 9:
		// Clears the frame that will be blitted once before Update writes the scores and returns
		// to the title.
		spritesOff();
		gameScreen.clear((byte)0);
		break;
		
                // help
	      case 10:
		app.setHelpBox();
		break;

                // main menu
	      case 11:
		app.setMainMenu();
		break;

	      default:
		break;
            }
	}

	/**
	 * Runs one frame of the current state and draws into gameScreen. It does not blit, which run
	 * does after it. States 8, 10 and 11 do nothing here.
	 */
	public void Update()
	{
            int i;
            int pixn;
                
            // title
	    if (this.gameState == 0)
	    {
		// Splash for 3 seconds, then the title.
		this.gameScreen.setPixels(this.devImage, 0, 0, GAME_SCREEN_WIDTH, GAME_SCREEN_HEIGHT);

                // timeout
                if ((int)System.currentTimeMillis() - this.gameTimer > 3000)
                    setState(1);
	    }
	    else if (this.gameState == 1)
	    {
                // draw the title
		int title_timer = (int)System.currentTimeMillis() - this.gameTimer;

		// The title shows for 5 seconds, then the high scores until 10 seconds, then the timer
		// resets and the cycle repeats. In both phases the fire bit (16) opens the main menu.
		if (title_timer > 5000)
                {
                    // clear video memory
		    this.gameScreen.clear((byte)0);
		    
		    // draw high scores
		    Graphics gfx = this.gameScreen.getImage().getGraphics();
		    
		    // Draws through an ordinary Graphics on the ExtendedImage's backing image, after the
		    // clear above.
		    drawHiScore(gfx);
		    
                    // reset time
		    if (title_timer > 10000)
			this.gameTimer = (int)System.currentTimeMillis();
                }
                else        // just repaint
                {
		    this.gameScreen.setPixels(this.titleImage, 0, 0, GAME_SCREEN_WIDTH, GAME_SCREEN_HEIGHT);
                }
                
                // fire pressed: open the main menu
		if ((this.joystick & 16) != 0)
                    setState(11);
	    }
	    else if (this.gameState == 2)
	    {
                // show information about being on stage N
	        this.gameScreen.setPixels(this.stageImages[this.levelNum], 0, 0, GAME_SCREEN_WIDTH, GAME_SCREEN_HEIGHT);

                // elapsed time
		int fr_time = (int)System.currentTimeMillis() - this.gameTimer;
                
                // exit at joystick motion
		if (this.joystick != 0 || fr_time > 2000)
		    setState(3);
	    }
	    else if (this.gameState == 3 || this.gameState == 4)
	    {
		// The full background is drawn only once per race start. The HUD digits, road and
		// mountains are patched over it each frame.
		if (this.redraw == true)
		{
		    this.gameScreen.setPixels(this.bgImage, 0, 0, GAME_SCREEN_WIDTH, GAME_SCREEN_HEIGHT);
		    this.redraw = false;
		}
		
                // update cd-timer while the game is already running
		if (this.gameState == 4 && this.player[0] != 2)
                {
		    // The timer stops while the car is finishing, so the time left at the finish line is
		    // what gets scored.
		    this.cdFrames++;

		    if (this.cdFrames >= this.cdFPS)
                    {
                        // substract 1 from counter
			this.cdFrames = 0;

			this.player[7]--;

			// Running out of time ends the game at once through state 5.
			if (this.player[7] <= 0)
                        {
			    this.player[7] = 0;
			    setState(5);
			}
                    }
                }
                
                // draw counter
		this.cdDigit = this.player[7];
                
		if (this.cdDigit != this.lastCountdown)
                {
                    // draw counter value
		    this.lastCountdown = this.cdDigit;

		    // Two-digit timer at x 42; 40 shows as "40".
		    drawNDigitNumber(this.gameScreen.getImage().getGraphics(), 42, 6, this.cdDigit, 2);
		}

                // score
		if (this.player[5] != this.lastScore)
                {
		    this.lastScore = this.player[5];

		    drawNDigitNumber(this.gameScreen.getImage().getGraphics(), 0, 6, this.player[5], 4);
                }

                // speed
		if (this.player[8] != this.lastSpeed)
                {
                    // draw speed if changed
		    this.lastSpeed = this.player[8];

		    drawNDigitNumber(this.gameScreen.getImage().getGraphics(), 78, 6, this.player[8], 3);
                }

                // racing
		if (this.gameState == 4)
                {
		    // Controls act only while driving. During a crash or the finish, the keys are ignored.
		    if (this.player[0] == 0)
                    {
                        // accelerate
                        if ((this.joystick & (1 << 2)) != 0)
                        {
                            // Up while below speed 256 sets acceleration. At or above 256 it
                            // shifts to high gear instead. Holding the key keeps this going every
                            // frame.
                            if (this.player[4] < 256)
                                this.player[9] = 32;
                            else        // shift
                                this.player[10] = 1;
                        }

                        // decelerate
                        if ((this.joystick & (1 << 3)) != 0)
                        {
                            // The down bit is cleared, so one press gives one step: a gear down if
                            // in high gear, otherwise braking.
                            this.joystick &= ~(1 << 3);

                            if (this.player[10] == 1)
                                this.player[10] = 0;        // low gear
                            else
                                this.player[9] = -32;       // acceleration down
                        }

                        pixn = 0;                     // number of bitmap
                        i = 0;                        // direction for the X-axis

                        if ((this.joystick & (1 << 1)) != 0)
                        {
                            // right
                            pixn = 1;
                            // Steering scales with the forward step, so at step 100 the car moves
                            // 50 units sideways per frame and cannot steer when stopped.
                            i = this.player[11] >> 1;
                        }
                        else if ((this.joystick & (1 << 0)) != 0)
                        {
                            // left
                            pixn = 2;
                            // Negation binds before the shift, so this is (-step) >> 1. For step
                            // 100 it gives -50.
                            i = -this.player[11] >> 1;
                        }

                        // turn speed depends on this.player[11]

                        // draw sprite on the one coordinate
                        if (pixn != this.player[3])
                        {
                            // The frame changes only when the direction changes: 0 straight, 1
                            // right, 2 left.
                            this.carSprite.setFrame(pixn);
                            this.player[3] = pixn;
                        }

                        // change the x-coordinate on the left and right
                        if (i != 0)
                        {
                            this.player[1] += i;

                            // The lateral limit is ±12288 (384 << 5), which is ±48 pixels after >>
                            // 8.
                            if (this.player[1] > 384 << 5)
                                this.player[1] = 384 << 5;

                            if (this.player[1] < -384 << 5)
                                this.player[1] = -384 << 5;
                        }
		    }
                    else if (this.player[0] == 1)
                    {
                        // crash
                        i = 10;                     // gravity constant
                        // Crash arc in 1/16 pixels. From flipy 1008 (row 63) with velocity 80,
                        // each frame takes 10 off the velocity and moves up by it. It peaks at 728
                        // (row 45) when the velocity reaches 0, and comes back down to row 63.
                        this.flipyvel -= i;

                        this.flipy -= this.flipyvel;

                        // Swaps to the flip sprite on the first rising frame. From then on,
                        // drawing uses flipSprite.
                        if (this.flipspr == 0 && this.flipyvel > 0 && (this.flipy >> 4) <= 64)
                        {
                            this.flipSprite.setVisible(true);
                            this.carSprite.setVisible(false);
                            this.flipspr = 1;
                        }

                        if (this.flipspr == 1 && this.flipyvel < 0)
                            this.flipspr = 2;

                        // On the ground the height is clamped, and player[6] (30) counts frames
                        // until driving resumes at -1.
                        if ((this.flipy >> 4) >= 63)
                        {
                            this.flipy = 63 << 4;
                            this.player[6]--;
                        
			    if (this.player[6] < 0)
                            {
				this.flipSprite.setVisible(false);
				this.carSprite.setVisible(true);
                            
				// back to driving
				this.player[0] = 0;
				this.flipspr = 0;
                            }
                        }
                    }
                    else if (this.player[0] == 2)
                    {
			// Finishing lasts until the braking set at the finish line brings the speed to 0.
			if (this.player[4] == 0)
                        {
			    setState(6);
                        }
                    }
                }
                else
                {
                    // non-racing
                    this.joystick = 0;
                }

		// Looks 37 rows of theTrack ahead of the position and takes the piece pair. Entering pair
		// 1 counts one track segment.
		i = this.theTrack[(this.player[2] >> 8) + 37] >> 1;

		if (i == 1 && this.lastTrack != i)
		    this.trackSeg++;
		
		// Road edges for the off-road test. 9216 is 36 pixels in position units, so the default is
		// full width.
		int l1 = -9216;
                int l2 = 9216;
                
                // calculate the road edges
                if (i < 2)
                    ;
                else if (i >= 2 && i <= 7)
                {
                    // Pairs 2..7 become 1..6 and pull the right edge in. Pair 4 becomes 3, and
                    // (27648 - 15360) / 6 gives 2048.
                    i--;
                    l1 = -9216;
                    l2 = (9216 * (6-i) + -256*20 * i)/6;
                }
                else
                {
                    // Pairs 8 and up pull the left edge in. Pair 9 becomes 2, and (-36864 + 10240)
                    // / 6 gives -4437, because integer division truncates toward zero.
                    i -= 7;
                    l1 = (-9216 * (6-i) + 256*20*i)/6;
                    l2 = 9216;
                }
		
		// Stored after adjustment. Pair 1 is not adjusted, so repeated frames on pair 1 match and
		// trackSeg rises only on entry.
		this.lastTrack = i;

		// The gear icon at x 62 is redrawn only when the gear changes.
		if (this.player[10] != this.lastGear)
                {
		    this.lastGear = this.player[10];

		    // draw gear
		    this.gameScreen.getImage().getGraphics().drawImage(this.gearImages[this.player[10]], 62, 0, Graphics.TOP|Graphics.LEFT);
		}

                // accelerate if there is no acceleration breaks
                if (this.player[9] > 0)
                {
                    // both gears, if we didn't get out from the track
                    if (this.player[10] == 0)     // low
                    {
                        // Top speed is 768 in low gear and 1024 in high gear, or 512 off the road.
                        // High gear accelerates by 16 below speed 640.
                        this.player[9] = 32;
                        i = 24*32;
                    }
		    else
                    {
                        if (this.player[4] < 80 << 3)
                            this.player[9] = 16;
                        else
                            this.player[9] = 32;
                        
                        i = 32 << 5;
                    }

                    // reduce speed eventually if we crossed the track
		    if (this.player[1] < l1 || this.player[1] > l2)
                        i = 16 << 5;

                    // apply that
		    i = this.player[4] - i;
		    
		    // Below the cap, acceleration is added. Up to 32 over, speed snaps to the cap. Further
		    // over, speed drops 32 per frame. In low gear, 760 goes to 792, then back to 768.
		    if (i < 0)
		    {
			this.player[4] += this.player[9];
		    }
		    else if (i < 32)
                    {
			this.player[4] -= i;
                    }
		    else
			this.player[4] -= 32;
                }
                else
                    this.player[4] += this.player[9];
                
                // Braking and finishing add negative acceleration with no cap. This clamp keeps
                // speed at zero or above.
                if (this.player[4] < 0)
                    this.player[4] = 0;

                // calculate current player position
		this.player[8] = ((this.player[4] * 5) << 5) >> 10;       // speed kmph
		// Forward step per frame is speed * 355 / 256. Speed 1024 gives 1420.
		this.player[11] = ((this.player[4] * 355) >> 8);       // step on the z-axis

		this.player[2] += this.player[11];

                // finish reached
		if (this.player[0] != 2 && this.trackSeg == 2)
                {
		    // Crossing the second class-1 segment starts finishing. -60 per frame stops speed 1024
		    // in about 18 frames, and then state 6 follows.
		    this.player[0] = 2;
		    this.player[9] = -60;
                }

                /* create obsticle
                 */
                // for better performance
		i = this.availObsticle;
		
		int p[] = this.obsticles;

		// Spawns rows 26.75 rows (54784 / 2048) ahead. New obstacles start at depth 214, beyond
		// the horizon depth of 195.
		int mp = (this.player[2] + 54784) >> 11;

		if (mp != this.mapPos)
                {
		    this.mapPos = mp;

		    if (this.theMap[4*this.mapPos + 0] != 0)
                    {
			p[i+0] = -1;
			p[i+1] = (this.theMap[4*this.mapPos + 0] - 8) * 240;
			p[i+2] = 54784;
			// Frame base (type - 1) * 8; the shift by 3 is the same multiply.
			p[i+3] = (this.theMap[4*this.mapPos + 1] - 1) << 3;
                    
			this.obsSprite[i >> 2].setVisible(true);
		    
			i -= 4;
                
			if (i < 0)
			    i = 7 * 4;
                }

		    if (this.theMap[4*this.mapPos + 2] != 0)
                    {
			p[i+0] = -1;
			p[i+1] = (this.theMap[4*this.mapPos + 2] - 8) * 240;
			p[i+2] = 54784;
			p[i+3] = (this.theMap[4*this.mapPos + 3] - 1) << 3;
                    
			this.obsSprite[i >> 2].setVisible(true);
		    
			i -= 4;
                
			if (i < 0)
			    i = 7 * 4;
                    }
                }
                
		// The next free slot is saved. Starting one slot past it visits the oldest obstacle first
		// and then all eight slots in order.
		this.availObsticle = i;

                i += 4;

                // update path
		for (int n = 0; n < 8; n++)
                {
                    // next obsticle
		    if (i > 7 * 4)
			i = 0;
                        
                    // only if it is visible
		    if ((p[i+2] >> 8) != 0)
                    {
                        // see: i
			pixn = p[i+2] >> 8;
			
			// Obstacles move toward the player by the same step the player advances. Below depth
			// 37 they are hidden and the slot freed.
			p[i+2] -= this.player[11];

			mp = p[i+2] >> 8;
			
			if (mp < 37)
                        {
			    this.obsSprite[i >> 2].setVisible(false);
			    p[i+2] = 0;        // out of frame
                        }

                        // screen coordinates
                        l1 = (p[i+1] / mp) + (80 - 40);

			// The hit test runs only on the frame an obstacle crosses from depth 39 or more to
			// below 39. It also needs the obstacle's span x..x+15 to overlap the car's x+33..x+60,
			// where screen x = offset / depth + 40.
			if ((pixn >= 39 && mp < 39) &&
			    (l1 < (this.player[1] >> 8) + 60 && (this.player[1] >> 8) + 33 < l1 + 15))
                        {
			    // Type 1 (frame base 0) is a flag worth 30 points and is removed. Any other type
			    // starts a crash with braking -96, 30 ground frames and a fresh arc.
			    if (p[i+3] == 0)       // flag
			    {
				this.obsSprite[i >> 2].setVisible(false);
				this.player[5] += 30;
				p[i+2] = 0;
			    }
                            else
                            {
				this.player[0] = 1;      // crash
				this.player[9] = -6 << 4;
				this.player[6] = 30;
				this.flipy = 63 << 4;
				this.flipyvel = 10 << 3;
				this.flipspr = 0;                                
			    }
                        }

                        // draw sprite at given location
			this.obsSprite[i >> 2].setPosition(l1, this.z_to_y[mp]);
                        
                        // The frame is the scale for the current depth plus the type base.
                        // setFrame is called only when it changes.
                        pixn = this.z_to_scale[mp] + p[i+3];
                        
			if (pixn != this.obsticles[i+0])
                        {
			    p[i+0] = pixn;
			    this.obsSprite[i >> 2].setFrame(pixn);
                        }
                    }
                    
                    i += 4;
                }

                // draw the road (37 lines up to the horizon)
		int[] lt = this.linetab;
		int[] zd = this.zdiffs;

		byte[] tr = this.theTrack;

		pixn = (this.player[2] >> 8) + zvals[0];
		
		int rb_idx = 0;
		
		for (i = 0; i < 37; i++)
                {
		    if (tr[pixn] != lt[i])
                    {
			lt[i] = tr[pixn];

			// Copies the 12-byte row i of the new piece into row i of the road buffer, one bit per
			// pixel for 96 pixels.
			System.arraycopy(this.roadpixels[lt[i]], rb_idx, this.roadbmp, rb_idx, 12);
                    }

		    pixn -= zd[i];
		    
		    rb_idx += 12;
		}

		// The 37 road lines fill rows 43..79 at the bottom of the screen.
		this.gameScreen.setPixels(this.roadbmp, 0, 43, GAME_SCREEN_WIDTH, 37);
                
		// Car x is (position >> 8) + 34, so the ±48 pixel range spans x -14..82 on row 63.
		if (this.player[0] != 1)
		    this.carSprite.setPosition((this.player[1] >> 8) + 34, 63);
                else
                {
                    // repaint mountains where the car is crashing
		    this.gameScreen.setPixels(this.mntsImage, 0, 13, GAME_SCREEN_WIDTH, 31);

                    // While crashing, the mountains are repainted under the rising sprite, and the
                    // sprite follows flipy >> 4.
                    if (this.flipspr == 0)
                        this.carSprite.setPosition((this.player[1] >> 8) + 34, (this.flipy >> 4));
                    else
                    {
                        this.flipSprite.setFrame(this.flipspr - 1);
                        this.flipSprite.setPosition((this.player[1] >> 8) + 34, (this.flipy >> 4) - 15);
		    }
                }
                
		// Every second of wall time advances the count. The third tick enters racing with
		// countDown at 3.
		if (this.gameState == 3)        // beginning
                {
                    // draw timer numbers
		    if ((int)System.currentTimeMillis() - this.gameTimer > 1000)
                    {
		        this.gameTimer = (int)System.currentTimeMillis();
		        this.countDown++;

		        if (this.countDown == 3)
                        {
                            // start game :)
			    setState(4);
                        }
                    }
		    
                    // repaint mountains (timer only)
		    this.gameScreen.setPixels(this.mntsImage, 0, 13, GAME_SCREEN_WIDTH, 31);

		    // The counter sprite is redrawn each frame over freshly painted mountains.
		    if (this.countDown < 3)
                    {
		        this.countSprite.setFrame(this.countDown);
		        this.countSprite.setVisible(true);
		        this.countSprite.setPosition(35+1, 16);
                    }
                    else
		        this.countSprite.setVisible(false);
                }
                else
                {
		    // GO shows for 700 ms after the count reaches 3. Then countDown goes to 4 and the
		    // mountains are no longer repainted.
		    if (this.countDown == 3)
                    {
                        // repaint mountains behind the GO! sprite
		        this.gameScreen.setPixels(this.mntsImage, 0, 13, GAME_SCREEN_WIDTH, 31);

                        // show GO! for 700 ms
			if ((int)System.currentTimeMillis() - this.gameTimer > 700)
                        {
			    this.goSprite.setVisible(false);
			    this.countDown++;
                        }
                        else
                        {
			    this.goSprite.setVisible(true);
			    this.goSprite.setPosition(11+1, 16);
			}
		    }
		}

                // turn on FINISH if final lap
		if (this.player[0] == 2)
                {
		    // Shows the FINISH text for the whole stop after the finish line.
		    this.textSprite.setFrame(1);
		    this.textSprite.setVisible(true);
		    this.textSprite.setPosition(15 + 5, 0 + 22);
                }
	    }
	    else if (this.gameState == 5)       // game over
            {
                // write "GAME OVER" message
                
		this.textSprite.setFrame(2);
		// Shows the GAME OVER text for 2 seconds, then goes to name entry or back to the title.
		this.textSprite.setVisible(true);
		this.textSprite.setPosition(15 + 5, 0 + 22);
		
                // after 2 seconds
		if ((int)System.currentTimeMillis() - this.gameTimer > 2000)
                {
		    this.textSprite.setVisible(false);

                    // check for high score
		    boolean check = checkHiScore(this.player[5]);
		    
		    // State 8 opens the name box. Its OK command reaches validateAction, which adds the
		    // score.
		    if (check)
			setState(8);
		    else
			setState(1);
                }
            }
	    else if (this.gameState == 6)       // come to the finish
            {
                // write "FINISH" message
		this.textSprite.setFrame(1);
		this.textSprite.setVisible(true);
		this.textSprite.setPosition(15 + 5, 0 + 22);

                // after 3 seconds
		if ((int)System.currentTimeMillis() - this.gameTimer > 3000)
                {
		    // After 3 seconds the time bonus is added before the stage is chosen.
		    this.textSprite.setVisible(false);

                    // calculate final points
		    this.player[5] += 20 * this.player[7];       // time 1 sec = 20pkt
                    
		    // The time bonus is 20 points per remaining timer unit, so 12 left adds 240. Five
		    // stages lead to the winner screen in state 7.
		    this.levelNum++;

                    if (this.levelNum < 5)        // stages
		        setState(2);
                    else
		        setState(7);
                }
            }
	    else if (this.gameState == 7)       // we are the winner!
            {
                // draw the winner screen
		this.gameScreen.setPixels(this.winnerImage, 0, 0, GAME_SCREEN_WIDTH, GAME_SCREEN_HEIGHT);
                        
                // after 5 seconds
		if ((int)System.currentTimeMillis() - this.gameTimer > 5000)
                {
                    // check for high score
		    boolean check = checkHiScore(this.player[5]);
		    
		    // The final score, across all stages, is checked once after the 5-second winner
		    // screen.
		    if (check)
			setState(8);
		    else
			setState(1);
                }
            }
	    else if (this.gameState == 8)       // get name state
            {
            }
	    else if (this.gameState == 9)       // write high scores and go to title
            {
		// Saved once, then straight to the title, so the write happens on a single pass.
		WriteSettings();
		setState(1);
            }
	    else if (this.gameState == 10)
            {
            }
	    else if (this.gameState == 11)
            {
            }
	}
	
        // main loop
	public void run() {
	    
	    // Runs without a frame delay. Each pass yields, skips while another screen owns the
	    // display (states 8, 10, 11), then updates and paints.
	    for (;;)
	    {
		try {
		    Thread.yield();
		} catch (Exception e) {}
		
		// skip while another screen is shown
		if (this.gameState == 8 || this.gameState == 10 || this.gameState == 11)
		    continue;
		
		// update game screen and display
		Update();

		try {
		    // Sprites are drawn onto gameScreen after Update's background work and before the copy
		    // to the display.
		    this.gfxManager.paint(this.gameScreen, 0, 0);
		    this.gameScreen.blitToScreen(0, 0);
		} catch (java.lang.Exception e) {
		    System.out.println("Exception: " + e);
		}
	    }
	}

        // repaint the screen
	public void paint(Graphics g)
	{
	    // Handles system repaint requests with the same draw-and-blit as the loop, once
	    // construction has finished.
	    if (this.readyToPaint)
	    {
		try
		{
		    this.gfxManager.paint(this.gameScreen, 0, 0);
		    this.gameScreen.blitToScreen(0, 0);
		}
		catch (java.lang.Exception e)
		{
		    System.out.println("Exception: " + e);
		}
	    }
	}
        
        // KEYBOARD CTRL
        public void keyRepeated(int key)
        {
        }
    
        public void keyReleased(int key)
        {
            // Any release clears every bit, even while another key is still held.
            this.joystick = 0;
        }
    
        public void keyPressed(int key)
        {
            // Replaces the bits rather than adding to them, so only the last pressed key counts.
            this.joystick = this.keyMap[key & 255];
        }
    }


    /* 
     * Text Display Class 
     */

    static class TextDisplay extends Form implements CommandListener {
	
	/**
	 * INVALID is also the id sent to validateAction, which returns to the title.
	 */
	public static final int VALID = 0;
	public static final int INVALID = 1;
	
	private Display display;
	private Displayable nextDisp;
	private Command exitCommand;
	private int index;
	private int command;
	private int Id;
	
	private final ColldemoSl45 app;
	
	public TextDisplay(final ColldemoSl45 appIn,
			   final Display displayIn,
			   final Displayable nextDispIn,
			   String text)
	{
	    // A Form titled "Help" whose one Done command returns through validateAction.
	    super("Help");
	    
	    // Set the midlet
	    app = appIn;
	    
	    // Construct exit command
	    this.exitCommand = new Command("Done", Command.OK, 1);
	    
	    this.display = displayIn;
	    this.nextDisp = nextDispIn;
	    
	    addCommand(exitCommand);
	    
	    // append adds the help text as a string item. Its returned index is replaced on the next
	    // line.
	    this.index = append(text);
	    
	    this.index = -1;
	    // INVALID equals TextEntry.INVALID, which validateAction treats as going back to the title.
	    this.Id = INVALID;
	}
	
	/* Method to set the msg in the text box later on */
	public void setText(String newItem)
	{
	}
	
	public void showMe()
	{
	    setCommandListener(this);
	    this.display.setCurrent(this);
	}
	
	/**
	 * Called if any command is activated
	 */
	public void commandAction(Command command, Displayable disp)
	{
	    int action;
	    
	    // Id is always INVALID here, so the title state is set. The VALID result then shows the
	    // game canvas.
	    if (this.Id != -1)
		action = app.game.validateAction(command.getCommandType(), Id, null);
	    else
		action = VALID;
	    
	    if (action == VALID)
		this.display.setCurrent(this.nextDisp);
	}
    }           
    
    /* 
     * Main Menu Class 
     */

    static class MainMenu extends List implements CommandListener {
	
	/**
	 * VALID and INVALID match TextEntry's values, so validateAction's results compare correctly
	 * here too.
	 */
	public static final int VALID = 0;
	public static final int INVALID = 1;
        public static final int VALIDNOSET = 2;
	
	private Display display;
	private Displayable nextDisp;
	private int index;
	private int command;
	private int Id;
	
	private final ColldemoSl45 app;
	
	public MainMenu(final ColldemoSl45 appIn,
			final Display displayIn,
			final Displayable nextDispIn)
	{
	    // In an IMPLICIT list, choosing an item fires commandAction right away with the list's
	    // select command.
	    super("Main Menu", IMPLICIT);
	    
	    // Set the midlet
	    app = appIn;
	    
	    this.display = displayIn;
	    this.nextDisp = nextDispIn;
	    
	    // Construct menu options
	    this.append("Start Game", null);
	    this.append("Exit Game", null);
	    this.append("Back", null);
	    this.append("Help", null);
	    
	    this.index = -1;
	    // VALIDNOSET is the id validateAction uses to read getSelectedIndex as a menu choice.
	    this.Id = VALIDNOSET;
	}
	
	public void showMe()
	{
	    setCommandListener(this);
	    this.display.setCurrent(this);
	}
	
	/**
	 * Called if any command is activated
	 */
	public void commandAction(Command command, Displayable disp)
	{
	    int action;
	    
	    if (this.Id != -1)
		action = app.game.validateAction(this.getSelectedIndex(), Id, null);
	    else
		action = VALID;
	    
	    // Help returns VALIDNOSET and so leaves the help form showing. Unmatched choices return
	    // INVALID and keep the menu.
	    if (action == VALID)
		this.display.setCurrent(this.nextDisp);
	}
    }           

    /* 
     * Text Entry Class 
     */

    static class TextEntry extends TextBox implements CommandListener
    {
	
	public static final int VALID = 0;
	public static final int INVALID = 1;
	
	private Display display;
	private Displayable nextDisp;
	private Command okCommand;

	private int Id;
	private Game game;
	
	private final ColldemoSl45 app;
	
	public TextEntry(final ColldemoSl45 appIn,
			 final Display displayIn,
			 final Displayable nextDispIn,
			 final Game        gameIn)
	{
	    // Names are limited to 8 characters, well inside the 16 bytes stored per entry.
	    super("test", "", 8, TextField.ANY);
	    
	    // Set the midlet
	    app = appIn;
	    
	    // Construct OK command 
	    this.okCommand = new Command("OK", Command.OK, 1);

            // Set default "Id"
	    this.Id = VALID;
	    
	    // nextDisp is the same Game object, so a VALID result shows the canvas.
	    this.game = gameIn;
	    this.display = displayIn;
	    this.nextDisp = nextDispIn;
	    
	    // Add command
	    addCommand(okCommand);
	    
	    // Set constraints
	    setConstraints(TextField.ANY);
	    
	    setTitle("Hi-score");
	}
	
	public void showMe()
	{
	    setCommandListener(this);
	    this.display.setCurrent(this);
	}
	
	/**
	 * Called if any command is activated
	 */
	public void commandAction(Command command, Displayable disp)
	{
	    int action;
	    
	    // The typed text is read before the call so validateAction can store it as the name.
	    String param = getString();
	    
	    // Id stays VALID, so validateAction adds the score and moves to the save state. A result
	    // other than VALID clears the box and keeps it shown.
	    if (this.Id != -1)
		action = game.validateAction(command.getCommandType(), this.Id, param);
	    else
		action = VALID;
	    
	    // OK
	    if (action == VALID)
		this.display.setCurrent(this.nextDisp);
	    else
		setString("");
	}
    }
}
