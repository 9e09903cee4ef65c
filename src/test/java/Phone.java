import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless, as the phone does, and plays it by keys one frame
 * apart. What the game keeps private is read by reflection.
 */
class Phone
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';
    static final long TIMEOUT = 60000;

    static Game game;
    static GameCanvas canvas;

    static void start() throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Game", "--propertiesjad", "src/main/jad/game.jad" });
        long end = System.currentTimeMillis() + TIMEOUT;
        while ((game = (Game) MIDletBridge.getCurrentMIDlet()) == null)
        {
            check(end, "the MIDlet to start");
        }
        canvas = game.gameCanvas;
    }

    static void check(long end, String what) throws InterruptedException
    {
        if (System.currentTimeMillis() > end)
        {
            throw new AssertionError("timed out waiting for " + what + " on screen " + screen());
        }
        Thread.sleep(10);
    }

    static Object get(Object owner, Class<?> type, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static Object get(String name)
    {
        return get(canvas, GameCanvas.class, name);
    }

    static Object call(Class<?> type, String name, Class<?>[] types, Object... args)
    {
        try
        {
            Method method = type.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static int screen()
    {
        return (Integer) get("screenId");
    }

    static Tournament state()
    {
        return (Tournament) get("gameState");
    }

    static String[] lines()
    {
        return ((String[][]) get("itemLabels"))[0];
    }

    /** The wrapped lines of a text screen, joined again. */
    static String text()
    {
        StringBuilder all = new StringBuilder();
        for (String line : lines())
        {
            all.append(line);
        }
        return all.toString();
    }

    static String popup()
    {
        return (Boolean) get("popupActive") ? (String) get("popupText") : null;
    }

    /** Presses a key and returns once the frame that read it is over. */
    static void key(int code) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        canvas.keyPressed(code);
        while ((Integer) get("lastKeyCode") != 0)
        {
            check(end, "key " + code);
        }
        long frame = (Long) get("frameStart");
        while ((Long) get("frameStart") == frame)
        {
            check(end, "the frame after key " + code);
        }
    }

    static void keys(int code, int times) throws InterruptedException
    {
        for (int n = 0; n < times; n++)
        {
            key(code);
        }
    }

    static void waitScreen(int id) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (screen() != id)
        {
            check(end, "screen " + id);
        }
    }

    /** Moves the list cursor to a row and chooses it. */
    static void choose(int row) throws InterruptedException
    {
        while ((Integer) get("listCursor") != row)
        {
            key((Integer) get("listCursor") < row ? DOWN : UP);
        }
        key(FIRE);
    }

    /** Opens the icon menu's category and slot, as the hub shows it. */
    static void menu(int category, int slot) throws InterruptedException
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        if (!canvas.menuOpen)
        {
            key(LEFT_SOFT);
        }
        if (canvas.selectionMode != 0)
        {
            key(UP);
        }
        while (canvas.selectedCategory != category)
        {
            check(end, "icon menu category " + category);
            key(RIGHT);
        }
        key(DOWN);
        while (canvas.selectedIndex != slot)
        {
            check(end, "icon menu slot " + slot);
            key(RIGHT);
        }
        key(FIRE);
    }

    /** Ends every injury and suspension, so that a random one in an earlier match changes nothing. */
    static void heal()
    {
        call(Tournament.class, "resetStatus", new Class[0]);
    }

    /** Leaves a popup with fire and checks its text. */
    static void dismiss(String text) throws InterruptedException
    {
        org.junit.Assert.assertEquals(text, popup());
        key(FIRE);
    }
}
