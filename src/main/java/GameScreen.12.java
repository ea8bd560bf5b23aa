import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: shared game state, the per-frame state machine, level text selection,
 * and the startup data decryption (RC4 keyed by SHA-1) with its integrity checks.
 * A guarded method does nothing unless the hash of its stringTable entry matches its guard value.
 */
public final class GameScreen extends GameCanvas implements Runnable
{

	public static Image backgroundImage;
	public static Image[] images;
	public static Sprite[] sprites;
	public Hashtable loadedResources;
	public static int lineHeight;
	public static int gameState2;
	public static int nextState;
	public static int backState;
	public static boolean actionPressed;
	public static boolean musicOn;
	public int offsetY;
	public int scrollOffset;
	private Player musicPlayer;
	public HudPanel hud;
	public int scrollX;
	public int scrollY;
	public static int bonusScore;
	public static int archerCount;
	public static int cannonCount;
	public static int pendingRemove;
	public static int blinkTimer;
	public static int cursor;
	public static int bossHealth;
	public static int bulletCount;
	public static int bonus;
	public static int headerX;
	public static int headerRight;
	public static int currentLevelIndex;
	public static int currentRange;
	public static int currentCost;
	public static int currentDelay;
	public static int spareCount;
	public static int nextRange;
	public static int nextCost;
	public static int nextDelay;
	public static int amount;
	public static int bonusTimer;
	public static int iconWidth;
	public static int flashTimer;
	public static int altitude;
	public static int bubbleCount;
	public static Image coinImage;
	public int countdown;
	public static int animFrame;
	public static int activeLine;
	public static int fuel;
	public static int gravity;
	public static int heartCount;
	public static int iconIndex;
	public static int creditsScroll;
	public static int gameTick;
	public static int lifeBonus;
	public static int itemCountA;
	public static int health;
	public static int ammo;
	public static int[] enemyX2;
	public static byte[] enemyType3;
	public static int baseScore;
	public static boolean hasContinue;
	public static int selectedItem;
	public static int levelNumber;
	public static int maxChapter;
	public static boolean hudDirty;
	public static boolean bottomBarDirty;
	public static int[] menuIds;
	public int checksum;
	public static int currentIndex;
	public static boolean transitionIn;
	public static int bottomMargin;
	public static boolean isPaused;
	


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
				animateTransition();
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
				setScreen(2);
				return;
			case 6:
				// -1979 means no pending event. If the event has text, the text opens and this
				// frame's game logic is skipped. Otherwise the marker is cleared and play runs
				// this frame.
				if (checksum != -1979)
				{
					String path = selectEventResource(checksum);
					if (path != null)
					{
						checksum = -1979;
						nextState = 6;
						openText(true, false);
						return;
					}
					checksum = -1979;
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
				updateTimers();
				updateGameLogic();
				updateUnits();
				updateEffects();
				updateEnemies();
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
		checksum = -1979;
		resetPath();
		resetBoard();
		reloadLevel();
		resetScroll();
		resetView();
		resetTowers();
		resetScoreText();
		initLayout();
		clearEffects();
		resetEnemies();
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
		   && countActiveEnemies() == 0)
		{
			resetEnemies();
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
				// The step is kept in checksum so that the next state-6 frame can look up the
				// event text for it.
				checksum = beat;
				openText(true, digits);
				saveGame();
				hudDirty = true;
				bottomBarDirty = true;
				return;
			}
			// A zero step opens no message here. It is stored, so the next state-6 frame shows
			// that step's event text.
			saveGame();
			checksum = beat;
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
		backState = gameState2;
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

	public static final StringBuffer textBuffer;
	public static final StringBuffer textBuffer2;


	private static int gameState;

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

	private int bufferSize;
	private long endTime;
	private static long keyOffset;
	private static String[] stringTable;
	private static MIDlet midlet;
	private static byte[] data;
	private Image splashImage;
	private byte headerTag = 2;

	private static int guardKey0 = 19526;
	private static long checkDelete = -1256792633;
	private static int guardKey4 = 456141970;
	private static long guardKey5 = 1319798952;
	private static long checkLevelLabel = 3172581;
	private static int guardToken18 = 466586879;
	private static int guardKey8 = 987902690;
	private static long guardKey11 = -72193853;
	private static int checkSeed12 = 19526;
	private static int checkSeed14 = -1671684058;
	private static long guardKey17 = 768838447;

}
