import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameData, PlayerListener {

	public boolean running;
	public static GameCanvas instance = null;

	public Controller controller;
	
	private static long lastTime = 0L; //最後Tick時間
	public static long animTickA = 0L;
	public static long animTickB = 0L;
	public static long elapsedTime = 0L;
	public static long startTime;			//開始時間
	static int command	= -1;
	public static long frameCounter;
	private boolean focused 	= true;
	public static short screenWidth = 176;
	public static short screenHeight = 208; //画面サイズ

	public static short offsetX = 0;	

	
	private boolean needsRedraw 	= false; 				//画面描画UP

	private boolean active 		= true;
	public static int textHeight 	= 0;
	static int borderSize 		= 0;
	public static int cellSpan 	= 0;

	static SpriteSheet bgLayer 	= null;
	static SpriteSheet altSheet 			= null;
	static SpriteSheet cache 		= null;
	
	public static String fontName = GameData.STRINGS[0];
	
	Stage stage;
	boolean animated 			= true;
	private char[] charBuffer; //入力バッファ
	private int charCount;																	//文字数
	private int[][] charPositions;
	private String currentLine; 					//入力行
	private int[] cursorRect; 		//カーソル矩形
	private int[] highlightRect; 	//カーソル矩形ハイライト
	private int[] animDelays;
	private int animIndex;
	private int margin; 					//メッセージ余白
	private String[] lines; 								//メッセージ列		
	private int lowIndex;
	private int highIndex;
	private int[] clipRect = {0, 0, 0, 0, 0, 0};
	private boolean clipValid = true;
	
	//スクロール用
	private int coinCount 	= 0; 					//スクロール位置
	private int lifeCount 	= 0; 					//スクロール位置(target)
	private int comboCount 	= 0; 					//前回のsc値
	private boolean comboActive 	= false;

	private String[] labels2 	= {"",""};
	
	private int messageTimer;
	private int[] cursorInfo 	= {0,0,0};// カーソル
	private int[] arrowPos 	= {0,0,0,0,0,0};
	private short itemCount2;
	private boolean actionDone;
	
	
	private int[] arrowAnim = {0,0}; 			//アニメーション

	private boolean arrowDirty = false;
	int cameraX;
	int cameraY;
	int buildBackBuffer;
	private short[] sinTable;

	int fixedShift 				= 10; 					//固定小数
	private int[][] sizes;
	public int[] ballBox 	= { 0, 0, 0, 0, 0, 0 };
	private int[] ballSpeed2;
	private int enemyCount;
	private int enemyIndex;
	public int ballX;
	public int ballY;
	long frameDelta;
	private long deltaTime;
	private int[][] objects;
	private int ballCount;
	int[][] ballData;
	private boolean[] active2;
	private int cellShift; 
	private int bonusCount 		= 0;
	private int bonusTimer 		= 0;
	private int[] bonusPos;
	private int[][][] animationFrames;
	private int[][][] cellBuffer;
	private int[][] cellCounts;
	private int cellCapacity;
	private int[][] tileMap;
	private int[] entityTypes;
	int lives;
	private int[][] animFrames2;
	private int effectCount;
	private boolean bossAwake;
	private int[][] bollData;
	private int[][] itemPos;
	private int itemX;
	private int itemY;
	private int[][] buttonRects;
	private int buttonCount;
	public String[] labels;
	public int[] highScores; 						//HI-SCORE
	private int[] highScoreX;
	boolean chainFinished;
	private int bannerHeight;
	private int timerMs = 187; 					//タイマー
	private int bobCounter;
	private boolean bobDirection;			//上下フラグ
	private int comboTimer;
	private int comboStreak;
	private int ballTimer;
	private int flashTimer;
	private int pauseTimer;
	private int chainCount;
	private boolean chainBroken;
	private int hitX;
	public static Vector effectQueue; //エフェクト管理
	static Image backBuffer;
	public int frameNumber = 0; 
	public int activeSlot; 
	public int[][] slotValues; 

	/**
	 * Each timer counts down by frameDelta, and its expiry action runs once, on the frame it would
	 * reach zero or below.
	 */
	private void updateTimers() {
		if (timerMs - this.frameDelta > 0L) {
			this.timerMs -= this.frameDelta;
		} else {
			// The overshoot carries into the next 187 ms period so the phase does not drift; for
			// example timerMs 10 and frameDelta 30 give 10 - 30 + 187 = 167.
			this.timerMs = (this.timerMs - (int)this.frameDelta + 187);
			// bobCounter swings between -1 and 1, one step per period, and stays one extra period
			// at each end while the direction flips.
			if (!bobDirection) {
				if (bobCounter < 1) bobCounter++;
				else bobDirection = true;
			} else {
				if (bobCounter > -1) bobCounter--;
				else bobDirection = false;
			}
		}

		if (comboTimer > 0) {
			if (comboTimer - this.frameDelta > 0L) {
				comboTimer -= this.frameDelta;
			} else {
				comboTimer = 0;
				// When the timer expires, ballX goes back to ballY and every speed at or below
				// enemyCount is raised by enemyIndex.
				this.ballX = this.ballY;
				for (int i = 0; i < ballCount; i++) {
					if (ballSpeed2[i] <= enemyCount) ballSpeed2[i] += enemyIndex;
				}
			}
		}

		if (comboStreak > 0) {
			if (comboStreak - this.frameDelta > 0L) {
				comboStreak -= frameDelta;
			} else {
				comboStreak = 0;
				this.ballX = this.ballY;
				for (int i = 0; i < ballCount; i++) {
					if (ballSpeed2[i] >= enemyCount) ballSpeed2[i] -= enemyIndex;
				}
			}
		}

		if (ballTimer > 0) {
			if (ballTimer - this.frameDelta > 0L) {
				ballTimer -= this.frameDelta;
			} else {
				ballTimer = 0;
				setCurrentMode(0);
			}
		}

		if (flashTimer > 0) {
			if (flashTimer - this.frameDelta > 0L) {
				flashTimer -= this.frameDelta;
				if (chainBroken) {
					chainBroken = false;
					int hitOffset = (Gfx.frameSize(bgLayer,
							184, 0) - Gfx.frameSize(bgLayer, 179, 0)) >> 1;
					// Horizontal overlap test in pixels. ballBox holds fixed-point values with
					// fixedShift fractional bits, so with fixedShift 10 a value of 51200 is pixel
					// 50.
					if (hitX - hitOffset <= ballBox[2] >> fixedShift
							&& hitX + Gfx.frameSize(bgLayer, 179, 0)
							>= ballBox[0] >> fixedShift) {
						onPlayerHit(-1);
						if (lives > 0) lives--;
						layoutButtons(false);
						clampHorizontal(0);
						if (pauseTimer == 0) {
							// The 3750 ms pause starts only if none is already running, and ballX
							// drops to 35% of ballY during it; for example ballY 1000 gives 350.
							pauseTimer = 3750;
							this.ballX = 35 * this.ballY / 100;
						}
						// Moving hitX far off screen means the same flash cannot register a second
						// hit.
						hitX = -1000;
					}
					queueDrawRecord(
							4,
							Gfx.randomBetween(
									cameraX >> fixedShift, (buildBackBuffer >> fixedShift)
									- Gfx.frameSize(bgLayer, 184, 0)),
							(ballBox[1] >> fixedShift)
							- Gfx.frameSize(bgLayer, 179, 1),
							(int) animTickB, 2, 0, 0);
				}
			} else {
				flashTimer = 0;
				chainBroken = false;
			}
		}

		if (pauseTimer > 0) {
			if (pauseTimer - this.frameDelta > 0L) {
				pauseTimer -= this.frameDelta;
			} else {
				pauseTimer = 0;
				this.ballX = this.ballY;
			}
		}

		if (chainCount > 0) {
			if (chainCount - this.frameDelta > 0L) {
				chainCount -= this.frameDelta;
			} else {
				chainCount = 0;
				chainFinished = true;
				resetScroll();
			}
		}

		if (effectQueue.size() > 0) {
			for (int i = 0; i < effectQueue.size(); i++) {
				int[] entry = (int[]) effectQueue.elementAt(i);
				// Entry slots: [0] object index, [1] kind, [6] countdown in ms, [7] reload value,
				// [8] repeats left.
				if (entry[6] > 0) {
					if (entry[6] - this.frameDelta > 0L) {
						entry[6] -= this.frameDelta;
					} else {
						if (entry[1] == 19) {
							entry[6] = 0;
							drawObject(entry[0], true);
						} else if ((entry[1] == 35) || (entry[1] == 36)
								|| (entry[1] == 37)) {
							if (entry[8] > 0) {
								// Kinds 35 to 37 re-arm from entry[7] until entry[8] runs out,
								// then leave the queue and free their slot.
								entry[6] = entry[7];
								addDrawItem(entry[0], 17);
								entry[8]--;
							} else {
								effectQueue.removeElementAt(i);
								clearEffectSlot(entry[0]);
							}
						}
					}
				}
			}
		}

	}

	private void updateRespawns(boolean flag) {
		for (int i = 0; i < itemX; i++) {
			// itemPos rows are {object index, ms left}; each expiry re-arms 2250 ms, carrying the
			// overshoot.
			if (itemPos[i][1] - this.frameDelta > 0L) {
				itemPos[i][1] -= this.frameDelta;
			} else {
				itemPos[i][1] = 2250 + itemPos[i][1] - (int)this.frameDelta;
				int objIndex = itemPos[i][0];
				// State 1010 always returns to 10. The change from 10 to 1010 happens only when
				// flag is set.
				if (objects[objIndex][6] == 1010) {
					objects[objIndex][6] = 10;
					objects[objIndex][10] = 42;
					drawObject(objIndex, true);
				} else if (flag) {
					objects[objIndex][6] = 1010;
					objects[objIndex][10] = 2;
					drawObject(objIndex, true);
				}
			}
		}
	}

	// table lookup by quadrant, angle in degrees 0..359
	private int sin(int angle) {
		if (angle < 90) {
			return sinTable[angle];
		} else if (angle < 180) {
			return sinTable[180 - angle];
		} else if (angle < 270) {
			return -sinTable[angle - 180];
		} else {
			return -sinTable[360 - angle];
		}
	}
	
	private int cos(int angle) {
		if (angle < 90) {
			return sineTable[angle];
		} else if (angle < 180) {
			return sineTable[180 - angle];
		} else if (angle < 270) {
			return -sineTable[angle - 180];
		} else {
			return -sineTable[360 - angle];
		}
	}
	
	// grid cell range covered by an object, clamped to the grid
	private int[] getTileBounds(int i, int j, int k, int l, int i1, int j1, int k1) {
		int arr[] = new int[5];
		if (i1 == 0) {
			// A nonzero objects[j][0] marks a square given by x, y and size [5]. The -1 keeps an
			// edge lying exactly on a cell boundary in the lower cell; for example x 64, size 32,
			// shift 5 gives cells 1 to 2.
			if (objects[j1][0] == 0) {
				i = objects[j1][1] >> cellShift;
				j = objects[j1][2] >> cellShift;
				k = objects[j1][3] >> cellShift;
				l = objects[j1][4] >> cellShift;
			} else {
				i = objects[j1][1] - 1 >> cellShift;
				j = objects[j1][2] - 1 >> cellShift;
				k = objects[j1][1] + objects[j1][5] - 1 >> cellShift;
				l = objects[j1][2] + objects[j1][5] - 1 >> cellShift;
			}
		}
		else if (i1 == 1) {
			if (k1 == 0) {
				i = ballData[j1][1] >> cellShift;
				j = ballData[j1][2] >> cellShift;
				k = ballData[j1][5] >> cellShift;
				l = ballData[j1][6] >> cellShift;
			} else if (k1 == 1) {
				i = tileMap[j1][1] >> cellShift;
				j = tileMap[j1][2] >> cellShift;
				k = tileMap[j1][3] >> cellShift;
				l = tileMap[j1][4] >> cellShift;
			} else if (k1 == 2) {
				i = bollData[j1][1] >> cellShift;
				j = bollData[j1][2] >> cellShift;
				k = bollData[j1][3] >> cellShift;
				l = bollData[j1][4] >> cellShift;
			}
		}
		// Clamps to a grid of bonusCount columns by bonusTimer rows, so bounds that are partly
		// off-grid still land in edge cells.
		if (i < 0) i = 0;
		if (k < 0) k = 0;
		if (j < 0) j = 0;
		if (l < 0) l = 0;
		if (i >= bonusCount) i = bonusCount - 1;
		if (k >= bonusCount) k = bonusCount - 1;
		if (j >= bonusTimer) j = bonusTimer - 1;
		if (l >= bonusTimer) l = bonusTimer - 1;
		arr[0] = i;
		arr[1] = j;
		arr[2] = k;
		arr[3] = l;
		return arr;
	}
	
	/**
	 * Stores index + 1 so that 0 can mean an empty slot. When all cellCapacity slots are taken,
	 * the object is not added to that cell.
	 */
	private void addToCell(int i, int j, int k) {
		for (int l = 0; l < cellCapacity; l++) {
			if (cellBuffer[i][j][l] == 0) {
				cellBuffer[i][j][l] = k + 1;
				cellCounts[i][j]++;
				return;
			}
		}
	}

	private void initSortIndex(int from, int to) {
		bonusPos = new int[activeSlot];
		for (int i = from; i < to; i++) bonusPos[i] = i;

	}
	
	private void buildCellLists(int from, int to, boolean flag) { // cell show obj lists
		if (stage.frozen) return;
		for (int j = from; j < to; j++) {
			int bounds[];
			// With flag set, slots below activeSlot whose type has value 1 are skipped, and so are
			// objects whose [7] is not positive.
			if ((!flag || (j >= activeSlot || slotValues[entityTypes[j]][1] != 1) && objects[j][7] > 0) && (bounds = getTileBounds(0, 0, 0, 0, 0, j, 0))[4] != 1) {
				int minT = bounds[0];
				int minY = bounds[1];
				int maxT = bounds[2];
				int maxY = bounds[3];
				if (minT == maxT) {
					addToCell(minT, minY, j);
					if (minY != maxY) {
						for (int i1 = minY + 1; i1 <= maxY; i1++)
							addToCell(minT, i1, j);

					}
				} else {
					for (int i1 = minT; i1 <= maxT; i1++) {
						addToCell(i1, minY, j);
						if (minY != maxY) {
							for (int j1 = minY + 1; j1 <= maxY; j1++)
								addToCell(i1, j1, j);

						}
					}
				}
			}
		}

		// Only a full rebuild copies each cell list into animationFrames, with arrays sized
		// exactly to the count.
		if(!flag) {
			for (int k = 0; k < bonusCount; k++) {
				for (int l = 0; l < bonusTimer; l++) {
					int i1 = cellCounts[k][l];
					animationFrames[k][l] = new int[i1];
					for (int k1 = 0; k1 < i1; k1++) {
						animationFrames[k][l][k1] = cellBuffer[k][l][k1];
					}
				}
			}
		}
	}

	private void updatePhase(boolean flag) {
		if (!bossAwake)
			return;
		// effectCount only moves forward: 0 to 1 grows the matching balls, and 1 to 2 shrinks them
		// back and ends the phase. Each step runs at most once.
		if (effectCount == 0 && flag) {
			effectCount = 1;
			for (int i = 0; i < ballCount; i++) {
				if (active2[i] && ballData[i][8] == 5 && ballData[i][9] == 3) {
					// Grows each edge outward by 1.5 * itemY; for example itemY 8 gives 12. The
					// shrink step below must use the same amount to restore the box.
					int j = 3 * itemY >> 1;
					ballData[i][1] -= j;
					ballData[i][2] -= j;
					ballData[i][5] += j;
					ballData[i][6] += j;
					sizes[i][0] += j;
					ballData[i][7] = 6;
					queueDrawRecord(9, ballData[i][3] >> fixedShift, ballData[i][4]
							>> fixedShift, (int) animTickB, 0, 0, 0);
				}
			}
		} else if ((effectCount == 1) && !flag) {
			effectCount = 2;
			for (int k = 0; k < ballCount; k++) {
				if (active2[k] && ballData[k][8] == 5 && ballData[k][9] == 3) {
					int l = 3 * itemY >> 1;
					ballData[k][1] += l;
					ballData[k][2] += l;
					ballData[k][5] -= l;
					ballData[k][6] -= l;
					sizes[k][0] -= l;
					ballData[k][8] = 0;
					ballData[k][9] = 0;
					ballData[k][7] = animFrames2[ballData[k][9]][sizes[k][1]];
				}
			}
			setCurrentMode(0);
			bossAwake = false;
		}
	}

	private void layoutMessage(String s, String s1, int i, boolean flag,
			boolean flag1, boolean flag2, int j, int k, boolean flag3) {
		int l = 0;
		int i1 = 0;
		actionDone = true;
		int j1 = cameraY >> fixedShift;
		int k1 = bannerHeight;
		int l1 = Gfx.frameSize(Gfx.uiSheet, 159, 1)
				+ 4;
		if (k == 0 || k == 1) {
			// The default width is 15/16 of the screen, rounded to a multiple of 16; 176 gives 15
			// * 11 = 165. A nonzero j gives j/(j+1) of the screen instead.
			if (j != 0)
				l = j * screenWidth / (j + 1);
			else
				l = 15 * (screenWidth >> 4);
			if (flag)
				i1 = screenHeight - j1 - k1;
			else
				i1 = screenHeight - l1;
		} else if ((k == 2) || (k == 3)) {
			l = screenWidth;
			i1 = backBuffer.getHeight();
		}
		int marginX = Gfx.frameSize(Gfx.uiSheet, 149,
				0) << 1;
		int i2 = Gfx.frameSize(Gfx.uiSheet, 152,
				0);

		if (s!=""){
			s1 = (new StringBuffer()).append(s).append("\n\n").append(s1).toString();
		}

		if (flag1) l = screenWidth;
		// The box width is rounded down to whole border tiles, so the text width is j2 minus both
		// margins.
		int tileCount = (l - marginX) / i2;
		int j2 = marginX + tileCount * i2;
		if (s=="")
			messageTimer = 0;
		else {
			lines = Gfx.wrapText(s, (byte) 0, j2 - (margin << 1));
			// Title lines come first in lines, and messageTimer holds their count plus one for the
			// blank separator line.
			messageTimer = lines.length + 1;
		}
		lines = Gfx.wrapText(s1, (byte) 0, j2 - (margin << 1));
		highIndex = lines.length;
		if (i != 0) {
			for (int k2 = highIndex; k2 < i; k2++)
				s1 = (new StringBuffer()).append(s1).append("\n").toString();

			lines = Gfx.wrapText(s1, (byte) 0, j2 - (margin << 1));
			highIndex = lines.length;
		}
		int boxX = screenWidth - j2 >> 1;
		// lowIndex is how many rows fit. When all lines fit, it shrinks to the line count, unless
		// flag1 forces full height.
		lowIndex = (i1 - (margin << 1)) / cellSpan;
		if (highIndex < lowIndex && !flag1)
			lowIndex = highIndex;
		int boxH = lowIndex * cellSpan + (margin << 1);
		int l2 = 0;
		if (i > 0) lowIndex = i;
		if (k == 0) {
			if (flag)
				l2 = j1 + (screenHeight - j1 - k1 - boxH >> 1);
			else
				l2 = screenHeight - l1 - boxH >> 1;
		} else if (k == 1) {
			int rowsH = lowIndex * cellSpan + (margin << 1);
			boxX = screenWidth - j2 >> 1;
			l2 = screenHeight - l1 - rowsH + 2;
		} else if (k == 2) {
			int rowsH = lowIndex * cellSpan + (margin << 1);
			boxX = screenWidth - j2 >> 1;
			l2 = screenHeight - l1 - rowsH - 2;
		} else if (k == 3) {
			int rowsH = lowIndex * cellSpan + (margin << 1);
			boxX = screenWidth - j2 >> 1;
			l2 = screenHeight - l1 - rowsH - 2;
		}
		// buttonRects collects border tiles as {x, y, frame}: the top row, then the side pairs,
		// then the bottom row.
		buttonCount = 0;
		buttonRects[buttonCount][0] = boxX;
		buttonRects[buttonCount][1] = l2;
		buttonRects[buttonCount++][2] = 149;
		int k2 = boxX + Gfx.frameSize(Gfx.uiSheet, 149,
				0);
		for (int i3 = 0; i3 < tileCount; i3++) {
			buttonRects[buttonCount][0] = k2;
			buttonRects[buttonCount][1] = l2;
			buttonRects[buttonCount++][2] = 152;
			k2 += Gfx.frameSize(Gfx.uiSheet, 152,
					0);
		}

		animDelays = new int[highIndex];
		if (flag2) {
			for (int k3 = 0; k3 < highIndex; k3++)
				animDelays[k3] = boxX
						+ margin
						+ (j2 - (margin << 1) - Gfx
								.textWidth(lines[k3], (byte) 0) >> 1);

		} else {
			for (int j3 = 0; j3 < messageTimer; j3++)
				animDelays[j3] = boxX
						+ margin
						+ (j2 - (margin << 1) - Gfx
								.textWidth(lines[j3], (byte) 0) >> 1);

			int l3 = 0;
			if (command != 1033) {
				for (int i4 = messageTimer; i4 < highIndex; i4++) {
					int i5;
					if ((i5 = Gfx.textWidth(lines[i4],
							(byte) 0)) > l3)
						l3 = i5;
				}

				l3 = 1 + (j2 - (margin << 1) - l3 >> 1);
			}
			for (int j4 = messageTimer; j4 < highIndex; j4++)
				animDelays[j4] = boxX + margin + l3;
		}

		animIndex = l2 + margin;
		itemCount2 = (short) buttonCount;
		buttonRects[buttonCount][0] = k2;
		buttonRects[buttonCount][1] = l2;
		buttonRects[buttonCount++][2] = 155;
		int rowY = l2 + Gfx.frameSize(Gfx.uiSheet, 149,
				1);
		clipRect[0] = boxX + margin;
		clipRect[1] = l2 + margin - 1;
		int endY = l2 + lowIndex * cellSpan;
		for (; rowY < endY; rowY += Gfx.frameSize(Gfx.uiSheet, 151,
				1)) {
			buttonRects[buttonCount][0] = k2;
			buttonRects[buttonCount][1] = rowY;
			buttonRects[buttonCount++][2] = 153;
			buttonRects[buttonCount][0] = boxX;
			buttonRects[buttonCount][1] = rowY;
			buttonRects[buttonCount++][2] = 151;
		}

		buttonRects[buttonCount][0] = boxX;
		buttonRects[buttonCount][1] = rowY;
		buttonRects[buttonCount++][2] = 150;
		int k4 = boxX + Gfx.frameSize(Gfx.uiSheet, 149,
				0);
		for (int j5 = 0; j5 < tileCount; j5++) {
			buttonRects[buttonCount][0] = k4;
			buttonRects[buttonCount][1] = rowY;
			buttonRects[buttonCount++][2] = 154;
			k4 += Gfx.frameSize(Gfx.uiSheet, 154,
					0);
		}

		clipRect[2] = k4 - clipRect[0];
		clipRect[3] = (lowIndex * cellSpan - borderSize) + 4;
		buttonRects[buttonCount][0] = k4;
		buttonRects[buttonCount][1] = rowY;
		buttonRects[buttonCount++][2] = 156;
		clipValid = false;
		coinCount = 0;
		// Scrolling turns on only when lines overflow. One row is given up for the arrows, and the
		// offset is kept within 0 to highIndex - lowIndex.
		if (lowIndex < highIndex) {
			clipValid = true;
			lowIndex--;
			updateScroll2();
			if (coinCount <= 0)  coinCount = 0;
			else if (coinCount >= highIndex - lowIndex)
				coinCount = highIndex - lowIndex;
			arrowPos[0] = 0;
			arrowPos[1] = (screenWidth >> 1)
					- 3 * (Gfx.frameSize(Gfx.uiSheet, 142, 0) >> 1);
			arrowPos[2] = animIndex + cellSpan * lowIndex
					+ (cellSpan - Gfx.frameSize(Gfx.uiSheet, 142, 1) >> 1)
					+ (borderSize >> 1);
			arrowPos[3] = 1;
			arrowPos[4] = (screenWidth >> 1)
					+ (Gfx.frameSize(Gfx.uiSheet, 142, 0) >> 1);
			arrowPos[5] = arrowPos[2];
		}
		if (comboCount != coinCount) updateScroll2();

		if (command == 5) {
			for (int k5 = 0; k5 < charCount; k5++) charPositions[k5][1] += animIndex + cellSpan;
			cursorRect[1] += animIndex;
			cursorRect[3] += animIndex;
			highlightRect[1] = animIndex + textHeight + cellSpan + borderSize;
		}
		if (command == 1032 || command == 1034 || command == 14 || command == 20240
				|| command == 2088 || command == 15 || command == 200 || command == 1037 || command == 16
				|| command == 2 || command == 2089 || command ==2024) {
			if (comboActive) {
				// A pending comboActive selection moves the highlight and the scroll position to
				// row lifeCount, then is consumed.
				highlightRect[1] = animIndex + messageTimer * cellSpan + lifeCount
						* cellSpan;
				coinCount = lifeCount;
				frameNumber = lifeCount;
				lifeCount = 0;
				comboActive = false;
			} else {
				highlightRect[1] = animIndex + messageTimer * cellSpan;
			}
			cursorInfo[0] = 0;
			if (flag3) {
				cursorInfo[0] = 1;
				cursorInfo[1] = -Gfx.frameSize(Gfx.uiSheet, 145,
						0) + (cellSpan >> 1);
				cursorInfo[2] = highlightRect[3] - Gfx.frameSize(Gfx.uiSheet,
						145, 1) >> 1;
			}
		}
		initLabels();
		active = true;
		needsRedraw = true;
	}

	private void updateScroll2() {
		// Clamps coinCount to 0 through highIndex - lowIndex. Arrow state 0 hides an arrow, 1
		// shows it and 2 shows it lit, with a 150 ms timer started in arrowAnim.
		if (highIndex <= lowIndex) return;
		arrowPos[0] = 1;
		arrowPos[3] = 1;
		if (coinCount <= 0) {
			coinCount = 0;
			arrowPos[0] = 0;
		} else if (coinCount > highIndex - lowIndex) {
			coinCount = highIndex - lowIndex;
			arrowPos[3] = 0;
		}
		if (coinCount > comboCount) {
			arrowPos[3] = 2;
			arrowAnim[1] = 150;
		} else if (coinCount < comboCount) {
			arrowPos[0] = 2;
			arrowAnim[0] = 150;
		}
		// comboCount keeps the last offset, so the next call can tell which way the text scrolled.
		comboCount = coinCount;
		arrowDirty = true;
		needsRedraw = true;
	}

	private void paintText(Graphics g) {

		if (command == 1032 || command == 1034 || command == 14 || command == 20240 || command == 1037 || command == 2 || command == 2089 || command == 16 || command ==2024) {
			g.setColor(0x930301);
			g.fillRect(highlightRect[0], highlightRect[1], highlightRect[2],highlightRect[3]);
		} else if (command == 2088 || command == 15 || command == 200) {
			if (cursorInfo[0] == 1)	Gfx.drawText(g, highlightRect[0] + cursorInfo[1], highlightRect[1] + cursorInfo[2], ">",0);
		}

		for (int i = 0; i < messageTimer; i++) Gfx.drawText(g, animDelays[i], 
					animIndex + cellSpan * i, lines[i], 0);

		if (clipValid) {
				// Rows after the title are drawn from lines shifted by the scroll offset
				// coinCount.
				for (int k = messageTimer; k < lowIndex; k++) Gfx.drawText(g, animDelays[k + coinCount], 
								animIndex + cellSpan * k, lines[k + coinCount], 0);

			if (arrowPos[0] == 1) Gfx.drawFrame(g, Gfx.uiSheet, 142, arrowPos[1], arrowPos[2]);
			else if (arrowPos[0] == 2) Gfx.drawFrame(g, Gfx.uiSheet, 144, arrowPos[1], arrowPos[2]);
			if (arrowPos[3] == 1) Gfx.drawFrame(g, Gfx.uiSheet, 143, arrowPos[4], arrowPos[5]);
			else if (arrowPos[3] == 2) Gfx.drawFrame(g, Gfx.uiSheet, 180, arrowPos[4], arrowPos[5]);
		} else {
			for (int j1 = messageTimer; j1 < highIndex; j1++) Gfx.drawText(g, animDelays[j1], 
						animIndex + cellSpan * j1, lines[j1], 0);

		}
		if (command == 1033) {
			int i1 = lowIndex - messageTimer;
			for (int k1 = 0; k1 < i1; k1++) {
				// highScoreX[0] is the label column, and the score x is looked up per row after
				// it.
				Gfx.drawText(g, highScoreX[0], animIndex + cellSpan 
								* (k1 + messageTimer), labels[k1 + coinCount], 0);
				Gfx.drawText(g, highScoreX[k1 + 1 + coinCount], 
						animIndex + cellSpan * (k1 + messageTimer),
						(new StringBuffer()).append("").append(highScores[k1 + coinCount]).toString(), 0);
			}
		} else if (command == 5) {
			g.setColor(0x930301);
			g.fillRect(cursorRect[2], cursorRect[3], cursorRect[4],
					cursorRect[5]);
			Gfx.drawText(g, cursorRect[0], cursorRect[1], currentLine, 0);
			g.setColor(0x930301);
			g.fillRect(highlightRect[0], highlightRect[1], highlightRect[2],
					highlightRect[3]);
			for (int j2 = 0; j2 < charCount; j2++)
				Gfx.drawText(g, charPositions[j2][0],
						charPositions[j2][1],
						(new StringBuffer()).append("").append(charBuffer[j2]).toString(), 0);
		}
	}

	private void showMessage(String title, String text, boolean flag,
			boolean flag1, boolean flag2, int i) {
		layoutMessage(title, text, 0, flag, flag1, flag2, i, 0, false);
	}

	private void showMessageOptions(String s, String s1, boolean flag,
			String label1, String label2, int i, boolean flag1,
			boolean flag2, boolean flag3, int j, int k) {
		labels2[0] = label1;
		labels2[1] = label2;
		initLabels();
		layoutMessage(s, s1, i, flag1, flag2, flag3, j, k, flag);
	}

	
	// advances the game clock by the real time passed since the last call
	private void updateClock() {
		frameDelta = 0L;
		// deltaTime is the real time since the previous call, measured on the animTickA clock; for
		// example animTickA 1000 and lastTime 980 give 20.
		deltaTime = animTickA - lastTime;
		lastTime = animTickA;
		// Game timers only advance while focused is false. Otherwise frameDelta stays 0 and
		// elapsedTime keeps the gap between the two tick clocks, so animTickB resumes from that
		// gap instead of jumping.
		if (!focused){
			frameDelta = deltaTime;
			animTickB = animTickA - elapsedTime;
		} else {
			elapsedTime = animTickA - animTickB;
		}
		long now = System.currentTimeMillis() - startTime;
		// Moves animTickA forward by the wall-clock milliseconds passed since frameCounter was
		// last sampled, so it only increases.
		if (frameCounter != now) {
			animTickA = animTickA + (now - frameCounter);
			frameCounter = now;
		}
	}
	
}
