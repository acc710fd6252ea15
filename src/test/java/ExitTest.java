/*
 * Picks the exit item by pressing left from the first menu item. The left soft key answers no and
 * returns to the menu; on a second try, two right soft key answers end the game loop's thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void noReturnsToMenuAndYesEndsTheMidlet() throws Exception {
        Phone.toMenu(false);
        assertTrue(Phone.gameLoopRunning());
        Phone.press(Phone.LEFT);
        assertEquals(6, GameCanvas.selection);
        Phone.press(Phone.FIRE);
        Phone.waitFor(43);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(8);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(43);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(44);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.pause(500);
        assertFalse(Phone.gameLoopRunning());
    }
}
