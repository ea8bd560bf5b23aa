import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state here is static, so it is shared by every GameScreen instance and outlives any one of
 * them; a second instance reads and overwrites the same fields. As a Runnable, this object can be
 * the body of a Thread, and gameThread can hold that thread.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    public static Image screenImage;

    /**
     * Static and final with no initializer here, so it must be assigned exactly once in a static
     * initializer. Only the reference is fixed; the buffer's text can still change.
     */
    public static final StringBuffer textBuffer;

    public static final StringBuffer auxTextBuffer;

    public static Image[] images;

    public static Sprite[] sprites;

    public int imageCount;

    public int currentIndex2;

    public static int charSpacing;

    public static int fontHeight;

    public Hashtable loadedResources;

    public static Font font;

    public static int lineHeight;

    /**
     * gameState2 is a separate field from the private gameState; a write to one does not change
     * the other.
     */
    public static int gameState2;

    public static int nextState;

    public static int backState;

    public static int frameCounter;

    private static long lastFrameTime;

    public Thread gameThread;

    public static int lastGameAction;

    public static int keyState;

    /**
     * paused and isPaused are distinct static flags; setting one leaves the other as it was.
     */
    public static boolean paused;

    public static int level;

    public static boolean leftSoftKey;

    public static boolean fullScreen;

    public static boolean actionPressed;

    public static boolean gameOver;

    public static boolean needsRedraw;

    /**
     * musicOn and musicEnabled are separate flags; updating one does not update the other.
     */
    public static boolean musicOn;

    public static boolean downHeld;

    public static boolean backHeld;

    public int offsetX;

    public int offsetY;

    public int scrollOffset;

    public static RecordStore recordStore;

    public static RecordStore auxRecordStore;

    public Vector highScoreNames;

    public Vector entities;

    /**
     * Final with no initializer, so it is assigned once in a static initializer. All instances
     * share this one generator.
     */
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

    public LayerManager layerManager;

    public TiledLayer tileLayer;

    /**
     * enemyType, enemyType2 and enemyType3 are three unrelated arrays, and enemyType3 holds bytes
     * rather than ints. Writing one does not touch the others.
     */
    public static int[] enemyType;

    public static int[] enemyX;

    public static int[] enemyType2;

    public static int[] costs;

    public static int[] enemyLife;

    /**
     * animTick2 and animTick are separate counters, as are animFrame, the per-slot animFrame2
     * array and animFrame3.
     */
    public static int animTick2;

    public static int bonusScore;

    public static int archerCount;

    public static int cannonCount;

    public static int costA;

    public static int costB;

    public static int[] towerX;

    public static int[] towerY;

    public static int[] bulletSpeed;

    public static int[] bulletAngle;

    public static int[] bulletType;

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

    public static int[] directionTable;

    public static Sprite[] effectSprites;

    public static int[] activeIds;

    public static int pendingRemove;

    public static int blinkTimer;

    public static int cursor;

    public static int bossHealth;

    public static int comboCount;

    public static int bulletCount;

    public static int bonus;

    public static boolean closing;

    public static int animOffset;

    public static int headerX;

    public static int canvasWidth;

    public static int canvasHeight;

    public static int headerRight;

    public static boolean opening;

    public static int labelWidth;

    public static int currentLevelIndex;

    public static int currentBaseValue;

    public static int currentRange;

    public static int currentCost;

    public static int currentDelay;

    public static int currentValue;

    public static int amount;

    public static int bonusTimer;

    public static int currentIcon;

    public static int iconWidth;

    public static int flashTimer;

    public static int altitude;

    public static int bubbleCount;

    public static int countdown;

    public static int animFrame;

    public static String message;

    public static boolean showMessage;

    public static boolean messageDone;

    public static int activeLine;

    public static Image backgroundImage;

    public static Image overlayImage;

    public byte mode;

    public int selection;

    public static int fuel;

    public static int gravity;

    public static int heartCount;

    public static int iconIndex;

    public static int creditsScroll;

    public static boolean tickEnabled;

    public static int gameTick;

    public static int lifeBonus;

    public static int buttonWidth;

    public static int cellOffsetY;

    public static boolean cellSelected;

    public static int cellWidth;

    public static int cellHeight;

    public static int hudY;

    public static int hudWidth;

    public static boolean viewLocked;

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

    public static int holdTimer;

    public static int markerIndex;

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

    public static byte[] dataBytes;

    public static byte[] npcGroup;

    public static byte[] npcLevel;

    public static int[] npcScore;

    public static Sprite[] enemySprites;

    public static int[] npcTarget;

    public static int baseScore;

    public static int slotCount;

    public static int animTick;

    public static int[] pathSteps;

    public static byte[] pathX;

    public static byte[] pathDirection;

    public static byte[] pathContinue;

    public static byte[] pathTurn;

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

    public static boolean assetsLoaded;

    public static boolean hasContinue;

    public static boolean upPressed;

    public static boolean downPressed;

    public static boolean leftPressed;

    public static boolean rightPressed;

    public static boolean firePressed;

    public static int selectedItem;

    public static int levelNumber;

    public static int maxChapter;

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

    public int checksum;

    public ItemListView itemList;

    public static int currentIndex;

    public static int scrollPosition;

    private Vector mainMenuItems;

    private Vector labels;

    public static boolean transitionIn;

    public static int bottomMargin;

    public static boolean isPaused;

    private static String[] stringTable;

    private static byte[] data;

    /**
     * Each instance starts this count at 0, independent of any other instance.
     */
    private int decodeCount = 0;

    private int bufferSize;

    private long endTime;

    private static long keyOffset;

    private static MIDlet midlet;

    private Image splashImage;

    /**
     * This per-instance value starts at 2 for each new GameScreen; it is not shared.
     */
    private byte headerTag = 2;

    /**
     * Exactly 256 entries, so every index from 0 to 255 is in range. The reference is final, but
     * the bytes inside may change.
     */
    private final byte[] rc4State = new byte[256];

    private int rc4I;

    private int rc4J;

    private int hashA;

    private int hashB;

    private int hashC;

    private int cacheSalt;

    private int hashE;

    private long byteCount;

    private int bufferLen;

    private byte[] blockBuffer;

    private int[] wordBuffer;

    private static int gameState;

    /**
     * These private static values are set when the class loads and are not final, so code in this
     * class may reassign them. guardKey0 and checkSeed12 start equal, as do checkDefaults and
     * checkCreate; each is its own field, so changing one leaves its twin unchanged.
     */
    private static int guardKey0 = 19526;

    private static long checkWrite = 163930757;

    private static int checkSeed2 = -1620181059;

    private static long checkDelete = -1256792633;

    private static int guardKey4 = 456141970;

    private static long guardKey5 = 1319798952;

    private static int guardToken6 = -126577053;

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

    private static long guardKey17 = 768838447;

    private static int guardToken18 = 466586879;

    private static long checkSave = 232498423;
}
