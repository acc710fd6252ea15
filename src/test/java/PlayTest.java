/*
 * Plays scenes with sound on, from one start to the menu for the whole class: the story and first
 * sign, the door scene, a jump landing, lost lives, pausing, look mode, invisibility, an
 * interruption and the exit that saves. Each test ends in the main menu so the next can call
 * playLevel. Several tests write GameCanvas's static fields directly to reach a case at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void startWithSound() {
        Phone.toMenu(true);
    }

    /**
     * Unlike Phone.press, the length of the hold is chosen and nothing waits after the release;
     * the length decides how far look mode moves the camera.
     */
    private static void hold(int keyCode, int millis) {
        uMIDlet.game.keyPressed(keyCode);
        Phone.pause(millis);
        uMIDlet.game.keyReleased(keyCode);
    }

    @Test
    public void storyPagesThenLevelOneWithItsIntroAndASign() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(14);
        for (int page = 1; page < 4; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page, GameCanvas.selection);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(28);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(13, GameCanvas.currentEventId);
        Phone.closeDialog();
        assertEquals(18, GameCanvas.gameState);
        uMIDlet.game.keyPressed(Phone.RIGHT);
        Phone.waitFor(28);
        uMIDlet.game.keyReleased(Phone.RIGHT);
        // the sign reads the event of its own slot
        assertEquals(GameCanvas.eventQueue[1], GameCanvas.currentEventId);
        Phone.closeDialog();
        Phone.quitToMenu();
    }

    @Test
    public void doorCutscenePansToTheDoorsAndBackThenTheRopeHolds() {
        Phone.playLevel(3);
        Phone.waitFor(25);
        assertTrue(GameCanvas.canClimb);
        // During the scene the camera stands to the right of offsetX, and once play resumes it is
        // back on it.
        assertTrue(GameCanvas.cameraX > GameCanvas.offsetX);
        Phone.waitFor(18);
        assertEquals(GameCanvas.offsetX, GameCanvas.cameraX);
        Phone.quitToMenu();
    }

    @Test
    public void aJumpRightLandsOnTheGroundAheadAndItsFallPushStaysOnTheMap() {
        Phone.playLevel(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(38);
        // paused, nothing moves the hero: a jump to the right, one frame before it lands past a pit
        GameCanvas.facing = 0;
        GameCanvas.landed = false;
        // Subtracting cameraX % 8 puts the hero on a cell edge in map coordinates, so x / 8 is his
        // column: cameraX 20 gives playerX 92, x 112, column 14.
        GameCanvas.playerX = 96 - GameCanvas.cameraX % 8;
        int x = GameCanvas.cameraX + GameCanvas.playerX;
        int row = (GameCanvas.cameraY + GameCanvas.playerY) / 8;
        for (int column = x / 8 - 1; column <= x / 8 + 2; column++) {
            GameCanvas.mapData[column][row] = (byte) (column < x / 8 ? 0 : 5);
        }
        GameCanvas.playerY -= 36;
        GameCanvas.player.setAnimation(4);
        GameCanvas.player.frame = 5;
        // With tick at the frame's duration, advanceFrame moves on at once, and this step carries
        // the hero 18 to the right.
        GameCanvas.player.tick = GameCanvas.player.frameDuration;
        GameCanvas.player.advanceFrame();
        assertEquals(x + 18, GameCanvas.cameraX + GameCanvas.playerX);
        // the jump ends over no ground at the map's right end: the fall's push moves the hero
        GameCanvas.cameraX = GameCanvas.mapWidth - 240;
        GameCanvas.playerX = 96;
        GameCanvas.mapData[(GameCanvas.cameraX + 96) / 8][row] = 0;
        GameCanvas.player.frame = 6;
        GameCanvas.player.tick = GameCanvas.player.frameDuration;
        GameCanvas.player.advanceFrame();
        assertEquals(GameCanvas.mapWidth - 240, GameCanvas.cameraX);
        // The camera stays at mapWidth - 240, so the push of 20 goes to playerX instead: 96
        // becomes 116.
        assertEquals(116, GameCanvas.playerX);
        Phone.menuFromPause();
    }

    @Test
    public void lifeLostRestartsTheLevelAndTheLastOneAsksToContinue() {
        Phone.playLevel(1);
        assertEquals(3, GameCanvas.livesLeft);
        // sound off and on again in the pause menu stops the music until play starts anew
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(38);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameCanvas.currentTrack);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(18);
        assertEquals(-1, GameCanvas.currentTrack);
        GameCanvas.energy = 0;
        Phone.waitFor(16);
        assertEquals(2, GameCanvas.livesLeft);
        Phone.waitFor(18);
        assertEquals(0, GameCanvas.currentTrack);
        Phone.closeDialog();
        // With one life left, a loss opens state 37: fire continues with three lives again, while
        // down then fire returns to the menu.
        GameCanvas.livesLeft = 1;
        GameCanvas.energy = 0;
        Phone.waitFor(37);
        Phone.press(Phone.FIRE);
        Phone.closeDialog();
        assertEquals(3, GameCanvas.livesLeft);
        GameCanvas.livesLeft = 1;
        GameCanvas.energy = 0;
        Phone.waitFor(37);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(8);
    }

    @Test
    public void pauseStopsTheClockAndContinueResumesIt() {
        Phone.playLevel(1);
        assertTrue(GameCanvas.menuOpen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(38);
        assertFalse(GameCanvas.menuOpen);
        Phone.press(Phone.FIRE);
        Phone.waitFor(18);
        assertTrue(GameCanvas.menuOpen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(38);
        // Up from the pause menu's first item reaches the exit question, state 43, whose left soft
        // key leads to the main menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(43);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(8);
    }

    @Test
    public void mapLookModeAndInvisibility() {
        Phone.playLevel(1);
        int cameraX = GameCanvas.cameraX;
        // The '0' key opens look mode, state 20, where the arrows move the camera and fire puts it
        // back.
        Phone.press('0');
        Phone.waitFor(20);
        hold(Phone.RIGHT, 300);
        assertTrue(GameCanvas.cameraX > cameraX);
        Phone.press(Phone.FIRE);
        Phone.waitFor(18);
        assertEquals(cameraX, GameCanvas.cameraX);
        Phone.press('*');
        assertTrue(GameCanvas.invisible);
        Phone.waitUntil("the invisibility bar shrinks", () -> GameCanvas.invisibleTime < 8);
        Phone.quitToMenu();
    }

    @Test
    public void interruptionShowsPressAnyKeyThenPauseOrTheScreenLeft() {
        // hideNotify is the platform's call when the canvas is hidden. In the menu and in play
        // alike it leads to state 1, and a key then returns to the menu or to the pause menu.
        uMIDlet.game.hideNotify();
        Phone.waitFor(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(8);
        Phone.playLevel(1);
        uMIDlet.game.hideNotify();
        Phone.waitFor(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(38);
        Phone.press(Phone.FIRE);
        Phone.waitFor(18);
        Phone.quitToMenu();
    }

    @Test
    public void reachingTheExitLoadsTheNextLevelAndSavesIt() throws Exception {
        Phone.playLevel(1);
        // Lowering the highest level to 1 lets the test see the save raise it to 2 at the exit.
        GameCanvas.highestLevel = 1;
        Phone.walkIntoExit(35);
        Phone.waitFor(16);
        assertEquals(2, GameCanvas.levelIndex);
        assertEquals(2, RecordStore.openRecordStore("MED2", false).getRecord(1)[0]);
        Phone.closeDialog();
        Phone.quitToMenu();
    }
}
