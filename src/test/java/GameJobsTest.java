/*
 * Drives one running game through the Phone helpers: startGame boots the MIDlet and records the
 * splash screens until screen 2, then each test presses keys, waits on screenId and checks both
 * the shown itemLabels or popups and the Tournament state read by reflection. All tests share the
 * MIDlet, its static fields and the in-memory record stores, so a test mostly starts on the hub
 * (screen 3) and leaves it there. Several tests set budget, transfers or squads directly and
 * restore them afterwards. kickOff, closeNews, substitutions, skip and playTurn wrap the
 * live-match flow, and heal clears random injuries so they cannot block a kickoff.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each thing the game offers a player, played by keys on the MIDlet that MicroEmulator starts.
 * The tests run in order on one game, each from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends Phone
{
    /**
     * Text table rows, captured once the main menu shows; expected popups and screens are built
     * from its rows.
     */
    static String[][] t;
    /**
     * Screen ids seen during startup, in order, with consecutive repeats collapsed.
     */
    static List<Integer> splash = new ArrayList<Integer>();

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (screen() != 2 && System.currentTimeMillis() < end)
        {
            // Adds an id only when the screen changes, so polling 1, 1, 33, 33, 34 stores [1, 33,
            // 34].
            if (splash.isEmpty() || splash.get(splash.size() - 1) != screen())
            {
                splash.add(screen());
            }
            Thread.sleep(5);
        }
        t = GameCanvas.texts;
    }

    /** The splash chain and intro lead to the main menu, with options and texts loaded. */
    @Test
    public void t01Start() throws Exception
    {
        assertEquals(2, screen());
        // The list's string form is the failure message, showing which screens did appear.
        assertTrue(splash.toString(), splash.containsAll(java.util.Arrays.asList(1, 33, 34, 35)));
        assertTrue(splash.indexOf(1) < splash.indexOf(33) && splash.indexOf(34) < splash.indexOf(35));
        RecordStore options = RecordStore.openRecordStore("fmoptions", false);
        // Index 1 follows the sound setting (see t12Options), so a fresh store starts with sound
        // on and the other bytes zero.
        assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 }, options.getRecord(1));
        options.closeRecordStore();
        assertEquals("New game", lines()[0]);
        assertEquals(6, lines().length);
    }

    /** League list, team list with budgets, back one step each, then welcome and hub. */
    @Test
    public void t02NewGame() throws Exception
    {
        // Fire on the first row opens the league list, fire again the first league's teams.
        key(FIRE);
        waitScreen(7);
        assertEquals("England", lines()[0]);
        key(FIRE);
        waitScreen(8);
        Deck first = state().teams[0][0];
        assertEquals(first.name, lines()[0]);
        // The team list's second label column shows each club's budget.
        assertEquals(Tournament.formatMoney(first.budget), ((String[][]) get("itemLabels"))[1][0]);
        // Left soft steps back one screen at a time, from teams to leagues to the main menu.
        key(LEFT_SOFT);
        waitScreen(7);
        key(LEFT_SOFT);
        waitScreen(2);
        key(FIRE);
        waitScreen(7);
        choose(1);
        waitScreen(8);
        Deck chosen = state().teams[1][0];
        key(FIRE);
        waitScreen(55);
        assertSame(chosen, Tournament.playerTeam);
        assertEquals(1, state().league);
        // The starting budget is the club's budget less a tenth of its rating in integer division;
        // budget 500 and rating 73 give 500 - 7 = 493.
        assertEquals(chosen.budget - chosen.rating() / 10, state().budget);
        key(FIRE);
        waitScreen(53);
        // The welcome text is row 295 picked by the club's tier.
        assertEquals(t[295][state().tier], text());
        key(FIRE);
        waitScreen(3);
    }

    /** The hub shows the date, the budget and the match, with the icon menu open. */
    @Test
    public void t03Hub() throws Exception
    {
        Tournament game = state();
        assertTrue(canvas.menuOpen);
        assertEquals("Mon 5 September 2005", lines()[0]);
        assertEquals("Budget: " + Tournament.formatMoney(game.budget) + " M", lines()[1]);
        assertEquals("Friendly", lines()[2]);
        assertEquals(game.statusText, get("subtitleText"));
        assertTrue(game.statusText.startsWith("Friendly: " + Tournament.playerTeam.name + " vs. "));
    }

    /** Preview, a refused start, the live match with a substitution, skip, end menu. */
    @Test
    public void t04Match() throws Exception
    {
        Tournament game = state();
        Deck self = Tournament.playerTeam;
        short injured = self.cards[3];
        // Injures the player in slot 3 through the private addInjury, so the start from the
        // preview is refused with popup t[240][0] on the lineup screen.
        Phone.call(Tournament.class, "addInjury", new Class[] { int.class, int.class }, injured, 3);
        menu(0, 0);
        waitScreen(9);
        assertTrue(text().startsWith(self.name + " vs. " + game.matchTeams[1].name));
        key(RIGHT_SOFT);
        waitScreen(20);
        dismiss(t[240][0]);
        heal();
        kickOff();
        long end = System.currentTimeMillis() + TIMEOUT;
        // News of an injury or suspension can open the lineup while the clock runs, so each poll
        // closes it first.
        while (GameCanvas.matchMinute < 3)
        {
            closeNews();
            check(end, "minute 3");
        }
        assertTrue(((String[]) get("newsLines")).length > 0);
        substitutions();
        heal();
        short keeper = self.cards[0], bench = self.cards[11];
        // Fire on the keeper row, then row 11, swaps the two players; screen 39 confirms and right
        // soft returns to the lineup.
        key(FIRE);
        choose(11);
        waitScreen(39);
        key(RIGHT_SOFT);
        waitScreen(20);
        assertEquals(bench, self.cards[0]);
        assertEquals(keeper, self.cards[11]);
        // One substitution used leaves 2.
        assertEquals(2, get("substitutionsLeft"));
        skip();
        assertEquals(game.resultText, popup());
        // resultPointsA holds the first side's goals from the result popup.
        assertEquals(game.matchTeams[0].goals, get("resultPointsA"));
        key(FIRE);
        choose(0);
        waitScreen(42);
        assertTrue(text().startsWith("- " + game.resultText));
        key(LEFT_SOFT);
        waitScreen(23);
        // In a friendly, rows 1 and 2 of the end menu give popups instead of the result lists that
        // playTurn opens on screens 40 and 41; row 3 returns to the hub.
        choose(1);
        dismiss(t[297][4]);
        choose(2);
        dismiss(t[215][0]);
        choose(3);
        waitScreen(3);
        // The first friendly played counts as one phase.
        assertEquals(1, game.phaseCount);
    }

    /** A formation chosen from the pitch preview, a lineup swap with its warning, a strategy. */
    @Test
    public void t05Tactics() throws Exception
    {
        Tournament game = state();
        Deck self = Tournament.playerTeam;
        menu(1, 0);
        waitScreen(19);
        // Down twice moves the pitch preview to formation 2; fire applies it and returns to the
        // open icon menu.
        keys(DOWN, 2);
        assertEquals(2, get("formationIndex"));
        key(FIRE);
        assertEquals(2, game.formation);
        assertTrue(canvas.menuOpen);
        heal();
        menu(1, 1);
        waitScreen(20);
        short keeper = self.cards[0], back = self.cards[1];
        // Choosing row 1 then row 0 swaps keeper and defender.
        choose(1);
        choose(0);
        assertEquals(back, self.cards[0]);
        assertEquals(keeper, self.cards[1]);
        // With a field player in goal the popup warns with a 10% figure and names the displaced
        // keeper.
        dismiss(t[74][0] + " 10% " + t[75][0] + " (" + Tournament.playerName(keeper) + ")");
        // Swapping back restores the keeper before fire leaves the lineup.
        choose(1);
        choose(0);
        assertEquals(keeper, self.cards[0]);
        key(FIRE);
        menu(1, 2);
        waitScreen(46);
        choose(1);
        assertEquals(1, game.mode);
        // The strategy list marks the row of the chosen mode.
        assertEquals(1, canvas.markedRow);
        menu(1, 2);
        choose(0);
        assertEquals(0, game.mode);
    }

    /** Left and right move training points between the free pool and a stat. */
    @Test
    public void t06Training() throws Exception
    {
        menu(3, 0);
        waitScreen(12);
        assertEquals(t[105][1], lines()[1]);
        choose(1);
        waitScreen(47);
        // Row 1 of the training list opens group 1's points.
        assertEquals(1, canvas.trainingGroup);
        keys(DOWN, 2);
        key(RIGHT);
        // Right moves one point from the free pool in column 0 to stat 2: 20 and 20 become 19 and
        // 21.
        assertEquals(21, GameCanvas.scoreTable[1][2]);
        assertEquals(19, GameCanvas.scoreTable[1][0]);
        assertEquals("21", ((String[][]) get("itemLabels"))[1][2]);
        // Two presses of left move two points back: stat 19, pool 21.
        key(LEFT);
        key(LEFT);
        assertEquals(19, GameCanvas.scoreTable[1][2]);
        assertEquals(21, GameCanvas.scoreTable[1][0]);
        // The row below shows stat 2's effect for group 1: "+n" when positive, "0" otherwise.
        assertEquals(Tournament.trainingEffects[2][1] <= 0 ? "0" : "+" + Tournament.trainingEffects[2][1], ((String[][]) get("itemLabels"))[2][2]);
        // The last right restores 20 and 20.
        key(RIGHT);
    }

    /**
     * Opens the transfer browse path (screens 70, 29, 30) for a league and returns the teams its
     * list shows.
     */
    private static Deck[] teams(int league) throws Exception
    {
        menu(4, 0);
        waitScreen(70);
        choose(0);
        waitScreen(29);
        choose(league);
        waitScreen(30);
        return (Deck[]) get("transferTeams");
    }

    /** A purchase by browsing and one by searching, each moving the player and his price. */
    @Test
    public void t07Buy() throws Exception
    {
        Tournament game = state();
        Deck self = Tournament.playerTeam;
        Deck[] teams = teams(game.league);
        int row = teams.length - 1;
        Deck seller = teams[row];
        // The last club is chosen because a club more than 7 above the manager's rating refuses to
        // sell (see t08BuyRefusals).
        assertTrue(seller.rating() - self.rating() <= 7);
        choose(row);
        waitScreen(31);
        short player = seller.cards[0];
        int price = Tournament.playerPrice(player);
        // Each player row is pipe-separated: name, position, rating, price.
        assertEquals("|" + Tournament.playerName(player) + "|" + Tournament.playerPosition(player) + "|" + Tournament.playerRating(player) + "|"
                + Tournament.formatMoney(price) + "|", lines()[0]);
        choose(0);
        confirmPurchase(38, player, seller);
        assertEquals(price, game.transferSpending);
        // The one purchase uses up the only transfer of the round.
        assertEquals(0, game.transfersLeft);

        // a new round gives one transfer back, and a loan more money
        game.transfersLeft = 1;
        game.budget += 400;
        menu(4, 0);
        waitScreen(70);
        choose(1);
        waitScreen(71);
        // Row 0 cycles the search category until it matches the manager's league.
        while (canvas.filterCategory != game.league)
        {
            choose(0);
        }
        // Row 2 raises the price ceiling while it stays at least 5 below the budget, so it ends on
        // the first step above budget - 5.
        while (canvas.filterMaxPrice + 5 <= game.budget)
        {
            choose(2);
        }
        // Row 3 runs the search and lists the matches on screen 72.
        choose(3);
        waitScreen(72);
        int found = -1;
        for (int n = 0; n < (Integer) get("itemCount") && found < 0; n++)
        {
            Deck owner = game.teamOfPlayer(canvas.filteredCards[n]);
            // Picks the first seller with more than 16 players and within 7 rating points, the two
            // conditions t08BuyRefusals shows refused.
            if (owner.size() > 16 && owner.rating() - self.rating() <= 7)
            {
                found = n;
            }
        }
        player = canvas.filteredCards[found];
        assertTrue(Tournament.playerPrice(player) <= canvas.filterMaxPrice);
        choose(found);
        confirmPurchase(73, player, game.teamOfPlayer(player));
    }

    /** Confirms the purchase on its screen: the player moves to the manager's team for his price. */
    private static void confirmPurchase(int confirm, short player, Deck seller) throws Exception
    {
        Tournament game = state();
        int budget = game.budget, price = Tournament.playerPrice(player);
        waitScreen(confirm);
        key(RIGHT_SOFT);
        // Screen 57 is the popup that reports the completed purchase.
        assertEquals(57, screen());
        assertTrue(Tournament.playerTeam.contains(player));
        assertFalse(seller.contains(player));
        assertEquals(budget - price, game.budget);
        // The popup names the player and the club he came from.
        dismiss(t[63][0] + " " + Tournament.playerName(player) + " " + t[64][0] + " " + seller.name);
        waitScreen(3);
    }

    /** The purchase refusals: no transfers left, budget, a club far above, a seller down to 16, a full squad. */
    @Test
    public void t08BuyRefusals() throws Exception
    {
        Tournament game = state();
        Deck self = Tournament.playerTeam;
        menu(4, 0);
        // After t07 no transfer is left, so the transfer menu itself is refused.
        assertEquals(57, screen());
        dismiss(t[59][0]);
        game.transfersLeft = 1;

        Deck[] teams = teams(game.league);
        int budget = game.budget;
        // With budget 0 any player costs more than the manager has.
        game.budget = 0;
        choose(teams.length - 1);
        waitScreen(31);
        choose(0);
        dismiss(t[191][0]);
        game.budget = budget;

        Deck weak = teams[teams.length - 1];
        // The seller's cards are cloned and put back afterwards so later tests see the full squad.
        short[] kept = (short[]) weak.cards.clone();
        while (weak.size() > 16)
        {
            // Cutting the seller to 16 players makes the purchase of row 1 refused for that reason
            // alone.
            weak.removeCard(weak.cards[16]);
        }
        choose(1);
        dismiss(t[238][0]);
        weak.cards = kept;

        teams = teams(0);
        int strong = 0;
        // Finds the first top-league club more than 7 above the manager's rating.
        while (teams[strong].rating() - self.rating() <= 7)
        {
            strong++;
        }
        choose(strong);
        waitScreen(31);
        // A budget of 10000 leaves the rating gap as the only reason for refusal.
        game.budget = 10000;
        choose(0);
        dismiss(t[192][0]);
        game.budget = budget;

        short[] squad = (short[]) self.cards.clone();
        // A full squad of 30 refuses the transfer menu before any list opens; the squad is then
        // restored.
        while (self.size() < 30)
        {
            self.addCard(weak.cards[0]);
        }
        menu(4, 0);
        dismiss(t[60][0]);
        self.cards = squad;
        waitScreen(3);
    }

    /** A player listed for sale gets an offer on the hub; accepting moves him and his price. */
    @Test
    public void t09Sell() throws Exception
    {
        Tournament game = state();
        Deck self = Tournament.playerTeam;
        menu(4, 1);
        waitScreen(17);
        short player = self.cards[5];
        choose(5);
        dismiss(t[61][1] + Tournament.playerName(player));
        assertEquals(1, GameCanvas.playersForSale[5]);
        // The listed row carries item flag 4 in the squad list.
        assertEquals(4, ((byte[]) get("itemFlags"))[5]);
        // Up to 100 hub visits, each resetting offerAttempts to 30 and leaving the match preview,
        // until the offer screen 56 appears.
        for (int visit = 0; visit < 100 && screen() != 56; visit++)
        {
            GameCanvas.offerAttempts = 30;
            menu(0, 0);
            waitScreen(9);
            key(LEFT_SOFT);
        }
        assertEquals(56, screen());
        // salePrice holds the offered price shown in the question.
        int budget = game.budget, income = game.saleIncome, price = Tournament.salePrice;
        assertTrue(text().contains(Tournament.playerName(player) + " " + t[207][0] + " " + Tournament.formatMoney(price) + " M?"));
        key(RIGHT_SOFT);
        Deck buyer = game.teamOfPlayer(player);
        assertNotSame(self, buyer);
        assertFalse(self.contains(player));
        assertEquals(budget + price, game.budget);
        assertEquals(income + price, game.saleIncome);
        // Selling clears the sale flag at the player's former slot.
        assertEquals(0, GameCanvas.playersForSale[5]);
        dismiss(t[66][0] + " " + Tournament.playerName(player) + ". " + t[67][0] + " " + buyer.name);
        waitScreen(3);
    }

    /** The finance report, then a loan taken and repaid. */
    @Test
    public void t10Finances() throws Exception
    {
        Tournament game = state();
        menu(5, 0);
        waitScreen(50);
        assertTrue(text().contains(t[293][2] + Tournament.formatMoney(game.budget) + " M"));
        assertTrue(text().contains(t[293][7] + Tournament.formatMoney(Tournament.wageBill()) + " M"));
        menu(5, 1);
        waitScreen(51);
        // Screen 51 offers a loan when none is taken and right soft accepts it.
        key(RIGHT_SOFT);
        assertTrue(game.hasLoan);
        dismiss(t[294][4]);
        waitScreen(3);
        menu(5, 1);
        // With a loan running the same slot opens screen 52, where right soft repays it.
        waitScreen(52);
        key(RIGHT_SOFT);
        assertFalse(game.hasLoan);
        dismiss(t[294][8]);
        waitScreen(3);
    }

    /**
     * Returns record 1 of the save store, or null when it has no records; opening with true
     * creates the store if absent.
     */
    private static byte[] saved() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("fmsavegam", true);
        byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Opens the quit question (screen 21) and answers it with left soft, landing on the main menu.
     */
    private static void mainMenu() throws Exception
    {
        menu(6, 3);
        waitScreen(21);
        key(LEFT_SOFT);
        waitScreen(2);
    }

    /** Save, overwrite, save and quit, continue; a bad save and a missing one are refused. */
    @Test
    public void t11SaveAndLoad() throws Exception
    {
        Tournament game = state();
        menu(6, 2);
        waitScreen(44);
        key(RIGHT_SOFT);
        waitScreen(3);
        // The stored record is byte for byte the live state's serialize().
        assertArrayEquals(game.serialize(), saved());
        game.budget += 5;
        menu(6, 2);
        waitScreen(44);
        key(RIGHT_SOFT);
        // Saving over an existing record asks first on screen 74.
        waitScreen(74);
        key(RIGHT_SOFT);
        waitScreen(3);
        assertArrayEquals(game.serialize(), saved());
        menu(6, 3);
        waitScreen(21);
        // Save and quit passes the same overwrite question and lands on the main menu.
        key(RIGHT_SOFT);
        waitScreen(74);
        key(RIGHT_SOFT);
        waitScreen(2);
        byte[] save = saved();
        String team = Tournament.playerTeam.name;
        int budget = game.budget;

        RecordStore store = RecordStore.openRecordStore("fmsavegam", true);
        // A three-byte record makes the load refused with t[234][0]; after deleting the store it
        // is refused with t[16][0].
        store.setRecord(1, new byte[] { 14, 0, 0 }, 0, 3);
        store.closeRecordStore();
        choose(1);
        dismiss(t[234][0]);
        RecordStore.deleteRecordStore("fmsavegam");
        choose(1);
        dismiss(t[16][0]);
        store = RecordStore.openRecordStore("fmsavegam", true);
        // Putting the saved bytes back lets row 1 load them into a new Tournament with the same
        // serialized state.
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
        choose(1);
        waitScreen(3);
        assertNotSame(game, state());
        assertEquals(team, Tournament.playerTeam.name);
        assertEquals(budget, state().budget);
        assertArrayEquals(save, state().serialize());
    }

    private static byte[] options() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("fmoptions", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Sound, autosave and language kept in "fmoptions"; the in-game sound toggle. */
    @Test
    public void t12Options() throws Exception
    {
        menu(6, 1);
        // Slot 1 of category 6 toggles sound in game and keeps the icon menu open.
        assertFalse((Boolean) get("sfxEnabled"));
        assertTrue(canvas.menuOpen);
        menu(6, 1);
        assertTrue((Boolean) get("sfxEnabled"));
        mainMenu();
        choose(2);
        waitScreen(27);
        // Row 0 toggles sound, row 1 autosave, each written to the store at once.
        choose(0);
        assertEquals(0, options()[1]);
        assertEquals("Sound: Off", lines()[0]);
        choose(1);
        assertEquals(1, options()[2]);
        // Choosing a row leaves the cursor on it.
        assertEquals(1, get("listCursor"));
        choose(1);
        choose(0);
        assertEquals(1, options()[1]);
        assertEquals(0, options()[2]);
        choose(2);
        waitScreen(28);
        assertEquals("English", lines()[0]);
        choose(0);
        waitScreen(27);
        // Choosing English sets byte 0 to 0 and reloads the text table.
        assertEquals(0, options()[0]);
        assertEquals("New game", GameCanvas.texts[8][0]);
        key(LEFT_SOFT);
        waitScreen(2);
    }

    /** Help topics, about with the MIDlet-Version, the tips page, the exit question. */
    @Test
    public void t13Help() throws Exception
    {
        choose(3);
        waitScreen(24);
        choose(4);
        waitScreen(26);
        assertEquals(t[154][0], get("titleText"));
        assertTrue(text().startsWith(t[155][0].substring(0, 20)));
        key(LEFT_SOFT);
        waitScreen(24);
        key(LEFT_SOFT);
        waitScreen(2);
        choose(4);
        waitScreen(4);
        // The about text ends with the MIDlet-Version from the jad that Phone.start passes.
        assertTrue(text().startsWith(t[264][0] + " 1.0.0"));
        key(LEFT_SOFT);
        waitScreen(2);
        choose(5);
        waitScreen(36);
        assertTrue(text().startsWith(t[260][0].substring(0, 20)));
        key(LEFT_SOFT);
        waitScreen(2);
        choose(6);
        waitScreen(43);
        key(LEFT_SOFT);
        waitScreen(2);
        choose(1);
        waitScreen(3);
        menu(6, 0);
        waitScreen(24);
        // Help opened from the game's menu sets helpFromGame, and the test ends on the help list.
        choose(0);
        waitScreen(26);
        key(LEFT_SOFT);
        waitScreen(24);
        assertTrue((Boolean) get("helpFromGame"));
    }

    /** Waits until the loop runs or stops: a frame starts within 300 ms, or none does. */
    private static void frames(boolean running) throws Exception
    {
        // Reads frameStart, sleeps 300 ms and reads it again; the loop ends once "it changed"
        // equals running.
        long end = System.currentTimeMillis() + TIMEOUT, frame;
        do
        {
            check(end, running ? "a frame" : "no frame");
            frame = (Long) get("frameStart");
            Thread.sleep(300);
        }
        while (running != (frame != (Long) get("frameStart")));
    }

    /** pauseApp/startApp and hide/show stop and restart the loop; a hidden match resumes on substitutions. */
    @Test
    public void t14PauseAndResume() throws Exception
    {
        // game is the MIDlet started by Phone.start.
        game.pauseApp();
        frames(false);
        game.startApp();
        frames(true);
        canvas.hideNotify();
        frames(false);
        canvas.showNotify();
        frames(true);
        kickOff();
        // news that opened the lineup before the hide would be shown instead of the notice
        do
        {
            closeNews();
            canvas.hideNotify();
            canvas.showNotify();
            waitScreen(20);
        }
        while (!t[270][0].equals(popup()));
        assertTrue((Boolean) get("substitutionMode"));
        dismiss(t[270][0]);
        skip();
        key(FIRE);
        choose(3);
        waitScreen(3);
    }

    /** The digit sequence toggles cheatOn, and playMinute then gives the manager's team seven goals. */
    @Test
    public void t15DigitSequence() throws Exception
    {
        // The digits are the key codes of up, down, up, down, left, right, left, right; up then
        // ends the sequence, and entering it again toggles it off.
        int[] digits = { '2', '8', '2', '8', '4', '6', '4', '6' };
        for (int digit : digits)
        {
            key(digit);
        }
        key(UP);
        assertTrue(GameCanvas.cheatOn);
        kickOff();
        skip();
        // With cheatOn set the skipped match ends with seven goals for the manager's team.
        assertEquals(7, Tournament.playerTeam.goals);
        key(FIRE);
        choose(3);
        waitScreen(3);
        for (int digit : digits)
        {
            key(digit);
        }
        key(UP);
        assertFalse(GameCanvas.cheatOn);
    }

    /**
     * Counts turns started in cup mode over all playTurn calls; t16Season shows the cup results
     * only on the first.
     */
    static int cupTurns;

    /** Starts the hub's match; one refused for a player out injured or suspended is started once he is fit. */
    private static void kickOff() throws Exception
    {
        menu(0, 0);
        waitScreen(9);
        key(RIGHT_SOFT);
        // Screen 20 here means the start was refused; fire closes the popup, heal clears the cause
        // and the preview is opened again.
        if (screen() == 20)
        {
            key(FIRE);
            heal();
            menu(0, 0);
            waitScreen(9);
            key(RIGHT_SOFT);
        }
        waitScreen(22);
    }

    /** Closes the news of an injury or a suspension, which opens the lineup by itself in a live match. */
    private static void closeNews() throws Exception
    {
        if (screen() == 20)
        {
            // Fire closes the news popup, left soft the lineup it opened.
            key(FIRE);
            key(LEFT_SOFT);
        }
    }

    /** Opens substitutions in the live match: the key counts only outside an event's pause. */
    private static void substitutions() throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Right soft opens substitutions only once eventDelay has run out; a news popup on the
        // lineup is closed with fire first.
        while (screen() != 20 || popup() != null)
        {
            check(end, "substitutions");
            if (screen() == 20)
            {
                key(FIRE);
            }
            else if ((Integer) get("eventDelay") <= 0)
            {
                key(RIGHT_SOFT);
            }
        }
        assertTrue((Boolean) get("substitutionMode"));
    }

    /** Skips the live match to its end menu, closing news and the lineup it opened first. */
    private static void skip() throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (screen() != 23)
        {
            check(end, "screen 23");
            // Fire closes a news popup on the lineup; otherwise left soft skips ahead.
            key(screen() == 20 && popup() != null ? FIRE : LEFT_SOFT);
        }
    }

    /** Plays the match the hub offers to its end menu, shows one of its result lists, and continues. */
    private static void playTurn(int results) throws Exception
    {
        Tournament game = state();
        // Cup mode is read at the hub, before the match starts.
        cupTurns += Tournament.cupMode ? 1 : 0;
        kickOff();
        skip();
        key(FIRE);
        if (results > 0)
        {
            choose(results);
            // Results 1 open the fixture list on screen 40, results 2 the cup list on screen 41.
            waitScreen(39 + results);
            Deck[] teams = results == 1 ? game.fixtureTeams : game.cupTeams;
            byte[] goals = results == 1 ? game.fixtureScores : game.cupScores;
            for (int n = 0; n < teams.length / 2; n++)
            {
                String row = lines()[n];
                assertTrue(row, row.startsWith("|" + teams[n * 2].name + " vs. " + teams[n * 2 + 1].name + "|"));
                // Rows pair consecutive teams; any '*' marking a row is removed before the scores
                // are compared.
                assertTrue(row, row.replace("*", "").endsWith("|" + goals[n * 2] + "|" + goals[n * 2 + 1] + "|"));
            }
            key(LEFT_SOFT);
            waitScreen(23);
        }
        choose(3);
    }

    /** Friendlies first, then every league round with the other clubs' matches, and the cup to its winner. */
    @Test
    public void t16Season() throws Exception
    {
        Tournament game = state();
        // Friendlies continue while setup is set, four phases in all.
        while (game.setup)
        {
            playTurn(0);
            waitScreen(3);
        }
        assertEquals(4, game.phaseCount);
        // The first league round also shows its fixture list.
        playTurn(1);
        waitScreen(3);
        while (game.step < game.maxStep || Tournament.cupMode)
        {
            // keeps wages from ending the season early
            game.budget = Math.max(game.budget, 200);
            // Cup results are shown only on the first cup turn.
            playTurn(Tournament.cupMode && cupTurns == 0 ? 2 : 0);
            waitScreen(3);
        }
        for (Deck deck : game.sortedTable())
        {
            // After the last round every club has played maxStep matches.
            assertEquals(game.maxStep, deck.played);
        }
        assertTrue(cupTurns > 0);
        // The cup ends with a single team left, its winner.
        assertEquals(1, game.round.length);
    }

    /** League table, goal table, cup schedule and top scorers show the season's figures. */
    @Test
    public void t17Competitions() throws Exception
    {
        Tournament game = state();
        Deck[] table = game.sortedTable();
        menu(2, 0);
        waitScreen(6);
        String[][] columns = (String[][]) get("itemLabels");
        for (int n = 0; n < table.length; n++)
        {
            Deck deck = game.sortedTable()[n];
            assertEquals((n + 1) + ". " + deck.name, columns[0][n]);
            assertEquals(String.valueOf(deck.points), columns[1][n]);
            // Points are 3 per win plus 1 per draw; columns 2, 3 and 4 hold wins, draws and
            // losses.
            assertEquals(deck.points, 3 * Integer.parseInt(columns[2][n]) + Integer.parseInt(columns[3][n]));
            assertEquals(deck.played, Integer.parseInt(columns[2][n]) + Integer.parseInt(columns[3][n]) + Integer.parseInt(columns[4][n]));
        }
        menu(2, 1);
        waitScreen(32);
        columns = (String[][]) get("itemLabels");
        Deck top = game.sortedTable()[0];
        assertEquals(String.valueOf(top.goalsFor), columns[2][0]);
        assertEquals(String.valueOf(top.goalsAgainst), columns[3][0]);
        assertEquals(String.valueOf(top.goalsFor - top.goalsAgainst), columns[4][0]);
        menu(2, 2);
        waitScreen(37);
        // The cup screen names the winner kept in round[0].
        assertEquals(t[217][0] + ": " + game.round[0].name, text());
        menu(2, 3);
        waitScreen(11);
        columns = (String[][]) get("itemLabels");
        short best = game.topScorers[0];
        assertEquals("1. " + Tournament.playerName(best) + " (" + game.teamOfPlayer(best).name + ")", columns[0][0]);
        assertEquals(String.valueOf(Tournament.playerGoals(best)), columns[1][0]);
        // The top scorers list is sorted by goals, highest first.
        assertTrue(Tournament.playerGoals(best) >= Tournament.playerGoals(game.topScorers[1]));
    }

    /** The last match ends the season on the objective: season menu or season-end screen; then bankruptcy. */
    @Test
    public void t18SeasonEnd() throws Exception
    {
        Tournament game = state();
        playTurn(0);
        long end = System.currentTimeMillis() + TIMEOUT;
        // The last match leads either to the season menu (25) or the season-end screen (54).
        while (screen() != 25 && screen() != 54)
        {
            check(end, "screen 25 or 54");
        }
        if (game.seasonSucceeded())
        {
            assertEquals(25, screen());
            dismiss(t[91][0] + " " + game.describePosition() + t[296][3]);
            // Row 0 of the season menu starts a new season at step 0, in setup, with the welcome
            // text again.
            choose(0);
            waitScreen(53);
            assertEquals(t[295][game.tier], text());
            assertEquals(0, game.step);
            assertEquals(0, game.turns);
            assertTrue(game.setup);
            key(FIRE);
        }
        else
        {
            assertEquals(54, screen());
            assertTrue(text().endsWith(t[296][1]));
            key(FIRE);
            waitScreen(2);
            // After a failed season, row 1 of the main menu continues the saved game.
            choose(1);
        }
        waitScreen(3);
        // A budget of -1000 makes the next turn end in bankruptcy on screen 54.
        state().budget = -1000;
        playTurn(0);
        waitScreen(54);
        assertEquals(t[296][2], text());
    }

    /** Exit, confirmed, ends the loop and the MIDlet. */
    @Test
    public void t99Exit() throws Exception
    {
        // Fire leaves the bankruptcy screen for the main menu, whose last row is exit.
        key(FIRE);
        waitScreen(2);
        choose(lines().length - 1);
        waitScreen(43);
        // keyPressed is called directly because the loop ends, and key would wait for a frame that
        // never comes.
        canvas.keyPressed(RIGHT_SOFT);
        game.gameThread.join(TIMEOUT);
        assertFalse(game.gameThread.isAlive());
        assertTrue(canvas.finished);
    }
}
