import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PassAndPlayTest
{
    // Closes the ready notice, lets the player fall and enters his name
    static void playRound(String name)
    {
        Phone.waitFor("helpShown", Boolean.TRUE);
        Phone.waitFor("playing", Boolean.TRUE);
        Phone.keyUntil(Phone.FIRE, "helpShown", Boolean.FALSE);
        Phone.pause(300);
        Phone.removePlatforms();
        Phone.enterName(name);
    }

    @Test
    public void twoPlayersPlayInTurnsAndAHalfSessionIsResumed()
    {
        Phone.startToMenu(false);
        Phone.select(5);
        Phone.key(Phone.FIRE);
        assertEquals(10, Phone.screen());
        assertArrayEquals(new int[] {1009, 1}, Phone.itemIds());
        assertEquals("two players", 1, Phone.getInt("lastPlayer"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        playRound("Ann");
        assertEquals(0, Phone.getInt("currentPlayer"));
        assertArrayEquals(new int[] {1006, 1004}, Phone.itemIds());

        // leave the session half-way and come back to it
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("gameLoaded", Boolean.FALSE);
        Phone.select(5);
        Phone.key(Phone.FIRE);
        Phone.waitFor("sessionResumed", Boolean.TRUE);
        Phone.waitFor("playing", Boolean.TRUE);
        assertEquals(1006, Phone.itemIds()[0]);
        Phone.keyUntil(Phone.LEFT_SOFT, "currentPlayer", Integer.valueOf(1));
        playRound("Bob");

        Phone.waitFor("gameLoaded", Boolean.FALSE);
        assertEquals(11, Phone.screen());
        String[] names = (String[]) Phone.get("names");
        int[] scores = (int[]) Phone.get("rankScores");
        assertEquals(1, Phone.getInt("loadedScoreTable"));
        assertTrue(names[0].equals("Ann") && names[1].equals("Bob") || names[0].equals("Bob") && names[1].equals("Ann"));
        assertTrue(scores[0] >= scores[1] && scores[1] >= 0 && scores[2] == -1);
        assertArrayEquals(new int[] {1004, 1008}, Phone.itemIds());
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.screen());
    }
}
