import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Main game canvas and loop. Every method starts with a key check and returns at once (with 0,
 * false, -1 or null as its type allows) when the check does not match, so a failed check leaves
 * all state unchanged.
 */
public final class GameScreen extends
        GameCanvas implements Runnable {
    public static Image backgroundImage;
    public static final StringBuffer textBuffer2;

    public static Image images[];

    public static Sprite sprites[];

    public static int fontHeight;

    public static int lineHeight;

    public static int gameState2;
    public static int backState;

    public static int frameCounter;
    public Thread gameThread;

    public static int lastGameAction;

    public static int keyState;

    public static boolean paused;

    public static boolean actionPressed;

    public static boolean gameOver;
    public static boolean needsRedraw;

    public int offsetX;
    public int offsetY;

    public Vector entities;
    public static int mapRows;
    public static int mapCols;
    public static byte mapData[][];

    public LayerManager layerManager;
    public TiledLayer tileLayer;

    public static int enemyType[];
    public static int enemyX[];
    public static int enemyType2[];

    public static int costs[];

    public static int enemyLife[];

    public static int animTick2;

    public static int bonusScore;
    public static int archerCount;
    public static int cannonCount;

    public static int costA;
    public static int costB;

    public static int towerX[];

    public static int towerY[];

    public static int bulletSpeed[];

    public static int bulletAngle[];

    public static int bulletType[];

    public static int bulletLife[];

    public static int towerLevel[];

    public static int particleY[];

    public static int damages[];

    public static int particleVy[];

    public static int cooldowns[];

    public static int particleColor[];

    public static int itemX[];

    public static int itemY[];

    public static int delays[];

    public static boolean fired[];

    public static int directionTable[];

    public static Sprite effectSprites[];

    public static int activeIds[];

    public static int pendingRemove;

    public static int blinkTimer;

    public static int cursor;

    public static int bossHealth;

    public static int comboCount;

    public static int bulletCount;

    public static int bubbleCount;

    public static Image coinImage;

    public static int viewX;
    public static int viewY;

    public static int budget;

    public static int health;

    public static int ammo;

    public static int animDirection;

    public static int levelCols;

    public static int levelRows;

    public static int screenCols;

    public static int screenRows;

    public static int barHeight;

    public static int menuIds[];

    public static int menuCosts[];
    public static boolean isPaused;

    private static String[] guardKeys;
    private static long guardBase;
    private int checkState;
    private int checkCount;

    // Expected results of the key checks at the start of each method
    private static int expectedKey0 = 19526;
    private static int expectedKey2 = -1620181059;
    private static long expectedKey3 = -1256792633;
    private static int expectedKey4 = 456141970;
    private static long expectedKey5 = 1319798952;
    private static int expectedKey6 = -126577053;
    private static long expectedKey7 = 3172581;
    private static int expectedKey8 = 987902690;
    private static long expectedKey9 = 285017570;
    private static int expectedKey10 = 520471573;
    private static int expectedKey12 = 19526;
    private static long expectedKey13 = 1393395799;
    private static int expectedKey14 = -1671684058;
    private static int expectedKey16 = 285017570;
    private static long expectedKey17 = 768838447;
    private static int expectedKey18 = 466586879;
    private static long expectedKey19 = 232498423;

    /**
     * Sizes the 20-px collision grid for a level of width by height pixels, rounding to the
     * nearest cell: 410 px gives (410 + 10) / 20 = 21. mapRows counts cells along x and is the
     * first index of mapData; mapCols counts cells along y.
     */
    private static void setMapSize(int width, int height) {
        if (expectedKey4 != hashString(guardKeys[4]) - guardBase) return;
        screenCols = width;
        screenRows = height;
        mapRows = (screenCols + 10) / 20;
        mapCols = (screenRows + 10) / 20;
        // The old grid is released before the new one is allocated, so both are never held at the
        // same time.
        releaseMapData();
        mapData = new byte[mapRows][mapCols];
    }

    /**
     * Writes outside the grid are silently ignored. col is the x cell and row is the y cell.
     */
    private static void setTile(int col, int row, byte value) {
        if (expectedKey19 != hashString(guardKeys[19]) - guardBase) return;
        if (col < 0)
            return;
        if (row < 0)
            return;
        if (col >= mapRows)
            return;
        if (row >= mapCols)
            return;
        mapData[col][row] = value;
    }

    /**
     * Only the start cell is bounds-checked. Callers must keep x + width within mapRows and y +
     * height within mapCols, or the loop indexes past the grid.
     */
    private static boolean hasTile(int x, int y, int width,
                                   int height, byte value) {
        if (expectedKey5 != hashString(guardKeys[5]) - guardBase) return false;
        if (x < 0)
            return false;
        if (y < 0)
            return false;
        if (x >= mapRows)
            return false;
        if (y >= mapCols)
            return false;
        for (int col = x; col < x + width; col++) {
            for (int row = y; row < y + height; row++) {
                if (mapData[col][row] == value)
                    return true;
            }
        }

        return false;
    }

    /**
     * References are dropped before collecting, so the previous layer's cells can be freed before
     * loadLevel allocates new ones.
     */
    private void clearLevel() {
        if (expectedKey18 != hashString(guardKeys[18]) - guardBase) return;
        tileLayer = null;
        layerManager = null;
        collectGarbage();
    }

    /**
     * Reads "/<levelNo>.b". The header is three chars: layer count, columns and rows. Each layer
     * then starts with one skipped char. Any exception ends loading silently and keeps whatever
     * was already built, and the layer is appended only if every read succeeds.
     */
    private void loadLevel(int levelNo) {
        if (expectedKey8 != hashString(guardKeys[8]) - guardBase) return;
        try {
            clearLevel();
            layerManager = new LayerManager();
            InputStream in = openResource(getClass(), "/" + levelNo + ".b");
            DataInputStream dataInput = new DataInputStream(in);
            char numLayers = dataInput.readChar();
            levelCols = dataInput.readChar();
            levelRows = dataInput.readChar();
            setMapSize(levelCols * 20, levelRows * 20);
            for (int i = 0; i < numLayers; i++) {
                dataInput.readChar();
                switch (i) {
                    case 0:
                        // Layer 0 has one more skipped char, then cols × rows tile chars in
                        // column-major order (x outer). Tile 0 leaves the cell empty.
                        dataInput.readChar();
                        tileLayer = new TiledLayer(levelCols, levelRows,
                                images[0], 20, 20);
                        for (int x = 0; x < levelCols; x++) {
                            for (int y = 0; y < levelRows; y++) {
                                char tile = dataInput.readChar();
                                if (tile != 0)
                                    tileLayer.setCell(x, y, tile);
                            }
                        }
                        break;

                    // Layer 1 is the collision grid, one byte per cell in row-major order (y
                    // outer). This is the opposite order from layer 0, and the file must match.
                    case 1:
                        int rows = levelRows;
                        int cols = levelCols;
                        for (int y = 0; y < rows; y++) {
                            for (int x = 0; x < cols; x++) {
                                byte tile = dataInput.readByte();
                                setTile(x, y, tile);
                            }
                        }
                        break;

                    case 2:
                        // Each tid read from the file indexes menuIds and menuCosts directly, so
                        // it must be below their length.
                        short lc = dataInput.readShort();
                        for (short j = 0; j < lc; j++) {
                            char tid = dataInput.readChar();
                            menuIds[tid] = dataInput.readInt();
                            menuCosts[tid] = dataInput.readInt();
                        }
                        short pc = dataInput.readShort();
                        // Each path-step field takes two bytes in the file even when it is stored
                        // as a byte. The cast keeps only the low 8 bits.
                        for (short j = 0; j < pc; j++) {
                            byte ptype = (byte) dataInput.readChar();
                            char pix = dataInput.readChar();
                            char piy = dataInput.readChar();
                            byte pix2 = (byte) dataInput.readChar();
                            byte piy2 = (byte) dataInput.readChar();
                            byte pnp = (byte) dataInput.readChar();
                            addPathStep(pix, piy, ptype,
                                    pix2, piy2, pnp);
                        }
                        break;

                    default:
                        break;
                }
            }

            layerManager.append(tileLayer);
        } catch (Exception e) {
        }
    }

    private static void resetEnemies() {
        if (expectedKey10 != hashString(guardKeys[10]) - guardBase) return;
        fillEmpty(enemyType);
    }

    /**
     * Counts the 50 effect slots that are neither free (-1979) nor type 2.
     */
    private static int countActiveEnemies() {
        if (expectedKey5 != hashString(guardKeys[5]) - guardBase) return 0;
        int count = 0;
        for (int i = 49; i >= 0; i--) {
            if (enemyType[i] == -1979)
                continue;
            if (enemyType[i] == 2)
                continue;
            count++;
        }
        return count;
    }

    /**
     * costs holds the step counter, which starts at -start, so the effect stays hidden for start
     * steps. enemyLife holds the step at which the slot is freed. With start 2 and delay 4, the
     * effect is hidden for two steps, then shown while the counter is 0 to 3, and freed when it
     * reaches 4.
     */
    private static void spawnEnemy(int type, int x, int lane,
                                   int start, int delay) {
        if (expectedKey17 != hashString(guardKeys[17]) - guardBase) return;
        int index;
        if ((index = indexOfEmpty(enemyType)) == -1)
            return;
        enemyType[index] = type;
        enemyX[index] = x;
        enemyType2[index] = lane;
        enemyLife[index] = delay;
        costs[index] = -start;
    }

    private static void updateEnemies() {
        if (expectedKey10 != hashString(guardKeys[10]) - guardBase) return;
        animTick2++;
        // animTick2 * 40 % 120 is 0 only when animTick2 is a multiple of 3. With the reset below,
        // effects advance once every third call.
        if ((animTick2 * 40 % 120) == 0) {
            for (int i = 0; i < 50; i++) {
                if (enemyType[i] != -1979) {
                    costs[i]++;
                    if (costs[i] >= enemyLife[i])
                        enemyType[i] = -1979;
                }
            }
            animTick2 = 0;
        }
    }

    private static void paintEnemies2(Graphics g) {
        if (expectedKey7 != hashString(guardKeys[7]) - guardBase) return;
        for (int i = 0; i < 50; i++) {
            if (enemyType[i] == -1979)
                continue;
            // A negative counter means the effect has not started yet.
            if (costs[i] < 0)
                continue;
            switch (enemyType[i]) {
                case 0:

                    // Each type has its own size for the viewport test and its own sprite. The
                    // frame cycles through 2 or 4 frames using the step counter. Screen y is
                    // shifted down by barHeight.
                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 40, 22)) {
                        continue;
                    }
                    sprites[34].setFrame(costs[i] % 2);
                    sprites[34].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[34].paint(g);

                    break;
                case 1:

                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 20, 17)) {
                        continue;
                    }
                    sprites[12].setFrame(costs[i] % 4);
                    sprites[12].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[12].paint(g);

                    break;
                case 2:

                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 11, 8)) {
                        continue;
                    }
                    sprites[14].setFrame(costs[i] % 4);
                    sprites[14].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[14].paint(g);

                    break;
                case 3:

                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 13, 8)) {
                        continue;
                    }
                    sprites[32].setFrame(costs[i] % 2);
                    sprites[32].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[32].paint(g);

                    break;
                case 4:

                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 15, 9)) {
                        continue;
                    }
                    sprites[30].setFrame(costs[i] % 2);
                    sprites[30].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[30].paint(g);

                    break;
                case 5:

                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 17, 11)) {
                        continue;
                    }
                    sprites[28].setFrame(costs[i] % 2);
                    sprites[28].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[28].paint(g);

                    break;
                case 6:
                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 37, 23)) {
                        continue;
                    }
                    sprites[26].setFrame(costs[i] % 2);
                    sprites[26].setPosition(
                            enemyX[i] - viewX, enemyType2[i] -
                            viewY + barHeight);
                    sprites[26].paint(g);

                    break;
                case 7:

                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 39, 25)) {
                        continue;
                    }
                    sprites[24].setFrame(costs[i] % 2);
                    sprites[24].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[24].paint(g);

                    break;
                case 8:

                    if (!overlapsViewport(enemyX[i],
                            enemyType2[i], 41, 25)) {
                        continue;
                    }
                    sprites[22].setFrame(costs[i] % 2);
                    sprites[22].setPosition(enemyX[i] - viewX,
                            (enemyType2[i] - viewY + barHeight));
                    sprites[22].paint(g);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Doubles both unit costs once per wave unit above one: 3 units give costA 28 and costB 48.
     * With 0 or 1 units they stay at 7 and 12.
     */
    private static void computeZoom() {
        if (expectedKey0 != hashString(guardKeys[0]) - guardBase) return;
        int turns = totalWaveUnits();
        costA = 7;
        costB = 12;
        for (int i = 1; i < turns; i++) {
            costA *= 2;
            costB *= 2;
        }

        archerCount = 0;
        cannonCount = 0;
    }

    private static void resetScroll() {
        if (expectedKey0 != hashString(guardKeys[0]) - guardBase) return;
        bonusScore = 0;
        archerCount = 0;
        cannonCount = 0;
    }

    /**
     * Charges for the pending counts, then clears them. Health is capped at 100, but ammo has no
     * cap. Pausing is requested while bubbleCount is still below the current wave total.
     */
    private static void applyScroll() {
        if (expectedKey13 != hashString(guardKeys[13]) - guardBase) return;

        addCoins(-archerCount * costA);
        addCoins(-cannonCount * costB);
        health += archerCount;
        if (health > 100)
            health = 100;
        ammo += cannonCount;
        if (bubbleCount < totalWaveUnits()) {
            isPaused = true;
        }
        archerCount = 0;
        cannonCount = 0;
        gameState2 = 6;
    }

    private static void resetTowers() {
        if (expectedKey12 != hashString(guardKeys[12]) - guardBase) return;
        fillEmpty(towerX);
        fillEmpty(activeIds);
        pendingRemove = -1979;
    }

    /**
     * Sums directionTable entries 0 to ammo / 5 inclusive, limited by the table length. Ammo 12
     * sums entries 0, 1 and 2.
     */
    private static int totalWaveUnits() {
        if (expectedKey3 != hashString(guardKeys[3]) - guardBase) return 0;
        int v = 0;
        for (int i = 0;
             i < directionTable.length && ammo / 5 >= i; i++) {
            v += directionTable[i];
        }
        return v;
    }

    /**
     * Types 2 and 3 reach their maximum range at level 1: 40, 60, 60, and so on. The default case
     * keeps growing by 20 per level.
     */
    private static int towerRange(int type, int level) {
        if (expectedKey16 != hashString(guardKeys[16]) - guardBase) return 0;
        switch (type) {
            case 0:
                return 20;
            case 1:
                return 40;
            case 2:
            case 3:
                return 20 + ((level < 2) ? (20 * (level + 1)) : 40);
            default:
                return 20 + 20 * (level + 1);
        }
    }

    /**
     * For types outside 0 to 5, each inner switch falls through to the next, so the result ends at
     * the final return 0. Levels 2 and above all use the default table.
     */
    private static int towerCost(int type, int level) {
        if (expectedKey8 != hashString(guardKeys[8]) - guardBase) return 0;
        switch (level) {
            case 0:
                switch (type) {
                    case 0:
                        return 0;
                    case 1:
                        return 4;
                    case 2:
                        return 20;
                    case 3:
                        return 30;
                    case 4:
                        return 80;
                    case 5:
                        return 60;
                }
            case 1:
                switch (type) {
                    case 0:
                        return 0;
                    case 1:
                        return 7;
                    case 2:
                        return 35;
                    case 3:
                        return 50;
                    case 4:
                        return 140;
                    case 5:
                        return 110;
                }
            default:
                switch (type) {
                    case 0:
                        return 0;
                    case 1:
                        return 9;
                    case 2:
                        return 45;
                    case 3:
                        return 65;
                    case 4:
                        return 190;
                    case 5:
                        return 150;
                }
        }
        return 0;
    }

    private static int towerReload(int type) {
        if (expectedKey17 != hashString(guardKeys[17]) - guardBase) return 0;
        switch (type) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 3;
            case 3:
                return 3;
            case 4:
                return 1;
            case 5:
                return 3;
        }
        return 0;
    }

    /**
     * The value drops by 5 per level. Types outside 0 to 5 give 0.
     */
    private static int towerSpeed(int type, int level) {
        if (expectedKey4 != hashString(guardKeys[4]) - guardBase) return 0;
        switch (type) {
            case 0:
                return 150;
            case 1:
                return 50 - 5 * level;
            case 2:
            case 3:
                return 70 - 5 * level;
            case 4:
                return 80 - 5 * level;
            case 5:
                return 120 - 5 * level;
        }
        return 0;
    }

    private static int towerPrice(int type, int level) {
        if (expectedKey9 != hashString(guardKeys[9]) - guardBase) return 0;
        switch (type) {
            case 0:
                return 50 * (level + 1);
            case 1:
                return 20 * (level + 1);
            case 2:
                return 100 * (level + 1);
            case 3:
                return 150 * (level + 1);
            case 4:
                return 400 * (level + 1);
            case 5:
                return 500 * (level + 1);
        }
        return 0;
    }

    /**
     * For type 0, level 0 gives 100 and level 1 gives 190.
     */
    private static int upgradeCost(int type, int level) {
        if (expectedKey9 != hashString(guardKeys[9]) - guardBase) return 0;
        switch (type) {
            case 0:
                return 100 * (level + 1) - 10 * level;
            case 1:
                return 10 * (level + 1);
            case 2:
                return 20 * (level + 1);
            case 3:
                return 30 * (level + 1);
            case 4:
                return 50 * (level + 1);
            case 5:
                return 55 * (level + 1);
        }
        return 0;
    }

    private static int towerSlot(int type) {
        if (expectedKey9 != hashString(guardKeys[9]) - guardBase) return 0;
        switch (type) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 0:
                return 0;
        }
        return 3;
    }

    private static int enemyLifeOf(int type) {
        if (expectedKey10 != hashString(guardKeys[10]) - guardBase) return 0;
        switch (type) {
            case 0:
                return 4;
            case 1:
                return 6;
            case 4:
                return 5;
            case 2:
                return 8;
            case 5:
                return 3;
            case 3:
                return 7;
        }
        // -1 marks a type with no lifetime.
        return -1;
    }

    /**
     * Always returns -1. A type outside 0 to 5 leaves the slot's previous sprite in place. This
     * must run before measureTowerSprite, which reads the sprite.
     */
    private static int assignTowerSprite(int slot) {
        if (expectedKey9 != hashString(guardKeys[9]) - guardBase) return 0;
        switch (bulletLife[slot]) {
            case 0:
                effectSprites[slot] = sprites[4];
                break;
            case 1:
                effectSprites[slot] = sprites[6];
                break;
            case 2:
                effectSprites[slot] = sprites[8];
                break;
            case 3:
                effectSprites[slot] = sprites[7];
                break;
            case 4:
                effectSprites[slot] = sprites[5];
                break;
            case 5:
                effectSprites[slot] = sprites[3];
                break;
        }
        return -1;
    }

    /**
     * An index outside 0 to 5 gives an empty string.
     */
    private String levelName(int index) {
        if (expectedKey2 != hashString(guardKeys[2]) - guardBase) return null;
        switch (index) {
            case 0:
                return readString("17");
            case 1:
                return readString("16");
            case 2:
                return readString("15");
            case 3:
                return readString("14");
            case 4:
                return readString("13");
            case 5:
                return readString("12");
        }
        return "";
    }

    private static void insertEnemy(int id) {
        if (expectedKey6 != hashString(guardKeys[6]) - guardBase) return;
        // activeIds must stay packed, with free slots only at the end, so that the count is also
        // the first free index. One pass of swaps is enough only because the list was already
        // sorted before this insert.
        int count = countFilled(activeIds);

        activeIds[count] = id;
        // keep the list sorted by y so towers are drawn back to front
        for (int i = count;
             i > 0; i--) {
            if (towerY[activeIds[i]] < towerY[activeIds[i - 1]]) {
                swapElements(activeIds, i, i - 1);
            }
        }
    }

    /**
     * Compacting keeps the free slots at the end, which insertEnemy relies on.
     */
    private static void removeEnemy(int id) {
        if (expectedKey14 != hashString(guardKeys[14]) - guardBase) return;
        for (int i = 0; i < 200; i++) {
            if (activeIds[i] == id)
                activeIds[i] = -1979;
        }

        compactArray(activeIds);
    }

    private static void measureTowerSprite(int index) {
        if (expectedKey2 != hashString(guardKeys[2]) - guardBase) return;

        bulletSpeed[index] = effectSprites[index].getWidth();
        bulletAngle[index] = effectSprites[index].getHeight();
    }

    /**
     * Returns 2 when animDirection is below the type's upgrade cost (type 0 is exempt), and 1 when
     * the budget is short. It also returns 0 when no slot is free, which looks the same as
     * success. The animDirection check runs before the budget check.
     */
    private byte placeTower(int x, int y, int type) {
        if (expectedKey19 != hashString(guardKeys[19]) - guardBase) return 0;
        int index;
        if ((index = indexOfEmpty(towerX)) == -1)
            return 0;
        int uCost = upgradeCost(type, 0);
        if (animDirection < uCost && type != 0)
            return 2;
        int price = towerPrice(type, 0);
        if (budget < price)
            return 1;

        bulletLife[index] = type;
        towerLevel[index] = 0;
        particleY[index] = towerRange(bulletLife[index],
                towerLevel[index]);
        damages[index] = towerCost(bulletLife[index],
                towerLevel[index]);
        particleVy[index] = towerSpeed(bulletLife[index],
                towerLevel[index]);
        cooldowns[index] = particleVy[index];
        particleColor[index] = towerReload(bulletLife[index]);
        itemX[index] = uCost;

        itemY[index] = towerSlot(bulletLife[index]);
        delays[index] = 12;
        fired[index] = false;
        assignTowerSprite(index);

        measureTowerSprite(index);

        // Centres the sprite on a two-tile (40 px) footprint and lifts it 4 px. A 30 × 36 sprite
        // placed at (100, 60) lands at (105, 58).
        towerX[index] = x + 20 - bulletSpeed[index] / 2;
        towerY[index] = y + 20 - bulletAngle[index] / 2 - 4;

        bulletType[index] = 0;
        insertEnemy(index);
        addCoins(-price);
        setSelected(index);
        // Marks both footprint cells as 2 in the collision grid, so hasTile can find the tower.
        setTile(x / 20, y / 20, (byte) 2);
        setTile(x / 20 + 1, y / 20, (byte) 2);
        // Recomputed after the purchase, so the next check uses the updated total.
        animDirection = totalValue();
        // Four stacked effects, 11 px apart and rising. Each starts one step later than the one
        // below and has a shorter lifetime (8, 6, 4, 2).
        spawnEnemy(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 11, 0, 8);
        spawnEnemy(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 22, 1, 6);
        spawnEnemy(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 33, 2, 4);

        spawnEnemy(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 44, 3, 2);
        return 0;
    }

    /**
     * Uses the same return codes as placeTower. Both checks use only the difference between the
     * next level and the current one. Type 2 going from level 0 to 1 costs 200 - 100 = 100 budget
     * and needs 40 - 20 = 20 animDirection.
     */
    private byte upgradeTower(int slot) {
        if (expectedKey18 != hashString(guardKeys[18]) - guardBase) return 0;
        int uCost2 = upgradeCost(bulletLife[slot],
                towerLevel[slot] + 1);
        int curCost = upgradeCost(bulletLife[slot],
                towerLevel[slot]);
        if (animDirection < uCost2 - curCost && bulletLife[slot] != 0)
            return 2;
        int price = towerPrice(bulletLife[slot],
                towerLevel[slot] + 1) -
                towerPrice(bulletLife[slot], towerLevel[slot]);
        if (budget < price)
            return 1;
        towerLevel[slot]++;
        particleY[slot] = towerRange(bulletLife[slot],
                towerLevel[slot]);

        damages[slot] = towerCost(bulletLife[slot],
                towerLevel[slot]);

        particleVy[slot] = towerSpeed(bulletLife[slot],
                towerLevel[slot]);
        particleColor[slot] = towerReload(bulletLife[slot]);
        itemX[slot] = uCost2;
        addCoins(-price);
        setSelected(slot);
        animDirection = totalValue();
        spawnEnemy(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 11, 0, 8);
        spawnEnemy(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 22, 1, 6);
        spawnEnemy(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 33, 2, 4);

        spawnEnemy(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 44, 3, 2);
        return 0;
    }

}
