import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameScreen
extends GameCanvas
implements Runnable { 
    private static String[] stringTable;
    private int hashC;
    private static long keyOffset;
    public static Image backgroundImage;
    public static final StringBuffer textBuffer2;
    public int imageCount;
    public static Image[] images;
    public static Sprite[] sprites;
    public static boolean actionPressed;
    public static boolean musicOn;
    public static boolean downHeld;
    public static boolean backHeld;
    public static final Random random;
    public static byte[] dataBytes;
    private Player musicPlayer;

    public static byte difficulty;

    public static int gameState2;
    public static int nextState;
    public static int extraState;
    public static int keyState;
    public static boolean paused;
    public int primaryCounter;
    public int secondaryCounter;
    public Vector auxLines;
    public int primaryOffset;
    public int secondaryOffset;
    public static int levelNumber;
    public static int waveNumber;
    public static int scoreTotal;
    public static int bonusTotal;
    public static int waveTimer;
    public static int spawnTimer;
    public static int spawnCount;
    public static int pendingRemove;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int tileCount;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuLeft;
    public static int menuHeight;
    public static int menuWidth;
    public static Image overlayImage;
    public static int activeLine;
    public static int fuel;
    public static int gravity;
    public static int heartCount;
    public static boolean scrolling;
    public static int iconIndex;
    public static int creditsScroll;
    public static int gameTick;
    public static boolean dirty;
    public static int buttonWidth;
    public static int cellOffsetY;
    public static int cellWidth;
    public static int cellHeight;
    public static boolean forceRedraw;
    public static int hudY;
    public static int hudWidth;
    public static int viewX;
    public static int viewY;
    public static int itemCountA;
    public static int budget;
    public static int health;
    public static int ammo;
    public static int animDirection;
    public static int animFrame3;
    public static int animTimer;
    public static int viewCenter;
    public static int selectIconWidth;
    public static int repeatTimer;
    public static int[] enemyX2;
    public static int[] enemyY;
    public static byte[] enemyOffsetX;
    public static byte[] enemyOffsetY;
    public static int[] enemyWidth;
    public static int[] enemyHeight;
    public static byte[] enemyType3;
    public static byte[] enemyDead;
    public static byte[] enemyState;
    public static int[] npcHp;
    public static int[] npcMaxHp;
    public static byte[] npcGroup;
    public static byte[] npcLevel;
    public static int[] npcScore;
    public static Sprite[] enemySprites;
    public static int[] npcTarget;
    public static int baseScore;
    public static int slotCount;
    public static int animTick;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean firePressed;
    public static int selectedItem;
    public static int levelCols;
    public static int levelRows;
    public static int screenCols;
    public static int screenRows;
    public static boolean hudDirty;
    public static boolean bottomBarDirty;
    public static int barHeight;
    public static int[] menuIds;
    public static int[] menuCosts;
    public Vector items;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public TextPainter itemList;

    // Expected values for the hashString checks at the top of the methods
    private static int guardKey0 = 19526;
    private static long checkWrite = 163930757;
    private static int checkSeed2 = -1620181059;
    private static int guardKey4 = 456141970;
    private static long guardKey5 = 1319798952;
    private static int guardToken6 = -126577053;
    private static int guardKey8 = 987902690;
    private static long checkDefaults = 285017570;
    private static int guardToken10 = 520471573;
    private static long guardKey11 = -72193853;
    private static long checkOptionMenu = 1393395799;
    private static long guardToken15 = 2080603819;
    private static long guardKey17 = 768838447;
    private static long checkSave = 232498423;

    private void updateSlideIn() {
        if (guardToken15 != (long) (hashString(stringTable[15]) - keyOffset)) {
            return;
        }
        if (gameState2 != 25) return;
        // activeLine -1979 means the panel is hidden. While it is hidden, the icon slides right to
        // 0 and then starts the panel one width (gravity) off the left edge. After a slide-out,
        // the icon instead slides left to -gameTick and the state switches to nextState.
        if (activeLine == -1979) {
            if (!dirty) {
                iconIndex += 30;
                if (iconIndex >= 0) {
                    iconIndex = 0;
                    activeLine = -gravity;
                }
                repaint();
                serviceRepaints();
                return;
            }
            iconIndex -= 30;
            if (iconIndex <= -gameTick) {
                iconIndex = -gameTick;
                gameState2 = nextState;
            }
            bottomBarDirty = true;
        } else if (scrolling) {
            activeLine -= 30;
            if (activeLine <= -gravity) {
                activeLine = -1979;
                dirty = true;
            }
            bottomBarDirty = true;
        } else {
            // Slides the panel in until its left edge reaches a third of gameTick past the icon,
            // and then enters state 24.
            activeLine += 30;
            if (activeLine >= iconIndex + gameTick / 3) {
                activeLine = iconIndex + gameTick / 3;
                gameState2 = 24;
            }
        }
        // serviceRepaints blocks until the frame is drawn, so each step is shown before the next
        // update.
        repaint();
        serviceRepaints();
    }

    private void handleKeyInput(int keyCode) {
        if (checkSave != (long) (hashString(stringTable[19]) - keyOffset)) {
            return;
        }
        if (gameState2 != 24) return;
        updateKeyFlags(keyCode);
        if (musicOn) {
            // musicOn steps back a page and downHeld steps forward. The page stays in
            // 0..pageCount-1.
            if (pageIndex > 0) {
                --pageIndex;
            }
            refreshScreen();
        }
        if (downHeld) {
            if (pageIndex < pageCount - 1) {
                ++pageIndex;
            }
            refreshScreen();
        }
        if (actionPressed) {
            requestScroll();
            refreshScreen();
        }
    }

    private static void drawIcon(Graphics graphics) {
        if (checkDefaults != (long) (hashString(stringTable[9]) - keyOffset)) {
            return;
        }
        graphics.drawImage(images[36], iconIndex, creditsScroll, 20);
    }

    private static void drawPanel(Graphics graphics) {
        if (guardToken6 != hashString(stringTable[6]) - keyOffset) {
            return;
        }
        // activeLine and fuel act as the panel's left and top, and gravity and heartCount as its
        // width and height. The border lines skip the corner pixels.
        graphics.setColor(4877712);
        graphics.fillRect(activeLine, fuel, gravity, heartCount);
        graphics.setColor(0);
        graphics.drawLine(activeLine + 1, fuel, activeLine + gravity - 1, fuel);
        graphics.drawLine(activeLine, fuel + 1, activeLine, fuel + heartCount - 1);
        graphics.drawLine(activeLine + gravity, fuel + 1, activeLine + gravity, fuel + heartCount - 1);
        graphics.drawLine(activeLine + 1, fuel + heartCount, activeLine + gravity - 1, fuel + heartCount);
        graphics.setColor(11125211);
        graphics.drawLine(activeLine + 1, fuel + 2, activeLine + gravity - 2, fuel + 2);
        graphics.drawLine(activeLine + 1, fuel + 4, activeLine + gravity - 2, fuel + 4);
        graphics.drawLine(activeLine + 2, fuel + 1, activeLine + 2, fuel + heartCount - 2);
        graphics.drawLine(activeLine + 4, fuel + 1, activeLine + 4, fuel + heartCount - 2);
        graphics.drawLine(activeLine + 6, fuel + 1, activeLine + 6, fuel + heartCount - 2);
        graphics.drawLine(activeLine + gravity - 2, fuel + 2, activeLine + gravity - 2, fuel + heartCount - 2);
        graphics.drawLine(activeLine + 2, fuel + heartCount - 2, activeLine + gravity - 2, fuel + heartCount - 2);
        // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, so the two caps hug opposite sides.
        graphics.drawImage(images[39], activeLine - 1, fuel - 1, 20);
        graphics.drawImage(images[38], activeLine + gravity + 2, fuel - 1, 24);
    }

    private void drawScrollableList(Graphics graphics) {
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) {
            return;
        }
        // The up and down arrows show only when there is a page above or below.
        if (pageIndex > 0) {
            sprites[51].setFrame(1);
            sprites[51].setPosition(activeLine + gravity / 2, fuel + 6);
            sprites[51].paint(graphics);
        }
        if (pageIndex < pageCount - 1) {
            sprites[51].setFrame(0);
            sprites[51].setPosition(activeLine + gravity / 2, fuel + heartCount - 4 - 6);
            sprites[51].paint(graphics);
        }
        // For example, page 2 with 5 lines per page starts at item 10.
        int firstIndex = pageIndex * linesPerPage;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        if (forceRedraw) {
            itemList.drawLines(items, firstIndex, activeLine + buttonWidth, fuel + heartCount / 3, cellWidth, cellHeight, graphics, 1, 1);
        } else {
            itemList.drawLines(items, firstIndex, activeLine + buttonWidth, fuel + cellOffsetY, cellWidth, cellHeight, graphics, 0, 1);
        }
    }

    private void drawPanelArea(Graphics graphics) {
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
            return;
        }
        graphics.setClip(0, barHeight, 176, 208 - barHeight);
        if (activeLine != -1979) {
            drawPanel(graphics);
            drawScrollableList(graphics);
        }
        drawIcon(graphics);
        // Restores the clip to the strip between the top and bottom bars, which later drawing
        // relies on.
        graphics.setClip(0, barHeight, 176, 208 - 2 * barHeight);
    }

    private static void resetView() {
        if (checkOptionMenu != hashString(stringTable[13]) - keyOffset) {
            return;
        }
        hudY = viewCenter;
        hudWidth = viewCenter;
        viewX = 0;
        viewY = 0;
        budget = 200;
        health = 100;
        ammo = 0;
        animDirection = 0;
        animFrame3 = 0;
        animTimer = 120;
        selectIconWidth = sprites[60].getWidth();
    }

    private static void setViewCenter(int newX, int newY) {
        if (guardKey8 != hashString(stringTable[8]) - keyOffset) {
            return;
        }
        // Clamps the 40-pixel cursor to the map. The view then follows it, offset by viewCenter,
        // and is clamped so the 176x208 screen minus both bars stays inside the map. For example,
        // with screenCols 400, an x of 380 becomes 360 and viewX at most 224.
        hudY = newX;
        hudWidth = newY;
        if (hudY < 0) {
            hudY = 0;
        }
        if (hudY > screenCols - 40) {
            hudY = screenCols - 40;
        }
        if (hudWidth < 0) {
            hudWidth = 0;
        }
        if (hudWidth > screenRows - 40) {
            hudWidth = screenRows - 40;
        }
        viewX = hudY - viewCenter;
        viewY = hudWidth - viewCenter;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewX > screenCols - 176) {
            viewX = screenCols - 176;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewY > screenRows - 208 + 2 * barHeight) {
            viewY = screenRows - 208 + 2 * barHeight;
        }
    }

    private static void addPendingGold(int n) {
        if (guardKey17 != hashString(stringTable[17]) - keyOffset) {
            return;
        }
        itemCountA += n;
        bottomBarDirty = true;
    }

    private static void addCoins(int n) {
        if (checkDefaults != hashString(stringTable[9]) - keyOffset) {
            return;
        }
        budget += n;
        hudDirty = true;
    }

    private static void loseLife(int n) {
        if (checkSave != hashString(stringTable[19]) - keyOffset) {
            return;
        }
        vibrate(200);
        health -= n;
        // Health never drops below 0.
        if (health < 0) {
            health = 0;
        }
        hudDirty = true;
    }

    private static boolean isTileFree(boolean strict) {
        if (guardToken15 != hashString(stringTable[15]) - keyOffset) {
            return false;
        }
        // The cursor covers a 2x2 block of 20-pixel tiles.
        boolean blockedFull = hasTile(hudY / 20, hudWidth / 20, 2, 2, (byte) 1);
        boolean blockedHalf = hasTile(hudY / 20, hudWidth / 20, 2, 1, (byte) 2);
        if (strict) {
            // In strict mode a type-2 tile is allowed when something is found under the cursor.
            int occupant = findIndexAt(hudY, hudWidth) == -1979 ? 0 : 1;
            if (!blockedFull && (!blockedHalf || occupant != 0)) {
                return true;
            }
            return false;
        }
        if (!blockedFull && !blockedHalf) {
            return true;
        }
        return false;
    }

    private void updateInput() {
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) {
            return;
        }
        // The frame advances every 4th call (120, 80, 40, 0, -40). The sequence 0,1,2,-1 repeats,
        // and drawCursor takes abs() to play 0,1,2,1 back and forth.
        animTimer -= 40;
        if (animTimer < 0) {
            animTimer = 120;
            if (animFrame3 == 2) {
                animFrame3 = -1;
            } else if (animFrame3 == -1) {
                animFrame3 = 0;
            } else {
                animFrame3 = (animFrame3 + 1) % 3;
            }
        }
        // These are GameCanvas key-state bits. Bit 4 is LEFT_PRESSED and moves the cursor left in
        // x, bit 32 is RIGHT, bit 2 is UP and bit 64 is DOWN.
        upPressed = (keyState & 4) != 0;
        downPressed = (keyState & 32) != 0;
        leftPressed = (keyState & 2) != 0;
        rightPressed = (keyState & 64) != 0;
        firePressed = (keyState & 256) != 0;
        // Key repeat: while held, the timer cycles 5,4,3,2,1,0 back to 5, and moves happen only on
        // 5. That gives one move on the first tick, then one every 5 ticks. Releasing resets the
        // timer to 0, so the next press moves at once.
        if (repeatTimer > 0) {
            --repeatTimer;
        }
        if (repeatTimer <= 0 && paused) {
            repeatTimer = 5;
        }
        if (!paused) {
            repeatTimer = 0;
        }
        if (upPressed && repeatTimer == 5) {
            setViewCenter(hudY - 20, hudWidth);
            setSelected(findIndexAt(hudY, hudWidth));
        }
        if (downPressed && repeatTimer == 5) {
            setViewCenter(hudY + 20, hudWidth);
            setSelected(findIndexAt(hudY, hudWidth));
        }
        if (leftPressed && repeatTimer == 5) {
            setViewCenter(hudY, hudWidth - 20);
            setSelected(findIndexAt(hudY, hudWidth));
        }
        if (rightPressed && repeatTimer == 5) {
            setViewCenter(hudY, hudWidth + 20);
            setSelected(findIndexAt(hudY, hudWidth));
        }
        if (firePressed) {
            // Clearing keyState consumes the press, so one press acts only once.
            keyState = 0;
            if (pendingRemove != -1979) {
                setScreen(3);
            } else if (isTileFree(false)) {
                setScreen(0);
            }
        }
        if (backHeld) {
            keyState = 0;
            setScreen(5);
            refreshScreen();
        }
    }

    private void drawCursor(Graphics graphics) {
        if (guardKey8 != hashString(stringTable[8]) - keyOffset) {
            return;
        }
        if (gameState2 != 18 && gameState2 != 19 && gameState2 != 4) {
            // The bottom bar is skipped in states 18, 19 and 4. Anchor 36 is BOTTOM|LEFT, so the
            // image sits on the screen's bottom edge.
            graphics.setClip(0, barHeight, 176, 208);
            graphics.drawImage(images[33], 0, 208, 36);
            sprites[35].setFrame(gameState2 == 6 ? 0 : 1);
            sprites[35].setPosition(5, 197);
            sprites[35].paint(graphics);
            graphics.setClip(0, barHeight, 176, 208 - 2 * barHeight);
        }
        if (gameState2 == 6) {
            // Frame 3 marks a blocked position.
            sprites[60].setFrame(isTileFree(true) ? Math.abs(animFrame3) : 3);
            // Centres the cursor sprite in its 40-pixel cell. A 30-pixel sprite sits 5 pixels in.
            // Map coordinates become screen coordinates by subtracting the view and adding the top
            // bar height.
            sprites[60].setPosition(hudY - viewX + (40 - selectIconWidth) / 2, barHeight + hudWidth - viewY + (40 - selectIconWidth) / 2);
            sprites[60].paint(graphics);
        }
    }

    private static void resetEnemyArrays() {
        if (checkWrite != (long) (hashString(stringTable[1]) - keyOffset)) {
            return;
        }
        // Only position and slow timers are cleared. Every other per-slot array is rewritten by
        // spawnUnit.
        fillEmpty(enemyX2);
        fillEmpty(npcTarget);
        baseScore = 0;
        slotCount = 0;
        animTick = 0;
    }

    private static byte getUnitClassOf(byte type) {
        if (checkSave != hashString(stringTable[19]) - keyOffset) {
            return 0;
        }
        switch (type) {
            // Types 5 and 7 form class 2, and every other type is class 1.
            case 5: 
            case 7: {
                return 2;
            }
        }
        return 1;
    }

    private static int getUnitCost(byte type) {
        if (checkSeed2 != hashString(stringTable[2]) - keyOffset) {
            return 0;
        }
        switch (type) {
            case 1: {
                return 15;
            }
            case 2: {
                return 50;
            }
            case 3: {
                return 100;
            }
            case 4: {
                return 250;
            }
            case 5: {
                return 275;
            }
            case 6: {
                return 550;
            }
            case 7: {
                return 600;
            }
            case 8: {
                return 1600;
            }
        }
        // Unknown types cost nothing and so start with zero hit points.
        return 0;
    }

    private static int getUnitReward(byte type) {
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) {
            return 0;
        }
        switch (type) {
            case 1: {
                return 5;
            }
            case 2: {
                return 22;
            }
            case 3: {
                return 38;
            }
            case 4: {
                return 52;
            }
            case 5: {
                return 62;
            }
            case 6: {
                return 125;
            }
            case 7: {
                return 130;
            }
            case 8: {
                return 160;
            }
        }
        return 0;
    }

    private static void assignUnitSprite(int unitIndex) {
        if (checkOptionMenu != hashString(stringTable[13]) - keyOffset) {
            return;
        }
        Sprite[] spriteTable = sprites;
        switch (enemyType3[unitIndex]) {
            case 1: {
                enemySprites[unitIndex] = spriteTable[11];
                break;
            }
            case 2: {
                enemySprites[unitIndex] = spriteTable[13];
                break;
            }
            case 3: {
                enemySprites[unitIndex] = spriteTable[15];
                break;
            }
            case 4: {
                enemySprites[unitIndex] = spriteTable[17];
                break;
            }
            case 5: {
                enemySprites[unitIndex] = spriteTable[19];
                break;
            }
            case 6: {
                enemySprites[unitIndex] = spriteTable[21];
                break;
            }
            case 7: {
                enemySprites[unitIndex] = spriteTable[23];
                break;
            }
            case 8: {
                enemySprites[unitIndex] = spriteTable[25];
            }
        }
    }

    private static void updateUnitDirection(int unitIndex) {
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
            return;
        }
        npcLevel[unitIndex]++;
        // baseScore records the furthest waypoint index reached by any unit.
        if (baseScore < npcLevel[unitIndex]) {
            baseScore = npcLevel[unitIndex];
        }
        // A free waypoint entry marks the end of the path, so the unit keeps its current heading.
        if (menuIds[npcLevel[unitIndex]] == -1979) {
            return;
        }
        int centerAdjust = 0;
        if (enemyType3[unitIndex] > 3) {
            centerAdjust = enemyHeight[unitIndex] / 2;
        }
        // The unit turns along whichever axis is farther from the waypoint. The codes are 1 left,
        // 2 right, 3 up (y decreasing) and 4 down. Types above 3 shift the vertical centre by half
        // their height.
        if (Math.abs(enemyX2[unitIndex] + enemyWidth[unitIndex] / 2 - menuIds[npcLevel[unitIndex]]) > Math.abs(enemyY[unitIndex] + enemyHeight[unitIndex] / 2 - menuCosts[npcLevel[unitIndex]] - centerAdjust)) {
            if (enemyX2[unitIndex] > menuIds[npcLevel[unitIndex]]) {
                dataBytes[unitIndex] = 1;
            } else {
                dataBytes[unitIndex] = 2;
            }
            return;
        }
        if (enemyY[unitIndex] < menuCosts[npcLevel[unitIndex]]) {
            dataBytes[unitIndex] = 4;
            return;
        }
        dataBytes[unitIndex] = 3;
    }

    private static void loadUnitSize(int unitIndex) {
        if (guardToken10 != hashString(stringTable[10]) - keyOffset) {
            return;
        }
        enemyWidth[unitIndex] = enemySprites[unitIndex].getWidth();
        enemyHeight[unitIndex] = enemySprites[unitIndex].getHeight();
    }

    /**
     * Fills the first slot of the 40 whose enemyX2 is free. If every slot is taken, nothing is
     * spawned.
     */
    private static void spawnUnit(byte type, byte variant, byte pathIndex) {
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) {
            return;
        }
        int slot = indexOfEmpty(enemyX2);
        if (slot == -1) {
            return;
        }
        enemyType3[slot] = type;
        // The spawn delay in ticks is variant*20 plus a random part, and the random part is halved
        // for variant 1. updateUnits releases the unit once that many ticks have passed since the
        // last release.
        enemyDead[slot] = (byte) (variant * 20 + randomInt(20) / (variant == 1 ? 2 : 1));
        // This is the per-tick step in tenths of a pixel, so 10 moves the unit one pixel per tick.
        enemyState[slot] = 10;
        npcLevel[slot] = pathIndex;
        assignUnitSprite(slot);
        loadUnitSize(slot);
        enemyX2[slot] = menuIds[pathIndex] - enemyWidth[slot] / 2;
        enemyY[slot] = menuCosts[pathIndex] - enemyHeight[slot] / 2;
        // This must run after the unit is placed on its path point. It advances npcLevel to the
        // next waypoint and picks a heading from the unit's position.
        updateUnitDirection(slot);
        enemyOffsetX[slot] = (byte) randomInt(5);
        enemyOffsetY[slot] = (byte) randomInt(5);
        // Moves the unit just past the map edge opposite its heading. A unit heading left (1)
        // starts at the right edge, and one heading down (4) starts above the top.
        switch (dataBytes[slot]) {
            case 1: {
                enemyX2[slot] = levelCols * 20;
                break;
            }
            case 2: {
                enemyX2[slot] = -enemyWidth[slot];
                break;
            }
            case 3: {
                enemyY[slot] = levelRows * 20;
                break;
            }
            case 4: {
                enemyY[slot] = -enemyHeight[slot];
            }
        }
        // npcHp and npcMaxHp hold the x and y position scaled by 10. The edge placement above must
        // come first, because these values are derived from it.
        npcHp[slot] = enemyX2[slot] * 10;
        npcMaxHp[slot] = enemyY[slot] * 10;
        npcGroup[slot] = getUnitClassOf(type);
        // npcScore starts at the unit's cost and is used as its hit points.
        npcScore[slot] = getUnitCost(type);
    }

    private static int findUnitAt(int minX, int minY, int maxX, int maxY, int unitType, int startIndex) {
        if (guardKey8 != hashString(stringTable[8]) - keyOffset) {
            return 0;
        }
        for (int index = startIndex; index < 40; ++index) {
            // A unit matches when it is released, its centre lies strictly inside the box, and its
            // class equals unitType. unitType 3 accepts either class. Returns -1 when no slot from
            // startIndex matches.
            if (enemyDead[index] != 0 || enemyX2[index] + enemyWidth[index] / 2 <= minX || enemyY[index] + enemyHeight[index] / 2 <= minY || enemyX2[index] + enemyWidth[index] / 2 >= maxX || enemyY[index] + enemyHeight[index] / 2 >= maxY || npcGroup[index] != unitType && unitType != 3) continue;
            return index;
        }
        return -1;
    }

    private void damageUnit(int unitIndex, int actionType, int damage) {
        if (guardToken15 != hashString(stringTable[15]) - keyOffset) {
            return;
        }
        if (enemyX2[unitIndex] != -1979) {
            npcScore[unitIndex] -= damage;
            if (npcScore[unitIndex] <= 0) {
                // The gold reward scales with unit type, with how far the unit still was from the
                // path end, and with selectedItem+1. For example, type 3, 10 waypoints, npcLevel 4
                // and selectedItem 1 give 3*6*2 = 36.
                addPendingGold(enemyType3[unitIndex] * (countFilled(menuIds) - npcLevel[unitIndex]) * (selectedItem + 1));
                addCoins(getUnitReward(enemyType3[unitIndex]));
                if (enemyType3[unitIndex] != 1) {
                    // This reads the unit's position, so it must run before the slot is freed
                    // below.
                    spawnEnemy(1, enemyX2[unitIndex] + enemyWidth[unitIndex] / 2 - 10, enemyY[unitIndex] + enemyHeight[unitIndex] / 2 - 8, 0, 4);
                }
                enemyX2[unitIndex] = -1979;
                if (enemyType3[unitIndex] == 1) return;
            } else {
                switch (actionType) {
                    case 5: {
                        // Sets a slow timer of 20 ticks per point of damage, which updateUnits
                        // counts down.
                        npcTarget[unitIndex] = 20 * damage;
                    }
                }
            }
        }
    }

    private static void updateUnits() {
        if (guardKey11 != hashString(stringTable[11]) - keyOffset) {
            return;
        }
        if (gameState2 != 6) {
            return;
        }
        slotCount += 10;
        animTick = (animTick + 1) % 6;
        int canAdvance = 1;
        for (int unitIndex = 0; unitIndex < 40; ++unitIndex) {
            if (enemyX2[unitIndex] != -1979) {
                if (enemyDead[unitIndex] == 0) {
                    // While slowed, the unit skips the ticks where the remaining count is a
                    // multiple of 3. For example, npcTarget 60 freezes it on 20 of the next 60
                    // ticks.
                    if (npcTarget[unitIndex] > 0) {
                        --npcTarget[unitIndex];
                        if (npcTarget[unitIndex] % 3 == 0) {
                            continue;
                        }
                    }
                    switch (dataBytes[unitIndex]) {
                        case 1: {
                            npcHp[unitIndex] -= enemyState[unitIndex];
                            break;
                        }
                        case 2: {
                            npcHp[unitIndex] += enemyState[unitIndex];
                            break;
                        }
                        case 3: {
                            npcMaxHp[unitIndex] -= enemyState[unitIndex];
                            break;
                        }
                        case 4: {
                            npcMaxHp[unitIndex] += enemyState[unitIndex];
                        }
                    }
                    enemyX2[unitIndex] = npcHp[unitIndex] / 10;
                    enemyY[unitIndex] = npcMaxHp[unitIndex] / 10;
                    // The waypoint counts as reached only when it equals the unit's centre
                    // exactly. This works because a step of 10 moves exactly one pixel.
                    if (menuIds[npcLevel[unitIndex]] > enemyX2[unitIndex] + enemyWidth[unitIndex] / 2 - 1 && menuIds[npcLevel[unitIndex]] < enemyX2[unitIndex] + enemyWidth[unitIndex] / 2 + 1 && menuCosts[npcLevel[unitIndex]] > enemyY[unitIndex] + enemyHeight[unitIndex] / 2 - 1 && menuCosts[npcLevel[unitIndex]] < enemyY[unitIndex] + enemyHeight[unitIndex] / 2 + 1) {
                        updateUnitDirection(unitIndex);
                    }
                    // The bounds are inclusive, so a unit just spawned at -width or at the far
                    // edge is kept. A unit fully past an edge costs lives equal to its type and
                    // frees its slot.
                    if (enemyX2[unitIndex] >= -enemyWidth[unitIndex] && enemyY[unitIndex] >= -enemyHeight[unitIndex] && enemyX2[unitIndex] <= levelCols * 20 && enemyY[unitIndex] <= levelRows * 20) continue;
                    loseLife(enemyType3[unitIndex]);
                    enemyX2[unitIndex] = -1979;
                    continue;
                }
                // Only the first waiting unit in slot order is checked each tick, so units are
                // released one at a time. slotCount/10 counts the ticks since the last release.
                if (canAdvance == 0) continue;
                canAdvance = 0;
                if (enemyDead[unitIndex] >= slotCount / 10) continue;
                enemyDead[unitIndex] = 0;
                slotCount = 0;
            }
        }
    }

    private static void drawHealthBars(Graphics graphics) {
        if (checkWrite != hashString(stringTable[1]) - keyOffset) {
            return;
        }
        for (int unitIndex = 0; unitIndex < 40; ++unitIndex) {
            if (enemyX2[unitIndex] == -1979 || enemyDead[unitIndex] != 0 || !overlapsViewport(enemyX2[unitIndex] + enemyOffsetX[unitIndex] - 1, enemyY[unitIndex] + enemyOffsetY[unitIndex] - 8 - 1, 15 + enemyType3[unitIndex] + 1, 3)) continue;
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(enemyX2[unitIndex] + enemyOffsetX[unitIndex] - viewX - 1, enemyY[unitIndex] + enemyOffsetY[unitIndex] - viewY + barHeight - 8 - 1, 15 + enemyType3[unitIndex] + 1, 3);
            graphics.setColor(65280);
            // bar width is remaining/full hit points scaled in 16.16 fixed point
            graphics.fillRect(enemyX2[unitIndex] + enemyOffsetX[unitIndex] - viewX, enemyY[unitIndex] + enemyOffsetY[unitIndex] - viewY + barHeight - 8, ((npcScore[unitIndex] << 8 << 8) / (getUnitCost(enemyType3[unitIndex]) << 8) * (15 + enemyType3[unitIndex] << 8) >> 8) >> 8, 2);
        }
    }

}
