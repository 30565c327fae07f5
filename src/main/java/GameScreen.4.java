import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static short[][] levelData;
   private static boolean running;
   private static byte[] byteBuf;
   private static Image[] images;
   private static int[] colorTable;
   private static int frameCount2;
   private static byte[] saveData;
   private static Font font;
   private static int clipOffsetX;
   private static int focusY;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int frameCount4;
   private static int currentTick;
   private static int boundsLeft;
   private static int boundsTop;
   private static int boundsRight;
   private static int level;
   private static int averageSpeed;
   private static int[] bestScores;
   private static byte[] flags2;
   private static byte[] byteBuffer;
   private static short[] actionTable;
   private static int[] dataLengths;
   private static boolean inMenu;
   private static boolean canvasReady;
   private static byte alphaLevel;
   private static int animFrame;
   private static DataInputStream dataStream;
   private static String[] strings;
   private static int[] keyQueue;
   private static int cursorIndex;
   private static Graphics graphics;
   private static boolean frameDone;
   private static ByteArrayOutputStream byteOut;
   private static DataOutputStream dataOut;
   private static ByteArrayInputStream byteIn;
   private static DataInputStream dataIn;
   private static boolean gameOver2;
   private static boolean inGame;
   private static boolean exitRequested;
   private static boolean frameReady;
   private static int cameraX2;
   private static boolean soundOn;
   private static boolean hasSelection2;
   private static int cameraY3;
   private static int[] history;
   private static int selectedIndex;
   private static String sessionKey;
   private static boolean changed;
   private static boolean handledAlt;
   private static int itemX;
   private static int itemY;
   private static int minY;
   private static int maxY;
   private static int activeSprite;
   private static Enemy2[] enemyList;
   private static int[] drawOrder;
   private static int activeItem;
   private static boolean blocked;
   private static boolean clampEnabled;
   private static boolean firstLoad;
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
   private static int margin;
   private static int maxTicks;
   private static int hitCount;
   private static int[] rankScores;
   private static String[] names;
   private static int lastTick;
   private static int previousTick;
   private static int scrollRange;
   private static int scrollLimit;
   private static int scrollVelocity;
   private static int scrollAccel;
   private static int lives;
   private int frameTimer;

   private static int computeWorldY(int itemId) {
      itemId &= 0xf0ffffff;
      return enemyList[itemId].frozen ? computeY(itemId) : computeY(itemId) + animateRightEdge();
   }

   private static void selectItem(int itemId) {
      if (itemId == -1) {
         setActiveItem(-1);
      }

      int index = indexOfId(itemId);
      if (index != -1) {
         setActiveItem(index);
      }
   }

   private static void setActiveItem(int index) {
      if (index != -1 || firstLoad) {
         if (index == -1 || enemyList[index].active) {
            if (activeItem != index) {
               int previous = activeItem;
               activeItem = index;
               applyItemState(previous, 5, false);
               applyItemState(activeItem, 4, false);
            }

            if (index != -1) {
               for (int order = 0; order < activeSprite; order++) {
                  if (drawOrder[order] == index) {
                     moveToFront(order);
                     return;
                  }
               }
            }
         }
      }
   }

   private static void applyItemState(int itemId, int newState, boolean force) {
      if (!blocked && itemId >= 0) {
         if (enemyList[itemId].active || newState == 7) {
            changed = true;
            if (newState == 1) {
               handledAlt = true;
            }

            enemyList[itemId].state = newState;
            enemyList[itemId].stateTick = currentTick;
            enemyList[itemId].stateTicks[newState - 1] = currentTick;
            switch (newState) {
               case 1:
                  if ((enemyList[itemId].flags & 1) != 0) {
                     int kind = enemyList[itemId].kind;
                     int index = 0;

                     int found;
                     while (true) {
                        if (index < activeSprite) {
                           if (enemyList[index].kind != kind) {
                              ++index;
                              continue;
                           }

                           found = index;
                           break;
                        }

                        found = -1;
                        break;
                     }

                     if (found >= -1 && !enemyList[found].active) {
                        return;
                     }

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

                     if (!force && enemyList[found].mode == 2) {
                        int span = enemyList[found].range[1] - enemyList[found].range[0];
                        int start = enemyList[found].range[0];
                        int offset;
                        int size;
                        if (enemyList[found].range[2] == 0) {
                           offset = 0 - computeWorldX(found);
                           size = enemyList[found].altitude;
                        } else {
                           offset = 0 - computeWorldY(found);
                           size = enemyList[found].maxAltitude;
                        }

                        setSliderValue(found, start + (offset * span + (size >> 1)) / size);
                     }

                     handleCommand(kind);
                  }
                  break;
               case 6:
                  return;
               case 9:
                  setItemVisible(enemyList[itemId].kind, false);
                  break;
               case 10:
                  setItemVisible(enemyList[itemId].kind, true);
                  break;
               case 12:
                  int kind;
                  switch (kind = enemyList[itemId].kind) {
                     case 6:
                        actionTable[2539] = (short)getSliderValueOf(kind);
                        flags2[1] = (byte) (getSliderValueOf(kind) << 3);
                        if (flags2[1] == 0) {
                           flags2[0] = 0;
                           handleAction(0);
                        } else {
                           flags2[0] = 1;
                           refreshFlags();
                           handleAction(0);
                        }

                        applyFlags(flags2[1]);
                        break;
                     case 1009:
                        lives = getSliderValueOf(kind) + 1;
                  }
                  break;
               default:
                  return;
            }
         }
      }
   }

   private static void setItemVisible(int kind, boolean hidden) {
      int index = indexOfId(kind);
      if (index != -1) {
         enemyList[index].hidden = hidden;
         if (enemyList[index].mode == 2 && !hidden) {
            int span = enemyList[index].range[1] - enemyList[index].range[0];
            int start = enemyList[index].range[0];
            int offset;
            int size;
            if (enemyList[index].range[2] == 0) {
               offset = 0 - computeWorldX(index);
               size = enemyList[index].altitude;
            } else {
               offset = 0 - computeWorldY(index);
               size = enemyList[index].maxAltitude;
            }

            int value = (offset * span + (size >> 1)) / size + start;
            enemyList[index].range[4] = ((start + span * offset << 10) / size);
            enemyList[index].range[5] = currentTick;
            setSliderValue(index, value);
         }
      }
   }

   private static void paintItems() {
      repainting = true;
      if (blocked) {
         return;
      }

      int savedClipX = clipX;
      int savedClipY = clipY;
      int savedClipWidth = clipWidth;
      int savedClipHeight = clipHeight;
      // 0 = clip untouched, 1 = clipped to the scroll area, 2 = whole screen
      int clipMode = 0;

      for (int order = 0; order < activeSprite; order++) {
         int item = drawOrder[order];
         int kind = enemyList[item].kind;
         int x = computeWorldX(item);
         int y = computeWorldY(item);
         int width = enemyList[item].altitude;
         int height = enemyList[item].maxAltitude;
         if (enemyList[item].visible) {
            if (!enemyList[item].frozen) {
               if (clipMode != 1) {
                  clipMode = 1;
                  setClip(boundLeft, boundTop, boundWidth, boundHeight);
               }
            } else if (clipMode != 2) {
               clipMode = 2;
               setClip(0, 0, 320, 240);
            }

            switch (enemyList[item].mode) {
               case 0:
                  String label = enemyList[item].label;
                  boolean selected = false;
                  if (activeItem == item) {
                     selected = true;
                  }

                  switch (kind) {
                     case 17:
                        int fontHeight = getFontHeight(3);
                        if (selected) {
                           graphics.setColor(52224);
                           drawText(5, label, 160, y, 17);
                        } else {
                           graphics.setColor(0);
                           drawText(3, label, 160, y, 17);
                        }

                        if (flags2[3] == 0) {
                           graphics.setColor(13421772);
                           drawText(6, strings[27], 160, y + fontHeight + 2, 17);
                        } else {
                           graphics.setColor(13421772);
                           drawText(6, strings[28], 160, y + fontHeight + 2, 17);
                        }
                        break;
                     case 1009:
                        String livesText = replacePlaceholder(
                           strings[39], new StringBuffer().append(lives + 1).toString(), 1
                        );
                        if (selected) {
                           graphics.setColor(52224);
                           drawText(5, livesText, x, y, 20);
                        } else {
                           graphics.setColor(0);
                           drawText(3, livesText, x, y, 20);
                        }

                        int lineHeight = getFontHeight(3) > getFontHeight(6)
                           ? getFontHeight(3)
                           : getFontHeight(6);
                        drawHeaderBar(lives - 1, 6, x, y + height + (lineHeight >> 2), width, 16);
                        break;
                     default:
                        if (kind < 1000 && actionTable[2514 + (kind << 2)] == 4) {
                           int rowHeight = getFontHeight(3) > getFontHeight(6)
                              ? getFontHeight(3)
                              : getFontHeight(6);
                           int padding = rowHeight >> 2;
                           if (selected) {
                              graphics.setColor(52224);
                              drawText(5, strings[actionTable[2514 + ((kind << 2) + 3)]], 160, y + padding, 17);
                           } else {
                              graphics.setColor(0);
                              drawText(3, strings[actionTable[2514 + ((kind << 2) + 3)]], 160, y + padding, 17);
                           }

                           if (flags2[actionTable[2514 + ((kind << 2) + 1)]] == 1) {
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
                  int sliderWidth = enemyList[item].altitude;
                  int sliderHeight = enemyList[item].maxAltitude;
                  int sliderPos = computeSliderPos(item);
                  int knobOffset;
                  if (enemyList[item].range[2] == 0) {
                     knobOffset = sliderPos * sliderWidth / (enemyList[item].range[1] - enemyList[item].range[0]) >> 10;
                  } else {
                     knobOffset = sliderPos * sliderHeight / (enemyList[item].range[1] - enemyList[item].range[0]) >> 10;
                  }

                  int selection = 0;
                  if (hasSelection2 && selectedIndex >= 0) {
                     selection = history[selectedIndex];
                  }

                  boolean highlighted = false;
                  if (selection == 1 && getSelectedId() == 6 || selection == 10 && getSelectedId() == 1009) {
                     highlighted = true;
                  }

                  String title = strings[actionTable[2541]];
                  if (kind == 1009) {
                     title = replacePlaceholder(strings[39], new StringBuffer().append(lives + 1).toString(), 1);
                  }

                  int textHeight = getFontHeight(3) > getFontHeight(6)
                     ? getFontHeight(3)
                     : getFontHeight(6);
                  if (highlighted) {
                     graphics.setColor(52224);
                     drawText(5, title, 160, sliderY + (textHeight >> 2), 17);
                  } else {
                     graphics.setColor(0);
                     drawText(3, title, 160, sliderY + (textHeight >> 2), 17);
                  }

                  int barOffset = -15 - textHeight;
                  drawSegment(10, sliderX - 21, sliderY - barOffset, 4, 0);

                  for (int dx = 21; dx < sliderWidth + 21; dx += 4) {
                     drawSegment(11, sliderX + dx - 21, sliderY - barOffset, 4, 0);
                  }

                  drawSegment(12, sliderX + sliderWidth + 21, sliderY - barOffset, 8, 0);
                  drawSegment(13, sliderX + knobOffset, sliderY - barOffset, 3, 0);
                  break;
            }
         }
      }

      if (clipMode != 0) {
         setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }
   }

   private static int animateLeftEdge() {
      return lerpClamped(dialogId, cameraX, currentTick - comboCount, maxTicks);
   }

   private static int animateRightEdge() {
      return lerpClamped(maxY2, cameraY, currentTick - comboCount, maxTicks);
   }

   private static int clampX(int offset) {
      if (!clampEnabled) {
         return cameraX;
      }

      int span = itemY - itemX + 2 * margin;
      boolean pastStart = itemX - margin + offset > boundLeft;
      boolean beforeEnd = itemY + margin + offset < boundLeft + boundWidth;
      if (span < boundWidth) {
         if (pastStart && !beforeEnd) {
            offset = boundLeft + boundWidth - margin - itemY - 1;
         }

         if (!pastStart && beforeEnd || !pastStart) {
            offset = boundLeft + margin - itemX + 1;
         }
      } else {
         if (pastStart && !beforeEnd) {
            offset = boundLeft + margin - itemX;
         }

         if (!pastStart && beforeEnd) {
            offset = boundLeft + boundWidth - margin - itemY;
         }
      }

      return offset;
   }

   private static int clampY(int offset) {
      int span = maxY - minY + 2 * margin;
      boolean pastStart = minY - margin + offset > boundTop;
      boolean beforeEnd = maxY + margin + offset < boundTop + boundHeight;
      if (span < boundHeight) {
         if (pastStart && !beforeEnd) {
            offset = boundTop + boundHeight - margin - maxY - 1;
         }

         if (!pastStart && beforeEnd || !pastStart) {
            offset = boundTop + margin - minY + 1;
         }
      } else {
         if (pastStart && !beforeEnd) {
            offset = boundTop + margin - minY;
         }

         if (!pastStart && beforeEnd) {
            offset = boundTop + boundHeight - margin - maxY;
         }
      }

      return offset;
   }

   private static void setView(int x, int y, int width, int height) {
      boundLeft = 0;
      boundTop = y;
      boundWidth = 320;
      boundHeight = height;
   }

   private static void markItemDisabled(int itemId, boolean isDisabled) {
      int index = indexOfId(itemId);
      if (index != -1) {
         enemyList[index].frozen = true;
      }
   }

   private static int findScoreRank(int level, int score) {
      if (hitCount != level || rankScores == null) {
         loadScores(level);
      }

      for (int i = 0; i < 10; i++) {
         if (score > rankScores[i]) {
            return i;
         }
      }

      return -1;
   }

   private static int addScore(int level, String name, int score, int rank, int elapsedSeconds, String tag) {
      if (hitCount != level || rankScores == null) {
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

      hitCount = level;
      byte[] record;
      if ((record = readRecord(new StringBuffer("420").append(hitCount).toString())) != null) {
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

   private static boolean saveScores() {
      if (hitCount < 0) {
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
            return writeRecord(new StringBuffer("420").append(hitCount).toString(), record);
         } catch (Exception e) {
            return saved;
         }
      }
   }

   private static void initScoreStores() {
      int savedTable = hitCount;

      for (int table = 0; table < 2; table++) {
         resetScores(table);
      }

      hitCount = savedTable;
   }

   private static void resetScores(int level) {
      if (rankScores == null) {
         rankScores = new int[50];
         names = new String[20];
      }

      hitCount = level;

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
      if (hitCount != level) {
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

   private static int hashString2(String text) {
      int hash = 0;
      int multiplier = 29917;

      for (int i = 0; i < text.length(); i++) {
         int reduced = hash % 32768;
         hash = reduced * multiplier + text.charAt(i) - 48 + 1;
         multiplier = multiplier * 32749 % 32768;
      }

      return hash;
   }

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

   private static boolean isTimedOut() {
      boolean running = false;
      if (scrollLimit + scrollRange > currentTick) {
         running = true;
      }

      return running;
   }

   private static void startTimer(int range, int velocity) {
      previousTick = lastTick;
      scrollLimit = currentTick;
      scrollVelocity = velocity;
      scrollRange = range;
      scrollAccel = 0;
   }

   private static void advanceTimer(int delta) {
      scrollAccel += delta;
      scrollVelocity = 0;
   }
}
