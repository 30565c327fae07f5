import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	private static short[][] shortTables;
	private static boolean running;
	private static byte[] byteBuffer;
	private static int[] intTable;
	private static int[] valueTable;
	private static int mode;
	private static byte[] levelSaveData;
	private static int subMode;
	private static Object[] freeFX;
	private static boolean soundReady;
	private static Font font;
	private static int counter;
	private static int timer;
	private static int frameDelay;
	private static int gameTime;
	private static byte[] saveBuf;
	private static byte[] resourceTypes;
	private static short[] levelOffsets;
	private static int[] chunkTable;
	private static String[] strings;
	private static int waitCount;
	private static boolean paused;
	private static boolean keyPending;
	private static boolean redraw;
	private static int dialogTimer;
	private static int stateCounter;
	private static int statsCount;
	private static boolean visible;
	private static int counterTotal;
	private static boolean waiting;
	private static int objectCount;
	private static int viewOffset;
	private static int originX;
	private static int originY;
	private static int depth;
	private static int areaLeft;
	private static int areaTop;
	private static int areaRight;
	private static int areaBottom;
	private static int effectTimer;
	private static int baseGravity;
	private static int minVelY;
	private static int bounceVelY;
	private static int bounceDelay;
	private static int boostDelay;
	private static int launchDelay;
	private static int maxPlayerY;
	private static int maxY;
	private static int scaleX;
	private static int scaleY;
	private static int jumpScaler;
	private static Enemy[] g_enemies;
	private static int enemyHead;
	private static int enemyTail;
	private static int enemy_num;
	private static byte[] byterestables;
	private static int anchorX;
	private static int velY;
	private static int velX;
	private static int gravity;
	private static int playerX;
	private static int playerY;
	private static boolean facingRight;
	private static int kbItemboxWide;
	private static int kbItemboxTall;
	private static int statex;
	private static int g_curDist;
	private static boolean effectFacingRight;
	private static int effectX;
	private static int effectY;
	private static int effectVelX;
	private static int effectVelY;
	private static int effectAccX;
	private static int effectAccY;
	private static int secondaryTime;
	private static int boostCount;
	private static int g_firstMarker;
	private static int g_lastMarker;
	private static int platformWidth;
	private static int platformDepth;
	private static short[] tileMaps;
	private static short[] orbMaps;
	private static short[] spaMaps;
	private static int mapScrollX;
	private static int mapScrollY;
	private static int mapLimitX;
	private static int mapLimitY;
	private static Platform[] g_explode;
	private static int particleCount;
	private static Particle[] particles;
	private static boolean g_authorized;
	private static int resetInfo;
	private static int orbGracePeriod;
	private static boolean sound_enabled;
	private static short nextInfo;
	private static boolean start_flag;
	private static int g_maxBlizzard;
	private static int lsy;
	private static int cs_odist;
	private static int scrollsy;
	private static boolean off_screen_flag;
	private static boolean unskippable;
	private static boolean saveFlagClear;
	private static boolean groundMonster;
	private static boolean nearGround;

	// Sizes a message box to fit its text and creates it.
	private static void drawMessage(int type, String seq, int elapsed, int y, int delay, int life)
	{
		int wide = 75;
		int textwide = 20 + getTextWidth(3, seq);
		int tall = 29;
		int textheight;
		
		if(textwide > wide) wide = textwide;
		wide += 40;
		
		textheight = 10 + getFontHeight(3);
		
		if(textheight > tall) tall = textheight;
		
		createSprite(type, seq, elapsed, y, 0, life, wide, tall);
	}
	
	// Maps a kind to its frame index, -1 if it has none.
	private static int getFrameIndex(int kind)
	{
		int frame;
		
		switch(kind)
		{
			case 1:
				frame = 3;
				break;
			
			case 2:
				frame = 5;
				break;
			
			case 3:
				frame = 6;
				break;
			
			case 4:
				frame = 7;
				break;
				
			case 5:
				frame = 4;
				break;
			
			default:
				frame = -1;
				break;
		}
		
		return frame;
	}
	
	// Maps a kind to its frame offset, -1 if it has none.
	private static int getFrameOffset(int kind)
	{
		switch(kind)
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
		if(unskippable) return;
		
		int step = 34;
		
		// update particle positions
		for(int i=0; i<particleCount; i++)
		{
			particles[i].x += fixedMultiply(step, particles[i].velX);
			particles[i].y += fixedMultiply(step, particles[i].velY);
		}
		
		for(int i=particleCount-1; i>=0; i--)
		{
			if(particles[i].y > maxY)
			{
				// remove from list
				for(int j=i; j<particleCount-1; j++)
				{
					particles[j].x = particles[j+1].x;
					particles[j].y = particles[j+1].y;
					particles[j].velX = particles[j+1].velX;
					particles[j].velY = particles[j+1].velY;
				}
				
				particleCount--;
			}
		}
		
		if((statex & 0x10400) != 0 && (statex & 0xc300) == 0)
		{
			off_screen_flag = false;
			
			if((velY += fixedMultiply(gravity, 34)) < minVelY)
				velY = minVelY;
			
			playerY += fixedMultiply(velY, 34);
			
			if((statex & 0x10000) != 0)
			{
				scrollsy = 0;
				off_screen_flag = true;
			
				if(g_curDist > 1269)
				{
					saveRecord();
				}
			}
			
			if((statex & 0x400) != 0)
			{
				if(g_curDist > 1638)
				{
					scrollsy = 0;
					off_screen_flag = true;
				}
			
				if(g_curDist > 1751)
				{
					removeFlag(1024);
					addFlag(65536);
					playerY = maxPlayerY;
					return;
				}
		 
				lsy -= 34 * 1200;
				scrollsy = (cs_odist - (lsy >> 11)) % 69;
			}
			
			return;
		}
	
		advanceTimer(34);
		
		if((velY += fixedMultiply(gravity, 34)) < minVelY)
			velY = minVelY;
		
		// fell below the bottom without landing on anything
		if((playerY += fixedMultiply(velY, 34)) < 0 && (statex & 0xc300) == 0 && !checkCollisions())
		{
			playSound(7, 128, 1);
			addFlag(1024);
			
			while(g_firstMarker != g_lastMarker && g_explode[g_firstMarker].y - lsy < 0)
			{
				if(++g_firstMarker >= 100)
					g_firstMarker -= 100;
			}
			
			while(enemyHead != enemyTail && g_enemies[enemyHead].y - lsy < -maxY)
			{
				if(++enemyHead >= 10)
					enemyHead -= 10;
			}
			return;
		}
		
		// if we hit top of screen, scroll level
		int scrolled = 0;
		if(playerY > maxPlayerY)
		{
			scrolled = playerY - maxPlayerY;
			lsy += scrolled;
			playerY = maxPlayerY;
			
			cs_odist = lsy >> 11;
		}
		
		if((statex & 1) != 0 && g_curDist > 2048)
		{
			removeFlag(1);
			addFlag(2);
			gravity = 0;
		}
		
		if((statex & 2) != 0 && g_curDist > 2048)
		{
			removeFlag(2);
			addFlag(4);
			gravity = -884736;
		}
		
		if((statex & 4) != 0 && g_curDist > 2048)
		{
			removeFlag(4);
			addFlag(8);
			gravity = -baseGravity;
			effectFacingRight = facingRight;
			int offsetX = fixedDivide(43008, scaleX);
			if(facingRight)
				effectX = playerX + offsetX;
			else
				effectX = playerX - offsetX;
			int offsetY = fixedDivide(-59392, scaleY);
			effectY = playerY - offsetY;
			effectVelY = velY;
			effectAccY = -3686400;
		}
		
		if((statex & 8) != 0)
		{
			if((effectVelY += fixedMultiply(effectAccY, 34)) < -614400)
				effectVelY = -614400;
			
			if((effectY += fixedMultiply(effectVelY, 34) - scrolled) < 0)
				removeFlag(8);
		}
		
		if((statex & 0x10) != 0 && g_curDist > bounceDelay)
		{
			removeFlag(16);
			addFlag(32);
			gravity = 0;
		}
		
		if((statex & 0x20) != 0 && g_curDist > boostDelay)
		{
			removeFlag(32);
			addFlag(64);
			gravity = -737280;
		}
		
		if((statex & 0x40) != 0 && g_curDist > launchDelay)
		{
			removeFlag(64);
			addFlag(128);
			gravity = -baseGravity;
			effectFacingRight = facingRight;
			int offsetX = fixedDivide(8192, scaleX);
			if(facingRight)
			{
				effectX = playerX + offsetX;
				effectVelX = -368640;
				effectAccX = 368640;
			}
			else
			{
				effectX = playerX - offsetX;
				effectVelX = 368640;
				effectAccX = -368640;
			}
			int offsetY = fixedDivide(-59392, scaleY);
			effectY = playerY - offsetY;
			effectVelY = velY + 245760;
			effectAccY = -3686400;
		}
		
		if((statex & 0x80) != 0)
		{
			if((effectVelY += fixedMultiply(effectAccY, 34)) < -614400)
				effectVelY = -614400;
			
			if((effectY += fixedMultiply(effectVelY, 34) - scrolled) < 0)
				removeFlag(128);
			
			effectVelX += fixedMultiply(effectAccX, 34);
			effectX += fixedMultiply(effectVelX, 34);
		}
		
		if((statex & 0x1000) != 0 && secondaryTime > 8533)
		{
			removeFlag(4096);
			addFlag(8192);
		}
		
		if((statex & 0x2000) != 0 && secondaryTime > 4096)
		{
			removeFlag(8192);
		}
	
		// check if they touched the hooked enemy's grab point
		if((statex & 0x100) != 0)
		{
			if(playerX + 20480 > g_enemies[enemy_num].x
				&& playerX - 20480 < g_enemies[enemy_num].x
				&& playerY + (kbItemboxTall >> 1) + 20480 + lsy > g_enemies[enemy_num].y
				&& playerY + (kbItemboxTall >> 1) - 20480 + lsy < g_enemies[enemy_num].y)
			{
				removeFlag(256);
				addFlag(512);
			}
	
			if(g_curDist > 1228)
			{
				removeFlag(256);
				addFlag(512);
			}
		}

		if((statex & 0x4000) != 0)
		{
			int offsetY = fixedDivide(90112, scaleY);
	
			if(playerX + 20480 > g_enemies[enemy_num].x
				&& playerX - 20480 < g_enemies[enemy_num].x
				&& playerY + (kbItemboxTall >> 1) + 20480 + lsy > g_enemies[enemy_num].y + offsetY
				&& playerY + (kbItemboxTall >> 1) - 20480 + lsy < g_enemies[enemy_num].y + offsetY)
			{
				removeFlag(16384);
				addFlag(32768);
			}
	
			if(g_curDist > 2048)
			{
				removeFlag(16384);
				addFlag(32768);
			}
		}
	
		if((statex & 0x8200) != 0)
		{
			saveRecord();
		}
	}
	
	// Checks the player against enemies and items. Returns true when the player
	// landed on or was launched by an item.
	private static boolean checkCollisions()
	{
		if(!unskippable && (statex & 0x18e00) == 0)
		{
			int monsterPos;
			
			// enemies live in a ring buffer of 10
			for(int j = enemyHead; j < enemyTail + 10
				&& (monsterPos = enemyHead < enemyTail ? j : j < 10 ? j : j - 10) != enemyTail; j++)
			{
				int spriteX = g_enemies[monsterPos].x;
				int spriteY = g_enemies[monsterPos].y - lsy;
	
				if(g_enemies[monsterPos].type == 4 && (statex & 0x177) == 0)
				{
					int left = spriteX - fixedDivide(33792, scaleX) - (kbItemboxWide >> 1);
					int right = spriteX + fixedDivide(33792, scaleX) + (kbItemboxWide >> 1);
					int top = spriteY - fixedDivide(33792, scaleY) - kbItemboxTall;
					int bottom = spriteY + fixedDivide(33792, scaleY);
					
					if(playerX >= left && playerX <= right && playerY >= top && playerY <= bottom)
					{
						addFlag(256);
						enemy_num = monsterPos;
						velX = 0;
						gravity = 0;
						anchorX = -(playerX - g_enemies[monsterPos].x);
						velY = -(playerY + lsy + (kbItemboxTall >> 1) - g_enemies[monsterPos].y);
						playSound(5, 128, 1);
						resetFlags();
					}
				}
				else
				{
					int halfW;
					int halfH;
					
					switch(g_enemies[monsterPos].type)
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
					
					if(hitTest(spriteX, spriteY, hitW << 1, hitH << 1))
					{
						if(g_enemies[monsterPos].type == 11)
						{
							g_enemies[monsterPos].type = 22;
						}
						else
						{
							g_enemies[monsterPos].type = 20;
							resetFlags();
						}
					}
					else if((statex & 0x70) != 0)
					{
						int reach = hitH + fixedDivide(55296, scaleY);
						
						if(playerX >= spriteX - hitW && playerX <= spriteX + hitW
							&& playerY >= spriteY - reach - (kbItemboxTall >> 1)
							&& playerY <= spriteY + reach - (kbItemboxTall >> 1)
							&& g_enemies[monsterPos].hitVel == 0)
						{
							g_enemies[monsterPos].type = 20;
							resetFlags();
						}
					}
					else if((statex & 7) == 0)
					{
						if(g_enemies[monsterPos].type == 6)
						{
							spriteY = g_enemies[monsterPos].y - lsy;
							hitW = fixedDivide(63488, scaleX);
							hitH = fixedDivide(90112, scaleY);
						}
						
						int reachX = hitW + (kbItemboxWide >> 1);
						int reachY = hitH + (kbItemboxTall >> 1);
						
						if(playerX >= spriteX - reachX && playerX <= spriteX + reachX
							&& playerY >= spriteY - reachY - (kbItemboxTall >> 1)
							&& playerY <= spriteY + reachY - (kbItemboxTall >> 1)
							&& g_enemies[monsterPos].hitVel == 0)
						{
							if(velY >= 0 && (statex & 0x3000) == 0)
							{
								if(g_enemies[monsterPos].type != 6)
								{
									addFlag(2048);
									velY = 0;
									velX = -velX;
									resetFlags();
								}
								else
								{
									addFlag(16384);
									playSound(17, 128, 1);
									resetFlags();
									enemy_num = monsterPos;
									anchorX = -(playerX - g_enemies[monsterPos].x);
									velY = -(playerY + lsy + (kbItemboxTall >> 1) - (g_enemies[monsterPos].y + reachY));
									velX = 0;
									gravity = 0;
								}
							}
							else if(velY < 0)
							{
								// hit from below: the enemy takes the player's speed
								g_enemies[monsterPos].hitVel = velY;
								velY = 1843200;
								resetFlags();
							}
						}
						else if(g_enemies[monsterPos].y - lsy < (maxY << 2) - maxY >> 1
							&& g_enemies[monsterPos].y - lsy > 0
							&& g_enemies[monsterPos].type != 4
							&& g_enemies[monsterPos].type != 20)
						{
							if(g_enemies[monsterPos].type == 6 && !nearGround)
								nearGround = true;
							
							if(g_enemies[monsterPos].type != 6 && !groundMonster)
								groundMonster = true;
						}
					}
				}
			}
	
			int itemPos;
			
			// items live in a ring buffer of 100
			for(int j = g_firstMarker; j < g_lastMarker + 100
				&& (itemPos = g_firstMarker < g_lastMarker ? j : j < 100 ? j : j - 100) != g_lastMarker; j++)
			{
				int spriteX = g_explode[itemPos].x;
				int spriteY = g_explode[itemPos].y - lsy;
				int thrownID = g_explode[itemPos].flags;
				int minTall;
				int top = spriteY - ((minTall = fixedDivide(22528, scaleY)) > platformDepth ? minTall : platformDepth);
				int left = spriteX - (platformWidth >> 1) - (kbItemboxWide >> 1);
				int right = spriteX + (platformWidth >> 1) + (kbItemboxWide >> 1);
	
				if((thrownID & 8) != 0)
				{
					int itemLeft = spriteX + g_explode[itemPos].itemOffset - fixedDivide(12288, scaleX) - (kbItemboxWide >> 1);
					int itemRight = spriteX + g_explode[itemPos].itemOffset + fixedDivide(12288, scaleX) + (kbItemboxWide >> 1);
					int itemTop = spriteY;
					int itemBottom = spriteY + fixedDivide(16384, scaleY);
	
					if(velY < 0 && playerX >= itemLeft && playerX <= itemRight
						&& playerY >= itemTop && playerY <= itemBottom)
					{
						playerY = spriteY + 38912;
						velY = jumpScaler;
						gravity = -baseGravity;
						g_explode[itemPos].flags &= ~8;
						g_explode[itemPos].flags |= 0x40;
						return true;
					}
				}
				else if((thrownID & 0x10) != 0 && (statex & 0x77) == 0)
				{
					int itemLeft = spriteX + g_explode[itemPos].itemOffset - fixedDivide(17408, scaleX) - (kbItemboxWide >> 1);
					int itemRight = spriteX + g_explode[itemPos].itemOffset + fixedDivide(17408, scaleX) + (kbItemboxWide >> 1);
					int itemTop = spriteY - kbItemboxTall;
					int itemBottom = spriteY + fixedDivide(53248, scaleY);
	
					if(playerX >= itemLeft && playerX <= itemRight && playerY >= itemTop && playerY <= itemBottom)
					{
						boostCount++;
						velY = 1105920;
						gravity = 1253376;
						g_explode[itemPos].flags &= ~0x10;
						addFlag(1);
						return true;
					}
				}
				else if((thrownID & 0x20) != 0 && (statex & 0x77) == 0)
				{
					int itemLeft = spriteX + g_explode[itemPos].itemOffset - fixedDivide(23552, scaleX) - (kbItemboxWide >> 1);
					int itemRight = spriteX + g_explode[itemPos].itemOffset + fixedDivide(23552, scaleX) + (kbItemboxWide >> 1);
					int itemTop = spriteY - kbItemboxTall;
					int itemBottom = spriteY + fixedDivide(40960, scaleY);
	
					if(playerX >= itemLeft && playerX <= itemRight && playerY >= itemTop && playerY <= itemBottom)
					{
						g_explode[itemPos].flags &= ~0x20;
						addFlag(16);
						
						if(velY > 0)
						{
							gravity = fixedDivide(1228800 - velY, 2730);
						}
						else
						{
							velY = 245760;
							gravity = 737280;
						}
					}
				}
				else if((thrownID & 0x80) != 0)
				{
					int itemLeft = spriteX + g_explode[itemPos].itemOffset - fixedDivide(26624, scaleX) - (kbItemboxWide >> 1);
					int itemRight = spriteX + g_explode[itemPos].itemOffset + fixedDivide(26624, scaleX) + (kbItemboxWide >> 1);
					int itemTop = spriteY - kbItemboxTall;
					int itemBottom = spriteY + fixedDivide(51200, scaleY);
	
					if(playerX >= itemLeft && playerX <= itemRight && playerY >= itemTop && playerY <= itemBottom)
					{
						g_explode[itemPos].flags &= ~0x80;
						addFlag(4096);
					}
				}
	
				// landing on a platform while falling
				if(thrownID <= 2097156 && velY < 0 && playerX >= left && playerX <= right
					&& playerY >= top && playerY <= spriteY)
				{
					if(thrownID < 2097152)
					{
						playerY = spriteY - fixedDivide(6144, scaleY);
						velY = bounceVelY;
						gravity = -baseGravity;
						
						if(thrownID == 2)
							g_explode[itemPos].flags = 1073741824;
						
						return true;
					}
					
					int keepBits = g_explode[itemPos].flags & 4;
					g_explode[itemPos].flags = 0x400000 | keepBits;
					g_explode[itemPos].time = gameTime;
				}
			}
	
			return false;
		}
	
		return false;
	}

	
	private static void readSoundFlag()
	{
		// check save data
		boolean enabled = false;
		if(saveBuf[4]==1) enabled = true;		
		sound_enabled = enabled;
	}
    

    // Shows the next of three info texts, then closes the dialog.
    private static void showLoadingMessage()
    {
		String str;
		nextInfo++;
	
		if(nextInfo == 1)
		{
			str = strings[64] + '\n' + strings[66];
		}
		else if(nextInfo == 2)
			str=strings[65];
		else if(nextInfo == 3)
			str=strings[67];
		else
		{
			resetDialog();
			sound_enabled = false;
			return;
		}
	
		showText(str, 68, (short) 1);
    }
    
	// Reset stage
	private static void resetLevel()
	{
		resetCounters();
		resetState();
		start_flag = false;
	
		lsy = 0; 
		cs_odist = 0;
		scrollsy = 0;
		saveFlagClear = false;
		if(saveBuf[3]==0) saveFlagClear = true;
		resetStats();
		g_maxBlizzard = 0;
		particleCount = 0;
		groundMonster = false;
		nearGround = false;
		off_screen_flag = false;
	}
	
	private static void restartGame()
	{
		resetLevel();
		
		unskippable = false;
		reset();
	}
	
	// Load in a level
	private static void loadLevel()
	{
		levelOffsets[2536] = 2;
		levelOffsets[2548] = 2;
		levelOffsets[2584] = 2;
	
		resetLevel();
			
		if(!g_authorized)
		{
			unskippable = false;
		}
		else
		{
			cs_odist = -1;
			saveRecord();
			g_authorized = false;
		}
	
		// load levels
		loadBuffer(3);
		loadStrings(3);

		// initialize sound memory
		if(!soundReady) initSounds();
	
		if(levelSaveData[0]<=0)
		{
			levelSaveData[0]=1;
					
			// check save data
			if(saveBuf[0]!=0) saveSound();
		}
		
		byterestables = loadChunk(chunkTable[73], chunkTable[74], chunkTable[75], (byte[]) null);

		// chunk table entries come in triples starting at index 73
		tileMaps = new short[8];
		orbMaps = new short[23];
		
		short baseptr = 0;
		for(short i=0; i<tileMaps.length-1; i++)
		{	
			short[] f = loadShortChunk(chunkTable[73 + (i+1)*3], chunkTable[73 + ((i+1)*3+1)],
				chunkTable[73 + ((i+1)*3+2)], (short[]) null);
   			
			tileMaps[i] = baseptr;
			baseptr += f.length;
		}
		
		tileMaps[tileMaps.length-1] = baseptr;
		
		for(short i=0; i<orbMaps.length-1; i++)
		{
			short[] f = loadShortChunk(chunkTable[73 + (i+8)*3], chunkTable[73 + ((i+8)*3+1)],
				chunkTable[73 + ((i+8)*3+2)], (short[]) null);
			
			orbMaps[i] = baseptr;
			baseptr += f.length;
		}
		
		orbMaps[orbMaps.length-1] = baseptr;
		
		spaMaps = new short[baseptr];

		for(short i=0; i<tileMaps.length-1; i++)
		{	
			short[] f = loadShortChunk(chunkTable[73 + (i+1)*3], chunkTable[73 + ((i+1)*3+1)],
				chunkTable[73 + ((i+1)*3+2)], (short[]) null);
		
			System.arraycopy(f, 0, spaMaps, tileMaps[i], f.length);
		}
	
		for(short i=0; i<orbMaps.length-1; i++)
		{
			short[] f = loadShortChunk(chunkTable[73 + (i+8)*3], chunkTable[73 + ((i+8)*3+1)],
				chunkTable[73 + ((i+8)*3+2)], (short[]) null);
		
			System.arraycopy(f, 0, spaMaps, orbMaps[i], f.length);
		}
        
		mapScrollX = 0;
		mapScrollY = 0;
		mapLimitX = 127;
		mapLimitY = 4194303;
		
		resetCounters();
		orbGracePeriod = 0;
	}
	
	private static void unloadLevel()
	{
		levelOffsets[2536] = 0;
		levelOffsets[2548] = 0;
		levelOffsets[2584] = 0;

		// release resources
		releaseBuffer(3);
		clearStrings(3);

		if(soundReady)
		{
			stopChannel(0);

			// close the level's players of the listed kinds
			if(levelSaveData[0]==2)
			{
				short first = levelOffsets[2415];
				short count = levelOffsets[2414];
				for(int i=first; i<(first+count); i++)	
				{
					byte kind;
					if((kind = resourceTypes[i+3875])==1 ||
						kind==4 ||
						kind==3 ||
						kind==9 ||
						kind==16 ||
						kind==15)
					{
						short sound = levelOffsets[i+2416];
						try
						{
							if(freeFX[sound] instanceof Player)
								((Player)freeFX[sound]).close();
							freeFX[sound]=null;
						}
						catch(Exception e) {} 
					}
				}
			}
	
			levelSaveData[0] = 0;
		}
	
		byterestables=null;
		byterestables=null;
		
		spaMaps = null;
		spaMaps = null;
		
		orbMaps=null;
		orbMaps=null;
	
		tileMaps=null;
		tileMaps=null;
		
		unskippable = true;
		clearLevelObjects();
		resetCamera();
			
		lsy = 0;
	}
	
	private static void markReady()
	{
		start_flag = true;
		resetInfo = 0;
	}

}
