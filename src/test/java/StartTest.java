import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsBehindTheWrapperAndShowsTheMainMenuFromTheResources()
    {
        Phone.startToMenu(false);
        assertEquals(0, Phone.screen());
        // Menu item ids in display order. Selection moves through this order, not by id value.
        assertArrayEquals(new int[] {0, 5, 3, 8, 2, 4, 9, 10}, Phone.itemIds());
        assertEquals("Play", ((Control[]) Phone.get("controls"))[0].label);
        assertEquals(0, Phone.selectedId());
        Phone.key(Phone.DOWN);
        assertEquals(5, Phone.selectedId());
        Phone.key(Phone.UP);
        // Two presses up from 5 pass 0 and wrap to the last item, 10.
        Phone.key(Phone.UP);
        assertEquals(10, Phone.selectedId());
    }
}
