import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OnlineTest
{
    static void openOnline()
    {
        Phone.select(8);
        Phone.key(Phone.FIRE);
        assertEquals(7, Phone.screen());
        // nothing is selected on this screen: the first key shows the focus
        Phone.key(Phone.FIRE);
    }

    static String expectedUrl(int best)
    {
        String request = "i" + Phone.get("userId") + "_o1_";
        int check = ((Integer) Phone.call("requestChecksum", new Object[] {request + "s0" + best})).intValue();
        String query = request + "s0" + best + "_z" + check;
        return "http://highscores.example/H_NOKE71/?request=" + Phone.call("encodeString", new Object[] {query, Integer.valueOf(27)});
    }

    @Test
    public void theBestScoreIsSubmittedUnderOneUserIdAndTheSiteOpens()
    {
        Phone.startToMenu(false);
        Phone.recordUrls();
        Phone.call("resetScores", new Object[] {Integer.valueOf(0)});
        openOnline();
        assertArrayEquals("no submit item without a score", new int[] {1012}, Phone.itemIds());
        Phone.key(Phone.FIRE);
        assertEquals(9, Phone.screen());
        Phone.key(Phone.FIRE);
        assertEquals("http://highscores.example/H_NOKE71/?mb=1&cid=1", Phone.urls.get(0));
        assertEquals(0, Phone.screen());

        Phone.call("addScore", new Object[] {Integer.valueOf(0), "Ann", Integer.valueOf(1234), Integer.valueOf(0), Integer.valueOf(0), ""});
        Phone.call("addScore", new Object[] {Integer.valueOf(0), "Bob", Integer.valueOf(99), Integer.valueOf(0), Integer.valueOf(0), ""});
        openOnline();
        assertArrayEquals(new int[] {1011, 1012}, Phone.itemIds());
        Phone.key(Phone.FIRE);
        assertEquals(8, Phone.screen());
        Phone.key(Phone.FIRE);
        String id = (String) Phone.get("userId");
        assertEquals(expectedUrl(1234), Phone.urls.get(1));
        assertEquals(0, Phone.screen());

        Phone.setField("userId", null);
        openOnline();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals("the id is read back from its record store", id, Phone.get("userId"));
        assertEquals(Phone.urls.get(1), Phone.urls.get(2));
    }
}
