import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int targetY;

    private static boolean soundMuted;

    private static int distance;

    private static int fillH;

    private static int itemWidth;

    private static int fillV;

    private static short[] rankSpeeds;

    private static short[] curveB;

    private static int dragSpeed;

    private static int cameraX2;

    private static int bulletCount;

    private static int lastFocus;

    private static String errorText;

    private static int anchorX;

    private static int angleMax;

    private static int rideTime;

    private static int field;

    private static Message[] messages;

    private static int nextBonusDist;

    private static int offsetX;

    private static int inputFlags2;

    private static boolean helpVisible;

    private static int mapScrollY;

    private static int mapLimitHigh;

    private static boolean facingRight;

    private static int targetX;

    private static boolean idleFlag;

    private static int fontSize;

    private static boolean inDialog;

    private static int mapLimitLow;

    private static int baseAngle;

    private static int cursorEnd;

    private static byte[] fontData;

    private static int levelD;

    private static int enemyHead;

    private static short[] curveC;

    private static int gapRight;

    private static int cameraLimitX;

    private static int altitude;

    private static int angleStep;

    private static int kills;

    private static int cameraBase;

    private static short helpState;

    private static int itemHeight;

    private static int fieldX;

    private static int cameraY3;

    private static int shakeX;

    private static int spanY;

    private static int anchorY;

    private static int enemyTail;

    private static int flingVel;

    private static int targetIndex;

    private static boolean lastFacing;

    private static int fieldY;

    private static int bottomLimit;

    private static int nextSpecialDist;

    private static int[] colorTable;

    private static int cameraLimitY;

    private static int clipWidth;

    private static int shakeY;

    private static int activeIdx;

    private static int helpIndex;

    private static short[] curveA;

    private static int clipHeight;

    private static Enemy[] events;

    private static int gapLeft;

    private static int margin;

    private static int clipX;

    private static short[][] shapeTable;

    private static int clipY;

    private static int cameraY;

    private static int counter;

    private static int gravity;

    private static boolean canExitOnKey;

    private static boolean running;

    private static int mapScrollX;

    /**
     * Draws a rectangular frame using four corner sprites and repeating edge
     * tiles along each side. Sets clip regions for edges to avoid overdraw.
     */
    private static void drawFrame(int x, int y, int width, int height, int colorA, int colorB) {
        int oldX = clipX, oldY = clipY, oldW = clipWidth, oldH = clipHeight;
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
    private static void showHelpMessage(String text, int showStillTime, short state) {
        helpVisible = true;
        helpState = state;
        helpIndex = showStillTime;
        drawMessageBox(7, text, 4, 4, 312, 232, 16, 15, 15, true);
        setPosition(-1, true);
    }

    /** Hides the currently displayed help message overlay and resets state. */
    private static void hideHelp() {
        setPosition(0, true);
        helpVisible = false;
        helpIndex = -1;
        helpState = 0;
        helpVisible = false;
        reset();
    }

    /** Empties the circular event buffer. */
    private static void clearEvents() {
        enemyHead = 0;
        enemyTail = enemyHead;
        targetIndex = 0;
    }

    /**
     * Adds a new enemy event at the given coordinates with the specified type.
     * The event is placed in the circular buffer and all related fields are
     * initialized.
     */
    private static void addEvent(int x, int y, int kind) {
        events[enemyTail].x = x;
        events[enemyTail].y = y;
        events[enemyTail].kind = kind;
        events[enemyTail].speed = 0;
        events[enemyTail].angleX = 0;
        events[enemyTail].angleY = 0;
        events[enemyTail].prevX = 0;
        events[enemyTail].prevY = 0;
        events[enemyTail].age = 0;
        ++enemyTail;
        while (enemyTail >= 10) {
            enemyTail -= 10;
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
        int k = fixedDivide(fontSize << 11, cameraLimitY) >> 1;
        for (i = enemyHead; i < enemyTail + 10; i++) {
            if (enemyHead < enemyTail) {
                index = i;
            } else if (i < 10) {
                index = i;
            } else {
                index = i - 10;
            }
            if (index == enemyTail) {
                break;
            }
            if (events[index].y - cameraBase < (-k)) {
                if (events[index].kind == 20) {
                    continue;
                }
                events[index].kind = 20;
                resetFlags();
                continue;
            }
            switch (events[index].kind) {
                case 20:
                    break;
                default:
                    if (events[index].speed == 0) {
                        switch (events[index].kind) {
                            case 10:
                            case 11:
                            case 22:
                            case 21:
                            case 8:
                            case 7:
                                int deltaX = rankSpeeds[events[index].angleX >> 11] * 10 >> 3;
                                events[index].x += deltaX - events[index].prevX;
                                events[index].prevX = deltaX;
                                events[index].angleX += 28672;
                                while (events[index].angleX >= 737280) {
                                    events[index].angleX -= 737280;
                                }
                                deltaX = rankSpeeds[events[index].angleY >> 11] * 5 >> 3;
                                events[index].y += deltaX - events[index].prevY;
                                events[index].prevY = deltaX;
                                events[index].angleY += 5734;
                                while (events[index].angleY >= 737280) {
                                    events[index].angleY -= 737280;
                                }
                                if (events[index].kind == 22) {
                                    events[index].age += deltaTime;
                                    if (events[index].age > 192) {
                                        events[index].kind = 21;
                                    }
                                }
                                break;
                            case 9:
                                if (events[index].angleX == 0) {
                                    events[index].angleX = 245760;
                                }
                                deltaX = fixedMultiply(deltaTime, events[index].angleX);
                                events[index].x += deltaX;
                                int halfWidth = fixedMultiply(55296, cameraLimitX) >> 1;
                                if (events[index].x + halfWidth > fieldX) {
                                    events[index].x = fieldX - halfWidth;
                                    events[index].angleX = -245760;
                                } else if (events[index].x - halfWidth < 0) {
                                    events[index].x = halfWidth;
                                    events[index].angleX = 245760;
                                }
                                deltaX = rankSpeeds[events[index].angleY >> 11] * 10 >> 3;
                                events[index].y += deltaX - events[index].prevY;
                                events[index].prevY = deltaX;
                                events[index].angleY += 17408;
                                while (events[index].angleY >= 737280) {
                                    events[index].angleY -= 737280;
                                }
                                break;
                            case 6:
                                deltaX = fixedMultiply(events[index].angleX, 40);
                                int sin = fixedDivide(deltaX, 12868) * 360;
                                deltaX = rankSpeeds[sin >> 11] >> 3;
                                deltaX *= 20;
                                events[index].x += deltaX - events[index].prevX;
                                events[index].prevX = deltaX;
                                events[index].angleX += 1 << 11;
                                if (events[index].angleX >= 645120) {
                                    events[index].angleX = 0;
                                }
                                deltaX = fixedMultiply(events[index].angleY, 81);
                                sin = fixedDivide(deltaX, 12868) * 360;
                                deltaX = rankSpeeds[sin >> 11] >> 3;
                                deltaX *= 10;
                                events[index].y += deltaX - events[index].prevY;
                                events[index].prevY = deltaX;
                                events[index].angleY += 1 << 11;
                                if (events[index].angleY >= 323584) {
                                    events[index].angleY = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        events[index].y += fixedMultiply(events[index].speed, deltaTime);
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
        for (i = enemyHead; i < enemyTail + 10; i++) {
            if (enemyHead < enemyTail) {
                index = i;
            } else if (i < 10) {
                index = i;
            } else {
                index = i - 10;
            }
            if (index == enemyTail) {
                break;
            }
            switch (events[index].kind) {
                case 4:
                    drawSprite(25,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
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
        int i, index, a;
        for (i = enemyHead; i < enemyTail + 10; i++) {
            if (enemyHead < enemyTail) {
                index = i;
            } else if (i < 10) {
                index = i;
            } else {
                index = i - 10;
            }
            if (index == enemyTail) {
                break;
            }
            switch (events[index].kind) {
                case 6:
                    if (nextRandomInt() % 3 == 1) {
                        drawSprite(32,
                                screenX(events[index].x), screenY(events[index].y - cameraBase) - 32,
                                Graphics.HCENTER | Graphics.VCENTER, 0);
                        break;
                    }
                    drawSprite(31,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 7:
                    drawSprite(820,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 8:
                    drawSprite(819,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 9:
                    if (events[index].angleX > 0) {
                        drawSprite(26,
                                screenX(events[index].x), screenY(events[index].y - cameraBase),
                                Graphics.HCENTER | Graphics.VCENTER, 0);
                    } else {
                        drawSprite(26,
                                screenX(events[index].x), screenY(events[index].y - cameraBase),
                                Graphics.HCENTER | Graphics.VCENTER, 4);
                    }
                    break;
                case 10:
                    a = (counter >> 5) % fontData.length;
                    a = fontData[a]
                            + 804;
                    drawSprite(a,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 11:
                    drawSprite(809,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 21:
                    a = (counter >> 6) % 6;
                    a += 812;
                    drawSprite(a,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                    break;
                case 22:
                    a = (events[index].age >> 6) % 2;
                    a += 809;
                    drawSprite(a,
                            screenX(events[index].x), screenY(events[index].y - cameraBase),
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
        shakeX = 0;
        shakeY = angleMax;
        offsetX = 0;
        flingVel = -dragSpeed;
        baseAngle = fieldX >> 1;
        gravity = 0;
        facingRight = true;
        inputFlags2 = 0;
        distance = 0;
        nextSpecialDist = nextRandomInt() % 9000 + 1000;
        nextBonusDist = nextRandomInt() % 9500 + 2500;
        kills = 0;
    }

    /**
     * Sets one or more input flags on the player and restarts the flag timer.
     * Setting 0x1000 or 0x2000 also resets the altitude.
     */
    private static void setFlags(int flag) {
        inputFlags2 |= flag;
        distance = 0;
        if ((flag & 0x3000) != 0) {
            altitude = 0;
        }
    }

    /**
     * Clears one or more input flags on the player.
     *
     * @param flag the flag(s) to clear
     */
    private static void clearFlags(int flag) {
        inputFlags2 &= ~flag;
    }

    /**
     * Draws the player character sprite, handling direction flipping and the
     * animation and overlay sprites selected by the current input flags.
     */
    private static void drawPlayer() {
        if (shakeX < 0) {
            facingRight = true;
        } else if (shakeX > 0) {
            facingRight = false;
        }
        int y = screenY(gravity);
        if (gravity < 0) {
            if ((inputFlags2 & 0x400) != 0) {
                if (-gravity > bottomLimit) {
                    y = screenY(bottomLimit);
                } else {
                    y = screenY(-gravity);
                }
            }
        }
        int playerSprite = 27;
        if ((inputFlags2 & 0x4000) != 0) {
            playerSprite = distance / 1024;
            playerSprite += 27;
            y -= (33 - frameHeight(playerSprite)) >> 1;
        }
        if ((inputFlags2 & 0x100) != 0) {
            playerSprite = distance / 614;
            playerSprite += 27;
            y -= (33 - frameHeight(playerSprite)) >> 1;
        }
        int headY = y;
        if ((inputFlags2 & 0x1000) != 0) {
            int a = nextRandomInt() % 2;
            a += 801;
            drawSprite(a,
                    screenX(baseAngle), y - 16,
                    Graphics.HCENTER | Graphics.VCENTER, 0);
        } else if ((inputFlags2 & 0x2000) != 0) {
            int a = nextRandomInt() % 4;
            a += 801;
            if (a <= 803) {
                drawSprite(a,
                        screenX(baseAngle), y - 16,
                        Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }
        boolean isJumping = false;
        if (rideTime > 0) {
            isJumping = true;
        }
        int x, flip;
        if (isJumping) {
            x = screenX(baseAngle);
            if (shakeY > angleStep) {
                y -= 2;
                drawSprite(737, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            } else {
                drawSprite(738, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            }
            headY -= 28;
            drawSprite(739, x, headY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        } else {
            flip = 0;
            if (facingRight) {
                x = screenX(baseAngle) - 7;
            } else {
                x = screenX(baseAngle) + 7;
                flip = 4;
            }

            if (shakeY > angleStep) {
                y -= 3;
                drawSprite(30, x, y, Graphics.BOTTOM | Graphics.HCENTER, flip);
            } else {
                drawSprite(playerSprite, x, y, Graphics.BOTTOM | Graphics.HCENTER, flip);
            }
            headY -= 33;
        }
        if ((inputFlags2 & 0x800) != 0) {
            int a = (counter >> 6) % 2;
            a += 740;
            int dx = -7;
            int dflip = 4;
            if (facingRight) {
                dx = 7;
                dflip = 0;
            }
            drawSprite(a, x + dx, headY, Graphics.HCENTER | Graphics.VCENTER, dflip);
        }
        if ((inputFlags2 & 7) != 0) {
            int wx = x;
            int wflip = 4;
            if (facingRight) {
                wx += 21;
                wflip = 0;
            } else//reverse
            {
                wx -= 21;
            }
            int wy = screenY(gravity) + 4 - 33;

            int a;
            if ((inputFlags2 & 1) == 1 && distance > 61) {
                a = 787;
                a += counter % 3;
            } else if ((inputFlags2 & 4) == 4 && distance > 102) {
                a = 793;
                a += counter % 3;
            } else {
                a = 790;
                a += counter % 3;
            }
            drawSprite(a, wx, wy, Graphics.TOP | Graphics.HCENTER, wflip);
        }
        if ((inputFlags2 & 8) != 0) {
            if (lastFacing) {
                drawSprite(795, screenX(targetX), screenY(targetY),
                        Graphics.TOP | Graphics.HCENTER, 0);
            } else {
                drawSprite(795, screenX(targetX), screenY(targetY),
                        Graphics.TOP | Graphics.HCENTER, 4);
            }
        }
        if ((inputFlags2 & 0x70) != 0) {
            int jy = headY + 7;
            int jx = x;
            int jflip = 4;
            if (facingRight) {
                jx += 6;
                jflip = 0;
            } else//reverse
            {
                jx -= 6;
            }
            int a = counter % 3;
            a += 797;
            drawSprite(a, jx, jy, Graphics.BOTTOM | Graphics.HCENTER, jflip);
        }
        if ((inputFlags2 & 0x80) != 0) {
            drawSprite(796, screenX(targetX),
                    screenY(targetY), Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
    }

    /** Clears all queued level spawn messages. */
    private static void clearSpawnQueue() {
        activeIdx = 0;
        cursorEnd = activeIdx;
    }

    /**
     * Enqueues a spawn message into the circular level message buffer.
     *
     * @param x        horizontal position in fixed-point format
     * @param distance world distance in fixed-point format
     * @param flags    spawn behavior flags
     * @param altitude height value stored with the message
     * @param arg      additional argument (a horizontal offset)
     */
    private static void queueSpawn(final int x, final int distance, int flags,
                                   int altitude, int arg) {
        messages[cursorEnd].x = x;
        messages[cursorEnd].distance = distance;
        messages[cursorEnd].flags = flags;
        messages[cursorEnd].extra = 0;
        messages[cursorEnd].altitude = altitude;
        messages[cursorEnd].arg = arg;
        ++cursorEnd;
        while (cursorEnd >= 100) {
            cursorEnd -= 100;
        }
    }

    /**
     * Manages level spawn generation - adds new spawn messages when the
     * camera approaches, occasionally inserts a predefined pattern from the
     * pattern tables, and keeps the queue filled ahead of the camera.
     */
    private static void updateSpawnQueue() {
        int i = cursorEnd - 1;
        if (i < 0) {
            i += 100;
        }
        int lastDistance = messages[i].distance;
        if (cursorEnd == activeIdx) {
            lastDistance = 61440;
            queueSpawn(327680, lastDistance, 1, 0, 0);
        }
        if (lastDistance > 10240000 && lastDistance - cameraBase < fieldY && nextRandomInt() % 20 == 10
                && (inputFlags2 & 0x77) == 0 && (curveA != null && curveB != null)) {
            int first = (cursorEnd - 1 + 100) % 100;
            fillSpawns(false, messages[first].distance - cameraBase + 1024000);
            int last = cursorEnd - 1;
            if (last < 0) {
                last += 100;
            }
            int start = messages[last].distance;
            int flags = messages[last].flags;
            if (cursorEnd == activeIdx) {
                start = 0;
                flags = 1;
            }
            int jj = enemyTail - 1;
            if (jj < 0) {
                jj += 10;
            }
            if (enemyTail != enemyHead && start < events[jj].y) {
                start = events[jj].y;
            }
            int end = (cursorEnd - 1 + 100) % 100;
            boolean placedEvent = false;
            short from;
            short to;
            if (start < 30720000) {
                int pattern;
                do {
                    pattern = nextRandomInt() % (curveA.length - 1);
                } while ((1 << pattern & mapScrollX) != 0);
                from = curveA[pattern];
                to = curveA[pattern + 1];
                if ((mapScrollX |= 1 << pattern) == mapLimitLow) {
                    mapScrollX = 0;
                }
            } else {
                int pattern;
                do {
                    pattern = nextRandomInt() % (curveB.length - 1);
                } while ((1 << pattern & mapScrollY) != 0);
                from = curveB[pattern];
                to = curveB[pattern + 1];
                if ((mapScrollY |= 1 << pattern) == mapLimitHigh) {
                    mapScrollY = 0;
                }
            }
            // each pattern entry is three shorts: type, x, distance step
            for (int p = from; p < to; p += 3) {
                int px = curveC[p + 1] << 11;
                short dy = curveC[p + 2];
                if (p == from && dy < margin && (flags & 0x1e00000) == 0) {
                    start += margin - dy << 11;
                }
                int py = start + (dy << 11);
                short type = curveC[p];
                int offset = nextRandomInt() % (field - 24576) - (field - 24576 >> 1);
                int height = 60 * (1024 + nextRandomInt() % 10 * 102) + fixedDivide(cameraBase, 6144000);
                if (height > 307200) {
                    height = 307200;
                }
                switch (type) {
                    case 0:
                        queueSpawn(px, py, 1, 0, 0);
                        break;
                    case 1:
                        queueSpawn(px, py, 5, height, 0);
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
            if (placedEvent && !soundMuted && nextRandomInt() % 8 > 2 && first != end) {
                removeOffscreen();
                int pick;
                do {
                    pick = (nextRandomInt() % ((end - first + 100) % 100) + first) % 100;
                } while ((messages[pick].flags & 1) == 0 || (messages[pick].flags & 0x38) != 0);
                messages[pick].flags |= 0x80;
            }
        }
        fillSpawns(true, fieldY);
    }

    /**
     * Appends randomly generated spawn messages until the queue reaches the
     * given range ahead of the camera.
     */
    private static void fillSpawns(boolean allowTargetSprite, int range) {
        int i = cursorEnd - 1;
        if (i < 0) {
            i += 100;
        }
        int lastDistance = messages[i].distance;
        int lastFlags = messages[i].flags;
        if (cursorEnd == activeIdx) {
            lastDistance = 0;
            lastFlags = 1;
        }
        int jj = ((enemyTail - 1) + 10) % 10;
        if (enemyTail != enemyHead) {
            if (events[jj].y > lastDistance) {
                lastDistance = events[jj].y;
                lastFlags = 2097152;
            }
        }
        while (lastDistance - cameraBase < range || (lastFlags & 0x1e00000) != 0) {
            int step = lastDistance >> 11;
            int spawnFlags = 1;
            int altitude = 0;
            int offset = 0;
            if (nextRandomInt() % 5 == 0 && ((lastFlags & 0x1e00000) == 0)) {
                spawnFlags = 2097152;
            }
            boolean enemy = false;
            if (step > 5500 && nextRandomInt() % 100 < step / 400) {
                enemy = true;
            }
            if (enemy) {
                altitude = 60 * (1024 + nextRandomInt() % 10 * 102) + fixedDivide(cameraBase, 6144000);
                if (altitude > 307200) {
                    altitude = 307200;
                }
                spawnFlags |= 4;
            }
            int x = (field >> 1) + nextRandomInt() % (fieldX - field);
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
            if (y < margin && (lastFlags & 0x1e00000) == 0) {
                y = margin;
            }
            lastDistance = (lastDistance >> 11) + y;
            lastDistance = lastDistance << 11;
            if ((spawnFlags & 0x1e00000) == 0) {
                int itemHalf = fixedDivide(24576, cameraLimitX);
                if (kills < 3
                        && nextBonusDist < step
                        && !soundMuted) {
                    spawnFlags |= 0x10;
                    nextBonusDist = nextRandomInt() % 9500 + 2500 + nextBonusDist;
                    int span = field - fixedDivide(34816, cameraLimitX) - itemHalf;
                    offset = (nextRandomInt() % span) - (span >> 1);
                } else if (nextSpecialDist < step
                        && !soundMuted) {
                    spawnFlags |= 0x20;
                    nextSpecialDist = nextRandomInt() % 9000 + 1000 + nextSpecialDist;
                    int span = field - fixedDivide(47104, cameraLimitX) - itemHalf;
                    offset = (nextRandomInt() % span) - (span >> 1);
                } else if (nextRandomInt() % 100 > 90 && allowTargetSprite) {
                    spawnFlags |= 8;
                    int span = field - itemHalf - itemHalf;
                    offset = (nextRandomInt() % span) - (span >> 1);
                }
            }
            queueSpawn(x, lastDistance, spawnFlags, altitude, offset);
            lastFlags = spawnFlags;
        }
    }

    /**
     * Drops queued messages and events that lie more than fieldY behind
     * the camera.
     */
    private static void removeOffscreen() {
        while (activeIdx != cursorEnd
                && messages[activeIdx].distance - cameraBase < (-fieldY)) {
            ++activeIdx;
            if (activeIdx >= 100) {
                activeIdx -= 100;
            }
        }
        while (enemyHead != enemyTail
                && events[enemyHead].y - cameraBase < (-fieldY)) {
            ++enemyHead;
            if (enemyHead >= 10) {
                enemyHead -= 10;
            }
        }
    }

}
