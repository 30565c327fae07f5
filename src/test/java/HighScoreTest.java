import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest
{
    @BeforeClass
    public static void start()
    {
        Phone.startToMenu(false);
    }

    @Test
    public void aHighScoreAsksForANameAndIsReadBackAfterARestart()
    {
        Phone.call("resetScores", new Object[] {Integer.valueOf(0)});
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);
        Phone.pause(300);
        Phone.removePlatforms();
        Phone.enterName("Ann");
        int score = Phone.getInt("score");
        Phone.key(Phone.UP);
        assertEquals(1004, Phone.selectedId());
        Phone.key(Phone.FIRE);
        Phone.waitFor("gameLoaded", Boolean.FALSE);
        Phone.select(10);
        Phone.key(Phone.FIRE);

        Phone.restart(false);
        assertEquals("Ann", Phone.get("playerName"));
        Phone.select(3);
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.screen());
        assertEquals(score, ((int[]) Phone.get("rankScores"))[0]);
        assertEquals("Ann", ((String[]) Phone.get("names"))[0]);
        assertTrue(((String) Phone.get("viewText")).startsWith("\u00141. Ann\u0015" + score));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.select(0);
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);
        Phone.setField("rankScores", null);
        Phone.setField("loadedScoreTable", Integer.valueOf(-1));
        for (int n = 0; n < 9; n++)
        {
            Phone.call("addScore", new Object[] {Integer.valueOf(0), "Bob", Integer.valueOf(score + 100), Integer.valueOf(0), Integer.valueOf(0), ""});
        }
        Phone.removePlatforms();
        Phone.waitFor("gameOver", Boolean.TRUE);
        Phone.pause(300);
        assertEquals("a score below the table asks for nothing", null, Phone.get("okCommand"));
        Phone.select(1005);
        Phone.key(Phone.FIRE);
        Phone.waitFor("gameOver", Boolean.FALSE);
        assertEquals(Boolean.TRUE, Phone.get("playing"));
        Phone.key(Phone.RIGHT_SOFT);
    }

    static int add(String name, int score)
    {
        return ((Integer) Phone.call("addScore", new Object[] {Integer.valueOf(0), name, Integer.valueOf(score), Integer.valueOf(0), Integer.valueOf(0), ""})).intValue();
    }

    static int rank(int score)
    {
        return ((Integer) Phone.call("findScoreRank", new Object[] {Integer.valueOf(0), Integer.valueOf(score)})).intValue();
    }

    @Test
    public void scoresAreKeptInOrderAndRanked()
    {
        Phone.call("resetScores", new Object[] {Integer.valueOf(0)});
        assertEquals(0, add("a", 100));
        assertEquals(1, add("b", 50));
        assertEquals("a better score goes above", 0, add("c", 200));
        assertEquals("an equal score goes below", 2, add("d", 100));
        int[] scores = (int[]) Phone.get("rankScores");
        String[] names = (String[]) Phone.get("names");
        assertEquals(200, scores[0]);
        assertEquals("a", names[1]);
        assertEquals("d", names[2]);
        assertEquals("b", names[3]);
        assertEquals(2, scores[11]);
        assertEquals(1, rank(150));
        assertEquals(4, rank(0));
        for (int n = 0; n < 6; n++)
        {
            add("e", 300);
        }
        assertEquals("a full table takes no lower score", -1, add("f", 10));
        assertEquals(-1, rank(50));
        assertEquals(9, rank(51));
        Phone.call("resetScores", new Object[] {Integer.valueOf(0)});
    }
}
