/*
 * Starts a new game and checks that all 15 sprite sheets are loaded, that animation 4 of set 0 has
 * seven steps, and that holding fire moves the hero from standing to a strike and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SpriteSetTest {

    @Test
    public void levelLoadsItsSetsAndAStrikeReturnsToStanding() {
        Phone.toMenu(false);
        Phone.newGame();
        for (int id = 0; id < 15; id++) {
            assertNotNull(Sprite.images[id]);
        }
        // the hero's lift needs frames 0 to 6
        assertEquals(7, GameCanvas.sprites[0].getFrameCount(4));
        int facing = GameCanvas.facing;
        assertEquals(0 + facing, GameCanvas.player.state);
        uMIDlet.game.keyPressed(Phone.FIRE);
        Phone.waitUntil("strike", () -> GameCanvas.player.state == 36 + facing);
        uMIDlet.game.keyReleased(Phone.FIRE);
        Phone.waitUntil("standing again", () -> GameCanvas.player.state == 0 + facing);
    }
}
