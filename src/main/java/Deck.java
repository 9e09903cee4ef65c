/*
 * Holds one team's squad as 30 card-id slots, packed from slot 0, with -1 marking every unused
 * slot. It also stores the team's league stats, budget and colours. An average rating is cached
 * and recomputed only after the dirty flag is set. Slot moves in swap and removeCard are mirrored
 * into GameCanvas.playersForSale, so its indices stay in step with the card slots.
 */
import java.io.IOException;

public final class Deck {
	public byte leagueIndex, teamId;
	public String name = null;

	private int cachedRating = 0;
	private boolean dirty;

	public int points, goals, firstLegGoals, goalsFor, goalsAgainst, played, wins, losses, draws,
			budget;
	public short[] cards = null;
	public int primaryColor, secondaryColor;

	public Deck() {
		name = null;
		cachedRating = 0;
		budget = 0;
		cards = new short[30];
		dirty = true;
	}

	public final void setup(String teamName, int count, int firstId, int startBudget,
			int colorR1, int colorG1, int colorB1, int colorR2, int colorG2,
			int colorB2) throws IOException {
		// Packs each colour as 0xRRGGBB, so components must be 0 to 255; for example, (255, 0, 0)
		// gives 0xFF0000.
		primaryColor = (colorR1 << 16) + (colorG1 << 8) + colorB1;
		secondaryColor = (colorR2 << 16) + (colorG2 << 8) + colorB2;
		budget = startBudget;
		name = teamName;
		// With count 3 and firstId 10, the slots become 10, 11, 12, -1, and so on.
		for (int i = 0; i < 30; ++i) {
			cards[i] = (short) ((i < count) ? (i + firstId) : -1);
		}
	}

	public final void reset() {
		// firstLegGoals and budget keep their values.
		points = goals = goalsFor = goalsAgainst = played = wins = losses = draws = 0;
		dirty = true;
		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] == -1) {
				break;
			}
			Tournament.setPlayerGoals(cards[i], 0);
		}
	}

	public final int size() {
		int count = 0;
		while (count < cards.length) if (cards[count] == -1) break; else count++;
		return count;
	}

	/**
	 * Averages Tournament.playerLevel over the packed cards with integer division, so levels 5, 6
	 * and 8 give 19 / 3 = 6. The result is never below 1, which keeps the divisor in chanceAgainst
	 * nonzero.
	 */
	public final int rating() {
		int count = 0;
		if (!dirty) {
			return cachedRating;
		}
		int ratingSum = 0;
		while (count < cards.length) {
			if (cards[count] == -1) {
				break;
			}
			ratingSum += Tournament.playerLevel(cards[count]);
			++count;
		}
		// An empty deck would divide by zero here.
		if (count == 0) {
			count = 1;
		}
		cachedRating = ratingSum / count;
		dirty = false;
		if (cachedRating == 0) {
			cachedRating = 1;
		}
		return cachedRating;
	}

	public final void invalidate() {
		dirty = true;
	}

	public final int chanceAgainst(Deck deck2) {
		int chance = rating() * 100 / (rating() + deck2.rating());
		int variance = Math.abs(rating() - deck2.rating());
		// With ratings 30 and 10, chance is 3000 / 40 = 75, and the gap of 20 lifts it to 75 + 12
		// = 87.
		if (variance > 10 && chance > 50) {
			chance += (100 - chance) / 2;
		}
		return chance;
	}

	public final void swap(int slot1, int slot2) {
		// Refusing empty slots keeps all -1 entries after the cards.
		if (cards[slot1] == -1 || cards[slot2] == -1) {
			return;
		}
		short swapTemp = cards[slot1];
		cards[slot1] = cards[slot2];
		cards[slot2] = swapTemp;
		int swapInt = GameCanvas.playersForSale[slot1];
		GameCanvas.playersForSale[slot1] = GameCanvas.playersForSale[slot2];
		GameCanvas.playersForSale[slot2] = swapInt;
	}

	/**
	 * Neither this nor addCard sets dirty, so call invalidate afterwards.
	 */
	public final void removeCard(int cardId) {
		// Drops every copy of cardId and repacks; summary indices follow only when this deck is
		// Tournament.playerTeam.
		short[] newCards = new short[30];
		int newIndex = 0;
		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] == cardId) {
				continue;
			}
			newCards[newIndex] = cards[i];
			if (Tournament.playerTeam == this) {
				GameCanvas.playersForSale[newIndex] = GameCanvas.playersForSale[i];
			}
			++newIndex;
		}
		while (newIndex < newCards.length) {
			newCards[newIndex] = -1;
			if (Tournament.playerTeam == this) {
				GameCanvas.playersForSale[newIndex] = 0;
			}
			++newIndex;
		}
		cards = newCards;
	}

	public final void addCard(int cardId) {
		for (int i = 0; i < cards.length; ++i) {
			// A full deck drops the card without any sign.
			if (cards[i] == -1) {
				cards[i] = (short) cardId;
				break;
			}
		}
	}

	private short pickAny() {
		short picked = -1;
		while (picked == -1) {
			// The deck needs at least one card, or this loop never ends.
			picked = cards[Tournament.nextRandom() % 30];
		}
		return picked;
	}

	public final short pickCard() {
		short picked = -1;
		int deckSize = size();
		// Because cards are packed, a deck of 17 or more has slot 16 filled.
		if (deckSize <= 16) {
			return pickAny();
		}
		// larger decks draw only from slots 16 to 29
		while (picked == -1) {
			picked = cards[16
					+ Tournament.nextRandom() % 14];
		}
		return picked;
	}

	public final boolean contains(short cardId) {
		for (int i = 0; i < cards.length; ++i) {
			if (cards[i] == -1) {
				break;
			}
			if (cards[i] == cardId) {
				return true;
			}
		}
		return false;
	}
}
