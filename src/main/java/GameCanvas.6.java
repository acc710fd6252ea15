import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.TimerTask;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static String statusText = "";
    public TimerTask timerTask;
    public boolean running = true;
    public static int keyEvents;
    public static int animTick;
    public static int frame;
    public static DataInputStream dataStream;
    public static int frame2;
    public static int killCount;
    public static int gravityDelay;
    public static boolean hasKey;
    public static boolean gotPass;
    public static boolean alive;
    public static int hurtTimer;
    public static boolean gameOver2;
    public static boolean hasBonus;
    public static boolean bowDrawn;
    public static boolean dashing;
    public static boolean gameOver;
    public static boolean exitReached;
    public static boolean attacking;
    public static boolean jumping;
    public static boolean canClimb;
    public static boolean cheatMode;
    public static boolean enemyHit;
    /**
     * Scratch for the last getCollision result; every collision helper here overwrites it.
     */
    public static int stageTimer;
    public static int difficulty;
    public static int currentEventId;
    public static int levelIndex;
    public static byte[][] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    /**
     * Player coordinates are screen pixels; add cameraX or cameraY to get map pixels.
     */
    public static int playerX;
    public static int playerY;
    public static int lungeStartY;
    public static int playerCenterOffset;
    public static int facing;
    public static int fallCounter;
    public static byte[] entityCounts;
    public static int[][] entityX;
    public static int[][] entityY;
    /**
     * Entity tables are indexed [type][index], and entityCounts[type] gives how many entries each
     * type has.
     */
    public static int[][] enemyStates;
    public static byte deathCode;
    public static AnimatedSprite player;
    public static AnimatedSprite[] bosses;
    public static AnimatedSprite[] chests;
    public static int[][] exitTargets;
    public static AnimatedSprite[] walkers;
    public static AnimatedSprite[] coins;
    public static AnimatedSprite[] crates;
    public static AnimatedSprite[] birds2;
    public static Player audioPlayer;
    public static int currentTrack;
    public static int[] eventQueue;
    public static int eventDelay;

    // Moves the player up and sideways past a column of type-13 tiles.
    private static void trySlideDown(){
        int check = 0;
        int rec = 0;
        int sign = 0;
        if (facing == 0) {
            sign += 20;
        } else {
            sign -= 20;
        }

        // The probe starts 80 px above the feet, rounded to an 8 px tile row, and each further
        // type-13 tile above adds one row. Example: two stacked tiles give check 2, so the player
        // rises 60 + 16 = 76 px and shifts 20 px.
        stageTimer = getCollision(cameraX + playerX + sign, (cameraY + playerY - 80) / 8 * 8);
        while (stageTimer == 13) {
            check++;
            stageTimer = getCollision(cameraX + playerX + sign, ((cameraY + playerY - 80) / 8 - check) * 8);
        }
        playerX += sign;
        playerY -= 60 + check * 8;
    }

    public static void snapToTile() {
        // The scan starts 16 px left of the player and 24 px up, then steps right one tile at a
        // time past type-1 tiles.
        int ofx = 0;
        stageTimer = getCollision(cameraX + playerX - 16, cameraY + playerY - 24);
        while (stageTimer == 1) {
            ofx++;
            stageTimer = getCollision(cameraX + playerX - 16 + ofx * 8, cameraY + playerY - 24);
        }
        if (facing == 0) {
            // The player lands 18 px past the left edge of the first free tile, in screen
            // coordinates, and facing 1 adds 4 more. Example: free tile at map x 200 with cameraX
            // 120 gives playerX 98, or 102 when facing 1.
            playerX = ((cameraX + playerX - 16 + ofx * 8) / 8) * 8 - cameraX + 18;
        } else {
            playerX = ((cameraX + playerX - 16 + ofx * 8) / 8) * 8 - cameraX + 18;
            playerX += 4;
        }
    }

    public static boolean isWalkable(int ofx, int ofy) {
        stageTimer = getCollision(cameraX +  ofx, cameraY + ofy);
        // Tile 17 is open only while not climbing, and tiles 0 and 11 are always open. A result of
        // -2 sets gameOver as a side effect, so this call is not a pure query.
        if ((!canClimb && stageTimer == 17) || stageTimer == 0 || stageTimer == 11) {
            return true;
        }

        if (stageTimer == -2) {
            gameOver = true;
        }
        return false;
    }

    private static void setKeyFor(int tgL) {
        // Always a fresh two-slot array. Slot 0 gets 13..20 for keys 0..7, else 0. Slot 1 is the
        // event for the first type-7 entity and starts at 0.
        eventQueue = new int[2];
        switch (tgL) {
            case 0:
                eventQueue[0] = 13;
                break;
            case 1:
                eventQueue[0] = 14;
                break;
            case 2:
                eventQueue[0] = 15;
                break;
            case 3:
                eventQueue[0] = 16;
                break;
            case 4:
                eventQueue[0] = 17;
                break;
            case 5:
                eventQueue[0] = 18;
                break;
            case 6:
                eventQueue[0] = 19;
                break;
            case 7:
                eventQueue[0] = 20;
                break;
            default:
                eventQueue[0] = 0;
                break;
        }
        eventQueue[1] = 0;
        eventDelay = 0;
    }

    /**
     * Each chest gets a pair in exitTargets[j]. Phase 2 chests get a vertical pair ending at the
     * type-16 spawn y, phase 0 chests a horizontal pair 240 px wide from the spawn x. Example:
     * level 4 chest 0 spawned at y 400 gets 240..400.
     */
    private static void configureEnemies(int j) {
        if (levelIndex == 3 && j == 0) {
            chests[j].phase = 2;
            chests[j].cooldown = 30;
            exitTargets[j][0] = entityY[16][j] - 160;
            exitTargets[j][1] = entityY[16][j];
            setChestPosition(j, chests[j].offsetX, chests[j].offsetY);
        }
        if (levelIndex == 4) {
            if (j == 0 || j == 3 || j == 1) {
                int jmpScapeH = 0;
                if (j == 1) {
                    jmpScapeH += 144 - 4;
                }
                if (j == 3) {
                    jmpScapeH += 144 - 4;
                }
                if (j == 0) {
                    jmpScapeH += 168 - 8;
                }
                chests[j].phase = 2;
                chests[j].cooldown = 30;
                exitTargets[j][0] = entityY[16][j] - jmpScapeH;
                exitTargets[j][1] = entityY[16][j];
                setChestPosition(j, chests[j].offsetX, chests[j].offsetY);
            }
            if (j == 2) {
                chests[j].phase = 0;
                chests[j].cooldown = 30;
                exitTargets[j][0] = entityX[16][j];
                exitTargets[j][1] = entityX[16][j] + 240;
                setChestPosition(j, chests[j].offsetX, chests[j].offsetY);
            }
        }
        if (levelIndex == 7) {
            if (j == 0) {
                int jmpScapeH = 0;
                if (j == 0) {
                    jmpScapeH += 144 - 4;
                }
                chests[j].phase = 2;
                chests[j].cooldown = 30;
                exitTargets[j][0] = entityY[16][j] - jmpScapeH;
                exitTargets[j][1] = entityY[16][j];
                setChestPosition(j, chests[j].offsetX, chests[j].offsetY);
            }
            if (j == 1) {
                chests[j].phase = 0;
                chests[j].cooldown = 30;
                exitTargets[j][0] = entityX[16][j];
                exitTargets[j][1] = entityX[16][j] + 240;
                setChestPosition(j, chests[j].offsetX, chests[j].offsetY);
            }
        }
    }

    /**
     * Table entry k picks facing and start state. Even values give phase 0 and odd values phase 1.
     * Values 0/1 start in state 2, 2/3 in state 0 with a cooldown (100 walkers, 80 coins), and 4/5
     * in state 6. Tables exist only for levels 3 to 6, and for levels 3 and 5 only for type 1, so
     * k must index the table for the current level and type.
     */
    private static void setEnemyType(int type, int k) {
        // Type 5 fills coins with 15 lives; every other type fills walkers with 10.
        if (type == 5) {
            coins[k].lives = 15;
        } else {
            walkers[k].lives = 10;
        }
        int phase[] = null;
        if (levelIndex == 4) {
            phase = new int[]{4, 2, 3, 5, 2, 4, 2, 2, 3, 4, 2, 3, 5};
        } else if (levelIndex == 6) {
            if (type == 1) {
                phase = new int[]{3, 4, 3, 2, 5, 4, 5};
            } else {
                phase = new int[]{3, 3, 2, 2, 3, 0, 2, 3, 2, 5, 5, 4, 4, 2, 5};
            }
        } else if (levelIndex == 3) {
            if (type == 1) {
                phase = new int[]{4, 4, 2, 3};
            }
        } else if (levelIndex == 5) {
            if (type == 1) {
                phase = new int[]{3, 4, 2, 3, 3, 2, 5, 5, 3, 5, 3, 3, 2};
            }
        }
        if (type == 1) {
            if (phase[k] == 0) {
                walkers[k].phase = 0;
                enemyStates[1][k] = 2;
                walkers[k].setAnimation(11);
            } else if (phase[k] == 1) {
                walkers[k].phase = 1;
                enemyStates[1][k] = 2;
                walkers[k].setAnimation(10);
            } else if (phase[k] == 2) {
                walkers[k].phase = 0;
                enemyStates[1][k] = 0;
                walkers[k].cooldown = 100;
                walkers[k].setAnimation(3);
            } else if (phase[k] == 3) {
                walkers[k].phase = 1;
                enemyStates[1][k] = 0;
                walkers[k].cooldown = 100;
                walkers[k].setAnimation(2);
            } else if (phase[k] == 4) {
                walkers[k].phase = 0;
                enemyStates[1][k] = 6;
                walkers[k].setAnimation(9);
            } else if (phase[k] == 5) {
                walkers[k].phase = 1;
                enemyStates[1][k] = 6;
                walkers[k].setAnimation(8);
            }
        }
        if (type == 5) {
            if (phase[k] == 0) {
                coins[k].phase = 0;
                enemyStates[5][k] = 2;
                coins[k].setAnimation(23);
            } else if (phase[k] == 1) {
                coins[k].phase = 1;
                enemyStates[5][k] = 2;
                coins[k].setAnimation(22);
            } else if (phase[k] == 2) {
                coins[k].phase = 0;
                enemyStates[5][k] = 0;
                coins[k].cooldown = 80;
                coins[k].setAnimation(13);
            } else if (phase[k] == 3) {
                coins[k].phase = 1;
                enemyStates[5][k] = 0;
                coins[k].cooldown = 80;
                coins[k].setAnimation(12);
            } else if (phase[k] == 4) {
                coins[k].phase = 0;
                enemyStates[5][k] = 6;
                coins[k].setAnimation(21);
            } else if (phase[k] == 5) {
                coins[k].phase = 1;
                enemyStates[5][k] = 6;
                coins[k].setAnimation(20);
            }
        }
    }

    public static void bumpHead() {
        fallCounter = 0;
        stageTimer = getCollision(cameraX + playerX, cameraY + playerY);
        // Any tile other than -2, 5, 15, 3 and 13 (or 17 while climbing) under the feet starts a
        // fall. The player drops 4 px, shows animation 8 + facing, and records the map y where the
        // fall began.
        if (stageTimer != -2 && stageTimer != 5 && stageTimer != 15 && stageTimer != 3 && stageTimer != 13 && (!canClimb || stageTimer != 17)) {
            int pdx = 0;
            int dx = 0;
            playerY += 4;
            player.setAnimation(8 + facing);
            bowDrawn = false;
            dashing = true;
            jumping = false;
            lungeStartY = playerY + cameraY;
        } else {
            // Walk up the column until a free tile is found, then stand on it.
            int mbi = (cameraX + playerX) / 8;
            // tileMap is indexed [column][row], and mapHeight / 8 is the row count. The walk runs
            // only while the row stays strictly inside 0..count. If the start row is out of range
            // or the walk reaches the edge, the player is left where it was.
            int mbj = (cameraY + playerY) / 8;
            int l = 0;
            int k = 1;
            if (mbj > 0 && mbj < mapHeight / 8) {
                k = 0;
            }
            while (k == 0) {
                if (canClimb && (stageTimer == 17) || tileMap[mbi][mbj] == 15 || tileMap[mbi][mbj] == 5
                        || tileMap[mbi][mbj] == 3 || tileMap[mbi][mbj] == 13) {
                    if (l == 0) {
                        mbj--;
                        if (mbj > 0 && mbj < mapHeight / 8) {
                            k = 0;
                        } else {
                            l = 1;
                            k = 1;
                        }
                        continue;
                    }
                }
                if (l == 0) {
                    // Converts row mbj + 1 back to screen space against a camera snapped to the
                    // tile grid. Example: mbj 30 and cameraY 100 give cameraY 96 and playerY 248 -
                    // 96 + 8 = 160.
                    playerY = (mbj + 1) * 8;
                    cameraY = cameraY / 8 * 8;
                    playerY -= cameraY;
                    playerY += 8;
                }
                break;
            }
        }
    }

    public static boolean checkHits() {
        boolean isHit = false;
        // The attack box is 100 or 101 by facing, and 102 replaces it during the fall animation 8
        // + facing set in bumpHead.
        int[] bounds = entityBounds((facing == 0 ? 100 : 101), cameraX + playerX + playerCenterOffset, cameraY + playerY);
        if (player.state == 8 + facing) {
            bounds = entityBounds(102, cameraX + playerX + playerCenterOffset, cameraY + playerY);
        }

        int count = 0;
        if (walkers != null) {
            count = walkers.length;
        }

        /* Enemies check */
        if (count > 0) {
            for (int i = 0; i < count; i++) {

                // States 19 and 7 are skipped. A hit sets state 7, so each enemy takes at most one
                // hit until its state changes again.
                if (enemyStates[1][i] == 19 || enemyStates[1][i] == 7) {
                    continue;
                }
                // Warning!
                // Opponent bounding box does not take into account possible character flip
                int[] bounds1 = entityBounds(1, walkers[i].offsetX, walkers[i].offsetY);
                // Subtracting half the width and the full height turns the enemy bounds from a
                // bottom-centre point into a top-left box. The player box is used as returned.
                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
                    // An enemy in state 2, facing the same way as the player, or hit while dashing
                    // or in cheat mode dies at once. Otherwise it loses 4 lives, so a walker
                    // starting at 10 needs three hits.
                    if (enemyStates[1][i] == 2 || walkers[i].phase == facing || cheatMode || dashing) {
                        walkers[i].lives = 0;
                        difficulty++;
                        enemyHit = false;
                    } else {
                        walkers[i].lives -= 4;
                    }
                    enemyStates[1][i] = 7;
                    if (walkers[i].phase == 0) {
                        if (walkers[i].lives <= 0) {
                            walkers[i].setAnimation(7);
                        } else {
                            walkers[i].setAnimation(5);
                        }
                    } else if (walkers[i].lives <= 0) {
                        walkers[i].setAnimation(6);
                    } else {
                        walkers[i].setAnimation(4);
                    }

                    if (walkers[i].lives <= 0) {
                        enemyHit = false;
                        difficulty++;
                    }
                }

            }
        }

        count = 0;
        if (coins != null) {
            count = coins.length;
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                /* Coins check */
                if (enemyStates[5][i] == 19 || enemyStates[5][i] == 7) {
                    continue;
                }
                // Warning!
                // Opponent bounding box does not take into account possible character flip
                int[] bounds1 = entityBounds(1, coins[i].offsetX, coins[i].offsetY);
                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
                    if (enemyStates[5][i] == 2 || coins[i].phase == facing || cheatMode || dashing) {
                        coins[i].lives = 0;
                    } else {
                        coins[i].lives -= 4;
                    }
                    enemyStates[5][i] = 7;
                    if (coins[i].phase == 0) {
                        if (coins[i].lives <= 0) {
                            coins[i].setAnimation(19);
                        } else {
                            coins[i].setAnimation(17);
                        }
                    } else if (coins[i].lives <= 0) {
                        coins[i].setAnimation(18);
                    } else {
                        coins[i].setAnimation(16);
                    }

                    if (coins[i].lives <= 0) {
                        enemyHit = false;
                        difficulty++;
                    }

                }
            }
        }

        count = 0;
        if (birds2 != null) {
            count = birds2.length;
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                if (enemyStates[33][i] == 19 || enemyStates[33][i] == 7) {
                    continue;
                }

                int[] bounds1 = entityBounds(33, birds2[i].offsetX, birds2[i].offsetY);
                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
                    // Birds lose 20 lives per hit. The first hit sets state 10 with cooldown 40,
                    // and a hit while still in state 10 sets state 3. A kill raises event 21.
                    birds2[i].lives -= 20;
                    if (enemyStates[33][i] != 10) {
                        enemyStates[33][i] = 10;
                        birds2[i].cooldown = 40;
                    } else {
                        enemyStates[33][i] = 3;
                    }
                    if (birds2[i].lives <= 0) {
                        enemyHit = false;
                        difficulty++;
                        currentEventId = 21;
                        deathCode = 27;
                    }
                }
            }
        }

        count = 0;
        if (crates != null) {
            count = crates.length;
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                if (enemyStates[14][i] == 19 || enemyStates[14][i] == 7) {
                    continue;
                }

                int[] bounds1 = entityBounds(14, crates[i].offsetX, crates[i].offsetY);
                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
                    // Crates break on a single hit.
                    crates[i].lives = 0;
                    enemyStates[14][i] = 7;
                    crates[i].setAnimation(2);
                }

            }
        }
        return isHit;
    }

    private static void checkPlayerCollision(int enemyID, int index) {
        // The player hurt box 99 is tested against each enemy's contact box. Damage is 30 for
        // walkers, 35 for coins, 20 for birds and 10 for crates. No damage is taken while already
        // in hurt animation 40 + facing, while bowDrawn, or in cheat mode.
        int[] bounds = entityBounds(99, cameraX + playerX + playerCenterOffset, cameraY + playerY);

        if (enemyID == 1) {
            int[] haz = entityBounds((walkers[index].phase == 0 ? 110 : 111), walkers[index].offsetX, walkers[index].offsetY);
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn && !cheatMode) {
                    addEnergy(-30);
                    player.setAnimation(40 + facing);
                    bowDrawn = false;
                    attacking = false;
                }
            }
        }

        if (enemyID == 5) {
            int[] haz = entityBounds((coins[index].phase == 0 ? 110 : 111), coins[index].offsetX, coins[index].offsetY);
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn && !cheatMode) {
                    addEnergy(-35);
                    player.setAnimation(40 + facing);
                    bowDrawn = false;
                    attacking = false;
                    if (coins[index].phase == 0) {
                        // Knockback is 8 px in the direction given by the enemy's phase and never
                        // goes past the 0..240 screen range.
                        if (playerX + 8 <= 240) {
                            playerX += 8;
                        }
                    } else if (playerX - 8 >= 0) {
                        playerX -= 8;
                    }
                }

            }
        }

        if (enemyID == 33) {
            int[] haz = entityBounds(33, birds2[index].offsetX, birds2[index].offsetY);
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn && !cheatMode) {
                    addEnergy(-20);
                    player.setAnimation(40 + facing);
                    bowDrawn = false;
                    attacking = false;
                    if (birds2[index].phase == 0) {
                        if (playerX + 8 <= 240) {
                            playerX += 8;
                        }
                    } else if (playerX - 8 >= 0) {
                        playerX -= 8;
                    }
                }

            }
        }

        if (enemyID == 14) {
            int[] haz = entityBounds(14, crates[index].offsetX, crates[index].offsetY);
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn) {
                    // Crate contact ignores cheat mode and acts only while alive is false. It then
                    // sets alive and hurtTimer 8, so further contact does nothing until alive is
                    // cleared again.
                    if (!alive) {
                        System.out.println("bat bited");
                        addEnergy(-10);
                        player.setAnimation(40 + facing);
                        bowDrawn = false;
                        attacking = false;
                        hurtTimer = 8;
                        alive = true;
                        if (crates[index].phase == 0) {
                            // Knockback scrolls the camera while the map has room and the player
                            // is away from the screen edge (past 48 or before 192); otherwise the
                            // player moves on screen.
                            if (cameraX + 8 <= mapWidth - 240 && playerX > 48) {
                                cameraX += 8;
                            } else {
                                playerX += 8;
                            }
                        } else if (cameraX - 8 >= 0 && playerX < 192) {
                            cameraX -= 8;
                        } else {
                            playerX -= 8;
                        }
                    }
                }

            }
        }
    }

    public static void settleOnGround() {
        boolean lroled = false;
        boolean rroled = false;
        while (!rroled) {
            // Probes sit 12 px to each side at 32 px above the feet. The player is nudged 4 px
            // away from tiles 7, 3 or 13, right side first, until each probe is clear.
            stageTimer = getCollision(cameraX + playerX + 12, cameraY + playerY - 32);
            if (stageTimer == 7 || stageTimer == 3 || stageTimer == 13) {
                playerX -= 4;
                continue;
            }
            rroled = true;
        }
        while (!lroled) {
            stageTimer = getCollision(cameraX + playerX - 12, cameraY + playerY - 32);
            if (stageTimer == 7 || stageTimer == 3 || stageTimer == 13) {
                playerX += 4;
            } else {
                lroled = true;
            }
        }
    }

    public static boolean collidesWithSolid(int x, int y) {
        boolean rt = false;
        // The probe box is 14 wide and 48 tall with its bottom at y. Facing 0 shifts it 14 px
        // right, so it covers x..x+14 instead of x-14..x.
        int rx = x - 14 + cameraX;
        int ry = y - 48 + cameraY;
        if (facing == 0) {
            rx += 14;
        }
        // Types 3, 20, 22 and 33 are skipped, so their entities never block or trigger anything
        // here. A break leaves only the inner loop, so at most one entity per type reacts per call
        // and later types are still checked.
        for (int i = 0; i < 50; i++) {
            if (i == 3 || i == 20 || i == 22 || i == 33) {
                continue;
            }
            int ct = entityCounts[i];
            for (int j = 0; j < ct; j++) {
                if (enemyStates[i][j] == 19 || enemyStates[i][j] == 7 || enemyStates[i][j] == 1) {
                    continue;
                }

                int x1 = entityX[i][j];
                int y1 = entityY[i][j];
                if (i == 1) {
                    x1 = walkers[j].offsetX;
                    y1 = walkers[j].offsetY;
                }
                if (i == 33) {
                    x1 = birds2[j].offsetX;
                    y1 = birds2[j].offsetY;
                }
                if (i == 5) {
                    x1 = coins[j].offsetX;
                    y1 = coins[j].offsetY;
                }

                // Only entities whose map x lies within the 240 px view starting at cameraX can
                // collide.
                if (x1 >= cameraX && x1 <= cameraX + 240) {
                    int[] rb = entityBounds(i, x1, y1);
                    if (i == 15) {
                        rb = entityBounds(90, x1, y1);
                    }
                    if (rectsOverlap(rx, ry, 14, 48, rb[0] - rb[2] / 2, rb[1] - rb[3], rb[2], rb[3])) {
                        if (i == 13) {
                            if (!gameOver2) {
                                deathCode = 27;
                                currentEventId = 8;
                            }
                            // A boss blocks only while in state 0. Once a type-17 entity has been
                            // touched (gameOver2), touching the boss plays animation 1 and clears
                            // hasBonus instead of raising event 8.
                            rt = bosses[j].state == 0;
                            if (bosses[j].state == 0 && gameOver2) {
                                bosses[j].setAnimation(1);
                                hasBonus = false;
                            }
                            break;
                        }
                        if (i == 17) {
                            // State 19 marks the entity as consumed, so the skip above ignores it
                            // from then on.
                            enemyStates[i][j] = 19;
                            gameOver2 = true;
                            hasBonus = true;
                            break;
                        }
                        if (i == 19) {
                            enemyStates[i][j] = 19;
                            advanceClock();
                            break;
                        }
                        if (i == 11) {
                            currentEventId = 21;
                            deathCode = 27;
                            break;
                        }
                        if (i == 7) {
                            enemyStates[i][j] = 19;
                            // Slot 0 of eventQueue holds the key event from setKeyFor, and type-7
                            // entity j reads slot 1 + j. Event 16 while canClimb leaves deathCode
                            // unchanged.
                            currentEventId = eventQueue[1 + j];
                            if (currentEventId == 16 && canClimb) {
                                break;
                            }
                            deathCode = 27;
                            break;
                        }
                        if (i == 9) {
                            exitReached = true;
                            break;
                        }
                        // Any other type in view counts as a solid obstacle.
                        rt = true;
                        break;
                    }
                }
            }
        }
        return rt;
    }

    private static void stopMusic() {
        // A currentTrack of -1 means nothing is loaded, so repeated calls return at once.
        if (currentTrack == -1) {
            return;
        }
        try {
            // Stop, deallocate, close is the MMAPI order for releasing a Player. Any exception is
            // ignored so currentTrack is still reset.
            audioPlayer.stop();
            audioPlayer.deallocate();
            audioPlayer.close();
        } catch (Exception e1) {
        }
        currentTrack = -1;
        // System.gc only requests a collection; the yields let other threads run before the caller
        // continues.
        System.gc();
        Thread.yield();
        Thread.yield();
        Thread.yield();
    }
}
