import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import com.nokia.mid.ui.DeviceControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Most state here is static, so it is shared by every GameScreen instance and outlives any one of
 * them; a second instance reads and overwrites the same fields. As a Runnable, this object can be
 * the body of a Thread, and gameThread can hold that thread.
 *
 * The game canvas: shared game state, the per-frame state machine, level text selection,
 * and the startup data decryption (RC4 keyed by SHA-1) with its integrity checks.
 * A guarded method does nothing unless the hash of its stringTable entry matches its guard value.
 * When a guard check fails, a method returns its neutral value (nothing, false, 0, -1 or null as
 * its type allows) without doing its work, so a failed check leaves all state unchanged.
 * Screen geometry assumes a fixed 176×208 display.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    public static Image screenImage;

    /**
     * Static and final, so it is assigned exactly once, here. Only the reference is fixed; the
     * buffer's text can still change.
     *
     * Both buffer references are final, but their contents can change and are shared by every user
     * of the class.
     */
    public static final StringBuffer textBuffer = new StringBuffer();

    public static final StringBuffer textBuffer2 = new StringBuffer();

    /**
     * 61 slots, indices 0..60. Each slot is null until an image is assigned to it.
     */
    public static Image[] images = new Image[61];

    /**
     * Null until the sprite array is created. Any access before then throws NullPointerException.
     */
    public static Sprite[] sprites = null;

    public int imageCount;

    public int currentIndex2;

    public static int digitsWidth;

    public static int charSpacing;

    public static int fontHeight;

    public Hashtable loadedResources;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Computed once at class load from the small system font. For example, a baseline position of
     * 12 gives a line pitch of 14 pixels. This field must stay declared after font, because static
     * fields initialize top to bottom. Assigning a new font later does not update this value.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;

    /**
     * gameState2 is a separate field from the private gameState; a write to one does not change
     * the other.
     */
    //현재 게임상태
    public static int gameState2;

    public static int nextState;

    public static int extraState;

    public static int backState;

    public static int frameCounter = 3000;

    private static long lastFrameTime = 0L;

    //게임 쓰레드
    public Thread gameThread;

    /**
     * 9999 is outside the range of the MIDP game action constants, so until a key is handled this
     * value matches no action.
     */
    public static int lastGameAction = 9999;

    public static int keyState = 0;

    /**
     * True from a key press to its release.
     */
    public static boolean keyHeld = false;

    public int primaryCounter;

    public int secondaryCounter;

    public Vector auxLines;

    public int primaryOffset;

    public int secondaryOffset;

    public static int level = 0;

    public static boolean leftSoftKey;

    public static boolean rightSoftKey;

    public static boolean actionPressed;

    public static boolean leftHeld;

    public static boolean rightHeld;

    public static boolean upHeld;

    public static boolean downHeld;

    public static boolean zeroHeld;

    public int cursorX;

    public int cursorY;

    public int offsetX;

    public int offsetY;

    public int scrollOffset;

    /**
     * Both stores start null.
     */
    //record 저장용 Object
    public static RecordStore recordStore = null;

    public static RecordStore auxRecordStore = null;

    public Vector highScoreNames;

    public Vector highScores;

    /**
     * Final, so it is assigned once, here. All instances share this one generator.
     *
     * A single generator, seeded at class load and shared by every caller.
     */
    public static final Random random = new Random();

    public static boolean musicEnabled;

    public static byte volume;

    private Player musicPlayer;

    public static boolean effectsEnabled;

    public int animationFrame;

    public static int score;

    public static int highScore;

    public static int lives;

    public static int stage;

    public static int stageTimer;

    public static int bonusPoints;

    public HudPanel hud;

    public int scrollX;

    public int scrollY;

    public static int mapRows;

    public static int mapCols;

    /**
     * Stays null until a map is assigned. Indexing it before then throws NullPointerException.
     */
    public static byte[][] mapData = null;

    public LayerManager layerManager;

    public TiledLayer tileLayer;

    /**
     * enemyType, enemyType2 and enemyType3 are three unrelated arrays, and enemyType3 holds bytes
     * rather than ints. Writing one does not touch the others.
     *
     * These five arrays all hold 50 entries, so any index in 0..49 is valid for each of them. A
     * 51st entry does not fit.
     */
    public static int[] enemyType = new int[50];

    public static int[] enemyX = new int[50];

    public static int[] enemyType2 = new int[50];

    public static int[] costs = new int[50];

    public static int[] enemyLife = new int[50];

    /**
     * animTick2 and animTick are separate counters, as are animFrame, the per-slot animFrame2
     * array and animFrame3.
     */
    public static int animTick2 = 0;

    public static int bonusScore;

    public static int archerCount;

    public static int cannonCount;

    public static int extraCounter;

    public static int costA;

    public static int costB;

    /**
     * The arrays from here through activeIds all hold 200 entries, and indices must stay in
     * 0..199. The fired array starts all false, and effectSprites starts all null.
     */
    public static int[] towerX = new int[200];

    public static int[] towerY = new int[200];

    public static int[] bulletSpeed = new int[200];

    public static int[] bulletAngle = new int[200];

    public static int[] bulletType = new int[200];

    public static int[] bulletLife = new int[200];

    public static int[] towerLevel = new int[200];

    public static int[] particleY = new int[200];

    public static int[] damages = new int[200];

    public static int[] particleVy = new int[200];

    public static int[] cooldowns = new int[200];

    public static int[] particleColor = new int[200];

    public static int[] itemX = new int[200];

    public static int[] itemY = new int[200];

    public static int[] delays = new int[200];

    public static boolean[] fired = new boolean[200];

    /**
     * Sixteen entries: 1 at indices 0, 3, 6, 10 and 15, and 0 everywhere else. Lookups must stay
     * within 0..15.
     */
    public static int[] directionTable = new int[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public static Sprite[] effectSprites = new Sprite[200];

    public static int[] activeIds = new int[200];

    public static Image coinImage = null;

    public static Image backgroundImage2 = null;

    public byte actionResult;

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

    public static int blinkTimer;

    public static int cursor;

    public static int bossHealth;

    public static int comboCount;

    public static int transitionTimer;

    public static int bulletCount;

    public static int bonus;

    public static boolean closing;

    public static int animOffset;

    public static int rowCount;

    public static int headerX;

    public static int canvasWidth;

    public static int canvasHeight;

    public static int headerRight;

    public static boolean opening;

    public static int labelWidth;

    public static int currentLevelIndex;

    public static int currentBaseValue;

    public static int currentNextBaseValue;

    public static int currentLevelText;

    public static int currentRange;

    public static int currentCost;

    public static int currentDelay;

    public static int spareCount;

    public static int nextBaseValue;

    public static int nextRange;

    public static int nextCost;

    public static int nextDelay;

    public static int currentValue;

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

    public static boolean scrolling;

    public static int iconIndex;

    public static int creditsScroll;

    public static boolean tickEnabled;

    public static int gameTick;

    public static int lifeBonus;

    public static boolean dirty;

    public static int buttonWidth;

    public static int cellOffsetY;

    public static boolean cellSelected;

    public static int cellWidth;

    public static int cellHeight;

    public static boolean forceRedraw;

    public static int hudY;

    public static int hudWidth;

    public static boolean viewLocked;

    public static int viewX;

    public static int viewY;

    public static int itemCountA;

    public static int budget;

    public static int health;

    public static int ammo;

    public static int cachedTotal;

    public static int power;

    public static int animFrame3;

    public static int animTimer;

    public static int viewCenter = 80;

    public static int selectIconWidth;

    public static int repeatTimer = 0;

    public static int holdTimer;

    public static int markerIndex;

    /**
     * The arrays from here through npcTarget all hold 40 entries. The byte-typed ones can only
     * store -128..127, so larger values wrap.
     */
    // Во всех таблицах ниже значение -1979 означает свободную ячейку
    public static int[] enemyX2 = new int[40];

    public static int[] enemyY = new int[40];

    public static byte[] enemyOffsetX = new byte[40];

    public static byte[] enemyOffsetY = new byte[40];

    public static int[] enemyWidth = new int[40];

    public static int[] enemyHeight = new int[40];

    public static byte[] enemyType3 = new byte[40];

    public static byte[] enemyDead = new byte[40];

    public static byte[] enemyState = new byte[40];

    public static int[] npcHp = new int[40];

    public static int[] npcMaxHp = new int[40];

    public static byte[] dataBytes = new byte[40];

    public static byte[] npcGroup = new byte[40];

    public static byte[] npcLevel = new byte[40];

    public static int[] npcScore = new int[40];

    public static Sprite[] enemySprites = new Sprite[40];

    public static int[] npcTarget = new int[40];

    public static int baseScore;

    public static int slotCount;

    public static int animTick;

    /**
     * The path arrays hold 60 entries each. pathX, pathDirection, pathContinue and pathTurn are
     * bytes, so values outside -128..127 wrap.
     */
    public static int[] pathSteps = new int[60];

    public static byte[] pathX = new byte[60];

    public static byte[] pathDirection = new byte[60];

    public static byte[] pathContinue = new byte[60];

    public static byte[] pathTurn = new byte[60];

    public static int pathCursor;

    /**
     * The effect arrays hold only 30 slots each, far fewer than the 200-slot pools. An index that
     * is valid there can be out of range here.
     */
    public static int[] effectTypes = new int[30];

    public static int[] effectStartX = new int[30];

    public static int[] effectStartY = new int[30];

    public static int[] effectEndX = new int[30];

    public static int[] effectEndY = new int[30];

    public static int[] effectProgress = new int[30];

    public static int[] effectX = new int[30];

    public static int[] effectY = new int[30];

    public static int[] effectSpeed = new int[30];

    public static int[] effectSound = new int[30];

    public static int[] effectOwner = new int[30];

    public static int[] effectTarget = new int[30];

    /**
     * The pools from here through animLoop hold 200 entries each. particleImages starts with every
     * slot null, and projectileActive starts with every slot false.
     */
    public static int[] mapCells = new int[200];

    public static int[] mapFlags = new int[200];

    public static int[] mapTile = new int[200];

    public static int[] sparkVelY = new int[200];

    public static int[] sparkAccelX = new int[200];

    public static int[] sparkAccelY = new int[200];

    public static int[] dropX = new int[200];

    public static int[] dropY = new int[200];

    public static int[] dropAmount = new int[200];

    public static Image[] particleImages = new Image[200];

    public static int[] ringX = new int[200];

    public static int[] ringY = new int[200];

    public static int[] ringRadiusX = new int[200];

    public static int[] ringRadiusY = new int[200];

    public static int[] projectileX = new int[200];

    public static int[] projectileY = new int[200];

    public static int[] projectileDx = new int[200];

    public static int[] projectileDy = new int[200];

    public static boolean[] projectileActive = new boolean[200];

    public static int[] hitboxWidth = new int[200];

    public static int[] hitboxHeight = new int[200];

    public static int[] animFrame2 = new int[200];

    public static int[] animSpeed = new int[200];

    public static int[] animTimer2 = new int[200];

    public static int[] animIndex = new int[200];

    public static int[] animLoop = new int[200];

    public static boolean assetsLoaded = false;

    public static boolean hasContinue;

    public static boolean upPressed;

    public static boolean downPressed;

    public static boolean leftPressed;

    public static boolean rightPressed;

    public static boolean firePressed;

    public static int selectedItem;

    public static int levelNumber;

    public static int waveNumber;

    public static int scoreTotal;

    public static int bonusTotal;

    public static int waveTimer;

    public static int spawnTimer;

    public static int spawnCount;

    public static int maxChapter = 0;

    public static int levelCols;

    public static int levelRows;

    public static int screenCols;

    public static int screenRows;

    public static boolean hudDirty;

    public static boolean bottomBarDirty;

    public static int barHeight = 14;

    /**
     * menuIds and menuCosts each hold 15 entries, indices 0..14.
     */
    public static int[] menuIds = new int[15];

    public static int[] menuCosts = new int[15];

    public Vector items;

    public int linesPerPage;

    public int pageIndex;

    public int pageCount;

    public int pendingEvent;

    public ItemListView itemList;

    public static int currentIndex;

    public static int scrollPosition;

    private Vector mainMenuItems;

    private Vector labels;

    public static boolean transitionIn;

    public static int bottomMargin;

    public static boolean isPaused;

    /**
     * 20 slots, all null at the start.
     */
    // Контрольные значения проверки целостности, сверяемые с хешами строк
    private static String[] stringTable = new String[20];

    /**
     * Holds exactly 575 bytes. The static block below writes 575 values in sequence, so the length
     * and the number of writes must change together. Too few slots throws
     * ArrayIndexOutOfBoundsException during class initialization. Too many leaves trailing zeros.
     */
    private static byte[] data = new byte[575];

    /**
     * Each instance starts this count at 0, independent of any other instance.
     */
    private int decodeCount = 0;

    private int bufferSize;

    private long endTime;

    private static long keyOffset;

    private int checkState;

    private int checkCount;

    private int guardValue;

    private byte startupPhase = 2;

    private int splashX;

    private int splashY;

    private int splashWidth;

    private int splashHeight;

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

    private long lastTime;

    private int cacheSalt;

    private int hashE;

    private long byteCount;

    private int bufferLen;

    private byte[] blockBuffer;

    private int[] wordBuffer;

    /**
     * Starts at 0 and is private. gameState2 is a separate public field that also defaults to 0.
     */
    private static int gameState = 0;

    /**
     * These private static values are set when the class loads and are not final, so code in this
     * class may reassign them. guardKey0 and checkSeed12 start equal, as do checkDefaults and
     * checkCreate; each is its own field, so changing one leaves its twin unchanged.
     */
    // integrity-check constants, compared against hashString(stringTable[n]) - keyOffset
    // Integrity guard values, compared against hashes of stringTable entries
    // Integrity guards: each method runs only while its value matches the hash of a table entry.
    // Expected results of the key checks at the start of each method
    // Expected values for the hashString checks at the top of the methods
    private static int guardKey0 = 19526;

    /**
     * Guards only pass while hashString of their table entry minus keyOffset equals the stored
     * value, so changing keyOffset or a table entry disables every method that checks it.
     */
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

    /**
     * Same value as guardKey0, so entries 0 and 12 must hash to the same number for both guards to
     * pass.
     */
    private static int checkSeed12 = 19526;

    private static long checkOptionMenu = 1393395799;

    private static int checkSeed14 = -1671684058;

    private static long guardToken15 = 2080603819;

    /**
     * Same value as checkDefaults, so entries 9 and 16 must hash alike.
     */
    private static int checkCreate = 285017570;

    private static long guardKey17 = 768838447;

    private static int guardToken18 = 466586879;

    private static long checkSave = 232498423;

    private static final int STATE_OPTIONS = 20;

	static {
		// Fill the embedded byte table.
		int index = 0;

		// Filling starts at index 0, and the last write leaves index at 575, which equals
		// data.length. Static initializers run in textual order, so the data field above is
		// already allocated when this block runs.
		data[index++] = 2;
		data[index++] = -30;
		data[index++] = -39;
		data[index++] = -60;
		data[index++] = 77;
		data[index++] = 56;
		data[index++] = -43;
		data[index++] = 95;
		data[index++] = 47;
		data[index++] = 26;
		data[index++] = 38;
		data[index++] = -52;
		data[index++] = 67;
		data[index++] = 3;
		data[index++] = -75;
		data[index++] = -3;
		data[index++] = 118;
		data[index++] = 79;
		data[index++] = -68;
		data[index++] = 34;
		data[index++] = -25;
		data[index++] = -117;
		data[index++] = 61;
		data[index++] = -63;
		data[index++] = 19;
		data[index++] = -60;
		data[index++] = -52;
		data[index++] = -106;
		data[index++] = 111;
		data[index++] = 10;
		data[index++] = 120;
		data[index++] = -12;
		data[index++] = 8;
		data[index++] = 56;
		data[index++] = 56;
		data[index++] = -79;
		data[index++] = 32;
		data[index++] = 8;
		data[index++] = 63;
		data[index++] = -120;
		data[index++] = 60;
		data[index++] = -53;
		data[index++] = -38;
		data[index++] = 35;
		data[index++] = -51;
		data[index++] = -11;
		data[index++] = 54;
		data[index++] = -122;
		data[index++] = 111;
		data[index++] = 103;
		data[index++] = -82;
		data[index++] = -120;
		data[index++] = 10;
		data[index++] = 40;
		data[index++] = 120;
		data[index++] = 37;
		data[index++] = 28;
		data[index++] = -61;
		data[index++] = -49;
		data[index++] = -50;
		data[index++] = 30;
		data[index++] = 1;
		data[index++] = 99;
		data[index++] = 127;
		data[index++] = 67;
		data[index++] = 95;
		data[index++] = -49;
		data[index++] = 122;
		data[index++] = 12;
		data[index++] = -79;
		data[index++] = 117;
		data[index++] = -54;
		data[index++] = 113;
		data[index++] = -91;
		data[index++] = 59;
		data[index++] = 58;
		data[index++] = -12;
		data[index++] = -29;
		data[index++] = -80;
		data[index++] = -121;
		data[index++] = -40;
		data[index++] = -4;
		data[index++] = -43;
		data[index++] = -92;
		data[index++] = -111;
		data[index++] = 86;
		data[index++] = 113;
		data[index++] = -128;
		data[index++] = 49;
		data[index++] = 3;
		data[index++] = 55;
		data[index++] = -54;
		data[index++] = -71;
		data[index++] = -1;
		data[index++] = -72;
		data[index++] = -23;
		data[index++] = -109;
		data[index++] = -88;
		data[index++] = 42;
		data[index++] = -86;
		data[index++] = -75;
		data[index++] = 102;
		data[index++] = -117;
		data[index++] = -9;
		data[index++] = 31;
		data[index++] = 120;
		data[index++] = -9;
		data[index++] = -127;
		data[index++] = -91;
		data[index++] = -58;
		data[index++] = -80;
		data[index++] = 21;
		data[index++] = 13;
		data[index++] = -19;
		data[index++] = 14;
		data[index++] = -75;
		data[index++] = -67;
		data[index++] = 98;
		data[index++] = 20;
		data[index++] = -16;
		data[index++] = -109;
		data[index++] = -115;
		data[index++] = -12;
		data[index++] = 65;
		data[index++] = -6;
		data[index++] = 65;
		data[index++] = -123;
		data[index++] = -31;
		data[index++] = -31;
		data[index++] = -35;
		data[index++] = 79;
		data[index++] = -84;
		data[index++] = 76;
		data[index++] = -24;
		data[index++] = -104;
		data[index++] = 82;
		data[index++] = -128;
		data[index++] = -61;
		data[index++] = -58;
		data[index++] = -119;
		data[index++] = 77;
		data[index++] = -5;
		data[index++] = -86;
		data[index++] = -116;
		data[index++] = 22;
		data[index++] = -105;
		data[index++] = -115;
		data[index++] = -17;
		data[index++] = -75;
		data[index++] = -121;
		data[index++] = -107;
		data[index++] = 39;
		data[index++] = 127;
		data[index++] = 3;
		data[index++] = -84;
		data[index++] = -55;
		data[index++] = 125;
		data[index++] = 41;
		data[index++] = 8;
		data[index++] = 125;
		data[index++] = -70;
		data[index++] = -118;
		data[index++] = -117;
		data[index++] = -82;
		data[index++] = -67;
		data[index++] = -28;
		data[index++] = 61;
		data[index++] = 19;
		data[index++] = -30;
		data[index++] = 100;
		data[index++] = 96;
		data[index++] = 61;
		data[index++] = 42;
		data[index++] = 122;
		data[index++] = -42;
		data[index++] = 86;
		data[index++] = 20;
		data[index++] = -29;
		data[index++] = -73;
		data[index++] = -16;
		data[index++] = -45;
		data[index++] = -102;
		data[index++] = -116;
		data[index++] = 79;
		data[index++] = -1;
		data[index++] = 85;
		data[index++] = 40;
		data[index++] = 113;
		data[index++] = 113;
		data[index++] = -94;
		data[index++] = -79;
		data[index++] = -15;
		data[index++] = 109;
		data[index++] = 115;
		data[index++] = 65;
		data[index++] = -101;
		data[index++] = 13;
		data[index++] = 85;
		data[index++] = 118;
		data[index++] = 118;
		data[index++] = -9;
		data[index++] = 94;
		data[index++] = -40;
		data[index++] = 30;
		data[index++] = 1;
		data[index++] = 110;
		data[index++] = 14;
		data[index++] = -112;
		data[index++] = -32;
		data[index++] = -1;
		data[index++] = -7;
		data[index++] = -123;
		data[index++] = -52;
		data[index++] = -67;
		data[index++] = -21;
		data[index++] = -74;
		data[index++] = 66;
		data[index++] = -103;
		data[index++] = 48;
		data[index++] = 12;
		data[index++] = -124;
		data[index++] = -84;
		data[index++] = -96;
		data[index++] = -87;
		data[index++] = -125;
		data[index++] = -43;
		data[index++] = -36;
		data[index++] = 77;
		data[index++] = 119;
		data[index++] = 127;
		data[index++] = 90;
		data[index++] = -108;
		data[index++] = -86;
		data[index++] = 37;
		data[index++] = -70;
		data[index++] = -75;
		data[index++] = -77;
		data[index++] = 109;
		data[index++] = -111;
		data[index++] = 86;
		data[index++] = -108;
		data[index++] = -30;
		data[index++] = -109;
		data[index++] = -5;
		data[index++] = -11;
		data[index++] = -101;
		data[index++] = -104;
		data[index++] = 118;
		data[index++] = -96;
		data[index++] = -124;
		data[index++] = 45;
		data[index++] = 110;
		data[index++] = 103;
		data[index++] = 90;
		data[index++] = 21;
		data[index++] = -126;
		data[index++] = -56;
		data[index++] = -79;
		data[index++] = 47;
		data[index++] = -16;
		data[index++] = 71;
		data[index++] = -78;
		data[index++] = -98;
		data[index++] = 18;
		data[index++] = 85;
		data[index++] = -117;
		data[index++] = 95;
		data[index++] = -13;
		data[index++] = 25;
		data[index++] = -95;
		data[index++] = -119;
		data[index++] = -60;
		data[index++] = 109;
		data[index++] = 115;
		data[index++] = 33;
		data[index++] = -8;
		data[index++] = 34;
		data[index++] = 45;
		data[index++] = -122;
		data[index++] = -31;
		data[index++] = 59;
		data[index++] = 84;
		data[index++] = -89;
		data[index++] = 36;
		data[index++] = -67;
		data[index++] = -21;
		data[index++] = 58;
		data[index++] = 100;
		data[index++] = -73;
		data[index++] = 34;
		data[index++] = -75;
		data[index++] = 89;
		data[index++] = -30;
		data[index++] = -119;
		data[index++] = -12;
		data[index++] = 10;
		data[index++] = 95;
		data[index++] = 32;
		data[index++] = 55;
		data[index++] = 111;
		data[index++] = -97;
		data[index++] = -101;
		data[index++] = -65;
		data[index++] = 42;
		data[index++] = -93;
		data[index++] = -41;
		data[index++] = -118;
		data[index++] = -28;
		data[index++] = 5;
		data[index++] = -27;
		data[index++] = -35;
		data[index++] = 11;
		data[index++] = -73;
		data[index++] = -28;
		data[index++] = -20;
		data[index++] = 3;
		data[index++] = 97;
		data[index++] = -45;
		data[index++] = -50;
		data[index++] = 51;
		data[index++] = 29;
		data[index++] = 116;
		data[index++] = 127;
		data[index++] = 26;
		data[index++] = -103;
		data[index++] = -101;
		data[index++] = -101;
		data[index++] = 75;
		data[index++] = 90;
		data[index++] = 126;
		data[index++] = -21;
		data[index++] = 8;
		data[index++] = 13;
		data[index++] = -60;
		data[index++] = 27;
		data[index++] = -53;
		data[index++] = -9;
		data[index++] = 123;
		data[index++] = 94;
		data[index++] = 31;
		data[index++] = -120;
		data[index++] = -17;
		data[index++] = 112;
		data[index++] = -95;
		data[index++] = -29;
		data[index++] = 43;
		data[index++] = 21;
		data[index++] = -69;
		data[index++] = 116;
		data[index++] = 92;
		data[index++] = -128;
		data[index++] = 78;
		data[index++] = -52;
		data[index++] = 88;
		data[index++] = 65;
		data[index++] = 88;
		data[index++] = -91;
		data[index++] = 85;
		data[index++] = -79;
		data[index++] = 83;
		data[index++] = -17;
		data[index++] = 108;
		data[index++] = 15;
		data[index++] = 52;
		data[index++] = 67;
		data[index++] = 43;
		data[index++] = -78;
		data[index++] = -28;
		data[index++] = 80;
		data[index++] = 1;
		data[index++] = 39;
		data[index++] = -14;
		data[index++] = 17;
		data[index++] = -16;
		data[index++] = 114;
		data[index++] = -74;
		data[index++] = 40;
		data[index++] = -56;
		data[index++] = 88;
		data[index++] = 17;
		data[index++] = -120;
		data[index++] = -110;
		data[index++] = -102;
		data[index++] = 106;
		data[index++] = 71;
		data[index++] = 20;
		data[index++] = -32;
		data[index++] = -31;
		data[index++] = 2;
		data[index++] = -45;
		data[index++] = 65;
		data[index++] = 78;
		data[index++] = 23;
		data[index++] = -79;
		data[index++] = 68;
		data[index++] = 56;
		data[index++] = -90;
		data[index++] = 39;
		data[index++] = -62;
		data[index++] = 117;
		data[index++] = -7;
		data[index++] = 101;
		data[index++] = 96;
		data[index++] = -97;
		data[index++] = 89;
		data[index++] = -26;
		data[index++] = -36;
		data[index++] = 63;
		data[index++] = -55;
		data[index++] = -123;
		data[index++] = 24;
		data[index++] = 0;
		data[index++] = -4;
		data[index++] = 86;
		data[index++] = 47;
		data[index++] = -22;
		data[index++] = 58;
		data[index++] = -75;
		data[index++] = 19;
		data[index++] = 54;
		data[index++] = -65;
		data[index++] = -88;
		data[index++] = -17;
		data[index++] = -4;
		data[index++] = -114;
		data[index++] = 39;
		data[index++] = 83;
		data[index++] = -3;
		data[index++] = -115;
		data[index++] = -111;
		data[index++] = -101;
		data[index++] = 120;
		data[index++] = 54;
		data[index++] = 86;
		data[index++] = -81;
		data[index++] = 5;
		data[index++] = -120;
		data[index++] = 47;
		data[index++] = -125;
		data[index++] = -104;
		data[index++] = -28;
		data[index++] = -60;
		data[index++] = 45;
		data[index++] = 92;
		data[index++] = 34;
		data[index++] = -8;
		data[index++] = 49;
		data[index++] = -34;
		data[index++] = -125;
		data[index++] = -42;
		data[index++] = 70;
		data[index++] = 53;
		data[index++] = -64;
		data[index++] = 126;
		data[index++] = 92;
		data[index++] = 18;
		data[index++] = -26;
		data[index++] = -35;
		data[index++] = 2;
		data[index++] = 90;
		data[index++] = 72;
		data[index++] = -73;
		data[index++] = 6;
		data[index++] = 27;
		data[index++] = -84;
		data[index++] = -92;
		data[index++] = 36;
		data[index++] = -124;
		data[index++] = -32;
		data[index++] = 40;
		data[index++] = 21;
		data[index++] = 102;
		data[index++] = 56;
		data[index++] = 125;
		data[index++] = 127;
		data[index++] = -98;
		data[index++] = 37;
		data[index++] = -59;
		data[index++] = 122;
		data[index++] = 45;
		data[index++] = -76;
		data[index++] = 9;
		data[index++] = 97;
		data[index++] = 6;
		data[index++] = -116;
		data[index++] = 41;
		data[index++] = 22;
		data[index++] = 58;
		data[index++] = -115;
		data[index++] = 21;
		data[index++] = 20;
		data[index++] = -19;
		data[index++] = 87;
		data[index++] = -127;
		data[index++] = -122;
		data[index++] = -107;
		data[index++] = 89;
		data[index++] = 116;
		data[index++] = -68;
		data[index++] = 66;
		data[index++] = 56;
		data[index++] = -69;
		data[index++] = -50;
		data[index++] = 98;
		data[index++] = -125;
		data[index++] = 33;
		data[index++] = 83;
		data[index++] = -17;
		data[index++] = -18;
		data[index++] = -98;
		data[index++] = -68;
		data[index++] = 34;
		data[index++] = -26;
		data[index++] = -114;
		data[index++] = -59;
		data[index++] = -76;
		data[index++] = -84;
		data[index++] = 99;
		data[index++] = 3;
		data[index++] = -88;
		data[index++] = 34;
		data[index++] = -73;
		data[index++] = 16;
		data[index++] = 22;
		data[index++] = 49;
		data[index++] = -16;
		data[index++] = -103;
		data[index++] = -24;
		data[index++] = -88;
		data[index++] = -83;
		data[index++] = 36;
		data[index++] = -75;
		data[index++] = 10;
		data[index++] = 99;
		data[index++] = 57;
		data[index++] = 83;
		data[index++] = 22;
		data[index++] = 99;
		data[index++] = -15;
		data[index++] = 118;
		data[index++] = -20;
		data[index++] = 29;
		data[index++] = -9;
		data[index++] = -127;
		data[index++] = -105;
		data[index++] = -121;
		data[index++] = 99;
		data[index++] = -38;
		data[index++] = 81;
		data[index++] = 123;
		data[index++] = -111;
		data[index++] = -124;
		data[index++] = -112;
		data[index++] = -55;
		data[index++] = -84;
		data[index++] = -14;
		data[index++] = -128;
		data[index++] = -90;
		data[index++] = 74;
		data[index++] = -128;
		data[index++] = -25;
		data[index++] = 92;
		data[index++] = -105;
		data[index++] = -104;
		data[index++] = 107;
		data[index++] = -123;
		data[index++] = -83;
		data[index++] = -105;
		data[index++] = -115;
		data[index++] = -76;
		data[index++] = -7;
		data[index++] = -62;
		data[index++] = -52;
		data[index++] = -36;
		data[index++] = 48;
	}

    private void loadImages(byte[] imageIndices) {
        // Every guarded method returns early (null where it returns a value) unless
        // hashString(stringTable[n]) minus keyOffset equals its stored constant. keyOffset is the
        // same field the startup loop in run advances, so these checks depend on its value at call
        // time.
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) return;
        int count = imageIndices.length;
        imageCount = count;
        for (int i = 0; i < count; i++) {
            currentIndex2 = i;
            // Painting before each load lets the screen show progress as currentIndex2 out of
            // imageCount.
            repaint();
            serviceRepaints();
            System.gc();
            // The resource name is "/" plus the decimal index with no extension, and the image
            // lands in the slot of the same number.
            images[imageIndices[i]] = loadImage("/" + imageIndices[i]);
        }
    }

    // ================================================================
    // SPRITE INITIALIZATION -- load images and cut them into sprites
    // ================================================================
    private void initSprites() {
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) return;
        playTitleMusic();
        // The order of this list sets the load order and the progress shown.
        loadImages(new byte[] {
          0,10,11,13,15,17,19,21,23,25,4,6,8,7,5,3,29,31,33,35,37,39,41,51,
          43,45,47,49,53,55,57,59,60,58,56,54,52,50,48,46,44,42,40,36,38,34,
          32,30,28,26,24,22,1,9,20,18,16,14,12});
        allocateSprites();
        // images[10] is the 14-glyph strip drawn by drawNumber. For example, a 112-pixel-wide
        // strip gives 8-pixel cells.
        charSpacing = images[10].getWidth() / 14;
        fontHeight = images[10].getHeight();

        // Each sprite slot uses the same index as its source image.
        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        sprites[25] = createSprite(images[25], 4, 2);

        sprites[4] = createSprite(images[4], 3, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[8] = createSprite(images[8], 3, 2);
        sprites[7] = createSprite(images[7], 3, 4);
        sprites[5] = createSprite(images[5], 3, 1);
        sprites[3] = createSprite(images[3], 3, 1);
        sprites[29] = createSprite(images[29], 5, 1);
        sprites[35] = createSprite(images[35], 2, 1);
        sprites[41] = createSprite(images[41], 2, 1);
        sprites[51] = createSprite(images[51], 2, 1);
        sprites[43] = createSprite(images[43], 2, 1);
        sprites[49] = createSprite(images[49], 2, 1);
        sprites[57] = createSprite(images[57], 2, 2);
        sprites[54] = createSprite(images[54], 2, 1);
        sprites[60] = createSprite(images[60], 4, 1);
        sprites[52] = createSprite(images[52], 2, 1);
        sprites[50] = createSprite(images[50], 2, 1);
        sprites[42] = createSprite(images[42], 2, 1);
        sprites[40] = createSprite(images[40], 2, 1);
        sprites[34] = createSprite(images[34], 2, 1);
        sprites[32] = createSprite(images[32], 2, 1);
        sprites[30] = createSprite(images[30], 2, 1);
        sprites[28] = createSprite(images[28], 2, 1);
        sprites[26] = createSprite(images[26], 2, 1);
        sprites[24] = createSprite(images[24], 2, 1);
        sprites[22] = createSprite(images[22], 2, 1);
        sprites[1] = createSprite(images[1], 3, 1);
        sprites[9] = createSprite(images[9], 3, 1);
        sprites[20] = createSprite(images[20], 3, 1);
        sprites[18] = createSprite(images[18], 2, 4);
        sprites[16] = createSprite(images[16], 2, 4);
        sprites[14] = createSprite(images[14], 4, 1);
        sprites[12] = createSprite(images[12], 4, 1);
        // Set last. While it stays false, state 17 in run calls initSprites again on every frame.
        assetsLoaded = true;
    }

    private static void allocateSprites() {
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) return;
        // 61 slots cover indices 0 to 60, the highest image index loaded.
        sprites = new Sprite[61];
    }

    // ================================================================
    // STRING RESOURCE READER -- look up one key in the /s.b key,value list
    // ================================================================
    private String readString(String key) {
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) return null;
        InputStream is = null;
        try {
            is = openResource(getClass(), "/s.b");
            DataInputStream dis = new DataInputStream(is);
            // /s.b holds an int count followed by that many UTF key/value pairs. The first
            // matching key wins, and every call rescans from the start.
            for (int i = dis.readInt(); i > 0; i--) {
                String entryKey = dis.readUTF();
                String entryVal = dis.readUTF();
                if (entryKey.equals(key))
                    return entryVal.trim();
            }
        } catch (Throwable t) {
        } finally {
            if (is != null) {
                try { is.close(); } catch (Throwable t2) {}
            }
        }
        return null;
    }

    // ================================================================
    // GET CACHED STRING -- cache-aside lookup for string resources
    // ================================================================
    private String getCachedString(String key) {
        if (guardToken10 != hashString(stringTable[10]) - keyOffset) return null;
        if (loadedResources.containsKey(key))
            return (String)loadedResources.get(key);
        String val = readString(key);
        // Null results are not cached, so a missing key rereads /s.b on every call.
        if (val != null)
            loadedResources.put(key, val);
        return val;
    }

    // ================================================================
    // MUSIC -- play menu/game/title MIDI tracks
    // ================================================================
    private void playMenuMusic() {
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) return;
        playMidi("/mlc.mid", 1);
    }

    private void playGameMusic() {
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) return;
        playMidi("/mgo.mid", 1);
    }

    private void playTitleMusic() {
        if (checkCreate != hashString(stringTable[16]) - keyOffset) return;
        // Starts only when nothing is playing, so calling this from menus does not restart a track
        // already running.
        if (!isMidiPlaying())
            playMidi("/mm.mid", -1);
    }

    // ================================================================
    // TEXT DRAWING -- centered, left, right aligned with font
    // ================================================================
    private static void drawCenteredText(String text, int y, Graphics g) {
        if (guardToken6 != hashString(stringTable[6]) - keyOffset) return;
        int w = font.stringWidth(text);
        // Anchor 20 is TOP|LEFT. Centring is within the current clip, not the screen: a clip at x
        // 0 and width 176 with text 60 wide draws at x 58.
        g.drawString(text, g.getClipX() + (g.getClipWidth() - w) / 2, y, 20);
    }

    private static void drawLeftText(String text, int y, Graphics g) {
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) return;
        g.drawString(text, g.getClipX() + 3, y, 20);
    }

    private static void drawRightText(String text, int y, Graphics g) {
        if (checkSeed14 != hashString(stringTable[14]) - keyOffset) return;
        int w = font.stringWidth(text);
        // The 3-pixel margin mirrors drawLeftText.
        g.drawString(text, g.getClipX() + g.getClipWidth() - w - 3, y, 20);
    }

    // draws digits and a few symbols from the bitmap strip in images[10]
    private static void drawNumber(String text, int x, int y, Graphics g) {
        if (guardToken18 != hashString(stringTable[18]) - keyOffset) return;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Image img = images[10];
        int spacing = images[10].getWidth() / 14;
        int h = images[10].getHeight();
        for (int i = 0; i < text.length(); i++) {
            // The glyph index is the character's position in this string, which must match the
            // order of the cells in the strip.
            int idx = "1234567890/x$%".indexOf(text.charAt(i));
            if (idx < 0) {
                // Characters not in the strip advance 3 pixels and draw nothing.
                x += 3;
            } else {
                g.setClip(x, y, spacing, h);
                // Only one cell shows through the clip because the whole strip is shifted left.
                // For '0' (index 9) with 8-pixel cells, the strip is drawn at x - 72.
                g.drawImage(img, x - spacing * idx, y, 20);
                x += spacing + 1;
            }
        }
        // setClip replaces the clip rather than intersecting it, so the caller's clip is put back
        // here.
        g.setClip(cx, cy, cw, ch);
    }

    // ================================================================
    // UTF-8 DECODING -- decode byte array to String, skipping the BOM
    // ================================================================
    private static String decodeUtf8(byte[] data) {
        if (guardToken18 != hashString(stringTable[18]) - keyOffset) return null;
        // Every char takes at least one byte, so data.length chars always suffice.
        char[] out = new char[data.length];
        int outPos = 0;
        for (int i = 0; i < data.length; i++) {
            int ch = data[i] & 0xFF;
            if (ch >= 0x80) {
                // Lead bytes below 0xE0 start two-byte sequences, and all higher lead bytes are
                // read as three-byte sequences. A sequence cut off at the end of the array throws
                // ArrayIndexOutOfBoundsException.
                if (ch < 0xE0) {
                    ch = (ch & 0x1F) << 6;
                    ch |= data[++i] & 0x3F;
                } else {
                    ch = (ch & 0x0F) << 12;
                    ch |= (data[++i] & 0x3F) << 6;
                    ch |= data[++i] & 0x3F;
                    // U+FEFF is dropped wherever it appears, not only at the start.
                    if (ch == 0xFEFF) continue;
                }
            }
            out[outPos++] = (char)ch;
        }
        return new String(out, 0, outPos);
    }

    // ================================================================
    // RUN -- game thread: loading splash, main loop with state dispatch
    // ================================================================
    public final void run() {
        if (gameState < 1) {
            // Splash phase: each shown frame is padded to bufferSize ms and advances keyOffset by
            // bufferSize until it reaches endTime. Frames where the canvas is hidden advance
            // nothing.
            while (keyOffset < endTime) {
                if (isShown()) {
                    long startTime = System.currentTimeMillis();
                    onStartup();
                    repaint();
                    serviceRepaints();
                    int elapsed = (int)(System.currentTimeMillis() - startTime);
                    if (elapsed < bufferSize) {
                        try {
                            Thread.sleep(bufferSize - elapsed);
                        } catch (Exception e) {}
                        keyOffset += bufferSize;
                    } else {
                        keyOffset += bufferSize;
                    }
                }
            }
            incrementInitCount();
            try {
                launchMidlet();
            } catch (Exception e) {}
            // This thread ends here after launching the midlet. The main loop below runs only on a
            // thread started with gameState at 1 or more.
            return;
        }

        // The loop ends once gameThread is replaced or cleared.
        while (gameThread == Thread.currentThread()) {
            Thread.yield();
            // Frames are paced at 40 ms, which is why timers below step frameCounter by 40. 3000
            // ms is 75 frames.
            if (System.currentTimeMillis() - lastFrameTime < 40L) continue;
            // Nothing advances while another displayable is current, so timers pause.
            if (Display.getDisplay(GameMidlet.instance).getCurrent() != this) continue;

            switch (gameState2) {
                case 1:
                    if (frameCounter > 0) {
                        frameCounter -= 40;
                    } else {
                        // The old image is released and collected before the next one loads, so
                        // the two never need memory at once.
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = loadImage("/p.png");
                        gameState2 = 2;
                        frameCounter = 3000;
                        repaint();
                    }
                    break;
                case 2:
                    if (frameCounter > 0) {
                        frameCounter -= 40;
                    } else {
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = loadImage("/s.png");
                        // Splash order is state 1 (p.png), then state 2 (s.png), then state 17
                        // (asset loading and title).
                        gameState2 = 17;
                        frameCounter = 3000;
                        repaint();
                    }
                    break;
                case 4:
                    updateTransition();
                    repaint();
                    break;
                case 6:
                case 7:
                case 8:
                case 22:
                case 23:
                case 25:
                    // Falls through: these states update, then repaint. State 14 only repaints.
                    updateState();
                case 14:
                    repaint();
                    break;
                case 15:
                case 16:
                    handleLoadingScreen();
                    break;
                case 17:
                    if (!assetsLoaded) {
                        playTitleMusic();
                        initSprites();
                    }
                    if (frameCounter > 0) {
                        frameCounter -= 40;
                    } else {
                        showMainMenu();
                        // Skips the frame timestamp and sleep, so the menu's first frame is not
                        // held back.
                        continue;
                    }
                    break;
            }

            // The 40 ms interval is measured from the end of this frame's work.
            lastFrameTime = System.currentTimeMillis();
            try { Thread.sleep(5L); } catch (Exception e) {}
        }
    }

    // ================================================================
    // KEY HANDLING -- input dispatch on key press/release
    // ================================================================
    private static void updateKeyFlags(int key) {
        if (guardKey11 != hashString(stringTable[11]) - keyOffset) return;
        // Flags can be true only while keyHeld is, and keyPressed sets it. Soft keys -6 and -7 are
        // compared by absolute value, so either sign matches.
        leftSoftKey = keyHeld && Math.abs(key) == Math.abs(-6);
        rightSoftKey = keyHeld && Math.abs(key) == Math.abs(-7);
        // 48 to 57 are the key codes for '0' to '9'. Game actions are the Canvas constants: 1 UP,
        // 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        actionPressed = keyHeld && (key == 53 || lastGameAction == 8);
        leftHeld = keyHeld && (key == 52 || lastGameAction == 2);
        rightHeld = keyHeld && (key == 54 || lastGameAction == 5);
        upHeld = keyHeld && (key == 50 || lastGameAction == 1);
        downHeld = keyHeld && (key == 56 || lastGameAction == 6);
        zeroHeld = keyHeld && key == 48;
    }

    private void resetKeys() {
        if (guardToken15 != hashString(stringTable[15]) - keyOffset) return;
        // 9999 matches no key code or game action, so every flag becomes false.
        level = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    private void refreshScreen() {
        if (checkCreate != hashString(stringTable[16]) - keyOffset) return;
        resetKeys();
        repaint();
    }

    private void handleKeyInState(int key) {
        if (guardKey17 != hashString(stringTable[17]) - keyOffset) return;
        updateKeyFlags(key);
        switch (gameState2) {
            case 6:
            case 21:
            case 24:
                if (key == 57) {
                    // keyState bits are 0x2 for 2/UP, 0x4 for 4/LEFT, 0x20 for 6/RIGHT and 0x40
                    // for 8/DOWN. Diagonal keys 9, 3, 7 and 1 set two bits and clear the opposite
                    // pair.
                    keyState = keyState | 0x40 | 0x20;
                    keyState &= ~0x6;
                } else if (key == 51) {
                    keyState = keyState | 0x2 | 0x20;
                    keyState &= ~0x44;
                } else if (key == 55) {
                    keyState = keyState | 0x40 | 0x4;
                    keyState &= ~0x22;
                } else if (key == 49) {
                    keyState = keyState | 0x2 | 0x4;
                    keyState &= ~0x60;
                } else if (key == 56 || lastGameAction == 6) {
                    // Plain up and down leave the opposite vertical bit set, while left and right
                    // clear the opposite horizontal one.
                    keyState |= 0x40;
                } else if (key == 50 || lastGameAction == 1) {
                    keyState |= 0x2;
                } else if (key == 52 || lastGameAction == 2) {
                    keyState |= 0x4;
                    keyState &= ~0x20;
                } else if (key == 54 || lastGameAction == 5) {
                    keyState |= 0x20;
                    keyState &= ~0x4;
                } else if (key == 53 || lastGameAction == 8) {
                    // Each fire press adds to the count held from bit 8 upward, rather than
                    // setting a single flag.
                    keyState += 0x100;
                }
                if (rightSoftKey && gameState2 != 24 && gameState2 != 25) {
                    pauseGame();
                }
                break;
            case 14:
                if (actionPressed) {
                    // Only 8 is taken from nextState. Any other target becomes 6.
                    gameState2 = nextState;
                    if (gameState2 != 8)
                        gameState2 = 6;
                    refreshScreen();
                }
                break;
        }
    }

    private void onKeyReleased(int key) {
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) return;
        updateKeyFlags(key);
    }

    // ================================================================
    // KEY PRESSED -- dispatch to sub-handlers
    // ================================================================
    public final void keyPressed(int keyCode) {
        if (checkCreate != hashString(stringTable[16]) - keyOffset) return;
        keyHeld = true;
        level = keyCode;
        lastGameAction = 9999;
        // Soft keys are never passed to getGameAction, which may throw IllegalArgumentException
        // for codes the device does not map.
        if (Math.abs(level) != Math.abs(-6) && Math.abs(level) != Math.abs(-7))
            lastGameAction = getGameAction(level);
        // All four handlers get the same key and each switches on gameState2. A state change made
        // by one is seen by those after it within the same press.
        handleKeyInput(level);
        handlePanelKey(level);
        handleMenuKey(level);
        handleKeyInState(level);
    }

    private void handleStartupKey(int key) {
        if (guardToken6 != hashString(stringTable[6]) - keyOffset) return;
        switch (gameState2) {
            case 1:
            case 2:
            case 17:
                if (actionPressed)
                    frameCounter = 0;
                break;
            case 20:
                if (Math.abs(key) == Math.abs(-6)) {
                    musicEnabled = true;
                    saveSettings();
                    gameState2 = 1;
                    frameCounter = 3000;
                }
                if (Math.abs(key) == Math.abs(-7)) {
                    musicEnabled = false;
                    saveSettings();
                    gameState2 = 1;
                    frameCounter = 3000;
                }
                refreshScreen();
                // The game thread starts only after one of the two soft keys has made a choice.
                if (gameState2 == 1) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
                break;
        }
    }

    // ================================================================
    // MENU INPUT -- activation handlers and per-menu key handling
    // ================================================================
    private void activateMenuItem() {
        if (guardKey11 != hashString(stringTable[11]) - keyOffset) return;
        // Index 0 is the continue entry. It has no return, so the index checks below still run.
        if (currentIndex == 0) {
            stopMidi();
            loadFromRecordStore();
            hudDirty = true;
            bottomBarDirty = true;
            repaint();
        }
        if (currentIndex == 1) {
            // Coming from chapter select, or with only chapter 0 available, the game starts at
            // once. Otherwise chapter select (9) opens first.
            if (gameState2 == 9) {
                stopMidi();
                restartAndPlay();
                return;
            }
            if (maxChapter == 0) {
                selectedItem = 0;
                stopMidi();
                restartAndPlay();
                return;
            }
            nextState = 9;
            gameState2 = 4;
            return;
        }
        if (currentIndex == 2) {
            items = null;
            System.gc();
            readTextResource("/ins.d");
            // This local shadows the static lineHeight. this.lineHeight reads the static field.
            int lineHeight = this.lineHeight + 1;
            // The page is 208 pixels tall, minus margins, title and footer. With lineHeight 12:
            // 208 - (5 + 19 + 14 + 5) = 165, and 165 / 13 = 12 lines per page.
            int availHeight = 208 - (5 + (lineHeight + 6) + (this.lineHeight + 2) + 5);
            linesPerPage = availHeight / lineHeight;
            ItemListView.reset();
            items = itemList.wrapText(textBuffer.toString(), 146);
            // The first two wrapped lines are left out of paging, and the rest is rounded up. 30
            // lines give 28 / 12 = 2, plus 1 for the remainder, so 3 pages.
            pageCount = (items.size() - 2) / linesPerPage
                + ((items.size() - 2) % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            nextState = 13;
            gameState2 = 4;
            return;
        }
        if (currentIndex == 3) {
            nextState = 10;
            gameState2 = 4;
            return;
        }
        if (currentIndex == 4) {
            nextState = 11;
            gameState2 = 4;
            return;
        }
        if (currentIndex == 5) {
            // Clearing gameState2 first lets handleMenuKey skip its refresh after quitting.
            gameState2 = 0;
            GameMidlet.quit();
        }
    }

    private void activateSettingsItem() {
        if (guardKey17 != hashString(stringTable[17]) - keyOffset) return;
        if (currentIndex == 0) {
            bottomBarDirty = true;
            gameState2 = backState;
            // State 19 is the in-game settings screen, so resuming goes to play (6) instead.
            if (gameState2 == 19)
                gameState2 = 6;
            repaint();
        }
        if (currentIndex == 1) {
            nextState = 6;
            resetAndRestartLevel();
            repaint();
        }
        if (currentIndex == 2) {
            nextState = 19;
            gameState2 = 4;
            repaint();
        }
        if (currentIndex == 3) {
            saveGame();
            stopMidi();
            showMainMenu();
            // The cursor lands on continue when a save exists, else on the first entry after it.
            currentIndex = hasContinue ? 0 : 1;
        }
    }

    private void handleMenuKey(int key) {
        if (checkSeed14 != hashString(stringTable[14]) - keyOffset) return;
        updateKeyFlags(key);
        switch (gameState2) {
            case 3:
                if (leftHeld) {
                    // The lowest selectable entry is 0 with a continue and 1 without. Moving past
                    // either end wraps.
                    if (currentIndex > (hasContinue ? 0 : 1))
                        currentIndex--;
                    else
                        currentIndex = mainMenuItems.size() - 1;
                    refreshScreen();
                    return;
                }
                if (rightHeld) {
                    currentIndex = currentIndex < mainMenuItems.size() - 1
                        ? currentIndex + 1
                        : (hasContinue ? 0 : 1);
                    refreshScreen();
                    return;
                }
                if (actionPressed) {
                    activateMenuItem();
                    if (gameState2 != 0)
                        refreshScreen();
                }
                return;

            case 9:
                if (downHeld) {
                    // selectedItem runs from 0 to maxChapter inclusive and wraps both ways.
                    if (selectedItem < maxChapter)
                        selectedItem++;
                    else
                        selectedItem = 0;
                    refreshScreen();
                    return;
                }
                if (upHeld) {
                    if (selectedItem > 0)
                        selectedItem--;
                    else
                        selectedItem = maxChapter;
                    refreshScreen();
                    return;
                }
                if (actionPressed) {
                    currentIndex = 1;
                    activateMenuItem();
                    refreshScreen();
                    return;
                }
                if (leftSoftKey) {
                    nextState = 3;
                    gameState2 = 4;
                    refreshScreen();
                }
                return;

            case 10:
            case 19:
                // The settings rows are 0 effects, 1 music and 2 volume. Up and down wrap
                // through the three.
                if (upHeld) {
                    if (scrollPosition > 0)
                        scrollPosition--;
                    else
                        scrollPosition = 2;
                    refreshScreen();
                }
                if (downHeld) {
                    if (scrollPosition < 2)
                        scrollPosition++;
                    else
                        scrollPosition = 0;
                    refreshScreen();
                }
                if (rightHeld) {
                    if (scrollPosition == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                            stopMidi();
                        else if (gameState2 == 10)
                            playTitleMusic();
                    }
                    if (scrollPosition == 2) {
                        // Steps of 5 keep volume within 0 to 100 as long as it starts at a
                        // multiple of 5.
                        if (volume < 100)
                            volume += 5;
                        setVolume(volume);
                    }
                    if (scrollPosition == 0) {
                        effectsEnabled = !effectsEnabled;
                        if (effectsEnabled)
                            vibrate(0xC8);
                    }
                    refreshScreen();
                }
                if (leftHeld) {
                    if (scrollPosition == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                            stopMidi();
                        else if (gameState2 == 10)
                            playTitleMusic();
                    }
                    if (scrollPosition == 2) {
                        if (volume > 0)
                            volume -= 5;
                        setVolume(volume);
                    }
                    if (scrollPosition == 0)
                        effectsEnabled = !effectsEnabled;
                    refreshScreen();
                }
                if (actionPressed) {
                    // Fire toggles rows 0 and 1 but leaves volume unchanged.
                    if (scrollPosition == 0) {
                        effectsEnabled = !effectsEnabled;
                        if (effectsEnabled)
                            vibrate(0xC8);
                    }
                    if (scrollPosition == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                            stopMidi();
                        else if (gameState2 == 10)
                            playTitleMusic();
                    }
                    refreshScreen();
                }
                if (leftSoftKey) {
                    stopMidi();
                    // The left soft key discards changes by reloading the saved settings. The
                    // right soft key below saves them.
                    loadSettings();
                    if (gameState2 == 10) {
                        currentIndex = 3;
                        showMainMenu();
                    }
                    if (gameState2 == 19)
                        pauseGame();
                    refreshScreen();
                }
                if (rightSoftKey) {
                    saveSettings();
                    if (gameState2 == 10) {
                        currentIndex = 3;
                        showMainMenu();
                    }
                    if (gameState2 == 19)
                        pauseGame();
                }
                return;

            case 13:
                if (downHeld) {
                    // Paging stops at either end instead of wrapping.
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        refreshScreen();
                    }
                } else if (upHeld) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        refreshScreen();
                    }
                } else if (actionPressed || leftSoftKey) {
                    // Returns to the main menu with the cursor on the instructions entry.
                    currentIndex = 2;
                    showMainMenu();
                    refreshScreen();
                }
                return;

            case 18:
                if (leftHeld) {
                    // The cursor wraps around the labels list in both directions.
                    if (currentIndex > 0)
                        currentIndex--;
                    else
                        currentIndex = labels.size() - 1;
                    refreshScreen();
                }
                if (rightHeld) {
                    if (currentIndex < labels.size() - 1)
                        currentIndex++;
                    else
                        currentIndex = 0;
                    refreshScreen();
                }
                if (actionPressed) {
                    activateSettingsItem();
                    refreshScreen();
                }
                return;
        }
    }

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

	// Any key release clears the keyHeld flag before the release handlers run.
	keyHeld = false;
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
	itemList.drawLines(items, start, 20, 5 + y0, 146, h - lh - 7, g, 0, 1); 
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
	// Fixed at three rows: effects, music and volume.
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
	// The volume is shown as a number followed by "%".
	drawSplitRow(g, readString("47"), volume + "%", y, y >= highlightTop && y <= highlightBottom); 
}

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
		drawBackdrop(graphics);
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
		drawMarginLabel(graphics, readString("11"), boxY + 4);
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

	private void drawHealthLabel(Graphics graphics, int y, int width) {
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

	private void drawCoinsLabel(Graphics graphics, int y, int width) {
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

	private void drawPowerLabel(Graphics graphics, int y, int width) {
		if (guardToken6 != hashString(stringTable[6]) - keyOffset) {
			return;
		}
		textBuffer2.setLength(0);
		textBuffer2.append(power);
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

	private void drawScoreLabel(Graphics graphics, int y, int width) {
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
		drawTowers(graphics);
		drawHealthBars(graphics);
		paintEffects(graphics);
		paintAnimations(graphics);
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
			drawHealthLabel(graphics, 1, 22);
			drawCoinsLabel(graphics, 1, 22);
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
			drawPowerLabel(graphics, 208 - barHeight + 3, 22);
			drawScoreLabel(graphics, 208 - barHeight + 3, 44);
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
		volume = 50;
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
				out.writeByte(volume);
				out.writeBoolean(effectsEnabled);
				out.writeInt(maxChapter);
				recordStore.addRecord(bytes.toByteArray(), 0,
						bytes.toByteArray().length);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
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
			volume = input.readByte();
			effectsEnabled = input.readBoolean();
			maxChapter = input.readInt();
			enumeration.destroy();
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ok = false;
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		if (!ok) {
			resetSettings();
			// Writes the defaults just set, together with the current maxChapter: into a new
			// store, and over record 1 where the store holds a record that could not be read.
			createSettingsRecord();
			saveSettings();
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
			out.writeByte(volume);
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
		// bonusScore and pendingEvent. A loader must read the same fields, in the same order and at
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
		out.writeInt(pendingEvent);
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
			// A failed write closes and removes the store, so no partial save is left behind.
			try {
				auxRecordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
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

        // selectedItem is the only field read before resetAndRestartLevel(); everything after it is read
        // once the session has been reset.
        this.selectedItem = stream.readInt();
        resetAndRestartLevel();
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
            damages[i] = towerDamage(bulletLife[i], towerLevel[i]);
            particleVy[i] = towerSpeed(bulletLife[i], towerLevel[i]);
            particleColor[i] = towerReload(bulletLife[i]);
            itemX[i] = towerPower(bulletLife[i], towerLevel[i]);
            itemY[i] = towerTargetClass(bulletLife[i]);
            assignTowerSprite(i);
            measureTowerSprite(i);
            addToDrawOrder(i);
        }

        for (int i = 0; i < mapRows; ++i) {
            j = 0;
            while (j < mapCols) {
                mapData[i][j] = stream.readByte();
                ++j;
            }
        }

        bonusScore = stream.readInt();
        pendingEvent = stream.readInt();
        // Computed only after every field is loaded, because it depends on the restored state.
        power = powerBalance();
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
            re.destroy();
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
            RecordEnumeration records = auxRecordStore.enumerateRecords(null, null, false);
            res = records.numRecords() > 0;
            records.destroy();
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
        highScores.removeAllElements();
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
        sortHighScores(highScores, highScoreNames);
    }

    private void addHighScore(String str, int n) {
        if (checkSave != (hashString(stringTable[19]) - keyOffset))
            return;
        highScoreNames.addElement(str);
        highScores.addElement(new Integer(n));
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
                sortHighScores(highScores, highScoreNames);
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
        InputStream is = null;
        try {
            is = openResource(getClass(), path);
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
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception e) {}
            }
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
            // VolumeControl levels run from 0 to 100.
            setVolume(volume);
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

    /**
     * Sizes the 20-px collision grid for a level of width by height pixels, rounding to the
     * nearest cell: 410 px gives (410 + 10) / 20 = 21. mapRows counts cells along x and is the
     * first index of mapData; mapCols counts cells along y.
     */
    private static void setMapSize(int width, int height) {
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) return;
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
        if (checkSave != hashString(stringTable[19]) - keyOffset) return;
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
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) return false;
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
        if (guardToken18 != hashString(stringTable[18]) - keyOffset) return;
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
        if (guardKey8 != hashString(stringTable[8]) - keyOffset) return;
        InputStream in = null;
        try {
            clearLevel();
            layerManager = new LayerManager();
            in = openResource(getClass(), "/" + levelNo + ".b");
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
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) {}
            }
        }
    }

    private static void resetAnimations() {
        if (guardToken10 != hashString(stringTable[10]) - keyOffset) return;
        fillEmpty(enemyType);
    }

    /**
     * Counts the 50 effect slots that are neither free (-1979) nor type 2.
     */
    private static int countActiveAnimations() {
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) return 0;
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
    private static void spawnAnimation(int type, int x, int lane,
                                   int start, int delay) {
        if (guardKey17 != hashString(stringTable[17]) - keyOffset) return;
        int index;
        if ((index = indexOfEmpty(enemyType)) == -1)
            return;
        enemyType[index] = type;
        enemyX[index] = x;
        enemyType2[index] = lane;
        enemyLife[index] = delay;
        costs[index] = -start;
    }

    private static void updateAnimations() {
        if (guardToken10 != hashString(stringTable[10]) - keyOffset) return;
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

    private static void paintAnimations(Graphics g) {
        if (checkLevelLabel != hashString(stringTable[7]) - keyOffset) return;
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
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) return;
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
        if (guardKey0 != hashString(stringTable[0]) - keyOffset) return;
        bonusScore = 0;
        archerCount = 0;
        cannonCount = 0;
    }

    /**
     * Charges for the pending counts, then clears them. Health is capped at 100, but ammo has no
     * cap. Pausing is requested while bubbleCount is still below the current wave total.
     */
    private static void applyScroll() {
        if (checkOptionMenu != hashString(stringTable[13]) - keyOffset) return;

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
        if (checkSeed12 != hashString(stringTable[12]) - keyOffset) return;
        fillEmpty(towerX);
        fillEmpty(activeIds);
        pendingRemove = -1979;
    }

    /**
     * Sums directionTable entries 0 to ammo / 5 inclusive, limited by the table length. Ammo 12
     * sums entries 0, 1 and 2.
     */
    private static int totalWaveUnits() {
        if (checkDelete != hashString(stringTable[3]) - keyOffset) return 0;
        int v = 0;
        for (int i = 0;
             i < directionTable.length && ammo / 5 >= i; i++) {
            v += directionTable[i];
        }
        return v;
    }

    /**
     * The highest tower type the build panel offers. Each wide step of the ammo bar opens one
     * more type, so ammo 0 offers types 0 and 1 and ammo 75 offers all six.
     */
    private static int maxBuildableType() {
        return totalWaveUnits();
    }

    /**
     * Types 2 and 3 reach their maximum range at level 1: 40, 60, 60, and so on. The default case
     * keeps growing by 20 per level.
     */
    private static int towerRange(int type, int level) {
        if (checkCreate != hashString(stringTable[16]) - keyOffset) return 0;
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
    private static int towerDamage(int type, int level) {
        if (guardKey8 != hashString(stringTable[8]) - keyOffset) return 0;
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
        if (guardKey17 != hashString(stringTable[17]) - keyOffset) return 0;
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
        if (guardKey4 != hashString(stringTable[4]) - keyOffset) return 0;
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
        if (checkDefaults != hashString(stringTable[9]) - keyOffset) return 0;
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
    private static int towerPower(int type, int level) {
        if (checkDefaults != hashString(stringTable[9]) - keyOffset) return 0;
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

    private static int towerTargetClass(int type) {
        if (checkDefaults != hashString(stringTable[9]) - keyOffset) return 0;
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

    private static int towerSpriteIndex(int type) {
        if (guardToken10 != hashString(stringTable[10]) - keyOffset) return 0;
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
        // -1 marks a type with no sprite.
        return -1;
    }

    /**
     * Always returns -1. A type outside 0 to 5 leaves the slot's previous sprite in place. This
     * must run before measureTowerSprite, which reads the sprite.
     */
    private static int assignTowerSprite(int slot) {
        if (checkDefaults != hashString(stringTable[9]) - keyOffset) return 0;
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
    private String towerName(int index) {
        if (checkSeed2 != hashString(stringTable[2]) - keyOffset) return null;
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

    private static void addToDrawOrder(int id) {
        if (guardToken6 != hashString(stringTable[6]) - keyOffset) return;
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
     * Compacting keeps the free slots at the end, which addToDrawOrder relies on.
     */
    private static void removeFromDrawOrder(int id) {
        if (checkSeed14 != hashString(stringTable[14]) - keyOffset) return;
        for (int i = 0; i < 200; i++) {
            if (activeIds[i] == id)
                activeIds[i] = -1979;
        }

        compactArray(activeIds);
    }

    private static void measureTowerSprite(int index) {
        if (checkSeed2 != hashString(stringTable[2]) - keyOffset) return;

        bulletSpeed[index] = effectSprites[index].getWidth();
        bulletAngle[index] = effectSprites[index].getHeight();
    }

    /**
     * Returns 2 when the spare power is below what the type needs (type 0 is exempt), and 1 when
     * the budget is short. It also returns 0 when no slot is free, which looks the same as
     * success. The power check runs before the budget check.
     */
    private byte placeTower(int x, int y, int type) {
        if (checkSave != hashString(stringTable[19]) - keyOffset) return 0;
        int index;
        if ((index = indexOfEmpty(towerX)) == -1)
            return 0;
        int uCost = towerPower(type, 0);
        if (power < uCost && type != 0)
            return 2;
        int price = towerPrice(type, 0);
        if (budget < price)
            return 1;

        bulletLife[index] = type;
        towerLevel[index] = 0;
        particleY[index] = towerRange(bulletLife[index],
                towerLevel[index]);
        damages[index] = towerDamage(bulletLife[index],
                towerLevel[index]);
        particleVy[index] = towerSpeed(bulletLife[index],
                towerLevel[index]);
        cooldowns[index] = particleVy[index];
        particleColor[index] = towerReload(bulletLife[index]);
        itemX[index] = uCost;

        itemY[index] = towerTargetClass(bulletLife[index]);
        delays[index] = 12;
        fired[index] = false;
        assignTowerSprite(index);

        measureTowerSprite(index);

        // Centres the sprite on a two-tile (40 px) footprint and lifts it 4 px. A 30 × 36 sprite
        // placed at (100, 60) lands at (105, 58).
        towerX[index] = x + 20 - bulletSpeed[index] / 2;
        towerY[index] = y + 20 - bulletAngle[index] / 2 - 4;

        bulletType[index] = 0;
        addToDrawOrder(index);
        addCoins(-price);
        selectTower(index);
        // Marks both footprint cells as 2 in the collision grid, so hasTile can find the tower.
        setTile(x / 20, y / 20, (byte) 2);
        setTile(x / 20 + 1, y / 20, (byte) 2);
        // Recomputed after the purchase, so the next check uses the updated total.
        power = powerBalance();
        // Four stacked effects, 11 px apart and rising. Each starts one step later than the one
        // below and has a shorter lifetime (8, 6, 4, 2).
        spawnAnimation(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 11, 0, 8);
        spawnAnimation(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 22, 1, 6);
        spawnAnimation(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 33, 2, 4);

        spawnAnimation(0, towerX[index] + bulletSpeed[index] / 2 - 20,
                towerY[index] + bulletAngle[index] - 44, 3, 2);
        return 0;
    }

    /**
     * Uses the same return codes as placeTower. Both checks use only the difference between the
     * next level and the current one. Type 2 going from level 0 to 1 costs 200 - 100 = 100 budget
     * and needs 40 - 20 = 20 power.
     */
    private byte upgradeTower(int slot) {
        if (guardToken18 != hashString(stringTable[18]) - keyOffset) return 0;
        int uCost2 = towerPower(bulletLife[slot],
                towerLevel[slot] + 1);
        int curCost = towerPower(bulletLife[slot],
                towerLevel[slot]);
        if (power < uCost2 - curCost && bulletLife[slot] != 0)
            return 2;
        int price = towerPrice(bulletLife[slot],
                towerLevel[slot] + 1) -
                towerPrice(bulletLife[slot], towerLevel[slot]);
        if (budget < price)
            return 1;
        towerLevel[slot]++;
        particleY[slot] = towerRange(bulletLife[slot],
                towerLevel[slot]);

        damages[slot] = towerDamage(bulletLife[slot],
                towerLevel[slot]);

        particleVy[slot] = towerSpeed(bulletLife[slot],
                towerLevel[slot]);
        particleColor[slot] = towerReload(bulletLife[slot]);
        itemX[slot] = uCost2;
        addCoins(-price);
        selectTower(slot);
        power = powerBalance();
        spawnAnimation(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 11, 0, 8);
        spawnAnimation(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 22, 1, 6);
        spawnAnimation(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 33, 2, 4);

        spawnAnimation(0, towerX[slot] + bulletSpeed[slot] / 2 - 20,
                towerY[slot] + bulletAngle[slot] - 44, 3, 2);
        return 0;
    }

   //장식벌 판매: 자리를 비우고 값의 3/4을 돌려준다. -1979는 빈 슬롯 표시
   private static byte sellTower(int index) {
      // On a check mismatch nothing is changed and 0 is returned, the same value a completed sale
      // returns.
      if (checkSave != hashString(stringTable[19]) - keyOffset) {
         return 0;
      }
      // Returns 2 when a type 0 tower would be sold while the spare power is below what it makes.
      if (bulletLife[index] == 0 && power < towerPower(bulletLife[index], towerLevel[index])) {
         return 2;
      }
      // Refund is three quarters of the price, divided first: a price of 50 gives 50 / 4 * 3 = 36.
      addCoins(towerPrice(bulletLife[index], towerLevel[index]) / 4 * 3);
      // The tower stands on two 20-pixel cells side by side. Both are cleared while towerX still
      // holds the position, so this must run before the slot is marked empty.
      setTile((towerX[index] + bulletSpeed[index] / 2 - 20) / 20, (towerY[index] + 4 + bulletAngle[index] / 2 - 20) / 20, (byte) 0);
      setTile((towerX[index] + bulletSpeed[index] / 2) / 20, (towerY[index] + 4 + bulletAngle[index] / 2 - 20) / 20, (byte) 0);
      // -1979 marks an empty slot in towerX, and also no selection in pendingRemove and no
      // sub-panel in headerX.
      towerX[index] = -1979;
      removeFromDrawOrder(index);
      selectTower(-1979);
      // Recomputed after the slot is emptied so the sold tower no longer counts.
      power = powerBalance();
      return 0;
   }

   //사거리 표시용 원 이펙트들을 만든다
   private static void showRangeRings(int index) {
      if (guardToken10 != hashString(stringTable[10]) - keyOffset) {
         return;
      }
      // Rings run from the range down to 20 in steps of 10; a range below 20 gives none. Rings at
      // multiples of 20 spin one way and the rest the other, so range 60 gives 60, 50, 40, 30, 20
      // alternating.
      for (int radius = particleY[index]; radius >= 20; radius -= 10) {
         int effect;
         setRingSpin(effect = addRing(towerX[index] + bulletSpeed[index] / 2, towerY[index] + bulletAngle[index] / 2, radius, radius, randomInt(360), 300 + randomInt(30), 65280, -1979, true),
                 2, 10 * (radius % 20 == 0 ? -1 : 1));
         setRingOwner(index, effect);
      }
   }

   private static void selectTower(int towerIndex) {
      if (guardToken18 != hashString(stringTable[18]) - keyOffset) {
         return;
      }
      // The previous selection's rings go first, so only one tower shows rings at a time.
      removeRingsOwnedBy(pendingRemove);
      if (towerIndex != -1979) {
         showRangeRings(towerIndex);
      }
      pendingRemove = towerIndex;
   }

   //producers가 true면 0번 종류의 합, false면 나머지 종류의 합
   private static int sumPower(boolean producers) {
      if (checkSeed14 != hashString(stringTable[14]) - keyOffset) {
         return 0;
      }
      int total = 0;
      for (int i = 0; i < 200; i++) {
         if (towerX[i] != -1979) {
            if (bulletLife[i] == 0 && producers) {
               total += itemX[i];
            } else if (bulletLife[i] != 0 && !producers) {
               total += itemX[i];
            }
         }
      }
      return total;
   }

   /**
    * Type 0 towers add their itemX value and all other types subtract theirs. Producers of 5 and 3
    * with one other tower of 4 give 4.
    */
   private static int powerBalance() {
      if (checkLevelLabel != hashString(stringTable[7]) - keyOffset) {
         return 0;
      }
      int total = 0;
      for (int i = 0; i < 200; i++) {
         if (towerX[i] != -1979) {
            if (bulletLife[i] == 0) {
               total += itemX[i];
            } else {
               total -= itemX[i];
            }
         }
      }
      return total;
   }

   private static int findTowerAt(int x, int y) {
      if (guardKey5 != hashString(stringTable[5]) - keyOffset) {
         return 0;
      }
      for (int i = 0; i < 200; i++) {
         // Inverse of the placement offset: a tower's origin is its cell corner plus 20 minus half
         // its sprite size, raised 4 more pixels. The first matching slot wins; -1979 means no
         // tower there.
         if (towerX[i] == x + 20 - bulletSpeed[i] / 2 && towerY[i] == y + 20 - bulletAngle[i] / 2 - 4) {
            return i;
         }
      }
      return -1979;
   }

   //목표 방향에 맞춰 장식벌 프레임을 고른다
   private static void updateTowerFacing(int tower, int target) {
      if (guardToken6 != hashString(stringTable[6]) - keyOffset) {
         return;
      }
      int dx = towerX[tower] - enemyX2[target];
      int dy = towerY[tower] - enemyY[target];
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      // Ratio is the shorter axis over the longer, times 10. Below 5 the target lies closer to an
      // axis than to a diagonal.
      int ratio = absX > absY ? absY * 10 / absX : absX * 10 / absY;
      switch (bulletLife[tower]) {
         case 2:
            // Type 2 has two facings, type 3 four.
            bulletType[tower] = ratio < 5 ? 1 : 0;
            return;
         case 3:
            if (ratio < 5) {
               bulletType[tower] = absX > absY ? 3 : 1;
               return;
            }
            // For type 3 diagonal targets, the sign of dx * dy picks the frame.
            bulletType[tower] = dx * dy < 0 ? 2 : 0;
            break;
         default:
            break;
      }
   }

   private static void fireAtTarget(int tower, int target) {
      if (checkCreate != hashString(stringTable[16]) - keyOffset) {
         return;
      }
      int x = towerX[tower];
      int y = towerY[tower];
      int targetX = enemyX2[target] + enemyWidth[target] / 2;
      int targetY = enemyY[target] + enemyHeight[target] / 2;
      if (bulletLife[tower] == 5) {
         switch (towerLevel[tower]) {
            case 1:
               x -= 6;
               y += 4;
               x += 19;
               y += 12;
               break;
            case 2:
               x -= 7;
               y++;
               x += 20;
               y += 12;
               break;
            default:
               x -= 5;
               y += 6;
               x += 18;
               y += 11;
               break;
         }
         // Type 5 does not aim at the enemy. Its shot goes to a point one range down and right of
         // the tower centre, 10 pixels higher; the enemy is only passed along.
         targetX = towerX[tower] + bulletSpeed[tower] / 2 + particleY[tower];
         targetY = towerY[tower] + bulletAngle[tower] / 2 + particleY[tower] - 10;
      } else if (bulletLife[tower] == 4) {
         switch (towerLevel[tower]) {
            case 1:
               x += 10;
               y += 7;
               x += 7;
               y += 4;
               break;
            case 2:
               x += 9;
               y += 5;
               x += 8;
               y += 5;
               break;
            default:
               x += 11;
               y += 12;
               x += 6;
               y += 4;
               break;
         }
      } else {
         // Other types shoot from the sprite centre.
         x += bulletSpeed[tower] / 2;
         y += bulletAngle[tower] / 2;
      }
      addEffect(x, y, targetX, targetY, bulletLife[tower], damages[tower], particleColor[tower], tower, target);
   }

   private static void updateTowers() {
      if (checkWrite != hashString(stringTable[1]) - keyOffset) {
         return;
      }
      for (int i = 0; i < 200; i++) {
         if (towerX[i] != -1979) {
            // A positive delay holds the tower idle; drawTowers also skips it until the delay
            // reaches 0.
            if (delays[i] > 0) {
               delays[i]--;
            } else {
               cooldowns[i]--;
               // Type 0 never attacks. Each period it spawns one effect per level, one to three in
               // all.
               if (bulletLife[i] == 0) {
                  if (cooldowns[i] <= 0) {
                     cooldowns[i] = particleVy[i];
                     switch (towerLevel[i]) {
                        case 0:
                           spawnAnimation(2, towerX[i] + 10, towerY[i] + 1, 0, 4);
                           break;
                        case 1:
                           spawnAnimation(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
                           spawnAnimation(2, towerX[i] + 14, towerY[i] - 4, randomInt(10), 4);
                           break;
                        case 2:
                           spawnAnimation(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
                           spawnAnimation(2, towerX[i] + 14, towerY[i] - 4, randomInt(10), 4);
                           spawnAnimation(2, towerX[i] + 16, towerY[i] + 3, randomInt(20), 4);
                           break;
                        default:
                           break;
                     }
                  }
               } else if (cooldowns[i] <= 0 || cooldowns[i] == particleVy[i] / 2) {
                  int target;
                  if ((target = findUnitAt(towerX[i] + bulletSpeed[i] / 2 - particleY[i], towerY[i] + bulletAngle[i] / 2 - particleY[i],
                          towerX[i] + bulletSpeed[i] / 2 + particleY[i], towerY[i] + bulletAngle[i] / 2 + particleY[i], itemY[i], 0)) != -1) {
                     updateTowerFacing(i, target);
                     //4, 5번 종류는 발사 전에 준비 이펙트를 먼저 띄운다
                     if (!fired[i] && (bulletLife[i] == 4 || bulletLife[i] == 5) && cooldowns[i] <= particleVy[i] / 3) {
                        if (bulletLife[i] == 4) {
                           switch (towerLevel[i]) {
                              case 0:
                                 // Charge effect length is half the period scaled by 40/120; a
                                 // period of 120 gives 60 * 40 / 120 = 20.
                                 spawnAnimation(3, towerX[i] + 11, towerY[i] + 12, 0, particleVy[i] / 2 * 40 / 120);
                                 break;
                              case 1:
                                 spawnAnimation(4, towerX[i] + 10, towerY[i] + 7, 0, particleVy[i] / 2 * 40 / 120);
                                 break;
                              case 2:
                                 spawnAnimation(5, towerX[i] + 9, towerY[i] + 5, 0, particleVy[i] / 2 * 40 / 120);
                                 break;
                              default:
                                 break;
                           }
                        } else if (bulletLife[i] == 5) {
                           switch (towerLevel[i]) {
                              case 0:
                                 // Here a third of the period is used, plus 2; a period of 120
                                 // gives 40 * 40 / 120 + 2 = 15.
                                 spawnAnimation(6, towerX[i] - 5, towerY[i] + 6, 0, particleVy[i] / 3 * 40 / 120 + 2);
                                 break;
                              case 1:
                                 spawnAnimation(7, towerX[i] - 6, towerY[i] + 4, 0, particleVy[i] / 3 * 40 / 120 + 2);
                                 break;
                              case 2:
                                 spawnAnimation(8, towerX[i] - 7, towerY[i] + 1, 0, particleVy[i] / 3 * 40 / 120 + 2);
                                 break;
                              default:
                                 break;
                           }
                        }
                        fired[i] = true;
                        if (cooldowns[i] != particleVy[i] / 3) {
                           cooldowns[i] = particleVy[i] / 3;
                        }
                     }
                     // Types 4 and 5 fire only after the wind-up has run; other types fire as soon
                     // as the cooldown runs out.
                     if (cooldowns[i] <= 0 && (fired[i] || bulletLife[i] != 4 && bulletLife[i] != 5)) {
                        fireAtTarget(i, target);
                        cooldowns[i] = particleVy[i];
                        fired[i] = false;
                     }
                  } else if (fired[i]) {
                     fired[i] = false;
                  }
               }
            }
         }
      }
   }

   private static void drawTowers(Graphics graphics) {
      if (checkDefaults != hashString(stringTable[9]) - keyOffset) {
         return;
      }
      for (int i = 0; i < 200; i++) {
         // activeIds sets the drawing order; a slot holding -1979 is skipped.
         if (activeIds[i] != -1979 && delays[activeIds[i]] == 0 && overlapsViewport(towerX[activeIds[i]], towerY[activeIds[i]], bulletSpeed[activeIds[i]], bulletAngle[activeIds[i]])) {
            // Sprite sheets hold 3 levels per facing, so facing 1 at level 2 is frame 5.
            effectSprites[activeIds[i]].setFrame(towerLevel[activeIds[i]] + bulletType[activeIds[i]] * 3);
            // Map coordinates are shifted by the view and pushed below the top bar.
            effectSprites[activeIds[i]].setPosition(towerX[activeIds[i]] - viewX, towerY[activeIds[i]] - viewY + barHeight);
            effectSprites[activeIds[i]].paint(graphics);
         }
      }
   }

   //선택된 장식벌(없으면 커서 종류)의 현재/다음 레벨 정보를 채운다
   private void updateTowerInfo() {
      if (guardKey11 != hashString(stringTable[11]) - keyOffset) {
         return;
      }
      // With nothing selected the panel shows the cursor type at level 0.
      int type = pendingRemove == -1979 ? cursor : bulletLife[pendingRemove];
      int towerLvl;
      currentNextBaseValue = towerLvl = pendingRemove == -1979 ? 0 : towerLevel[pendingRemove];
      currentIcon = towerSpriteIndex(type);
      iconWidth = sprites[currentIcon].getWidth();
      flashTimer = sprites[currentIcon].getHeight();
      currentDescription = towerName(type);
      altitude = towerTargetClass(type);
      currentLevelText = towerDamage(type, towerLvl);
      currentRange = towerRange(type, towerLvl);
      // Shown speed is 200 minus the speed value; type 0 shows 0.
      currentCost = type == 0 ? 0 : 200 - towerSpeed(type, towerLvl);
      currentDelay = towerPower(type, towerLvl);
      amount = towerPrice(type, towerLvl);
      // Level 2 is the top level; there the next-level fields keep whatever they held before.
      if (towerLvl + 1 < 3) {
         nextBaseValue = towerDamage(type, towerLvl + 1);
         nextRange = towerRange(type, towerLvl + 1);
         nextCost = 200 - towerSpeed(type, towerLvl + 1);
         nextDelay = towerPower(type, towerLvl + 1);
         bonusTimer = towerPrice(type, towerLvl + 1);
      }
   }

   private static void initPanelLayout() {
      if (guardKey4 != hashString(stringTable[4]) - keyOffset) {
         return;
      }
      bossHealth = 20;
      animFrame = 0;
      animFrame = 18;
      textBuffer.setLength(0);
      textBuffer.append("00000");
      // Width of a five-digit number: 5 * (charSpacing + 1).
      currentBaseValue = textBuffer.length() * (charSpacing + 1);
   }

   private void openPanel(int mode) {
      if (checkSave != hashString(stringTable[19]) - keyOffset) {
         return;
      }
      actionResult = 0;
      countdown = 0;
      blinkTimer = mode;
      cursor = 0;
      updateTowerInfo();
      bubbleCount = maxBuildableType();
      switch (blinkTimer) {
         case 0:
         case 3:
            bulletCount = 176 - images[33].getWidth() - (currentBaseValue + 5);
            bonus = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
            break;
         case 2:
            bulletCount = 35 + 2 * (currentBaseValue + 4) + 20 + 2 + 18;
            bonus = 45;
            // The panel shrinks from 45 to 32 rows when either upgrade is available, and the
            // cursor starts on 1 if canUpgradeArcher holds.
            canUpgradeArcher = ammo >= 75;
            canUpgradeCannon = health >= 100;
            if (!canUpgradeArcher && !canUpgradeCannon) {
               break;
            }
            bonus -= 13;
            cursor = canUpgradeArcher ? 1 : 0;
            break;
         case 5:
            {
               int width = 0;
               // Width adds 7 per entry equal to 1 and 4 otherwise over 16 entries; all 16 at 1
               // give 18 + 112 = 130.
               for (int i = 0; i < 16; i++) {
                  if (directionTable[i] == 1) {
                     width += 7;
                  } else {
                     width += 4;
                  }
               }
               bulletCount = 18 + width;
               bonus = 82;
               break;
            }
         default:
            break;
      }
      // 208 is the closed position the slide starts from; state 23 marks the slide.
      comboCount = 208;
      gameState2 = 23;
      headerX = -1979;
      // The old panel image is released and collected before the new one is made, so its memory
      // can be reclaimed first.
      if (coinImage != null) {
         coinImage = null;
         System.gc();
      }
      // One pixel larger than the panel size because drawPanelFrame draws its border at x =
      // bulletCount and y = bonus.
      coinImage = Image.createImage(bulletCount + 1, bonus + 1);
      renderPanel();
      closing = false;
      opening = false;
   }

   private void closePanel(boolean z1) {
      if (checkOptionMenu != hashString(stringTable[13]) - keyOffset) {
         return;
      }
      closing = true;
      opening = true;
      gameState2 = 23;
   }

   private void openUpgradePanel() {
      if (guardKey0 != hashString(stringTable[0]) - keyOffset) {
         return;
      }
      blinkTimer = 1;
      renderPanel();
      canvasWidth = 9 + lineHeight + 1;
      labelWidth = bossHealth + bulletCount + 1;
      canvasHeight = currentBaseValue + 2;
      headerRight = 60;
      // The sub-panel starts tucked under the main panel and slides 5 pixels a frame until its
      // left edge reaches labelWidth.
      headerX = labelWidth - canvasHeight;
      gameState2 = 23;
      if (backgroundImage2 != null) {
         backgroundImage2 = null;
         System.gc();
      }
      backgroundImage2 = Image.createImage(canvasHeight + 1, headerRight + 1);
      Graphics graphics;
      (graphics = backgroundImage2.getGraphics()).setFont(font);
      drawUpgradeFrame(graphics);
      drawTopStats(graphics);
      opening = false;
   }

   private static void closeUpgradePanel() {
      if (checkDelete != hashString(stringTable[3]) - keyOffset) {
         return;
      }
      gameState2 = 23;
      opening = true;
   }

   //패널이 열리고 닫히는 슬라이드 애니메이션
   private void animatePanel() {
      if (guardKey5 != hashString(stringTable[5]) - keyOffset) {
         return;
      }
      // State 22 holds a failure message. 920 less 40 per frame clears it on the 24th frame, then
      // input resumes in state 21.
      if (gameState2 == 22) {
         countdown -= 40;
         if (countdown < 0) {
            countdown = 0;
            actionResult = 0;
            renderPanel();
            gameState2 = 21;
            repaint();
         }
      }
      if (gameState2 != 23) {
         return;
      }
      if (headerX == -1979) {
         if (closing) {
            bottomBarDirty = true;
            comboCount += 30;
            if (comboCount >= 208) {
               comboCount = 208;
               gameState2 = 6;
            }
            repaint();
            serviceRepaints();
         } else {
            comboCount -= 30;
            // Open position is 208 - bonus - animFrame + 5; closing returns to 208 and sets state
            // 6.
            if (comboCount <= 208 - bonus - animFrame + 5) {
               comboCount = 208 - bonus - animFrame + 5;
               gameState2 = 21;
            }
            bottomBarDirty = true;
            repaint();
            serviceRepaints();
         }
      }
      if (headerX != -1979) {
         if (opening) {
            headerX -= 5;
            if (headerX > labelWidth - canvasHeight) {
               return;
            }
            // Closing the sub-panel ends back in mode 3 with the main panel redrawn.
            headerX = -1979;
            blinkTimer = 3;
            renderPanel();
         } else {
            headerX += 5;
            if (headerX >= labelWidth) {
               headerX = labelWidth;
               gameState2 = 21;
            }
         }
         repaint();
         serviceRepaints();
      }
   }

   private void handlePanelKey(int keyCode) {
      if (checkSeed12 != hashString(stringTable[12]) - keyOffset) {
         return;
      }
      // Any key first clears a shown failure message.
      if (actionResult != 0) {
         actionResult = 0;
         countdown = 0;
         renderPanel();
         refreshScreen();
      }
      // Input only counts once the panel has finished sliding.
      if (gameState2 != 21) {
         return;
      }
      updateKeyFlags(keyCode);
      if (leftHeld) {
         switch (blinkTimer) {
            case 0:
               if (cursor - 1 >= 0) {
                  cursor--;
               }
               updateTowerInfo();
               break;
            case 1:
               closeUpgradePanel();
               break;
            case 2:
               if (cursor == 1 && archerCount > 0) {
                  archerCount--;
                  break;
               }
               if (cursor == 0 && cannonCount > 0) {
                  cannonCount--;
               }
               break;
            case 3:
               // Modes 3 and 4 toggle between each other on these two keys.
               blinkTimer = 4;
               break;
            default:
               break;
         }
         renderPanel();
         refreshScreen();
      }
      if (rightHeld) {
         switch (blinkTimer) {
            case 0:
               if (cursor + 1 <= bubbleCount) {
                  cursor++;
               }
               updateTowerInfo();
               break;
            case 2:
               {
                  // Both counts are capped by what is left of the budget, by bonusScore in total,
                  // by health + archerCount below 100 and by ammo + cannonCount below 75.
                  int spent = costA * archerCount + costB * cannonCount;
                  int totalCount = archerCount + cannonCount;
                  if (cursor == 1 && budget - spent >= costA && totalCount < bonusScore && health + archerCount < 100) {
                     archerCount++;
                     break;
                  }
                  if (cursor == 0 && budget - spent >= costB && totalCount < bonusScore && ammo + cannonCount < 75) {
                     cannonCount++;
                  }
                  break;
               }
            case 3:
               // Mode 3 reads towerLevel[pendingRemove], so it needs a selected tower; upgrading
               // stops at level 2.
               if (towerLevel[pendingRemove] + 1 < 3) {
                  openUpgradePanel();
               }
               break;
            case 4:
               blinkTimer = 3;
               break;
            default:
               break;
         }
         renderPanel();
         refreshScreen();
      }
      if (upHeld) {
         switch (blinkTimer) {
            case 2:
               // The cursor only moves, wrapping between 0 and 1, when neither upgrade is
               // available.
               if (!canUpgradeArcher && !canUpgradeCannon) {
                  cursor--;
                  if (cursor < 0) {
                     cursor = 1;
                  }
               }
               break;
            default:
               break;
         }
         renderPanel();
         refreshScreen();
      }
      if (downHeld) {
         switch (blinkTimer) {
            case 2:
               if (!canUpgradeArcher && !canUpgradeCannon) {
                  cursor++;
                  if (cursor > 1) {
                     cursor = 0;
                  }
               }
               break;
            default:
               break;
         }
         renderPanel();
         refreshScreen();
      }
      if (actionPressed) {
         switch (blinkTimer) {
            case 0:
               actionResult = placeTower(hudY, hudWidth, cursor);
               break;
            case 1:
               actionResult = upgradeTower(pendingRemove);
               break;
            case 2:
               applyScroll();
               break;
            case 4:
               actionResult = sellTower(pendingRemove);
               break;
            default:
               break;
         }
         // 0 closes the panel. Otherwise the matching text is wrapped to the panel width less 36
         // and held for 920 countdown units.
         if (actionResult == 0) {
            closePanel(blinkTimer == 4 || blinkTimer == 2);
         } else {
            //실패 사유 문구를 띄운다
            textBuffer.setLength(0);
            if (actionResult == 1) {
               textBuffer.append(readString("10").toLowerCase());
            } else {
               textBuffer.append(readString("9").toLowerCase());
            }
            ItemListView.reset();
            items = itemList.wrapText(textBuffer.toString(), bulletCount - 36);
            renderPanel();
            countdown = 920;
            gameState2 = 22;
         }
         refreshScreen();
      }
      // leftSoftKey closes any mode; zeroHeld closes only mode 5.
      if (leftSoftKey || zeroHeld && blinkTimer == 5) {
         closePanel(true);
         refreshScreen();
      }
   }

   private static void drawPanelFrame(Graphics graphics) {
      if (checkWrite != hashString(stringTable[1]) - keyOffset) {
         return;
      }
      graphics.setColor(4877712);
      graphics.fillRect(0, 0, bulletCount + 1, bonus + 1);
      graphics.setColor(0);
      // Border lines stop one pixel short of each end, leaving the corners open.
      graphics.drawLine(1, 0, bulletCount - 1, 0);
      graphics.drawLine(0, 1, 0, bonus - 1);
      graphics.drawLine(bulletCount, 1, bulletCount, bonus - 1);
      graphics.drawLine(1, bonus, bulletCount - 1, bonus);
      graphics.setColor(11125211);
      graphics.drawLine(1, 2, bulletCount - 2, 2);
      graphics.drawLine(1, 4, bulletCount - 2, 4);
      graphics.drawLine(2, 1, 2, bonus - 2);
      graphics.drawLine(4, 1, 4, bonus - 2);
      graphics.drawLine(6, 1, 6, bonus - 2);
      graphics.drawLine(bulletCount - 2, 2, bulletCount - 2, bonus - 2);
      graphics.drawLine(2, bonus - 2, bulletCount - 2, bonus - 2);
      // In mode 1 the right border is painted over where the sub-panel joins, and images[59] is
      // drawn four times 13 pixels apart. Anchor 20 is TOP | LEFT.
      if (blinkTimer == 1) {
         graphics.setColor(4877712);
         graphics.fillRect(bulletCount - 2, canvasWidth + 1, 3, headerRight - 1);
         int top = canvasWidth + 4 + 4;
         graphics.drawImage(images[59], bulletCount - 4, top + 3, 20);
         graphics.drawImage(images[59], bulletCount - 4, 13 + top + 3, 20);
         graphics.drawImage(images[59], bulletCount - 4, 26 + top + 3, 20);
         graphics.drawImage(images[59], bulletCount - 4, 39 + top + 3, 20);
      }
   }

    /**
     * Paints the whole canvasHeight+1 by headerRight+1 area of the upgrade sub-panel, then draws a
     * border on the top, right and bottom edges only; the left edge gets no line.
     */
    private static void drawUpgradeFrame(Graphics g) {
        // Integrity guard: do nothing unless the stored token matches the hashed table entry.
        if (GameScreen.guardToken10 != hashString(stringTable[10]) - keyOffset) {
            return;
        }
        g.setColor(4877712);
        g.fillRect(0, 0, canvasHeight + 1, headerRight + 1);
        g.setColor(0);
        g.drawLine(0, 0, canvasHeight - 1, 0);
        g.drawLine(canvasHeight, 1, canvasHeight, headerRight - 1);
        g.drawLine(0, headerRight, canvasHeight - 1, headerRight);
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
        int leftWidth = currentBaseValue;
        // The right column takes currentBaseValue plus 36 px of gaps: width 140 with currentBaseValue 30
        // leaves a 74 px icon box.
        int boxW = width - leftWidth - 1 - 33 - 2;

        sprites[43].setFrame(0);
        sprites[43].setPosition(startX + width - 21 - 1, startY);
        sprites[43].paint(g);
        // Each pip shows frame 0 once currentNextBaseValue reaches it; the first pip is always frame
        // 0.
        sprites[43].setFrame(currentNextBaseValue >= 1 ? 0 : 1);
        sprites[43].setPosition(startX + width - 14, startY);
        sprites[43].paint(g);
        sprites[43].setFrame(currentNextBaseValue >= 2 ? 0 : 1);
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
        drawButton(g, startX + width - leftWidth, statsY + (rowH - fontHeight - 2) / 2, leftWidth, fontHeight + 2, currentLevelText + "", 0);
        drawButton(g, startX + width - leftWidth, statsY + rowH + (rowH - fontHeight - 2) / 2, leftWidth, fontHeight + 2, currentRange + "", 0);
        drawButton(g, startX + width - leftWidth, statsY + rowH + rowH + (rowH - fontHeight - 2) / 2, leftWidth, fontHeight + 2, currentCost + "", 0);

        // pendingRemove equal to -1979 takes cursor instead of indexing bulletLife.
        int ownerHealth = pendingRemove == -1979 ? cursor : bulletLife[pendingRemove];
        // The delay is drawn in red only in mode 0, when power is below it and the owner
        // value is non-zero.
        boolean flashColor = power < currentDelay && ownerHealth != 0 && blinkTimer == 0;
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

        // Mode 1 shows the frame one past currentNextBaseValue; every other mode shows the current
        // level's frame.
        sprites[currentIcon].setFrame(currentNextBaseValue + (blinkTimer == 1 ? 1 : 0));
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
        sprites[43].setFrame(currentNextBaseValue >= 0 ? 0 : 1);
        sprites[43].setPosition(9, 3);
        sprites[43].paint(g);
        sprites[43].setFrame(currentNextBaseValue >= 1 ? 0 : 1);
        sprites[43].setPosition(17, 3);
        sprites[43].paint(g);

        int rowH = 13;
        // Draws the same four stats as drawStatsPanel at fixed rows 8, 21, 34 and 47, which are 13
        // px apart.
        drawButton(g, 0, 8 + (rowH - fontHeight - 2) / 2, currentBaseValue, fontHeight + 2, nextBaseValue + "", 0);
        drawButton(g, 0, 21 + (rowH - fontHeight - 2) / 2, currentBaseValue, fontHeight + 2, nextRange + "", 0);
        drawButton(g, 0, 34 + (rowH - fontHeight - 2) / 2, currentBaseValue, fontHeight + 2, nextCost + "", 0);

        int ownerHealth = pendingRemove == -1979 ? cursor : bulletLife[pendingRemove];
        // Red here depends on the difference between nextDelay and currentDelay, not on nextDelay
        // alone.
        boolean flashColor = power < nextDelay - currentDelay && ownerHealth != 0;
        drawButton(g, 0, 47 + (rowH - fontHeight - 2) / 2, currentBaseValue, fontHeight + 2, nextDelay + "", flashColor ? 16711680 : 0);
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
            drawButton(g, x + 33 + 2, y, currentBaseValue, fontHeight + 2, costB + "$", 0);
            drawButton(g, x + 33 + 2 + currentBaseValue + 4, y, currentBaseValue, fontHeight + 2, cannonCount + "x", 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (currentBaseValue + 4), y);
            sprites[54].paint(g);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (currentBaseValue + 4) + 10 + 2, y);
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
            drawButton(g, x + 33 + 2, y + offset, currentBaseValue, fontHeight + 2, costA + "$", 0);
            drawButton(g, x + 33 + 2 + currentBaseValue + 4, y + offset, currentBaseValue, fontHeight + 2, archerCount + "x", 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (currentBaseValue + 4), y + offset);
            sprites[54].paint(g);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (currentBaseValue + 4) + 10 + 2, y + offset);
            sprites[54].paint(g);
        }
    }

    private void drawUpgradeRows(Graphics g, int x, int y, int w) {
        if (guardKey5 != hashString(stringTable[5]) - keyOffset) {
            return;
        }
        int rowH = 13;
        g.drawImage(images[58], x, y, 20);
        drawButton(g, x + w - currentBaseValue - 2, y, currentBaseValue, fontHeight + 2, ammo + "", 0);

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
        drawButton(g, x + w - currentBaseValue - 2, separatorY + 4 + (rowH - fontHeight - 2) / 2, currentBaseValue, fontHeight + 2,
                sumPower(true) + "", 0);
        drawButton(g, x + w - currentBaseValue - 2, separatorY + 4 + rowH + (rowH - fontHeight - 2) / 2, currentBaseValue, fontHeight + 2,
                sumPower(false) + "", 0);
        drawButton(g, x + w - currentBaseValue - 2, separatorY + 4 + rowH + rowH + (rowH - fontHeight - 2) / 2 + 4, currentBaseValue, fontHeight + 2,
                power + "", 0);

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
                drawPanelFrame(gfx);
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
                drawPanelFrame(gfx);
                drawOptionRows(gfx, 12, 13, bulletCount - 18);
                break;
            case 5:
                drawPanelFrame(gfx);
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
        g.drawImage(backgroundImage2, headerX, comboCount + canvasWidth, 20);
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
        if (upHeld) {
            // upHeld steps back a page and downHeld steps forward. The page stays in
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
        power = 0;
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
            int occupant = findTowerAt(hudY, hudWidth) == -1979 ? 0 : 1;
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
        if (repeatTimer <= 0 && keyHeld) {
            repeatTimer = 5;
        }
        if (!keyHeld) {
            repeatTimer = 0;
        }
        if (upPressed && repeatTimer == 5) {
            setViewCenter(hudY - 20, hudWidth);
            selectTower(findTowerAt(hudY, hudWidth));
        }
        if (downPressed && repeatTimer == 5) {
            setViewCenter(hudY + 20, hudWidth);
            selectTower(findTowerAt(hudY, hudWidth));
        }
        if (leftPressed && repeatTimer == 5) {
            setViewCenter(hudY, hudWidth - 20);
            selectTower(findTowerAt(hudY, hudWidth));
        }
        if (rightPressed && repeatTimer == 5) {
            setViewCenter(hudY, hudWidth + 20);
            selectTower(findTowerAt(hudY, hudWidth));
        }
        if (firePressed) {
            // Clearing keyState consumes the press, so one press acts only once.
            keyState = 0;
            if (pendingRemove != -1979) {
                openPanel(3);
            } else if (isTileFree(false)) {
                openPanel(0);
            }
        }
        if (zeroHeld) {
            keyState = 0;
            openPanel(5);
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
                    spawnAnimation(1, enemyX2[unitIndex] + enemyWidth[unitIndex] / 2 - 10, enemyY[unitIndex] + enemyHeight[unitIndex] / 2 - 8, 0, 4);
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
		resetEnemyArrays();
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
								effectY[i] - viewY + barHeight - 3);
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

		highScores = new Vector();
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

	/** Multiply-xor hash of a string's bytes, used by the integrity checks. */
	private static final int hashString(String key)
	{
		byte[] buf = key.getBytes();
		int hash = 147;
		try
		{
			for (int i = buf.length; i > 0;)
			{
				// Bytes are read from last to first and are signed, so non-ASCII bytes sign-extend
				// before the xor. getBytes uses the platform default encoding. Example: "1" (byte
				// 49) gives 147*147 ^ 49 = 21609 ^ 49 = 21592.
				hash = (hash * 147) ^ buf[--i];
			}
		}
		catch (Exception e)
		{
		}
		return hash;
	}

	/** Decodes a string: each char is decremented and xored with its index. */
	private String unscrambleString(String input)
	{
		char[] chars = new char[input.length()];
		input.getChars(0, input.length(), chars, 0);
		int index = (char) 0;
		for (int i = 0; i < chars.length; i++)
		{
			// Example: the char with code 66 at index 3 becomes (66 - 1) ^ 3 = 66.
			chars[i] = (char) ((chars[i] - 1) ^ index++);
		}
		return new String(chars);
	}

	/** RC4: xors len bytes of src with the keystream into dst. */
	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len)
	{
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < len; k++)
		{
			i = (i + 1) & 255;
			// State bytes are signed; the & 255 turns a negative byte into the right value mod
			// 256.
			j = (j + rc4State[i]) & 255;
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
			int t = (rc4State[i] + rc4State[j]) & 255;
			dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4State[t]);
		}
		// The keystream position is kept between calls, so a second call continues the stream
		// rather than restarting it.
		rc4I = i;
		rc4J = j;
	}

	// ---- SHA-1 / big-endian int I/O ----

	/** Resets the SHA-1 state. */
	private final void initSha1()
	{
		hashA = 1732584193;
		hashB = -271733879;
		hashC = -1732584194;
		// cacheSalt holds the fourth SHA-1 chaining word and is used as such in every block.
		cacheSalt = 271733878;
		hashE = 0;
		// byteCount counts bits, not bytes: each block adds 512 and finishSha1 adds pos << 3.
		byteCount = 0L;
		bufferLen = 0;
		// The 0 written above is overwritten here; this is the fifth chaining word's start value.
		hashE = -1009589776;
		blockBuffer = new byte[64];
		wordBuffer = new int[80];
	}

	/** Writes v big-endian into four bytes at off. */
	private static void writeInt(byte[] a, int off, int v)
	{
		a[off] = (byte) (v >>> 24);
		a[off + 1] = (byte) (v >>> 16);
		a[off + 2] = (byte) (v >>> 8);
		a[off + 3] = (byte) v;
	}

	/** Runs the SHA-1 compression on one 64-byte block. */
	private void processShaBlock(byte[] block, int off)
	{
		int[] w = wordBuffer;
		int i;
		for (i = 0; i < 16; off += 4)
		{
			// No mask is needed on the first byte; the shift drops its sign-extended bits.
			w[i++] = (block[off] << 24) | ((block[off + 1] & 255) << 16)
				| ((block[off + 2] & 255) << 8) | (block[off + 3] & 255);
		}
		for (i = 16; i < 80; i++)
		{
			int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = (x << 1) | (x >>> 31);
		}
		int a = hashA;
		int b = hashB;
		int c = hashC;
		int d = cacheSalt;
		int e = hashE;
		for (i = 0; i < 20; i++)
		{
			int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 1518500249;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		for (; i < 40; i++)
		{
			int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 1859775393;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		for (; i < 60; i++)
		{
			int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] - 1894007588;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		for (; i < 80; i++)
		{
			int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] - 899497514;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = temp;
		}
		hashA += a;
		hashB += b;
		hashC += c;
		cacheSalt += d;
		hashE += e;
		byteCount += 512L;
	}

	/** Pads the last block (once) and writes the 20-byte digest to out at off. */
	private final void finishSha1(byte[] out, int off)
	{
		byte[] block = blockBuffer;
		if (block != null)
		{
			int pos = bufferLen;
			long lenBits = byteCount + ((long) pos << 3);
			block[pos++] = (byte) 128;
			// If the 0x80 byte leaves no room for the 8-byte length, an extra zero block is
			// hashed. Example: 55 buffered bytes gives pos 56, which fits; 56 bytes gives pos 57,
			// which needs the extra block.
			if (pos > 56)
			{
				for (; pos < 64; pos++)
				{
					block[pos] = 0;
				}
				processShaBlock(block, 0);
				pos = 0;
			}
			for (; pos < 56; pos++)
			{
				block[pos] = 0;
			}
			writeInt(block, 56, (int) (lenBits >> 32));
			writeInt(block, 60, (int) lenBits);
			processShaBlock(block, 0);
			// The buffers are dropped, so a second finish only rewrites the digest. initSha1 must
			// run before the next update.
			blockBuffer = null;
			wordBuffer = null;
		}
		writeInt(out, off, hashA);
		writeInt(out, off + 4, hashB);
		writeInt(out, off + 8, hashC);
		writeInt(out, off + 12, cacheSalt);
		writeInt(out, off + 16, hashE);
	}

	private final byte[] digestSha1()
	{
		byte[] digest = new byte[20];
		finishSha1(digest, 0);
		return digest;
	}

	private final void updateSha1(byte[] data, int off, int len)
	{
		// The partial block is topped up first; whole 64-byte blocks are then hashed straight from
		// data without copying.
		if (bufferLen > 0)
		{
			int space = 64 - bufferLen;
			if (len >= space)
			{
				System.arraycopy(data, off, blockBuffer, bufferLen, space);
				processShaBlock(blockBuffer, 0);
				bufferLen = 0;
				off += space;
				len -= space;
			}
		}
		for (; len >= 64; len -= 64)
		{
			processShaBlock(data, off);
			off += 64;
		}
		System.arraycopy(data, off, blockBuffer, bufferLen, len);
		bufferLen += len;
	}

	// ---- MIDlet wiring ----
	public static long currentTime()
	{
		// Time, resources and the current screen read as 0 or null until gameState reaches 1.
		return gameState >= 1 ? System.currentTimeMillis() : 0L;
	}

	public static InputStream openResource(Class type, String name)
	{
		if (gameState >= 1)
		{
			if (type != null)
			{
				return type.getResourceAsStream(name);
			}
			else
			{
				// Class.getResourceAsStream resolves a relative name against the class's package,
				// and String's package is java.lang, so the name is made absolute.
				if (!name.startsWith("/"))
				{
					name = "/" + name;
				}
				return "".getClass().getResourceAsStream(name);
			}
		}
		else
		{
			return null;
		}
	}

	public static Displayable getActiveDisplayable()
	{
		return Display.getDisplay(midlet).getCurrent() == null ? null :
			gameState < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void incrementInitCount()
	{
		gameState++;
	}

	private static int readInt2(byte[] a, int off)
	{
		return ((a[off] & 255) << 24) | ((a[off + 1] & 255) << 16)
			| ((a[off + 2] & 255) << 8) | (a[off + 3] & 255);
	}

	/**
	 * Checks and decrypts a blob: byte 0 is the format tag, bytes 1-7 together with the key
	 * give the RC4 key, and the decrypted rest holds the plain length, a -1 marker, the data
	 * and a trailing SHA-1 over the header and payload.
	 */
	private byte[] decryptData(byte[] key, byte[] enc)
	{
		// Layout: byte 0 is the tag, bytes 1-7 salt the key, and the rest is RC4 text holding a
		// 4-byte length, a -1 marker, the data and a 20-byte SHA-1. The minimum of 36 is 8 + 8 +
		// 20, i.e. empty data.
		int len = enc.length;
		if (len < 36 || enc[0] != headerTag)
		{
			throw new IllegalArgumentException();
		}
		initSha1();
		updateSha1(enc, 1, 7);
		updateSha1(key, 0, key.length);
		byte[] decKey = digestSha1();
		initRc4(decKey);
		byte[] payload = new byte[len - 8];
		rc4Crypt(enc, 8, payload, 0, len - 8);
		initSha1();
		updateSha1(enc, 0, 8);
		// The digest covers the 8 clear header bytes plus the decrypted payload minus its last 20
		// bytes. Example: len 100 gives a 92-byte payload, hashes 8 + 72 bytes and compares
		// against payload[72..91].
		updateSha1(payload, 0, len - 28);
		byte[] digest = digestSha1();
		for (int i = 0; i < digest.length; i++)
		{
			if (digest[i] != payload[len - 28 + i])
			{
				throw new IllegalArgumentException();
			}
		}
		int totalLen = readInt2(payload, 0);
		int marker = readInt2(payload, 4);
		// A negative length throws here, before the marker check. Any exception is caught in
		// loadEncryptedData and becomes null.
		byte[] out = new byte[totalLen];
		if (marker != -1)
		{
			throw new IllegalArgumentException();
		}
		// Copies len - 36 bytes. If totalLen is smaller this throws; if it is larger, the tail
		// stays zero.
		System.arraycopy(payload, 8, out, 0, len - 36);
		return out;
	}

	/** Decrypts the embedded data blob with the built-in key; null on failure. */
	private byte[] loadEncryptedData()
	{
		try
		{
			byte[] key = new byte[16];
			System.arraycopy(unscrambleString("b97;4hef").getBytes(), 0, key, 0, 8);
			System.arraycopy(unscrambleString("g3bb1=26").getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Fills the guard strings from the decrypted data and builds the splash image from byte 80 on. */
	private void loadResources()
	{
		try
		{
			data = loadEncryptedData();
			int offset = 0;
			for (int i = 0; i < stringTable.length; i++)
			{
				// Each guard entry is the decimal text of a big-endian int, so the guards hash
				// that text, not the raw bytes. The table reads 4 bytes per entry from offset 0,
				// and the image starts at 80, so at most 20 entries fit before they overlap.
				stringTable[i] = "" + (((data[offset] & 255) << 24)
					| ((data[offset + 1] & 255) << 16)
					| ((data[offset + 2] & 255) << 8)
					| (data[offset + 3] & 255));
				offset += 4;
			}
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splashImage == null)
			{
				midlet.notifyDestroyed();
			}
		}
		catch (Exception e)
		{
			// A null blob from a failed decrypt lands here as an exception and ends the MIDlet.
			data = null;
			midlet.notifyDestroyed();
		}
	}

	public void launchMidlet() throws Exception
	{
		((GameMidlet)midlet).initApp();
		((GameMidlet)midlet).launchApp();
	}

	private void onStartup()
	{
	}

	public GameScreen(MIDlet midlet)
	{
		super(false);
		bufferSize = 64;
		endTime = 2048L;
		keyOffset = 0L;
		this.midlet = midlet;
		// keyOffset must already be 0 here, since the guards read it. The display is set even when
		// loading failed.
		loadResources();
		Display.getDisplay(this.midlet).setCurrent(this);
	}

	public void startThread()
	{
		new Thread(this).start();
	}

	public static boolean isStale0()
	{
		// keyOffset is a long, so the subtraction is done in long arithmetic and the int hash is
		// sign-extended. The constructor sets keyOffset to 0, so each guard compares the bare
		// hash.
		return hashString(stringTable[14]) - keyOffset != checkSeed14;
	}

	public static boolean isStale1()
	{
		return hashString(stringTable[7]) - keyOffset != checkLevelLabel;
	}

	public static boolean isStale2()
	{
		return hashString(stringTable[18]) - keyOffset != guardToken18;
	}

	// ---- Per-frame state handling ----

	/** Per-frame update for the current state. */
	private void updateState()
	{
		if (hashString(stringTable[8]) - keyOffset != guardKey8)
		{
			return;
		}
		switch (gameState2)
		{
			case 25:
				updateSlideIn();
				return;
			case 22:
			case 23:
				animatePanel();
				return;
			case 7:
				// Advances the chapter and saves only when it exceeds the highest chapter reached.
				selectedItem++;
				if (maxChapter < selectedItem)
				{
					maxChapter = selectedItem;
					saveSettings();
				}
				levelNumber = 0;
				nextState = 6;
				restartLevel();
				return;
			case 8:
				computeZoom();
				openPanel(2);
				return;
			case 6:
				// -1979 means no pending event. If the event has text, the text opens and this
				// frame's game logic is skipped. Otherwise the marker is cleared and play runs
				// this frame.
				if (pendingEvent != -1979)
				{
					String path = selectEventResource(pendingEvent);
					if (path != null)
					{
						pendingEvent = -1979;
						nextState = 6;
						openText(true, false);
						return;
					}
					pendingEvent = -1979;
				}
				else if (isPaused)
				{
					textBuffer.setLength(0);
					textBuffer.append(readString("4"));
					isPaused = false;
					nextState = 6;
					openText(true, true);
				}
				updateInput();
				updateTowers();
				updateGameLogic();
				updateUnits();
				updateEffects();
				updateAnimations();
				updateSparks();
				updateRings();
			default:
				break;
		}
	}

	/** Slides the bottom bar in or out; at the end switches to nextState, and state 11 shows the panel. */
	private void updateTransition()
	{
		if (hashString(stringTable[18]) - keyOffset != guardToken18)
		{
			return;
		}
		if (!transitionIn)
		{
			// From startTransition's -25, the outward slide reaches 10 after 7 frames. The inward
			// slide passes -37 at -40 after 10 frames, since -37 is not a multiple of 5.
			bottomMargin += 5;
			bottomBarDirty = true;
			if (bottomMargin >= 10)
			{
				transitionIn = true;
				gameState2 = nextState;
			}
		}
		else
		{
			bottomMargin -= 5;
			bottomBarDirty = true;
			if (bottomMargin <= -37)
			{
				transitionIn = false;
				gameState2 = nextState;
			}
		}
		// State 11 is never kept: it resets to 0 and hands the display to the panel.
		if (gameState2 == 11)
		{
			gameState2 = 0;
			initPanel();
			Display.getDisplay(GameMidlet.instance).setCurrent(hud);
			hud.activate();
			Thread.yield();
		}
	}

	/** RC4 key schedule. */
	private void initRc4(byte[] key)
	{
		int i;
		for (i = 0; i < 256; i++)
		{
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (i = 0; i < 256; i++)
		{
			// Key bytes are signed too and are masked by the & 255. An empty key makes i %
			// key.length throw.
			j = ((((j + rc4State[i]) + key[i % key.length])) & 255);
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	// ---- Array helpers (-1979 marks an empty slot) ----
	private static void clearArray(Object[] objects)
	{
		if (hashString(stringTable[18]) - keyOffset != guardToken18)
		{
			return;
		}
		for (int i = 0; i < objects.length; i++)
		{
			objects[i] = null;
		}
	}

	private static void fillEmpty(int[] data)
	{
		if (hashString(stringTable[8]) - keyOffset != guardKey8)
		{
			return;
		}
		int len = data.length;
		for (int i = 0; i < len; i++)
		{
			data[i] = -1979;
		}
	}

	private static int countFilled(int[] data)
	{
		if (hashString(stringTable[17]) - keyOffset != guardKey17)
		{
			return 0;
		}
		int count = 0;
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != -1979)
			{
				count++;
			}
		}
		return count;
	}

	private static void swapElements(int[] data, int i, int j)
	{
		if (hashString(stringTable[0]) - keyOffset != guardKey0)
		{
			return;
		}
		int temp = data[i];
		data[i] = data[j];
		data[j] = temp;
	}

	/** Moves the filled slots to the front, keeping their order. */
	private static void compactArray(int[] data)
	{
		if (hashString(stringTable[5]) - keyOffset != guardKey5)
		{
			return;
		}
		int dst = 0;
		for (int src = 0, len = data.length; src < len; src++)
		{
			if (data[src] != -1979)
			{
				if (dst != src)
				{
					data[dst] = data[src];
					data[src] = -1979;
				}
				dst++;
			}
		}
	}

	private static int indexOfEmpty(int[] data)
	{
		if (hashString(stringTable[5]) - keyOffset != guardKey5)
		{
			return 0;
		}
		int len = data.length;
		for (int i = 0; i < len; i++)
		{
			if (data[i] == -1979)
			{
				return i;
			}
		}
		return -1;
	}

	private void reloadLevel()
	{
		if (hashString(stringTable[14]) - keyOffset != checkSeed14)
		{
			return;
		}
		resetSparks();
		resetRings();
		fillEmpty(menuIds);
		loadLevel(selectedItem);
	}

	private void resetLevelState()
	{
		if (hashString(stringTable[12]) - keyOffset != checkSeed12)
		{
			return;
		}
		pendingEvent = -1979;
		resetPath();
		resetEnemyArrays();
		reloadLevel();
		resetScroll();
		resetView();
		resetTowers();
		initPanelLayout();
		initLayout();
		clearEffects();
		resetAnimations();
		hudDirty = true;
		bottomBarDirty = true;
	}

	private static void startTransition()
	{
		if (hashString(stringTable[11]) - keyOffset != guardKey11)
		{
			return;
		}
		bottomMargin = -25;
		transitionIn = false;
		// Always starts from the outward slide at margin -25. The caller sets nextState
		// afterwards.
		gameState2 = 4;
	}

	/** Loads the text resource shown after the selected level; returns its name, or null. */
	private String selectLevelResource()
	{
		if (hashString(stringTable[3]) - keyOffset != checkDelete)
			return null;
		String file = null;
		switch (selectedItem)
		{
			case 0:
				file = "/6.d";
				break;
			case 1:
				file = "/8.d";
				break;
			case 2:
				file = "/10.d";
				break;
			case 3:
				file = "/12.d";
				break;
			default:
				break;
		}
		if (file != null)
		{
			readTextResource(file);
		}
		return file;
	}

	/**
	 * Loads the selected level's text resource for the given event id; returns its name,
	 * or null when the level has no text for that event.
	 */
	private String selectEventResource(int beat)
	{
		if (hashString(stringTable[18]) - keyOffset != guardToken18)
		{
			return null;
		}
		String file = null;
		switch (selectedItem)
		{
		case 0:
			switch (beat)
			{
			case 0:
				file = "/1.d"; break;
			case 20:
				file = "/3.d"; break;
			case 22:
				file = "/4.d"; break;
			case 36:
				file = "/5.d"; break;
			default:
				break;
			}
			break;
		case 1:
			switch (beat)
			{
			case 0:
				file = "/7.d"; break;
			case 24:
				file = "/3.d"; break;
			case 27:
				file = "/4.d"; break;
			default:
				break;
			}
			break;
		case 2:
			switch (beat)
			{
			case 0:
				file = "/9.d"; break;
			case 19:
				file = "/3.d"; break;
			case 22:
				file = "/4.d"; break;
			default:
				break;
			}
			break;
		case 3:
			switch (beat)
			{
			case 0:
				file = "/11.d"; break;
			case 18:
				file = "/3.d"; break;
			case 20:
				file = "/4.d"; break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		if (file != null)
		{
			readTextResource(file);
		}
		return file;
	}

	private void updateGameLogic()
	{
		if (hashString(stringTable[18]) - keyOffset != guardToken18)
		{
			return;
		}
		if (health <= 0)
		{
			nextState = 16;
			readTextResource("13.d");
			playGameMusic();
			openText(false, false);
			return;
		}
		if (countFilled(enemyX2) == 0
		   && countActiveAnimations() == 0)
		{
			resetAnimations();
			bonusScore = countFilled(menuIds) - baseScore;
			int beat = nextPathStep();
			// -1 ends the path: chapters below 3 go on to state 7, the last one to state 15.
			if (beat == -1)
			{
				nextState = (selectedItem < 3 ? 7 : 15);
				selectLevelResource();
				playMenuMusic();
				openText(false, false);
				return;
			}
			if (beat != 0)
			{
				clearEffects();
				boolean digits = false;
				// The first two steps of the first level have their own text files; others show a message.
				if (selectedItem == 0 && levelNumber == 0)
				{
					readTextResource("2.d");
				}
				else if (selectedItem == 0 && levelNumber == 1)
				{
					readTextResource("14.d");
				}
				else
				{
					textBuffer.setLength(0);
					textBuffer.append(readString("57").toLowerCase());
					digits = true;
				}
				if (bonusScore > 0
				   && (ammo < 75 || health < 100))
				{
					// State 8 comes only with a bonus and with ammo or health below full.
					nextState = 8;
				}
				else
				{
					nextState = 6;
				}
				levelNumber++;
				backState = nextState;
				// The step is kept in pendingEvent so that the next state-6 frame can look up the
				// event text for it.
				pendingEvent = beat;
				openText(true, digits);
				saveGame();
				hudDirty = true;
				bottomBarDirty = true;
				return;
			}
			// A zero step opens no message here. It is stored, so the next state-6 frame shows
			// that step's event text.
			saveGame();
			pendingEvent = beat;
		}
	}

	/** Leaves states 15 and 16: shows the panel if it has the entry, then goes to the main menu. */
	private void handleLoadingScreen()
	{
		if (hashString(stringTable[17]) - keyOffset != guardKey17)
		{
			return;
		}
		switch (gameState2)
		{
		case 15:
		case 16:
			deleteSavedGame();
			initPanel();
			if (hud.isAvailable(itemCountA))
			{
				hud.open(itemCountA);
				Display.getDisplay(GameMidlet.instance).setCurrent(hud);
				hud.activate();
				Thread.yield();
			}
			else
			{
				// Without the entry the panel is dropped so that its memory can be reclaimed.
				hud = null;
				collectGarbage();
			}
			showMainMenu();
			if (hasContinue)
			{
				currentIndex = 0;
			}
			else
			{
				currentIndex = 1;
			}
			break;
		}
	}

	/** Remembers the state to go back to and starts the transition to state 18. */
	private void pauseGame()
	{
		if (hashString(stringTable[8]) - keyOffset != guardKey8)
		{
			return;
		}
		currentIndex = 0;
		// Back from the in-game settings (19), the state paused from is kept.
		if (gameState2 != 19)
		{
			backState = gameState2;
		}
		// Order matters: blinkTimer 2 maps to 8 first, which the next check then leaves alone.
		if ((backState == 21 || backState == 23) && blinkTimer == 2)
		{
			backState = 8;
		}
		if (backState == 21 || backState == 23)
		{
			backState = 6;
		}
		startTransition();
		nextState = 18;
		repaint();
	}

	/** The first call after startup is only counted; while playing, the game is paused. */
	public final void hideNotify()
	{
		if (hashString(stringTable[4]) - keyOffset != guardKey4)
		{
			return;
		}
		// The first hide after startup only advances gameState to 2 and never pauses.
		if (gameState == 1)
		{
			gameState++;
			return;
		}
		if (gameState2 == 6)
		{
			hudDirty = true;
			bottomBarDirty = true;
			pauseGame();
		}
	}

	private void restartAndPlay()
	{
		if (hashString(stringTable[5]) - keyOffset != guardKey5)
		{
			return;
		}
		resetAndRestartLevel();
		nextState = 6;
	}

	/** Clears what a new game starts without and no level reset touches: held keys, key repeat and the effect timer. */
	private static void resetGame()
	{
		keyState = 0;
		repeatTimer = 0;
		animTick2 = 0;
	}

	private void resetAndRestartLevel()
	{
		if (hashString(stringTable[8]) - keyOffset != guardKey8)
		{
			return;
		}
		resetGame();
		levelNumber = 0;
		itemCountA = 0;
		isPaused = false;
		hudDirty = true;
		bottomBarDirty = true;
		restartLevel();
	}

	private void restartLevel()
	{
		if (hashString(stringTable[14]) - keyOffset != checkSeed14)
		{
			return;
		}
		// Collects garbage before the level state is rebuilt.
		System.gc();
		resetLevelState();
		gameState2 = 14;
		repaint();
	}

	private void showMainMenu()
	{
		if (hashString(stringTable[5]) - keyOffset != guardKey5)
		{
			return;
		}
		hasContinue = hasSavedRecords();
		// Entry 0 needs a saved game; without one the cursor moves to entry 1.
		if (currentIndex == 0 && !hasContinue)
		{
			currentIndex = 1;
		}
		playTitleMusic();
		startTransition();
		nextState = 3;
		repaint();
		serviceRepaints();
	}
}
