import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.Test;

public class SoundTest
{
    // Plays a round to the fall and returns what the fall sound's player reported
    static List fall(boolean sound)
    {
        // Final so the anonymous listener can append to it. It stays empty when sound is off.
        final List events = new ArrayList();
        Phone.select(0);
        Phone.key(Phone.FIRE);
        Phone.waitFor("playing", Boolean.TRUE);
        Phone.pause(300);
        Object fallSound = ((Object[]) Phone.get("soundObjects"))[7];
        if (sound)
        {
            assertTrue("the level's sounds are players made from the chunk data", fallSound instanceof Player);
            ((Player) fallSound).addPlayerListener(new PlayerListener()
            {
                public void playerUpdate(Player player, String event, Object data)
                {
                    events.add(event);
                }
            });
        }
        else
        {
            assertNull(fallSound);
        }
        // With the platforms gone the round ends in the fall, which is when the fall sound plays.
        Phone.removePlatforms();
        Phone.enterName("");
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        // Returning only after the round has unloaded gives the listener time to report
        // END_OF_MEDIA, and lets the caller see the players closed.
        Phone.waitFor("gameLoaded", Boolean.FALSE);
        return events;
    }

    @Test
    public void theFallSoundPlaysWithSoundOnAndNothingPlaysWithSoundOff()
    {
        Phone.startToMenu(true);
        assertTrue(fall(true).contains(PlayerListener.END_OF_MEDIA));
        assertNull("leaving the round closes its players", ((Object[]) Phone.get("soundObjects"))[7]);
        Phone.select(2);
        Phone.key(Phone.FIRE);
        // Eight presses are enough to bring the first options byte to 0, which is what the later
        // fall(false) relies on.
        for (int n = 0; n < 8; n++)
        {
            Phone.key(Phone.LEFT);
        }
        assertEquals(0, ((byte[]) Phone.get("optionsData"))[0]);
        Phone.key(Phone.RIGHT_SOFT);
        fall(false);
    }
}
