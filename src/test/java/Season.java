import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A season from the shipped data, joined the way GameCanvas joins it: a new game, then each turn
 * as the match screens play it with the match skipped to its end.
 */
class Season
{
    static byte[] read(String name) throws Exception
    {
        InputStream in = Season.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String[][] parse(byte[] text)
    {
        return (String[][]) Phone.call(GameCanvas.class, "parseTexts", new Class[] { byte[].class }, text);
    }

    static Tournament load() throws Exception
    {
        GameCanvas.texts = parse(read("/en_Textos.txt"));
        Tournament game = new Tournament(GameCanvas.texts);
        game.loadData(read("/const"), read("/plyn"), read("/plys"), read("/tms"));
        return game;
    }

    /** Takes a team, as the team list does. */
    static Tournament start(int league, int team) throws Exception
    {
        Tournament game = load();
        game.league = league;
        Tournament.playerTeam = game.teams[league][team];
        game.budget = Tournament.playerTeam.budget;
        game.startSeason();
        game.prepareRound(true);
        return game;
    }

    /** Plays the hub's match to its end and continues; false once the season is over. */
    static boolean turn(Tournament game)
    {
        if (!game.setup)
        {
            game.playOtherMatches();
        }
        game.kickOff();
        for (int minute = 0; minute < 94; minute++)
        {
            game.simulateMinute(false);
        }
        game.finishMatch();
        if (game.step >= game.maxStep)
        {
            return false;
        }
        game.nextRound();
        game.prepareRound(true);
        return true;
    }
}
