import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static short[][] levelTables;
    private static boolean running;
    private static int[] palette;
    private static int frameTime;
    private static int lastTime;
    private static boolean soundEnabled;
    private static Font smallFont;
    private static Font mediumFont;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static int[] workBuffer;
    private static byte[] settings;
    private static short[] actionTable;
    private static boolean imagesLoaded;
    private static boolean renderAvailable;
    private static byte loadStep;
    private static int loadProgress;
    private static String[] strings;
    private static boolean[] imageFlags;
    private static int menuTimer;
    private static Graphics g;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean wasHidden;
    private static int blinkTimer;
    private static boolean resumeRequested;
    private static boolean showBackLabel;
    private static boolean isShowingDialog;
    private static boolean exitRequested;
    private static boolean menuActive;
    private static int messageTimer;
    private static String infoText;
    private static int[] screenStack;
    private static int[] selectionStack;
    private static int stackDepth;
    private static int titleFrame;
    private static int titleOffset;
    private static int titleX;
    private static int titleY;
    private static String helpText;
    private static boolean inputEnabled;
    private static int animTick;
    private static boolean selectionEnabled;
    private static int selectedIndex;
    private static int visibleItemCount;
    private static int itemsTop;
    private static int itemsBottom;
    private static int itemSpacing;
    private static MenuItem[] menuItems;
    private static int menuItemCount;
    private static boolean textInputActive;
    private static int dragStartY;
    private static int dragLastY;
    private static int scrollY;
    private static int viewY;
    private static int viewHeight;
    private static boolean itemsEnabled;
    private static int scrollSpeed;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int textScroll;
    private static int textLineCount;
    private static int textBoxY;
    private static int textBoxHeight;
    private static int textBoxX;
    private static int textBoxWidth;
    private static int textFont;
    private static int textLine;
    private static byte[] recordBuffer;
    private static int speed;
    private static int posY;
    private static int acceleration;
    private static int posZ;
    private static int trackPosition;
    private static int velocityY;
    private static boolean finished;
    private static int levelIndex;
    private static short[] trackData;
    private static Level[] levels;
    private static String highScoreName;
    private static boolean multiplayer;
    private static boolean multiInProgress;
    private static int playerIndex;
    private static int lastPlayerIndex;
    private static String playerName1;
    private static String playerName2;
    private static String playerName3;
    private static String playerName4;
    private static String playerName5;
    private static String playerName6;
    private static String playerName7;
    private static String playerName8;
    private static int eventCount;
    private static int elapsedTicks;
    private static int score;
    private static boolean scoreSubmitted;

    private static void setupScreen(int screen) {
        actionTable[2596] = 0;
        clearItems();
        if (screenType(screen) == 0 || screenType(screen) == 5) {
            int itemCount = countVisibleChildren(screen);
            getFontHeight(1);
            getFontHeight(3);
            int y = 78;
            int fontH = getFontHeight(3) > getFontHeight(6) ? getFontHeight(3) : getFontHeight(6);
            if (screen != 0 && screen != 11) {
                int bottom = 38 + (62 + getFontHeight(3));
                setView(0, 62 + getFontHeight(3), 320, 240 - bottom);
            } else {
                setView(0, 62, 320, 140);
            }
            if (screen == 2) {
                setView(0, 62 + getFontHeight(3), 320, 149 - getFontHeight(3));
            }
            for (int i = 0; i < itemCount; i++) {
                int itemId = childAt(screen, i);
                short labelIndex = actionTable[2514 + ((itemId << 2) + 3)];
                int textWidth = 0;
                if (strings[labelIndex] != null) {
                    textWidth = measureText(3, strings[labelIndex]) + 16;
                }
                int w = textWidth > 75 ? textWidth : 75;
                w += 40;
                int minH = getFontHeight(3) + 8;
                int h = minH > 29 ? minH : 29;
                if (actionTable[2514 + (itemId << 2)] == 4) {
                    h = fontH * 5 >> 1;
                    w = 300;
                }
                if (actionTable[2514 + (itemId << 2)] == 5) {
                    h = fontH * 5 >> 1;
                    addSlider(itemId, 0, 8, settings[1] / 8, false, 5, 20, 68, y, 183, h);
                } else {
                    createSprite(itemId, strings[labelIndex], 17, 17, 0, y, w, h);
                }
                y += h + 6;
            }
            int firstItem = childAt(screen, 0);
            setMenuActive(true);
            itemsEnabled = true;
            inputEnabled = true;
            selectionEnabled = true;
            // restore the selection remembered for this menu level, if any
            if (selectionStack[stackDepth] != -1) {
                selectSprite(selectionStack[stackDepth]);
            } else {
                selectSprite(firstItem);
            }
        }
        if (screenType(screen) == 1 || screenType(screen) == 4) {
            int top = 62 + getFontHeight(3);
            if (screen == 3) {
                int height = 202 - top;
                findScoreRank(0, 0);
                String table = "";
                for (int i = 0; i < 10; i++) {
                    String entry = buildEntryLabel(i + 1, highScores[i], highScoreNames[i]);
                    table = new StringBuffer().append(table).append(entry).toString();
                }
                setupViewport(3, table, 14, top, 292, height, 0, 0, 8, true);
                setPosition(-1, true);
            } else if (helpText != null) {
                setupViewport(3, helpText, 10, top, 300, 202 - top, 0, 0, 8, true);
            }
            setPosition(-1, true);
        }
        if (screen == 10) {
            clearItems();
            inputEnabled = false;
            flushKeys();
            multiplayer = true;
            int fontHeight = getFontHeight(3);
            int sliderHeight = fontHeight * 5 >> 1;
            int sliderY = 78 + getFontHeight(3);
            addSlider(1009, 0, 6, lastPlayerIndex - 1, false, 5, 20, 68, sliderY, 183, sliderHeight);
            int buttonY = sliderY + (sliderHeight + 6);
            short labelIndex = actionTable[2521];
            int textWidth = measureText(3, strings[labelIndex]);
            int w = textWidth > 75 ? textWidth : 75;
            w += 40;
            int minH = fontHeight * 3 >> 1;
            int h = minH > 29 ? minH : 29;
            createSprite(1, strings[labelIndex], 17, 17, 0, buttonY, w, h);
            selectSprite(1009);
            int savedLast = -1;
            int savedIndex = -1;
            byte[] record = readRecord("multi");
            if (record != null) {
                try {
                    byteIn = new ByteArrayInputStream(record);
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
                playerIndex = 0;
                multiInProgress = false;
            } else {
                playerIndex = savedIndex;
                lastPlayerIndex = savedLast;
                loadScores(1);
                multiInProgress = true;
            }
            if (multiInProgress) {
                clearItems();
                resumeRequested = true;
                return;
            }
            setMenuActive(true);
            inputEnabled = true;
        } else if (screen == 0) {
            multiplayer = false;
        }
        if (screen == 11) {
            clearItems();
            inputEnabled = false;
            flushKeys();
            drawButtonPair(1004, 1008, 36, 42);
            drawScoreTable(16, 68);
            setMenuActive(true);
        }
        if (screen == 7) {
            clearItems();
            short labelIndex = actionTable[2521];
            measureText(3, strings[labelIndex]);
            getFontHeight(3);
            if (hasScores(0)) {
                drawMessage(1011, strings[46], 17, 17, 0, 62 + getFontHeight(3) + 16);
            }
            int offset = 32 + getFontHeight(3);
            drawMessage(1012, strings[47], 17, 17, 0, 62 + getFontHeight(3) + offset);
            flushKeys();
            inputEnabled = true;
        }
        if (screen == 8) {
            clearItems();
            short labelIndex = actionTable[2521];
            measureText(3, strings[labelIndex]);
            getFontHeight(3);
            int top = 62 + getFontHeight(3);
            setupViewport(3, replacePlaceholder(strings[48], new StringBuffer().append(highScores[0]).toString(), 1), 20, top, 280,
                    240 - top - 38, 0, 0, 8, true);
            setPosition(-1, true);
            flushKeys();
            inputEnabled = true;
        }
        if (screen == 9) {
            clearItems();
            short labelIndex = actionTable[2521];
            measureText(3, strings[labelIndex]);
            getFontHeight(3);
            int top = 62 + getFontHeight(3);
            setupViewport(3, strings[49], 20, top, 280, 240 - top - 38, 0, 0, 8, true);
            setPosition(-1, true);
            flushKeys();
            inputEnabled = true;
        }
    }

    private static void drawBackground(int screen) {
        if (isNone(screen)) {
            screen = 1024;
        }
        if (!renderAvailable) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            return;
        }
        if (screen != 2 && screen != 0 && screen != 6 && screen != 5 && screen != 1 && screen != 3 && screen != 10
                && screen != 11 && screen != 5 && screen != 7 && screen != 8 && screen != 9 && screen != 1024) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            return;
        }
        int bottom = 240;
        if (screen != 2 && screen != 1024) {
            // bottom bar tiles cycle through images 18..20
            int tile = 18;
            for (int x = 0; x < 320; x += 38) {
                drawImage(tile, x, 240, 36, 0);
                if (++tile > 20) {
                    tile = 18;
                }
            }
            bottom -= 38;
        }
        for (int y = bottom; y > 0; y -= 69) {
            drawImage(2, 0, y, 36, 0);
        }
        for (int y = bottom; y > 0; y -= 69) {
            for (int x = 19; x < 320; x += 69) {
                drawImage(0, x, y, 36, 0);
            }
        }
        if ((screen == 0 || screen == 1 || screen == 10) && !isShowingDialog && !wasHidden) {
            drawImage(723, 310, 210, 40, 0);
            drawImage(724, 310, 105, 24, 0);
            drawImage(725, 20, 60, 20, 0);
            drawImage(726, 40, 90, 20, 0);
            drawImage(727, 300, 150, 24, 0);
            if (screen == 0) {
                drawTitleDecor();
                drawTitleOverlay();
                drawTitleExtras();
            }
        }
        if (screen != 1024 && (screenType(screen) == 1 || screenType(screen) == 4 || screen == 11 || screen == 7
                || screen == 8 || screen == 9) && !isShowingDialog && !wasHidden) {
            drawImage(723, 290, 0, 24, 0);
            drawImage(724, 310, 62, 24, 0);
            drawImage(727, 280, 31, 24, 0);
        }
        if (screen == 0 || screen == 1 || screen == 3 || screen == 10 || screen == 11 || screen == 6 || screen == 5
                || screen == 2 || screen == 7 || screen == 8 || screen == 9 && screen != 1024) {
            drawImage(21, 0, 0, 20, 0);
            if (screen != 0 && screen != 11) {
                g.setColor(0);
                short titleEntry = actionTable[screen + 2502];
                drawText(3, strings[actionTable[2439 + (titleEntry + 1)]], 282, 55, 24);
            }
        }
        if (screen != 1024 && (screenType(screen) == 1 || screenType(screen) == 4 || screen == 8 || screen == 9
                || screen == 11)) {
            g.setColor(0);
            drawScrollBar(textFont, textBoxX, textBoxWidth, textScroll >> 10);
            drawScrollArrows();
        }
        if (isShowingDialog) {
            g.setColor(0);
            int fontHeight = getFontHeight(3);
            drawText(3, infoText, 160, fontHeight + 62 + 6, 17);
        }
        if (screen == 11) {
            String title = replacePlaceholder(strings[44], highScoreNames[0], 1);
            g.setColor(0);
            drawText(3, title, 160, 62, 17);
        }
        paintItems();
        if (!isShowingDialog) {
            int current = 0;
            if (menuActive && stackDepth >= 0) {
                current = screenStack[stackDepth];
            }
            if (!isNone(current) && screen != 11) {
                int leftLabel;
                if (hasPendingAction()) {
                    leftLabel = 4;
                } else if (showBackLabel) {
                    leftLabel = 58;
                } else if (isShowingDialog) {
                    leftLabel = 1;
                } else {
                    int selectedId = getSelectedId();
                    int index = indexOfId(selectedId);
                    int kind = index < 0 ? -1 : menuItems[index].kind;
                    leftLabel = kind == 0 ? 4 : -1;
                }
                int rightLabel = hasPendingAction() ? 5 : isShowingDialog ? 2 : stackDepth > 0 ? 5 : wasHidden ? 8 : 7;
                if (screen == 8 || screen == 9) {
                    leftLabel = 1;
                }
                drawSideLabels(leftLabel, rightLabel);
                // arrows when the item list extends beyond the view
                boolean moreAbove = itemsTop + scrollY < viewY;
                if (moreAbove) {
                    int arrowY = 62;
                    if (screen == 1) {
                        arrowY = 62 + getFontHeight(3);
                    }
                    drawImage(15, 160, arrowY, 33, 0);
                }
                boolean moreBelow = itemsBottom + scrollY > viewY + viewHeight;
                if (moreBelow) {
                    int arrowY = 202;
                    if (screen == 2) {
                        arrowY = 211;
                    }
                    drawImage(14, 160, arrowY, 17, 0);
                }
            }
        }
    }

    private static void drawSideLabels(int left, int right) {
        if (left >= 0) {
            int labelW;
            if ((labelW = measureText(3, strings[left]) + 38) < 76) {
                labelW = 76;
            }
            if (left == 16) {
                drawImage(823, 20, 240, 36, 0);
            } else {
                int y = 240 - getFontHeight(3) - 10;
                String label = strings[left];
                getFontHeight(3);
                drawTitledBox(label, 0, y, labelW, false);
            }
        }
        if (right >= 0) {
            int labelW;
            if ((labelW = measureText(3, strings[right]) + 38) < 76) {
                labelW = 76;
            }
            if (right == 16) {
                drawImage(823, 300, 240, 40, 0);
                return;
            }
            int y = 240 - getFontHeight(3) - 10;
            String label = strings[right];
            getFontHeight(3);
            drawTitledBox(label, 320 - labelW, y, labelW, false);
        }
    }

    private static void drawScrollArrows() {
        int current = 0;
        if (menuActive && stackDepth >= 0) {
            current = screenStack[stackDepth];
        }
        if (!isNone(current)) {
            int upY = textBoxY;
            int downY = textBoxY + textBoxHeight;
            int top = 0;
            if (menuActive && stackDepth >= 0) {
                top = screenStack[stackDepth];
            }
            if (top == 11) {
                upY -= (getFontHeight(3) << 1) / 3;
            }
            g.setColor(16763955);
            if (textLine > 0 || textScroll > 0) {
                drawImage(15, 160, upY, 33, 0);
            }
            if (textLine < textLineCount - 1) {
                drawImage(14, 160, downY, 17, 0);
            }
        }
    }

    private static void drawScoreSummary() {
        int rowHeight = getHeightById(1005);
        int y = getRowById(1005) + rowHeight + 6;
        boolean newHighScore = false;
        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                newHighScore = true;
                break;
            }
        }
        if (newHighScore) {
            g.setColor(0);
            drawText(3, highScoreName, 160, y, 17);
            y += (rowHeight >> 1) + 6;
        }
        drawLabeledValue(strings[52], score, y);
        int bestY = y + ((rowHeight >> 1) + 6);
        int best;
        if ((best = highScores[0]) <= 0) {
            best = score;
        }
        drawLabeledValue(strings[53], best, bestY);
    }

    private static void drawLabeledValue(String label, int value, int y) {
        String valueText = new StringBuffer(" ").append(value).toString();
        int labelW = measureText(3, label);
        int x = 160 - (labelW + measureText(4, valueText)) / 2;
        g.setColor(0);
        drawText(3, label, x, y, 20);
        drawText(4, valueText, x + labelW, y, 20);
    }

    private static void submitScore() {
        if (scoreSubmitted && !multiInProgress) {
            return;
        }
        scoreSubmitted = true;
        finishGame();
        flushKeys();
        clearItems();
        if (multiplayer) {
            inputEnabled = false;
            if (!multiInProgress) {
                flushKeys();
                textInputActive = true;
                String name = promptText(strings[38], getCurrentName(), 51, 8, 0);
                switch (playerIndex) {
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
                    (dataOut = new DataOutputStream(byteOut)).writeInt(lastPlayerIndex);
                    dataOut.writeInt(playerIndex);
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
                if (playerIndex == lastPlayerIndex) {
                    handleCommand(21);
                } else {
                    drawResultMenu();
                    flushKeys();
                    drawScoreTable(20, 6);
                }
            } else {
                drawResultMenu();
            }
            selectSprite(-1);
            flushKeys();
            return;
        }
        boolean newHighScore = false;
        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                newHighScore = true;
                break;
            }
        }
        if (newHighScore) {
            inputEnabled = false;
            flushKeys();
            textInputActive = true;
            highScoreName = promptText(strings[38], highScoreName, 51, 8, 0);
            textInputActive = false;
            flushKeys();
            addScore(0, highScoreName, score, 0, 0, "");
        }
        addGameOverItems();
        inputEnabled = true;
        selectSprite(1005);
    }

    private static void showGameOverMenu() {
        clearItems();
        if (multiplayer) {
            drawResultMenu();
            selectSprite(-1);
            return;
        }
        addGameOverItems();
        inputEnabled = true;
        selectSprite(1005);
    }

    private static void addGameOverItems() {
        getFontHeight(3);
        setView(0, 0, 320, 240);
        drawMessage(1004, strings[36], 17, 17, 0, 6);
        drawMessage(1005, strings[37], 17, 17, 0, 41);
    }

    private static int drawResultMenu() {
        getFontHeight(3);
        setView(0, 0, 320, 240);
        setMenuActive(true);
        int leftId = 1006;
        int leftLabel = 25;
        if (playerIndex == lastPlayerIndex) {
            leftId = 21;
            leftLabel = 56;
        }
        drawButtonPair(leftId, 1004, leftLabel, 36);
        drawScoreTable(20, 0);
        return -1;
    }

    private static void drawButtonPair(int leftId, int rightId, int leftLabel, int rightLabel) {
        int y = 240 - getFontHeight(3) - 10;
        drawMessage(leftId, strings[leftLabel], 5, 20, 0, y);
        setSoftKey(leftId, true);
        drawMessage(rightId, strings[rightLabel], 9, 24, 0, y);
        setSoftKey(rightId, true);
    }

    private static void drawScoreTable(int margin, int top) {
        findScoreRank(1, 0);
        String table = "";
        for (int i = 0; i <= lastPlayerIndex; i++) {
            String entry = buildEntryLabel(i + 1, highScores[i], highScoreNames[i]);
            table = new StringBuffer().append(table).append(entry).toString();
        }
        setupViewport(3, table, margin, top + 15, 320 - (margin << 1), 240 - top - (margin << 1) - 15 - 15, 0, 0, 8,
                true);
        setPosition(-1, true);
    }

    private static String buildEntryLabel(int rank, int value, String name) {
        String rankText = new StringBuffer().append(rank).toString();
        String line = replacePlaceholder(replacePlaceholder(strings[43], rankText, 1), name, 2);
        String valueText;
        if (value != -1) {
            String separator = strings[30];
            valueText = insertSeparators(new StringBuffer().append(value).toString(), separator);
        } else {
            valueText = "\n";
        }
        return replacePlaceholder(line, valueText, 3);
    }

    private static void prepareNextGame() {
        settings[4] = 1;
        settings[3] = 1;
        resetRound();
        playerIndex = lastPlayerIndex;
        startGame(true);
    }

    private static void initLevelState() {
        resetTrack();
        setCamera(81920, 163840, 1, 0, 0);
        resetEffects();
        acceleration = 0;
        speed = 0;
        trackPosition = levels[levelIndex].startPosition;
        posZ = -1769472;
        posY = 1105920;
        velocityY = -163840;
        finished = false;
        eventCount = 0;
        resetObjects();
        placePlayer(532480, 778240, 6);
        elapsedTicks = 0;
    }

    private static void handleMenuAction(int action) {
        if (action == 4) {
            performAction();
        }
    }
}
