import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Image backgroundImage;

    public static final StringBuffer textBuffer;
    public static final StringBuffer textBuffer2;

    public static Image[] images;
    public static Sprite[] sprites;

    public static int charSpacing;
    public static int fontHeight;
    public static Font font;
    public static int lineHeight;
    public static int gameState2;

    public int scrollX;
    public int scrollY;

    public static int mapRows;
    public static int mapCols;

    public static int animTick2;
    public static int bonusScore;

    public static int archerCount;
    public static int cannonCount;
    public static int costA;
    public static int costB;

    public static int[] bulletLife;
    public static int[] towerLevel;
    public static int[] directionTable;

    public static int pendingRemove;
    public static int blinkTimer;
    public static int cursor;
    public static int bossHealth;
    public static int comboCount;
    public static int bulletCount;
    public static int bonus;

    public static int animOffset;
    public static int headerX;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int labelWidth;
    public static int currentLevelIndex;
    public static int currentBaseValue;
    public static int currentRange;
    public static int currentCost;
    public static int currentDelay;
    public static int nextBaseValue;
    public static int nextRange;
    public static int nextCost;
    public static int nextDelay;

    public static int amount;
    public static int bonusTimer;

    public static int currentIcon;
    public static int iconWidth;

    public static int flashTimer;
    public static int altitude;
    public static String currentDescription;
    public static boolean canUpgradeArcher;
    public static boolean canUpgradeCannon;

    public static int bubbleCount;
    public static Image coinImage;
    public static Image backgroundImage2;

    public byte actionResult;

    public static int activeLine;
    public static int fuel;
    public static int gravity;
    public static int heartCount;
    public static boolean scrolling;
    public static int iconIndex;
    public static int creditsScroll;
    public static int gameTick;
    public static int lifeBonus;
    public static boolean dirty;
    public static int buttonWidth;
    public static int cellOffsetY;
    public static int cellWidth;
    public static int cellHeight;
    public static boolean forceRedraw;
    public static int budget;
    public static int ammo;
    public static int animDirection;
    public static int barHeight;
    public Vector items;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public ItemListView itemList;
    private static String[] stringTable;
    private static long keyOffset;
    private int hashC;
    private static long checkWrite = 163930757;
    private static int checkSeed2 = -1620181059;
    private static long checkDelete = -1256792633;
    private static int guardKey4 = 456141970;
    private static long guardKey5 = 1319798952;
    private static int guardToken6 = -126577053;
    private static long checkLevelLabel = 3172581;
    private static long checkDefaults = 285017570;
    private static int guardToken10 = 520471573;
    private static long guardKey11 = -72193853;
    private static int checkSeed12 = 19526;
    private static long checkOptionMenu = 1393395799;
    private static long guardToken15 = 2080603819;
    private static int checkCreate = 285017570;
    private static int guardToken18 = 466586879;
    private static long checkSave = 232498423;

    /**
     * Paints the whole canvasWidth+1 by canvasHeight+1 area, then draws a border on the top, right
     * and bottom edges only; the left edge gets no line.
     */
    private static void drawPanelFrame(Graphics g) {
        // Integrity guard: do nothing unless the stored token matches the hashed table entry.
        if (GameScreen.guardToken10 != hashString(stringTable[10]) - keyOffset) {
            return;
        }
        g.setColor(4877712);
        g.fillRect(0, 0, canvasWidth + 1, canvasHeight + 1);
        g.setColor(0);
        g.drawLine(0, 0, canvasWidth - 1, 0);
        g.drawLine(canvasWidth, 1, canvasWidth, canvasHeight - 1);
        g.drawLine(0, canvasHeight, canvasWidth - 1, canvasHeight);
    }

    /**
     * Draws a two-part box (label block, then an optional value block) whose bottom edge sits on
     * comboCount and grows upward. Overwrites textBuffer, so callers must not rely on its previous
     * contents.
     */
    private void drawLabelBox(Graphics gfx, String label, String value, boolean highlight) {
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
            return;
        }
        textBuffer.setLength(0);
        textBuffer.append(value);

        // The value is drawn with drawNumber, so its width comes from charSpacing rather than the
        // font: "120$" with charSpacing 5 is 4 * 6 = 24 px.
        int valueWidth = textBuffer.length() * (charSpacing + 1);
        int labelWidth = font.stringWidth(label);
        // An empty value drops the value block and shrinks the padding from 20 to 11. Example:
        // label 30 px, value 24 px gives a 74 px box.
        int boxWidth = labelWidth + valueWidth + (valueWidth > 0 ? 20 : 11);
        int boxHeight = lineHeight + 4;
        // Right-aligns the box against bossHealth + bulletCount with an extra gap of a fifth of
        // its width: a 74 px box starts 74 + 14 = 88 px left of that edge.
        int boxX = bossHealth + bulletCount - boxWidth - boxWidth / 5;
        int boxY = comboCount;

        int labelBlockWidth = labelWidth + 10;
        gfx.setColor(0);
        gfx.drawLine(boxX + 1, boxY - boxHeight, boxX + boxWidth - 1, boxY - boxHeight);
        gfx.drawLine(boxX, boxY - boxHeight + 1, boxX, boxY);
        gfx.drawLine(boxX + boxWidth, boxY - boxHeight + 1, boxX + boxWidth, boxY);

        gfx.setColor(4877712);
        gfx.fillRect(boxX + 1, boxY - boxHeight + 1, boxWidth - 1, boxHeight - 1);
        gfx.setColor(10815262);
        gfx.drawRect(boxX + 2, boxY - boxHeight + 2, labelBlockWidth - 3, boxHeight - 3);
        gfx.setColor(16713728);
        gfx.fillRect(boxX + 3, boxY - boxHeight + 3, labelBlockWidth - 4, boxHeight - 3);

        if (valueWidth > 0) {
            gfx.setColor(1651286);
            gfx.drawRect(boxX + labelBlockWidth + 1, boxY - boxHeight + 2, boxWidth - labelBlockWidth - 3, boxHeight - 3);
            gfx.setColor(2574443);
            gfx.fillRect(boxX + labelBlockWidth + 2, boxY - boxHeight + 3, boxWidth - labelBlockWidth - 4, boxHeight - 3);
        }

        gfx.setColor(16777215);
        gfx.drawString(label, boxX + (labelBlockWidth - labelWidth) / 2, boxY - boxHeight + 3, 20);

        if (valueWidth > 0) {
            drawNumber(textBuffer.toString(),
                    boxX + labelBlockWidth + (boxWidth - labelBlockWidth - valueWidth) / 2,
                    boxY - boxHeight + 2 + (boxHeight - 2 - fontHeight) / 2, gfx);
        }

        // The red outline is shown only while gameState2 is 21, even when highlight is true.
        if (highlight && gameState2 == 21) {
            gfx.setColor(16711680);
            gfx.drawRect(boxX + labelBlockWidth + 2, boxY - boxHeight + 3, boxWidth - labelBlockWidth - 5, boxHeight - 4);
        }
    }

    /**
     * The inner strip is inset 13 px on each side; that inset is also where the arrow sprites are
     * placed.
     */
    private static void drawSliderBar(Graphics g, int x, int y, int w, int h) {
        if (GameScreen.checkOptionMenu != hashString(stringTable[13]) - keyOffset) {
            return;
        }
        int innerX = x + 13;
        int innerW = w - 26;
        int centerY = y + (h - 9) / 2;

        // The left arrow appears in mode 0 only when cursor can still move down, and always in
        // modes 1 and 3.
        if ((blinkTimer == 0 && cursor - 1 >= 0) || blinkTimer == 1 || blinkTimer == 3) {
            sprites[41].setFrame(0);
            sprites[41].setPosition(x, centerY);
            sprites[41].paint(g);
        }
        // In mode 3 this reads towerLevel[pendingRemove], so pendingRemove must be a valid index
        // there. The right arrow shows while the level is below 2.
        if ((blinkTimer == 0 && cursor + 1 <= bubbleCount) || blinkTimer == 4 || (blinkTimer == 3 && towerLevel[pendingRemove] + 1 < 3)) {
            sprites[41].setFrame(1);
            sprites[41].setPosition(x + w - 13, centerY);
            sprites[41].paint(g);
        }

        g.setColor(1651286);
        g.drawLine(innerX, y, innerX + innerW - 1, y);
        g.drawLine(innerX, y + lineHeight + 2, innerX + innerW - 1, y + lineHeight + 2);
        g.setColor(2574443);
        g.fillRect(innerX, y + 1, innerW, lineHeight + 1);

        if (blinkTimer == 3) {
            g.drawImage(images[46], innerX + 2, y + (h - 9) / 2, 20);
            if (towerLevel[pendingRemove] + 1 < 3) {
                g.drawImage(images[44], innerX + innerW - 7 - 2, y + (h - 9) / 2, 20);
            }
        }

        int textW = font.stringWidth(currentDescription);
        g.setColor(16777215);
        g.drawString(currentDescription, x + (w - textW) / 2, y + (h - lineHeight) / 2, 20);
    }

    /**
     * Draws the label right-aligned, 1 px inside the right edge. Reuses textBuffer, so it clobbers
     * any text a caller left there.
     */
    private void drawButton(Graphics g, int x, int y, int w, int h, String label, int color) {
        if (checkSeed2 != hashString(stringTable[2]) - keyOffset) {
            return;
        }
        g.setColor(1651286);
        g.fillRect(x + 1, y, w - 2, h - 1);
        g.setColor(color);
        g.drawRect(x + 1, y, w - 2, h - 1);
        g.setColor(2574443);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        drawTiledSprite(g, 49, 0, x, y, -1979, h, false);
        drawTiledSprite(g, 49, 1, x + w, y, -1979, h, false);

        g.setColor(16777215);
        textBuffer.setLength(0);
        textBuffer.append(label);
        int textW = textBuffer.length() * (charSpacing + 1);
        drawNumber(textBuffer.toString(), x + w - textW - 1, y + 1, g);
    }

    private void drawStatsPanel(Graphics g, int startX, int startY, int width) {
        if (guardToken18 != hashString(stringTable[18]) - keyOffset) {
            return;
        }
        int leftWidth = labelWidth;
        // The right column takes labelWidth plus 36 px of gaps: width 140 with labelWidth 30
        // leaves a 74 px icon box.
        int boxW = width - leftWidth - 1 - 33 - 2;

        sprites[43].setFrame(0);
        sprites[43].setPosition(startX + width - 21 - 1, startY);
        sprites[43].paint(g);
        // Each pip shows frame 0 once currentLevelIndex reaches it; the first pip is always frame
        // 0.
        sprites[43].setFrame(currentLevelIndex >= 1 ? 0 : 1);
        sprites[43].setPosition(startX + width - 14, startY);
        sprites[43].paint(g);
        sprites[43].setFrame(currentLevelIndex >= 2 ? 0 : 1);
        sprites[43].setPosition(startX + width - 7 + 1, startY);
        sprites[43].paint(g);

        g.setColor(0);
        g.drawLine(startX, startY + sprites[43].getHeight() / 2, startX + width - 21 - 3, startY + 2);

        int statsY = startY + 4 + 1;
        if (currentIcon == 4) {
            g.drawImage(images[45], startX + width - leftWidth - 1, statsY, 24);
        } else {
            g.drawImage(images[47], startX + width - leftWidth - 1, statsY, 24);
        }

        int rowH = 13;
        // Rows are 13 px apart, and each button is centred in its row. With fontHeight 9 the
        // offset is (13 - 11) / 2 = 1.
        drawButton(g, startX + width - leftWidth, statsY + (rowH - fontHeight - 2) / 2, leftWidth, fontHeight + 2, currentBaseValue + "", 0);
        drawButton(g, startX + width - leftWidth, statsY + rowH + (rowH - fontHeight - 2) / 2, leftWidth, fontHeight + 2, currentRange + "", 0);
        drawButton(g, startX + width - leftWidth, statsY + rowH + rowH + (rowH - fontHeight - 2) / 2, leftWidth, fontHeight + 2, currentCost + "", 0);

        // pendingRemove equal to -1979 takes cursor instead of indexing bulletLife.
        int ownerHealth = pendingRemove == -1979 ? cursor : bulletLife[pendingRemove];
        // The delay is drawn in red only in mode 0, when animDirection is below it and the owner
        // value is non-zero.
        boolean flashColor = animDirection < currentDelay && ownerHealth != 0 && blinkTimer == 0;
        drawButton(g, startX + width - leftWidth, statsY + rowH + rowH + rowH + (rowH - fontHeight - 2) / 2, leftWidth, fontHeight + 2,
                currentDelay + "", flashColor ? 16711680 : 0);

        int boxHeight = 55 + lineHeight + 2;
        g.setColor(2574443);
        g.fillRect(startX + 1, statsY + 1, boxW - 1, boxHeight - 1);
        g.setColor(1651286);
        g.drawLine(startX + 1, statsY, startX + boxW - 1, statsY);
        g.drawLine(startX, statsY + 1, startX, statsY + boxHeight - 1);
        g.drawLine(startX + boxW, statsY + 1, startX + boxW, statsY + boxHeight - 1);
        g.drawLine(startX + 1, statsY + boxHeight, startX + boxW - 1, statsY + boxHeight);

        drawTiledImage(g, 53, startX + 1, statsY + 1, boxW - 1, -1979, true);
        drawTiledImage(g, 55, startX + 1, statsY + 1, -1979, boxHeight - 1, false);
        drawTiledImage(g, 55, startX + boxW - 1, statsY + 1, -1979, boxHeight - 1, false);
        drawTiledImage(g, 53, startX + 1, statsY + boxHeight - 2, boxW - 1, -1979, true);

        // Mode 1 shows the frame one past currentLevelIndex; every other mode shows the current
        // level's frame.
        sprites[currentIcon].setFrame(currentLevelIndex + (blinkTimer == 1 ? 1 : 0));
        sprites[currentIcon].setPosition(startX + (boxW - iconWidth) / 2, statsY + (boxHeight - flashTimer) / 2);
        sprites[currentIcon].paint(g);

        int sliderX = startX + boxW + 2 + rowH - 4;
        int sliderY = statsY + 52 + 3;
        int sliderW = width - boxW - 1 - rowH + 4 - 1;
        drawButton(g, sliderX, sliderY, sliderW, lineHeight + 2, "", 0);

        // altitude acts as two bits: bit 0 lights the left half (frames 1/0) and bit 1 lights the
        // right half (frames 3/2), so 3 lights both.
        if (altitude == 1 || altitude == 3) {
            sprites[57].setFrame(1);
        } else {
            sprites[57].setFrame(0);
        }
        sprites[57].setPosition(sliderX + (sliderW / 2 - 17) / 2, sliderY + (lineHeight + 2 - 7) / 2);
        sprites[57].paint(g);

        if (altitude == 2 || altitude == 3) {
            sprites[57].setFrame(3);
        } else {
            sprites[57].setFrame(2);
        }
        sprites[57].setPosition(sliderX + sliderW / 2 + (sliderW / 2 - 17) / 2, sliderY + (lineHeight + 2 - 7) / 2);
        sprites[57].paint(g);
    }

    private void drawTopStats(Graphics g) {
        if (guardToken18 != hashString(stringTable[18]) - keyOffset) {
            return;
        }
        sprites[43].setFrame(0);
        sprites[43].setPosition(1, 3);
        sprites[43].paint(g);
        sprites[43].setFrame(currentLevelIndex >= 0 ? 0 : 1);
        sprites[43].setPosition(9, 3);
        sprites[43].paint(g);
        sprites[43].setFrame(currentLevelIndex >= 1 ? 0 : 1);
        sprites[43].setPosition(17, 3);
        sprites[43].paint(g);

        int rowH = 13;
        // Draws the same four stats as drawStatsPanel at fixed rows 8, 21, 34 and 47, which are 13
        // px apart.
        drawButton(g, 0, 8 + (rowH - fontHeight - 2) / 2, labelWidth, fontHeight + 2, nextBaseValue + "", 0);
        drawButton(g, 0, 21 + (rowH - fontHeight - 2) / 2, labelWidth, fontHeight + 2, nextRange + "", 0);
        drawButton(g, 0, 34 + (rowH - fontHeight - 2) / 2, labelWidth, fontHeight + 2, nextCost + "", 0);

        int ownerHealth = pendingRemove == -1979 ? cursor : bulletLife[pendingRemove];
        // Red here depends on the difference between nextDelay and currentDelay, not on nextDelay
        // alone.
        boolean flashColor = animDirection < nextDelay - currentDelay && ownerHealth != 0;
        drawButton(g, 0, 47 + (rowH - fontHeight - 2) / 2, labelWidth, fontHeight + 2, nextDelay + "", flashColor ? 16711680 : 0);
    }

    private void drawOptionRows(Graphics g, int x, int y, int w) {
        if (checkCreate != hashString(stringTable[16]) - keyOffset) {
            return;
        }
        // The second row moves down 15 px only when the first row is drawn; otherwise it takes the
        // first row's place.
        int offset = 0;
        if (!canUpgradeArcher) {
            // The highlight box is drawn before the row so the icon and buttons paint on top of
            // it.
            if (cursor == 0) {
                g.setColor(1651286);
                g.drawRect(x - 2, y - 2, w + 3, fontHeight + 5);
                g.setColor(2574443);
                g.fillRect(x - 1, y - 1, w + 2, fontHeight + 4);
            }
            offset = 15;
            g.drawImage(images[58], x, y, 20);
            drawButton(g, x + 33 + 2, y, labelWidth, fontHeight + 2, costB + "$", 0);
            drawButton(g, x + 33 + 2 + labelWidth + 4, y, labelWidth, fontHeight + 2, cannonCount + "x", 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y);
            sprites[54].paint(g);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y);
            sprites[54].paint(g);
        }
        if (!canUpgradeCannon) {
            if (cursor == 1) {
                g.setColor(1651286);
                g.drawRect(x - 2, y + offset - 2, w + 3, fontHeight + 5);
                g.setColor(2574443);
                g.fillRect(x - 1, y + offset - 1, w + 2, fontHeight + 4);
            }
            g.drawImage(images[56], x, y + offset, 20);
            drawButton(g, x + 33 + 2, y + offset, labelWidth, fontHeight + 2, costA + "$", 0);
            drawButton(g, x + 33 + 2 + labelWidth + 4, y + offset, labelWidth, fontHeight + 2, archerCount + "x", 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y + offset);
            sprites[54].paint(g);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y + offset);
            sprites[54].paint(g);
        }
    }

    private void drawUpgradeRows(Graphics g, int x, int y, int w) {
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) {
            return;
        }
        int rowH = 13;
        g.drawImage(images[58], x, y, 20);
        drawButton(g, x + w - labelWidth - 2, y, labelWidth, fontHeight + 2, ammo + "", 0);

        int anchorX = x;
        // Draws 16 segments, so directionTable needs at least 16 entries. Segment i is filled once
        // ammo / 5 >= i: ammo 12 gives 2, filling segments 0 to 2. Segment widths are 7 or 4 px
        // depending on directionTable.
        for (int i = 0; i < 16; i++) {
            if (directionTable[i] == 1) {
                sprites[52].setFrame(ammo / 5 >= i ? 0 : 1);
                sprites[52].setPosition(anchorX, y + 9 + 4);
                sprites[52].paint(g);
                anchorX += 7;
            } else {
                sprites[50].setFrame(ammo / 5 >= i ? 0 : 1);
                sprites[50].setPosition(anchorX, y + 9 + 4);
                sprites[50].paint(g);
                anchorX += 4;
            }
        }

        int separatorY = y + 9 + 4 + 8;
        g.setColor(0);
        g.drawLine(x, separatorY, x + w, separatorY);

        g.drawImage(images[48], x, separatorY + 4, 20);
        drawButton(g, x + w - labelWidth - 2, separatorY + 4 + (rowH - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
                statValue(true) + "", 0);
        drawButton(g, x + w - labelWidth - 2, separatorY + 4 + rowH + (rowH - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
                statValue(false) + "", 0);
        drawButton(g, x + w - labelWidth - 2, separatorY + 4 + rowH + rowH + (rowH - fontHeight - 2) / 2 + 4, labelWidth, fontHeight + 2,
                animDirection + "", 0);

        g.setColor(0);
        g.drawLine(x + 36, separatorY + 4 + rowH + rowH + (rowH - fontHeight - 2) / 2, x + w,
                separatorY + 4 + rowH + rowH + (rowH - fontHeight - 2) / 2);
    }

    /**
     * Paints into coinImage's own Graphics, off screen. drawBottomBar, drawScoreBar and
     * drawBasePanel later blit that image at bossHealth, comboCount, so this must run before them
     * to show current content.
     */
    private void renderPanel() {
        if (checkDelete != hashString(stringTable[3]) - keyOffset) {
            return;
        }
        Graphics gfx = coinImage.getGraphics();
        gfx.setFont(font);

        switch (blinkTimer) {
            case 0:
            case 1:
            case 3:
            case 4: {
                paintFrame(gfx);
                int headerHeight = lineHeight;
                drawSliderBar(gfx, 12, 9, bulletCount - 18, headerHeight + 4);

                // A non-zero actionResult replaces the stats panel with the wrapped text in items,
                // drawn in red. The break leaves the whole switch.
                if (actionResult != 0) {
                    gfx.setColor(16711680);
                    itemList.drawLines(items, 0, 21, (bonus - headerHeight) / 2, bulletCount - 36, bonus / 2, gfx, 1, 0);
                    break;
                }
                drawStatsPanel(gfx, 12, 9 + headerHeight + 4, bulletCount - 18);
                break;
            }
            case 2:
                paintFrame(gfx);
                drawOptionRows(gfx, 12, 13, bulletCount - 18);
                break;
            case 5:
                paintFrame(gfx);
                drawUpgradeRows(gfx, 12, 9, bulletCount - 18);
                break;
        }
    }

    private void drawBottomBar(Graphics g) {
        if (guardToken15 != hashString(stringTable[15]) - keyOffset) {
            return;
        }
        switch (blinkTimer) {
            case 0:
                // Highlighted when the amount exceeds budget.
                drawLabelBox(g, readString("22"), amount + "$", amount > budget);
                break;
            case 1:
                drawLabelBox(g, readString("21"), bonusTimer - amount + "$", bonusTimer - amount > budget);
                break;
            case 3:
                drawLabelBox(g, readString("18"), "", false);
                break;
            case 4:
                // Division comes first and truncates: amount 10 gives 10 / 4 * 3 = 6, not 7.
                drawLabelBox(g, readString("19"), amount / 4 * 3 + "$", false);
                break;
        }
        g.drawImage(coinImage, bossHealth, comboCount, 20);
        g.drawImage(images[37], bossHealth, comboCount + bonus - 5, 20);
        g.drawImage(images[39], bossHealth - 1, comboCount - 1, 20);
    }

    private static void drawCoin(Graphics g) {
        if (guardKey11 != hashString(stringTable[11]) - keyOffset) {
            return;
        }
        g.drawImage(backgroundImage2, animOffset, comboCount + headerX, 20);
    }

    private void drawScoreBar(Graphics g) {
        if (checkWrite != hashString(stringTable[1]) - keyOffset) {
            return;
        }
        drawLabelBox(g, readString("20"), cannonCount + archerCount + "/" + bonusScore, false);
        g.drawImage(coinImage, bossHealth, comboCount, 20);
        g.drawImage(images[37], bossHealth, comboCount + bonus - 5, 20);
        g.drawImage(images[39], bossHealth - 1, comboCount - 1, 20);
    }

    private static void drawBasePanel(Graphics g) {
        if (checkDefaults != hashString(stringTable[9]) - keyOffset) {
            return;
        }
        g.drawImage(coinImage, bossHealth, comboCount, 20);
        g.drawImage(images[37], bossHealth, comboCount + bonus - 5, 20);
        g.drawImage(images[39], bossHealth - 1, comboCount - 1, 20);
    }

    private void renderMode(Graphics g) {
        if (checkSave != hashString(stringTable[19]) - keyOffset) {
            return;
        }
        // Restricts drawing to everything below the top bar of height barHeight on the 176 by 208
        // clip.
        g.setClip(0, barHeight, 176, 208 - barHeight);
        switch (blinkTimer) {
            case 0:
            case 3:
            case 4:
                drawBottomBar(g);
                break;
            case 1:
                drawCoin(g);
                drawBottomBar(g);
                break;
            case 2:
                drawScoreBar(g);
                break;
            case 5:
                drawBasePanel(g);
                break;
        }
        // Narrows the clip so it also excludes a bottom band of barHeight: with barHeight 20 the
        // clip runs from y 20 with height 168. Later painting stays out of both bars.
        g.setClip(0, barHeight, 176, 208 - 2 * barHeight);
    }

    /**
     * Fixes the text area size. lineHeight must already be set, because the area is rounded to
     * whole lines of lineHeight + 1.
     */
    private static void initLayout() {
        if (checkSeed12 != hashString(stringTable[12]) - keyOffset) {
            return;
        }
        gravity = 157;
        heartCount = 117;
        gameTick = 42;
        lifeBonus = 117;
        buttonWidth = 36;
        cellWidth = gravity - buttonWidth - 4;
        cellHeight = heartCount - 24;
        // Round the text area down to a whole number of lines.
        cellHeight = cellHeight / (lineHeight + 1) * (lineHeight + 1);
        // Worked example with lineHeight 12: cellWidth = 157 - 36 - 4 = 117, cellHeight = 93 / 13
        // * 13 = 91, and cellOffsetY = (117 - 91) / 2 = 13.
        cellOffsetY = (heartCount - cellHeight) / 2;
    }

    /**
     * Wraps whatever is in textBuffer into items, so the caller must fill textBuffer first. It
     * also relies on initLayout having run, because linesPerPage is used as a divisor.
     */
    private void openText(boolean wrap, boolean redraw) {
        if (guardToken6 != hashString(stringTable[6]) - keyOffset) {
            return;
        }

        forceRedraw = redraw;
        // Dropping the old list before System.gc() lets its memory be reclaimed before wrapText
        // builds the new one.
        items = null;
        System.gc();
        linesPerPage = cellHeight / (lineHeight + 1);
        ItemListView.reset();
        items = itemList.wrapText(textBuffer.toString(), cellWidth);
        // Ceiling division over all but the first two entries. With 7 lines per page, 23 items
        // give 21 / 7 = 3 pages and 24 items give 4. Fewer than three items give 0 pages.
        pageCount = (items.size() - 2) / linesPerPage + ((items.size() - 2) % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
        activeLine = -1979;
        gameState2 = 25;
        iconIndex = -gameTick;
        // Both start at 208 - 117 = 91 with the values set in initLayout.
        fuel = 208 - heartCount;
        creditsScroll = 208 - lifeBonus;
        scrolling = false;
        dirty = false;
    }

    private void requestScroll() {
        if (checkLevelLabel != hashString(stringTable[7]) - keyOffset) {
            return;
        }
        // Only marks the text for scrolling and re-enters state 25. Paging state set by openText
        // is left unchanged.
        scrolling = true;
        gameState2 = 25;
    }
}
