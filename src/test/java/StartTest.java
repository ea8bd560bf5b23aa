/*
 * Checks start-up through Phone: the sound prompt's texts after the splash, methods that return
 * nothing until the splash has run, and each soft-key answer to the prompt, kept across restarts
 * on the same store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: the splash, the guards it opens, and the sound prompt. */
public class StartTest
{
    @Test
    public void splashLeadsToTheSoundPromptWithItsTexts() throws Exception
    {
        Phone phone = Phone.start();
        phone.waitForPrompt();
        // readString looks a text up by its key string; 58, 60 and 61 give the prompt and its two
        // answers.
        assertEquals("Enable sound?", phone.call("readString", "58"));
        assertEquals("Yes", phone.call("readString", "60"));
        assertEquals("No", phone.call("readString", "61"));
        phone.close();
    }

    @Test
    public void guardedMethodsDoNothingBeforeTheSplashHasRun() throws Exception
    {
        Phone phone = Phone.start();
        // keyOffset below 2048 marks the splash as running, so image loading returns null and
        // allocateSprites leaves sprites unset.
        assertTrue("the splash is still running", ((Number) phone.field("keyOffset")).longValue() < 2048);
        assertNull(phone.call("loadImage", "/p.png"));
        phone.call("allocateSprites");
        assertNull(phone.field("sprites"));
        phone.waitForState(20);
        assertTrue(phone.call("loadImage", "/p.png") != null);
        phone.close();
    }

    @Test
    public void eachSoftKeyAnswersThePromptAndIsKept() throws Exception
    {
        Phone phone = Phone.startPastSplash();
        // The right soft key answers No: music is off and state 1, the first start picture,
        // follows.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.state());
        assertFalse(phone.flag("musicEnabled"));
        assertGameThreadCountsDown(phone);

        phone = Phone.restart(phone);
        phone.waitForPrompt();
        assertFalse("music off was kept in store A", phone.flag("musicEnabled"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        assertTrue(phone.flag("musicEnabled"));
        assertGameThreadCountsDown(phone);

        phone = Phone.restart(phone);
        phone.waitForPrompt();
        assertTrue("music on was kept in store A", phone.flag("musicEnabled"));
        phone.close();
    }

    private static void assertGameThreadCountsDown(final Phone phone) throws Exception
    {
        // The game thread must be running and bring frameCounter under 3000, so the picture's
        // count-down has begun.
        assertTrue(((Thread) phone.field("gameThread")).isAlive());
        phone.waitUntil("the first picture's count-down", new Phone.Check()
        {
            public boolean holds() throws Exception
            {
                return phone.intField("frameCounter") < 3000;
            }
        });
    }
}
