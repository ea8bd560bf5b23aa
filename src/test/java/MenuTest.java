/*
 * Drives the main menu, instructions, settings and quit with keypad codes, reading the game
 * canvas's menu list, cursor and settings fields. Continue sits at index 0 and is skipped until a
 * game is saved; settings are kept only by the right soft key, as restarts on the same store show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** The main menu, instructions, settings and quit, driven by the phone's keys. */
public class MenuTest
{
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    @Test
    public void mainMenuMovesBothWaysAndWrapsPastContinueWithoutASave() throws Exception
    {
        Phone phone = Phone.startToMenu();
        assertEquals(1, phone.intField("currentIndex"));
        // From index 1, four presses of 6 reach Quit at index 5, and one more wraps to New game,
        // skipping Continue at 0 because there is no save.
        phone.press(KEY_6, KEY_6, KEY_6, KEY_6);
        assertEquals("Quit", selected(phone));
        phone.press(KEY_6);
        assertEquals("New game", selected(phone));
        phone.press(KEY_4);
        assertEquals("Quit", selected(phone));
        phone.press(KEY_4, KEY_4, KEY_4);
        assertEquals("Instructions", selected(phone));
        phone.close();
    }

    @Test
    public void continueIsOfferedOnceAGameIsSaved() throws Exception
    {
        Phone phone = Phone.startToMenu();
        phone.press(KEY_5);
        // 5 starts a new game at the chapter help (14), 5 again shows the text (24), and the last
        // 5 enters play, where saveAndQuit can pause.
        phone.waitForState(14);
        phone.press(KEY_5);
        phone.waitForState(24);
        phone.press(KEY_5);
        phone.saveAndQuit();
        // Saving puts the cursor on Continue, and from then on the wrap includes it both ways.
        assertEquals("Continue", selected(phone));
        phone.press(KEY_4);
        assertEquals("Quit", selected(phone));
        phone.press(KEY_6);
        assertEquals("Continue", selected(phone));
        phone.close();
    }

    @Test
    public void instructionsPageBothWaysAndStopAtBothEnds() throws Exception
    {
        Phone phone = Phone.startToMenu();
        phone.press(KEY_6, KEY_5);
        phone.waitForState(13);
        // Pages are the ceiling of the text lines, counted as items less two, over lines per page:
        // 23 lines at 10 give (23+9)/10 = 3.
        int lines = ((Vector<?>) phone.field("items")).size() - 2;
        int perPage = phone.intField("linesPerPage");
        int pages = phone.intField("pageCount");
        assertEquals((lines + perPage - 1) / perPage, pages);
        assertTrue("the instructions fill more than one page", pages > 1);
        // 2 on the first page and, below, 8 on the last leave the page unchanged.
        phone.press(KEY_2);
        assertEquals(0, phone.intField("pageIndex"));
        for (int page = 1; page < pages; page++)
        {
            phone.press(KEY_8);
            assertEquals(page, phone.intField("pageIndex"));
        }
        phone.press(KEY_8);
        assertEquals(pages - 1, phone.intField("pageIndex"));
        phone.press(KEY_2);
        assertEquals(pages - 2, phone.intField("pageIndex"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(3);
        assertEquals("Instructions", selected(phone));
        phone.close();
    }

    @Test
    public void settingsChangeEachRowAndTheRightSoftKeyKeepsThem() throws Exception
    {
        Phone phone = openSettings(Phone.startToMenu());
        // Row 0 starts with vibration on, so 5 turns it off; music starts off after No at the
        // sound prompt, so 6 on row 1 turns it on.
        phone.press(KEY_5);
        assertFalse("row 0, vibration, toggles", phone.flag("effectsEnabled"));
        phone.press(KEY_8, KEY_6);
        assertTrue("row 1, music, toggles", phone.flag("musicEnabled"));
        phone.press(KEY_6);
        assertFalse(phone.flag("musicEnabled"));
        // From volume 50, the presses 6, 6, 4, 6 give 50+5+5-5+5 = 60, and the next 8 from row 2
        // wraps to row 0.
        phone.press(KEY_8, KEY_6, KEY_6, KEY_4, KEY_6);
        assertEquals("row 2, volume, moves by 5", 60, ((Number) phone.field("volume")).intValue());
        phone.press(KEY_8);
        assertEquals("the rows wrap", 0, phone.intField("scrollPosition"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(3);
        assertEquals("Settings", selected(phone));

        phone = Phone.restart(phone);
        phone.waitForPrompt();
        assertFalse(phone.flag("effectsEnabled"));
        assertFalse(phone.flag("musicEnabled"));
        assertEquals(60, ((Number) phone.field("volume")).intValue());
        phone.close();
    }

    @Test
    public void theLeftSoftKeyRestoresTheStoredSettings() throws Exception
    {
        Phone phone = openSettings(Phone.startToMenu());
        // 5 turns vibration off, 2 from row 0 wraps up to the volume row, and two presses of 4
        // lower 50 to 40.
        phone.press(KEY_5, KEY_2, KEY_4, KEY_4);
        assertFalse(phone.flag("effectsEnabled"));
        assertEquals(40, ((Number) phone.field("volume")).intValue());
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(3);
        assertTrue(phone.flag("effectsEnabled"));
        assertFalse("music stays as the sound prompt stored it", phone.flag("musicEnabled"));
        assertEquals(50, ((Number) phone.field("volume")).intValue());

        phone = Phone.restart(phone);
        phone.waitForPrompt();
        assertTrue(phone.flag("effectsEnabled"));
        assertEquals(50, ((Number) phone.field("volume")).intValue());
        phone.close();
    }

    @Test
    public void quitEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.startToMenu();
        phone.press(KEY_4);
        assertEquals("Quit", selected(phone));
        // From New game, 4 wraps to Quit; choosing it ends the MIDlet, so the host keeps no
        // context for it.
        phone.press(KEY_5);
        assertTrue(phone.destroyed());
        phone.close();
    }

    private static Phone openSettings(Phone phone) throws Exception
    {
        phone.press(KEY_6, KEY_6, KEY_5);
        phone.waitForState(10);
        return phone;
    }

    private static String selected(Phone phone) throws Exception
    {
        return ((Vector<?>) phone.field("mainMenuItems")).elementAt(phone.intField("currentIndex")).toString();
    }
}
