/*
 * Checks the text parser on a small hand-made input, then checks the shipped locale list and the
 * text file for its first locale. The second test needs Season.load before it reads
 * formationCoords, and it compares entry counts at fixed indices against the numbers the game
 * expects.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** parseTexts, and the shipped texts read by it. */
public class TextsTest
{
    @Test
    public void parseTextsReadsLinesBlocksAndEmptyLines() throws Exception
    {
        // The input gives five entries: a lone line, a brace block, "Two|Three" split at the bar
        // into two entries, and a CRLF block.
        String[][] texts = Season.parse("One\n{\nA\nB\n}\nTwo|Three\r\n{\r\nX\r\n\r\n\r\nY\r\n}\r\n".getBytes("UTF-8"));
        assertEquals(5, texts.length);
        assertArrayEquals(new String[] { "One" }, texts[0]);
        assertArrayEquals(new String[] { "A", "B" }, texts[1]);
        assertArrayEquals(new String[] { "Two" }, texts[2]);
        assertArrayEquals(new String[] { "Three" }, texts[3]);
        // The two blank lines between X and Y come back as one single-space element, not as empty
        // strings.
        assertArrayEquals(new String[] { "X", " ", "Y" }, texts[4]);
    }

    @Test
    public void shippedTextsHoldEveryListTheGameWalks() throws Exception
    {
        String[][] locale = Season.parse(Season.read("/loc.txt"));
        // locale[0] and locale[1] are parallel lists, and locale[0][0] names the text file read
        // next.
        assertEquals(locale[0].length, locale[1].length);
        String[][] texts = Season.parse(Season.read("/" + locale[0][0] + "_Textos.txt"));
        assertEquals(301, texts.length);
        Season.load();
        assertEquals(Tournament.formationCoords.length, texts[104].length);
        int[][] counts = { { 105, 4 }, { 106, 7 }, { 162, 3 }, { 178, 12 }, { 179, 2 }, { 61, 2 }, { 293, 9 }, { 294, 9 }, { 295, 5 },
                { 296, 4 }, { 297, 5 }, { 298, 4 }, { 299, 9 }, { 90, 3 }, { 259, 3 }, { 107, 4 }, { 177, 3 } };
        for (int[] count : counts)
        {
            assertEquals("texts[" + count[0] + "]", count[1], texts[count[0]].length);
        }
        // No string may be empty, so a blank line is only accepted in its single-space form.
        for (String[] entry : texts)
        {
            for (String text : entry)
            {
                assertTrue(text.length() > 0);
            }
        }
    }
}
