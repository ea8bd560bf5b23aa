import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score screen. It shows the five best scores that the game keeps in highScoreNames and
 * highScores, and after a game whose score enters them it lets the player type a name with the
 * number keys (each key cycles through its letters), then stores the new five in record store "B"
 * as records of a UTF name and an int score. The game draws the frame, the rows and the soft-key
 * bars for it.
 */
public final class HudPanel extends Canvas
{
    /** Letters of the keys 0 to 9, in the order that repeated presses cycle through them. */
    private static final String[] KEY_LETTERS = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6",
        "pqrs7", "tuv8", "wxyz9"};

    /** A second press of the same key within this many milliseconds changes the last letter. */
    private static final long CYCLE_MILLIS = 1000;

    private static final int MAX_NAME_LENGTH = 10;

    private static final int SCORES = 5;

    public int top;

    public int titleY;

    /** First entry shown. */
    public int scrollOffset;

    /** The entry drawn highlighted. */
    public int selectedIndex;

    public int hintX;

    public int hintY;

    public int hintWidth;

    public int highlightColor;

    private final GameScreen game;

    private final Font font;

    private final int leftKey;

    private final int rightKey;

    private final int minNameLength;

    private final int x;

    private final int width;

    private final int screenWidth;

    private final int screenHeight;

    private int titleX;

    private int itemsX;

    private int itemsY;

    /** True while a name is being typed for newScore. */
    private boolean entering;

    /** True once an entry has been made, so that its row stays highlighted. */
    private boolean entered;

    private int newScore;

    private final StringBuffer name = new StringBuffer();

    private int lastKey;

    private long lastKeyTime;

    public HudPanel(String title, GameScreen game, Font font, int leftKey, int rightKey,
            int minNameLength, int x, int top, int width, int height, int screenWidth, int screenHeight)
    {
        setTitle(title);
        this.game = game;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.minNameLength = minNameLength;
        this.x = x;
        this.top = top;
        this.width = width;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void setTitleX(int titleX)
    {
        this.titleX = titleX;
    }

    public void setTitleY(int titleY)
    {
        this.titleY = titleY;
    }

    public void setItemsX(int itemsX)
    {
        this.itemsX = itemsX;
    }

    public void setItemsY(int itemsY)
    {
        this.itemsY = itemsY;
    }

    /** Whether score enters the five best: it must beat the fifth, as equal scores keep their place. */
    public boolean isAvailable(int score)
    {
        Vector scores = game.highScores;
        return scores.size() < SCORES
            || score > ((Integer) scores.elementAt(scores.size() - 1)).intValue();
    }

    /** Starts typing a name for score. */
    public void open(int score)
    {
        newScore = score;
        entering = true;
        entered = false;
        name.setLength(0);
        lastKey = 0;
    }

    /** Called once the panel is current: takes the whole screen and draws it. */
    public void activate()
    {
        setFullScreenMode(true);
        repaint();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        game.paintPanel(g);
        int pad = game.getTextPadding();
        int rowHeight = font.getHeight() + 2;
        if (entering)
        {
            g.setColor(highlightColor);
            g.drawString(game.getLabel(7) + " " + newScore, titleX, titleY, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(game.getLabel(8), titleX, titleY + rowHeight, Graphics.TOP | Graphics.LEFT);
            game.drawButton(g, x, itemsY + rowHeight, width, rowHeight, false, true);
            int nameX = itemsX + pad;
            int cursorX = nameX + font.stringWidth(name.toString());
            game.drawBox(g, cursorX, itemsY + rowHeight, font.charWidth('w') + 3, rowHeight + 1);
            g.setColor(0);
            g.drawString(name.toString(), nameX, itemsY + rowHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.setClip(hintX, 0, hintWidth, screenHeight);
            g.drawString(game.getLabel(12), hintX, hintY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            game.drawCenteredText(g, game.getLabel(11));
            game.drawText(g, game.getLabel(9));
            return;
        }
        g.setColor(16777215);
        g.drawString(game.getLabel(5), titleX, titleY, Graphics.TOP | Graphics.LEFT);
        String scoreLabel = game.getLabel(6);
        g.drawString(scoreLabel, x + width - game.getMarginX() - pad - font.stringWidth(scoreLabel),
            titleY, Graphics.TOP | Graphics.LEFT);
        for (int i = scrollOffset; i < game.highScores.size() && i < scrollOffset + SCORES; i++)
        {
            int y = itemsY + (i - scrollOffset) * rowHeight;
            boolean selected = entered && i == selectedIndex;
            game.drawButton(g, x, y, width, rowHeight, false, selected);
            g.setColor(selected ? 0 : 16777215);
            g.drawString(game.getLabel(i) + " " + game.highScoreNames.elementAt(i), itemsX + pad, y + 1,
                Graphics.TOP | Graphics.LEFT);
            String score = game.highScores.elementAt(i).toString();
            g.drawString(score, x + width - game.getMarginX() - pad - font.stringWidth(score), y + 1,
                Graphics.TOP | Graphics.LEFT);
        }
        game.drawCenteredText(g, game.getLabel(10));
    }

    protected void keyPressed(int keyCode)
    {
        if (!entering)
        {
            if (keyCode == leftKey)
            {
                game.exitToMenu();
            }
            return;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
        {
            typeKey(keyCode);
        }
        else if (keyCode == leftKey && name.length() > 0)
        {
            name.setLength(name.length() - 1);
            lastKey = 0;
        }
        else if (keyCode == rightKey && name.length() >= minNameLength)
        {
            store();
        }
        repaint();
    }

    /** Adds the key's first letter, or moves the last letter on when the key is pressed again soon. */
    private void typeKey(int keyCode)
    {
        String letters = KEY_LETTERS[keyCode - Canvas.KEY_NUM0];
        long now = System.currentTimeMillis();
        if (keyCode == lastKey && now - lastKeyTime < CYCLE_MILLIS && name.length() > 0)
        {
            int next = (letters.indexOf(name.charAt(name.length() - 1)) + 1) % letters.length();
            name.setCharAt(name.length() - 1, letters.charAt(next));
        }
        else if (name.length() < MAX_NAME_LENGTH)
        {
            name.append(letters.charAt(0));
        }
        lastKey = keyCode;
        lastKeyTime = now;
    }

    /** Puts the new entry in its place among the five, stores them and shows the list. */
    private void store()
    {
        Vector names = game.highScoreNames;
        Vector scores = game.highScores;
        int rank = 0;
        while (rank < scores.size() && ((Integer) scores.elementAt(rank)).intValue() >= newScore)
        {
            rank++;
        }
        names.insertElementAt(name.toString(), rank);
        scores.insertElementAt(new Integer(newScore), rank);
        while (scores.size() > SCORES)
        {
            names.removeElementAt(SCORES);
            scores.removeElementAt(SCORES);
        }
        try
        {
            try
            {
                RecordStore.deleteRecordStore("B");
            }
            catch (Exception missing)
            {
            }
            RecordStore store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < scores.size(); i++)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF((String) names.elementAt(i));
                out.writeInt(((Integer) scores.elementAt(i)).intValue());
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        entering = false;
        entered = true;
        selectedIndex = rank;
    }
}
