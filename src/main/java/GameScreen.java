import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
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
    private static byte[] channelStates;
    private static Player musicPlayer;
    private static int soundChannel;
    private static Object[] soundObjects;
    private static boolean soundOn;
    private static Font font;
    private static Font largeFont;
    private static Font mediumFont;
    private static Font smallFont;
    private static int currentFontId;
    private static int fontSetFrame;
    private static Graphics fontGraphics;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int gameTime;
    private static int playTime;
    private static int delta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean frameSkipped;
    private static int rawTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageInterval;
    private static int startTime;
    private static int[] timeSamples;
    private static byte[] optionsData;
    private static byte[] byteData;
    private static short[] shortData;
    private static int[] stringOffsets;
    private static boolean physicsActive;
    private static boolean started;
    private static DataInputStream inputStream;
    private static String[] strings;
    private static int[] keyQueue;
    private static boolean[] keyStates;
    private static boolean[] keyQueuePressed;
    private static int keyQueueLength;
    private static boolean hasInput;
    private static Graphics graphics;
    private static boolean drawPending;
    private static boolean gameLoaded;
    private static boolean playing;
    public static boolean hidden;
    private static boolean repaintAll;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object lock;
    private static boolean backPressed;
    private static boolean dialogOpen;
    private static boolean dialogBusy;
    private static boolean dialogClosable;
    private static boolean menuActive;
    private static int[] menuItemTypes;
    private static int menuSelection;
    private static int menuScroll;
    private static int screenMode;
    private static boolean focusEnabled;
    private static KeyBinding[] keyBindings;
    private static int keyBindingCount;
    private static int repeatKey;
    private static int repeatCount;
    private static int repeatStartTime;
    private static boolean keyHandled;
    private static boolean keyConsumed;
    private static int controlScroll;
    private static int controlCount;
    private static Control[] controls;
    private static int focusedControl;
    private static boolean controlsLocked;
    private static boolean inputLocked;
    private static int pendingState;
    private static int navigationMode;
    private static String errorText;
    private static String currentText;
    private static int gravity;
    private static int minVelocity;
    private static int bounceVelocity;
    private static int fieldBottom;
    private static boolean showingResult;
    private static short resultType;
    private static Target[] targets;
    private static int targetHead;
    private static int targetTail;
    private static int shooterX;
    private static int shooterY;
    private static int muzzleOffset;
    private static int playerState;
    private static int projectileCount;
    private static Projectile[] projectiles;
    private static boolean levelCleared;
    private static int currentLevel;
    private static int lastLevel;
    private static int elapsedTime;
    private static int lastTickTime;
    private static int height;
    private static int verticalSpeed;
    private static int scrollY;
    private static boolean gameOver;
    private int lastWidth;
    private int lastHeight;
    private static int hideNotifyCount;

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
                    if (kind != 3)
                    {
                        currentSound = -2147483647;
                    }
                    try
                    {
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

    private static void drawText(int fontIndex, String text, int x, int y, int anchor)
    {
        if (text == null)
        {
            text = "";
        }
        if ((fontIndex & 0x7f) >= 3)
        {
            x -= alignX(anchor, textWidth(fontIndex, text));
            y -= alignY(anchor, fontHeight(fontIndex));
        }
        int fontId = fontIndex & 0x7f;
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
                int glyph = glyphIndex(fontId, text.charAt(n));
                short sprite = shortData[2608 + (shortData[2602 + (fontId - 3)] + glyph)];
                if (sprite > 0)
                {
                    drawSprite(sprite - 1, x + byteData[1290 + (shortData[49 + (fontId - 3)] + glyph)],
                            y + byteData[2580 + (shortData[55 + (fontId - 3)] + glyph)], 20, 0);
                }
                x += byteData[shortData[43 + (fontId - 3)] + glyph];
            }
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int fontIndex, String text)
    {
        if ((fontIndex & 0x7f) >= 3)
        {
            int fontId = fontIndex & 0x7f;
            int width = 0;
            for (int n = 0; n < text.length(); n++)
            {
                int glyph = glyphIndex(fontId, text.charAt(n));
                width += byteData[shortData[43 + (fontId - 3)] + glyph];
            }
            return width;
        }
        return getFont(fontIndex).stringWidth(text);
    }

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
                return null;
        }
    }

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

    private static void resetTimer()
    {
        frameCount = 0;
        sampleCount = 0;
        delta = 0;
        playTime = 0;
        frameSkipped = false;
        gameTime = (int) currentTime() - startTime;
        for (int n = 0; n < 4; n++)
        {
            timeSamples[n] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer()
    {
        frameCount++;
        previousTime = gameTime;
        rawTime = (int) currentTime() - startTime;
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

    private static void updatePhysics(int phase, int amount)
    {
        if (!physicsActive)
        {
            return;
        }
        updateTimer();
        int step = (delta << 11) / 1000;
        verticalSpeed += fixedMul(-gravity, step);
        if (verticalSpeed < minVelocity)
        {
            verticalSpeed = minVelocity;
        }
        height += fixedMul(verticalSpeed, step);
        if (height < 0)
        {
            verticalSpeed = bounceVelocity;
            height = 0;
        }
        if (lastTickTime > gameTime)
        {
            lastTickTime = gameTime - 1000;
        }
        if (gameTime - lastTickTime > 100)
        {
            onTimerTick();
            lastTickTime = gameTime;
            elapsedTime += 100;
        }
    }

    public final void hideNotify()
    {
        if (hideNotifyCount == 1)
        {
            hideNotifyCount++;
            return;
        }
        if (dialogOpen && !dialogBusy)
        {
            instance.keyPressed(shortData[21] - 50);
        }
        stopAllSounds();
        hidden = true;
    }

    public final void showNotify()
    {
        if (started && gameLoaded && (playing || !gameLoaded) && !gameOver && !showingResult)
        {
            clearKeys();
            repaintAll = true;
            stopAllSounds();
            pauseGame();
        }
        clearKeys();
        repaintAll = true;
        if (dialogOpen && !dialogBusy)
        {
            instance.keyPressed(shortData[21] - 50);
        }
        hidden = false;
    }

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

    private static void openStream(String name, long offset)
    {
        try
        {
            updatePhysics(4, (int) offset);
            closeStream();
            DataInputStream stream = new DataInputStream(openResource(instance.getClass(), "/" + name));
            for (; offset > 0L; offset -= stream.skip(offset)) { }
            inputStream = stream;
        }
        catch (Exception ex) { }
    }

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
            throw rethrow$(thrown);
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

    private static void clearStrings(int block)
    {
        for (int n = shortData[block + 1357]; n < shortData[1357 + (block + 1)]; n++)
        {
            strings[n] = null;
        }
    }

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

    private static void clearKeys()
    {
        keyQueueLength = 0;
        for (int n = 0; n < 175; n++)
        {
            keyStates[n] = false;
        }
    }

    public final void keyPressed(int keyCode)
    {
        lastKeyTime = (int) currentTime();
        synchronized (lock)
        {
            lock.notifyAll();
        }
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
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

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

    private static void processKeys()
    {
        for (int n = 0; n < keyQueueLength; n++)
        {
            int key = keyQueue[n];
            if (keyQueuePressed[n])
            {
                keyStates[key] = true;
                if (navigationMode != 0 && (navigationMode & 1) == 1)
                {
                    if (isKey(key, 131089))
                    {
                        moveCursor(4);
                        continue;
                    }
                    else if (isKey(key, 131091))
                    {
                        moveCursor(2);
                        continue;
                    }
                }
                keyHandled = false;
                keyConsumed = false;
                if (!inputLocked)
                {
                    repeatKey = key;
                    repeatCount = 0;
                    repeatStartTime = gameTime;
                    onKeyDown(key);
                }
                if (!keyHandled || focusedControl == -1 && !keyConsumed)
                {
                    if (!playing)
                    {
                        if (!backPressed)
                        {
                            int itemType = 0;
                            if (menuActive && menuSelection >= 0)
                            {
                                itemType = menuItemTypes[menuSelection];
                            }
                            if (itemType == 11)
                            {
                                if (isKey(key, 393224))
                                {
                                    setState(1004);
                                }
                                else if (isKey(key, 43))
                                {
                                    setState(1008);
                                }
                            }
                            if (isKey(key, 43) && !dialogOpen)
                            {
                                if (itemType != 2 && itemType != 11)
                                {
                                    goBack();
                                }
                                else if (!playing && gameLoaded)
                                {
                                    backPressed = true;
                                }
                            }
                            if (!dialogBusy)
                            {
                                if (dialogOpen)
                                {
                                    if (dialogClosable && isKey(key, 458781))
                                    {
                                        dialogOpen = false;
                                        unloadGroup(1);
                                        clearStrings(1);
                                        restoreScreen();
                                        clearKeys();
                                    }
                                }
                                else if (screenMode == 1)
                                {
                                    int selectedType = 0;
                                    if (menuActive && menuSelection >= 0)
                                    {
                                        selectedType = menuItemTypes[menuSelection];
                                    }
                                    handleMenuKey(key, selectedType);
                                }
                            }
                        }
                    }
                    else if (!gameOver && !levelCleared && !showingResult)
                    {
                        if (isKey(key, 43) && !gameOver)
                        {
                            pauseGame();
                        }
                        if (isKey(key, 196622) && !gameOver && (playerState & 0x14d77) == 0)
                        {
                            // Aim at the first suitable target in the ring buffer, else fire at a random slope
                            int speedX = 0;
                            if (targetHead != targetTail)
                            {
                                int targetX = 0;
                                int targetY = 0;
                                boolean found = false;
                                int index;
                                for (int slot = targetHead; slot < targetTail + 10
                                        && (index = targetHead < targetTail ? slot : slot < 10 ? slot : slot - 10) != targetTail; slot++)
                                {
                                    if (targets[index].type != 4 && targets[index].type != 20
                                            && targets[index].y - scrollY > shooterY
                                            && targets[index].y - scrollY < fieldBottom)
                                    {
                                        targetX = targets[index].x;
                                        targetY = targets[index].y - scrollY;
                                        found = true;
                                        break;
                                    }
                                }
                                if (found)
                                {
                                    speedX = (targetX - shooterX) * (2457600 / (targetY - shooterY - muzzleOffset));
                                }
                            }
                            if (speedX == 0)
                            {
                                int slope;
                                while ((slope = nextRandom() % 20 - 10) == 0) { }
                                speedX = 2457600 / slope;
                            }
                            if (projectileCount < 10)
                            {
                                projectiles[projectileCount].x = shooterX;
                                projectiles[projectileCount].y = shooterY + muzzleOffset;
                                projectiles[projectileCount].speedX = speedX;
                                projectiles[projectileCount].speedY = 2457600;
                                projectileCount++;
                            }
                            nextRandom();
                        }
                    }
                }
            }
            else if (keyStates[key])
            {
                keyStates[key] = false;
                keyHandled = false;
                if (!inputLocked && !controlsLocked && controlCount > 0)
                {
                    boolean bound = false;
                    for (int b = 0; b < keyBindingCount; b++)
                    {
                        if (isKey(key, keyBindings[b].keys))
                        {
                            activateControl(controlIndex(keyBindings[b].controlId), keyBindings[b].action, 1);
                            bound = true;
                        }
                    }
                    if (bound)
                    {
                        keyHandled = true;
                    }
                    else if (focusEnabled && focusedControl != -1)
                    {
                        if (isKey(key, 393224))
                        {
                            activateControl(focusedControl, 0, 1);
                        }
                        else if (focusedControl != -1 && controls[focusedControl].type == 1)
                        {
                            if (isKey(key, 131076))
                            {
                                activateControl(focusedControl, 1, 1);
                            }
                            else if (isKey(key, 131078))
                            {
                                activateControl(focusedControl, 2, 1);
                            }
                        }
                    }
                }
                if (!keyHandled || focusedControl == -1)
                {
                    if (!playing)
                    {
                        int itemType = 0;
                        if (menuActive && menuSelection >= 0)
                        {
                            itemType = menuItemTypes[menuSelection];
                        }
                        if (isKey(key, 393224))
                        {
                            if (itemType == 8)
                            {
                                applySettings();
                            }
                            if (itemType == 9)
                            {
                                applyOption();
                            }
                        }
                    }
                    else if (!gameOver && !levelCleared)
                    {
                        if (showingResult)
                        {
                            switch (resultType)
                            {
                                case 1:
                                    if (isKey(key, 393224))
                                    {
                                        closeResult();
                                    }
                                    break;
                                case 2:
                                    if (isKey(key, 393224) || isKey(key, 196622))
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
                    else if (isKey(key, 393224))
                    {
                        if (currentLevel == lastLevel)
                        {
                            setState(21);
                        }
                        else
                        {
                            setState(1006);
                        }
                    }
                    else if (isKey(key, 43))
                    {
                        setState(1004);
                    }
                }
            }
        }
        keyQueueLength = 0;
    }

    // Values from 65536 up pack a key count (high 16 bits) and a table offset (low 16 bits)
    private static boolean isActionDown(int action)
    {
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
}
