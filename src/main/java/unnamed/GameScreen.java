/*
 * Runs the whole game on one full-screen MIDP Canvas. A thread started by startThread calls
 * updateState, then repaint and serviceRepaints, roughly every GameMIDletAQUA.frameMillis, and
 * paint draws whatever the static state value selects. Key presses and soft-key commands only OR
 * bits into keyFlags; the update code reads a snapshot and consumes it with clearInput, so a press
 * is normally handled once. state picks the screen (loading bar, title, menu, level load, intro
 * setup, play, result texts, sound prompt), and during play mode steps through one shot from intro
 * pan and aiming through blast, flight and the score tally. Nearly everything is static and shared
 * with GameState, Level, MenuState and the particle Paths, so the constructor must run first,
 * loadSprites before any level, and computeSoftKeyPriorities before setSoftKeys can show labels.
 */
package unnamed;

import com.ixvovio.game.GameMIDletAQUA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends Canvas implements Runnable, CommandListener {
    /**
     * Set by initResources when flagA or flagB is on; canUnlockNext then refuses to unlock level
     * index 3, so progress stops after index 2.
     */
    public static boolean limitHit;
    /**
     * Fetched once in the static block. defaultFont sets the line heights of wrapped text, menus
     * and the soft-key bar; smallFont is used for the level-title strip and the wait-for-fire box.
     */
    public static final Font defaultFont;
    public static final Font smallFont;
    /**
     * Single images wrapped in ImageLoadTask. Each is built in loadSprites from a resource id, and
     * the draw code reads its image field only after load() has run, either in loadSprites or in
     * loadLevelAssets.
     */
    public static ImageLoadTask imgFarLayer;
    public static ImageLoadTask imgNearLayer;
    public static ImageLoadTask imgSpeedBar;
    public static ImageLoadTask imgSpeedo;
    public static ImageLoadTask imgAimGauge;
    public static ImageLoadTask imgPowerBar;
    public static ImageLoadTask imgPressMark;
    public static ImageLoadTask imgNeedle;
    public static ImageLoadTask imgArrowUp;
    public static ImageLoadTask imgArrowDown;
    public static ImageLoadTask imgDash0;
    public static ImageLoadTask imgDash1;
    public static ImageLoadTask imgBannerTile;
    public static ImageLoadTask imgPortrait1;
    public static ImageLoadTask imgPortrait2;
    public static ImageLoadTask imgPortrait0;
    public static ImageLoadTask imgShadow;
    public static ImageLoadTask imgLaunchOverlay;
    /**
     * Multi-frame strips built in loadSprites. Their frames and frameWidth are used by draw(g,
     * index, x, y), and loadLevelAssets lends the frames arrays to the particle paths.
     */
    public static ImageStrip stripBigDigits;
    public static ImageStrip stripSmallDigits;
    public static ImageStrip stripRunner1;
    public static ImageStrip stripRunner0;
    public static ImageStrip stripRunner2;
    public static ImageStrip stripPressFlash;
    public static ImageStrip stripType6;
    public static ImageStrip stripPuff;
    public static ImageStrip stripDust;
    public static ImageStrip stripBonusArea;
    public static ImageStrip stripTrampoline;
    public static ImageStrip stripType9;
    public static ImageStrip stripType8;
    public static ImageStrip stripType1;
    public static ImageStrip stripType0;
    public static ImageStrip stripType0Spent;
    public static ImageStrip stripType2;
    public static ImageStrip stripType4;
    public static ImageStrip stripType5;
    public static ImageStrip stripBumper;
    public static ImageStrip stripArmedTarget;
    public static ImageStrip stripRocket;
    public static ImageStrip stripProgressMarks;
    public static ImageStrip stripTarget;
    public static ImageStrip stripPipe;
    public static ImageStrip stripReward;
    public static ImageStrip stripType19;
    public static ImageStrip stripType20;
    public static ImageStrip stripType21;
    public static ImageStrip stripType21Moving;
    public static ImageStrip stripType22;
    public static ImageStrip stripTallyIcons;
    public static ImageLoadTask imgStart;
    public static ImageLoadTask imgTitle;
    public static ImageLoadTask imgSplash;
    public static ImageLoadTask imgBackdrop;
    /**
     * Particle pools drawn by drawScenery in a fixed order. Each is cleared by resetParticles,
     * advanced by update() in updateGame and fed by emit(pos, vel).
     */
    public static Path pathEmbers;
    public static Path pathPuffs;
    public static Path pathFlashes;
    public static Path pathDust;
    public static Path pathRewardSmall;
    public static Path pathRewardMedium;
    public static Path pathRewardLarge;
    public static Path pathTrail;
    /**
     * Persisted in the save record and pushed to SoundPlayer by loadSaveData and by the sound menu
     * toggle.
     */
    public static boolean soundOn;
    /**
     * Best score per level index, 16 entries, stored in order after maxLevel. saveScore only ever
     * raises an entry, and totalScore is recomputed as their sum on every load and save.
     */
    public static int[] levelScores;
    /**
     * Highest unlocked level index. The level menu lists 0..maxLevel, and advanceLevel raises it
     * by one when canUnlockNext allows.
     */
    public static int maxLevel;
    /**
     * Level index started from the menus and restarted from the result screens; advanceLevel
     * increments it together with maxLevel.
     */
    public static int currentLevel;
    /**
     * Screen selector with one bit per screen: 2 loading bar, 4 title, 8 menu, 16 level load, 64
     * intro setup, 32 play, 128 and 256 result texts, 1024 sound prompt. It starts at 2, so the
     * first paint shows the loading bar.
     */
    public static int state;
    /**
     * Step of the current shot while state is 32: 4 title scroll and camera pan, 2 waiting for
     * fire, 8 timing bar shown, 16 aim needle swinging, 32 launch banner, 64 Level ticking after
     * startLevelEnd, 128 blast, 256 flight, 1024 landed, 2048 result banner and tally. The HUD
     * tests read modeAlt instead when mode is 512.
     */
    public static int mode;
    public static int modeAlt;
    /**
     * Canvas size, read once in the constructor. playH is screenH minus the soft-key bar and
     * bounds the menu area; centerX is half the width.
     */
    public static int screenW;
    public static int screenH;
    public static int centerX;
    public static int playH;
    /**
     * speedNow over speedMax sets the filled width of the bottom speed bar. startLevelEnd copies
     * speedNow into launchSpeed.
     */
    public static int speedNow;
    public static int speedMax;
    /**
     * Aim in degrees, kept in 0..90 by bounceAimAngle and passed to MathUtil.setFromAngle both for
     * the gauge needle and for the launch vector.
     */
    public static int aimAngle;
    /**
     * Horizontal travel since launchPoint, in 8ths of the 1/1024 position unit. Both drawDistance
     * and the distance points derive from it.
     */
    public static int flightDistance;
    /**
     * World x at which the top progress bar is full, in 1/1024 units; drawRunUpProgress divides by
     * its whole-unit value.
     */
    public static int launchLineX;
    /**
     * Positions of the timing needle and the press mark, in 1/256 of the bar's half-span, read by
     * drawTimingBar.
     */
    public static int needleOffset;
    public static int pressOffset;
    /**
     * flashActive and flashFrame choose a stripPressFlash frame drawn over the press mark. The aim
     * step switches the flash off on every tick.
     */
    public static int flashFrameTime;
    public static boolean flashActive;
    public static int flashFrame;
    /**
     * 0, 1 or 2, chosen in the difficulty menu or at random. It picks the portrait, the banner
     * message range, the progress marker frame and getStartOffset's value.
     */
    public static int difficulty;
    /**
     * Copy of speedNow taken by startLevelEnd; launchPlayer multiplies the launch velocity by it.
     */
    public static int launchSpeed;
    /**
     * Play clock in ms, but not wall time: the update code adds 50 per tick, so every play timeout
     * counts ticks (500 ms is 10 ticks) whatever the real frame rate.
     */
    public static int gameTime;
    /**
     * Clock for the title timers and the fast blink, also advanced 50 per tick; it is reset to 0
     * after a language is chosen.
     */
    public static int uiTime;
    public static int aimStartTime;
    /**
     * Fast blink flipped in updateState; drawDistance uses it to flash a clamped distance.
     */
    public static int blinkTime;
    public static boolean blink;
    public static Random random;
    /**
     * units holds up to 60 entries; only the first unitCount are updated and drawn, and
     * drawScenery skips the inactive ones.
     */
    public static int unitCount;
    public static Unit[] units;
    /**
     * gameTime when launchPlayer ran; the blast step switches to flight once more than 150 ms have
     * passed since it.
     */
    public static int explodeStart;
    /**
     * Set by startLevel and again when the player settles; while it is set in mode 2048,
     * updateGame skips the actor steps.
     */
    public static boolean firstFrame;
    /**
     * Set by advanceLevel and cleared by startLevel; changeState then gives the result screens'
     * left soft key a different label.
     */
    public static boolean levelUnlocked;
    /**
     * Tally counters for mode 2048. tallyRow runs -1, 0 distance, 1 impact, 2 reward, 3 final.
     * tallyTarget and tallyCounted track the row being counted, and displayScore holds the running
     * total shown.
     */
    public static int displayScore;
    public static int tallyTarget;
    public static int tallyCounted;
    /**
     * stepStart marks the last tally step, or the unlock moment for the 2000 ms hold in state 256.
     * startTime marks when the shot was scored.
     */
    public static int stepStart;
    public static int startTime;
    public static int tallyRow;
    /**
     * Result-screen texts, pre-wrapped by loadStrings to screenW - 10 with defaultFont.
     */
    public static String[] textUnlocked;
    public static String[] textQualified;
    public static String[] textNotQualified;
    public static String[] textAllLevelsDone;
    public static String[] textFlagA;
    public static String[] textFlagB;
    /**
     * Set when play is interrupted, by showNotify during states 16, 32 or 64 or by the pause keys.
     * While it is set, updateGame opens the pause menu, and setMenu sends a back target of the
     * main menu to the pause menu instead.
     */
    public static boolean needsResume;
    /**
     * Stage of mode 2048: 0 banner with scrolling message, 1 banner closed, 2 score tally.
     */
    public static int phase;
    /**
     * Copy of the player position at launch. Blast puffs spawn around it, and flightDistance is
     * measured from its x.
     */
    private static Vec2 launchPoint;
    /**
     * +1 or -1, the direction aimAngle moves each tick; bounceAimAngle flips it at 90 and at 0.
     */
    private static int aimDirection;
    /**
     * 0 while the first title image shows and 1 once the start image replaces it; introStart holds
     * the uiTime of the last switch.
     */
    private static int introState;
    private static int introStart;
    /**
     * Five dash sprites moving inside the banner: position relative to the banner top, per-tick
     * velocity, and which of the two dash images to draw.
     */
    private static Vec2[] dashPos;
    private static Vec2[] dashVel;
    private static int[] dashSide;
    /**
     * Banner animation step shared by mode 32 and mode 2048: 0 set up, 1 open, 2 portrait slides
     * in, 3 hold, 4 close, 5 scroll message.
     */
    private static int subState;
    /**
     * Size of the clip rectangle that reveals the banner around its centre; slideH opens and
     * closes it by 10 px per tick.
     */
    private static int slideW;
    private static int slideH;
    /**
     * Portrait x and its per-tick speed, which halves each tick while the portrait slides in;
     * ribbonTime is the gameTime when it arrived.
     */
    private static int ribbonX;
    private static int ribbonSpeed;
    private static int ribbonTime;
    /**
     * One of the three portrait images, picked from difficulty in loadLevelAssets and unloaded by
     * releaseLevel.
     */
    private static ImageLoadTask portraitImage;
    /**
     * Result banner message, picked in updateGame when the shot is scored; textX is its scrolling
     * x.
     */
    private static String messageText;
    private static int textX;
    /**
     * Set when the aim is fired, so the launch banner (mode 32) draws dashes and a launch message.
     * Cleared when the shot is scored, so the result banner scrolls messageText instead.
     */
    private static boolean shotFired;
    /**
     * Index 0..5, added to message id 114 for the text shown while the launch banner holds.
     */
    private static int launchMessageIndex;
    private static int lastTrailTime;
    /**
     * Half-second blink for the start prompt, the result screens and the new-record band.
     */
    private static int slowBlinkTime;
    private static boolean slowBlink;
    /**
     * Level title x, moved left 4 px per tick in mode 4. titleMin is minus the title's pixel
     * width.
     */
    private static int titleX;
    private static int titleMin;
    private static String titleText;
    /**
     * Camera target during the intro pan, moving from the goal unit toward the player.
     */
    private static Vec2 panPos;
    private static boolean panDone;
    /**
     * Shared scratch vectors. A value taken from one is valid only until the next call that uses
     * the same vector.
     */
    public static Vec2 vecPool;
    public static Vec2 vecPool2;
    /**
     * loadTotal starts at 1, so the loading bar's width division has a nonzero divisor;
     * loadProgress over loadTotal is the filled share.
     */
    public static int loadTotal;
    public static int loadProgress;
    /**
     * The Canvas most recently constructed. Static code uses it to start the thread and to
     * register soft-key commands.
     */
    private static GameScreen instance;
    /**
     * Pending input bits: 1 up, 2 down, 4 left, 8 right and 16 fire from game actions; 128, 1024
     * and 8192 from keys 2, 5 and 8; 32768 for '#', 65536 for '*'; 131072 from the left-labelled
     * command; 262144 from the right-labelled command or key code -8.
     */
    public static int keyFlags;
    /**
     * Command priorities for the left- and right-labelled commands; computeSoftKeyPriorities swaps
     * them when GameMIDletAQUA.swapKeys is set.
     */
    public static int leftPriority;
    public static int rightPriority;
    /**
     * The two Command objects currently registered by setSoftKeys. They are replaced, never
     * edited.
     */
    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * When on, '*' during play passes the level. It is toggled in menu 10, which the menus offer
     * only when cheats are enabled.
     */
    public static boolean levelSkipCheat;
    /**
     * The loop in run keeps going only while its own thread is still this value, so assigning a
     * new thread or null stops the old loop after its current pass.
     */
    public static Thread gameThread;
    /**
     * Makes drawGameScreen redraw the HUD and bottom bar on the next frame. It is set by menu
     * changes and while the soft-key bar slides away.
     */
    public static boolean repaintAll;
    /**
     * Sum of levelScores, recomputed by loadSaveData and saveData and shown on the scores page.
     */
    public static int totalScore;
    /**
     * Frame height of stripRunner1, used to place the timing bar vertically.
     */
    public static int runnerHeight;
    /**
     * Own copies of the listener and of the two commands. addCommand and setCommandListener are
     * overridden, so the platform never gets them, and drawSoftKeys paints firstCommand on the
     * left and secondCommand on the right.
     */
    private static CommandListener commandListener;
    private static Command firstCommand;
    private static Command secondCommand;
    /**
     * Paint count since the last setMenu. In states 16, 32 and 64 it slides the soft-key bar off
     * after 20 frames.
     */
    private static int idleFrames;
    /**
     * Height of the soft-key bar: font height plus 4 px.
     */
    private static int softKeyH;
    /**
     * Wall-clock ms of the previous pass, used only to pace the sleep in run.
     */
    public static long lastTickTime;
    /**
     * Demo and up-sell switches derived from GameMIDletAQUA in initResources; flagA and flagB also
     * change what happens after a level-2 result.
     */
    public static boolean flagA;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    /**
     * Menu entries as bytes. Outside the language menu each byte is both the message id of its
     * label and the action code that handleMenuInput switches on, and these lists end with -1,
     * which setMenu leaves out of itemCount. languageMenuKeys instead holds indexes into
     * GameMIDletAQUA.langFiles.
     */
    public static byte[] mainMenuKeys;
    public static byte[] pauseMenuKeys;
    public static final byte[] helpMenuKeys;
    public static final byte[] characterMenuKeys;
    public static final byte[] soundOnMenuKeys;
    public static final byte[] soundOffMenuKeys;
    public static final byte[] levelSkipOnMenuKeys;
    public static final byte[] levelSkipOffMenuKeys;
    public static final byte[] languageMenuKeys;

    static {
        limitHit = false;
        defaultFont = Font.getDefaultFont();
        smallFont = Font.getFont(0, 0, 16);
        soundOn = true;
        levelScores = new int[16];
        state = 2;
        // Seeded from the clock, so aim jitter, random levels, puffs and banner messages differ
        // between runs.
        random = new Random(System.currentTimeMillis());
        units = new Unit[60];
        levelUnlocked = false;
        needsResume = false;
        launchPoint = new Vec2();
        dashPos = new Vec2[5];
        dashVel = new Vec2[5];
        dashSide = new int[5];
        panPos = new Vec2();
        vecPool = new Vec2();
        vecPool2 = new Vec2();
        loadTotal = 1;
        keyFlags = 0;
        levelSkipCheat = false;
        repaintAll = true;
        idleFrames = 0;
        // Fills the five dash vectors; the banner code only calls set and add on them, so they
        // must exist before the first banner.
        int n = 4;
        while (n >= 0) {
            GameScreen.dashPos[n] = new Vec2();
            GameScreen.dashVel[n] = new Vec2();
            --n;
        }
        // Fixed sub-menu lists. The sound and cheat menus each have an on and an off variant, so
        // the entry shown matches the current setting, and each is followed by 33, which
        // handleMenuInput treats as going back.
        helpMenuKeys = new byte[]{10, 11, -1};
        characterMenuKeys = new byte[]{37, 38, 39, -1};
        soundOnMenuKeys = new byte[]{27, -1};
        soundOffMenuKeys = new byte[]{28, -1};
        levelSkipOnMenuKeys = new byte[]{121, 33, -1};
        levelSkipOffMenuKeys = new byte[]{122, 33, -1};
        languageMenuKeys = new byte[]{0, 1, 2, 3, 4, 5, 6};
    }

    /**
     * Sizes the layout from the full-screen canvas, then creates and loads imgSplash and becomes
     * the static instance and its own command listener. screenW and screenH are set before
     * GameState.updateViewSize is called.
     */
    public GameScreen() {
        // Full-screen mode is set before the size is read, so getHeight covers the whole display
        // and the bottom softKeyH pixels are kept for the drawn soft-key bar.
        this.setFullScreenMode(true);
        softKeyH = GameScreen.defaultFont.getHeight() + 4;
        playH = screenH = this.getHeight();
        playH -= softKeyH;
        screenW = this.getWidth();
        centerX = screenW >> 1;
        GameState.updateViewSize();
        imgSplash = new ImageLoadTask(1);
        GameScreen.imgSplash.loaded = true;
        GameScreen.imgSplash.load();
        GameScreen.instance = this;
        // Goes to the overridden setCommandListener, which only stores the listener statically for
        // dispatchSoftKey.
        this.setCommandListener(this);
    }

    /**
     * Switches the screen and, for every state but the menu, rebuilds both soft-key commands from
     * message ids, where -1 gives a blank label. The menu (8) keeps the labels setMenu gives it
     * and only asks for a full redraw. For example, state 4 gets right label 32 at once, but left
     * label 3 only once introState is above 0.
     */
    public static final void changeState(int newState) {
        if (newState != 8) {
            int leftLabel = -1;
            int rightLabel = -1;
            switch (newState) {
                case 4: {
                    if (introState > 0) {
                        leftLabel = 3;
                    }
                    rightLabel = 32;
                    break;
                }
                case 32: {
                    rightLabel = 2;
                    break;
                }
                case 128:
                case 256: {
                    // For flagB on level 2, the labels change, since fire on that screen opens the
                    // buy link (demoUrl) and does not replay.
                    leftLabel = GameScreen.flagB && GameState.levelIndex == 2 ? 137 : (GameScreen.levelUnlocked ? 6 : 40);
                    rightLabel = GameScreen.flagB && GameState.levelIndex == 2 ? 136 : 41;
                    break;
                }
                case 1024: {
                    leftLabel = 139;
                    rightLabel = 140;
                    break;
                }
            }
            GameScreen.setSoftKeys(leftLabel, rightLabel);
        } else {
            GameScreen.repaintAll = true;
        }
        GameScreen.state = newState;
    }

    /**
     * Per-difficulty constant: 0 gives 30, 1 gives 45, 2 gives 20, and any other value gives 0.
     */
    public static final int getStartOffset() {
        switch (difficulty) {
            case 0: {
                return 30;
            }
            case 1: {
                return 45;
            }
            case 2: {
                return 20;
            }
        }
        return 0;
    }

    /**
     * True for modes 8, 16 and 64, since 0x58 is 64 + 16 + 8; mode 512 is judged by modeAlt.
     * drawGameScreen uses it to draw the top progress bar and to force a full redraw.
     */
    private static boolean showsRunUpBar() {
        int key = GameScreen.mode;
        if (key == 512) {
            key = GameScreen.modeAlt;
        }
        if ((key & 0x58) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 0xDA0 is 2048 + 1024 + 256 + 128 + 32, so the distance box shows from the launch banner
     * through blast, flight, landing and tally.
     */
    private static boolean showsDistance() {
        int key = GameScreen.mode;
        if (key == 512) {
            key = GameScreen.modeAlt;
        }
        if ((key & 0xDA0) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only mode 8, or modeAlt 8 under mode 512, draws the timing bar.
     */
    private static boolean isRunUp() {
        int key = GameScreen.mode;
        if (key == 512) {
            key = GameScreen.modeAlt;
        }
        if (key == 8) {
            return true;
        }
        return false;
    }

    /**
     * Negates a negative draw and takes the remainder by 997; for example, a draw of -2000 gives
     * 2000 % 997 = 6. Callers reduce it further with their own modulus.
     */
    public static final int randomBelow997() {
        int r = GameScreen.random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return r % 997;
    }

    /**
     * Same folding with modulus 256; used for the aim spread and the launch message index.
     */
    private static int random256() {
        int r = GameScreen.random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return r % 256;
    }

    /**
     * Maps a folded draw r to 512 - r % 1025, which is 512 for remainder 0 and -512 for remainder
     * 1024. That is up to half a position unit of jitter either way around launchPoint.
     */
    public static final int randomOffset() {
        int r = GameScreen.random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return 512 - r % 1025;
    }

    /**
     * Maps key code -21 to 1 and -22 to 2, the same pairing dispatchSoftKey uses for firstCommand
     * and secondCommand; any other code gives 0.
     */
    private static int keyToSide(int keyCode) {
        int side = 0;
        switch (keyCode) {
            case -21: {
                side = 1;
                break;
            }
            case -22: {
                side = 2;
            }
        }
        return side;
    }

    /**
     * Turns raw key codes into keyFlags bits; only soft keys act here, through dispatchSoftKey and
     * commandAction. The checks run in order: key 0 is dropped, in the first title phase only one
     * soft key passes, mode 8 ignores keys while Level.swingPressed is set, then soft keys, then
     * the five game actions. Only codes that map to none of these reach the final switch.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 48) {
            return;
        }
        // While the first title image shows (state 4, introState 0), only the soft key on side 2,
        // or on side 1 when swapKeys is set, gets through; every other key is ignored.
        if (!GameMIDletAQUA.swapKeys && GameScreen.keyToSide(keyCode) != 2 && GameScreen.state == 4 && introState == 0) {
            return;
        }
        if (GameMIDletAQUA.swapKeys && GameScreen.keyToSide(keyCode) != 1 && GameScreen.state == 4 && introState == 0) {
            return;
        }
        if (Level.swingPressed && GameScreen.mode == 8) {
            return;
        }
        // A soft key with a registered command is consumed here and never also sets a game-action
        // bit.
        if (GameScreen.dispatchSoftKey(keyCode, this)) {
            return;
        }
        int gameAction = this.getGameAction(keyCode);
        switch (gameAction) {
            case 1: {
                keyFlags |= 1;
                return;
            }
            case 6: {
                keyFlags |= 2;
                return;
            }
            case 2: {
                keyFlags |= 4;
                return;
            }
            case 5: {
                keyFlags |= 8;
                return;
            }
            case 8: {
                keyFlags |= 16;
                return;
            }
        }
        // Reached only when getGameAction gave none of the five actions above. Keys 2, 5 and 8
        // also set the up, fire and down bits, so they work like the matching game actions.
        switch (keyCode) {
            case 35: {
                keyFlags |= 32768;
                break;
            }
            case -8: {
                keyFlags |= 262144;
                break;
            }
            case 42: {
                keyFlags |= 65536;
                break;
            }
            case 48: {
                keyFlags |= 32;
                break;
            }
            case 50: {
                keyFlags |= 128;
                keyFlags |= 1;
                break;
            }
            case 53: {
                keyFlags |= 1024;
                keyFlags |= 16;
                break;
            }
            case 56: {
                keyFlags |= 8192;
                keyFlags |= 2;
                break;
            }
        }
    }

    /**
     * Drops every pending bit. Callers do this right after acting on input, so one press is not
     * handled again on the next tick.
     */
    public static void clearInput() {
        keyFlags = 0;
    }

    /**
     * Creates every image task, strip and particle path for the current language and loads the
     * ones the menus and title need now; loadLevelAssets loads the play images later. It runs
     * after a language is chosen and must come before initResources, which reads the arrow images.
     */
    public static void loadSprites() {
        imgNearLayer = new ImageLoadTask(4);
        imgFarLayer = new ImageLoadTask(5);
        imgSpeedBar = new ImageLoadTask(7);
        imgSpeedo = new ImageLoadTask(8);
        imgAimGauge = new ImageLoadTask(22);
        imgPowerBar = new ImageLoadTask(6);
        imgPressMark = new ImageLoadTask(21);
        imgNeedle = new ImageLoadTask(20);
        imgArrowUp = new ImageLoadTask(64);
        imgArrowDown = new ImageLoadTask(63);
        imgDash0 = new ImageLoadTask(148);
        imgDash1 = new ImageLoadTask(149);
        imgBannerTile = new ImageLoadTask(147);
        imgPortrait1 = new ImageLoadTask(34);
        imgPortrait2 = new ImageLoadTask(41);
        imgPortrait0 = new ImageLoadTask(27);
        imgShadow = new ImageLoadTask(135);
        imgLaunchOverlay = new ImageLoadTask(33);
        stripBigDigits = new ImageStrip(9, 10, 1);
        stripSmallDigits = new ImageStrip(10, 10, 10);
        stripRunner1 = new ImageStrip(28, 5, 5);
        stripRunner0 = new ImageStrip(23, 4, 4);
        stripRunner2 = new ImageStrip(35, 6, 6);
        stripPressFlash = new ImageStrip(42, 3, 3);
        stripType6 = new ImageStrip(45, 10, 10);
        stripPuff = new ImageStrip(55, 5, 5);
        stripDust = new ImageStrip(60, 3, 3);
        stripBonusArea = new ImageStrip(72, 3, 3);
        stripTrampoline = new ImageStrip(75, 2, 2);
        stripType9 = new ImageStrip(87, 8, 8);
        stripType8 = new ImageStrip(77, 10, 10);
        stripType1 = new ImageStrip(95, 8, 8);
        stripType0 = new ImageStrip(111, 8, 8);
        stripType0Spent = new ImageStrip(103, 8, 8);
        stripType2 = new ImageStrip(119, 4, 4);
        stripType4 = new ImageStrip(123, 4, 4);
        stripType5 = new ImageStrip(127, 8, 8);
        stripBumper = new ImageStrip(69, 2, 2);
        stripArmedTarget = new ImageStrip(71, 1, 1);
        stripRocket = new ImageStrip(136, 1, 1);
        stripProgressMarks = new ImageStrip(150, 4, 4);
        stripTarget = new ImageStrip(137, 1, 1);
        stripPipe = new ImageStrip(138, 2, 2);
        stripReward = new ImageStrip(66, 3, 3);
        stripType19 = new ImageStrip(140, 1, 1);
        stripType20 = new ImageStrip(141, 1, 1);
        stripType21 = new ImageStrip(146, 1, 1);
        stripType21Moving = new ImageStrip(142, 4, 4);
        stripType22 = new ImageStrip(154, 4, 4);
        stripTallyIcons = new ImageStrip(158, 3, 3);
        GameScreen.imgStart = new ImageLoadTask(3);
        GameScreen.imgStart.loaded = true;
        GameScreen.imgTitle = new ImageLoadTask(2);
        GameScreen.imgTitle.loaded = true;
        GameScreen.imgBackdrop = new ImageLoadTask(65);
        pathEmbers = new Path(0);
        pathPuffs = new Path(1);
        pathFlashes = new Path(3);
        pathDust = new Path(1);
        // The three reward paths share the reward strip; loadLevelAssets gives them frame indexes
        // 0, 1 and 2.
        pathRewardSmall = new Path(2);
        pathRewardMedium = new Path(2);
        pathRewardLarge = new Path(2);
        pathTrail = new Path(3);
        // Reading the save here sets soundOn, maxLevel, levelScores and totalScore before the
        // menus read them.
        GameScreen.loadSaveData();
        GameScreen.stripBigDigits.loadFrames();
        GameScreen.imgStart.load();
        GameScreen.imgTitle.load();
        GameScreen.imgBackdrop.load();
        GameScreen.imgArrowUp.load();
        GameScreen.imgArrowDown.load();
        GameScreen.imgPortrait1.load();
        GameScreen.imgPortrait0.load();
        GameScreen.imgPortrait2.load();
        GameScreen.stripRunner1.loadFrames();
        // stripRunner1 is loaded only to read its frame height for runnerHeight, and is unloaded again.
        runnerHeight = GameScreen.stripRunner1.frames[0].getHeight();
        GameScreen.stripRunner1.unloadFrames();
        GameScreen.stripProgressMarks.loadFrames();
        GameScreen.stripTallyIcons.loadFrames();
    }

    /**
     * Wraps the six result-screen texts to screenW - 10 with defaultFont and sets each source slot
     * in Messages.messages to null, so the wrapped arrays keep the only copy. It needs screenW
     * from the constructor.
     */
    public static void loadStrings() {
        textUnlocked = GameScreen.wrapText(Messages.get(36), screenW - 10, defaultFont);
        Messages.messages[36] = null;
        textQualified = GameScreen.wrapText(Messages.get(109), screenW - 10, defaultFont);
        Messages.messages[109] = null;
        textFlagA = GameScreen.wrapText(Messages.get(18), screenW - 10, defaultFont);
        Messages.messages[18] = null;
        textFlagB = GameScreen.wrapText(Messages.get(131), screenW - 10, defaultFont);
        Messages.messages[131] = null;
        textNotQualified = GameScreen.wrapText(Messages.get(111), screenW - 10, defaultFont);
        Messages.messages[111] = null;
        textAllLevelsDone = GameScreen.wrapText(Messages.get(110), screenW - 10, defaultFont);
        Messages.messages[110] = null;
    }

    public final void hideNotify() {
    }

    /**
     * Runs when the canvas becomes visible again and blocks the caller for 500 ms first. If the
     * level was loading, in intro setup or in play (state bits 16, 64 or 32, together 112),
     * needsResume is set, and the next play tick opens the pause menu.
     */
    public final void showNotify() {
        try {
            Thread.sleep(500L);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if ((GameScreen.state & 112) != 0) {
            needsResume = true;
        }
    }

    /**
     * Game loop. Each pass measures the wall-clock time since the last pass, runs one updateState,
     * then repaints and waits in serviceRepaints, so the next update starts only after the paint.
     * It sleeps frameMillis minus the elapsed time and skips the sleep when a pass took that long
     * already. updateState's return value is ignored, so a false result does not stop the loop.
     */
    public final void run() {
        try {
            Thread current = Thread.currentThread();
            do {
                long now = System.currentTimeMillis();
                int dt = (int)(now - lastTickTime);
                lastTickTime = now;
                GameScreen.updateState(dt);
                this.repaint();
                this.serviceRepaints();
                if (dt < GameMIDletAQUA.frameMillis) {
                    try {
                        Thread.sleep(GameMIDletAQUA.frameMillis - dt);
                    }
                    catch (Exception e) {
                    }
                }
            } while (current == gameThread);
        }
        catch (Throwable t) {
            // the game loop ends on any error
        }
    }

    /**
     * Resets lastTickTime so the first dt is near zero, then starts the loop on the static
     * instance. Calling it again replaces gameThread, and the older loop ends after its current
     * pass.
     */
    public static final void startThread() {
        lastTickTime = System.currentTimeMillis();
        gameThread = new Thread(instance);
        gameThread.start();
    }

    /**
     * One tick of the screen state machine; keys is a snapshot of keyFlags taken before any
     * handler runs. Cases that return make their own transition. Cases that break (state 2, and
     * state 1024 with no key) fall through to enterTransition, so the loading bar lasts one tick
     * and the sound prompt is set again each tick until answered. An unknown state returns false
     * and does nothing else.
     */
    private static boolean updateState(int dt) {
        int keys = keyFlags;
        // uiTime advances a fixed 50 ms per tick regardless of the measured dt.
        uiTime += 50;
        // blinkTime trails uiTime, and the toggle needs a gap above 150, so blink flips every
        // fourth tick, i.e. every 200 ms of uiTime.
        if (uiTime - blinkTime > 150) {
            blinkTime = uiTime;
            blink = !blink;
        }
        switch (GameScreen.state) {
            case 2: {
                break;
            }
            case 4: {
                // Exactly bit 262144, the right-labelled command or key -8 on its own, exits from
                // either title phase.
                if (keys == 262144) {
                    GameMIDletAQUA.exit();
                    return false;
                }
                if (GameScreen.introState == 0) {
                    // After 2000 ms of uiTime the first title image gives way to the start image.
                    // Calling changeState(4) again now that introState is 1 adds the left label.
                    if (GameScreen.uiTime - GameScreen.introStart > 2000) {
                        GameScreen.introStart = GameScreen.uiTime;
                        GameScreen.introState = 1;
                        GameScreen.changeState(4);
                        GameScreen.imgTitle.unload();
                    }
                } else {
                    // 131088 is the fire bit 16 plus the left-labelled command 131072. Either of
                    // them, or 2000 ms on the start image, moves on to the main menu.
                    if ((keys & 131088) != 0 || GameScreen.uiTime - GameScreen.introStart > 2000) {
                        return GameScreen.restartGame();
                    }
                    if (GameScreen.uiTime - GameScreen.slowBlinkTime > 500) {
                        GameScreen.slowBlinkTime = GameScreen.uiTime;
                        slowBlink = !slowBlink;
                    }
                }
                return true;
            }
            case 8: {
                return GameScreen.handleMenuInput();
            }
            case 16: {
                // The state becomes 64 before loading, so the next tick runs the intro setup. A
                // false from loading or startLevel ends the tick with false and leaves the state
                // at 64.
                GameScreen.changeState(64);
                if (!GameScreen.loadLevelAssets()) {
                    return false;
                }
                if (!GameScreen.startLevel(currentLevel)) {
                    return false;
                }
                return true;
            }
            case 64: {
                GameScreen.changeState(32);
                // The camera first jumps to the level start. With a goal unit it is then moved to
                // that unit's position, and mode 4 pans back toward the player.
                GameState.setTarget(Level.position);
                GameState.following = false;
                if (!GameState.updateCamera()) {
                    return false;
                }
                gameTime = 0;
                titleX = screenW;
                titleText = GameState.levelTitle;
                // titleMin is minus the title's width, so the strip disappears once the text has
                // scrolled fully off the left edge.
                titleMin = -smallFont.stringWidth(GameScreen.titleText);
                panDone = true;
                if (GameState.goalUnit != null) {
                    panPos.set(GameState.goalUnit.pos);
                    GameState.setTarget(panPos);
                    GameState.following = false;
                    if (!GameState.updateCamera()) {
                        return false;
                    }
                    panDone = false;
                }
                // Falls into case 32, so the first play tick runs in this same pass.
                GameScreen.mode = 4;
                GameScreen.blinkTime = 0;
                GameScreen.blink = false;
            }
            // fall through
            case 32: {
                if (!GameScreen.updateGame()) {
                    return false;
                }
                return true;
            }
            case 256: {
                // stepStart was set when the level was unlocked. After 2000 ms of gameTime the
                // unlock text gives way to the normal result text.
                if (GameScreen.gameTime - stepStart > 2000) {
                    GameScreen.changeState(128);
                }
            }
            // fall through
            case 128: {
                gameTime += 50;
                if (gameTime - slowBlinkTime > 500) {
                    slowBlinkTime = gameTime;
                    slowBlink = !slowBlink;
                }
                // On the result screens, fire or the left soft key replays currentLevel. With
                // flagB on level 2, it opens demoUrl and exits instead.
                if ((keyFlags & 131088) != 0) {
                    if (GameScreen.flagB && GameState.levelIndex == 2) {
                        try {
                            GameMIDletAQUA.instance.platformRequest(GameMIDletAQUA.demoUrl);
                        }
                        catch (Exception e) {
                        }
                        GameMIDletAQUA.exit();
                        return true;
                    }
                    // advanceLevel has already raised currentLevel on an unlock, so fire on the
                    // unlock screen starts the newly unlocked level, not the one just played.
                    GameScreen.clearInput();
                    GameScreen.releaseLevel();
                    if (!GameScreen.loadLevelAssets()) {
                        return false;
                    }
                    if (!GameScreen.startLevel(currentLevel)) {
                        return false;
                    }
                    GameScreen.clearInput();
                    // changeState(64) skips state 16 here, because the assets were loaded in this
                    // same tick.
                    GameScreen.changeState(64);
                }
                // 262176 is the right-labelled command (262144) plus bit 32. Either leads back to
                // the main menu and restarts SoundPlayer with the same sound id that resumeGame
                // uses.
                if ((keyFlags & 262176) != 0) {
                    GameScreen.clearInput();
                    GameScreen.releaseLevel();
                    GameScreen.changeState(8);
                    SoundPlayer.stop();
                    SoundPlayer.play(131073);
                    return GameScreen.showMainMenu();
                }
                return true;
            }
            case 1024: {
                // The right-labelled command on its own turns sound off, and fire or the
                // left-labelled command turns it on. Both then go to the title via resumeGame, and
                // nothing is saved here.
                if (keys == 262144) {
                    GameScreen.clearInput();
                    soundOn = false;
                    SoundPlayer.setEnabled(false);
                    return GameScreen.resumeGame();
                }
                if ((keys & 131088) != 0) {
                    GameScreen.clearInput();
                    soundOn = true;
                    SoundPlayer.setEnabled(true);
                    return GameScreen.resumeGame();
                }
                break;
            }
            default: {
                return false;
            }
        }
        return GameScreen.enterTransition();
    }

    /**
     * Clears input and shows the sound prompt: state 1024, which paint fills with message 138 and
     * changeState labels with 139 and 140.
     */
    private static boolean enterTransition() {
        GameScreen.clearInput();
        GameScreen.changeState(1024);
        return true;
    }

    /**
     * Leaves the sound prompt for the title screen. It restarts the title timer in the first
     * phase, frees the splash image and, when sound is on, starts sound 131073.
     */
    private static boolean resumeGame() {
        GameScreen.clearInput();
        GameScreen.changeState(4);
        introState = 0;
        introStart = uiTime;
        imgSplash.unload();
        if (soundOn) {
            SoundPlayer.play(131073);
        }
        return true;
    }

    /**
     * Leaves the start image for the main menu, frees imgStart and returns setMenu's result.
     */
    private static boolean restartGame() {
        introStart = uiTime;
        keyFlags = 0;
        GameScreen.changeState(8);
        imgStart.unload();
        return GameScreen.showMainMenu();
    }

    /**
     * Draws the screen for the current state. The menu and play draw through helpers. State 2
     * draws the loading bar and returns before the soft keys. The other states paint a full
     * background and text, and drawSoftKeys paints the bottom bar last.
     */
    public final void paint(Graphics g) {
        if (GameScreen.state == 8) {
            GameScreen.drawMenu(g);
        } else if (GameScreen.state == 32) {
            GameScreen.drawGameScreen(g);
        } else {
            int barY;
            int barH;
            if (GameScreen.state == 2) {
                Image logo = ResourceManager.getImage(1);
                int logoH = logo.getHeight();
                // barX is really a y value, the top of the logo, placed so that logo, 4 px gap and
                // bar are centred as one block. For a 64 px logo, barH is 8, the block is 76 px
                // tall and the logo starts 38 px above the middle.
                int cy = screenH >> 1;
                barH = logoH >> 3;
                int totalH = logoH + barH + 4;
                int barX = cy - (totalH >> 1);
                int barW = logo.getWidth();
                // The fill scales the inner bar width, barW - 2, by loadProgress / loadTotal; for
                // barW 102 at 3 of 4 it is 75 px.
                int fillW = (barW - 2) * GameScreen.loadProgress / GameScreen.loadTotal;
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH + softKeyH);
                g.drawImage(logo, centerX, barX, 17);
                barY = barX + (logoH + 4);
                g.setColor(4473924);
                g.fillRect(screenW - barW >> 1, barY, barW, barH);
                if (fillW > 0) {
                    g.setColor(13421772);
                    g.fillRoundRect((screenW - barW >> 1) + 1, barY + 1, fillW, barH - 2, barH >> 1, barH >> 1);
                }
                return;
            }
            if (GameScreen.state == 4) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenW, screenH);
                if (GameScreen.introState == 0) {
                    g.drawImage(GameScreen.imgTitle.image, centerX, screenH >> 1, 3);
                } else {
                    Image img = GameScreen.imgStart.image;
                    int bx = screenW - img.getWidth() >> 1;
                    // The start image is centred, lifted 3 px, and never placed above the top
                    // edge.
                    int by = screenH - img.getHeight() >> 1;
                    by -= 3;
                    if (by < 0) {
                        by = 0;
                    }
                    g.drawImage(img, bx, by, 20);
                    g.setFont(defaultFont);
                }
            } else if (GameScreen.state == 1024) {
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                GameScreen.drawShadowText(g, Messages.messages[138], screenH >> 1, defaultFont);
            } else if (GameScreen.state == 128) {
                GameScreen.drawBackground(g);
                g.setFont(defaultFont);
                barH = 2 + GameScreen.defaultFont.getHeight();
                // Index 15 is the last of the 16 levels, so on it the all-levels text replaces the
                // qualified or demo text. A shot that did not qualify gets the not-qualified text
                // unless a level-2 demo flag applies.
                boolean aboveThreshold = GameState.levelIndex >= 15;
                String[] lines = GameState.levelIndex == 2 && GameScreen.flagA ? (aboveThreshold ? textAllLevelsDone : textFlagA) : (GameState.levelIndex == 2 && GameScreen.flagB ? (aboveThreshold ? textAllLevelsDone : textFlagB) : (GameState.qualified ? (aboveThreshold ? textAllLevelsDone : textQualified) : textNotQualified));
                // The text block is centred vertically: lines * barH is taken from screenH and the
                // rest halved.
                int cy = screenH - lines.length * barH >> 1;
                int li = 0;
                while (li < lines.length) {
                    GameScreen.drawCenteredText(g, lines[li], cy, defaultFont);
                    cy += barH;
                    ++li;
                }
            } else if (GameScreen.state == 256) {
                // State 256 is the unlock screen; on level 2 with a demo flag it shows that flag's
                // text instead.
                GameScreen.drawBackground(g);
                g.setFont(defaultFont);
                barH = 2 + GameScreen.defaultFont.getHeight();
                if (GameState.levelIndex == 2 && GameScreen.flagA) {
                    int cy = screenH - textFlagA.length * barH >> 1;
                    int li = 0;
                    while (li < textFlagA.length) {
                        GameScreen.drawCenteredText(g, textFlagA[li], cy, defaultFont);
                        cy += barH;
                        ++li;
                    }
                } else if (GameState.levelIndex == 2 && GameScreen.flagB) {
                    int cy = screenH - textFlagB.length * barH >> 1;
                    int li = 0;
                    while (li < textFlagB.length) {
                        GameScreen.drawCenteredText(g, textFlagB[li], cy, defaultFont);
                        cy += barH;
                        ++li;
                    }
                } else {
                    int cy = screenH - textUnlocked.length * barH >> 1;
                    int li = 0;
                    while (li < textUnlocked.length) {
                        GameScreen.drawCenteredText(g, textUnlocked[li], cy, defaultFont);
                        cy += barH;
                        ++li;
                    }
                }
            }
        }
        GameScreen.drawSoftKeys(g);
    }

    /**
     * Tiles imgBackdrop from the top-left corner until both screen edges are covered; the last row
     * and column may be cut off.
     */
    private static void drawBackground(Graphics g) {
        Image bg = GameScreen.imgBackdrop.image;
        int tileW = bg.getWidth();
        int tileH = bg.getHeight();
        int y = 0;
        while (y < screenH) {
            int x = 0;
            while (x < screenW) {
                g.drawImage(bg, x, y, 20);
                x += tileW;
            }
            y += tileH;
        }
    }

    /**
     * Draws one play frame: terrain and scenery first, then the HUD parts chosen by mode, then
     * overlays for the title strip, the tally, the wait-for-fire box and the banner.
     */
    private static void drawGameScreen(Graphics g) {
        // Only when mode has bit 256 and repaintAll is clear is the bottom 36 px left as an
        // earlier frame drew it. The clip stops the terrain from painting over it.
        boolean fullRedraw = repaintAll || GameScreen.showsRunUpBar() || (mode & 256) == 0;
        if (!fullRedraw) {
            g.setClip(0, 0, screenW, screenH - 36);
        }
        GameState.drawTerrain(g);
        GameScreen.drawScenery(g);
        if (fullRedraw) {
            GameState.drawHud(g);
            GameScreen.drawBottomBar(g);
            repaintAll = false;
        }
        if (GameScreen.showsDistance()) {
            GameScreen.drawDistance(g);
        }
        if (GameScreen.isRunUp()) {
            GameScreen.drawTimingBar(g);
        }
        if (GameScreen.showsRunUpBar()) {
            GameScreen.drawRunUpProgress(g);
        }
        g.setFont(defaultFont);
        if (GameScreen.mode == 4) {
            g.setFont(smallFont);
            if (GameScreen.titleX >= GameScreen.titleMin) {
                int barH = smallFont.getHeight() - 2;
                g.setColor(0);
                g.fillRect(-1, 0, screenW + 2, barH + 4);
                g.setColor(16776960);
                g.drawRect(-1, 0, screenW + 2, barH + 4);
                g.setColor(16777215);
                g.drawString(GameScreen.titleText, GameScreen.titleX, 4, 20);
            }
        }
        // Tally layout: two boxes inside a 78 px block centred on the screen. The upper one shows
        // the current row's icon and the points still to count, the lower one the running total.
        if (GameScreen.mode == 2048 && GameScreen.phase >= 2) {
            int w = stripTallyIcons.frameWidth;
            int h = Math.max(26, stripTallyIcons.frameHeight);
            int co1X = screenW - (68 + w) >> 1;
            int coW = 68 + w + 30;
            int coX = screenW - coW >> 1;
            int coY = screenH - 78 >> 1;
            int contentY = coY + 3;
            // While the final row shows and the score beats the stored best, a band with message
            // 108 blinks above the boxes.
            if (GameScreen.slowBlink && GameScreen.tallyRow == 3 && GameScreen.isNewRecord()) {
                int ty = contentY - GameScreen.defaultFont.getHeight() + 35;
                g.setColor(16776960);
                g.fillRect(0, ty - 1, screenW, GameScreen.defaultFont.getHeight() + 2);
                g.setColor(0);
                g.drawString(Messages.get(108), centerX, ty + 2, 17);
            }
            if (GameScreen.tallyRow != -1 && GameScreen.tallyRow != 3) {
                g.setColor(0);
                g.fillRect(coX, contentY - 3, coW, h + 5);
                g.setColor(16776960);
                g.drawRect(coX, contentY - 3, coW, h + 5);
                stripTallyIcons.draw(g, GameScreen.tallyRow, co1X - 1, contentY);
                GameScreen.drawNumber(g, GameScreen.tallyTarget - GameScreen.tallyCounted, co1X + 2 + w, contentY + 2, 4, 1, true);
            }
            contentY += 42;
            g.setColor(0);
            g.fillRect(coX, contentY - 3, coW, h + 5);
            g.setColor(16776960);
            g.drawRect(coX, contentY - 3, coW, h + 5);
            GameScreen.drawNumber(g, GameScreen.displayScore, co1X + 2 + w, contentY + 2, 4, 1, true);
        }
        // Mode 2 shows only the message 1 box and returns before the banner check.
        if (GameScreen.mode == 2) {
            g.setFont(smallFont);
            int barH = smallFont.getHeight() - 2;
            String msg = Messages.get(1);
            int mw = smallFont.stringWidth(msg);
            int mx = screenW - mw - 8 >> 1;
            int my = screenH - barH - 4 >> 1;
            int msgY = (screenH - barH - 2 >> 1) + 3;
            g.setColor(0);
            g.fillRect(mx, my, mw + 8, barH + 4);
            g.setColor(16776960);
            g.drawRect(mx, my, mw + 8, barH + 4);
            g.setColor(16777215);
            g.drawString(msg, centerX, msgY, 17);
            return;
        }
        if (GameScreen.mode == 32 || GameScreen.mode == 2048 && GameScreen.phase < 2) {
            GameScreen.drawBanner(g);
        }
    }

    /**
     * Draws the bar centred horizontally, with the press mark and the needle at offsets from
     * centerX - 7, all vertically centred on barY (anchor 6 is VCENTER plus LEFT). With a span of
     * 40, a needleOffset of 128 puts the needle 20 px right of the base.
     */
    private static void drawTimingBar(Graphics g) {
        Image barImg = GameScreen.imgPowerBar.image;
        int barX = screenW - barImg.getWidth() >> 1;
        // pressOffset and needleOffset are in 1/256 of span, so an offset of 256 moves a mark one
        // full span right of needleBaseX.
        int barY = 7 + (screenH - (runnerHeight + 52)) / 3;
        int span = (barImg.getWidth() >> 1) - 7;
        g.drawImage(barImg, barX, barY, 6);
        int needleBaseX = centerX - 7;
        g.drawImage(GameScreen.imgPressMark.image, needleBaseX + (span * pressOffset >> 8), barY, 6);
        g.drawImage(GameScreen.imgNeedle.image, needleBaseX + (span * needleOffset >> 8), barY, 6);
        if (flashActive) {
            // The flash frame is centred on the middle of the press mark.
            int beamX = needleBaseX + ((span * pressOffset >> 8) + (GameScreen.imgPressMark.image.getWidth() >> 1));
            Image beamFrame = stripPressFlash.frames[flashFrame];
            g.drawImage(beamFrame, beamX - (beamFrame.getWidth() >> 1), barY, 6);
        }
    }

    /**
     * Draws the speed bar with its cap image at the bottom left, and the aim gauge, the two-digit
     * angle and the needle at the bottom right.
     */
    private static void drawBottomBar(Graphics g) {
        int barY = screenH - 35;
        Image barImg = GameScreen.imgSpeedBar.image;
        int barW = barImg.getWidth();
        int barH = barImg.getHeight();
        int indicatorY = screenH - 2 - barH;
        // speedMax is set to 255 in startLevel and to Level.maxSpeed in the run-up. With 255,
        // speedNow 128 fills about half of barW.
        int fillW = barW * speedNow / GameScreen.speedMax;
        int emptyW = barW - fillW;
        g.setColor(16442205);
        g.fillRect(2 + fillW, indicatorY, emptyW, barH);
        g.setColor(14614564);
        g.fillRect(2, indicatorY, 2 + fillW, barH);
        g.drawImage(barImg, 2, indicatorY, 20);
        Image capImg = GameScreen.imgSpeedo.image;
        int capX = 2 + barImg.getWidth();
        g.drawImage(capImg, capX - capImg.getWidth(), indicatorY - capImg.getHeight(), 20);
        Image gaugeImg = GameScreen.imgAimGauge.image;
        // The gauge sits left of room for two big digits, their spacing and a 4 px gap.
        int gaugeX = screenW - gaugeImg.getWidth() - 4 - ((stripBigDigits.frameWidth << 1) + 5);
        int gaugeY = barY + 3;
        g.drawImage(gaugeImg, gaugeX, gaugeY, 20);
        GameScreen.drawNumber(g, aimAngle, gaugeX + gaugeImg.getWidth() + 4, gaugeY, 2, 1, true);
        g.setColor(16776960);
        g.drawRect(screenW - 3, gaugeY, 2, 2);
        int pivotX = gaugeX + 1;
        // The needle pivots 1 px in from the gauge's left edge and 2 px above its bottom edge.
        int pivotY = gaugeY + (gaugeImg.getHeight() - 2);
        Vec2 needle = vecPool;
        // aimAngle is an angle for MathUtil.setFromAngle. The result is scaled to (gauge width - 1) in
        // 1/1024 units, then shifted back down to whole pixels for drawLine. The y value is
        // subtracted because screen y grows downward.
        MathUtil.setFromAngle(needle, aimAngle);
        needle.scale(gaugeImg.getWidth() - 1 << 10);
        g.setColor(16711680);
        g.drawLine(pivotX, pivotY, pivotX + (needle.x >> 10), pivotY - (needle.y >> 10));
    }

    /**
     * flightDistance >> 1 is a 22.10 fixed-point value. The integer part shows 3 digits and the
     * fraction shows 2. For example, 1536 shows as 001.50.
     */
    private static void drawDistance(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 75, 31);
        g.setColor(16776960);
        g.drawLine(0, 31, 75, 31);
        g.drawLine(75, 0, 75, 31);
        int timeVal = flightDistance >> 1;
        // Clamped at 1023990, which shows as 999.99. At the clamp the digits are drawn only while
        // blink is set, so they flash.
        if (timeVal > 1023990) {
            timeVal = 1023990;
        }
        int intPart = timeVal >> 10;
        // fracPart turns the 10 fraction bits into hundredths: 512 gives 50 and 1023 gives 99.
        int fracPart = (timeVal & 1023) * 100 >> 10;
        if (timeVal < 1023990 || blink) {
            GameScreen.drawNumber(g, intPart, 5, 3, 3, 1, true);
            GameScreen.drawNumber(g, fracPart, 58, 3, 2, 1, false);
        }
    }

    /**
     * Top bar: a black strip the height of the progress-mark frames, an end mark (frame 3)
     * anchored at the right edge, a filled share up to the position, and the difficulty's mark at
     * the end of the fill.
     */
    private static void drawRunUpProgress(Graphics g) {
        int progressW = screenW - 10;
        Image[] frames = stripProgressMarks.frames;
        int topBarH = frames[0].getHeight();
        g.setColor(0);
        g.fillRect(0, 0, screenW, topBarH);
        g.drawImage(frames[3], screenW, 0, 24);
        int fillW;
        if (launchLineX >= Level.position.x) {
            // position.x and launchLineX are both in 1/1024 units. Each is shifted to whole units
            // before dividing, so the bar fills in proportion to x / launchLineX. launchLineX must
            // be at least 1024, or the divisor is 0.
            fillW = (progressW * Level.position.x >> 10) / (launchLineX >> 10);
        } else {
            fillW = progressW;
        }
        if (fillW != 0) {
            g.setColor(16776960);
            g.fillRect(1, 1, fillW, topBarH - 2);
        }
        g.drawImage(frames[difficulty], fillW, 0, 20);
    }

    /**
     * Draws the world sprites in camera space, clipped to leave the bottom 36 px free, then
     * restores a full-width clip of the original height. cx is the view's left edge, and viewY the
     * bottom of a viewH-tall window in 1/1024 units; both are passed to every draw.
     */
    private static void drawScenery(Graphics g) {
        int clipH = g.getClipHeight();
        int viewH = screenH - 45;
        g.setClip(0, 0, screenW, screenH - 36);
        int cx = GameState.getViewLeftRaw();
        // The window is centred on the camera y but never goes below world y 0: a camera at 100
        // with viewH 300 gives 100 - 150 = -50, so 0 is used.
        int clampY = (GameState.getCameraY() >> 10) - (viewH >> 1);
        if (clampY < 0) {
            clampY = 0;
        }
        // The paths are drawn in a fixed order, and later ones appear on top. Units are drawn
        // between the background paths and pathFlashes, Level and pathPuffs.
        int viewY = viewH + clampY << 10;
        pathEmbers.draw(g, cx, viewY);
        pathDust.draw(g, cx, viewY);
        pathTrail.draw(g, cx, viewY);
        pathRewardSmall.draw(g, cx, viewY);
        pathRewardMedium.draw(g, cx, viewY);
        pathRewardLarge.draw(g, cx, viewY);
        int ui = 0;
        while (ui < unitCount) {
            Unit u = units[ui];
            if (u.active) {
                u.draw(g, cx, viewY);
            }
            ++ui;
        }
        pathFlashes.draw(g, cx, viewY);
        Level.render(g, cx, viewY);
        pathPuffs.draw(g, cx, viewY);
        g.setClip(0, 0, screenW, clipH);
    }

    /**
     * Draws value right-aligned in a field of maxDigits digit frames, each digitW + spacing wide,
     * filling from the right with leading zeros. Higher digits are dropped: 7 with three digits
     * shows 007, and 1234 with three digits shows 234.
     */
    private static void drawNumber(Graphics g, int value, int x, int y, int maxDigits, int spacing, boolean bigFont) {
        int v = value;
        ImageStrip strip = bigFont ? stripBigDigits : stripSmallDigits;
        int digitW = strip.frameWidth;
        x += (digitW + spacing) * maxDigits;
        int i = maxDigits;
        while (i > 0) {
            --i;
            x -= digitW + spacing;
            int rest = v / 10;
            int digit = v - 10 * rest;
            v = rest;
            strip.draw(g, digit, x, y);
        }
    }

    /**
     * Centres text horizontally at y, with a dark copy 1 px down and right behind it; null is
     * skipped.
     */
    private static void drawCenteredText(Graphics g, String text, int y, Font font) {
        if (text != null) {
            g.setColor(0);
            int tx = screenW - font.stringWidth(text) >> 1;
            g.drawString(text, tx + 1, y + 1, 20);
            g.setColor(16777215);
            g.drawString(text, tx, y, 20);
        }
    }

    /**
     * Same drawing as drawCenteredText: centred, with a 1 px shadow, null skipped; used for the
     * sound prompt.
     */
    private static void drawShadowText(Graphics g, String text, int y, Font font) {
        if (text != null) {
            g.setColor(0);
            int tx = screenW - font.stringWidth(text) >> 1;
            g.drawString(text, tx + 1, y + 1, 20);
            g.setColor(16777215);
            g.drawString(text, tx, y, 20);
        }
    }

    private static boolean showMainMenu() {
        return GameScreen.setMenu(0);
    }

    /**
     * Stops sound and loads the HUD, particle and banner images used in play, then points each
     * particle path at its frames. It returns true in every path shown.
     */
    private static boolean loadLevelAssets() {
        SoundPlayer.stop();
        GameScreen.imgSpeedBar.load();
        GameScreen.imgSpeedo.load();
        GameScreen.stripSmallDigits.loadFrames();
        GameScreen.imgAimGauge.load();
        GameScreen.imgPowerBar.load();
        GameScreen.imgPressMark.load();
        GameScreen.imgNeedle.load();
        GameScreen.stripPressFlash.loadFrames();
        GameScreen.stripPuff.loadFrames();
        GameScreen.stripDust.loadFrames();
        GameScreen.stripReward.loadFrames();
        GameScreen.imgDash1.load();
        GameScreen.imgDash0.load();
        GameScreen.imgBannerTile.load();
        pathPuffs.frames = stripPuff.frames;
        pathFlashes.frames = stripPuff.frames;
        pathDust.frames = stripDust.frames;
        pathTrail.frames = stripPuff.frames;
        pathRewardSmall.frames = stripReward.frames;
        pathRewardMedium.frames = stripReward.frames;
        pathRewardLarge.frames = stripReward.frames;
        // The reward paths share one frames array; frame index 0, 1 or 2 sets which frame each one
        // uses.
        pathRewardMedium.frameIndex = 1;
        pathRewardLarge.frameIndex = 2;
        // portraitImage stays null for a difficulty outside 0..2, and load and unload would then fail.
        if (difficulty == 1) {
            // Only difficulty 1 also loads the shadow and launch overlay images.
            GameScreen.imgShadow.load();
            GameScreen.imgLaunchOverlay.load();
            portraitImage = GameScreen.imgPortrait1;
        } else if (difficulty == 2) {
            portraitImage = GameScreen.imgPortrait2;
        } else if (difficulty == 0) {
            portraitImage = GameScreen.imgPortrait0;
        }
        GameScreen.portraitImage.load();
        return true;
    }

    /**
     * Unloads the per-difficulty images loaded by loadLevelAssets, clears all particles and
     * scheduled actors, and clears any pending resume. The shared HUD images stay loaded.
     */
    private static void releaseLevel() {
        needsResume = false;
        GameScreen.imgShadow.unload();
        GameScreen.imgLaunchOverlay.unload();
        GameScreen.portraitImage.unload();
        GameScreen.resetParticles();
        ActorScheduler.flushAll();
    }

    /**
     * Resets the shot state to its start values: no speed, a 45 degree aim moving up, no distance
     * and no flash. It then passes the difficulty to Level, clears particles and actors, and
     * returns GameState.loadLevel's result.
     */
    private static boolean startLevel(int level) {
        GameScreen.speedNow = 0;
        GameScreen.speedMax = 255;
        GameScreen.aimAngle = 45;
        GameScreen.aimDirection = 1;
        GameScreen.flightDistance = 0;
        flashActive = false;
        firstFrame = true;
        Level.releaseStrip();
        Level.setDifficulty(GameScreen.difficulty);
        levelUnlocked = false;
        lastTrailTime = 0;
        GameScreen.resetParticles();
        ActorScheduler.flushAll();
        return GameState.loadLevel(level);
    }

    /**
     * Reads the single save record: hasSave, soundOn, maxLevel, then 16 level scores, 1 + 1 + 4 +
     * 64 = 70 bytes, the size saveData writes. With no record, or more than one, the store is
     * deleted and a fresh record is written from the current values. Any exception returns false
     * before soundOn is passed to SoundPlayer.
     */
    private static boolean loadSaveData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("aqp", true);
            if (rs.getNumRecords() == 1) {
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                GameMIDletAQUA.hasSave = dis.readBoolean();
                soundOn = dis.readBoolean();
                maxLevel = dis.readInt();
                totalScore = 0;
                int i = 0;
                while (i < 16) {
                    levelScores[i] = dis.readInt();
                    totalScore += levelScores[i];
                    ++i;
                }
                dis.close();
            } else {
                rs.closeRecordStore();
                GameScreen.deleteSaveData();
                if (!GameScreen.saveData()) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        SoundPlayer.setEnabled(soundOn);
        return true;
    }

    /**
     * Writes the same 70-byte layout and recomputes totalScore along the way. An empty store gets
     * the record through addRecord; otherwise record 1 is overwritten. It returns true only when
     * the record id ends up as 1, and any exception leaves recordId at 0 and gives false. RMS
     * numbers the first record of a store 1, so a freshly recreated store also passes.
     */
    private static boolean saveData() {
        int recordId = 0;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(70);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(GameMIDletAQUA.hasSave);
            dos.writeBoolean(soundOn);
            dos.writeInt(maxLevel);
            totalScore = 0;
            int i = 0;
            while (i < 16) {
                dos.writeInt(levelScores[i]);
                totalScore += levelScores[i];
                ++i;
            }
            byte[] data = baos.toByteArray();
            baos.close();
            RecordStore rs = RecordStore.openRecordStore("aqp", true);
            if (rs.getNumRecords() < 1) {
                recordId = rs.addRecord(data, 0, 70);
            } else {
                rs.setRecord(1, data, 0, 70);
                recordId = 1;
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
        if (recordId == 1) {
            return true;
        }
        return false;
    }

    /**
     * Errors, such as a store that does not exist yet, are ignored.
     */
    private static void deleteSaveData() {
        try {
            RecordStore.deleteRecordStore("aqp");
        }
        catch (Exception e) {
        }
    }

    /**
     * Unlocks one more level and makes it the current one. canUnlockNext has already required
     * levelIndex + 1 > maxLevel, so with maxLevel equal to levelIndex it ends at levelIndex + 1.
     */
    private static void advanceLevel() {
        ++maxLevel;
        ++currentLevel;
        levelUnlocked = true;
    }

    /**
     * Needs a qualified shot and a next index above maxLevel and below 16. On level 4 with
     * maxLevel 4, next is 5 and unlocks; replaying level 2 with maxLevel 6 does not. With
     * limitHit, next index 3 is refused.
     */
    private static boolean canUnlockNext() {
        if (!GameState.qualified) {
            return false;
        }
        int next = GameState.levelIndex + 1;
        if (next > maxLevel && next < 16) {
            if (GameScreen.limitHit && next == 3) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Compares the shot's score with the stored best for this level; an equal score is not a
     * record.
     */
    private static boolean isNewRecord() {
        if (GameState.score > levelScores[GameState.levelIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Stores a higher score and sets hasSave, then rewrites the whole record in every case and
     * returns saveData's result.
     */
    private static boolean saveScore() {
        if (GameState.score > levelScores[GameState.levelIndex]) {
            levelScores[GameState.levelIndex] = GameState.score;
            GameMIDletAQUA.hasSave = true;
        }
        return GameScreen.saveData();
    }

    /**
     * One play tick, dispatched on mode. The order is: pause check, scoring when mode is 1024, the
     * tally, the cheat skip, then each mode's own step. The aim step returns early, the blast step
     * returns when it hands over to flight, and the camera is updated last. A false from Level,
     * the actor scheduler or the camera makes the tick return false.
     */
    private static boolean updateGame() {
        int keys = keyFlags;
        // 294912 is the right-labelled command (262144) plus '#' (32768). Either one, or a pending
        // needsResume, opens the pause menu and keeps needsResume set, so the menus lead back to
        // it.
        if (needsResume || (keys & 294912) != 0) {
            needsResume = true;
            GameScreen.clearInput();
            GameScreen.changeState(8);
            SoundPlayer.stop();
            return GameScreen.setMenu(1);
        }
        if (mode == 1024) {
            // flightDistance holds 8ths of 1/1024 units of horizontal distance. Shifting right by 11
            // more gives the distance points in whole units divided by 2. So flightDistance 4096
            // gives 2 points.
            GameState.distancePoints = flightDistance >> 11;
            GameState.score = GameState.rewardPoints + GameState.distancePoints + GameState.impactPoints;
            // A threshold of 0 means the level has no qualifying score. In that case only a goal
            // unit (target, rocket, armed target) or the cheat's skip can set qualified.
            if (GameState.qualifyingScore != 0 && GameState.score >= GameState.qualifyingScore) {
                GameState.qualified = true;
            }
            phase = 0;
            startTime = gameTime;
            mode = 2048;
            subState = 0;
            shotFired = false;
            // Message id by difficulty: base 43, 65 or 54, then one of the first five for a
            // qualified shot, or one of the next six otherwise. Difficulty 0 without qualifying
            // gives 48..53.
            int strbase = 43;
            if (difficulty == 1) {
                strbase = 65;
            } else if (difficulty == 2) {
                strbase = 54;
            }
            if (GameState.qualified) {
                strbase = strbase + (GameScreen.randomBelow997() % 5);
            } else {
                strbase = strbase + 5 + GameScreen.randomBelow997() % 6;
            }
            GameScreen.messageText = Messages.get(strbase);
        }
        if (mode == 2048) {
            if (phase == 1 && (GameScreen.currentLevel != 1 || !GameState.qualified || (gameTime - startTime > 14800))) {
                slowBlinkTime = gameTime;
                // This ends phase 1 (the ribbon and message animation) and starts the score
                // tally. On level 1 with a qualifying score, it waits until 14800 ms after
                // startTime. Otherwise it switches on the next tick.
                slowBlink = false;
                tallyCounted = 0;
                tallyTarget = 0;
                displayScore = 0;
                tallyRow = -1;
                stepStart = gameTime;
                phase = 2;
            }
            if (phase == 2) {
                gameTime += 50;
                // First tally tick: row 0 starts with the distance points.
                if (tallyRow == -1) {
                    tallyRow = 0;
                    tallyTarget = GameState.distancePoints;
                    tallyCounted = 0;
                    stepStart = gameTime;
                } else if (tallyRow == 3) {
                    if (gameTime - slowBlinkTime > 500) {
                        slowBlinkTime = gameTime;
                        slowBlink = !slowBlink;
                    }
                    // The final row shows the full score, so a skipped count still ends on the
                    // right total.
                    displayScore = GameState.score;
                    if ((keys & 131088) != 0) {
                        GameScreen.clearInput();
                        // On level 2 with flagA the result leads to menu 19 instead of a result
                        // screen, and the score is not saved.
                        if (GameState.levelIndex == 2 && GameScreen.flagA) {
                            GameScreen.clearInput();
                            GameScreen.changeState(8);
                            return GameScreen.setMenu(19);
                        }
                        int nextMode;
                        if (GameScreen.canUnlockNext()) {
                            stepStart = gameTime;
                            GameScreen.advanceLevel();
                            nextMode = 256;
                        } else {
                            nextMode = 128;
                        }
                        GameScreen.changeState(nextMode);
                        return GameScreen.saveScore();
                    }
                } else if (tallyRow != 3) {
                    // Fire during counting skips straight to the final row.
                    if ((keys & 131088) != 0) {
                        GameScreen.clearInput();
                        stepStart = gameTime;
                        tallyRow = 3;
                        return true;
                    }
                    // The tally waits 500 ms on each row, then counts up by 5 per tick, with the
                    // last step cut short. For example, a target of 12 shows 5, 10, 12. Rows run
                    // distance, impact points, then reward points; after reward points, tallyRow
                    // becomes 3.
                    if (gameTime - stepStart > 500) {
                        int step = 5;
                        if (tallyCounted + 5 > tallyTarget) {
                            step = tallyTarget - tallyCounted;
                        }
                        tallyCounted += step;
                        displayScore += step;
                        // Finishing a row resets target and count to 0 and restarts the wait, so a
                        // later step finds 0 == 0 and moves to the next row. With distance 12, the
                        // steps land 550, 600 and 650 ms after stepStart, and row 1 starts at 1200
                        // ms. A row worth 0 just waits 550 ms.
                        if ((tallyCounted == tallyTarget) && tallyTarget != 0) {
                            stepStart = gameTime;
                            tallyCounted = 0;
                            tallyTarget = 0;
                        } else if (tallyCounted == tallyTarget) {
                            stepStart = gameTime;
                            if (tallyRow == 0) {
                                tallyRow = 1;
                                tallyTarget = GameState.impactPoints;
                                tallyCounted = 0;
                            } else if (tallyRow == 1) {
                                tallyRow = 2;
                                tallyTarget = GameState.rewardPoints;
                                tallyCounted = 0;
                            } else if (tallyRow == 2) {
                                tallyRow = 3;
                                tallyCounted = 0;
                                tallyTarget = 0;
                                stepStart = gameTime;
                            }
                        }
                    }
                }
            }
        }
        // The '*' key (65536) only skips the level when levelSkipCheat is on. It marks the level as
        // qualified and goes straight to the unlock check, with no tally.
        if (levelSkipCheat && (keys & 65536) != 0) {
            // The cheat skip also sends a level-2 flagA game to menu 19, and it saves no score.
            if (GameState.levelIndex == 2 && GameScreen.flagA) {
                GameScreen.clearInput();
                GameScreen.changeState(8);
                return GameScreen.setMenu(19);
            }
            GameScreen.clearInput();
            GameState.qualified = true;
            int nextMode;
            if (GameScreen.canUnlockNext()) {
                GameScreen.advanceLevel();
                nextMode = 256;
            } else {
                nextMode = 128;
            }
            GameScreen.changeState(nextMode);
            return true;
        }
        // Waiting for fire: fire switches to mode 8, and all other input is discarded.
        if (mode == 2) {
            if ((keys & 16) != 0) {
                mode = 8;
            }
            GameScreen.clearInput();
            return true;
        }
        if (mode == 4) {
            titleX -= 4;
            if (!panDone) {
                // The pan moves 4000 left and 2000 down per tick in position units. It stops
                // descending at y 0 and ends when it reaches the player's x.
                panPos.x -= 4000;
                panPos.y -= 2000;
                if (panPos.y < 0) {
                    panPos.y = 0;
                }
                if (panPos.x < GameState.player.pos.x) {
                    panPos.x = GameState.player.pos.x;
                    panDone = true;
                }
            }
            // Fire, or the title gone with the pan done, puts the camera back on the level start
            // and switches to the wait-for-fire mode.
            if ((keys & 16) != 0 || titleX < titleMin && panDone) {
                GameState.setTarget(Level.position);
                GameState.following = false;
                if (!GameState.updateCamera()) {
                    return false;
                }
                gameTime = 0;
                mode = 2;
            }
            GameScreen.clearInput();
            return GameState.updateCamera();
        }
        // Banner animation for the launch banner (mode 32) and the result banner (mode 2048, phase
        // 0). For a qualified level-1 game the animation starts only after 10800 ms of gameTime
        // have passed since startTime; the else branch runs the same steps at once.
        if (mode == 32 || mode == 2048 && phase == 0) {
            if (currentLevel == 1 && GameState.qualified) {
                if (gameTime - startTime > 10800) {
                    int h = imgBannerTile.image.getHeight();
                    int w = portraitImage.image.getWidth();
                    // Fire during the result banner ends it at once: phase 1, height 0, and the
                    // text moved far off to the right.
                    if ((keys & 16) != 0 && mode == 2048) {
                        GameScreen.clearInput();
                        phase = 1;
                        slideH = 0;
                        textX = GameScreen.screenW << 1;
                    }
                    switch (subState) {
                        case 0: {
                            slideW = GameScreen.screenW;
                            slideH = 0;
                            subState = 1;
                            ribbonX = -w - 1;
                            ribbonSpeed = 20;
                            textX = GameScreen.screenW;
                            // Dashes start at a random x across the screen and a random y within
                            // the banner height, each with one of the two images.
                            int i = 0;
                            while (i < 5) {
                                dashSide[i] = GameScreen.randomBelow997() % 2;
                                dashPos[i].set(GameScreen.randomBelow997() % GameScreen.screenW, GameScreen.randomBelow997() % h);
                                dashVel[i].set(-5 - GameScreen.randomBelow997() % 10, 0);
                                ++i;
                            }
                            break;
                        }
                        case 1: {
                            // slideH and slideW grow by 10 below and are clamped to h and screenW
                            // after the switch. The exact equality is reached on the tick after
                            // the clamp.
                            if (slideH == h && slideW == GameScreen.screenW) {
                                subState = 2;
                            }
                            slideH += 10;
                            slideW += 10;
                            break;
                        }
                        case 2: {
                            // Portrait slide-in: the speed halves each tick but never drops below
                            // 1. From ribbonX -41 it goes to -21, -11, -6, -3, -1, 0 and 1, and
                            // then is clamped to 0.
                            ribbonX += ribbonSpeed;
                            ribbonSpeed -= ribbonSpeed >> 1;
                            if (ribbonSpeed <= 0) {
                                ribbonSpeed = 1;
                            }
                            if (ribbonX > 0) {
                                ribbonX = 0;
                                ribbonTime = gameTime;
                                // The launch banner holds (3) and then closes; the result banner
                                // scrolls its message (5) instead.
                                if (mode == 2048) {
                                    subState = 5;
                                    break;
                                }
                                subState = 3;
                            }
                            break;
                        }
                        case 3: {
                            // Holds for more than 1000 ms of gameTime with the portrait in place.
                            if (gameTime - ribbonTime > 1000) {
                                subState = 4;
                            }
                            break;
                        }
                        case 4: {
                            // Closing: once the height drops below 0, the launch banner calls
                            // startLevelEnd and the result banner moves on to phase 1.
                            slideH -= 10;
                            if (slideH < 0) {
                                slideH = 0;
                                if (mode != 2048) {
                                    GameScreen.startLevelEnd();
                                    return true;
                                }
                                phase = 1;
                            }
                            break;
                        }
                        case 5: {
                            // The message scrolls 4 px per tick from the right edge until its
                            // whole width is past the left edge; then the banner closes.
                            int textWidth = GameScreen.defaultFont.stringWidth(GameScreen.messageText);
                            GameScreen.textX -= 4;
                            if (textX >= -textWidth) break;
                            subState = 4;
                        }
                    }
                    int i = 0;
                    while (i < 5) {
                        boolean removed = false;
                        dashPos[i].add(dashVel[i]);
                        // A dash that has moved past its own image width off the left edge is
                        // moved back to the right edge. It gets a new side, a new height and a
                        // speed of 5..19 px per tick. The first fill, in subState 0, gives speeds of 5..14
                        // px.
                        if (dashSide[i] == 0 && dashPos[i].x < -imgDash0.image.getWidth() || dashSide[i] == 1 && dashPos[i].x < -imgDash1.image.getWidth()) {
                            removed = true;
                        }
                        if (removed) {
                            dashSide[i] = GameScreen.randomBelow997() % 2;
                            dashPos[i].set(GameScreen.screenW, GameScreen.randomBelow997() % h);
                            dashVel[i].set(-5 - GameScreen.randomBelow997() % 15, 0);
                        }
                        ++i;
                    }
                    if (slideW < 0) {
                        slideW = 0;
                    }
                    if (slideH < 0) {
                        slideH = 0;
                    }
                    if (slideH > h) {
                        slideH = h;
                    }
                    if (slideW > screenW) {
                        slideW = screenW;
                    }
                }
            } else {
                // Same steps as the delayed branch above, run from the first tick.
                int h = imgBannerTile.image.getHeight();
                int w = portraitImage.image.getWidth();
                if ((keys & 16) != 0 && mode == 2048) {
                    GameScreen.clearInput();
                    phase = 1;
                    slideH = 0;
                    textX = GameScreen.screenW << 1;
                }
                switch (subState) {
                    case 0: {
                        slideW = GameScreen.screenW;
                        slideH = 0;
                        subState = 1;
                        ribbonX = -w - 1;
                        ribbonSpeed = 20;
                        textX = GameScreen.screenW;
                        int i = 0;
                        while (i < 5) {
                            dashSide[i] = GameScreen.randomBelow997() % 2;
                            dashPos[i].set(GameScreen.randomBelow997() % GameScreen.screenW, GameScreen.randomBelow997() % h);
                            dashVel[i].set(-5 - GameScreen.randomBelow997() % 10, 0);
                            ++i;
                        }
                        break;
                    }
                    case 1: {
                        if (slideH == h && slideW == GameScreen.screenW) {
                            subState = 2;
                        }
                        slideH += 10;
                        slideW += 10;
                        break;
                    }
                    case 2: {
                        ribbonX += ribbonSpeed;
                        ribbonSpeed -= ribbonSpeed >> 1;
                        if (ribbonSpeed <= 0) {
                            ribbonSpeed = 1;
                        }
                        if (ribbonX > 0) {
                            ribbonX = 0;
                            ribbonTime = gameTime;
                            if (mode == 2048) {
                                subState = 5;
                                break;
                            }
                            subState = 3;
                        }
                        break;
                    }
                    case 3: {
                        if (gameTime - ribbonTime > 1000) {
                            subState = 4;
                        }
                        break;
                    }
                    case 4: {
                        slideH -= 10;
                        if (slideH < 0) {
                            slideH = 0;
                            if (mode != 2048) {
                                GameScreen.startLevelEnd();
                                return true;
                            }
                            phase = 1;
                        }
                        break;
                    }
                    case 5: {
                        int textWidth = GameScreen.defaultFont.stringWidth(GameScreen.messageText);
                        GameScreen.textX -= 4;
                        if (textX >= -textWidth) break;
                        subState = 4;
                        break;
                    }
                }
                int i = 0;
                while (i < 5) {
                    boolean removed = false;
                    dashPos[i].add(dashVel[i]);
                    if (dashSide[i] == 0 && dashPos[i].x < -imgDash0.image.getWidth() || dashSide[i] == 1 && dashPos[i].x < -imgDash1.image.getWidth()) {
                        removed = true;
                    }
                    if (removed) {
                        dashSide[i] = GameScreen.randomBelow997() % 2;
                        dashPos[i].set(GameScreen.screenW, GameScreen.randomBelow997() % h);
                        dashVel[i].set(-5 - GameScreen.randomBelow997() % 15, 0);
                    }
                    ++i;
                }
                if (slideW < 0) {
                    slideW = 0;
                }
                if (slideH < 0) {
                    slideH = 0;
                }
                if (slideH > h) {
                    slideH = h;
                }
                if (slideW > screenW) {
                    slideW = screenW;
                }
            }
        }
        // Blast: each tick adds one more puff around launchPoint, aimed in a random direction with
        // non-negative x and y and scaled to (5 + r % 3) << 10, i.e. 5120, 6144 or 7168.
        if (mode == 128) {
            pathPuffs.update();
            pathFlashes.update();
            Vec2 pos = vecPool.set(GameScreen.randomOffset(), GameScreen.randomOffset());
            pos.add(launchPoint);
            Vec2 vel = vecPool2.set(GameScreen.randomBelow997(), GameScreen.randomBelow997());
            vel.normalize();
            vel.scale(5 + GameScreen.randomBelow997() % 3 << 10);
            pathPuffs.emit(pos, vel);
            // The blast particles keep spawning for 150 ms of game time after launchPlayer before
            // the flight (mode 256) starts.
            if (gameTime - explodeStart > 150) {
                GameState.setTarget(GameState.player.pos);
                GameState.following = false;
                SoundPlayer.play(131075);
                mode = 256;
                return true;
            }
        }
        // Every mode that reaches this point advances gameTime by 50, the aim mode included.
        gameTime += 50;
        if (mode == 16) {
            flashActive = false;
            // The step grows with charge: speedNow * 10 / speedMax, plus 1. With speedNow 255 and
            // speedMax 255, the angle moves 11 degrees per tick plus a random 0 or 1, and bounceAimAngle
            // keeps it within 0..90.
            int step = GameScreen.speedNow * 10 / GameScreen.speedMax;
            GameScreen.aimAngle += GameScreen.aimDirection * ++step;
            GameScreen.aimAngle += GameScreen.randomBelow997() % 2;
            GameScreen.bounceAimAngle();
            // For the first 500 ms of aiming, input is dropped, so only a later press can fire.
            if (gameTime - aimStartTime < 500) {
                GameScreen.clearInput();
            } else if ((keys & 16) != 0) {
                // The spread is centred on zero: with aimSpread 10 the change is -5..4 degrees,
                // and the result is bounced back into 0..90.
                aimAngle += GameScreen.random256() % Level.aimSpread - (Level.aimSpread >> 1);
                GameScreen.bounceAimAngle();
                GameScreen.clearInput();
                GameScreen.subState = 0;
                shotFired = true;
                launchMessageIndex = GameScreen.random256() % 6;
                // A charge above 80% of maxSpeed shows the launch banner (mode 32) before the
                // shot. Anything less goes straight to startLevelEnd.
                if (GameScreen.speedNow * 100 / Level.maxSpeed > 80) {
                    mode = 32;
                } else {
                    GameScreen.startLevelEnd();
                }
            }
            return true;
        }
        // Level is ticked in mode 8, after startLevelEnd (mode 64) and in flight (mode 256); a
        // false from it ends the tick.
        if ((mode == 8 || mode == 64 || mode == 256) && !Level.tick()) {
            return false;
        }
        if (mode == 8 || mode == 256 || mode == 64 || mode == 2048) {
            pathDust.update();
            pathTrail.update();
            pathRewardSmall.update();
            pathRewardMedium.update();
            pathRewardLarge.update();
        }
        if (mode == 256 || mode == 2048) {
            // Actors step in flight, and in the tally only while firstFrame is clear; the settle
            // check below sets it, which stops them.
            if ((mode == 256 || mode == 2048 && !firstFrame) && !ActorScheduler.runSteps(200)) {
                return false;
            }
            // Distance is counted from launchPoint, the launch point set in launchPlayer, and is
            // never negative.
            flightDistance = GameState.player.pos.x - launchPoint.x >> 3;
            if (flightDistance < 0) {
                flightDistance = 0;
            }
            // At high speed the flight leaves a trail puff whenever more than 400 ms have passed
            // since the last one, moving at the player's velocity divided by 2048.
            if (mode == 256 && gameTime - lastTrailTime > 400 && GameState.player.vel.length() > 4000000) {
                lastTrailTime = gameTime;
                Vec2 trail = vecPool.set(GameState.player.vel);
                trail.x >>= 11;
                trail.y >>= 11;
                pathTrail.emit(GameState.player.pos, trail);
            }
            pathEmbers.update();
            pathPuffs.update();
            pathFlashes.update();
            int ui = 0;
            while (ui < unitCount) {
                // Every unit in use gets a behaviour update, active or not; drawScenery draws only
                // the active ones.
                units[ui].updateBehaviour();
                ++ui;
            }
            // the shot is over once the player has landed and almost stopped
            if (GameState.player.active && GameState.player.pos.y < 3000 && GameState.player.vel.length() < 1024) {
                // Landing turns flight into mode 1024, which is scored on the next tick; in the
                // tally mode the check only sets firstFrame again.
                if (mode != 2048) {
                    GameScreen.clearInput();
                    mode = 1024;
                }
                firstFrame = true;
            }
        }
        if (!GameState.updateCamera()) {
            return false;
        }
        return true;
    }

    /**
     * Copies the current speed into launchSpeed for launchPlayer, stops Level's speed and pattern,
     * sets Level.lastTick to the gameTime of the next tick and switches to mode 64.
     */
    private static void startLevelEnd() {
        launchSpeed = speedNow;
        Level.speed = 0;
        Level.resetPattern();
        Level.lastTick = gameTime + 50;
        mode = 64;
    }

    /**
     * Draws the banner strip through a clip that shows slideW by slideH around its centre: tiles,
     * then dashes or message, and the portrait on top. The caller's clip is saved first and
     * restored at the end.
     */
    private static void drawBanner(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Image bannerImage = imgBannerTile.image;
        // The banner sits at a quarter of the screen height. It is pushed down when half of
        // that would be less than half the image height plus 10. The clip set below then grows from
        // the centre as slideW and slideH grow.
        int baseY = screenH - (screenH >> 1) >> 1;
        if (baseY >> 1 < (bannerImage.getHeight() >> 1) + 10) {
            baseY = 10 + (bannerImage.getHeight() >> 1) << 1;
        }
        int y = baseY;
        g.setClip(centerX - (slideW >> 1), y - (slideH >> 1), slideW, slideH);
        // y becomes the banner's top edge; the dash y values are offsets from it.
        y -= bannerImage.getHeight() >> 1;
        int i = 0;
        int tileW = bannerImage.getWidth();
        while (i < screenW) {
            g.drawImage(bannerImage, i, y, 20);
            i += tileW;
        }
        Image dashImage1 = imgDash0.image;
        Image dashImage2 = imgDash1.image;
        // Before the shot, scrolling message text is drawn. After it, the dashes are drawn, and
        // while holding (subState 3) one of the six messages chosen by launchMessageIndex is shown.
        if (shotFired) {
            i = 0;
            while (i < 5) {
                if (dashSide[i] != 0) {
                    g.drawImage(dashImage2, dashPos[i].x, y + dashPos[i].y, 20);
                } else {
                    g.drawImage(dashImage1, dashPos[i].x, y + dashPos[i].y, 20);
                }
                ++i;
            }
            if (subState == 3) {
                g.setFont(defaultFont);
                g.setColor(0);
                int th = GameScreen.defaultFont.getHeight();
                String msg = Messages.get(114 + GameScreen.launchMessageIndex);
                // The launch message is drawn as a dark copy with a light copy 1 px up and left of
                // it, starting 5 px right of the portrait's width.
                g.drawString(msg, portraitImage.image.getWidth() + 5, y + (bannerImage.getHeight() - th >> 1) + 3, 20);
                g.setColor(16777215);
                g.drawString(msg, portraitImage.image.getWidth() + 5 - 1, y + (bannerImage.getHeight() - th >> 1) - 1 + 3, 20);
            }
        } else {
            g.setFont(defaultFont);
            g.setColor(16777215);
            int th = GameScreen.defaultFont.getHeight();
            g.drawString(messageText, textX, y + (bannerImage.getHeight() - th >> 1) + 3, 20);
        }
        g.drawImage(portraitImage.image, ribbonX, y, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Keeps aimAngle within 0..90 and flips aimDirection at each end. 95 is clamped to 90 and the
     * direction turns down. -3 is mirrored to 3 and the direction turns up.
     */
    private static void bounceAimAngle() {
        int over = 90 - GameScreen.aimAngle;
        if (over <= 0) {
            GameScreen.aimAngle += over;
            GameScreen.aimDirection = -1;
        }
        if (GameScreen.aimAngle <= 0) {
            GameScreen.aimAngle = -GameScreen.aimAngle;
            GameScreen.aimDirection = 1;
        }
    }

    /**
     * Starts the blast. Mode 128 and explodeStart hand control to updateGame's blast step, the
     * launch point is saved for the distance, the player gets the aimed velocity, and ten puffs
     * are emitted around the launch point at once.
     */
    public static void launchPlayer() {
        mode = 128;
        explodeStart = gameTime;
        launchPoint.set(GameState.player.pos);
        Vec2 v = vecPool;
        MathUtil.setFromAngle(v, aimAngle);
        // The launch speed scales with launchSpeed and (throwPower + 5), and is divided by the
        // player's mass in whole units. If mass is below 1024, that divisor is 0 and this throws
        // ArithmeticException.
        v.scale(launchSpeed * (Level.throwPower + 5) * 100 / (GameState.player.mass >> 10));
        GameState.player.vel.set(v);
        GameState.player.elapse(v.length());
        int i = 10;
        while (i > 0) {
            Vec2 pos = vecPool.set(GameScreen.randomOffset(), GameScreen.randomOffset());
            pos.add(launchPoint);
            Vec2 vel = vecPool2.set(GameScreen.randomBelow997(), GameScreen.randomBelow997());
            vel.normalize();
            vel.scale(5 + GameScreen.randomBelow997() % 3 << 10);
            pathPuffs.emit(pos, vel);
            --i;
        }
    }

    /**
     * Clears all eight particle paths; releaseLevel and startLevel call it, so no puffs carry over
     * into the next level.
     */
    private static void resetParticles() {
        pathFlashes.reset();
        pathPuffs.reset();
        pathEmbers.reset();
        pathDust.reset();
        pathTrail.reset();
        pathRewardSmall.reset();
        pathRewardMedium.reset();
        pathRewardLarge.reset();
    }

    /**
     * Paints the bottom bar with the two command labels, firstCommand left-aligned and
     * secondCommand right-aligned. During level load, intro setup and play the bar slides down out
     * of view.
     */
    private static void drawSoftKeys(Graphics g) {
        int w = screenW;
        int startY = GameScreen.playH + 1;
        int h = GameScreen.defaultFont.getHeight() + 4;
        if (GameScreen.state == 16 || GameScreen.state == 32 || GameScreen.state == 64) {
            // After 20 paints the bar moves down 1 px per paint; an 18 px bar is gone once
            // idleFrames reaches 38. repaintAll stays set while it moves, so the HUD is redrawn
            // over the uncovered area. Once the bar is gone the method returns early and
            // idleFrames stops counting.
            if (idleFrames > 20) {
                startY += idleFrames - 20;
            }
            if (startY > screenH) {
                return;
            }
            ++idleFrames;
            repaintAll = true;
        }
        g.setClip(0, startY, w, h);
        // Outside play, a 2 px black line separates the bar from the screen above it.
        if (!(GameScreen.state == 16 || GameScreen.state == 32 || GameScreen.state == 64)) {
            g.setColor(0);
            g.fillRect(0, startY, w, 2);
        }
        g.setColor(31681);
        g.fillRect(0, startY += 2, w, h);
        String leftLabel = null;
        String rightLabel = null;
        if (firstCommand != null) {
            leftLabel = firstCommand.getLabel();
        }
        if (secondCommand != null) {
            rightLabel = secondCommand.getLabel();
        }
        g.setFont(defaultFont);
        g.setColor(16777215);
        if (leftLabel != null) {
            g.drawString(leftLabel, 2, startY + 2, 20);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, screenW - 2, startY + 2, 24);
        }
    }

    /**
     * Replaces Canvas.addCommand without calling it, so commands never reach the platform's
     * command UI. Priority 1 becomes firstCommand, drawn on the left and sent by key -21; priority
     * 2 becomes secondCommand, drawn on the right and sent by key -22. Any other priority is
     * ignored.
     */
    public final void addCommand(Command cmd) {
        if (cmd != null) {
            int priority = cmd.getPriority();
            if (priority == 1) {
                GameScreen.firstCommand = cmd;
                return;
            }
            if (priority == 2) {
                GameScreen.secondCommand = cmd;
            }
        }
    }

    /**
     * Clears a slot only when it holds this very Command object.
     */
    public final void removeCommand(Command cmd) {
        if (GameScreen.firstCommand == cmd) {
            GameScreen.firstCommand = null;
        }
        if (GameScreen.secondCommand == cmd) {
            GameScreen.secondCommand = null;
        }
    }

    /**
     * Only stores the listener for dispatchSoftKey; the call is not passed on to Canvas.
     */
    public final void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    /**
     * Sends the command on the pressed side to the stored listener and reports whether the key was
     * used. A side with no command is left to normal key handling. The constructor must have set
     * commandListener first.
     */
    private static boolean dispatchSoftKey(int keyCode, Displayable d) {
        Command cmd = null;
        switch (keyCode) {
            case -21: {
                cmd = firstCommand;
                break;
            }
            case -22: {
                cmd = secondCommand;
            }
        }
        if (cmd != null) {
            commandListener.commandAction(cmd, d);
            return true;
        }
        return false;
    }

    /**
     * Chooses which priority, and so which screen side, carries the left label. Normally the left
     * label is priority 1 (firstCommand, left side); with swapKeys it becomes 2 and is drawn and
     * pressed on the right. This must run before setSoftKeys: while both are still 0, addCommand
     * keeps neither command.
     */
    public static void computeSoftKeyPriorities() {
        GameScreen.leftPriority = GameMIDletAQUA.swapKeys ? 2 : 1;
        GameScreen.rightPriority = GameMIDletAQUA.swapKeys ? 1 : 2;
    }

    /**
     * Turns a command back into an input bit by priority: the left-labelled one sets 131072 and
     * the right-labelled one 262144. The update code therefore reacts to the label, not to the
     * screen side.
     */
    public final void commandAction(Command command, Displayable displayable) {
        int priority = command.getPriority();
        int bit = 0;
        if (priority == leftPriority) {
            bit = 131072;
        } else if (priority == rightPriority) {
            bit = 262144;
        }
        keyFlags |= bit;
    }

    /**
     * Builds the main and pause menu lists from the demo, up-sell and cheat settings, sets the
     * menu layout from the screen and arrow sizes, and pre-wraps the help, about, exit, up-sell
     * and demo pages. It needs imgArrowUp and imgArrowDown loaded, which loadSprites does.
     */
    private static boolean initResources() {
        // 14 bytes is room for the longest lists: 10 main-menu or 11 pause-menu bytes with every
        // optional entry present.
        byte[] tmpKeys = new byte[14];
        int last = 0;
        if (GameMIDletAQUA.demoModeLevel == 1) {
            flagA = true;
        } else if (GameMIDletAQUA.demoModeLevel == 2) {
            flagB = true;
        }
        if (GameMIDletAQUA.upSellLevel == 1) {
            flagC = true;
        } else if (GameMIDletAQUA.upSellLevel == 2) {
            flagD = true;
        }
        // The first main-menu entry depends on the demo and up-sell flags. Setting flagA or flagB also
        // sets limitHit, which stops level 3 from unlocking.
        if (!flagA && !flagB) {
            if (!flagC && !flagD) {
                tmpKeys[0] = 25;
            } else {
                tmpKeys[0] = 124;
                ++last;
                tmpKeys[1] = 25;
            }
        } else if (flagB) {
            limitHit = true;
            tmpKeys[0] = 127;
            ++last;
            tmpKeys[1] = 126;
        } else {
            limitHit = true;
            tmpKeys[0] = 126;
        }
        // The common entries follow, with the cheat entry 120 inserted only when cheats are
        // enabled. With no flags and no cheats the main menu is 25, 34, 29, 26, 17, 16, 32 and the
        // sentinel, seven items.
        tmpKeys[++last] = 34;
        tmpKeys[++last] = 29;
        tmpKeys[++last] = 26;
        if (GameMIDletAQUA.cheatsEnabled) {
            tmpKeys[++last] = 120;
        }
        tmpKeys[++last] = 17;
        tmpKeys[++last] = 16;
        tmpKeys[++last] = 32;
        tmpKeys[++last] = -1;
        // mainMenuKeys and pauseMenuKeys end with -1. itemCount is keys.length - 1, so the sentinel is
        // never shown or selected.
        mainMenuKeys = new byte[last + 1];
        System.arraycopy(tmpKeys, 0, mainMenuKeys, 0, last + 1);
        // Pause menu: 35, which returns to play, and 31, which reloads the current level, then
        // largely the main-menu entries, with 126 instead of 25 under a demo flag.
        last = 0;
        tmpKeys[0] = 35;
        ++last;
        tmpKeys[1] = 31;
        ++last;
        if (!flagA && !flagB) {
            tmpKeys[2] = 25;
        } else {
            tmpKeys[2] = 126;
        }
        ++last;
        tmpKeys[3] = 34;
        ++last;
        tmpKeys[4] = 29;
        if (GameMIDletAQUA.cheatsEnabled) {
            ++last;
            tmpKeys[5] = 120;
        }
        tmpKeys[++last] = 26;
        tmpKeys[++last] = 17;
        tmpKeys[++last] = 16;
        tmpKeys[++last] = 32;
        tmpKeys[++last] = -1;
        pauseMenuKeys = new byte[last + 1];
        System.arraycopy(tmpKeys, 0, pauseMenuKeys, 0, last + 1);
        MenuState.menuWidth = screenW - 20;
        MenuState.lineHeight = defaultFont.getHeight() - 2;
        MenuState.headerHeight = MenuState.lineHeight + 8 + imgArrowUp.image.getHeight();
        // Rows fit into playH below the header and above the down arrow, each lineHeight + 10
        // tall, and there is always at least one. With playH 300, lineHeight 14 and 8 px arrows,
        // the header is 30 and (300 - 30 - 8) / 24 = 10 rows.
        MenuState.visibleRows = (playH - MenuState.headerHeight - imgArrowDown.image.getHeight()) / (MenuState.lineHeight + 2 + 8);
        if (MenuState.visibleRows <= 0) {
            MenuState.visibleRows = 1;
        }
        String[] params = new String[5];
        params[0] = GameMIDletAQUA.getVersion();
        params[1] = "\u00a9";
        params[2] = "\u00a9";
        params[3] = "$Name:  $";
        params[4] = String.valueOf(GameMIDletAQUA.deviceId);
        MenuState.controlsPage = GameScreen.wrapText(Messages.get(7), MenuState.menuWidth, defaultFont);
        Messages.messages[7] = null;
        MenuState.rulesPage = GameScreen.wrapText(Messages.get(8), MenuState.menuWidth, defaultFont);
        Messages.messages[8] = null;
        MenuState.aboutPage = GameScreen.wrapText(Messages.format(12, params), MenuState.menuWidth, defaultFont);
        Messages.messages[12] = null;
        MenuState.exitPage = GameScreen.wrapText(Messages.get(123), MenuState.menuWidth, defaultFont);
        Messages.messages[123] = null;
        MenuState.upSellPage = GameScreen.wrapText(Messages.format(125, params), MenuState.menuWidth, defaultFont);
        Messages.messages[125] = null;
        GameScreen.wrapText(Messages.format(125, params), MenuState.menuWidth, defaultFont);
        Messages.messages[125] = null;
        GameScreen.wrapText(Messages.format(125, params), MenuState.menuWidth, defaultFont);
        Messages.messages[125] = null;
        MenuState.demoOverPage = GameScreen.wrapText(Messages.format(132, params), MenuState.menuWidth, defaultFont);
        Messages.messages[132] = null;
        MenuState.demoInfoPage = GameScreen.wrapText(Messages.format(112, params), MenuState.menuWidth, defaultFont);
        Messages.messages[112] = null;
        return true;
    }

    /**
     * Opens menu newId. It clears cursor and input and records the previous menu as backMenu when
     * the id changes; then each case sets the title, the entries (keys) or text lines (items), the
     * soft labels and, where needed, its own backMenu. Layout comes once from initResources, or is
     * recomputed on every call when multiLang is set. It returns true in every path shown.
     */
    public static boolean setMenu(int newId) {
        keyFlags = 0;
        idleFrames = 0;
        if (!GameMIDletAQUA.multiLang) {
            if (!MenuState.initialized) {
                GameScreen.initResources();
                MenuState.initialized = true;
            }
        } else {
            MenuState.menuWidth = screenW - 20;
            MenuState.lineHeight = defaultFont.getHeight() - 2;
            MenuState.headerHeight = MenuState.lineHeight + 8 + imgArrowUp.image.getHeight();
            MenuState.visibleRows = (playH - MenuState.headerHeight - imgArrowDown.image.getHeight()) / (MenuState.lineHeight + 2 + 8);
            if (MenuState.visibleRows <= 0) {
                MenuState.visibleRows = 1;
            }
        }
        MenuState.fixedRows = true;
        MenuState.cursor = 0;
        MenuState.items = null;
        MenuState.keys = null;
        // Reopening the current menu keeps its backMenu, so refreshing menu 8 or 10 keeps the way
        // back.
        if (newId != MenuState.menuId) {
            MenuState.backMenu = MenuState.menuId;
            MenuState.menuId = newId;
        }
        int softLeft = -1;
        int softRight = -1;
        switch (newId) {
            case 0: {
                MenuState.titleId = 13;
                MenuState.keys = mainMenuKeys;
                MenuState.backMenu = -1;
                softLeft = 5;
                break;
            }
            case 1: {
                MenuState.titleId = 13;
                MenuState.keys = pauseMenuKeys;
                MenuState.backMenu = -1;
                softLeft = 5;
                break;
            }
            case 2: {
                MenuState.backMenu = 0;
                MenuState.titleId = 14;
                MenuState.keys = characterMenuKeys;
                softLeft = 5;
                softRight = 33;
                break;
            }
            case 3: {
                MenuState.backMenu = 2;
                MenuState.titleId = 15;
                int nlevels = maxLevel;
                // Levels 0..maxLevel get keys 76 + i, and the extra zero slot at the end is the
                // one itemCount leaves out. maxLevel 2 gives 76, 77, 78, 0 and three items.
                MenuState.levelKeys = new byte[nlevels + 2];
                int i = 0;
                while (i <= nlevels) {
                    MenuState.levelKeys[i] = (byte)(76 + i);
                    ++i;
                }
                MenuState.keys = MenuState.levelKeys;
                softLeft = 5;
                softRight = 33;
                break;
            }
            case 4: {
                MenuState.titleId = 16;
                MenuState.fixedRows = false;
                MenuState.items = MenuState.aboutPage;
                softRight = 33;
                break;
            }
            case 5: {
                MenuState.backMenu = 0;
                MenuState.titleId = 17;
                MenuState.keys = helpMenuKeys;
                softLeft = 5;
                softRight = 33;
                break;
            }
            case 6: {
                MenuState.titleId = 10;
                MenuState.fixedRows = false;
                MenuState.items = MenuState.controlsPage;
                softRight = 33;
                break;
            }
            case 7: {
                MenuState.titleId = 11;
                MenuState.fixedRows = false;
                MenuState.items = MenuState.rulesPage;
                softRight = 33;
                break;
            }
            case 8: {
                MenuState.titleId = 26;
                MenuState.keys = soundOn ? soundOnMenuKeys : soundOffMenuKeys;
                softLeft = 5;
                softRight = 33;
                break;
            }
            case 9: {
                MenuState.titleId = 29;
                MenuState.fixedRows = false;
                MenuState.scoresPage = null;
                // The scores page is rebuilt on every visit from totalScore and the 16 level
                // scores, each name on one line and " - score" on the next, then wrapped.
                String text = new StringBuffer().append(Messages.get(30)).append("\n").append(" - ").append(GameScreen.totalScore).append("\n").toString();
                int i = 0;
                while (i < 16) {
                    text = new StringBuffer().append(text).append(Messages.get(76 + i)).append("\n").append(" - ").append(GameScreen.levelScores[i]).append("\n").toString();
                    ++i;
                }
                MenuState.scoresPage = GameScreen.wrapText(text, MenuState.menuWidth, defaultFont);
                MenuState.items = MenuState.scoresPage;
                softRight = 33;
                break;
            }
            case 10: {
                MenuState.titleId = 120;
                MenuState.keys = levelSkipCheat ? levelSkipOnMenuKeys : levelSkipOffMenuKeys;
                softLeft = 5;
                softRight = 33;
                break;
            }
            case 14: {
                MenuState.titleId = 32;
                MenuState.fixedRows = false;
                MenuState.items = MenuState.exitPage;
                softLeft = 5;
                softRight = 33;
                break;
            }
            case 15: {
                MenuState.titleId = 0;
                MenuState.keys = languageMenuKeys;
                MenuState.backMenu = -1;
                break;
            }
            case 16: {
                // Menu 16 shows nothing: it opens demoUrl and exits.
                try {
                    GameMIDletAQUA.instance.platformRequest(GameMIDletAQUA.demoUrl);
                }
                catch (Exception e) {
                }
                GameMIDletAQUA.exit();
                break;
            }
            case 17: {
                MenuState.titleId = 132;
                MenuState.fixedRows = false;
                MenuState.items = MenuState.demoInfoPage;
                softLeft = 5;
                softRight = 33;
                break;
            }
            case 18: {
                // flagC shows the up-sell page and flagD opens upSellUrl and exits; with neither,
                // the code falls into menu 19.
                if (flagC) {
                    MenuState.titleId = 124;
                    MenuState.fixedRows = false;
                    MenuState.items = MenuState.upSellPage;
                    softRight = 33;
                    break;
                }
                if (flagD) {
                    try {
                        GameMIDletAQUA.instance.platformRequest(GameMIDletAQUA.upSellUrl);
                    }
                    catch (Exception e) {
                    }
                    GameMIDletAQUA.exit();
                    break;
                }
            }
            // fall through
            case 19: {
                MenuState.titleId = 125;
                MenuState.fixedRows = false;
                MenuState.items = MenuState.demoOverPage;
                MenuState.backMenu = 0;
                softRight = 33;
            }
        }
        GameScreen.setSoftKeys(softLeft, softRight);
        // Text pages count their lines; entry menus count their keys without the trailing
        // sentinel.
        MenuState.itemCount = MenuState.items != null ? MenuState.items.length : MenuState.keys.length - 1;
        if (!MenuState.fixedRows) {
            // Text pages show one row fewer than visibleRows, but at least one.
            MenuState.pageRows = MenuState.visibleRows - 1;
            if (MenuState.pageRows <= 0) {
                MenuState.pageRows = 1;
            }
        } else {
            MenuState.pageRows = MenuState.visibleRows;
        }
        // During an interrupted level, menus whose back target is the main menu lead back to the
        // pause menu instead.
        if (MenuState.backMenu == 0 && needsResume) {
            MenuState.backMenu = 1;
        }
        return true;
    }

    /**
     * Replaces both soft commands with new ones labelled from message ids, where -1 gives a blank
     * label. The exception is the left key of menu 15, the language menu, which gets a literal
     * "Ok". Both commands have type 1 (Command.SCREEN) and differ only in priority. Nothing
     * happens before the constructor has set instance.
     */
    private static void setSoftKeys(int leftLabel, int rightLabel) {
        if (instance != null) {
            if (leftCommand != null) {
                instance.removeCommand(leftCommand);
            }
            String left = leftLabel >= 0 ? Messages.get(leftLabel) : (MenuState.menuId == 15 ? "Ok" : " ");
            GameScreen.leftCommand = new Command(left, 1, leftPriority);
            instance.addCommand(leftCommand);
            if (rightCommand != null) {
                instance.removeCommand(rightCommand);
            }
            String right = rightLabel >= 0 ? Messages.get(rightLabel) : " ";
            GameScreen.rightCommand = new Command(right, 1, rightPriority);
            instance.addCommand(rightCommand);
        }
    }

    /**
     * One menu tick. It moves the cursor from the up and down bits, goes back on the
     * right-labelled command, and acts on the selected entry on fire or the left-labelled command.
     * Input is consumed at the start, so each press counts once.
     */
    private static boolean handleMenuInput() {
        // menuId -1 is left behind after a language is chosen; a menu tick in that state opens the
        // main menu.
        if (MenuState.menuId == -1) {
            return GameScreen.setMenu(0);
        }
        int keys = keyFlags;
        keyFlags = 0;
        int di = 0;
        if ((keys & 1) != 0) {
            di = -1;
        } else if ((keys & 2) != 0) {
            di = 1;
        }
        MenuState.cursor += di;
        // Entry lists wrap around at both ends; text pages and menus 2, 5, 18 and 19 stop at the
        // first and last row.
        if (!(MenuState.menuId == 6 || MenuState.menuId == 7 || MenuState.menuId == 5 || MenuState.menuId == 9 || MenuState.menuId == 4 || MenuState.menuId == 2 || MenuState.menuId == 18 || MenuState.menuId == 19)) {
            if (MenuState.cursor < 0) {
                MenuState.cursor = MenuState.itemCount - 1;
            }
            if (MenuState.cursor >= MenuState.itemCount) {
                MenuState.cursor = 0;
            }
        } else {
            if (MenuState.cursor < 0) {
                MenuState.cursor = 0;
            }
            if (MenuState.cursor >= MenuState.itemCount) {
                MenuState.cursor = MenuState.itemCount - 1;
            }
        }
        // Back works in every menu with a back target except the language menu. Menus 11 and 13 go
        // to the pause menu or the main menu, depending on needsResume.
        if (MenuState.menuId != 15 && (keys & 262144) != 0 && MenuState.backMenu != -1) {
            if (MenuState.menuId == 11 || MenuState.menuId == 13) {
                if (GameScreen.needsResume) {
                    return GameScreen.setMenu(1);
                }
                return GameScreen.setMenu(0);
            }
            return GameScreen.setMenu(MenuState.backMenu);
        }
        if ((keys & 131088) != 0) {
            if (MenuState.keys != null) {
                byte k = MenuState.keys[MenuState.cursor];
                // Choosing a language loads its file and then everything that depends on text:
                // sprites, result texts and, the first time only, the menus. The menu id -1 and
                // enterTransition then lead through the sound prompt and the title to the main
                // menu.
                if (MenuState.menuId == 15) {
                    GameMIDletAQUA.loadLang(GameMIDletAQUA.langFiles[k]);
                    GameScreen.loadSprites();
                    GameScreen.loadStrings();
                    if (!MenuState.initialized) {
                        GameScreen.initResources();
                        MenuState.initialized = true;
                    }
                    uiTime = 0;
                    MenuState.menuId = -1;
                    return GameScreen.enterTransition();
                }
                // Entries are dispatched by their byte. Most open a sub-menu. 31 reloads
                // currentLevel, 35 returns to play, 34 starts a random unlocked level at a random
                // difficulty, 37..39 set the difficulty and open the level list, and 76..91 start
                // level k - 76.
                switch (k) {
                    case 16: {
                        return GameScreen.setMenu(4);
                    }
                    case 17: {
                        return GameScreen.setMenu(5);
                    }
                    case 10: {
                        return GameScreen.setMenu(6);
                    }
                    case 11: {
                        return GameScreen.setMenu(7);
                    }
                    case 19: {
                        return GameScreen.setMenu(14);
                    }
                    case 29: {
                        return GameScreen.setMenu(9);
                    }
                    case 32: {
                        return GameScreen.setMenu(14);
                    }
                    case 25: {
                        return GameScreen.setMenu(2);
                    }
                    case 26: {
                        return GameScreen.setMenu(8);
                    }
                    case 33: {
                        return GameScreen.setMenu(MenuState.backMenu);
                    }
                    case 31: {
                        needsResume = false;
                        GameScreen.changeState(16);
                        return true;
                    }
                    case 34: {
                        needsResume = false;
                        GameScreen.difficulty = GameScreen.randomBelow997() % 3;
                        GameScreen.changeState(16);
                        // With maxLevel 0 only level 0 is possible; otherwise any index
                        // 0..maxLevel can come up.
                        currentLevel = maxLevel != 0 ? GameScreen.randomBelow997() % (maxLevel + 1) : 0;
                        return true;
                    }
                    case 35: {
                        needsResume = false;
                        SoundPlayer.stop();
                        GameScreen.changeState(32);
                        return true;
                    }
                    case 37: {
                        GameScreen.difficulty = 0;
                        return GameScreen.setMenu(3);
                    }
                    case 38: {
                        GameScreen.difficulty = 1;
                        return GameScreen.setMenu(3);
                    }
                    case 39: {
                        GameScreen.difficulty = 2;
                        return GameScreen.setMenu(3);
                    }
                    case 76: 
                    case 77: 
                    case 78: 
                    case 79: 
                    case 80: 
                    case 81: 
                    case 82: 
                    case 83: 
                    case 84: 
                    case 85: 
                    case 86: 
                    case 87: 
                    case 88: 
                    case 89: 
                    case 90: 
                    case 91: {
                        needsResume = false;
                        GameScreen.changeState(16);
                        currentLevel = k - 76;
                        return true;
                    }
                    case 127: {
                        return GameScreen.setMenu(16);
                    }
                    case 28: 
                    case 27: {
                        // Both sound entries toggle the setting, play a sound or stop, save, and
                        // reopen menu 8, so the entry shows the new setting.
                        soundOn = !soundOn;
                        SoundPlayer.setEnabled(soundOn);
                        if (soundOn) {
                            SoundPlayer.play(131075);
                        } else {
                            SoundPlayer.stop();
                        }
                        if (!GameScreen.saveData()) {
                            return false;
                        }
                        return GameScreen.setMenu(8);
                    }
                    case 120: {
                        return GameScreen.setMenu(10);
                    }
                    case 122: 
                    case 121: {
                        // Opening backMenu and then menu 10 again rebuilds the cheat menu with the
                        // new entry. Traced through setMenu, it leaves backMenu pointing at the
                        // menu that was shown before the cheat menu.
                        levelSkipCheat = !levelSkipCheat;
                        if (!GameScreen.setMenu(MenuState.backMenu)) {
                            return false;
                        }
                        return GameScreen.setMenu(10);
                    }
                    case 126: {
                        return GameScreen.setMenu(17);
                    }
                    case 124: {
                        return GameScreen.setMenu(18);
                    }
                    default: {
                        return true;
                    }
                }
            }
            // Text pages have no keys: fire on the exit page quits, and fire on the demo-info page
            // opens the difficulty menu.
            if (MenuState.menuId == 14) {
                GameMIDletAQUA.exit();
                return false;
            }
            if (MenuState.menuId == 17) {
                return GameScreen.setMenu(2);
            }
        }
        if ((keys & 32) != 0 && MenuState.keys == null) {
            GameScreen.setMenu(MenuState.backMenu);
            return true;
        }
        return true;
    }

    /**
     * Draws the menu over the tiled backdrop: a header bar with the title, a window of rows around
     * the cursor, and up and down arrows when more rows exist. Before initResources has run, only
     * the language menu gets past the backdrop.
     */
    private static void drawMenu(Graphics g) {
        g.setFont(defaultFont);
        GameScreen.drawBackground(g);
        if (MenuState.menuId != 15 && !MenuState.initialized) {
            return;
        }
        Image arrowImg = imgArrowUp.image;
        int barY = MenuState.headerHeight - arrowImg.getHeight() - 5;
        g.setColor(31681);
        g.fillRect(0, 0, screenW, barY);
        g.setColor(3289650);
        g.fillRect(0, barY, screenW, 2);
        g.setColor(16777215);
        if (MenuState.menuId != 15) {
            g.drawString(Messages.get(MenuState.titleId), centerX, barY - MenuState.lineHeight >> 1, 17);
        }
        // perPage is the index span of the visible window. Entry menus use pageRows - 1 and text
        // pages pageRows, and since pageRows is one smaller for text pages, both end up showing
        // visibleRows rows.
        int perPage = MenuState.pageRows - (MenuState.keys == null ? 0 : 1);
        int max;
        int first;
        int last;
        switch (MenuState.menuId) {
            case 4: 
            case 6: 
            case 7: 
            case 9: 
            case 17: 
            case 18: 
            case 19: {
                // Text pages use the cursor as the top line and clamp it, writing the clamp back
                // to MenuState.cursor, so scrolling stops once the last line is on screen.
                int cursor = MenuState.cursor;
                max = MenuState.itemCount - 1;
                first = cursor;
                if (cursor >= max - perPage) {
                    MenuState.cursor = first = max - perPage;
                }
                if (first < 0) {
                    first = 0;
                }
                last = first + perPage;
                if (last > max) {
                    last = max;
                }
                break;
            }
            default: {
                // Entry menus keep the cursor near the middle of the window. With 8 entries and
                // perPage 4, cursor 3 shows rows 1..5 and cursor 5 shows rows 3..7.
                int half = perPage >> 1;
                int cursor = MenuState.cursor;
                max = MenuState.itemCount - 1;
                first = cursor - half;
                if (max - cursor <= half) {
                    first = max - perPage;
                }
                if (first < 0) {
                    first = 0;
                }
                last = first + perPage;
                if (last > max) {
                    last = max;
                }
            }
        }
        int listH = playH - MenuState.headerHeight - arrowImg.getHeight();
        // The rows are centred as a block of visibleRows in the space between the header and the
        // down arrow.
        int y = MenuState.headerHeight + listH / 2 - MenuState.visibleRows * (MenuState.lineHeight + 8 + 2) / 2 - 2;
        int itemH = 8 + MenuState.lineHeight + 2;
        int rowW = screenW - 10;
        int rowH = MenuState.lineHeight + 2;
        boolean canScrollUp = first > 0;
        boolean canScrollDown = last != max;
        // Menu 2 shows one choice at a time with its difficulty picture: row 0 uses imgPortrait0, row
        // 1 imgPortrait1, and others imgPortrait2. Row 3 has no picture.
        if (MenuState.menuId == 2) {
            int sel = MenuState.cursor;
            String label = MenuState.keys == null ? MenuState.items[sel] : Messages.get(MenuState.keys[sel]);
            int cy = playH >> 1;
            if (sel == 3) {
                g.setColor(3289650);
                g.fillRect(5, cy, rowW + 2, rowH + 2);
                g.setColor(16114176);
                g.fillRect(5, cy - 1, rowW, rowH);
                g.setColor(16777215);
                g.drawRect(5, cy - 1, rowW - 1, rowH);
                g.drawRect(6, cy, rowW - 3, rowH - 2);
                g.setColor(0);
                g.drawString(label, centerX, cy + 2, 17);
            } else {
                Image img = (sel == 0 ? imgPortrait0 : (sel == 1 ? imgPortrait1 : imgPortrait2)).image;
                int sy = cy - (4 + img.getHeight() + 3 >> 1);
                g.setColor(3289650);
                g.fillRect(5, sy, rowW + 2, rowH + 2);
                g.setColor(16114176);
                g.fillRect(5, sy - 1, rowW, rowH);
                g.setColor(16777215);
                g.drawRect(5, sy - 1, rowW - 1, rowH);
                g.drawRect(6, sy, rowW - 3, rowH - 2);
                g.setColor(0);
                g.drawString(label, centerX, sy + 2, 17);
                int abarY = sy + (9 + rowH);
                int abarW = screenW - 10;
                g.setColor(39384);
                g.fillRect(screenW - abarW >> 1, abarY, abarW, img.getHeight());
                g.drawImage(img, screenW - img.getWidth() >> 1, abarY, 20);
                g.setColor(0);
                g.drawRect(screenW - abarW >> 1, abarY, abarW, img.getHeight());
            }
            canScrollUp = MenuState.cursor != 0;
            canScrollDown = MenuState.cursor != max;
        } else {
            int row = first;
            while (row <= last) {
                // In the language menu the labels come from Messages.LANGUAGE_NAMES by row, not
                // from the keys.
                String label = MenuState.menuId == 15 ? Messages.LANGUAGE_NAMES[row] : (MenuState.keys == null ? MenuState.items[row] : Messages.get(MenuState.keys[row]));
                if (MenuState.keys == null) {
                    GameScreen.drawCenteredText(g, label, y + 4, defaultFont);
                } else {
                    // The cursor row gets the framed highlight; the other rows get only the filled
                    // box.
                    if (row == MenuState.cursor) {
                        g.setColor(3289650);
                        g.fillRect(5, y + 4, rowW + 2, rowH + 2);
                        g.setColor(16114176);
                        g.fillRect(5, y + 4 - 1, rowW, rowH);
                        g.setColor(16777215);
                        g.drawRect(5, y + 4 - 1, rowW - 1, rowH);
                        g.drawRect(6, y + 4, rowW - 3, rowH - 2);
                    } else {
                        g.setColor(3289650);
                        g.fillRect(5, y + 4, rowW + 2, rowH + 2);
                        g.setColor(16114176);
                        g.fillRect(5, y + 4 - 1, rowW, rowH);
                    }
                    g.setColor(0);
                    g.drawString(label, centerX, y + 4 + 2, 17);
                }
                y += itemH;
                ++row;
            }
        }
        // Arrows are right-aligned for text pages and centred for entry menus.
        if (MenuState.keys == null) {
            if (canScrollUp) {
                g.drawImage(arrowImg, screenW - arrowImg.getWidth() - 1, barY + 3, 20);
            }
            Image arrowDownImg = imgArrowDown.image;
            if (!canScrollDown) {
                return;
            }
            g.drawImage(arrowDownImg, screenW - arrowDownImg.getWidth() - 1, playH - arrowDownImg.getHeight(), 20);
        } else {
            if (canScrollUp) {
                g.drawImage(arrowImg, screenW - arrowImg.getWidth() >> 1, barY + 3, 20);
            }
            Image arrowDownImg = imgArrowDown.image;
            if (!canScrollDown) {
                return;
            }
            g.drawImage(arrowDownImg, screenW - arrowDownImg.getWidth() >> 1, playH - arrowDownImg.getHeight(), 20);
        }
    }

    /**
     * Splits text into lines of roughly lineWidth. Characters are measured one by one; a line ends
     * at '\n' or, once the width is reached, at the last space before that point, and that space
     * or newline is dropped. A run with no space is cut where the width was reached. With 10 px
     * characters and lineWidth 30, "ab cd ef" gives "ab", "cd", "ef", and "abcdef" gives "abc",
     * "def".
     */
    private static String[] wrapText(String text, int lineWidth, Font font) {
        int pos = 0;
        int offset = 0;
        int end = text.length();
        // The initial capacity only estimates the line count from the width of 'b'; the Vector
        // grows by 4 as needed.
        Vector vec = new Vector(font.charWidth('b') * end / lineWidth, 4);
        while (offset < end) {
            int width = 0;
            while (width < lineWidth && offset < end && text.charAt(offset) != '\n') {
                width += font.charWidth(text.charAt(offset));
                ++offset;
            }
            int pos2 = offset;
            if (offset < end) {
                // break the line at the last space before the overflow
                if (width > lineWidth || text.charAt(offset) != '\n') {
                    while (offset >= pos && text.charAt(offset) != ' ') {
                        --offset;
                    }
                }
                if (offset >= pos) {
                    pos2 = offset + 1;
                } else {
                    offset = pos2;
                }
            }
            vec.addElement(text.substring(pos, offset));
            pos = pos2;
            offset = pos;
        }
        String[] arr = new String[vec.size()];
        vec.copyInto(arr);
        return arr;
    }
}
