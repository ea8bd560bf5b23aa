import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone creates. startApp shows the start-up splash, whose thread, once the
 * splash has run, calls initApp and launchApp to create the game canvas and make it current.
 */
public final class GameMidlet extends MIDlet
{
    /** The running MIDlet; GameScreen finds its Display through it. */
    public static GameMidlet instance;

    private GameScreen splash;

    private GameScreen game;

    public GameMidlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        // startApp runs again when the phone resumes a paused MIDlet; the splash starts once.
        if (splash == null)
        {
            splash = new GameScreen(this);
            // The splash counts only the frames it is shown for, so its thread starts once the
            // display has made it current: a call made serially runs after that change.
            Display.getDisplay(this).callSerially(new Runnable()
            {
                public void run()
                {
                    splash.startThread();
                }
            });
        }
    }

    protected void pauseApp()
    {
    }

    /** Stops the music and the game loop, which ends once its thread is cleared. */
    protected void destroyApp(boolean unconditional)
    {
        if (game != null)
        {
            game.stopMidi();
            game.gameThread = null;
        }
    }

    /** Creates the game canvas. */
    public void initApp()
    {
        game = new GameScreen();
    }

    /** Makes the game canvas current. */
    public void launchApp()
    {
        Display.getDisplay(this).setCurrent(game);
    }

    /** Ends the MIDlet. */
    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
