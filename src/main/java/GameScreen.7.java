import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static short[][] spriteRects;
   private static boolean resourcesLoaded;
   private static int[] imageIds;
   private static int imageCount;
   private static byte[] resourceData;
   private static int resourceOffset;
   private static Font smallFont;
   private static Font mediumFont;
   private static Font largeFont;
   private static Font boldFont;
   private static int screenMode;
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   private static int sessionSeed;
   private static int frameCount;
   private static boolean soundEnabled;
   private static int volume;
   private static int tickCount;
   private static int lastTick;
   private static int[] keyStates;
   private static DataInputStream resourceIn;
   private static String[] texts;
   private static boolean[] imageLoaded;
   private static boolean[] itemEnabled;
   private static int itemCount;
   private static Graphics graphics;
   private static ByteArrayOutputStream byteOut;
   private static DataOutputStream dataOut;
   private static ByteArrayInputStream byteIn;
   private static DataInputStream dataIn;
   private static boolean gameOverFlag;
   private static boolean inputLocked;
   private static boolean scoresChanged;
   private static int scrollX;
   private static boolean menuChanged;
   private static boolean running;
   private static boolean hasSelection;
   private static int scrollY;
   private static int[] history;
   private static int selectedIndex;
   private static int menuOffset;
   private static String userId;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   private static int lineHeight;
   private static int visibleLines;
   private static int stateTimer;
   private static int fadeLevel;
   private static int transitionTimer;
   private static int scoreLoadState;
   private static int[] highScores;
   private static String[] highScoreNames;
   private static short[] heightTable;
   private static int visibleRange;
   private static int scaleX;
   private static int scaleY;
   private static int platformStart;
   private static int platformEnd;
   private static int platformWidth;
   private static short[] curveA;
   private static Message[] messages;
   private static int particleCount;
   private static Particle[] particles;
   private static String playerName;
   private static boolean multiplayerStarted;
   private static int entryIndex;
   private static int lives;
   private static String player1Name;
   private static String player2Name;
   private static String player3Name;
   private static String player4Name;
   private static String player5Name;
   private static String player6Name;
   private static String player7Name;
   private static String player8Name;
   private static int nextState;
   private static int cameraY;
   private static int cameraTop;
   private int frameTimer;

   private static void drawPlatforms() {
      int innerWidth = (platformWidth >> 11) - 12 - 11 - 10;
      int overflow = 0;
      if (innerWidth < 0) {
         overflow = innerWidth;
         innerWidth = 0;
      }

      int segmentWidth = innerWidth - (innerWidth >> 1);
      int index;

      // platforms live in a ring buffer of 100 slots
      for (int slot = platformStart; slot < platformEnd + 100 && (index = platformStart < platformEnd ? slot : slot < 100 ? slot : slot - 100) != platformEnd; slot++) {
         if ((messages[index].flags & 0xff03) != 0) {
            int width = platformWidth >> 11;
            int leftSprite = 22;
            int middleSprite = 23;
            int rightSprite = 24;
            if ((messages[index].flags & 5) == 5) {
               leftSprite = 754;
               middleSprite = 755;
               rightSprite = 756;
            } else if ((messages[index].flags & 2) == 2) {
               leftSprite = 757;
               middleSprite = 758;
               rightSprite = 759;
            } else if ((messages[index].flags & 0x100) == 256) {
               leftSprite = 760;
               middleSprite = 761;
               rightSprite = 762;
            } else if ((messages[index].flags & 0x200) == 512) {
               leftSprite = 763;
               middleSprite = 764;
               rightSprite = 765;
            } else if ((messages[index].flags & 0x400) == 1024) {
               leftSprite = 766;
               middleSprite = 767;
               rightSprite = 768;
            } else if ((messages[index].flags & 0x800) == 2048) {
               leftSprite = 769;
               middleSprite = 770;
               rightSprite = 771;
            } else if ((messages[index].flags & 0x1000) == 4096) {
               leftSprite = 772;
               middleSprite = 773;
               rightSprite = 774;
            } else if ((messages[index].flags & 0x2000) == 8192) {
               leftSprite = 775;
               middleSprite = 776;
               rightSprite = 777;
            } else if ((messages[index].flags & 0x4000) == 16384) {
               leftSprite = 778;
               middleSprite = 779;
               rightSprite = 780;
            } else if ((messages[index].flags & 0x8000) == 32768) {
               leftSprite = 781;
               middleSprite = 782;
               rightSprite = 783;
            }

            int middleWidth = width - getSpriteWidth(leftSprite) - getSpriteWidth(rightSprite);
            int shortfall = 0;
            if (middleWidth < 0) {
               shortfall = middleWidth;
               middleWidth = 0;
            }

            int left = toScreenX(messages[index].x) - (platformWidth >> 11 >> 1);
            int top = toScreenY(messages[index].y - cameraY);
            drawSprite(leftSprite, left, top, 20, 0);
            int middleX = left + getSpriteWidth(leftSprite);
            drawRepeatedSprite(middleSprite, middleX, top, middleWidth);
            drawSprite(rightSprite, middleX + (middleWidth + shortfall), top, 20, 0);
         } else if ((messages[index].flags & 0x400000) == 4194304) {
            int left = toScreenX(messages[index].x) - (platformWidth >> 11 >> 1);
            int top = toScreenY(messages[index].y - cameraY);
            drawSprite(748, left, top, 20, 0);
            drawSprite(749, toScreenX(messages[index].x) + (platformWidth >> 11 >> 1) + overflow, top, 24, 0);
         } else if ((messages[index].flags & 0x800000) == 8388608) {
            int left = toScreenX(messages[index].x) - (platformWidth >> 11 >> 1);
            int top = toScreenY(messages[index].y - cameraY);
            drawSprite(750, left, top, 20, 0);
            drawSprite(751, toScreenX(messages[index].x) + (platformWidth >> 11 >> 1) + overflow, top, 24, 0);
         } else if ((messages[index].flags & 0x1000000) == 16777216) {
            int left = toScreenX(messages[index].x) - (platformWidth >> 11 >> 1);
            int top = toScreenY(messages[index].y - cameraY);
            drawSprite(752, left, top, 20, 0);
            drawSprite(753, toScreenX(messages[index].x) + (platformWidth >> 11 >> 1) + overflow, top, 24, 0);
         } else if ((messages[index].flags & 0x200000) == 2097152) {
            int left = toScreenX(messages[index].x) - (platformWidth >> 11 >> 1);
            int top = toScreenY(messages[index].y - cameraY);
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
      for (int slot = (platformEnd - 1 + 100) % 100; slot >= platformStart - 100; slot--) {
         int current;
         if ((current = platformStart >= platformEnd && slot < 0 ? slot + 100 : slot) == platformStart - 1 || current == 100) {
            return;
         }

         if ((messages[current].flags & 0x10) != 0) {
            drawSprite(786, toScreenX(messages[current].x + messages[current].itemOffset), toScreenY(messages[current].y - cameraY), 33, 0);
         }

         if ((messages[current].flags & 0x20) != 0) {
            drawSprite(796, toScreenX(messages[current].x + messages[current].itemOffset), toScreenY(messages[current].y - cameraY), 33, 0);
         }

         if ((messages[current].flags & 8) != 0) {
            drawSprite(784, toScreenX(messages[current].x + messages[current].itemOffset), toScreenY(messages[current].y - cameraY), 33, 0);
         } else if ((messages[current].flags & 0x40) != 0) {
            drawSprite(785, toScreenX(messages[current].x + messages[current].itemOffset), toScreenY(messages[current].y - cameraY), 33, 0);
         }

         if ((messages[current].flags & 0x80) != 0) {
            drawSprite(800, toScreenX(messages[current].x + messages[current].itemOffset), toScreenY(messages[current].y - cameraY), 33, 0);
         }
      }
   }

   private static void drawRepeatedSprite(int sprite, int x, int y, int width) {
      int spriteWidth = getSpriteWidth(sprite);
      int spriteHeight = getSpriteHeight(sprite);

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
         int left = x - anchorOffsetX(20, width);
         int top = y - anchorOffsetY(20, spriteHeight);
         if (left < 320 && top < 240 && left + width >= 0 && top + spriteHeight >= 0) {
            int clipTop = top;
            int clipLeft = left;
            int clipRight = left + width;
            int clipBottom = clipTop + spriteHeight;
            if (clipLeft < viewX) {
               clipLeft = viewX;
            }

            if (clipTop < viewY) {
               clipTop = viewY;
            }

            if (clipRight > viewWidth + viewX) {
               clipRight = viewWidth + viewX;
            }

            if (clipBottom > viewHeight + viewY) {
               clipBottom = viewHeight + viewY;
            }

            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            drawSprite(sprite, left, top, 0, 0);
            resetClip();
         }
      }
   }

   private static void drawPickups() {
      for (int n = 0; n < particleCount; n++) {
         drawSprite(821, toScreenX(particles[n].x), toScreenY(particles[n].y), 3, 0);
      }
   }

   private static boolean removePickupNear(int centerX, int centerY, int width, int height) {
      int pickupWidth = fixedDivide(16384, scaleX);
      int pickupHeight = fixedDivide(16384, scaleY);
      int left = centerX - (width >> 1) - (pickupWidth >> 1);
      int right = centerX + (width >> 1) + (pickupWidth >> 1);
      int top = centerY - (height >> 1) - (pickupHeight >> 1);
      int bottom = centerY + (height >> 1) + (pickupHeight >> 1);

      for (int n = 0; n < particleCount; n++) {
         if (particles[n].x > left && particles[n].x < right && particles[n].y > top && particles[n].y < bottom) {
            for (int m = n; m < particleCount - 1; m++) {
               particles[m].x = particles[m + 1].x;
               particles[m].y = particles[m + 1].y;
               particles[m].type = particles[m + 1].type;
               particles[m].state = particles[m + 1].state;
            }

            particleCount--;
            return true;
         }
      }

      return false;
   }

   private static void loadPlayerName() {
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
      int start = findScoreRank(tableIndex, cameraTop + (visibleRange >> 11));
      if (start != -1) {
         for (int n = start; n < 10; n++) {
            int score = highScores[n];
            if (score > 0) {
               int scoreY = score << 11;
               if (score >= cameraTop + (visibleRange >> 11) || scoreY - (cameraTop << 11) <= 0) {
                  return;
               }

               int screenY = toScreenY(scoreY - cameraY);
               drawSprite(822, 320, screenY, 10, 0);
               int textY = screenY - getFontHeight(7);
               graphics.setColor(0);
               drawText(7, highScoreNames[n], 320, textY, 24);
            }
         }
      }
   }

   private static int getMaxScore(int tableIndex) {
      if (scoreLoadState != 0) {
         loadScores(0);
      }

      int best = 0;

      for (int n = 0; n < 10; n++) {
         if (highScores[n] > best) {
            best = highScores[n];
         }
      }

      return best;
   }

   private static boolean hasScores(int tableIndex) {
      if (scoreLoadState != 0) {
         loadScores(0);
      }

      for (int n = 0; n < 10; n++) {
         if (highScores[n] > 0) {
            return true;
         }
      }

      return false;
   }

   private static void openHighScores() {
      openUrl("http://highscores.example/H_NOKE71/?mb=1&cid=1");
      returnToMenu();
   }

   private static void submitScore() {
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

         if (userId == null) {
            userId = new StringBuffer().append((int) getIdSeed()).toString();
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
         int check = checksum(new StringBuffer().append(request).append(scores).toString());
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
      if (lives == entryIndex) {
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
         entryIndex = -1;
         if (clearNames) {
            player1Name = "";
            player2Name = "";
            player3Name = "";
            player4Name = "";
            player5Name = "";
            player6Name = "";
            player7Name = "";
            player8Name = "";
         }
      }
   }

   private static String getCurrentName() {
      switch (entryIndex) {
         case 0:
            return player1Name;
         case 1:
            return player2Name;
         case 2:
            return player3Name;
         case 3:
            return player4Name;
         case 4:
            return player5Name;
         case 5:
            return player6Name;
         case 6:
            return player7Name;
         case 7:
            return player8Name;
         default:
            return "";
      }
   }

   private static void handleCommand(int command) {
      switch (command) {
         case 21:
            menuChanged = true;
            stopGame();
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
            if (gameOverFlag) {
               if (entryIndex == lives) {
                  resetMultiplayer(true);
               }

               menuChanged = true;
               stopGame();
               setPosition(-1, true);
               break;
            }

            quitGame();
            return;
         case 1005:
            restartGame();
            return;
         case 1006:
            setPosition(0, true);
            entryIndex++;
            playerName = "";
            reset();
            restartGame();
            return;
         case 1008:
            setPosition(0, true);
            resetMultiplayer(false);
            entryIndex = 0;
            multiplayerStarted = true;
            reset();
            menuChanged = true;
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
            saveSettings();
            closeSettings();
            return;
         default:
            if (gameOverFlag && (inputLocked || !gameOverFlag)) {
               break;
            }

            if (isSelectedDisabled()) {
               int selected = 0;
               if (hasSelection && selectedIndex >= 0) {
                  selected = history[selectedIndex];
               }

               if (handleKey(44, selected)) {
                  break;
               }
            }

            runItemAction(command, 1);
            break;
      }
   }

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

   private static void drawHeaderBar(int position, int itemIndex, int x, int y, int width, int style) {
      drawSprite(10, x, y - -5, 20, 0);

      for (int offset = 21; offset < width - 21; offset += 4) {
         drawSprite(11, x + offset, y - -5, 20, 0);
      }

      drawSprite(12, x + width, y - -5, 24, 0);
      width -= 15;
      drawSprite(13, width / 6 * position + x + 7, y, 17, 0);
   }
}
