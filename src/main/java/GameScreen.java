/*
 * Runs the whole game on one full-screen canvas, split into a timed splash phase and the game
 * proper. During the splash, hideNotifyCount is 0: a payload is decrypted for a logo and twenty
 * integer strings, and run shows the logo frame by frame before it hands over through initApp. The
 * game run loop reads packed tables from resource "i", text blocks from "l", sprite sheets from
 * "g<n>" with a frame table from "s", and data chunks from "b<n>". Each frame it smooths the
 * clock, drains the key queue filled by the UI thread, and advances either the menu screens or the
 * jumping game. Menus are built from the item table as Control objects with focus navigation, an
 * eased camera and paged text. The game keeps ring buffers of platforms and targets, a small
 * projectile list and fixed-step player physics. Options, scores, the player name and a
 * pass-and-play session persist in record stores, and every drawing step goes through paint with
 * the shared static state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static short[][] levelData;
    private static boolean ready;
    private static Image[] images;
    private static int[] imageOffsets;
    private static int loadStep;
    private static int[] colors;
    private static int currentSound;
    private static int soundVolume;
    /**
     * Sound state per channel; only index 0 exists: 0 means nothing loaded, 1 means a level wants
     * sound but nothing is prepared yet, 2 means loadSounds filled soundObjects.
     */
    private static byte[] channelStates;
    private static Player musicPlayer;
    private static int soundChannel;
    /**
     * One slot per sound id: a realized Player, or the raw byte array when creating a Player
     * failed, in which case playSound plays it through musicPlayer.
     */
    private static Object[] soundObjects;
    private static boolean soundOn;
    private static Font font;
    private static Font largeFont;
    private static Font mediumFont;
    private static Font smallFont;
    /**
     * currentFontId, fontSetFrame and fontGraphics form a cache, so drawText calls setFont only
     * when the Graphics, the frame or the font changed; paint sets currentFontId to -1 at the
     * start of every frame.
     */
    private static int currentFontId;
    private static int fontSetFrame;
    private static Graphics fontGraphics;
    /**
     * Copy of the last clip set through setClip, kept so that helpers can save the clip and
     * restore it afterwards.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    /**
     * Smoothed milliseconds since startTime, computed by updateTimer; all menu animations, key
     * repeat and scrolling are timed against it.
     */
    private static int gameTime;
    /**
     * Sum of frame deltas while playing is true; platform timers and in-game sprite animations run
     * on it, so they pause together with the game.
     */
    private static int playTime;
    /**
     * Milliseconds that gameTime advanced in the last frame, never negative, and forced to 10 when
     * the real clock jumped by more than a second.
     */
    private static int delta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean frameSkipped;
    private static int rawTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int startTime;
    /**
     * Ring of the last four raw times, oldest first, used by updateTimer to average the frame
     * interval.
     */
    private static int[] timeSamples;
    /**
     * Five persisted option bytes stored in record "ropt": [0] sound on, [1] volume 0..64 in steps
     * of 8, [3] read by resetLevel (0 turns the items off), [4] tutorial on.
     */
    private static byte[] optionsData;
    /**
     * byteData and shortData are parallel 3898-entry tables read from resource "i"; glyph metrics,
     * key lists, string block ranges, the screen table and the item table all live at fixed
     * offsets inside them.
     */
    private static byte[] byteData;
    private static short[] shortData;
    /**
     * 163 integers from resource "i": loadStrings reads entry b as the offset of string block b in
     * "l", while other code reads (file, offset, length) triples starting at index 4 and at index
     * 73.
     */
    private static int[] stringOffsets;
    /**
     * Set once the one-time set-up in run has finished; until then updateLoadingBounce does
     * nothing.
     */
    private static boolean physicsActive;
    private static boolean started;
    private static DataInputStream inputStream;
    private static String[] strings;
    /**
     * Up to 19 key events queued by the UI thread; each holds the key code plus 50 together with a
     * pressed or released flag.
     */
    private static int[] keyQueue;
    /**
     * Held state for each key code plus 50; it has 175 entries, so only codes -50..124 are
     * tracked.
     */
    private static boolean[] keyStates;
    private static boolean[] keyQueuePressed;
    private static int keyQueueLength;
    /**
     * Set by every key event; the synchronous repaint wait in run keeps yielding while new input
     * keeps arriving.
     */
    private static boolean hasInput;
    private static Graphics graphics;
    /**
     * paint draws only when requestRepaint set this, so repaints requested by the system alone
     * leave the screen unchanged.
     */
    private static boolean drawPending;
    private static boolean gameLoaded;
    private static boolean playing;
    /**
     * While true, the run loop sleeps in 100 ms steps instead of updating anything.
     */
    public static boolean hidden;
    /**
     * Asks the run loop to paint synchronously at the end of the current frame.
     */
    private static boolean repaintAll;
    private static GameScreen instance;
    private static int lastKeyTime;
    /**
     * Monitor between keyPressed and the run loop: an idle menu waits on it for up to 10 s, and a
     * key press wakes it.
     */
    private static Object lock;
    /**
     * Set to leave the menu: the next updateMenu returns false and the run loop switches to the
     * game.
     */
    private static boolean leaveMenu;
    /**
     * The start-up dialog: the sound question first, then the timed intro animation that paint
     * draws.
     */
    private static boolean dialogOpen;
    private static boolean soundQuestionOpen;
    private static boolean dialogClosable;
    private static boolean menuActive;
    /**
     * Stack of screen ids with screenDepth as the top index; selectionStack keeps, at the same
     * depth, the item id to refocus when that screen is shown again.
     */
    private static int[] screenStack;
    private static int screenDepth;
    private static int menuScroll;
    private static int screenMode;
    private static boolean focusEnabled;
    /**
     * Up to 10 key-to-item bindings made by setSoftKey; they are matched before focus navigation
     * on both press and release.
     */
    private static KeyBinding[] keyBindings;
    private static int keyBindingCount;
    /**
     * Key that auto-repeats while held, the number of repeats already sent, and the time the
     * repeat schedule counts from.
     */
    private static int repeatKey;
    private static int repeatCount;
    private static int repeatStartTime;
    /**
     * keyHandled is set whenever a control took a key; keyConsumed marks an activation.
     * processKeys falls back to its own screen handling when these stay false.
     */
    private static boolean keyHandled;
    private static boolean keyConsumed;
    private static int controlScroll;
    private static int controlCount;
    /**
     * Up to 10 on-screen items; focusedControl is the index of the focused item or -1.
     */
    private static Control[] controls;
    private static int focusedControl;
    private static boolean controlsLocked;
    private static boolean inputLocked;
    private static int pendingState;
    /**
     * Odd values, including -1, turn the two scroll actions into page up and page down for the
     * laid-out text.
     */
    private static int navigationMode;
    /**
     * viewText is the text that the current layout indexes; currentText is the one kept for
     * relayout after a pause.
     */
    private static String viewText;
    private static String currentText;
    /**
     * Physics values below use fixed point with 11 fraction bits (2048 = 1.0); positions are field
     * units and time runs in 1/2048 steps.
     */
    private static int gravity;
    private static int minVelocity;
    private static int bounceVelocity;
    private static int fieldHeight;
    /**
     * helpShown marks the in-game text overlay; helpKind 1 is the tutorial and 2 the pass-and-play
     * start notice.
     */
    private static boolean helpShown;
    private static short helpKind;
    /**
     * Ring buffer of 10 targets; targetHead == targetTail means empty, and every walk wraps from
     * head past index 9 back to tail.
     */
    private static Target[] targets;
    private static int targetHead;
    private static int targetTail;
    /**
     * Player position in fixed point: x across the field, y measured from the bottom of the view,
     * that is, relative to scrollY.
     */
    private static int shooterX;
    private static int shooterY;
    private static int playerHeight;
    /**
     * Player state bits: 1/2/4 and 0x10/0x20/0x40 are the stages of two pickups, 8 and 0x80 the
     * dropped-item effects, 0x100 and 0x4000 being pulled to a target, 0x200 and 0x8000 the pulled
     * endings, 0x400 falling out, 0x800 bumped, 0x1000/0x2000 shield and 0x10000 the finished
     * fall.
     */
    private static int playerState;
    private static int projectileCount;
    /**
     * Fixed pool of 10 projectiles; only the first projectileCount entries are live, and removals
     * shift the later ones down.
     */
    private static Projectile[] projectiles;
    private static boolean sessionResumed;
    /**
     * Pass-and-play turn index and index of the last player; the player count shown on screen is
     * lastPlayer + 1.
     */
    private static int currentPlayer;
    private static int lastPlayer;
    private static int elapsedTime;
    private static int lastTickTime;
    private static int loadingBounceY;
    private static int loadingBounceSpeed;
    /**
     * World distance scrolled so far, in fixed point; during play the score is scrollY >> 11.
     */
    private static int scrollY;
    private static boolean gameOver;
    private int lastWidth;
    private int lastHeight;
    /**
     * 0 during the splash, 1 after markStarted, 2 after the first hideNotify; several methods test
     * it to behave differently during the splash.
     */
    private static int hideNotifyCount;
    /**
     * Volume remembered from the options while sound is forced off until the start-up question is
     * answered.
     */
    private static byte savedVolume;
    private static boolean waitBoxPending;
    private static int animFrame;
    /**
     * False from requestRepaint until paint has finished a frame; the busy-wait loops spin on it.
     */
    private static boolean frameDone;
    /**
     * Tells paint to draw the loading view instead of the current screen.
     */
    private static boolean loadingFrame;
    private static GameMidlet host;
    public static Thread gameThread;
    private static boolean idleFlag;
    private static int anchorY;
    private static int lastFocus;
    private static int[] drawOrder;
    private static boolean dragging;
    private static int pressedItem;
    private static boolean repainting;
    /**
     * Camera offset for items that are not pinned; cameraFrom* and cameraAnimStart let
     * animatedCameraX/Y ease from the previous offset over cameraAnimTime ms.
     */
    private static int cameraX;
    private static int cameraY;
    private static int cameraFromX;
    private static int cameraFromY;
    private static int cameraAnimStart;
    /**
     * Visible area for scrolling items; paintItems clips them to it, and the camera keeps the
     * focused item inside it.
     */
    private static int boundLeft;
    private static int boundTop;
    private static int boundWidth;
    private static int boundHeight;
    /**
     * When set, the run loop moves the camera so the focused item stays inside the bounds with
     * margin pixels to spare.
     */
    private static boolean followFocus;
    private static int margin;
    private static int cameraAnimTime;
    private static int loadedScoreTable;
    /**
     * Text scroll position in pixels shifted left by 10, so fractional scrolling from momentum is
     * kept.
     */
    private static int textScrollPos;
    private static int scrollStartTime;
    private static int scrollStepTime;
    private static int pendingPos;
    private static int pageCount;
    private static int baseColor;
    private static int lastLayoutFont;
    private static int lastLayoutWidth;
    private static int lastLayoutHeight;
    private static boolean lastLayoutCentered;
    /**
     * Text box geometry stored by setupViewport and restored when the game resumes with a help
     * text on screen.
     */
    private static int savedX;
    private static int savedY;
    private static int savedW;
    private static int savedH;
    private static int savedContentX;
    private static int savedContentY;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxW;
    private static int textBoxH;
    private static int contentX;
    private static int contentY;
    private static int textFont;
    private static int currentPage;
    /**
     * 360 sine values, one per degree, scaled so that 16384 is 1.0.
     */
    private static short[] sineTable;
    private static int screenWidth;
    private static int screenHeight;
    private static int runAccel;
    private static int brakeAccel;
    private static int maxVelocity;
    private static int fastRiseSpeed;
    private static int propellerRiseTime;
    private static int propellerCruiseTime;
    private static int propellerSlowTime;
    private static int maxPlayerY;
    private static int fieldWidth;
    /**
     * Field-to-screen scale factors in fixed point: 2048 across and 1024 down, because the field
     * is 480 units high and the screen 240 pixels.
     */
    private static int scaleX;
    private static int scaleY;
    private static int platformFallSpeed;
    private static int launchSpeed;
    private static int helpIndex;
    private static int targetCullSize;
    private static byte[] targetAnimFrames;
    private static int playerWidth;
    private static int platformScreenWidth;
    private static int platformWidth;
    private static int platformDepth;
    private static int spanY;
    /**
     * Index tables into patternData: pattern n occupies entries from table[n] up to table[n + 1].
     */
    private static short[] lowPatterns;
    private static short[] highPatterns;
    private static short[] patternData;
    /**
     * Ring buffer of 100 platforms; platformHead == platformTail means empty.
     */
    private static Message[] platforms;
    private static boolean passAndPlay;
    private static String playerName1;
    private static String playerName2;
    private static String playerName3;
    private static String playerName4;
    private static String playerName5;
    private static String playerName6;
    private static String playerName7;
    private static String playerName8;
    private static boolean busy;
    private static int nextState;
    private static int introStartTime;
    private static boolean tutorialOn;
    private static short tutorialStep;
    private static boolean backRequested;
    private static int score;
    private static boolean floorShown;
    /**
     * Twenty strings: filled from the payload as decimal integers, then decoded in place by paint
     * one at a time during the splash.
     */
    private static String[] encodedStrings;
    private int paintCount = 0;
    /**
     * Splash timing: bufferSize is the frame length in ms, and clock advances by it each shown
     * frame until it reaches endTime.
     */
    private int bufferSize;
    private long endTime;
    private static long clock;
    private Image logoImage;
    /**
     * Lets focus movement wrap to the other end of the content through shifted copies of the
     * items.
     */
    private static boolean navWrap;
    /**
     * Extra distances applied by adjustedX/Y to pinned items; handleKeyInput recomputes them
     * before each spatial search.
     */
    private static int gapLeft;
    private static int gapRight;
    private static int gapBottom;
    private static int gapTop;
    private static int topBottomPadPx;
    /**
     * Bounding box of all items that are not pinned; it starts empty (MIN/MAX sentinels) and grows
     * in addControl.
     */
    private static int contentMinX;
    private static int contentMaxX;
    private static int contentMinY;
    private static int contentMaxY;
    private static boolean focusVisible;
    private static boolean navHorizontal;
    private static boolean navVerticalOnly;
    private static boolean itemsSelected;
    private static boolean topBottomEnabled;
    private static boolean allowDeselect;
    private static int topToBottom;
    private static int bottomPanelY;
    private static int currentBlockId;
    private static int prevBlockId;
    private static int layer;
    private static boolean pulsePrompt;
    private static boolean autoHide;
    private static int dialogTimer;
    private static int autoHideMs;
    /**
     * Scratch streams for serialising record data; each user sets them and clears them afterwards.
     */
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    /**
     * Score table of 50 ints as five columns of 10: score, place, a zero column, creation time in
     * seconds, and a tie flag; names holds 10 names followed by 10 tags.
     */
    private static int[] rankScores;
    private static String[] names;
    private static int textScrollFrom;
    private static int scrollDuration;
    private static int scrollDistance;
    private static int scrollSpeed;
    /**
     * Layout output: lineRuns mixes 6-short text runs (start, length, x, y, width, height) with
     * single negative markup entries; pageBreaks holds the y of each line start; wordRuns holds
     * 4-short images (id, x, y, height).
     */
    private static short[] lineRuns;
    private static short[] pageBreaks;
    private static short[] wordRuns;
    private static int runCount;
    private static int wordRunCount;
    private static int lineCount;
    private static int textViewHeight;
    private static int textHeight;
    private static int currentColor;
    /**
     * Lines of text that fit in the view at the layout font, never less than 1.
     */
    private static int charsPerPage;
    private static int pageTotal;
    private static int lastPage;
    private static int maxLineLen;
    private static boolean layoutValid;
    private static Command okCommand;
    private static Random random;
    private static boolean powerupsOff;
    /**
     * Time in 1/2048 units since the last setFlags call; updateGame adds 34 for each physics step.
     */
    private static int playerStateTime;
    /**
     * Remaining milliseconds of the shooting pose; drawPlayer shows the pose while it is positive.
     */
    private static int shootPoseTime;
    /**
     * Distances (score units) at which fillSpawns may next place each of the two pickup kinds.
     */
    private static int nextJetpackDist;
    private static int accelX;
    /**
     * Bit masks of the patterns already used; once every bit in allLowPatterns/allHighPatterns is
     * set, the mask is cleared so the patterns repeat.
     */
    private static int usedHighPatterns;
    private static boolean facingLeft;
    private static int platformTail;
    private static int jetpackCount;
    private static int velX;
    private static int accelY;
    /**
     * Ring index of the target that the player is being pulled towards.
     */
    private static int targetIndex;
    private static int nextPropellerDist;
    private static int platformHead;
    private static int usedLowPatterns;
    private static int sessionSeed;
    private static String userId;
    private static String playerName;
    private static String infoText;
    /**
     * Item id to refocus per screen depth, or -1 to focus the first child.
     */
    private static int[] selectionStack;
    private static String helpText;
    private static boolean textInputActive;
    /**
     * Horizontal gap between the player and the target when a pull starts; updateLimit closes it
     * linearly.
     */
    private static int anchorX;
    private static int velY;
    /**
     * Position, speed and acceleration of the item that falls away after a pickup ends; it is
     * drawn in screen-relative coordinates.
     */
    private static boolean effectFacingLeft;
    private static int effectX;
    private static int effectY;
    private static int effectVelX;
    private static int effectVelY;
    private static int effectAccX;
    private static int effectAccY;
    private static int allLowPatterns;
    private static int allHighPatterns;
    /**
     * Set by updateMenu when a saved pass-and-play session resumes; loadLevel then goes straight
     * to the stored result.
     */
    private static boolean resumePending;
    /**
     * Background scroll offset, taken modulo the 69 pixel tile height, used while the player falls
     * out.
     */
    private static int fallScroll;
    private static boolean groundMonster;
    private static boolean nearGround;
    private static MIDlet midlet;
    /**
     * Time spent in the two shield stages, reset whenever a shield flag is set.
     */
    private static int shieldTime;
    private static boolean gameEnded;
    /**
     * Physics time that has not been simulated yet, in 1/2048 units; it is consumed in steps of
     * 34.
     */
    private static int bankedTime;
    private static byte[] data;
    /**
     * Version byte that decryptPayload requires at the start of the payload.
     */
    private byte cleanup = 2;
    /**
     * RC4 state with its two indices; the keystream continues across rc4Crypt calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, the number of bits already processed, and the buffer for a partial
     * block.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaLength;
    private int shaBufferPos;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Reference hashes compared by the isKey*Invalid checks against hashString of decoded strings.
     */
    private static int expectedHash2 = -1541457122;
    private static int expectedHash4 = 466737048;
    private static long expectedHash11 = -724947732;

    /**
     * Stops the sounds listed for the channel: list entry n gives the sound id shortData[n + 2416]
     * and the kind byteData[n + 3875], for n from shortData[2415 + channel] over shortData[2414 +
     * channel] entries. It acts only while the channel is in state 2.
     */
    private static void stopSounds(int channel)
    {
        if (channelStates[channel] == 2)
        {
            short first = shortData[channel + 2415];
            short count = shortData[channel + 2414];
            for (int n = first; n < first + count; n++)
            {
                short sound = shortData[n + 2416];
                byte kind = byteData[n + 3875];
                if (soundOn && (kind == 1 || kind == 4 || kind == 3 || kind == 9 || kind == 16 || kind == 15))
                {
                    // Every listed kind except 3 also resets currentSound to its "none" value.
                    if (kind != 3)
                    {
                        currentSound = -2147483647;
                    }
                    try
                    {
                        // A prepared Player is stopped; an entry still holding raw bytes was
                        // played through the shared musicPlayer, so that player is closed instead.
                        if (soundObjects[sound] instanceof Player)
                        {
                            ((Player) soundObjects[sound]).stop();
                        }
                        else if (musicPlayer != null)
                        {
                            musicPlayer.close();
                        }
                    }
                    catch (Exception ex) { }
                }
            }
        }
    }

    /**
     * Only channel 0 exists; soundOn guards the call because channelStates stays null until
     * initSounds runs.
     */
    private static void stopAllSounds()
    {
        if (soundOn)
        {
            stopSounds(0);
        }
    }

    // Horizontal shift for the anchor: half width when centred, full width when right-aligned
    private static int alignX(int anchor, int width)
    {
        // The bits are those of Graphics: HCENTER is 1 and RIGHT is 8. For example, anchor 17
        // (TOP|HCENTER) with a width of 40 gives 20.
        if ((anchor & 1) != 0)
        {
            return width >> 1;
        }
        if ((anchor & 8) != 0)
        {
            return width;
        }
        return 0;
    }

    // Vertical shift for the anchor: half height when centred, full height when bottom-aligned
    private static int alignY(int anchor, int height)
    {
        // VCENTER is 2 and BOTTOM is 32. For example, anchor 36 (BOTTOM|LEFT) with a height of 69
        // gives 69.
        if ((anchor & 2) != 0)
        {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0)
        {
            return height;
        }
        return 0;
    }

    /**
     * Font ids 0, 1, 2 and 16 select device fonts and are drawn with drawString; ids 3 and up are
     * bitmap fonts whose glyphs come from the sprite sheets. A null text is drawn as empty.
     */
    private static void drawText(int fontIndex, String text, int x, int y, int anchor)
    {
        if (text == null)
        {
            text = "";
        }
        // Bitmap glyphs are drawn top-left, so the anchor is turned into an offset here from the
        // measured width and the font height.
        if ((fontIndex & 0x7f) >= 3)
        {
            x -= alignX(anchor, textWidth(fontIndex, text));
            y -= alignY(anchor, fontHeight(fontIndex));
        }
        int fontId = fontIndex & 0x7f;
        // setFont is skipped when this Graphics already has this font in this frame; paint resets
        // currentFontId every frame because the Graphics object can change.
        if (fontGraphics != graphics || fontSetFrame != frameCount || currentFontId != fontId)
        {
            fontGraphics = graphics;
            fontSetFrame = frameCount;
            currentFontId = fontId;
            graphics.setFont(getFont(fontId));
        }
        if (fontId >= 3)
        {
            // Bitmap font: draw each glyph as a sprite
            for (int n = 0; n < text.length(); n++)
            {
                // For bitmap font f = fontId - 3, shortData[2602 + f] is the base of its glyph
                // sprite ids, shortData[49 + f] and shortData[55 + f] are the bases of the x and y
                // offsets, and shortData[43 + f] the base of the advances. A sprite value of 0
                // draws nothing but still advances.
                int glyph = indexOfChar(fontId, text.charAt(n));
                short sprite = shortData[2608 + (shortData[2602 + (fontId - 3)] + glyph)];
                if (sprite > 0)
                {
                    drawSprite(sprite - 1, x + byteData[1290 + (shortData[49 + (fontId - 3)] + glyph)],
                            y + byteData[2580 + (shortData[55 + (fontId - 3)] + glyph)], 20, 0);
                }
                // The pen always moves by the glyph advance, so unknown characters, which
                // indexOfChar maps to glyph 0, take the width of glyph 0.
                x += byteData[shortData[43 + (fontId - 3)] + glyph];
            }
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Sums the glyph advances for a bitmap font and uses Font.stringWidth otherwise; unlike
     * drawText it needs a non-null text.
     */
    private static int textWidth(int fontIndex, String text)
    {
        if ((fontIndex & 0x7f) >= 3)
        {
            int fontId = fontIndex & 0x7f;
            int width = 0;
            for (int n = 0; n < text.length(); n++)
            {
                int glyph = indexOfChar(fontId, text.charAt(n));
                width += byteData[shortData[43 + (fontId - 3)] + glyph];
            }
            return width;
        }
        return getFont(fontIndex).stringWidth(text);
    }

    /**
     * Maps the font ids to the fonts created in initGameData; every other id, including bitmap
     * font ids, falls back to the default font.
     */
    private static Font getFont(int fontIndex)
    {
        switch (fontIndex & 0x7f)
        {
            case 0:
                return font;
            case 1:
                return largeFont;
            case 2:
                return mediumFont;
            case 16:
                return smallFont;
            default:
                return Font.getDefaultFont();
        }
    }

    /**
     * Bitmap font heights come from byteData[3870 + fontId - 3]; an unknown device font id gives
     * -1.
     */
    private static int fontHeight(int fontIndex)
    {
        int fontId = fontIndex & 0x7f;
        if (fontId >= 3)
        {
            return byteData[3870 + (fontId - 3)];
        }
        switch (fontId)
        {
            case 0:
                return font.getHeight();
            case 1:
                return largeFont.getHeight();
            case 2:
                return mediumFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * All clip changes should go through here or applyClip, because paintText, paintItems,
     * fillTiled and drawFrame save clipX..clipHeight and restore from them.
     */
    private static void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip()
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Restarts the frame counters: gameTime is set to the real elapsed time so the next delta is
     * not a jump, and the averaging history is cleared.
     */
    private static void resetTimer()
    {
        frameCount = 0;
        sampleCount = 0;
        delta = 0;
        playTime = 0;
        frameSkipped = false;
        gameTime = (int) getTimeMillis() - startTime;
        for (int n = 0; n < 4; n++)
        {
            timeSamples[n] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer()
    {
        // Advances gameTime smoothly. For example, with raw samples 0, 33, 66 and 100 the average
        // interval is (100 - 0) / 3 = 33; a gameTime of 66 becomes 99, then moves (100 - 99) >> 2
        // = 0 further, so delta is 33.
        frameCount++;
        previousTime = gameTime;
        rawTime = (int) getTimeMillis() - startTime;
        int jump = rawTime - previousTime;
        for (int n = 0; n < 3; n++)
        {
            timeSamples[n] = timeSamples[n + 1];
        }
        timeSamples[3] = rawTime;
        if (sampleCount < 4)
        {
            sampleCount++;
        }
        if (sampleCount > 1)
        {
            // With fewer than four samples the average spans only those present; a single sample
            // gives 0, and then gameTime moves only a quarter of the gap.
            averageInterval = (rawTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        }
        else
        {
            averageInterval = 0;
        }
        // Advance by the average interval, then pull a quarter of the way towards the real time
        delta = gameTime;
        gameTime += averageInterval;
        gameTime += (rawTime - gameTime) >> 2;
        delta = gameTime - delta;
        // A clock change or a long stall of more than a second would otherwise produce a huge
        // delta, so the frame counts as 10 ms.
        if (jump < -1000 || jump > 1000)
        {
            delta = 10;
        }
        if (delta < 0)
        {
            delta = 0;
        }
        if (playing)
        {
            playTime += delta;
        }
        // blinkOn flips at most once per frame and at most every 300 ms of gameTime.
        if (gameTime - lastBlinkTime > 300)
        {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    private static void saveOptions()
    {
        writeRecord("ropt", optionsData);
    }

    /**
     * Moves the bouncing square of the loading view and repaints it every 100 ms; openStream calls
     * it, so long resource reads keep the loading view animated. Both parameters are ignored.
     */
    private static void updateLoadingBounce(int phase, int amount)
    {
        if (!physicsActive)
        {
            return;
        }
        updateTimer();
        // Converts the frame delta from milliseconds to 1/2048 units; for example, 50 ms gives (50
        // << 11) / 1000 = 102.
        int step = (delta << 11) / 1000;
        loadingBounceSpeed += fixedMultiply(-gravity, step);
        if (loadingBounceSpeed < minVelocity)
        {
            loadingBounceSpeed = minVelocity;
        }
        loadingBounceY += fixedMultiply(loadingBounceSpeed, step);
        if (loadingBounceY < 0)
        {
            loadingBounceSpeed = bounceVelocity;
            loadingBounceY = 0;
        }
        // If gameTime went backwards, the last tick is placed a second earlier so that a frame is
        // painted right away.
        if (lastTickTime > gameTime)
        {
            lastTickTime = gameTime - 1000;
        }
        if (gameTime - lastTickTime > 100)
        {
            paintLoadingFrame();
            lastTickTime = gameTime;
            // elapsedTime counts loading time in 100 ms ticks; paint starts to show sprite 27 once
            // it passes 2000.
            elapsedTime += 100;
        }
    }

    /**
     * The first call after the splash (count 1) only advances the counter. Later calls close the
     * intro dialog by queueing the table key shortData[21] (keyPressed adds the 50 back), stop
     * sounds and set hidden so the run loop sleeps.
     */
    public final void hideNotify()
    {
        if (hideNotifyCount == 1)
        {
            hideNotifyCount++;
            return;
        }
        if (dialogOpen && !soundQuestionOpen)
        {
            instance.keyPressed(shortData[21] - 50);
        }
        stopAllSounds();
        hidden = true;
    }

    public final void showNotify()
    {
        // Coming back during an active round drops to the pause menu through leaveGame, so the
        // game never resumes under the player without warning.
        if (started && gameLoaded && (playing || !gameLoaded) && !gameOver && !helpShown)
        {
            clearKeys();
            repaintAll = true;
            stopAllSounds();
            leaveGame();
        }
        clearKeys();
        repaintAll = true;
        // The open intro dialog is closed the same way hideNotify closes it.
        if (dialogOpen && !soundQuestionOpen)
        {
            instance.keyPressed(shortData[21] - 50);
        }
        hidden = false;
    }

    /**
     * Reads record 1 of the named store without creating the store; it returns null when the store
     * or the record is missing or any error occurs.
     */
    private static byte[] readRecord(String name)
    {
        RecordStore store = null;
        byte[] data = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        }
        catch (Exception ex) { }
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) { }
        return data;
    }

    /**
     * Creates the store if needed, then adds the first record or overwrites record 1, so each
     * store holds one record. Returns false if any step failed; the store is closed in every case.
     */
    private static boolean writeRecord(String name, byte[] data)
    {
        RecordStore store = null;
        boolean success = true;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0)
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            else
            {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex)
        {
            success = false;
        }
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) { }
        return success;
    }

    /**
     * Deletes every record store of the suite, ignoring failures, then writes default options and
     * empty score tables back through resetSaveData.
     */
    private static void deleteAllRecords()
    {
        String[] names = RecordStore.listRecordStores();
        if (names != null)
        {
            for (int n = 0; n < names.length; n++)
            {
                try
                {
                    RecordStore.deleteRecordStore(names[n]);
                }
                catch (Exception ex) { }
            }
        }
        resetSaveData();
    }

    /**
     * Closes and forgets the shared inputStream; only one resource stream is open at a time.
     */
    private static void closeStream()
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Exception ex) { }
            inputStream = null;
        }
    }

    /**
     * Opens "/name" as the shared inputStream positioned at offset. Errors are swallowed, leaving
     * inputStream null, so the next read fails inside the caller's catch.
     */
    private static void openStream(String name, long offset)
    {
        try
        {
            updateLoadingBounce(4, (int) offset);
            closeStream();
            DataInputStream stream = new DataInputStream(openResource(instance.getClass(), "/" + name));
            // skip may skip fewer bytes than asked, so it is repeated until the whole offset is
            // consumed.
            for (; offset > 0L; offset -= stream.skip(offset)) { }
            inputStream = stream;
        }
        catch (Exception ex) { }
    }

    /**
     * Fills length bytes of buffer from offset, looping because read may return fewer bytes than
     * requested.
     */
    private static void readFully(int offset, int length, byte[] buffer)
    {
        try
        {
            int read;
            for (; length > 0; length -= read)
            {
                read = inputStream.read(buffer, offset, length);
                offset += read;
            }
        }
        catch (Throwable thrown)
        {
            // rethrow passes checked exceptions on without declaring them; the callers' catch
            // blocks deal with them.
            throw rethrow(thrown);
        }
    }

    private static byte[] readBytes(int file, int offset, int length, byte[] unused)
    {
        byte[] data = new byte[length];
        try
        {
            openStream("b" + file, (long) offset);
            readFully(0, length, data);
            closeStream();
        }
        catch (Exception ex) { }
        return data;
    }

    // Reads big-endian 16-bit values
    private static short[] readShorts(int file, int offset, int length, short[] unused)
    {
        short[] values = new short[length >> 1];
        byte[] data = readBytes(file, offset, length, null);
        for (int n = 0; n < length; n += 2)
        {
            values[n >> 1] = (short) (((data[n] & 0xff) << 8) + (data[n + 1] & 0xff));
        }
        return values;
    }

    /**
     * String block b covers the indices from shortData[1357 + b] up to shortData[1358 + b];
     * clearing them lets loadStrings read the block again later.
     */
    private static void clearStrings(int block)
    {
        for (int n = shortData[block + 1357]; n < shortData[1357 + (block + 1)]; n++)
        {
            strings[n] = null;
        }
    }

    /**
     * A block counts as loaded when its first string is non-null; otherwise all its strings are
     * read as consecutive readUTF entries starting at stringOffsets[block] in resource "l".
     */
    private static void loadStrings(int block)
    {
        if (strings[shortData[block + 1357]] != null)
        {
            return;
        }
        try
        {
            openStream("l", (long) stringOffsets[block]);
            for (int n = shortData[block + 1357]; n < shortData[1357 + (block + 1)]; n++)
            {
                strings[n] = inputStream.readUTF();
            }
            closeStream();
        }
        catch (Exception ex) { }
    }

    // Replaces the first "%<index>" in text with value
    private static String replaceParam(String text, String value, int index)
    {
        String token = "%" + index;
        int pos = text.indexOf(token);
        if (pos == -1)
        {
            return text;
        }
        return text.substring(0, pos) + value + text.substring(pos + token.length(), text.length());
    }

    /**
     * Drops both the queued events and every held key, so a key held across a screen change does
     * not keep acting.
     */
    private static void clearKeys()
    {
        keyQueueLength = 0;
        for (int n = 0; n < 175; n++)
        {
            keyStates[n] = false;
        }
    }

    /**
     * Runs on the UI thread: it only records the event for processKeys on the game thread, after
     * waking an idle run loop through lock.
     */
    public final void keyPressed(int keyCode)
    {
        lastKeyTime = (int) getTimeMillis();
        synchronized (lock)
        {
            lock.notifyAll();
        }
        if (keyCode + 50 >= 175 || keyCode < -50)
        {
            return;
        }
        hasInput = true;
        // On overflow the queue and all key states are cleared before the new event is stored, so
        // at most 19 events wait per frame.
        if (keyQueueLength >= 19)
        {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    /**
     * Records a release the same way as keyPressed, without waking the idle loop.
     */
    public final void keyReleased(int keyCode)
    {
        if (keyCode + 50 >= 175 || keyCode < -50)
        {
            return;
        }
        hasInput = true;
        if (keyQueueLength >= 19)
        {
            clearKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    /**
     * Applies the queued key events on the game thread in arrival order. A press first goes to the
     * text scrolling and to the controls through handleKeyInput, then to screen-specific handling
     * when no control took it; a release does the same for the release actions. The queue is
     * emptied at the end.
     */
    private static void processKeys()
    {
        for (int n = 0; n < keyQueueLength; n++)
        {
            int key = keyQueue[n];
            if (keyQueuePressed[n])
            {
                keyStates[key] = true;
                // While text paging is active, the two scroll actions page up (4) or down (2) and
                // skip all further handling of that press.
                if (navigationMode != 0 && (navigationMode & 1) == 1)
                {
                    if (isActionKey(key, 131089))
                    {
                        handleScrollKey(4);
                        continue;
                    }
                    else if (isActionKey(key, 131091))
                    {
                        handleScrollKey(2);
                        continue;
                    }
                }
                // Cleared before each press so the fallback below can tell whether a control used
                // it.
                keyHandled = false;
                keyConsumed = false;
                if (!inputLocked)
                {
                    // Arms auto-repeat: the run loop sends handleKeyInput again after 400 ms, then
                    // every 100 ms, while isActionDown still reports the key.
                    repeatKey = key;
                    repeatCount = 0;
                    repeatStartTime = gameTime;
                    handleKeyInput(key);
                }
                if (!keyHandled || focusedControl == -1 && !keyConsumed)
                {
                    if (!playing)
                    {
                        if (!leaveMenu)
                        {
                            int itemType = 0;
                            if (menuActive && screenDepth >= 0)
                            {
                                itemType = screenStack[screenDepth];
                            }
                            // On the results screen 11, select acts as command 1004 and key 43 as
                            // 1008.
                            if (itemType == 11)
                            {
                                if (isActionKey(key, 393224))
                                {
                                    handleCommand(1004);
                                }
                                else if (isActionKey(key, 43))
                                {
                                    handleCommand(1008);
                                }
                            }
                            // Key 43 goes back one screen, except on screens 2 and 11, where it
                            // leaves the menu to resume the loaded game.
                            if (isActionKey(key, 43) && !dialogOpen)
                            {
                                if (itemType != 2 && itemType != 11)
                                {
                                    goBack();
                                }
                                else if (!playing && gameLoaded)
                                {
                                    leaveMenu = true;
                                }
                            }
                            if (!soundQuestionOpen)
                            {
                                if (dialogOpen)
                                {
                                    // The intro dialog closes with any key from the seven listed
                                    // at shortData[29..35] once it is closable; it frees the intro
                                    // images and strings and rebuilds the current screen.
                                    if (dialogClosable && isActionKey(key, 458781))
                                    {
                                        dialogOpen = false;
                                        releaseImageGroup(1);
                                        clearStrings(1);
                                        restoreScreen();
                                        clearKeys();
                                    }
                                }
                                else if (screenMode == 1)
                                {
                                    int selectedType = 0;
                                    if (menuActive && screenDepth >= 0)
                                    {
                                        selectedType = screenStack[screenDepth];
                                    }
                                    isKeyBlocked(key, selectedType);
                                }
                            }
                        }
                    }
                    else if (!gameOver && !sessionResumed && !helpShown)
                    {
                        // During a round, key 43 pauses into the menu, and the fire action shoots
                        // unless a state in mask 0x14d77 blocks it.
                        if (isActionKey(key, 43) && !gameOver)
                        {
                            leaveGame();
                        }
                        if (isActionKey(key, 196622) && !gameOver && (playerState & 0x14d77) == 0)
                        {
                            // Aim at the first suitable target in the ring buffer, else fire at a random slope
                            int speedX = 0;
                            // Aims at the first target in ring order that is neither a marker (4)
                            // nor dead (20) and lies above the shooter inside the field.
                            if (targetHead != targetTail)
                            {
                                int targetX = 0;
                                int targetY = 0;
                                boolean found = false;
                                int index;
                                // When the ring wraps (head >= tail), slots of 10 and above map
                                // back by 10. For example, head 8 and tail 2 visit 8, 9, 0 and 1,
                                // then stop at 2.
                                for (int slot = targetHead; slot < targetTail + 10
                                        && (index = targetHead < targetTail ? slot : slot < 10 ? slot : slot - 10) != targetTail; slot++)
                                {
                                    if (targets[index].type != 4 && targets[index].type != 20
                                            && targets[index].y - scrollY > shooterY
                                            && targets[index].y - scrollY < fieldHeight)
                                    {
                                        targetX = targets[index].x;
                                        targetY = targets[index].y - scrollY;
                                        found = true;
                                        break;
                                    }
                                }
                                if (found)
                                {
                                    // The vertical speed is fixed at 2457600, so this horizontal
                                    // speed keeps the ratio dx : dy between the muzzle (shooter
                                    // plus playerHeight) and the target, and the shot heads
                                    // straight at it.
                                    speedX = (targetX - shooterX) * (2457600 / (targetY - shooterY - playerHeight));
                                }
                            }
                            if (speedX == 0)
                            {
                                int slope;
                                // Without a target, the shot leans by a random slope from -10 to 9
                                // other than 0, the horizontal speed being 1/slope of the vertical
                                // one; for example, slope 5 gives 491520.
                                while ((slope = nextRandomInt() % 20 - 10) == 0) { }
                                speedX = 2457600 / slope;
                            }
                            // At most 10 shots exist at once; further presses still show the
                            // shooting pose but add no projectile.
                            if (projectileCount < 10)
                            {
                                projectiles[projectileCount].x = shooterX;
                                projectiles[projectileCount].y = shooterY + playerHeight;
                                projectiles[projectileCount].speedX = speedX;
                                projectiles[projectileCount].speedY = 2457600;
                                projectileCount++;
                            }
                            nextRandomInt();
                            // Shows the shooting pose for 300 ms; updateLimit counts it down by
                            // delta.
                            shootPoseTime = 300;
                        }
                    }
                }
            }
            else if (keyStates[key])
            {
                // A release is handled only if the key was seen as held, so a release after
                // clearKeys is ignored.
                keyStates[key] = false;
                keyHandled = false;
                // Bound keys and the focused item receive a release phase (1); handleItemKey only
                // marks the key as handled in that phase.
                if (!inputLocked && !controlsLocked && controlCount > 0)
                {
                    boolean bound = false;
                    for (int b = 0; b < keyBindingCount; b++)
                    {
                        if (isActionKey(key, keyBindings[b].keys))
                        {
                            handleItemKey(indexOfId(keyBindings[b].controlId), keyBindings[b].action, 1);
                            bound = true;
                        }
                    }
                    if (bound)
                    {
                        keyHandled = true;
                    }
                    else if (focusEnabled && focusedControl != -1)
                    {
                        if (isActionKey(key, 393224))
                        {
                            handleItemKey(focusedControl, 0, 1);
                        }
                        else if (focusedControl != -1 && controls[focusedControl].type == 1)
                        {
                            if (isActionKey(key, 131076))
                            {
                                handleItemKey(focusedControl, 1, 1);
                            }
                            else if (isActionKey(key, 131078))
                            {
                                handleItemKey(focusedControl, 2, 1);
                            }
                        }
                    }
                }
                if (!keyHandled || focusedControl == -1)
                {
                    if (!playing)
                    {
                        int itemType = 0;
                        if (menuActive && screenDepth >= 0)
                        {
                            itemType = screenStack[screenDepth];
                        }
                        // On screens 8 and 9 the select key acts on release: screen 8 submits the
                        // score, screen 9 opens the score page.
                        if (isActionKey(key, 393224))
                        {
                            if (itemType == 8)
                            {
                                submitScore();
                            }
                            if (itemType == 9)
                            {
                                openHighScores();
                            }
                        }
                    }
                    else if (!gameOver && !sessionResumed)
                    {
                        if (helpShown)
                        {
                            // Tutorial texts advance with select on release; the pass-and-play
                            // notice closes with select or fire and starts the round.
                            switch (helpKind)
                            {
                                case 1:
                                    if (isActionKey(key, 393224))
                                    {
                                        showNextTutorialText();
                                    }
                                    break;
                                case 2:
                                    if (isActionKey(key, 393224) || isActionKey(key, 196622))
                                    {
                                        resetRound();
                                        startRound();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    else if (isActionKey(key, 393224))
                    {
                        // On a pass-and-play game-over screen, select ends the session after the
                        // last player (21) and passes to the next player otherwise (1006); key 43
                        // abandons (1004).
                        if (currentPlayer == lastPlayer)
                        {
                            handleCommand(21);
                        }
                        else
                        {
                            handleCommand(1006);
                        }
                    }
                    else if (isActionKey(key, 43))
                    {
                        handleCommand(1004);
                    }
                }
            }
        }
        keyQueueLength = 0;
    }

    // Values from 65536 up pack a key count (high 16 bits) and a table offset (low 16 bits)
    private static boolean isActionDown(int action)
    {
        // For example, 131089 is 2 << 16 | 17, so it is down when either key listed at
        // shortData[17] or shortData[18] is held. Values below 175 test that one key directly.
        if (action >= 65536)
        {
            for (int n = 0; n < action >> 16; n++)
            {
                short key = shortData[(action & 0xffff) + n];
                if (key < 175 && keyStates[key])
                {
                    return true;
                }
            }
            return false;
        }
        if (action < 175)
        {
            return keyStates[action];
        }
        return false;
    }

    // Codes below 65536 match a single value; otherwise the high half is a count and the
    // low half an offset into shortData.
    private static boolean isActionKey(int value, int code) {
        // For example, 393224 is 6 << 16 | 8 and matches the six key codes at shortData[8..13];
        // (char) -1 is the 0xffff mask.
        if (code < 65536) {
            return value == code;
        }
        for (int i = 0; i < code >> 16; i++) {
            if (shortData[(code & (char) -1) + i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints synchronously: serviceRepaints returns only after paint, which sets frameDone again,
     * and drawPending lets that paint through.
     */
    private void requestRepaint() {
        frameDone = false;
        drawPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(final Graphics g) {
        // During the splash, each paint decodes the next of the 20 strings, spreading that work
        // over the first 20 frames, and shows the logo centred on black.
        if (hideNotifyCount < 1) {
            if (paintCount < 20) {
                encodedStrings[paintCount] = decodeString(encodedStrings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (logoImage != null) {
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
        // Invalidates the font cache because this Graphics may differ from the last one.
        currentFontId = -1;
        if (!drawPending) {
            return;
        }
        drawPending = false;
        graphics = g;
        repainting = false;
        if (loadingFrame) {
            // The wait box shows strings[18] with one to three dots cycling; it is sized for three
            // dots so its width never changes. It is two lines high and sits centred around y 120
            // with a one pixel shadow.
            if (waitBoxPending) {
                String text = strings[18];
                for (int dot = 0; dot < 1 + (animFrame % 3); dot++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                animFrame++;
                int textW = textWidth(0, new StringBuffer().append(strings[18]).append("...").toString());
                int boxW = textW + (textW >> 2);
                int lineHeight = font.getHeight();
                int boxY = (120 - (lineHeight >> 1)) - lineHeight;
                graphics.setColor(0);
                graphics.fillRect((160 - (boxW >> 1)) - 1, boxY + 2, boxW, lineHeight << 1);
                graphics.setColor(7829367);
                graphics.fillRect(160 - (boxW >> 1), boxY, boxW, lineHeight << 1);
                graphics.setColor(16777215);
                graphics.drawRect(160 - (boxW >> 1), boxY, boxW, lineHeight << 1);
                drawText(0, text, 160 - (textWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 120, 36);
                waitBoxPending = false;
            } else {
                repainting = true;
                // Before the first screen exists, the loading view is a square bouncing at half
                // scale above the middle.
                if (!started) {
                    graphics.setColor(16052202);
                    graphics.fillRect(0, 0, 320, 240);
                    final int barY = screenY(loadingBounceY) - 120;
                    graphics.setColor(0);
                    graphics.fillRect(149, barY - 1, 22, 22);
                    graphics.setColor(13289493);
                    graphics.fillRect(150, barY, 20, 20);
                } else {
                    // Later loads reuse the game background with strings[24] and a small platform;
                    // the bouncing player appears only after 2 s of loading.
                    drawBorders();
                    graphics.setColor(0);
                    drawText(3, strings[24], 160, 180, 17);
                    if (elapsedTime > 2000) {
                        drawSprite(27, 153, screenY(loadingBounceY) - 120, 33, 0);
                    }
                    drawSprite(22, 140, 120, 20, 0);
                    drawSprite(24, 160, 120, 20, 0);
                }
            }
        } else if (!playing) {
            setClip(0, 0, 320, 240);
            if (soundQuestionOpen) {
                int pick = 0;
                if (menuActive) {
                    if (screenDepth >= 0) {
                        pick = screenStack[screenDepth];
                    }
                }
                drawMenuScreen(pick);
            } else if (dialogOpen) {
                // Intro timeline in ms: corner sprites after 100, sprite 719 slides in from x -97
                // to 31 during 500..800, 718 slides from 418 to 289 during 900..1200, 720 drops
                // from -112 to 0 during 1300..1600, and after 2000 the dialog-closing key is
                // queued every frame.
                int phase = gameTime - introStartTime;
                drawBorders();
                if (phase > 100) {
                    drawSprite(721, 31, 232, 6, 0);
                    drawSprite(722, 289, 232, 10, 0);
                }
                if (phase > 500 && phase < 800) {
                    drawSprite(719, 128 * (phase - 500) / 300 - 97, 112, 20, 0);
                }
                if (phase >= 800) {
                    drawSprite(719, 31, 112, 20, 0);
                }
                if (phase > 900 && phase < 1200) {
                    drawSprite(718, 98 - 129 * (phase - 900) / 300 + 320, 112, 24, 0);
                }
                if (phase >= 1200) {
                    drawSprite(718, 289, 112, 24, 0);
                }
                if (phase > 1300 && phase < 1600) {
                    drawSprite(720, 160, 112 * (phase - 1300) / 300 - 112, 17, 0);
                }
                if (phase >= 1600) {
                    drawSprite(720, 160, 0, 17, 0);
                }
                if (phase > 2000) {
                    instance.keyPressed(shortData[21] - 50);
                }
            } else {
                // Marks a plain menu frame so the run loop may sleep when no key came for 10 s.
                idleFlag = true;
                int pick = 0;
                if (menuActive) {
                    if (screenDepth >= 0) {
                        pick = screenStack[screenDepth];
                    }
                }
                drawMenuScreen(pick);
            }
        } else if (started) {
            drawBorders();
            if (!gameOver) {
                if (passAndPlay) {
                    // Draws in the order of the layers: score markers, platforms, targets, player
                    // and shots, then the top bar, the score and the pause label on top.
                    drawRankings(1, 822);
                } else {
                    drawRankings(0, 822);
                }
                drawMarkers();
                drawPlatforms();
                drawEventSprites();
                drawPlayer();
                drawProjectiles();
                fillTiled(1, 0, 0, 320, 38);
                final String scoreText = insertSeparators(new StringBuffer().append(score).toString(), strings[30]);
                graphics.setColor(0);
                drawText(4, scoreText, 20, 22, 36);
                drawSideLabels(-1, 16);
                if (passAndPlay) {
                    final String entryText = replaceParam(strings[40], new StringBuffer().append(currentPlayer + 1).toString(), 1);
                    graphics.setColor(0);
                    drawText(3, entryText, 264, 0, 24);
                }
                if (helpShown) {
                    // Width and height are raised so that width - 32 and height - 30 become
                    // multiples of 6, a full step being added when they already are. For example,
                    // a width of 312 becomes 314, since 280 % 6 = 4.
                    drawFrame(textBoxX, textBoxY, textBoxW + (6 - (textBoxW - 32) % 6), textBoxH + (6 - (textBoxH - 30) % 6), 728, 736);
                    paintText(textFont, contentX, contentY, textScrollPos >> 10);
                    drawScrollArrows();
                    final int helpLine = helpIndex;
                    int none = -1;
                    int helpPick = helpLine;
                    // The hint line at the bottom is left out while a wait box is pending.
                    if (!waitBoxPending) {
                        graphics.setColor(11184810);
                        if (helpPick != -1) {
                            drawText(3, strings[helpPick], 5, 239 - fontHeight(3), 20);
                        }
                    }
                }
            } else if (passAndPlay) {
                final int rowHeight = getHeightById(1004);
                final int rowY = getRowById(1004) + rowHeight + 6;
                // A pass-and-play round that ended shows its score under button 1004, above the
                // score table.
                if (score >= 0) {
                    drawLabeledValue(strings[52], score, rowY);
                }
                paintText(textFont, contentX, contentY, textScrollPos >> 10);
                drawScrollArrows();
            } else {
                int pick = 0;
                if (menuActive) {
                    if (screenDepth >= 0) {
                        pick = screenStack[screenDepth];
                    }
                }
                // Screens 8 and 9 are plain text pages, so the score summary is not drawn there.
                if (pick != 8 && pick != 9) {
                    drawScoreSummary();
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        }
        // drawMenuScreen already calls paintItems, which sets repainting, so the items are drawn
        // only once per frame.
        if (!repainting) {
            paintItems();
        }
        frameDone = true;
    }

    /**
     * Lets loading code show progress from the game thread: it requests a loading-view paint and
     * yields until paint finishes. It does nothing while another frame is still being painted.
     */
    private static void paintLoadingFrame() {
        if (!frameDone) {
            return;
        }
        repaintAll = false;
        loadingFrame = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameDone);
        loadingFrame = false;
    }

    /**
     * platformRequest returning true means the request runs only after the MIDlet exits, so the
     * app is closed. Only an exception gives false.
     */
    private static boolean openUrl(String url) {
        try {
            if (host.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void run() {
        // Splash phase: while the canvas is shown, paint the logo frame and sleep to fill the 64
        // ms frame; the clock advances only in shown frames, so 32 frames reach 2048.
        if (GameScreen.hideNotifyCount < 1) {
            while (GameScreen.clock < this.endTime) {
                if (this.isShown()) {
                    final long start = System.currentTimeMillis();
                    this.onStart();
                    this.repaint();
                    this.serviceRepaints();
                    final int elapsed = (int) (System.currentTimeMillis() - start);
                    if (elapsed < this.bufferSize) {
                        try {
                            Thread.sleep(this.bufferSize - elapsed);
                        } catch (Exception ex2) {
                        }
                        GameScreen.clock += this.bufferSize;
                    } else {
                        GameScreen.clock += this.bufferSize;
                    }
                }
            }
            // Ends the splash; from here on getTimeMillis, openResource and hideNotify behave
            // normally, and initApp hands over to the MIDlet.
            markStarted();

            try {
                this.initApp();
            } catch (Exception ex) {
            }
            return;
        }
        physicsActive = false;
        loadedScoreTable = -1;
        frameDone = true;
        navigationMode = 0;
        startScroll(0, 0);
        textScrollPos = 0;
        scrollStepTime = 0;
        scrollStartTime = 0;
        viewText = null;
        try {
            // Resource "i" holds 3898 bytes, then 3898 big-endian shorts, then 163 ints, in that
            // order.
            openStream("i", 0L);
            byteData = new byte[3898];
            readFully(0, 3898, byteData);
            shortData = new short[3898];
            for (int i = 0; i < 3898; i++) {
                shortData[i] = inputStream.readShort();
            }
            stringOffsets = new int[163];
            for (int i = 0; i < 163; i++) {
                stringOffsets[i] = inputStream.readInt();
            }
            closeStream();
        } catch (Exception ex) {
        }
        // One-time set-up, skipped when run is entered again after it has completed.
        if (!physicsActive) {
            startTime = (int) System.currentTimeMillis();
            gameTime = 0;
            rawTime = 0;
            previousTime = 0;
            resetTimer();
            // Options of the wrong size are replaced by defaults with sound on.
            if ((optionsData = readRecord("ropt")) == null || optionsData.length != 5) {
                optionsData = new byte[5];
                for (int i = 0; i < 5; i++) {
                    optionsData[i] = 0;
                }
                optionsData[0] = 1;
                optionsData[1] = 0;
            }
            // Sound stays off until the start-up question is answered; the stored volume is kept
            // in savedVolume for that answer.
            optionsData[0] = 0;
            savedVolume = optionsData[1];
            optionsData[1] = 0;
            controls = new Control[10];
            drawOrder = new int[10];
            controlCount = 0;
            focusedControl = -1;
            pressedItem = -1;
            inputLocked = false;
            controlsLocked = false;
            focusEnabled = false;
            keyBindings = new KeyBinding[10];
            keyBindingCount = 0;
            // With no items yet this only sets focusVisible.
            showFocus(true);
            reset();
            // With the intro dialog open, startSession returns early, so the sound question items
            // made by beginScreen remain.
            dialogOpen = true;
            anchorY = -1;
            dialogClosable = false;
            menuActive = false;
            lastFocus = -1;
            soundQuestionOpen = false;
            backRequested = false;
            floorShown = false;
            gameOver = false;
            busy = true;
            platformWidth = 116736;
            platformDepth = 30720;
            // With + binding tighter than >>, this is (30720 + 15360) >> 11 = 22, the smallest
            // vertical gap in field units.
            spanY = 30720 + (platformDepth >> 1) >> 11;
            runAccel = 798720;
            brakeAccel = 1024000;
            gravity = 1769472;
            maxVelocity = 884736;
            minVelocity = -1105920;
            bounceVelocity = 1105920;
            fastRiseSpeed = 983040;
            maxPlayerY = 471040;
            platformFallSpeed = 614400;
            launchSpeed = 1843200;
            propellerRiseTime = 2730;
            propellerCruiseTime = 3072;
            propellerSlowTime = 1024;
            fieldWidth = 655360;
            fieldHeight = 983040;
            elapsedTime = 0;
            lastTickTime = 0;
            loadingBounceY = 0;
            loadingBounceSpeed = bounceVelocity;
            screenWidth = 655360;
            screenHeight = 491520;
            // Both sizes are in fixed point, so scaleX = 2048 (1.0) and scaleY = 1024 (0.5). The
            // platform is then 57 pixels wide and the player 20 by 66 field units, which is 33
            // pixels high on screen.
            scaleX = fixedDivide(screenWidth, fieldWidth);
            scaleY = fixedDivide(screenHeight, fieldHeight);
            platformScreenWidth = fixedMultiply(scaleX, platformWidth);
            playerWidth = fixedDivide(40960, scaleX);
            playerHeight = fixedDivide(67584, scaleY);
            if (gameLoaded && (playing || !gameLoaded || gameOver)) {
                if (!gameOver && !helpShown) {
                    leaveGame();
                }
                if (gameOver) {
                    reset();
                    showGameOverMenu();
                }
            } else if (started && !soundQuestionOpen) {
                int pick = 0;
                if (menuActive && screenDepth >= 0) {
                    pick = screenStack[screenDepth];
                }
                final int saved = pick;
                setHistoryArg(getSelectedId());
                reset();
                setupScreen(saved);
            }
            if (helpShown) {
                switch (helpKind) {
                    case 1:
                        if (tutorialStep < 4 && tutorialOn) {
                            tutorialStep--;
                            showNextTutorialText();
                        }
                        break;
                    case 2:
                        loadGameStrings();
                        showHelpMessage(strings[69], 70, (short) 2);
                        break;
                    default:
                        break;
                }
            }
            passAndPlay = false;
            sessionResumed = false;
            lastPlayer = 1;
            currentPlayer = -1;
            playerName1 = "";
            playerName2 = "";
            playerName3 = "";
            playerName4 = "";
            playerName5 = "";
            playerName6 = "";
            playerName7 = "";
            playerName8 = "";
            nextState = 0;
            helpShown = false;
            helpKind = 0;
            helpIndex = -1;
            // The platform and target pools are allocated once and reused through the ring
            // indices.
            platforms = new Message[100];
            for (int count = 0; count < 100; count++) {
                platforms[count] = new Message();
            }
            clearSpawnQueue();
            patternData = null;
            highPatterns = null;
            lowPatterns = null;
            targets = new Target[10];
            for (int count = 0; count < 10; count++) {
                targets[count] = new Target();
            }
            clearEvents();
            targetCullSize = 88;
            targetAnimFrames = null;
            if (sineTable == null) {
                // Cosine table in 16.16 fixed point built by recurrence, stored shifted as a sine table.
                final int[] table = new int[360];
                long prev = 1073741824L;
                long cur = 1073578287L;
                table[0] = (int) (prev >> 14);
                table[1] = (int) (cur >> 14);
                // Only the first quadrant is computed; each value depends on the two before it,
                // shifted from 2^30 to 2^16 scale.
                for (int index = 2; index < 90; index++) {
                    long next = (cur * 2147156574L >> 30) - prev;
                    table[index] = (int) (next >> 14);
                    prev = cur;
                    cur = next;
                }
                // The remaining quadrants mirror the first, with table[90] = 0 and table[180] =
                // -65536.
                table[90] = 0;
                for (int index = 89; index > 0; index--) {
                    table[index + 90] = -table[90 - index];
                }
                table[180] = -65536;
                for (int index = 179; index > 0; index--) {
                    table[index + 180] = table[180 - index];
                }
                sineTable = new short[360];
                for (int index = 0; index < 360; index++) {
                    // Entry i reads the cosine table at i + 270 degrees, which gives the sine of
                    // i; the shift by 2 scales 1.0 from 65536 to 16384.
                    sineTable[index] = (short) (table[(index + 270) % 360] >> 2);
                }
            }
            initGameData();
            loadStrings(0);
            // Loading animation is allowed from here on; beginScreen opens the sound question with
            // screen 0 at the bottom of the stack.
            physicsActive = true;
            beginScreen(0);
            started = true;
        }
        // State set on every entry to run: back in the menu with no level loaded.
        gameLoaded = false;
        playing = false;
        loadingFrame = false;
        repaintAll = false;
        waitBoxPending = false;
        hidden = false;
        startSession();
        clearKeys();
        frameLoop:
        while (true) {
            // stopGame clears gameThread, and each of these checks ends the thread at the next
            // safe point.
            if (gameThread == null) {
                return;
            }
            idleFlag = false;
            do {
                if (!hidden) {
                    updateTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    // Holding a scroll action adds momentum of 48 × delta per frame, but not
                    // during a timed page scroll, and not past the first or last page.
                    if (navigationMode != 0 && (navigationMode & 1) != 0) {
                        if (isActionDown(131089) && !isScrollRunning() && (currentPage > 0 || textScrollPos > 0)) {
                            addScrollSpeed(-delta * 48);
                        }
                        if (isActionDown(131091) && !isScrollRunning() && currentPage < pageCount - 1) {
                            addScrollSpeed(delta * 48);
                        }
                    }
                    if (dragging) {
                        selectItem(-1);
                    }
                    // Scroll the view so the focused item stays inside the bounds with a margin.
                    if (followFocus && focusedControl != -1 && !controls[focusedControl].pressed) {
                        final int item = focusedControl;
                        int x = computeX(item) + cameraX;
                        int y = computeY(item) + cameraY;
                        final int w = controls[item].width;
                        final int h = controls[item].height;
                        int shiftX = 0;
                        int shiftY = 0;
                        // Computes how far to shift so the focused item plus margin fits; for
                        // example, with the view ending at 220, an item at y 200, height 29 and
                        // margin 0 gives a shift of -9. The start edge wins when the item is
                        // larger than the view.
                        if (x + w + margin > boundLeft + boundWidth) {
                            shiftX = boundLeft + boundWidth - x - w - margin;
                        }
                        if (y + h + margin > boundTop + boundHeight) {
                            shiftY = boundTop + boundHeight - y - h - margin;
                        }
                        if (x - margin < boundLeft) {
                            shiftX = boundLeft - x + margin;
                        }
                        if (y - margin < boundTop) {
                            shiftY = boundTop - y + margin;
                        }
                        final int targetX = cameraX + shiftX;
                        final int targetY = cameraY + shiftY;
                        final int newX = clampX(targetX);
                        final int newY = clampY(targetY);
                        // A changed target restarts a 400 ms ease from wherever the animated
                        // camera is now, so rapid changes don't jump.
                        if (newX != cameraX || newY != cameraY) {
                            cameraAnimTime = 400;
                            cameraFromX = animatedCameraX();
                            cameraFromY = animatedCameraY();
                            cameraX = newX;
                            cameraY = newY;
                            cameraAnimStart = gameTime;
                        }
                    }
                    if (!isActionDown(repeatKey)) {
                        repeatKey = 0;
                    } else {
                        // The first repeat comes 400 ms after the press, then one every 100 ms;
                        // the loop catches up when a frame took longer than one interval.
                        for (int held = gameTime - repeatStartTime; held > 400 && repeatCount < 1 || held > 100 && repeatCount >= 1; held = gameTime - repeatStartTime) {
                            handleKeyInput(repeatKey);
                            if (repeatCount < 1) {
                                repeatStartTime += 400;
                            } else {
                                repeatStartTime += 100;
                            }
                            repeatCount++;
                        }
                    }
                    if (playing) {
                        // false from updateGame means the round ended: the level is unloaded and
                        // the menu restarts with the screen chosen by nextState.
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            unloadLevel();
                            resetTimer();
                            gameLoaded = false;
                            playing = false;
                            repaintAll = false;
                            startSession();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintAll = false;
                        playing = true;
                        // Leaving the menu either starts a fresh level or resumes the paused one,
                        // laying out the saved help text again and restoring its box.
                        if (!gameLoaded) {
                            clearMessage();
                            resetTimer();
                            gameLoaded = true;
                            loadLevel();
                        } else if (currentText != null) {
                            layoutText(baseColor, lastLayoutFont, currentText, lastLayoutWidth, lastLayoutHeight, false, lastLayoutCentered);
                            textBoxX = savedX;
                            textBoxY = savedY;
                            textBoxW = savedW;
                            textBoxH = savedH;
                            contentX = savedContentX;
                            contentY = savedContentY;
                            navigationMode = pendingPos;
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    updateScroll();
                    // Paints and waits until the frame is done and a whole yield passed without
                    // new input, so the frame shows the latest keys.
                    if (repaintAll) {
                        instance.requestRepaint();
                        do {
                            hasInput = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!frameDone || hasInput);
                        repaintAll = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }
                    // An idle plain menu with no key for 10 s blocks on lock for up to 10 s;
                    // keyPressed wakes it early.
                    final boolean idle = !playing & idleFlag;
                    boolean stale = false;
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        stale = true;
                    }
                    if (idle & stale) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue frameLoop;
                }
                // While hidden, only this 100 ms sleep runs until showNotify clears hidden or the
                // thread is stopped.
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Lets the run loop end at its next check; sounds stop and the options are saved at once.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        GameMidlet midlet;

        midlet = host;
        midlet.destroyApp(false);
    }

    /**
     * Stops the round but keeps the level loaded; since gameLoaded is still true, startSession
     * shows the pause screen 2.
     */
    private static void leaveGame() {
        int step = 1;

        stopAllSounds();
        playing = false;
        startSession();
    }

	/**
	 * Makes focus visible once. A pending pressed item is released, and if nothing is focused,
	 * focus goes to the first usable item from the one with id 0 onwards.
	 */
	private static void showFocus(boolean includeEnemies) {
		if (focusVisible) {
			return;
		}
		focusVisible = true;
		if (controlCount > 0) {
			if (pressedItem != -1) {
				applyItemState(pressedItem, 9, false);
				pressedItem = -1;
			}

			if (focusedControl == -1) {
				int index = indexOfId(0);
				if (index != -1) {
					focusFirstFrom(index);
				}
			}
		}
	}

	/**
	 * Pinned items outside the view are pushed outward by the gaps that handleKeyInput measured,
	 * so spatial navigation treats them as lying beyond the scrolling content. The mask drops the
	 * copy bits used for wrapping.
	 */
	private static int adjustedX(int index) {
		int iX = computeX(index);
		if (controls[index & 0xf0ffffff]. pinned) {
			return iX < boundLeft + (boundWidth >> 1) ? iX - gapLeft : iX + gapRight;
		} else {
			return iX;
		}
	}

	private static int adjustedY(int index) {
		int iY = computeY(index);
		if (controls[index & 0xf0ffffff]. pinned) {
			return iY < boundTop + (boundHeight >> 1) ? iY - gapTop : iY + gapBottom;
		} else {
			return iY;
		}
	}

	/**
	 * Compares two candidates along the movement axis by dx / (dx² + dy²) in 16.16 form; the
	 * larger ratio wins (-1). For example, dx 10 and dy 0 gives 6553 and dx 20 gives 3276, so the
	 * nearer item wins, while dx 10 with dy 10 gives 3276.
	 */
	private static int compareDistance(int x0, int w0, int x1, int w1, int x2, int w2, int unused, int y0, int h0,
			int y1, int h1, int y2, int h2) {
		int dx0 = x0 + (w0 >> 1) - (x1 + (w1 >> 1));
		if (dx0 < 0) {
			dx0 = -dx0;
		}
		int dx1 = x0 + (w0 >> 1) - (x2 + (w2 >> 1));
		if (dx1 < 0) {
			dx1 = -dx1;
		}
		int dy0 = y0 + (h0 >> 1) - (y1 + (h1 >> 1));
		if (dy0 < 0) {
			dy0 = -dy0;
		}
		int dy1 = y0 + (h0 >> 1) - (y2 + (h2 >> 1));
		if (dy1 < 0) {
			dy1 = -dy1;
		}
		int candidateRatio = dx0 * dx0 + dy0 * dy0;
		candidateRatio = ((dx0 << 16) / candidateRatio);
		int bestRatio = dx1 * dx1 + dy1 * dy1;
		bestRatio = ((dx1 << 16) / bestRatio);
		if (candidateRatio == bestRatio) {
			return 0;
		}
		return candidateRatio > bestRatio ? -1 : 1;
	}

	private static int chooseNearest(int keyX, int keyY, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1,
			int index, int best) {
		// Rejects a candidate that doesn't lie past the focused item in the pressed direction:
		// moving right needs its right edge beyond the focused right edge, moving up needs its top
		// above the focused top, and so on.
		if ((keyX > 0 && x1 + w1 <= x0 + w0) || (keyX < 0 && x1 >= x0) || (keyY > 0 && y1 + h1 <= y0 + h0)
				|| (keyY < 0 && y1 >= y0)) {
			return best;
		}
		if (!controls[index & 0xf0ffffff].navigable) {
			return best;
		}
		// The first valid candidate becomes the best; later ones replace it only if
		// compareDistance prefers them.
		if (best == -1) {
			return index;
		}
		int selX = adjustedX(focusedControl);
		int selY = adjustedY(focusedControl);
		int selW = controls[focusedControl & 0xf0ffffff].width;
		int selH = controls[focusedControl & 0xf0ffffff].height;
		int candX = adjustedX(index);
		int candY = adjustedY(index);
		int candW = controls[index & 0xf0ffffff].width;
		int candH = controls[index & 0xf0ffffff].height;
		int bestX = adjustedX(best);
		int bestY = adjustedY(best);
		int bestW = controls[best & 0xf0ffffff].width;
		int bestH = controls[best & 0xf0ffffff].height;
		// In vertical-only navigation all x values collapse, so only vertical distance counts.
		if (navVerticalOnly) {
			selX = 0;
			candX = 0;
			bestX = 0;
			selW = 1;
			candW = 1;
			bestW = 1;
		}
		if (keyY == 0) {
			if (compareDistance(selX, selW, candX, candW, bestX, bestW, 0, selY, selH, candY, candH, bestY,
					bestH) == -1) {
				return index;
			}
		} else if (keyX == 0) {
			if (compareDistance(selY, selH, candY, candH, bestY, bestH, 0, selX, selW, candX, candW, bestX,
					bestW) == -1) {
				return index;
			}
		}
		return best;
	}

	/**
	 * Press handling for items: bound keys act and clear all keys; otherwise the first key only
	 * shows the focus, select activates the item, left and right move a focused slider, and arrow
	 * keys move the focus by list order first, then by position.
	 */
	private static void handleKeyInput(int keyCode) {
		if (controlsLocked) {
			return;
		}
		if (controlCount <= 0) {
			return;
		}
		boolean bindingUsed = false;
		for (int i = 0; i < keyBindingCount; i++) {
			if (isActionKey(keyCode, keyBindings[i].keys)) {
				handleItemKey(indexOfId(keyBindings[i].controlId), keyBindings[i].action, 0);
				bindingUsed = true;
			}
		}
		if (bindingUsed) {
			keyHandled = true;
			// Clearing the keys means the bound key's release never reaches processKeys.
			clearKeys();
			return;
		}
		if (focusEnabled) {
			boolean hadFocus = focusedControl != -1;
			if (focusVisible && focusedControl == -1) {
				setActiveItem(0);
			}
			if (!focusVisible) {
				showFocus(true);
				if (focusedControl == -1) {
					focusFirstFrom(0);
				}
			}

			boolean handled = false;
			// Keys move or activate only when an item was already focused before this press, so
			// the first press after focus appears only reveals it.
			if (hadFocus) {
				if (isActionKey(keyCode, 393224)) {
					handleItemKey(focusedControl, 0, 0);
					handled = true;
				} else if (focusedControl != -1 && controls[focusedControl].type == 2) {
					if (isActionKey(keyCode, 131076)) {
						handleItemKey(focusedControl, 4, 0);
						handled = true;
					} else if (isActionKey(keyCode, 131078)) {
						handleItemKey(focusedControl, 3, 0);
						handled = true;
					}
				}

				if (!handled) {
					int dx = 0;
					int dy = 0;
					if (isActionKey(keyCode, 131076) && navHorizontal) {
						dx--;
					}
					if (isActionKey(keyCode, 131078) && navHorizontal) {
						dx++;
					}
					if (isActionKey(keyCode, 131072)) {
						dy--;
					}
					if (isActionKey(keyCode, 131074)) {
						dy++;
					}

					// First tries the neighbour in the current screen's child list, wrapping
					// around at both ends; the id 1003 entry, when not found in the list, goes to
					// the first or last child.
					if (dx != 0 || dy != 0) {
						int target = -1;
						int selectedId = focusedControl == -1 ? -1 : controls[focusedControl].id;
						int selectedContainer = menuActive ? (screenDepth >= 0 ? screenStack[screenDepth] : 0)
								: 0;
						int numChildren = childCount(selectedContainer);
						// step to the neighbouring child of the current container, wrapping around
						int next = -1;
						boolean found = false;
						if (dx + dy > 0) {
							for (int i = 0; i < numChildren - 1; i++) {
								if (selectedId == childAt(selectedContainer, i)) {
									next = childAt(selectedContainer, i + 1);
									found = true;
									break;
								}
							}
							if (!found) {
								if (selectedId == childAt(selectedContainer, numChildren - 1)) {
									next = childAt(selectedContainer, 0);
								} else if (selectedId == 1003) {
									next = childAt(selectedContainer, 0);
								}
							}
						} else if (dx + dy < 0) {
							for (int i = 1; i < numChildren; i++) {
								if (selectedId == childAt(selectedContainer, i)) {
									next = childAt(selectedContainer, i - 1);
									found = true;
									break;
								}
							}
							if (!found) {
								if (selectedId == childAt(selectedContainer, 0)) {
									next = childAt(selectedContainer, numChildren - 1);
								} else if (selectedId == 1003) {
									next = childAt(selectedContainer, numChildren - 1);
								}
							}
						}
						if (next != -1) {
							selectItem(next);
							return;
						}
						// Spatial search from the focused item, or from a 1×1 box at the origin
						// when nothing is focused.
						int x, y, w, h;
						if (focusedControl != -1) {
							x = adjustedX(focusedControl);
							y = adjustedY(focusedControl);
							w = controls[focusedControl].width;
							h = controls[focusedControl].height;
						} else {
							x = y = 0;
							w = h = 1;
						}
						// For each navigable pinned item beside or above/below the view but inside
						// the content box, the largest distance to the content edge becomes the
						// gap on that side.
						gapLeft = gapRight = gapBottom = gapTop = 0;
						for (int i = 0; i < controlCount; i++) {
							if (controls[i].pinned && controls[i].navigable) {
								int cX = computeX(i);
								int cY = computeY(i);
								int cW = controls[i].width;
								if (cY + controls[i].height > contentMinY && cY < contentMaxY) {
									if (cX < boundLeft && cX > contentMinX) {
										if (cX - contentMinX > gapLeft) {
											gapLeft = cX - contentMinX;
										}
									} else if (cX > boundLeft + boundWidth && cX < contentMaxX) {
										if (contentMaxX - cX > gapRight) {
											gapRight = contentMaxX - cX;
										}
									}
								}
								if (cX + cW > contentMinX && cX < contentMaxX) {
									if (cY < boundTop && cY > contentMinY) {
										if (cY - contentMinY > gapTop) {
											gapTop = cY - contentMinY;
										}
									} else if (cY > boundTop + boundHeight && cY < contentMaxY) {
										if (contentMaxY - cY > gapBottom) {
											gapBottom = contentMaxY - cY;
										}
									}
								}
							}
						}
						for (int n = 0; n < controlCount; n++) {
							if (n != focusedControl && controls[n].visible) {
								int xCand = adjustedX(n);
								int yCand = adjustedY(n);
								int wCand = controls[n].width;
								int hCand = controls[n].height;
								if (navVerticalOnly) {
									target = chooseNearest(0, dy, 0, y, 1, h, 0, yCand, 1, hCand, n, target);
								} else {
									target = chooseNearest(dx, dy, x, y, w, h, xCand, yCand, wCand, hCand, n,
											target);
								}
								// With wrapping, copies of each item shifted by four content
								// heights below or above (and widths left or right) are tested
								// too, so moving down from the last item can reach the first.
								if (navWrap) {
									if (dy > 0) {
										yCand = adjustedY(n | 0x2000000);
										target = chooseNearest(dx, dy, x, y, w, h, xCand, yCand, wCand, hCand,
												n | 0x2000000, target);
									}
									if (dy < 0) {
										yCand = adjustedY(n | 0x1000000);
										target = chooseNearest(dx, dy, x, y, w, h, xCand, yCand, wCand, hCand,
												n | 0x1000000, target);
									}
									if (navHorizontal) {
										if (dx < 0) {
											target = chooseNearest(dx, dy, x, y, w, h, adjustedX(n | 0x4000000),
													yCand, wCand, hCand, n | 0x4000000, target);
										}
										if (dx > 0) {
											target = chooseNearest(dx, dy, x, y, w, h, adjustedX(n | 0x8000000),
													yCand, wCand, hCand, n | 0x8000000, target);
										}
									}
								}
							}
						}
						if (target != -1) {
							// The copy bits are removed before focusing the chosen item.
							setActiveItem(target & 0xf0ffffff);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Eases from a to b over T ms, fast at first: the eased time is t × (2 - t/T). For example, T
	 * = 400 and t = 100 give 175, so the value is 175/400 of the way. The result is clamped
	 * between a and b.
	 */
	private static int lerpClamped(int a, int b, int t, int T) {
		if (t < 0) {
			return a;
		}
		if (t > T) {
			return b;
		}
		// eased progress in the range 0..T, growing fast at first and slowing towards T
		int eased = (t * (-(t << 8) / T + 512)) >> 8;
		int c = (a * (T - eased) + b * eased) / T;
		if (c < (a < b ? a : b)) {
			c = (a < b ? a : b);
		}
		if (c > (a > b ? a : b)) {
			c = (a > b ? a : b);
		}
		return c;
	}

	private static int getSelectedId() {
		return focusedControl == -1 ? -1 : controls[focusedControl].id;
	}

	private static int indexOfId(int id) {
		for (int i = 0; i < controlCount; i++) {
			if (controls[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	private static void setVerticalOnly(boolean on) {
		navHorizontal = !on;
		navVerticalOnly = on;
	}

	/**
	 * Returns the item's y on screen including the animated camera, or -1 when no item has that
	 * id.
	 */
	private static int getRowById(int id) {
		int i = indexOfId(id);
		return i != -1 ? computeWorldY(i) : -1;
	}

	private static int getHeightById(int id) {
		int i = indexOfId(id);
		return i != -1 ? controls[i].height : -1;
	}

	/**
	 * Moves the entry at order to the last place of the draw order, so it is drawn on top,
	 * shifting the later entries forward. For example, [2, 0, 1] with order 0 becomes [0, 1, 2].
	 */
	private static void moveToFront(int order) {
		int item = drawOrder[order];
		int end;
		// runs to the end of the draw order
		for (end = order + 1; end < controlCount; end++) {
		}
		for (int i = order; i < end - 1; i++) {
			drawOrder[i] = drawOrder[i + 1];
		}

		drawOrder[end - 1] = item;
	}

	/**
	 * Stores a copy of template as a new item. Its x/y are turned from the anchor point into the
	 * top-left offset that computeX/Y expect. Flag 4 measures x from the left, 16 from the centre,
	 * otherwise from the right; flags 1 and 32 do the same for y from the top or centre, otherwise
	 * from the bottom.
	 */
	private static void addControl(Control template, int anchor, boolean fixed) {
		template.origX = template.x;
		template.origY = template.y;
		template.anchor = anchor;
		int xOf = 0;
		int yOf = 0;
		if ((template.flags & 16) == 0) {
			// Right- or centre-anchored items move left by a full or half width; flag 8 flips the
			// sign. For example, a right-anchored item 100 wide at x 0 gets x 100, and computeX
			// then places it at 320 - 100 = 220.
			if ((template.anchor & 8) != 0) {
				xOf = 2;
			}
			if ((template.anchor & 1) != 0) {
				xOf = 1;
			}
			if ((template.flags & 8) != 0) {
				xOf = -xOf;
			}
		} else {
			// Centred items are already offset by half their size in computeX, so a left or right
			// anchor moves them by half a width the other way.
			if ((template.anchor & 4) != 0) {
				xOf = 1;
			}
			if ((template.anchor & 8) != 0) {
				xOf = -1;
			}
		}
		if ((template.flags & 32) == 0) {
			if ((template.anchor & 32) != 0) {
				yOf = 2;
			}
			if ((template.anchor & 2) != 0) {
				yOf = 1;
			}
			if ((template.flags & 2) != 0) {
				yOf = -yOf;
			}
		} else {
			if ((template.anchor & 16) != 0) {
				yOf = 1;
			}
			if ((template.anchor & 32) != 0) {
				yOf = -1;
			}
		}
		int halfX = (xOf * template.width) >> 1;
		int halfY = (yOf * template.height) >> 1;
		template.x = template.origX - halfX;
		template.y = template.origY - halfY;
		controls[controlCount] = new Control();
		// Every state time starts at MIN_VALUE, meaning the item never entered that state.
		controls[controlCount].stateTimes = new int[12];
		for (int i = 0; i < 12; i++) {
			controls[controlCount].stateTimes[i] = Integer.MIN_VALUE;
		}
		Control copy = controls[controlCount];
		copy.type = template.type;
		copy.id = template.id;
		copy.index = template.index;
		copy.flags = template.flags;
		copy.anchor = template.anchor;
		copy.x = template.x;
		copy.y = template.y;
		copy.width = template.width;
		copy.height = template.height;
		copy.label = template.label;
		copy.state = template.state;
		copy.flipX = template.flipX;
		copy.flipY = template.flipY;
		if (template.sliderData != null) {
			copy.sliderData = new int[template.sliderData.length];
			for (int i = 0; i < template.sliderData.length; i++) {
				copy.sliderData[i] = template.sliderData[i];
			}
		} else {
			copy.sliderData = null;
		}
		controls[controlCount].index = controlCount;
		controls[controlCount].randomSeed = -1;
		controls[controlCount].visible = true;
		controls[controlCount].navigable = true;
		controls[controlCount].active = true;
		controls[controlCount].offset = 0;
		controls[controlCount].needsRefresh = false;
		// The new index is put first in the draw order, and moveToFront(0) then moves it to the
		// end, so newer items draw on top.
		for (int i = controlCount - 1; i >= 0; i--) {
			drawOrder[i + 1] = drawOrder[i];
		}
		drawOrder[0] = controlCount;
		controls[controlCount].pinned = fixed;
		// Only scrolling items widen the content box used by camera clamping and wrap copies.
		if (!fixed) {
			int iX = computeX(controlCount);
			int iY = computeY(controlCount);
			int iR = iX + template.width;
			int iB = iY + template.height;
			if (iX < contentMinX) {
				contentMinX = iX;
			}
			if (iY < contentMinY) {
				contentMinY = iY;
			}
			if (iR > contentMaxX) {
				contentMaxX = iR;
			}
			if (iB > contentMaxY) {
				contentMaxY = iB;
			}
		}
		controlCount++;
		// State 6 marks a new item; applyItemState does nothing further for it.
		applyItemState(controlCount - 1, 6, false);
		moveToFront(0);
	}

	/**
	 * Removes all items and bindings and restores every navigation and view setting to its
	 * default, ready for a screen to build its items again.
	 */
	private static void reset() {
		for (int i = 0; i < controlCount; i++) {
			Control control = controls[i];
			if (control.sliderData != null) {
				control.sliderData = null;
			}
			control.label = null;
			control.stateTimes = null;
			controls[i] = null;
		}

		controlCount = 0;
		focusedControl = -1;
		itemsSelected = false;
		allowDeselect = true;
		if (controlsLocked) {
			for (int i = 0; i < controlCount; i++) {
				applyItemState(i, 6, false);
			}
		}
		controlsLocked = false;
		focusEnabled = false;
		for (int i = 0; i < keyBindingCount; i++) {
			keyBindings[i] = null;
		}
		keyBindingCount = 0;
		setVerticalOnly(false);
		dialogTimer = 0;
		autoHideMs = 400;
		navWrap = false;
		autoHide = false;
		setView(0, 0, 320, 240);
		layer = 0;
		prevBlockId = 0;
		currentBlockId = 0;
		bottomPanelY = 0;
		topToBottom = 0;
		pulsePrompt = false;
		topBottomEnabled = false;
		topBottomPadPx = 0;
		navHorizontal = true;
		// Empty box sentinels, so the first addControl sets all four bounds.
		contentMinX = Integer.MAX_VALUE;
		contentMinY = Integer.MAX_VALUE;
		contentMaxX = Integer.MIN_VALUE;
		contentMaxY = Integer.MIN_VALUE;
	}

	private static void addButton(int id, String label, int flags, int anchor, int x, int y, int w, int h) {
		Control button = new Control();
		button.type = 0;
		button.id = id;
		button.x = x;
		button.y = y;
		button.width = w;
		button.height = h;
		button.label = label;
		button.state = 1;
		button.flags = flags;
		button.sliderData = null;
		button.flipX = false;
		button.flipY = false;
		addControl(button, anchor, false);
	}

	/**
	 * Screen x of an item's left edge: the left edge plus x, the centre 160 plus x minus half the
	 * width, or 320 minus x. Bit 0x4000000 or 0x8000000 shifts a copy four content widths left or
	 * right.
	 */
	private static int computeX(int index) {
		int contentWidth = (contentMaxX - contentMinX);
		int offset = 0;
		// high bits select a copy shifted left or right of the laid-out area
		if ((index & 0x4000000) != 0) {
			offset = -contentWidth << 2;
		}
		if ((index & 0x8000000) != 0) {
			offset = contentWidth << 2;
		}
		index &= 0xf0ffffff;
		int width = controls[index].width;
		if ((controls[index].flags & 4) != 0) {
			return 0 + controls[index].x + offset;
		} else if ((controls[index].flags & 0x10) != 0) {
			return 320 / 2 + controls[index].x - (width >> 1) + offset;
		} else {
			return 320 - controls[index].x + offset;
		}
	}

	/**
	 * Screen y of an item's top, like computeX, with bits 0x1000000 and 0x2000000 shifting copies
	 * four content heights above or below.
	 */
	private static int computeY(int index) {
		int contentHeight = (contentMaxY - contentMinY);
		int offset = 0;
		// high bits select a copy shifted above or below the laid-out area
		if ((index & 0x1000000) != 0) {
			offset = -contentHeight << 2;
		}
		if ((index & 0x2000000) != 0) {
			offset = contentHeight << 2;
		}
		index &= 0xf0ffffff;
		int height = controls[index].height;
		if ((controls[index].flags & 1) != 0) {
			return 0 + controls[index].y + offset;
		} else if ((controls[index].flags & 0x20) != 0) {
			return 240 / 2 + controls[index].y - (height >> 1) + offset;
		} else {
			return 240 - controls[index].y + offset;
		}
	}

	/**
	 * Scrolling items move with the animated camera; pinned items stay where computeX puts them.
	 */
	private static int computeWorldX(int index) {
		index &= 0xf0ffffff;
		if (!controls[index].pinned) {
			return computeX(index) + animatedCameraX();
		}
		return computeX(index);
	}

   private static int computeWorldY(int index) {
      index &= 0xf0ffffff;
      return controls[index].pinned ? computeY(index) : computeY(index) + animatedCameraY();
   }

   /**
    * -1 clears the focus when deselection is allowed; other ids focus their item if it exists.
    */
   private static void selectItem(int itemId) {
      if (itemId == -1) {
         setActiveItem(-1);
      }

      int index = indexOfId(itemId);
      if (index != -1) {
         setActiveItem(index);
      }
   }

   /**
    * Moves the focus only to an active item: the old item gets state 5 and the new one state 4,
    * then the new item is drawn on top.
    */
   private static void setActiveItem(int index) {
      if (index != -1 || allowDeselect) {
         if (index == -1 || controls[index].active) {
            if (focusedControl != index) {
               int previous = focusedControl;
               focusedControl = index;
               applyItemState(previous, 5, false);
               applyItemState(focusedControl, 4, false);
            }

            if (index != -1) {
               for (int order = 0; order < controlCount; order++) {
                  if (drawOrder[order] == index) {
                     moveToFront(order);
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Records the new state and its time, then acts on it: state 1 activates an item with flag 1, 9
    * and 10 press and release, 12 reports a changed slider value. It does nothing while items are
    * locked or for a negative index.
    */
   private static void applyItemState(int item, int newState, boolean force) {
      if (!controlsLocked && item >= 0) {
         if (controls[item].active || newState == 7) {
            keyHandled = true;
            if (newState == 1) {
               keyConsumed = true;
            }

            controls[item].state = newState;
            controls[item].stateTime = gameTime;
            controls[item].stateTimes[newState - 1] = gameTime;
            switch (newState) {
               case 1:
                  if ((controls[item].flags & 1) != 0) {
                     int kind = controls[item].id;
                     int index = 0;

                     int found;
                     while (true) {
                        if (index < controlCount) {
                           if (controls[index].id != kind) {
                              ++index;
                              continue;
                           }

                           found = index;
                           break;
                        }

                        found = -1;
                        break;
                     }

                     if (found >= -1 && !controls[found].active) {
                        return;
                     }

                     // The start-up buttons 0x10000000..0x10000002 run items 12, 13 and 11 of the
                     // item table instead of a command.
                     if (kind == 268435456) {
                        reset();
                        runItemAction(12, 1);
                        clearKeys();
                        break;
                     }

                     if (kind == 268435457) {
                        reset();
                        runItemAction(13, 1);
                        clearKeys();
                        break;
                     }

                     if (kind == 268435458) {
                        reset();
                        runItemAction(11, 1);
                     }

                     if (!force && controls[found].type == 2) {
                        int span = controls[found].sliderData[1] - controls[found].sliderData[0];
                        int start = controls[found].sliderData[0];
                        int offset;
                        int size;
                        if (controls[found].sliderData[2] == 0) {
                           offset = 0 - computeWorldX(found);
                           size = controls[found].width;
                        } else {
                           offset = 0 - computeWorldY(found);
                           size = controls[found].height;
                        }

                        setSliderValue(found, start + (offset * span + (size >> 1)) / size);
                     }

                     // Otherwise the item's id is itself the command.
                     handleCommand(kind);
                  }
                  break;
               case 6:
                  return;
               case 9:
                  setItemPressed(controls[item].id, false);
                  break;
               case 10:
                  setItemPressed(controls[item].id, true);
                  break;
               case 12:
                  int kind;
                  // The volume slider (id 6) stores its 0..8 value times 8; for example, 5 becomes
                  // 40. A value of 0 turns sound off; otherwise sounds are loaded if a level is
                  // waiting for them, and the volume is applied to the prepared players.
                  switch (kind = controls[item].id) {
                     case 6:
                        shortData[2539] = (short)getSliderValueOf(kind);
                        optionsData[1] = (byte) (getSliderValueOf(kind) << 3);
                        if (optionsData[1] == 0) {
                           optionsData[0] = 0;
                           stopSoundsIfOff(0);
                        } else {
                           optionsData[0] = 1;
                           loadSoundsIfPending();
                           stopSoundsIfOff(0);
                        }

                        applyVolume(optionsData[1]);
                        break;
                     case 1009:
                        // The players slider gives values 0..6, so lastPlayer becomes 1..7 and the
                        // count shown is 2..8.
                        lastPlayer = getSliderValueOf(kind) + 1;
                  }
                  break;
               default:
                  return;
            }
         }
      }
   }

   private static void setItemPressed(int id, boolean pressed) {
      int index = indexOfId(id);
      if (index != -1) {
         controls[index].pressed = pressed;
         if (controls[index].type == 2 && !pressed) {
            int span = controls[index].sliderData[1] - controls[index].sliderData[0];
            int start = controls[index].sliderData[0];
            int offset;
            int size;
            if (controls[index].sliderData[2] == 0) {
               offset = 0 - computeWorldX(index);
               size = controls[index].width;
            } else {
               offset = 0 - computeWorldY(index);
               size = controls[index].height;
            }

            int value = (offset * span + (size >> 1)) / size + start;
            controls[index].sliderData[4] = ((start + span * offset << 10) / size);
            controls[index].sliderData[5] = gameTime;
            setSliderValue(index, value);
         }
      }
   }

   /**
    * Draws the items in draw order, with scrolling items clipped to the view and pinned ones to
    * the screen; the clip changes only when the kind switches and is restored at the end. It does
    * nothing while items are locked.
    */
   private static void paintItems() {
      repainting = true;
      if (controlsLocked) {
         return;
      }

      int savedClipX = clipX;
      int savedClipY = clipY;
      int savedClipWidth = clipWidth;
      int savedClipHeight = clipHeight;
      // 0 = clip untouched, 1 = clipped to the scroll area, 2 = whole screen
      int clipMode = 0;

      for (int order = 0; order < controlCount; order++) {
         int item = drawOrder[order];
         int kind = controls[item].id;
         int x = computeWorldX(item);
         int y = computeWorldY(item);
         int width = controls[item].width;
         int height = controls[item].height;
         if (controls[item].visible) {
            if (!controls[item].pinned) {
               if (clipMode != 1) {
                  clipMode = 1;
                  setClip(boundLeft, boundTop, boundWidth, boundHeight);
               }
            } else if (clipMode != 2) {
               clipMode = 2;
               setClip(0, 0, 320, 240);
            }

            switch (controls[item].type) {
               case 0:
                  String label = controls[item].label;
                  boolean selected = false;
                  if (focusedControl == item) {
                     selected = true;
                  }

                  // Item 17 and option items of table type 4 are drawn as centred label plus
                  // on/off text, item 1009 as the player-count label with a bar, and everything
                  // else as a titled box.
                  switch (kind) {
                     case 17:
                        int fontHeight = fontHeight(3);
                        if (selected) {
                           graphics.setColor(52224);
                           drawText(5, label, 160, y, 17);
                        } else {
                           graphics.setColor(0);
                           drawText(3, label, 160, y, 17);
                        }

                        if (optionsData[3] == 0) {
                           graphics.setColor(13421772);
                           drawText(6, strings[27], 160, y + fontHeight + 2, 17);
                        } else {
                           graphics.setColor(13421772);
                           drawText(6, strings[28], 160, y + fontHeight + 2, 17);
                        }
                        break;
                     case 1009:
                        String playersText = replaceParam(
                           strings[39], new StringBuffer().append(lastPlayer + 1).toString(), 1
                        );
                        if (selected) {
                           graphics.setColor(52224);
                           drawText(5, playersText, x, y, 20);
                        } else {
                           graphics.setColor(0);
                           drawText(3, playersText, x, y, 20);
                        }

                        int lineHeight = fontHeight(3) > fontHeight(6)
                           ? fontHeight(3)
                           : fontHeight(6);
                        // The bar positions the knob at lastPlayer - 1, in six steps.
                        drawSliderBar(lastPlayer - 1, 6, x, y + height + (lineHeight >> 2), width, 16);
                        break;
                     default:
                        if (kind < 1000 && shortData[2514 + (kind << 2)] == 4) {
                           int rowHeight = fontHeight(3) > fontHeight(6)
                              ? fontHeight(3)
                              : fontHeight(6);
                           int padding = rowHeight >> 2;
                           if (selected) {
                              graphics.setColor(52224);
                              drawText(5, strings[shortData[2514 + ((kind << 2) + 3)]], 160, y + padding, 17);
                           } else {
                              graphics.setColor(0);
                              drawText(3, strings[shortData[2514 + ((kind << 2) + 3)]], 160, y + padding, 17);
                           }

                           if (optionsData[shortData[2514 + ((kind << 2) + 1)]] == 1) {
                              graphics.setColor(13421772);
                              drawText(6, strings[9], 160, y + height - padding - rowHeight, 17);
                           } else {
                              graphics.setColor(13421772);
                              drawText(6, strings[10], 160, y + height - padding - rowHeight, 17);
                           }
                        } else {
                           drawTitledBox(label, x, y, width, selected);
                        }
                  }
                  break;
               case 2:
                  int sliderX = computeWorldX(item);
                  int sliderY = computeWorldY(item);
                  int sliderWidth = controls[item].width;
                  int sliderHeight = controls[item].height;
                  int sliderPos = computeSliderPos(item);
                  int knobOffset;
                  if (controls[item].sliderData[2] == 0) {
                     // The knob offset is the value's share of the width; for example, value 5 of
                     // 0..8 on width 183 gives (5120 × 183 / 8) >> 10 = 114.
                     knobOffset = sliderPos * sliderWidth / (controls[item].sliderData[1] - controls[item].sliderData[0]) >> 10;
                  } else {
                     knobOffset = sliderPos * sliderHeight / (controls[item].sliderData[1] - controls[item].sliderData[0]) >> 10;
                  }

                  int selection = 0;
                  if (menuActive && screenDepth >= 0) {
                     selection = screenStack[screenDepth];
                  }

                  boolean highlighted = false;
                  // Slider titles are highlighted when the options slider (6) or the players
                  // slider (1009) has focus on its own screen.
                  if (selection == 1 && getSelectedId() == 6 || selection == 10 && getSelectedId() == 1009) {
                     highlighted = true;
                  }

                  String title = strings[shortData[2541]];
                  if (kind == 1009) {
                     title = replaceParam(strings[39], new StringBuffer().append(lastPlayer + 1).toString(), 1);
                  }

                  int textHeight = fontHeight(3) > fontHeight(6)
                     ? fontHeight(3)
                     : fontHeight(6);
                  if (highlighted) {
                     graphics.setColor(52224);
                     drawText(5, title, 160, sliderY + (textHeight >> 2), 17);
                  } else {
                     graphics.setColor(0);
                     drawText(3, title, 160, sliderY + (textHeight >> 2), 17);
                  }

                  int barOffset = -15 - textHeight;
                  drawSprite(10, sliderX - 21, sliderY - barOffset, 4, 0);

                  for (int dx = 21; dx < sliderWidth + 21; dx += 4) {
                     drawSprite(11, sliderX + dx - 21, sliderY - barOffset, 4, 0);
                  }

                  drawSprite(12, sliderX + sliderWidth + 21, sliderY - barOffset, 8, 0);
                  drawSprite(13, sliderX + knobOffset, sliderY - barOffset, 3, 0);
                  break;
            }
         }
      }

      if (clipMode != 0) {
         setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }
   }

   private static int animatedCameraX() {
      return lerpClamped(cameraFromX, cameraX, gameTime - cameraAnimStart, cameraAnimTime);
   }

   private static int animatedCameraY() {
      return lerpClamped(cameraFromY, cameraY, gameTime - cameraAnimStart, cameraAnimTime);
   }

   /**
    * Keeps the content, with its margin, inside the view. Content narrower than the view is left
    * alone while fully inside, and otherwise snapped to the edge it crossed. Wider content is
    * snapped so no gap shows at the start or the end. Without horizontal navigation the camera x
    * stays as it is.
    */
   private static int clampX(int offset) {
      if (!navHorizontal) {
         return cameraX;
      }

      int span = contentMaxX - contentMinX + 2 * margin;
      boolean pastStart = contentMinX - margin + offset > boundLeft;
      boolean beforeEnd = contentMaxX + margin + offset < boundLeft + boundWidth;
      if (span < boundWidth) {
         if (pastStart && !beforeEnd) {
            offset = boundLeft + boundWidth - margin - contentMaxX - 1;
         }

         if (!pastStart && beforeEnd || !pastStart) {
            offset = boundLeft + margin - contentMinX + 1;
         }
      } else {
         if (pastStart && !beforeEnd) {
            offset = boundLeft + margin - contentMinX;
         }

         if (!pastStart && beforeEnd) {
            offset = boundLeft + boundWidth - margin - contentMaxX;
         }
      }

      return offset;
   }

   private static int clampY(int offset) {
      int span = contentMaxY - contentMinY + 2 * margin;
      boolean pastStart = contentMinY - margin + offset > boundTop;
      boolean beforeEnd = contentMaxY + margin + offset < boundTop + boundHeight;
      if (span < boundHeight) {
         if (pastStart && !beforeEnd) {
            offset = boundTop + boundHeight - margin - contentMaxY - 1;
         }

         if (!pastStart && beforeEnd || !pastStart) {
            offset = boundTop + margin - contentMinY + 1;
         }
      } else {
         if (pastStart && !beforeEnd) {
            offset = boundTop + margin - contentMinY;
         }

         if (!pastStart && beforeEnd) {
            offset = boundTop + boundHeight - margin - contentMaxY;
         }
      }

      return offset;
   }

   /**
    * Only the vertical part is taken from the arguments; the view always spans the full 320 pixel
    * width.
    */
   private static void setView(int x, int y, int width, int height) {
      boundLeft = 0;
      boundTop = y;
      boundWidth = 320;
      boundHeight = height;
   }

   private static void pinItem(int itemId, boolean isDisabled) {
      int index = indexOfId(itemId);
      if (index != -1) {
         controls[index].pinned = true;
      }
   }

   /**
    * Returns the first rank whose score this one beats, or -1; ties don't beat, and empty slots
    * hold -1, so any score of 0 or more beats them.
    */
   private static int findScoreRank(int level, int score) {
      if (loadedScoreTable != level || rankScores == null) {
         loadScores(level);
      }

      for (int i = 0; i < 10; i++) {
         if (score > rankScores[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Inserts a score into table level at the first rank it beats, shifting the lower rows of all
    * columns down one. It recomputes the places, where a row tied with the previous score and
    * flagged in column 40 shares its place, then saves. Returns the rank, or -1 if the score
    * didn't qualify; rank and elapsedSeconds are not used.
    */
   private static int addScore(int level, String name, int score, int rank, int elapsedSeconds, String tag) {
      if (loadedScoreTable != level || rankScores == null) {
         loadScores(level);
      }

      int inserted = -1;
      for (int i = 0; i < 10; i++) {
         if (score > rankScores[i]) {
            for (int j = 8; j >= i; j--) {
               for (int k = 0; k < 5; k++) {
                  rankScores[j + 1 + k * 10] = rankScores[j + k * 10];
               }

               for (int l = 0; l < 2; l++) {
                  names[j + 1 + l * 10] = names[j + l * 10];
               }
            }

            rankScores[i] = score;
            rankScores[i + 10] = i;
            rankScores[i + 20] = 0;
            rankScores[i + 30] = (int)(getTimeMillis() / 1000L);
            rankScores[i + 40] = 0;
            names[i] = name;
            names[i + 10] = tag == null ? "" : tag;
            inserted = i;
            break;
         }
      }

      if (inserted < 0) {
         return -1;
      }

      int place = 1;
      int previousScore = -1;

      for (int entry = 0; entry < 10; entry++) {
         if (rankScores[entry] == previousScore && rankScores[entry + 40] != 0) {
            rankScores[entry + 10] = place;
         } else {
            rankScores[entry + 10] = entry + 1;
            previousScore = rankScores[entry];
            place = entry + 1;
         }
      }

      saveScores();
      return inserted;
   }

   private static boolean loadScores(int level) {
      if (rankScores == null) {
         rankScores = new int[50];
         names = new String[20];
      }

      loadedScoreTable = level;
      byte[] record;
      // Tables are stored in records named "420" + level as 50 ints followed by 20 UTF strings; a
      // missing record creates and saves an empty table instead.
      if ((record = readRecord(new StringBuffer("420").append(loadedScoreTable).toString())) != null) {
         try {
            byteIn = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(byteIn);

            for (int i = 0; i < rankScores.length; i++) {
               rankScores[i] = dataIn.readInt();
            }

            for (int i = 0; i < names.length; i++) {
               names[i] = dataIn.readUTF();
            }

            byteIn = null;
            dataIn = null;
            return true;
         } catch (Exception e) {
            return true;
         }
      } else {
         resetScores(level);
         return false;
      }
   }

   /**
    * Writes the loaded table back in the layout loadScores reads; it fails when no table has been
    * loaded.
    */
   private static boolean saveScores() {
      if (loadedScoreTable < 0) {
         return false;
      } else {
         boolean saved = false;

         try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            for (int i = 0; i < rankScores.length; i++) {
               dataOut.writeInt(rankScores[i]);
            }

            for (int i = 0; i < names.length; i++) {
               dataOut.writeUTF(names[i]);
            }

            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return writeRecord(new StringBuffer("420").append(loadedScoreTable).toString(), record);
         } catch (Exception e) {
            return saved;
         }
      }
   }

   /**
    * Writes empty tables 0 and 1 and restores the loaded table index afterwards.
    */
   private static void initScoreStores() {
      int savedTable = loadedScoreTable;

      for (int table = 0; table < 2; table++) {
         resetScores(table);
      }

      loadedScoreTable = savedTable;
   }

   private static void resetScores(int level) {
      if (rankScores == null) {
         rankScores = new int[50];
         names = new String[20];
      }

      loadedScoreTable = level;

      // An empty row has score -1, place i + 1, no name or tag, and the current time.
      for (int i = 0; i < 10; i++) {
         rankScores[i + 10] = i + 1;
         rankScores[i] = -1;
         rankScores[i + 20] = 0;
         names[i] = "";
         rankScores[i + 40] = 0;
         rankScores[i + 30] = (int)(getTimeMillis() / 1000L);
         names[i + 10] = "";
      }

      saveScores();
   }

   private static String serializeScores(int level) {
      if (loadedScoreTable != level) {
         loadScores(level);
      }

      StringBuffer buffer = new StringBuffer();

      // \u0014 and \u0015 separate the columns of each row
      for (int i = 0; i < 10; i++) {
         buffer.append('\u0014');
         buffer.append(rankScores[i + 10]);
         buffer.append(' ');
         buffer.append(names[i]);
         buffer.append('\u0015');
         buffer.append(rankScores[i]);
      }

      return buffer.toString();
   }

   /**
    * Rolling checksum over the characters, reduced with % 32768 before each step while the
    * multiplier changes every step. For example, "12" gives 2, then 2 × 21401 + 3 = 42805.
    */
   private static int requestChecksum(String text) {
      int hash = 0;
      int multiplier = 29917;

      for (int i = 0; i < text.length(); i++) {
         int reduced = hash % 32768;
         hash = reduced * multiplier + text.charAt(i) - 48 + 1;
         multiplier = multiplier * 32749 % 32768;
      }

      return hash;
   }

   /**
    * The alphabet has 71 characters, so the shift is 27 % 70 + 1 = 28: '0' becomes 'S' and 'z'
    * wraps to 'I'. The key argument is not used.
    */
   private static String encodeString(String text, int key) {
      StringBuffer buffer = new StringBuffer();
      String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";

      // rotates every alphabet character by a fixed shift; other characters are copied
      for (int i = 0; i < text.length(); i++) {
         char original = text.charAt(i);
         int position;
         char encoded;
         if ((position = alphabet.indexOf(original)) == -1) {
            encoded = original;
         } else {
            int length = alphabet.length();
            if ((position = position + (27 % (length - 1) + 1)) >= length) {
               position -= length;
            }

            encoded = alphabet.charAt(position);
         }

         buffer.append(encoded);
      }

      return buffer.toString();
   }

   private static boolean isScrollRunning() {
      boolean running = false;
      if (scrollStartTime + scrollDuration > gameTime) {
         running = true;
      }

      return running;
   }

   /**
    * Starts a timed scroll of distance (pixels << 10) over duration ms from the current position
    * and cancels any momentum.
    */
   private static void startScroll(int duration, int distance) {
      textScrollFrom = textScrollPos;
      scrollStartTime = gameTime;
      scrollDistance = distance;
      scrollDuration = duration;
      scrollSpeed = 0;
   }

   /**
    * Switches from a timed scroll to momentum scrolling.
    */
   private static void addScrollSpeed(int speed) {
      scrollSpeed += speed;
      scrollDistance = 0;
   }

	/**
	 * The farthest position is the start of the last page, pageBreaks[pageCount - 1].
	 */
	private static void clampScroll() {
		if (textScrollPos < 0) {
			textScrollPos = 0;
		} else if (pageCount > 0 && textScrollPos > pageBreaks[pageCount - 1] << 10) {
			textScrollPos = pageBreaks[pageCount - 1] << 10;
		}
	}

	/**
	 * Without a timed scroll running, momentum moves the text in 10 ms steps, each step
	 * multiplying the speed by 920/1024 and stopping it below 10 (1000 becomes 898, then 806), or
	 * the timed scroll's end position is applied. currentPage is then the line range holding the
	 * position.
	 */
	private static void updateScroll() {
		if (viewText == null) {
			return;
		}
		if (scrollStartTime + scrollDuration <= gameTime || scrollDuration == 0) {
			if (scrollSpeed != 0) {
				scrollStepTime += delta;
				while (scrollStepTime > 10) {
					textScrollFrom = (textScrollPos += scrollSpeed);
					scrollSpeed = scrollSpeed * 920 >> 10;
					if (scrollSpeed > -10 && scrollSpeed < 10) {
						scrollSpeed = 0;
					}

					clampScroll();
					scrollStepTime -= 10;
				}
			} else {
				textScrollPos = textScrollFrom + scrollDistance;
			}
			clampScroll();
			for (int i = 0; i < pageCount; i++) {
				if (pageBreaks[i] <= textScrollPos >> 10 && pageBreaks[i + 1] > textScrollPos >> 10) {
					currentPage = i;
					break;
				}
			}
		} else {
			// ease the scroll position in and out over the time that startScroll set
			int sinceMiddle = gameTime - scrollStartTime - (scrollDuration >> 1);
			int eased = sinceMiddle < 0 ? -sinceMiddle : sinceMiddle;
			eased = (scrollDuration >> 1) - eased;
			eased = (eased * eased) / (scrollDuration >> 1);
			eased = (scrollDuration >> 1) - eased;
			if (sinceMiddle < 0) {
				eased = -eased;
			}
			eased += scrollDuration >> 1;
			textScrollPos = textScrollFrom + (eased * scrollDistance / scrollDuration);
		}
	}

	private static void setNavigationMode(int mode, boolean remember) {
		if (remember) {
			pendingState = mode;
		}
		navigationMode = mode;
	}

	/**
	 * Lays text out into lineRuns, wordRuns and pageBreaks for paintText. It handles word wrap,
	 * markup codes for font, colour and images, floating images with text flowing beside them,
	 * left, right and centre alignment, and per-line vertical centring. save keeps the arguments
	 * so the same text can be laid out again later.
	 */
	private static void layoutText(int color, int fontId, String text, int maxWidth, int viewHeight, boolean save, boolean centered) {
		currentPage = 0;
		lineCount = 0;
		textScrollPos = 0;
		startScroll(0, 0);

		int startFrame = (int) getTimeMillis();

		layoutValid = false;
		if (save) {
			baseColor = color;
			lastLayoutFont = fontId;
			lastLayoutWidth = maxWidth;
			lastLayoutHeight = viewHeight;
			currentText = text;
			lastLayoutCentered = centered;
		}
		currentColor = color;
		viewText = null;
		viewText = text;

		textViewHeight = viewHeight;

		runCount = 0;
		pageCount = 0;

		maxLineLen = 0;

		int runPos = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int baseFontId = fontId;
		int fontHeight = fontHeight(fontId);
		int spaceWidth = textWidth(fontId, " ");
		int lineHeight = 0;
		int align = centered ? 2 : 0;
		pageBreaks[0] = 0;
		int breakCount = 1;
		int x = 0;
		int right = maxWidth;
		int wordPos = 0;
		int leftMargin = 0;
		int rightMargin = maxWidth;
		int floatBottom = -1;
		int vAlignWordPos = 0;
		int hAlignWordPos = 0;
		int wordWidth = 0;
		int vAlignRunPos = 0;
		boolean alignChanged = false;
		int hAlignRunPos = 0;
		int segmentStart = 0;
		int segmentEnd = 0;
		int nextAlign = align;
		int textLength = text.length();
		while (pos < textLength) {
			// Long layouts outside the game show the wait box every 250 ms so the screen keeps
			// moving.
			if (!gameLoaded || (!playing && gameLoaded)) {
				if ((int)(getTimeMillis() - startFrame) > 250) {
					waitBoxPending = true;
					paintLoadingFrame();
					startFrame = (int) getTimeMillis();
				}
			}
			char ch = text.charAt(pos);
			pos++;
			boolean breakLine = false;
			boolean newLine = false;
			switch (ch) {
			case '\n':
				// A line break also clears any float, first moving past its bottom.
				if (lineY < floatBottom - lineHeight) {
					lineY = floatBottom - lineHeight;
				}
				floatBottom = -1;
				breakLine = true;
				newLine = true;
				break;
			case '\u0013':
			case '\u0019':
			case '\u001b':
			case '\u001c':
			{
				// control codes carry a decimal argument terminated by ':'
				int tagStart = pos - 1;
				int value = 0;
				for (; text.charAt(pos) != ':'; pos++) {
					value = value * 10 + (text.charAt(pos) - 48);
				}
				pos++;
				if (ch != '\u0019' && ch != '\u001c') {
					if (ch == '\u001b') {
						lineRuns[runPos++] = (short) -(value + 1 + 16383);
						break;
					}
					lineRuns[runPos++] = (short) -(value + 1);
					spaceWidth = textWidth(fontId = (value == 0) ? baseFontId : getMarkupFont(value), " ");
					fontHeight = fontHeight(fontId);
					if (x == segmentStart) {
						lineHeight = fontHeight;
					}
					break;
				}
				int size;
				// Image value 1 is a platform bar as wide as a platform and 11 pixels high; other
				// values use the size of their markup sprite.
				if (value == 1) {
					size = (platformScreenWidth >> 11) << 16 | 11;
				} else {
					int sprite = getMarkupImage(value);
					size = frameWidth(sprite) << 16 | frameHeight(sprite);
				}
				int w = size >> 16 & 0xFFFF;
				int h = size & 0xFFFF;
				if (ch == '\u0019') {
					// inline image
					itemX = x;
					// An inline image that doesn't fit wraps to the next line, unless it is wider
					// than the whole line.
					if ((x += w) > right && maxWidth >= w) {
						pos = tagStart;
						breakLine = true;
						x -= w;
						break;
					}
					wordRuns[wordPos++] = (short) value;
					wordRuns[wordPos++] = (short) itemX;
					wordRuns[wordPos++] = (short) lineY;
					wordRuns[wordPos++] = (short) h;
					if (lineHeight < h) {
						lineHeight = h;
					}
					segmentEnd = x;
					if (pos == textLength) {
						breakLine = true;
					}
					break;
				}
				// floating image, only placed at the start of a line
				if (x == 0) {
					switch (align) {
					case 0:
						itemX = 0;
						leftMargin = w;
						x = w;
						break;
					case 1:
					{
						int left = maxWidth - w;
						itemX = left;
						rightMargin = left;
						right = left;
						break;
					}
					case 2:
						itemX = (maxWidth - w) / 2;
						lineHeight = h;
						breakLine = true;
						newLine = true;
						for (int i = fontHeight; i < h; i += fontHeight) {
							pageBreaks[breakCount] = (short)(lineY + i);
							breakCount++;
						}
						break;
					default:
						break;
					}
					segmentStart = x;
					floatBottom = lineY + h + 2;
					wordRuns[wordPos++] = (short) value;
					wordRuns[wordPos++] = (short) itemX;
					wordRuns[wordPos++] = (short) lineY;
					wordRuns[wordPos++] = (short) h;
					vAlignWordPos = wordPos;
					hAlignWordPos = wordPos;
					break;
				}
				// Not at a line start: break the line and read this code again.
				breakLine = true;
				newLine = true;
				pos = tagStart;
				break;
			}
			case '\u0014':
			case '\u0015':
			case '\u0016':
				alignChanged = true;
				nextAlign = ch - 20;
				if (centered && align == 1 && nextAlign == 0 && x > segmentStart) {
					breakLine = true;
				}
				if (align == 2 && nextAlign != 2 && x > segmentStart) {
					breakLine = true;
				}
				break;
			case ' ':
				// Spaces at a segment start are dropped and runs of spaces count once.
				if (x > segmentStart) {
					x += spaceWidth;
				}
				while (pos < textLength && text.charAt(pos) == ' ') {
					++pos;
				}
				break;
			default:
			{
				// Measures the word from here to the next space, line break, tab or control code,
				// the end of the text ending it too.
				--pos;
				int start = pos;
				int lastFitPos = -1;
				int availableWidth = right - x;
				boolean breakAfterWord = false;
				int fullWidth = rightMargin - leftMargin;
				for (; pos <= textLength; pos++) {
					int currentChar = (pos == textLength) ? -1 : text.charAt(pos);
					if (currentChar == 32 || currentChar == 10 || currentChar == 9 || (currentChar >= 19 && currentChar <= 28) || currentChar == -1) {
						int currentLineWidth = textWidth(fontId, text.substring(start, pos));
						// A word that doesn't fit goes back to the last fitting point; if the line
						// already holds text and the word fits a full line, the line is broken
						// first.
						if (currentLineWidth > availableWidth) {
							if (lastFitPos >= 0) {
								pos = lastFitPos;
								if (currentChar == 32 && currentLineWidth - wordWidth < fullWidth) {
									breakAfterWord = true;
								}
								break;
							}
							if (availableWidth < fullWidth && currentLineWidth < fullWidth) {
								pos = start;
								breakLine = true;
								break;
							}
							// the word alone is too wide: split it where it stops fitting
							pos = start + 1;
							int partWidth;
							int fitWidth = partWidth = textWidth(fontId, text.substring(start, pos));
							for (; partWidth < availableWidth; partWidth = textWidth(fontId, text.substring(start, pos))) {
								pos++;
								fitWidth = partWidth;
							}
							wordWidth = fitWidth;
							if (start == --pos) {
								if (partWidth < fullWidth) {
									breakLine = true;
									break;
								}
								pos++;
								wordWidth = textWidth(fontId, text.substring(start, pos));
							}
							break;
						}
						lastFitPos = pos;
						wordWidth = currentLineWidth;
						if (currentChar != 32) {
							for (; text.charAt(pos - 1) == ' '; pos--) {
							}
							int segWidth = 0;
							if (pos > start) {
								segWidth = textWidth(fontId, text.substring(start, pos));
							}
							wordWidth = segWidth;
							break;
						}
					}
				}
				// Emits the word as a 6-short text run and widens the line height to the current
				// font.
				if (!breakLine) {
					itemX = x;
					segmentEnd = x += wordWidth;
					lineRuns[runPos++] = (short) start;
					lineRuns[runPos++] = (short)(pos - start);
					lineRuns[runPos++] = (short) itemX;
					lineRuns[runPos++] = (short) lineY;
					lineRuns[runPos++] = (short) wordWidth;
					lineRuns[runPos++] = (short) fontHeight;
					if (breakAfterWord) {
						breakLine = true;
					}
					if (lineHeight < fontHeight) {
						lineHeight = fontHeight;
					}
				}
				break;
			}
			}
			if (pos == textLength) {
				breakLine = true;
			}
			if (alignChanged || breakLine) {
				if (maxLineLen < x) {
					maxLineLen = x;
				}
				if (align != 0) {
					// shift the finished segment horizontally
					int shift = right - segmentEnd;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					// Negative entries are single markup shorts and are stepped over one at a
					// time; text runs are 6 shorts long.
					while (hAlignRunPos < runPos) {
						if (lineRuns[hAlignRunPos] >= 0) {
							lineRuns[hAlignRunPos + 2] += shift;
							hAlignRunPos += 6;
							continue;
						}
						hAlignRunPos++;
					}
					for (; hAlignWordPos < wordPos; hAlignWordPos += 4) {
						wordRuns[hAlignWordPos + 1] += shift;
					}
					if (align == 1) {
						maxLineLen = right;
						x = segmentStart;
						right = segmentStart + shift;
					} else if (nextAlign == 1) {
						x = segmentEnd;
					} else {
						x = segmentStart;
						right -= segmentEnd;
					}
				} else {
					hAlignRunPos = runPos;
					hAlignWordPos = wordPos;
				}
				segmentStart = x;
				alignChanged = false;
				align = nextAlign;
			}
			if (breakLine) {
				// center every item of the line vertically
				while (vAlignRunPos < runPos) {
					if (lineRuns[vAlignRunPos] >= 0) {
						lineRuns[vAlignRunPos + 3] += (lineHeight - lineRuns[vAlignRunPos + 5]) / 2;
						vAlignRunPos += 6;
						continue;
					}
					vAlignRunPos++;
				}
				for (; vAlignWordPos < wordPos; vAlignWordPos += 4) {
					wordRuns[vAlignWordPos + 2] += (lineHeight - wordRuns[vAlignWordPos + 3]) / 2;
				}
				lineY += lineHeight;
				lineHeight = fontHeight;
				// Below a float the full width returns; beside it the line starts at the float
				// margins.
				if (lineY > floatBottom) {
					x = 0;
					right = maxWidth;
					leftMargin = 0;
					rightMargin = maxWidth;
				} else {
					x = leftMargin;
					right = rightMargin;
				}
				segmentStart = x;
				segmentEnd = x;
				pageBreaks[breakCount] = (short) lineY;
				breakCount++;
			}
		}
		// Page breaks continue by font height until the last float's bottom is passed.
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			pageBreaks[breakCount] = (short) lineY;
			breakCount++;
		}
		textHeight = lineY;
		runCount = runPos;
		wordRunCount = wordPos;
		lineCount = breakCount;
		// The page count is the first line from which the rest of the text fits in the view, plus
		// one. For example, breaks 0, 10, 20, 30, 40 and a view of 25 give pageCount 3, so the
		// text can scroll to 20 at most.
		while (breakCount > 1) {
			breakCount--;
			if (pageBreaks[lineCount - 1] - pageBreaks[breakCount - 1] > viewHeight) {
				breakCount++;
				break;
			}
		}
		pageCount = breakCount;

		layoutValid = true;
		waitBoxPending = false;
	}

	/**
	 * Draws the laid-out text at x, y scrolled up by scrollOffset pixels, clipped to the text box.
	 * Markup entries switch font or colour while drawing, and images go last; the clip and colour
	 * are restored at the end.
	 */
	private static void paintText(int fontId, int x, int y, int scrollOffset) {
		if (!layoutValid) {
			return;
		}

		int savedPenColor = graphics.getColor();
		int baseFontId = fontId;

		int runIndex = 0;
		int savedClipX = clipX;
		int savedClipY = clipY;
		int savedClipWidth = clipWidth;
		int savedClipHeight = clipHeight;
		int clipRight = savedClipX + savedClipWidth;
		int clipBottom = savedClipY + savedClipHeight;

		// The clip starts one pixel above y and spans the box height minus twice the top padding.
		int initScrollY = y - 1;
		int endScrollY = initScrollY + textBoxH - (contentY - textBoxY << 1) + 2;

		int startX = savedClipX < 0 ? 0 : savedClipX;
		int startY = initScrollY > savedClipY ? initScrollY : savedClipY;

		int drawRight = 320 < clipRight ? 320 : clipRight;
		int drawBottom = endScrollY < clipBottom ? endScrollY : clipBottom;

		setClip(startX, startY, drawRight - startX, drawBottom - startY); // restrict drawing to the text box
		String currentChunk;
		while (runIndex < runCount) {
			if (lineRuns[runIndex] >= 0) {
				int scrollDelta = 0;
				// A run is drawn if any of its height is inside the view; the first run below the
				// view ends the loop, because runs are in layout order.
				if ((scrollDelta = lineRuns[runIndex + 3] - scrollOffset) > -lineRuns[runIndex + 5] && scrollDelta <= textViewHeight) {
					currentChunk = viewText.substring(lineRuns[runIndex], lineRuns[runIndex] + lineRuns[runIndex + 1]);
					drawText(fontId, currentChunk, x + lineRuns[runIndex + 2], scrollDelta + y, 20);
				} else if (scrollDelta >= 0) {
					break; // the rest lies below the visible area
				}
				runIndex += 6; // move on to the next run of 6 shorts
			} else {
				int tagValue = -lineRuns[runIndex] - 1;
				if (tagValue < 16383) { // font change
					fontId = (tagValue == 0) ? baseFontId : getMarkupFont(tagValue);
				} else {
					tagValue -= 16383;
					Graphics g = graphics;
					int penColor = 0;
					if (tagValue == 0) {
						penColor = savedPenColor;
					} else {
						switch (tagValue) {
						case 1:
							penColor = 0;
							break;
						case 2:
							penColor = 52224;
							break;
						case 3:
							penColor = (204 << 16) + (204 << 8) + 204;
							break;
						case 4:
							penColor = 0;
							break;
						case 5:
							penColor = 0;
							break;
						default:
							penColor = -1;
							break;
						}
					}
					g.setColor(penColor);
				}
				runIndex++;
			}
		}

		for (int wordIndex = 0; wordIndex < wordRunCount; wordIndex += 4) {
			int scrollDelta = 0;
			if ((scrollDelta = wordRuns[wordIndex + 2] - scrollOffset) < -wordRuns[wordIndex + 3] || scrollDelta >= textViewHeight) {
				if (scrollDelta >= 0) { // the rest lies below the visible area
					break;
				}
				continue; // above the visible area
			}
			int runX = x + wordRuns[wordIndex + 1];
			int runId = wordRuns[wordIndex];
			int runY = scrollDelta + y;
			// Image 1 is drawn as a platform bar: left cap, tiled middle and right cap, the middle
			// shrinking to nothing when the platform is narrow.
			if (runId == 1) {
				drawSprite(22, runX, runY, 20, 0);
				int centerStartX = runX + 20;
				int middleWidth = ((platformScreenWidth >> 11) - 20) - 19;
				int shortfall = 0;
				if (middleWidth < 0) {
					shortfall = middleWidth;
					middleWidth = 0;
				}

				drawRepeatedSprite(23, centerStartX, runY, middleWidth);
				drawSprite(24, centerStartX + (middleWidth + shortfall), runY, 20, 0);
			} else {
				int f3 = getMarkupImage(runId);
				drawSprite(f3, runX, runY, 20, 0);
			}
		}

		setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		graphics.setColor(savedPenColor);
	}

	/**
	 * Sets up a scrollable text box: lays the text out centred inside the padding, counts pages
	 * and computes the box and content positions. When the text fits one page, flags 4 and 8
	 * shrink the box to it vertically; flags 1 and 2 shrink it to the widest line horizontally.
	 * The result is stored for restoring after a pause.
	 */
	private static void setupViewport(int fontId, String text, int x, int y, int width, int height, int padX, int padY, int flags, boolean resetScroll) {
		int innerHeight = height - (padY << 1);
		int innerWidth = width - (padX << 1);
		layoutText(-1, fontId, text, innerWidth - 2, innerHeight, true, true);
		// charsPerPage is the number of lines per view, at least 1.
		if ((charsPerPage = innerHeight / fontHeight(fontId)) < 1) {
			charsPerPage = 1;
		}

		pageTotal = 1;

		for (int line = 1; line < lineCount; ++line) {
			if (pageBreaks[line] - pageBreaks[currentPage] >= textViewHeight) {
				currentPage = line - 1;
				++pageTotal;
			}
		}

		lastPage = pageCount - 1;
		textBoxX = x + padX;
		textBoxY = y + padY;
		textBoxW = width - (padX << 1);
		textBoxH = height - (padY << 1);
		contentX = textBoxX;
		contentY = textBoxY;
		int textH = textHeight;
		if (textH < textBoxH) {
			contentY += textBoxH - textH >> 1;
		}

		if (flags != 0) {
			if (pageTotal == 1) {
				int spareHeight = height - (padY << 1) - textH;
				if ((flags & 4) != 0 && (flags & 8) != 0) {
					textBoxY += spareHeight >> 1;
					textBoxH -= spareHeight;
				} else if ((flags & 4) != 0) {
					contentY = textBoxY += textBoxH - textH;
					textBoxH = textH;
				} else if ((flags & 8) != 0) {
					contentY = textBoxY;
					textBoxH = textH;
				}
			}

			int spareWidth = width - (padX << 1) - maxLineLen;
			if ((flags & 1) != 0 && (flags & 2) != 0) {
				textBoxX += spareWidth >> 1;
				textBoxW -= spareWidth;
			} else if ((flags & 1) != 0) {
				textBoxX += spareWidth >> 1;
				textBoxW -= spareWidth >> 1;
			} else if ((flags & 2) != 0) {
				textBoxW -= spareWidth >> 1;
			}
		}

		// The padding computed out above is added back, so the box includes it.
		textBoxX -= padX;
		textBoxY -= padY;
		textBoxW += padX << 1;
		textBoxH += padY << 1;
		textFont = fontId;
		currentPage = 0;
		savedX = textBoxX;
		savedY = textBoxY;
		savedW = textBoxW;
		savedH = textBoxH;
		savedContentX = contentX;
		savedContentY = contentY;
	}

	/**
	 * Key 4 goes up and 2 down. An up press while between whole pixels first scrolls back to the
	 * current page start; otherwise the page changes by one and a 250 ms scroll starts. At either
	 * end the page is clamped and false returned.
	 */
	private static boolean handleScrollKey(int key) {
		if (key == 4 && (textScrollPos & 1023) != 0 && !isScrollRunning()) {
			startScroll(250, -(textScrollPos - (pageBreaks[currentPage] << 10)));
			return true;
		} else if (key == 2 && ++currentPage > lastPage) {
			currentPage = lastPage;
			return false;
		} else if (key == 4 && --currentPage < 0) {
			currentPage = 0;
			return false;
		} else {
			startScroll(250, (pageBreaks[currentPage] << 10) - textScrollPos);
			return true;
		}
	}

	/**
	 * Shows a TextBox and blocks the game thread until commandAction reports OK, then returns to
	 * the canvas with the entered text. Only the title and initial text are used; the box holds at
	 * most 8 characters of any kind.
	 */
	private static String promptText(String title, String initialText, int maxChars, int constraints, int flags) {
		final TextBox textBox = new TextBox(title, initialText, 8, 0);
		okCommand = new Command(strings[51], 4, 0);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(instance);
		GameMidlet.display.setCurrent(textBox);
		try {
			synchronized (okCommand) {
				okCommand.wait();
			}
		} catch (InterruptedException ex) {
			return "";
		}
		GameMidlet.display.setCurrent(instance);
		okCommand = null;
		clearKeys();
		return textBox.getString();
	}

	/**
	 * Looks the character up in the bitmap font's list, which spans shortData[61 + f] to
	 * shortData[62 + f] at offset 67; unknown characters give glyph 0.
	 */
	private static int indexOfChar(int fontId, char ch) {
		for (int j = 0; j < shortData[61 + fontId + 1 - 3] - shortData[61 + fontId - 3]; ++j) {
			if (shortData[67 + (shortData[61 + (fontId - 3)] + j)] == ch) {
				return j;
			}
		}
		return 0;
	}

	private static int nextRandomInt() {
		if (random == null) {
			random = new Random();
		}
		// The sign bit is masked off so callers can use % for a non-negative range.
		return random.nextInt() & Integer.MAX_VALUE;
	}

	/**
	 * Tiles a frame over the rectangle from its top-left corner, clipped to the rectangle, then
	 * restores the previous clip.
	 */
	private static void fillTiled(int frameIndex, int x, int y, int width, int height) {
		int savedClipX = clipX;
		int savedClipY = clipY;
		int savedClipWidth = clipWidth;
		int savedClipHeight = clipHeight;
		setClip(x, y, width, height);
		int fw = frameWidth(frameIndex);
		int fh = frameHeight(frameIndex);
		for (int Y = y; Y < y + height; Y += fh) {
			for (int X = x; X < x + width; X += fw) {
				drawSprite(frameIndex, X, Y, 20, 0);
			}
		}
		setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * Groups the digits in threes from the right: "1234567" becomes "1" + sep + "234" + sep +
	 * "567", and "123456" becomes "123" + sep + "456".
	 */
	private static String insertSeparators(String string, String separator) {
		StringBuffer buffer = new StringBuffer();
		int totalLength = string.length();
		int firstPos = totalLength % 3;
		buffer.append(string.substring(0, firstPos));
		for (; firstPos < totalLength; firstPos += 3) {
			if (firstPos > 0) {
				buffer.append(separator);
			}
			buffer.append(string.substring(firstPos, firstPos + 3));
		}
		string = buffer.toString();
		return string;
	}

	/**
	 * Multiplies two fixed-point values with 11 fraction bits through a long, so large products
	 * don't overflow; for example, 2048 × 6144 gives 6144.
	 */
	private static int fixedMultiply(int value, int factor) {
        long longValue = (long) value;
        return (int) ((longValue * factor) >> 11);
    }

	/**
	 * Divides two fixed-point values with 11 fraction bits; for example, fixedDivide(491520,
	 * 983040) = 1024, that is 0.5.
	 */
	private static int fixedDivide(int dividend, int divisor) {
        long longDividend = (long) dividend;
        long longResult = (longDividend << 11) / divisor;
        return (int) longResult;
    }

    /**
     * Draws a rectangular frame using four corner sprites and repeating edge
     * tiles along each side. Sets clip regions for edges to avoid overdraw.
     */
    private static void drawFrame(int x, int y, int width, int height, int cornerSprite, int fillSprite) {
        int oldX = clipX, oldY = clipY, oldW = clipWidth, oldH = clipHeight;
        // Corner size is taken from sprite 728, and every edge clip leaves the corners out.
        int w = frameWidth(728);
        int h = frameHeight(728);
        //DRAW CORNERS
        drawSprite(728, //corner top left
                x, y,
                Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(730, //corner top right
                x + width, y, Graphics.TOP | Graphics.RIGHT, 0);
        drawSprite(733, //corner bottom left
                x, y + height, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawSprite(735, //corner bottom right
                x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT, 0);
        //DRAW BETWEEN HORIZONTAL CORNERS
        setClip(x + w, y, width - (w << 1), height);
        for (int i = x + w; i < x + width - w; i += frameWidth(729)) {
            drawSprite(729,
                    i, y,
                    Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(734,
                    i, y + height,
                    Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        //DRAW BETWEEN VERTICAL CORNERS
        setClip(x, y + h, width, height - (h << 1));
        for (int i = y + h; i < y + height - h; i += frameHeight(731)) {
            drawSprite(731,
                    x, i,
                    Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(732,
                    x + width, i,
                    Graphics.TOP | Graphics.RIGHT, 0);
        }
        //FILL THE CENTER
        setClip(x + w, y + h, width - (w << 1), height - (h << 1));
        // The centre is tiled over the full size from the inner corner and cut down by the clip.
        for (int iy = y + h; iy < y + h + height; iy += frameHeight(736)) {
            for (int ix = x + w; ix < x + w + width; ix += frameWidth(736)) {
                int i = 736; // frame background
                drawSprite(i,
                        ix, iy,
                        Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Displays a help message overlay with the given text, index and
     * display state.
     */
    private static void showHelpMessage(String text, int hintIndex, short state) {
        helpShown = true;
        helpKind = state;
        helpIndex = hintIndex;
        // The box covers the screen with 16 and 15 pixel padding and shrinks to the text (flags
        // 15); navigation mode -1 makes the scroll keys page it.
        setupViewport(7, text, 4, 4, 312, 232, 16, 15, 15, true);
        setNavigationMode(-1, true);
    }

    /** Hides the currently displayed help message overlay and resets state. */
    private static void hideHelp() {
        setNavigationMode(0, true);
        helpShown = false;
        helpIndex = -1;
        helpKind = 0;
        helpShown = false;
        reset();
    }

    /** Empties the circular event buffer. */
    private static void clearEvents() {
        targetHead = 0;
        targetTail = targetHead;
        targetIndex = 0;
    }

    /**
     * Adds a new enemy event at the given coordinates with the specified type.
     * The event is placed in the circular buffer and all related fields are
     * initialized.
     */
    private static void addEvent(int x, int y, int kind) {
        targets[targetTail].x = x;
        targets[targetTail].y = y;
        targets[targetTail].type = kind;
        targets[targetTail].speed = 0;
        targets[targetTail].angleX = 0;
        targets[targetTail].angleY = 0;
        targets[targetTail].prevX = 0;
        targets[targetTail].prevY = 0;
        targets[targetTail].age = 0;
        // The tail wraps from 9 to 0; nothing stops it from reaching the head.
        ++targetTail;
        while (targetTail >= 10) {
            targetTail -= 10;
        }
    }

    /**
     * Updates all active enemy events for the current frame. Handles movement,
     * sine-wave patterns, bouncing between the field edges, and removal of
     * events left behind the camera.
     *
     * @param deltaTime frame time delta in fixed-point format
     */
    private static void updateEvents(int deltaTime) {
        int i, index;
        // Targets more than 88 field units below the view (half of 88 pixels scaled by 1/scaleY)
        // become dead (20) and are skipped.
        int cullMargin = fixedDivide(targetCullSize << 11, scaleY) >> 1;
        for (i = targetHead; i < targetTail + 10; i++) {
            if (targetHead < targetTail) {
                index = i;
            } else if (i < 10) {
                index = i;
            } else {
                index = i - 10;
            }
            if (index == targetTail) {
                break;
            }
            if (targets[index].y - scrollY < (-cullMargin)) {
                if (targets[index].type == 20) {
                    continue;
                }
                targets[index].type = 20;
                resetFlags();
                continue;
            }
            switch (targets[index].type) {
                case 20:
                    break;
                default:
                    if (targets[index].speed == 0) {
                        switch (targets[index].type) {
                            case 10:
                            case 11:
                            case 22:
                            case 21:
                            case 8:
                            case 7:
                                // Types 7, 8, 10, 11, 21 and 22 wobble on sine paths: x by up to
                                // 10 units at 14 degrees per step, y by 5 units at about 2.8
                                // degrees. Only the change from the last offset is applied, so the
                                // base position stays put. 737280 is 360 << 11, one turn of the
                                // table.
                                int offset = sineTable[targets[index].angleX >> 11] * 10 >> 3;
                                targets[index].x += offset - targets[index].prevX;
                                targets[index].prevX = offset;
                                targets[index].angleX += 28672;
                                while (targets[index].angleX >= 737280) {
                                    targets[index].angleX -= 737280;
                                }
                                offset = sineTable[targets[index].angleY >> 11] * 5 >> 3;
                                targets[index].y += offset - targets[index].prevY;
                                targets[index].prevY = offset;
                                targets[index].angleY += 5734;
                                while (targets[index].angleY >= 737280) {
                                    targets[index].angleY -= 737280;
                                }
                                // A hit type 22 becomes type 21 after 192 time units.
                                if (targets[index].type == 22) {
                                    targets[index].age += deltaTime;
                                    if (targets[index].age > 192) {
                                        targets[index].type = 21;
                                    }
                                }
                                break;
                            case 9:
                                // Type 9 patrols horizontally at 245760 per time unit, turning
                                // where its 13.5 unit half-width meets either field edge, and bobs
                                // vertically.
                                if (targets[index].angleX == 0) {
                                    targets[index].angleX = 245760;
                                }
                                offset = fixedMultiply(deltaTime, targets[index].angleX);
                                targets[index].x += offset;
                                int halfWidth = fixedMultiply(55296, scaleX) >> 1;
                                if (targets[index].x + halfWidth > fieldWidth) {
                                    targets[index].x = fieldWidth - halfWidth;
                                    targets[index].angleX = -245760;
                                } else if (targets[index].x - halfWidth < 0) {
                                    targets[index].x = halfWidth;
                                    targets[index].angleX = 245760;
                                }
                                offset = sineTable[targets[index].angleY >> 11] * 10 >> 3;
                                targets[index].y += offset - targets[index].prevY;
                                targets[index].prevY = offset;
                                targets[index].angleY += 17408;
                                while (targets[index].angleY >= 737280) {
                                    targets[index].angleY -= 737280;
                                }
                                break;
                            case 6:
                                // Type 6 sways along paths driven by its own angle counters, which
                                // are reset at fixed limits.
                                offset = fixedMultiply(targets[index].angleX, 40);
                                int degrees = fixedDivide(offset, 12868) * 360;
                                offset = sineTable[degrees >> 11] >> 3;
                                offset *= 20;
                                targets[index].x += offset - targets[index].prevX;
                                targets[index].prevX = offset;
                                targets[index].angleX += 1 << 11;
                                if (targets[index].angleX >= 645120) {
                                    targets[index].angleX = 0;
                                }
                                offset = fixedMultiply(targets[index].angleY, 81);
                                degrees = fixedDivide(offset, 12868) * 360;
                                offset = sineTable[degrees >> 11] >> 3;
                                offset *= 10;
                                targets[index].y += offset - targets[index].prevY;
                                targets[index].prevY = offset;
                                targets[index].angleY += 1 << 11;
                                if (targets[index].angleY >= 323584) {
                                    targets[index].angleY = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // A target with speed set, after being stomped, falls at that speed
                        // instead of moving on its path.
                        targets[index].y += fixedMultiply(targets[index].speed, deltaTime);
                    }
                    break;
            }
        }
    }

    /**
     * Draws the marker sprite for every active event of kind 4.
     */
    private static void drawMarkers() {
        int i, index;
        for (i = targetHead; i < targetTail + 10; i++) {
            if (targetHead < targetTail) {
                index = i;
            } else if (i < 10) {
                index = i;
            } else {
                index = i - 10;
            }
            if (index == targetTail) {
                break;
            }
            switch (targets[index].type) {
                case 4:
                    drawSprite(25,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the sprite of each active event according to its kind, with
     * animated frame cycling.
     */
    private static void drawEventSprites() {
        int i, index, sprite;
        for (i = targetHead; i < targetTail + 10; i++) {
            if (targetHead < targetTail) {
                index = i;
            } else if (i < 10) {
                index = i;
            } else {
                index = i - 10;
            }
            if (index == targetTail) {
                break;
            }
            switch (targets[index].type) {
                case 6:
                    if (nextRandomInt() % 3 == 1) {
                        drawSprite(32,
                                screenX(targets[index].x), screenY(targets[index].y - scrollY) - 32,
                                Graphics.HCENTER | Graphics.VCENTER, 0);
                        break;
                    }
                    drawSprite(31,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 7:
                    drawSprite(820,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 8:
                    drawSprite(819,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 9:
                    if (targets[index].angleX > 0) {
                        drawSprite(26,
                                screenX(targets[index].x), screenY(targets[index].y - scrollY),
                                Graphics.HCENTER | Graphics.VCENTER, 0);
                    } else {
                        drawSprite(26,
                                screenX(targets[index].x), screenY(targets[index].y - scrollY),
                                Graphics.HCENTER | Graphics.VCENTER, 4);
                    }
                    break;
                case 10:
                    // Type 10 steps through targetAnimFrames every 32 ms of play time, the frames
                    // being counted from sprite 804.
                    sprite = (playTime >> 5) % targetAnimFrames.length;
                    sprite = targetAnimFrames[sprite]
                            + 804;
                    drawSprite(sprite,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 11:
                    drawSprite(809,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 21:
                    sprite = (playTime >> 6) % 6;
                    sprite += 812;
                    drawSprite(sprite,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 22:
                    sprite = (targets[index].age >> 6) % 2;
                    sprite += 809;
                    drawSprite(sprite,
                            screenX(targets[index].x), screenY(targets[index].y - scrollY),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets and initializes the player state for a new game. Sets position,
     * velocity and flags, and picks the distances to the next special items.
     */
    private static void resetPlayer() {
        velX = 0;
        velY = bounceVelocity;
        accelX = 0;
        accelY = -gravity;
        shooterX = fieldWidth >> 1;
        shooterY = 0;
        facingLeft = true;
        playerState = 0;
        playerStateTime = 0;
        // The first pickups become possible after 1000..9999 and 2500..11999 units of height.
        nextPropellerDist = nextRandomInt() % 9000 + 1000;
        nextJetpackDist = nextRandomInt() % 9500 + 2500;
        jetpackCount = 0;
    }

    /**
     * Sets one or more state flags on the player and restarts the flag timer.
     * Setting 0x1000 or 0x2000 also restarts the shieldTime.
     */
    private static void setFlags(int flag) {
        playerState |= flag;
        playerStateTime = 0;
        if ((flag & 0x3000) != 0) {
            shieldTime = 0;
        }
    }

    /**
     * Clears one or more state flags on the player.
     *
     * @param flag the flag(s) to clear
     */
    private static void clearFlags(int flag) {
        playerState &= ~flag;
    }

    /**
     * Draws the player character sprite, handling direction flipping and the
     * animation and overlay sprites selected by the current state flags.
     */
    private static void drawPlayer() {
        if (velX < 0) {
            facingLeft = true;
        } else if (velX > 0) {
            facingLeft = false;
        }
        int y = screenY(shooterY);
        // While falling out (0x400) a negative y is drawn mirrored above the bottom, limited to
        // maxPlayerY.
        if (shooterY < 0) {
            if ((playerState & 0x400) != 0) {
                if (-shooterY > maxPlayerY) {
                    y = screenY(maxPlayerY);
                } else {
                    y = screenY(-shooterY);
                }
            }
        }
        int playerSprite = 27;
        // Pull animations pick a frame by elapsed state time and raise it so frames shorter than
        // 33 pixels stay centred.
        if ((playerState & 0x4000) != 0) {
            playerSprite = playerStateTime / 1024;
            playerSprite += 27;
            y -= (33 - frameHeight(playerSprite)) >> 1;
        }
        if ((playerState & 0x100) != 0) {
            playerSprite = playerStateTime / 614;
            playerSprite += 27;
            y -= (33 - frameHeight(playerSprite)) >> 1;
        }
        int headY = y;
        // The first shield stage shows one of two overlays at random each frame; the second shows
        // one only in three frames out of four, so it flickers.
        if ((playerState & 0x1000) != 0) {
            int sprite = nextRandomInt() % 2;
            sprite += 801;
            drawSprite(sprite,
                    screenX(shooterX), y - 16,
                    Graphics.HCENTER | Graphics.VCENTER, 0);
        } else if ((playerState & 0x2000) != 0) {
            int sprite = nextRandomInt() % 4;
            sprite += 801;
            if (sprite <= 803) {
                drawSprite(sprite,
                        screenX(shooterX), y - 16,
                        Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }
        boolean isShooting = false;
        if (shootPoseTime > 0) {
            isShooting = true;
        }
        int x, flip;
        if (isShooting) {
            x = screenX(shooterX);
            if (velY > fastRiseSpeed) {
                y -= 2;
                drawSprite(737, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            } else {
                drawSprite(738, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            }
            headY -= 28;
            drawSprite(739, x, headY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        } else {
            flip = 0;
            if (facingLeft) {
                x = screenX(shooterX) - 7;
            } else {
                x = screenX(shooterX) + 7;
                flip = 4;
            }

            // Rising faster than fastRiseSpeed uses the stretched sprite, drawn a little higher.
            if (velY > fastRiseSpeed) {
                y -= 3;
                drawSprite(30, x, y, Graphics.BOTTOM | Graphics.HCENTER, flip);
            } else {
                drawSprite(playerSprite, x, y, Graphics.BOTTOM | Graphics.HCENTER, flip);
            }
            headY -= 33;
        }
        if ((playerState & 0x800) != 0) {
            int sprite = (playTime >> 6) % 2;
            sprite += 740;
            int dx = -7;
            int dflip = 4;
            if (facingLeft) {
                dx = 7;
                dflip = 0;
            }
            drawSprite(sprite, x + dx, headY, Graphics.HCENTER | Graphics.VCENTER, dflip);
        }
        // The first pickup's sprite is drawn on the player's back and switches frames by stage and
        // state time.
        if ((playerState & 7) != 0) {
            int wx = x;
            int wflip = 4;
            if (facingLeft) {
                wx += 21;
                wflip = 0;
            } else//reverse
            {
                wx -= 21;
            }
            int wy = screenY(shooterY) + 4 - 33;

            int sprite;
            if ((playerState & 1) == 1 && playerStateTime > 61) {
                sprite = 787;
                sprite += playTime % 3;
            } else if ((playerState & 4) == 4 && playerStateTime > 102) {
                sprite = 793;
                sprite += playTime % 3;
            } else {
                sprite = 790;
                sprite += playTime % 3;
            }
            drawSprite(sprite, wx, wy, Graphics.TOP | Graphics.HCENTER, wflip);
        }
        if ((playerState & 8) != 0) {
            if (effectFacingLeft) {
                drawSprite(795, screenX(effectX), screenY(effectY),
                        Graphics.TOP | Graphics.HCENTER, 0);
            } else {
                drawSprite(795, screenX(effectX), screenY(effectY),
                        Graphics.TOP | Graphics.HCENTER, 4);
            }
        }
        if ((playerState & 0x70) != 0) {
            int jy = headY + 7;
            int jx = x;
            int jflip = 4;
            if (facingLeft) {
                jx += 6;
                jflip = 0;
            } else//reverse
            {
                jx -= 6;
            }
            int sprite = playTime % 3;
            sprite += 797;
            drawSprite(sprite, jx, jy, Graphics.BOTTOM | Graphics.HCENTER, jflip);
        }
        if ((playerState & 0x80) != 0) {
            drawSprite(796, screenX(effectX),
                    screenY(effectY), Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    /** Clears all queued level spawn platforms. */
    private static void clearSpawnQueue() {
        platformHead = 0;
        platformTail = platformHead;
    }

    /**
     * Enqueues a spawn platform into the circular level platform buffer.
     *
     * @param x        horizontal position in fixed-point format
     * @param distance world distance in fixed-point format
     * @param flags    spawn behavior flags
     * @param speedX   horizontal speed of a moving platform
     * @param itemOffset horizontal offset of the item on the platform
     */
    private static void queueSpawn(final int x, final int distance, int flags,
                                   int speedX, int itemOffset) {
        // Fills the tail slot and advances the tail, wrapping at 100; the flags select the
        // platform kind and the item it carries.
        platforms[platformTail].x = x;
        platforms[platformTail].y = distance;
        platforms[platformTail].flags = flags;
        platforms[platformTail].time = 0;
        platforms[platformTail].speedX = speedX;
        platforms[platformTail].itemOffset = itemOffset;
        ++platformTail;
        while (platformTail >= 100) {
            platformTail -= 100;
        }
    }

    /**
     * Manages level spawn generation - adds new spawn platforms when the
     * camera approaches, occasionally inserts a predefined pattern from the
     * pattern tables, and keeps the queue filled ahead of the camera.
     */
    private static void updateSpawnQueue() {
        // Seeds the first platform at 30 units up in the middle of the field when the queue is
        // empty.
        int i = platformTail - 1;
        if (i < 0) {
            i += 100;
        }
        int lastDistance = platforms[i].y;
        if (platformTail == platformHead) {
            lastDistance = 61440;
            queueSpawn(327680, lastDistance, 1, 0, 0);
        }
        // Past 5000 units, with the last platform in view, a 1 in 20 chance, no pickup active and
        // patterns loaded, inserts a prebuilt pattern after 500 units of random platforms without
        // springs.
        if (lastDistance > 10240000 && lastDistance - scrollY < fieldHeight && nextRandomInt() % 20 == 10
                && (playerState & 0x77) == 0 && (lowPatterns != null && highPatterns != null)) {
            int first = (platformTail - 1 + 100) % 100;
            fillSpawns(false, platforms[first].y - scrollY + 1024000);
            int last = platformTail - 1;
            if (last < 0) {
                last += 100;
            }
            int start = platforms[last].y;
            int flags = platforms[last].flags;
            if (platformTail == platformHead) {
                start = 0;
                flags = 1;
            }
            int lastTarget = targetTail - 1;
            if (lastTarget < 0) {
                lastTarget += 10;
            }
            // The pattern starts above the last platform or the last target, whichever is higher.
            if (targetTail != targetHead && start < targets[lastTarget].y) {
                start = targets[lastTarget].y;
            }
            int end = (platformTail - 1 + 100) % 100;
            boolean placedEvent = false;
            short from;
            short to;
            // Below 15000 units one of the low patterns is chosen, above it a high one; picks
            // avoid patterns used since the mask last reset.
            if (start < 30720000) {
                int pattern;
                do {
                    pattern = nextRandomInt() % (lowPatterns.length - 1);
                } while ((1 << pattern & usedLowPatterns) != 0);
                from = lowPatterns[pattern];
                to = lowPatterns[pattern + 1];
                if ((usedLowPatterns |= 1 << pattern) == allLowPatterns) {
                    usedLowPatterns = 0;
                }
            } else {
                int pattern;
                do {
                    pattern = nextRandomInt() % (highPatterns.length - 1);
                } while ((1 << pattern & usedHighPatterns) != 0);
                from = highPatterns[pattern];
                to = highPatterns[pattern + 1];
                if ((usedHighPatterns |= 1 << pattern) == allHighPatterns) {
                    usedHighPatterns = 0;
                }
            }
            // each pattern entry is three shorts: type, x, distance step
            for (int p = from; p < to; p += 3) {
                int px = patternData[p + 1] << 11;
                short dy = patternData[p + 2];
                // The first entry keeps at least spanY above the previous platform, unless that
                // one breaks.
                if (p == from && dy < spanY && (flags & 0x1e00000) == 0) {
                    start += spanY - dy << 11;
                }
                int py = start + (dy << 11);
                short type = patternData[p];
                int offset = nextRandomInt() % (platformWidth - 24576) - (platformWidth - 24576 >> 1);
                // Moving speed is 60 × (1024 + 102k) for k 0..9, plus a part growing with scrollY,
                // capped at 307200.
                int speedX = 60 * (1024 + nextRandomInt() % 10 * 102) + fixedDivide(scrollY, 6144000);
                if (speedX > 307200) {
                    speedX = 307200;
                }
                switch (type) {
                    case 0:
                        queueSpawn(px, py, 1, 0, 0);
                        break;
                    case 1:
                        queueSpawn(px, py, 5, speedX, 0);
                        break;
                    case 2:
                        queueSpawn(px, py, 2097152, 0, 0);
                        break;
                    case 3:
                        queueSpawn(px, py, 2, 0, 0);
                        break;
                    case 4:
                        addEvent(px, py, 4);
                        break;
                    case 5:
                        queueSpawn(px, py, 9, 0, offset);
                        break;
                    case 16:
                        queueSpawn(px, py, 256, 0, 0);
                        break;
                    case 17:
                        queueSpawn(px, py, 256, 0, nextRandomInt() % 2000 + 1000);
                        break;
                    default:
                        if (type >= 6 && type <= 11) {
                            addEvent(px, py, type);
                            placedEvent = true;
                        }
                        break;
                }
            }
            // After enemies, a 5 in 8 chance puts a shield (0x80) on a random plain platform
            // without an item among those added.
            if (placedEvent && !powerupsOff && nextRandomInt() % 8 > 2 && first != end) {
                removeOffscreen();
                int pick;
                do {
                    pick = (nextRandomInt() % ((end - first + 100) % 100) + first) % 100;
                } while ((platforms[pick].flags & 1) == 0 || (platforms[pick].flags & 0x38) != 0);
                platforms[pick].flags |= 0x80;
            }
        }
        // Finally tops the queue up to a full field height ahead, this time allowing springs.
        fillSpawns(true, fieldHeight);
    }

    /**
     * Appends randomly generated spawn platforms until the queue reaches the
     * given range ahead of the camera.
     */
    private static void fillSpawns(boolean allowTargetSprite, int range) {
        int i = platformTail - 1;
        if (i < 0) {
            i += 100;
        }
        int lastDistance = platforms[i].y;
        int lastFlags = platforms[i].flags;
        if (platformTail == platformHead) {
            lastDistance = 0;
            lastFlags = 1;
        }
        int lastTarget = ((targetTail - 1) + 10) % 10;
        if (targetTail != targetHead) {
            if (targets[lastTarget].y > lastDistance) {
                lastDistance = targets[lastTarget].y;
                lastFlags = 2097152;
            }
        }
        while (lastDistance - scrollY < range || (lastFlags & 0x1e00000) != 0) {
            int step = lastDistance >> 11;
            int spawnFlags = 1;
            int speedX = 0;
            int offset = 0;
            // One in five platforms is breakable (0x200000), never two in a row.
            if (nextRandomInt() % 5 == 0 && ((lastFlags & 0x1e00000) == 0)) {
                spawnFlags = 2097152;
            }
            boolean moving = false;
            // Beyond 5000+ units platforms may move, with a chance of step/400 percent; for
            // example, 20 percent at 8000.
            if (step > 5500 && nextRandomInt() % 100 < step / 400) {
                moving = true;
            }
            if (moving) {
                speedX = 60 * (1024 + nextRandomInt() % 10 * 102) + fixedDivide(scrollY, 6144000);
                if (speedX > 307200) {
                    speedX = 307200;
                }
                spawnFlags |= 4;
            }
            // The centre keeps the whole platform inside the field.
            int x = (platformWidth >> 1) + nextRandomInt() % (fieldWidth - platformWidth);
            // The gap grows with height: 25 plus a random part up to step/150, capped at 90, or at
            // 50 after a breakable one; after a platform with an item it grows by 15 plus 30..70
            // more.
            int y = 25 + nextRandomInt() % ((step + 150) / 150);
            if (y > 90) {
                y = 90;
            }
            if ((lastFlags & 0x1e00000) != 0 && y > 50) {
                y = 50;
            }
            if ((lastFlags & 0x38) != 0 && (lastFlags & 0x1e00000) == 0) {
                y += 15;
                int extra = 30 + nextRandomInt() % ((step + 50) / 50);
                if ((lastFlags & 0x10) == 16) {
                    extra += 10;
                }
                if (extra > 70) {
                    extra = 70;
                }
                y += extra;
            }
            if (y < spanY && (lastFlags & 0x1e00000) == 0) {
                y = spanY;
            }
            // Platform heights are whole field units.
            lastDistance = (lastDistance >> 11) + y;
            lastDistance = lastDistance << 11;
            if ((spawnFlags & 0x1e00000) == 0) {
                int itemHalf = fixedDivide(24576, scaleX);
                // Items are chosen in order: the first pickup (at most 3 per game) once its
                // distance is passed, then the second pickup, then a spring with about a 9 percent
                // chance. Each sits at a random offset that keeps it on the platform.
                if (jetpackCount < 3
                        && nextJetpackDist < step
                        && !powerupsOff) {
                    spawnFlags |= 0x10;
                    nextJetpackDist = nextRandomInt() % 9500 + 2500 + nextJetpackDist;
                    int span = platformWidth - fixedDivide(34816, scaleX) - itemHalf;
                    offset = (nextRandomInt() % span) - (span >> 1);
                } else if (nextPropellerDist < step
                        && !powerupsOff) {
                    spawnFlags |= 0x20;
                    nextPropellerDist = nextRandomInt() % 9000 + 1000 + nextPropellerDist;
                    int span = platformWidth - fixedDivide(47104, scaleX) - itemHalf;
                    offset = (nextRandomInt() % span) - (span >> 1);
                } else if (nextRandomInt() % 100 > 90 && allowTargetSprite) {
                    spawnFlags |= 8;
                    int span = platformWidth - itemHalf - itemHalf;
                    offset = (nextRandomInt() % span) - (span >> 1);
                }
            }
            queueSpawn(x, lastDistance, spawnFlags, speedX, offset);
            lastFlags = spawnFlags;
        }
    }

    /**
     * Drops queued platforms and events that lie more than fieldHeight behind
     * the camera.
     */
    private static void removeOffscreen() {
        while (platformHead != platformTail
                && platforms[platformHead].y - scrollY < (-fieldHeight)) {
            ++platformHead;
            if (platformHead >= 100) {
                platformHead -= 100;
            }
        }
        while (targetHead != targetTail
                && targets[targetHead].y - scrollY < (-fieldHeight)) {
            ++targetHead;
            if (targetHead >= 10) {
                targetHead -= 10;
            }
        }
    }

   private static void drawPlatforms() {
      // With a 57 pixel platform the breakable sprite has 24 pixels of middle, split into two 12
      // pixel segments around its crack.
      int innerWidth = (platformScreenWidth >> 11) - 12 - 11 - 10;
      int overflow = 0;
      if (innerWidth < 0) {
         overflow = innerWidth;
         innerWidth = 0;
      }

      int segmentWidth = innerWidth - (innerWidth >> 1);
      int index;

      // platforms live in a ring buffer of 100 slots
      for (int slot = platformHead; slot < platformTail + 100 && (index = platformHead < platformTail ? slot : slot < 100 ? slot : slot - 100) != platformTail; slot++) {
         // Solid kinds (1, 2 and the vanishing stages 0x100..0x8000) are drawn as three-part bars
         // with the sprite set for their kind.
         if ((platforms[index].flags & 0xff03) != 0) {
            int width = platformScreenWidth >> 11;
            int leftSprite = 22;
            int middleSprite = 23;
            int rightSprite = 24;
            if ((platforms[index].flags & 5) == 5) {
               leftSprite = 754;
               middleSprite = 755;
               rightSprite = 756;
            } else if ((platforms[index].flags & 2) == 2) {
               leftSprite = 757;
               middleSprite = 758;
               rightSprite = 759;
            } else if ((platforms[index].flags & 0x100) == 256) {
               leftSprite = 760;
               middleSprite = 761;
               rightSprite = 762;
            } else if ((platforms[index].flags & 0x200) == 512) {
               leftSprite = 763;
               middleSprite = 764;
               rightSprite = 765;
            } else if ((platforms[index].flags & 0x400) == 1024) {
               leftSprite = 766;
               middleSprite = 767;
               rightSprite = 768;
            } else if ((platforms[index].flags & 0x800) == 2048) {
               leftSprite = 769;
               middleSprite = 770;
               rightSprite = 771;
            } else if ((platforms[index].flags & 0x1000) == 4096) {
               leftSprite = 772;
               middleSprite = 773;
               rightSprite = 774;
            } else if ((platforms[index].flags & 0x2000) == 8192) {
               leftSprite = 775;
               middleSprite = 776;
               rightSprite = 777;
            } else if ((platforms[index].flags & 0x4000) == 16384) {
               leftSprite = 778;
               middleSprite = 779;
               rightSprite = 780;
            } else if ((platforms[index].flags & 0x8000) == 32768) {
               leftSprite = 781;
               middleSprite = 782;
               rightSprite = 783;
            }

            int middleWidth = width - frameWidth(leftSprite) - frameWidth(rightSprite);
            int shortfall = 0;
            if (middleWidth < 0) {
               shortfall = middleWidth;
               middleWidth = 0;
            }

            int left = screenX(platforms[index].x) - (platformScreenWidth >> 11 >> 1);
            int top = screenY(platforms[index].y - scrollY);
            drawSprite(leftSprite, left, top, 20, 0);
            int middleX = left + frameWidth(leftSprite);
            drawRepeatedSprite(middleSprite, middleX, top, middleWidth);
            drawSprite(rightSprite, middleX + (middleWidth + shortfall), top, 20, 0);
         } else if ((platforms[index].flags & 0x400000) == 4194304) {
            int left = screenX(platforms[index].x) - (platformScreenWidth >> 11 >> 1);
            int top = screenY(platforms[index].y - scrollY);
            drawSprite(748, left, top, 20, 0);
            drawSprite(749, screenX(platforms[index].x) + (platformScreenWidth >> 11 >> 1) + overflow, top, 24, 0);
         } else if ((platforms[index].flags & 0x800000) == 8388608) {
            int left = screenX(platforms[index].x) - (platformScreenWidth >> 11 >> 1);
            int top = screenY(platforms[index].y - scrollY);
            drawSprite(750, left, top, 20, 0);
            drawSprite(751, screenX(platforms[index].x) + (platformScreenWidth >> 11 >> 1) + overflow, top, 24, 0);
         } else if ((platforms[index].flags & 0x1000000) == 16777216) {
            int left = screenX(platforms[index].x) - (platformScreenWidth >> 11 >> 1);
            int top = screenY(platforms[index].y - scrollY);
            drawSprite(752, left, top, 20, 0);
            drawSprite(753, screenX(platforms[index].x) + (platformScreenWidth >> 11 >> 1) + overflow, top, 24, 0);
         } else if ((platforms[index].flags & 0x200000) == 2097152) {
            int left = screenX(platforms[index].x) - (platformScreenWidth >> 11 >> 1);
            int top = screenY(platforms[index].y - scrollY);
            drawSprite(743, left, top, 20, 0);
            left += 12;
            drawRepeatedSprite(744, left, top, segmentWidth);
            int right = left + segmentWidth;
            drawSprite(745, right, top, 20, 0);
            right += 10;
            drawRepeatedSprite(746, right, top, segmentWidth);
            drawSprite(747, right + segmentWidth + overflow, top, 20, 0);
         }
      }

      // items standing on the platforms, drawn newest first
      for (int slot = (platformTail - 1 + 100) % 100; slot >= platformHead - 100; slot--) {
         int current;
         if ((current = platformHead >= platformTail && slot < 0 ? slot + 100 : slot) == platformHead - 1 || current == 100) {
            return;
         }

         if ((platforms[current].flags & 0x10) != 0) {
            drawSprite(786, screenX(platforms[current].x + platforms[current].itemOffset), screenY(platforms[current].y - scrollY), 33, 0);
         }

         if ((platforms[current].flags & 0x20) != 0) {
            drawSprite(796, screenX(platforms[current].x + platforms[current].itemOffset), screenY(platforms[current].y - scrollY), 33, 0);
         }

         if ((platforms[current].flags & 8) != 0) {
            drawSprite(784, screenX(platforms[current].x + platforms[current].itemOffset), screenY(platforms[current].y - scrollY), 33, 0);
         } else if ((platforms[current].flags & 0x40) != 0) {
            drawSprite(785, screenX(platforms[current].x + platforms[current].itemOffset), screenY(platforms[current].y - scrollY), 33, 0);
         }

         if ((platforms[current].flags & 0x80) != 0) {
            drawSprite(800, screenX(platforms[current].x + platforms[current].itemOffset), screenY(platforms[current].y - scrollY), 33, 0);
         }
      }
   }

   /**
    * Draws whole tiles across width, then the remainder through a clip that is intersected with
    * the current one; for example, width 30 with an 8 pixel tile draws 3 tiles and 6 clipped
    * pixels.
    */
   private static void drawRepeatedSprite(int sprite, int x, int y, int width) {
      int spriteWidth = frameWidth(sprite);
      int spriteHeight = frameHeight(sprite);

      if (width >= spriteWidth) {
         int count = width / spriteWidth;
         for (int n = 0; n < count; n++) {
            drawSprite(sprite, x, y, 20, 0);
            x += spriteWidth;
            width -= spriteWidth;
         }
      }

      if (width > 0) {
         // the last partial tile is drawn through a clip
         int left = x - alignX(20, width);
         int top = y - alignY(20, spriteHeight);
         if (left < 320 && top < 240 && left + width >= 0 && top + spriteHeight >= 0) {
            int clipTop = top;
            int clipLeft = left;
            int clipRight = left + width;
            int clipBottom = clipTop + spriteHeight;
            if (clipLeft < clipX) {
               clipLeft = clipX;
            }

            if (clipTop < clipY) {
               clipTop = clipY;
            }

            if (clipRight > clipWidth + clipX) {
               clipRight = clipWidth + clipX;
            }

            if (clipBottom > clipHeight + clipY) {
               clipBottom = clipHeight + clipY;
            }

            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            drawSprite(sprite, left, top, 0, 0);
            applyClip();
         }
      }
   }

   private static void drawProjectiles() {
      for (int n = 0; n < projectileCount; n++) {
         drawSprite(821, screenX(projectiles[n].x), screenY(projectiles[n].y), 3, 0);
      }
   }

   /**
    * Removes the first projectile inside the box around the centre, enlarged by half a projectile
    * on each side, shifting the later ones down; returns whether one was hit.
    */
   private static boolean removeProjectileNear(int centerX, int centerY, int width, int height) {
      int projectileWidth = fixedDivide(16384, scaleX);
      int projectileHeight = fixedDivide(16384, scaleY);
      int left = centerX - (width >> 1) - (projectileWidth >> 1);
      int right = centerX + (width >> 1) + (projectileWidth >> 1);
      int top = centerY - (height >> 1) - (projectileHeight >> 1);
      int bottom = centerY + (height >> 1) + (projectileHeight >> 1);

      for (int n = 0; n < projectileCount; n++) {
         if (projectiles[n].x > left && projectiles[n].x < right && projectiles[n].y > top && projectiles[n].y < bottom) {
            for (int m = n; m < projectileCount - 1; m++) {
               projectiles[m].x = projectiles[m + 1].x;
               projectiles[m].y = projectiles[m + 1].y;
               projectiles[m].speedX = projectiles[m + 1].speedX;
               projectiles[m].speedY = projectiles[m + 1].speedY;
            }

            projectileCount--;
            return true;
         }
      }

      return false;
   }

   private static void loadPlayerName() {
      // Loading table 0 here also makes rankScores ready for the first game.
      loadScores(0);
      playerName = "";
      byte[] data = readRecord("player");
      if (data != null) {
         try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            playerName = dataIn.readUTF();
            byteIn = null;
            dataIn = null;
         } catch (Exception ignored) {
         }
      }
   }

   private static void savePlayerName() {
      try {
         byteOut = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(byteOut);
         dataOut.writeUTF(playerName);
         byte[] data = byteOut.toByteArray();
         byteOut = null;
         dataOut = null;
         writeRecord("player", data);
      } catch (Exception ignored) {
      }
   }

   private static void drawRankings(int tableIndex, int extra) {
      // Marks table scores lying between the current score and one field height above it at the
      // right edge with the entry's name, because those heights are on screen.
      int start = findScoreRank(tableIndex, score + (fieldHeight >> 11));
      if (start != -1) {
         for (int n = start; n < 10; n++) {
            int rowScore = rankScores[n];
            if (rowScore > 0) {
               int scoreY = rowScore << 11;
               if (rowScore >= score + (fieldHeight >> 11) || scoreY - (score << 11) <= 0) {
                  return;
               }

               int screenY = screenY(scoreY - scrollY);
               drawSprite(822, 320, screenY, 10, 0);
               int textY = screenY - fontHeight(7);
               graphics.setColor(0);
               drawText(7, names[n], 320, textY, 24);
            }
         }
      }
   }

   private static int getMaxScore(int tableIndex) {
      // Both getMaxScore and hasScores always use table 0, whatever the argument.
      if (loadedScoreTable != 0) {
         loadScores(0);
      }

      int best = 0;

      for (int n = 0; n < 10; n++) {
         if (rankScores[n] > best) {
            best = rankScores[n];
         }
      }

      return best;
   }

   private static boolean hasScores(int tableIndex) {
      if (loadedScoreTable != 0) {
         loadScores(0);
      }

      for (int n = 0; n < 10; n++) {
         if (rankScores[n] > 0) {
            return true;
         }
      }

      return false;
   }

   private static void openHighScores() {
      // Opens the fixed score page through the platform, then returns to the menu.
      openUrl("http://highscores.example/H_NOKE71/?mb=1&cid=1");
      returnToMenu();
   }

   private static void submitScore() {
      // Builds "s<table><best>" for table 0 when it has scores, signs it with the user id and a
      // checksum, encodes it and opens it as a request to the score service.
      StringBuffer buffer = new StringBuffer();

      for (int table = 0; table < 1; table++) {
         if (hasScores(table)) {
            buffer.append("s");
            buffer.append(table);
            buffer.append(getMaxScore(table));
         }
      }

      String scores = buffer.toString();
      String url;
      if (scores != null) {
         String request = new StringBuffer("i").toString();
         if (userId == null) {
            loadUserId();
         }

         // A new user id is the last 9 digits of the clock plus the last 6 digits of sessionSeed,
         // cut to 14 characters if longer than 15, and saved in record "user".
         if (userId == null) {
            userId = new StringBuffer().append((int) getTimeMillis()).toString();
            int start = 0;
            if (userId.length() - 9 >= 0) {
               start = userId.length() - 9;
            }

            userId = userId.substring(start);
            String sessionDigits = new StringBuffer().append(sessionSeed).toString();
            String idPrefix = new StringBuffer().append(userId).toString();
            int digitStart = 0;
            if (sessionDigits.length() - 6 >= 0) {
               digitStart = sessionDigits.length() - 6;
            }

            userId = idPrefix + sessionDigits.substring(digitStart);
            if (userId.length() > 15) {
               userId = userId.substring(0, 14);
            }

            saveUserId();
         }

         request = new StringBuffer().append(request).append(userId).append("_o1_").toString();
         // The checksum covers "i<id>_o1_" plus the scores, and is appended after "_z".
         int check = requestChecksum(new StringBuffer().append(request).append(scores).toString());
         String query = new StringBuffer().append(request).append(scores).append("_z").append(check).toString();
         url = new StringBuffer("http://highscores.example/H_NOKE71/?request=").append(encodeString(query, 27)).toString();
      } else {
         url = null;
      }

      if (url != null) {
         openUrl(url);
      }

      returnToMenu();
   }

   private static void resetMultiplayer(boolean clearNames) {
      // Only once the last player has finished does the session end: "multi" gets -1, -1 to mark
      // no saved session, and table 1 is emptied.
      if (lastPlayer == currentPlayer) {
         try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(-1);
            dataOut.writeInt(-1);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("multi", data);
         } catch (Exception ignored) {
         }

         resetScores(1);
         currentPlayer = -1;
         if (clearNames) {
            playerName1 = "";
            playerName2 = "";
            playerName3 = "";
            playerName4 = "";
            playerName5 = "";
            playerName6 = "";
            playerName7 = "";
            playerName8 = "";
         }
      }
   }

   private static String getCurrentName() {
      switch (currentPlayer) {
         case 0:
            return playerName1;
         case 1:
            return playerName2;
         case 2:
            return playerName3;
         case 3:
            return playerName4;
         case 4:
            return playerName5;
         case 5:
            return playerName6;
         case 6:
            return playerName7;
         case 7:
            return playerName8;
         default:
            return "";
      }
   }

   private static void handleCommand(int command) {
      // Commands: 21 ends the pass-and-play session with the results as the next screen, 1004
      // abandons a loaded round or quits, 1006 starts the next player, and 1008 starts a new
      // pass-and-play session. Ids below 1000 without a case run their table item, unless a game
      // is playing or the focused item is disabled.
      switch (command) {
         case 21:
            leaveMenu = true;
            endRound();
            nextState = 11;
            return;
         case 1000:
            runItemAction(12, 1);
            return;
         case 1001:
            runItemAction(13, 1);
            return;
         case 1002:
            showOptions();
            return;
         case 1003:
            showHelp();
            return;
         case 1004:
            if (gameLoaded) {
               if (currentPlayer == lastPlayer) {
                  resetMultiplayer(true);
               }

               leaveMenu = true;
               endRound();
               setNavigationMode(-1, true);
               break;
            }

            quitGame();
            return;
         case 1005:
            restartGame();
            return;
         case 1006:
            setNavigationMode(0, true);
            currentPlayer++;
            playerName = "";
            reset();
            restartGame();
            return;
         case 1008:
            setNavigationMode(0, true);
            resetMultiplayer(false);
            currentPlayer = 0;
            passAndPlay = true;
            reset();
            leaveMenu = true;
            restartGame();
            return;
         case 1009:
            return;
         case 1010:
            showAbout();
            return;
         case 1011:
            pushScreen(8);
            return;
         case 1012:
            pushScreen(9);
            return;
         case 1013:
            submitScore();
            return;
         case 1014:
            openHighScores();
            return;
         case 1015:
            quitGame();
            return;
         case 1016:
            saveOptions();
            closeSettings();
            return;
         default:
            if (gameLoaded && (playing || !gameLoaded)) {
               break;
            }

            if (isSelectedDisabled()) {
               int screen = 0;
               if (menuActive && screenDepth >= 0) {
                  screen = screenStack[screenDepth];
               }

               if (isKeyBlocked(44, screen)) {
                  break;
               }
            }

            runItemAction(command, 1);
            break;
      }
   }

   /**
    * Left cap, a middle tile every pixel, and right cap, with the label centred; highlight uses
    * sprites 7..9 instead of 4..6.
    */
   private static void drawTitledBox(String text, int x, int y, int width, boolean highlight) {
      int sprite = 4;
      if (highlight) {
         sprite = 7;
      }

      drawSprite(sprite, x, y, 20, 0);
      int column = x + 38;

      while (column < x + width - 37) {
         drawSprite(sprite + 1, column, y, 20, 0);
         column++;
      }

      drawSprite(sprite + 2, x + width, y, 24, 0);
      graphics.setColor(0);
      drawText(3, text, x + (width >> 1), y + 2, 17);
   }

   /**
    * The knob has six steps across width - 15; for example, width 183 moves it 28 pixels per step.
    */
   private static void drawSliderBar(int position, int steps, int x, int y, int width, int style) {
      drawSprite(10, x, y + 5, 20, 0);

      for (int offset = 21; offset < width - 21; offset += 4) {
         drawSprite(11, x + offset, y + 5, 20, 0);
      }

      drawSprite(12, x + width, y + 5, 24, 0);
      width -= 15;
      drawSprite(13, width / 6 * position + x + 7, y, 17, 0);
   }

    /**
     * Builds the items of a screen. Table menus (types 0 and 5) stack buttons 6 pixels apart from
     * y 78, and text screens (1 and 4) lay out scrollable text. Screens 7 to 11 have their own
     * layouts, with screen 10 resuming a saved pass-and-play session.
     */
    private static void setupScreen(int screen) {
        shortData[2596] = 0;
        reset();
        if (screenType(screen) == 0 || screenType(screen) == 5) {
            int itemCount = childCount(screen);
            fontHeight(1);
            fontHeight(3);
            int y = 78;
            int fontH = fontHeight(3) > fontHeight(6) ? fontHeight(3) : fontHeight(6);
            // The scrolling view runs from under the title to above the 38 pixel bottom bar.
            if (screen != 0 && screen != 11) {
                int bottom = 38 + (62 + fontHeight(3));
                setView(0, 62 + fontHeight(3), 320, 240 - bottom);
            } else {
                setView(0, 62, 320, 140);
            }
            if (screen == 2) {
                setView(0, 62 + fontHeight(3), 320, 149 - fontHeight(3));
            }
            for (int i = 0; i < itemCount; i++) {
                int itemId = childAt(screen, i);
                short labelIndex = shortData[2514 + ((itemId << 2) + 3)];
                int textWidth = 0;
                if (strings[labelIndex] != null) {
                    textWidth = textWidth(3, strings[labelIndex]) + 16;
                }
                // Buttons are the label width plus 16 (at least 75) plus 40 wide and at least 29
                // high; option toggles are 300 wide and 2.5 lines high.
                int w = textWidth > 75 ? textWidth : 75;
                w += 40;
                int minH = fontHeight(3) + 8;
                int h = minH > 29 ? minH : 29;
                if (shortData[2514 + (itemId << 2)] == 4) {
                    h = fontH * 5 >> 1;
                    w = 300;
                }
                if (shortData[2514 + (itemId << 2)] == 5) {
                    h = fontH * 5 >> 1;
                    addSlider(itemId, 0, 8, optionsData[1] / 8, false, 5, 20, 68, y, 183, h);
                } else {
                    addButton(itemId, strings[labelIndex], 17, 17, 0, y, w, h);
                }
                y += h + 6;
            }
            int firstItem = childAt(screen, 0);
            setMenuActive(true);
            followFocus = true;
            focusEnabled = true;
            navWrap = true;
            // restore the selection remembered for this menu level, if any
            if (selectionStack[screenDepth] != -1) {
                selectItem(selectionStack[screenDepth]);
            } else {
                selectItem(firstItem);
            }
        }
        if (screenType(screen) == 1 || screenType(screen) == 4) {
            int top = 62 + fontHeight(3);
            if (screen == 3) {
                int height = 202 - top;
                // Screen 3 shows the ten rows of table 0; other text screens show helpText.
                findScoreRank(0, 0);
                String table = "";
                for (int i = 0; i < 10; i++) {
                    String entry = buildEntryLabel(i + 1, rankScores[i], names[i]);
                    table = new StringBuffer().append(table).append(entry).toString();
                }
                setupViewport(3, table, 14, top, 292, height, 0, 0, 8, true);
                setNavigationMode(-1, true);
            } else if (helpText != null) {
                setupViewport(3, helpText, 10, top, 300, 202 - top, 0, 0, 8, true);
            }
            setNavigationMode(-1, true);
        }
        if (screen == 10) {
            reset();
            focusEnabled = false;
            clearKeys();
            passAndPlay = true;
            int fontHeight = fontHeight(3);
            int sliderHeight = fontHeight * 5 >> 1;
            int sliderY = 78 + fontHeight(3);
            addSlider(1009, 0, 6, lastPlayer - 1, false, 5, 20, 68, sliderY, 183, sliderHeight);
            int buttonY = sliderY + (sliderHeight + 6);
            short labelIndex = shortData[2521];
            int textWidth = textWidth(3, strings[labelIndex]);
            int w = textWidth > 75 ? textWidth : 75;
            w += 40;
            int minH = fontHeight * 3 >> 1;
            int h = minH > 29 ? minH : 29;
            addButton(1, strings[labelIndex], 17, 17, 0, buttonY, w, h);
            selectItem(1009);
            int savedLast = -1;
            int savedIndex = -1;
            byte[] record = readRecord("multi");
            if (record != null) {
                try {
                    byteIn = new ByteArrayInputStream(record);
                    // "multi" holds the last player index and the current player index, then the
                    // eight names when both are set.
                    savedLast = (dataIn = new DataInputStream(byteIn)).readInt();
                    savedIndex = dataIn.readInt();
                    if (savedLast != -1 && savedIndex != -1) {
                        playerName1 = dataIn.readUTF();
                        playerName2 = dataIn.readUTF();
                        playerName3 = dataIn.readUTF();
                        playerName4 = dataIn.readUTF();
                        playerName5 = dataIn.readUTF();
                        playerName6 = dataIn.readUTF();
                        playerName7 = dataIn.readUTF();
                        playerName8 = dataIn.readUTF();
                    }
                    byteIn = null;
                    dataIn = null;
                } catch (Exception ignored) {}
            }
            if (savedLast == -1 && savedIndex == -1) {
                loadScores(1);
                currentPlayer = 0;
                sessionResumed = false;
            } else {
                currentPlayer = savedIndex;
                lastPlayer = savedLast;
                loadScores(1);
                sessionResumed = true;
            }
            // A saved session skips the setup and goes straight to the game, which shows the
            // stored result.
            if (sessionResumed) {
                reset();
                leaveMenu = true;
                return;
            }
            setMenuActive(true);
            focusEnabled = true;
        } else if (screen == 0) {
            passAndPlay = false;
        }
        if (screen == 11) {
            reset();
            focusEnabled = false;
            clearKeys();
            addButtonPair(1004, 1008, 36, 42);
            // Results screen: abandon and continue buttons with table 1 below.
            showScoreTable(16, 68);
            setMenuActive(true);
        }
        if (screen == 7) {
            reset();
            short labelIndex = shortData[2521];
            textWidth(3, strings[labelIndex]);
            fontHeight(3);
            // The first of the two buttons appears only when table 0 has scores.
            if (hasScores(0)) {
                addFittedButton(1011, strings[46], 17, 17, 0, 62 + fontHeight(3) + 16);
            }
            int offset = 32 + fontHeight(3);
            addFittedButton(1012, strings[47], 17, 17, 0, 62 + fontHeight(3) + offset);
            clearKeys();
            focusEnabled = true;
        }
        if (screen == 8) {
            reset();
            short labelIndex = shortData[2521];
            textWidth(3, strings[labelIndex]);
            fontHeight(3);
            int top = 62 + fontHeight(3);
            setupViewport(3, replaceParam(strings[48], new StringBuffer().append(rankScores[0]).toString(), 1), 20, top, 280,
                    240 - top - 38, 0, 0, 8, true);
            setNavigationMode(-1, true);
            clearKeys();
            focusEnabled = true;
        }
        if (screen == 9) {
            reset();
            short labelIndex = shortData[2521];
            textWidth(3, strings[labelIndex]);
            fontHeight(3);
            int top = 62 + fontHeight(3);
            setupViewport(3, strings[49], 20, top, 280, 240 - top - 38, 0, 0, 8, true);
            setNavigationMode(-1, true);
            clearKeys();
            focusEnabled = true;
        }
    }

    private static void drawMenuScreen(int screen) {
        // Ids outside 0..11 are drawn as 1024, a plain background without menu decoration.
        if (isNone(screen)) {
            screen = 1024;
        }
        if (!started) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            return;
        }
        if (screen != 2 && screen != 0 && screen != 6 && screen != 5 && screen != 1 && screen != 3 && screen != 10
                && screen != 11 && screen != 5 && screen != 7 && screen != 8 && screen != 9 && screen != 1024) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            return;
        }
        int bottom = 240;
        // The bottom bar is 38 pixel tiles cycling through sprites 18..20; the background is
        // sprite 2 down the left and sprite 0 tiled every 69 pixels.
        if (screen != 2 && screen != 1024) {
            // bottom bar tiles cycle through images 18..20
            int tile = 18;
            for (int x = 0; x < 320; x += 38) {
                drawSprite(tile, x, 240, 36, 0);
                if (++tile > 20) {
                    tile = 18;
                }
            }
            bottom -= 38;
        }
        for (int y = bottom; y > 0; y -= 69) {
            drawSprite(2, 0, y, 36, 0);
        }
        for (int y = bottom; y > 0; y -= 69) {
            for (int x = 19; x < 320; x += 69) {
                drawSprite(0, x, y, 36, 0);
            }
        }
        if ((screen == 0 || screen == 1 || screen == 10) && !soundQuestionOpen && !gameLoaded) {
            drawSprite(723, 310, 210, 40, 0);
            drawSprite(724, 310, 105, 24, 0);
            drawSprite(725, 20, 60, 20, 0);
            drawSprite(726, 40, 90, 20, 0);
            drawSprite(727, 300, 150, 24, 0);
            if (screen == 0) {
                drawTitleDecor();
                drawTitleOverlay();
                drawTitleExtras();
            }
        }
        if (screen != 1024 && (screenType(screen) == 1 || screenType(screen) == 4 || screen == 11 || screen == 7
                || screen == 8 || screen == 9) && !soundQuestionOpen && !gameLoaded) {
            drawSprite(723, 290, 0, 24, 0);
            drawSprite(724, 310, 62, 24, 0);
            drawSprite(727, 280, 31, 24, 0);
        }
        if (screen == 0 || screen == 1 || screen == 3 || screen == 10 || screen == 11 || screen == 6 || screen == 5
                || screen == 2 || screen == 7 || screen == 8 || screen == 9 && screen != 1024) {
            drawSprite(21, 0, 0, 20, 0);
            if (screen != 0 && screen != 11) {
                graphics.setColor(0);
                // The title is the string at the screen's table entry + 1.
                short titleEntry = shortData[screen + 2502];
                drawText(3, strings[shortData[2439 + (titleEntry + 1)]], 282, 55, 24);
            }
        }
        if (screen != 1024 && (screenType(screen) == 1 || screenType(screen) == 4 || screen == 8 || screen == 9
                || screen == 11)) {
            graphics.setColor(0);
            paintText(textFont, contentX, contentY, textScrollPos >> 10);
            drawScrollArrows();
        }
        if (soundQuestionOpen) {
            graphics.setColor(0);
            int fontHeight = fontHeight(3);
            drawText(3, infoText, 160, fontHeight + 62 + 6, 17);
        }
        if (screen == 11) {
            String title = replaceParam(strings[44], names[0], 1);
            graphics.setColor(0);
            drawText(3, title, 160, 62, 17);
        }
        paintItems();
        if (!soundQuestionOpen) {
            int current = 0;
            if (menuActive && screenDepth >= 0) {
                current = screenStack[screenDepth];
            }
            if (!isNone(current) && screen != 11) {
                int leftLabel;
                // The left soft label depends on the state, and the right one shows back when
                // deeper in the stack or an action is pending, otherwise the label for a loaded
                // game or for the main menu.
                if (hasPendingAction()) {
                    leftLabel = 4;
                } else if (dialogOpen) {
                    leftLabel = 58;
                } else if (soundQuestionOpen) {
                    leftLabel = 1;
                } else {
                    int selectedId = getSelectedId();
                    int index = indexOfId(selectedId);
                    int kind = index < 0 ? -1 : controls[index].type;
                    leftLabel = kind == 0 ? 4 : -1;
                }
                int rightLabel = hasPendingAction() ? 5 : soundQuestionOpen ? 2 : screenDepth > 0 ? 5 : gameLoaded ? 8 : 7;
                if (screen == 8 || screen == 9) {
                    leftLabel = 1;
                }
                drawSideLabels(leftLabel, rightLabel);
                // arrows when the item list extends beyond the view
                boolean moreAbove = contentMinY + cameraY < boundTop;
                if (moreAbove) {
                    int arrowY = 62;
                    if (screen == 1) {
                        arrowY = 62 + fontHeight(3);
                    }
                    drawSprite(15, 160, arrowY, 33, 0);
                }
                boolean moreBelow = contentMaxY + cameraY > boundTop + boundHeight;
                if (moreBelow) {
                    int arrowY = 202;
                    if (screen == 2) {
                        arrowY = 211;
                    }
                    drawSprite(14, 160, arrowY, 17, 0);
                }
            }
        }
    }

    /**
     * Soft-key labels at the bottom corners, at least 76 wide; label 16 is drawn as sprite 823
     * instead of a box.
     */
    private static void drawSideLabels(int left, int right) {
        if (left >= 0) {
            int labelW;
            if ((labelW = textWidth(3, strings[left]) + 38) < 76) {
                labelW = 76;
            }
            if (left == 16) {
                drawSprite(823, 20, 240, 36, 0);
            } else {
                int y = 240 - fontHeight(3) - 10;
                String label = strings[left];
                fontHeight(3);
                drawTitledBox(label, 0, y, labelW, false);
            }
        }
        if (right >= 0) {
            int labelW;
            if ((labelW = textWidth(3, strings[right]) + 38) < 76) {
                labelW = 76;
            }
            if (right == 16) {
                drawSprite(823, 300, 240, 40, 0);
                return;
            }
            int y = 240 - fontHeight(3) - 10;
            String label = strings[right];
            fontHeight(3);
            drawTitledBox(label, 320 - labelW, y, labelW, false);
        }
    }

    /**
     * Page arrows above and below the text box show while there is more text in that direction.
     */
    private static void drawScrollArrows() {
        int current = 0;
        if (menuActive && screenDepth >= 0) {
            current = screenStack[screenDepth];
        }
        if (!isNone(current)) {
            int upY = textBoxY;
            int downY = textBoxY + textBoxH;
            int top = 0;
            if (menuActive && screenDepth >= 0) {
                top = screenStack[screenDepth];
            }
            if (top == 11) {
                upY -= (fontHeight(3) << 1) / 3;
            }
            graphics.setColor(16763955);
            if (currentPage > 0 || textScrollPos > 0) {
                drawSprite(15, 160, upY, 33, 0);
            }
            if (currentPage < pageCount - 1) {
                drawSprite(14, 160, downY, 17, 0);
            }
        }
    }

    /**
     * Shows the name if the score beats a row, then the score and the best, which falls back to
     * the current score on an empty table.
     */
    private static void drawScoreSummary() {
        int rowHeight = getHeightById(1005);
        int y = getRowById(1005) + rowHeight + 6;
        boolean newHighScore = false;
        for (int i = 0; i < 10; i++) {
            if (score > rankScores[i]) {
                newHighScore = true;
                break;
            }
        }
        if (newHighScore) {
            graphics.setColor(0);
            drawText(3, playerName, 160, y, 17);
            y += (rowHeight >> 1) + 6;
        }
        drawLabeledValue(strings[52], score, y);
        int bestY = y + ((rowHeight >> 1) + 6);
        int best;
        if ((best = rankScores[0]) <= 0) {
            best = score;
        }
        drawLabeledValue(strings[53], best, bestY);
    }

    /**
     * Draws label and value side by side, centred together on x 160.
     */
    private static void drawLabeledValue(String label, int value, int y) {
        String valueText = new StringBuffer(" ").append(value).toString();
        int labelW = textWidth(3, label);
        int x = 160 - (labelW + textWidth(4, valueText)) / 2;
        graphics.setColor(0);
        drawText(3, label, x, y, 20);
        drawText(4, valueText, x + labelW, y, 20);
    }

    private static void enterFinalScore() {
        // Runs once per ended round; the gameOver guard blocks the repeated calls from
        // updatePhysics, except for a resumed session.
        if (gameOver && !sessionResumed) {
            return;
        }
        gameOver = true;
        finishGame();
        clearKeys();
        reset();
        if (passAndPlay) {
            focusEnabled = false;
            if (!sessionResumed) {
                clearKeys();
                textInputActive = true;
                // Each pass-and-play player enters a name after their round; the score goes to
                // table 1, and the session is saved to "multi" so it survives restarts.
                String name = promptText(strings[38], getCurrentName(), 51, 8, 0);
                switch (currentPlayer) {
                    case 0:
                        playerName1 = name;
                        break;
                    case 1:
                        playerName2 = name;
                        break;
                    case 2:
                        playerName3 = name;
                        break;
                    case 3:
                        playerName4 = name;
                        break;
                    case 4:
                        playerName5 = name;
                        break;
                    case 5:
                        playerName6 = name;
                        break;
                    case 6:
                        playerName7 = name;
                        break;
                    case 7:
                        playerName8 = name;
                        break;
                    default:
                        break;
                }
                textInputActive = false;
                addScore(1, getCurrentName(), score, 0, 0, "");
                try {
                    byteOut = new ByteArrayOutputStream();
                    (dataOut = new DataOutputStream(byteOut)).writeInt(lastPlayer);
                    dataOut.writeInt(currentPlayer);
                    dataOut.writeUTF(playerName1);
                    dataOut.writeUTF(playerName2);
                    dataOut.writeUTF(playerName3);
                    dataOut.writeUTF(playerName4);
                    dataOut.writeUTF(playerName5);
                    dataOut.writeUTF(playerName6);
                    dataOut.writeUTF(playerName7);
                    dataOut.writeUTF(playerName8);
                    byte[] data = byteOut.toByteArray();
                    byteOut = null;
                    dataOut = null;
                    writeRecord("multi", data);
                } catch (Exception ignored) {}
                if (currentPlayer == lastPlayer) {
                    handleCommand(21);
                } else {
                    showResultMenu();
                    clearKeys();
                    showScoreTable(20, 6);
                }
            } else {
                showResultMenu();
            }
            selectItem(-1);
            clearKeys();
            return;
        }
        boolean newHighScore = false;
        for (int i = 0; i < 10; i++) {
            if (score > rankScores[i]) {
                newHighScore = true;
                break;
            }
        }
        // A single player is asked for a name only when the score beats a row of table 0.
        if (newHighScore) {
            focusEnabled = false;
            clearKeys();
            textInputActive = true;
            playerName = promptText(strings[38], playerName, 51, 8, 0);
            textInputActive = false;
            clearKeys();
            addScore(0, playerName, score, 0, 0, "");
        }
        addGameOverItems();
        focusEnabled = true;
        selectItem(1005);
    }

    private static void showGameOverMenu() {
        reset();
        if (passAndPlay) {
            showResultMenu();
            selectItem(-1);
            return;
        }
        addGameOverItems();
        focusEnabled = true;
        selectItem(1005);
    }

    private static void addGameOverItems() {
        fontHeight(3);
        setView(0, 0, 320, 240);
        addFittedButton(1004, strings[36], 17, 17, 0, 6);
        addFittedButton(1005, strings[37], 17, 17, 0, 41);
    }

    /**
     * The left button passes to the next player, or after the last player (currentPlayer ==
     * lastPlayer) shows the final results; the score table fills the rest.
     */
    private static int showResultMenu() {
        fontHeight(3);
        setView(0, 0, 320, 240);
        setMenuActive(true);
        int leftId = 1006;
        int leftLabel = 25;
        if (currentPlayer == lastPlayer) {
            leftId = 21;
            leftLabel = 56;
        }
        addButtonPair(leftId, 1004, leftLabel, 36);
        showScoreTable(20, 0);
        return -1;
    }

    private static void addButtonPair(int leftId, int rightId, int leftLabel, int rightLabel) {
        int y = 240 - fontHeight(3) - 10;
        // Both buttons sit on the bottom row and are bound to the soft keys, left to 44 and right
        // to 43.
        addFittedButton(leftId, strings[leftLabel], 5, 20, 0, y);
        setSoftKey(leftId, true);
        addFittedButton(rightId, strings[rightLabel], 9, 24, 0, y);
        setSoftKey(rightId, true);
    }

    private static void showScoreTable(int margin, int top) {
        findScoreRank(1, 0);
        String table = "";
        // Shows one row per player from table 1, lastPlayer + 1 in all.
        for (int i = 0; i <= lastPlayer; i++) {
            String entry = buildEntryLabel(i + 1, rankScores[i], names[i]);
            table = new StringBuffer().append(table).append(entry).toString();
        }
        setupViewport(3, table, margin, top + 15, 320 - (margin << 1), 240 - top - (margin << 1) - 15 - 15, 0, 0, 8,
                true);
        setNavigationMode(-1, true);
    }

    private static String buildEntryLabel(int rank, int value, String name) {
        String rankText = new StringBuffer().append(rank).toString();
        // strings[43] gets %1 rank, %2 name and %3 value; an empty value (-1) becomes a line
        // break.
        String line = replaceParam(replaceParam(strings[43], rankText, 1), name, 2);
        String valueText;
        if (value != -1) {
            String separator = strings[30];
            valueText = insertSeparators(new StringBuffer().append(value).toString(), separator);
        } else {
            valueText = "\n";
        }
        return replaceParam(line, valueText, 3);
    }

    private static void prepareNextGame() {
        optionsData[4] = 1;
        optionsData[3] = 1;
        resetRound();
        currentPlayer = lastPlayer;
        startGame(true);
    }

    private static void handleMenuAction(int action) {
        if (action == 4) {
            performAction();
        }
    }

	// Sizes a menu button to fit its label and creates it.
	private static void addFittedButton(int id, String label, int flags, int anchor, int x, int y)
	{
		// For example, a label 60 pixels wide gives a width of 80 + 40 = 120.
		int wide = 75;
		int textwide = 20 + textWidth(3, label);
		int tall = 29;
		int textheight;
		
		if(textwide > wide) wide = textwide;
		wide += 40;
		
		textheight = 10 + fontHeight(3);
		
		if(textheight > tall) tall = textheight;
		
		addButton(id, label, flags, anchor, 0, y, wide, tall);
	}

	// Maps a code to its font id, -1 if it has none.
	private static int getMarkupFont(int code)
	{
		int fontId;
		
		switch(code)
		{
			case 1:
				fontId = 3;
				break;
			
			case 2:
				fontId = 5;
				break;
			
			case 3:
				fontId = 6;
				break;
			
			case 4:
				fontId = 7;
				break;
				
			case 5:
				fontId = 4;
				break;
			
			default:
				fontId = -1;
				break;
		}
		
		return fontId;
	}

	// Maps a code to its sprite id, -1 if it has none.
	private static int getMarkupImage(int code)
	{
		switch(code)
		{
			case 2:
				return 25;
			
			case 3:
				return 26;
			
			default:
				return -1;
		}		
	}

	// Update physics. Basically the heart of the game. Runs with a fixed step of 34.
	private static void updatePhysics(int tickDelta)
	{
		// All steps use 34 time units, so tickDelta is not read. Projectiles fly first, then
		// either the special fall states run, or targets, player movement, scrolling and the timed
		// state changes.
		if(gameOver) return;
		
		int step = 34;
		
		// update particle positions
		for(int i=0; i<projectileCount; i++)
		{
			projectiles[i].x += fixedMultiply(step, projectiles[i].speedX);
			projectiles[i].y += fixedMultiply(step, projectiles[i].speedY);
		}
		
		// Shots above the field are removed, walking backwards so the shifting doesn't skip any.
		for(int i=projectileCount-1; i>=0; i--)
		{
			if(projectiles[i].y > fieldHeight)
			{
				// remove from list
				for(int j=i; j<projectileCount-1; j++)
				{
					projectiles[j].x = projectiles[j+1].x;
					projectiles[j].y = projectiles[j+1].y;
					projectiles[j].speedX = projectiles[j+1].speedX;
					projectiles[j].speedY = projectiles[j+1].speedY;
				}
				
				projectileCount--;
			}
		}
		
		// Falling out or a finished fall, with no pull state active: only vertical motion runs.
		if((playerState & 0x10400) != 0 && (playerState & 0xc300) == 0)
		{
			floorShown = false;
			
			if((velY += fixedMultiply(accelY, 34)) < minVelocity)
				velY = minVelocity;
			
			shooterY += fixedMultiply(velY, 34);
			
			if((playerState & 0x10000) != 0)
			{
				fallScroll = 0;
				floorShown = true;
			
				// The round ends 1269 units after the fall finished.
				if(playerStateTime > 1269)
				{
					saveRecord();
				}
			}
			
			if((playerState & 0x400) != 0)
			{
				if(playerStateTime > 1638)
				{
					fallScroll = 0;
					floorShown = true;
				}
			
				if(playerStateTime > 1751)
				{
					clearFlags(1024);
					setFlags(65536);
					shooterY = maxPlayerY;
					return;
				}
		 
				// The view follows the fall down at 40800 per step; fallScroll shifts the 69 pixel
				// background tiles with it, the floor appears after 1638 units, and the fall
				// finishes after 1751.
				scrollY -= 34 * 1200;
				fallScroll = (score - (scrollY >> 11)) % 69;
			}
			
			return;
		}
	
		updateEvents(34);
		
		if((velY += fixedMultiply(accelY, 34)) < minVelocity)
			velY = minVelocity;
		
		// fell below the bottom without landing on anything
		if((shooterY += fixedMultiply(velY, 34)) < 0 && (playerState & 0xc300) == 0 && !checkCollisions())
		{
			playSound(7, 128, 1);
			setFlags(1024);
			
			while(platformHead != platformTail && platforms[platformHead].y - scrollY < 0)
			{
				if(++platformHead >= 100)
					platformHead -= 100;
			}
			
			while(targetHead != targetTail && targets[targetHead].y - scrollY < -fieldHeight)
			{
				if(++targetHead >= 10)
					targetHead -= 10;
			}
			return;
		}
		
		// if we hit top of screen, scroll level
		int scrolled = 0;
		// Going above maxPlayerY scrolls the world instead; for example, y 480000 scrolls by 8960,
		// and the score follows scrollY.
		if(shooterY > maxPlayerY)
		{
			scrolled = shooterY - maxPlayerY;
			scrollY += scrolled;
			shooterY = maxPlayerY;
			
			score = scrollY >> 11;
		}
		
		// The first pickup runs three stages of 2048 units each (about 1 s): rising with the
		// acceleration set at pickup, coasting, then slowing. After that it drops away as an
		// effect while normal gravity returns.
		if((playerState & 1) != 0 && playerStateTime > 2048)
		{
			clearFlags(1);
			setFlags(2);
			accelY = 0;
		}
		
		if((playerState & 2) != 0 && playerStateTime > 2048)
		{
			clearFlags(2);
			setFlags(4);
			accelY = -884736;
		}
		
		if((playerState & 4) != 0 && playerStateTime > 2048)
		{
			clearFlags(4);
			setFlags(8);
			accelY = -gravity;
			effectFacingLeft = facingLeft;
			int offsetX = fixedDivide(43008, scaleX);
			if(facingLeft)
				effectX = shooterX + offsetX;
			else
				effectX = shooterX - offsetX;
			int offsetY = fixedDivide(-59392, scaleY);
			effectY = shooterY - offsetY;
			effectVelY = velY;
			effectAccY = -3686400;
		}
		
		if((playerState & 8) != 0)
		{
			// Dropped effects fall with their own gravity, limited in speed, and are moved down by
			// scrolled to stay in screen coordinates; they end below the bottom.
			if((effectVelY += fixedMultiply(effectAccY, 34)) < -614400)
				effectVelY = -614400;
			
			if((effectY += fixedMultiply(effectVelY, 34) - scrolled) < 0)
				clearFlags(8);
		}
		
		// The second pickup runs through rise, cruise and slow stages timed by the propeller
		// times, then drops away sideways.
		if((playerState & 0x10) != 0 && playerStateTime > propellerRiseTime)
		{
			clearFlags(16);
			setFlags(32);
			accelY = 0;
		}
		
		if((playerState & 0x20) != 0 && playerStateTime > propellerCruiseTime)
		{
			clearFlags(32);
			setFlags(64);
			accelY = -737280;
		}
		
		if((playerState & 0x40) != 0 && playerStateTime > propellerSlowTime)
		{
			clearFlags(64);
			setFlags(128);
			accelY = -gravity;
			effectFacingLeft = facingLeft;
			int offsetX = fixedDivide(8192, scaleX);
			if(facingLeft)
			{
				effectX = shooterX + offsetX;
				effectVelX = -368640;
				effectAccX = 368640;
			}
			else
			{
				effectX = shooterX - offsetX;
				effectVelX = 368640;
				effectAccX = -368640;
			}
			int offsetY = fixedDivide(-59392, scaleY);
			effectY = shooterY - offsetY;
			effectVelY = velY + 245760;
			effectAccY = -3686400;
		}
		
		if((playerState & 0x80) != 0)
		{
			if((effectVelY += fixedMultiply(effectAccY, 34)) < -614400)
				effectVelY = -614400;
			
			if((effectY += fixedMultiply(effectVelY, 34) - scrolled) < 0)
				clearFlags(128);
			
			effectVelX += fixedMultiply(effectAccX, 34);
			effectX += fixedMultiply(effectVelX, 34);
		}
		
		// The shield lasts 8533 units solid, then 4096 units flickering.
		if((playerState & 0x1000) != 0 && shieldTime > 8533)
		{
			clearFlags(4096);
			setFlags(8192);
		}
		
		if((playerState & 0x2000) != 0 && shieldTime > 4096)
		{
			clearFlags(8192);
		}
	
		// check if they touched the hooked enemy's grab point
		if((playerState & 0x100) != 0)
		{
			// A player pulled by a marker target is caught within 10 units of it, or after 1228
			// units at most; state 0x200 then ends the round.
			if(shooterX + 20480 > targets[targetIndex].x
				&& shooterX - 20480 < targets[targetIndex].x
				&& shooterY + (playerHeight >> 1) + 20480 + scrollY > targets[targetIndex].y
				&& shooterY + (playerHeight >> 1) - 20480 + scrollY < targets[targetIndex].y)
			{
				clearFlags(256);
				setFlags(512);
			}
	
			if(playerStateTime > 1228)
			{
				clearFlags(256);
				setFlags(512);
			}
		}

		if((playerState & 0x4000) != 0)
		{
			int offsetY = fixedDivide(90112, scaleY);
	
			// A player pulled by a type 6 target is swallowed near the point 90112 scaled below
			// it, or after 2048 units.
			if(shooterX + 20480 > targets[targetIndex].x
				&& shooterX - 20480 < targets[targetIndex].x
				&& shooterY + (playerHeight >> 1) + 20480 + scrollY > targets[targetIndex].y + offsetY
				&& shooterY + (playerHeight >> 1) - 20480 + scrollY < targets[targetIndex].y + offsetY)
			{
				clearFlags(16384);
				setFlags(32768);
			}
	
			if(playerStateTime > 2048)
			{
				clearFlags(16384);
				setFlags(32768);
			}
		}
	
		if((playerState & 0x8200) != 0)
		{
			// Both ending states finish the round; enterFinalScore ignores the calls after the
			// first.
			saveRecord();
		}
	}

	// Checks the player against enemies and items. Returns true when the player
	// landed on or was launched by an item.
	private static boolean checkCollisions()
	{
		// Nothing collides while the game is over, or in states 0x18e00 (pulled, falling out, fall
		// finished).
		if(!gameOver && (playerState & 0x18e00) == 0)
		{
			int monsterPos;
			
			// enemies live in a ring buffer of 10
			for(int j = targetHead; j < targetTail + 10
				&& (monsterPos = targetHead < targetTail ? j : j < 10 ? j : j - 10) != targetTail; j++)
			{
				int spriteX = targets[monsterPos].x;
				int spriteY = targets[monsterPos].y - scrollY;
	
				// Touching a marker (type 4) with no pickup active starts a pull: the speeds are
				// set so the gap closes over one time unit of 2048, and updateLimit moves x the
				// same way.
				if(targets[monsterPos].type == 4 && (playerState & 0x177) == 0)
				{
					int left = spriteX - fixedDivide(33792, scaleX) - (playerWidth >> 1);
					int right = spriteX + fixedDivide(33792, scaleX) + (playerWidth >> 1);
					int top = spriteY - fixedDivide(33792, scaleY) - playerHeight;
					int bottom = spriteY + fixedDivide(33792, scaleY);
					
					if(shooterX >= left && shooterX <= right && shooterY >= top && shooterY <= bottom)
					{
						setFlags(256);
						targetIndex = monsterPos;
						velX = 0;
						accelY = 0;
						anchorX = -(shooterX - targets[monsterPos].x);
						velY = -(shooterY + scrollY + (playerHeight >> 1) - targets[monsterPos].y);
						playSound(5, 128, 1);
						resetFlags();
					}
				}
				else
				{
					int halfW;
					int halfH;
					
					// Each kind has its own half-size, scaled to field units; hits use 15/16 of
					// it.
					switch(targets[monsterPos].type)
					{
						case 6:
							halfW = fixedDivide(58368, scaleX);
							halfH = fixedDivide(24576, scaleY);
							spriteY += fixedDivide(65536, scaleY);
							break;
	
						case 7:
							halfW = fixedDivide(39936, scaleX);
							halfH = fixedDivide(35840, scaleY);
							break;
						
						case 8:
							halfW = fixedDivide(33792, scaleX);
							halfH = fixedDivide(27648, scaleY);
							break;
	
						case 9:
							halfW = fixedDivide(27648, scaleX);
							halfH = fixedDivide(35840, scaleY);
							break;
	
						case 10:
							halfW = fixedDivide(59392, scaleX);
							halfH = fixedDivide(33792, scaleY);
							break;
	
						case 11:
						case 21:
							halfW = fixedDivide(61440, scaleX);
							halfH = fixedDivide(44032, scaleY);
							break;
	
						default:
							continue;
					}
					
					int hitW = halfW - (halfW >> 4);
					int hitH = halfH - (halfH >> 4);
					
					// A shot kills the target; type 11 turns into a hit type 22 instead.
					if(removeProjectileNear(spriteX, spriteY, hitW << 1, hitH << 1))
					{
						if(targets[monsterPos].type == 11)
						{
							targets[monsterPos].type = 22;
						}
						else
						{
							targets[monsterPos].type = 20;
							resetFlags();
						}
					}
					else if((playerState & 0x70) != 0)
					{
						int reach = hitH + fixedDivide(55296, scaleY);
						
						if(shooterX >= spriteX - hitW && shooterX <= spriteX + hitW
							&& shooterY >= spriteY - reach - (playerHeight >> 1)
							&& shooterY <= spriteY + reach - (playerHeight >> 1)
							&& targets[monsterPos].speed == 0)
						{
							targets[monsterPos].type = 20;
							resetFlags();
						}
					}
					else if((playerState & 7) == 0)
					{
						if(targets[monsterPos].type == 6)
						{
							spriteY = targets[monsterPos].y - scrollY;
							hitW = fixedDivide(63488, scaleX);
							hitH = fixedDivide(90112, scaleY);
						}
						
						int reachX = hitW + (playerWidth >> 1);
						int reachY = hitH + (playerHeight >> 1);
						
						if(shooterX >= spriteX - reachX && shooterX <= spriteX + reachX
							&& shooterY >= spriteY - reachY - (playerHeight >> 1)
							&& shooterY <= spriteY + reachY - (playerHeight >> 1)
							&& targets[monsterPos].speed == 0)
						{
							// Touching from below without a shield bumps the player (0x800): it
							// stops rising and reverses horizontally, while type 6 instead pulls
							// the player in (0x4000).
							if(velY >= 0 && (playerState & 0x3000) == 0)
							{
								if(targets[monsterPos].type != 6)
								{
									setFlags(2048);
									velY = 0;
									velX = -velX;
									resetFlags();
								}
								else
								{
									setFlags(16384);
									playSound(17, 128, 1);
									resetFlags();
									targetIndex = monsterPos;
									anchorX = -(shooterX - targets[monsterPos].x);
									velY = -(shooterY + scrollY + (playerHeight >> 1) - (targets[monsterPos].y + reachY));
									velX = 0;
									accelY = 0;
								}
							}
							else if(velY < 0)
							{
								// landed from above: the enemy takes the player's speed
								targets[monsterPos].speed = velY;
								velY = 1843200;
								resetFlags();
							}
						}
						else if(targets[monsterPos].y - scrollY < (fieldHeight << 2) - fieldHeight >> 1
							&& targets[monsterPos].y - scrollY > 0
							&& targets[monsterPos].type != 4
							&& targets[monsterPos].type != 20)
						{
							if(targets[monsterPos].type == 6 && !nearGround)
								nearGround = true;
							
							if(targets[monsterPos].type != 6 && !groundMonster)
								groundMonster = true;
						}
					}
				}
			}
	
			int itemPos;
			
			// items live in a ring buffer of 100
			for(int j = platformHead; j < platformTail + 100
				&& (itemPos = platformHead < platformTail ? j : j < 100 ? j : j - 100) != platformTail; j++)
			{
				int spriteX = platforms[itemPos].x;
				int spriteY = platforms[itemPos].y - scrollY;
				int itemFlags = platforms[itemPos].flags;
				int minTall;
				int top = spriteY - ((minTall = fixedDivide(22528, scaleY)) > platformDepth ? minTall : platformDepth);
				int left = spriteX - (platformWidth >> 1) - (playerWidth >> 1);
				int right = spriteX + (platformWidth >> 1) + (playerWidth >> 1);
	
				if((itemFlags & 8) != 0)
				{
					int itemLeft = spriteX + platforms[itemPos].itemOffset - fixedDivide(12288, scaleX) - (playerWidth >> 1);
					int itemRight = spriteX + platforms[itemPos].itemOffset + fixedDivide(12288, scaleX) + (playerWidth >> 1);
					int itemTop = spriteY;
					int itemBottom = spriteY + fixedDivide(16384, scaleY);
	
					if(velY < 0 && shooterX >= itemLeft && shooterX <= itemRight
						&& shooterY >= itemTop && shooterY <= itemBottom)
					{
						shooterY = spriteY + 38912;
						velY = launchSpeed;
						accelY = -gravity;
						platforms[itemPos].flags &= ~8;
						platforms[itemPos].flags |= 0x40;
						return true;
					}
				}
				else if((itemFlags & 0x10) != 0 && (playerState & 0x77) == 0)
				{
					int itemLeft = spriteX + platforms[itemPos].itemOffset - fixedDivide(17408, scaleX) - (playerWidth >> 1);
					int itemRight = spriteX + platforms[itemPos].itemOffset + fixedDivide(17408, scaleX) + (playerWidth >> 1);
					int itemTop = spriteY - playerHeight;
					int itemBottom = spriteY + fixedDivide(53248, scaleY);
	
					if(shooterX >= itemLeft && shooterX <= itemRight && shooterY >= itemTop && shooterY <= itemBottom)
					{
						jetpackCount++;
						velY = 1105920;
						accelY = 1253376;
						platforms[itemPos].flags &= ~0x10;
						setFlags(1);
						return true;
					}
				}
				else if((itemFlags & 0x20) != 0 && (playerState & 0x77) == 0)
				{
					int itemLeft = spriteX + platforms[itemPos].itemOffset - fixedDivide(23552, scaleX) - (playerWidth >> 1);
					int itemRight = spriteX + platforms[itemPos].itemOffset + fixedDivide(23552, scaleX) + (playerWidth >> 1);
					int itemTop = spriteY - playerHeight;
					int itemBottom = spriteY + fixedDivide(40960, scaleY);
	
					if(shooterX >= itemLeft && shooterX <= itemRight && shooterY >= itemTop && shooterY <= itemBottom)
					{
						platforms[itemPos].flags &= ~0x20;
						setFlags(16);
						
						if(velY > 0)
						{
							accelY = fixedDivide(1228800 - velY, 2730);
						}
						else
						{
							velY = 245760;
							accelY = 737280;
						}
					}
				}
				else if((itemFlags & 0x80) != 0)
				{
					int itemLeft = spriteX + platforms[itemPos].itemOffset - fixedDivide(26624, scaleX) - (playerWidth >> 1);
					int itemRight = spriteX + platforms[itemPos].itemOffset + fixedDivide(26624, scaleX) + (playerWidth >> 1);
					int itemTop = spriteY - playerHeight;
					int itemBottom = spriteY + fixedDivide(51200, scaleY);
	
					if(shooterX >= itemLeft && shooterX <= itemRight && shooterY >= itemTop && shooterY <= itemBottom)
					{
						platforms[itemPos].flags &= ~0x80;
						setFlags(4096);
					}
				}
	
				// landing on a platform while falling
				if(itemFlags <= 2097156 && velY < 0 && shooterX >= left && shooterX <= right
					&& shooterY >= top && shooterY <= spriteY)
				{
					if(itemFlags < 2097152)
					{
						shooterY = spriteY - fixedDivide(6144, scaleY);
						velY = bounceVelocity;
						accelY = -gravity;
						
						if(itemFlags == 2)
							platforms[itemPos].flags = 1073741824;
						
						return true;
					}
					
					int keepBits = platforms[itemPos].flags & 4;
					platforms[itemPos].flags = 0x400000 | keepBits;
					platforms[itemPos].time = playTime;
				}
			}
	
			return false;
		}
	
		return false;
	}

	/**
	 * Reads the tutorial option into tutorialOn.
	 */
	private static void readTutorialOption()
	{
		// check save data
		boolean enabled = false;
		if(optionsData[4]==1) enabled = true;		
		tutorialOn = enabled;
	}

    // Shows the next of three info texts, then closes the dialog.
    private static void showNextTutorialText()
    {
		String str;
		tutorialStep++;
	
		if(tutorialStep == 1)
		{
			// The first text joins two strings; after the third the help closes and the tutorial
			// is off.
			str = strings[64] + '\n' + strings[66];
		}
		else if(tutorialStep == 2)
			str=strings[65];
		else if(tutorialStep == 3)
			str=strings[67];
		else
		{
			hideHelp();
			tutorialOn = false;
			return;
		}
	
		showHelpMessage(str, 68, (short) 1);
    }

	// Reset stage
	private static void resetLevel()
	{
		resetCounters();
		resetState();
		gameEnded = false;
	
		scrollY = 0; 
		score = 0;
		fallScroll = 0;
		powerupsOff = false;
		// Option 3 at 0 stops fillSpawns and the pattern code from placing pickups and shields.
		if(optionsData[3]==0) powerupsOff = true;
		resetStats();
		bankedTime = 0;
		projectileCount = 0;
		groundMonster = false;
		nearGround = false;
		floorShown = false;
	}

	private static void restartGame()
	{
		resetLevel();
		
		gameOver = false;
		reset();
	}

	// Load in a level
	private static void loadLevel()
	{
		// While a level is loaded, items 5, 8 and 17 get 2 at their table entry + 2, which
		// isSelectedDisabled treats as disabled; unloadLevel sets them back to 0.
		shortData[2536] = 2;
		shortData[2548] = 2;
		shortData[2584] = 2;
	
		resetLevel();
			
		// A resumed session goes straight to the stored result: score -1 marks it, and saveRecord
		// shows the result menu.
		if(!resumePending)
		{
			gameOver = false;
		}
		else
		{
			score = -1;
			saveRecord();
			resumePending = false;
		}
	
		// load levels
		loadImageGroup(3);
		loadStrings(3);

		// initialize sound memory
		if(!soundOn) initSounds();
	
		if(channelStates[0]<=0)
		{
			channelStates[0]=1;
					
			// check save data
			if(optionsData[0]!=0) loadSounds();
		}
		
		// Animation frames and patterns come from the chunk triples at index 73: one for the
		// frames, then seven low and 22 high pattern chunks. Each chunk is read twice, first for
		// sizes, then to copy it.
		targetAnimFrames = readBytes(stringOffsets[73], stringOffsets[74], stringOffsets[75], (byte[]) null);

		// chunk table entries come in triples starting at index 73
		lowPatterns = new short[8];
		highPatterns = new short[23];
		
		short baseptr = 0;
		for(short i=0; i<lowPatterns.length-1; i++)
		{	
			short[] f = readShorts(stringOffsets[73 + (i+1)*3], stringOffsets[73 + ((i+1)*3+1)],
				stringOffsets[73 + ((i+1)*3+2)], (short[]) null);
   			
			lowPatterns[i] = baseptr;
			baseptr += f.length;
		}
		
		lowPatterns[lowPatterns.length-1] = baseptr;
		
		for(short i=0; i<highPatterns.length-1; i++)
		{
			short[] f = readShorts(stringOffsets[73 + (i+8)*3], stringOffsets[73 + ((i+8)*3+1)],
				stringOffsets[73 + ((i+8)*3+2)], (short[]) null);
			
			highPatterns[i] = baseptr;
			baseptr += f.length;
		}
		
		highPatterns[highPatterns.length-1] = baseptr;
		
		patternData = new short[baseptr];

		for(short i=0; i<lowPatterns.length-1; i++)
		{	
			short[] f = readShorts(stringOffsets[73 + (i+1)*3], stringOffsets[73 + ((i+1)*3+1)],
				stringOffsets[73 + ((i+1)*3+2)], (short[]) null);
		
			System.arraycopy(f, 0, patternData, lowPatterns[i], f.length);
		}
	
		for(short i=0; i<highPatterns.length-1; i++)
		{
			short[] f = readShorts(stringOffsets[73 + (i+8)*3], stringOffsets[73 + ((i+8)*3+1)],
				stringOffsets[73 + ((i+8)*3+2)], (short[]) null);
		
			System.arraycopy(f, 0, patternData, highPatterns[i], f.length);
		}
        
		usedLowPatterns = 0;
		usedHighPatterns = 0;
		// 127 and 4194303 have one bit per low and high pattern (7 and 22 bits).
		allLowPatterns = 127;
		allHighPatterns = 4194303;
		
		resetCounters();
		elapsedTime = 0;
	}

	/**
	 * Frees the level's images, strings, players and pattern data and resets the rings and view.
	 */
	private static void unloadLevel()
	{
		shortData[2536] = 0;
		shortData[2548] = 0;
		shortData[2584] = 0;

		// release resources
		releaseImageGroup(3);
		clearStrings(3);

		if(soundOn)
		{
			stopSounds(0);

			// close the level's players of the listed kinds
			if(channelStates[0]==2)
			{
				short first = shortData[2415];
				short count = shortData[2414];
				for(int i=first; i<(first+count); i++)	
				{
					byte kind;
					if((kind = byteData[i+3875])==1 ||
						kind==4 ||
						kind==3 ||
						kind==9 ||
						kind==16 ||
						kind==15)
					{
						short sound = shortData[i+2416];
						try
						{
							if(soundObjects[sound] instanceof Player)
								((Player)soundObjects[sound]).close();
							soundObjects[sound]=null;
						}
						catch(Exception e) {} 
					}
				}
			}
	
			channelStates[0] = 0;
		}
	
		targetAnimFrames=null;
		targetAnimFrames=null;
		
		patternData = null;
		patternData = null;
		
		highPatterns=null;
		highPatterns=null;
	
		lowPatterns=null;
		lowPatterns=null;
		
		// gameOver stops physics and key actions until the next level load.
		gameOver = true;
		clearLevelObjects();
		resetCamera();
			
		scrollY = 0;
	}

	private static void endRound()
	{
		// The next updateGame returns false, which sends the run loop back to the menu with
		// nextState.
		gameEnded = true;
		nextState = 0;
	}

    /**
     * One game frame: it banks the elapsed time, steers the player, advances the platform timers,
     * then runs fixed physics steps of 34 units, checking collisions after each, and refills the
     * platform queue. It returns false only after endRound.
     */
    private static boolean updateGame() {
        if (backRequested) {
            backRequested = false;
            if (gameOver) {
                returnToMenu();
            }
        }
        if (gameEnded) {
            return false;
        }

        if (!gameOver && !sessionResumed) {
            updateSpawnQueue();
            // For example, a 50 ms frame banks 102 units, which gives two steps with 34 units kept
            // for the next frame.
            int step = (delta << 11) / 1000;
            if (tutorialOn && tutorialStep == 0) {
                showNextTutorialText();
            }
            if (helpShown) {
                repaintAll = true;
                return true;
            }
            if (step > 204) {
                step = 204;
            }
            if ((bankedTime += step) < 34) {
                return true;
            }

            int frameTime = bankedTime;
            if (!gameOver) {
                boolean braking = false;
                // No steering while hooked, bumped or pulled (mask 0x4900); a finished fall, a
                // bump or falling out brakes to a stop (mask 0x10c00).
                if ((playerState & 18688) == 0) {
                    if (isActionDown(131076)) {
                        if (velX > 0) {
                            accelX = -brakeAccel;
                        } else {
                            accelX = -runAccel;
                        }
                    } else if (isActionDown(131078)) {
                        if (velX < 0) {
                            accelX = brakeAccel;
                        } else {
                            accelX = runAccel;
                        }
                    } else {
                        if (velX > 0) {
                            accelX = -brakeAccel;
                        } else if (velX < 0) {
                            accelX = brakeAccel;
                        } else {
                            accelX = 0;
                        }
                        braking = true;
                    }
                }
                if ((playerState & 68608) != 0) {
                    if (velX > 0) {
                        accelX = -brakeAccel;
                    } else if (velX < 0) {
                        accelX = brakeAccel;
                    } else {
                        accelX = 0;
                    }
                    braking = true;
                }
                int prevDir = velX;
                velX += fixedMultiply(accelX, frameTime);
                // Braking never reverses the direction of travel.
                if (braking && ((prevDir > 0 && velX < 0) || (prevDir < 0 && velX > 0))) {
                    velX = 0;
                }
                if (velX > maxVelocity) {
                    velX = maxVelocity;
                } else if (velX < -maxVelocity) {
                    velX = -maxVelocity;
                }
                // The horizontal position wraps around the field.
                if ((shooterX += fixedMultiply(velX, frameTime)) < 0) {
                    shooterX = fieldWidth;
                }
                if (shooterX > fieldWidth) {
                    shooterX = 0;
                }
            }
            boolean collided = false;
            int chCopy = bankedTime;
            // Walk the ring buffer of 100 entries from platformHead up to platformTail.
            for (int n = platformHead, i; n < platformTail + 100; n++) {
                i = platformHead < platformTail ? n : (n < 100 ? n : n - 100);
                if (i == platformTail) {
                    break;
                }
                // Breaking platforms step every 30 ms of play time, shifting the break flag left
                // while keeping the moving bit: 0x400000 becomes 0x800000 and then 0x1000000,
                // after which the platform falls.
                if (platforms[i].flags >= 4194304 && platforms[i].flags < 16777216 && playTime - platforms[i].time > 30) {
                    while (playTime - platforms[i].time > 30 && platforms[i].flags < 16777216) {
                        int flag = platforms[i].flags & 4;
                        platforms[i].flags = flag | (platforms[i].flags & ~flag) << 1;
                        platforms[i].time += 30;
                    }
                } else if ((platforms[i].flags & 16777216) == 16777216) {
                    platforms[i].y -= fixedMultiply(platformFallSpeed, chCopy);
                }
                // At either field edge the speed is forced to point back inward.
                if ((platforms[i].flags & 4) == 4) {
                    platforms[i].x += fixedMultiply(platforms[i].speedX, chCopy);
                    if (platforms[i].x - (platformWidth >> 1) < 0) {
                        platforms[i].speedX = -platforms[i].speedX > platforms[i].speedX ? -platforms[i].speedX : platforms[i].speedX;
                    } else if (platforms[i].x + (platformWidth >> 1) > fieldWidth) {
                        platforms[i].speedX = -platforms[i].speedX < platforms[i].speedX ? -platforms[i].speedX : platforms[i].speedX;
                    }
                }
                // A vanishing platform with no delay starts fading 150 units above the bottom of
                // the view; with a delay, its timer starts when it comes into view. The fade
                // stages last 150, 150, 150, 450, 100, 100 and 100 ms, after which 0x40000000
                // removes it.
                if ((platforms[i].flags & 256) == 256) {
                    if (platforms[i].itemOffset == 0 && platforms[i].y < scrollY + 307200) {
                        platforms[i].flags = 512;
                        platforms[i].time = playTime;
                    } else if (platforms[i].time == 0 && platforms[i].itemOffset > 0 && platforms[i].y - scrollY < fieldHeight) {
                        platforms[i].time = playTime;
                    } else if (platforms[i].time > 0 && platforms[i].itemOffset > 0 && playTime - platforms[i].time > platforms[i].itemOffset) {
                        platforms[i].flags = 512;
                        platforms[i].time = playTime;
                    }
                } else if ((platforms[i].flags & 512) == 512) {
                    if (playTime - platforms[i].time > 150) {
                        platforms[i].flags = 1024;
                        platforms[i].time = playTime;
                    }
                } else if ((platforms[i].flags & 1024) == 1024) {
                    if (playTime - platforms[i].time > 150) {
                        platforms[i].flags = 2048;
                        platforms[i].time = playTime;
                    }
                } else if ((platforms[i].flags & 2048) == 2048) {
                    if (playTime - platforms[i].time > 150) {
                        platforms[i].flags = 4096;
                        platforms[i].time = playTime;
                    }
                } else if ((platforms[i].flags & 4096) == 4096) {
                    if (playTime - platforms[i].time > 450) {
                        platforms[i].flags = 8192;
                        platforms[i].time = playTime;
                        nextRandomInt();
                    }
                } else if ((platforms[i].flags & 8192) == 8192) {
                    if (playTime - platforms[i].time > 100) {
                        platforms[i].flags = 16384;
                        platforms[i].time = playTime;
                    }
                } else if ((platforms[i].flags & 16384) == 16384) {
                    if (playTime - platforms[i].time > 100) {
                        platforms[i].flags = 32768;
                        platforms[i].time = playTime;
                    }
                } else if ((platforms[i].flags & 32768) == 32768) {
                    if (playTime - platforms[i].time > 100) {
                        platforms[i].flags = 1073741824;
                    }
                }
            }

            // Advance the simulation in fixed steps of 34 units.
            while (bankedTime > 34 && !collided) {
                int consumed = 34;
                updatePhysics(34);
                // Collision checks are skipped in states 0x14d00; a collision ends the stepping
                // for this frame, and the rest of the time stays banked.
                if ((playerState & 85248) == 0) {
                    collided = checkCollisions();
                }
                playerStateTime += consumed;
                if ((playerState & 12288) != 0) {
                    shieldTime += consumed;
                }
                bankedTime -= consumed;
                if (targetHead == targetTail) {
                    resetFlags();
                }
            }
            updateSpawnQueue();
            updateLimit();
            repaintAll = true;
            return true;
        }

        repaintAll = true;
        return true;
    }

    private static void drawBorders() {
        int top = 0 - fallScroll;
        // The background tiles move with fallScroll; the floor bar shows after a game over or a
        // finished fall.
        fillTiled(2, 0, top, 19, 309);
        fillTiled(0, 19, top, 320, 309);
        if (gameOver || floorShown) {
            int tile = 18;
            for (int col = 0; col < 320; col += 38) {
                drawSprite(tile, col, 240 + fallScroll, 36, 0);
                if (++tile > 20) {
                    tile = 18;
                }
            }
            return;
        }
    }

    /**
     * For example, the field centre 327680 maps to pixel 160.
     */
    private static int screenX(int x) {
        return fixedMultiply(x, scaleX) >> 11;
    }

    /**
     * The field's bottom is pixel 240 and y grows upward at half scale; for example, maxPlayerY
     * 471040 (230 units) maps to 240 - 115 = 125.
     */
    private static int screenY(int y) {
        return 240 + -(fixedMultiply(y, scaleY) >> 11);
    }

    private static void resetFlags() {
        if (nearGround) {
            nearGround = false;
        }
        if (groundMonster) {
            groundMonster = false;
        }
    }

    public GameScreen() {
        super(false);
    }

    /**
     * Main game instance: registers itself as the shared instance and creates the game thread,
     * which run then drives.
     */
    public GameScreen(GameMidlet midletHost) {
        super(false);
        host = midletHost;
        instance = this;
        setFullScreenMode(true);
        gameThread = new java.lang.Thread(this);
    }

    /**
     * RC4 key schedule; the (j + s + k) & 255 sum works with signed bytes because only the low 8
     * bits are kept.
     */
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 255;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the bytes from last to first as hash × 147 XOR byte, starting at 147; for example,
     * "A" gives 21609 ^ 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                --length;
                hash = hash * 147 ^ bytes[length];
            }
        } catch (Exception ignored) {
        }
        return hash;
    }

    /**
     * Returns 0 during the splash, so timers stand still until it ends.
     */
    public static long getTimeMillis() {
        return hideNotifyCount >= 1 ? System.currentTimeMillis() : 0L;
    }

    /**
     * Returns null during the splash; a null class loads through the String class with a leading
     * "/" added.
     */
    public static InputStream openResource(Class cls, String name) {
        if (hideNotifyCount >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            } else {
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    /**
     * Subtracts 1 from each character and XORs it with its position; for example, "Bc" becomes
     * "Ac".
     */
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int mask = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ mask++);
        }
        return new String(chars);
    }

    /**
     * RC4 stream: XORs len bytes with the keystream, continuing from the indices saved by the
     * previous call.
     */
    private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int pos = rc4I;
        int sum = rc4J;
        for (int k = 0; k < len; k++) {
            pos = pos + 1 & 255;
            sum = sum + rc4State[pos] & 255;
            byte tmp = rc4State[pos];
            rc4State[pos] = rc4State[sum];
            rc4State[sum] = tmp;
            dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4State[rc4State[pos] + rc4State[sum] & 255]);
        }
        rc4I = pos;
        rc4J = sum;
    }

    /**
     * Sets the SHA-1 starting values and empties the length and the block buffer.
     */
    private final void resetSha() {
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaLength = 0L;
        shaBufferPos = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    private static void writeIntBE(byte[] out, int off, int value) {
        out[off] = (byte) (value >>> 24);
        out[off + 1] = (byte) (value >>> 16);
        out[off + 2] = (byte) (value >>> 8);
        out[off + 3] = (byte) value;
    }

    /**
     * SHA-1 compression of one 64-byte block: expands 16 big-endian words to 80, runs the four
     * 20-round stages, adds into the state and counts 512 more bits.
     */
    private void processShaBlock(byte[] block, int off) {
        int[] w = shaWords;
        for (int idx = 0; idx < 16; idx++) {
            w[idx] = block[off] << 24
                    | (block[off + 1] & 255) << 16
                    | (block[off + 2] & 255) << 8
                    | (block[off + 3] & 255);
            off += 4;
        }
        for (int i = 16; i < 80; i++) {
            int mix = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = mix << 1 | mix >>> 31;
        }

        int regA = shaH0;
        int regB = shaH1;
        int regC = shaH2;
        int regD = shaH3;
        int regE = shaH4;

        int t;
        for (t = 0; t < 20; t++) {
            int temp = (regA << 5 | regA >>> 27) + (regB & regC | ~regB & regD) + regE + w[t] + 1518500249;
            regE = regD;
            regD = regC;
            regC = regB << 30 | regB >>> 2;
            regB = regA;
            regA = temp;
        }
        for (; t < 40; t++) {
            int temp = (regA << 5 | regA >>> 27) + (regB ^ regC ^ regD) + regE + w[t] + 1859775393;
            regE = regD;
            regD = regC;
            regC = regB << 30 | regB >>> 2;
            regB = regA;
            regA = temp;
        }
        for (; t < 60; t++) {
            int temp = (regA << 5 | regA >>> 27) + (regB & regC | regB & regD | regC & regD) + regE + w[t] - 1894007588;
            regE = regD;
            regD = regC;
            regC = regB << 30 | regB >>> 2;
            regB = regA;
            regA = temp;
        }
        for (; t < 80; t++) {
            int temp = (regA << 5 | regA >>> 27) + (regB ^ regC ^ regD) + regE + w[t] - 899497514;
            regE = regD;
            regD = regC;
            regC = regB << 30 | regB >>> 2;
            regB = regA;
            regA = temp;
        }

        shaH0 += regA;
        shaH1 += regB;
        shaH2 += regC;
        shaH3 += regD;
        shaH4 += regE;
        shaLength += 512L;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit length (using a second block when fewer than 8
     * bytes remain) and writes the 20-byte digest. The buffer is freed, so later calls only write
     * the digest again.
     */
    private final void finishSha(byte[] out, int off) {
        byte[] buf = shaBuffer;
        if (buf != null) {
            int pos = shaBufferPos;
            long bits = shaLength + (pos << 3);
            buf[pos++] = -128;
            if (pos > 56) {
                while (pos < 64) {
                    buf[pos++] = 0;
                }
                processShaBlock(buf, 0);
                pos = 0;
            }
            while (pos < 56) {
                buf[pos++] = 0;
            }
            writeIntBE(buf, 56, (int) (bits >> 32));
            writeIntBE(buf, 60, (int) bits);
            processShaBlock(buf, 0);
            shaBuffer = null;
            shaWords = null;
        }
        writeIntBE(out, off, shaH0);
        writeIntBE(out, off + 4, shaH1);
        writeIntBE(out, off + 8, shaH2);
        writeIntBE(out, off + 12, shaH3);
        writeIntBE(out, off + 16, shaH4);
    }

    private final byte[] getShaDigest() {
        byte[] digest = new byte[20];
        finishSha(digest, 0);
        return digest;
    }

    /**
     * Fills a partial block first, then processes whole 64-byte blocks straight from the input,
     * and keeps the rest in the buffer.
     */
    private final void updateSha(byte[] in, int off, int len) {
        if (shaBufferPos > 0) {
            int fill = 64 - shaBufferPos;
            if (len >= fill) {
                System.arraycopy(in, off, shaBuffer, shaBufferPos, fill);
                processShaBlock(shaBuffer, 0);
                shaBufferPos = 0;
                off += fill;
                len -= fill;
            }
        }
        while (len >= 64) {
            processShaBlock(in, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(in, off, shaBuffer, shaBufferPos, len);
        shaBufferPos += len;
    }

    /**
     * Returns null during the splash or when nothing is shown.
     */
    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null
                ? null
                : (hideNotifyCount < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void markStarted() {
        hideNotifyCount++;
    }

    private static int readIntBE(byte[] in, int off) {
        return (in[off] & 255) << 24
                | (in[off + 1] & 255) << 16
                | (in[off + 2] & 255) << 8
                | (in[off + 3] & 255);
    }

    // Decrypts a versioned RC4 blob keyed by SHA-1 and checks its trailing SHA-1 digest.
    private byte[] decryptPayload(byte[] key, byte[] input) {
        int length = input.length;
        if (length >= 36 && input[0] == cleanup) {
            resetSha();
            updateSha(input, 1, 7);
            updateSha(key, 0, key.length);
            initRc4(getShaDigest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            resetSha();
            updateSha(input, 0, 8);
            updateSha(plain, 0, length - 28);
            byte[] digest = getShaDigest();
            for (int k = 0; k < 20; k++) {
                if (digest[k] != plain[length - 28 + k]) {
                    throw new IllegalArgumentException();
                }
            }
            int expectedLen = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            byte[] result = new byte[expectedLen];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * The 16-byte key joins two decoded 8-byte halves; any failure gives null.
     */
    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("3dd4h>?5").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("e13bfe5@").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception ignored) {
            return null;
        }
    }

    // The first 80 bytes hold integer values, the rest is the logo image.
    private void loadResources() {
        try {
            data = loadPayload();
            int offset = 0;
            // The twenty ints become decimal strings that paint decodes later.
            for (int i = 0; i < encodedStrings.length; i++) {
                encodedStrings[i] = "" + ((data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | (data[offset + 3] & 255));
                offset += 4;
            }
            logoImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            // Without a logo the app closes, as it does on any failure.
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ignored) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text with a one pixel black outline on four sides.
     */
    private static final void DrawEffect(Graphics graphics, String text, int textX, int textY) {
        graphics.setColor(0);
        graphics.drawString(text, textX, textY - 1, 20);
        graphics.drawString(text, textX - 1, textY, 20);
        graphics.drawString(text, textX + 1, textY, 20);
        graphics.drawString(text, textX, textY + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, textX, textY, 20);
    }

    public void initApp() throws Exception {
        ((GameMidlet) midlet).restartGame();
        ((GameMidlet) midlet).resume();
    }

    private void onStart() {
    }

    /**
     * Splash instance: 64 ms frames until clock reaches 2048, with the logo loaded and shown at
     * once.
     */
    public GameScreen(MIDlet launcher, int mode) {
        super(false);
        this.bufferSize = 64;
        this.endTime = 2048L;
        clock = 0L;
        midlet = launcher;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new java.lang.Thread(this).start();
    }

    /**
     * Throws any Throwable as if unchecked, the cast being erased at run time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;

    }

    public static boolean isKey4Invalid() {
        // Each check hashes a decoded string and subtracts clock, which the splash leaves at 2048,
        // before comparing with its reference.
        return expectedHash4 != hashString(encodedStrings[4]) - clock;
    }

    public static boolean isKey11Invalid() {
        return expectedHash11 != hashString(encodedStrings[11]) - clock;
    }

    public static boolean isKey2Invalid() {
        return expectedHash2 != hashString(encodedStrings[2]) - clock;
    }

    // Statics that keys, timers and the splash use before the game is set up
    static
    {
        lock = new Object();
        keyQueue = new int[19];
        keyQueuePressed = new boolean[19];
        keyStates = new boolean[175];
        timeSamples = new int[4];
        encodedStrings = new String[20];
    }

    // One-time set-up after resource "i" is read: strings, fonts, shots, text layout, screen stack,
    // the sprite frame table (resource "s") and image group 0
    private static void initGameData()
    {
        // The string array is sized by shortData[1361], the end index of string block 3.
        strings = new String[shortData[1361]];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        projectiles = new Projectile[10];
        for (int n = 0; n < 10; n++)
        {
            projectiles[n] = new Projectile();
        }
        projectileCount = 0;
        lineRuns = new short[4096];
        pageBreaks = new short[512];
        wordRuns = new short[256];
        screenStack = new int[8];
        selectionStack = new int[8];
        images = new Image[4];
        try
        {
            openStream("s", 0L);
            // The "s" table begins with a frame count; each frame is a group byte, a source x and
            // y packed as two shorts, and a width and height packed the same way.
            imageOffsets = new int[inputStream.readShort() * 3];
            for (int n = 0; n < imageOffsets.length; n += 3)
            {
                imageOffsets[n] = inputStream.readByte();
                imageOffsets[n + 1] = inputStream.readShort() << 16 | inputStream.readShort();
                imageOffsets[n + 2] = inputStream.readShort() << 16 | inputStream.readShort();
            }
            closeStream();
        }
        catch (Exception ex) { }
        loadImageGroup(0);
        loadPlayerName();
    }

    // Draws frame id with its anchor point at x, y; flags 4 mirrors it horizontally
    private static void drawSprite(int id, int x, int y, int anchor, int flags)
    {
        // Frames whose sheet is not loaded are skipped, so a screen drawn before its group loads
        // shows no sprite at all.
        if (id < 0 || id * 3 >= imageOffsets.length || imageOffsets[id * 3] < 0 || images[imageOffsets[id * 3]] == null)
        {
            return;
        }
        int width = frameWidth(id);
        int height = frameHeight(id);
        graphics.drawRegion(images[imageOffsets[id * 3]], imageOffsets[id * 3 + 1] >> 16, imageOffsets[id * 3 + 1] & 0xffff,
                width, height, flags == 4 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x - alignX(anchor, width), y - alignY(anchor, height), 20);
    }

    private static int frameWidth(int id)
    {
        // Frame width and height are the high and low halves of the packed size.
        return imageOffsets[id * 3 + 2] >> 16;
    }

    private static int frameHeight(int id)
    {
        return imageOffsets[id * 3 + 2] & 0xffff;
    }

    // Image group "g<group>": 0 = menus and glyphs, 1 = title, 3 = level
    private static void loadImageGroup(int group)
    {
        if (images[group] != null)
        {
            return;
        }
        try
        {
            openStream("g" + group, 0L);
            images[group] = Image.createImage(inputStream);
            closeStream();
        }
        catch (Exception ex) { }
    }

    private static void releaseImageGroup(int group)
    {
        images[group] = null;
    }

    // Sounds of channel 0: sound n of the list is chunk (file, offset, length) at stringOffsets[4 + 3n]
    private static void initSounds()
    {
        // 23 sound slots on a single channel; currentSound starts at its "none" value.
        soundObjects = new Object[23];
        channelStates = new byte[1];
        currentSound = -2147483647;
        musicPlayer = null;
        soundOn = true;
    }

    private static void loadSounds()
    {
        // Loads each listed sound's bytes from its chunk triple and wraps them in a prefetched
        // Player, MIDI for kind 1 and WAV otherwise. When that fails, the raw bytes stay for
        // playSound to use.
        short first = shortData[2415];
        short count = shortData[2414];
        for (int n = first; n < first + count; n++)
        {
            byte[] data = readBytes(stringOffsets[4 + n * 3], stringOffsets[5 + n * 3], stringOffsets[6 + n * 3], null);
            soundObjects[shortData[n + 2416]] = data;
            try
            {
                Player player = Manager.createPlayer(new ByteArrayInputStream(data), byteData[n + 3875] == 1 ? "audio/midi" : "audio/x-wav");
                player.realize();
                player.prefetch();
                soundObjects[shortData[n + 2416]] = player;
            }
            catch (Exception ex) { }
        }
        channelStates[0] = 2;
    }

    /**
     * Plays only with sound on, enabled in the options and loaded. A prepared player restarts from
     * 0, while raw bytes get a new shared musicPlayer. volume 128 is full scale; for example,
     * option 64 × 128 >> 7 = 64.
     */
    private static void playSound(int sound, int volume, int loops)
    {
        if (!soundOn || optionsData[0] == 0 || channelStates[0] != 2)
        {
            return;
        }
        try
        {
            Player player;
            if (soundObjects[sound] instanceof Player)
            {
                player = (Player) soundObjects[sound];
                player.stop();
                player.setMediaTime(0L);
            }
            else
            {
                if (musicPlayer != null)
                {
                    musicPlayer.close();
                }
                player = musicPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundObjects[sound]), "audio/x-wav");
            }
            player.setLoopCount(loops);
            setVolume(player, optionsData[1] * volume >> 7);
            player.start();
        }
        catch (Exception ex) { }
    }

    // Volume 0..64 as the options store it
    private static void setVolume(Player player, int volume)
    {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null)
        {
            // Maps 0..64 to 0..100; for example, 40 becomes 62.
            control.setLevel(volume * 100 >> 6);
        }
    }

    private static void applyVolume(byte volume)
    {
        for (int n = 0; soundObjects != null && n < soundObjects.length; n++)
        {
            if (soundObjects[n] instanceof Player)
            {
                setVolume((Player) soundObjects[n], volume);
            }
        }
    }

    // Sound was switched on while a level is loaded: prepare its sounds
    private static void loadSoundsIfPending()
    {
        if (soundOn && channelStates[0] == 1)
        {
            loadSounds();
        }
    }

    private static void stopSoundsIfOff(int channel)
    {
        // Stops the channel only when the sound option is off.
        if (soundOn && optionsData[0] == 0)
        {
            stopSounds(channel);
        }
    }

    private static void resetSaveData()
    {
        // Default options turn sound on; the score tables are rewritten empty and the user id
        // forgotten.
        optionsData = new byte[] {1, 0, 0, 0, 0};
        saveOptions();
        initScoreStores();
        playerName = "";
        userId = null;
    }

    private static void loadUserId()
    {
        byte[] data = readRecord("user");
        if (data != null)
        {
            try
            {
                userId = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            }
            catch (Exception ex) { }
        }
    }

    private static void saveUserId()
    {
        try
        {
            byteOut = new ByteArrayOutputStream();
            new DataOutputStream(byteOut).writeUTF(userId);
            writeRecord("user", byteOut.toByteArray());
            byteOut = null;
        }
        catch (Exception ex) { }
    }

    /**
     * Runs on the UI thread and wakes promptText, which waits on okCommand.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            synchronized (okCommand)
            {
                okCommand.notify();
            }
        }
    }

    // Screen table: shortData[2502 + screen] is the screen's entry e; shortData[2439 + e] its type
    // (0 item menu, 1/4 text, 2 built by setupScreen), [e + 1] its title string, [e + 2] its child
    // count and [e + 3 ...] its child item ids
    private static int screenType(int screen)
    {
        return shortData[2439 + shortData[2502 + screen]];
    }

    private static int childCount(int screen)
    {
        return shortData[2439 + (shortData[2502 + screen] + 2)];
    }

    private static int childAt(int screen, int index)
    {
        return shortData[2439 + (shortData[2502 + screen] + 3 + index)];
    }

    private static boolean isNone(int screen)
    {
        // Screens outside 0..11 count as no screen.
        return screen < 0 || screen > 11;
    }

    // Start-up: the screen stack holds the main menu; the sound question and the title come first
    private static void beginScreen(int screen)
    {
        screenDepth = 0;
        screenStack[0] = screen;
        selectionStack[0] = -1;
        menuActive = true;
        loadImageGroup(1);
        loadStrings(1);
        dialogOpen = true;
        dialogClosable = true;
        soundQuestionOpen = true;
        // The start-up question uses strings[3], with buttons labelled strings[1] and strings[2].
        infoText = strings[3];
        addButtonPair(0x10000000, 0x10000001, 1, 2);
    }

    /**
     * Rebuilds a screen from scratch with paging off and asks for a repaint.
     */
    private static void showScreen(int screen)
    {
        setNavigationMode(0, true);
        reset();
        setupScreen(screen);
        repaintAll = true;
    }

    private static void pushScreen(int screen)
    {
        // The current focus is remembered at this depth so goBack can restore it.
        selectionStack[screenDepth] = getSelectedId();
        screenDepth++;
        screenStack[screenDepth] = screen;
        selectionStack[screenDepth] = -1;
        showScreen(screen);
    }

    private static void goBack()
    {
        if (screenDepth > 0)
        {
            // Leaving the options screen saves the options.
            if (screenStack[screenDepth] == 1)
            {
                saveOptions();
            }
            screenDepth--;
            showScreen(screenStack[screenDepth]);
        }
        else if (gameLoaded)
        {
            leaveMenu = true;
        }
        else
        {
            quitGame();
        }
    }

    private static void setHistoryArg(int id)
    {
        selectionStack[screenDepth] = id;
    }

    private static void restoreScreen()
    {
        showScreen(screenStack[screenDepth]);
    }

    private static void setMenuActive(boolean active)
    {
        screenMode = active ? 1 : 0;
        menuActive = active;
    }

    // Enters menu mode: at start-up (the intro builds its own items), after a pause (screen 2)
    // or when a round has ended (nextState, else the main menu)
    private static void startSession()
    {
        leaveMenu = false;
        repaintAll = true;
        if (dialogOpen)
        {
            return;
        }
        if (!gameLoaded)
        {
            sessionResumed = false;
        }
        screenDepth = 0;
        screenStack[0] = gameLoaded ? 2 : nextState;
        selectionStack[0] = -1;
        nextState = 0;
        showScreen(screenStack[0]);
    }

    // One menu frame; false leaves the menu for the game (a new round or the paused one)
    private static boolean updateMenu()
    {
        repaintAll = true;
        if (leaveMenu)
        {
            leaveMenu = false;
            // A saved pass-and-play session resumes straight into its stored result.
            resumePending = sessionResumed && passAndPlay;
            reset();
            return false;
        }
        return true;
    }

    private static void startGame(boolean newGame)
    {
        // Starting a new game while a level is still loaded resets the level first.
        if (newGame && gameLoaded)
        {
            restartGame();
        }
        leaveMenu = true;
    }

    // A disabled item takes no key
    private static boolean isKeyBlocked(int key, int screen)
    {
        return isSelectedDisabled() && (key == 44 || isActionKey(key, 393224));
    }

    private static boolean isSelectedDisabled()
    {
        int id = getSelectedId();
        // Items 0..21 count as disabled when their table entry + 2 is 2.
        return id >= 0 && id < 22 && shortData[2514 + ((id << 2) + 2)] == 2;
    }

    private static boolean hasPendingAction()
    {
        return pressedItem != -1;
    }

    private static void performAction()
    {
        handleItemKey(focusedControl, 0, 1);
    }

    // Table items: type 0 acts by id, 1 opens screen k1, 2 runs command k1, 4 toggles option k1, 5 is a slider
    private static void runItemAction(int id, int arg)
    {
        int type = shortData[2514 + (id << 2)];
        int value = shortData[2514 + ((id << 2) + 1)];
        if (type == 1)
        {
            pushScreen(value);
        }
        else if (type == 2)
        {
            handleCommand(value);
        }
        else if (type == 4)
        {
            // Option items flip their byte between 0 and 1 and save it at once.
            optionsData[value] = (byte) (1 - optionsData[value]);
            saveOptions();
            repaintAll = true;
        }
        else if (type == 0)
        {
            switch (id)
            {
                case 0:
                    startGame(true);
                    break;
                case 1:
                    handleCommand(1008);
                    break;
                case 14:
                    leaveMenu = true;
                    break;
                default:
                    // the answers to the start-up sound question
                    if (id == 12)
                    {
                        // Only answer 12 turns sound on, with the remembered volume or 64; every
                        // answer closes the question and starts the intro timer.
                        optionsData[0] = 1;
                        optionsData[1] = savedVolume != 0 ? savedVolume : 64;
                    }
                    soundQuestionOpen = false;
                    introStartTime = gameTime;
                    repaintAll = true;
                    break;
            }
        }
    }

    private static void showOptions()
    {
        pushScreen(1);
    }

    private static void showHelp()
    {
        loadStrings(1);
        helpText = strings[61];
        pushScreen(5);
    }

    private static void showAbout()
    {
        loadStrings(1);
        helpText = strings[62];
        pushScreen(6);
    }

    private static void closeSettings()
    {
        goBack();
    }

    // Leaves a session's results for the main menu; from the main menu, leaves the program
    private static void quitGame()
    {
        // Returns to the main menu from any other screen; only from the main menu does it stop the
        // game and exit.
        if (screenStack[screenDepth] != 0)
        {
            returnToMenu();
            return;
        }
        stopGame();
        exitApp();
    }

    private static void returnToMenu()
    {
        // During a loaded game the round ends, and the run loop returns to the menu itself.
        if (gameLoaded)
        {
            endRound();
        }
        else
        {
            screenDepth = 0;
            screenStack[0] = 0;
            showScreen(0);
        }
    }

    // Title art of the main menu: the doodler on his platform and a monster
    private static void drawTitleDecor()
    {
        drawSprite(717, 40, 190, 33, 0);
    }

    private static void drawTitleOverlay()
    {
        drawSprite(22, 20, 190, 20, 0);
        drawSprite(24, 40, 190, 20, 0);
    }

    private static void drawTitleExtras()
    {
        drawSprite(716, 285, 120, 3, 0);
    }

    // Menu items: phase 0 = key press, 1 = key release. Action 0 activates the item on the press
    // (a bound key's release never arrives: handleKeyInput clears the keys); 3/4 move a slider
    private static void handleItemKey(int index, int action, int phase)
    {
        if (index == -1 || !controls[index].active)
        {
            return;
        }
        keyHandled = true;
        if (action == 0 && phase == 0)
        {
            applyItemState(index, 1, true);
        }
        else if ((action == 3 || action == 4) && controls[index].type == 2)
        {
            setSliderValue(index, controls[index].sliderData[3] + (action == 3 ? 1 : -1));
        }
    }

    /**
     * sliderData holds min, max, vertical, value, value << 10 and the creation time.
     */
    private static void addSlider(int id, int min, int max, int value, boolean vertical, int flags, int anchor, int x, int y, int width, int height)
    {
        Control slider = new Control();
        slider.type = 2;
        slider.id = id;
        slider.x = x;
        slider.y = y;
        slider.width = width;
        slider.height = height;
        slider.state = 1;
        slider.flags = flags;
        slider.sliderData = new int[] {min, max, vertical ? 1 : 0, value, value << 10, gameTime};
        addControl(slider, anchor, false);
    }

    /**
     * Clamps to min..max and reports state 12 only when the value really changed.
     */
    private static void setSliderValue(int index, int value)
    {
        int[] slider = controls[index].sliderData;
        if (value < slider[0])
        {
            value = slider[0];
        }
        if (value > slider[1])
        {
            value = slider[1];
        }
        if (value != slider[3])
        {
            slider[3] = value;
            applyItemState(index, 12, false);
        }
    }

    private static int getSliderValueOf(int id)
    {
        int index = indexOfId(id);
        return index == -1 ? 0 : controls[index].sliderData[3];
    }

    // Knob position (value - min) << 10
    private static int computeSliderPos(int index)
    {
        return controls[index].sliderData[3] - controls[index].sliderData[0] << 10;
    }

    // Focuses the first item from index on that can take the focus
    private static void focusFirstFrom(int index)
    {
        for (int n = index; n < controlCount; n++)
        {
            if (controls[n].active && controls[n].visible && controls[n].navigable)
            {
                setActiveItem(n);
                return;
            }
        }
    }

    // Binds the left soft key to a left-placed item, the right one otherwise
    private static void setSoftKey(int id, boolean on)
    {
        int index = indexOfId(id);
        if (on && index != -1)
        {
            KeyBinding binding = new KeyBinding();
            binding.keys = (controls[index].flags & 4) != 0 ? 44 : 43;
            binding.controlId = id;
            binding.action = 0;
            keyBindings[keyBindingCount++] = binding;
        }
    }

    // Round end: the fall, being swallowed or eaten, or a resumed pass-and-play result
    private static void saveRecord()
    {
        enterFinalScore();
        savePlayerName();
    }

    private static void finishGame()
    {
        stopAllSounds();
        setMenuActive(true);
        // Finishing all tutorial texts turns the tutorial option off for later games.
        if (tutorialStep >= 4)
        {
            optionsData[4] = 0;
        }
    }

    // Drops what fell off, counts the shooting pose down and pulls a caught player to the monster
    private static void updateLimit()
    {
        removeOffscreen();
        if (shootPoseTime > 0)
        {
            shootPoseTime -= delta;
        }
        if ((playerState & 0x4100) != 0 && playerStateTime < 2048)
        {
            // x moves linearly from the player's start to the target over 2048 units of state
            // time, because anchorX × t / 2048 grows from 0 to anchorX.
            shooterX = targets[targetIndex].x - anchorX + fixedMultiply(anchorX, playerStateTime);
        }
    }

    private static void resetCounters()
    {
        clearEvents();
        clearSpawnQueue();
    }

    private static void resetState()
    {
        resetPlayer();
    }

    // The tutorial per its option; in pass-and-play each round starts with the ready notice
    private static void resetStats()
    {
        readTutorialOption();
        tutorialStep = 0;
        // A resumed session skips the ready notice.
        sessionResumed = resumePending;
        if (passAndPlay && !sessionResumed)
        {
            loadGameStrings();
            showHelpMessage(strings[69], 70, (short) 2);
        }
    }

    private static void loadGameStrings()
    {
        loadStrings(3);
    }

    private static void resetRound()
    {
        hideHelp();
    }

    private static void startRound()
    {
        clearKeys();
    }

    private static void resetCamera()
    {
        scrollY = 0;
        fallScroll = 0;
        floorShown = false;
    }

    private static void clearLevelObjects()
    {
        resetCounters();
        projectileCount = 0;
    }

    private static void clearMessage()
    {
        // Forgets the help text so resuming doesn't lay it out again, and turns paging off.
        currentText = null;
        viewText = null;
        layoutValid = false;
        setNavigationMode(0, true);
    }
}
