import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static GameMidlet host;
    private static GameScreen instance;
    private static MIDlet midlet;
    public static java.lang.Thread gameThread;

    private static short[][] levelData;
    private static boolean moving;
    private static Player musicPlayer;
    private static int altitude;
    private static int randomSeed;
    private static int delta;
    private static long clock;
    private static boolean frameReady;

    private static int cannonX;
    private static int tick;
    private static int[] fallbackOrder;
    private static boolean inMenu2;
    private static int gapLeft;
    private static int gapRight;
    private static int activeSprite;
    private static int dialogId;
    private static int boundHeight;
    private static int margin;
    private static String errorText;
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static int maxVelocity;
    private static int fieldX;
    private static int fieldY;
    private static int cameraLimitX;
    private static int cameraLimitY;
    private static int rangeA;
    private static boolean helpVisible;
    private static int enemyHead;
    private static int enemyTail;
    private static int shakeX;
    private static int offsetX;
    private static int baseAngle;
    private static int inputFlags2;
    private static int distance;
    private static int specialTime;
    private static int activeIdx;
    private static int cursorEnd;
    private static int centerY;
    private static short[] blockHeights;
    private static Message[] messages;
    private static boolean confirmed;
    private static boolean hasPowerup;
    private static short combo;
    private static boolean gameEnded;
    private static boolean backRequested;
    private static int checkpoint;
    private static int cameraBase;
    private static int screenOffsetY;
    private static boolean goalReached;
    private static boolean gameOver;
    private static boolean isFlashing;
    private static boolean isBlinking;
    private static String[] encodedStrings;
    private static byte[] data;
    private int bufferSize;
    private long endTime;
    private Image logoImage;
    private byte cleanup = 2;
    private final byte[] rc4State = new byte[256];
    private int frameTime;
    private int frameIndex;
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int pointerX;
    private int frameTimer;
    private long shaLength;
    private int shaBufferPos;
    private byte[] shaBuffer;
    private int[] shaWords;
    private static int exitStage;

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

        if (!gameOver && !confirmed) {
            updateGap();
            int step = (delta << 11) / 1000;
            if (hasPowerup && combo == 0) {
                showLoadingMessage();
            }
            if (helpVisible) {
                frameReady = true;
                return true;
            }
            if (step > 204) {
                step = 204;
            }
            if ((checkpoint += step) < 34) {
                return true;
            }

            int chBefore = checkpoint;
            if (!gameOver) {
                boolean haltAtBoundary = false;
                if ((inputFlags2 & 18688) == 0) {
                    if (isKeyHeld(131076)) {
                        if (shakeX > 0) {
                            offsetX = -moveSpeedY;
                        } else {
                            offsetX = -moveSpeedX;
                        }
                    } else if (isKeyHeld(131078)) {
                        if (shakeX < 0) {
                            offsetX = moveSpeedY;
                        } else {
                            offsetX = moveSpeedX;
                        }
                    } else {
                        if (shakeX > 0) {
                            offsetX = -moveSpeedY;
                        } else if (shakeX < 0) {
                            offsetX = moveSpeedY;
                        } else {
                            offsetX = 0;
                        }
                        haltAtBoundary = true;
                    }
                }
                if ((inputFlags2 & 68608) != 0) {
                    if (shakeX > 0) {
                        offsetX = -moveSpeedY;
                    } else if (shakeX < 0) {
                        offsetX = moveSpeedY;
                    } else {
                        offsetX = 0;
                    }
                    haltAtBoundary = true;
                }
                int prevDir = shakeX;
                shakeX += fixedMultiply(offsetX, chBefore);
                // Braking never reverses the direction of travel.
                if (haltAtBoundary && ((prevDir > 0 && shakeX < 0) || (prevDir < 0 && shakeX > 0))) {
                    shakeX = 0;
                }
                if (shakeX > maxVelocity) {
                    shakeX = maxVelocity;
                } else if (shakeX < -maxVelocity) {
                    shakeX = -maxVelocity;
                }
                // The horizontal position wraps around the field.
                if ((baseAngle += fixedMultiply(shakeX, chBefore)) < 0) {
                    baseAngle = fieldX;
                }
                if (baseAngle > fieldX) {
                    baseAngle = 0;
                }
            }
            boolean collided = false;
            int chCopy = checkpoint;
            // Walk the ring buffer of 100 entries from activeIdx up to cursorEnd.
            for (int n = activeIdx, i; n < cursorEnd + 100; n++) {
                i = activeIdx < cursorEnd ? n : (n < 100 ? n : n - 100);
                if (i == cursorEnd) {
                    break;
                }
                if (messages[i].state >= 4194304 && messages[i].state < 16777216 && randomSeed - messages[i].stateTime > 30) {
                    while (randomSeed - messages[i].stateTime > 30 && messages[i].state < 16777216) {
                        int flag = messages[i].state & 4;
                        messages[i].state = flag | (messages[i].state & ~flag) << 1;
                        messages[i].stateTime += 30;
                    }
                } else if ((messages[i].state & 16777216) == 16777216) {
                    messages[i].y -= fixedMultiply(rangeA, chCopy);
                }
                if ((messages[i].state & 4) == 4) {
                    messages[i].x += fixedMultiply(messages[i].speedX, chCopy);
                    if (messages[i].x - (centerY >> 1) < 0) {
                        messages[i].speedX = -messages[i].speedX > messages[i].speedX ? -messages[i].speedX : messages[i].speedX;
                    } else if (messages[i].x + (centerY >> 1) > fieldX) {
                        messages[i].speedX = -messages[i].speedX < messages[i].speedX ? -messages[i].speedX : messages[i].speedX;
                    }
                }
                if ((messages[i].state & 256) == 256) {
                    if (messages[i].delay == 0 && messages[i].y < cameraBase + 307200) {
                        messages[i].state = 512;
                        messages[i].stateTime = randomSeed;
                    } else if (messages[i].stateTime == 0 && messages[i].delay > 0 && messages[i].y - cameraBase < fieldY) {
                        messages[i].stateTime = randomSeed;
                    } else if (messages[i].stateTime > 0 && messages[i].delay > 0 && randomSeed - messages[i].stateTime > messages[i].delay) {
                        messages[i].state = 512;
                        messages[i].stateTime = randomSeed;
                    }
                } else if ((messages[i].state & 512) == 512) {
                    if (randomSeed - messages[i].stateTime > 150) {
                        messages[i].state = 1024;
                        messages[i].stateTime = randomSeed;
                    }
                } else if ((messages[i].state & 1024) == 1024) {
                    if (randomSeed - messages[i].stateTime > 150) {
                        messages[i].state = 2048;
                        messages[i].stateTime = randomSeed;
                    }
                } else if ((messages[i].state & 2048) == 2048) {
                    if (randomSeed - messages[i].stateTime > 150) {
                        messages[i].state = 4096;
                        messages[i].stateTime = randomSeed;
                    }
                } else if ((messages[i].state & 4096) == 4096) {
                    if (randomSeed - messages[i].stateTime > 450) {
                        messages[i].state = 8192;
                        messages[i].stateTime = randomSeed;
                        nextRandomInt();
                    }
                } else if ((messages[i].state & 8192) == 8192) {
                    if (randomSeed - messages[i].stateTime > 100) {
                        messages[i].state = 16384;
                        messages[i].stateTime = randomSeed;
                    }
                } else if ((messages[i].state & 16384) == 16384) {
                    if (randomSeed - messages[i].stateTime > 100) {
                        messages[i].state = 32768;
                        messages[i].stateTime = randomSeed;
                    }
                } else if ((messages[i].state & 32768) == 32768) {
                    if (randomSeed - messages[i].stateTime > 100) {
                        messages[i].state = 1073741824;
                    }
                }
            }

            // Advance the simulation in fixed steps of 34 units.
            while (checkpoint > 34 && !collided) {
                int consumed = 34;
                updatePhysics(34);
                if ((inputFlags2 & 85248) == 0) {
                    collided = checkCollisions();
                }
                distance += consumed;
                if ((inputFlags2 & 12288) != 0) {
                    specialTime += consumed;
                }
                checkpoint -= consumed;
                if (enemyHead == enemyTail) {
                    resetFlags();
                }
            }
            updateGap();
            updateLimit();
            frameReady = true;
            return true;
        }

        frameReady = true;
        return true;
    }

    private static void drawBorders() {
        int top = 0 - screenOffsetY;
        fillTiled(2, 0, top, 19, 309);
        fillTiled(0, 19, top, 320, 309);
        if (gameOver || goalReached) {
            int tile = 18;
            for (int col = 0; col < 320; col += 38) {
                drawTile(tile, col, 240 + screenOffsetY, 36, 0);
                if (++tile > 20) {
                    tile = 18;
                }
            }
            return;
        }
    }

    private static int screenX(int x) {
        return fixedMultiply(x, cameraLimitX) >> 11;
    }

    private static int screenY(int y) {
        return 240 + -(fixedMultiply(y, cameraLimitY) >> 11);
    }

    private static void resetFlags() {
        if (isBlinking) {
            isBlinking = false;
        }
        if (isFlashing) {
            isFlashing = false;
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet midletHost) {
        super(false);
        host = midletHost;
        instance = this;
        setFullScreenMode(true);
        gameThread = new java.lang.Thread(this);
    }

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
        frameTime = 0;
        frameIndex = 0;
    }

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

    public static long getTimeMillis() {
        return exitStage >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(Class cls, String name) {
        if (exitStage >= 1) {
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

    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int mask = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ mask++);
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int pos = frameTime;
        int sum = frameIndex;
        for (int k = 0; k < len; k++) {
            pos = pos + 1 & 255;
            sum = sum + rc4State[pos] & 255;
            byte tmp = rc4State[pos];
            rc4State[pos] = rc4State[sum];
            rc4State[sum] = tmp;
            dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4State[rc4State[pos] + rc4State[sum] & 255]);
        }
        frameTime = pos;
        frameIndex = sum;
    }

    private final void resetSha() {
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        pointerX = 271733878;
        frameTimer = 0;
        shaLength = 0L;
        shaBufferPos = 0;
        frameTimer = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    private static void writeIntBE(byte[] out, int off, int value) {
        out[off] = (byte) (value >>> 24);
        out[off + 1] = (byte) (value >>> 16);
        out[off + 2] = (byte) (value >>> 8);
        out[off + 3] = (byte) value;
    }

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
        int regD = pointerX;
        int regE = frameTimer;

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
        pointerX += regD;
        frameTimer += regE;
        shaLength += 512L;
    }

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
        writeIntBE(out, off + 12, pointerX);
        writeIntBE(out, off + 16, frameTimer);
    }

    private final byte[] getShaDigest() {
        byte[] digest = new byte[20];
        finishSha(digest, 0);
        return digest;
    }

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

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null
                ? null
                : (exitStage < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void markStarted() {
        exitStage++;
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
            for (int i = 0; i < encodedStrings.length; i++) {
                encodedStrings[i] = "" + ((data[offset] & 255) << 24
                        | (data[offset + 1] & 255) << 16
                        | (data[offset + 2] & 255) << 8
                        | (data[offset + 3] & 255));
                offset += 4;
            }
            logoImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (logoImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ignored) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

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

    private static int expectedHash2 = -1541457122;
    private static int expectedHash4 = 466737048;


    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;

    }

    private static long expectedHash11 = -724947732;

    public static boolean isKey4Invalid() {
        return expectedHash4 != hashString(encodedStrings[4]) - clock;
    }



    public static boolean isKey11Invalid() {
        return expectedHash11 != hashString(encodedStrings[11]) - clock;
    }

    public static boolean isKey2Invalid() {
        return expectedHash2 != hashString(encodedStrings[2]) - clock;
    }

}
