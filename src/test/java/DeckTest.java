/*
 * Checks Deck against a season from Season.load(): the win chance one side computes against
 * another, the rating that only changes after invalidate(), and how swap, removeCard and addCard
 * keep the static GameCanvas.playersForSale flags on the same slots as the cards of
 * Tournament.playerTeam.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One team's rules: strength, and the sale flags that move with the players. */
public class DeckTest
{
    @Test
    public void chanceAgainstFavoursTheStrongerSide() throws Exception
    {
        Tournament game = Season.load();
        Deck strong = game.teams[0][0], weak = game.teams[1][15];
        int chance = strong.chanceAgainst(weak);
        int plain = strong.rating() * 100 / (strong.rating() + weak.rating());
        assertTrue(strong.rating() - weak.rating() > 10);
        // With a rating gap above 10, the stronger side gets half of the remaining share on top;
        // ratings 60 and 40 give plain 60 and chance 60 + 40 / 2 = 80.
        assertEquals(plain + (100 - plain) / 2, chance);
        int close = weak.chanceAgainst(strong);
        // The weaker side gets only the plain share.
        assertEquals(weak.rating() * 100 / (weak.rating() + strong.rating()), close);

        int rating = strong.rating();
        short best = strong.cards[0];
        strong.removeCard(best);
        // The rating is cached, so dropping the best card leaves it as it was until invalidate()
        // recomputes it.
        assertEquals(rating, strong.rating());
        strong.invalidate();
        assertTrue(strong.rating() <= rating);
    }

    @Test
    public void saleFlagsMoveWithThePlayers() throws Exception
    {
        Tournament game = Season.load();
        Deck self = game.teams[2][3], other = game.teams[2][4];
        Tournament.playerTeam = self;
        int size = self.size();
        GameCanvas.playersForSale[2] = 1;
        short listed = self.cards[2], last = self.cards[size - 1];
        self.swap(2, 7);
        assertEquals(listed, self.cards[7]);
        assertEquals(1, GameCanvas.playersForSale[7]);
        assertEquals(0, GameCanvas.playersForSale[2]);
        self.swap(7, 29);
        assertEquals(listed, self.cards[7]);

        self.removeCard(self.cards[3]);
        // Removing slot 3 shifts every later card down by one, so the listed card moves from slot
        // 7 to 6 and its flag goes with it.
        assertEquals(listed, self.cards[6]);
        assertEquals(1, GameCanvas.playersForSale[6]);
        assertEquals(size - 1, self.size());
        assertEquals(last, self.cards[size - 2]);
        // The freed last slot holds -1.
        assertEquals(-1, self.cards[size - 1]);

        other.removeCard(other.cards[0]);
        // A removal from another team leaves the manager's flags where they were.
        assertEquals(1, GameCanvas.playersForSale[6]);
        self.addCard(listed);
        assertEquals(size, self.size());
        while (self.size() < 30)
        {
            self.addCard(other.cards[0]);
        }
        self.addCard(other.cards[1]);
        // At 30 cards the squad is full and addCard leaves the card out.
        assertFalse(self.contains(other.cards[1]));
    }
}
