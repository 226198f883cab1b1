package ZenbeTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Abstract base MIDlet: canvas and game-thread lifecycle, scene state machine,
 * RMS save/load, image slots, bitmap-font text, integer trig tables, and the
 * wipe, banner and LED scoreboard animations.
 */
public abstract class DartMidlet extends MIDlet implements Runnable {
    // More Games menu (read from JAD in run())
    String moreGamesTitle = null;
    String moreGamesUrl = null;

    // --- Image resources ---

    /** Small font spritesheet */
    protected static Image fontImage;

    /** Large font spritesheet */
    protected static Image fontHighImage;

    /** Spare images (not used here) */
    protected static Image spareImageA;
    protected static Image spareImageB;

    // --- Sound engine reference ---
    SoundPlayer engine;

    // --- Scene state ---

    /** Active scene */
    protected static int currentState = -1;

    /** Pending scene to apply (-1 = none) */
    protected static int pendingState = -1;

    // --- Physical screen dimensions ---
    protected static int screenWidth, screenHeight;

    // --- Timing ---
    protected static int blinkPeriod = 300;
    /**
     * resetState, called from the constructor, overwrites this with 100.
     */
    protected static int frameInterval = 20;
    /**
     * -1 is always in the past, so the first check fires at once.
     */
    protected static long nextFrameTime = -1L;
    protected static long nextBlinkTime = -1L;

    // --- State flags ---
    protected static boolean paused = true;
    protected static boolean inputLocked = true;
    /**
     * Starts true; run() clears it after loading, so keys are ignored until then.
     */
    protected static boolean keyBusy = true;
    protected static boolean running = true;
    protected static boolean blinkOn = true;

    /** Font set on the offscreen graphics before each paint */
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Synchronization: pause notification */
    protected static Object pauseLock = null;

    /** Shared Random instance */
    protected static Random random = null;

    /**
     * Non-null only while paint runs.
     */
    protected static Graphics graphics = null;

    /**
     * Repaint suspension toggle. When true, flush() skips repaint and
     * serviceRepaints.
     */
    public static boolean repaintSuspended = false;

    private Image offscreenImage;
    private Graphics offscreenGraphics;
    protected Graphics paintGraphics;
    protected static MainCanvas canvas = null;
    protected static Thread gameThread = null;
    protected static boolean started = true;
    /**
     * Created by the canvas's instance initializer.
     */
    protected static Object repaintLock = null;

    /** Image slots */
    protected static Image[] images = new Image[36];

    // Cosine table scaled by 128, for 0..90 degrees
    protected static final int[] cosTable = {
        128, 127, 127, 127, 127, 127, 127, 127, 126, 126,
        126, 125, 125, 124, 124, 123, 123, 122, 121, 121,
        120, 119, 118, 117, 116, 116, 115, 114, 113, 111,
        110, 109, 108, 107, 106, 104, 103, 102, 100,  99,
         98,  96,  95,  93,  92,  90,  88,  87,  85,  83,
         82,  80,  78,  77,  75,  73,  71,  69,  67,  65,
         63,  62,  60,  58,  56,  54,  52,  50,  47,  45,
         43,  41,  39,  37,  35,  33,  30,  28,  26,  24,
         22,  20,  17,  15,  13,  11,   8,   6,   4,   2,   0
    };
    // Sine table scaled by 128, for 0..90 degrees
    protected static final int[] sinTable = {
         0,   2,   4,   6,   8,  11,  13,  15,  17,  20,
        22,  24,  26,  28,  30,  33,  35,  37,  39,  41,
        43,  45,  47,  50,  52,  54,  56,  58,  60,  62,
        63,  65,  67,  69,  71,  73,  75,  77,  78,  80,
        82,  83,  85,  87,  88,  90,  92,  93,  95,  96,
        98,  99, 100, 102, 103, 104, 106, 107, 108, 109,
       110, 111, 113, 114, 115, 116, 116, 117, 118,
       119, 120, 121, 121, 122, 123, 123, 124, 124, 125,
       125, 126, 126, 126, 127, 127, 127, 127, 127, 127,
       127, 128
    };
    // Tangent table scaled by 128, for 0..89 degrees
    protected static final int[] tanTable = {
         0,    2,    4,    6,    8,   11,   13,   15,   17,   20,
        22,   24,   27,   29,   31,   34,   36,   39,   41,   44,
        46,   49,   51,   54,   56,   59,   62,   65,   68,   70,
        73,   76,   79,   83,   86,   89,   92,   96,  100,  103,
       107,  111,  115,  119,  123,  127,  132,  137,  142,  147,
       152,  158,  163,  169,  176,  182,  189,  197,  204,  213,
       221,  230,  240,  251,  262,  274,  287,  301,  316,  333,
       351,  371,  393,  418,  446,  477,  513,  554,  602,  658,
       725,  808,  910, 1042, 1217, 1463, 1830, 2442, 3665, 7333
    };

    // =========================================================================
    //   Wipe animation drawn over font glyphs
    // =========================================================================

    /** Number of frames in wipe animation */
    public static int wipeFrameCount;

    /** Wipe strip image (used when singleWipeImage is set) */
    public static Image wipeImage;

    /** Individual wipe frame images (used otherwise) */
    public static Image[] wipeImages;

    /** Pixel width of one frame */
    public static int wipeFrameWidth;

    /** Pixel height of one frame */
    public static int wipeFrameHeight;

    /** Milliseconds per frame */
    public static int wipeFrameDuration;

    /** Current frame index (0 to wipeFrameCount-1) */
    public static int wipeFrame;

    /** Timing: next frame advance time */
    public static long wipeNextTime;

    /** wipeIn runs over all font text, wipeOut only over font_high text */
    public static boolean wipeIn;
    public static boolean wipeOut;

    /** True to load one strip image instead of separate frame files */
    public static boolean singleWipeImage;

    // =========================================================================
    //   Character banner
    // =========================================================================

    /** 0 = waiting, 1 = sliding in, 2 = holding, 3 = sliding out */
    public static int bannerState;

    public Image bannerFadeImage;
    public Image bannerBackImage;

    /** Delay before a new slide-in starts */
    public static int bannerRestDelay;

    /** Current sliding X position */
    public static int bannerX;

    /** Vertical position */
    public static int bannerY;

    /** X position where a slide-in starts */
    public static int bannerHomeX;

    /** X position of the visible banner window */
    public static int bannerSlideX;

    /** Milliseconds between movement steps */
    public static int bannerStepDelay;

    /** Pixels to move per movement step */
    public static int bannerStep;

    /** Visible region: sprite width/height */
    public static int bannerWidth;
    public static int bannerHeight;

    /** Current character frame (cycles 0-7 through the players sheet) */
    public static int bannerFrame;

    /** Hold time in ms */
    public static int bannerPause;

    /** Time of the next banner step */
    public static long bannerNextTime;

    public static int spareIndex = -1;
    public static int spareCount;
    public static int spareTarget = -1;
    public static boolean spareFlag = false;
    public static boolean spareActive;

    Widget widget;

    // =========================================================================
    //   LED scoreboard
    // =========================================================================

    public Image ledBoardImage;
    public Image ledDartImage;
    public Image ledArcImage;

    /** Board position */
    public int ledX;
    public int ledY;

    /** Number of darts */
    public int dartCount;

    /** Per-dart start X positions */
    public int[] dartStartX;

    /** Per-dart target X positions (where each dart lands) */
    public int[] dartTargetX;

    /** Per-dart current X positions */
    public int[] dartX;

    /** Per-dart Y positions (relative to the board) */
    public int[] dartY;

    /** Dart slide speed in pixels per move step */
    public int dartSpeed;

    /** Delay between dart movement steps in ms */
    public int dartTickDelay;

    /** Time of the next dart step */
    public long nextDartTime;

    /** X center of the arc image (relative to the board) */
    public int ledCenterX;

    /** Arc Y position (relative to the board) */
    public int ledArcY;

    /** Delay between arc phase transitions in ms */
    public int ledPhaseDelay;

    /** Time of the next arc phase */
    public long nextPhaseTime;

    /** Number of arc phases and the current one */
    public int phaseCount;
    public int phaseIndex;

    /** Widths of each arc phase */
    public int[] arcWidths;

    /** X offsets for cropping the arc bitmap */
    public int[] arcOffsets;

    /** True when all darts have arrived and the arc is displaying */
    public boolean ledDone;

    /** Reports key code -8 as -6 */
    protected static final int mapKeyCode(int keyCode) {
        if (keyCode == -8) {
            return -6;
        }
        return keyCode;
    }

    /**
     * Creates the canvas, reads the screen size and resets the game state.
     */
    public DartMidlet() {
        // Created before the canvas because showNotify synchronizes on it.
        pauseLock = new Object();
        // Create the canvas that paints the offscreen buffer
        canvas = new MainCanvas();
        // The size is read after switching to full-screen mode. showNotify reads it again, since
        // it may change once shown.
        canvas.setFullScreenMode(true);
        // Query physical dimensions from the Canvas
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // Initialize game state: reset all flags and timers
        this.resetState();
    }

    /** Full-screen canvas that shows the offscreen buffer and forwards keys */
    class MainCanvas extends Canvas {
        private final DartMidlet outer;
        {
            outer = DartMidlet.this;
            // flush() synchronizes on repaintLock, so it must exist before the first flush.
            repaintLock = new Object();

            // Seed RNG from current time so each session is unique
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
        public final void hideNotify(){
            // The run loop sees this flag and waits on pauseLock until showNotify.
            paused = true;
            outer.onHide();
            super.hideNotify();
        }
        public final void showNotify(){
            // Capture physical screen dimensions from this device's Canvas
            screenWidth = getWidth();
            screenHeight = getHeight();
            // Create the full-screen offscreen image buffer and attach a Graphics context
            outer.setOffscreenImage(Image.createImage(screenWidth, screenHeight));
            // A new buffer is made on every show, sized to the canvas at that moment.
            outer.setOffscreenGraphics(outer.getOffscreenImage().getGraphics());
            // Start the game thread if not yet running; otherwise just unpause
            if(DartMidlet.gameThread == null){
                outer.startGameThread();
            }else{
                // Cleared before notifyAll, so the woken thread sees paused as false and does not
                // wait again.
                paused = false;
                try {
                    synchronized(pauseLock){
                        pauseLock.notifyAll();
                    }
                }
                catch (Exception _ex) { }
            }
        }
        public final void keyPressed(int key){
		    // keyBusy starts true and run() clears it only after loading, so keys are ignored
		    // until then. While onKey runs, it also drops keys that arrive meanwhile.
		    if(keyBusy) return;
            // Keys are ignored while input is locked
            if(inputLocked) return;
            keyBusy = true;
            // Acquire key input lock
            synchronized(this){
                try{
                    outer.onKey(true, mapKeyCode(key));
                } catch(Exception e){
                }
            }
            // Release key lock
            keyBusy = false;
        }
        public final void keyReleased(int key){
            if (keyBusy) return;
            // Keys are ignored while input is locked
            if (inputLocked) return;
            keyBusy = true;
            // Acquire key input lock
            synchronized (this) {
                outer.onKey(false, mapKeyCode(key));
            }
            // Release key lock
            keyBusy = false;
        }
        public final void keyRepeated(int key) {}
        protected final void flush(){
            // Skip repainting while suspended
            if(DartMidlet.repaintSuspended) return;
            // serviceRepaints blocks until the pending paint has run, so the frame is drawn before
            // the game thread continues.
            repaint();
            synchronized(DartMidlet.repaintLock){
                serviceRepaints();
            }
        }
        public final void paint(Graphics g){

            // Guard against repaint before showNotify created the buffer
            if(outer.getOffscreenGraphics() != null){
                // The static graphics field is set only while drawGame runs and is null otherwise,
                // so the draw helpers must be called from drawGame.
                DartMidlet.graphics = outer.getOffscreenGraphics();
                DartMidlet.graphics.setFont(DartMidlet.font);
                outer.drawGame();
                g.drawImage(outer.getOffscreenImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
                DartMidlet.graphics = null;
            }
        }
    }

    // =========================================================================
    //   MIDlet lifecycle
    // =========================================================================

    public final void startApp(){
        Display.getDisplay(this).setCurrent(canvas);
        // Does not notify pauseLock; a waiting game thread is woken by showNotify.
        paused = false;
    }

    public final void pauseApp(){
        paused = true;
    }

    public final void destroyApp(boolean unconditional){
        cleanup();
    }

    protected final void cleanup() {
        try {
        	// running doubles as a done flag. destroyApp and the end of run() both call this, and
        	// only the first call acts.
        	if (!running)
        		{
        			return;
        		}
            paused = true;
            inputLocked = true;
            engine.stop(-1);
            running = false;
        	if (images != null)
        	{
                for (int i=0; i< images.length; i++) {
                    images[i] = null;
                }
        	}
            repaintLock = null;
            pauseLock = null;
            random = null;
            graphics = null;
            // Setting gameThread to null ends the run loop, whose condition compares it with the
            // current thread.
            gameThread = null;
            canvas = null;
            notifyDestroyed();
        } catch (Exception _ex) {
            // Any failure above still marks the MIDlet stopped and reports it destroyed.
            running = false;
            notifyDestroyed();
        }
    }

    // =========================================================================
    //   Screen refresh — flush offscreen graphics buffer to display
    // =========================================================================

    protected static final void flushScreen() {
        canvas.flush();
    }

    // =========================================================================
    //   Internal helpers — game state lifecycle
    // =========================================================================

    /** Initialize game state: reset all flags and timers. Called from the constructor. */
    protected static final void resetState() {
        currentState = 0;
        pendingState = -1;
        blinkPeriod = 300;
        // Replaces the field's initial 20, so frames are 100 ms apart until a subclass changes it.
        frameInterval = 100;
        nextFrameTime = -1L;
        nextBlinkTime = -1L;
        inputLocked = true;
        blinkOn = true;
        keyBusy = true;
    }

    /** Start the game thread. Called from showNotify() when no thread exists. */
    protected final void startGameThread() {
        gameThread = new Thread(this);
        running = true;
        paused = false;
        gameThread.start();
    }

    // =========================================================================
    //   Main thread — asset loading, then the tick loop
    // =========================================================================

    public final void run() {
        // Read "More Games" menu config from JAD
        try { moreGamesTitle = getAppProperty("MoreGames-Title"); } catch (Exception _ex) { moreGamesTitle = null; }
        try { moreGamesUrl = getAppProperty("MoreGames-URL"); } catch (Exception _ex) { moreGamesUrl = null; }
        try {
            // The loop runs only while gameThread still refers to this thread; cleanup() ends it
            // by setting gameThread to null.
            Thread t = Thread.currentThread();
            // Show the first frame
            flushScreen();
            // Load the small font image, then the large font
            try {
                fontImage = Image.createImage("/font2.png");
                fontHighImage = Image.createImage("/font2_high.png");
            } catch (Exception _ex) {
                // Font image load failed — continue anyway
            }
            // Load the shared image slots
            loadImageSlot(1, "font");
            // Slots 1 and 16 are the strips drawFontString reads. Slot 20 is the menu bar used by
            // drawSoftKeys and drawLedBoard, and slot 11 is the players sheet used by the banner.
            loadImageSlot(16, "font_high");
            loadImageSlot(20, "menu_bar");
            loadImageSlot(0, "z");
            loadImageSlot(11, "players");
            loadImageSlot(17, "pl_select");
            loadImageSlot(18, "name_select");
            loadImageSlot(19, "stats_select");
            loadImageSlot(5, "menu_back");
            loadImageSlot(14, "menu_item");
            loadImageSlot(15, "menu_select");
            loadImageSlot(10, "menu_top");
            loadImageSlot(7, "dart1");
            loadImageSlot(8, "dart2");
            loadImageSlot(23, "frame");
            loadImageSlot(24, "hole");
            loadImageSlot(25, "pin");
            loadImageSlot(26, "score_top");
            loadImageSlot(27, "score_bar");
            loadImageSlot(29, "crosshair");
            // Flush screen again
            flushScreen();
            // Intro delay (1.5 seconds)
            sleep(1500L);
            // Load wipe transition spritesheet and banner popup images
            loadWipeImages();
            loadBannerImages();
            // Initialize LED scoreboard dart and arc state
            initLedBoard();
            // Replace slot 0 with s.png
            loadImageSlot(0, "s");
            // Enter state 1
            currentState = 1;
            // The scene is set directly, without setState, and input stays locked.
            flushScreen();
            updateScreen();
            // Intro delay (1.5 seconds) — ready for user
            sleep(1500L);
            // Clear key lock after initialization
            keyBusy = false;
            // =========================================================
            //  Main game loop
            // =========================================================
            while (running && t == gameThread) {
                // Waits until showNotify unpauses and calls notifyAll. A wake-up while still
                // paused just waits again on the next pass.
                if (paused) {
                    synchronized (pauseLock) {
                        pauseLock.wait();
                    }
                } else
                    // Apply pending state transition
                    try {
                        // setPendingState has already locked input, so no new key or tick reaches
                        // the old scene between the request and this switch.
                        if (pendingState != -1) {
                            flushScreen();
                            // setState runs before currentState changes, so it can still read the
                            // old scene.
                            setState(pendingState);
                            currentState = pendingState;
                            pendingState = -1;
                            // Only this transition unlocks input; saveRecord and loadRecord only
                            // restore the earlier value. Until the first setPendingState, tick
                            // never runs and this loop does not flush.
                            inputLocked = false; // Unlock input for new state
                        }
                        // Blink toggle
                        if (nextBlinkTime < System.currentTimeMillis()) {
                            // Toggles every blinkPeriod ms even while input is locked. The initial
                            // -1 makes the first pass toggle at once.
                            nextBlinkTime = System.currentTimeMillis() + blinkPeriod;
                            blinkOn = !blinkOn;
                        }

                        // Game logic tick (only if input not locked)
                        if (!inputLocked) {
                            // If next frame is due: advance animation
                            if (nextFrameTime < System.currentTimeMillis()) {
                                // The next frame is scheduled from now rather than from the
                                // previous due time, so a late tick delays all later ones.
                                nextFrameTime = System.currentTimeMillis() + frameInterval;
                                tick();
                            } else {
                                // Otherwise: sleep until next frame
                                try {
                                    // A negative difference makes Thread.sleep throw
                                    // IllegalArgumentException, which sleep() swallows.
                                    sleep(nextFrameTime - System.currentTimeMillis());
                                } catch (Exception _ex) {
                                    // Sleep interrupted — continue
                                }
                            }

                            // Render to offscreen buffer and flush
                            flushScreen();
                        }
                    } catch (Exception ex) {
                        System.out.println("main loop exception: " + ex.toString());
                    }
            }
        } catch (Exception _ex) {
            // Outer exception catch — ignore
        }
        // Reached when the loop ends or anything above throws. cleanup() returns early if
        // destroyApp already ran it.
        cleanup();
    }

    // =========================================================================
    //   Sleep utility — wraps Thread.sleep with exception suppression
    // =========================================================================

    protected final void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception _ex) {
            // Interrupted — return immediately
        }
    }

    // =========================================================================
    //   Random helper — returns a non-negative random int below bound
    // =========================================================================

    protected static final int randomInt(int bound) {
        // For a positive bound the result lies in 0..bound-1; a zero bound throws
        // ArithmeticException. Example: nextInt() = -13 with bound 6 gives |-1| = 1.
        return Math.abs(random.nextInt() % bound);
    }

    // =========================================================================
    //   Set the pending scene — triggers a deferred state transition on the next tick
    // =========================================================================

    protected static final void setPendingState(int state) {
        // Locks input at once, so keys and ticks stop until the loop applies the new state.
        inputLocked = true;
        pendingState = state;
    }

    // =========================================================================
    //   Save game progress to RMS
    //
    //   Deletes existing record store, opens a new one, serializes state
    //   via the subclass's serialize() method, and writes the byte array.
    // =========================================================================

    protected final void saveRecord(int slot) {
        // Input is locked during the write and restored to its prior value afterwards, even when
        // an exception was caught.
        boolean savedInputLocked = inputLocked;
        inputLocked = true;
        try {
            // Delete any existing record store
            try {
                // Deleting first leaves the store with exactly one record, which loadRecord reads.
                // The name is "luna", then MIDlet-Name, then the slot number, and RMS limits store
                // names to 32 characters.
                RecordStore.deleteRecordStore("luna" + getAppProperty("MIDlet-Name") + slot);
            } catch (RecordStoreNotFoundException _ex) {
                // No store to delete — fine
            }
            // Open (and create) the record store
            String name = "luna" + getAppProperty("MIDlet-Name") + slot;
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Serialize game state to byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            // A null input stream tells serialize to write.
            serialize(slot, null, daos);
            // Write to RMS
            store.addRecord(baos.toByteArray(), 0, baos.size());
            // Clean up intermediary streams
            daos.close();
            baos.close();
            // Close the record store
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Exception datasave: " + ex.toString());
        }
        inputLocked = savedInputLocked;
    }

    // =========================================================================
    //   Load game progress from RMS
    //
    //   Opens the record store, reads the first record, and deserializes
    //   via the subclass's serialize() method.
    // =========================================================================

    protected final boolean loadRecord(int slot) {
        boolean savedInputLocked = inputLocked;
        boolean success = true;
        inputLocked = true;
        try {
            String name = "luna" + getAppProperty("MIDlet-Name") + slot;
            // With the create flag false, a missing store throws and the method returns false.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                RecordEnumeration enumeration;
                enumeration = store.enumerateRecords(null, null, false);
                // An empty store or a read error inside serialize still returns true; only a store
                // that cannot be opened gives false.
                if (enumeration.hasNextElement()) {
                    byte[] data = enumeration.nextRecord();
                    // Create stream readers
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dais = new DataInputStream(bais);
                    // Deserialize game state
                    serialize(slot, dais, null);
                    // Clean up
                    dais.close();
                    bais.close();
                }
            } catch (Exception ex) {
                System.out.println("Exception dataload: " + ex.toString());
            }
            // Close the record store
            store.closeRecordStore();
        } catch (Exception _ex) {
            // Store could not be opened — return false
            success = false;
        }
        inputLocked = savedInputLocked;
        return success;
    }

    // =========================================================================
    //   Color utility
    // =========================================================================

    /**
     * Pack an RGB triplet into a single int.
     * Combines r/g/b into: (r << 16) + (g << 8) + b
     */
    protected static final int packRgb(int r, int g, int b) {
        // There is no masking, so each component must be 0..255 or it spills into the next.
        // Example: packRgb(255, 128, 0) = 0xFF8000.
        return b + (g << 8) + (r << 16);
    }

    // =========================================================================
    //   Image slots
    // =========================================================================

    /** Load /name.png into the given slot */
    protected static final void loadImageSlot(int slot, String name) {
        releaseImage(slot);
        // A missing resource leaves the slot null. slot must be 0..35.
        images[slot] = loadImage(name);
    }

    /** Load /name.png, or null on failure */
    protected static final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception _ex) {
            return null;
        }
    }

    /** Clear the given slot */
    protected static final void releaseImage(int slot) {
        if (images[slot] != null) {
            images[slot] = null;
        }
    }

    /** Draw a slot image with its top-left corner at (x, y) */
    protected static final void drawImage(int x, int y, int slot) {
        // Graphics.drawImage throws NullPointerException for a null image, so the slot must have
        // loaded.
        graphics.drawImage(images[slot], x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Render an image centered at screen center */
    protected static final void drawImageCentered(int slot) {
        graphics.drawImage(images[slot], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Draw the (srcX, srcY, width, height) region of a slot image at (x, y) */
    protected static final void drawSpriteClipped(int x, int y, int srcX, int srcY, int width, int height, int slot) {
        graphics.setClip(x, y, width, height);
        // Shifting the image left by srcX puts the wanted region under the clip. Example: glyph
        // column 3 of a 13 px strip has srcX 39, so the image is drawn at x - 39.
        graphics.drawImage(images[slot], x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
        // Resets the clip to the full screen, not to any clip the caller had set.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // =========================================================================
    //   Graphics primitives
    // =========================================================================

    /** Draw a line segment */
    protected static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** Draw an arc */
    protected static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /** Fill a rectangle */
    protected static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /** Set the pen/brush color */
    protected static final void setColor(int color) {
        graphics.setColor(color);
    }

    /** Fill entire screen with solid color */
    protected static final void fillScreen(int color) {
        setColor(color);
        fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Draw a small white arrow with a black shadow, pointing down or up */
    protected static final void drawArrow(int x, int y, boolean down) {
        if (down) {
            setColor(0);
            drawLine(x + 4, y + 1, x + 5, y + 1);
            drawLine(x + 3, y + 2, x + 4, y + 2);
            drawLine(x + 3, y + 3, x + 3, y + 3);
            setColor(packRgb(255, 255, 255));
            drawLine(x, y, x + 4, y);
            drawLine(x + 1, y + 1, x + 3, y + 1);
            drawLine(x + 2, y + 2, x + 2, y + 2);
            return;
        }
        setColor(0);
        drawLine(x + 1, y + 3, x + 5, y + 3);
        setColor(packRgb(255, 255, 255));
        drawLine(x + 2, y, x + 2, y);
        drawLine(x + 1, y + 1, x + 3, y + 1);
        drawLine(x, y + 2, x + 4, y + 2);
    }

    // =========================================================================
    //   Text rendering
    // =========================================================================

    /** Simple text draw with the system font (flag is ignored) */
    protected static final void drawText(String text, int x, int y, boolean flag) {
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // =========================================================================
    //   Bitmap font text — 13x15 glyph strips in image slots 1 and 16
    // =========================================================================

    protected static final void drawFontText(String text, int x, int y) {
        drawFontString(text, x, y, 0, true, true);
    }

    protected static final void drawFontTextAligned(String text, int x, int y, int align) {
        drawFontString(text, x, y, align, true, true);
    }

    /** Draw text with the slot 1 font, with the wipe overlay */
    protected static final void drawPlainFontText(String text, int x, int y) {
        drawFontString(text, x, y, 0, false, true);
    }

    /** Draw aligned text with the slot 1 font, without the wipe overlay */
    protected static final void drawPlainFontTextAligned(String text, int x, int y, int align) {
        drawFontString(text, x, y, align, false, false);
    }

    /**
     * Core font string renderer.
     * align: 0 = left at x, 1 = right-aligned with margin x, 2 = centered and shifted by x.
     * highFont selects the font_high strip (slot 16) instead of font (slot 1).
     * withWipe enables the wipe overlay on each character position.
     */
    protected static final void drawFontString(String text, int x, int y, int align, boolean highFont, boolean withWipe) {
        int len = text.length();
        // One byte per character is assumed: the loop walks the bytes of the platform's default
        // encoding, but only up to the String length.
        byte[] chars = text.getBytes();
        // Determine starting X based on alignment mode
        if (align > 0) {
            // Both modes assume 13-pixel glyphs. With screenWidth 176 and a 4-character text (52
            // px), mode 2 adds (176 - 52) / 2 = 62 to x. Mode 1 with margin 3 starts at 176 - 52 -
            // 3 = 121.
            if (align > 1) {
                // Mode 2: center on screen
                x += (screenWidth - len * 13) / 2;
            } else {
                // Mode 1: right-align (charW=13)
                x = screenWidth - len * 13 - x;
            }
        }
        for (int i = 0; i < len; i++) {
            int ch = chars[i];
            if (ch != 32) { // not space — render character
                int col;
                // col is the glyph index in the strip, and its source x is col * 13. Digits map to
                // columns 30..39, and both letter cases share columns 0..25.
                if (ch > 47 && ch < 58) {
                    col = ch - 18; // digits 0-9
                } else if (ch > 64 && ch < 91) {
                    col = ch - 65; // uppercase A-Z
                } else if (ch > 96 && ch < 123) {
                    col = ch - 97; // lowercase a-z
                } else if (ch == 60) {
                    col = 40; // <
                } else if (ch == 62) {
                    col = 41; // >
                } else if (ch == 46) {
                    col = 26; // .
                } else if (ch == 44) {
                    col = 27; // ,
                } else if (ch == 33) {
                    col = 28; // !
                } else if (ch == 63) {
                    col = 29; // ?
                } else if (ch == 58) {
                    col = 42; // :
                } else if (ch == 45) {
                    col = 45; // -
                } else if (ch == 123) {
                    col = 43; // {
                } else if (ch == 125) {
                    col = 44; // }
                } else if (ch == 35) {
                    col = 46; // #
                } else if (ch == 36) {
                    col = 47; // $
                } else if (ch == 37) {
                    col = 48; // %
                } else if (ch == 94) {
                    col = 49; // ^
                } else if (ch == 38) {
                    col = 50; // &
                } else if (ch == 42) {
                    col = 51; // *
                } else if (ch == 91) {
                    col = 52; // [
                } else {
                    // Any other byte uses its own value as the column, so its source x is ch * 13.
                    col = ch; // fallback
                }
                // Only highFont picks the strip: slot 16 holds font_high and slot 1 holds font.
                drawSpriteClipped(x, y, col * 13, 0, 13, 15, highFont ? 16 : 1);
            }
            // Optionally draw the wipe frame over each character position
            if (withWipe && (wipeIn || highFont && wipeOut)) {
                // && binds before ||, so wipeIn covers both strips while wipeOut covers only
                // highFont text. Spaces skip the glyph but still get the overlay and still advance
                // x.
                drawWipe(graphics, x, y);
            }
            x += 13;
        }
    }

    // =========================================================================
    //   Menu bar — draw background and labels
    // =========================================================================

    /** Draw menu bar and action button labels */
    protected final void drawSoftKeys(int leftAction, int rightAction) {
        // Render menu_bar background at bottom-left
        graphics.drawImage(images[20], 0, screenHeight - 15 - 3, Graphics.LEFT | Graphics.TOP);
        // Left-aligned action text
        drawFontString(getText(leftAction), 3, screenHeight - 15 - 1, 0, true, false);
        // Right-aligned action text
        drawFontString(getText(rightAction), 3, screenHeight - 15 - 1, 1, true, false);
    }

    // =========================================================================
    //   Abstract methods — implemented by subclasses
    // =========================================================================

    /** Called once after loading, before the main loop starts */
    protected abstract void updateScreen();

    /** Game logic tick */
    protected abstract void tick();

    /** Render game graphics onto the offscreen buffer */
    protected abstract void drawGame();

    /** Called when the canvas is hidden */
    protected abstract void onHide();

    /**
     * Called when a key is pressed or released.
     * @param keyDown true = key pressed, false = key released
     * @param keyCode the canvas key code (-8 reported as -6)
     */
    protected abstract void onKey(boolean keyDown, int keyCode);

    /** Called when the scene changes (from pendingState transition) */
    protected abstract void setState(int newState);

    /**
     * Read or write the saved data of a record slot.
     * @param slot slot number passed to saveRecord/loadRecord
     * @param inStream data input stream (non-null for loading)
     * @param outStream data output stream (non-null for saving)
     */
    protected abstract void serialize(int slot, DataInputStream inStream, DataOutputStream outStream);

    /** Returns the text string for a given action index */
    protected abstract String getText(int actionIndex);

    protected static final int square(int n) {
        return n * n;
    }

    /**
     * Integer square root rounded to the nearer value, found by a linear search of about sqrt(x)
     * steps. In the return, + binds before >> and >> before <, so the cut-off is (r*r +
     * (r-1)*(r-1)) >> 1. For x = 10 the loop stops at r = 4, the cut-off is (16 + 9) >> 1 = 12,
     * and 10 < 12 gives 3. Inputs 0 and 1 return 1 because the search starts at 2.
     */
    protected static final int isqrt(int x) {
        int r;
        // Find the first r (from 2) with r * r >= x
        for (r = 2; r * r < x; r++) {
            // empty loop body
        }
        // Round to the nearer root
        return x < r * r + (r - 1) * (r - 1) >> 1 ? r - 1 : r;
    }

    /**
     * Returns cosine scaled by 128 for angles in -360..360; a larger magnitude indexes past the
     * table and throws. Cosine is even, so the sign of the angle is dropped. Example: cosDeg(120)
     * = -cosTable[60] = -63.
     */
    protected static final int cosDeg(int angleDeg) {
        if (angleDeg < 0) {
            angleDeg = -angleDeg;
        }
        if (angleDeg < 91) {
            return cosTable[angleDeg];
        }
        if (angleDeg < 271) {
            return -cosTable[Math.abs(180 - angleDeg)];
        }
        return cosTable[360 - angleDeg];
    }

    /**
     * Returns sine scaled by 128 for angles in -360..360. Sine is odd, so a negative angle flips
     * the sign of the result. Angles 91..180 mirror about 90, and 181..360 are negated mirrors.
     * Example: sinDeg(200) = -sinTable[20] = -43, and sinDeg(-30) = -63.
     */
    protected static final int sinDeg(int angleDeg) {
        int sign = 1;
        if (angleDeg < 0) {
            angleDeg = -angleDeg;
            sign = -1;
        }
        if (angleDeg < 91) {
            return sinTable[angleDeg] * sign;
        }
        if (angleDeg < 181) {
            return sinTable[Math.abs(180 - angleDeg)] * sign;
        }
        if (angleDeg < 271) {
            return -sinTable[Math.abs(180 - angleDeg)] * sign;
        }
        return -sinTable[360 - angleDeg] * sign;
    }

    /**
     * Returns tangent scaled by 128 for angles in -360..360. The table stops at 89, so 90 and 270
     * return tanTable[89] = 7333, carrying the argument's sign. Example: tanDeg(135) =
     * -tanTable[45] = -127.
     */
    protected static final int tanDeg(int angleDeg) {
        int sign = 1;
        if (angleDeg < 0) {
            angleDeg = -angleDeg;
            sign = -1;
        }
        if (angleDeg != 90 && angleDeg != 270) {
            if (angleDeg < 90) {
                return tanTable[angleDeg] * sign;
            }
            if (angleDeg < 180) {
                return -tanTable[180 - angleDeg] * sign;
            }
            if (angleDeg < 270) {
                return tanTable[angleDeg - 180] * sign;
            }
            return -tanTable[360 - angleDeg] * sign;
        }
        return tanTable[89] * sign;
    }

    /**
     * Find the two points at distance trailLen from (128, 128) on the line
     * through (128, 128) and p1.
     *
     * @param trailLen distance from (128, 128)
     * @param p1 point that sets the line direction
     * @param p1Out first result point
     * @param p2Out second result point
     */
    final void solveLinePoints(int trailLen, Point p1, Point p1Out, Point p2Out) {
        int p1x = p1.x, p1y = p1.y;
        int dx0 = 0, dy0 = 0;
        // Squared offset from the center
        int distSqStart = square(p1x - 128) + square(p1y - 128);
        int dot2 = 2 * ((p1x - 128) * dx0 + (p1y - 128) * dy0);
        // The 128 terms cancel, so combinedDist is always -trailLen * trailLen. With dx0 and dy0
        // at zero, dot2 is also zero, and the discriminant becomes 4 * distSqStart * trailLen *
        // trailLen.
        int combinedDist = square(128) + square(128) + square(128) + square(128)
                - 2 * (square(128) + square(128))
                - square(trailLen);
        // Discriminant: b^2 - 4ac
        int discriminant = square(dot2) - 4 * distSqStart * combinedDist;
        // Two intersection points
        int t1 = -dot2 + isqrt(discriminant);
        // Worked example: p1 = (131, 132) and trailLen = 10 give distSqStart = 25 and a
        // discriminant of 4 * 25 * 100 = 10000, whose root is 100. So p1Out = (128 + 100*3/50, 128
        // + 100*4/50) = (134, 136) and p2Out = (122, 120), both 10 pixels from the center.
        p1Out.x = 128 + t1 * (p1x - 128) / (2 * distSqStart);
        p1Out.y = 128 + (-dot2 + isqrt(discriminant)) * (p1y - 128) / (2 * distSqStart);
        int t2 = -dot2 - isqrt(discriminant);
        p2Out.x = 128 + t2 * (p1x - 128) / (2 * distSqStart);
        p2Out.y = 128 + (-dot2 - isqrt(discriminant)) * (p1y - 128) / (2 * distSqStart);
    }

    // =========================================================================
    //   Wipe frame loading — single spritesheet or N individual frame PNGs
    // =========================================================================

    /** Load wipe spritesheet from PNG resources */
    public static final void loadWipeImages() {
        wipeFrameCount = 5;
        wipeFrameDuration = 50; // default duration per frame
        wipeFrameWidth = 13;
        wipeFrameHeight = 15;
        singleWipeImage = true;
        if (singleWipeImage) {
            // Try loading as a single sprite sheet
            try {
                wipeImage = Image.createImage("/menu_wipe.png");
            } catch (Exception _ex) {
                return;
            }
        } else {
            wipeImages = new Image[wipeFrameCount];
            int counter = 0;
            try {
                for (; counter < wipeImages.length; counter++) {
                    wipeImages[counter] = Image.createImage("/menu_wipe_" + counter + ".png");
                }
            } catch (Exception _ex) {
                return;
            }
        }
    }

    // =========================================================================
    //   Public API — wipe lifecycle control
    // =========================================================================

    /** Start the wipe over all font text */
    public static final void startWipeIn() {
        // Restarts at frame 0 even while a wipe is running. wipeOut is not cleared here; both
        // flags end together in updateWipe.
        wipeNextTime = System.currentTimeMillis() + wipeFrameDuration;
        wipeFrame = 0;
        wipeIn = true;
    }

    /** Start the wipe over font_high text (only if the other wipe is not running) */
    public static final void startWipeOut() {
        // A wipe over all text takes precedence, so this call is ignored while one runs.
        if (!wipeIn) {
            wipeNextTime = System.currentTimeMillis() + wipeFrameDuration;
            wipeFrame = 0;
            wipeOut = true;
        }
    }

    /** Timed update — advances the wipe animation */
    public static final void updateWipe(long now) {
        try {
            // Only advance if a wipe is active
            if (!wipeIn && !wipeOut) return;
            // Check if enough time has elapsed for next frame
            if (now < wipeNextTime) return;

            // The last frame stays on screen for one more duration before both flags clear. With 5
            // frames at 50 ms, frame 4 appears about 200 ms after the start and the wipe ends at
            // about 250 ms, measured by the times passed to updateWipe.
            if (wipeFrame < wipeFrameCount - 1) {
                // More frames remaining
                wipeFrame++;
                wipeNextTime = now + wipeFrameDuration;
            } else {
                // End of animation
                wipeIn = false;
                wipeOut = false;
            }
        } catch (Exception _ex) {
        }
    }

    /** Draw current wipe animation frame at (xPos, yPos) */
    public static final void drawWipe(Graphics g, int xPos, int yPos) {
        // The sheet path draws through the static graphics rather than g.
        if (singleWipeImage) {
            // Single spritesheet — use clip to extract the correct frame
            graphics.setClip(xPos, yPos, wipeFrameWidth, wipeFrameHeight);
            // The sheet frames sit side by side, so frame 2 shifts the sheet 26 px left under the
            // clip.
            graphics.drawImage(wipeImage,
                    xPos - wipeFrame * wipeFrameWidth, yPos, Graphics.LEFT | Graphics.TOP);
            // Restore full-screen clip
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Individual frame images — direct draw
            g.drawImage(wipeImages[wipeFrame], xPos, yPos, Graphics.LEFT | Graphics.TOP);
        }
    }

    // =========================================================================
    //   Character banner — slide-in / hold / slide-out sequence
    // =========================================================================

    /** Set banner timing and layout, and load its images */
    public final void loadBannerImages() {
        // Banner timing config
        bannerRestDelay = 1;
        bannerStepDelay = 1;
        bannerStep = 20;
        bannerWidth = 40;
        bannerHeight = 48;

        bannerHomeX = screenWidth;
        // With screenWidth 176 and bannerWidth 40, slide-ins start at 176 and stop at 135, and
        // slide-outs end at 95.
        bannerSlideX = screenWidth - bannerWidth - 1;
        bannerY = 1;
        bannerPause = 2000;

        try {
            bannerFadeImage = Image.createImage("/charbanner_fade.png");
            bannerBackImage = Image.createImage("/charbanner_back.png");
        } catch (Exception _ex) {
            return;
        }
    }

    /** Show the banner in place and start the hold phase */
    public static final void startBanner(long now) {
        // Skips waiting and sliding in: the banner appears at its window position and holds for
        // bannerPause.
        bannerX = bannerSlideX;
        bannerFrame = 0;
        bannerNextTime = now + bannerPause;
        bannerState = 2;
    }

    /** Advance the banner state machine */
    public static final void updateBanner(long now) {
        try {
            switch (bannerState) {
                case 0: // Wait, then start sliding in
                    if (now >= bannerNextTime) {
                        bannerNextTime = now + bannerStepDelay;
                        bannerState = 1;
                    }
                    break;
                case 1: // Slide in
                    if (now >= bannerNextTime) {
                        // With step 20, a slide-in from 176 goes to 156, then 136, then clamps to
                        // 135.
                        bannerX = approach(bannerSlideX, bannerX, bannerStep);
                        if (bannerX == bannerSlideX) {
                            // Slide-in complete — start hold delay
                            bannerNextTime = now + bannerPause;
                            bannerState = 2;
                        } else {
                            bannerNextTime = now + bannerStepDelay;
                        }
                    }
                    break;
                case 2: // Hold, then start sliding out
                    if (now >= bannerNextTime) {
                        bannerNextTime = now + bannerStepDelay;
                        bannerState = 3;
                    }
                    break;
                case 3: // Slide out
                    if (now >= bannerNextTime) {
                        bannerX = approach(bannerSlideX - bannerWidth, bannerX, bannerStep);
                        if (bannerX == bannerSlideX - bannerWidth) {
                            // Slide-out complete — advance to next character
                            bannerFrame++;
                            if (bannerFrame >= 8) {
                                bannerFrame = 0;
                            }
                            bannerState = 0;
                            // Returns to the home position for the next slide-in; the character
                            // index wraps to 0 after 7.
                            bannerX = bannerHomeX;
                            bannerNextTime = now + bannerRestDelay;
                        } else {
                            bannerNextTime = now + bannerStepDelay;
                        }
                    }
                    break;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Render the banner: the back image, then the current character frame
     * from the players sheet clipped to the banner window, with the fade
     * image on top while sliding.
     */
    public final void drawBanner(Graphics g) {
        g.drawImage(bannerBackImage, bannerSlideX - 1, bannerY - 1, Graphics.LEFT | Graphics.TOP);
        switch (bannerState) {
            case 0: // Waiting — nothing more
                break;
            case 1: // Sliding in
                // The clip starts at bannerX and ends at the window's right edge, bannerSlideX +
                // bannerWidth. At bannerX 156 it is 19 px wide, covering 156..174.
                g.setClip(bannerX, bannerY,
                        bannerWidth - (bannerX - bannerSlideX), bannerHeight);
                // Each character is a 40 px column of the players sheet. It is drawn 5 px higher,
                // so the sheet's top 5 rows fall outside the clip.
                g.drawImage(images[11], bannerX - bannerFrame * bannerWidth,
                        bannerY - 5, Graphics.LEFT | Graphics.TOP);
                g.drawImage(bannerFadeImage, bannerSlideX, bannerY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 2: // Holding
                g.setClip(bannerSlideX, bannerY, bannerWidth, bannerHeight);
                g.drawImage(images[11], bannerSlideX - bannerFrame * bannerWidth,
                        bannerY - 5, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
            case 3: // Sliding out
                // The clip keeps the window's left edge and shrinks as bannerX moves left. At
                // bannerX 115 it covers 135..154, showing the right half of the character.
                g.setClip(bannerSlideX, bannerY, bannerWidth - (bannerSlideX - bannerX), bannerHeight);
                g.drawImage(images[11], bannerX - bannerFrame * bannerWidth,
                        bannerY - 5, Graphics.LEFT | Graphics.TOP);
                g.drawImage(bannerFadeImage, bannerSlideX, bannerY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, screenHeight);
                break;
        }
    }

    // =========================================================================
    //   Linear approach helper
    //   Moves a value toward a target by 'step', clamped to the target.
    // =========================================================================

    public static final int approach(int target, int current, int step) {
        // step must be positive; with a step of 0 the value never moves. Example: approach(135,
        // 176, 20) = 156, and approach(135, 136, 20) clamps to 135.
        int result = current;
        if (current != target) {
            if (current < target) {
                if ((result += step) >= target) {
                    result = target;
                }
            } else if ((result -= step) <= target) {
                result = target;
            }
        }
        return result;
    }

    // =========================================================================
    //   LED scoreboard initialization
    // =========================================================================

    /**
     * Load the LED images and set up dart start/target positions,
     * timing, and arc phase widths and offsets.
     */
    public final void initLedBoard() {
        // These images are optional — fall back gracefully if missing
        try {
            ledBoardImage = Image.createImage("/LED_BOARD.png");
            ledDartImage = Image.createImage("/LED_DART.png");
            ledArcImage = Image.createImage("/LED_180.png");
        } catch (Exception _ex) {
            // All three are cleared together even if only one load failed. drawLedBoard must not
            // run while they are null, because Graphics.drawImage rejects a null image.
            ledBoardImage = null;
            ledDartImage = null;
            ledArcImage = null;
        }

        ledX = 0;
        // Absolute position, independent of the screen height.
        ledY = 264;

        // -----------------------------------------------------------------------
        //   Dart configuration
        // -----------------------------------------------------------------------

        dartCount = 3;
        dartStartX = new int[dartCount];
        dartTargetX = new int[dartCount];
        dartX = new int[dartCount];
        dartY = new int[dartCount];

        // The different start offsets make the darts land on different steps. At 40 px per step,
        // dart 1 lands after 4 steps, dart 0 after 6 and dart 2 after 8.
        dartStartX[0] = -70;
        dartStartX[1] = 0;
        dartStartX[2] = -140;

        dartY[0] = 7;
        dartY[1] = 15;
        dartY[2] = 21;

        dartTargetX[0] = 162;
        dartTargetX[1] = 158;
        dartTargetX[2] = 160;

        // -----------------------------------------------------------------------
        //   Movement timing
        // -----------------------------------------------------------------------

        dartSpeed = 40;
        dartTickDelay = 10;

        // -----------------------------------------------------------------------
        //   Arc anchor and phase config
        // -----------------------------------------------------------------------

        ledCenterX = 110;
        ledArcY = 9;
        ledPhaseDelay = 100;
        phaseCount = 3;

        arcWidths = new int[phaseCount];
        arcWidths[0] = 28;
        arcWidths[1] = 28;
        arcWidths[2] = 56;

        arcOffsets = new int[phaseCount];
        // The offsets select the arc image columns for each phase. Both arrays must have
        // phaseCount entries.
        arcOffsets[0] = 0;
        arcOffsets[1] = 28;
        arcOffsets[2] = 56;
    }

    /** Reset darts to their start positions and restart the timers */
    public final void startLedMove(long now) {
        for (int d = 0; d < dartCount; d++) {
            dartX[d] = dartStartX[d];
        }
        nextDartTime = now + dartTickDelay;
        nextPhaseTime = now + ledPhaseDelay;
        phaseIndex = 0;
        ledDone = false;
    }

    /**
     * Advance the LED board: move darts toward their targets, then
     * step through the arc phases once all darts have arrived.
     */
    public final void updateLedBoard(long now) {
        try {
            // 1. Move each dart toward its target
            if (now >= nextDartTime && !ledDone) {
                int arrived = 0;
                for (int d = 0; d < dartCount; d++) {
                    dartX[d] = approach(dartTargetX[d], dartX[d], dartSpeed);
                    if (dartX[d] == dartTargetX[d]) {
                        arrived++;
                    }
                }
                // nextPhaseTime restarts here, so the first arc phase shows for a full
                // ledPhaseDelay after the last dart lands.
                if (arrived == dartCount) {
                    // All darts arrived — start arc phases
                    ledDone = true;
                    nextPhaseTime = now + ledPhaseDelay;
                }
                nextDartTime = now + dartTickDelay;
            }

            // 2. Arc phases
            if (now >= nextPhaseTime && ledDone) {
                // phaseIndex ends at phaseCount and stays there; drawLedBoard treats that value as
                // "blink the last phase".
                phaseIndex++;

                // The phase before the last one is held longer
                if (phaseIndex == phaseCount - 1) {
                    // Timeline after the last dart lands at T: phase 0 until T+100, phase 1 until
                    // T+200, phase 2 until T+700, then phase 2 blinking.
                    nextPhaseTime = now + 500L;
                } else {
                    nextPhaseTime = now + ledPhaseDelay;
                }

                // Clamped so the index read by drawLedBoard never passes phaseCount.
                if (phaseIndex >= phaseCount) {
                    phaseIndex = phaseCount;
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Render the LED board, the menu bar, the darts and, once the darts
     * have landed, the arc for the current phase (blinking after the last phase).
     */
    public final void drawLedBoard(Graphics g) {
        // The menu bar is drawn through the static graphics, so this method must run inside
        // drawGame.
        g.drawImage(ledBoardImage, ledX, ledY, Graphics.LEFT | Graphics.TOP);

        // Render menu_bar background at bottom-left
        DartMidlet.graphics.drawImage(images[20], 0, screenHeight - 15 - 3, Graphics.LEFT | Graphics.TOP);

        // Darts, clipped to the board interior
        g.setClip(ledX + 1, ledY + 1, screenWidth - 2, 26);
        for (int d = 0; d < dartCount; d++) {
            // Dart X is relative to the board, and the clip above hides darts outside the board
            // interior.
            g.drawImage(ledDartImage, ledX + dartX[d], ledY + dartY[d], Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        if (ledDone) {
            // phaseCount is not a valid array index, so the last phase's width and offset are
            // reused while blinking.
            int phase = phaseIndex == phaseCount
                    ? phaseIndex - 1 : phaseIndex;

            // Arc section centered on ledCenterX
            int arcX = ledX + ledCenterX - arcWidths[phase] / 2;
            // Example: phase 0 clips x 96..123 with the image at 96. Phase 1 uses the same window
            // with the image at 68, showing image columns 28..55. Phase 2 clips 82..137 with the
            // image at 26, showing columns 56..111.
            g.setClip(arcX, ledY + ledArcY,
                    arcWidths[phase], 20);
            // After the last phase, the arc blinks
            if (phaseIndex != phaseCount || blinkOn) {
                g.drawImage(ledArcImage, arcX - arcOffsets[phase], ledY + ledArcY, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private final Image setOffscreenImage(Image offscreenImg){
        return offscreenImage = offscreenImg;
    }

    private final Graphics setOffscreenGraphics(Graphics offscreenGfx){
        return offscreenGraphics = offscreenGfx;
    }

    private final Image getOffscreenImage(){
        return offscreenImage;
    }

    private final Graphics getOffscreenGraphics(){
        return offscreenGraphics;
    }

}
