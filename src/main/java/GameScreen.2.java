import java.io.DataInputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Game canvas. This part holds the paint pass, run() with the startup setup and the frame loop,
// and the small helpers for opening a URL, requesting a repaint, pausing rendering, stopping
// the game and exiting.
public final class GameScreen
    extends GameCanvas
    implements Runnable, CommandListener
{
    private static short[][] levelData;
    private static boolean running;
    private static byte[] byteBuf;
    private static int[] colorTable;
    private static int counter;
    private static Player musicPlayer;
    private static int currentScreen;
    private static Object[] objects;
    private static Font smallFont;
    private static Font font;
    private static int clipOffsetX;
    private static int focusY;
    private static Graphics bufferGraphics;
    private static int clipX;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount4;
    private static int deathY;
    private static int accumulator;
    private static int delta;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int level;
    private static int averageSpeed;
    private static int startOffset;
    private static byte[] flags2;
    private static byte[] byteBuffer;
    private static short[] actionTable;
    private static int[] dataLengths;
    private static boolean inMenu;
    private static boolean canvasReady;
    private static byte alphaLevel;
    private static boolean busy3;
    private static int animFrame;
    private static DataInputStream dataStream;
    private static String[] strings;
    private static int[] keyQueue;
    private static int cursorIndex;
    private static boolean inputPending;
    private static Graphics graphics;
    private static boolean hasInput;
    private static boolean frameDone;
    private static boolean gameOver2;
    private static boolean inGame;
    private static boolean exitRequested;
    public static boolean hidden;
    private static boolean frameReady;
    private static GameMidlet host;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int cameraX2;
    private static Object lock;
    private static boolean idleFlag;
    private static boolean canExitOnKey;
    private static boolean soundOn;
    private static boolean allowCancel;
    private static boolean hasSelection2;
    private static int cameraY3;
    private static int[] history;
    private static int[] fallbackOrder;
    private static int selectedIndex;
    private static int levelA;
    private static int bulletCount;
    private static int anchorX;
    private static int levelD;
    private static int anchorY;
    private static int lastFocus;
    private static int itemHeight;
    private static String sessionKey;
    private static boolean autoFire;
    private static Bonus[] bonusList;
    private static int bonusCount;
    private static int bonusTimer;
    private static int bonusSpeed;
    private static int anchorKey;
    private static int anchorIndex;
    private static int anchorTime;
    private static int itemY;
    private static int rowStep;
    private static int activeSprite;
    private static Enemy2[] enemyList;
    private static int[] drawOrder;
    private static int activeItem;
    private static boolean blocked;
    private static boolean enemyLocked;
    private static boolean dragging;
    private static int colW;
    private static boolean repainting;
    private static int cameraX;
    private static int cameraY;
    private static int dialogId;
    private static int maxY2;
    private static int comboCount;
    private static int boundLeft;
    private static int boundTop;
    private static int boundWidth;
    private static int boundHeight;
    private static boolean followEnemy;
    private static int margin;
    private static int maxTicks;
    private static int hitCount;
    private static int lastTick;
    private static int scrollLimit;
    private static int lastScroll;
    private static int inputFlags;
    private static int pendingPos;
    private static String errorText;
    private static int pageCount2;
    private static int baseColor;
    private static int lineWidth;
    private static int lineSpacing;
    private static int maxLineWidth;
    private static String currentText;
    private static boolean menuWrap;
    private static int savedX;
    private static int savedY;
    private static int savedW;
    private static int savedH;
    private static int savedContentX;
    private static int savedContentY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorW;
    private static int cursorH;
    private static int contentX;
    private static int contentY;
    private static int alignment;
    private static int currentPage;
    private static short[] rankSpeeds;
    private static int mapWidth;
    private static int mapHeight;
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static int dragSpeed;
    private static int maxVelocity;
    private static int minVelocity;
    private static int angleMax;
    private static int angleStep;
    private static int threshold1;
    private static int threshold2;
    private static int threshold3;
    private static int bottomLimit;
    private static int fieldX;
    private static int fieldY;
    private static int cameraLimitX;
    private static int cameraLimitY;
    private static int rangeA;
    private static int launchSpeed;
    private static boolean inMessage;
    private static short helpState;
    private static int helpIndex;
    private static Enemy[] events;
    private static int fontSize;
    private static byte[] fontData;
    private static int playerWidth;
    private static int playerHeight;
    private static int cameraY2;
    private static int centerY;
    private static int itemOffset;
    private static int spanY;
    private static short[] curveA;
    private static short[] blockHeights;
    private static short[] curveC;
    private static Message[] messages;
    private static String playerName;
    private static boolean firstRun;
    private static boolean confirmed;
    private static int entryIndex;
    private static int lives;
    private static String nameA;
    private static String nameB;
    private static String nameC;
    private static String nameD;
    private static String nameE;
    private static String nameF;
    private static String nameG;
    private static String nameH;
    private static boolean busy;
    private static int nextState;
    private static int camX;
    private static int camY;
    private static int camZ;
    private static int camLimit;
    private static int frameCount3;
    private static boolean hasPowerup;
    private static short combo;
    private static boolean backRequested;
    private static int coinCount;
    private static boolean goalReached;
    private static boolean gameOver;
    private static String[] encodedStrings;
    private int paintCount = 0;
    private int bufferSize;
    private long endTime;
    private static long clock;
    private Image logoImage;
    private byte cleanup = (byte) 2;
    private int frameTime;
    private int frameIndex;
    private long timeStamp;
    private static int exitStage;

    // Codes below 65536 match a single value; otherwise the high half is a count and the
    // low half an offset into actionTable.
    private static boolean isInRange(int value, int code) {
        if (code < 65536) {
            return value == code;
        }
        for (int i = 0; i < code >> 16; i++) {
            if (actionTable[(code & (char) -1) + i] == value) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        frameDone = false;
        hasInput = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(final Graphics g) {
        if (exitStage < 1) {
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
        clipOffsetX = -1;
        if (!hasInput) {
            return;
        }
        hasInput = false;
        graphics = g;
        repainting = false;
        if (exitRequested) {
            if (busy3) {
                String text = strings[18];
                for (int dot = 0; dot < 1 + (animFrame % 3); dot++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                animFrame++;
                int textW = measureText(0, new StringBuffer().append(strings[18]).append("...").toString());
                int boxW = textW + (textW >> 2);
                int height = smallFont.getHeight();
                int boxY = (120 - (height >> 1)) - height;
                graphics.setColor(0);
                graphics.fillRect((160 - (boxW >> 1)) - 1, boxY + 2, boxW, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(160 - (boxW >> 1), boxY, boxW, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(160 - (boxW >> 1), boxY, boxW, height << 1);
                drawText(0, text, 160 - (measureText(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 120, 36);
                busy3 = false;
            } else {
                repainting = true;
                if (!canvasReady) {
                    graphics.setColor(16052202);
                    graphics.fillRect(0, 0, 320, 240);
                    final int barY = screenY(camZ) - 120;
                    graphics.setColor(0);
                    graphics.fillRect(149, barY - 1, 22, 22);
                    graphics.setColor(13289493);
                    graphics.fillRect(150, barY, 20, 20);
                } else {
                    drawBorders();
                    graphics.setColor(0);
                    drawText(3, strings[24], 160, 180, 17);
                    if (camX > 2000) {
                    	int y18 = screenY(camZ);
                        drawSprite(27, 153, y18 - 120, 33, 0);
                    }
                    int j18 = 120;
                    drawSprite(22, 140, j18, 20, 0);
                    drawSprite(24, 160, j18, 20, 0);
                }
            }
        } else if (!inGame) {
            setClip(0, 0, 320, 240);
            if (soundOn) {
                int pick = 0;
                if (hasSelection2) {
                    if (selectedIndex >= 0) {
                        pick = history[selectedIndex];
                    }
                }
                drawBackground(pick);
            } else if (canExitOnKey) {
                int phase = deathY - frameCount3;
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
                    instance.keyPressed(actionTable[21] - 50);
                }
            } else {
                idleFlag = true;
                int pick = 0;
                if (hasSelection2) {
                    if (selectedIndex >= 0) {
                        pick = history[selectedIndex];
                    }
                }
                drawBackground(pick);
            }
        } else if (canvasReady) {
            drawBorders();
            if (!gameOver) {
                if (firstRun) {
                    drawRankings(1, 822);
                } else {
                    drawRankings(0, 822);
                }
                drawHudTop();
                drawPlatforms();
                drawHudBottom();
                drawHudInfo();
                drawPickups();
                fillTiled(1, 0, 0, 320, 38);
                final String coinText = insertSeparators(new StringBuffer().append(coinCount).toString(), strings[30]);
                graphics.setColor(0);
                drawText(4, coinText, 20, 22, 36);
                drawSideLabels(-1, 16);
                if (firstRun) {
                    final String entryText = replacePlaceholder(strings[40], new StringBuffer().append(entryIndex + 1).toString(), 1);
                    graphics.setColor(0);
                    drawText(3, entryText, 264, 0, 24);
                }
                if (inMessage) {

                    final int cursX = cursorX;
                    final int cursY = cursorY;
                    final int cursH = cursorH;
                    final int cursW = cursorW;
                    final int n = cursW;
                    final int i = 6;
                    final int n2 = 736;
                    final int n3 = 728;
                    final int n4 = i - (n - 32) % i;
                    drawCursor(cursX, cursY, cursW + n4, cursH + (i - (cursH - 30) % i), n3, n2);
                    paintText(alignment, contentX, contentY, lastTick >> 10);
                    drawScrollArrows();
                    final int helpLine = helpIndex;
                    int none = -1;
                    int helpPick = helpLine;
                    if (!busy3) {
                        graphics.setColor(11184810);
                        if (helpPick != -1) {
                            drawText(3, strings[helpPick], 5, 239 - getFontHeight(3), 20);
                        }
                    }
                }
            } else if (firstRun) {
                final int n6 = getHeightById(1004);
                final int rowY = getRowById(1004) + n6 + 6;
                if (coinCount >= 0) {
                    drawLabeledValue(strings[52], coinCount, rowY);
                }
                paintText(alignment, contentX, contentY, lastTick >> 10);
                drawScrollArrows();
            } else {
                int pick = 0;
                if (hasSelection2) {
                    if (selectedIndex >= 0) {
                        pick = history[selectedIndex];
                    }
                }
                if (pick != 8) {
                    int pick2 = 0;
                    if (hasSelection2) {
                        if (selectedIndex >= 0) {
                            pick2 = history[selectedIndex];
                        }
                    }
                    if (pick2 != 9) {
                        drawMenuScreen();
                    }
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        }
        if (!repainting) {
            paintItems();
        }
        frameDone = true;
    }

    private static void pauseRendering() {
        if (!frameDone) {
            return;
        }
        frameReady = false;
        exitRequested = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameDone);
        exitRequested = false;
    }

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
        if (GameScreen.exitStage < 1) {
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
            markStarted();

            try {
                this.initApp();
            } catch (Exception ex) {
            }
            return;
        }
        inMenu = false;
        hitCount = -1;
        frameDone = true;
        inputFlags = 0;
        startTimer(0, 0);
        lastTick = 0;
        lastScroll = 0;
        scrollLimit = 0;
        errorText = null;
        try {
            openDataStream("i", 0L);
            byteBuffer = new byte[3898];
            readFully(0, 3898, byteBuffer);
            actionTable = new short[3898];
            for (int i = 0; i < 3898; i++) {
                actionTable[i] = dataStream.readShort();
            }
            dataLengths = new int[163];
            for (int i = 0; i < 163; i++) {
                dataLengths[i] = dataStream.readInt();
            }
            closeDataStream();
        } catch (Exception ex) {
        }
        if (!inMenu) {
            startOffset = (int) System.currentTimeMillis();
            deathY = 0;
            boundsTop = 0;
            boundsRight = 0;
            resetTimer();
            if ((flags2 = readRecord("ropt")) == null || flags2.length != 5) {
                flags2 = new byte[5];
                for (int i = 0; i < 5; i++) {
                    flags2[i] = 0;
                }
                flags2[0] = 1;
                flags2[1] = 0;
            }
            flags2[0] = 0;
            alphaLevel = flags2[1];
            flags2[1] = 0;
            enemyList = new Enemy2[10];
            drawOrder = new int[10];
            activeSprite = 0;
            activeItem = -1;
            colW = -1;
            enemyLocked = false;
            blocked = false;
            autoFire = false;
            bonusList = new Bonus[10];
            bonusCount = 0;
            flushPending(true);
            reset();
            canExitOnKey = true;
            anchorY = -1;
            allowCancel = false;
            hasSelection2 = false;
            lastFocus = -1;
            soundOn = false;
            backRequested = false;
            goalReached = false;
            gameOver = false;
            busy = true;
            centerY = 116736;
            itemOffset = 30720;
            spanY = 30720 + (itemOffset >> 1) >> 11;
            moveSpeedX = 798720;
            moveSpeedY = 1024000;
            dragSpeed = 1769472;
            maxVelocity = 884736;
            minVelocity = -1105920;
            angleMax = 1105920;
            angleStep = 983040;
            bottomLimit = 471040;
            rangeA = 614400;
            launchSpeed = 1843200;
            threshold1 = 2730;
            threshold2 = 3072;
            threshold3 = 1024;
            fieldX = 655360;
            fieldY = 983040;
            camX = 0;
            camY = 0;
            camZ = 0;
            camLimit = angleMax;
            mapWidth = 655360;
            mapHeight = 491520;
            cameraLimitX = fixedDivide(mapWidth, fieldX);
            cameraLimitY = fixedDivide(mapHeight, fieldY);
            cameraY2 = fixedMultiply(cameraLimitX, centerY);
            playerWidth = fixedDivide(40960, cameraLimitX);
            playerHeight = fixedDivide(67584, cameraLimitY);
            if (gameOver2 && (inGame || !gameOver2 || gameOver)) {
                if (!gameOver && !inMessage) {
                    leaveGame();
                }
                if (gameOver) {
                    reset();
                    resumeGame();
                }
            } else if (canvasReady && !soundOn) {
                int pick = 0;
                if (hasSelection2 && selectedIndex >= 0) {
                    pick = history[selectedIndex];
                }
                final int saved = pick;
                setHistoryArg(getSelectedId());
                reset();
                layoutScreen(saved);
            }
            if (inMessage) {
                switch (helpState) {
                    case 1:
                        if (combo < 4 && hasPowerup) {
                            combo--;
                            showLoadingMessage();
                        }
                        break;
                    case 2:
                        showNotice();
                        postMessage(strings[69], 70, (short) 2);
                        break;
                    default:
                        break;
                }
            }
            firstRun = false;
            confirmed = false;
            lives = 1;
            entryIndex = -1;
            nameA = "";
            nameB = "";
            nameC = "";
            nameD = "";
            nameE = "";
            nameF = "";
            nameG = "";
            nameH = "";
            nextState = 0;
            inMessage = false;
            helpState = 0;
            helpIndex = -1;
            messages = new Message[100];
            for (int count = 0; count < 100; count++) {
                messages[count] = new Message();
            }
            initHelp();
            curveC = null;
            blockHeights = null;
            curveA = null;
            events = new Enemy[10];
            for (int count = 0; count < 10; count++) {
                events[count] = new Enemy();
            }
            initEntities();
            fontSize = 88;
            fontData = null;
            if (rankSpeeds == null) {
                // Cosine table in 16.16 fixed point built by recurrence, stored shifted as a sine table.
                final int[] table = new int[360];
                long prev = 1073741824L;
                long cur = 1073578287L;
                table[0] = (int) (prev >> 14);
                table[1] = (int) (cur >> 14);
                for (int index = 2; index < 90; index++) {
                    long next = (cur * 2147156574L >> 30) - prev;
                    table[index] = (int) (next >> 14);
                    prev = cur;
                    cur = next;
                }
                table[90] = 0;
                for (int index = 89; index > 0; index--) {
                    table[index + 90] = -table[90 - index];
                }
                table[180] = -65536;
                for (int index = 179; index > 0; index--) {
                    table[index + 180] = table[180 - index];
                }
                rankSpeeds = new short[360];
                for (int index = 0; index < 360; index++) {
                    rankSpeeds[index] = (short) (table[(index + 270) % 360] >> 2);
                }
            }
            initLevel();
            loadStrings(0);
            inMenu = true;
            beginScreen(0);
            canvasReady = true;
        }
        gameOver2 = false;
        inGame = false;
        exitRequested = false;
        frameReady = false;
        busy3 = false;
        hidden = false;
        startSession();
        clearKeys();
        frameLoop:
        while (true) {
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
                    if (inputFlags != 0 && (inputFlags & 1) != 0) {
                        if (isKeyHeld(131089) && !isTimedOut() && (currentPage > 0 || lastTick > 0)) {
                            advanceTimer(-delta * 48);
                        }
                        if (isKeyHeld(131091) && !isTimedOut() && currentPage < pageCount2 - 1) {
                            advanceTimer(delta * 48);
                        }
                    }
                    if (dragging) {
                        selectItem(-1);
                    }
                    // Scroll the view so the followed enemy stays inside the bounds with a margin.
                    if (followEnemy && activeItem != -1 && !enemyList[activeItem].hidden) {
                        final int key = activeItem;
                        int x = computeX(key) + cameraX;
                        int y = computeY(key) + cameraY;
                        final int w = enemyList[key].width;
                        final int h = enemyList[key].height;
                        int shiftX = 0;
                        int shiftY = 0;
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
                        if (newX != cameraX || newY != cameraY) {
                            maxTicks = 400;
                            dialogId = animateLeftEdge();
                            maxY2 = animateRightEdge();
                            cameraX = newX;
                            cameraY = newY;
                            comboCount = deathY;
                        }
                    }
                    if (!isKeyHeld(anchorKey)) {
                        anchorKey = 0;
                    } else {
                        for (int held = deathY - anchorTime; held > 400 && anchorIndex < 1 || held > 100 && anchorIndex >= 1; held = deathY - anchorTime) {
                            handleKeyInput(anchorKey);
                            if (anchorIndex < 1) {
                                anchorTime += 400;
                            } else {
                                anchorTime += 100;
                            }
                            anchorIndex++;
                        }
                    }
                    if (inGame) {
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            unloadLevel();
                            resetTimer();
                            gameOver2 = false;
                            inGame = false;
                            frameReady = false;
                            startSession();
                            clearKeys();
                        }
                    } else if (!stepFling()) {
                        if (gameThread == null) {
                            return;
                        }
                        frameReady = false;
                        inGame = true;
                        if (!gameOver2) {
                            clearMessage();
                            resetTimer();
                            gameOver2 = true;
                            loadLevel();
                        } else if (currentText != null) {
                            layoutText(baseColor, lineWidth, currentText, lineSpacing, maxLineWidth, false, menuWrap);
                            cursorX = savedX;
                            cursorY = savedY;
                            cursorW = savedW;
                            cursorH = savedH;
                            contentX = savedContentX;
                            contentY = savedContentY;
                            inputFlags = pendingPos;
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    tickEffects();
                    if (frameReady) {
                        instance.requestRepaint();
                        do {
                            inputPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!frameDone || inputPending);
                        frameReady = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }
                    final boolean idle = !inGame & idleFlag;
                    boolean stale = false;
                    if (cameraX2 + 10000 < (int) System.currentTimeMillis()) {
                        stale = true;
                    }
                    if (idle & stale) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                cameraX2 = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue frameLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);
            return;
        }
    }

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

    private static void leaveGame() {
        int step = 1;

        stopAllSounds();
        inGame = false;
        startSession();
    }
}
