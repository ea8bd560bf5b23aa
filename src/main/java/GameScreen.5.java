import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	public static Image backgroundImage;
	public static final StringBuffer textBuffer2 = new StringBuffer();
	public static Image[] images;
	public static Sprite[] sprites;
	public static int charSpacing;
	public static int fontHeight;
	public static Font font;
	public static int lineHeight;
	public static int gameState2;
	public static int nextState;
	public static int backState;
	public static int frameCounter;
	public static int lastGameAction;
	public static int keyState;
	public static int level;
	public int offsetX;
	public int offsetY;
	public int scrollOffset;
	public static RecordStore recordStore;
	public static RecordStore auxRecordStore;
	public static boolean musicEnabled;
	public static byte difficulty;
	public static boolean effectsEnabled;
	public int scrollX;
	public int scrollY;
	public static int mapRows;
	public static int mapCols;
	public static byte[][] mapData;
	public LayerManager layerManager;
	public static int bonusScore;
	public static int cannonCount;
	public static int[] towerX;
	public static int[] towerY;
	public static int[] bulletLife;
	public static int[] towerLevel;
	public static int[] cooldowns;
	public static int[] delays;
	public static boolean[] fired;
	public static int blinkTimer;
	public static int cursor;
	public static int bossHealth;
	public static int comboCount;
	public static int bulletCount;
	public static int bonus;
	public static int animOffset;
	public static int hudY;
	public static int hudWidth;
	public static int viewX;
	public static int viewY;
	public static int itemCountA;
	public static int budget;
	public static int health;
	public static int ammo;
	public static int animDirection;
	public static int[] enemyX2;
	public static int[] enemyY;
	public static byte[] enemyOffsetX;
	public static byte[] enemyOffsetY;
	public static byte[] enemyType3;
	public static byte[] enemyDead;
	public static byte[] enemyState;
	public static byte[] dataBytes;
	public static byte[] npcGroup;
	public static byte[] npcLevel;
	public static int[] npcScore;
	public static int[] npcTarget;
	public static int slotCount;
	public static int pathCursor;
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
	public static int[] effectTarget;
	public static int selectedItem;
	public static int levelNumber;
	public static int maxChapter;
	public static boolean hudDirty;
	public static boolean bottomBarDirty;
	public static int barHeight;
	public int checksum;
	public static int currentIndex;
	private Vector labels;
	public static int bottomMargin;
	private static String[] stringTable;
	private int decodeCount = 0;
	private static long keyOffset;
	private Image splashImage;
	private int hashC;
	private long lastTime;
	private static int gameState;

	private static int guardKey0 = 19526;
	private static long checkWrite = 163930757;
	private static long checkDelete = -1256792633;
	private static int guardKey4 = 456141970;
	private static int guardToken6 = -126577053;
	private static long checkLevelLabel = 3172581;
	private static long checkDefaults = 285017570;
	private static long checkOptionMenu = 1393395799;
	private static int checkSeed14 = -1671684058;
	private static long guardToken15 = 2080603819;
	private static int checkCreate = 285017570;
	private static long guardKey17 = 768838447;
	private static int guardToken18 = 466586879;
	private static long checkSave = 232498423;


	private void drawListHeader(Graphics graphics) {
		// Does nothing unless the hash of this stringTable entry, less keyOffset, equals
		// guardKey0. The other methods below open with the same kind of check against their own
		// constant and table entry.
		if (guardKey0 != hashString(stringTable[0]) - keyOffset) {
			return;
		}
		graphics.setClip(0, 0, 176, 208);
		// The bar is 25 px tall and runs from 183 - bottomMargin down to 208 - bottomMargin, so
		// the outer lines at 208 - bottomMargin - 1 and - 2 are its bottom edge.
		int top = 183 - bottomMargin;
		sprites[40].setFrame(0);
		sprites[40].setPosition(0, top + 7);
		sprites[40].paint(graphics);
		sprites[40].setFrame(1);
		sprites[40].setPosition(167, top + 7);
		sprites[40].paint(graphics);
		sprites[42].setFrame(0);
		sprites[42].setPosition(9, top);
		sprites[42].paint(graphics);
		sprites[42].setFrame(1);
		sprites[42].setPosition(153, top);
		sprites[42].paint(graphics);
		graphics.setColor(4877712);
		graphics.fillRect(23, top, 130, 25);
		graphics.setColor(0);
		graphics.drawLine(23, top, 153, top);
		graphics.drawLine(23, top + 1, 153, top + 1);
		graphics.drawLine(23, 208 - bottomMargin - 1, 153, 208
				- bottomMargin - 1);
		graphics.drawLine(23, 208 - bottomMargin - 2, 153, 208
				- bottomMargin - 2);
		graphics.setColor(11125211);
		graphics.drawLine(23, top + 3, 153, top + 3);
		graphics.drawLine(23, 208 - bottomMargin - 4, 153, 208
				- bottomMargin - 4);
		// Centres the text row in the 25 px bar. For example, lineHeight 12 gives an offset of (25
		// - 12) / 2 = 6.
		int textY = top + (25 - lineHeight) / 2;
		graphics.setColor(2574443);
		graphics.fillRect(38, textY - 1, 100, lineHeight + 1);
		graphics.setColor(1651286);
		graphics.drawLine(38, textY - 1, 137, textY - 1);
		graphics.drawLine(38, textY + lineHeight, 137, textY + lineHeight);
		// Clips to the 100 px label box so a long label is cut off rather than drawn over the
		// arrows. The full-screen clip is restored right after.
		graphics.setClip(38, top, 100, 25);
		graphics.setColor(16777215);
		// elementAt throws if currentIndex is outside labels.
		drawCenteredText(labels.elementAt(currentIndex).toString(), textY,
				graphics);
		graphics.setClip(0, 0, 176, 208);
		sprites[41].setFrame(0);
		sprites[41].setPosition(25, top + 8);
		sprites[41].paint(graphics);
		sprites[41].setFrame(1);
		sprites[41].setPosition(138, top + 8);
		sprites[41].paint(graphics);
	}

	private void drawOptionMenu(Graphics graphics) {
		if (checkOptionMenu != hashString(stringTable[13]) - keyOffset) {
			return;
		}
		int rowHeight;
		// Reserves maxChapter + 1 option rows plus one row for the title. For example, lineHeight
		// 12 and maxChapter 3 give rowHeight 15 and boxHeight 15 * 5 - 1 + 6 = 80, so boxY = (208
		// - 80) / 2 = 64.
		int boxHeight = (rowHeight = lineHeight + 3) * (maxChapter + 2) - 1
				+ 4 + 2;
		drawMenuBackdrop(graphics);
		graphics.setClip(offsetX - 1, 0, 176 - offsetX + 2, 208);
		int boxY = (208 - boxHeight) / 2;
		int boxWidth = 176 - offsetY;
		graphics.setColor(4877712);
		graphics.fillRect(offsetX, boxY, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.drawLine(offsetX + 1, boxY, offsetX + boxWidth - 1, boxY);
		graphics.drawLine(offsetX, boxY + 1, offsetX, boxY + boxHeight - 1);
		graphics.drawLine(offsetX + boxWidth, boxY + 1, offsetX + boxWidth,
				boxY + boxHeight - 1);
		graphics.drawLine(offsetX + 1, boxY + boxHeight, offsetX + boxWidth
				- 1, boxY + boxHeight);
		graphics.setColor(11125211);
		graphics.drawLine(offsetX + 1, boxY + 2, offsetX + boxWidth - 2, boxY
				+ 2);
		graphics.drawLine(offsetX + 1, boxY + 4, offsetX + boxWidth - 2, boxY
				+ 4);
		graphics.drawLine(offsetX + 2, boxY + 1, offsetX + 2, boxY + boxHeight
				- 2);
		graphics.drawLine(offsetX + 4, boxY + 1, offsetX + 4, boxY + boxHeight
				- 2);
		graphics.drawLine(offsetX + 6, boxY + 1, offsetX + 6, boxY + boxHeight
				- 2);
		graphics.drawLine(offsetX + boxWidth - 2, boxY + 2, offsetX + boxWidth
				- 2, boxY + boxHeight - 2);
		graphics.drawLine(offsetX + 2, boxY + boxHeight - 2, offsetX
				+ boxWidth - 2, boxY + boxHeight - 2);
		// Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the two corner images sit just outside the
		// box on each side.
		graphics.drawImage(images[39], offsetX - 1, boxY - 1, 20);
		graphics.drawImage(images[38], offsetX + boxWidth + 2, boxY - 1, 24);
		drawMenuTitle(graphics, readString("11"), boxY + 4);
		int rowY = boxY + (rowHeight + 5);
		// Only options 0 to 3 have a label. A higher maxChapter still advances rowY and enlarges
		// the box, but draws nothing in the extra rows.
		for (int option = 0; option <= maxChapter; option++) {
			switch (option) {
			case 0:
				drawHighlightedRow(graphics, readString("8"), rowY,
						option == selectedItem);
				break;
			case 1:
				drawHighlightedRow(graphics, readString("7"), rowY,
						option == selectedItem);
				break;
			case 2:
				drawHighlightedRow(graphics, readString("6"), rowY,
						option == selectedItem);
				break;
			case 3:
				drawHighlightedRow(graphics, readString("5"), rowY,
						option == selectedItem);
				break;
			}
			rowY += rowHeight;
		}
	}

	private void drawScreen(Graphics graphics) {
		if (guardToken15 != hashString(stringTable[15]) - keyOffset) {
			return;
		}
		switch (gameState2) {
		default:
			break;
		case 4:
			// State 4 draws the playfield only when it is heading to state 18 or 19. Otherwise
			// nothing is drawn.
			if (nextState != 18 && nextState != 19) {
				break;
			}
			//$FALL-THROUGH$
		case 6:
		case 18:
		case 19:
			drawPlayfield(graphics);
			break;
		case 14:
			drawPlayfield(graphics);
			drawHelpText(graphics);
			break;
		// States 21 and 23 draw the playfield and then fall through to renderMode. State 22 gets
		// renderMode alone.
		case 21:
		case 23:
			drawPlayfield(graphics);
			//$FALL-THROUGH$
		case 22:
			renderMode(graphics);
			break;
		case 24:
		case 25:
			drawPlayfield(graphics);
			drawPanelArea(graphics);
			break;
		}
	}

	private static void drawPanel(Graphics graphics, int frame, int x, int y,
			int width, int height) {
		if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
			return;
		}
		// The frame sprite is placed 15 px left of x, so the whole panel spans x - 15 to the end
		// cap at x + width.
		sprites[29].setFrame(frame);
		sprites[29].setPosition(x - 15, y);
		sprites[29].paint(graphics);
		graphics.setColor(1651286);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
		graphics.drawLine(x + width, y, x + width, y + height - 1);
		graphics.drawImage(images[31], x + width, y, 20);
	}

	private void drawLevelLabel(Graphics graphics, int y, int width) {
		if (checkLevelLabel != hashString(stringTable[7]) - keyOffset) {
			return;
		}
		int length;
		int pad;
		textBuffer2.setLength(0);
		textBuffer2.append(levelNumber + 1);
		length = textBuffer2.length();
		pad = 0;
		drawPanel(graphics, 0, 20, y, width, 10);
		// Each digit takes charSpacing + 1 px. For example, levelNumber 9 shows "10"; with
		// charSpacing 5 and width 22, textX = 20 + (22 - 12) / 2 = 25.
		int textX = 20 + (width - length * (charSpacing + 1)) / 2;
		drawNumber(textBuffer2.toString(), textX, y + (10 - fontHeight) / 2, graphics);
	}

	private void drawWaveLabel(Graphics graphics, int y, int width) {
		if (checkSeed14 != hashString(stringTable[14]) - keyOffset) {
			return;
		}
		textBuffer2.setLength(0);
		textBuffer2.append(health);
		int length = textBuffer2.length();
		// Centres the span x - 15 .. x + width on the 176 px screen. With width 22, x = 169 / 2 =
		// 84, and the span midpoint is 84 + (22 - 15) / 2 = 88.
		int x = (176 - width + 15) / 2;
		drawPanel(graphics, 1, x, y, width, 10);
		int textX = x + (width - length * (charSpacing + 1)) / 2;
		drawNumber(textBuffer2.toString(), textX, y + (10 - fontHeight) / 2, graphics);
	}

	private void drawScoreLabel(Graphics graphics, int y, int width) {
		if (guardToken6 != hashString(stringTable[6]) - keyOffset) {
			return;
		}
		textBuffer2.setLength(0);
		textBuffer2.append(budget);
		int length = textBuffer2.length();
		// Right-aligns the panel so that it ends at x = 171.
		int x = 171 - width;
		drawPanel(graphics, 2, x, y, width, 10);
		int textX = x + (width - length * (charSpacing + 1)) / 2;
		drawNumber(textBuffer2.toString(), textX, y + (10 - fontHeight) / 2, graphics);
	}

	private void drawTimerLabel(Graphics graphics, int y, int width) {
		if (guardToken6 != hashString(stringTable[6]) - keyOffset) {
			return;
		}
		textBuffer2.setLength(0);
		textBuffer2.append(animDirection);
		int length = textBuffer2.length();
		int x;
		// Uses 97 - width unless that lies right of the centred position. With width 22 this gives
		// 75 against 84, so 75 is kept. The clamp only takes effect for widths below 3.
		if ((x = 97 - width) > (176 - width + 15) / 2) {
			x = (176 - width + 15) / 2;
		}
		drawPanel(graphics, 3, x, y, width, 10);
		int textX = x + (width - length * (charSpacing + 1)) / 2;
		drawNumber(textBuffer2.toString(), textX, y + (10 - fontHeight) / 2, graphics);
	}

	private void drawGoldLabel(Graphics graphics, int y, int width) {
		if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
			return;
		}
		textBuffer2.setLength(0);
		textBuffer2.append(itemCountA);
		int length = textBuffer2.length();
		int x = 171 - width;
		drawPanel(graphics, 4, x, y, width, 10);
		int textX = x + (width - length * (charSpacing + 1)) / 2;
		drawNumber(textBuffer2.toString(), textX, y + (10 - fontHeight) / 2, graphics);
	}

	private void drawPlayfield(Graphics graphics) {
		if (guardKey17 != hashString(stringTable[17]) - keyOffset) {
			return;
		}
		// Limits world drawing to the band between the top and bottom bars, each barHeight tall.
		graphics.setClip(0, barHeight, 176, 208 - 2 * barHeight);
		layerManager.paint(graphics, -viewX, -viewY + barHeight);
		// Re-applies the playfield clip after the layers are painted, so the sprite, health-bar
		// and effect painters stay inside the band.
		graphics.setClip(0, barHeight, 176, 208 - 2 * barHeight);
		paintEnemies(graphics);
		paintSprites(graphics);
		drawHealthBars(graphics);
		paintEffects(graphics);
		paintEnemies2(graphics);
		// The top bar is repainted only when hudDirty is set. Clearing the flag makes later frames
		// skip it until something sets it again.
		if (hudDirty) {
			graphics.setClip(0, 0, 176, barHeight);
			graphics.setColor(4877712);
			graphics.fillRect(0, 0, 176, barHeight);
			graphics.setColor(11125211);
			graphics.drawLine(0, barHeight - 3, 176, barHeight - 3);
			graphics.setColor(0);
			graphics.drawLine(0, barHeight - 1, 176, barHeight - 1);
			graphics.setClip(0, 0, 176, barHeight);
			drawLevelLabel(graphics, 1, 22);
			drawWaveLabel(graphics, 1, 22);
			drawScoreLabel(graphics, 1, 22);
			hudDirty = false;
		}
		// The bottom bar follows the same rule, using bottomBarDirty.
		if (bottomBarDirty) {
			graphics.setClip(0, 208 - barHeight, 176, barHeight);
			graphics.setColor(4877712);
			graphics.fillRect(0, 208 - barHeight, 176, barHeight);
			graphics.setColor(11125211);
			graphics.drawLine(0, 208 - barHeight + 2, 176, 208 - barHeight + 2);
			graphics.setColor(0);
			graphics.drawLine(0, 208 - barHeight, 176, 208 - barHeight);
			graphics.setClip(0, 208 - barHeight, 176, barHeight);
			drawTimerLabel(graphics, 208 - barHeight + 3, 22);
			drawGoldLabel(graphics, 208 - barHeight + 3, 44);
			bottomBarDirty = false;
		}
		drawCursor(graphics);
		paintSparks(graphics);
		paintRings(graphics);
	}

	private void drawHelpText(Graphics graphics) {
		if (guardToken18 != hashString(stringTable[18]) - keyOffset) {
			return;
		}
		graphics.setColor(0);
		drawDialog(graphics, readString("59"));
	}

	public final void paint(Graphics graphics) {
		if (gameState < 1) {
			// while loading, decode one string table entry per frame
			if (decodeCount < 20) {
				stringTable[decodeCount] = unscrambleString(stringTable[decodeCount]);
				decodeCount++;
			}

			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			if (splashImage != null) {
				// Anchor 3 is HCENTER|VCENTER, so the splash image is centred on the screen.
				graphics.drawImage(splashImage, getWidth() / 2,
						getHeight() / 2, 3);
			}
			return;
		}
		graphics.setFont(font);
		drawScreen(graphics);
		paintState(graphics);
		paintBackground(graphics);
	}

	private static void resetSettings() {
		if (checkDefaults != hashString(stringTable[9]) - keyOffset) {
			return;
		}
		musicEnabled = true;
		difficulty = 50;
		effectsEnabled = true;
	}

	private static void createSettingsRecord() {
		if (checkCreate != hashString(stringTable[16]) - keyOffset) {
			return;
		}
		try {
			// Creates store "A" if it is missing. A record is added only when the store is empty,
			// so an existing settings record is never overwritten here.
			recordStore = RecordStore.openRecordStore("A", true);
			if (recordStore.getNumRecords() == 0) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out;
				(out = new DataOutputStream(bytes))
						.writeBoolean(musicEnabled);
				out.writeByte(difficulty);
				out.writeBoolean(effectsEnabled);
				out.writeInt(maxChapter);
				recordStore.addRecord(bytes.toByteArray(), 0,
						bytes.toByteArray().length);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void loadSettings() {
		if (guardToken18 != hashString(stringTable[18]) - keyOffset) {
			return;
		}
		boolean ok = true;
		// Any failure falls back to defaults and a fresh settings record: a missing store, no
		// records, or a record too short for the four fields.
		try {
			recordStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration enumeration;
			int nextRecordId = (enumeration = recordStore
					.enumerateRecords(null, null, false)).nextRecordId();
			byte[] record = recordStore.getRecord(nextRecordId);
			DataInputStream input;
			musicEnabled = (input = new DataInputStream(
					new ByteArrayInputStream(record))).readBoolean();
			difficulty = input.readByte();
			effectsEnabled = input.readBoolean();
			maxChapter = input.readInt();
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ok = false;
		}
		if (!ok) {
			resetSettings();
			// Writes the defaults just set, together with the current maxChapter.
			createSettingsRecord();
		}
	}

	private static void saveSettings() {
		if (checkSave != hashString(stringTable[19]) - keyOffset) {
			return;
		}
		try {
			recordStore = RecordStore.openRecordStore("A", false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeBoolean(musicEnabled);
			out.writeByte(difficulty);
			out.writeBoolean(effectsEnabled);
			out.writeInt(maxChapter);
			// Overwrites record id 1. RMS numbers records from 1, so this is the record that
			// createSettingsRecord added to the empty store. Exceptions are swallowed, leaving the
			// previous record in place on failure.
			recordStore.setRecord(1, bytes.toByteArray(), 0, bytes
					.toByteArray().length);
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void writeGameState(DataOutputStream out) throws IOException {
		if (checkWrite != hashString(stringTable[1]) - keyOffset) {
			return;
		}
		// The layout is fixed: twelve ints, then the enemy, effect and tower slots, then the map,
		// bonusScore and checksum. A loader must read the same fields, in the same order and at
		// the same widths.
		out.writeInt(selectedItem);
		out.writeInt(levelNumber);
		out.writeInt(backState);
		out.writeInt(hudY);
		out.writeInt(hudWidth);
		out.writeInt(viewX);
		out.writeInt(viewY);
		out.writeInt(itemCountA);
		out.writeInt(budget);
		out.writeInt(health);
		out.writeInt(ammo);
		out.writeInt(pathCursor);
		for (int index = 0; index < 40; index++) {
			// The first int of each slot marks whether it is used. -1979 means empty, and then
			// only that int is written. A used enemy slot takes 4 + 4 + 8 + 8 = 24 bytes; an empty
			// one takes 4.
			out.writeInt(enemyX2[index]);
			if (enemyX2[index] != -1979) {
				out.writeInt(enemyY[index]);
				out.writeByte(enemyOffsetX[index]);
				out.writeByte(enemyOffsetY[index]);
				out.writeByte(enemyType3[index]);
				out.writeByte(enemyDead[index]);
				out.writeByte(enemyState[index]);
				out.writeByte(dataBytes[index]);
				out.writeByte(npcGroup[index]);
				out.writeByte(npcLevel[index]);
				out.writeInt(npcScore[index]);
				out.writeInt(npcTarget[index]);
			}
		}
		out.writeInt(slotCount);
		for (int index = 0; index < 30; index++) {
			out.writeInt(effectTypes[index]);
			if (effectTypes[index] != -1979) {
				out.writeInt(effectStartX[index]);
				out.writeInt(effectStartY[index]);
				out.writeInt(effectEndX[index]);
				out.writeInt(effectEndY[index]);
				out.writeInt(effectProgress[index]);
				out.writeInt(effectX[index]);
				out.writeInt(effectY[index]);
				out.writeInt(effectSpeed[index]);
				out.writeInt(effectSound[index]);
				out.writeInt(effectTarget[index]);
			}
		}
		for (int index = 0; index < 200; index++) {
			out.writeInt(towerX[index]);
			if (towerX[index] != -1979) {
				out.writeInt(towerY[index]);
				// writeByte keeps only the low 8 bits, so bulletLife, towerLevel and delays
				// round-trip only within -128..127. A used tower slot is 16 bytes.
				out.writeByte(bulletLife[index]);
				out.writeByte(towerLevel[index]);
				out.writeInt(cooldowns[index]);
				out.writeByte(delays[index]);
				out.writeBoolean(fired[index]);
			}
		}
		// Writes the map row by row, mapRows * mapCols bytes in total, so the reader needs the
		// same dimensions.
		for (int row = 0; row < mapRows; row++) {
			for (int column = 0; column < mapCols; column++) {
				out.writeByte(mapData[row][column]);
			}
		}
		out.writeInt(bonusScore);
		out.writeInt(checksum);
	}

	private void saveGame() {
		if (guardToken15 != hashString(stringTable[15]) - keyOffset) {
			return;
		}
		// Deleting first leaves store "C" holding only the record added below.
		deleteSavedGame();
		try {
			auxRecordStore = RecordStore.openRecordStore("C", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeGameState(new DataOutputStream(bytes));
			auxRecordStore.addRecord(bytes.toByteArray(), 0, bytes
					.toByteArray().length);
			auxRecordStore.closeRecordStore();
		} catch (Exception ex) {
			// A failed write removes the store, so no partial save is left behind.
			deleteSavedGame();
		} finally {
			if (auxRecordStore != null) {
				try {
					// This closes the store a second time after a successful save. The exception
					// that raises is caught and ignored.
					auxRecordStore.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private static void deleteSavedGame() {
		if (checkDelete != hashString(stringTable[3]) - keyOffset) {
			return;
		}
		try {
			// Deleting a store that does not exist throws, and that exception is ignored.
			RecordStore.deleteRecordStore("C");
		} catch (Exception ex) {
		}
	}
}
