import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	private static final int STATE_MAINMENU = 1;

	private static final int STATE_OPTIONS = 20;

	public static Image backgroundImage;
	public static final StringBuffer textBuffer;
	public static Sprite[] sprites;
	public int imageCount;
	public int currentIndex2;
	public Hashtable loadedResources;
	public static int lineHeight;
	public static int gameState2;
	public static int level;
	public static boolean fullScreen;
	public static boolean musicOn;
	public int offsetX;
	public int offsetY;
	public int scrollOffset;

	public Vector highScoreNames;

	public Vector entities;

	public static byte difficulty;

	private Player musicPlayer;

	public HudPanel hud;

	public int scrollX;
	public int scrollY;

	public static int animTick2;
	public static int bonusScore;
	public static int archerCount;
	public static int cannonCount;
	public static int[] towerX;
	public static int[] towerY;
	public static int[] towerLevel;
	public static int comboCount;
	public static int bulletCount;
	public static int bonus;
	public static int animOffset;
	public static int rowCount;
	public static int nextCost;
	public static int nextDelay;
	public static int amount;
	public static int bonusTimer;
	public static int iconWidth;
	public static int flashTimer;
	public static Image coinImage;
	public static int viewX; // Смещение поля зрения по горизонтали
	public static int viewY; // Смещение поля зрения по вертикали
	// Во всех таблицах ниже значение -1979 означает свободную ячейку
	public static int[] enemyX2;
	public static int[] enemyY;
	public static byte[] enemyOffsetX;
	public static byte[] enemyOffsetY;
	public static int[] enemyWidth;
	public static int[] enemyHeight;
	public static byte[] enemyType3;
	public static byte[] enemyDead;
	public static byte[] enemyState;
	public static byte[] dataBytes;
	public static Sprite[] enemySprites;
	public static int animTick;
	public static int[] pathSteps;
	public static byte[] pathX;
	public static byte[] pathDirection;
	public static byte[] pathContinue;
	public static byte[] pathTurn;
	public static int pathCursor; // Текущая запись пути
	public static int[] effectTypes;
	public static int[] effectStartX;
	public static int[] effectStartY;
	public static int[] effectEndX;
	public static int[] effectEndY;
	public static int[] effectProgress;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectSpeed;
	public static int[] effectSound;
	public static int[] effectOwner;
	public static int[] effectTarget;
	public static int[] mapCells;
	public static int[] mapFlags;
	public static int[] mapTile;
	public static int[] sparkVelY;
	public static int[] sparkAccelX;
	public static int[] sparkAccelY;
	public static int[] dropX;
	public static int[] dropY;
	public static int[] dropAmount;
	public static Image[] particleImages;
	public static int[] ringX;
	public static int[] ringY;
	public static int[] ringRadiusX;
	public static int[] ringRadiusY;
	public static int[] projectileX;
	public static int[] projectileY;
	public static int[] projectileDx;
	public static int[] projectileDy;
	public static boolean[] projectileActive;
	public static int[] hitboxWidth;
	public static int[] hitboxHeight;
	public static int[] animFrame2;
	public static int[] animSpeed;
	public static int[] animTimer2;
	public static int[] animIndex;
	public static int[] animLoop;
	public static int barHeight;

	public ItemListView itemList;
	public static int currentIndex;
	public static int scrollPosition;
	private Vector mainMenuItems;

	private Vector labels;

	// Контрольные значения проверки целостности, сверяемые с хешами строк
	private static String[] stringTable;
	private static long keyOffset;
	private int hashC;
	private static int checkSeed2 = -1620181059;
	private static int guardKey4 = 456141970;
	private static long guardKey5 = 1319798952;
	private static long checkLevelLabel = 3172581;
	private static int guardKey8 = 987902690;
	private static long checkDefaults = 285017570;
	private static int guardToken10 = 520471573;
	private static long guardKey11 = -72193853;
	private static int checkSeed12 = 19526;
	private static long checkOptionMenu = 1393395799;
	private static int checkSeed14 = -1671684058;
	private static long guardToken15 = 2080603819;
	private static int checkCreate = 285017570;
	private static int guardToken18 = 466586879;

	/** Процесс прорисовки вражеских объектов. */
	private static void paintEnemies(Graphics g) {
		// Paints nothing unless the string-table check matches. The same check guards every method
		// below, each with its own entry.
		if (checkOptionMenu != hashString(stringTable[13]) - keyOffset) {
			return;
		}
		int overlayFrame = 0;
		int overlayX = 0;
		int overlayY = 0;
		int rightInset = 0;
		int leftShift = 0;
		int bottomInset = 0;
		int topShift = 0;
		int overlayWidth = 0;
		int overlayHeight = 0;
		for (int i = 0; i < 40; i++) {
			if (enemyX2[i] != -1979 && enemyDead[i] == 0) {
				// Type 8 keeps four directions interleaved in one strip, four frames per animation
				// step. Direction codes 1, 2, 3 and 4 map to columns 0, 2, 3 and 1.
				if (enemyType3[i] == 1) {
					enemySprites[i].setFrame(animTick / 3);
				} else if (enemyType3[i] == 8) {
					switch (dataBytes[i]) {
						case 1:
							enemySprites[i].setFrame(0 + 4 * (animTick / 3));
							break;
						case 2:
							enemySprites[i].setFrame(2 + 4 * (animTick / 3));
							break;
						case 3:
							enemySprites[i].setFrame(3 + 4 * (animTick / 3));
							break;
						case 4:
							enemySprites[i].setFrame(1 + 4 * (animTick / 3));
							break;
					}
				} else {
					// Types 5 and 7 draw a two-frame overlay: 5x5 from sprite 18 and 15x11 from
					// sprite 16. The insets place it on the side that matches the direction code.
					if (enemyType3[i] == 5) {
						rightInset = 0;
						leftShift = 2;
						bottomInset = 4;
						topShift = 3;
						overlayWidth = 5;
						overlayHeight = 5;
					} else if (enemyType3[i] == 7) {
						rightInset = 3;
						leftShift = 4;
						bottomInset = 6;
						topShift = 1;
						overlayWidth = 15;
						overlayHeight = 11;
					}
					switch (dataBytes[i]) {
						case 1:
							overlayFrame = animTick / 3 % 2;
							overlayX = enemyWidth[i] - rightInset;
							overlayY = (enemyHeight[i] - overlayHeight) / 2
									- (enemyType3[i] == 7 ? 1 : 0);
							enemySprites[i].setFrame(0);
							break;
						case 2:
							overlayFrame = 4 + animTick / 3 % 2;
							overlayX = -overlayWidth + leftShift;
							overlayY = (enemyHeight[i] - overlayHeight) / 2
									- (enemyType3[i] == 7 ? 1 : 0);
							enemySprites[i].setFrame(2);
							break;
						case 3:
							overlayFrame = 6 + animTick / 3 % 2;
							overlayX = (enemyWidth[i] - overlayWidth) / 2
									+ (enemyType3[i] == 7 ? 1 : 0);
							overlayY = enemyHeight[i] - bottomInset
									+ (enemyType3[i] == 7 ? 1 : 0);
							enemySprites[i].setFrame(3);
							break;
						case 4:
							overlayFrame = 2 + animTick / 3 % 2;
							overlayX = (enemyWidth[i] - overlayWidth) / 2
									+ (enemyType3[i] == 7 ? 1 : 0);
							overlayY = -overlayHeight + topShift;
							enemySprites[i].setFrame(1);
							break;
					}
				}
				if (overlapsViewport(enemyX2[i] + enemyOffsetX[i],
						enemyY[i] + enemyOffsetY[i], enemyWidth[i],
						enemyHeight[i])) {
					// World coordinates become screen coordinates by subtracting the view offset
					// and adding barHeight, the band at the top of the screen.
					enemySprites[i].setPosition(enemyX2[i]
							+ enemyOffsetX[i] - viewX, enemyY[i]
							+ enemyOffsetY[i] - viewY + barHeight);
					enemySprites[i].paint(g);
				}
				if (enemyType3[i] == 5
						&& overlapsViewport(enemyX2[i] + enemyOffsetX[i]
								+ overlayX, enemyY[i] + enemyOffsetY[i]
								+ overlayY, 5, 5)) {
					sprites[18].setFrame(overlayFrame);
					sprites[18].setPosition(enemyX2[i] + enemyOffsetX[i]
							- viewX + overlayX, enemyY[i] + enemyOffsetY[i]
							- viewY + barHeight + overlayY);
					sprites[18].paint(g);
				} else if (enemyType3[i] == 7
						&& overlapsViewport(enemyX2[i] + enemyOffsetX[i]
								+ overlayX, enemyY[i] + enemyOffsetY[i]
								+ overlayY, 15, 11)) {
					sprites[16].setFrame(overlayFrame);
					sprites[16].setPosition(enemyX2[i] + enemyOffsetX[i]
							- viewX + overlayX, enemyY[i] + enemyOffsetY[i]
							- viewY + barHeight + overlayY);
					sprites[16].paint(g);
				}
			}
		}
	}

	/**
	 * Обнулить таблицу с путями
	 */
	private static void resetPath() {
		if (checkSeed2 != hashString(stringTable[2]) - keyOffset) {
			return;
		}
		fillEmpty(pathSteps);
		pathCursor = -1;
	}

	/**
	 * Добавить еще путь
	 * 
	 * @param index индекс/номер
	 * @param pathStep количество шагов записи
	 * @param path первое значение, передаваемое на каждом шаге
	 * @param firstPath направление для всех шагов, кроме первого
	 * @param lastPath направление, передаваемое следующей записи (0 - конец цепочки)
	 * @param terainType третье значение, передаваемое на каждом шаге
	 */
	private static void addPathStep(int index, int pathStep, byte path,
			byte firstPath, byte lastPath, byte terainType) {
		if (checkDefaults != hashString(stringTable[9]) - keyOffset) {
			return;
		}
		pathSteps[index] = pathStep;
		pathX[index] = path;
		pathDirection[index] = firstPath;
		pathContinue[index] = lastPath;
		pathTurn[index] = terainType;
	}

	/**
	 * Получить следующую цепочку записанных путей
	 * 
	 * @return -1 если записей больше нет, 0 если цепочка началась с первой
	 *         записи, иначе номер последней обработанной записи
	 */
	private static int nextPathStep() {
		if (checkSeed12 != hashString(stringTable[12]) - keyOffset) {
			return 0;
		}
		resetPathData();
		int firstRecord = 0;
		byte carriedDirection = 0;
		do {
			// resetPath leaves the cursor at -1, so the first call starts at record 0. The table
			// holds 60 records, and the walk stops at 60 or at the first free record.
			pathCursor++;
			if (pathCursor == 0) {
				firstRecord = 1;
			}
			if (pathCursor == 60) {
				return -1;
			}
			if (pathSteps[pathCursor] == -1979) {
				return -1;
			}
			// The first step of each record uses the direction carried from the previous record,
			// which is 0 at the start of a chain. The carry is updated only after the last step
			// has read it, so a one-step record still uses the old value.
			for (int step = 0; step < pathSteps[pathCursor]; step++) {
				byte direction = pathDirection[pathCursor];
				if (step == 0) {
					direction = carriedDirection;
				}
				if (step == pathSteps[pathCursor] - 1) {
					carriedDirection = pathContinue[pathCursor];
				}
				spawnUnit(pathX[pathCursor], direction, pathTurn[pathCursor]);
			}
		} while (pathContinue[pathCursor] != 0);
		// Returns 0 for the chain that began at record 0. Otherwise it returns the index of the
		// last record, whose continue value was 0.
		if (firstRecord != 0) {
			return 0;
		}
		return pathCursor;
	}

	/**
	 * Очистить таблицу с эффектами атаки
	 */
	private static void clearEffects() {
		if (checkLevelLabel != hashString(stringTable[7]) - keyOffset) {
			return;
		}
		// Only the type column is marked free. addEffect overwrites every other field when the
		// slot is reused.
		fillEmpty(effectTypes);
	}

	/**
	 * Добавить эфект атаки
	 * 
	 * @param startX начальный по X
	 * @param startY начальный по Y
	 * @param endX конечный по X
	 * @param endY конечный по Y
	 * @param atackByte тип атаки, если -1979, свободное
	 * @param soundNum номер звука
	 * @param speed скорость счетчика в эффекте 
	 * @param owner кто использовал данное оружие/эффект 
	 * @param target кого целью взял
	 */
	private static void addEffect(int startX, int startY, int endX, int endY,
			int atackByte, int soundNum, int speed, int owner, int target) {
		if (guardKey11 != hashString(stringTable[11]) - keyOffset) {
			return;
		}
		int slot;
		// When all 30 slots are busy, the effect is silently dropped.
		if ((slot = indexOfEmpty(effectTypes)) == -1) {
			return;
		}
		effectStartX[slot] = startX;
		effectStartY[slot] = startY;
		effectEndX[slot] = endX;
		effectEndY[slot] = endY;
		effectProgress[slot] = 0;
		effectX[slot] = startX;
		effectY[slot] = startY;
		effectTypes[slot] = atackByte;
		effectSpeed[slot] = speed;
		effectSound[slot] = soundNum;
		effectOwner[slot] = owner;
		effectTarget[slot] = target;
	}

	/**
	 * Вычислить текущую позицию эффекта на отрезке от начала до конца
	 * (в фиксированной точке с 8 битами дробной части)
	 */
	private static void interpolateEffect(int effectId, int progress) {
		if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
			return;
		}
		int dx = effectEndX[effectId] - effectStartX[effectId];
		int dy = effectEndY[effectId] - effectStartY[effectId];
		int steps;
		if (Math.abs(dx) > Math.abs(dy)) {
			steps = Math.abs(dx);
		} else {
			steps = Math.abs(dy);
		}
		// This check runs before the division, so a zero-length segment (steps 0) always snaps to
		// the end and never divides by zero, as long as progress is not negative.
		if (progress >= steps) {
			effectX[effectId] = effectEndX[effectId];
			effectY[effectId] = effectEndY[effectId];
			return;
		}
		// The step is a fixed-point number with 8 fraction bits, equal to dx*256/steps. For
		// example, dx=10 and dy=4 give steps=10, stepX=256 (1.0) and stepY=102 (about 0.4). At
		// progress 5 the point has moved by 1280>>8=5 and 510>>8=1. dx<<16 overflows int once |dx|
		// reaches 32768.
		int stepX = (dx << 8 << 8) / (steps << 8);
		int stepY = (dy << 8 << 8) / (steps << 8);
		int posX = effectStartX[effectId] << 8;
		int posY = effectStartY[effectId] << 8;
		// The cost grows with progress, because the position is rebuilt from the start on every
		// call instead of being stored.
		for (int step = 1; step <= progress; step++) {
			posX += stepX;
			posY += stepY;
		}
		effectX[effectId] = posX >> 8;
		effectY[effectId] = posY >> 8;
	}

	/**
	 * Обработать эфекты и нанести повреждения кровожадным гадам
	 */
	private void updateEffects() {
		if (checkSeed12 != hashString(stringTable[12]) - keyOffset) {
			return;
		}
		for (int i = 0; i < 30; i++) {
			if (effectTypes[i] == -1979) {
				continue;
			}
			if (effectX[i] == effectEndX[i]
					&& effectY[i] == effectEndY[i]) {
				damageUnit(effectTarget[i], effectTypes[i],
						effectSound[i]);
				if (effectTypes[i] == 5) {
					// The splash box is symmetric about the start point and reaches the end point,
					// from 2*start-end to end on each axis. Each search starts one past the last
					// hit, so the loop moves on until -1 comes back.
					for (int target = effectTarget[i]; (target = findUnitAt(
							effectStartX[i]
									- (effectEndX[i] - effectStartX[i]),
							effectStartY[i]
									- (effectEndY[i] - effectStartY[i]),
							effectStartX[i]
									+ (effectEndX[i] - effectStartX[i]),
							effectStartY[i]
									+ (effectEndY[i] - effectStartY[i]),
							3, target + 1)) != -1;) {
						damageUnit(target, effectTypes[i], effectSound[i]);
					}
				}
				effectTypes[i] = -1979;
			} else {
				// Types 2, 3 and 4 re-aim every frame at the centre of their target while its slot
				// is still occupied.
				if ((effectTypes[i] == 2 || effectTypes[i] == 3
						|| effectTypes[i] == 4)
						&& enemyX2[effectTarget[i]] != -1979) {
					effectEndX[i] = enemyX2[effectTarget[i]] + enemyWidth[effectTarget[i]]
							/ 2;
					effectEndY[i] = enemyY[effectTarget[i]] + enemyHeight[effectTarget[i]]
							/ 2;
					if (effectTypes[i] != 4) {
						// The trail spark flies back toward the start. Its acceleration has the
						// same sign as its velocity, so it speeds up.
						int velX = randomPositive(3)
								* 4
								* (effectStartX[i] - effectX[i] > 0 ? effectSpeed[i]
										: -effectSpeed[i]);
						int velY = randomPositive(3)
								* 4
								* (effectStartY[i] - effectY[i] > 0 ? effectSpeed[i]
										: -effectSpeed[i]);
						addSpark(effectX[i], effectY[i], velX, velY,
								velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1, 2
										+ randomPositive(1), 16759127);
					}
				}
				// The ring radius equals the distance travelled so far, and the ring lives for 3
				// shown frames.
				if (effectTypes[i] == 5 && effectX[i] - effectStartX[i]
						> 10) {
					addRing(effectStartX[i], effectStartY[i], effectX[i]
							- effectStartX[i], effectY[i]
							- effectStartY[i], 0, 360, 0xFFFF, 3, true);
				}
				// A type 4 effect is dropped once its target slot is freed. It is never
				// interpolated; it jumps to the end after 15 progress units and deals its hit on
				// the next frame.
				if (effectTypes[i] == 4
						&& enemyX2[effectTarget[i]] == -1979) {
					effectTypes[i] = -1979;
				}
				effectProgress[i] += effectSpeed[i];
				if (effectTypes[i] != 4) {
					interpolateEffect(i, effectProgress[i]);
				}
				if (effectTypes[i] == 4 && effectProgress[i] >= 15) {
					effectX[i] = effectEndX[i];
					effectY[i] = effectEndY[i];
				}
			}
		}
	}

	/**
	 * Отрисовка эффектов стрельбы
	 */
	private static void paintEffects(Graphics g) {
		if (guardToken10 != hashString(stringTable[10]) - keyOffset) {
			return;
		}
		for (int i = 0; i < 30; i++) {
			switch (effectTypes[i]) {
				case 1:
					int flashX = 0;
					int flashY = 0;
					// The flash offset depends on the shot's quadrant, and level 2 towers on the
					// upper side have their own muzzle position.
					if (effectX[i] > effectStartX[i]) {
						if (effectY[i] > effectStartY[i]) {
							flashX = 21;
							flashY = 15;
						} else if (towerLevel[effectOwner[i]] == 2) {
							flashX = 23;
							flashY = 4;
						} else {
							flashX = 26;
							flashY = 7;
						}
					} else if (effectY[i] > effectStartY[i]) {
						flashX = 9;
						flashY = 15;
					} else if (towerLevel[effectOwner[i]] == 2) {
						flashX = 2;
						flashY = 5;
					} else {
						flashX = 5;
						flashY = 5;
					}
					if (overlapsViewport(towerX[effectOwner[i]] + flashX,
							towerY[effectOwner[i]] + flashY, 6, 7)) {
						// The flash frame cycles through three frames per speed step, so
						// effectSpeed must not be 0.
						sprites[20].setFrame(effectProgress[i]
								/ effectSpeed[i] % 3);
						sprites[20].setPosition(towerX[effectOwner[i]]
								- viewX + flashX, towerY[effectOwner[i]]
								- viewY + barHeight + flashY);
						sprites[20].paint(g);
					}
					break;
				case 2:
					if (overlapsViewport(effectX[i] - 3, effectY[i] - 3,
							7, 7)) {
						sprites[1].setFrame(towerLevel[effectOwner[i]]);
						sprites[1].setPosition(effectX[i] - viewX - 3,
								effectY[i] - viewY + barHeight - 3);
						sprites[1].paint(g);
					}
					break;
				case 3:
					if (overlapsViewport(effectX[i] - 3, effectY[i] - 3,
							7, 7)) {
						sprites[9].setFrame(towerLevel[effectOwner[i]]);
						sprites[9].setPosition(effectX[i] - viewX - 3,
								effectY[i] - viewY + barHeight - -3);
						sprites[9].paint(g);
					}
					break;
				case 4:
					// Draws one jagged bolt per tower level plus one.
					for (int bolt = 0; bolt <= towerLevel[effectOwner[i]]; bolt++) {
						drawJitteredLine(g, 8, effectStartX[i] - viewX,
								effectStartY[i] - viewY + barHeight,
								effectEndX[i] - viewX, effectEndY[i]
										- viewY + barHeight, 16759127,
								0xFFFFFF);
					}
					break;
			}
		}
	}

	/**
	 * Обнулить таблицу частиц
	 */
	private static void resetSparks() {
		if (checkCreate != hashString(stringTable[16]) - keyOffset) {
			return;
		}
		fillEmpty(mapCells);
		// Images are cleared too, so a reused slot falls back to the coloured square.
		clearArray(particleImages);
		collectGarbage();
	}

	/**
	 * Добавить частицу в свободную ячейку
	 * 
	 * @param mapX
	 *            начальная позиция по X
	 * @param mapY
	 *            начальная позиция по Y
	 * @param accelX
	 *            скорость по X (в десятых долях)
	 * @param accelY
	 *            скорость по Y (в десятых долях)
	 * @param direcx
	 *            ускорение по X
	 * @param direcy
	 *            ускорение по Y
	 * @param speed
	 *            размер частицы
	 * @param sparkColor
	 *            цвет частицы
	 * @return индекс частицы или -1, если нет свободного места
	 */
	private static int addSpark(int mapX, int mapY, int accelX, int accelY,
			int direcx, int direcy, int speed, int sparkColor) {
		int index;
		// When the check fails, this returns 0 rather than -1, so callers receive a valid-looking
		// index.
		if (checkCreate != hashString(stringTable[16]) - keyOffset) {
			return 0;
		}
		// Free slots are searched from the end of the table.
		for (index = mapCells.length - 1; index >= 0; index--) {
			if (mapCells[index] == -1979) {
				mapCells[index] = mapX;
				mapFlags[index] = mapY;
				mapTile[index] = accelX;
				sparkVelY[index] = accelY;
				sparkAccelX[index] = direcx;
				sparkAccelY[index] = direcy;
				dropY[index] = speed;
				dropX[index] = sparkColor;
				dropAmount[index] = 3 + randomPositive(1);
				particleImages[index] = null;
				return index;
			}
		}
		return -1;
	}

	/**
	 * Обновить все частицы
	 */
	private static void updateSparks() {
		if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
			return;
		}
		for (int i = mapCells.length - 1; i >= 0; i--) {
			if (mapCells[i] == -1979) {
				continue;
			}
			// A lifetime of 3 gives three moves, and the slot is freed on the following frame.
			if (dropAmount[i] <= 0) {
				mapCells[i] = -1979;
			} else {
				dropAmount[i]--;
				// Velocities are in tenths of a pixel and are truncated, so a velocity whose
				// magnitude is below 10 does not move the spark.
				mapCells[i] += mapTile[i] / 10;
				mapFlags[i] += sparkVelY[i] / 10;
				mapTile[i] += sparkAccelX[i];
				sparkVelY[i] += sparkAccelY[i];
			}
		}
	}

	/**
	 * Отрисовка всех искр на экран
	 */
	private static void paintSparks(Graphics g) {
		if (guardToken18 != hashString(stringTable[18]) - keyOffset) {
			return;
		}
		for (int i = mapCells.length - 1; i >= 0; i--) {
			if (mapCells[i] == -1979) {
				continue;
			}
			if (particleImages[i] != null) {
				// Anchor 3 is HCENTER|VCENTER, so the image is centred on the point.
				g.drawImage(particleImages[i], mapCells[i], mapFlags[i], 3);
			} else {
				g.setColor(dropX[i]);
				// Without an image, the spark is a filled square of side dropY centred on its
				// position.
				g.fillRect(mapCells[i] - viewX - dropY[i] / 2,
						mapFlags[i] - viewY + barHeight - dropY[i] / 2,
						dropY[i], dropY[i]);
			}
		}
	}

	/**
	 * Обнулить таблицу кругов
	 */
	private static void resetRings() {
		if (guardToken15 != hashString(stringTable[15]) - keyOffset) {
			return;
		}
		fillEmpty(ringX);
		collectGarbage();
	}

	/**
	 * Добавить новый круг в свободную ячейку
	 * 
	 * @param x
	 *            центр по X для круга
	 * @param y
	 *            центр по Y для круга
	 * @param width
	 *            радиус по X
	 * @param height
	 *            радиус по Y
	 * @param startAngle
	 *            угол начала дуги
	 * @param arcAngle
	 *            угловой размер дуги
	 * @param color
	 *            цвет
	 * @param idUnit
	 *            время жизни в кадрах показа (-1979 - без ограничения)
	 * @param bool
	 *            видимо ли кольцо
	 * @return индекс кольца или -1, если нет свободного места
	 */
	private static int addRing(int x, int y, int width, int height,
			int startAngle, int arcAngle, int color, int idUnit,
			boolean bool) {
		// When the check fails, this returns 0 rather than -1.
		if (checkCreate != hashString(stringTable[16]) - keyOffset) {
			return 0;
		}
		int slot;
		for (slot = ringX.length - 1; slot >= 0; slot--) {
			if (ringX[slot] == -1979) {
				ringX[slot] = x;
				ringY[slot] = y;
				ringRadiusX[slot] = width;
				ringRadiusY[slot] = height;
				projectileX[slot] = startAngle;
				projectileY[slot] = arcAngle;
				projectileDx[slot] = color;
				projectileDy[slot] = idUnit;
				projectileActive[slot] = bool;
				// Owner, spin and blink are reset so that a reused slot does not inherit them from
				// its previous ring.
				hitboxWidth[slot] = -1979;
				animFrame2[slot] = -1979;
				animLoop[slot] = -1979;
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Добавить параметры для кольца, которое должно вращаться
	 * 
	 * @param ringId
	 *            индекс кольца
	 * @param frequency
	 *            период смены угла в кадрах
	 * @param stepAngle
	 *            шаг угла (если 0, то угол выбирается случайно)
	 */
	private static void setRingSpin(int ringId, int frequency, int stepAngle) {
		if (checkDefaults != hashString(stringTable[9]) - keyOffset) {
			return;
		}
		// Spinning starts only after one full period. Blinking stays off, because animLoop is left
		// at -1979.
		hitboxHeight[ringId] = frequency;
		animIndex[ringId] = hitboxHeight[ringId];
		animSpeed[ringId] = stepAngle;
		animFrame2[ringId] = hitboxHeight[ringId];
	}

	/**
	 * Обновить кольца: время жизни, мигание и вращение
	 */
	private static void updateRings() {
		if (checkSeed14 != hashString(stringTable[14]) - keyOffset) {
			return;
		}
		for (int i = ringX.length - 1; i >= 0; i--) {
			if (ringX[i] == -1979) {
				continue;
			}
			// A finite lifetime counts down only while the ring is visible. -1979 means unlimited.
			if (projectileDy[i] != -1979) {
				if (projectileDy[i] <= 0) {
					ringX[i] = -1979;
					continue;
				}
				if (projectileActive[i]) {
					projectileDy[i]--;
				}
			}
			// Blinking flips visibility when the counter runs out. The counter is reloaded from
			// animTimer2 when the ring becomes visible and from animIndex when it is hidden.
			if (animLoop[i] != -1979) {
				if (--animLoop[i] <= 0) {
					projectileActive[i] = !projectileActive[i];
					animLoop[i] = projectileActive[i] ? animTimer2[i]
							: animIndex[i];
				}
			}
			if (animFrame2[i] != -1979) {
				if (--animFrame2[i] <= 0) {
					// Each period the angle advances by the step, wrapping at 360. A step of 0
					// picks a random angle instead.
					projectileX[i] = animSpeed[i] == 0 ? randomPositive(360)
							: (projectileX[i] + animSpeed[i]) % 360;
					animFrame2[i] = hitboxHeight[i];
				}
			}
		}
	}

	/**
	 * Отрисовка всех колец на экране
	 */
	private static void paintRings(Graphics g) {
		if (checkSeed12 != hashString(stringTable[12]) - keyOffset) {
			return;
		}
		for (int i = ringX.length - 1; i >= 0; i--) {
			if (ringX[i] != -1979 && projectileActive[i]) {
				g.setColor(projectileDx[i]);
				// drawArc takes the bounding box, so its corner is the centre minus the radius and
				// its size is twice the radius.
				g.drawArc(ringX[i] - ringRadiusX[i] - viewX, ringY[i]
						- ringRadiusY[i] - viewY + barHeight,
						ringRadiusX[i] * 2, ringRadiusY[i] * 2,
						projectileX[i], projectileY[i]);
			}
		}
	}

	/**
	 * Привязать кольцо к владельцу
	 */
	private static void setRingOwner(int ownerId, int ringId) {
		if (checkLevelLabel != hashString(stringTable[7]) - keyOffset) {
			return;
		}
		hitboxWidth[ringId] = ownerId;
	}

	/**
	 * Удалить все кольца владельца
	 */
	private static void removeRingsOwnedBy(int ownerId) {
		if (guardKey8 != hashString(stringTable[8]) - keyOffset) {
			return;
		}
		for (int i = ringX.length - 1; i >= 0; i--) {
			// Passing -1979 removes every ring without an owner, since that is the default owner
			// value.
			if (hitboxWidth[i] == ownerId) {
				ringX[i] = -1979;
			}
		}

	}

	public GameScreen() {      
		// false keeps normal key events delivered to the canvas.
		super(false /*mode*/);

		imageCount = 0;
		currentIndex2 = 0;
		loadedResources = new Hashtable();

		offsetX = offsetY = 0;
		scrollOffset = 170;

		highScoreNames = new Vector();

		entities = new Vector();
		musicPlayer = null;

		hud = null;

		scrollX = 5;
		// This gives 176 - 2*5 = 166.
		scrollY = 176 - 2 * scrollX;

		itemList = null;
		mainMenuItems = null;
		labels = null;

		setFullScreenMode(true);
        
		itemList = new ItemListView();
		// Face 0, style 0 and size 8 are SYSTEM, PLAIN and SMALL.
		itemList.setFont(Font.getFont(0, 0, 8));

		itemList.lineHeight = lineHeight;

		currentIndex = 0;
		scrollPosition = 0;

		// Defaults are set first, so anything that loading does not supply keeps its default
		// value.
		resetSettings();
		loadSettings();

		mainMenuItems = new Vector();

		mainMenuItems.addElement(readString("38"));
		mainMenuItems.addElement(readString("37"));
		mainMenuItems.addElement(readString("40"));
		mainMenuItems.addElement(readString("39"));
		mainMenuItems.addElement(readString("41"));
		mainMenuItems.addElement(readString("42"));

		labels = new Vector();
		labels.addElement(readString("38"));
		labels.addElement(readString("43"));
		labels.addElement(readString("39"));
		labels.addElement(readString("44"));

		// Default scores come first, so they remain if nothing is loaded.
		resetDefaultScores();
		loadHighScores();

		gameState2 = STATE_MAINMENU; 
		gameState2 = STATE_OPTIONS;
	}

	public final void showNotify() {
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) {
            return;
        }
		// serviceRepaints forces the pending repaint through before returning, so the screen is
		// drawn as soon as it is shown.
		repaint();
		serviceRepaints();
	}

	
}
