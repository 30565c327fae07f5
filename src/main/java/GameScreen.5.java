import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
implements Runnable, CommandListener
{
	private static short[][] levelData;
	private static boolean enabled;
	private static int[] keyQueue;
	private static int state;

	private static Font font;

	private static int counter;

	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	private static int deathY;
	private static int frameTick;
	private static int m_Delta;

	private static byte[] byteBuffer;
	private static short[] actionTable;

	private static boolean busy3;

	private static String[] strings;

	private static int[] keyStates;
	private static int selection;

	private static Graphics graphics;

	private static boolean gameOver2;
	private static boolean inGame;
	private static GameScreen instance;

	private static int posX;
	private static int posY;
	private static boolean dirty;

	private static int lastTick, previousTick;
	private static int scrollRange, scrollLimit;
	private static int scrollVelocity, scrollAccel, lastScroll;
	private static int inputFlags;
	private static int pendingPos;

	private static String errorText;

	private static short[] lineRuns, pageBreaks, wordRuns;
	private static int runCount, wordRunCount, pageCount2;
	private static int lineCapacity, viewWidth, textHeight, currentColor, baseColor;
	private static int charsPerPage, pageTotal, lastPage;
	private static int lastLayoutFont, lastLayoutWidth, lastLayoutHeight;
	private static String currentText;

	private static boolean menuWrap;
	private static int savedX, savedY;
	private static int savedW, savedH;
	private static int savedContentX, savedContentY;
	private static int cursorX, cursorY, cursorW, cursorH;

	private static int contentX, contentY;

	private static int maxLineLen;

	private static int alignment;

	private static int currentPage;
	private static boolean layoutValid;

	private static Command okCommand;
	private static Random random;

	private static int cameraY2;
	private int frame;

	private static void clampScroll() {
		if (lastTick < 0) {
			lastTick = 0;
		} else if (pageCount2 > 0 && lastTick > pageBreaks[pageCount2 - 1] << 10) {
			lastTick = pageBreaks[pageCount2 - 1] << 10;
		}
	}
	private static void updateScroll() {
		if (errorText == null) {
			return;
		}
		if (scrollLimit + scrollRange <= deathY || scrollRange == 0) {
			if (scrollAccel != 0) {
				lastScroll += m_Delta;
				while (lastScroll > 10) {
					previousTick = (lastTick += scrollAccel);
					scrollAccel = scrollAccel * 920 >> 10;
					if (scrollAccel > -10 && scrollAccel < 10) {
						scrollAccel = 0;
					}

					clampScroll();
					lastScroll -= 10;
				}
			} else {
				lastTick = previousTick + scrollVelocity;
			}
			clampScroll();
			for (int i = 0; i < pageCount2; i++) {
				if (pageBreaks[i] <= lastTick >> 10 && pageBreaks[i + 1] > lastTick >> 10) {
					currentPage = i;
					break;
				}
			}
		} else {
			// ease the scroll position while the pointer is dragged inside the range
			int delta = deathY - scrollLimit - (scrollRange >> 1);
			int yy = delta < 0 ? -delta : delta;
			yy = (scrollRange >> 1) - yy;
			yy = (yy * yy) / (scrollRange >> 1);
			yy = (scrollRange >> 1) - yy;
			if (delta < 0) {
				yy = -yy;
			}
			yy += scrollRange >> 1;
			lastTick = previousTick + (yy * scrollVelocity / scrollRange);
		}
	}
	private static void setPosition(int i, boolean b) {
		if (b) {
			pendingPos = i;
		}
		inputFlags = i;
	}
	private static void layoutText(int color, int fontId, String text, int maxWidth, int viewHeight, boolean save, boolean centered) {
		currentPage = 0;
		lineCapacity = 0;
		lastTick = 0;
		startTimer(0, 0);

		int startFrame = (int) getTimeMillis();

		layoutValid = false;
		if (save) {
			baseColor = color;
			lastLayoutFont = fontId;
			lastLayoutWidth = maxWidth;
			lastLayoutHeight = viewHeight;
			currentText = text;
			menuWrap = centered;
		}
		currentColor = color;
		errorText = null;
		errorText = text;

		viewWidth = viewHeight;

		runCount = 0;
		pageCount2 = 0;

		maxLineLen = 0;

		int runPos = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int fontHeight = getFontHeight(fontId);
		int spaceWidth = measureText(fontId, " ");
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
			if (!gameOver2 || (!inGame && gameOver2)) {
				if ((int)(getTimeMillis() - startFrame) > 250) {
					busy3 = true;
					resetFrame();
					startFrame = (int) getTimeMillis();
				}
			}
			char ch = text.charAt(pos);
			pos++;
			boolean breakLine = false;
			boolean newLine = false;
			switch (ch) {
			case '\n':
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
					spaceWidth = measureText(fontId = getFrameIndex(value), " ");
					fontHeight = getFontHeight(fontId);
					if (x == segmentStart) {
						lineHeight = fontHeight;
					}
					break;
				}
				int size;
				if (value == 1) {
					size = (cameraY2 >> 11) << 16 | 11;
				} else {
					int sprite = getFrameOffset(value);
					size = getFrameWidth(sprite) << 16 | getFrameHeight(sprite);
				}
				int w = size >> 16 & 0xFFFF;
				int h = size & 0xFFFF;
				if (ch == '\u0019') {
					// inline image
					itemX = x;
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
				if (x > segmentStart) {
					x += spaceWidth;
				}
				while (pos < textLength && text.charAt(pos) == ' ') {
					++pos;
				}
				break;
			default:
			{
				--pos;
				int start = pos;
				int bestLineChars = -1;
				int availableWidth = right - x;
				boolean breakAfterWord = false;
				int fullWidth = rightMargin - leftMargin;
				for (; pos <= textLength; pos++) {
					int currentChar = (pos == textLength) ? -1 : text.charAt(pos);
					if (currentChar == 32 || currentChar == 10 || currentChar == 9 || (currentChar >= 19 && currentChar <= 28) || currentChar == -1) {
						int currentLineWidth = measureText(fontId, text.substring(start, pos));
						if (currentLineWidth > availableWidth) {
							if (bestLineChars >= 0) {
								pos = bestLineChars;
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
							int fitWidth = partWidth = measureText(fontId, text.substring(start, pos));
							for (; partWidth < availableWidth; partWidth = measureText(fontId, text.substring(start, pos))) {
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
								wordWidth = measureText(fontId, text.substring(start, pos));
							}
							break;
						}
						bestLineChars = pos;
						wordWidth = currentLineWidth;
						if (currentChar != 32) {
							for (; text.charAt(pos - 1) == ' '; pos--) {
							}
							int segWidth = 0;
							if (pos > start) {
								segWidth = measureText(fontId, text.substring(start, pos));
							}
							wordWidth = segWidth;
							break;
						}
					}
				}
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
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			pageBreaks[breakCount] = (short) lineY;
			breakCount++;
		}
		textHeight = lineY;
		runCount = runPos;
		wordRunCount = wordPos;
		lineCapacity = breakCount;
		while (breakCount > 1) {
			breakCount--;
			if (pageBreaks[lineCapacity - 1] - pageBreaks[breakCount - 1] > viewHeight) {
				breakCount++;
				break;
			}
		}
		pageCount2 = breakCount;

		layoutValid = true;
		busy3 = false;
	}
	private static void paintText(int fontId, int x, int y, int scrollOffset) {
		if (!layoutValid) {
			return;
		}

		int savedPenColor = graphics.getColor();
		int currentFontId = fontId;

		int runIndex = 0;
		int clipX2 = clipX;
		int clipY2 = clipY;
		int clipWidth2 = clipWidth;
		int clipHeight2 = clipHeight;
		int clipRight = clipX2 + clipWidth2;
		int clipBottom = clipY2 + clipHeight2;

		int initScrollY = y - 1;
		int endScrollY = initScrollY + cursorH - (contentY - cursorY << 1) + 2;

		int startX = clipX2 < 0 ? 0 : clipX2;
		int startY = initScrollY > clipY2 ? initScrollY : clipY2;

		int drawW = 320 < clipRight ? 320 : clipRight;
		int drawH = endScrollY < clipBottom ? endScrollY : clipBottom;

		setClip(startX, startY, drawW - startX, drawH - startY); // restrict drawing to the text box
		String currentChunk;
		while (runIndex < runCount) {
			if (lineRuns[runIndex] >= 0) {
				int scrollDelta = 0;
				if ((scrollDelta = lineRuns[runIndex + 3] - scrollOffset) > -lineRuns[runIndex + 5] && scrollDelta <= viewWidth) {
					currentChunk = errorText.substring(lineRuns[runIndex], lineRuns[runIndex] + lineRuns[runIndex + 1]);
					drawText(fontId, currentChunk, x + lineRuns[runIndex + 2], scrollDelta + y, 20);
				} else if (scrollDelta >= 0) {
					break; // the rest lies below the visible area
				}
				runIndex += 6; // move on to the next run of 6 shorts
			} else {
				int fontIndex2 = -lineRuns[runIndex] - 1;
				if (fontIndex2 < 16383) { // font change
					fontId = (fontIndex2 == 0) ? currentFontId : getFrameIndex(fontIndex2);
				} else {
					fontIndex2 -= 16383;
					Graphics g = graphics;
					int penColor = 0;
					if (fontIndex2 == 0) {
						penColor = savedPenColor;
					} else {
						switch (fontIndex2) {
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

		for (int runIndex2 = 0; runIndex2 < wordRunCount; runIndex2 += 4) {
			int _scrollOffset = 0;
			if ((_scrollOffset = wordRuns[runIndex2 + 2] - scrollOffset) < -wordRuns[runIndex2 + 3] || _scrollOffset >= viewWidth) {
				if (_scrollOffset >= 0) { // the rest lies below the visible area
					break;
				}
				continue; // above the visible area
			}
			int runX = x + wordRuns[runIndex2 + 1];
			int runId = wordRuns[runIndex2];
			int runY = _scrollOffset + y;
			if (runId == 1) {
				drawSprite(22, runX, runY, 20, 0);
				int centerStartX = runX + 20;
				int centerLengthNegative = ((cameraY2 >> 11) - 20) - 19;
				int centerLengthPositive = 0;
				if (centerLengthNegative < 0) {
					centerLengthPositive = centerLengthNegative;
					centerLengthNegative = 0;
				}

				drawRepeatedSprite(23, centerStartX, runY, centerLengthNegative);
				drawSprite(24, centerStartX + (centerLengthNegative + centerLengthPositive), runY, 20, 0);
			} else {
				int f3 = getFrameOffset(runId);
				drawSprite(f3, runX, runY, 20, 0);
			}
		}

		setClip(clipX2, clipY2, clipWidth2, clipHeight2);
		graphics.setColor(savedPenColor);
	}
	private static void setupViewport(int fontId, String text, int x, int y, int width, int height, int padX, int padY, int flags, boolean resetScroll) {
		int innerHeight = height - (padY << 1);
		int innerWidth = width - (padX << 1);
		layoutText(-1, fontId, text, innerWidth - 2, innerHeight, true, true);
		if ((charsPerPage = innerHeight / getFontHeight(fontId)) < 1) {
			charsPerPage = 1;
		}

		pageTotal = 1;

		for (int line = 1; line < lineCapacity; ++line) {
			if (pageBreaks[line] - pageBreaks[currentPage] >= viewWidth) {
				currentPage = line - 1;
				++pageTotal;
			}
		}

		lastPage = pageCount2 - 1;
		cursorX = x + padX;
		cursorY = y + padY;
		cursorW = width - (padX << 1);
		cursorH = height - (padY << 1);
		contentX = cursorX;
		contentY = cursorY;
		int textH = textHeight;
		if (textH < cursorH) {
			contentY += cursorH - textH >> 1;
		}

		if (flags != 0) {
			if (pageTotal == 1) {
				int spareHeight = height - (padY << 1) - textH;
				if ((flags & 4) != 0 && (flags & 8) != 0) {
					cursorY += spareHeight >> 1;
					cursorH -= spareHeight;
				} else if ((flags & 4) != 0) {
					contentY = cursorY += cursorH - textH;
					cursorH = textH;
				} else if ((flags & 8) != 0) {
					contentY = cursorY;
					cursorH = textH;
				}
			}

			int spareWidth = width - (padX << 1) - maxLineLen;
			if ((flags & 1) != 0 && (flags & 2) != 0) {
				cursorX += spareWidth >> 1;
				cursorW -= spareWidth;
			} else if ((flags & 1) != 0) {
				cursorX += spareWidth >> 1;
				cursorW -= spareWidth >> 1;
			} else if ((flags & 2) != 0) {
				cursorW -= spareWidth >> 1;
			}
		}

		cursorX -= padX;
		cursorY -= padY;
		cursorW += padX << 1;
		cursorH += padY << 1;
		alignment = fontId;
		currentPage = 0;
		savedX = cursorX;
		savedY = cursorY;
		savedW = cursorW;
		savedH = cursorH;
		savedContentX = contentX;
		savedContentY = contentY;
	}
	private static boolean handleScrollKey(int key) {
		if (key == 4 && (lastTick & 1023) != 0 && !isTimedOut()) {
			startTimer(250, -(lastTick - (pageBreaks[currentPage] << 10)));
			return true;
		} else if (key == 2 && ++currentPage > lastPage) {
			currentPage = lastPage;
			return false;
		} else if (key == 4 && --currentPage < 0) {
			currentPage = 0;
			return false;
		} else {
			startTimer(250, (pageBreaks[currentPage] << 10) - lastTick);
			return true;
		}
	}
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
	private static int indexOfChar(int lcdc, char char2) {
		for (int j = 0; j < actionTable[61 + lcdc + 1 - 3] - actionTable[61 + lcdc - 3]; ++j) {
			if (actionTable[67 + (actionTable[61 + (lcdc - 3)] + j)] == char2) {
				return j;
			}
		}
		return 0;
	}
	private static int nextRandomInt() {
		if (random == null) {
			random = new Random();
		}
		return random.nextInt() & Integer.MAX_VALUE;
	}
	private static void fillTiled(int frameIndex, int x, int y, int width, int height) {
		int clipX2 = GameScreen.clipX;
		int clipY2 = GameScreen.clipY;
		int clipW = GameScreen.clipWidth;
		int clipH = GameScreen.clipHeight;
		setClip(x, y, width, height);
		int fw = getFrameWidth(frameIndex);
		int fh = getFrameHeight(frameIndex);
		for (int Y = y; Y < y + height; Y += fh) {
			for (int X = x; X < x + width; X += fw) {
				drawSprite(frameIndex, X, Y, 20, 0);
			}
		}
		setClip(clipX2, clipY2, clipW, clipH);
	}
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

	
	private static int fixedMultiply(int value, int factor) {
        long longValue = (long) value;
        return (int) ((longValue * factor) >> 11);
    }
	private static int fixedDivide(int dividend, int divisor) {
        long longDividend = (long) dividend;
        long longResult = (longDividend << 11) / divisor;
        return (int) longResult;
    }
	
}
