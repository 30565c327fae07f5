import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest
{
    static int slider()
    {
        return ((Integer) Phone.call("getSliderValueOf", new Object[] {Integer.valueOf(6)})).intValue();
    }

    static byte option(int index)
    {
        return ((byte[]) Phone.get("optionsData"))[index];
    }

    @Test
    public void volumeAndTogglesAreKeptAcrossStartsAndTheSliderStopsAtItsEnds()
    {
        Phone.startToMenu(true);
        Phone.select(2);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.screen());
        assertEquals(8, slider());
        Phone.key(Phone.RIGHT);
        assertEquals("the slider stops at its top", 8, slider());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(6, slider());
        assertEquals(48, option(1));
        assertEquals(1, option(0));
        Phone.select(7);
        Phone.key(Phone.FIRE);
        assertEquals("tutorial on", 1, option(4));
        Phone.select(17);
        Phone.key(Phone.FIRE);
        assertEquals("power-ups on", 1, option(3));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.screen());
        Phone.select(10);
        Phone.key(Phone.FIRE);

        Phone.restart(true);
        assertEquals(48, option(1));
        assertEquals(1, option(4));
        assertEquals(1, option(3));
        Phone.select(2);
        Phone.key(Phone.FIRE);
        assertEquals(6, slider());
        for (int n = 0; n < 7; n++)
        {
            Phone.key(Phone.LEFT);
        }
        assertEquals("the slider stops at its bottom", 0, slider());
        assertEquals("no volume is no sound", 0, option(0));
    }
}
