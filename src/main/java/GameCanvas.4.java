import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Canvas whose game state lives in static fields. updateEnemies reads and writes these shared
 * fields, so every enemy group in one pass sees the same player, camera and flags.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public CanvasTask loginThread;
    public boolean running = true;
    /**
     * Must be set before updateEnemies runs birds or a birds2 enemy in state 10, since both call
     * nextInt without a null check.
     */
    public static Random random;
    public static int frame2;
    public static int animTick;
    public static int level;
    public static boolean dying;
    public static boolean attacking;
    public static boolean blockedStab;
    public static boolean cheatMode;
    public static boolean enemyHit;
    public static int gameState;
    public static int cameraX;
    public static int cameraY;
    public static int playerX;
    public static int playerY;
    public static int facing;
    /**
     * Indexed [group][enemy]: row 1 walkers, 5 coins, 14 crates, 33 birds2. Each row must be at
     * least as long as its sprite array. Values used here: 0 patrol, 6 watch, 3 chase, 4 attack,
     * 10 wander (birds2 only).
     */
    public static int[][] enemyStates;
    public static AnimatedSprite[] walkers;
    public static AnimatedSprite[] coins;
    public static AnimatedSprite[] crates;
    public static AnimatedSprite[] birds;
    public static AnimatedSprite[] birds2;

    // Runs one step of patrol, chase and attack behaviour for every enemy group.
    private void updateEnemies() {
        // The player's world position is playerX + cameraX, playerY + cameraY, and sprite offsets
        // share that space. isHazardAt gets them minus the camera. A null or empty group array
        // skips that group.
        int n = 0;
        if (walkers != null) {
            n = walkers.length;
        }
        if (n > 0) {
            for (int i = 0; i < n; ++i) {
                int n2;
                if (enemyStates[1][i] == 0) {
                    n2 = 0;
                    // Spotted when the player is ahead in the facing direction, under 80 px away,
                    // and within 10 px of offsetY + 18. Example: offsetX 100, offsetY 50, player
                    // world (150, 60): gap 50 and |60 - 68| = 8, so spotted.
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX > walkers[i].offsetX && GameCanvas.playerX + cameraX - walkers[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        walkers[i].cooldown = 20;
                        final int[] array = enemyStates[1];
                        n2 = i;
                        array[n2] = 3;
                        // n2 doubles as a flag here. 1 means the player was spotted this tick,
                        // which skips the patrol step below.
                        n2 = 1;
                        enemyHit = true;
                        // This must come after the state is set. freezeEnemies then replaces the
                        // cooldown of 20 with 2000 for every walker and coin, this one included.
                        if (gameState == 2) {
                            freezeEnemies();
                        }
                    }
                    if (walkers[i].phase == 1 && GameCanvas.playerX + cameraX < walkers[i].offsetX && walkers[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        walkers[i].cooldown = 20;
                        final int[] array2 = enemyStates[1];
                        n2 = i;
                        array2[n2] = 3;
                        n2 = 1;
                        enemyHit = true;
                        if (gameState == 2) {
                            freezeEnemies();
                        }
                    }
                    // The patrol step is 4 px and runs only on even cooldown values. It also needs
                    // isHazardAt to be true 4 px ahead and 16 px down; otherwise the walker stands
                    // still until its cooldown turns it round.
                    if (walkers[i].cooldown % 2 == 0 && n2 == 0) {
                        if (walkers[i].phase == 0) {
                            if (isHazardAt(walkers[i].offsetX - cameraX + 4, walkers[i].offsetY - cameraY + 16)) {
                                walkers[i].offsetX += 4;
                            }
                        }
                        else if (walkers[i].phase == 1 && isHazardAt(walkers[i].offsetX - cameraX - 4, walkers[i].offsetY - cameraY + 16)) {
                            walkers[i].offsetX -= 4;
                        }
                    }
                    if (walkers[i].cooldown != 0) {
                        continue;
                    }
                    // At cooldown 0 the walker turns and gets 100 more. Phase 0 moves right with
                    // animation 3, phase 1 moves left with animation 2.
                    if (walkers[i].phase == 0) {
                        walkers[i].phase = 1;
                        walkers[i].setAnimation(2);
                    }
                    else if (walkers[i].phase == 1) {
                        walkers[i].phase = 0;
                        walkers[i].setAnimation(3);
                    }
                    walkers[i].cooldown = 100;
                }
                else if (enemyStates[1][i] == 6) {
                    // State 6 uses the patrol detection window but never moves or turns. A
                    // detection from here also sets blockedStab.
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX > walkers[i].offsetX && GameCanvas.playerX + cameraX - walkers[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        walkers[i].cooldown = 20;
                        enemyStates[1][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (gameState == 2) {
                            freezeEnemies();
                        }
                    }
                    if (walkers[i].phase == 1 && GameCanvas.playerX + cameraX < walkers[i].offsetX && walkers[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        walkers[i].cooldown = 20;
                        enemyStates[1][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (gameState == 2) {
                            freezeEnemies();
                        }
                    }
                }
                else if (enemyStates[1][i] == 3) {
                    // enemyHit is shared, so each chasing enemy overwrites it and the last one to
                    // write in the pass decides its value. Chase ends only at cooldown 0 and
                    // returns to state 0, not 6, clearing blockedStab.
                    enemyHit = (walkers[i].cooldown != 0);
                    if (!enemyHit) {
                        enemyStates[1][i] = 0;
                        blockedStab = false;
                    }
                    // The walker always turns toward the player. setAnimation is called only when
                    // the animation actually changes.
                    if (GameCanvas.playerX + cameraX < walkers[i].offsetX) {
                        walkers[i].phase = 1;
                        if (walkers[i].state != 2) {
                            walkers[i].setAnimation(2);
                        }
                    }
                    else {
                        walkers[i].phase = 0;
                        if (walkers[i].state != 3) {
                            walkers[i].setAnimation(3);
                        }
                    }
                    // Steps 8 px toward the player but stops once within 25 px.
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX - walkers[i].offsetX >= 25) {
                        if (isHazardAt(walkers[i].offsetX - cameraX + 4, walkers[i].offsetY - cameraY + 16)) {
                            walkers[i].offsetX += 8;
                        }
                    }
                    else if (walkers[i].phase == 1 && walkers[i].offsetX - (GameCanvas.playerX + cameraX) >= 25 && isHazardAt(walkers[i].offsetX - cameraX - 4, walkers[i].offsetY - cameraY + 16)) {
                        walkers[i].offsetX -= 8;
                    }
                    // Inside 25 px ahead it switches to attack with cooldown 0, so the first
                    // strike happens on the next pass.
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX > walkers[i].offsetX && GameCanvas.playerX + cameraX - walkers[i].offsetX < 25 && !attacking && !dying && !cheatMode) {
                        walkers[i].cooldown = 0;
                        enemyStates[1][i] = 4;
                    }
                    if (walkers[i].phase == 1 && GameCanvas.playerX + cameraX < walkers[i].offsetX && walkers[i].offsetX - (GameCanvas.playerX + cameraX) < 25 && !attacking && !dying && !cheatMode) {
                        walkers[i].cooldown = 0;
                        enemyStates[1][i] = 4;
                    }
                }
                else {
                    if (enemyStates[1][i] != 4) {
                        continue;
                    }
                    // More than 25 px away sends it back to chase with cooldown 20. That nonzero
                    // cooldown also skips the strike below on this pass.
                    if (Math.abs(walkers[i].offsetX - (GameCanvas.playerX + cameraX)) > 25) {
                        walkers[i].cooldown = 20;
                        enemyStates[1][i] = 3;
                        enemyHit = true;
                    }
                    if (walkers[i].cooldown != 0) {
                        continue;
                    }
                    // A strike uses animation 0 facing left and 1 facing right. The collision is
                    // checked once per strike, and the next strike waits for the cooldown of 30 to
                    // run out.
                    if (walkers[i].phase == 1) {
                        walkers[i].setAnimation(0);
                    }
                    else {
                        walkers[i].setAnimation(1);
                    }
                    checkPlayerCollision(1, i);
                    walkers[i].cooldown = 30;
                }
            }
        }
        // Coins follow the walker logic with animations 12 to 15. Differences: the patrol step
        // ignores whether the player was just spotted, and spotting from state 0 never calls
        // freezeEnemies. The chase step has no 25 px stop, and losing range leaves enemyHit
        // unchanged.
        int n3 = 0;
        if (coins != null) {
            n3 = coins.length;
        }
        if (n3 > 0) {
            for (int i = 0; i < n3; ++i) {
                if (enemyStates[5][i] == 0) {
                    if (coins[i].phase == 0 && GameCanvas.playerX + cameraX > coins[i].offsetX && GameCanvas.playerX + cameraX - coins[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                        enemyHit = true;
                    }
                    if (coins[i].phase == 1 && GameCanvas.playerX + cameraX < coins[i].offsetX && coins[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                        enemyHit = true;
                    }
                    if (coins[i].cooldown % 2 == 0) {
                        if (coins[i].phase == 0) {
                            if (isHazardAt(coins[i].offsetX - cameraX + 4, coins[i].offsetY - cameraY + 16)) {
                                coins[i].offsetX += 4;
                            }
                        }
                        else if (coins[i].phase == 1 && isHazardAt(coins[i].offsetX - cameraX - 4, coins[i].offsetY - cameraY + 16)) {
                            coins[i].offsetX -= 4;
                        }
                    }
                    if (coins[i].cooldown != 0) {
                        continue;
                    }
                    if (coins[i].phase == 0) {
                        coins[i].phase = 1;
                        coins[i].setAnimation(12);
                    }
                    else if (coins[i].phase == 1) {
                        coins[i].phase = 0;
                        coins[i].setAnimation(13);
                    }
                    coins[i].cooldown = 100;
                }
                else if (enemyStates[5][i] == 6) {
                    if (coins[i].phase == 0 && GameCanvas.playerX + cameraX > coins[i].offsetX && GameCanvas.playerX + cameraX - coins[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (gameState == 2) {
                            freezeEnemies();
                        }
                    }
                    if (coins[i].phase == 1 && GameCanvas.playerX + cameraX < coins[i].offsetX && coins[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (gameState == 2) {
                            freezeEnemies();
                        }
                    }
                }
                else if (enemyStates[5][i] == 3) {
                    enemyHit = (coins[i].cooldown != 0);
                    if (!enemyHit) {
                        enemyStates[5][i] = 0;
                        blockedStab = false;
                    }
                    if (GameCanvas.playerX + cameraX < coins[i].offsetX) {
                        coins[i].phase = 1;
                        if (coins[i].state != 12) {
                            coins[i].setAnimation(12);
                        }
                    }
                    else {
                        coins[i].phase = 0;
                        if (coins[i].state != 13) {
                            coins[i].setAnimation(13);
                        }
                    }
                    if (coins[i].phase == 0) {
                        if (isHazardAt(coins[i].offsetX - cameraX + 4, coins[i].offsetY - cameraY + 16)) {
                            coins[i].offsetX += 8;
                        }
                    }
                    else if (coins[i].phase == 1 && isHazardAt(coins[i].offsetX - cameraX - 4, coins[i].offsetY - cameraY + 16)) {
                        coins[i].offsetX -= 8;
                    }
                    if (coins[i].phase == 0 && GameCanvas.playerX + cameraX > coins[i].offsetX && GameCanvas.playerX + cameraX - coins[i].offsetX < 25 && !attacking && !dying && !cheatMode) {
                        coins[i].cooldown = 0;
                        enemyStates[5][i] = 4;
                    }
                    if (coins[i].phase == 1 && GameCanvas.playerX + cameraX < coins[i].offsetX && coins[i].offsetX - (GameCanvas.playerX + cameraX) < 25 && !attacking && !dying && !cheatMode) {
                        coins[i].cooldown = 0;
                        enemyStates[5][i] = 4;
                    }
                }
                else {
                    if (enemyStates[5][i] != 4) {
                        continue;
                    }
                    if (Math.abs(coins[i].offsetX - (GameCanvas.playerX + cameraX)) > 25) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                    }
                    if (coins[i].cooldown != 0) {
                        continue;
                    }
                    if (coins[i].phase == 1) {
                        coins[i].setAnimation(14);
                    }
                    else {
                        coins[i].setAnimation(15);
                    }
                    checkPlayerCollision(5, i);
                    coins[i].cooldown = 30;
                }
            }
        }
        // Birds2 spot the player up to 2000 px ahead with no vertical test, so in practice
        // anywhere on the facing side. They chase at 12 px, attack inside 20 px, and losing range
        // sets cooldown 36.
        int n4 = 0;
        if (birds2 != null) {
            n4 = birds2.length;
        }
        if (n4 > 0) {
            for (int i = 0; i < n4; ++i) {
                if (enemyStates[33][i] == 0) {
                    if (birds2[i].phase == 0 && GameCanvas.playerX + cameraX > birds2[i].offsetX && GameCanvas.playerX + cameraX - birds2[i].offsetX < 2000 && !attacking && !dying && !cheatMode) {
                        birds2[i].cooldown = 20;
                        enemyStates[33][i] = 3;
                        enemyHit = true;
                    }
                    if (birds2[i].phase == 1 && GameCanvas.playerX + cameraX < birds2[i].offsetX && birds2[i].offsetX - (GameCanvas.playerX + cameraX) < 2000 && !attacking && !dying && !cheatMode) {
                        birds2[i].cooldown = 20;
                        enemyStates[33][i] = 3;
                        enemyHit = true;
                    }
                    if (birds2[i].cooldown % 2 == 0) {
                        if (birds2[i].phase == 0) {
                            if (isHazardAt(birds2[i].offsetX - cameraX + 4, birds2[i].offsetY - cameraY + 16)) {
                                birds2[i].offsetX += 4;
                            }
                        }
                        else if (birds2[i].phase == 1 && isHazardAt(birds2[i].offsetX - cameraX - 4, birds2[i].offsetY - cameraY + 16)) {
                            birds2[i].offsetX -= 4;
                        }
                    }
                    if (birds2[i].cooldown != 0) {
                        continue;
                    }
                    if (birds2[i].phase == 0) {
                        birds2[i].phase = 1;
                        birds2[i].setAnimation(1);
                    }
                    else if (birds2[i].phase == 1) {
                        birds2[i].phase = 0;
                        birds2[i].setAnimation(0);
                    }
                    birds2[i].cooldown = 100;
                }
                else if (enemyStates[33][i] == 6) {
                    if (birds2[i].phase == 0 && GameCanvas.playerX + cameraX > birds2[i].offsetX && GameCanvas.playerX + cameraX - birds2[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (birds2[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        birds2[i].cooldown = 20;
                        enemyStates[33][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                    }
                    if (birds2[i].phase == 1 && GameCanvas.playerX + cameraX < birds2[i].offsetX && birds2[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (birds2[i].offsetY + 18)) < 10 && !attacking && !dying && !cheatMode) {
                        birds2[i].cooldown = 20;
                        enemyStates[33][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                    }
                }
                else if (enemyStates[33][i] == 3) {
                    enemyHit = (birds2[i].cooldown != 0);
                    if (!enemyHit) {
                        enemyStates[33][i] = 0;
                        blockedStab = false;
                    }
                    // setAnimation runs on every chase tick here, with no check against the
                    // current state.
                    if (GameCanvas.playerX + cameraX < birds2[i].offsetX) {
                        birds2[i].phase = 1;
                        birds2[i].setAnimation(1);
                    }
                    else {
                        birds2[i].phase = 0;
                        birds2[i].setAnimation(0);
                    }
                    if (birds2[i].phase == 0) {
                        if (isHazardAt(birds2[i].offsetX - cameraX + 12, birds2[i].offsetY - cameraY + 16)) {
                            birds2[i].offsetX += 12;
                        }
                    }
                    else if (birds2[i].phase == 1 && isHazardAt(birds2[i].offsetX - cameraX - 12, birds2[i].offsetY - cameraY + 16)) {
                        birds2[i].offsetX -= 12;
                    }
                    if (birds2[i].phase == 0 && GameCanvas.playerX + cameraX > birds2[i].offsetX && GameCanvas.playerX + cameraX - birds2[i].offsetX < 20 && !attacking && !dying && !cheatMode) {
                        birds2[i].cooldown = 0;
                        enemyStates[33][i] = 4;
                    }
                    // The same test as the phase-0 one above, mirrored and written as an early
                    // continue.
                    if (birds2[i].phase != 1 || GameCanvas.playerX + cameraX >= birds2[i].offsetX || birds2[i].offsetX - (GameCanvas.playerX + cameraX) >= 20 || attacking || dying || cheatMode) {
                        continue;
                    }
                    birds2[i].cooldown = 0;
                    enemyStates[33][i] = 4;
                }
                else if (enemyStates[33][i] == 4) {
                    if (Math.abs(birds2[i].offsetX - (GameCanvas.playerX + cameraX)) > 20) {
                        birds2[i].cooldown = 36;
                        enemyStates[33][i] = 3;
                    }
                    if (birds2[i].cooldown != 0) {
                        continue;
                    }
                    if (birds2[i].phase == 1) {
                        birds2[i].setAnimation(37);
                    }
                    else {
                        birds2[i].setAnimation(36);
                    }
                    checkPlayerCollision(33, i);
                    birds2[i].cooldown = 30;
                }
                else {
                    // Wandering moves 10 px, on even cooldown values only.
                    if (enemyStates[33][i] != 10 || birds2[i].cooldown % 2 != 0) {
                        continue;
                    }
                    if (birds2[i].phase == 0) {
                        if (isHazardAt(birds2[i].offsetX - cameraX + 10, birds2[i].offsetY - cameraY + 16)) {
                            birds2[i].offsetX += 10;
                        }
                    }
                    else if (birds2[i].phase == 1 && isHazardAt(birds2[i].offsetX - cameraX - 10, birds2[i].offsetY - cameraY + 16)) {
                        birds2[i].offsetX -= 10;
                    }
                    if (birds2[i].cooldown != 0) {
                        continue;
                    }
                    // Every 30 ticks the direction (phase 0 or 1) is picked at random. The
                    // animation points at the player regardless of the chosen phase.
                    birds2[i].cooldown = 30;
                    birds2[i].phase = Math.abs(random.nextInt()) % 2;
                    if (GameCanvas.playerX + cameraX > birds2[i].offsetX) {
                        birds2[i].setAnimation(1);
                    }
                    else {
                        birds2[i].setAnimation(0);
                    }
                    // Chase starts when facing is 1 with the player to the bird's left, or facing
                    // is 0 with the player to its right.
                    if (facing == 1 && GameCanvas.playerX + cameraX < birds2[i].offsetX) {
                        enemyStates[33][i] = 3;
                    }
                    if (facing != 0 || GameCanvas.playerX + cameraX <= birds2[i].offsetX) {
                        continue;
                    }
                    enemyStates[33][i] = 3;
                }
            }
        }
        // Crates spot the player within 50 px horizontally and 100 px vertically, then get
        // cooldown 60. On patrol they move 6 px on even cooldowns with no isHazardAt check and
        // turn every 20.
        int length = 0;
        if (crates != null) {
            length = crates.length;
        }
        if (length > 0) {
            for (int j = 0; j < length; ++j) {
                if (enemyStates[14][j] == 0) {
                    if (crates[j].phase == 0 && GameCanvas.playerX + cameraX > crates[j].offsetX && GameCanvas.playerX + cameraX - crates[j].offsetX < 50 && Math.abs(GameCanvas.playerY + cameraY - (crates[j].offsetY + 18)) < 100 && !attacking && !dying) {
                        crates[j].cooldown = 60;
                        enemyStates[14][j] = 3;
                    }
                    if (crates[j].phase == 1 && GameCanvas.playerX + cameraX < crates[j].offsetX && crates[j].offsetX - (GameCanvas.playerX + cameraX) < 50 && Math.abs(GameCanvas.playerY + cameraY - (crates[j].offsetY + 18)) < 100 && !attacking && !dying && !cheatMode) {
                        crates[j].cooldown = 60;
                        enemyStates[14][j] = 3;
                    }
                    if (crates[j].cooldown % 2 == 0) {
                        if (crates[j].phase == 0) {
                            final AnimatedSprite[] crates2 = crates;
                            final int n5 = j;
                            crates2[n5].offsetX += 6;
                        }
                        else if (crates[j].phase == 1) {
                            final AnimatedSprite[] crates3 = crates;
                            final int n6 = j;
                            crates3[n6].offsetX -= 6;
                        }
                    }
                    if (crates[j].cooldown != 0) {
                        continue;
                    }
                    if (crates[j].phase == 0) {
                        crates[j].phase = 1;
                        crates[j].setAnimation(0);
                    }
                    else if (crates[j].phase == 1) {
                        crates[j].phase = 0;
                        crates[j].setAnimation(1);
                    }
                    crates[j].cooldown = 20;
                }
                else {
                    if (enemyStates[14][j] != 3) {
                        continue;
                    }
                    // Homes vertically on offsetY + 36 with a 3 px dead zone. Example: offsetY 50
                    // with player world y 100 gives target 86 and gap 14, so offsetY becomes 53.
                    if (Math.abs(GameCanvas.playerY + cameraY - (crates[j].offsetY + 36)) > 3) {
                        if (GameCanvas.playerY + cameraY > crates[j].offsetY + 36) {
                            final AnimatedSprite[] crates4 = crates;
                            final int n7 = j;
                            crates4[n7].offsetY += 3;
                        }
                        else {
                            final AnimatedSprite[] crates5 = crates;
                            final int n8 = j;
                            crates5[n8].offsetY -= 3;
                        }
                    }
                    // The collision is checked after every 5 px step, not once per strike.
                    if (crates[j].cooldown % 2 == 0) {
                        if (crates[j].phase == 0) {
                            final AnimatedSprite[] crates6 = crates;
                            final int n9 = j;
                            crates6[n9].offsetX += 5;
                            checkPlayerCollision(14, j);
                        }
                        else if (crates[j].phase == 1) {
                            final AnimatedSprite[] crates7 = crates;
                            final int n10 = j;
                            crates7[n10].offsetX -= 5;
                            checkPlayerCollision(14, j);
                        }
                    }
                    // The crate turns toward the player only when more than 60 px away, so it
                    // overshoots by up to 60 px before coming back. No line in this method moves a
                    // crate out of state 3.
                    if (GameCanvas.playerX + cameraX > crates[j].offsetX && GameCanvas.playerX + cameraX - crates[j].offsetX > 60) {
                        crates[j].phase = 0;
                        if (crates[j].state != 1) {
                            crates[j].setAnimation(1);
                        }
                    }
                    else if (GameCanvas.playerX + cameraX < crates[j].offsetX && crates[j].offsetX - (GameCanvas.playerX + cameraX) > 60) {
                        crates[j].phase = 1;
                        if (crates[j].state != 0) {
                            crates[j].setAnimation(0);
                        }
                    }
                    // At cooldown 0 the direction also flips whatever the player's position, and
                    // the crate gets 60 more.
                    if (crates[j].cooldown != 0) {
                        continue;
                    }
                    if (crates[j].phase == 0) {
                        crates[j].phase = 1;
                        crates[j].setAnimation(0);
                    }
                    else if (crates[j].phase == 1) {
                        crates[j].phase = 0;
                        crates[j].setAnimation(1);
                    }
                    crates[j].cooldown = 60;
                }
            }
        }
        // Birds have no enemyStates row. They only drift and turn.
        int n11 = 0;
        if (birds != null) {
            n11 = birds.length;
        }
        if (n11 > 0) {
            for (int k = 0; k < n11; ++k) {
                if (birds[k].cooldown % 2 == 0) {
                    if (birds[k].phase == 0) {
                        // This local birds2 holds the birds array and shadows the static birds2
                        // field.
                        final AnimatedSprite[] birds2 = birds;
                        final int n12 = k;
                        // Drift is 0 or 1 px per even tick.
                        birds2[n12].offsetX += Math.abs(GameCanvas.random.nextInt()) % 2;
                    }
                    else if (birds[k].phase == 1) {
                        final AnimatedSprite[] birds3 = birds;
                        final int n13 = k;
                        birds3[n13].offsetX -= Math.abs(GameCanvas.random.nextInt()) % 2;
                    }
                }
                if (birds[k].cooldown == 0) {
                    if (birds[k].phase == 0) {
                        birds[k].phase = 1;
                        birds[k].setAnimation(1);
                    }
                    else if (birds[k].phase == 1) {
                        birds[k].phase = 0;
                        birds[k].setAnimation(0);
                    }
                    // nextInt() % 10 keeps the sign of nextInt, so it ranges from -9 to 9 and the
                    // new cooldown from 21 to 39.
                    birds[k].cooldown = 30 + GameCanvas.random.nextInt() % 10;
                }
            }
        }
    }

    // Switches all walkers and coins to the chase state with a long cooldown.
    private static void freezeEnemies() {
        // Puts every walker and coin into chase with cooldown 2000. Chase returns to patrol only
        // at cooldown 0, so they stay far longer than the usual 20. Rows 1 and 5 must cover both
        // arrays.
        int n = 0;
        if (walkers != null) {
            n = walkers.length;
        }
        if (n > 0) {
            for (int i = 0; i < n; ++i) {
                enemyStates[1][i] = 3;
                walkers[i].cooldown = 2000;
            }
        }
        int n2 = 0;
        if (coins != null) {
            n2 = coins.length;
        }
        if (n2 > 0) {
            for (int j = 0; j < n2; ++j) {
                enemyStates[5][j] = 3;
                coins[j].cooldown = 2000;
            }
        }
    }
}
