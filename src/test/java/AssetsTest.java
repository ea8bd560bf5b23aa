/*
 * Starts the game to its main menu and checks that loading finished: every image index in IMAGES
 * and every sprite index in SPRITES holds an object, and the menu cursor sits at index 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pictures and tunes the start-up loads. */
public class AssetsTest
{
    /** The images initSprites loads, and the ones it cuts into sprites. */
    private static final int[] IMAGES = {0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33,
        35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38,
        34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12};
    private static final int[] SPRITES = {11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 35, 41, 51,
        43, 49, 57, 54, 60, 52, 50, 42, 40, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12};

    @Test
    public void loadingEndsWithEverySpriteAndTheMainMenu() throws Exception
    {
        Phone phone = Phone.startToMenu();
        assertTrue(phone.flag("assetsLoaded"));
        Object[] images = (Object[]) phone.field("images");
        // Only the listed indices are checked; slots left out of IMAGES may stay null.
        for (int index : IMAGES)
        {
            assertNotNull("image " + index, images[index]);
        }
        // Every index in SPRITES also appears in IMAGES, so these are loaded images that were also
        // cut into sprites.
        Object[] sprites = (Object[]) phone.field("sprites");
        for (int index : SPRITES)
        {
            assertNotNull("sprite " + index, sprites[index]);
        }
        // After a plain start the main menu's cursor rests on index 1.
        assertEquals(1, phone.intField("currentIndex"));
        phone.close();
    }
}
