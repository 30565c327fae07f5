import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameRoundTest
{
    @Test
    public void aRoundRunsFromTheMenuThroughClimbingToTheFall()
    {
        Phone.startToMenu(false);
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);
        long end = System.currentTimeMillis() + 60000;
        while (Phone.getInt("score") <= 0 && System.currentTimeMillis() < end)
        {
            if (GameMidlet.display.getCurrent() instanceof javax.microedition.lcdui.TextBox)
            {
                // he fell before climbing: play again
                Phone.enterName("");
                Phone.key(Phone.FIRE);
            }
            Phone.key(Phone.RIGHT);
        }
        assertTrue("the player lands on platforms and climbs", Phone.getInt("score") > 0);
        Phone.removePlatforms();
        Phone.enterName("Ann");
        assertTrue(((Boolean) Phone.get("gameOver")).booleanValue());
        assertArrayEquals(new int[] {1004, 1005}, Phone.itemIds());
    }
}
