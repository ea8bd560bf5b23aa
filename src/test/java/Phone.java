import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of the game on the phone: GameMidlet started by MicroEmulator's Headless host, in a
 * class loader of its own, so that each run starts with fresh statics as a phone's new VM would.
 * Record stores are files under user.home (the build points it into target/), kept per id, so
 * that a second Phone with the same id is a restart of the MIDlet.
 */
final class Phone implements AutoCloseable
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static int runs;

    private final String id;
    private final ClassLoader loader;
    private final Class<?> game;
    private final Object midlet;
    private final Object display;

    private Phone(String id) throws Exception
    {
        this.id = id;
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            urls.add(new File(entry).toURI().toURL());
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
            (Object) new String[] {"--rms", "file", "--id", id, "--resizableDevice", "176", "208", "--appclassloader", "system", "--quiet", "GameMidlet"});
        game = loader.loadClass("GameScreen");
        midlet = loader.loadClass("GameMidlet").getField("instance").get(null);
        Class<?> bridge = loader.loadClass("org.microemu.MIDletBridge");
        Object access = bridge.getMethod("getMIDletAccess", loader.loadClass("javax.microedition.midlet.MIDlet"))
            .invoke(null, midlet);
        display = loader.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(access);
        Class<?> displayAccess = loader.loadClass("org.microemu.DisplayAccess");
        keyPressed = displayAccess.getMethod("keyPressed", int.class);
        keyReleased = displayAccess.getMethod("keyReleased", int.class);
    }

    private final Method keyPressed;
    private final Method keyReleased;

    /** Starts the MIDlet with a new, empty record store. */
    static Phone start() throws Exception
    {
        return new Phone("run" + System.nanoTime() + "-" + (runs++));
    }

    /** Starts the MIDlet again on the record stores of an earlier run. */
    static Phone restart(Phone earlier) throws Exception
    {
        earlier.close();
        return new Phone(earlier.id);
    }

    /** Starts the MIDlet and waits past the splash for the sound prompt (state 20). */
    static Phone startPastSplash() throws Exception
    {
        Phone phone = start();
        phone.waitForPrompt();
        return phone;
    }

    /** Starts the MIDlet, turns music off and skips the pictures and loading to the main menu. */
    static Phone startToMenu() throws Exception
    {
        Phone phone = startPastSplash();
        phone.press(RIGHT_SOFT);
        phone.skipToMenu();
        return phone;
    }

    /** Starts the MIDlet and opens a new game: the first chapter's help (state 14), with the game idle. */
    static Phone startToHelp() throws Exception
    {
        Phone phone = startToMenu();
        phone.press(53);
        phone.waitForState(14);
        return phone;
    }

    /** Starts the MIDlet and a new game, and goes past the chapter's first text into play (state 6). */
    static Phone startToPlay() throws Exception
    {
        Phone phone = startToHelp();
        phone.press(53);
        phone.waitForState(24);
        phone.press(53);
        phone.waitForState(6);
        return phone;
    }

    /** From play, pauses and chooses save and quit, the pause menu's last item. */
    void saveAndQuit() throws Exception
    {
        waitForState(6);
        press(RIGHT_SOFT);
        waitForState(18);
        press(52, 53);
        waitForState(3);
    }

    /** Presses 5 through the start pictures and loading (states 1, 2, 17) until the main menu shows. */
    void skipToMenu() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (state() != 3 && System.currentTimeMillis() < end)
        {
            int state = state();
            if (state == 1 || state == 2 || state == 17)
            {
                press(53);
            }
            Thread.sleep(50);
        }
        waitForState(3);
    }

    /** Waits until the game canvas is on the screen with the sound prompt (state 20). */
    void waitForPrompt() throws Exception
    {
        waitUntil("the sound prompt", new Check()
        {
            public boolean holds() throws Exception
            {
                return state() == 20 && canvas() != null && current() == canvas();
            }
        });
    }

    /** Presses and releases a key through the host, and waits until the canvas has handled both. */
    void press(int keyCode) throws Exception
    {
        keyPressed.invoke(display, keyCode);
        keyReleased.invoke(display, keyCode);
        drainEvents();
    }

    void press(int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            press(keyCode);
        }
    }

    /** Holds a key as long as a thumb does, so that the game loop sees it in play. */
    void tap(int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            hold(keyCode);
            Thread.sleep(120);
            release(keyCode);
            Thread.sleep(60);
        }
    }

    void hold(int keyCode) throws Exception
    {
        keyPressed.invoke(display, keyCode);
        drainEvents();
    }

    void release(int keyCode) throws Exception
    {
        keyReleased.invoke(display, keyCode);
        drainEvents();
    }

    /** Waits until every event queued so far (keys, paints) has been handled. */
    void drainEvents() throws Exception
    {
        final Object done = new Object();
        final boolean[] ran = {false};
        Runnable marker = new Runnable()
        {
            public void run()
            {
                synchronized (done)
                {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        };
        Object lcdDisplay = lcdDisplay();
        lcdDisplay.getClass().getMethod("callSerially", Runnable.class).invoke(lcdDisplay, marker);
        synchronized (done)
        {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end)
            {
                done.wait(100);
            }
        }
    }

    /** The phone puts a screen of its own over the game, as an incoming call would. */
    void showOther() throws Exception
    {
        show(loader.loadClass("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call"));
    }

    void show(Object displayable) throws Exception
    {
        Object lcdDisplay = lcdDisplay();
        lcdDisplay.getClass().getMethod("setCurrent", loader.loadClass("javax.microedition.lcdui.Displayable"))
            .invoke(lcdDisplay, displayable);
        // The host queues the old screen's hideNotify only when the show event runs, behind the first marker.
        drainEvents();
        drainEvents();
    }

    /** The MIDlet's javax.microedition.lcdui.Display. */
    private Object lcdDisplay() throws Exception
    {
        return loader.loadClass("javax.microedition.lcdui.Display")
            .getMethod("getDisplay", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
    }

    /** The displayable on the phone's screen. */
    Object current() throws Exception
    {
        Object lcdDisplay = lcdDisplay();
        return lcdDisplay.getClass().getMethod("getCurrent").invoke(lcdDisplay);
    }

    /** Whether the MIDlet has ended, so that the host no longer holds it. */
    boolean destroyed() throws Exception
    {
        return loader.loadClass("org.microemu.MIDletBridge")
            .getMethod("getMIDletContext", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet) == null;
    }

    /** The game canvas that GameMidlet created. */
    Object canvas() throws Exception
    {
        Field field = midlet.getClass().getDeclaredField("game");
        field.setAccessible(true);
        return field.get(midlet);
    }

    int state() throws Exception
    {
        return intField("gameState2");
    }

    void waitForState(final int state) throws Exception
    {
        waitUntil("state " + state, new Check()
        {
            public boolean holds() throws Exception
            {
                return state() == state;
            }
        });
    }

    interface Check
    {
        boolean holds() throws Exception;
    }

    void waitUntil(String what, Check check) throws Exception
    {
        waitUntil(what, check, 20000);
    }

    void waitUntil(String what, Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + "; state is " + state());
            }
            Thread.sleep(10);
        }
    }

    /** A GameScreen field; an instance field is read from the game canvas. */
    Object field(String name) throws Exception
    {
        Field field = findField(game, name);
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas());
    }

    int intField(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    boolean flag(String name) throws Exception
    {
        return ((Boolean) field(name)).booleanValue();
    }

    int element(String array, int index) throws Exception
    {
        return java.lang.reflect.Array.getInt(field(array), index);
    }

    void set(String name, Object value) throws Exception
    {
        Field field = findField(game, name);
        field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas(), value);
    }

    /** Calls a GameScreen method on the game canvas, by name and argument count. */
    Object call(String name, Object... args) throws Exception
    {
        for (Method method : game.getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                try
                {
                    return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : canvas(), args);
                }
                catch (java.lang.reflect.InvocationTargetException e)
                {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of another class of the game, such as the high-score panel. */
    static Object fieldOf(Object owner, String name) throws Exception
    {
        Field field = findField(owner.getClass(), name);
        return field.get(owner);
    }

    private static Field findField(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Stops the game's loop so that the run leaves no busy thread behind. */
    public void close() throws Exception
    {
        Object canvas = canvas();
        if (canvas != null)
        {
            set("gameThread", null);
        }
    }
}
