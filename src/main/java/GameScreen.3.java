import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static short[][] shortGrid;
	private static boolean running;
	private static byte[] byteBuf;
	private static Image[] images;
	private static int frameCount;
	private static int[] colorTable;
	private static int counter;
	private static Object[] loadedObjects;
	private static int cameraX;
	private static int cameraY;
	private static int ceiling;
	private static int floor;
	private static int cursorIndex;
	private static int anchorKey;
	private static int frameCount4;
	private static int animationModifier;
	private static int alphaLevel;
	private static int randomSeed;
	private static short[] actionTable;
	private static boolean shouldRedraw;
	private static byte screenMode;
	private static int delta;
	private static boolean inMenu;
	private static Graphics graphics;
	private static boolean frameDone;
	private static boolean hasInput;
	private static boolean musicOn;
	private static boolean dragging;
	private static boolean hasSelection2;
	private static int[] history;
	private static int selectedIndex;
	private static boolean autoFire;
	private static Bonus[] bonusList;
	private static int bonusCount;
	private static boolean inMenu2;
	private static int gapLeft;
	private static int gapRight;
	private static int bonusTimer;
	private static int bonusSpeed;
	private static int topBottomPadPx;
	private static boolean changed;
	private static int itemX;
	private static int itemY;
	private static int minY;
	private static int maxY;
	private static int activeSprite;
	private static Enemy2[] enemyList;
	private static int[] drawOrder;
	private static boolean inUpdate;
	private static int activeItem;
	private static boolean blocked;
	private static boolean clampEnabled;
	private static boolean uniformMode;
	private static boolean hasSelection;
	private static boolean topBottomEnabled;
	private static boolean firstLoad;
	private static int colW;
	private static int topToBottom;
	private static int bottomPanelY;
	private static int currentBlockId;
	private static int prevBlockId;
	private static int layer;
	private static int boundLeft;
	private static int boundTop;
	private static int boundWidth;
	private static int boundHeight;
	private static boolean pulsePrompt;
	private static boolean autoHide;
	private static int dialogTimer;
	private static int autoHideMs;

	private static void flushPending(boolean includeEnemies) {
		if (inUpdate) {
			return;
		}
		inUpdate = true;
		if (activeSprite > 0) {
			if (colW != -1) {
				applyItemState(colW, 9, false);
				colW = -1;
			}

			if (activeItem == -1) {
				int index = indexOfId(0);
				if (index != -1) {
					flushSlider(index);
				}
			}
		}
	}

	private static int adjustedX(int id) {
		int iX = computeX(id);
		if (enemyList[id & 0xf0ffffff]. inWorld) {
			return iX < boundLeft + (boundWidth >> 1) ? iX - gapLeft : iX + gapRight;
		} else {
			return iX;
		}
	}

	private static int adjustedY(int id) {
		int iY = computeY(id);
		if (enemyList[id & 0xf0ffffff]. inWorld) {
			return iY < boundTop + (boundHeight >> 1) ? iY - bonusSpeed : iY + bonusTimer;
		} else {
			return iY;
		}
	}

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
		int d = dx0 * dx0 + dy0 * dy0;
		d = ((dx0 << 16) / d);
		int big = dx1 * dx1 + dy1 * dy1;
		big = ((dx1 << 16) / big);
		if (d == big) {
			return 0;
		}
		return d > big ? -1 : 1;
	}

	private static int chooseNearest(int keyX, int keyY, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1,
			int id, int best) {
		if ((keyX > 0 && x1 + w1 <= x0 + w0) || (keyX < 0 && x1 >= x0) || (keyY > 0 && y1 + h1 <= y0 + h0)
				|| (keyY < 0 && y1 >= y0)) {
			return best;
		}
		if (!enemyList[id & 0xf0ffffff].collides) {
			return best;
		}
		if (best == -1) {
			return id;
		}
		int selX = adjustedX(activeItem);
		int selY = adjustedY(activeItem);
		int selW = enemyList[activeItem & 0xf0ffffff].altitude;
		int selH = enemyList[activeItem & 0xf0ffffff].maxAltitude;
		int candX = adjustedX(id);
		int candY = adjustedY(id);
		int candW = enemyList[id & 0xf0ffffff].altitude;
		int candH = enemyList[id & 0xf0ffffff].maxAltitude;
		int bestX = adjustedX(best);
		int bestY = adjustedY(best);
		int bestW = enemyList[best & 0xf0ffffff].altitude;
		int bestH = enemyList[best & 0xf0ffffff].maxAltitude;
		if (uniformMode) {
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
				return id;
			}
		} else if (keyX == 0) {
			if (compareDistance(selY, selH, candY, candH, bestY, bestH, 0, selX, selW, candX, candW, bestX,
					bestW) == -1) {
				return id;
			}
		}
		return best;
	}

	private static void handleKeyInput(int keyCode) {
		if (blocked) {
			return;
		}
		if (activeSprite <= 0) {
			return;
		}
		boolean flag = false;
		for (int i2 = 0; i2 < bonusCount; i2++) {
			if (isInRange(keyCode, bonusList[i2].range)) {
				adjustSlider(indexOfId(bonusList[i2].spriteId), bonusList[i2].action, 0);
				flag = true;
			}
		}
		if (flag) {
			changed = true;
			clearKeys();
			return;
		}
		int i = keyCode;
		if (autoFire) {
			boolean flag1 = activeItem != -1;
			if (inUpdate && activeItem == -1) {
				setActiveItem(0);
			}
			if (!inUpdate) {
				flushPending(true);
				if (activeItem == -1) {
					flushSlider(0);
				}
			}

			boolean handled = false;
			if (flag1) {
				if (isInRange(i, 393224)) {
					adjustSlider(activeItem, 0, 0);
					handled = true;
				} else if (activeItem != -1 && enemyList[activeItem].type == 2) {
					if (isInRange(i, 131076)) {
						adjustSlider(activeItem, 4, 0);
						handled = true;
					} else if (isInRange(i, 131078)) {
						adjustSlider(activeItem, 3, 0);
						handled = true;
					}
				}

				if (!handled) {
					int dx = 0;
					int dy = 0;
					if (isInRange(i, 131076) && clampEnabled) {
						dx--;
					}
					if (isInRange(i, 131078) && clampEnabled) {
						dx++;
					}
					if (isInRange(i, 131072)) {
						dy--;
					}
					if (isInRange(i, 131074)) {
						dy++;
					}

					if (dx != 0 || dy != 0) {
						int keyX = dx;
						int keyY = dy;
						int target = -1;
						int selectedId = activeItem == -1 ? -1 : enemyList[activeItem].id;
						int selectedContainer = hasSelection2 ? (selectedIndex >= 0 ? history[selectedIndex] : 0)
								: 0;
						int numChildren = countVisibleChildren(selectedContainer);
						// step to the neighbouring child of the current container, wrapping around
						int next = -1;
						boolean found = false;
						if (keyX + keyY > 0) {
							for (int i5 = 0; i5 < numChildren - 1; i5++) {
								if (selectedId == childAt(selectedContainer, i5)) {
									next = childAt(selectedContainer, i5 + 1);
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
						} else if (keyX + keyY < 0) {
							for (int i5 = 1; i5 < numChildren; i5++) {
								if (selectedId == childAt(selectedContainer, i5)) {
									next = childAt(selectedContainer, i5 - 1);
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
						int x, y, w, h;
						if (activeItem != -1) {
							x = adjustedX(activeItem);
							y = adjustedY(activeItem);
							w = enemyList[activeItem].altitude;
							h = enemyList[activeItem].maxAltitude;
						} else {
							x = y = 0;
							w = h = 1;
						}
						gapLeft = gapRight = bonusTimer = bonusSpeed = 0;
						for (int i7 = 0; i7 < activeSprite; i7++) {
							if (enemyList[i7].inWorld && enemyList[i7].collides) {
								int cX = computeX(i7);
								int cY = computeY(i7);
								int cW = enemyList[i7].altitude;
								if (cY + enemyList[i7].maxAltitude > minY && cY < maxY) {
									if (cX < boundLeft && cX > itemX) {
										if (cX - itemX > gapLeft) {
											gapLeft = cX - itemX;
										}
									} else if (cX > boundLeft + boundWidth && cX < itemY) {
										if (itemY - cX > gapRight) {
											gapRight = itemY - cX;
										}
									}
								}
								if (cX + cW > itemX && cX < itemY) {
									if (cY < boundTop && cY > minY) {
										if (cY - minY > bonusSpeed) {
											bonusSpeed = cY - minY;
										}
									} else if (cY > boundTop + boundHeight && cY < maxY) {
										if (maxY - cY > bonusTimer) {
											bonusTimer = maxY - cY;
										}
									}
								}
							}
						}
						for (int n = 0; n < activeSprite; n++) {
							if (n != activeItem && enemyList[n].alive) {
								int xCand = adjustedX(n);
								int yCand = adjustedY(n);
								int wCand = enemyList[n].altitude;
								int hCand = enemyList[n].maxAltitude;
								if (uniformMode) {
									target = chooseNearest(0, keyY, 0, y, 1, h, 0, yCand, 1, hCand, n, target);
								} else {
									target = chooseNearest(keyX, keyY, x, y, w, h, xCand, yCand, wCand, hCand, n,
											target);
								}
								if (inMenu2) {
									if (keyY > 0) {
										yCand = adjustedY(n | 0x2000000);
										target = chooseNearest(keyX, keyY, x, y, w, h, xCand, yCand, wCand, hCand,
												n | 0x2000000, target);
									}
									if (keyY < 0) {
										yCand = adjustedY(n | 0x1000000);
										target = chooseNearest(keyX, keyY, x, y, w, h, xCand, yCand, wCand, hCand,
												n | 0x1000000, target);
									}
									if (clampEnabled) {
										if (keyX < 0) {
											target = chooseNearest(keyX, keyY, x, y, w, h, adjustedX(n | 0x4000000),
													yCand, wCand, hCand, n | 0x4000000, target);
										}
										if (keyX > 0) {
											target = chooseNearest(keyX, keyY, x, y, w, h, adjustedX(n | 0x8000000),
													yCand, wCand, hCand, n | 0x8000000, target);
										}
									}
								}
							}
						}
						if (target != -1) {
							setActiveItem(target & 0xf0ffffff);
						}
						return;
					}
				}
			}
		}
	}

	private static int lerpClamped(int a, int b, int t, int T) {
		if (t < 0) {
			return a;
		}
		if (t > T) {
			return b;
		}
		// eased progress in the range 0..t, growing fast at first and slowing towards T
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
		return activeItem == -1 ? -1 : enemyList[activeItem].id;
	}

	private static int indexOfId(int id) {
		for (int i = 0; i < activeSprite; i++) {
			if (enemyList[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	private static void setAlternateMode(boolean on) {
		clampEnabled = !on;
		uniformMode = on;
	}

	private static int getRowById(int id) {
		int i = indexOfId(id);
		return i != -1 ? itemTop(i) : -1;
	}

	private static int getHeightById(int id) {
		int i = indexOfId(id);
		return i != -1 ? enemyList[i].maxAltitude : -1;
	}

	private static void moveToFront(int i1) {
		int i2 = drawOrder[i1];
		int i3;
		// runs to the end of the draw order
		for (i3 = i1 + 1; i3 < activeSprite; i3++) {
		}
		for (int i4 = i1; i4 < i3 - 1; i4++) {
			drawOrder[i4] = drawOrder[i4 + 1];
		}

		drawOrder[i3 - 1] = i2;
	}

	private static void spawnSprite(Enemy2 tmp, int relation, boolean fixed) {
		tmp.prevX = tmp.x;
		tmp.ceiling = tmp.y;
		tmp.floor = relation;
		int xOf = 0;
		int yOf = 0;
		if ((tmp.flags & 16) == 0) {
			if ((tmp.floor & 8) != 0) {
				xOf = 2;
			}
			if ((tmp.floor & 1) != 0) {
				xOf = 1;
			}
			if ((tmp.flags & 8) != 0) {
				xOf = -xOf;
			}
		} else {
			if ((tmp.floor & 4) != 0) {
				xOf = 1;
			}
			if ((tmp.floor & 8) != 0) {
				xOf = -1;
			}
		}
		if ((tmp.flags & 32) == 0) {
			if ((tmp.floor & 32) != 0) {
				yOf = 2;
			}
			if ((tmp.floor & 2) != 0) {
				yOf = 1;
			}
			if ((tmp.flags & 2) != 0) {
				yOf = -yOf;
			}
		} else {
			if ((tmp.floor & 16) != 0) {
				yOf = 1;
			}
			if ((tmp.floor & 32) != 0) {
				yOf = -1;
			}
		}
		int halfX = (xOf * tmp.altitude) >> 1;
		int halfY = (yOf * tmp.maxAltitude) >> 1;
		tmp.x = tmp.prevX - halfX;
		tmp.y = tmp.ceiling - halfY;
		enemyList[activeSprite] = new Enemy2();
		enemyList[activeSprite].pathCache = new int[12];
		for (int i = 0; i < 12; i++) {
			enemyList[activeSprite].pathCache[i] = Integer.MIN_VALUE;
		}
		Enemy2 copy = enemyList[activeSprite];
		copy.type = tmp.type;
		copy.id = tmp.id;
		copy.index = tmp.index;
		copy.flags = tmp.flags;
		copy.floor = tmp.floor;
		copy.x = tmp.x;
		copy.y = tmp.y;
		copy.altitude = tmp.altitude;
		copy.maxAltitude = tmp.maxAltitude;
		copy.label = tmp.label;
		copy.state = tmp.state;
		copy.flipX = tmp.flipX;
		copy.flipY = tmp.flipY;
		if (tmp.frames != null) {
			copy.frames = new int[tmp.frames.length];
			for (int i = 0; i < tmp.frames.length; i++) {
				copy.frames[i] = tmp.frames[i];
			}
		} else {
			copy.frames = null;
		}
		enemyList[activeSprite].index = activeSprite;
		enemyList[activeSprite].randomSeed = -1;
		enemyList[activeSprite].alive = true;
		enemyList[activeSprite].collides = true;
		enemyList[activeSprite].active = true;
		enemyList[activeSprite].offset = 0;
		enemyList[activeSprite].needsRefresh = false;
		for (int i = activeSprite - 1; i >= 0; i--) {
			drawOrder[i + 1] = drawOrder[i];
		}
		drawOrder[0] = activeSprite;
		enemyList[activeSprite].inWorld = fixed;
		if (!fixed) {
			int iX = computeX(activeSprite);
			int iY = computeY(activeSprite);
			int iR = iX + tmp.altitude;
			int iB = iY + tmp.maxAltitude;
			if (iX < itemX) {
				itemX = iX;
			}
			if (iY < minY) {
				minY = iY;
			}
			if (iR > itemY) {
				itemY = iR;
			}
			if (iB > maxY) {
				maxY = iB;
			}
		}
		activeSprite++;
		applyItemState(activeSprite - 1, 6, false);
		moveToFront(0);
	}

	private static void reset() {
		for (int i = 0; i < activeSprite; i++) {
			Enemy2 tmp = enemyList[i];
			if (tmp.frames != null) {
				tmp.frames = null;
			}
			tmp.label = null;
			tmp.pathCache = null;
			enemyList[i] = null;
		}

		activeSprite = 0;
		activeItem = -1;
		hasSelection = false;
		firstLoad = true;
		if (blocked) {
			for (int i = 0; i < activeSprite; i++) {
				applyItemState(i, 6, false);
			}
		}
		blocked = false;
		autoFire = false;
		for (int i = 0; i < bonusCount; i++) {
			bonusList[i] = null;
		}
		bonusCount = 0;
		setAlternateMode(false);
		dialogTimer = 0;
		autoHideMs = 400;
		inMenu2 = false;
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
		clampEnabled = true;
		itemX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		itemY = Integer.MIN_VALUE;
		maxY = Integer.MIN_VALUE;
	}

	private static void createSprite(int id, String label, int flags, int frame, int x, int y, int w, int h) {
		Enemy2 tmp = new Enemy2();
		tmp.type = 0;
		tmp.id = id;
		tmp.x = x;
		tmp.y = y;
		tmp.altitude = w;
		tmp.maxAltitude = h;
		tmp.label = label;
		tmp.state = 1;
		tmp.flags = flags;
		tmp.frames = null;
		tmp.flipX = false;
		tmp.flipY = false;
		spawnSprite(tmp, frame, false);
	}

	private static int computeX(int id) {
		int map = (itemY - itemX);
		int offset = 0;
		// high bits select a copy shifted left or right of the laid-out area
		if ((id & 0x4000000) != 0) {
			offset = -map << 2;
		}
		if ((id & 0x8000000) != 0) {
			offset = map << 2;
		}
		id &= 0xf0ffffff;
		int width = enemyList[id].altitude;
		if ((enemyList[id].flags & 4) != 0) {
			return 0 + enemyList[id].x + offset;
		} else if ((enemyList[id].flags & 0x10) != 0) {
			return 320 / 2 + enemyList[id].x - (width >> 1) + offset;
		} else {
			return 320 - enemyList[id].x + offset;
		}
	}

	private static int computeY(int id) {
		int map = (maxY - minY);
		int offset = 0;
		// high bits select a copy shifted above or below the laid-out area
		if ((id & 0x1000000) != 0) {
			offset = -map << 2;
		}
		if ((id & 0x2000000) != 0) {
			offset = map << 2;
		}
		id &= 0xf0ffffff;
		int height = enemyList[id].maxAltitude;
		if ((enemyList[id].flags & 1) != 0) {
			return 0 + enemyList[id].y + offset;
		} else if ((enemyList[id].flags & 0x20) != 0) {
			return 240 / 2 + enemyList[id].y - (height >> 1) + offset;
		} else {
			return 240 - enemyList[id].y + offset;
		}
	}

	private static int computeWorldX(int id) {
		id &= 0xf0ffffff;
		if (!enemyList[id].inWorld) {
			return computeX(id) + getDialogTranslationModifier();
		}
		return computeX(id);
	}

}
