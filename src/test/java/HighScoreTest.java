/*
 * Checks the high-score panel: shown read-only from the menu, and at game end offered only to a
 * score above the fifth, where a multi-tap name is typed and the list is read back after a restart
 * on the same store. endGameWithScore forces the score and a zero health during the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** The high-score panel, from the main menu and at the end of a game. */
public class HighScoreTest
{
    /**
     * MIDP digit key codes equal the digits' character codes, 50 for 2.
     */
    private static final int KEY_2 = 50, KEY_3 = 51, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55;

    @Test
    public void theMenuShowsTheFiveDefaultScoresAndGoesBack() throws Exception
    {
        final Phone phone = Phone.startToMenu();
        // The menu starts on index 1, so three presses of 6 reach index 4, the high-score item.
        phone.press(KEY_6, KEY_6, KEY_6, KEY_5);
        phone.waitUntil("the high-score panel", panelShown(phone));
        assertEquals(Arrays.asList("player", "player", "player", "player", "player"), phone.field("highScoreNames"));
        assertEquals(Arrays.asList(20000, 15000, 10000, 5000, 1000), phone.field("highScores"));
        assertEquals("it only shows the list", Boolean.FALSE, Phone.fieldOf(phone.current(), "entering"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(3);
        assertTrue(phone.current() == phone.canvas());
        assertEquals("the cursor stays on high scores", 4, phone.intField("currentIndex"));
        phone.close();
    }

    @Test
    public void aQualifyingScoreIsEnteredUnderATypedNameAndKept() throws Exception
    {
        Phone phone = endGameWithScore(12345);
        phone.waitUntil("the high-score panel", panelShown(phone));
        Object panel = phone.current();
        assertTrue("the hint gives the lengths the panel takes", ((String) phone.call("getLabel", 12))
            .startsWith(Phone.fieldOf(panel, "minNameLength") + "-" + Phone.fieldOf(panel, "MAX_NAME_LENGTH") + " "));
        // With no name typed, the right soft key leaves the panel entering.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("a name needs a letter", Boolean.TRUE, Phone.fieldOf(panel, "entering"));
        // Three presses of 7 make one letter, the pause lets it be taken, two presses of 3 make
        // the next, and the letter from 2 is deleted by the left soft key.
        phone.press(KEY_7, KEY_7, KEY_7);
        Thread.sleep(1100);
        phone.press(KEY_3, KEY_3, KEY_2, Phone.LEFT_SOFT);
        assertEquals("re", Phone.fieldOf(panel, "name").toString());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.fieldOf(panel, "entering"));
        // 12345 falls between 15000 and 10000, so it takes row 2.
        assertEquals(2, Phone.fieldOf(panel, "selectedIndex"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(3);

        phone = Phone.restart(phone);
        phone.waitForPrompt();
        // The restart reads the list back from store; the old fifth score, 1000, has dropped off.
        assertEquals(Arrays.asList("player", "player", "re", "player", "player"), phone.field("highScoreNames"));
        assertEquals(Arrays.asList(20000, 15000, 12345, 10000, 5000), phone.field("highScores"));
        phone.close();
    }

    @Test
    public void aScoreThatDoesNotBeatTheFifthIsNotOffered() throws Exception
    {
        Phone phone = endGameWithScore(1000);
        phone.waitForState(3);
        assertTrue("an equal score keeps out, so no panel", phone.current() == phone.canvas());
        assertEquals(Arrays.asList(20000, 15000, 10000, 5000, 1000), phone.field("highScores"));
        phone.close();
    }

    /** Plays until the game is lost with the given score, and goes past the last text. */
    private static Phone endGameWithScore(int score) throws Exception
    {
        Phone phone = Phone.startToPlay();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(18);
        // The score and zero health are written while the pause menu shows; 5 then leads to the
        // closing text, state 24, which the last 5 passes.
        phone.set("itemCountA", score);
        phone.set("health", 0);
        phone.press(KEY_5);
        phone.waitForState(24);
        phone.press(KEY_5);
        return phone;
    }

    private static Phone.Check panelShown(final Phone phone)
    {
        return new Phone.Check()
        {
            public boolean holds() throws Exception
            {
                Object current = phone.current();
                return current != null && current.getClass().getName().equals("HudPanel");
            }
        };
    }
}
