/*
 * Starts the game fresh, asks for sound and follows it through the logo intro, state 4, into the
 * menu, where sound must be on and the menu track must start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundPromptIntroThenMenuWithMusic() {
        Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(4);
        Phone.waitFor(8);
        assertTrue(GameCanvas.audioEnabled);
        // all 34 logo frames were shown
        assertEquals(34, GameCanvas.introFrame);
        Phone.waitUntil("menu music", () -> GameCanvas.currentTrack == 0);
    }
}
