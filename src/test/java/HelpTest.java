import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest
{
    @BeforeClass
    public static void start()
    {
        Phone.startToMenu(false);
    }

    static int scroll()
    {
        Phone.pause(400);
        return Phone.getInt("textScrollPos") >> 10;
    }

    @Test
    public void helpScrollsToItsEndAndBackAndReturnsToTheMenu()
    {
        Phone.select(4);
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.screen());
        assertEquals(Phone.get("helpText"), Phone.get("viewText"));
        int last = Phone.getInt("pageCount") - 1;
        short[] stops = (short[]) Phone.get("pageBreaks");
        assertTrue("the help is longer than its box", last > 0);
        for (int n = 0; n <= last; n++)
        {
            Phone.key(Phone.DOWN);
        }
        assertEquals(last, Phone.getInt("currentPage"));
        assertEquals(stops[last], scroll());
        assertEquals("the last line is in the box", Phone.getInt("textHeight") - stops[last] <= Phone.getInt("textViewHeight"), true);
        for (int n = 0; n <= last; n++)
        {
            Phone.key(Phone.UP);
        }
        assertEquals(0, Phone.getInt("currentPage"));
        assertEquals(0, scroll());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.screen());
        assertEquals(4, Phone.selectedId());
        Phone.select(9);
        Phone.key(Phone.FIRE);
        assertEquals(6, Phone.screen());
        assertEquals(Phone.get("helpText"), Phone.get("viewText"));
    }

    // Lays out text in font 3 and returns its runs: start, length, x, y, width, height each
    static short[] layout(String text, int width)
    {
        Phone.call("layoutText", new Object[] {Integer.valueOf(0), Integer.valueOf(3), text, Integer.valueOf(width), Integer.valueOf(200), Boolean.FALSE, Boolean.FALSE});
        short[] runs = new short[Phone.getInt("runCount")];
        System.arraycopy(Phone.get("lineRuns"), 0, runs, 0, runs.length);
        return runs;
    }

    static int width(String text)
    {
        return ((Integer) Phone.call("textWidth", new Object[] {Integer.valueOf(3), text})).intValue();
    }

    @Test
    public void textWrapsAtTheWidthAtNewLinesAndInsideALongWord()
    {
        short[] runs = layout("one two", 1000);
        assertEquals("what fits is one run", 6, runs.length);
        assertEquals(7, runs[1]);
        runs = layout("one two", width("one two") - 1);
        assertTrue("the second word wraps", runs[9] > runs[3]);
        assertEquals(0, runs[8]);
        runs = layout("one\ntwo", 1000);
        assertTrue("a new line breaks", runs[9] > runs[3]);
        runs = layout("abcdefghijklmnop", width("abcdefghijklmnop") / 3);
        assertTrue("a long word is split", runs.length >= 18);
        for (int n = 0; n < runs.length; n += 6)
        {
            assertTrue(runs[n + 4] <= width("abcdefghijklmnop") / 3);
            assertEquals("the pieces follow each other", n == 0 ? 0 : runs[n - 6] + runs[n - 5], runs[n]);
        }
    }

    @Test
    public void aFontCodeOfZeroGoesBackToTheTextsOwnFont()
    {
        // "cd" in font code 3, then code 0: "ef" in the font the text was laid out in
        short[] runs = layout("ab\u00133:cd\u00130:ef", 1000);
        assertTrue("code 3 is another font", runs[11] < width("cd"));
        assertEquals(-1, runs[13]);
        assertEquals(width("ef"), runs[18]);
    }
}
