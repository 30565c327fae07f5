import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void everyMainMenuItemOpensItsScreenBackReturnsAndExitClosesTheMidlet()
    {
        Phone.startToMenu(false);
        int[][] itemScreens = {{5, 10}, {3, 3}, {8, 7}, {2, 1}, {4, 5}, {9, 6}};
        for (int n = 0; n < itemScreens.length; n++)
        {
            Phone.select(itemScreens[n][0]);
            Phone.key(Phone.FIRE);
            assertEquals(itemScreens[n][1], Phone.screen());
            Phone.key(Phone.RIGHT_SOFT);
            if (Phone.screen() != 0)
            {
                // a screen with nothing selected takes its first key to show the focus
                Phone.key(Phone.RIGHT_SOFT);
            }
            assertEquals(0, Phone.screen());
            assertEquals(itemScreens[n][0], Phone.selectedId());
        }
        Phone.select(0);
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);
        assertTrue(((Boolean) Phone.get("gameLoaded")).booleanValue());
        Phone.keyUntil(Phone.RIGHT_SOFT, "playing", Boolean.FALSE);
        assertEquals(2, Phone.screen());
        Phone.select(15);
        Phone.key(Phone.FIRE);
        Phone.waitFor("gameLoaded", Boolean.FALSE);
        assertEquals(0, Phone.screen());
        Phone.select(10);
        Phone.key(Phone.FIRE);
        assertNull(Phone.get("gameThread"));
        assertNull(GameMidlet.display);
    }
}
