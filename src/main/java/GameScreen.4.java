import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable
{
public static Image backgroundImage;

public static final StringBuffer textBuffer = new StringBuffer();
public static final StringBuffer textBuffer2 = new StringBuffer();

public static Image[] images;

public static Sprite[] sprites;

public int imageCount;
public int currentIndex2;

public static int digitsWidth;	
public static int lineHeight;	

public static int gameState2;
public static int nextState;
public static int backState;

public static int frameCounter;
public static int lastGameAction;

public static int keyState;

public static boolean paused;

public int offsetX; 
public int offsetY; 

public static boolean musicEnabled;
public static
byte difficulty; 
public static boolean effectsEnabled;

public static int barHeight; 


public Vector items;

public int linesPerPage;

public int pageIndex;

public int pageCount;

public ItemListView itemList;

public static int currentIndex;	
public static int scrollPosition;	
private Vector mainMenuItems;

public static int bottomMargin;

private static String[] stringTable;

private static long keyOffset;

private int guardValue;

// Integrity guard values, compared against hashes of stringTable entries
private static int guardKey0 = 19526;
private static long checkWrite = 163930757;
private static int checkSeed2 = -1620181059;
private static long checkDelete = -1256792633;
private static int guardKey4 = 456141970;
private static long guardKey5 = 1319798952;
private static int guardToken6 = -126577053;
private static long checkLevelLabel = 3172581;
private static long checkDefaults = 285017570;
private static int guardToken10 = 520471573;
private static long guardToken15 = 2080603819;
private static int guardToken18 = 466586879;
private static long checkSave = 232498423;

public final void keyReleased(int keyCode)
{
	// Every method here returns early, doing nothing, when its guard value differs from the hash
	// of its stringTable entry minus keyOffset.
	if ( guardToken6 !=  hashString(stringTable[ 6 ]) - keyOffset )
	{
		return;  
	} 
	// 9999 stays as "no game action" when a soft key is released.
	lastGameAction = 9999;
	// soft keys are not mapped to game actions
	if ( ( Math.abs(keyCode) ) != ( Math.abs(-6) ) )
		if ( ( Math.abs(keyCode) ) != ( Math.abs(-7) ) )
			lastGameAction = getGameAction(keyCode);

	// Each diagonal key clears both of its direction bits, e.g. 0xFFFFFF9F clears 0x40 (down) and
	// 0x20 (right). Numeric keys are tested before game actions because the chain stops at the
	// first match.
	if (keyCode == Canvas.KEY_NUM9)
		keyState &= 0xFFFFFF9F;
	else if (keyCode == Canvas.KEY_NUM3)
		keyState &= 0xFFFFFFDD;
	else if (keyCode == Canvas.KEY_NUM7)
		keyState &= 0xFFFFFFBB;
	else if (keyCode == Canvas.KEY_NUM1)
		keyState &= 0xFFFFFFF9;
	else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN)
		keyState &= 0xFFFFFFBF;
	else if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP)
		keyState &= 0xFFFFFFFD;
	else if (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT)
		keyState &= 0xFFFFFFFB;
	else if (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT)
		keyState &= 0xFFFFFFDF;
	else if (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE)
		keyState &= 0xFFFFFEFF;

	// Any key release clears the paused flag before the release handlers run.
	paused = false;
	handleStartupKey(keyCode);
	onKeyReleased(keyCode);
}

private static void drawJitteredLine(Graphics g, int maxOffset, int x0, int y0, int x1, int y1, int colorA, int colorB) 
{ 
	if ( guardKey0 !=  hashString(stringTable[ 0 ]) - keyOffset )
	{
		return;  
	} 
	int dx = x1 - x0; 
	int dy = y1 - y0; 
	int steps = (Math.abs(dx) > Math.abs(dy)) ? Math.abs(dx) : Math.abs(dy); 
	int countdown = randomPositive(maxOffset); 
	// Positions are fixed point with 8 fraction bits: divX is dx*256/steps. For dx=10 and steps=20
	// it is 655360/5120 = 128, half a pixel per step. Equal endpoints give steps of 0 and divide
	// by zero.
	int divX = (dx << 8 << 8) / (steps << 8); 
	int divY = (dy << 8 << 8) / (steps << 8); 
	int ddx = x0 << 8; 
	int ddy = y0 << 8; 
	for (int i = 1; i <= steps; i++) { 
		ddx += divX;
		ddy += divY;
		// Skips a random number of steps between vertices. Each vertex is then offset randomly and
		// joined to the previous one.
		if (countdown > 0) { 
			countdown--; 
			continue;
		} 
		countdown = randomPositive(maxOffset);
		int j = (ddx >> 8) + randomInt(4);
		int k = (ddy >> 8) + randomInt(4);
		g.setColor((randomPositive(2) == 0) ? colorA : colorB); 
		g.drawLine(x0, y0, j, k); 
		x0 = j; 
		y0 = k; 
	} 
} 



private static void drawTiledImage(Graphics g, int imageIndex, int x, int y, int areaWidth, int areaHeight, boolean horizontal) {
    if (guardToken18 != hashString(stringTable[18]) - keyOffset) return;
    int width = images[imageIndex].getWidth();
    int height = images[imageIndex].getHeight();

    if (horizontal) {
        g.setClip(x, y, areaWidth, height);
        // Draws at least one tile, even for a zero area. The last tile may run past the area; the
        // clip trims it.
        for (int tileX = x; ; tileX += width) {
            g.drawImage(images[imageIndex], tileX, y, 20);
            if (tileX >= x + areaWidth) break;
        }
    } else {
        g.setClip(x, y, width, areaHeight);
        for (int tileY = y; ; tileY += height) {
            g.drawImage(images[imageIndex], x, tileY, 20);
            if (tileY >= y + areaHeight) break;
        }
    }

    // Restores the full 176x208 screen clip for later drawing.
    g.setClip(0, 0, 176, 208);
}

private static void drawTiledSprite(Graphics g, int spriteIndex, int frame, int x, int y, int areaWidth, int areaHeight, boolean horizontal) {
    if (checkLevelLabel != hashString(stringTable[7]) - keyOffset) return;
    int width = sprites[spriteIndex].getWidth();
    int height = sprites[spriteIndex].getHeight();

    if (horizontal) {
        g.setClip(x, y, areaWidth, height);
        for (int tileX = x; ; tileX += width) {
            sprites[spriteIndex].setFrame(frame);
            sprites[spriteIndex].setPosition(tileX, y);
            sprites[spriteIndex].paint(g);
            if (tileX >= x + areaWidth) break;
        }
    } else {
        g.setClip(x, y, width, areaHeight);
        for (int tileY = y; ; tileY += height) {
            sprites[spriteIndex].setFrame(frame);
            sprites[spriteIndex].setPosition(x, tileY);
            sprites[spriteIndex].paint(g);
            if (tileY >= y + areaHeight) break;
        }
    }

    g.setClip(0, 0, 176, 208);
}

private void paintBackground(Graphics g) { 
	if ( guardKey0 !=  hashString(stringTable[ 0 ]) - keyOffset )
	{
		return;  
	} 
	switch (gameState2) 
	{ 
	case 17: 
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 88, 104, 3);
		if (imageCount > 0) { 
			// The bar is hidden once the last image index is reached.
			if (currentIndex2 < imageCount - 1) {
				g.setColor(0); 
				g.drawLine(19, 185, 157, 185); 
				g.drawLine(19, 194, 157, 194); 
				g.drawLine(18, 186, 18, 194); 
				g.drawLine(157, 186, 157, 194); 
				g.setColor(7838123); 
				g.fillRect(19, 186, 138, 8); 
				// Gives currentIndex2*132/(imageCount-1), in pixels out of 132. For
				// currentIndex2=5 and imageCount=11: 5*65536/2560 = 128, then 128*132 >> 8 = 66.
				// The check above keeps the divisor at least 1.
				int x = (currentIndex2 << 8 << 8) / (imageCount - 1 << 8) * 132 << 8 >> 8 >> 8; 
				g.setColor(16429315); 
				g.fillRect(22, 187, x, 6); 
				g.setColor(16711679); 
				g.fillRect(22, 188, x, 2); 
				g.setColor(1301); 
				g.fillRect(22 + x, 187, 132 - x, 2); 
				g.setColor(2374727); 
				g.fillRect(22 + x, 188, 132 - x, 5); 
			} 
		} 
		return; 
	case 20: 
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16777215);
		drawCenteredText(readString("58"), (208 - lineHeight) / 2, g); 
		textBuffer.setLength(0);
		textBuffer.append(readString("60"));
		drawLeftText(textBuffer.toString(), 208 - lineHeight - 1, g); 
		textBuffer.setLength(0);
		textBuffer.append(readString("61"));
		drawRightText(textBuffer.toString(), 208 - lineHeight - 1, g); 
		return; 
	case 1: 
	case 2: 
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 88, 104, 3);
	// States 1 and 2 fall through to here after drawing the background.
	default: 
		return; 
	} 
}

private void paintState(Graphics g) {
	if ( checkDefaults != hashString(stringTable[9]) - keyOffset )
	{
		return;  
	} 
	switch (gameState2) {
	case 4:
		// In state 4, nextState picks which screen is drawn. 18 and 19 draw only the list header,
		// with no backdrop.
		switch (nextState) {
		case 9:
		case 10:
		case 11:
		case 13:
		case 3:
			drawBackdrop(g);
			drawSelector(g);
			return;
		case 18:
		case 19:
			drawListHeader(g);
		}
		return;
	case 9:
		drawBackdrop(g);
		drawOptionMenu(g);
		break;
	case 13:
		drawBackdrop(g);
		drawListPanel(g);
		return;
	case 10:
		drawBackdrop(g);
		drawOptionsPanel(g);
		return;
	case 3:
		drawBackdrop(g);
		drawSelector(g);
		return;
	case 19:
		// No backdrop here, so this reuses offsetX/offsetY left by an earlier drawBackdrop.
		drawOptionsPanel(g);
		return;
	case 18:
		drawListHeader(g);
		return;
	}
}

private void drawFooterBar(Graphics g, String label, boolean left) 
{ 
	if ( guardKey4 !=  hashString(stringTable[ 4 ]) - keyOffset )
	{
		return;  
	} 
	// This local shadows the static barHeight; drawDialog reads the static one.
	int barHeight = lineHeight + 2; 
	int barWidth = 70; 
	int barY = 208 - barHeight - 4; 
	// 106 = 176 - 70, so the right bar sits against the right screen edge.
	int barX = left ? 0 : 106; 
	g.setClip(0, 0, 176, 208);
	g.setColor(4877712);
	g.fillRect(barX, barY, barWidth, barHeight + 4);
	g.setClip(barX, barY, barWidth, barHeight + 4);
	g.setColor(16777215);
	drawCenteredText(label.toLowerCase(), 208 - barHeight + 1, g); 
	g.setClip(0, 0, 176, 208);
	g.setColor(0);
	if (left) 
	{ 
		g.drawLine(barX, barY, barX + barWidth - 1, barY); 
		g.drawLine(barX, barY + 1, barX + barWidth - 1, barY + 1); 
		g.setColor(16777215);
		g.drawLine(barX, barY + 3, barX + barWidth - 1, barY + 3); 
	} 
	else 
	{ 
		g.drawLine(barX, barY, barX + barWidth - 1, barY); 
		g.drawLine(barX, barY + 1, barX + barWidth - 1, barY + 1); 
		g.setColor(16777215);
		g.drawLine(barX, barY + 3, barX + barWidth - 1, barY + 3); 
	} 
	// The end-cap sprite is used only for short bars. Taller bars get two vertical black lines
	// down to the screen bottom.
	if (lineHeight + 3 < 25) 
	{ 
		if (left) 
		{ 
			sprites[42].setFrame(1);
			sprites[42].setPosition(barX + barWidth, barY);
			sprites[42].paint(g); 
		} 
		else 
		{ 
			sprites[42].setFrame(0);
			sprites[42].setPosition(barX - 14, barY);
			sprites[42].paint(g); 
		} 
	} 
	else if (left) 
	{ 
		g.setColor(0);
		g.drawLine(barX + barWidth - 1, barY, barX + barWidth - 1, 208); 
		g.drawLine(barX + barWidth, barY, barX + barWidth, 208); 
	} 
	else 
	{ 
		g.setColor(0);
		g.drawLine(barX, barY, barX, 208); 
		g.drawLine(barX + 1, barY, barX + 1, 208); 
	} 
}

private void drawTopBar(Graphics g) 
{ 
	if ( checkDelete != hashString(stringTable[3]) - keyOffset )
	{
		return;  
	} 
	drawFooterBar(g, readString("51"), true); 
}

private void drawDialog(Graphics g, String text) 
{ 
	if ( checkSave != hashString(stringTable[19]) - keyOffset )
	{
		return;  
	} 
	// Centres on the screen height adjusted by the static barHeight.
	int y = (208 - lineHeight + barHeight) / 2; 
	// Width 176 - 2*offsetX. With drawBackdrop's offsets that is 132.
	int width = 176 - offsetY; 
	int dialogHeight = lineHeight + 8; 
	// Keeps the dialog at least 19 pixels tall for small fonts.
	if (dialogHeight < 19) 
		dialogHeight = 19; 
	int dialogY = y - (dialogHeight - lineHeight) / 2 - 2; 
	g.setColor(4877712);
	g.fillRect(offsetX, dialogY, width, dialogHeight);
	g.setColor(0);
	g.drawLine(offsetX + 1, dialogY, offsetX + width - 1, dialogY); 
	g.drawLine(offsetX, dialogY + 1, offsetX, dialogY + dialogHeight - 1); 
	g.drawLine(offsetX + width, dialogY + 1, offsetX + width, dialogY + dialogHeight - 1); 
	g.drawLine(offsetX + 1, dialogY + dialogHeight, offsetX + width - 1, dialogY + dialogHeight); 
	g.setColor(11125211);
	g.drawLine(offsetX + 1, dialogY + 2, offsetX + width - 2, dialogY + 2); 
	g.drawLine(offsetX + 1, dialogY + 4, offsetX + width - 2, dialogY + 4); 
	g.drawLine(offsetX + 2, dialogY + 1, offsetX + 2, dialogY + dialogHeight - 2); 
	g.drawLine(offsetX + 4, dialogY + 1, offsetX + 4, dialogY + dialogHeight - 2); 
	g.drawLine(offsetX + 6, dialogY + 1, offsetX + 6, dialogY + dialogHeight - 2); 
	g.drawLine(offsetX + width - 2, dialogY + 2, offsetX + width - 2, dialogY + dialogHeight - 2); 
	g.drawLine(offsetX + 2, dialogY + dialogHeight - 2, offsetX + width - 2, dialogY + dialogHeight - 2); 
	g.drawImage(images[39], offsetX - 1, dialogY - 1, 20); 
	// Anchor 24 is TOP|RIGHT; 20 (used on the left corner) is TOP|LEFT.
	g.drawImage(images[38], offsetX + width + 2, dialogY - 1, 24); 
	g.setColor(16777215);
	drawCenteredText(text.toLowerCase(), y, g); 
}

private void drawBackdrop(Graphics g) {
	if ( guardToken10 != hashString(stringTable[10]) - keyOffset )
	{
		return;  
	} 
	// offsetX = 22 and offsetY = 44, giving equal 22-pixel side margins. Panel drawers read these,
	// so this must run first.
	offsetY = (offsetX = 22) * 2; 
	g.setClip(0, 0, 176, 208);
	g.setColor(0);
	g.fillRect(0, 0, 176, 208);
	if (backgroundImage != null)
		g.drawImage(backgroundImage, 88, 104, 3); 
}

private void drawLabel(Graphics g, String text, int y, int x, int width) 
{ 
	if ( checkSeed2 != hashString(stringTable[2]) - keyOffset )
	{
		return;  
	} 
	// The clip is left narrowed; callers reset it when they need the full screen.
	g.setClip(x, 0, width, 208);
	textBuffer.setLength(0);
	textBuffer.append(text.toLowerCase());
	g.setColor(16777215);
	drawCenteredText(textBuffer.toString(), y + 1, g); 
}

private void drawMarginLabel(Graphics g, String text, int y) { 
	if ( checkWrite != hashString(stringTable[1]) - keyOffset )
	{
		return;  
	}
	drawLabel(g, text, y, offsetX, 176 - offsetY);
}
private void drawHighlightedRow(Graphics g, String label, int y, boolean highlighted) 
{ 
	if ( guardKey5 !=  hashString(stringTable[ 5 ]) - keyOffset )
	{
		return;  
	} 
	int x = offsetX + 7; 
	int width = 176 - offsetY - 9; 
	g.setColor(0);
	// Lines end at 176 - x + 4. With x = 29 that is 151.
	g.drawLine(x, y - 2, 176 - x + 4, y - 2); 
	g.setColor(7047850);
	g.drawLine(x, y - 1, 176 - x + 4, y - 1); 
	g.setColor(0);
	if (highlighted) 
	{ 
		g.setColor(16419586);
		g.fillRect(x, y - 1, width, lineHeight + 2);
		g.setColor(15750144);
		g.drawLine(x, y - 1, 176 - x + 4, y - 1); 
		g.setColor(16777215);
	} 
	drawCenteredText(label.toLowerCase(), y, g); 
} 

private void drawSplitRow(Graphics g, String leftLabel, String rightLabel, int y, boolean highlighted) 
{ 
	if ( guardToken6 != hashString(stringTable[6]) - keyOffset )
	{
		return;  
	} 
	int x = offsetX + 7; 
	int width = 176 - offsetY - 9; 
	g.setClip(x, 0, width, 208);
	g.setColor(0);
	g.drawLine(x, y - 1, 176 - x + 4, y - 1); 
	g.setColor(7047850);
	g.drawLine(x, y, 176 - x + 4, y); 
	g.setColor(0);
	if (highlighted) 
	{ 
		g.setColor(16419586);
		g.fillRect(x, y, width, lineHeight + 1);
		g.setColor(15750144);
		g.drawLine(x, y, 176 - x + 4, y); 
		g.setColor(16777215);
	} 
	// Left text is clipped to the inner row. The right text gets the wider panel clip so it can
	// reach the border.
	drawLeftText(leftLabel.toLowerCase(), y, g); 
	g.setClip(offsetX, 0, 176 - offsetY, 208);
	drawRightText(rightLabel.toLowerCase(), y, g); 
	g.setColor(0);
} 

private void drawSelector(Graphics g) 
{ 
	if ( guardToken6 != hashString(stringTable[6]) - keyOffset )
	{
		return;  
	} 
	// The selector box is 25 pixels tall, so its bottom lands at 208 - bottomMargin.
	int y = 183 - bottomMargin; 
	sprites[40].setFrame(0);
	sprites[40].setPosition(0, y + 7);
	sprites[40].paint(g); 
	sprites[40].setFrame(1);
	sprites[40].setPosition(167, y + 7);
	sprites[40].paint(g); 
	sprites[42].setFrame(0);
	sprites[42].setPosition(9, y);
	sprites[42].paint(g); 
	sprites[42].setFrame(1);
	sprites[42].setPosition(153, y);
	sprites[42].paint(g); 
	g.setColor(4877712);
	g.fillRect(23, y, 130, 25);
	g.setColor(0);
	g.drawLine(23, y, 153, y); 
	g.drawLine(23, y + 1, 153, y + 1); 
	g.drawLine(23, 208 - bottomMargin - 1, 153, 208 - bottomMargin - 1); 
	g.drawLine(23, 208 - bottomMargin - 2, 153, 208 - bottomMargin - 2); 
	g.setColor(11125211);
	g.drawLine(23, y + 3, 153, y + 3); 
	g.drawLine(23, 208 - bottomMargin - 4, 153, 208 - bottomMargin - 4); 
	int labelY = y + (25 - lineHeight) / 2; 
	g.setColor(2574443);
	g.fillRect(38, labelY - 1, 100, lineHeight + 1);
	g.setColor(1651286);
	g.drawLine(38, labelY - 1, 137, labelY - 1); 
	g.drawLine(38, labelY + lineHeight, 137, labelY + lineHeight); 
	g.setClip(38, y, 100, 25);
	g.setColor(16777215);
	// currentIndex must be a valid index into mainMenuItems.
	drawCenteredText(mainMenuItems.elementAt(currentIndex).toString(), labelY, g); 
	g.setClip(0, 0, 176, 208);
	sprites[41].setFrame(0);
	sprites[41].setPosition(25, y + 8);
	sprites[41].paint(g); 
	sprites[41].setFrame(1);
	sprites[41].setPosition(138, y + 8);
	sprites[41].paint(g); 
}

private void drawListPanel(Graphics g) 
{ 
	if (guardToken15 != hashString(stringTable[15]) - keyOffset)
	{
		return; 
	}
	int start = pageIndex * linesPerPage; 
	int count = items.size(); 
	int lh = lineHeight + 1; 
	int h = linesPerPage * lh + (lh + 4 + 2); 
	// Shrinks the panel on the last page to the rows left, count - start - 2. Example: count 12,
	// linesPerPage 5, pageIndex 2 gives start 10 and zero rows, so only the header height remains.
	if (count - 1 - start - 1 < linesPerPage) 
	{ 
		h = (count - 1 - start - 1) * lh + (lh + 4 + 2); 
	} 
	h += 7; 
	g.setColor(4877712);
	g.fillRect(10, 5, 156, h);
	g.setColor(0);
	g.drawLine(11, 5, 165, 5); 
	g.drawLine(10, 6, 10, 5 + h - 1); 
	g.drawLine(166, 6, 166, 5 + h - 1); 
	g.drawLine(11, 5 + h, 165, 5 + h); 
	g.setColor(11125211);
	g.drawLine(11, 7, 164, 7); 
	g.drawLine(11, 9, 164, 9); 
	g.drawLine(12, 6, 12, 5 + h - 2); 
	g.drawLine(14, 6, 14, 5 + h - 2); 
	g.drawLine(16, 6, 16, 5 + h - 2); 
	g.drawLine(164, 7, 164, 5 + h - 2); 
	g.drawLine(12, 5 + h - 2, 164, 5 + h - 2); 
	g.drawImage(images[39], 9, 4, 20); 
	g.drawImage(images[38], 168, 4, 24); 
	int y = 9;
	drawLabel(g, readString("40"), y, 10, 156); 
	g.setColor(0);
	g.drawLine(17, 11 + lh, 163, 11 + lh); 
	int y0 = 4 + (lh + 4); 
	g.setClip(0, 0, 176, 208);
	g.setColor(16777215);
	int scrollStep = 1;
	itemList.drawItems(items, start, 20, 5 + y0, 146, h - lh - 7, g, 0, scrollStep); 
	drawTopBar(g);
	// The page indicator (e.g. "2/3") is shown only when there is more than one page.
	if (pageCount > 1) 
	{ 
		textBuffer.setLength(0);
		textBuffer.append(pageIndex + 1);
		textBuffer.append("/");
		textBuffer.append(pageCount); 
		drawFooterBar(g, textBuffer.toString(), false); 
	} 
}
private void drawOptionsPanel(Graphics g) {
	if ( guardToken18 != hashString(stringTable[18]) - keyOffset )
	{
		return;  
	} 
	int rowHeight = lineHeight + 2; 
	int topPadding = rowHeight + 4 + 2; 
	drawTopBar(g);
	drawFooterBar(g, readString("50"), false); 
	g.setClip(offsetX - 1, 0, 176 - offsetX + 2, 208);
	int itemCount = 3; 
	// Fixed at three rows: effects, music and difficulty.
	int panelHeight = topPadding + itemCount * rowHeight; 
	int panelY = (208 - panelHeight) / 2; 
	int panelWidth = 176 - offsetY; 
	g.setColor(4877712);
	g.fillRect(offsetX, panelY, panelWidth, panelHeight);
	g.setColor(0);
	g.drawLine(offsetX + 1, panelY, offsetX + panelWidth - 1, panelY); 
	g.drawLine(offsetX, panelY + 1, offsetX, panelY + panelHeight - 1); 
	g.drawLine(offsetX + panelWidth, panelY + 1, offsetX + panelWidth, panelY + panelHeight - 1); 
	g.drawLine(offsetX + 1, panelY + panelHeight, offsetX + panelWidth - 1, panelY + panelHeight); 
	g.setColor(11125211);
	g.drawLine(offsetX + 1, panelY + 2, offsetX + panelWidth - 2, panelY + 2); 
	g.drawLine(offsetX + 1, panelY + 4, offsetX + panelWidth - 2, panelY + 4); 
	g.drawLine(offsetX + 2, panelY + 1, offsetX + 2, panelY + panelHeight - 2); 
	g.drawLine(offsetX + 4, panelY + 1, offsetX + 4, panelY + panelHeight - 2); 
	g.drawLine(offsetX + 6, panelY + 1, offsetX + 6, panelY + panelHeight - 2); 
	g.drawLine(offsetX + panelWidth - 2, panelY + 2, offsetX + panelWidth - 2, panelY + panelHeight - 2); 
	g.drawLine(offsetX + 2, panelY + panelHeight - 2, offsetX + panelWidth - 2, panelY + panelHeight - 2); 
	g.drawImage(images[39], offsetX - 1, panelY - 1, 20); 
	g.drawImage(images[38], offsetX + panelWidth + 2, panelY - 1, 24); 
	drawMarginLabel(g, readString("39"), panelY + 4); 
	int y = panelY + (rowHeight + 5); 
	g.setColor(61440);
	getWidth();
	getWidth();
	// Rows are rowHeight apart and the window spans rowHeight + 1 pixels. That makes only the row
	// at y0 + scrollPosition*rowHeight highlighted; scrollPosition 0..2 picks one of the three
	// rows.
	int highlightTop = y + scrollPosition * rowHeight - 1;
	int highlightBottom = highlightTop + rowHeight; 
	g.setColor(0);
	drawSplitRow(g, readString("45"), effectsEnabled ? readString("52") : readString("53"), y, y >= highlightTop && y <= highlightBottom); 
	y += rowHeight;
	drawSplitRow(g, readString("46"), musicEnabled ? readString("52") : readString("53"), y, y >= highlightTop && y <= highlightBottom); 
	y += rowHeight;
	// Difficulty is shown as a number followed by "%".
	drawSplitRow(g, readString("47"), difficulty + "%", y, y >= highlightTop && y <= highlightBottom); 
}
}
