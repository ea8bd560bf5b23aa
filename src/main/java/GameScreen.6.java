import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game canvas and loop thread. Nearly all game state is static and shared, and screen geometry
 * assumes a fixed 176×208 display. When a guard check fails, a method returns its neutral value
 * (nothing, false, 0 or null) without doing its work.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static Image backgroundImage;

    public static final StringBuffer textBuffer;
    public static final StringBuffer textBuffer2;
    public static Image[] images;
    public static Sprite[] sprites;
    public int imageCount;
    public int currentIndex2;
    public Hashtable loadedResources;
    public static Font font;
    public static int lineHeight;
    public static int gameState2;
    public static int nextState;
    public static int frameCounter;
    private static long lastFrameTime;
    public Thread gameThread;
    public static int keyState;
    public static boolean leftSoftKey;
    public static boolean fullScreen;
    public static boolean needsRedraw;
    public static RecordStore auxRecordStore;
    public Vector highScoreNames;
    public Vector entities;
    public static final Random random;
    public static boolean musicEnabled;
    public static byte difficulty;
    private Player musicPlayer;
    public static boolean effectsEnabled;
    public HudPanel hud;
    public int scrollX;
    public int scrollY;
    public static int mapRows;
    public static int mapCols;
    public static byte[][] mapData;
    public static int[] enemyType2;
    public static int[] costs;
    public static int animTick2;
    public static int bonusScore;
    public static int archerCount;
    public static int cannonCount;
    public static int extraCounter;
    public static int[] towerX;
    public static int[] towerY;
    public static int[] bulletLife;
    public static int[] towerLevel;
    public static int[] particleY;
    public static int[] damages;
    public static int[] particleVy;
    public static int[] cooldowns;
    public static int[] particleColor;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] delays;
    public static boolean[] fired;
    public static int[] activeIds;
    public static int bubbleCount;
    public static int animFrame;
    public static int hudY;
    public static int hudWidth;
    public static int viewX;
    public static int viewY;
    public static int itemCountA;
    public static int budget;
    public static int health;
    public static int ammo;
    public static int cachedTotal;
    public static int[] enemyX2;
    public static int[] enemyY;
    public static byte[] enemyOffsetX;
    public static byte[] enemyOffsetY;
    public static byte[] enemyType3;
    public static byte[] enemyDead;
    public static byte[] enemyState;
    public static int[] npcHp;
    public static int[] npcMaxHp;
    public static byte[] dataBytes;
    public static byte[] npcGroup;
    public static byte[] npcLevel;
    public static int[] npcScore;
    public static int[] npcTarget;
    public static int slotCount;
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
    public static int pathCursor;
    public static int selectedItem;
    public static int levelNumber;
    public static int barHeight;

    public int checksum;
    public static int currentIndex;
    private static String[] stringTable;
    private static long keyOffset;
    private int hashC;
    private int cacheSalt;

    // Integrity guards: each method runs only while its value matches the hash of a table entry.
    private static int  guardKey0 = 19526;

    /**
     * Guards only pass while hashString of their table entry minus keyOffset equals the stored
     * value, so changing keyOffset or a table entry disables every method that checks it.
     */
    private static long checkWrite = 163930757;

    private static int  checkSeed2 = -1620181059;

    private static long checkDelete = -1256792633;

    private static int  guardKey4 = 456141970;

    private static long checkLevelLabel = 3172581;

    private static int  guardKey8 = 987902690;

    private static long checkDefaults = 285017570;

    private static int  guardToken10 = 520471573;

    private static long guardKey11 = -72193853;

    /**
     * Same value as guardKey0, so entries 0 and 12 must hash to the same number for both guards to
     * pass.
     */
    private static int  checkSeed12 = 19526;

    private static long checkOptionMenu = 1393395799;

    private static int  checkSeed14 = -1671684058;

    private static long guardToken15 = 2080603819;

    /**
     * Same value as checkDefaults, so entries 9 and 16 must hash alike.
     */
    private static int  checkCreate = 285017570;

    private static long guardKey17 = 768838447;

    private static int  guardToken18 = 466586879;

    private static long checkSave = 232498423;

    /**
     * Reads fields strictly in sequence, so the order here must match the order the record was
     * written. mapData must already be allocated with mapRows×mapCols cells before this runs.
     * releaseMapData leaves it null.
     */
    private void loadState(DataInputStream stream) throws IOException {
        if ((guardToken10 != hashString(stringTable[10]) - keyOffset)) {
            return;
        }

        int j;

        // selectedItem is the only field read before resetSession(); everything after it is read
        // once the session has been reset.
        this.selectedItem = stream.readInt();
        resetSession();
        this.levelNumber = stream.readInt();
        GameScreen.nextState = stream.readInt();
        GameScreen.hudY = stream.readInt();
        GameScreen.hudWidth = stream.readInt();
        GameScreen.viewX = stream.readInt();
        GameScreen.viewY = stream.readInt();
        GameScreen.itemCountA = stream.readInt();
        GameScreen.budget = stream.readInt();
        GameScreen.health = stream.readInt();
        GameScreen.ammo = stream.readInt();
        GameScreen.pathCursor = stream.readInt();

        // -1979 marks an empty slot
        for (int i = 0; i < 40; ++i) {
            GameScreen.enemyX2[i] = stream.readInt();
            // An empty slot stores only the marker int, so the next slot's data follows at once.
            // Its other arrays keep their previous values.
            if (GameScreen.enemyX2[i] == -1979) continue;
            GameScreen.enemyY[i] = stream.readInt();
            GameScreen.enemyOffsetX[i] = stream.readByte();
            GameScreen.enemyOffsetY[i] = stream.readByte();
            GameScreen.enemyType3[i] = stream.readByte();
            GameScreen.enemyDead[i] = stream.readByte();
            GameScreen.enemyState[i] = stream.readByte();
            GameScreen.dataBytes[i] = stream.readByte();
            GameScreen.npcGroup[i] = stream.readByte();
            GameScreen.npcLevel[i] = stream.readByte();
            GameScreen.npcScore[i] = stream.readInt();
            GameScreen.npcTarget[i] = stream.readInt();
            // Stored values are scaled by ten, so a stored 25 gives 250.
            GameScreen.npcHp[i] = GameScreen.enemyX2[i] * 10;
            GameScreen.npcMaxHp[i] = GameScreen.enemyY[i] * 10;
            assignUnitSprite(i);
            loadUnitSize(i);
        }

        slotCount = stream.readInt();

        for (int i = 0; i < 30; ++i) {
            effectTypes[i] = stream.readInt();
            if (effectTypes[i] == -1979) continue;

            effectStartX[i] = stream.readInt();
            effectStartY[i] = stream.readInt();
            effectEndX[i] = stream.readInt();
            effectEndY[i] = stream.readInt();
            effectProgress[i] = stream.readInt();
            effectX[i] = stream.readInt();
            effectY[i] = stream.readInt();
            effectSpeed[i] = stream.readInt();
            effectSound[i] = stream.readInt();
            effectTarget[i] = stream.readInt();
        }

        // activeIds is refilled before the tower loop so that only occupied slots receive an id.
        // Slot i always gets id i.
        fillEmpty(activeIds);

        for (int i = 0; i < 200; ++i) {
            towerX[i] = stream.readInt();
            if (towerX[i] == -1979) continue;

            towerY[i] = stream.readInt();
            bulletLife[i] = stream.readByte();
            towerLevel[i] = stream.readByte();
            cooldowns[i] = stream.readInt();
            delays[i] = stream.readByte();
            fired[i] = stream.readBoolean();
            // Tower stats are not stored; they are recomputed from type and level, so changing
            // those formulas changes loaded towers too.
            particleY[i] = towerRange(bulletLife[i], towerLevel[i]);
            damages[i] = towerCost(bulletLife[i], towerLevel[i]);
            particleVy[i] = towerSpeed(bulletLife[i], towerLevel[i]);
            particleColor[i] = towerReload(bulletLife[i]);
            itemX[i] = upgradeCost(bulletLife[i], towerLevel[i]);
            itemY[i] = towerSlot(bulletLife[i]);
            assignTowerSprite(i);
            measureTowerSprite(i);
            activeIds[i] = i;
            insertEnemy(i);
        }

        for (int i = 0; i < mapRows; ++i) {
            j = 0;
            while (j < mapCols) {
                mapData[i][j] = (byte) stream.readByte();
                ++j;
            }
        }

        bonusScore = stream.readInt();
        checksum = stream.readInt();
        // Computed only after every field is loaded, because it depends on the restored state.
        cachedTotal = totalValue();
    }

    /**
     * Restores from the first record of store "C". The store is opened without creating it, so a
     * missing save throws and is ignored. A short record stops at the failing read, and fields
     * already read keep their new values.
     */
    private void loadFromRecordStore() {
        if (guardToken15 != (hashString(stringTable[15]) - keyOffset)) {
            return;
        }

        try {
            auxRecordStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = auxRecordStore.enumerateRecords(null, null, false);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(auxRecordStore.getRecord(re.nextRecordId())));

            loadState(dataStream);
            auxRecordStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            if (auxRecordStore != null) {
                try {
                    auxRecordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns false when store "C" is missing, empty or cannot be read. The static handle is
     * nulled after a normal close, so the later block only closes it on the exception path.
     */
    private static boolean hasSavedRecords() {
        if (guardKey8 != (hashString(stringTable[8]) - keyOffset))
            return false;
        boolean res;
        try {
            auxRecordStore = RecordStore.openRecordStore("C", false);
            res = auxRecordStore.enumerateRecords(null, null, false).numRecords() > 0;
            auxRecordStore.closeRecordStore();
            auxRecordStore = null;
            System.gc();
        } catch (Exception ex2) {
            res = false;
        }
        if (auxRecordStore != null) {
            try {
                auxRecordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        auxRecordStore = null;
        System.gc();
        return res;
    }

    private void clearHighScores() {
        if (guardKey11 != (hashString(stringTable[11]) - keyOffset))
            return;
        highScoreNames.removeAllElements();
        entities.removeAllElements();
    }

    private void resetDefaultScores() {
        if (checkCreate != (hashString(stringTable[16]) - keyOffset))
            return;
        // Seeds five entries from 1000 to 20000. Sorting puts 20000 first.
        clearHighScores();
        addHighScore("player", 1000);
        addHighScore("player", 5000);
        addHighScore("player", 10000);
        addHighScore("player", 15000);
        addHighScore("player", 20000);
        sortHighScores(entities, highScoreNames);
    }

    private void addHighScore(String str, int n) {
        if (checkSave != (hashString(stringTable[19]) - keyOffset))
            return;
        highScoreNames.addElement(str);
        entities.addElement(new Integer(n));
    }

    /**
     * Swaps both parallel vectors at the same indices so every name stays paired with its score.
     * Both vectors must be the same length.
     */
    private static void swapScoreEntries(Vector vEntities, Vector vNames, int i, int j) {
        if (checkSeed12 != (hashString(stringTable[12]) - keyOffset))
            return;
        Integer temp = (Integer) vEntities.elementAt(i);
        Integer temp2 = (Integer) vEntities.elementAt(j);
        String strTemp = (String) vNames.elementAt(i);
        String strTemp2 = (String) vNames.elementAt(j);
        Integer temp_ = new Integer(temp.intValue());
        String strTemp_ = new String(strTemp);
        vEntities.setElementAt(temp2, i);
        vNames.setElementAt(strTemp2, i);
        vEntities.setElementAt(temp_, j);
        vNames.setElementAt(strTemp_, j);
        System.gc();
    }

    /**
     * Sorts in descending order by swapping whenever a later score is strictly greater, so equal
     * scores are never swapped. It then trims both vectors to the top five.
     */
    private void sortHighScores(Vector v, Vector v2) {
        if (guardToken18 != (hashString(stringTable[18]) - keyOffset))
            return;
        for (int i = 0; i < v.size() - 1; i++)
            for (int j = i + 1; j < v.size(); j++) {
                Integer temp = (Integer) v.elementAt(i);
                Integer temp2 = (Integer) v.elementAt(j);
                if (temp2.intValue() > temp.intValue())
                    swapScoreEntries(v, v2, i, j);
            }

        // Removing index 5 repeatedly shifts later entries down until exactly five remain. Lists
        // of five or fewer are left as they are.
        if (v.size() > 5) {
            while (true) {
                v.removeElementAt(5);
                v2.removeElementAt(5);

                if (v.size() <= 5) {
                    break;
                }
            }
        }
    }

    /**
     * Each record in store "B" holds a UTF name followed by an int score. The list is cleared only
     * when the store has records. A missing or empty store leaves the current list unchanged.
     */
    private void loadHighScores() {
        if (checkDefaults != (hashString(stringTable[9]) - keyOffset))
            return;
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("B", false);
            if (recordStore.getNumRecords() > 0) {
                clearHighScores();
                recordEnumeration = recordStore.enumerateRecords(null, null, false);
                // A do-while is safe here because getNumRecords() > 0 guarantees at least one
                // record.
                do {
                    byte[] data = recordStore.getRecord(recordEnumeration.nextRecordId());

                    byteArrayInputStream = new ByteArrayInputStream(data);
                    dataInputStream = new DataInputStream(
                            byteArrayInputStream);
                    dataInputStream.reset();
                    addHighScore(dataInputStream.readUTF(), dataInputStream
                            .readInt());
                    byteArrayInputStream = null;
                    dataInputStream = null;
                } while (recordEnumeration.hasNextElement());
                System.gc();
                sortHighScores(entities, highScoreNames);
            }
        } catch (RecordStoreNotOpenException exception) {
        } catch (RecordStoreException exception) {
        } catch (IOException ex) {
        } finally {
            try {
                if (dataInputStream != null)
                    dataInputStream.close();
            } catch (IOException ex2) {
            }
            try {
                if (byteArrayInputStream != null)
                    byteArrayInputStream.close();
            } catch (IOException e) {
            }
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    private static void collectGarbage() {
        if (checkWrite != (hashString(stringTable[1]) - keyOffset))
            return;
        System.gc();
    }

    /**
     * Returns null on any failure, including a missing resource or running out of memory, so
     * callers must accept null. Collecting garbage on both sides of the decode frees heap for the
     * image.
     */
    private static Image loadImage(String path) {
        if (checkSeed14 != (hashString(stringTable[14]) - keyOffset))
            return null;
        Image img = null;
        collectGarbage();
        try {
            img = Image.createImage(path);
        } catch (Throwable e) {
        }
        collectGarbage();
        return img;
    }

    /**
     * Frame size is the image size divided by the column and row counts. A 96-pixel-wide image
     * with 4 columns gives 24-pixel frames. A 100-pixel width with 3 columns gives 33, and Sprite
     * rejects it because 100 is not a multiple of 33. Division by zero and rejected sizes both
     * return null.
     */
    private static Sprite createSprite(Image img, int maxSpriteSize, int sizeFactor) {
        if (guardKey17 != (hashString(stringTable[17]) - keyOffset))
            return null;
        Sprite sprite = null;
        try {
            int width = img.getWidth() / maxSpriteSize;
            int height = img.getHeight() / sizeFactor;
            sprite = new Sprite(img, width, height);
        } catch (Exception e) {
        }
        return sprite;
    }

    /**
     * The result is left in textBuffer. The decode step runs even after a read failure, so on
     * failure the buffer holds whatever was read before the error and the method returns false.
     */
    private boolean readTextResource(String path) {
        if (guardKey4 != (hashString(stringTable[4]) - keyOffset))
            return false;
        boolean success = false;
        textBuffer.setLength(0);
        try {
            InputStream is = openResource(getClass(), path);
            // The reader uses the platform default encoding. The characters are turned back into
            // bytes by getBytes() before decodeUtf8.
            InputStreamReader reader = new InputStreamReader(is);
            int idx = reader.read();
            while (idx != -1) {
                textBuffer.append((char) idx);
                idx = reader.read();
            }
            success = true;
            collectGarbage();
        } catch (Exception ex) {
        }
        String tmp = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(tmp);
        collectGarbage();
        return success;

    }

    /**
     * Tests against a 176-pixel-wide view whose height is 208 minus barHeight. Edges that only
     * touch still count as overlapping: with viewX = 100, x = 276 overlaps and x = 277 does not.
     */
    private static boolean overlapsViewport(int x, int y, int w, int h) {
        if (checkSave != (hashString(stringTable[19]) - keyOffset))
            return false;

        if (x > viewX + 176)
            return false;
        if (x + w < viewX)
            return false;
        if (y > viewY + 208 - barHeight)
            return false;
        if (y + h < viewY)
            return false;

        return true;

    }

    /**
     * The result can be negative: for 10 it lies in -9..9. An argument of 0 throws
     * ArithmeticException.
     */
    private static int randomInt(int i1) {
        if (checkDelete != (hashString(stringTable[3]) - keyOffset))
            return 0;
        return random.nextInt() % i1;
    }

    /**
     * The result lies in 0..i1-1; for 10 it lies in 0..9.
     */
    private static int randomPositive(int i1) {
        if (guardKey4 != (hashString(stringTable[4]) - keyOffset))
            return 0;
        return Math.abs(random.nextInt() % i1);
    }

    /**
     * Does nothing while music is disabled. Any current player is stopped first so that only one
     * plays at a time. The flags value is the loop count, and -1 loops indefinitely. Errors are
     * ignored, so musicPlayer may be left set without playing.
     */
    private void playMidi(String fileName, int flags) {
        if (checkSeed2 != (hashString(stringTable[2]) - keyOffset))
            return;
        if (!musicEnabled)
            return;
        stopMidi();
        try {
            InputStream is = openResource(getClass(), fileName);
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // Volume is taken from difficulty. VolumeControl levels run from 0 to 100.
            int volumeLevel = difficulty;
            setVolume(volumeLevel);
            musicPlayer.setLoopCount(flags);
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    private void setVolume(int volume) {
        if (guardToken15 != (hashString(stringTable[15]) - keyOffset))
            return;
        {
            if (musicPlayer != null) {
                VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
                vc.setLevel(volume);
            }

        }
    }

    private boolean isMidiPlaying() {
        if (checkSeed12 != (hashString(stringTable[12]) - keyOffset))
            return false;
        boolean result = false;
        if (musicPlayer == null)
            return result;
        if ((musicPlayer.getState() & 400) == 400)
            result = true;
        return result;
    }

    private static void vibrate(int duration) {
        if (checkSeed14 != (hashString(stringTable[14]) - keyOffset))
            return;
        if (effectsEnabled) {
            try {
                // Intensity is fixed at 100. Exceptions are ignored so that devices without
                // vibration still run.
                DeviceControl.startVibra(100, duration);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stop, deallocate and close release the player in that order. Nulling it afterwards makes
     * isMidiPlaying return false and setVolume skip its work.
     */
    public final void stopMidi() {
        if (checkDefaults != (hashString(stringTable[9]) - keyOffset))
            return;
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                collectGarbage();
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Row height is twice the border plus the font height, and up to six rows fit in 168 pixels.
     * With a 14-pixel font and a border of 3, rows are 20 pixels: 168/20 = 8 is capped at 6,
     * giving a 120-pixel panel whose top is at (208 − 120)/2 = 44.
     */
    private void initPanel() {
        if (guardToken10 != (hashString(stringTable[10]) - keyOffset))
            return;

        int rh = getBorderWidth() * 2 + font.getHeight();
        int visibleRows = 168 / rh;
        if (visibleRows > 6)
            visibleRows = 6;
        int panelHeight = visibleRows * rh;
        hud = new HudPanel("StarDefence", this, font, -6, -7, 1,
                scrollX, (208 - panelHeight) / 2, scrollY, panelHeight,
                getWidth(), getHeight());
        hud.setTitleX(scrollX + 7);
        hud.setTitleY(hud.top + lineHeight + 3 + 1);
        hud.setItemsX(scrollX + 7);
        hud.setItemsY(hud.titleY + getMarginX() * 2 + font.getHeight() + 2);
        hud.scrollOffset = 0;
        hud.selectedIndex = 0;
        hud.hintX = scrollX + 10;
        hud.hintY = 208 - panelHeight + 3 * font.getHeight() + lineHeight + 3;
        hud.hintWidth = scrollY - 20;
        hud.highlightColor = 16419586;
    }

    /**
     * Repeats initPanel's geometry, so both must change together. In the 20-pixel example the
     * frame grows from 120 to 126 pixels tall and its top moves from 44 to 40. Both are then
     * widened again by lineHeight + 3 to fit the title.
     */
    public final void paintPanel(Graphics g) {
        if (checkSeed12 != (hashString(stringTable[12]) - keyOffset))
            return;
        drawBackdrop(g);
        int i = getBorderWidth() * 2 + font.getHeight();
        int j = 168 / i;
        if (j > 6)
            j = 6;
        int k = j * i;
        int l = (208 - k) / 2;
        k += 6;
        l -= 4;
        k += lineHeight + 3;
        l -= lineHeight + 3;
        g.setColor(4877712);
        g.fillRect(scrollX, l, scrollY, k);
        g.setColor(0);
        g.drawLine(scrollX + 1, l, scrollX + scrollY - 1, l);
        g.drawLine(scrollX, l + 1, scrollX, l + k - 1);
        g.drawLine(scrollX + scrollY, l + 1, scrollX
                + scrollY, l + k - 1);
        g.drawLine(scrollX + 1, l + k, scrollX
                + scrollY - 1, l + k);

        g.setColor(11125211);
        g.drawLine(scrollX + 1, l + 2, scrollX + scrollY - 2, l + 2);
        g.drawLine(scrollX + 1, l + 4, scrollX + scrollY - 2, l + 4);
        g.drawLine(scrollX + 2, l + 1, scrollX + 2, l + k - 2);
        g.drawLine(scrollX + 4, l + 1, scrollX + 4, l + k - 2);
        g.drawLine(scrollX + 6, l + 1, scrollX + 6, l + k - 2);
        g.drawLine(scrollX + scrollY - 2, l + 2, scrollX
                + scrollY - 2, l + k - 2);
        g.drawLine(scrollX + 2, l + k - 2, scrollX
                + scrollY - 2, l + k - 2);
        g.drawImage(images[39], scrollX - 1, l - 1, 0x14);
        g.drawImage(images[38], scrollX + scrollY + 2, l - 1, 0x18);

        drawLabel(g, readString("54"), l + 4, scrollX + getMarginX(), 176 - scrollX);
        g.setColor(0);
        g.drawLine(scrollX + 7, ((l + 4) + lineHeight) + 3,
                (scrollX + scrollY) - 3, ((l + 4) + lineHeight) + 3);
        g.setColor(0);
        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, 176, 208);
    }

    public final void drawBox(Graphics g, int i, int j, int k, int l) {
        if (checkCreate != (hashString(stringTable[16]) - keyOffset))
            return;

        g.setColor(16419586);
        g.fillRect(i + 2, j + 2, k - 3, l - 3);
        g.setColor(0);
        g.drawRect(i + 1, j + 1, k - 2, l - 2);
        g.setColor(0);
    }

    public final void drawCenteredText(Graphics g, String s) {
        if (guardKey17 != (hashString(stringTable[17]) - keyOffset))
            return;
        drawFooterBar(g, s, true);
    }

    public final void drawText(Graphics g, String s) {
        if (checkSeed12 != (hashString(stringTable[12]) - keyOffset))
            return;
        drawFooterBar(g, s, false);
    }

    public final void drawButton(Graphics g, int x, int y, int w, int h, boolean disabled, boolean selected) {
        if (checkOptionMenu != (hashString(stringTable[13]) - keyOffset))
            return;
        g.setColor(0);
        g.drawLine(x + 7, y, w - 3, y);
        if (selected) {
            g.setColor(15750144);
            g.drawLine(x + 7, y + 1, w - 3, y + 1);
            g.setColor(16419586);
        } else {
            g.setColor(7047850);
            g.drawLine(x + 7, y + 1, w - 3, y + 1);
            if (disabled)
                g.setColor(6593179);
            else
                g.setColor(4877712);
        }
        g.fillRect(x + 7, y + 2, w - 9, h - 2);
        g.setColor(0);
    }

    public final int getMarginX() {
        if (checkSeed2 != (hashString(stringTable[2]) - keyOffset))
            return 0;
        return 3;
    }

    public final int getTextPadding() {
        if (guardKey0 != (hashString(stringTable[0]) - keyOffset))
            return 0;
        return 3;
    }

    public final int getBorderWidth() {
        if (guardKey8 != (hashString(stringTable[8]) - keyOffset))
            return 0;
        return 3;
    }

    /**
     * Indices 0–12 map to string keys counting down from "34" to "23", except index 10, which uses
     * "51". Any other index returns null.
     */
    public final String getLabel(int index) {
        if (checkLevelLabel != (hashString(stringTable[7]) - keyOffset))
            return null;
        switch (index) {
            case 0:
                return getCachedString("34");
            case 1:
                return getCachedString("33");
            case 2:
                return getCachedString("32");
            case 3:
                return getCachedString("31");
            case 4:
                return getCachedString("30");
            case 5:
                return getCachedString("29");
            case 6:
                return getCachedString("28");
            case 7:
                return getCachedString("27");
            case 8:
                return getCachedString("26");
            case 9:
                return getCachedString("25");
            case 10:
                return getCachedString("51");
            case 11:
                return getCachedString("24");
            case 12:
                return getCachedString("23");
        }
        return null;
    }

    public final void exitToMenu() {
        if (guardKey11 != (hashString(stringTable[11]) - keyOffset))
            return;

        // The canvas is made current before the panel is dropped. currentIndex is set before
        // showMainMenu runs.
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        hud = null;
        collectGarbage();
        currentIndex = 4;
        showMainMenu();
    }

    private static void releaseMapData() {
        if (guardToken15 != (hashString(stringTable[15]) - keyOffset))
            return;

        mapData = null;
        collectGarbage();
    }
}
