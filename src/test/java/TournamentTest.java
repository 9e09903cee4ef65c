/*
 * Loads the shipped data through Season and checks the rules a season relies on: league sizes and
 * squads, a double round robin, cup draws for other clubs, save and reload mid-season, injury and
 * suspension counters, and money, date and objective helpers. Tournament.playerTeam,
 * GameCanvas.texts and GameCanvas.scoreTable are static and shared between tests, so the one
 * scoreTable cell changed here is reset afterwards.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The season's rules that the jobs rest on, on the shipped data. */
public class TournamentTest
{
    @Test
    public void loadDataReadsSixLeaguesOfPlayableTeams() throws Exception
    {
        Tournament game = Season.load();
        // cards counts every loaded player, for the file-size check below, and beyondFour sums how
        // many teams each league has above four.
        int cards = 0, beyondFour = 0;
        for (int league = 0; league < 6; league++)
        {
            Deck[] teams = game.teams[league];
            assertEquals(Tournament.teamsPerLeague[league], teams.length);
            assertEquals(0, teams.length % 2);
            beyondFour += teams.length - 4;
            for (int n = 0; n < teams.length; n++)
            {
                Deck team = teams[n];
                assertEquals(league, team.leagueIndex);
                // Teams within a league come sorted by budget, highest first.
                assertTrue(n == 0 || teams[n - 1].budget >= team.budget);
                assertTrue(team.size() > 16 && team.size() <= 30);
                Set<Integer> kinds = new HashSet<Integer>();
                for (int slot = 0; slot < team.size(); slot++)
                {
                    int level = Tournament.playerLevel(team.cards[slot]);
                    assertTrue(level >= 1 && level <= 99);
                    assertTrue(Tournament.playerName(team.cards[slot]).length() > 0);
                    kinds.add(Tournament.playerPositionCode(team.cards[slot]));
                }
                // Every squad must hold at least one player of position code 0 and one of code 3.
                assertTrue(kinds.contains(0) && kinds.contains(3));
                cards += team.size();
            }
        }
        assertTrue(beyondFour >= 64);
        // Each player takes three bytes of /plys, so no record is left over or missing.
        assertEquals(Season.read("/plys").length, cards * 3);
        for (int kind = 0; kind < 4; kind++)
        {
            assertEquals(100, Tournament.positionFitness[kind][kind]);
        }
        for (int formation = 0; formation < 6; formation++)
        {
            for (int slot = 0; slot < 30; slot++)
            {
                int code = Tournament.formationPositions[formation][slot];
                // Slots 0 to 10 must hold codes 0 to 3, slots 11 to 15 must be 64 and the rest 96.
                // For example, a code of 7 in slot 4 is compared with min(7, 3) = 3 and fails.
                assertEquals(slot < 11 ? code : slot < 16 ? 64 : 96, slot < 11 ? Math.min(code, 3) : code);
            }
        }
    }

    @Test
    public void scheduleMeetsEveryPairOnceEachWay() throws Exception
    {
        Tournament game = Season.start(2, 5);
        Deck[][] rows = (Deck[][]) Phone.get(game, Tournament.class, "pairings");
        Deck[] league = game.sortedTable();
        // With n teams a double round robin takes 2(n-1) rounds, so 16 teams give 30 rows, and
        // maxStep is the index of the last row, 29.
        assertEquals(2 * (league.length - 1), rows.length);
        assertEquals(rows.length - 1, game.maxStep);
        Set<String> pairs = new HashSet<String>();
        for (Deck[] row : rows)
        {
            Set<Deck> playing = new HashSet<Deck>();
            for (int n = 0; n < row.length; n += 2)
            {
                // Set.add returns false on a repeat, so a team listed twice in one round fails
                // here.
                assertTrue(playing.add(row[n]) && playing.add(row[n + 1]));
                assertTrue(pairs.add(row[n].name + "-" + row[n + 1].name));
            }
            assertEquals(league.length, playing.size());
        }
        // n(n-1) distinct ordered pairs means each pair met once in each order. For example, 16
        // teams give 240.
        assertEquals(league.length * (league.length - 1), pairs.size());
    }

    /** Other clubs' cup ties: each first-leg score stays with its scorer, and the higher aggregate goes through. */
    @Test
    public void cupDrawHalvesWithTheRightWinners() throws Exception
    {
        Tournament game = Season.start(4, 0);
        game.setup = false;
        game.prepareRound(false);
        // strong clubs against weak ones, so that no first leg is drawn
        Deck[] draw = new Deck[8];
        for (int n = 0; n < 4; n++)
        {
            // The four highest-budget clubs of league 0 meet indices 15 down to 12 of league 1,
            // the lowest budgets there.
            draw[n * 2] = game.teams[0][n];
            draw[n * 2 + 1] = game.teams[1][15 - n];
        }
        game.round = draw;
        game.cupTurnWithoutSelf = true;
        game.playOtherMatches();
        assertArrayEquals(draw, game.cupTeams);
        for (int n = 0; n < 8; n += 2)
        {
            for (int side = n; side < n + 2; side++)
            {
                assertEquals(draw[side].goals, game.cupScores[side]);
                assertEquals(draw[side].goals, draw[side].firstLegGoals);
            }
            // After the first leg, the stronger side has scored more and is marked qualified. The
            // pair is then swapped, so the second leg is played at the other ground.
            assertTrue(draw[n].goals > draw[n + 1].goals);
            assertEquals(1, game.cupQualified[n]);
            assertSame(draw[n + 1], game.round[n]);
            assertSame(draw[n], game.round[n + 1]);
        }
        Deck[] secondLeg = game.round;
        game.playOtherMatches();
        // The second leg halves eight clubs to four, and pair n's winner lands at round[n / 2].
        assertEquals(4, game.round.length);
        for (int n = 0; n < 8; n += 2)
        {
            Deck home = secondLeg[n], away = secondLeg[n + 1];
            Deck winner = game.round[n / 2];
            Deck loser = winner == home ? away : home;
            assertTrue(winner == home || winner == away);
            // Aggregates are compared with >=, so a tie on aggregate passes whichever side went
            // through.
            assertTrue(winner.goals + winner.firstLegGoals >= loser.goals + loser.firstLegGoals);
            assertEquals(1, game.cupQualified[winner == home ? n : n + 1]);
            assertEquals(home.goals, game.cupScores[n]);
        }
    }

    /** Seasons three and four, saved and loaded, still play the cup to a winner. */
    @Test
    public void savedSeasonsKeepTheirCupTurns() throws Exception
    {
        Tournament game = Season.start(1, 0);
        for (int season = 1; season <= 4; season++)
        {
            int cupTurns = 0;
            while (Season.turn(game))
            {
                cupTurns += Tournament.cupMode || game.cupTurnWithoutSelf ? 1 : 0;
                // In seasons three and four, at three quarters of the schedule (maxStep 29 gives
                // step 21 by integer division), the game is saved and reloaded into a fresh
                // Tournament. The reloaded game must re-serialize to the same bytes.
                if (season >= 3 && game.step == game.maxStep * 3 / 4 && !game.setup)
                {
                    byte[] save = game.serialize();
                    game = Season.load();
                    assertFalse(game.deserialize(save));
                    assertArrayEquals(save, game.serialize());
                    game.prepareRound(false);
                }
            }
            assertTrue("season " + season, cupTurns > 0);
            // A single club left in round at the season's end shows that the cup was played down
            // to one winner.
            assertEquals("season " + season, 1, game.round.length);
            // The next season is begun the same way Season.start begins the first.
            game.startSeason();
            game.prepareRound(true);
        }
    }

    @Test
    public void injuriesAndSuspensionsDecayAndStopTraining() throws Exception
    {
        Tournament game = Season.start(0, 0);
        Deck self = Tournament.playerTeam;
        short keeper = self.cards[0], back = self.cards[1], spare = self.cards[11];
        Class<?>[] types = { int.class, int.class };
        Phone.call(Tournament.class, "addInjury", types, keeper, 3);
        Phone.call(Tournament.class, "addSuspension", types, back, 2);
        Phone.call(Tournament.class, "addInjury", types, back, 2);
        // A keeper with three turns of injury reads flag 2. A back both suspended and injured
        // reads flag 4, and both count among the first 11 players as unavailable.
        assertEquals(2, Tournament.playerFlags(keeper));
        assertEquals(4, Tournament.playerFlags(back));
        assertEquals(3, Tournament.findStatusValue(keeper));
        assertEquals(2, Tournament.countUnavailable(11));

        int injured = Tournament.playerLevel(keeper), fit = Tournament.playerLevel(spare);
        // With this cell at 750, finishMatch raises a fit player's level by about six (capped at
        // 99, within one) but leaves the injured keeper's level unchanged.
        GameCanvas.scoreTable[0][4] = 750;
        game.matchTeams = new Deck[] { self, game.teams[1][0] };
        game.setup = true;
        game.finishMatch();
        assertEquals(injured, Tournament.playerLevel(keeper));
        assertEquals(Math.min(99, fit + 6), Tournament.playerLevel(spare), 1);
        GameCanvas.scoreTable[0][4] = 0;

        // Each nextRound counts a status down by one. The two-round suspension clears after the
        // second call, and the keeper's injury runs 3, 2, 1 and then clears on the third.
        game.nextRound();
        assertTrue(Tournament.isSuspended(back));
        assertEquals(2, Tournament.findStatusValue(keeper));
        game.nextRound();
        assertFalse(Tournament.isSuspended(back));
        assertTrue(Tournament.isInjured(keeper));
        game.nextRound();
        assertEquals(0, Tournament.playerFlags(keeper));
        assertEquals(0, Tournament.countUnavailable(30));
    }

    @Test
    public void moneyLoanAndObjective() throws Exception
    {
        assertEquals("4.6", Tournament.formatMoney(23));
        assertEquals("9", Tournament.formatMoney(47));
        // Date index 1 falls on day 5 and index 2 on day 12, one week later.
        assertArrayEquals(new String[] { "2005", "September", "5", "Mon" }, Tournament.formatDate(1));
        assertEquals("12", Tournament.formatDate(2)[2]);

        Tournament game = Season.start(4, 3);
        Deck self = Tournament.playerTeam;
        game.hasLoan = true;
        game.loanAmount = 10;
        int budget = game.budget;
        game.prepareRound(true);
        // A loan adds loanAmount on each prepareRound and takes a tenth of the rating. For
        // example, a budget of 100 and a rating of 450 give 100 + 10 - 45 = 65.
        assertEquals(budget + 10 - self.rating() / 10, game.budget);

        game.tier = 1;
        self.points = 1000;
        assertTrue(game.seasonSucceeded());
        // describePosition joins texts 124 and 127 with a space.
        assertEquals(GameCanvas.texts[124][0] + " " + GameCanvas.texts[127][0], game.describePosition());
        self.points = -1000;
        // Points far below every club fail at every tier from 1 to 4.
        for (int tier = 1; tier <= 4; tier++)
        {
            game.tier = tier;
            assertFalse(game.seasonSucceeded());
        }
        game.tier = 4;
        self.points = 1;
        // At tier 4, standing alone at the top of the table on one point is enough to succeed.
        for (Deck deck : game.sortedTable())
        {
            deck.points = deck == self ? 1 : 0;
        }
        assertTrue(game.seasonSucceeded());
    }
}
