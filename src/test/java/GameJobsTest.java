import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job of shared/JOBS.md, played by keys on the MIDlet that MicroEmulator starts. The tests
 * run in order on one game, each from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends Phone
{
    static String[][] t;
    static List<Integer> splash = new ArrayList<Integer>();

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (screen() != 2 && System.currentTimeMillis() < end)
        {
            if (splash.isEmpty() || splash.get(splash.size() - 1) != screen())
            {
                splash.add(screen());
            }
            Thread.sleep(5);
        }
        t = GameCanvas.texts;
    }

    /** Job 1: the splash chain and intro lead to the main menu, with options and texts loaded. */
    @Test
    public void t01Start() throws Exception
    {
        assertEquals(2, screen());
        assertTrue(splash.toString(), splash.containsAll(java.util.Arrays.asList(1, 33, 34, 35)));
        assertTrue(splash.indexOf(1) < splash.indexOf(33) && splash.indexOf(34) < splash.indexOf(35));
        RecordStore options = RecordStore.openRecordStore("fmoptions", false);
        assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 }, options.getRecord(1));
        options.closeRecordStore();
        assertEquals("New game", lines()[0]);
        assertEquals(6, lines().length);
    }

    /** Job 2: league list, team list with budgets, back one step each, then welcome and hub. */
    @Test
    public void t02NewGame() throws Exception
    {
        key(FIRE);
        waitScreen(7);
        assertEquals("England", lines()[0]);
        key(FIRE);
        waitScreen(8);
        Deck first = state().groups[0][0];
        assertEquals(first.label, lines()[0]);
        assertEquals(Tournament.formatRound(first.stopped), ((String[][]) get("itemLabels"))[1][0]);
        key(LEFT_SOFT);
        waitScreen(7);
        key(LEFT_SOFT);
        waitScreen(2);
        key(FIRE);
        waitScreen(7);
        choose(1);
        waitScreen(8);
        Deck chosen = state().groups[1][0];
        key(FIRE);
        waitScreen(55);
        assertSame(chosen, Tournament.self);
        assertEquals(1, state().groupIndex);
        assertEquals(chosen.stopped - chosen.rating() / 10, state().score);
        key(FIRE);
        waitScreen(53);
        assertEquals(t[295][state().tier], text());
        key(FIRE);
        waitScreen(3);
    }

    /** Job 3: the hub shows the date, the budget and the match, with the icon menu open. */
    @Test
    public void t03Hub() throws Exception
    {
        Tournament game = state();
        assertTrue(canvas.menuOpen);
        assertEquals("Mon 5 September 2005", lines()[0]);
        assertEquals("Budget: " + Tournament.formatRound(game.score) + " M", lines()[1]);
        assertEquals("Friendly", lines()[2]);
        assertEquals(game.message, get("subtitleText"));
        assertTrue(game.message.startsWith("Friendly: " + Tournament.self.label + " vs. "));
    }

    /** Job 4: preview, a refused start, the live match with a substitution, skip, end menu. */
    @Test
    public void t04Match() throws Exception
    {
        Tournament game = state();
        Deck self = Tournament.self;
        short injured = self.cards[3];
        Phone.call(Tournament.class, "addStatusB", new Class[] { int.class, int.class }, injured, 3);
        menu(0, 0);
        waitScreen(9);
        assertTrue(text().startsWith(self.label + " vs. " + game.players[1].label));
        key(RIGHT_SOFT);
        waitScreen(20);
        dismiss(t[240][0]);
        Phone.call(Tournament.class, "resetStatus", new Class[0]);
        menu(0, 0);
        waitScreen(9);
        key(RIGHT_SOFT);
        waitScreen(22);
        long end = System.currentTimeMillis() + TIMEOUT;
        while (GameCanvas.matchMinute < 3)
        {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertTrue(((String[]) get("newsLines")).length > 0);
        key(RIGHT_SOFT);
        waitScreen(20);
        short keeper = self.cards[0], bench = self.cards[11];
        key(FIRE);
        choose(11);
        waitScreen(39);
        key(RIGHT_SOFT);
        waitScreen(20);
        assertEquals(bench, self.cards[0]);
        assertEquals(keeper, self.cards[11]);
        assertEquals(2, get("substitutionsLeft"));
        key(LEFT_SOFT);
        waitScreen(22);
        key(LEFT_SOFT);
        waitScreen(23);
        assertEquals(game.lastMessage, popup());
        assertEquals(game.players[0].losses, get("resultPointsA"));
        key(FIRE);
        choose(0);
        waitScreen(42);
        assertTrue(text().startsWith("- " + game.lastMessage));
        key(LEFT_SOFT);
        waitScreen(23);
        choose(1);
        dismiss(t[297][4]);
        choose(2);
        dismiss(t[215][0]);
        choose(3);
        waitScreen(3);
        assertEquals(1, game.phaseCount);
    }
}
