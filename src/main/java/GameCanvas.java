import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all game state lives in static fields, so every instance of this canvas shares it.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static String message = "";
    public Worker worker;
    public static String moreGamesUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://downloads.example";
    private static String orderSender = "202";
    private static String orderChannelId = "1000";
    private static String orderCpId = "YOUR_CP_ID";
    private static String orderCpServiceId = "YOUR_CP_SERVICE_ID";
    private static String orderHost = "127.0.0.1";
    private static String orderPort = "54321";
    private static int orderState;
    public boolean running = true;
    public static int keysPrevious;
    public static int keysPressed;
    public static int keysHeld;
    private static Font smallFont;
    public static Random random;
    public static DataInputStream dataInput;
    public static int gameState;
    public static int nextGameState;
    public static int menuSelection;
    public static int frameCounter;
    public static int stateTimer;
    public static boolean soundEnabled;
    public static boolean paused;
    public static boolean gameStarted;
    public static boolean loading;
    public static boolean levelLoaded;
    public static boolean levelComplete;
    public static int currentLevel;
    public static String statusText;
    public static String recordStoreName;
    public static boolean gameOver;
    public static boolean levelWon;
    public static boolean showHelp;
    public static boolean showCredits;
    public static boolean showMenu;
    public static boolean showPauseMenu;
    public static boolean confirmExit;
    public static boolean askContinue;
    public static boolean askSound;
    public static boolean dialogOpen;
    public static boolean scrolling;
    public static boolean shaking;
    public static boolean playerDead;
    public static boolean playerJumping;
    public static boolean playerFalling;
    public static boolean bossActive;
    public static boolean itemActive;
    public static boolean firstRun;
    public static boolean needsRepaint;
    public static boolean saveRequested;
    public static int scrollX;
    public static int scrollY;
    public static boolean timeUp;
    public static boolean speedBoost;
    public static boolean inWater;
    public static int score;
    public static int selectedItem;
    public static int lives;
    public static int cameraX;
    public static int cameraY;
    public static int menuPage;
    public static int unlockedLevels;
    public static final int[] levelStatus;
    public static int highScore;
    public static int helpPage;
    public static String textEnableSound;
    public static String textYes;
    public static String textNo;
    public static String textContinueGame;
    public static String textOn;
    public static String textOff;
    public static String textPressAnyKey;
    public static String textLevel;
    public static String[] mainMenuItems;
    public static String[] pauseMenuItems;
    public static String textBack;
    public static String textNextPage;
    public static int[][] helpTextLayout;
    public static int pageOffset;
    public static int pageHeight;
    public static int pageCount;
    public static int pageIndex;
    public static final String[] levelMapFiles;
    public static final String[] levelBackgroundFiles;
    public static final int[] levelSceneTypes;
    public static final int[] levelEventIds;
    private static int[][] mapData;
    private static int[][] mapCollision;
    public static byte[][] mapLayers;
    public static boolean mapLoaded;
    public static int mapWidth;
    public static int mapHeight;
    private static int tileCount;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerFrame;
    public static int playerDirection;
    public static int playerState;
    public static int playerHealth;
    public static int playerEnergy;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int groundY;
    public static int targetX;
    public static int targetY;
    public static int itemCount;
    public static int keyCount;
    public static int timeLeft;
    public static int bonus;
    public static int combo;
    public static int comboTimer;
    public static int stars;
    public static int lifeCount;
    public static int deathCount;
    public static int exitX;
    public static int exitY;
    public static int animTick;
    public static int effectTimer;
    public static byte[] buffer;
    public static int[][] enemyData;
    public static int[][] itemData;
    public static int[][] platformData;
    public Image imgBackground;
    public Image imgTiles;
    public Image imgPlayer;
    public Image imgItems;
    public Image imgEnemies;
    public Image imgUi;
    public Image imgNumbers;
    public Image imgLogo;
    public Image imgSplash = null;
    public Image[] imgFrames;
    public Image imgBuffer = null;
    public Image imgMenu = null;
    public Graphics bufferGraphics;
    public static long lastFrameTime;
    public static int frameDelay;
    public static int fps;
    public static int elapsed;
    public static int pauseTime;
    public static int countdown;
    public static boolean timerRunning;
    public static int[][] particles;
    public static int[][] effects;
    public static int[] effectState;
    public static byte currentSound;
    public static byte nextSound;
    public static byte queuedSound;
    public static byte lastSound;
    public static Actor[] actors;
    public static Sprite spritePlayer;
    public static Sprite spriteBoss;
    public static Sprite spriteDoor;
    public static Sprite spriteKey;
    public static Sprite spriteArrow;
    public static Sprite spriteCursor;
    public static Sprite spriteEffect;
    public static Sprite spriteShadow;
    public static Sprite spriteSplash;
    public static Sprite[] enemySprites;
    public static Sprite[] itemSprites;
    public static Sprite[] platformSprites;
    public static Sprite[] bulletSprites;
    public static Sprite[] decorSprites;
    public static int[][] spriteOffsets;
    public static Sprite[] waterSprites;
    public static Sprite[] cloudSprites;
    public static Sprite[] coinSprites;
    public static Sprite[] trapSprites;
    public static Sprite[] switchSprites;
    public static Sprite[] bonusSprites;
    public static Player soundPlayer;
    public static int currentSoundIndex;
    public static boolean canPlaySound;
    public static final String[] soundFiles;
    public static final String[] soundTypes;
    public static final char[][] tileCodes;
    public static final char[] modeCodes;
    private static char[] textChars;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textLineCount;
    private static int textLength;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int[] lineWidths;
    private static int[] lineColors;
    private static int scrollLine;
    private static int scrollDelay;
    private static int visibleLines;
    private static int textScrollPos;
    public static int[] numberDigits;
    public static int digitCount;
    public DirectGraphics directGraphics;
    public static int animStep;
    public static int animDelay;
    /**
     * One entry per vertical position, three in all.
     */
    public int[] menuYPositions = {35, 88, 140};
    public int[] jumpCurve = {16, 14, 5, 1, -3, -2, 2};
    public int[] bounceCurve;
    public int[][] introAnimation;
    public HttpConnection httpConnection;
    public static boolean connecting;
    public static int responseCode;
    public static int bytesRead;
    public static boolean orderSent;

    static {
        // Builds the order URL; the result is not kept.
        new StringBuffer("http://").append(orderHost).append(":").append(orderPort).append("/OrderSingleGame?sender=").append(orderSender)
                .append("&cpId=").append(orderCpId).append("&cpServiceId=").append(orderCpServiceId).append("&channelId=").append(orderChannelId)
                .toString();
        orderState = 2;
        keysPrevious = 0;
        keysPressed = 0;
        keysHeld = 0;
        // Monospace face (32), plain style (0) and small size (8).
        smallFont = Font.getFont(32, 0, 8);
        soundEnabled = true;
        paused = false;
        levelComplete = false;
        recordStoreName = "MED2";
        gameOver = false;
        levelWon = false;
        showHelp = false;
        showCredits = false;
        showMenu = false;
        showPauseMenu = false;
        confirmExit = false;
        askContinue = false;
        askSound = false;
        dialogOpen = false;
        scrolling = false;
        shaking = false;
        playerDead = false;
        playerJumping = false;
        playerFalling = false;
        bossActive = false;
        itemActive = false;
        firstRun = true;
        needsRepaint = false;
        saveRequested = false;
        scrollX = 0;
        scrollY = 0;
        timeUp = false;
        speedBoost = false;
        inWater = false;
        score = 0;
        // -1 lies outside any array index, so no item starts selected.
        selectedItem = -1;
        menuPage = 0;
        unlockedLevels = 1;
        // The first eight slots, one per level map, start at 13. Slots 8–11 stay 0 and slot 12
        // starts at 1.
        int[] records = new int[13];
        records[0] = 13;
        records[1] = 13;
        records[2] = 13;
        records[3] = 13;
        records[4] = 13;
        records[5] = 13;
        records[6] = 13;
        records[7] = 13;
        records[12] = 1;
        levelStatus = records;
        helpPage = 0;
        textEnableSound = "\u5f00\u542f\u58f0\u97f3?";
        textYes = "\u662f";
        textNo = "\u5426";
        textContinueGame = "\u7ee7\u7eed\u6e38\u620f?";
        textOn = "\u5f00";
        textOff = "\u5173";
        textPressAnyKey = "\u6309\u4efb\u610f\u952e\u8fd4\u56de";
        textLevel = "\u5173\u5361";
        mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
                "\u58f0\u97f3", "\u5e2e\u52a9", "\u5236\u4f5c\u7ec4", "\u7ed3\u675f"};
        pauseMenuItems = new String[]{"\u7ee7\u7eed", "\u58f0\u97f3", "\u4e3b\u83dc\u5355", "\u7ed3\u675f"};
        textBack = "\u8fd4\u56de";
        textNextPage = "\u4e0b\u9875";
        pageOffset = 0;
        pageHeight = 40;
        pageIndex = 0;
        // This table, the backgrounds, the scene types and the event ids are parallel and indexed
        // by level, so each must keep eight entries.
        levelMapFiles = new String[]{"/mm00.o", "/mm01.o", "/mm02.o", "/mm03.o", "/mm04.o", "/mm05.o", "/mm06.o", "/mm07.o"};
        // Entries repeat, so one background image serves several levels.
        levelBackgroundFiles = new String[]{"/lv00.png", "/lv03.png", "/lv03.png", "/lv01.png", "/lv01.png", "/lv01.png", "/lv01.png",
                "/lv01.png"};
        // Levels 2 through 6 get type 1; the others stay 0.
        int[] sceneTypes = new int[8];
        sceneTypes[2] = 1;
        sceneTypes[3] = 1;
        sceneTypes[4] = 1;
        sceneTypes[5] = 1;
        sceneTypes[6] = 1;
        levelSceneTypes = sceneTypes;
        // Levels 0, 1 and 6 keep event id 0.
        int[] eventIds = new int[8];
        eventIds[2] = 1;
        eventIds[3] = 5;
        eventIds[4] = 3;
        eventIds[5] = 2;
        eventIds[7] = 8;
        levelEventIds = eventIds;
        mapLoaded = false;
        stars = 0;
        lifeCount = 3;
        deathCount = 0;
        lastFrameTime = 0L;
        frameDelay = 0;
        fps = 0;
        elapsed = 0;
        pauseTime = 0;
        countdown = 0;
        timerRunning = false;
        // -1 marks no sound. The next three fields copy it, so all four start equal.
        currentSound = -1;
        nextSound = currentSound;
        queuedSound = currentSound;
        lastSound = currentSound;
        currentSoundIndex = -1;
        canPlaySound = true;
        // Parallel to soundTypes: each file's MIME type sits at the same index, so both arrays
        // must change together.
        soundFiles = new String[]{"splash.mid", "biao1.wav", "GetItem.mid", "SpeedItem.mid", "water.wav", "bump.mid"};
        soundTypes = new String[]{"audio/midi", "audio/X-wav", "audio/midi", "audio/midi", "audio/X-wav", "audio/midi"};
        // Codes are one or two characters long, and 'E' is also the first character of "ED". A
        // match must therefore compare the whole entry, not just its first character.
        tileCodes = new char[][]{{'H'}, {'A'}, {'S'}, {'B'}, {'E'}, {'D'}, {'W'}, {'G'}, {'K'}, {'X', '1'}, {'X', '2'},
                {'X', '3'}, {'X', '4'}, {'T', '1'}, {'T', '2'}, {'T', '3'}, {'T', '4'}, {'T', '5'}, {'T', '6'},
                {'T', '7'}, {'T', '8'}, {'E', 'D'}};
        modeCodes = new char[]{'n', 'p'};
        textScrollPos = 0;
        digitCount = 0;
        animStep = 0;
        animDelay = 40;
        connecting = false;
        responseCode = -1;
        bytesRead = 0;
        orderSent = false;
    }

    /**
     * jumpCurve and menuYPositions come from field initializers, which run before this body, so
     * the frames can read them. animDelay is already 40 from the static block.
     */
    public GameCanvas() {
        int[] offsets = {16, 12, 2, -8, -12};
        // Only three of the four slots are set, so bounceCurve[3] reads as 0 wherever the frames
        // use it.
        int[] bounce = new int[4];
        bounce[0] = 18;
        bounce[1] = 15;
        bounce[2] = -2;
        bounceCurve = bounce;
        // Each frame: pairs of (type, offset) followed by its duration
        int[][] frames = new int[34][];
        // Index 2, the second type slot, is left 0 here and in the next three frames. The duration
        // sits at index 6. The first frame holds 500, the last 1000, and the other 32 use
        // animDelay (40), for 500 + 32 × 40 + 1000 = 2780 in total.
        int[] frame0 = new int[7];
        frame0[0] = 2;
        frame0[1] = jumpCurve[6];
        frame0[3] = jumpCurve[6];
        frame0[4] = 1;
        frame0[5] = jumpCurve[6];
        frame0[6] = 500;
        frames[0] = frame0;
        int[] frame1 = new int[7];
        frame1[0] = 2;
        frame1[1] = jumpCurve[2];
        frame1[3] = jumpCurve[2];
        frame1[4] = 1;
        frame1[5] = jumpCurve[2];
        frame1[6] = animDelay;
        frames[1] = frame1;
        int[] frame2 = new int[7];
        frame2[0] = 2;
        frame2[1] = jumpCurve[1];
        frame2[3] = jumpCurve[1];
        frame2[4] = 1;
        frame2[5] = jumpCurve[1];
        frame2[6] = animDelay;
        frames[2] = frame2;
        // Unlike its neighbours this frame has an eighth value after the duration, as does
        // frames[10], so code walking a frame cannot assume seven entries.
        int[] frame3 = new int[8];
        frame3[0] = 2;
        frame3[1] = jumpCurve[0];
        frame3[3] = jumpCurve[0];
        frame3[4] = 1;
        frame3[5] = jumpCurve[0];
        frame3[6] = animDelay;
        frame3[7] = 2;
        frames[3] = frame3;
        // These rows read bounceCurve, so they must stay below its assignment; placed earlier they
        // would hit a null field.
        frames[4] = new int[]{-1, bounceCurve[0], -1, bounceCurve[0], -1, bounceCurve[0], animDelay};
        frames[5] = new int[]{-1, bounceCurve[0], 5, bounceCurve[0], -1, bounceCurve[0], animDelay};
        frames[6] = new int[]{-1, bounceCurve[0], 5, bounceCurve[1], -1, bounceCurve[0], animDelay};
        frames[7] = new int[]{-1, bounceCurve[0], 5, bounceCurve[2], -1, bounceCurve[0], animDelay};
        frames[8] = new int[]{-1, bounceCurve[0], 5, bounceCurve[3], -1, bounceCurve[0], animDelay};
        frames[9] = new int[]{-1, bounceCurve[0], 5, bounceCurve[0], -1, bounceCurve[0], animDelay};
        frames[10] = new int[]{-1, bounceCurve[0], 5, bounceCurve[1], 5, bounceCurve[0], animDelay, 1};
        frames[11] = new int[]{-1, bounceCurve[0], 5, bounceCurve[2], 5, bounceCurve[1], animDelay};
        frames[12] = new int[]{5, bounceCurve[0], 5, bounceCurve[3], 5, bounceCurve[2], animDelay};
        frames[13] = new int[]{5, bounceCurve[1], 5, bounceCurve[0], 5, bounceCurve[3], animDelay};
        frames[14] = new int[]{5, bounceCurve[2], 5, bounceCurve[1], 5, bounceCurve[0], animDelay};
        frames[15] = new int[]{5, bounceCurve[3], 5, bounceCurve[2], 5, bounceCurve[1], animDelay};
        frames[16] = new int[]{5, bounceCurve[0], 5, bounceCurve[3], 5, bounceCurve[2], animDelay};
        frames[17] = new int[]{5, bounceCurve[1], 5, bounceCurve[0], 5, bounceCurve[3], animDelay};
        frames[18] = new int[]{5, bounceCurve[2], 2, jumpCurve[0], 5, bounceCurve[0], animDelay};
        frames[19] = new int[]{5, bounceCurve[3], 2, jumpCurve[1], 5, bounceCurve[1], animDelay};
        frames[20] = new int[]{5, bounceCurve[0], 2, jumpCurve[2], 5, bounceCurve[2], animDelay};
        frames[21] = new int[]{5, bounceCurve[1], 2, jumpCurve[3], 5, bounceCurve[3], animDelay};
        frames[22] = new int[]{5, bounceCurve[2], 2, jumpCurve[4], 5, bounceCurve[0], animDelay};
        frames[23] = new int[]{5, bounceCurve[3], 2, jumpCurve[5], 5, bounceCurve[1], animDelay};
        frames[24] = new int[]{3, jumpCurve[0], 2, jumpCurve[6], 5, bounceCurve[2], animDelay};
        frames[25] = new int[]{3, jumpCurve[1], 2, jumpCurve[6], 5, bounceCurve[3], animDelay};
        frames[26] = new int[]{3, jumpCurve[2], 2, jumpCurve[6], 5, bounceCurve[0], animDelay};
        frames[27] = new int[]{3, jumpCurve[3], 2, jumpCurve[6], 5, bounceCurve[1], animDelay};
        frames[28] = new int[]{3, jumpCurve[4], 2, jumpCurve[6], 5, bounceCurve[2], animDelay};
        frames[29] = new int[]{3, jumpCurve[5], 2, jumpCurve[6], 5, bounceCurve[3], animDelay};
        frames[30] = new int[]{4, jumpCurve[0], 2, jumpCurve[6], 3, jumpCurve[6], animDelay};
        frames[31] = new int[]{4, jumpCurve[1], 2, jumpCurve[6], 3, jumpCurve[6], animDelay};
        frames[32] = new int[]{4, jumpCurve[2], 2, jumpCurve[6], 3, jumpCurve[6], animDelay};
        frames[33] = new int[]{4, jumpCurve[6], 2, jumpCurve[6], 3, jumpCurve[6], 1000};
        introAnimation = frames;
        httpConnection = null;
    }

    public final void keyPressed(int keyCode) {
        keysHeld |= keyToMask(keyCode);
    }

    /**
     * Auto-repeat is ignored; a held key keeps its bit in keysHeld until it is released.
     */
    public final void keyRepeated(int keyCode) {}

    public final void keyReleased(int keyCode) {
        // Several key codes share one mask, so releasing any of them clears the bit even while
        // another key with that mask is still down.
        keysHeld &= ~keyToMask(keyCode);
    }

    // Maps a device key code to the game's key bit mask
    private static int keyToMask(int keyCode) {
        // Negative codes are the Nokia FullCanvas arrow and soft keys. 48–57, 35 and 42 are the
        // keypad digits, '#' and '*'. 1, 2, 5, 6 and 8 equal the Canvas game actions UP, LEFT,
        // RIGHT, DOWN and FIRE. Keypad 2, 8, 4, 6 and 5 reuse the masks of up, down, left, right
        // and the centre key, so both inputs drive the same bit.
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                return 262144;
            case -21:
            case -6:
            case 21:
                return 131072;
            case -5:
            case 8:
            case 20:
                return 16;
            case -4:
            case 5:
                return 8;
            case -3:
            case 2:
                return 4;
            case -2:
            case 6:
                return 2;
            case -1:
            case 1:
                return 1;
            case 35:
                return 65536;
            case 42:
                return 32768;
            case 48:
                return 32;
            case 49:
                return 64;
            case 50:
                return 1;
            case 51:
                return 256;
            case 52:
                return 4;
            case 53:
                return 16;
            case 54:
                return 8;
            case 55:
                return 4096;
            case 56:
                return 2;
            case 57:
                return 16384;
            // Unlisted codes give 0, so pressing or releasing them leaves keysHeld unchanged.
            default:
                return 0;
        }
    }

    // Keys that went down since the previous update
    private static void updateKeyStates() {
        // A bit is set only when it is held now and was not held at the previous call. Example:
        // previous 0b00011 and held 0b10011 give pressed 0b10000. Calling this twice in one update
        // empties keysPressed, so it belongs once per tick.
        keysPressed = ~keysPrevious & keysHeld;
        keysPrevious = keysHeld;
    }
}
