/*
 * Checks three main menu items with sound on: help paging, the credits screen and the sound
 * switch. The class reaches the menu only once, so each test that leaves it goes back with the
 * right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startWithSound() {
        Phone.toMenu(true);
    }

    private static void choose(int item) {
        while (GameCanvas.selection != item) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void helpPagesForwardAndBackThenReturns() {
        choose(4);
        Phone.waitFor(10);
        assertEquals(0, GameCanvas.textPage);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.textPage);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.textPage);
        // up from the first page wraps round to the last, here the second
        Phone.press(Phone.UP);
        assertEquals(1, GameCanvas.textPage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(8);
    }

    @Test
    public void creditsShowAndRightSoftReturns() {
        choose(5);
        Phone.waitFor(12);
        Phone.press(Phone.FIRE);
        // Fire does not leave the credits screen; only the right soft key does.
        assertEquals(12, GameCanvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(8);
    }

    @Test
    public void soundOffStopsTheMusicAndOnPlaysItAgain() {
        // The music is awaited first, so turning sound off is seen to stop a playing track,
        // leaving currentTrack at -1.
        Phone.waitUntil("menu music", () -> GameCanvas.currentTrack == 0);
        choose(3);
        assertFalse(GameCanvas.audioEnabled);
        assertEquals(-1, GameCanvas.currentTrack);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.audioEnabled);
        assertEquals(0, GameCanvas.currentTrack);
    }
}
