/*
 * Runs a league-and-cup season over groups of Deck objects. loadData builds the groups and
 * per-card tables from byte arrays, and startSeason draws a knockout cup and a double round-robin
 * schedule for the player's group. Each turn then runs prepareRound, kickOff with repeated
 * simulateMinute for the player's own match, playOtherMatches for every other fixture or tie,
 * finishMatch for the player's result, and nextRound to advance the turn; finishMatch reads the
 * result arrays and indexes that playOtherMatches fills, so it must run after it. Per-card data
 * and the suspension and injury lists are static arrays indexed by card id and shared with
 * GameCanvas, and serialize and deserialize save and restore the season in one fixed byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Most season state is per instance, but playerTeam, cupMode, previousCupMode, the string table,
 * the loaded config arrays, the per-card tables and both status lists are static, so a second
 * instance reads and changes the same values.
 */
public final class Tournament
{

    /**
     * Strings and the per-card tables are static, so every Tournament instance shares them and
     * this constructor replaces the strings seen by all of them. The 40 slots stay zero until
     * startSeason sets them to -1, the empty marker.
     */
    public Tournament( String[][] strings )
    {
        Tournament.strings = strings;
        teams = null;
        pairings = null;
        step = 0;
        maxStep = 0;
        playerTeam = null;
        statusText = null;
        matchTeams = null;
        currentPairing = null;
        league = 0;
        topScorers = new short[40];
        hasLoan = false;
        // Only formation, points, mode and budget are zeroed here; creditRating, loanAmount, tier
        // and the other finance fields keep Java's defaults until a season or a load sets them.
        resetCounters();
    }

    /**
     * Config is read as signed bytes in this order: 6 group sizes, two 4x4 weight tables, 4
     * scoring chances, a 13x5 training table, then 6 formations of 22 bytes and 6 of 30. A short config stops
     * reading at the IOException and leaves the rest of each array at zero.
     */
    public final void loadData(byte config[], byte textBytes[], byte cardTable[], byte deckData[])
    {

        // The old tables are dropped before the new arrays are allocated, so the old data can be
        // collected first; System.gc is only a request to the runtime.
        playerNames = null;
        playerTable = null;
        teams = null;
        System.gc();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(config);
        DataInputStream in = new DataInputStream(byteStream);
        try
        {
            // teamsPerLeague always has six entries, so there are six groups whatever the config
            // holds, and startSeason's fill loop over k2 < 6 relies on that count.
            teamsPerLeague = new int[6];
            for(int i = 0; i < 6; i++)
                teamsPerLeague[i] = in.readByte();

            positionFitness = new int[4][];
            for(int j = 0; j < 4; j++)
            {
                positionFitness[j] = new int[4];
                for(int l1 = 0; l1 < 4; l1++)
                    positionFitness[j][l1] = in.readByte();

            }

            weightsB = new int[4][];
            for(int k = 0; k < 4; k++)
            {
                weightsB[k] = new int[4];
                for(int i2 = 0; i2 < 4; i2++)
                    weightsB[k][i2] = in.readByte();

            }

            scoringChance = new int[4];
            for(int l = 0; l < 4; l++)
                scoringChance[l] = in.readByte();

            trainingEffects = new int[13][];
            for(int i1 = 0; i1 < 13; i1++)
            {
                trainingEffects[i1] = new int[5];
                for(int j2 = 0; j2 < 5; j2++)
                    trainingEffects[i1][j2] = in.readByte();

            }

            formationCoords = new byte[6][];
            for(int j1 = 0; j1 < 6; j1++)
            {
                formationCoords[j1] = new byte[22];
                for(int k2 = 0; k2 < 22; k2++)
                    formationCoords[j1][k2] = in.readByte();

            }

            formationPositions = new byte[6][];
            for(int k1 = 0; k1 < 6; k1++)
            {
                formationPositions[k1] = new byte[30];
                for(int l2 = 0; l2 < 30; l2++)
                    formationPositions[k1][l2] = in.readByte();

            }

        }
        catch(IOException ioexception) { }
        // Group arrays are sized before any deck is read; if the config ended before the sizes,
        // every group has zero slots and placing the first deck below throws.
        teams = new Deck[teamsPerLeague.length][];
        int counts[] = new int[teamsPerLeague.length];
        for(int k = 0; k < teamsPerLeague.length; k++)
        {
            teams[k] = new Deck[teamsPerLeague[k]];
            counts[k] = 0;
        }

        // deckIndex becomes each deck's teamId, counting decks in file order across all groups,
        // and findByTeamId, serialize and deserialize depend on the same data giving the same ids
        // on every load.
        int deckIndex = 0;
        playerNames = textBytes;
        playerTable = cardTable;
        byteStream = new ByteArrayInputStream(deckData);
        in = new DataInputStream(byteStream);
        int cardCount = 0;
        try
        {
            // Deck data layout is one count byte, then per deck a name-length byte, the name
            // bytes, its card count, its group index, and seven more unsigned bytes passed in
            // order to Deck.setup after cardCount.
            int deckCount = in.readUnsignedByte();
            for(int j3 = 0; j3 < deckCount; j3++)
            {
                byte nameBytes[] = new byte[in.readUnsignedByte()];
                in.readFully(nameBytes);
                // new String(byte[]) decodes with the platform default charset, whereas playerName
                // asks for UTF-8.
                String s = new String(nameBytes);
                int size = in.readUnsignedByte();
                int side = in.readUnsignedByte();
                int i5 = in.readUnsignedByte();
                Deck deck = new Deck();
                // cardCount is the running total of earlier deck sizes, passed as the third
                // argument; after decks of 25 and 30 cards the next deck receives 55. The same
                // total sizes nameOffsets and goalCounts, so card ids run from 0 to cardCount - 1.
                deck.setup(s, size, cardCount, i5, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                deck.leagueIndex = (byte)side;
                deck.teamId = (byte)deckIndex;
                // Only IOException is caught, so a group index beyond the six groups, or more
                // decks in a group than teamsPerLeague allows, throws out of loadData.
                teams[side][counts[side]] = deck;
                counts[side]++;
                cardCount += size;
                deckIndex++;
            }

        }
        catch(IOException ioexception1) { }
        // Names sit back to back in playerNames, and playerTable holds three bytes per card: name
        // length, kind and level. Each offset is the sum of earlier lengths, so lengths 5 and 7
        // give offsets 0, 5 and 12; the running total is a short and wraps past 32767.
        nameOffsets = new short[cardCount];
        short offset = 0;
        for(int j5 = 0; j5 < cardCount; j5++)
        {
            nameOffsets[j5] = offset;
            offset += playerTable[j5 * 3];
        }

        goalCounts = new byte[cardCount];
        for(int k5 = 0; k5 < cardCount; k5++)
            goalCounts[k5] = 0;

        // Mode 1 orders each group by descending budget.
        for(int l5 = 0; l5 < teamsPerLeague.length; l5++)
            sortBy(teams[l5], 1);

    }

    /**
     * Reorders the array in place with one swap per position against a randomly drawn index, so
     * the caller's own array, such as teams[league], is changed.
     */
    private static void shuffleTeams(Deck decks[])
    {
        for(int i = 0; i < decks.length; i++)
        {
            int j = nextRandom() % decks.length;
            Deck deck = decks[j];
            decks[j] = decks[i];
            decks[i] = deck;
        }

    }

    /**
     * Uses the same swap scheme as shuffleTeams; the callers pass copies of card ids, so the
     * decks' own card order stays intact.
     */
    private static void shufflePlayers(short ids[])
    {
        for(int i = 0; i < ids.length; i++)
        {
            int j = nextRandom() % ids.length;
            short id = ids[j];
            ids[j] = ids[i];
            ids[i] = id;
        }

    }

    /**
     * Begins a new season. It resets the player's group, builds the cup draw and the league
     * schedule, rolls the four setup opponents and clears per-season state. It needs loadData to
     * have run and league and playerTeam to name the player's group and deck.
     */
    public final void startSeason()
    {
        // seasonCount is static and saved by serialize, so it keeps counting across instances and
        // loads.
        seasonCount++;
        cupLegs = 0;
        turns = 0;
        // reset is called only on decks of the player's group; decks in other groups are left as
        // they are.
        for(int i = 0; i < teams[league].length; i++)
            teams[league][i].reset();

        inCup = true;
        // indexOf gives the player's place in the current group array. Places 0 to 3, and also a
        // deck that is not found (indexOf then returns 0), start a 16-deck draw; any lower place
        // starts a 64-deck draw.
        if(indexOf(playerTeam) < 4)
        {
            round = new Deck[16];
            int j = 0;
            // the own group sends six decks, every other group only its first two
            for(int l = 0; l < teams.length; l++)
            {
                // The condition ends the inner loop at position 2 for every group except the
                // player's, so six groups give 6 + 5 × 2 = 16 decks. Each other group needs at
                // least two decks, and the player's group needs six.
                for(int i1 = 0; i1 < 6 && (i1 != 2 || l == league); i1++)
                {
                    round[j] = teams[l][i1];
                    j++;
                }

            }

        } else
        {
            // The player's group supplies every deck from position 4 on, which is 16 decks for a
            // group of 20. The remaining slots are filled from the other groups one deck at a time
            // in group order, starting at their position 4 and going one position deeper per pass.
            round = new Deck[64];
            int i2 = 0;
            int j2 = 4;
            for(; j2 < teams[league].length; j2++)
            {
                round[i2] = teams[league][j2];
                i2++;
            }

            j2 = 4;
            // The fill loop ends only when all 64 slots are filled, so the other groups together
            // must hold enough decks at positions 4 and beyond.
            while (i2 < 64)
            {
                for(int k2 = 0; k2 < 6; k2++)
                {
                    if(k2 != league && j2 < teams[k2].length && i2 < 64)
                    {
                        round[i2] = teams[k2][j2];
                        i2++;
                    }
                }

                j2++;
            }
        }
        // tablePosition re-sorts the group by standings before the shuffle below, and updateObjective
        // uses this position.
        startingPosition = tablePosition();
        // Shuffling makes the pairs random, since describePairs and playOtherMatches pair slots
        // 0-1, 2-3 and so on.
        shuffleTeams(round);
        // The group is shuffled before the schedule is built, so the fixture order differs each
        // season; sortTable restores standings order on later turns.
        shuffleTeams(teams[league]);
        // k is the number of rounds in each half of the schedule, one less than the group size.
        // The circle method below needs an even group size, since half the decks go to home and
        // half to away.
        int k = teams[league].length - 1;
        // home takes the first half in order and away the second half reversed, so slot j of the
        // two arrays forms a pair.
        Deck home[] = new Deck[teams[league].length / 2];
        for(int l1 = 0; l1 < teams[league].length / 2; l1++)
            home[l1] = teams[league][l1];

        Deck away[] = new Deck[teams[league].length / 2];
        for(int k2 = teams[league].length / 2; k2 < teams[league].length; k2++)
            away[(away.length - 1) - (k2 - teams[league].length / 2)] = teams[league][k2];

        // round-robin rotation; the second half of the schedule repeats it with sides swapped
        pairings = new Deck[k * 2][];
        int i3 = teams[league].length / 2 - 1;
        boolean swapSides = false;
        // Each pass rotates every deck except home[0] by one place: away shifts left, the last
        // home deck moves to the end of away, home shifts right, and the old away[0] enters
        // home[1]. With four decks A, B, C, D the rounds pair A–C and D–B, then B–A and D–C with
        // sides swapped, then A–D and B–C, so every pair meets once per half.
        for(int l = 0; l < k; l++)
        {
            Deck firstAway = away[0];
            Deck shiftedAway[] = new Deck[away.length];
            System.arraycopy(away, 1, shiftedAway, 0, away.length - 1);
            away = shiftedAway;
            shiftedAway[i3] = home[i3];
            home[i3] = null;
            Deck firstHome = home[0];
            Deck shiftedHome[] = new Deck[home.length];
            System.arraycopy(home, 0, shiftedHome, 1, home.length - 1);
            shiftedHome[0] = firstHome;
            home = shiftedHome;
            shiftedHome[1] = firstAway;
            // Row l holds the first half and row l + k holds the same matches with sides
            // exchanged; each row lists the decks as consecutive (first, second) pairs.
            pairings[l] = new Deck[teams[league].length];
            pairings[l + k] = new Deck[teams[league].length];
            for(int j3 = 0; j3 < home.length; j3++)
            {
                if(!swapSides)
                {
                    pairings[l][j3 * 2] = home[j3];
                    pairings[l][j3 * 2 + 1] = away[j3];
                    pairings[l + k][j3 * 2] = away[j3];
                    pairings[l + k][j3 * 2 + 1] = home[j3];
                    continue;
                }
                pairings[l][j3 * 2] = away[j3];
                pairings[l][j3 * 2 + 1] = home[j3];
                pairings[l + k][j3 * 2] = home[j3];
                pairings[l + k][j3 * 2 + 1] = away[j3];
            }

            // Alternating which array is listed first changes which side each deck takes from
            // round to round.
            swapSides = !swapSides;
        }

        // maxStep is the last row index, 2k - 1; a group of 20 gives 38 rows and maxStep 37.
        maxStep = k * 2 - 1;
        step = 0;
        cupMode = false;
        cupTurnWithoutSelf = false;
        for(int j1 = 0; j1 < 40; j1++)
            topScorers[j1] = -1;

        updateObjective();
        transfersLeft = 1;
        resetStatus();
        cupTeams = null;
        cupScores = null;
        cupQualified = null;
        fixtureTeams = null;
        fixtureScores = null;
        phaseCount = 0;
        // setup starts four opening matches against the selections drawn below. While it is set,
        // playOtherMatches does nothing, finishMatch changes no table, and nextRound counts
        // phaseCount up to 4.
        setup = true;
        selections = new int[4][2];
        // Each pick draws a group and a position, and is redrawn while it hits the player's deck
        // or repeats an earlier pick, so updateStatusText can use selections[phaseCount] for
        // phases 0 to 3.
        for(int k1 = 0; k1 < 4; k1++)
        {
            boolean taken;
            do
            {
                taken = false;
                selections[k1][0] = nextRandom() % teams.length;
                selections[k1][1] = nextRandom() % teams[selections[k1][0]].length;
                if(playerTeam == teams[selections[k1][0]][selections[k1][1]])
                    taken = true;
                for(int k3 = 0; k3 < k1; k3++)
                    if(selections[k1][0] == selections[k3][0] && selections[k1][1] == selections[k3][1])
                        taken = true;

            } while(taken);
        }

        // GameCanvas.playersForSale has 30 slots, which serialize also saves; they are zeroed for
        // the new season.
        for(int l2 = 0; l2 < 30; l2++)
            GameCanvas.playersForSale[l2] = 0;

    }

    /**
     * Returns 0 both for first place and for a deck that is not in the player's group.
     */
    private final int indexOf(Deck deck)
    {
        for(int i = 0; i < teams[league].length; i++)
            if(deck == teams[league][i])
                return i;

        return 0;
    }

    /**
     * Chooses a group first and then a position within it, so when groups differ in size, decks in
     * smaller groups are more likely to be picked.
     */
    private final Deck pickRandom()
    {
        int i = nextRandom() % teams.length;
        int j = nextRandom() % teams[i].length;
        return teams[i][j];
    }

    /**
     * Redraws until it finds a deck holding fewer than 30 cards, so at least one such deck must
     * exist for the call to return.
     */
    private Deck pickNotFull()
    {
        while(true)
        {
            Deck deck = pickRandom();
            if(deck.size() < 30)
                return deck;
        }
    }

    /**
     * Applies both filters: a deck with room for a card and a rating of at least minLevel, redrawn
     * until found. If no deck meets both, the loop does not end.
     */
    public final Deck pickBuyer(int minLevel)
    {
        while(true)
        {
            Deck deck = pickNotFull();
            if(deck.rating() >= minLevel)
                return deck;
        }
    }

    /**
     * Order matters: finances run first, then updateStatusText reads the cup draw or
     * pairings[step] for the coming match. Only outside setup is currentPairing set, and
     * playOtherMatches later reads it.
     */
    public final void prepareRound(boolean applyFinances)
    {
        if(applyFinances)
            applyRoundFinances();
        updateStatusText();
        if(!setup)
            currentPairing = pairings[step];
    }

    /**
     * Advances one turn. It decides whether the new turn is a cup turn, otherwise steps the league
     * schedule, re-sorts the table and ticks down suspensions and injuries.
     */
    public final void nextRound()
    {
        // i is the cycle length, and a turn is a cup turn when turns % i == 1. With i = 2 those
        // are turns 1, 3, 5; with i = 3, used while the draw has at most 16 decks and step is
        // below 15, they are turns 1, 4, 7.
        int i = 2;
        if(round != null && round.length <= 16 && step < 15)
            i = 3;
        turns++;
        previousCupMode = cupMode;
        if(!setup)
            if(turns % i == 1 && inCup)
            {
                // A cup turn with the player still in the cup leaves step unchanged, so the league
                // round is played on a later turn.
                cupMode = true;
                cupTurnWithoutSelf = false;
            } else
            {
                // When the player is out but more than one deck remains in the draw,
                // playOtherMatches plays the cup ties and the league row in the same turn, and
                // step advances.
                if(turns % i == 1 && !inCup && round != null && round.length > 1)
                {
                    cupMode = false;
                    cupTurnWithoutSelf = true;
                } else
                {
                    cupMode = false;
                    cupTurnWithoutSelf = false;
                }
                step++;
            }
        // Re-sorting every turn keeps teams[league] in standings order for tablePosition,
        // describePosition and the next startSeason.
        if(!setup)
            sortTable();
        // Each status entry loses one turn per call, and an entry that reaches zero frees its
        // slot.
        decayStatus(statusA);
        decayStatus(statusB);
        transfersLeft = 1;
        // During setup only phaseCount moves; after the fourth call setup ends and the league
        // schedule starts from step 0.
        if(setup)
            phaseCount++;
        if(phaseCount >= 4)
            setup = false;
        // GameCanvas.offerAttempts is refilled to 30 every turn, just as transfersLeft is reset to
        // 1 above.
        GameCanvas.offerAttempts = 30;
    }

    /**
     * The wage bill per round is a tenth of the player's deck rating, truncated; a rating of 59
     * costs 5.
     */
    public static int wageBill()
    {
        return playerTeam.rating() / 10;
    }

    /**
     * Builds one display line per drawn pair, a single fixed text when the draw is empty, and a
     * winner line when one deck remains.
     */
    public final String[] describePairs()
    {
        String lines[] = null;
        if(round.length == 0)
        {
            lines = new String[1];
            lines[0] = strings[292][0];
        } else
        if(round.length == 1)
        {
            lines = new String[1];
            lines[0] = strings[217][0] + ": " + round[0].name;
        } else
        {
            lines = new String[round.length / 2];
            int i = 0;
            for(int j = 0; j < round.length - 1; j += 2)
            {
                lines[i] = round[j].name + " vs. " + round[j + 1].name;
                i++;
            }

        }
        return lines;
    }

    /**
     * The label is chosen by round.length × i. With i = 1, a 64-deck draw gives strings[218] and a
     * 2-deck draw gives strings[223]; with i = 2, a draw of 8 matches the 16 case. Any other
     * product gives an empty string.
     */
    public final String roundLabel(int i)
    {
        switch(round.length * i)
        {
        case 64:
            return strings[218][0];

        case 32:
            return strings[219][0];

        case 16:
            return strings[220][0];

        case 8:
            return strings[221][0];

        case 4:
            return strings[222][0];

        case 2:
            return strings[223][0];
        }
        return "";
    }

    /**
     * Sets statusText and matchTeams for the coming match: the setup opponent from selections, the
     * player's cup tie, or the player's pair in pairings[step]. The cup and league paths read
     * pair[0], so the player must appear in the draw or row being searched.
     */
    private void updateStatusText()
    {
        Deck pair[] = null;
        if(setup)
        {
            Deck opening[] = new Deck[2];
            opening[0] = playerTeam;
            opening[1] = teams[selections[phaseCount][0]][selections[phaseCount][1]];
            matchTeams = opening;
            statusText = strings[297][3] + opening[0].name + " " + strings[79][0] + " " + opening[1].name;
            return;
        }
        if(cupMode)
        {
            for(int i = 0; i < round.length - 1; i += 2)
                if(round[i] == playerTeam || round[i + 1] == playerTeam)
                {
                    pair = new Deck[2];
                    pair[0] = round[i];
                    pair[1] = round[i + 1];
                }

            statusText = strings[122][0] + " " + roundLabel(1) + ": " + pair[0].name + " " + strings[79][0] + " " + pair[1].name;
        } else
        {
            for(int j = 0; j < pairings[step].length / 2; j++)
                if(pairings[step][j * 2] == playerTeam || pairings[step][j * 2 + 1] == playerTeam)
                {
                    pair = new Deck[2];
                    pair[0] = pairings[step][j * 2];
                    pair[1] = pairings[step][j * 2 + 1];
                }

            // step and maxStep are zero-based, so step 0 of maxStep 37 shows as 1 of 38.
            statusText = strings[123][0] + " " + (step + 1) + " " + strings[202][0] + " " + (maxStep + 1) + ": " + pair[0].name + " " + strings[79][0] + " " + pair[1].name;
        }
        matchTeams = pair;
    }

    // 1 if deck1 ranks above deck: points first, then goal difference, then goals scored
    private static int compareContestants(Deck deck, Deck deck1)
    {
        int result = 0;
        
        if(deck1.points == deck.points)
        	if(deck1.goalsFor - deck1.goalsAgainst == deck.goalsFor - deck.goalsAgainst)
        		if(deck1.goalsFor > deck.goalsFor)
        			result = 1;
        		else
        		if(deck1.goalsFor < deck.goalsFor)
        			result = -1;
        		else
        			result = 0;
        	else
        	if(deck1.goalsFor - deck1.goalsAgainst > deck.goalsFor - deck.goalsAgainst)
        		result = 1;
        	else
        	if(deck1.goalsFor - deck1.goalsAgainst < deck.goalsFor - deck.goalsAgainst)
        		result = -1;
        	else
        		result = 0;
        else
        if(deck1.points > deck.points)
            result = 1;
        else
        if(deck1.points < deck.points)
            result = -1;
        else
            result = 0;
        return result;
    }

    /**
     * True only when deck1 ranks strictly above deck; equal records give false, so sortBy leaves
     * them unswapped.
     */
    private final boolean isBetter(Deck deck, Deck deck1)
    {
        return compareContestants(deck, deck1) == 1;
    }

    /**
     * Mode 0 puts the best standing first and mode 1 puts the highest budget first. Other modes
     * leave the order unchanged. The swap-based ordering is not stable, so equal decks may change
     * places.
     */
    private final void sortBy(Deck decks[], int i)
    {
        for(int j = 0; j < decks.length; j++)
        {
            for(int k = j; k < decks.length; k++)
            {
                boolean swap = false;
                if(i == 0)
                    swap = isBetter(decks[j], decks[k]);
                else
                if(i == 1)
                    swap = decks[j].budget < decks[k].budget;
                if(swap)
                {
                    Deck deck = decks[k];
                    decks[k] = decks[j];
                    decks[j] = deck;
                }
            }

        }

    }

    /**
     * The sorted copy replaces the group array, so arrays obtained earlier from sortedTable keep the
     * old order.
     */
    private final void sortTable()
    {
        Deck sorted[] = new Deck[teams[league].length];
        System.arraycopy(teams[league], 0, sorted, 0, teams[league].length);
        sortBy(sorted, 0);
        teams[league] = sorted;
    }

    /**
     * Returns the live group array, not a copy; the next sortTable call replaces it with a new
     * array.
     */
    public final Deck[] sortedTable()
    {
        return teams[league];
    }

    /**
     * Sorts first, then returns the player's zero-based place; if the player is not in the group
     * it returns 1.
     */
    public final int tablePosition()
    {
        sortTable();
        for(int i = 0; i < teams[league].length; i++)
            if(teams[league][i] == playerTeam)
                return i;

        return 1;
    }

    /**
     * Places 0 to 2 use their own texts, and later places show the one-based number, for example 4
     * for index 3. A player not in the group keeps strings[292][0], and strings[127][0] is
     * appended in every case.
     */
    public final String describePosition()
    {
        sortTable();
        String s = strings[292][0];
        for(int i = 0; i < teams[league].length; i++)
            if(teams[league][i] == playerTeam)
            {
                if(i == 0)
                    s = strings[124][0];
                else
                if(i == 1)
                    s = strings[125][0];
                else
                if(i == 2)
                    s = strings[126][0];
                else
                    s = (new StringBuilder()).append(i + 1).toString();
            }

        s = s + " " + strings[127][0];
        return s;
    }

    /**
     * Orders ids by descending goal count; -1 slots compare as -9999, so they sink below any real
     * card and stay at the end.
     */
    private static void sortByGoals(short ids[])
    {
        for(int i = 0; i < ids.length; i++)
        {
            for(int j = i; j < ids.length; j++)
            {
                int k = -9999;
                if(ids[i] != -1)
                    k = playerGoals(ids[i]);
                int l = -9999;
                if(ids[j] != -1)
                    l = playerGoals(ids[j]);
                if(k < l)
                {
                    short id = ids[j];
                    ids[j] = ids[i];
                    ids[i] = id;
                }
            }

        }

    }

    public final void sortTopScorers()
    {
        sortByGoals(topScorers);
    }

    /**
     * The shared Random is created on first use and seeded with the clock. Negative results are
     * negated before being returned, because callers take % to pick indexes.
     */
    public static final int nextRandom()
    {
        if(rng == null)
            rng = new Random(System.currentTimeMillis());
        int i = rng.nextInt();
        if(i < 0)
            return -i;
        else
            return i;
    }

    /**
     * Keeps topScorers sorted by descending goals with empty slots last. A card already listed is
     * only re-sorted, since its count just rose. Otherwise the card takes slot 39 when that slot
     * is empty or holds fewer goals, so a new card enters only by displacing the lowest.
     */
    private final void addTopScorer(int i)
    {
        for(int j = 0; j < 40; j++)
            if(topScorers[j] == i)
            {
                sortTopScorers();
                return;
            }

        if(topScorers[39] == -1)
        {
            topScorers[39] = (short)i;
            sortTopScorers();
            return;
        }
        if(playerGoals(topScorers[39]) < playerGoals(i))
        {
            topScorers[39] = (short)i;
            sortTopScorers();
        }
    }

    /**
     * Plays one minute of the player's match, with deck as the side whose win chance is i percent.
     * It returns the text of an injury, suspension or action event when commentary is on, and null
     * otherwise; goals go to canvas and to deck.goals directly. A match without the player does
     * nothing.
     */
    private final String playMinute(Deck deck, Deck deck1, int i, boolean counted, boolean commentary)
    {
        if(deck != playerTeam && deck1 != playerTeam)
            return null;
        if(GameCanvas.cheatOn)
        	playerTeam.goals = 7;
        // j counts unavailable cards among the first 11 slots of the player's deck, and each one
        // shifts 15 points of chance to the other side.
        int j = 0;
        for(int l = 0; l < 11; l++)
            if(isSuspended(playerTeam.cards[l]) || isInjured(playerTeam.cards[l]))
                j++;

        if(deck == playerTeam)
            i -= 15 * j;
        else
            i += 15 * j;
        // Slot 0 carries its own penalty: 60 points when unavailable, or 30 when its card is not
        // of kind 0. For example, the player at home with chance 55, two unavailable starters and
        // mode 1 ends at 55 - 30 + 10 = 35.
        if(isSuspended(playerTeam.cards[0]) || isInjured(playerTeam.cards[0]))
        {
            if(deck != playerTeam)
                i += 60;
            else
                i -= 60;
        } else
        if(playerPositionCode(playerTeam.cards[0]) != 0)
        {
            if(deck != playerTeam)
                i += 30;
            else
                i -= 30;
        }
        // mode 1 adds 10 to the player's side and mode 2 takes 20 away; mode is an instance field
        // that serialize saves.
        if(mode == 1)
            if(deck == playerTeam)
                i += 10;
            else
                i -= 10;
        if(mode == 2)
            if(deck == playerTeam)
                i -= 20;
            else
                i += 20;
        if(i < 0)
            i = 0;
        if(i > 100)
            i = 100;
        String s = null;
        // Minutes 1, 46 and 85 produce only fixed commentary and no play. When strings[243] has a
        // third entry, it replaces the two-part text built around the home deck's name.
        if(GameCanvas.matchMinute == 1)
        {
            if(strings[243].length > 2)
                canvas.addCommentary(strings[243][2], null);
            else
                canvas.addCommentary(strings[243][0] + deck.name + strings[243][1], null);
            return null;
        }
        if(GameCanvas.matchMinute == 46)
        {
            canvas.addCommentary(strings[244][0], null);
            return null;
        }
        if(GameCanvas.matchMinute == 85)
        {
            canvas.addCommentary(strings[244][1], null);
            return null;
        }
        // About one minute in twenty brings a scoring chance. The attacker is deck when the draw r
        // in 0..99 is at most i, so i = 35 gives deck 36 chances in 100.
        if(nextRandom() % 100 < 5)
        {
            Deck deck2;
            Deck deck3;
            if(i < nextRandom() % 100)
            {
                deck2 = deck1;
                deck3 = deck;
            } else
            {
                deck2 = deck;
                deck3 = deck1;
            }
            // roll is the bar to beat, so lowering it makes a goal likelier. mode 1 lowers it by
            // 20 and mode 2 raises it by 20 whether the player's deck attacks or defends, so mode
            // 1 opens the match up for both sides.
            int roll = nextRandom() % 100;
            if(deck2 == playerTeam)
            {
                if(mode == 1)
                    roll -= 20;
                else
                if(mode == 2)
                    roll += 20;
            } else
            if(deck3 == playerTeam)
                if(mode == 1)
                    roll -= 20;
                else
                if(mode == 2)
                    roll += 20;
            // A side with six or more goals in this match gets an unreachable roll, so it scores
            // no further goals this way.
            if(deck2.goals >= 6)
                roll = 100000000;
            // Candidates are slots 1 to 10 of the attacker, shuffled, so slot 0 never shoots. The
            // first available card that beats the roll scores; if none does, the last available
            // card tried is reported as a miss.
            short candidates[] = new short[10];
            System.arraycopy(deck2.cards, 1, candidates, 0, 10);
            shufflePlayers(candidates);
            short missed = -1;
            for(int i4 = 0; i4 < candidates.length; i4++)
            {
                if(candidates[i4] == -1 || isInjured(candidates[i4]) || isSuspended(candidates[i4]))
                    continue;
                // A card scores when rating * scoringChance for its kind / 90 exceeds the roll. Rating 80
                // with limit 45 gives 40, so it scores on rolls below 40.
                if(playerRating(candidates[i4]) * scoringChance[playerPositionCode(candidates[i4])] / 90 > roll)
                {
                    if(commentary)
                    {
                        canvas.addCommentary(playerName(candidates[i4]) + " (" + deck2.name + ") " + strings[128][0], strings[129][0]);
                        canvas.queuedSound = 3;
                    }
                    if(counted)
                    {
                        setPlayerGoals(candidates[i4], playerGoals(candidates[i4]) + 1);
                        addTopScorer(candidates[i4]);
                        deck2.goalsFor++;
                        deck3.goalsAgainst++;
                    }
                    // The goal always counts for the match, but goal counts and totals change only
                    // when counted is set.
                    deck2.goals++;
                    missed = -1;
                    break;
                }
                missed = candidates[i4];
            }

            // A miss is reported only when some available card shot and commentary is on; with no
            // available candidate nothing is said.
            if(missed != -1 && commentary)
            {
                canvas.addCommentary(playerName(missed) + " (" + deck2.name + ") " + strings[128][0], strings[130][0]);
                canvas.queuedSound = 2;
            }
        } else
        if(nextRandom() % 1000 < 3 && (deck == playerTeam || deck1 == playerTeam) && playerTeam.size() - countUnavailable(30) >= 12)
        {
            // An injury is tried in about 3 minutes of 1000, and only while at least 12 of the
            // player's cards are available. The card comes from a random slot among the first 11;
            // an empty or already unavailable slot means no event this minute.
            short card = playerTeam.cards[nextRandom() % 11];
            int k = 2 + nextRandom() % 2;
            if(card != -1 && !isInjured(card) && !isSuspended(card))
            {
                if(commentary)
                {
                    s = playerName(card) + " (" + playerTeam.name + ") " + strings[131][0] + " " + k + " " + strings[132][0];
                    canvas.addCommentary(s, null);
                    canvas.queuedSound = 4;
                }
                // Turns are stored one higher because the next nextRound decays them once straight
                // away. So k = 2 stays active for two turns after this one.
                addInjury(card, k + 1);
                addSidelined(card);
                playerSidelined = true;
                return s;
            }
        } else
        if(!setup && nextRandom() % 1000 < 5 && (deck == playerTeam || deck1 == playerTeam) && playerTeam.size() - countUnavailable(30) >= 12)
        {
            short card = playerTeam.cards[nextRandom() % 11];
            // A suspension lasts 1 to 3 turns and is stored as l + 1, for the same reason as
            // injuries; this branch is skipped during setup.
            int l = 1 + nextRandom() % 3;
            if(card != -1 && !isInjured(card) && !isSuspended(card))
            {
                if(commentary)
                {
                    s = playerName(card) + " (" + playerTeam.name + ") " + strings[133][0] + " " + l + " " + strings[132][0];
                    canvas.addCommentary(s, null);
                    canvas.queuedSound = 4;
                }
                addSuspension(card, l + 1);
                addSidelined(card);
                playerSidelined = true;
                return s;
            }
        } else
        if(nextRandom() % 100 < 15)
        {
            // Each branch draws its own random number, so this one is tried only after the earlier
            // draws fail. Either side is picked with equal chance. Kind 0 uses one text for j5 = 0
            // and another for 1 to 3, while kinds 1 to 3 have one text per j5 value.
            Deck actor;
            if((nextRandom() & 1) != 0)
                actor = deck1;
            else
                actor = deck;
            short card = actor.cards[nextRandom() % 11];
            if(card != -1 && !isInjured(card) && !isSuspended(card))
            {
                if(commentary)
                {
                    s = playerName(card) + " (" + actor.name + ") ";
                    int j5 = nextRandom() & 3;
                    if(playerPositionCode(card) == 0)
                    {
                        if(j5 == 0)
                            s = s + strings[241][0];
                        else
                            s = s + strings[242][0];
                    } else
                    if(playerPositionCode(card) == 1)
                    {
                        if(j5 == 0)
                            s = s + strings[245][0];
                        else
                        if(j5 == 1)
                            s = s + strings[246][0];
                        else
                        if(j5 == 2)
                            s = s + strings[247][0];
                        else
                            s = s + strings[248][0];
                    } else
                    if(playerPositionCode(card) == 2)
                    {
                        if(j5 == 0)
                            s = s + strings[249][0];
                        else
                        if(j5 == 1)
                            s = s + strings[250][0];
                        else
                        if(j5 == 2)
                            s = s + strings[251][0];
                        else
                            s = s + strings[252][0];
                    } else
                    if(playerPositionCode(card) == 3)
                    {
                        if(j5 == 0)
                            s = s + strings[253][0];
                        else
                        if(j5 == 1)
                            s = s + strings[254][0];
                        else
                        if(j5 == 2)
                            s = s + strings[255][0];
                        else
                            s = s + strings[256][0];
                    }
                    canvas.addCommentary(s, null);
                    canvas.queuedSound = 1;
                }
                // With commentary false, s is still null here.
                playerSidelined = false;
                return s;
            }
        }
        // null also covers minutes in which the chosen card was empty or unavailable.
        return null;
    }

    /**
     * Simulates a whole match without minutes, for fixtures and ties that do not involve the
     * player. Goals come from the win chance and are spread over scorers; with flag set, table
     * totals, goal counts and points are updated. Returns true only when deck won.
     */
    private boolean playMatch(Deck deck, Deck deck1, boolean flag)
    {
        int i = deck.chanceAgainst(deck1);
        if(i <= 0)
            i = 1;
        deck.goals = 0;
        deck1.goals = 0;
        // j from 1 to 7 divides both sides' goals. Chance 64 with j = 2 gives 64/10/2 = 3 against
        // 36/10/2 = 1, while j = 7 gives 0 - 0; the two chances are taken to sum to 100.
        int j = 1 + nextRandom() % 7;
        deck.goals = i / 10 / j;
        deck1.goals = (100 - i) / 10 / j;
        if(flag)
        {
            deck.goalsFor += deck.goals;
            deck.goalsAgainst += deck1.goals;
            deck1.goalsFor += deck1.goals;
            deck1.goalsAgainst += deck.goals;
        }
        // Scorers are chosen from a shuffled copy, so the deck's own card order is untouched. Each
        // pass gives one goal to every kind-3 card in turn, then one to every card not of kind 0,
        // until all goals are placed. A deck that scores therefore needs at least one card outside
        // kind 0, or the loop does not end.
        short ids[] = new short[deck.cards.length];
        System.arraycopy(deck.cards, 0, ids, 0, deck.cards.length);
        shufflePlayers(ids);
        int k = deck.goals;
        do
        {
            if(k <= 0)
                break;
            for(int l = 0; l < ids.length; l++)
            {
                if(ids[l] > -1 && playerPositionCode(ids[l]) == 3 && k > 0)
                {
                    if(flag)
                    {
                        setPlayerGoals(ids[l], playerGoals(ids[l]) + 1);
                        addTopScorer(ids[l]);
                    }
                    k--;
                }
                if(k <= 0)
                    break;
            }

            for(int i1 = 0; i1 < ids.length; i1++)
            {
                if(ids[i1] > -1 && playerPositionCode(ids[i1]) != 0 && k > 0)
                {
                    if(flag)
                    {
                        setPlayerGoals(ids[i1], playerGoals(ids[i1]) + 1);
                        addTopScorer(ids[i1]);
                    }
                    k--;
                }
                if(k <= 0)
                    break;
            }

        } while(true);
        // The same scorer placement runs for deck1.
        ids = new short[deck1.cards.length];
        System.arraycopy(deck1.cards, 0, ids, 0, deck1.cards.length);
        shufflePlayers(ids);
        k = deck1.goals;
        do
        {
            if(k <= 0)
                break;
            for(int j1 = 0; j1 < ids.length; j1++)
            {
                if(ids[j1] > -1 && playerPositionCode(ids[j1]) == 3 && k > 0)
                {
                    if(flag)
                    {
                        setPlayerGoals(ids[j1], playerGoals(ids[j1]) + 1);
                        addTopScorer(ids[j1]);
                    }
                    k--;
                }
                if(k <= 0)
                    break;
            }

            for(int k1 = 0; k1 < ids.length; k1++)
            {
                if(ids[k1] > -1 && playerPositionCode(ids[k1]) != 0 && k > 0)
                {
                    if(flag)
                    {
                        setPlayerGoals(ids[k1], playerGoals(ids[k1]) + 1);
                        addTopScorer(ids[k1]);
                    }
                    k--;
                }
                if(k <= 0)
                    break;
            }

        } while(true);
        // A win gives 3 points and a draw 1 each.
        if(deck.goals > deck1.goals && flag)
        {
            deck.points += 3;
            deck.wins++;
            deck1.losses++;
        } else
        if(deck.goals < deck1.goals && flag)
        {
            deck1.points += 3;
            deck.losses++;
            deck1.wins++;
        } else
        if(flag)
        {
            deck.points++;
            deck1.points++;
            deck.draws++;
            deck1.draws++;
        }
        if(flag)
        {
            deck.played++;
            deck1.played++;
        }
        // A draw returns false, like a loss.
        if(deck.goals > deck1.goals)
            return true;
        else
            return false;
    }

    /**
     * Plays every match of the turn except the player's. On cup turns it advances the draw,
     * keeping the pre-turn draw and its results in cupTeams, cupScores and cupQualified, and stops
     * there while the player is still in the cup. Otherwise it plays the current league row into
     * fixtureTeams and fixtureScores.
     */
    public final void playOtherMatches()
    {
        if(!setup)
        {
            if(cupMode || cupTurnWithoutSelf)
            {
                // cupLegs counts the cup turns of the season; odd values are first legs and even
                // values are second legs.
                cupLegs++;
                // The pre-turn draw and per-deck results are kept for display. cupScores holds
                // goals and cupQualified marks who went through.
                cupTeams = new Deck[round.length];
                cupScores = new byte[round.length];
                cupQualified = new byte[round.length];
                System.arraycopy(round, 0, cupTeams, 0, round.length);
                // the tie is decided after this leg
                boolean decided = false;
                // A final, with two decks left, is a single match and is decided at once; every
                // other tie is decided on its second leg.
                if(cupLegs % 2 == 0 || round.length == 2)
                    decided = true;
                // A deciding turn halves the draw. A first leg keeps the draw's size and lists
                // each pair with sides swapped for the return.
                Deck next[] = new Deck[decided ? round.length / 2 : round.length];
                // A draw of one deck means the cup is finished, so the cup flag is cleared.
                if(round.length == 1)
                    inCup = false;
                int i = 0;
                int l = 0;
                for(; i < round.length - 1; l++)
                {
                    if(round[i] == playerTeam || round[i + 1] == playerTeam)
                    {
                        if(decided)
                        {
                            // Self's match is left to finishMatch. ownTieIndex is the pair's index in
                            // the old draw and ownTieSlot is where the winner or self goes in the
                            // next one.
                            ownTieIndex = i;
                            next[l] = null;
                            ownTieSlot = l;
                        } else
                        {
                            // On a first leg the player's pair is copied with sides swapped like
                            // any other, while ownTieIndex keeps the pair's place in the old draw
                            // for finishMatch.
                            next[l * 2] = round[i + 1];
                            next[l * 2 + 1] = round[i];
                            if(round[i] == playerTeam)
                            {
                                ownTieIndex = i;
                                ownTieSlot = l * 2 + 1;
                            } else
                            {
                                ownTieIndex = i;
                                ownTieSlot = l * 2;
                            }
                        }
                    } else
                    {
                        // Cup matches are played with flag false, so they change no table totals
                        // or goal counts.
                        playMatch(round[i], round[i + 1], false);
                        if(decided)
                        {
                            int j = round[i].rating();
                            int k = round[i + 1].rating();
                            int i2 = round[i].goals + round[i].firstLegGoals;
                            int j2 = round[i + 1].goals + round[i + 1].firstLegGoals;
                            if(i2 == j2)
                            {
                                i2 = round[i].goals + round[i].firstLegGoals * 2;
                                j2 = round[i + 1].goals * 2 + round[i + 1].firstLegGoals;
                            }
                            // In a final only this match's goals count, overriding the aggregate.
                            if(round.length == 2)
                            {
                                i2 = round[i].goals;
                                j2 = round[i + 1].goals;
                            }
                            // The decision goes first by each deck's current goals plus firstLegGoals. On
                            // a level total the goals of one leg count double: firstLegGoals for the first
                            // deck, current goals for the second. Then, if still level, the higher
                            // rating goes through, with the second deck winning equal ratings. For
                            // example, 1+1 against 2+0 is level, and 1+2 against 4+0 gives the tie
                            // to the second deck.
                            if(i2 > j2)
                            {
                                next[l] = round[i];
                                cupQualified[i] = 1;
                                cupQualified[i + 1] = 0;
                            } else
                            if(i2 < j2)
                            {
                                next[l] = round[i + 1];
                                cupQualified[i] = 0;
                                cupQualified[i + 1] = 1;
                            } else
                            if(j > k)
                            {
                                next[l] = round[i];
                                cupQualified[i] = 1;
                                cupQualified[i + 1] = 0;
                            } else
                            {
                                next[l] = round[i + 1];
                                cupQualified[i] = 0;
                                cupQualified[i + 1] = 1;
                            }
                            // cupScores keeps this leg's goals, not the aggregate.
                            cupScores[i] = (byte)round[i].goals;
                            cupScores[i + 1] = (byte)round[i + 1].goals;
                        } else
                        {
                            next[l * 2] = round[i + 1];
                            next[l * 2 + 1] = round[i];
                            // cupScores and cupQualified are read against cupTeams, the draw before
                            // the turn, and each deck keeps its own first-leg goals in firstLegGoals.
                            if(round[i].goals > round[i + 1].goals)
                            {
                                cupQualified[i] = 1;
                                cupQualified[i + 1] = 0;
                            } else
                            if(round[i].goals < round[i + 1].goals)
                            {
                                cupQualified[i] = 0;
                                cupQualified[i + 1] = 1;
                            } else
                            {
                                cupQualified[i] = 0;
                                cupQualified[i + 1] = 0;
                            }
                            cupScores[i] = (byte)round[i].goals;
                            cupScores[i + 1] = (byte)round[i + 1].goals;
                            round[i].firstLegGoals = round[i].goals;
                            round[i + 1].firstLegGoals = round[i + 1].goals;
                        }
                    }
                    i += 2;
                }

                // round now holds the next draw; after a deciding turn the player's slot is null
                // until finishMatch fills it.
                round = next;
                // While the player is still in the cup, the league row waits. On
                // cupTurnWithoutSelf, both the cup and the league row are played this turn.
                if(cupMode)
                    return;
            }
            // currentPairing comes from prepareRound, so prepareRound must run first each turn.
            fixtureTeams = new Deck[currentPairing.length];
            fixtureScores = new byte[currentPairing.length];
            System.arraycopy(currentPairing, 0, fixtureTeams, 0, currentPairing.length);
            for(int i1 = 0; i1 < currentPairing.length / 2; i1++)
                if(currentPairing[i1 * 2] == playerTeam || currentPairing[i1 * 2 + 1] == playerTeam)
                {
                    // Self's match is recorded later by finishMatch at ownMatchIndex.
                    ownMatchIndex = i1 * 2;
                } else
                {
                    playMatch(currentPairing[i1 * 2], currentPairing[i1 * 2 + 1], !setup);
                    fixtureScores[i1 * 2] = (byte)currentPairing[i1 * 2].goals;
                    fixtureScores[i1 * 2 + 1] = (byte)currentPairing[i1 * 2 + 1].goals;
                }

        }
    }

    /**
     * Grows the list by one slot per call, copying the old entries; kickOff resets it to empty.
     */
    private final void addSidelined(short id)
    {
        short grown[] = new short[sidelinedPlayers.length + 1];
        System.arraycopy(sidelinedPlayers, 0, grown, 0, grown.length - 1);
        grown[grown.length - 1] = id;
        sidelinedPlayers = grown;
    }

    /**
     * The win chance is computed once per match and reused by every simulateMinute call.
     */
    public final void kickOff()
    {
        sidelinedPlayers = new short[0];
        homeTeam = matchTeams[0];
        awayTeam = matchTeams[1];
        homeTeam.goals = 0;
        awayTeam.goals = 0;
        homeChance = homeTeam.chanceAgainst(awayTeam);
    }

    public final String simulateMinute(boolean commentary)
    {
        // Only league matches outside setup pass counted as true; cup and setup goals leave goal
        // counts and totals alone.
        return playMinute(homeTeam, awayTeam, homeChance, !cupMode && !setup, commentary);
    }

    /**
     * Closes the player's match: trains and ages cards, awards points, records the result in the
     * cup or league arrays, adds home income and sets resultText. It expects kickOff and
     * playOtherMatches to have run this turn.
     */
    public final void finishMatch()
    {
        for(int i = 0; i < playerTeam.cards.length; i++)
        {
            // Injured cards skip training; suspended cards still train.
            if(playerTeam.cards[i] == -1 || isInjured(playerTeam.cards[i]))
                continue;
            int j = playerPositionCode(playerTeam.cards[i]);
            // The gain for attribute l is the sum of trainingEffects[row][l] ×
            // GameCanvas.scoreTable[kind][row] over the first 7 rows, divided by 150. It is passed
            // to trainPlayer as attribute l - 1, so column 0 and rows 7 to 12 are not used here.
            for(int l = 1; l < 5; l++)
            {
                int j1 = 0;
                for(int l1 = 0; l1 < 7; l1++)
                    j1 += trainingEffects[l1][l] * GameCanvas.scoreTable[j][l1];

                j1 /= 150;
                trainPlayer(playerTeam.cards[i], l - 1, j1);
            }

        }
        // Three to five times, the card returned by pickCard loses one level, never dropping below
        // 1 because setPlayerLevel clamps.
        for(int k = 3 + nextRandom() % 3; k > 0; k--)
        {
            short card = playerTeam.pickCard();
            byte level = (byte)(playerLevel(card) - 1);
            setPlayerLevel(card, level);
        }

        // Every match earns 100 points, and results add more below.
        points += 100;
        Deck deck = matchTeams[0];
        Deck deck1 = matchTeams[1];
        String s = strings[224][0];
        String s1 = s;
        if(!setup)
        {
            // In the player's cup tie both qualified flags are reset, and one of them is set only
            // when the tie is decided.
            if(cupMode && inCup)
            {
                cupScores[ownTieIndex] = (byte)deck.goals;
                cupScores[ownTieIndex + 1] = (byte)deck1.goals;
                cupQualified[ownTieIndex] = 0;
                cupQualified[ownTieIndex + 1] = 0;
                // playOtherMatches has already halved the draw after a deciding turn. So an odd turn
                // with two or more decks is a first leg, and a length below 2 means a final.
                if(cupLegs % 2 != 0 && round.length >= 2)
                {
                    // first leg: only the result is reported
                    s1 = strings[230][0];
                    // A first leg earns another 100 points whatever the result.
                    points += 100;
                    if(deck.goals > deck1.goals)
                    {
                        if(deck == playerTeam)
                            s1 = strings[227][0];
                        else
                            s1 = strings[224][0];
                    } else
                    if(deck.goals < deck1.goals)
                    {
                        if(deck1 == playerTeam)
                            s1 = strings[227][0];
                        else
                            s1 = strings[224][0];
                    }
                    s1 += strings[300][0] + deck.goals + strings[90][2] + deck1.goals;
                    // The first-leg goals are kept in firstLegGoals for the aggregate on the return leg.
                    deck.firstLegGoals = deck.goals;
                    deck1.firstLegGoals = deck1.goals;
                } else
                {
                    // Applies the same aggregate rule as playOtherMatches. A 3 - 1 now after 0 - 2
                    // makes 3 - 3; doubling gives 3 + 0 × 2 = 3 against 1 × 2 + 2 = 4, so deck1
                    // goes through.
                    int j = deck.goals + deck.firstLegGoals;
                    int l = deck1.goals + deck1.firstLegGoals;
                    if(j == l)
                    {
                        j = deck.goals + deck.firstLegGoals * 2;
                        l = deck1.goals * 2 + deck1.firstLegGoals;
                    }
                    if(round.length < 2)
                    {
                        j = deck.goals;
                        l = deck1.goals;
                    }
                    Deck winner;
                    // A tie still level goes to whichever deck is not the player's, where
                    // playOtherMatches uses ratings instead; the player still earns 100 points.
                    if(j == l)
                    {
                        if(deck != playerTeam)
                            winner = deck;
                        else
                            winner = deck1;
                        s1 = strings[229][0] + strings[90][2] + strings[231][0];
                        points += 100;
                    } else
                    if(j > l)
                    {
                        winner = deck;
                        if(deck == playerTeam)
                        {
                            if(round.length == 1)
                                s1 = strings[226][0];
                            else
                                s1 = strings[85][0];
                            // Winning a tie earns 500 points, and a final win (one deck left after
                            // halving) gets its own text.
                            points += 500;
                        } else
                        {
                            s1 = strings[229][0];
                        }
                    } else
                    {
                        winner = deck1;
                        if(deck1 == playerTeam)
                        {
                            if(round.length == 1)
                                s1 = strings[226][0];
                            else
                                s1 = strings[85][0];
                            points += 500;
                        } else
                        {
                            s1 = strings[229][0];
                        }
                    }
                    // The summary lists the first leg with deck1 named first, since sides were
                    // swapped for the return; a final shows no summary.
                    if(round.length >= 2)
                    {
                        s1 += strings[90][0] + deck1.name + " " + deck1.firstLegGoals + strings[90][2] + deck.name + " " + deck.firstLegGoals + strings[90][1] + deck.name + " " + deck.goals + strings[90][2] + deck1.name + " " + deck1.goals;
                    }
                    // Fills the null that playOtherMatches left for this tie in the halved draw.
                    round[ownTieSlot] = winner;
                    if(winner == deck)
                        cupQualified[ownTieIndex] = 1;
                    else
                        cupQualified[ownTieIndex + 1] = 1;
                    // The player leaves the cup after a final, won or lost, and after any lost
                    // tie.
                    if(round.length == 1)
                        inCup = false;
                    if(winner != playerTeam)
                        inCup = false;
                }
            } else
            {
                // For a league result, the player's pair is recorded at ownMatchIndex set by
                // playOtherMatches, and table stats update as in playMatch. A player win adds 350
                // points and any draw adds 50.
                fixtureScores[ownMatchIndex] = (byte)deck.goals;
                fixtureScores[ownMatchIndex + 1] = (byte)deck1.goals;
                
                if(deck.goals > deck1.goals)
                {
                    deck.points += 3;
                    deck.wins++;
                    deck1.losses++;
                    if(deck == playerTeam)
                    {
                        s1 = strings[227][0];
                        points += 350;
                    }
                } else
                if(deck.goals < deck1.goals)
                {
                    deck1.points += 3;
                    deck.losses++;
                    deck1.wins++;
                    if(deck1 == playerTeam)
                    {
                        s1 = strings[227][0];
                        points += 350;
                    }
                } else
                {
                    deck.points++;
                    deck1.points++;
                    deck.draws++;
                    deck1.draws++;
                    s1 = strings[230][0];
                    points += 50;
                }
                
                s1 += strings[300][0] + deck.goals + strings[90][2] + deck1.goals;
                deck.played++;
                deck1.played++;
            }
        } else
        {
            // Setup matches only build the result text; no table, cup or goal totals change.
            if(deck.goals > deck1.goals)
            {
                if(deck == playerTeam)
                    s1 = strings[227][0];
            } else
            if(deck.goals < deck1.goals)
            {
                if(deck1 == playerTeam)
                    s1 = strings[227][0];
            } else
            {
                s1 = strings[230][0];
            }
            s1 += strings[300][0] + deck.goals + strings[90][2] + deck1.goals;
        }
        // Home matches bring income scaled by table place: (groupSize - place) × 35 / groupSize.
        // With 20 decks, place 4 gives 16 × 35 / 20 = 28, added to budget and to this round's
        // saleIncome.
        if(matchTeams[0] == playerTeam)
        {
            int i1 = teams[league].length - tablePosition();
            i1 = i1 * 35 / teams[league].length;
            budget += i1;
            saleIncome += i1;
        }
        resultText = s1;
    }

    /**
     * The field order and widths must match deserialize exactly. step, maxStep, turns, cupLegs and
     * array lengths are written as single bytes and read back signed, so they must stay within
     * 0..127.
     */
    public final byte[] serialize()
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
        // deserialize reads the leading byte 14 and short 0 and discards them.
        out.writeByte(14);
        out.writeShort(0);
        // deserialize reads this back as league, so playerTeam.leagueIndex must equal league.
        out.writeByte(playerTeam.leagueIndex);
        out.writeByte(playerTeam.teamId);
        out.writeByte(step);
        out.writeByte(maxStep);
        out.writeByte(turns);
        out.writeInt(transfersLeft);
        // Every draw slot must hold a deck. A null slot, as left for the player's tie between
        // playOtherMatches and finishMatch on a deciding turn, throws a NullPointerException that
        // the IOException catch does not cover.
        out.writeByte(round.length);
        for(int i = 0; i < round.length; i++)
        {
            out.writeByte(round[i].teamId);
            out.writeByte(round[i].firstLegGoals);
        }

        out.writeByte(cupLegs);
        // All 30 slots of the player's deck are written, -1 for empty ones, and the levels follow
        // in the same slot order.
        for(int j = 0; j < 30; j++)
            out.writeShort(playerTeam.cards[j]);

        for(int k = 0; k < 30; k++)
        {
            short card = playerTeam.cards[k];
            int level = 0;
            if(card >= 0)
                level = playerLevel(card);
            out.writeByte(level);
        }

        // Every row is written with the length of row 0, which holds because startSeason makes
        // each row the size of the group.
        out.writeByte(pairings.length);
        out.writeByte(pairings[0].length);
        for(int l = 0; l < pairings.length; l++)
        {
            for(int i1 = 0; i1 < pairings[0].length; i1++)
                out.writeByte(pairings[l][i1].teamId);

        }

        // The group is written in its current array order, and deserialize restores it as the
        // table order.
        for(int j1 = 0; j1 < teams[league].length; j1++)
        {
            Deck deck = teams[league][j1];
            out.writeByte(deck.teamId);
            out.writeByte(deck.points);
            out.writeShort(deck.goalsFor);
            out.writeShort(deck.goalsAgainst);
            out.writeByte(deck.played);
            out.writeByte(deck.wins);
            out.writeByte(deck.losses);
            out.writeByte(deck.draws);
        }

        // Each of the 40 scorer slots writes its id and goal count, or -1 and 0 when empty; goal
        // counts of cards outside the list are not saved.
        for(int k1 = 0; k1 < 40; k1++)
        {
            short id = topScorers[k1];
            int mark = 0;
            if(id >= 0)
            {
                out.writeShort(id);
                mark = playerGoals(id);
            } else
            {
                out.writeShort(-1);
            }
            out.writeByte(mark);
        }

        out.writeByte(inCup ? 1 : 0);
        out.writeByte(cupMode ? 1 : 0);
        out.writeByte(cupTurnWithoutSelf ? 1 : 0);
        // Each optional array is a flag byte, 1 when present, followed by a length byte and the
        // entries.
        if(cupTeams != null)
        {
            out.writeByte(1);
            out.writeByte(cupTeams.length);
            for(int l1 = 0; l1 < cupTeams.length; l1++)
                out.writeByte(cupTeams[l1].teamId);

        } else
        {
            out.writeByte(0);
        }
        if(cupScores != null)
        {
            out.writeByte(1);
            out.writeByte(cupScores.length);
            for(int i2 = 0; i2 < cupScores.length; i2++)
                out.writeByte(cupScores[i2]);

        } else
        {
            out.writeByte(0);
        }
        if(cupQualified != null)
        {
            out.writeByte(1);
            out.writeByte(cupQualified.length);
            for(int j2 = 0; j2 < cupQualified.length; j2++)
                out.writeByte(cupQualified[j2]);

        } else
        {
            out.writeByte(0);
        }
        if(fixtureTeams != null)
        {
            out.writeByte(1);
            out.writeByte(fixtureTeams.length);
            for(int k2 = 0; k2 < fixtureTeams.length; k2++)
                out.writeByte(fixtureTeams[k2].teamId);

        } else
        {
            out.writeByte(0);
        }
        if(fixtureScores != null)
        {
            out.writeByte(1);
            out.writeByte(fixtureScores.length);
            for(int l2 = 0; l2 < fixtureScores.length; l2++)
                out.writeByte(fixtureScores[l2]);

        } else
        {
            out.writeByte(0);
        }
        out.writeInt(ownMatchIndex);
        out.writeInt(ownTieIndex);
        out.writeInt(points);
        out.writeByte(formation);
        out.writeByte(mode);
        out.writeInt(budget);
        out.writeBoolean(setup);
        out.writeInt(phaseCount);
        for(int i3 = 0; i3 < 4; i3++)
        {
            for(int j3 = 0; j3 < 2; j3++)
                out.writeInt(selections[i3][j3]);

        }

        out.writeBoolean(hasLoan);
        out.writeInt(creditRating);
        out.writeInt(loanAmount);
        out.writeInt(tier);
        out.writeInt(saleIncome);
        out.writeInt(transferSpending);
        // A missing status list is saved as 30 entries of -1, the empty marker, so deserialize can
        // always read 30 ints per list.
        if(statusA == null)
        {
            for(int k3 = 0; k3 < 30; k3++)
                out.writeInt(-1);

        } else
        {
            for(int l3 = 0; l3 < statusA.length; l3++)
                out.writeInt(statusA[l3]);

        }
        if(statusB == null)
        {
            for(int i4 = 0; i4 < 30; i4++)
                out.writeInt(-1);

        } else
        {
            for(int j4 = 0; j4 < statusB.length; j4++)
                out.writeInt(statusB[j4]);

        }
        out.writeInt(seasonCount);
        for(int k4 = 0; k4 < 30; k4++)
            out.writeInt(GameCanvas.playersForSale[k4]);

        // GameCanvas.scoreTable is written with its current dimensions and read back into the same
        // dimensions, so its shape must be identical when loading.
        for(int l4 = 0; l4 < GameCanvas.scoreTable.length; l4++)
        {
            for(int i5 = 0; i5 < GameCanvas.scoreTable[l4].length; i5++)
                out.writeInt(GameCanvas.scoreTable[l4][i5]);

        }

        } catch (IOException exception) { }
        // If an IOException occurs, the bytes written so far are returned.
        return byteStream.toByteArray();
    }

    /**
     * Linear search of all groups by teamId. Returns null when no deck matches.
     */
    private final Deck findByTeamId(int i)
    {
        for(int j = 0; j < teams.length; j++)
        {
            for(int k = 0; k < teams[j].length; k++)
            {
                Deck deck = teams[j][k];
                if(deck.teamId == i)
                    return deck;
            }

        }

        return null;
    }

    /**
     * Returns the first deck in any group whose contains reports the id, or null.
     */
    public final Deck teamOfPlayer(short id)
    {
        for(int i = 0; i < teams.length; i++)
        {
            for(int j = 0; j < teams[i].length; j++)
            {
                Deck deck = teams[i][j];
                if(deck.contains(id))
                    return deck;
            }

        }

        return null;
    }

    /**
     * Restores a save from serialize into decks that loadData built from the same deck data,
     * because decks are found by teamId. Returns true when reading failed and false on success;
     * fields read before a failure have already been replaced.
     */
    public final boolean deserialize(byte data[])
    {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteStream);
        boolean failed = false;
        try
        {
        in.readByte();
        in.readShort();
        // league comes from the saved playerTeam.leagueIndex, so the group used below is the
        // player's.
        league = in.readByte();
        playerTeam = findByTeamId(in.readByte());
        step = in.readByte();
        maxStep = in.readByte();
        turns = in.readByte();
        transfersLeft = in.readInt();
        round = new Deck[in.readByte()];
        for(int i = 0; i < round.length; i++)
        {
            round[i] = findByTeamId(in.readByte());
            // A teamId with no deck gives null here, the next access throws, and the catch turns
            // that into a failed load.
            round[i].firstLegGoals = in.readByte();
        }

        cupLegs = in.readByte();
        // hand the current cards back to other decks before restoring the saved ones
        for(int j = 0; j < 30; j++)
        {
            // Each pass takes whatever card is in slot 0 and moves it to a random other deck with
            // room, ending at the first -1 and running at most 30 times.
            short card = playerTeam.cards[0];
            if(card == -1)
                break;
            playerTeam.removeCard(card);
            Deck deck;
            while((deck = pickNotFull()) == playerTeam);
            deck.addCard(card);
        }

        for(int k = 0; k < 30; k++)
        {
            short card = in.readShort();
            if(card >= 0)
            {
                // Each saved card is taken from whichever deck now holds it; a card found in no
                // deck makes owner null and fails the load.
                Deck owner = teamOfPlayer(card);
                owner.removeCard(card);
                playerTeam.addCard(card);
            }
        }

        // Levels are matched by position in playerTeam.cards, the same way serialize wrote them.
        for(int l = 0; l < 30; l++)
        {
            short card = playerTeam.cards[l];
            if(card >= 0)
                setPlayerLevel(card, in.readByte());
            else
                in.readByte();
        }

        // The row count and width are read as signed bytes, so both must have been below 128 when
        // saved.
        byte rows = in.readByte();
        byte columns = in.readByte();
        pairings = new Deck[rows][];
        for(int i1 = 0; i1 < pairings.length; i1++)
        {
            pairings[i1] = new Deck[columns];
            for(int j1 = 0; j1 < pairings[0].length; j1++)
                pairings[i1][j1] = findByTeamId(in.readByte());

        }

        // The table reads exactly teams[league].length entries, so the group size from loadData
        // must match the saved one; the restored order replaces the group array.
        Deck table[] = new Deck[teams[league].length];
        for(int k1 = 0; k1 < teams[league].length; k1++)
        {
            Deck deck2 = findByTeamId(in.readByte());
            table[k1] = deck2;
            deck2.points = in.readByte();
            deck2.goalsFor = in.readShort();
            deck2.goalsAgainst = in.readShort();
            deck2.played = in.readByte();
            deck2.wins = in.readByte();
            deck2.losses = in.readByte();
            deck2.draws = in.readByte();
        }

        teams[league] = table;
        // Only listed scorers get their goal counts restored; other cards keep whatever is already
        // in goalCounts.
        for(int l1 = 0; l1 < 40; l1++)
        {
            short id = in.readShort();
            byte mark = in.readByte();
            topScorers[l1] = id;
            if(id >= 0)
                setPlayerGoals(id, mark);
        }

        inCup = in.readByte() == 1;
        cupMode = in.readByte() == 1;
        cupTurnWithoutSelf = in.readByte() == 1;
        if(in.readByte() != 0)
        {
            cupTeams = new Deck[in.readByte()];
            for(int i2 = 0; i2 < cupTeams.length; i2++)
                cupTeams[i2] = findByTeamId(in.readByte());

        } else
        {
            cupTeams = null;
        }
        if(in.readByte() != 0)
        {
            cupScores = new byte[in.readByte()];
            for(int j2 = 0; j2 < cupScores.length; j2++)
                cupScores[j2] = in.readByte();

        } else
        {
            cupScores = null;
        }
        if(in.readByte() != 0)
        {
            cupQualified = new byte[in.readByte()];
            for(int k2 = 0; k2 < cupQualified.length; k2++)
                cupQualified[k2] = in.readByte();

        } else
        {
            cupQualified = null;
        }
        if(in.readByte() != 0)
        {
            fixtureTeams = new Deck[in.readByte()];
            for(int l2 = 0; l2 < fixtureTeams.length; l2++)
                fixtureTeams[l2] = findByTeamId(in.readByte());

        } else
        {
            fixtureTeams = null;
        }
        if(in.readByte() != 0)
        {
            fixtureScores = new byte[in.readByte()];
            for(int i3 = 0; i3 < fixtureScores.length; i3++)
                fixtureScores[i3] = in.readByte();

        } else
        {
            fixtureScores = null;
        }
        ownMatchIndex = in.readInt();
        ownTieIndex = in.readInt();
        points = in.readInt();
        formation = in.readByte();
        mode = in.readByte();
        budget = in.readInt();
        setup = in.readBoolean();
        phaseCount = in.readInt();
        selections = new int[4][2];
        for(int j3 = 0; j3 < 4; j3++)
        {
            for(int k3 = 0; k3 < 2; k3++)
                selections[j3][k3] = in.readInt();

        }

        hasLoan = in.readBoolean();
        creditRating = in.readInt();
        loanAmount = in.readInt();
        tier = in.readInt();
        saleIncome = in.readInt();
        transferSpending = in.readInt();
        // Both status lists are always read as 30 entries, matching what serialize writes.
        statusA = new int[30];
        for(int l3 = 0; l3 < statusA.length; l3++)
            statusA[l3] = in.readInt();

        statusB = new int[30];
        for(int i4 = 0; i4 < statusB.length; i4++)
            statusB[i4] = in.readInt();

        seasonCount = in.readInt();
        for(int j4 = 0; j4 < 30; j4++)
            GameCanvas.playersForSale[j4] = in.readInt();

        for(int k4 = 0; k4 < GameCanvas.scoreTable.length; k4++)
        {
            for(int l4 = 0; l4 < GameCanvas.scoreTable[k4].length; l4++)
                GameCanvas.scoreTable[k4][l4] = in.readInt();

        }

        } catch (Exception exception) {
        // Any exception, including a null deck or reading past the end of the data, marks the load
        // as failed.
        failed = true;
        }
        
        return failed;
    }

    /**
     * Returns a day index from 0 to 6 for the first day of month j (0-based) of year i, or -1
     * before 1582 or for a month outside 0..11. It adds the days of earlier months to jan1Offset,
     * plus one after February in a leap year; September 2005 gives 4.
     */
    private static int dayOfWeek(int i, int j)
    {
        if(i < 1582)
            return -1;
        if(j < 0 || j > 11)
            return -1;
        int k = jan1Offset(i);
        for(int l = 0; l < j; l++)
            k += daysInMonth[l];

        if(j > 1 && isLeapYear(i))
            k++;
        return k % 7;
    }

    /**
     * Gregorian rule: century years are leap years only when divisible by 400, and other years
     * when divisible by 4.
     */
    private static boolean isLeapYear(int i)
    {
        if(i % 100 == 0)
        {
            if(i % 400 == 0)
                return true;
            else
                return false;
        }
        return i % 4 == 0;
    }

    /**
     * The day index of 1 January is 5 plus one per year since 1582 plus leapTerm, modulo 7; 2005
     * gives (5 + 423 + 103) % 7 = 6.
     */
    private static int jan1Offset(int i)
    {
        if(i < 1582)
            return -1;
        int j = 5 + (i - 1582) + leapTerm(i);
        return j % 7;
    }

    /**
     * Leap-day term used by jan1Offset; 2005 gives 424/4 - 504/100 + 804/400 = 106 - 5 + 2 = 103.
     */
    private static int leapTerm(int i)
    {
        if(i < 1582)
            return -1;
        else
            return (i - 1581) / 4 - (i - 1501) / 100 + (i - 1201) / 400;
    }

    // year, month name, day of month and day label of the given match day, counted weekly from September 2005
    public static final String[] formatDate(int i)
    {
        String s;
        String s1;
        // Counting starts at the first date of the month whose day index is 1: (8 - l) % 7 + 1
        // moves index 4 on the 1st to the 5th, and index 0 to the 2nd.
        int j = 2005;
        int k = 8;
        int l = dayOfWeek(2005, 8);
        if(l != 1)
            l = (8 - l) % 7 + 1;
        // In a cup turn the date falls one step later; previousCupMode moves it three days later
        // and selects the other day label.
        if(cupMode)
            i++;
        if(previousCupMode)
            l += 3;
        // Each remaining step adds 7 days. Passing the month's length moves to the next month's
        // first date with day index 1, and month 11 wraps to month 0 of the next year; match day 1
        // returns the starting date.
        while(i > 1)
        {
            while(i > 1 && l <= daysInMonth[k])
            {
                l += 7;
                i--;
            }
            if(l > daysInMonth[k])
            {
                k++;
                if(k >= 12)
                {
                    j++;
                    k = 0;
                }
                l = dayOfWeek(j, k);
                if(l != 1)
                    l = (8 - l) % 7 + 1;
            }
        }

        // The result holds year, month text, day and day label as strings, in that order.
        s = GameCanvas.texts[178][k];
        if(previousCupMode)
            s1 = GameCanvas.texts[179][1];
        else
            s1 = GameCanvas.texts[179][0];
        String parts[] = new String[4];
        parts[0] = new StringBuilder().append(j).toString();
        parts[1] = new StringBuilder().append(s).toString();
        parts[2] = new StringBuilder().append(l).toString();
        parts[3] = new StringBuilder().append(s1).toString();
        return parts;
    }

    /**
     * Checks the season objective for tier against the current zero-based place: tier 1 needs the
     * top 3, tier 2 the top 10, tier 3 the upper half, and tier 4 anything above the last four.
     * With 20 decks, tier 4 passes at place 15 and fails at 16; any other tier fails.
     */
    public final boolean seasonSucceeded()
    {
        int i = tablePosition();

        switch(tier)
        {
        case 4:
            if(i < teams[league].length - 4)
                return true;
            else
                return false;

        case 3:
            if(i < teams[league].length / 2)
                return true;
            else
                return false;

        case 1:
            if(i < 3)
                return true;
            else
                return false;

        case 2:
            if(i < 10)
                return true;
            else
                return false;
        }
        return false;
    }

    private void resetCounters()
    {
        formation = 0;
        points = 0;
        mode = 0;
        budget = 0;
    }

    /**
     * Maps startingPosition onto a 20-deck scale: a 16-deck group at place 5 gives 20 × 5 / 16 =
     * 6, so tier 2. Scaled places 0 to 2 give tier 1, 3 to 9 tier 2, 10 to 15 tier 3, and the rest
     * tier 4.
     */
    private void updateObjective()
    {
        int i = (20 * startingPosition) / teams[league].length;

        if(i < 3)
            tier = 1;
        else
        if(i < 10)
            tier = 2;
        else
        if(i < 16)
            tier = 3;
        else
        tier = 4;
    }

    /**
     * Without hasLoan, a new creditRating is drawn: 0..3 plus (rating - 35) / 8, truncated toward zero.
     * Rating 59 with a draw of 1 gives 4, and a length of 12 to 14.
     */
    private void applyRoundFinances()
    {
        // This round's income and spending counters start from zero.
        saleIncome = 0;
        transferSpending = 0;
        // While hasLoan is set, loanAmount is added to budget every round instead of drawing new
        // values.
        if(hasLoan)
        {
            budget += loanAmount;
        } else
        {
            creditRating = nextRandom() % 4 + (playerTeam.rating() - 35) / 8;
            loanAmount = 4 + creditRating * 2 + nextRandom() % 3;
        }
        // The wage bill is charged every round, after any loan income.
        budget -= wageBill();
    }

    /**
     * Goal counts are stored as bytes indexed by card id, so a count above 127 wraps to a negative
     * value when set.
     */
    public static final int playerGoals(int i)
    {
        return goalCounts[i];
    }

    public static final void setPlayerGoals(int i, int j)
    {
        goalCounts[i] = (byte)j;
    }

    /**
     * Decodes the card's name from its offset and length byte as UTF-8; if that throws, it falls
     * back to the platform default charset.
     */
    public static final String playerName(int i)
    {
        byte length = playerTable[i * 3];
        short offset = nameOffsets[i];
        String s;
        try
        {
            s = new String(playerNames, offset, length, "UTF-8");
        }
        catch(Exception exception)
        {
            System.out.println("shit");
            s = new String(playerNames, offset, length);
        }
        return s;
    }

    /**
     * The kind byte indexes scoringChance, attributeShares, GameCanvas.scoreTable and strings[110
     * + kind], so it must lie in 0..3.
     */
    public static final int playerPositionCode(int i)
    {
        return playerTable[i * 3 + 1];
    }

    public static final String playerPosition(int i)
    {
        return strings[110 + playerPositionCode(i)][0];
    }

    /**
     * A stat is the card's level times its kind's share for attribute j, over 100; level 80 of
     * kind 0 gives 80 × 60 / 100 = 48 for attribute 3.
     */
    public static final int playerStat(int i, int j)
    {
        byte kind = playerTable[i * 3 + 1];
        return (playerTable[i * 3 + 2] * attributeShares[kind][j]) / 100;
    }

    // status entries hold the card id in the low 16 bits and the remaining turns in the high 16 bits
    public static final int findStatusValue(int i)
    {
        for(int j = 0; j < statusA.length; j++)
            if((short)(statusA[j] & 0xffff) == i)
                return (statusA[j] & 0xffff0000) >> 16;

        for(int k = 0; k < statusB.length; k++)
            if((short)(statusB[k] & 0xffff) == i)
                return (statusB[k] & 0xffff0000) >> 16;

        return 0;
    }

    public static final boolean isSuspended(int i)
    {
        return containsStatus(statusA, i);
    }

    public static final boolean isInjured(int i)
    {
        return containsStatus(statusB, i);
    }

    /**
     * Only the first entry whose low 16 bits match the id decides, and it counts while its
     * remaining turns are above zero. A null list means nothing is active.
     */
    private static final boolean containsStatus(int entries[], int i)
    {
        if(entries == null)
            return false;
        for(int j = 0; j < entries.length; j++)
            if((short)(entries[j] & 0xffff) == i)
            {
                if(((entries[j] & 0xffff0000) >> 16) > 0)
                    return true;
                else
                    return false;
            }

        return false;
    }

    /**
     * Counts non-empty slots among the first i of the player's deck that are suspended or injured.
     */
    public static int countUnavailable(int i)
    {
        int j = 0;
        for(int k = 0; k < i; k++)
            if(playerTeam.cards[k] != -1 && (isSuspended(playerTeam.cards[k]) || isInjured(playerTeam.cards[k])))
                j++;

        return j;
    }

    private static void addSuspension(int i, int j)
    {
        if(statusA == null)
            statusA = new int[30];
        insertStatus(statusA, i, j);
    }

    private static void addInjury(int i, int j)
    {
        if(statusB == null)
            statusB = new int[30];
        insertStatus(statusB, i, j);
    }

    /**
     * Writes id | turns << 16 into the first free slot, one whose low 16 bits are all ones as in
     * the -1 marker; id 37 for 3 turns becomes 196645. When all 30 slots are in use, the entry is
     * not stored.
     */
    private static final void insertStatus(int entries[], int i, int j)
    {
        for(int k = 0; k < entries.length; k++)
            if((entries[k] & 0xffff) == 65535)
            {
                entries[k] = i | j << 16;
                return;
            }

    }

    /**
     * Takes one turn off each used entry and writes -1 once none remain, so an entry stored with 3
     * stays active after two decays and clears on the third.
     */
    private static final void decayStatus(int entries[])
    {
        if(entries == null)
            return;
        for(int i = 0; i < entries.length; i++)
        {
            if((entries[i] & 0xffff) != 65535)
            {
                int j = (entries[i] & 0xffff0000) >> 16;
                j--;
                if(j <= 0)
                    entries[i] = -1;
                else
                    entries[i] = (entries[i] & 0xffff) | j << 16;
            }
        }

    }

    private static final void clearStatus(int entries[])
    {
        if(entries == null)
            return;
        for(int i = 0; i < entries.length; i++)
            entries[i] = -1;

    }

    /**
     * Allocates either list on first use and marks all 30 slots empty; startSeason calls it to
     * drop every suspension and injury.
     */
    private static final void resetStatus()
    {
        if(statusA == null)
            statusA = new int[30];
        clearStatus(statusA);
        if(statusB == null)
            statusB = new int[30];
        clearStatus(statusB);
    }

    /**
     * Suspension takes precedence: 4 when suspended, else 2 when injured, else 0.
     */
    public static final byte playerFlags(int i)
    {
        if(isSuspended(i))
            return 4;
        byte kind = !isInjured(i) ? (byte)0 : (byte)2;
        return kind;
    }

    /**
     * Scales the training gain by the kind's share for attribute j. Each full 100 adds a level,
     * and the remainder is a percent chance of one more: gain 3 with share 60 gives 180, so one
     * level plus a second when the 0..99 draw is at most 80.
     */
    private static void trainPlayer(int i, int j, int k)
    {
        byte kind = playerTable[i * 3 + 1];
        k *= attributeShares[kind][j];
        int l;
        for(l = 0; k >= 100; l++)
            k -= 100;

        int i1 = 0;
        if(k >= nextRandom() % 100)
            i1++;
        setPlayerLevel(i, (byte)(playerLevel(i) + i1 + l));
    }

    public static final int playerLevel(int i)
    {
        return playerTable[i * 3 + 2];
    }

    /**
     * Levels are clamped to 1..99 before being stored in the byte table.
     */
    private static void setPlayerLevel(int i, byte level)
    {
        if(level > 99)
            level = 99;
        if(level < 1)
            level = 1;
        playerTable[i * 3 + 2] = level;
    }

    /**
     * Rating is level × 100 / 95, clamped to 1..99; level 80 gives 84, and levels of 95 and up
     * give 99.
     */
    public static final int playerRating(int i)
    {
        int j = (playerTable[i * 3 + 2] * 100) / 95;
        if(j < 1)
            j = 1;
        if(j > 99)
            j = 99;
        return j;
    }

    /**
     * Price is twice the rating, at least 1; rating 84 gives 168.
     */
    public static final int playerPrice(int i)
    {
        int j = playerRating(i) * 2;
        if(j > 1)
            return j;
        else
            return 1;
    }

    /**
     * Adds a random spread of up to about ±20 % to the price: (a - b) % 256 lies in -255..255 and
     * is scaled by price × 20 / 25600. Price 100 with an offset of 128 gives 100 + 10 = 110. The
     * result, at least 1, is also kept in salePrice.
     */
    public static final int playerSalePrice(int i)
    {
        int k = playerPrice(i);
        int l = k + (nextRandom() - nextRandom()) % 256 * k * 20 / 25600;
        if(l <= 1)
            l = 1;
        salePrice = l;
        return salePrice;
    }

    /**
     * Treats 5 units as one displayed unit and shows the remainder doubled as one decimal digit,
     * only for values below 9: 43 shows 8.6 and 47 shows 9.
     */
    public static final String formatMoney(int i)
    {
        int j = (i % 5) * 2;
        i /= 5;
        String s = (new StringBuilder()).append(i).toString();
        if(i < 9)
            s = s + "." + j;
        return s;
    }

    /**
     * February is fixed at 28 days here; dayOfWeek adds the leap day itself.
     */
    public static final int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Rows are indexed by card kind and columns by attribute; each row sums to 100, so playerStat
     * splits a card's level across the four attributes.
     */
    public static final int[][] attributeShares = { { 10, 10, 20, 60 }, { 10, 20, 20, 50 }, { 20, 45, 25, 10 }, { 30, 20, 45, 5 } };

    public boolean inCup;
    /**
     * cupMode is static because formatDate, itself static, reads it.
     */
    public static boolean cupMode = false;
    public boolean cupTurnWithoutSelf;
    public int turns;
    /**
     * Holds the value cupMode had before the last nextRound, which formatDate uses for the date
     * shift and day label.
     */
    private static boolean previousCupMode;
    public static int seasonCount = 0;
    /**
     * The player's deck, static so that static helpers such as countUnavailable and wageBill can
     * read it.
     */
    public static Deck playerTeam;
    public GameCanvas canvas;
    public String statusText;
    public int league;

    /**
     * Index of the player's pair in fixtureTeams, set by playOtherMatches for finishMatch.
     */
    private int ownMatchIndex;
    /**
     * Index of the player's pair in cupTeams, the draw before the turn.
     */
    private int ownTieIndex;
    /**
     * The player's slot in the next draw, where finishMatch puts the tie's winner.
     */
    private int ownTieSlot = 0;
    public int step;
    public int maxStep;
    public int transfersLeft;
    public int cupLegs = 0;
    public int creditRating;
    public int loanAmount;
    public int tier;
    public int saleIncome;
    public int transferSpending;

    public Deck[] matchTeams;

    /**
     * Forty card ids ranked by goals, -1 for empty, kept sorted by addTopScorer.
     */
    public short[] topScorers;

    private static Random rng = null;

    public boolean hasLoan;

    public Deck[] currentPairing;
    public Deck[][] teams;
    /**
     * Schedule rows indexed by step; each row holds the whole group as consecutive pairs.
     */
    private Deck[][] pairings;
    /**
     * The current cup draw; consecutive slots form pairs.
     */
    public Deck[] round;
    /**
     * cupTeams, cupScores and cupQualified are parallel arrays for the last cup turn, and
     * fixtureTeams with fixtureScores cover the last league row.
     */
    public Deck[] cupTeams;
    public byte[] cupScores;
    public byte[] cupQualified;
    public Deck[] fixtureTeams;
    public byte[] fixtureScores;

    private static byte[] playerNames;
    /**
     * Offset of each card's name in playerNames, indexed by card id.
     */
    private static short[] nameOffsets;
    /**
     * Three bytes per card id: name length, kind and level.
     */
    private static byte[] playerTable;
    private static byte[] goalCounts;
    public static int salePrice;

    private Deck homeTeam;
    private Deck awayTeam;
    private int homeChance;
    /**
     * Cards injured or suspended during the current match, in event order.
     */
    public short[] sidelinedPlayers;

    public boolean playerSidelined;

    public int phaseCount;
    public boolean setup;
    /**
     * Four (group, position) pairs naming the setup opponents.
     */
    public int[][] selections;

    private static String[][] strings;
    public int startingPosition;
    /**
     * Config tables loaded by loadData and shared by all instances.
     */
    public static int[] teamsPerLeague = null;
    public static int[][] positionFitness = null;
    public static int[][] weightsB = null;
    public static int[] scoringChance = null;
    public static int[][] trainingEffects = null;
    public static byte[][] formationCoords = null;
    public static byte[][] formationPositions = null;
    /**
     * statusA holds suspensions and statusB injuries, 30 encoded entries each.
     */
    private static int[] statusA = null;
    private static int[] statusB = null;

    public int formation;
    public int points;
    public int mode;
    public int budget;

    public String resultText;

}
