import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseBeforeSetUpTest
{
    // Where the licence wrapper's splash stands: started, before its initApp() has called initGame()
    public static class SplashStage extends GameMidlet
    {
        public void startApp()
        {
            if (startCount == 0)
            {
                startCount++;
                return;
            }
            super.startApp();
        }
    }

    @Test
    public void thePhoneMayPauseAndResumeTheAppBeforeTheGameIsSetUp() throws Exception
    {
        Phone.start("PauseBeforeSetUpTest$SplashStage");
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();
        assertEquals(Boolean.TRUE, Phone.get("hidden"));
        phone.startApp();
        assertEquals(Boolean.FALSE, Phone.get("hidden"));
        // then the wrapper's initApp() sets the game up, and it starts as ever
        Phone.setField("hideNotifyCount", Integer.valueOf(2));
        midlet.initGame();
        midlet.resumeGame();
        Phone.toMenu(false);
        assertEquals(0, Phone.screen());
    }
}
