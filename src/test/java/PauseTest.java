import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void pauseStopsTheRoundResumeContinuesItAndTheMenuItemEndsIt()
    {
        Phone.startToMenu(false);
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);
        Phone.pause(500);
        Phone.keyUntil(Phone.RIGHT_SOFT, "playing", Boolean.FALSE);
        assertEquals(2, Phone.screen());
        assertEquals(Boolean.FALSE, Phone.get("playing"));
        int pausedAt = Phone.getInt("playTime");
        Phone.pause(600);
        assertEquals("no time passes while paused", pausedAt, Phone.getInt("playTime"));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("playing", Boolean.TRUE);
        Phone.pause(200);
        int resumedAt = Phone.getInt("playTime");
        assertTrue("the same round goes on without a jump", resumedAt > pausedAt && resumedAt < pausedAt + 500);

        GameScreen screen = (GameScreen) Phone.get("instance");
        screen.hideNotify();
        screen.showNotify();
        assertEquals("hiding the canvas pauses", Boolean.FALSE, Phone.get("playing"));
        assertEquals(2, Phone.screen());
        Phone.select(14);
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);

        Phone.keyUntil(Phone.RIGHT_SOFT, "playing", Boolean.FALSE);
        Phone.select(15);
        Phone.key(Phone.FIRE);
        Phone.waitFor("gameLoaded", Boolean.FALSE);
        assertEquals(0, Phone.screen());
        assertEquals(Boolean.FALSE, Phone.get("playing"));
    }
}
