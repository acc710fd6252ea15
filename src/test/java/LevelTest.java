/*
 * Enters levels through the level list and checks what each one sets up: the start point, the time
 * limit, the arrows, the kill goal, the walkers' shared alert and the boss ending. The menu is
 * reached once for the class, so each test goes back to it for the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

    @BeforeClass
    public static void start() {
        Phone.toMenu(false);
    }

    @Test
    public void everyLevelLoadsWithTheHeroOnItsStart() {
        for (int index = 0; index < 8; index++) {
            Phone.playLevel(index);
            assertEquals(index, GameCanvas.levelIndex);
            // every start point is the cell at (4, 36): x 36 on the map
            assertEquals(36, GameCanvas.cameraX + GameCanvas.playerX);
            Phone.quitToMenu();
        }
    }

    @Test
    public void pastTwoMinutesTheTimedLevelIsLost() {
        Phone.playLevel(2);
        int lives = GameCanvas.livesLeft;
        // Moving the start three minutes back puts the clock past the two-minute limit without a
        // real wait.
        GameCanvas.timerStart -= 3 * 60 * 1000;
        Phone.waitFor(35);
        Phone.waitFor(16);
        assertEquals(lives - 1, GameCanvas.livesLeft);
        Phone.closeDialog();
        Phone.quitToMenu();
    }

    @Test
    public void arrowsRainAndCostFiftyEnergy() {
        Phone.playLevel(3);
        Phone.waitUntil("an arrow on the hero", () -> GameCanvas.energy == 50);
        Phone.quitToMenu();
    }

    @Test
    public void theKillGoalFinishesTheLevel() {
        Phone.playLevel(4);
        assertEquals(13, GameCanvas.killGoal);
        // Setting the kill count straight to the goal of 13 ends the level, and the next one,
        // index 5, loads.
        GameCanvas.enemiesKilled = 13;
        Phone.waitFor(35);
        Phone.waitFor(16);
        assertEquals(5, GameCanvas.levelIndex);
        Phone.closeDialog();
        Phone.quitToMenu();
    }

    @Test
    public void oneWalkerSeeingTheHeroAlertsThemAll() {
        Phone.playLevel(5);
        uMIDlet.game.keyPressed(Phone.RIGHT);
        // Holding right walks the hero into view of walker 0; the loop then checks every walker,
        // not only that one.
        Phone.waitUntil("seen", () -> GameCanvas.enemyStates[1][0] == 3);
        uMIDlet.game.keyReleased(Phone.RIGHT);
        for (int i = 0; i < GameCanvas.walkers.length; i++) {
            assertEquals(3, GameCanvas.enemyStates[1][i]);
            assertTrue(GameCanvas.walkers[i].cooldown > 1000);
        }
        Phone.quitToMenu();
    }

    @Test
    public void beatingTheBossRaisesTheEndingThatEndsTheGame() {
        Phone.playLevel(7);
        assertTrue(uMIDlet.game.bossImage != null);
        // the boss, one blow from its end, right in front of the hero
        GameCanvas.birds2[0].lives = 20;
        GameCanvas.birds2[0].offsetX = GameCanvas.cameraX + GameCanvas.playerX + 20;
        GameCanvas.birds2[0].offsetY = GameCanvas.cameraY + GameCanvas.playerY - 4;
        Phone.press(Phone.FIRE);
        Phone.waitFor(28);
        assertEquals(21, GameCanvas.currentEventId);
        Phone.closeDialog();
        Phone.waitFor(8);
    }
}
