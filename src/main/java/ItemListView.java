import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines that fit a width and draws a run of those lines inside a box. The Vector
 * that wrapText returns starts with two entries that are not lines (the width the text was
 * wrapped to and the number of lines), so that the callers' paging counts size() - 2 lines and
 * their first index 0 is the first line.
 */
public final class ItemListView
{
    /** Row pitch before the caller's line gap; GameScreen sets it to its own line height. */
    public int lineHeight;

    private Font font = Font.getDefaultFont();

    /** The line being built while wrapping. */
    private static final StringBuffer line = new StringBuffer();

    public void setFont(Font font)
    {
        this.font = font;
    }

    /** Drops whatever a previous wrap left in the line buffer. */
    public static void reset()
    {
        line.setLength(0);
    }

    /**
     * Breaks text at its own line breaks and between words so that each line fits width pixels;
     * a word wider than the width is cut between characters.
     */
    public Vector wrapText(String text, int width)
    {
        Vector lines = new Vector();
        lines.addElement(new Integer(width));
        lines.addElement(new Integer(0));
        // A line break ends the line before it, so text that ends with one has no empty last line.
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            if (paragraph.endsWith("\r"))
            {
                paragraph = paragraph.substring(0, paragraph.length() - 1);
            }
            wrapParagraph(paragraph, width, lines);
            start = end + 1;
        }
        lines.setElementAt(new Integer(lines.size() - 2), 1);
        return lines;
    }

    private void wrapParagraph(String paragraph, int width, Vector lines)
    {
        line.setLength(0);
        int i = 0;
        int n = paragraph.length();
        while (i < n)
        {
            int wordEnd = paragraph.indexOf(' ', i);
            if (wordEnd < 0)
            {
                wordEnd = n;
            }
            String word = paragraph.substring(i, wordEnd);
            String joined = line.length() == 0 ? word : line.toString() + " " + word;
            if (font.stringWidth(joined) <= width)
            {
                line.setLength(0);
                line.append(joined);
            }
            else
            {
                if (line.length() > 0)
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                // A word that alone is too wide is cut where the width runs out.
                while (font.stringWidth(word) > width && word.length() > 1)
                {
                    int cut = word.length() - 1;
                    while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width)
                    {
                        cut--;
                    }
                    lines.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            i = wordEnd + 1;
        }
        lines.addElement(line.toString());
        line.setLength(0);
    }

    /**
     * Draws the lines from index first on, one row of lineHeight + gap pixels each, from the top of
     * the box down for as many whole rows as its height holds. align 0 puts each line at the left
     * edge, 1 centres it in the width. The colour is the caller's.
     */
    public void drawLines(Vector items, int first, int x, int y, int width, int height, Graphics g,
            int align, int gap)
    {
        g.setFont(font);
        int pitch = lineHeight + gap;
        for (int row = 0; first + row < items.size() - 2 && (row + 1) * pitch <= height; row++)
        {
            String text = (String) items.elementAt(first + row + 2);
            int lineX = align == 1 ? x + (width - font.stringWidth(text)) / 2 : x;
            g.drawString(text, lineX, y + row * pitch, Graphics.TOP | Graphics.LEFT);
        }
    }
}
