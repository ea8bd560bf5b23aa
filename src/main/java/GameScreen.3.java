import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Image backgroundImage;
    public static final StringBuffer textBuffer;
    public static final StringBuffer messageBuffer;
    public static Image[] images;
    public static Sprite[] sprites;
    public int imageCount;
    public int currentIndex2;
    public static int charSpacing;
    public static int fontHeight;
    public Hashtable loadedResources;
    public static Font font;
    public static int lineHeight;
    public static int gameState2;
    public static int nextState;
    public static int backState;
    public static int frameCounter;
    private static long lastFrameTime;
    public Thread gameThread;
    public static int lastGameAction;
    public static int keyState;
    public static boolean paused;
    public static int level;
    public static boolean leftSoftKey;
    public static boolean fullScreen;
    public static boolean actionPressed;
    public static boolean gameOver;
    public static boolean needsRedraw;
    public static boolean musicOn;
    public static boolean downHeld;
    public static boolean backHeld;
    public int cursorX;
    public int cursorY;
    public static boolean musicEnabled;
    public static byte difficulty;
    public static boolean effectsEnabled;
    public int animationFrame;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int stage;
    public static int stageTimer;
    public static int bonusPoints;
    public static int comboCount;
    public static int transitionTimer;
    public static boolean assetsLoaded;
    public static boolean hasContinue;
    public static int selectedItem;
    public static int maxChapter;
    public static boolean hudDirty;
    public static boolean bottomBarDirty;
    public Vector items;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public ItemListView itemList;
    public static int currentIndex;
    public static int scrollPosition;
    private Vector mainMenuItems;
    private Vector labels;
    private static String[] stringTable;
    private int bufferSize;
    private long endTime;
    private static long keyOffset;
    private byte startupPhase = 2;
    private int splashX;
    private int splashY;
    private int splashWidth;
    private int splashHeight;
    private static int gameState;
    // integrity-check constants, compared against hashString(stringTable[n]) - keyOffset
    private static int guardKey0 = 19526;
    private static int guardKey4 = 456141970;
    private static long guardKey5 = 1319798952;
    private static int guardToken6 = -126577053;
    private static int guardToken10 = 520471573;
    private static long guardKey11 = -72193853;
    private static int checkSeed14 = -1671684058;
    private static long guardKey15 = 2080603819;
    private static int checkCreate = 285017570;
    private static long guardKey17 = 768838447;
    private static int guardToken18 = 466586879;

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
            is = openResource(((java.lang.Object)this).getClass(), "/s.b");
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
        // Flags can be true only while paused, and keyPressed sets that. Soft keys -6 and -7 are
        // compared by absolute value, so either sign matches.
        leftSoftKey = paused && Math.abs(key) == Math.abs(-6);
        fullScreen = paused && Math.abs(key) == Math.abs(-7);
        // 48 to 57 are the key codes for '0' to '9'. Game actions are the Canvas constants: 1 UP,
        // 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        actionPressed = paused && (key == 53 || lastGameAction == 8);
        gameOver = paused && (key == 52 || lastGameAction == 2);
        needsRedraw = paused && (key == 54 || lastGameAction == 5);
        musicOn = paused && (key == 50 || lastGameAction == 1);
        downHeld = paused && (key == 56 || lastGameAction == 6);
        backHeld = paused && key == 48;
    }

    private void resetKeys() {
        if (guardKey15 != hashString(stringTable[15]) - keyOffset) return;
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
                if (fullScreen && gameState2 != 24 && gameState2 != 25) {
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
        paused = true;
        level = keyCode;
        lastGameAction = 9999;
        // Soft keys are never passed to getGameAction, which may throw IllegalArgumentException
        // for codes the device does not map.
        if (Math.abs(level) != Math.abs(-6) && Math.abs(level) != Math.abs(-7))
            lastGameAction = getGameAction(level);
        // All four handlers get the same key and each switches on gameState2. A state change made
        // by one is seen by those after it within the same press.
        handleKeyInput(level);
        handleInput(level);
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
                finishLoading();
                return;
            }
            if (maxChapter == 0) {
                selectedItem = 0;
                stopMidi();
                finishLoading();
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
            ItemListView.prepare();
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
            resetSession();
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
                if (gameOver) {
                    // The lowest selectable entry is 0 with a continue and 1 without. Moving past
                    // either end wraps.
                    if (currentIndex > (hasContinue ? 0 : 1))
                        currentIndex--;
                    else
                        currentIndex = mainMenuItems.size() - 1;
                    refreshScreen();
                    return;
                }
                if (needsRedraw) {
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
                if (musicOn) {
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
                // The settings rows are 0 effects, 1 music and 2 difficulty. Up and down wrap
                // through the three.
                if (musicOn) {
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
                if (needsRedraw) {
                    if (scrollPosition == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                            stopMidi();
                        else if (gameState2 == 10)
                            playTitleMusic();
                    }
                    if (scrollPosition == 2) {
                        // Steps of 5 keep difficulty within 0 to 100 as long as it starts at a
                        // multiple of 5.
                        if (difficulty < 100)
                            difficulty += 5;
                        setVolume(difficulty);
                    }
                    if (scrollPosition == 0) {
                        effectsEnabled = !effectsEnabled;
                        if (effectsEnabled)
                            vibrate(0xC8);
                    }
                    refreshScreen();
                }
                if (gameOver) {
                    if (scrollPosition == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled)
                            stopMidi();
                        else if (gameState2 == 10)
                            playTitleMusic();
                    }
                    if (scrollPosition == 2) {
                        if (difficulty > 0)
                            difficulty -= 5;
                        setVolume(difficulty);
                    }
                    if (scrollPosition == 0)
                        effectsEnabled = !effectsEnabled;
                    refreshScreen();
                }
                if (actionPressed) {
                    // Fire toggles rows 0 and 1 but leaves difficulty unchanged.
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
                if (fullScreen) {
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
                } else if (musicOn) {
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
                if (gameOver) {
                    // The cursor wraps around the labels list in both directions.
                    if (currentIndex > 0)
                        currentIndex--;
                    else
                        currentIndex = labels.size() - 1;
                    refreshScreen();
                }
                if (needsRedraw) {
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
}
