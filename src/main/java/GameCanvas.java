/*
 * Runs a complete side-scrolling action game on one full-screen MIDP canvas. run() calls repaint
 * and serviceRepaints until exitRequested is set. Every paint computes the newly pressed keys,
 * draws and advances the current gameState through drawState's switch, then waits out the rest of
 * a 50 ms frame. The states chain a splash and sound prompt, a logo intro, menu and text screens,
 * a story, level selection, a level load spread over frames, play, look mode, camera pans,
 * dialogue boxes, fades, a continue screen, pause, exit screens and an HTTP activation request.
 * Level files become tile, collision and entity tables that the movement, enemy, hit and drawing
 * methods all read through shared static fields, and the highest cleared level is kept in a
 * two-byte record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state lives in static fields, so every instance of this canvas shares it.
 * updateEnemies reads and writes these shared fields, so every enemy group in one pass sees the
 * same player, camera and flags.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static String errorCodeText = "";
    public Thread loginThread;
    public static String moreGamesUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://downloads.example";
    private static String orderSender = "202";
    private static String orderChannelId = "1000";
    private static String orderCpId = "YOUR_CP_ID";
    private static String orderCpServiceId = "YOUR_CP_SERVICE_ID";
    private static String orderHost = "127.0.0.1";
    private static String orderPort = "54321";
    private static int activationResult;
    public boolean running = true;
    public static int keysPrevious;
    public static int keysPressed;
    public static int keysHeld;
    private static Font font;
    public static Random random;
    public static DataInputStream resourceStream;
    public static int selection;
    public static int textPage;
    public static int stateTimer;
    public static int lookTimer;
    public static int spawnTimer;
    public static boolean needsRedraw;
    public static boolean switchingMap;
    public static boolean exitRequested;
    public static boolean hasSave;
    public static boolean hurt;
    public static boolean dying;
    public static int hurtTimer;
    public static String resourcePath;
    public static String recordStoreName;
    public static boolean scrollingMode;
    public static boolean cameraMoved;
    public static boolean landed;
    public static boolean wallClinging;
    public static boolean crouching;
    public static boolean climbing;
    public static boolean bowDrawn;
    public static boolean jumpFlag;
    public static boolean falling;
    public static boolean gameOver;
    public static boolean exitReached;
    public static boolean attacking;
    public static boolean jumping;
    public static boolean playerDead;
    public static boolean canClimb;
    public static boolean onSpecialTile;
    public static boolean blockedStab;
    public static boolean fadeDone;
    public static boolean invisible;
    public static boolean invisibilityRecharging;
    public static int invisibleTime;
    public static int rechargeTime;
    public static boolean enemyHit;
    public static boolean fadingOut;
    public static boolean labelHidden;
    public static int fadeStartFrame;
    public static int lastTileValue;
    public static int lastTile;
    public static int tileBelow;
    public static int stage;
    public static int enemiesKilled;
    public static int killGoal;
    public static final int[] killGoalsPerLevel;
    public static int currentEventId;
    public static int cooldown;//攻击的冷却时间
    public static String centerLabel;
    public static String rightLabel;
    public static String leftLabel;
    public static String titleText;
    public static String soundOnText;
    public static String soundOffText;
    public static String loadingText;
    public static String levelPrefix;
    public static String[] menuItems;
    public static String[] pauseItems;
    public static String footerRight;
    public static String footerLeft;
    public static int[][] arrows;
    public static int hitCount;
    public static int timerLimit;
    public static int levelIndex;
    public static int highestLevel;//记录当前玩家通关的最高关卡
    public static final String[] levelFiles;
    public static final String[] tilesetPaths;
    public static final int[] levelDirections;
    public static final int[] levelStages;
    private static int[][] tileMap;
    private static int[][] tileMapOverlay;
    public static byte[][] mapData;
    public static boolean hasOverlay;
    public static int mapWidth;
    public static int mapHeight;
    private static int tilesPerRow;
    public static int cameraX;//镜头当前的位置
    public static int cameraY;
    public static int lastCameraX;//上一帧镜头所在的位置
    public static int lastCameraY;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    public static int scrollStepX; //镜头每帧移动的距离
    public static int scrollStepY;
    public static int playerX;
    public static int playerY;
    public static int dropStartY;
    public static int fallStartY;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int stepX;
    public static int stepY;
    public static int scrollBottomY;
    public static int scrollTopY;
    public static int facing; //方向，0朝右，1朝左
    public static int lifeCount;
    public static int energy;
    public static int livesLeft;//玩家剩余生命
    public static int fallCounter;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static byte[] entityCounts;
    public static int[][] entityX;
    public static int[][] entityY;
    public static int[][] enemyStates;
    public Image splashImage;
    public Image starImage;
    public Image tileImage;
    public Image effectImage;
    public Image backBuffer;
    public Image bookImage;
    public Image arrowImage;
    public Image bossImage;
    public Image backgroundImage = null;
    public Image[] logoImages;
    public Image logo51Image = null;
    public Image altSignImage = null;
    public Graphics backBufferGraphics;
    public static long timerStart;
    public static int prevPhase;
    public static int minutes;
    public static int savedSeconds;
    public static int savedMinutes;
    public static int currentPhase;
    public static boolean menuOpen;
    public static int[][] particlePositions;
    public static int[][] particleVelocities;
    public static int[] particleLifetimes;
    public static byte gameState;
    public static byte nextState;
    public static byte pausedState;
    public static byte resumeState;
    public static Sprite[] sprites;
    public static AnimatedSprite player;
    public static AnimatedSprite companion;
    public static AnimatedSprite guardA;
    public static AnimatedSprite guardB;
    public static AnimatedSprite tower;
    public static AnimatedSprite flyer;
    public static AnimatedSprite blob;
    public static AnimatedSprite gateA;
    public static AnimatedSprite exitItem;
    public static AnimatedSprite[] bosses;
    public static AnimatedSprite[] doorSprites;
    public static AnimatedSprite[] ramSprites;
    public static AnimatedSprite[] pickupSprites;
    public static AnimatedSprite[] chests;
    public static int[][] exitTargets;
    public static AnimatedSprite[] walkers;
    public static AnimatedSprite[] coins;
    public static AnimatedSprite[] crates;
    public static AnimatedSprite[] birds;
    public static AnimatedSprite[] warthogSprites;
    public static AnimatedSprite[] birds2;
    public static Player musicPlayer;
    public static int currentTrack;
    public static boolean audioEnabled;
    public static final String[] musicFiles;
    public static final String[] musicTypes;
    public static final char[][] sectionTags;
    public static final char[] escapeChars;
    private static char[] textChars;
    private static int textLength;
    private static int lineCount;
    private static int textHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int textAlign;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int[] pageStarts;
    private static int[] sectionStarts;
    private static int scrollOffset;
    private static int wrapMode;
    private static int menuItemCount;
    private static int lineHeight;
    public static int[] eventQueue;
    public static int eventDelay;
    public DirectGraphics directGraphics;
    public static int introFrame;
    public static int animDelay;
    public int[] slotOffsets = {35, 88, 140};
    public int[] jumpCurve = {16, 14, 5, 1, -3, -2, 2};
    public int[] markerValues;
    public int[][] introFrames;
    public HttpConnection httpConnection;
    public static boolean requestDone;
    public static int requestStatus;
    public static int errorCode;
    public static boolean requestFailed;
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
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
    public static boolean gameOver2;
    public static boolean hasBonus;

    static {
        // Builds the order URL; the result is not kept.
        new StringBuffer("http://").append(orderHost).append(":").append(orderPort).append("/OrderSingleGame?sender=").append(orderSender)
                .append("&cpId=").append(orderCpId).append("&cpServiceId=").append(orderCpServiceId).append("&channelId=").append(orderChannelId)
                .toString();
        activationResult = 2;
        keysPrevious = 0;
        keysPressed = 0;
        keysHeld = 0;
        font = Font.getFont(32, 0, 8);
        needsRedraw = true;
        switchingMap = false;
        dying = false;
        recordStoreName = "MED2";
        scrollingMode = false;
        cameraMoved = false;
        landed = false;
        wallClinging = false;
        crouching = false;
        climbing = false;
        bowDrawn = false;
        jumpFlag = false;
        falling = false;
        gameOver = false;
        exitReached = false;
        attacking = false;
        jumping = false;
        playerDead = false;
        canClimb = false;
        onSpecialTile = false;
        blockedStab = false;
        fadeDone = true;
        invisible = false;
        invisibilityRecharging = false;
        invisibleTime = 0;
        rechargeTime = 0;
        enemyHit = false;
        fadingOut = false;
        labelHidden = false;
        fadeStartFrame = 0;
        lastTileValue = -1;
        enemiesKilled = 0;
        killGoal = 1;
        killGoalsPerLevel = new int[13];
        killGoalsPerLevel[0] = 13;
        killGoalsPerLevel[1] = 13;
        killGoalsPerLevel[2] = 13;
        killGoalsPerLevel[3] = 13;
        killGoalsPerLevel[4] = 13;
        killGoalsPerLevel[5] = 13;
        killGoalsPerLevel[6] = 13;
        killGoalsPerLevel[7] = 13;
        killGoalsPerLevel[12] = 1;
        cooldown = 0;
        centerLabel = "\u5f00\u542f\u58f0\u97f3?";
        rightLabel = "\u662f";
        leftLabel = "\u5426";
        titleText = "\u7ee7\u7eed\u6e38\u620f?";
        soundOnText = "\u5f00";
        soundOffText = "\u5173";
        loadingText = "\u6309\u4efb\u610f\u952e\u8fd4\u56de";
        levelPrefix = "\u5173\u5361";
        menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
                "\u58f0\u97f3", "\u5e2e\u52a9", "\u5236\u4f5c\u7ec4", "\u7ed3\u675f"};
        pauseItems = new String[]{"\u7ee7\u7eed", "\u58f0\u97f3", "\u4e3b\u83dc\u5355", "\u7ed3\u675f"};
        footerRight = "\u8fd4\u56de";
        footerLeft = "\u4e0b\u9875";
        hitCount = 0;
        timerLimit = 40;
        highestLevel = 0;
        // This table, the tile sheets, the directions and the stages are parallel and indexed
        // by level, so each must keep eight entries.
        levelFiles = new String[]{"/mm00.o", "/mm01.o", "/mm02.o", "/mm03.o", "/mm04.o", "/mm05.o", "/mm06.o", "/mm07.o"};
        // Entries repeat, so one tile sheet serves several levels.
        tilesetPaths = new String[]{"/lv00.png", "/lv03.png", "/lv03.png", "/lv01.png", "/lv01.png", "/lv01.png", "/lv01.png",
                "/lv01.png"};
        // Levels 2 through 6 get 1: the hero starts facing right at the screen's left. The others
        // stay 0: facing left at its right.
        levelDirections = new int[8];
        levelDirections[2] = 1;
        levelDirections[3] = 1;
        levelDirections[4] = 1;
        levelDirections[5] = 1;
        levelDirections[6] = 1;
        // Levels 0, 1 and 6 keep stage 0.
        levelStages = new int[8];
        levelStages[2] = 1;
        levelStages[3] = 5;
        levelStages[4] = 3;
        levelStages[5] = 2;
        levelStages[7] = 8;
        hasOverlay = false;
        facing = 0;
        lifeCount = 3;
        energy = 0;
        timerStart = 0L;
        prevPhase = 0;
        minutes = 0;
        savedSeconds = 0;
        savedMinutes = 0;
        currentPhase = 0;
        menuOpen = false;
        // -1 is no state yet; run() starts the game at state 0. The next three fields copy it.
        gameState = -1;
        nextState = gameState;
        pausedState = gameState;
        resumeState = gameState;
        currentTrack = -1;
        audioEnabled = true;
        // Parallel to musicTypes: each file's MIME type sits at the same index, so both arrays
        // must change together.
        musicFiles = new String[]{"splash.mid", "biao1.wav", "GetItem.mid", "SpeedItem.mid", "water.wav", "bump.mid"};
        musicTypes = new String[]{"audio/midi", "audio/X-wav", "audio/midi", "audio/midi", "audio/X-wav", "audio/midi"};
        sectionTags = new char[][]{{'H'}, {'A'}, {'S'}, {'B'}, {'E'}, {'D'}, {'W'}, {'G'}, {'K'}, {'X', '1'}, {'X', '2'},
                {'X', '3'}, {'X', '4'}, {'T', '1'}, {'T', '2'}, {'T', '3'}, {'T', '4'}, {'T', '5'}, {'T', '6'},
                {'T', '7'}, {'T', '8'}, {'E', 'D'}};
        escapeChars = new char[]{'n', 'p'};
        lineHeight = 0;
        eventDelay = 0;
        introFrame = 0;
        animDelay = 40;
        requestDone = false;
        requestStatus = -1;
        errorCode = 0;
        requestFailed = false;
    }

    /**
     * jumpCurve and slotOffsets come from field initializers, which run before this body, so
     * the frames can read them. animDelay is already 40 from the static block.
     */
    public GameCanvas() {
        // Only three of the four slots are set, so markerValues[3] reads as 0 wherever the frames
        // use it.
        markerValues = new int[4];
        markerValues[0] = 18;
        markerValues[1] = 15;
        markerValues[2] = -2;
        // Each frame: pairs of (type, offset) followed by its duration
        introFrames = new int[34][];
        int[] frame0 = new int[7];
        frame0[0] = 2;
        frame0[1] = jumpCurve[6];
        frame0[3] = jumpCurve[6];
        frame0[4] = 1;
        frame0[5] = jumpCurve[6];
        frame0[6] = 500;
        introFrames[0] = frame0;
        int[] frame1 = new int[7];
        frame1[0] = 2;
        frame1[1] = jumpCurve[2];
        frame1[3] = jumpCurve[2];
        frame1[4] = 1;
        frame1[5] = jumpCurve[2];
        frame1[6] = animDelay;
        introFrames[1] = frame1;
        int[] frame2 = new int[7];
        frame2[0] = 2;
        frame2[1] = jumpCurve[1];
        frame2[3] = jumpCurve[1];
        frame2[4] = 1;
        frame2[5] = jumpCurve[1];
        frame2[6] = animDelay;
        introFrames[2] = frame2;
        // Unlike its neighbours this frame has an eighth value after the duration, as does
        // introFrames[10], so code walking a frame cannot assume seven entries.
        int[] frame3 = new int[8];
        frame3[0] = 2;
        frame3[1] = jumpCurve[0];
        frame3[3] = jumpCurve[0];
        frame3[4] = 1;
        frame3[5] = jumpCurve[0];
        frame3[6] = animDelay;
        frame3[7] = 2;
        introFrames[3] = frame3;
        // These rows read markerValues, so they must stay below its assignment; placed earlier they
        // would hit a null field.
        introFrames[4] = new int[]{-1, markerValues[0], -1, markerValues[0], -1, markerValues[0], animDelay};
        introFrames[5] = new int[]{-1, markerValues[0], 5, markerValues[0], -1, markerValues[0], animDelay};
        introFrames[6] = new int[]{-1, markerValues[0], 5, markerValues[1], -1, markerValues[0], animDelay};
        introFrames[7] = new int[]{-1, markerValues[0], 5, markerValues[2], -1, markerValues[0], animDelay};
        introFrames[8] = new int[]{-1, markerValues[0], 5, markerValues[3], -1, markerValues[0], animDelay};
        introFrames[9] = new int[]{-1, markerValues[0], 5, markerValues[0], -1, markerValues[0], animDelay};
        introFrames[10] = new int[]{-1, markerValues[0], 5, markerValues[1], 5, markerValues[0], animDelay, 1};
        introFrames[11] = new int[]{-1, markerValues[0], 5, markerValues[2], 5, markerValues[1], animDelay};
        introFrames[12] = new int[]{5, markerValues[0], 5, markerValues[3], 5, markerValues[2], animDelay};
        introFrames[13] = new int[]{5, markerValues[1], 5, markerValues[0], 5, markerValues[3], animDelay};
        introFrames[14] = new int[]{5, markerValues[2], 5, markerValues[1], 5, markerValues[0], animDelay};
        introFrames[15] = new int[]{5, markerValues[3], 5, markerValues[2], 5, markerValues[1], animDelay};
        introFrames[16] = new int[]{5, markerValues[0], 5, markerValues[3], 5, markerValues[2], animDelay};
        introFrames[17] = new int[]{5, markerValues[1], 5, markerValues[0], 5, markerValues[3], animDelay};
        introFrames[18] = new int[]{5, markerValues[2], 2, jumpCurve[0], 5, markerValues[0], animDelay};
        introFrames[19] = new int[]{5, markerValues[3], 2, jumpCurve[1], 5, markerValues[1], animDelay};
        introFrames[20] = new int[]{5, markerValues[0], 2, jumpCurve[2], 5, markerValues[2], animDelay};
        introFrames[21] = new int[]{5, markerValues[1], 2, jumpCurve[3], 5, markerValues[3], animDelay};
        introFrames[22] = new int[]{5, markerValues[2], 2, jumpCurve[4], 5, markerValues[0], animDelay};
        introFrames[23] = new int[]{5, markerValues[3], 2, jumpCurve[5], 5, markerValues[1], animDelay};
        introFrames[24] = new int[]{3, jumpCurve[0], 2, jumpCurve[6], 5, markerValues[2], animDelay};
        introFrames[25] = new int[]{3, jumpCurve[1], 2, jumpCurve[6], 5, markerValues[3], animDelay};
        introFrames[26] = new int[]{3, jumpCurve[2], 2, jumpCurve[6], 5, markerValues[0], animDelay};
        introFrames[27] = new int[]{3, jumpCurve[3], 2, jumpCurve[6], 5, markerValues[1], animDelay};
        introFrames[28] = new int[]{3, jumpCurve[4], 2, jumpCurve[6], 5, markerValues[2], animDelay};
        introFrames[29] = new int[]{3, jumpCurve[5], 2, jumpCurve[6], 5, markerValues[3], animDelay};
        introFrames[30] = new int[]{4, jumpCurve[0], 2, jumpCurve[6], 3, jumpCurve[6], animDelay};
        introFrames[31] = new int[]{4, jumpCurve[1], 2, jumpCurve[6], 3, jumpCurve[6], animDelay};
        introFrames[32] = new int[]{4, jumpCurve[2], 2, jumpCurve[6], 3, jumpCurve[6], animDelay};
        introFrames[33] = new int[]{4, jumpCurve[6], 2, jumpCurve[6], 3, jumpCurve[6], 1000};
        httpConnection = null;
    }

    public final void keyPressed(int keyCode) {
        keysHeld |= keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {}

    public final void keyReleased(int keyCode) {
        keysHeld &= ~keyToMask(keyCode);
    }

    // Maps a device key code to the game's key bit mask
    private static int keyToMask(int keyCode) {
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
            default:
                return 0;
        }
    }

    // Keys that went down since the previous update
    private static void updateKeyStates() {
        keysPressed = ~keysPrevious & keysHeld;
        keysPrevious = keysHeld;
    }

    private void drawState(Graphics graphics) {
        lastCameraX = cameraX;//保存镜头所在的坐标
        lastCameraY = cameraY;
        int i;
        switch(gameState) {
        case -1:
            return;

        case 0:
            lineHeight = font.getHeight() + 3; //计算屏幕上一行文本的高度
            sprites = new Sprite[15];  //为15个分配存储空间
            loadRecord();
            random = new Random();  //初始化随机数种子
            try
            {
                splashImage = Image.createImage("/splash.png");//载入开始的第一张画面
                starImage = Image.createImage("/star.png");
            }
            catch(Exception E) { }
            stateTimer = 0;
            gameState = 2;
            return;

        case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString(loadingText, 120, 150, 17);
            if(keysPressed != 0)
                gameState = resumeState;
            return;

        case 2:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 170, 3);
            graphics.fillRect(0, 0, 240, 10);
            graphics.fillRect(0, 150, 240, 170);
            graphics.drawImage(starImage, 120, 180, 17);
            graphics.setClip(154, 192, 16, 16);
            graphics.drawImage(starImage, 14, 180, 20);
            stateTimer++;
            if(stateTimer > 30)
            {
                gameState = 5;
                return;
            }
            break;

        case 5:
            gameState = 6;
        case 6:
            // 开场画面，选择是否开启声音
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 170, 3);
            graphics.fillRect(0, 0, 240, 10);
            graphics.fillRect(0, 150, 240, 170);
            graphics.drawImage(starImage, 120, 180, 17);
            graphics.setClip(154, 192, 16, 16);
            graphics.drawImage(starImage, 14, 180, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString(centerLabel, 120, 290, 17);
            graphics.drawString(rightLabel, 238, 318, 40);
            graphics.drawString(leftLabel, 2, 318, 36);
            if((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0)
            {
                audioEnabled = false;
                gameState = 3;
            }
            if((keysPressed & 0x40000) != 0)
            {
                audioEnabled = true;
                gameState = 3;
            }
            return;

        case 3:
            try {
                backgroundImage = Image.createImage("/bg.png");
                logoImages = new Image[6];
                for (int img = 0; img < 6; img++) {
                    logoImages[img] = Image.createImage("/logo" + img + ".png");//载入logo图像
                }
                logo51Image = Image.createImage("/logo51.png");
                altSignImage = Image.createImage("/logo52.png");
            } catch (Exception s) {
                System.out.println("there is a error when init");
            }
            gameState = 4;
        case 4:
            // 逐帧播放logo动画，每帧停留的时间取自frameDelays
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawDialog(graphics);
            try {
                Thread.sleep(introFrames[introFrame][6]);
            } catch (Exception E) {
            }
            introFrame++;
            if(introFrame >= introFrames.length)
                gameState = 7;
            return;

        case 7:
            gameState = 8;
            backgroundImage = null;
            logoImages = null;
            logo51Image = null;
            altSignImage = null;
            introFrames = null;
            splashImage = null;
            starImage = null;
            tileImage = null;
            effectImage = null;
            backBuffer = null;
            arrowImage = null;
            bookImage = null;
            arrowImage = null;
            player = null;
            companion = null;
            exitItem = null;
            guardA = null;
            guardB = null;
            tower = null;
            flyer = null;
            blob = null;
            gateA = null;

            clearLevel();
            System.gc();
            for ( i = 0; i < 15; i++)
            {
                unloadResource(i);
            }
            System.gc();
            Thread.yield();
            Thread.yield();
            Thread.yield();
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception E) {
            }
            selection = 0;
            stateTimer = 0;
            keysPrevious = 0;
            keysPressed = 0;
            keysHeld = 0;
        case 8:
            // 主菜单
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 0, 17);
            stateTimer++;
            graphics.setColor(0xffffff);
            {
                String item = menuItems[selection];
                int halfHeight = font.getHeight() / 2;
                if(selection == 3)
                    item = item + " " + (audioEnabled ? soundOnText : soundOffText);
                if(selection == 2)
                    graphics.setColor(0xff0000);
                else
                    graphics.setColor(0xffffff);
                graphics.drawString(item, 120, 270, 17);
                int step = stateTimer / 2;
                graphics.setColor(0xffffff);
                int leftArrowX = 30 - step % 3;
                int arrowY = 270 + halfHeight / 2 + 2;
                for(int n = 0; n < 5; n++)
                    graphics.drawLine(leftArrowX - n, arrowY - (5 - n), leftArrowX - n, arrowY + (5 - n));
                int rightArrowX = 210 + step % 3;
                for(int n = 0; n < 5; n++)
                    graphics.drawLine(rightArrowX + n, arrowY - (5 - n), rightArrowX + n, arrowY + (5 - n));
            }
            graphics.setClip(0, 0, 240, 320);
            playMusic(0, -1, false);
            if((keysPressed & 4) != 0)
                selection--;
            if((keysPressed & 8) != 0)
                selection++;
            if(selection < 0)
                selection = 6;
            if(selection >= 7)
                selection = 0;
            if((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0)
            {
                switch(selection)
                {
                case 0:
                    stateTimer = 0;
                    gameState = 13;
                    livesLeft = 3;
                    if(hasSave)
                        saveRecord();
                    break;

                case 1:
                    if(activationResult != 2 && !running)
                        break;
                    stateTimer = 0;
                    livesLeft = 3;
                    gameState = 15;
                    selection = 0;
                    break;

                case 2:
                    uMIDlet.instance.openLink();
                    exitRequested = true;
                    break;

                case 3:
                    audioEnabled = !audioEnabled;
                    if(!audioEnabled)
                        stopMusic();
                    break;

                case 4:
                    gameState = 9;
                    break;

                case 5:
                    gameState = 11;
                    break;

                case 6:
                    gameState = 42;
                    break;
                }
            }
            if(stateTimer > 400000)
                stateTimer = 0;
            return;

        case 9:
            gameState = 10;
            stateTimer = 0;
            loadTextBox(0, 1);
        case 10:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            drawTextPage(graphics, textPage + 1, 20, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString(footerLeft, 2, 318, 36);
            graphics.drawString(footerRight, 238, 318, 40);
            if((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0)
                textPage++;
            if((keysPressed & 1) != 0)
                textPage--;
            if((keysPressed & 2) != 0)//向下按
                textPage++;
            if(textPage < 0)
                textPage = menuItemCount - 1;
            if(textPage > menuItemCount - 1)
                textPage = 0;
            if((keysPressed & 0x40000) != 0)
            {
                if(stateTimer == 0)
                    stateTimer = 3;
                nextState = 7;
            }
            if(stateTimer > 0)
                stateTimer--;
            if(stateTimer != 1)
                return;
            gameState = nextState;
            return;

        case 11:
            gameState = 12;
            loadTextBox(2, 1);
            stateTimer = 0;
        case 12:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            drawTextPage(graphics, textPage + 1, 20, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(footerRight, 238, 318, 40);
            if((keysPressed & 0x40000) != 0)
                gameState = 7;
            return;

        case 13:
            gameState = 14;
            try
            {
                splashImage = Image.createImage("/B_01.png");
                starImage = Image.createImage("/A_01.png");
            }
            catch(Exception E) { }

            stateTimer = 0;
            selection = 0;
            loadText(9, 4, 198, 140);
            fadingOut = false;
            labelHidden = false;
        case 14:
            // 剧情画面，按任意键翻到下一页
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 88, 3);
            graphics.drawImage(starImage, 120, 240, 3);
            {
                boolean keyPressed = false;
                if(keysPressed != 0)
                    keyPressed = true;
                if(stateTimer < 30)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 8, 240, ((30 - stateTimer) * 152) / 60);
                    graphics.fillRect(0, 160 - ((30 - stateTimer) * 152) / 60, 240, ((30 - stateTimer) * 152) / 60);
                } else
                if(stateTimer > 30 && fadingOut)
                {
                    int fadeTick = stateTimer - fadeStartFrame;
                    graphics.setColor(0);
                    graphics.fillRect(0, 96 - (fadeTick * 152) / 60, 240, (fadeTick * 152) / 60);
                    graphics.fillRect(0, 96, 240, (fadeTick * 152) / 60);
                    if(fadeTick > 30)
                    {
                        if(selection < 3)
                        {
                            selection++;
                            fadingOut = false;
                            labelHidden = false;
                            stateTimer = 0;
                            loadText(9 + selection, 4, 198, 120);
                            try
                            {
                                splashImage = Image.createImage("/B_0" + (selection + 1) + ".png");
                            }
                            catch(Exception E) { }
                        } else
                        {
                            selection = 0;
                            levelIndex = selection;
                            stage = levelStages[levelIndex];
                            gameState = 16;
                        }
                    }
                }
                if(keyPressed)
                {
                    if(selection < 3)
                    {
                        selection++;
                        fadingOut = false;
                        labelHidden = false;
                        stateTimer = 0;
                        loadText(9 + selection, 4, 198, 120);
                        try
                        {
                            splashImage = Image.createImage("/B_0" + (selection + 1) + ".png");
                        }
                        catch(Exception E) { }
                    } else
                    {
                        selection = 0;
                        levelIndex = selection;
                        stage = levelStages[levelIndex];
                        gameState = 16;
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            if(!labelHidden)
                drawTextPage(graphics, textPage + 1, 20, 155);
            if(!fadingOut)
                fadeStartFrame = stateTimer;
            stateTimer++;
            return;

        case 15:
            if((keysPressed & 0x1) != 0)
                selection--;
            if((keysPressed & 0x2) != 0)
                selection++;
            if(selection < 0) selection = 7;
            if(selection > 7) selection = 0;

            if(((keysPressed & 0x10) == 0 && (keysPressed & 0x20000) == 0) || selection > highestLevel)
            {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                for(i = 0; i < 8; i++)//画8条文本
                {
                    if(i <= highestLevel)//确定字符串颜色
                        graphics.setColor(0xffffff);
                    else
                        graphics.setColor(0x888888);
                    graphics.drawString(levelPrefix + (i + 1), 100,
                            15 + i * 20, 0);
                }

                graphics.drawString(">", 80, 15 + selection * 20, 0); //画游标
                return;
            }
            levelIndex = selection;
            stage = levelStages[levelIndex];
            gameState = 16;
            return;

        case 16:
            stopMusic();
            stateTimer = 0;
            gameState = 17;
            splashImage = null;
            starImage = null;
            tileImage = null;
            effectImage = null;
            backBuffer = null;
            bookImage = null;
            arrowImage = null;
            bossImage = null;
            player = null;
            companion = null;
            gateA = null;
            exitItem = null;
            guardB = null;
            guardA = null;
            tower = null;
            blob = null;
            flyer = null;
            clearLevel();
            System.gc();
            for( i = 0; i < 15; i++)
            {
                unloadResource(i);
            }

            System.gc();
            Thread.yield();
            Thread.yield();
            Thread.yield();
        case 17:
            // 分步加载关卡资源并画进度条
            if(stateTimer == 2)
            {
                System.gc();
                for(i = 0; i < 15; i++)
                {
                    loadResource(i);
                }
            } else
            if(stateTimer == 4)
            {
                player = new AnimatedSprite(0);
                player.setAnimation(0);
                companion = new AnimatedSprite(1);
                companion.setAnimation(0);
                gateA = new AnimatedSprite(9);
                gateA.setAnimation(1);
                exitItem = new AnimatedSprite(9);
                exitItem.setAnimation(3);
                guardB = new AnimatedSprite(7);
                guardB.setAnimation(0);
                guardA = new AnimatedSprite(2);
                guardA.setAnimation(0);
                tower = new AnimatedSprite(4);
                tower.setAnimation(4);
                blob = new AnimatedSprite(4);
                blob.setAnimation(9);
                flyer = new AnimatedSprite(4);
                flyer.setAnimation(1);
            } else
            if(stateTimer == 8)
            {
                clearLevel();
                resourcePath = levelFiles[levelIndex];
                try
                {
                    resourceStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
                    loadMap(resourceStream);
                    resourceStream.close();
                }
                catch(Exception E) { }
                stepX = 0;
                stepY = 0;
                facing = levelDirections[levelIndex] == 1 ? 0 : 1;
                player.setAnimation(0 + facing);
                lifeCount = 2;
                needsRedraw = true;
            } else
            if(stateTimer == 10)
            {
                try
                {
                    tileImage = null;
                    System.gc();
                    Thread.yield();
                    Thread.yield();
                    Thread.yield();
                    tileImage = Image.createImage(tilesetPaths[levelIndex]);
                    tilesPerRow = tileImage.getWidth() / 16;
                    tileImage.getWidth();
                    tileImage.getHeight();
                    backBuffer = Image.createImage(240, 320);
                    backBufferGraphics = backBuffer.getGraphics();
                    bookImage = Image.createImage("/book.png");
                    arrowImage = Image.createImage("/arrow1.png");
                    if(stage == 8)
                        bossImage = Image.createImage("/boss.png");
                    starImage = Image.createImage("/top.png");
                }
                catch(Exception E) { }
            } else
            if(stateTimer == 12)
            {
                setKeyFor(levelIndex);
                initArrows();
                initParticles();
            } else
            if(stateTimer == 15)
            {
                energy = 100;
                cameraMoved = false;
                landed = false;
                wallClinging = false;
                crouching = false;
                climbing = false;
                onSpecialTile = false;
                jumping = false;
                playerDead = false;
                bowDrawn = false;
                jumpFlag = false;
                falling = false;
                gameOver = false;
                exitReached = false;
                attacking = false;
                canClimb = false;
                blockedStab = false;
                enemiesKilled = 0;
                killGoal = killGoalsPerLevel[levelIndex];
                fadeDone = true;
                hitCount = 0;
                invisible = false;
                invisibilityRecharging = false;
                enemyHit = false;
                cooldown = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            {
                int progress = stateTimer > 20 ? 20 : stateTimer;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                graphics.fillRect(21, 301, progress * 10, 2);
            }
            stateTimer++;
            if(stateTimer > 23)
                gameState = 33;
            return;

        case 18:
            stateTimer++;
            if(hurtTimer > 0)
                hurtTimer--;
            if(hurtTimer <= 0)
                hurt = false;
            if(eventQueue[0] != 0)
            {
                eventDelay++;
                if(eventDelay > 4)
                {
                    gameState = 27;
                    currentEventId = eventQueue[0];
                    eventQueue[0] = 0;
                }
            }
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }

            if(scrollingMode)
            {
                if((keysHeld & 4) != 0)
                    cameraX -= 16;
                if((keysHeld & 8) != 0)
                    cameraX += 16;

                if((keysHeld & 1) != 0)
                    cameraY -= 16;
                if((keysHeld & 2) != 0)
                    cameraY += 16;

            } else
            {
                if((keysPressed & 0x8000) != 0 && !enemyHit && !invisibilityRecharging)
                {
                    invisible = true;
                    invisibleTime = 8;
                    try
                    {
                        Sprite.images[0] = Image.createImage("/people2.png");
                    }
                    catch(Exception E) { }
                }

                if((keysPressed & 0x20) != 0)
                {
                    gameState = 19;
                    return;
                }

                if((keysPressed & 0x10) != 0 && !falling && !bowDrawn && !climbing && !jumping && !playerDead)
                {
                    if(player.state != 40 + facing)
                    {
                        player.setAnimation((crouching ? 34 : 36) + facing);
                        checkHits();
                        if (cooldown == 0) {
                            cooldown = 10;
                        }
                    }
                    attacking = false;
                }

                if((keysPressed & 0x8) != 0 && attacking && facing != 0)
                {
                    facing = 0;
                    scrollSpeedX = 0;
                    player.setAnimation(22 + facing);
                }

                if((keysHeld & 8) != 0 && climbing)
                {
                    boolean leaveClimb = false;
                    if(facing != 0) facing = 0;
                    stepX = 4;

                    lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY);
                    tileBelow = getCollision(cameraX + playerX + stepX, (cameraY + playerY) - 24);
                    if(((canClimb && lastTile == 17) || lastTile == 5 || lastTile == 15 || lastTile == 3 || lastTile == 13)
                            && tileBelow == 0)
                        leaveClimb = true;
                    if(leaveClimb)
                    {
                        player.setAnimation(0 + facing);
                        playerY -= 16;
                        bumpHead();
                        climbing = false;
                    } else
                    {
                        if(player.state != 14 + facing)
                        {
                            player.setAnimation(14 + facing);
                        }
                        lastTile = getCollision(cameraX + playerX + 14 + stepX, (cameraY + playerY) - 24);
                        if(lastTile == 9)
                        {
                            if((cameraX + stepX > mapWidth - SCREEN_WIDTH) || (playerX <= 48))
                            {
                                playerX += stepX;
                            } else
                            {
                                cameraX += stepX;
                            }
                        }
                    }
                }
                if((keysPressed & 8) != 0 && playerDead && facing != 0)
                {
                    facing = 0;
                    scrollSpeedX = 0;
                    player.setAnimation(30 + facing);
                    snapToTile();
                }
                if((keysPressed & 8) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead && facing != 0)
                {
                    facing = 0;
                    scrollSpeedX = 0;
                    player.setAnimation(crouching ? 24 : 0);
                }
                if((keysHeld & 8) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 0)
                    {
                        facing = 0;
                        scrollSpeedX = 0;
                        player.setAnimation(crouching ? 24 : 0);
                    }
                    if(player.state == 0)
                        player.setAnimation(2);
                    if(player.state == 24)
                        player.setAnimation(26);
                    stepX = crouching ? 4 : 8;
                    boolean water = isHazardAt(playerX + stepX + 12, playerY);
                    boolean wall = isWalkable2(playerX + stepX + 12, playerY);
                    if(!crouching && water)
                    {
                        water = false;
                        lastTile = getCollision(cameraX + playerX + stepX + 12, cameraY + playerY - 48);
                        if((!canClimb && lastTile == 17) || lastTile == 0 || lastTile == 11 || lastTile == 9)
                            water = true;
                    }
                    if(water)
                    {
                        int steps = Math.abs(stepX / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX + 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        falling = true;
                        fallStartY = playerY + cameraY;
                        stepX = 20;
                    }

                    if(water || wall)
                        if((cameraX + stepX > mapWidth - SCREEN_WIDTH) || (playerX <= 48))
                        {
                            playerX += stepX;
                        } else
                        {
                            cameraX += stepX;
                        }
                }

                if((keysPressed & 4) != 0 && attacking && facing != 1)
                {
                    facing = 1;
                    scrollSpeedX = 0;
                    player.setAnimation(22 + facing);
                }
                if((keysHeld & 4) != 0 && climbing)
                {
                    boolean leaveClimb = false;
                    stepX = -4;
                    lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY);
                    tileBelow = getCollision(cameraX + playerX + stepX, (cameraY + playerY) - 24);

                    if(((canClimb && lastTile == 17) || lastTile == 5 || lastTile == 15 || lastTile == 3 || lastTile == 13)
                            && tileBelow == 0)
                        leaveClimb = true;
                    if(leaveClimb)
                    {
                        player.setAnimation(0 + facing);
                        playerY -= 16;
                        bumpHead();
                        climbing = false;
                    } else
                    {
                        if(facing != 1)
                            facing = 1;
                        if(player.state != 14 + facing)
                        {
                            player.setAnimation(14 + facing);
                        }
                        lastTile = getCollision(cameraX + playerX - 14 + stepX, (cameraY + playerY) - 24);
                        if(lastTile == 9)
                        {
                            if((cameraX + stepX < 0) || (playerX >= SCREEN_WIDTH - 48))
                            {
                                playerX += stepX;
                            } else
                            {
                                cameraX += stepX;
                            }
                        }
                    }
                }
                if((keysPressed & 4) != 0 && playerDead && facing != 1)
                {
                    facing = 1;
                    scrollSpeedX = 0;
                    player.setAnimation(30 + facing);
                    snapToTile();
                }

                if((keysPressed & 4) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead && facing != 1)
                {
                    facing = 1;
                    scrollSpeedX = 0;
                    player.setAnimation(crouching ? 25 : 1);
                }
                if((keysHeld & 4) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 1)
                    {
                        facing = 1;
                        scrollSpeedX = 0;
                        player.setAnimation(crouching ? 25 : 1);
                    }
                    if(player.state == 1)
                        player.setAnimation(3);
                    if(player.state == 25)
                        player.setAnimation(27);
                    stepX = crouching ? -4 : -8;
                    boolean water = isHazardAt(playerX + stepX - 12, playerY);
                    boolean wall = isWalkable2(playerX + stepX - 12, playerY);
                    if(!crouching && water)
                    {
                        water = false;
                        lastTile = getCollision(cameraX + playerX + stepX - 12, cameraY + playerY - 48);
                        if((!canClimb && lastTile == 17) || lastTile == 0 || lastTile == 11 || lastTile == 9)
                            water = true;
                    }
                    if(water)
                    {
                        int steps = Math.abs(stepX / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX - 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        falling = true;
                        fallStartY = playerY + cameraY;
                        stepX = -20;
                    }
                    if(water || wall)
                    {
                        if((cameraX + stepX < 0) || (playerX >= SCREEN_WIDTH - 48))
                        {
                            playerX += stepX;
                        } else
                        {
                            cameraX += stepX;
                        }
                    }
                }
                if((keysPressed & 0x4000) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 0)
                    {
                        facing = 0;
                        scrollSpeedX = 0;
                    }
                    if(player.state != 24)
                        player.setAnimation(24);
                    crouching = true;
                }

                if((keysHeld & 0x4000) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(player.state == 24)
                        player.setAnimation(26);
                    stepX = 4;
                    boolean water = isHazardAt(playerX + stepX + 12, playerY);
                    boolean wall = isWalkable2(playerX + stepX + 12, playerY);
                    if(water)
                    {
                        int steps = Math.abs(stepX / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX + 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        falling = true;
                        fallStartY = playerY + cameraY;
                        stepX = 20;
                    }
                    if(water || wall)
                    {
                        if((cameraX + stepX > mapWidth - SCREEN_WIDTH) || (playerX <= 48))
                        {
                            playerX += stepX;
                        } else
                        {
                            cameraX += stepX;
                        }
                    }
                }
                if((keysPressed & 0x1000) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 1)
                    {
                        facing = 1;
                        scrollSpeedX = 0;
                    }
                    if(player.state != 25)
                        player.setAnimation(25);
                    crouching = true;
                }
                if((keysHeld & 0x1000) != 0 && !falling && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(player.state == 25)
                        player.setAnimation(27);
                    stepX = -4;
                    boolean water = isHazardAt(playerX + stepX - 12, playerY);
                    boolean wall = isWalkable2(playerX + stepX - 12, playerY);
                    if(water)
                    {
                        int steps = Math.abs(stepX / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX - 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        falling = true;
                        fallStartY = playerY + cameraY;
                        stepX = -20;
                    }
                    if(water || wall)
                        if((cameraX + stepX < 0) || (playerX >= SCREEN_WIDTH - 48))
                        {
                            playerX += stepX;
                        } else
                        {
                            cameraX += stepX;
                        }
                }

                if((keysPressed & 2) != 0 && playerDead)
                {
                    player.setAnimation(32);
                    boolean waterFound = false;
                    for(int n = 0; n < 3 && !(waterFound = isWaterAt(playerX - 16 - 8 * n, playerY - 24)); n++);
                    if(!waterFound)
                    {
                        player.setAnimation(8 + facing);
                        falling = true;
                        fallStartY = playerY + cameraY;
                        playerDead = false;
                    } else
                    {
                        stepY = 16;
                        int steps = Math.abs(stepY / 8);
                        boolean blocked = false;
                        for(int n = 0; n < 1 + steps && !(blocked = !isWalkable(playerX, playerY + (stepY = 8 * n))); n++);
                        if(gameOver)
                            stepY = 16;
                        if(stepY != 0)
                            if(cameraY + stepY > mapHeight - SCREEN_HEIGHT)
                            {
                                playerY += stepY;
                            } else
                            {
                                cameraY += stepY;
                            }
                        if(gameOver && blocked && playerY > SCREEN_HEIGHT)
                            addEnergy(-100);
                    }
                }
                if((keysPressed & 0x2) != 0 && !playerDead && !falling && !bowDrawn)
                {
                    if(attacking)
                    {
                        player.setAnimation(20 + facing);
                        attacking = false;
                    } else
                    {
                        if(!crouching && !climbing && !jumping && !playerDead)
                        {
                            boolean startClimb = false;
                            lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY);
                            tileBelow = getCollision(cameraX + playerX + stepX, (cameraY + playerY) + 48);

                            if((lastTile == 5 || lastTile == 15 || lastTile == 3 || lastTile == 13) && tileBelow == 9)
                                startClimb = true;
                            if(canClimb && lastTile == 17)
                                startClimb = true;
                            if(startClimb)
                            {
                                player.setAnimation(16 + facing);
                                playerY += 40;
                                climbing = true;
                            } else
                            {
                                player.setAnimation(28 + facing);
                                crouching = true;
                            }
                        }
                        if(climbing)
                        {
                            boolean leaveClimb = false;
                            lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY);
                            tileBelow = getCollision(cameraX + playerX + stepX, (cameraY + playerY) + 48);

                            if(((canClimb && lastTile == 17) || lastTile == 15 || lastTile == 5 || lastTile == 3 || lastTile == 13 || lastTile == 13) && tileBelow != 9)
                                leaveClimb = true;
                            if(leaveClimb)
                            {
                                player.setAnimation(0 + facing);
                                bumpHead();
                                climbing = false;
                            }
                        }
                    }
                }
                if((keysHeld & 0x2) != 0 && jumping && !playerDead)
                {
                    jumping = false;
                    playerY += 64;
                    player.setAnimation(8 + facing);
                    bowDrawn = false;
                    falling = true;
                    fallStartY = playerY + cameraY;
                    stepX = -20;
                }
                if((keysHeld & 2) != 0 && climbing)//向下移动
                {
                    boolean leaveClimb = false;
                    stepY = 8;
                    lastTile = getCollision(cameraX + playerX, cameraY + playerY + stepY);
                    tileBelow = getCollision(cameraX + playerX, cameraY + playerY + 48 + stepY);
                    if(((canClimb && lastTile == 17) || lastTile == 5 || lastTile == 15 || lastTile == 3 || lastTile == 13) && tileBelow != 9)
                        leaveClimb = true;
                    if(leaveClimb)
                    {
                        player.setAnimation(0 + facing);
                        bumpHead();
                        climbing = false;
                    } else
                    {
                        if(player.state != 14 + facing)
                        {
                            player.setAnimation(14 + facing);
                        }
                        lastTile = getCollision(cameraX + playerX, (cameraY + playerY - 24) + stepY);
                        if(lastTile == 9)
                        {
                            if(cameraY + stepY > mapHeight - SCREEN_HEIGHT)
                            {
                                playerY += stepY;
                            } else
                            {
                                cameraY += stepY;
                            }
                        }
                        if(lifeCount != 3) {
                            lifeCount = 3;
                        }
                    }
                }
                if((keysPressed & 1) != 0 && jumping && !playerDead)
                {
                    jumping = false;
                    player.setAnimation(10 + facing);
                    playerX = facing == 0 ? playerX + 20 : playerX - 20;
                    if(cameraY - 24 < 0)
                    {
                        playerY -= 24;
                        System.out.println("hangup 24");
                    }
                    else
                    {
                        cameraY -= 24;
                    }

                    scrollSpeedY = 0;
                    System.out.println("hangup");
                    bowDrawn = false;

                    bumpHead();
                }
                if ((keysPressed & 1) != 0 && !bowDrawn) {
                    if (crouching) {
                        boolean standUp = false;
                        lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY - 48);
                        if ((!canClimb && lastTile == 17) || lastTile == 0 || lastTile == 9 || lastTile == 11)
                        {
                            standUp = true;
                        }

                        if (standUp)
                        {
                            player.setAnimation(0 + facing);
                            crouching = false;
                        }
                    } else if (climbing)
                    {
                        boolean leaveClimb = false;
                        lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY - 40);
                        if ((canClimb && lastTile == 17) || lastTile == 5 || lastTile == 15 || lastTile == 3 || lastTile == 13) {
                            leaveClimb = true;
                        }
                        if (leaveClimb)
                        {
                            player.setAnimation(0 + facing);
                            bumpHead();
                            climbing = false;
                        }
                    } else {
                        boolean canStartClimb = false;
                        lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY - 48);
                        if (lastTile == 9)
                        {
                            canStartClimb = true;
                        }

                        if (canStartClimb)
                        {
                            if (player.state == 0 + facing) {
                                player.setAnimation(16 + facing);
                                climbing = true;
                            }
                        } else {
                            boolean ledgeAhead = false;
                            boolean hangAhead = false;
                            lastTile = getCollision(facing == 0 ? cameraX + playerX + 20 : cameraX + playerX - 20, cameraY + playerY - 48);
                            if (lastTile == 3)
                            {
                                ledgeAhead = true;
                            }
                            lastTile = getCollision(facing == 0 ? cameraX + playerX + 20 : cameraX + playerX - 20, cameraY + playerY - 80);
                            if (lastTile == 13)
                            {
                                hangAhead = true;
                            }
                            if (hangAhead) {
                                if (player.state == 0 + facing) {
                                    player.setAnimation(12 + facing);
                                    startTimer();
                                    jumping = true;
                                    bowDrawn = false;
                                }
                            } else if (ledgeAhead) {
                                player.setAnimation(10 + facing);
                                playerX = facing == 0 ? playerX + 20 : playerX - 20;//向左或向右
                                playerY -= 48;
                                bowDrawn = false;
                                bumpHead();
                            } else if (player.state == 0 + facing && !attacking && !bowDrawn && !falling)
                            {
                                boolean canJump = false;
                                boolean canGrab = false;
                                lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY - 64);
                                if ((!canClimb && lastTile == 17) || lastTile == 0 || lastTile == 11)
                                {
                                    canJump = true;
                                }
                                if (lastTile == 11)
                                {
                                    canGrab = true;
                                }
                                if (canGrab && !blockedStab)
                                {
                                    player.setAnimation(18 + facing);
                                    attacking = true;
                                } else if (canJump)
                                {
                                    player.setAnimation(4 + facing);
                                    dropStartY = playerY + cameraY;
                                    bowDrawn = true;
                                    jumpFlag = false;
                                }
                            }
                        }
                    }
                }
                if((keysHeld & 1) != 0 && climbing)
                {
                    boolean leaveClimb = false;

                    lastTile = getCollision(cameraX + playerX + stepX, cameraY + playerY - 45);
                    tileBelow = getCollision(cameraX + playerX + stepX, (cameraY + playerY - 48) - 45);
                    System.out.println("c1 " + lastTile + "c2" + tileBelow);
                    if(((canClimb && lastTile == 17) || lastTile == 5 || lastTile == 15 || lastTile == 3 || lastTile == 13)
                            && tileBelow == 0)
                        leaveClimb = true;
                    if(leaveClimb)
                    {
                        player.setAnimation(0 + facing);
                        playerY -= 45;
                        bumpHead();
                        climbing = false;
                    } else
                    {
                        if(player.state != 14 + facing)
                        {
                            player.setAnimation(14 + facing);
                        }
                        if(lifeCount != 2)
                            lifeCount = 2;

                        stepY = -8;
                        lastTile = getCollision(cameraX + playerX, (cameraY + playerY - 40) + stepY);
                        if(lastTile == 9)
                        {
                            if(cameraY + stepY < 0)
                            {
                                playerY += stepY;
                            } else
                            {
                                cameraY += stepY;
                            }
                        }
                    }
                }
                if(keysHeld == 0)
                {
                    if(player.state == 2 || player.state == 3 || player.state == 2 || player.state == 3)
                        player.setAnimation(0 + facing);
                    if(player.state == 26 || player.state == 27)
                        player.setAnimation(24 + facing);
                    if(player.state == 14 + facing)
                        player.setAnimation(16 + facing);
                    if(player.state == 0 + facing || player.state == 24 + facing)
                        bumpHead();
                    stepX = 0;
                    stepY = 0;
                    if(!cameraMoved)
                    {
                        scrollSpeedX = 0;
                        scrollSpeedY = 0;
                    }
                }
            }

            {
                int column = (playerX + cameraX) / 8;
                int row;
                if((row = (playerY + cameraY) / 8) >= 0 && row < mapHeight / 8 && column >= 0 && column < mapWidth / 8)
                    onSpecialTile = mapData[column][row] == 15;
                else
                    onSpecialTile = false;
            }
            if(onSpecialTile)
                lastTileValue = findChestAt();
            if(!climbing)//屏幕跟随人物移动
                scrollCamera();

            if(cameraX < 0)
            {
                playerX += cameraX;
                cameraX = 0;
            }
            if(cameraX > mapWidth - SCREEN_WIDTH)
            {
                playerX += (mapWidth - SCREEN_WIDTH) - cameraX;
                cameraX = mapWidth - SCREEN_WIDTH;
            }
            if(cameraY < 0)
            {
                playerY += cameraY;
                cameraY = 0;
            }
            if(cameraY > mapHeight - SCREEN_HEIGHT)
            {
                playerY += (mapHeight - SCREEN_HEIGHT) - cameraY;
                cameraY = mapHeight - SCREEN_HEIGHT;
            }
            if(playerX < 4)
                playerX = 4;
            if(playerX > 236)
                playerX = 236;
            renderFrame(graphics);
            drawHud(graphics);
            drawParticles(graphics);
            if(currentPhase != prevPhase)
            {
                if(cooldown > 0)
                    cooldown--;
                if(invisible)
                {
                    invisibleTime--;
                    if(invisibleTime <= 0)
                    {
                        invisible = false;
                        invisibilityRecharging = true;
                        rechargeTime = 10;
                        try
                        {
                            Sprite.images[0] = Image.createImage("/0.png");
                        }
                        catch(Exception E) { }
                    }
                } else
                if(invisibilityRecharging)
                {
                    rechargeTime--;
                    if(rechargeTime <= 0)
                        invisibilityRecharging = false;
                }
            }
            if(!hurt && energy <= 0)
            {
                gameState = 35;
            }
            if(minutes > 2 && stage == 1)
            {
                energy = 0;
                gameState = 35;
            }
            if(stage == 3 && enemiesKilled >= killGoal)
            {
                exitReached = true;
            }
            if(exitReached) {
                if(highestLevel < levelIndex + 1 && highestLevel != 7)
                {
                    highestLevel = levelIndex + 1;
                    saveRecord();//保存最新通关信息
                }
                gameState = 35;
            }
            updateParticles();
            updateFrame();
            return;

        case 19:
            lookTimer = 0;
            savedPlayerX = playerX;
            savedPlayerY = playerY;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            gameState = 20;
            return;

        case 20:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            } else
            if((keysPressed & 0x10) == 0 && (keysPressed & 0x20) == 0)
            {
                int prevCameraX = cameraX;
                int prevCameraY = cameraY;
                if((keysHeld & 4) != 0)
                    cameraX -= 16;
                if((keysHeld & 8) != 0)
                    cameraX += 16;
                if((keysHeld & 1) != 0)
                    cameraY -= 16;
                if((keysHeld & 2) != 0)
                    cameraY += 16;
                int centerX = savedCameraX + savedPlayerX;
                int centerY = savedCameraY + savedPlayerY;
                if(cameraX < centerX - SCREEN_WIDTH)
                    cameraX = centerX - SCREEN_WIDTH;
                if(cameraX > centerX)
                    cameraX = centerX;
                if(cameraY < centerY - SCREEN_HEIGHT)
                    cameraY = centerY - SCREEN_HEIGHT;
                if(cameraY > centerY)
                    cameraY = centerY;
                if(cameraX < 0)
                    cameraX = 0;
                if(cameraX > mapWidth - SCREEN_WIDTH)
                    cameraX = mapWidth - SCREEN_WIDTH;
                if(cameraY < 0)
                    cameraY = 0;
                if(cameraY > mapHeight - SCREEN_HEIGHT)
                    cameraY = mapHeight - SCREEN_HEIGHT;
                playerX -= cameraX - prevCameraX;
                playerY -= cameraY - prevCameraY;
                renderFrame(graphics);
                if(lookTimer % 5 != 0)
                {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xff00);
                    graphics.fillRect(0, 0, 240, 2);
                    graphics.fillRect(0, 0, 2, 318 - 14);
                    graphics.fillRect(0, 302, 240, 2);
                    graphics.fillRect(238, 0, 2, 318 - 14);
                }
                lookTimer++;
                if(lookTimer >= 420)
                    lookTimer = 0;
            } else
            {
                playerX = savedPlayerX;
                playerY = savedPlayerY;
                cameraX = savedCameraX;
                cameraY = savedCameraY;
                gameState = 18;
                needsRedraw = true;
                return;
            }
            break;

        case 21:
            fadeDone = false;
            stateTimer = 0;
            scrollStepX = (targetX - cameraX) / 5;
            scrollStepY = (targetY - cameraY) / 5;
            gameState = 22;
        case 22:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            cameraX += scrollStepX;
            cameraY += scrollStepY;
            renderFrame(graphics);
            updateFrame();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 40);
            graphics.fillRect(0, 280, 240, (stateTimer * 320) / 8);
            if(stateTimer < 4)
            {
                stateTimer++;
                return;
            } else
            {
                gameState = 25;
                return;
            }

        case 23:
            scrollStepX = (targetX - offsetX) / 5;
            scrollStepY = (targetY - offsetY) / 5;
            stateTimer = 0;
            fadeDone = false;
            gameState = 24;
        case 24:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            cameraX -= scrollStepX;
            cameraY -= scrollStepY;
            renderFrame(graphics);
            updateFrame();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 40);
            graphics.fillRect(0, 280, 240, (stateTimer * 320) / 8);
            if(stateTimer < 4)
            {
                stateTimer++;
                return;
            } else
            {
                gameState = 31;
                fadeDone = true;
                return;
            }

        case 25:
            fadeDone = false;
            gameState = 26;
            gateA.setAnimation(0);
            exitItem.setAnimation(0 + 2);
            canClimb = true;
            stateTimer = 0;
        case 26:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            updateFrame();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 40);
            graphics.fillRect(0, 280, 240, (stateTimer * 320) / 8);
            stateTimer++;
            if(stateTimer > 20)
            {
                gameState = 23;
                return;
            }
            break;

        case 27:
            gameState = 28;
            stateTimer = 0;
            spawnTimer = 0;
            loadText(currentEventId, 1, 230, 50);
            keysPressed = 0;
        case 28:
            if(stateTimer < 5)
            {
                stateTimer++;
                return;
            }
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            if(keysPressed != 0)
            {
                if((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0)
                    textPage++;
                if((keysPressed & 1) != 0)
                    textPage--;
                if((keysPressed & 2) != 0)
                    textPage++;
                if(textPage < 0)
                    textPage = menuItemCount - 1;
                if(textPage > menuItemCount - 1)
                {
                    gameState = 18;
                    if(currentEventId == 21)
                        exitReached = true;
                    // the door cutscene: pan from the camera to the type-20 door and back
                    if(currentEventId == 16 && !canClimb)
                    {
                        gameState = 29;
                        offsetX = cameraX;
                        offsetY = cameraY;
                        targetX = Math.max(0, Math.min(entityX[20][0] - 120, mapWidth - SCREEN_WIDTH));
                        targetY = Math.max(0, Math.min(entityY[20][0] - 160, mapHeight - SCREEN_HEIGHT));
                    }
                    return;
                }
            }
            renderFrame(graphics);
            if(stateTimer < 20)
            {
                int boxHeight = (stateTimer * 60) / 20;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 290 - boxHeight / 2, 240, boxHeight);
                graphics.setColor(0xffffff);
                graphics.drawRect(0, 290 - boxHeight / 2, 239, boxHeight - 1);
                stateTimer += spawnTimer;
                spawnTimer++;
                return;
            }
            stateTimer = 20;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 260, 240, 60);
            graphics.setColor(0xffffff);
            graphics.drawRect(0, 260, 239, 59);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            drawTextPage(graphics, textPage + 1, 5, 265);
            break;

        case 29:
            stateTimer = 0;
            gameState = 30;
        case 30:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, (stateTimer * 320) / 64);
            graphics.fillRect(0, 320 - (stateTimer * 320) / 64, 240, (stateTimer * 320) / 64);
            stateTimer++;
            if(stateTimer > 8)
            {
                gameState = 21;
                return;
            }
            break;

        case 31:
            stateTimer = 0;
            gameState = 32;
        case 32:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, ((8 - stateTimer) * 320) / 64);
            graphics.fillRect(0, 320 - ((8 - stateTimer) * 320) / 64, 240, ((8 - stateTimer) * 320) / 64);
            stateTimer++;
            if(stateTimer > 8)
            {
                gameState = 18;
                keysHeld = 0;
                keysPressed = 0;
                startMusic();
                return;
            }
            break;

        case 33:
            stateTimer = 0;
            gameState = 34;
        case 34:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, ((8 - stateTimer) * 320) / 16);
            graphics.fillRect(0, 320 - ((8 - stateTimer) * 320) / 16, 240, ((8 - stateTimer) * 320) / 16);
            stateTimer++;
            if(stateTimer > 8)
            {
                gameState = 18;
                startTimer();
                startMusic();
                return;
            }
            return;

        case 35:
            stateTimer = 0;
            gameState = 36;
        case 36:
            if((keysHeld & 0x20000) != 0)
            {
                keysHeld = 0;
                pausedState = gameState;
                gameState = 38;
                pauseTimer();
                selection = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 160 - (stateTimer * 320) / 16, 240, (stateTimer * 320) / 16);
            graphics.fillRect(0, 160, 240, (stateTimer * 320) / 16);
            stateTimer++;
            if(stateTimer > 10)
            {
                if(exitReached)
                {
                    if(levelIndex < 7)
                    {
                        levelIndex++;
                        stage = levelStages[levelIndex];
                        gameState = 16;
                        if(levelIndex == 1 && (activationResult == 0 || (activationResult == 4 && !running)))
                        {
                            gameState = 39;
                            try
                            {
                                splashImage = Image.createImage("/last.png");
                            }
                            catch(Exception E) {
                                return;
                            }
                        }
                    } else
                    {
                        gameState = 7;
                        return;
                    }
                } else
                if(energy <= 0)
                {
                    --livesLeft;
                    if(livesLeft <= 0)
                    {
                        gameState = 37;
                        return;
                    }
                    stage = levelStages[levelIndex];
                    gameState = 16;
                    return;
                }
            }
            break;

        case 37:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString(titleText, 120, 116, 17);
            i = font.getHeight();
            graphics.setColor(0xedba48);
            graphics.fillRect(70, 116 + (i + 4) * (selection + 1), 100, i);
            graphics.setColor(0xffffff);
            graphics.drawString(leftLabel, 120, 116 + (i + 4) * 2, 17);
            graphics.drawString(rightLabel, 120, 116 + (i + 4) * 1, 17);
            if((keysPressed & 1) != 0)
                selection--;
            if((keysPressed & 2) != 0)
                selection++;
            if(selection < 0)
                selection = 1;
            if(selection > 1)
                selection = 0;
            if((keysHeld & 0x20000) != 0 || (keysHeld & 0x10) != 0)
            {
                if(selection == 1)
                {
                    gameState = 7;
                    resetTimer();
                    selection = 0;
                    return;
                } else
                {
                    gameState = 16;
                    livesLeft = 3;
                    return;
                }
            }
            break;

        case 38:
        {
            int height = font.getHeight();
            graphics.setColor(0);
            graphics.fillRect(60, 100, 120, 6 * height + 6);
            graphics.setColor(0xff0000);
            graphics.drawRect(60, 100, 120, 6 * height + 6);
            graphics.setColor(0xff0000);
            graphics.fillRect(70, 100 + height + selection * (height + 2), 100, height - 2);
            graphics.setColor(0xffffff);
            for(i = 0; i < 4; i++) {
                String s = pauseItems[i];
                if(i == 1)
                    s = s + " " + (audioEnabled ? soundOnText : soundOffText);
                graphics.drawString(s, 120, 100 + height + (height + 2) * i, 17);
            }
        }

            if((keysPressed & 1) != 0)
                selection--;
            if((keysPressed & 2) != 0)
                selection++;
            if(selection < 0)
                selection = 3;
            if(selection > 3)
                selection = 0;
            if((keysPressed & 0x10) != 0 || (keysPressed & 0x20000) != 0)
                switch(selection)
                {
                case 1:
                    audioEnabled = !audioEnabled;
                    if(!audioEnabled)
                        stopMusic();
                    break;

                case 0:
                    gameState = pausedState;
                    resumeTimer();
                    keysHeld = 0;
                    break;

                case 2:
                    gameState = 7;
                    resetTimer();
                    selection = 0;
                    break;

                case 3:
                    gameState = 42;
                    break;
                }
            break;

        case 42:
            try
            {
                splashImage = Image.createImage("/last.png");
            }
            catch(Exception E) { }
            gameState = 43;
        case 43:
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);
            graphics.setColor(0xffffff);

            graphics.drawString("确 认 退 出", 120, 145, 17);
            graphics.drawString("否", 5, 315, 68);
            graphics.setColor(0x0ff00000);
            graphics.drawString("是", 235, 315, 72);
            if((keysPressed & 0x20000) != 0)
            {
                gameState = 7;
                selection = 0;
            }
            if((keysPressed & 0x40000) != 0)
            {
                gameState = 44;
            }
            return;

        case 44:
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);
            graphics.setColor(0xffffff);

            graphics.drawString("更多精彩游戏", 120, 145, 17);
            graphics.drawString("尽在游戏频道", 120, 165, 17);
            graphics.drawString("wap.example", 120, 185, 17);
            graphics.setColor(0x0ff00000);
            graphics.drawString("确认", 5, 315, 68);
            graphics.setColor(0xffffff);
            graphics.drawString("退出", 235, 315, 72);
            if((keysPressed & 0x20000) != 0)
            {
                uMIDlet.instance.openLink();
                exitRequested = true;
            }
            if((keysPressed & 0x40000) != 0)
            {
                exitRequested = true;
            }
            return;

        case 39:
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);

            graphics.setColor(0xffffff);

            graphics.drawString("黑暗刺客传说二", 120, 85, 17);
            graphics.drawString("浴血之路", 120, 105, 17);
            graphics.drawString("请激活游戏，收费：12元", 120, 125, 17);
            graphics.drawString("一次激活终身使用", 120, 145, 17);
            graphics.drawString("需要使用CMWAP联网激活", 120, 165, 17);
            graphics.drawString("如您曾激活过本游戏", 120, 185, 17);
            graphics.drawString("本次激活不扣费", 120, 205, 17);
            graphics.drawString("退出", 235, 315, 72);
            graphics.setColor(0x0ff00000);
            graphics.drawString("激活", 5, 315, 68);
            if((keysPressed & 0x20000) != 0)
            {
                gameState = 40;
                stateTimer = 0;
            }
            if((keysPressed & 0x40000) != 0)
            {
                gameState = 7;
                selection = 0;
            }
            return;

        case 40:
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);

            graphics.setColor(0xffffff);
            graphics.drawString("正在激活，请等待...", 120, 130, 17);

            if(stateTimer == 0)
            {
                requestDone = false;
                requestFailed = false;
                loginThread = new Thread() {
                    public final void run() {
                        sendRequest("/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=YOUR_CHANNEL_ID");
                    }
                };
                loginThread.start();
            }
            // 等待超时则按网络错误处理
            if(stateTimer >= 600 && !requestDone)
            {
                stateTimer = 0;
                requestStatus = 1;
                errorCode = 9601;
                httpConnection = null;
                requestFailed = true;
            }
            else if(requestDone)
            {
                stateTimer = 0;
                requestFailed = true;
            }
            else
                stateTimer++;
            if(requestFailed)
            {
                if(requestStatus == 0)
                {
                    if(errorCode == 1300)
                    {
                        activationResult = 2;
                        running = true;
                    }
                    if(errorCode == 1301)
                    {
                        activationResult = 4;
                        running = true;
                    }
                    saveRecord();
                }
                errorCodeText = (new StringBuffer()).append(errorCode).toString();
                gameState = 41;
            }
            return;

        case 41:
        {
            boolean activated = false;
            String message = "网络错误，激活失败";
            String errorText = (new StringBuffer("错误代码")).append(errorCodeText).toString();
            if(activationResult == 4)
            {
                message = "激活成功,本次激活不扣费";
                activated = true;
            }
            else if(activationResult == 2)
            {
                message = "激活成功，已购买游戏";
                activated = true;
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);
            graphics.setColor(0xffffff);
            graphics.drawString(message, 120, 130, 17);
            if(activationResult == 0)
                graphics.drawString(errorText, 120, 152, 17);
            if(activated)
                graphics.drawString("继续", 235, 315, 72);
            else
                graphics.drawString("返回", 235, 315, 72);
            if((keysPressed & 0x40000) != 0)
            {
                if(activated == false)
                {
                    gameState = 7;
                    selection = 0;
                }
                else
                {
                    gameState = 16;
                }
            }
            return;
        }
        }
    }

    public final void run() { // main loop
        Thread.yield();
        gameState = 0;
        while (!exitRequested) {
            repaint();
            serviceRepaints();
        }
        stopMusic();
        uMIDlet.instance.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        updateKeyStates();
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        long frameStart = System.currentTimeMillis();
        drawState(graphics);
        // hold each frame for at least 50 ms
        while (System.currentTimeMillis() - frameStart < 50L) {
            Thread.yield();
        }
        currentPhase = prevPhase;
        if (menuOpen) {
            updateTimer();
        }
    }

    private static void resetTimer() {
        timerStart = 0L;
        prevPhase = 0;
        minutes = 0;
        menuOpen = false;
    }

    private static void startTimer() {
        timerStart = System.currentTimeMillis();
        prevPhase = 0;
        minutes = 0;
        savedSeconds = 0;
        savedMinutes = 0;
        menuOpen = true;
    }

    private static void pauseTimer() {
        savedSeconds = prevPhase;
        savedMinutes = minutes;
        menuOpen = false;
    }

    private static void resumeTimer() {
        timerStart = System.currentTimeMillis();
        menuOpen = true;
    }

    private static void updateTimer() {
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - timerStart) < 0L) {
            elapsed = 0L;
            timerStart = System.currentTimeMillis();
        }
        prevPhase = (int) (elapsed / 1000L);
        minutes = (prevPhase + savedSeconds) / 60 + savedMinutes;
        prevPhase = (prevPhase + savedSeconds) % 60;
    }

    /**
     * Keys are cleared so none stays held while hidden. State 40 is left as it is. When already in
     * state 1, pausedState and resumeState keep their earlier values. State 18 also stops the timer
     * and resumes into 38.
     */
    public final void hideNotify() {
        keysPrevious = 0;
        keysPressed = 0;
        keysHeld = 0;
        if (gameState == 40) {
            return;
        }
        if (gameState != 1) {
            pausedState = gameState;
            byte resume;
            if (gameState == 18) {
                pauseTimer();
                selection = 0;
                menuOpen = false;
                resume = 38;
            } else {
                resume = gameState;
            }
            resumeState = resume;
        }
        gameState = 1;
        stopMusic();
    }

    public final void showNotify() {}

    /**
     * Sprite.prepare runs before the stream is read from "/<id>.o". Any exception is swallowed,
     * leaving resources[id] as the new, unloaded Sprite.
     */
    private static void loadResource(int id) {
        sprites[id] = new Sprite();
        Sprite.prepare(id);
        resourcePath = new StringBuffer("/").append(id).append(".o").toString();
        try {
            resourceStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            sprites[id].load(resourceStream);
            resourceStream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void unloadResource(int id) {
        sprites[id] = null;
        Sprite.release(id);
    }

    private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 < x2 + w2 && y1 < y2 + h2 && x2 < x1 + w1 && y2 < y1 + h1) {
            return true;
        }
        return false;
    }

    // little-endian 16-bit value
    public static short readShort(DataInputStream stream) {
        byte[] buffer = new byte[2];
        try {
            for (int n = 0; n < 2; n++) {
                buffer[n] = (byte) stream.read();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (short) ((buffer[0] & 0xff) + (buffer[1] & 0xff) * 256);
    }

    // little-endian 32-bit value
    private static int readInt(DataInputStream stream) {
        byte[] buffer = new byte[4];
        try {
            for (int n = 0; n < 4; n++) {
                buffer[n] = (byte) stream.read();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (buffer[0] & 0xff) + (buffer[1] & 0xff) * 256 + (buffer[2] & 0xff) * 256 * 256
                + (buffer[3] & 0xff) * 256 * 256 * 256;
    }

    public static final short getShort(byte[] bytes, int offset) {
        short high;
        if ((high = bytes[offset + 1]) < 0) {
            high += 256;
        }
        short value = (short) ((high << 8) + bytes[offset]);
        if (bytes[offset] < 0) {
            value += 256;
        }
        return value;
    }

    private static void clearLevel() {
        entityCounts = null;
        entityX = null;
        entityY = null;
        enemyStates = null;
        bosses = null;
        walkers = null;
        coins = null;
        crates = null;
        birds = null;
        doorSprites = null;
        pickupSprites = null;
        chests = null;
        exitTargets = null;
        birds2 = null;
        warthogSprites = null;
        tileMap = null;
        tileMapOverlay = null;
        mapData = null;
    }

    private static int loadMap(DataInputStream stream) throws Exception {
        int bytesRead = 0;
        short width = readShort(stream);
        short height = readShort(stream);
        bytesRead += 4;
        mapWidth = width;
        mapHeight = height;
        tileMap = new int[width / 16][height / 16];
        mapData = new byte[width / 8][height / 8];
        if (hasOverlay) {
            tileMapOverlay = new int[width / 16][height / 16];
        }
        int tileCols = width / 16;
        int tileRows = height / 16;
        for (int row = 0; row < tileRows; row++) {
            for (int col = 0; col < tileCols; col++) {
                tileMap[col][row] = readInt(stream);
                bytesRead += 4;
            }
        }
        if (hasOverlay) {
            for (int row = 0; row < tileRows; row++) {
                for (int col = 0; col < tileCols; col++) {
                    tileMapOverlay[col][row] = readInt(stream);
                    bytesRead += 4;
                }
            }
        }
        int cellCols = width / 8;
        int cellRows = height / 8;
        for (int row = 0; row < cellRows; row++) {
            for (int col = 0; col < cellCols; col++) {
                mapData[col][row] = (byte) stream.readUnsignedByte();
                bytesRead++;
            }
        }
        entityCounts = new byte[50];
        entityX = new int[50][];
        entityY = new int[50][];
        enemyStates = new int[50][];
        for (int type = 0; type < 50; type++) {
            byte count = (byte) stream.readUnsignedByte();
            entityCounts[type] = count;
            if (count != 0) {
                entityX[type] = new int[count];
                entityY[type] = new int[count];
                enemyStates[type] = new int[count];
                // AnimatedSprite arrays are created before the position loop so that the per-object setup
                // below can fill them by index.
                if (type == 13) {
                    bosses = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 1) {
                    walkers = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 14) {
                    crates = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 25) {
                    birds = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 33) {
                    birds2 = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 27) {
                    warthogSprites = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 5) {
                    coins = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 17) {
                    doorSprites = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 19) {
                    ramSprites = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 23) {
                    pickupSprites = new AnimatedSprite[entityCounts[type]];
                }
                if (type == 16) {
                    chests = new AnimatedSprite[entityCounts[type]];
                    exitTargets = new int[entityCounts[type]][2];
                }
                for (int n = 0; n < count; n++) {
                    int cell = readInt(stream);
                    // cell index to the centre of an 8x8 cell
                    entityX[type][n] = cell % (mapWidth / 8) * 8 + 4;
                    entityY[type][n] = cell / (mapWidth / 8) * 8 + 4;
                    enemyStates[type][n] = 1;
                    if (type == 9 || type == 7 || type == 13 || type == 11) {
                        enemyStates[type][n] = 0;
                    }
                    if (type == 13) {
                        bosses[n] = new AnimatedSprite(2, n);
                        bosses[n].setAnimation(0);
                    }
                    if (type == 18) {
                        // place the camera around the start point, clamped to the map
                        playerX = levelDirections[levelIndex] == 1 ? 40 : 200;
                        playerY = 184;
                        cameraX = entityX[type][n] - playerX;
                        cameraY = entityY[type][n] - playerY;
                        if (cameraX < 0) {
                            playerX += cameraX;
                            cameraX = 0;
                        }
                        if (cameraX > mapWidth - SCREEN_WIDTH) {
                            playerX += cameraX - (mapWidth - SCREEN_WIDTH);
                            cameraX = mapWidth - SCREEN_WIDTH;
                        }
                        if (cameraY < 0) {
                            playerY += cameraY;
                            cameraY = 0;
                        }
                        if (cameraY > mapHeight - SCREEN_HEIGHT) {
                            playerY += cameraY - (mapHeight - SCREEN_HEIGHT);
                            cameraY = mapHeight - SCREEN_HEIGHT;
                        }
                        if (playerX < 4) {
                            playerX = 4;
                        }
                        if (playerX > 236) {
                            playerX = 236;
                        }
                    }
                    if (type == 1) {
                        walkers[n] = new AnimatedSprite(3, n);
                        walkers[n].offsetX = entityX[type][n];
                        walkers[n].offsetY = entityY[type][n];
                        setEnemyType(type, n);
                    }
                    if (type == 14) {
                        crates[n] = new AnimatedSprite(13, n);
                        crates[n].offsetX = entityX[type][n];
                        crates[n].offsetY = entityY[type][n];
                        crates[n].setAnimation(0);
                        enemyStates[type][n] = 0;
                        crates[n].cooldown = 10;
                        crates[n].phase = 1;
                    }
                    if (type == 25) {
                        birds[n] = new AnimatedSprite(12, n);
                        birds[n].offsetX = entityX[type][n];
                        birds[n].offsetY = entityY[type][n];
                        birds[n].setAnimation(0);
                        enemyStates[type][n] = 1;
                        birds[n].cooldown = 10;
                        birds[n].phase = 0;
                    }
                    if (type == 27) {
                        warthogSprites[n] = new AnimatedSprite(10, n);
                        warthogSprites[n].offsetX = entityX[type][n];
                        warthogSprites[n].offsetY = entityY[type][n];
                        warthogSprites[n].setAnimation(0);
                        enemyStates[type][n] = 1;
                    }
                    if (type == 33) {
                        birds2[n] = new AnimatedSprite(0, n);
                        birds2[n].variant = 1;
                        birds2[n].offsetX = entityX[type][n];
                        birds2[n].offsetY = entityY[type][n];
                        birds2[n].setAnimation(0);
                        enemyStates[type][n] = 0;
                        birds2[n].cooldown = 10;
                        birds2[n].phase = 0;
                        birds2[n].lives = 200;
                    }
                    if (type == 5) {
                        coins[n] = new AnimatedSprite(3, n);
                        coins[n].offsetX = entityX[type][n];
                        coins[n].offsetY = entityY[type][n];
                        setEnemyType(type, n);
                    }
                    if (type == 17) {
                        doorSprites[n] = new AnimatedSprite(8, n);
                        doorSprites[n].setAnimation(0);
                        enemyStates[type][n] = 0;
                    }
                    if (type == 19) {
                        ramSprites[n] = new AnimatedSprite(5, n);
                        ramSprites[n].setAnimation(0);
                        enemyStates[type][n] = 0;
                    }
                    if (type == 23) {
                        pickupSprites[n] = new AnimatedSprite(9, n);
                        pickupSprites[n].setAnimation(4);
                        pickupSprites[n].offsetX = entityX[type][n];
                        pickupSprites[n].offsetY = entityY[type][n];
                    }
                    if (type == 16) {
                        chests[n] = new AnimatedSprite(9, n);
                        chests[n].setAnimation(7);
                        chests[n].offsetX = entityX[type][n];
                        chests[n].offsetY = entityY[type][n];
                        configureEnemies(n);
                    }
                }
            }
        }
        return bytesRead;
    }

    private void drawTiles(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int camX = cameraX;
        int camY = cameraY;
        tilesPerRow = this.tileImage.getWidth() / 16;
        int firstCol = camX / 16;
        int firstRow = camY / 16;
        int lastCol = (camX + SCREEN_WIDTH) / 16;
        int lastRow = (camY + SCREEN_HEIGHT) / 16;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastCol > mapWidth / 16 - 1) {
            lastCol = mapWidth / 16 - 1;
        }
        if (lastRow > mapHeight / 16 - 1) {
            lastRow = mapHeight / 16 - 1;
        }
        for (int col = firstCol; col <= lastCol; col++) {
            for (int row = firstRow; row <= lastRow; row++) {
                int transform = 0;
                int tile;
                if ((tile = tileMap[col][row]) != -1) {
                    // the top bits of a tile hold its flip: 24576 both, 8192 horizontal, 16384 vertical
                    if (tile >= 0x60000000) {
                        transform = 24576;
                        tile -= 0x60000000;
                    } else if (tile >= 0x40000000) {
                        transform = 8192;
                        tile -= 0x40000000;
                    } else if (tile >= 0x20000000) {
                        transform = 16384;
                        tile -= 0x20000000;
                    }
                    int srcX = tile % tilesPerRow * 16;
                    int srcY = tile / tilesPerRow * 16;
                    int width = this.tileImage.getWidth();
                    int height = this.tileImage.getHeight();
                    graphics.setClip(col * 16 - camX, row * 16 - camY, 16, 16);
                    if (transform == 0) {
                        graphics.drawImage(this.tileImage, col * 16 - camX - srcX, row * 16 - camY - srcY, 0);
                    } else if (transform == 8192) {
                        if (switchingMap) {
                            graphics.drawImage(effectImage, col * 16 - camX + 16 - width + srcX, row * 16 - camY - srcY, 0);
                        } else {
                            this.directGraphics.drawImage(this.tileImage, col * 16 - camX + 16 - width + srcX,
                                    row * 16 - camY - srcY, 0, transform);
                        }
                    } else if (transform == 16384) {
                        this.directGraphics.drawImage(this.tileImage, col * 16 - camX - srcX,
                                row * 16 - camY + 16 - height + srcY, 0, transform);
                    } else {
                        this.directGraphics.drawImage(this.tileImage, col * 16 - camX + 16 - width + srcX,
                                row * 16 - camY + 16 - height + srcY, 0, transform);
                    }
                }
            }
        }
    }

    private static int getCollision(int x, int y) {
        int cellX = x / 8;
        int cellY = y / 8;
        if (cellX > 0 && cellX < mapWidth / 8 && cellY > 0 && cellY < mapHeight / 8) {
            return mapData[cellX][cellY];
        }
        return -2;
    }

    // Runs one step of patrol, chase and attack behaviour for every enemy group.
    private void updateEnemies() {
        int n = 0;
        if (walkers != null) {
            n = walkers.length;
        }
        if (n > 0) {
            for (int i = 0; i < n; ++i) {
                int n2;
                if (enemyStates[1][i] == 0) {
                    n2 = 0;
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX > walkers[i].offsetX && GameCanvas.playerX + cameraX - walkers[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        walkers[i].cooldown = 20;
                        final int[] array = enemyStates[1];
                        n2 = i;
                        array[n2] = 3;
                        n2 = 1;
                        enemyHit = true;
                        if (stage == 2) {
                            freezeEnemies();
                        }
                    }
                    if (walkers[i].phase == 1 && GameCanvas.playerX + cameraX < walkers[i].offsetX && walkers[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        walkers[i].cooldown = 20;
                        final int[] array2 = enemyStates[1];
                        n2 = i;
                        array2[n2] = 3;
                        n2 = 1;
                        enemyHit = true;
                        if (stage == 2) {
                            freezeEnemies();
                        }
                    }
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
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX > walkers[i].offsetX && GameCanvas.playerX + cameraX - walkers[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        walkers[i].cooldown = 20;
                        enemyStates[1][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (stage == 2) {
                            freezeEnemies();
                        }
                    }
                    if (walkers[i].phase == 1 && GameCanvas.playerX + cameraX < walkers[i].offsetX && walkers[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (walkers[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        walkers[i].cooldown = 20;
                        enemyStates[1][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (stage == 2) {
                            freezeEnemies();
                        }
                    }
                }
                else if (enemyStates[1][i] == 3) {
                    enemyHit = (walkers[i].cooldown != 0);
                    if (!enemyHit) {
                        enemyStates[1][i] = 0;
                        blockedStab = false;
                    }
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
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX - walkers[i].offsetX >= 25) {
                        if (isHazardAt(walkers[i].offsetX - cameraX + 4, walkers[i].offsetY - cameraY + 16)) {
                            walkers[i].offsetX += 8;
                        }
                    }
                    else if (walkers[i].phase == 1 && walkers[i].offsetX - (GameCanvas.playerX + cameraX) >= 25 && isHazardAt(walkers[i].offsetX - cameraX - 4, walkers[i].offsetY - cameraY + 16)) {
                        walkers[i].offsetX -= 8;
                    }
                    if (walkers[i].phase == 0 && GameCanvas.playerX + cameraX > walkers[i].offsetX && GameCanvas.playerX + cameraX - walkers[i].offsetX < 25 && !attacking && !dying && !invisible) {
                        walkers[i].cooldown = 0;
                        enemyStates[1][i] = 4;
                    }
                    if (walkers[i].phase == 1 && GameCanvas.playerX + cameraX < walkers[i].offsetX && walkers[i].offsetX - (GameCanvas.playerX + cameraX) < 25 && !attacking && !dying && !invisible) {
                        walkers[i].cooldown = 0;
                        enemyStates[1][i] = 4;
                    }
                }
                else {
                    if (enemyStates[1][i] != 4) {
                        continue;
                    }
                    if (Math.abs(walkers[i].offsetX - (GameCanvas.playerX + cameraX)) > 25) {
                        walkers[i].cooldown = 20;
                        enemyStates[1][i] = 3;
                        enemyHit = true;
                    }
                    if (walkers[i].cooldown != 0) {
                        continue;
                    }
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
        int n3 = 0;
        if (coins != null) {
            n3 = coins.length;
        }
        if (n3 > 0) {
            for (int i = 0; i < n3; ++i) {
                if (enemyStates[5][i] == 0) {
                    if (coins[i].phase == 0 && GameCanvas.playerX + cameraX > coins[i].offsetX && GameCanvas.playerX + cameraX - coins[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                        enemyHit = true;
                    }
                    if (coins[i].phase == 1 && GameCanvas.playerX + cameraX < coins[i].offsetX && coins[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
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
                    if (coins[i].phase == 0 && GameCanvas.playerX + cameraX > coins[i].offsetX && GameCanvas.playerX + cameraX - coins[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (stage == 2) {
                            freezeEnemies();
                        }
                    }
                    if (coins[i].phase == 1 && GameCanvas.playerX + cameraX < coins[i].offsetX && coins[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (coins[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        coins[i].cooldown = 20;
                        enemyStates[5][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                        if (stage == 2) {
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
                    if (coins[i].phase == 0 && GameCanvas.playerX + cameraX > coins[i].offsetX && GameCanvas.playerX + cameraX - coins[i].offsetX < 25 && !attacking && !dying && !invisible) {
                        coins[i].cooldown = 0;
                        enemyStates[5][i] = 4;
                    }
                    if (coins[i].phase == 1 && GameCanvas.playerX + cameraX < coins[i].offsetX && coins[i].offsetX - (GameCanvas.playerX + cameraX) < 25 && !attacking && !dying && !invisible) {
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
        int n4 = 0;
        if (birds2 != null) {
            n4 = birds2.length;
        }
        if (n4 > 0) {
            for (int i = 0; i < n4; ++i) {
                if (enemyStates[33][i] == 0) {
                    if (birds2[i].phase == 0 && GameCanvas.playerX + cameraX > birds2[i].offsetX && GameCanvas.playerX + cameraX - birds2[i].offsetX < 2000 && !attacking && !dying && !invisible) {
                        birds2[i].cooldown = 20;
                        enemyStates[33][i] = 3;
                        enemyHit = true;
                    }
                    if (birds2[i].phase == 1 && GameCanvas.playerX + cameraX < birds2[i].offsetX && birds2[i].offsetX - (GameCanvas.playerX + cameraX) < 2000 && !attacking && !dying && !invisible) {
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
                    if (birds2[i].phase == 0 && GameCanvas.playerX + cameraX > birds2[i].offsetX && GameCanvas.playerX + cameraX - birds2[i].offsetX < 80 && Math.abs(GameCanvas.playerY + cameraY - (birds2[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
                        birds2[i].cooldown = 20;
                        enemyStates[33][i] = 3;
                        blockedStab = true;
                        enemyHit = true;
                    }
                    if (birds2[i].phase == 1 && GameCanvas.playerX + cameraX < birds2[i].offsetX && birds2[i].offsetX - (GameCanvas.playerX + cameraX) < 80 && Math.abs(GameCanvas.playerY + cameraY - (birds2[i].offsetY + 18)) < 10 && !attacking && !dying && !invisible) {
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
                    if (birds2[i].phase == 0 && GameCanvas.playerX + cameraX > birds2[i].offsetX && GameCanvas.playerX + cameraX - birds2[i].offsetX < 20 && !attacking && !dying && !invisible) {
                        birds2[i].cooldown = 0;
                        enemyStates[33][i] = 4;
                    }
                    if (birds2[i].phase != 1 || GameCanvas.playerX + cameraX >= birds2[i].offsetX || birds2[i].offsetX - (GameCanvas.playerX + cameraX) >= 20 || attacking || dying || invisible) {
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
                    birds2[i].cooldown = 30;
                    birds2[i].phase = Math.abs(random.nextInt()) % 2;
                    if (GameCanvas.playerX + cameraX < birds2[i].offsetX) {
                        birds2[i].setAnimation(1);
                    }
                    else {
                        birds2[i].setAnimation(0);
                    }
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
        int length = 0;
        if (crates != null) {
            length = crates.length;
        }
        if (length > 0) {
            for (int j = 0; j < length; ++j) {
                if (enemyStates[14][j] == 0) {
                    if (crates[j].phase == 0 && GameCanvas.playerX + cameraX > crates[j].offsetX && GameCanvas.playerX + cameraX - crates[j].offsetX < 50 && Math.abs(GameCanvas.playerY + cameraY - (crates[j].offsetY + 18)) < 100 && !attacking && !dying && !invisible) {
                        crates[j].cooldown = 60;
                        enemyStates[14][j] = 3;
                    }
                    if (crates[j].phase == 1 && GameCanvas.playerX + cameraX < crates[j].offsetX && crates[j].offsetX - (GameCanvas.playerX + cameraX) < 50 && Math.abs(GameCanvas.playerY + cameraY - (crates[j].offsetY + 18)) < 100 && !attacking && !dying && !invisible) {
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
        int n11 = 0;
        if (birds != null) {
            n11 = birds.length;
        }
        if (n11 > 0) {
            for (int k = 0; k < n11; ++k) {
                if (birds[k].cooldown % 2 == 0) {
                    if (birds[k].phase == 0) {
                        final AnimatedSprite[] birds2 = birds;
                        final int n12 = k;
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
                    birds[k].cooldown = 30 + GameCanvas.random.nextInt() % 10;
                }
            }
        }
    }

    // Switches all walkers and coins to the chase state with a long cooldown.
    private static void freezeEnemies() {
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

    private void drawEntities(Graphics g) {
        for (int type = 0; type < MAX_ENTITY; type++) {
            byte count;
            if ((count = entityCounts[type]) > 0) {
                for (int i = 0; i < count; i++) {
                    int x = entityX[type][i];
                    int y = entityY[type][i];
                    if (type == ENTITY_CRAB) {
                        x = walkers[i].offsetX;
                        y = walkers[i].offsetY;
                    }
                    if (type == ENTITY_DRAGONFLYA) {
                        x = birds2[i].offsetX;
                        y = birds2[i].offsetY;
                    }
                    if (type == ENTITY_DOG) {
                        x = crates[i].offsetX;
                        y = crates[i].offsetY;
                    }
                    if (type == ENTITY_FISH) {
                        x = coins[i].offsetX;
                        y = coins[i].offsetY;
                    }
                    if (type == ENTITY_CHEST) {
                        x = chests[i].offsetX;
                        y = chests[i].offsetY;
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
                int x = walkers[i].offsetX;
                int y = walkers[i].offsetY;
                if (enemyStates[ENTITY_CRAB][i] != 19 && x >= cameraX - 20 && x <= cameraX + SCREEN_WIDTH + 20
                        && y >= cameraY - 20 && y <= cameraY + SCREEN_HEIGHT + 20) {
                    drawEntity(ENTITY_CRAB, i, x, y, g);
                }
            }
        }
        byte fishCount;
        if ((fishCount = entityCounts[ENTITY_FISH]) > 0) {
            for (int i = 0; i < fishCount; i++) {
                int x = coins[i].offsetX;
                int y = coins[i].offsetY;
                if (enemyStates[ENTITY_FISH][i] != 19 && x >= cameraX - 20 && x <= cameraX + SCREEN_WIDTH + 20
                        && y >= cameraY - 20 && y <= cameraY + SCREEN_HEIGHT + 20) {
                    drawEntity(ENTITY_FISH, i, x, y, g);
                }
            }
        }
    }

    private void updateFrame() {
        if (stage == STATE_NORMAL) {
            updateArrows();
            if (menuOpen) {
                spawnTimer++;
            }
            if (spawnTimer > timerLimit) {
                spawnTimer = 0;
                spawnArrow();
            }
        }
        updateEnemies();
        player.advanceFrame();
        guardA.advanceFrame();
        tower.advanceFrame();
        companion.advanceFrame();
        guardB.advanceFrame();
        flyer.advanceFrame();
        gateA.advanceFrame();
        exitItem.advanceFrame();
        int dogCount = 0;
        if (crates != null) {
            dogCount = crates.length;
        }
        for (int i = 0; i < dogCount; i++) {
            crates[i].advanceFrame();
        }
        int dragonflyCount = 0;
        if (birds != null) {
            dragonflyCount = birds.length;
        }
        for (int i = 0; i < dragonflyCount; i++) {
            // dragonflies advance on about half of the frames
            if (Math.abs(random.nextInt()) % 2 == 0) {
                birds[i].advanceFrame();
            }
        }
        int dragonflyACount = 0;
        if (birds2 != null) {
            dragonflyACount = birds2.length;
        }
        for (int i = 0; i < dragonflyACount; i++) {
            birds2[i].advanceFrame();
        }
        int warthogCount = 0;
        if (warthogSprites != null) {
            warthogCount = warthogSprites.length;
        }
        for (int i = 0; i < warthogCount; i++) {
            warthogSprites[i].advanceFrame();
        }
        int enemyCount = 0;
        if (walkers != null) {
            enemyCount = walkers.length;
        }
        for (int i = 0; i < enemyCount; i++) {
            walkers[i].advanceFrame();
        }
        int fishCount = 0;
        if (coins != null) {
            fishCount = coins.length;
        }
        for (int i = 0; i < fishCount; i++) {
            coins[i].advanceFrame();
        }
        int pickupCount = 0;
        if (pickupSprites != null) {
            pickupCount = pickupSprites.length;
        }
        for (int i = 0; i < pickupCount; i++) {
            pickupSprites[i].advanceFrame();
        }
        int chestCount = 0;
        if (chests != null) {
            chestCount = chests.length;
        }
        for (int i = 0; i < chestCount; i++) {
            chests[i].advanceFrame();
        }
        int ramCount = 0;
        if (ramSprites != null) {
            ramCount = ramSprites.length;
        }
        for (int i = 0; i < ramCount; i++) {
            ramSprites[i].advanceFrame();
        }
    }

    private void renderFrame(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // The map is redrawn into the back buffer only when the camera differs from
        // lastCameraX/lastCameraY or while falling; otherwise the cached image is reused. A
        // needsRedraw set elsewhere also forces a redraw.
        if (lastCameraX != cameraX || lastCameraY != cameraY || falling) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            directGraphics = DirectUtils.getDirectGraphics(backBufferGraphics);
            drawTiles(backBufferGraphics);
            needsRedraw = false;
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(backBuffer, 0, 0, 0);

        if (attacking) {
            player.drawFrame(
                    fadeDone ? playerX : offsetX + playerX - cameraX,
                    fadeDone ? playerY : offsetY + playerY - cameraY, g);
            drawEntities(g);
        } else {
            drawEntities(g);
            player.drawFrame(
                    fadeDone ? playerX : offsetX + playerX - cameraX,
                    fadeDone ? playerY : offsetY + playerY - cameraY, g);
        }
        drawArrows(g);
    }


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
        sprites[6].drawSprite(6, 0, 2, 318, g);
        sprites[6].drawSprite(6, 2, 40, 310, g);

        // Energy bar fill, clipped to the current energy
        g.setClip(40, 305, energy * 70 / 100, 12);
        sprites[6].drawSprite(6, 1, 40, 310, g, true);
        g.setClip(0, 0, 240, 320);

        // Top bar
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 13);
        g.drawImage(starImage, 0, 0, 0);
        if (invisible) {
            g.setColor(0xC799);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int barWidth = 44;
            if (invisibleTime < 8) {
                barWidth = invisibleTime * 44 / 8;
            }
            g.fillRect(126, 3, barWidth, 4);
        } else if (invisibilityRecharging) {
            g.setColor(0xFF0000);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int barWidth = 0;
            // rechargeTime 0 gives the full 44 pixels and 4 gives 22; from 10 on no bar is drawn.
            if (rechargeTime < 10) {
                barWidth = (8 - rechargeTime) * 44 / 8;
            }
            g.fillRect(126, 3, barWidth, 4);
        }

        if (hasBonus) {
            sprites[8].drawSprite(8, 0, 228, 18, g);
        }

        g.setColor(0xffffff);
        drawDigit(hitCount / 10, 22, 2, g);
        drawDigit(hitCount % 10, 28, 2, g);
        drawDigit(livesLeft / 10, 72, 2, g);
        drawDigit(livesLeft % 10, 78, 2, g);

        // clock
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawString(new StringBuffer().append(minutes / 10).append(minutes % 10).append(":").append(prevPhase / 10).append(prevPhase % 10).toString(), 120, 20, 17);

    }

    private static void drawDigit(int digit, int x, int y, Graphics g) {
        if (digit < 0 || digit > 9) {
            return;
        }
        sprites[14].drawSprite(14, digit, x, y, g);
    }

    private void drawEntity(int entityType, int index, int screenX, int screenY, Graphics g) {
        AnimatedSprite sprite;
        int[] bounds = entityBounds(entityType, screenX, screenY);
        switch (entityType) {
            case ENTITY_CHESTA:
                sprite = companion;
                break;
            case ENTITY_CRAB:
                bounds = entityBounds(entityType, walkers[index].offsetX,
                        walkers[index].offsetY);
                sprite = walkers[index];
                break;
            case ENTITY_BIRD:
                sprite = guardB;
                break;
            case ENTITY_SHAMAN:
                sprite = guardA;
                break;
            case ENTITY_FISH:
                bounds = entityBounds(entityType, coins[index].offsetX,
                        coins[index].offsetY);
                sprite = coins[index];
                break;
            case ENTITY_HIVE:
                sprite = flyer;
                break;
            case ENTITY_NIGHTMARE:
                return;
            case ENTITY_DOOR:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(bookImage, bounds[0] - cameraX - bounds[2] / 2, bounds[1] - cameraY - bounds[3], 0);
                return;
            case ENTITY_GROWINGCHEST:
                return;
            case ENTITY_BOSSMAN:
                sprite = bosses[index];
                break;
            case ENTITY_DOG:
                bounds = entityBounds(entityType, crates[index].offsetX,
                        crates[index].offsetY);
                sprite = crates[index];
                break;
            case ENTITY_CHESTB:
                // repeated in 128 pixel steps down to the bottom of the map
                int count = mapHeight;
                count = count - (bounds[1] - cameraY);
                count = count / 128;
                for (int j = 0; j < count; j++) {
                    tower.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY + (128 * j), g);
                }
                return;
            case ENTITY_CHEST:
                sprite = chests[index];
                break;
            case ENTITY_DOORA:
                sprite = doorSprites[index];
                sprite.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY
                        - bounds[3] / 2, g);
                return;
            case ENTITY_RAM:
                sprite = ramSprites[index];
                sprite.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY
                        - bounds[3] / 2, g);
                return;
            case ENTITY_DOORB:
                if (canClimb) {
                    sprite = gateA;
                    break;
                }
                return;
            case ENTITY_DOORC:
                if (canClimb) {
                    sprite = exitItem;
                    break;
                }
                return;
            case ENTITY_BOOSTER:
                sprite = pickupSprites[index];
                break;
            case ENTITY_DRAGONFLY:
                bounds = entityBounds(entityType, birds[index].offsetX,
                        birds[index].offsetY);
                sprite = birds[index];
                break;
            case ENTITY_WARTHOG:
                bounds = entityBounds(entityType, warthogSprites[index].offsetX,
                        warthogSprites[index].offsetY);
                sprite = warthogSprites[index];
                break;
            case ENTITY_DRAGONFLYA:
                if (enemyStates[ENTITY_DRAGONFLYA][0] == 10) {
                    return;
                }
                bounds = entityBounds(entityType, birds2[index].offsetX,
                        birds2[index].offsetY);
                if (stateTimer % 5 == 1 || stateTimer % 5 == 2) {
                    birds2[index].drawFrameFromImage(bossImage, bounds[0] - cameraX - stateTimer % 5, bounds[1] - cameraY - stateTimer % 5 * 2, g);

                    birds2[index].drawFrameFromImage(bossImage, bounds[0] - cameraX + stateTimer % 5, bounds[1] - cameraY - stateTimer % 5 * 2, g);
                }
                birds2[index].drawFrameFromImage(bossImage, bounds[0] - cameraX, bounds[1] - cameraY, g);
                return;
            default:
                return;
        }

        sprite.drawFrame(bounds[0] - cameraX, bounds[1] - cameraY, g);
    }

    private static void advanceClock() {
        // hitCount cycles through 0 to 4; every fifth call wraps it and increments lives.
        hitCount++;
        if (hitCount == 5) {
            hitCount = 0;
            livesLeft++;
        }
    }

    // Returns {x, y, width, height} of an entity of the given type at the given position.
    private static int[] entityBounds(int type, int x, int y) {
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
        // mapData is indexed [x][y] and the end tile is exclusive. For example, x 12 with width 20
        // gives tiles 1 to 3, covering pixels 8 to 31. Nothing is clamped, so the rectangle must
        // lie inside the map or the array access throws.
        int startX = screenX / 8;
        int startY = screenY / 8;
        int endX = (screenX + width) / 8;
        int endY = (screenY + height) / 8;
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                mapData[x][y] = (byte) tileType;
            }
        }
    }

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

    public static void setChestPosition(int index, int worldX, int worldY) {
        int[] bounds;
        if (worldX != chests[index].offsetX || worldY != chests[index].offsetY) {
            bounds = entityBounds(ENTITY_CHEST, worldX, worldY);
            fillTiles(bounds[0] - bounds[2] / 2, bounds[1], bounds[2], bounds[3], 0);
        }
        bounds = entityBounds(ENTITY_CHEST, chests[index].offsetX, chests[index].offsetY);
        fillTiles(bounds[0] - bounds[2] / 2, bounds[1], bounds[2], bounds[3], 15);
    }

    private static int findChestAt() {
        int chestCount = chests.length;
        int baseX = playerX + cameraX;
        int baseY = playerY + cameraY + 8;
        for (int i = 0; i < chestCount; i++) {
            int tx = chests[i].offsetX;
            int ty = chests[i].offsetY;
            if (baseX >= tx - 40 && baseX <= tx + 40
                    && baseY >= ty && baseY <= ty + 20) {
                return i;
            }
        }
        return -1;
    }

    // Scrolls the camera as the player reaches the screen edges.
    private static void scrollCamera() {
        cameraMoved = false;
        if (facing == 0 && cameraX < mapWidth - SCREEN_WIDTH - 240) {
            if (playerX > 48) {
                scrollSpeedX += 16;
                if (playerX - scrollSpeedX <= 48) {
                    cameraX += (playerX - 48);
                    playerX = 48;
                } else {
                    cameraX += scrollSpeedX;
                    playerX -= scrollSpeedX;
                }
                cameraMoved = true;
            }
        } else if (facing == 0 && cameraX >= mapWidth - SCREEN_WIDTH - 240 && cameraX < mapWidth - SCREEN_WIDTH) {
            if (playerX > 48) {
                scrollSpeedX += 16;
                if (playerX - scrollSpeedX <= 48) {
                    cameraX += (playerX - 48);
                    playerX = 48;
                } else if ((cameraX + scrollSpeedX) > (mapWidth - SCREEN_WIDTH)) {
                    playerX -= ((mapWidth - SCREEN_WIDTH) - cameraX);
                    cameraX = mapWidth - SCREEN_WIDTH;
                } else {
                    cameraX += scrollSpeedX;
                    playerX -= scrollSpeedX;
                }
                cameraMoved = true;
            }
        }
        if (facing == 1 && cameraX > 240) {
            if (playerX < 192) {
                scrollSpeedX += 16;
                if (playerX + scrollSpeedX >= 192) {
                    cameraX -= (192 - playerX);
                    playerX = 192;
                } else {
                    cameraX -= scrollSpeedX;
                    playerX += scrollSpeedX;
                }
                cameraMoved = true;
            }
        } else if (facing == 1 && cameraX <= 240 && cameraX > 0) {
            if (playerX < 192) {
                scrollSpeedX += 16;
                if (playerX + scrollSpeedX >= 192) {
                    cameraX -= (192 - playerX);
                    playerX = 192;
                } else if ((cameraX - scrollSpeedX) < 0) {
                    playerX += cameraX;
                    cameraX = 0;
                } else {
                    cameraX -= scrollSpeedX;
                    playerX += scrollSpeedX;
                }
                cameraMoved = true;
            }
        }

        scrollBottomY = 300;
        scrollTopY = 210;
        if (jumping) {
            scrollTopY = 160;
        }

        if (falling || bowDrawn) {
            return;
        }

        // Same easing as horizontally, but scrollSpeedY resets to 0 once the limit is reached.
        // Example: playerY 340 with step 0 moves the camera 16 (player 324); the next call moves
        // it 24 more and the player rests at 300.
        if (cameraY < mapHeight - SCREEN_HEIGHT && playerY > scrollBottomY) {
            scrollSpeedY += 16;
            if (playerY - scrollSpeedY <= scrollBottomY) {
                cameraY += playerY - scrollBottomY;
                playerY = scrollBottomY;
                scrollSpeedY = 0;
            } else {
                cameraY += scrollSpeedY;
                playerY -= scrollSpeedY;
            }
            cameraMoved = true;
        }
        if (cameraY > 0 && playerY < scrollTopY) {
            scrollSpeedY += 16;
            if (playerY + scrollSpeedY >= scrollTopY) {
                cameraY -= (scrollTopY - playerY);
                playerY = scrollTopY;
                scrollSpeedY = 0;
            } else {
                cameraY -= scrollSpeedY;
                playerY += scrollSpeedY;
            }
            cameraMoved = true;
        }
    }

    public static boolean canWalkTo(int screenX, int screenY) {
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
        if ((canClimb && lastTile == 17) || lastTile == 5 || lastTile == 15
                || lastTile == 3 || lastTile == 13) {
            return true;
        }
        return false;
    }

    private static boolean isWalkable2(int screenX, int screenY) {
        lastTile = getCollision(cameraX + screenX, cameraY + screenY);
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

        lastTileValue = getCollision(cameraX + playerX + sign, (cameraY + playerY - 80) / 8 * 8);
        while (lastTileValue == 13) {
            check++;
            lastTileValue = getCollision(cameraX + playerX + sign, ((cameraY + playerY - 80) / 8 - check) * 8);
        }
        playerX += sign;
        playerY -= 60 + check * 8;
    }

    public static void snapToTile() {
        int ofx = 0;
        lastTileValue = getCollision(cameraX + playerX - 16, cameraY + playerY - 24);
        while (lastTileValue == 1) {
            ofx++;
            lastTileValue = getCollision(cameraX + playerX - 16 + ofx * 8, cameraY + playerY - 24);
        }
        if (facing == 0) {
            playerX = ((cameraX + playerX - 16 + ofx * 8) / 8) * 8 - cameraX + 18;
        } else {
            playerX = ((cameraX + playerX - 16 + ofx * 8) / 8) * 8 - cameraX + 18;
            playerX += 4;
        }
    }

    public static boolean isWalkable(int ofx, int ofy) {
        lastTileValue = getCollision(cameraX +  ofx, cameraY + ofy);
        if ((!canClimb && lastTileValue == 17) || lastTileValue == 0 || lastTileValue == 11) {
            return true;
        }

        if (lastTileValue == -2) {
            gameOver = true;
        }
        return false;
    }

    private static void setKeyFor(int tgL) {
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

    private static void setEnemyType(int type, int k) {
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
        lastTileValue = getCollision(cameraX + playerX, cameraY + playerY);
        if (lastTileValue != -2 && lastTileValue != 5 && lastTileValue != 15 && lastTileValue != 3 && lastTileValue != 13 && (!canClimb || lastTileValue != 17)) {
            int pdx = 0;
            int dx = 0;
            playerY += 4;
            player.setAnimation(8 + facing);
            bowDrawn = false;
            falling = true;
            jumping = false;
            fallStartY = playerY + cameraY;
        } else {
            // Walk up the column until a free tile is found, then stand on it.
            int mbi = (cameraX + playerX) / 8;
            // mapData is indexed [column][row], and mapHeight / 8 is the row count. The walk runs
            // only while the row stays strictly inside 0..count. If the start row is out of range
            // or the walk reaches the edge, the player is left where it was.
            int mbj = (cameraY + playerY) / 8;
            int l = 0;
            int k = 1;
            if (mbj > 0 && mbj < mapHeight / 8) {
                k = 0;
            }
            while (k == 0) {
                if (canClimb && mapData[mbi][mbj] == 17 || mapData[mbi][mbj] == 15 || mapData[mbi][mbj] == 5
                        || mapData[mbi][mbj] == 3 || mapData[mbi][mbj] == 13) {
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
        int[] bounds = entityBounds((facing == 0 ? 100 : 101), cameraX + playerX + stepX, cameraY + playerY);
        if (player.state == 8 + facing) {
            bounds = entityBounds(102, cameraX + playerX + stepX, cameraY + playerY);
        }

        int count = 0;
        if (walkers != null) {
            count = walkers.length;
        }

        /* Enemies check */
        if (count > 0) {
            for (int i = 0; i < count; i++) {

                if (enemyStates[1][i] == 19 || enemyStates[1][i] == 7) {
                    continue;
                }
                // Warning!
                // Opponent bounding box does not take into account possible character flip
                int[] bounds1 = entityBounds(1, walkers[i].offsetX, walkers[i].offsetY);
                if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
                    // An enemy in state 2, facing the same way as the player, or hit while falling
                    // or invisible dies at once. Otherwise it loses 4 lives, so a walker
                    // starting at 10 needs three hits.
                    if (enemyStates[1][i] == 2 || walkers[i].phase == facing || invisible || falling) {
                        walkers[i].lives = 0;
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
                        enemiesKilled++;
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
                if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
                    if (enemyStates[5][i] == 2 || coins[i].phase == facing || invisible || falling) {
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
                        enemiesKilled++;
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
                if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
                    birds2[i].lives -= 20;
                    if (enemyStates[33][i] != 10) {
                        enemyStates[33][i] = 10;
                        birds2[i].cooldown = 40;
                    } else {
                        enemyStates[33][i] = 3;
                    }
                    if (birds2[i].lives <= 0) {
                        enemyHit = false;
                        enemiesKilled++;
                        currentEventId = 21;
                        gameState = 27;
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
                if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], bounds1[0] - bounds1[2] / 2,
                        bounds1[1] - bounds1[3], bounds1[2], bounds1[3])) {
                    isHit = true;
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
        // in hurt animation 40 + facing, while bowDrawn, or invisible.
        int[] bounds = entityBounds(99, cameraX + playerX + stepX, cameraY + playerY);

        if (enemyID == 1) {
            int[] haz = entityBounds((walkers[index].phase == 0 ? 110 : 111), walkers[index].offsetX, walkers[index].offsetY);
            if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn && !invisible) {
                    addEnergy(-30);
                    player.setAnimation(40 + facing);
                    bowDrawn = false;
                    attacking = false;
                }
            }
        }

        if (enemyID == 5) {
            int[] haz = entityBounds((coins[index].phase == 0 ? 110 : 111), coins[index].offsetX, coins[index].offsetY);
            if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn && !invisible) {
                    addEnergy(-35);
                    player.setAnimation(40 + facing);
                    bowDrawn = false;
                    attacking = false;
                    if (coins[index].phase == 0) {
                        if (playerX + 8 <= SCREEN_WIDTH) {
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
            if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn && !invisible) {
                    addEnergy(-20);
                    player.setAnimation(40 + facing);
                    bowDrawn = false;
                    attacking = false;
                    if (birds2[index].phase == 0) {
                        if (playerX + 8 <= SCREEN_WIDTH) {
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
            if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], haz[0] - haz[2] / 2, haz[1] - haz[3], haz[2],
                    haz[3])) {
                if (player.state != 40 + facing && !bowDrawn) {
                    // Crate contact ignores invisibility and acts only while hurt is false. It then
                    // sets hurt and hurtTimer 8, so further contact does nothing until hurt is
                    // cleared again.
                    if (!hurt) {
                        System.out.println("bat bited");
                        addEnergy(-10);
                        player.setAnimation(40 + facing);
                        bowDrawn = false;
                        attacking = false;
                        hurtTimer = 8;
                        hurt = true;
                        if (crates[index].phase == 0) {
                            if (cameraX + 8 <= mapWidth - SCREEN_WIDTH && playerX > 48) {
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
            lastTileValue = getCollision(cameraX + playerX + 12, cameraY + playerY - 32);
            if (lastTileValue == 7 || lastTileValue == 3 || lastTileValue == 13) {
                playerX -= 4;
                continue;
            }
            rroled = true;
        }
        while (!lroled) {
            lastTileValue = getCollision(cameraX + playerX - 12, cameraY + playerY - 32);
            if (lastTileValue == 7 || lastTileValue == 3 || lastTileValue == 13) {
                playerX += 4;
            } else {
                lroled = true;
            }
        }
    }

    public static boolean collidesWithSolid(int x, int y) {
        boolean rt = false;
        int rx = x - 14 + cameraX;
        int ry = y - 48 + cameraY;
        if (facing == 0) {
            rx += 14;
        }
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

                if (x1 >= cameraX && x1 <= cameraX + SCREEN_WIDTH) {
                    int[] rb = entityBounds(i, x1, y1);
                    if (i == 15) {
                        rb = entityBounds(90, x1, y1);
                    }
                    if (intersects(rx, ry, 14, 48, rb[0] - rb[2] / 2, rb[1] - rb[3], rb[2], rb[3])) {
                        if (i == 13) {
                            if (!gameOver2) {
                                gameState = 27;
                                currentEventId = 8;
                            }
                            rt = bosses[j].state == 0;
                            if (bosses[j].state == 0 && gameOver2) {
                                bosses[j].setAnimation(1);
                                hasBonus = false;
                            }
                            break;
                        }
                        if (i == 17) {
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
                            gameState = 27;
                            break;
                        }
                        if (i == 7) {
                            enemyStates[i][j] = 19;
                            // Slot 0 of eventQueue holds the key event from setKeyFor, and type-7
                            // entity j reads slot 1 + j. Event 16 while canClimb leaves gameState
                            // unchanged.
                            currentEventId = eventQueue[1 + j];
                            if (currentEventId == 16 && canClimb) {
                                break;
                            }
                            gameState = 27;
                            break;
                        }
                        if (i == 9) {
                            exitReached = true;
                            break;
                        }
                        rt = true;
                        break;
                    }
                }
            }
        }
        return rt;
    }

    private static void stopMusic() {
        if (currentTrack == -1) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
        } catch (Exception e1) {
        }
        currentTrack = -1;
        System.gc();
        Thread.yield();
        Thread.yield();
        Thread.yield();
    }

    private static void playMusic(int track, int loopCount, boolean restart) {
        if (!audioEnabled) {
            return;
        }
        if (!restart && currentTrack == track) {
            return;
        }
        if (loopCount == -1 && currentTrack == track) {
            return;
        }
        if (currentTrack >= 0) {
            try {
                if (musicPlayer.getState() != Player.CLOSED) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                }
            } catch (Exception e) {}
            currentTrack = -1;
        }
        try {
            InputStream stream = "a".getClass().getResourceAsStream("/" + musicFiles[track]);
            musicPlayer = Manager.createPlayer(stream, musicTypes[track]);
            if (musicPlayer.getState() == Player.UNREALIZED) {
                musicPlayer.realize();
            }
            if (musicPlayer.getState() == Player.REALIZED) {
                musicPlayer.prefetch();
            }
            // 0 means loop forever
            if (loopCount == 0) {
                loopCount = -1;
            }
            musicPlayer.setLoopCount(loopCount);
            if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.start();
            }
            stream.close();
        } catch (Exception e) {}
        currentTrack = track;
    }

    // The game's music: track 0, looping, while sound is on.
    private static void startMusic() {
        playMusic(0, 0, false);
    }

    private static void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[2];
                store.getRecord(1, data, 0);
                highestLevel = data[0];
                store.closeRecordStore();
                return;
            }
            byte[] data = new byte[2];
            data[0] = 0;
            data[1] = 2;
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            highestLevel = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[2];
                data[0] = (byte) highestLevel;
                data[1] = (byte) activationResult;
                store.setRecord(1, data, 0, data.length);
                System.out.println("save rec ok");
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initParticles() {
        particlePositions = new int[5][2];
        particleVelocities = new int[5][2];
        particleLifetimes = new int[5];
    }

    private static void resetParticle(int index) {
        particlePositions[index][0] = -Math.abs(random.nextInt()) % 240 / 3;
        particlePositions[index][1] = Math.abs(random.nextInt()) % 320 * 5 / 3 - 160;
        particleLifetimes[index] = Math.abs(random.nextInt()) % 30 + 5;
    }

    private static void updateParticles() {
        for (int i = 0; i < 5; i++) {
            particlePositions[i][0] += particleVelocities[i][0];
            particlePositions[i][1] += particleVelocities[i][1];
            particleVelocities[i][0] = Math.abs(random.nextInt()) % 5 + 10;
            particleVelocities[i][1] = Math.abs(random.nextInt()) % 5;
            particleVelocities[i][0] += Math.abs(random.nextInt()) % 4 - 2;
            particleVelocities[i][1] += Math.abs(random.nextInt()) % 4 - 2;
            particleLifetimes[i]--;
            if (particleLifetimes[i] <= 0 || particlePositions[i][0] > 320 || particlePositions[i][1] > 426) {
                resetParticle(i);
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 5; i++) {
            sprites[11].drawFrame(11, Math.abs(random.nextInt()) % 5, particlePositions[i][0], particlePositions[i][1],
                    graphics);
        }
    }

    private static void initArrows() {
        arrows = new int[100][6];
    }

    private void drawArrows(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 100; i++) {
            if (arrows[i][0] != 0) {
                int x = arrows[i][1] - cameraX;
                int y = arrows[i][2] - cameraY;
                System.out.println("ax" + x + ": " + y);
                graphics.drawImage(arrowImage, x, y, 0);
            }
        }
    }

    private static void updateArrows() {
        for (int i = 0; i < 100; i++) {
            if (arrows[i][0] == 1) {
                int x = arrows[i][1];
                int y = arrows[i][2];
                if (x < arrows[i][3] && y < arrows[i][4]) {
                    // the arrow has landed on its target
                    arrows[i][0] = 2;
                    int[] box = entityBounds(99, cameraX + playerX, cameraY + playerY);
                    if (intersects(box[0], box[1], box[2], box[3], arrows[i][1], arrows[i][2], 3, 3)
                            && player.state != 40 + facing && !invisible && !invisibilityRecharging) {
                        addEnergy(-50);
                        player.setAnimation(40 + facing);
                    }
                } else {
                    arrows[i][1]--;
                    arrows[i][2] -= 16;
                }
            }
        }
    }

    private static void spawnArrow() {
        for (int i = 0; i < 100; i++) {
            if (arrows[i][0] == 0) {
                if (i == 0) {
                    arrows[i][3] = playerX + cameraX;
                    arrows[i][4] = playerY + cameraY - 60;
                } else {
                    arrows[i][3] = playerX + cameraX + random.nextInt() % 16;
                    arrows[i][4] = playerY + cameraY - 24 + random.nextInt() % 16;
                }
                arrows[i][1] = arrows[i][3] + 20;
                arrows[i][2] = arrows[i][4] + 320;
                System.out.println("g arrow " + i);
                arrows[i][0] = 1;
                return;
            }
        }
    }

    private static void loadTextBox(int section, int align) {
        clearText();
        readSection("/w", section, null);
        int width;
        if (align == 1) {
            width = 200;
        } else {
            width = 240;
        }
        layoutText(font, align, width, 280);
        textPage = 0;
    }

    private static void loadText(int section, int align, int width, int height) {
        clearText();
        readSection("/w", section, null);
        layoutText(font, align, width, height);
        textPage = 0;
    }

    private static void clearText() {
        textLength = 0;
        textChars = null;
        lineStarts = null;
        pageStarts = null;
        scrollOffset = -1;
    }

    private static void layoutText(Font font, int align, int width, int height) {
        if (textChars == null) {
            throw new NullPointerException();
        }
        boxWidth = width;
        boxHeight = height;
        char[] chars = textChars;
        textAlign = align;
        int[] starts = new int[100];
        int[] ends = new int[100];
        int[] pages = new int[30];
        int[] sections = new int[100];
        int lineTotal = 0;
        int pageTotal = 0;
        int pos = 0;
        int sectionTotal = 0;
        int lineWidth = 0;
        int y = boxHeight;
        int length = textLength;
        boolean brokeOnEscape = false;
        boolean newSection = true;
        if (wrapMode == 0) {
            // break lines at any character
            while (pos < length) {
                starts[lineTotal++] = pos;
                if (y >= boxHeight) {
                    pages[pageTotal++] = lineTotal;
                    y = lineHeight - 3;
                    if (newSection) {
                        sections[sectionTotal++] = pageTotal;
                        newSection = false;
                    }
                }
                int w = font.charWidth(chars[pos]);
                while (w < boxWidth && pos < length) {
                    char c = chars[pos++];
                    if (c == '\\') {
                        char next = chars[pos];
                        if (next == escapeChars[0]) {
                            pos++;
                            brokeOnEscape = true;
                            break;
                        }
                        if (next == escapeChars[1]) {
                            pos++;
                            brokeOnEscape = true;
                            y = boxHeight;
                            newSection = true;
                            break;
                        }
                    }
                    w += font.charWidth(chars[pos < length ? pos : length - 1]);
                }
                ends[lineTotal - 1] = brokeOnEscape ? pos - 2 : pos;
                brokeOnEscape = false;
                y += lineHeight;
            }
        } else {
            // break lines at spaces
            int lineStart = 0;
            int lineEnd = 0;
            int wordWidth = 0;
            while (pos < length) {
                starts[lineTotal++] = lineStart;
                if (y >= boxHeight) {
                    pages[pageTotal++] = lineTotal;
                    y = lineHeight - 3;
                    if (newSection) {
                        sections[sectionTotal++] = pageTotal;
                        newSection = false;
                    }
                }
                while (pos < length) {
                    char c = chars[pos++];
                    if (c == '\\') {
                        char next = chars[pos];
                        if (next == escapeChars[0]) {
                            pos++;
                            brokeOnEscape = true;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                        if (next == escapeChars[1]) {
                            pos++;
                            y = boxHeight;
                            brokeOnEscape = true;
                            newSection = true;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c == ' ' || pos >= length) {
                        if (lineWidth + wordWidth > boxWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            pos--;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        lineStart = pos;
                        lineEnd = pos - 1;
                    }
                    wordWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
                }
                if (pos >= length && !brokeOnEscape) {
                    lineEnd = length;
                }
                brokeOnEscape = false;
                ends[lineTotal - 1] = lineEnd;
                y += lineHeight;
            }
        }
        lineStarts = new int[lineTotal];
        System.arraycopy(starts, 0, lineStarts, 0, lineTotal);
        lineEnds = new int[lineTotal];
        System.arraycopy(ends, 0, lineEnds, 0, lineTotal);
        pageStarts = new int[pageTotal];
        System.arraycopy(pages, 0, pageStarts, 0, pageTotal);
        sectionStarts = new int[sectionTotal];
        System.arraycopy(sections, 0, sectionStarts, 0, sectionTotal);
        lineCount = lineTotal;
        menuItemCount = pageTotal;
        textHeight = lineHeight * lineTotal + 10;
    }

    private static void readSection(String path, int section, String suffix) {
        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            int tagLength = sectionTags[section].length;
            char[] tag;
            if (section == 5) {
                int baseLength = tagLength;
                tag = new char[tagLength += suffix.length()];
                System.arraycopy(sectionTags[section], 0, tag, 0, baseLength);
                char[] suffixChars = suffix.toCharArray();
                System.arraycopy(suffixChars, 0, tag, baseLength, suffixChars.length);
            } else {
                tag = new char[tagLength];
                System.arraycopy(sectionTags[section], 0, tag, 0, tagLength);
            }
            char[] closingTag = new char[10];
            char[] buffer = new char[1024];
            int tagPos = 0;
            int count = 0;
            boolean inSection = false;
            boolean sectionEnded = false;
            boolean started = false;
            // skip the byte order mark
            readChar(stream);
            try {
                while (true) {
                    char ch;
                    if ((ch = readChar(stream)) != '\n' && ch != '\r') {
                        if (ch == '<') {
                            if ((ch = readChar(stream)) == '/') {
                                do {
                                    closingTag[tagPos++] = readChar(stream);
                                } while (closingTag[tagPos - 1] != '>');
                                if (--tagPos == tagLength) {
                                    for (int i = 0; i < tagPos; i++) {
                                        if (closingTag[i] != tag[i]) {
                                            tagPos = 0;
                                            break;
                                        }
                                    }
                                    if (tagPos != 0) {
                                        if (inSection) {
                                            sectionEnded = true;
                                        } else {
                                            inSection = true;
                                        }
                                    }
                                }
                                tagPos = 0;
                            }
                        } else if (inSection) {
                            started = true;
                        }
                        if (inSection && started) {
                            if (sectionEnded) {
                                break;
                            }
                            buffer[count++] = ch;
                        }
                    }
                }
            } catch (EOFException e) {}
            stream.close();
            textChars = null;
            textLength = count;
            textChars = new char[textLength];
            System.arraycopy(buffer, 0, textChars, 0, textLength);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    private static void drawTextPage(Graphics graphics, int page, int x, int y) {
        int lineY = y;
        char[] chars = textChars;
        int line = pageStarts[page - 1];
        int lastLine = page < menuItemCount ? pageStarts[page] - 1 : lineCount;
        Font font = graphics.getFont();
        switch (textAlign) {
            case 3:
                // centred
                do {
                    int start = lineStarts[line - 1];
                    int length;
                    if ((length = lineEnds[line - 1] - start) != 0) {
                        graphics.drawChars(chars, start, length, x + (boxWidth - font.charsWidth(chars, start, length)) / 2,
                                lineY, 20);
                    }
                    lineY += lineHeight;
                } while (line++ < lastLine);
                return;
            case 4:
                {
                    // centred, scrolling upwards through the whole text
                    int scrollLine = pageStarts[0];
                    int total = lineCount;
                    int bottom = y + boxHeight;
                    scrollOffset = scrollOffset >= 0 && scrollOffset <= textHeight + boxHeight ? scrollOffset + 1
                            : lineHeight;
                    int scrollY = bottom - scrollOffset;
                    graphics.setClip(x, y, boxWidth, boxHeight);
                    do {
                        int start = lineStarts[scrollLine - 1];
                        int length;
                        if ((length = lineEnds[scrollLine - 1] - start) != 0 && scrollY > y - lineHeight
                                && scrollY < bottom) {
                            graphics.drawChars(chars, start, length,
                                    x + (boxWidth - font.charsWidth(chars, start, length)) / 2, scrollY, 20);
                        }
                        scrollY += lineHeight;
                    } while (scrollLine++ < total);
                    if (scrollY < y + 40) {
                        fadingOut = true;
                    }
                    if (scrollY < y - 10) {
                        labelHidden = true;
                        return;
                    }
                    break;
                }
            default:
                do {
                    int start = lineStarts[line - 1];
                    int length;
                    if ((length = lineEnds[line - 1] - start) != 0) {
                        graphics.drawChars(chars, start, length, x, lineY, 20);
                    }
                    lineY += lineHeight;
                } while (line++ < lastLine);
                break;
        }
    }

    // Reads one little-endian UTF-16 character.
    private static char readChar(DataInputStream stream) throws IOException {
        int low = stream.read();
        int high = stream.read();
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (char) ((high << 8) + (low << 0));
    }

    private void drawDialog(Graphics graphics) {
        graphics.drawImage(backgroundImage, 32, 16, 0);
        for (int slot = 0; slot < 3; slot++) {
            int kind = introFrames[introFrame][slot * 2];
            if (kind != -1) {
                int value = introFrames[introFrame][slot * 2 + 1];
                int offsetX = slotOffsets[slot];
                if (kind == 3) {
                    offsetX = slotOffsets[0];
                } else if (kind == 4) {
                    offsetX = slotOffsets[2];
                }
                if (kind == 5) {
                    int[] markerShift = new int[3];
                    markerShift[1] = -1;
                    markerShift[2] = -1;
                    if (value == markerValues[0]) {
                        graphics.drawImage(logo51Image, 32 + offsetX + markerShift[slot], 89, 17);
                    } else if (value != markerValues[1]) {
                        if (value != markerValues[2]) {
                            continue;
                        }
                        graphics.drawImage(altSignImage, 32 + offsetX + markerShift[slot], 88, 17);
                    } else {
                        graphics.drawImage(logoImages[kind], 32 + offsetX, 116, 3);
                    }
                } else {
                    graphics.drawImage(logoImages[kind], 32 + offsetX, 16 + value + 100, 3);
                }
            }
        }
    }

    private static byte[] readAll(InputStream stream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8];
        try {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
        } finally {
            try {
                output.close();
                stream.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return output.toByteArray();
    }

    public final void sendRequest(String path) {
        InputStream stream = null;
        try {
            requestDone = false;
            httpConnection = null;
            // The gateway comes from the app property Order-Gateway, this address when it is absent.
            String gateway = uMIDlet.instance.getAppProperty("Order-Gateway");
            httpConnection = (HttpConnection) Connector.open((gateway != null ? gateway : "http://10.0.0.172") + path);
            httpConnection.setRequestProperty("X-Online-Host", "games.example");
            if (httpConnection.getResponseCode() == 200) {
                stream = httpConnection.openInputStream();
                byte[] data = readAll(stream);
                String body = new String(data, "UTF-8").replace('\r', ' ').replace('\n', ' ');
                int index = body.indexOf("et=");
                String result = body.substring(index + 3, index + 4);
                String status = body.substring(body.indexOf("tatus=") + 6);
                requestStatus = Integer.parseInt(result.trim());
                errorCode = Integer.parseInt(status.trim());
                stream.close();
                httpConnection.close();
                stream = null;
                httpConnection = null;
            } else {
                httpConnection.close();
                requestStatus = 1;
                errorCode = 9601;
                requestDone = true;
                return;
            }
        } catch (Exception e) {
            requestStatus = 1;
            errorCode = 9999;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception e) {}
        }
        requestDone = true;
    }
}
