import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * All game state is held in static fields, so every GameScreen instance reads and writes the same
 * arrays and counters.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	/**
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

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Computed once at class load from the small system font. For example, a baseline position of
	 * 12 gives a line pitch of 14 pixels. This field must stay declared after font, because static
	 * fields initialize top to bottom. Assigning a new font later does not update this value.
	 */
	public static int lineHeight = font.getBaselinePosition() + 2;

	public static int gameState2;
	public static int frameCounter = 3000;
	private static long lastFrameTime = 0L;
	/**
	 * 9999 is outside the range of the MIDP game action constants, so until a key is handled this
	 * value matches no action.
	 */
	public static int lastGameAction = 9999;
	public static int keyState = 0;
	public static boolean paused = false;

	public static int level = 0;
	/**
	 * Both stores start null.
	 */
	public static RecordStore recordStore = null;
	public static RecordStore auxRecordStore = null;
	/**
	 * A single generator, seeded at class load and shared by every caller.
	 */
	public static final Random random = new Random();

	/**
	 * Stays null until a map is assigned. Indexing it before then throws NullPointerException.
	 */
	public static byte[][] mapData = (byte[][])null;
	/**
	 * These five arrays all hold 50 entries, so any index in 0..49 is valid for each of them. A
	 * 51st entry does not fit.
	 */
	public static int[] enemyType = new int[50];
	public static int[] enemyX = new int[50];
	public static int[] enemyType2 = new int[50];
	public static int[] costs = new int[50];
	public static int[] enemyLife = new int[50];
	public static int animTick2 = 0;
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
	public static int viewCenter = 80;
	public static int repeatTimer = 0;
	/**
	 * The arrays from here through npcTarget all hold 40 entries. The byte-typed ones can only
	 * store -128..127, so larger values wrap.
	 */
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
	/**
	 * The path arrays hold 60 entries each. pathX, pathDirection, pathContinue and pathTurn are
	 * bytes, so values outside -128..127 wrap.
	 */
	public static int[] pathSteps = new int[60];
	public static byte[] pathX = new byte[60];
	public static byte[] pathDirection = new byte[60];
	public static byte[] pathContinue = new byte[60];
	public static byte[] pathTurn = new byte[60];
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
	public static int maxChapter = 0;
	public static int barHeight = 14;
	/**
	 * menuIds and menuCosts each hold 15 entries, indices 0..14.
	 */
	public static int[] menuIds = new int[15];
	public static int[] menuCosts = new int[15];
	/**
	 * 20 slots, all null at the start.
	 */
	private static String[] stringTable = new String[20];
	/**
	 * Holds exactly 575 bytes. The static block below writes 575 values in sequence, so the length
	 * and the number of writes must change together. Too few slots throws
	 * ArrayIndexOutOfBoundsException during class initialization. Too many leaves trailing zeros.
	 */
	private static byte[] data = new byte[575];
	/**
	 * Starts at 0 and is private. gameState2 is a separate public field that also defaults to 0.
	 */
	private static int gameState = 0;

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
}
