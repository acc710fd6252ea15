import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Random random;
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    public static boolean paused;
    public static boolean needsRedraw;
    public static int energyInterval;
    public static int hitCount;
    public static int timerLimit;
    public boolean running = true;

    public static AnimatedSprite chestSprite;
    public static AnimatedSprite shamanSprite;
    public static AnimatedSprite birdSprite;
    public static AnimatedSprite dogSprite;
    public static AnimatedSprite hiveSprite;
    public static AnimatedSprite doorBSprite;
    public static AnimatedSprite doorCSprite;
    public Image backBuffer;
    public Graphics backBuffer2;
    public static int gameState;
    private static final int ENTITY_CHESTA = 0;
    private static final int ENTITY_CRAB = 1;
    private static final int ENTITY_BIRD = 2;
    private static final int ENTITY_SHAMAN = 3;
    private static final int ENTITY_FISH = 5;
    private static final int ENTITY_HIVE = 6;
    private static final int ENTITY_NIGHTMARE = 7;
    private static final int ENTITY_FAIRY = 8;
    private static final int ENTITY_DOOR = 9;
    private static final int ENTITY_TIMEBOMB = 10;
    private static final int ENTITY_GROWINGCHEST = 11;
    private static final int ENTITY_EEL = 12;
    private static final int ENTITY_BOSSMAN = 13;
    private static final int ENTITY_DOG = 14;
    private static final int ENTITY_CHESTB = 15;
    private static final int ENTITY_CHEST = 16;
    private static final int ENTITY_DOORA = 17;
    private static final int ENTITY_RAM = 19;
    private static final int ENTITY_DOORB = 20;
    private static final int ENTITY_DOORC = 22;
    private static final int ENTITY_BOOSTER = 23;
    private static final int ENTITY_DRAGONFLY = 25;
    private static final int ENTITY_WARTHOG = 27;
    private static final int ENTITY_DRAGONFLYA = 33;
    private static final int ENTITY_WEEDBOMB1 = 99;
    private static final int ENTITY_WEEDBOMB2 = 100;
    private static final int ENTITY_WEEDBOMB3 = 101;
    private static final int ENTITY_FLOAT = 102;
    private static final int STATE_NORMAL = 5;
    private static final int MAX_ENTITY = 50;
    public static int level;

    public static int energy;
    public static int lives;
    public static int secondsValue;
    public static int minutes;
    public static int prevPhase;

    public static byte[][] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    public static int offsetX;
    public static int offsetY;
    public static int playerX;
    public static int playerY;
    public static int scrollStepX2;
    public static int scrollStepY;
    public static int groundLimitY;
    public static int groundLimitY2;
    public static int facing;
    public static boolean cameraMoved;
    public static int lastTile;
    public static boolean bowDrawn;
    public static boolean dashing;
    public static boolean climbing;
    public static boolean cheatMode;
    public static int cheatProgress;
    public static boolean jumping;
    public static boolean canClimb;
    public static boolean attacking;
    public static boolean hasBonus;
    public static boolean timerRunning;
    public static int fallCounter;
    public static int animTick;
    public static boolean exitRequested;
    public static boolean powerUpFading;
    public static int damageTimer;
    public static boolean fadeDone;
    public static int[][] enemyStates;
    public static byte[] entityCounts;
    public static int[][] entityX;
    public static int[][] entityY;
    public static AnimatedSprite playerSprite;
    public static Sprite[] hudSprites;
    public static AnimatedSprite[] enemySprites;
    public static AnimatedSprite[] monsterSprites;
    public static AnimatedSprite[] doorSprites;
    public static AnimatedSprite[] ramSprites;
    public static AnimatedSprite[] pickupSprites;
    public static AnimatedSprite[] chestSprites;
    public static AnimatedSprite[] dogSprites;
    public static AnimatedSprite[] dragonflySprites;
    public static AnimatedSprite[] warthogSprites;
    public static AnimatedSprite[] fishSprites;
    public static AnimatedSprite[] dragonflyASprites;
    public Image bossImage;
    public Image bookImage;
    public static int killCount;
    public static int spawnTimer;
    public Image starImage;
    public DirectGraphics directGraphics;
    public LoginThread loginThread;
    public static String errorCodeText = "";

    private void drawEntities(Graphics g) {
        // Only types below MAX_ENTITY are drawn here, so types 99 to 102 never are, and
        // entityCounts and enemyStates need at least 50 rows. An entry whose state is 19 is never
        // drawn.
        for (int type = 0; type < MAX_ENTITY; type++) {
            byte count;
            if ((count = entityCounts[type]) > 0) {
                for (int i = 0; i < count; i++) {
                    int x = entityX[type][i];
                    int y = entityY[type][i];
                    // For these types the position comes from the sprite arrays, so entityCounts
                    // for them must not exceed the length of the matching array.
                    if (type == ENTITY_CRAB) {
                        x = enemySprites[i].offsetX;
                        y = enemySprites[i].offsetY;
                    }
                    if (type == ENTITY_DRAGONFLYA) {
                        x = dragonflyASprites[i].offsetX;
                        y = dragonflyASprites[i].offsetY;
                    }
                    if (type == ENTITY_DOG) {
                        x = dogSprites[i].offsetX;
                        y = dogSprites[i].offsetY;
                    }
                    if (type == ENTITY_FISH) {
                        x = fishSprites[i].offsetX;
                        y = fishSprites[i].offsetY;
                    }
                    if (type == ENTITY_CHEST) {
                        x = chestSprites[i].offsetX;
                        y = chestSprites[i].offsetY;
                    }
                    // only what lies near the visible screen is drawn; type 15 is checked horizontally only
                    if (enemyStates[type][i] != 19 && (type == ENTITY_CHESTB
                            ? x >= cameraX - 20 && x <= cameraX + SCREEN_WIDTH + 20
                            : x >= cameraX - 20 && x <= cameraX + SCREEN_WIDTH + 20
                                    && y >= cameraY - 20 && y <= cameraY + SCREEN_HEIGHT + 20)) {
                        drawEntity(type, i, x, y, g);
                    }
                }
            }
        }
        // crabs and fish are drawn once more on top of the rest
        byte crabCount;
        if ((crabCount = entityCounts[ENTITY_CRAB]) > 0) {
            for (int i = 0; i < crabCount; i++) {
                int x = enemySprites[i].offsetX;
                int y = enemySprites[i].offsetY;
                // Same rules as the main loop: state 19 hides an entry, and a 20 pixel margin
                // around the screen is kept.
                if (enemyStates[ENTITY_CRAB][i] != 19 && x >= cameraX - 20 && x <= cameraX + SCREEN_WIDTH + 20
                        && y >= cameraY - 20 && y <= cameraY + SCREEN_HEIGHT + 20) {
                    drawEntity(ENTITY_CRAB, i, x, y, g);
                }
            }
        }
        byte fishCount;
        if ((fishCount = entityCounts[ENTITY_FISH]) > 0) {
            for (int i = 0; i < fishCount; i++) {
                int x = fishSprites[i].offsetX;
                int y = fishSprites[i].offsetY;
                if (enemyStates[ENTITY_FISH][i] != 19 && x >= cameraX - 20 && x <= cameraX + SCREEN_WIDTH + 20
                        && y >= cameraY - 20 && y <= cameraY + SCREEN_HEIGHT + 20) {
                    drawEntity(ENTITY_FISH, i, x, y, g);
                }
            }
        }
    }

    private void updateFrame() {
        // Level update and spawning happen only in STATE_NORMAL; the logic and sprite updates
        // below run in every state.
        if (gameState == STATE_NORMAL) {
            updateLevel();
            if (timerRunning) {
                spawnTimer++;
            }
            // The test is strictly greater, so with timerLimit 30 a spawn happens on the 31st
            // counted tick. The check runs even while the timer is stopped, so a count already
            // past the limit still fires once.
            if (spawnTimer > timerLimit) {
                spawnTimer = 0;
                spawn();
            }
        }
        updateLogic();
        // These single sprites are updated unconditionally and must exist before the first frame.
        // The arrays below may be null and are then skipped.
        playerSprite.update();
        shamanSprite.update();
        dogSprite.update();
        chestSprite.update();
        birdSprite.update();
        hiveSprite.update();
        doorBSprite.update();
        doorCSprite.update();
        int dogCount = 0;
        if (dogSprites != null) {
            dogCount = dogSprites.length;
        }
        for (int i = 0; i < dogCount; i++) {
            dogSprites[i].update();
        }
        int dragonflyCount = 0;
        if (dragonflySprites != null) {
            dragonflyCount = dragonflySprites.length;
        }
        for (int i = 0; i < dragonflyCount; i++) {
            // dragonflies advance on about half of the frames
            if (Math.abs(random.nextInt()) % 2 == 0) {
                dragonflySprites[i].update();
            }
        }
        int dragonflyACount = 0;
        if (dragonflyASprites != null) {
            dragonflyACount = dragonflyASprites.length;
        }
        for (int i = 0; i < dragonflyACount; i++) {
            dragonflyASprites[i].update();
        }
        int warthogCount = 0;
        if (warthogSprites != null) {
            warthogCount = warthogSprites.length;
        }
        for (int i = 0; i < warthogCount; i++) {
            warthogSprites[i].update();
        }
        int enemyCount = 0;
        if (enemySprites != null) {
            enemyCount = enemySprites.length;
        }
        for (int i = 0; i < enemyCount; i++) {
            enemySprites[i].update();
        }
        int fishCount = 0;
        if (fishSprites != null) {
            fishCount = fishSprites.length;
        }
        for (int i = 0; i < fishCount; i++) {
            fishSprites[i].update();
        }
        int pickupCount = 0;
        if (pickupSprites != null) {
            pickupCount = pickupSprites.length;
        }
        for (int i = 0; i < pickupCount; i++) {
            pickupSprites[i].update();
        }
        int chestCount = 0;
        if (chestSprites != null) {
            chestCount = chestSprites.length;
        }
        for (int i = 0; i < chestCount; i++) {
            chestSprites[i].update();
        }
        int ramCount = 0;
        if (ramSprites != null) {
            ramCount = ramSprites.length;
        }
        for (int i = 0; i < ramCount; i++) {
            ramSprites[i].update();
        }
    }

    private void renderFrame(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // The map is redrawn into the back buffer only when the camera differs from
        // lastCameraX/lastCameraY or while dashing; otherwise the cached image is reused. A
        // needsRedraw set elsewhere also forces a redraw.
        if (lastCameraX != cameraX || lastCameraY != cameraY || dashing) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            // directGraphics is refreshed for the back buffer before drawMap draws into it.
            directGraphics = DirectUtils.getDirectGraphics(backBuffer2);
            drawMap(backBuffer2);
            needsRedraw = false;
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(backBuffer, 0, 0, 0);

        // While attacking, the player is drawn first so entities appear over it; otherwise the
        // player is drawn on top.
        if (attacking) {
            // With fadeDone, playerX and playerY are used as screen positions directly; otherwise
            // they are shifted by offsetX/offsetY and the camera.
            playerSprite.drawFrame(
                    fadeDone ? playerX : offsetX + playerX - cameraX,
                    fadeDone ? playerY : offsetY + playerY - cameraY, g);
            drawEntities(g);
        } else {
            drawEntities(g);
            playerSprite.drawFrame(
                    fadeDone ? playerX : offsetX + playerX - cameraX,
                    fadeDone ? playerY : offsetY + playerY - cameraY, g);
        }
        drawArrows(g);
    }


    /**
     * Clamped to 0..100, which the HUD energy bar width relies on.
     */
    public static void addEnergy(int amount) {
        energy += amount;
        if (energy > 100) {
            energy = 100;
        }
        if (energy <= 0) {
            energy = 0;
        }
    }

    private void drawHud(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 304, 240, 16);
        g.setClip(0, 0, 240, 320);

        // Energy bar frame
        hudSprites[6].drawSprite(6, 0, 2, 318, g);
        hudSprites[6].drawSprite(6, 2, 40, 310, g);

        // Energy bar fill, clipped to the current energy
        g.setClip(40, 305, energy * 70 / 100, 12);
        hudSprites[6].drawSprite(6, 1, 40, 310, g, true);
        g.setClip(0, 0, 240, 320);

        // Top bar
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 13);
        g.drawImage(starImage, 0, 0, 0);
        if (cheatMode) {
            g.setColor(0xC799);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int barWidth = 44;
            // At 8 or more the bar is the full 44 pixels; a progress of 4 gives 22.
            if (cheatProgress < 8) {
                barWidth = cheatProgress * 44 / 8;
            }
            g.fillRect(126, 3, barWidth, 4);
        } else if (powerUpFading) {
            g.setColor(0xFF0000);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int barWidth = 0;
            // damageTimer 0 gives the full 44 pixels and 4 gives 22; from 10 on no bar is drawn.
            if (damageTimer < 10) {
                barWidth = (8 - damageTimer) * 44 / 8;
            }
            g.fillRect(126, 3, barWidth, 4);
        }

        if (hasBonus) {
            hudSprites[8].drawSprite(8, 0, 228, 18, g);
        }

        g.setColor(0xffffff);
        drawDigit(secondsValue / 10, 22, 2, g);
        drawDigit(secondsValue % 10, 28, 2, g);
        drawDigit(lives / 10, 72, 2, g);
        drawDigit(lives % 10, 78, 2, g);

        // clock
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Both fields are zero-padded to two digits, so minutes 3 and prevPhase 7 give "03:07".
        // Anchor 17 is HCENTER | TOP, which centres the text at x 120.
        g.drawString(new StringBuffer().append(minutes / 10).append(minutes % 10).append(":").append(prevPhase / 10).append(prevPhase % 10).toString(), 120, 20, 17);

    }

    private static void drawDigit(int digit, int x, int y, Graphics g) {
        // Only 0 to 9 are drawn, so a two-digit display covers 0 to 99 and a tens value above 9 is
        // left blank.
        if (digit < 0 || digit > 9) {
            return;
        }
        hudSprites[14].drawSprite(14, digit, x, y, g);
    }

    /**
     * screenX and screenY hold world coordinates, and the camera is subtracted only when drawing.
     * Types with no drawing case, and types 7 and 11, draw nothing.
     */
    private void drawEntity(int entityType, int index, int screenX, int screenY, Graphics g) {
        AnimatedSprite sprite;
        int[] bounds = entityBounds(entityType, screenX, screenY);
        switch (entityType) {
            case ENTITY_CHESTA:
                sprite = chestSprite;
                break;
            case ENTITY_CRAB:
                bounds = entityBounds(entityType, enemySprites[index].offsetX,
                        enemySprites[index].offsetY);
                sprite = enemySprites[index];
                break;
            case ENTITY_BIRD:
                sprite = birdSprite;
                break;
            case ENTITY_SHAMAN:
                sprite = shamanSprite;
                break;
            case ENTITY_FISH:
                bounds = entityBounds(entityType, fishSprites[index].offsetX,
                        fishSprites[index].offsetY);
                sprite = fishSprites[index];
                break;
            case ENTITY_HIVE:
                sprite = hiveSprite;
                break;
            case ENTITY_NIGHTMARE:
                return;
            case ENTITY_DOOR:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // The image's top-left is half the box width left of the box and a full box height
                // above it. For a door at (x, y) this is (x-40, y-32) in world terms.
                g.drawImage(bookImage, bounds[0] - cameraX - bounds[2] / 2, bounds[1] - cameraY - bounds[3], 0);
                return;
            case ENTITY_GROWINGCHEST:
                return;
            case ENTITY_BOSSMAN:
                sprite = monsterSprites[index];
                break;
            case ENTITY_DOG:
                bounds = entityBounds(entityType, dogSprites[index].offsetX,
                        dogSprites[index].offsetY);
                sprite = dogSprites[index];
                break;
            case ENTITY_CHESTB:
                // repeated in 128 pixel steps down to the bottom of the map
                int count = mapHeight;
                count = count - (bounds[1] - cameraY);
                // Integer division drops a partial step. With mapHeight 640 and the top at screen
                // y 128, 512 / 128 gives 4 copies; with less than 128 pixels left, none is drawn.
                count = count / 128;
                for (int j = 0; j < count; j++) {
                    dogSprite.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY + (128 * j), g);
                }
                return;
            case ENTITY_CHEST:
                sprite = chestSprites[index];
                break;
            case ENTITY_DOORA:
                sprite = doorSprites[index];
                // Drawn half the box height higher than the box, which is 15 pixels for both doors
                // and rams.
                sprite.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY
                        - bounds[3] / 2, g);
                return;
            case ENTITY_RAM:
                sprite = ramSprites[index];
                sprite.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY
                        - bounds[3] / 2, g);
                return;
            case ENTITY_DOORB:
                // Doors B and C appear only while canClimb is set; otherwise nothing is drawn.
                if (canClimb) {
                    sprite = doorBSprite;
                    break;
                }
                return;
            case ENTITY_DOORC:
                if (canClimb) {
                    sprite = doorCSprite;
                    break;
                }
                return;
            case ENTITY_BOOSTER:
                sprite = pickupSprites[index];
                break;
            case ENTITY_DRAGONFLY:
                bounds = entityBounds(entityType, dragonflySprites[index].offsetX,
                        dragonflySprites[index].offsetY);
                sprite = dragonflySprites[index];
                break;
            case ENTITY_WARTHOG:
                bounds = entityBounds(entityType, warthogSprites[index].offsetX,
                        warthogSprites[index].offsetY);
                sprite = warthogSprites[index];
                break;
            case ENTITY_DRAGONFLYA:
                // The whole group is hidden while the first entry's state is 10, whatever index is
                // being drawn.
                if (enemyStates[ENTITY_DRAGONFLYA][0] == 10) {
                    return;
                }
                bounds = entityBounds(entityType, dragonflyASprites[index].offsetX,
                        dragonflyASprites[index].offsetY);
                // On ticks 1 and 2 of every 5, two extra copies are drawn before the main frame.
                // They are shifted sideways by the tick value and raised by twice it; at tick 2
                // they land at (x-2, y-4) and (x+2, y-4).
                if (animTick % 5 == 1 || animTick % 5 == 2) {
                    dragonflyASprites[index].drawFrameFromImage(bossImage, bounds[0] - cameraX - animTick % 5, bounds[1] - cameraY - animTick % 5 * 2, g);

                    dragonflyASprites[index].drawFrameFromImage(bossImage, bounds[0] - cameraX + animTick % 5, bounds[1] - cameraY - animTick % 5 * 2, g);
                }
                dragonflyASprites[index].drawFrameFromImage(bossImage, bounds[0] - cameraX, bounds[1] - cameraY, g);
                return;
            default:
                return;
        }

        sprite.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY, g);
    }

    private static void advanceClock() {
        // secondsValue cycles through 0 to 4; every fifth call wraps it and increments lives.
        secondsValue++;
        if (secondsValue == 5) {
            secondsValue = 0;
            lives++;
        }
    }

    // Returns {x, y, width, height} of an entity of the given type at the given position.
    private static int[] entityBounds(int type, int x, int y) {
        // A fresh array is returned on every call, and unknown types give all zeros.
        int[] r = new int[4];
        switch (type) {
            default:
                return r;
            case ENTITY_CHESTA:
            case ENTITY_BIRD:
            case 4:
            case ENTITY_HIVE:
            case ENTITY_FAIRY:
            case ENTITY_TIMEBOMB:
            case ENTITY_EEL:
                r[0] = x + 4;
                r[1] = y + 10;
                r[2] = 20;
                r[3] = 16;
                return r;

            case ENTITY_CRAB:
            case ENTITY_FISH:
                r[0] = x + 4;
                r[1] = y + 18;
                r[2] = 20;
                r[3] = 46;
                return r;

            case ENTITY_SHAMAN:
                r[0] = x + 4;
                r[1] = y + 4;
                r[2] = 20;
                r[3] = 34;
                return r;

            case ENTITY_NIGHTMARE:
            case ENTITY_DOOR:
                r[0] = x - 20;
                r[1] = y + 18;
                r[2] = 40;
                r[3] = 50;
                return r;

            case ENTITY_GROWINGCHEST:
                r[0] = x - 20;
                r[1] = y + 50;
                r[2] = 40;
                r[3] = 50;
                return r;

            case ENTITY_BOSSMAN:
                r[0] = x + 4;
                r[1] = y + 12;
                r[2] = 20;
                r[3] = 46;
                return r;

            case ENTITY_DOG:
                r[0] = x - 8;
                r[1] = y - 5;
                r[2] = 16;
                r[3] = 10;
                return r;

            case ENTITY_CHESTB:
                r[0] = x - 4;
                r[1] = y - 2;
                r[2] = 20;
                r[3] = 34;
                return r;

            case ENTITY_CHEST:
            case ENTITY_BOOSTER:
                r[0] = x;
                r[1] = y;
                r[2] = 80;
                r[3] = 30;
                return r;

            case ENTITY_DOORA:
            case ENTITY_RAM:
                r[0] = x + 0;
                r[1] = y + 16;
                r[2] = 20;
                r[3] = 30;
                return r;

            case ENTITY_DOORB:
                r[0] = x - 17;
                r[1] = y - 4;
                r[2] = 20;
                r[3] = 34;
                return r;

            case ENTITY_DOORC:
                r[0] = x - 21;
                r[1] = y - 4;
                r[2] = 20;
                r[3] = 34;
                return r;

            case ENTITY_DRAGONFLY:
                r[0] = x - 8;
                r[1] = y + 2;
                r[2] = 16;
                r[3] = 10;
                return r;

            case ENTITY_WARTHOG:
                r[0] = x;
                r[1] = y - 32;
                r[2] = 28;
                r[3] = 48;
                return r;

            case ENTITY_DRAGONFLYA:
                r[0] = x - 14;
                r[1] = y + 4;
                r[2] = 28;
                r[3] = 48;
                return r;

            // The height spans the whole map, and y is moved down by mapHeight.
            case 90:
                r[0] = x - 4;
                r[1] = y - 2 + mapHeight;
                r[2] = 6;
                r[3] = mapHeight;
                return r;

            case ENTITY_WEEDBOMB1:
                r[0] = x - 14;
                r[1] = y - 48;
                r[2] = 28;
                r[3] = 48;
                return r;

            case ENTITY_WEEDBOMB2:
                r[0] = x + 0;
                r[1] = y - 48;
                r[2] = 28;
                r[3] = 48;
                return r;

            case ENTITY_WEEDBOMB3:
                r[0] = x - 28;
                r[1] = y - 48;
                r[2] = 28;
                r[3] = 48;
                return r;

            case ENTITY_FLOAT:
                r[0] = x - 18;
                r[1] = y - 10;
                r[2] = 36;
                r[3] = 26;
                return r;

            // Same box as crabs and fish, moved 15 pixels right for 110 or left for 111.
            case 110:
                r[0] = x + 4 + 15;
                r[1] = y + 18;
                r[2] = 20;
                r[3] = 46;
                return r;

            case 111:
                r[0] = x + 4 - 15;
                r[1] = y + 18;
                r[2] = 20;
                r[3] = 46;
                return r;

        }

    }

    // Marks every 8x8 tile covered by the given pixel rectangle with the given tile type.
    private static void fillTiles(int screenX, int screenY, int width, int height,
            int tileType) {
        // tileMap is indexed [x][y] and the end tile is exclusive. For example, x 12 with width 20
        // gives tiles 1 to 3, covering pixels 8 to 31. Nothing is clamped, so the rectangle must
        // lie inside the map or the array access throws.
        int startX = screenX / 8;
        int startY = screenY / 8;
        int endX = (screenX + width) / 8;
        int endY = (screenY + height) / 8;
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                tileMap[x][y] = (byte) tileType;
            }
        }
    }

    /**
     * Pickup areas are centred on the box's x. With the 80 by 30 booster box, tiles from x-40 to
     * x+40 and from y to y+30 become 5, a tile isHazardAt reports, or are cleared to 0.
     */
    public static void setPickupSolid(int index, boolean solid) {
        int[] bounds = entityBounds(ENTITY_BOOSTER, pickupSprites[index].offsetX,
                pickupSprites[index].offsetY);
        if (solid) {
            fillTiles(
                    bounds[0] - bounds[2] / 2,
                    bounds[1], bounds[2], bounds[3], 5);
            return;
        }
        fillTiles(bounds[0] - bounds[2] / 2, bounds[1], bounds[2], bounds[3], 0);
    }

    /**
     * The passed position is treated as the one being vacated. Its tiles are cleared only when it
     * differs from the sprite's current offset, and then the sprite's current area is marked 15.
     * Clearing comes first, so tiles shared by both areas end up as 15.
     */
    public static void setChestPosition(int index, int worldX, int worldY) {
        int[] bounds;
        if (worldX != chestSprites[index].offsetX || worldY != chestSprites[index].offsetY) {
            bounds = entityBounds(ENTITY_CHEST, worldX, worldY);
            fillTiles(bounds[0] - bounds[2] / 2, bounds[1], bounds[2], bounds[3], 0);
        }
        bounds = entityBounds(ENTITY_CHEST, chestSprites[index].offsetX, chestSprites[index].offsetY);
        fillTiles(bounds[0] - bounds[2] / 2, bounds[1], bounds[2], bounds[3], 15);
    }

    private static int findChestAt() {
        int chestCount = chestSprites.length;
        // The player's world position is probed 8 pixels below playerY. A chest matches when the
        // probe is within 40 pixels either side of its x and 0 to 20 pixels below its y. The first
        // match wins, and -1 means none.
        int baseX = playerX + cameraX;
        int baseY = playerY + cameraY + 8;
        for (int i = 0; i < chestCount; i++) {
            int tx = chestSprites[i].offsetX;
            int ty = chestSprites[i].offsetY;
            if (baseX >= tx - 40 && baseX <= tx + 40
                    && baseY >= ty && baseY <= ty + 20) {
                return i;
            }
        }
        return -1;
    }

    // Scrolls the camera as the player reaches the screen edges.
    private static void scrollCamera() {
        // Each call while the player stays past the edge grows the step by 16, so the camera
        // speeds up. Example: with playerX 100 and a zero step, the camera moves 16 (player 84),
        // then 32 (player 52), then only 4, so the player lands exactly on 48.
        cameraMoved = false;
        if (facing == 0 && cameraX < mapWidth - SCREEN_WIDTH - 240) {
            if (playerX > 48) {
                scrollStepX2 += 16;
                if (playerX - scrollStepX2 <= 48) {
                    cameraX += (playerX - 48);
                    playerX = 48;
                } else {
                    cameraX += scrollStepX2;
                    playerX -= scrollStepX2;
                }
                cameraMoved = true;
            }
        } else if (facing == 0 && cameraX >= mapWidth - SCREEN_WIDTH - 240 && cameraX < mapWidth - SCREEN_WIDTH) {
            if (playerX > 48) {
                scrollStepX2 += 16;
                if (playerX - scrollStepX2 <= 48) {
                    cameraX += (playerX - 48);
                    playerX = 48;
                } else if ((cameraX + scrollStepX2) > (mapWidth - SCREEN_WIDTH)) {
                    playerX -= ((mapWidth - SCREEN_WIDTH) - cameraX);
                    cameraX = mapWidth - SCREEN_WIDTH;
                } else {
                    cameraX += scrollStepX2;
                    playerX -= scrollStepX2;
                }
                cameraMoved = true;
            }
        }
        if (facing == 1 && cameraX > 240) {
            if (playerX < 192) {
                scrollStepX2 += 16;
                if (playerX + scrollStepX2 >= 192) {
                    cameraX -= (192 - playerX);
                    playerX = 192;
                } else {
                    cameraX -= scrollStepX2;
                    playerX += scrollStepX2;
                }
                cameraMoved = true;
            }
        } else if (facing == 1 && cameraX <= 240 && cameraX > 0) {
            if (playerX < 192) {
                scrollStepX2 += 16;
                if (playerX + scrollStepX2 >= 192) {
                    cameraX -= (192 - playerX);
                    playerX = 192;
                } else if ((cameraX - scrollStepX2) < 0) {
                    playerX += cameraX;
                    cameraX = 0;
                } else {
                    cameraX -= scrollStepX2;
                    playerX += scrollStepX2;
                }
                cameraMoved = true;
            }
        }

        // The vertical band is screen y 210 to 300, with its top lowered to 160 while jumping.
        // These limits are set even when the return below skips vertical scrolling.
        groundLimitY = 300;
        groundLimitY2 = 210;
        if (jumping) {
            groundLimitY2 = 160;
        }

        if (dashing || bowDrawn) {
            return;
        }

        // Same easing as horizontally, but scrollStepY resets to 0 once the limit is reached.
        // Example: playerY 340 with step 0 moves the camera 16 (player 324); the next call moves
        // it 24 more and the player rests at 300.
        if (cameraY < mapHeight - 320 && playerY > groundLimitY) {
            scrollStepY += 16;
            if (playerY - scrollStepY <= groundLimitY) {
                cameraY += playerY - groundLimitY;
                playerY = groundLimitY;
                scrollStepY = 0;
            } else {
                cameraY += scrollStepY;
                playerY -= scrollStepY;
            }
            cameraMoved = true;
        }
        if (cameraY > 0 && playerY < groundLimitY2) {
            scrollStepY += 16;
            if (playerY + scrollStepY >= groundLimitY2) {
                cameraY -= (groundLimitY2 - playerY);
                playerY = groundLimitY2;
                scrollStepY = 0;
            } else {
                cameraY -= scrollStepY;
                playerY += scrollStepY;
            }
            cameraMoved = true;
        }
    }

    public static boolean canWalkTo(int screenX, int screenY) {
        // Screen positions become world positions by adding the camera, and every probe leaves the
        // tile it read in lastTile. Tile 17 counts as walkable only while canClimb is false.
        lastTile = getCollision(cameraX + screenX, cameraY + screenY);
        if ((!canClimb && lastTile == 17)
                || lastTile == 0 || lastTile == 9 || lastTile == 11) {
            return true;
        }
        return false;
    }

    public static boolean isCollectibleAt(int screenX, int screenY) {
        lastTile = getCollision(cameraX + screenX, cameraY + screenY);
        if (lastTile == 13) {
            return true;
        }
        return false;
    }

    public static boolean isHazardAt(int screenX, int screenY) {
        lastTile = getCollision(cameraX + screenX, cameraY + screenY);
        // Tile 17 blocks only while canClimb is set, the mirror of canWalkTo. Tile 13 also counts
        // as collectible.
        if ((canClimb && lastTile == 17) || lastTile == 5 || lastTile == 15
                || lastTile == 3 || lastTile == 13) {
            return true;
        }
        return false;
    }

    private static boolean isWalkable2(int screenX, int screenY) {
        lastTile = getCollision(cameraX + screenX, cameraY + screenY);
        // Same as canWalkTo, except tile 9 is not walkable here.
        if ((!canClimb && lastTile == 17) || lastTile == 0
                || lastTile == 11) {
            return true;
        }
        return false;
    }

    public static boolean isWaterAt(int screenX, int screenY) {
        lastTile = getCollision(cameraX + screenX, cameraY + screenY);
        if (lastTile == 1) {
            return true;
        }
        return false;
    }
}
