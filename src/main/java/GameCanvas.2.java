import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static String errorCodeText = "";
    public Thread loginThread;
    private static int activationResult;
    public boolean running = true;
    public static int keyEvents;
    public static int frame;
    public static int animationTick;
    private static Font font;
    public static Random random;
    public static DataInputStream mapStream;
    public static int frame2;
    public static int killCount;
    public static int animTick;
    public static int level;
    public static int spawnTimer;
    public static boolean needsRedraw;
    public static boolean switchingMap;
    public static boolean exitRequested;
    public static boolean hasSave;
    public static boolean alive;
    public static boolean dying;
    public static int hurtTimer;
    public static String levelName;
    public static String recordStoreName;
    public static boolean scrollingMode;
    public static boolean cameraMoved;
    public static boolean landed;
    public static boolean wallClinging;
    public static boolean crouching;
    public static boolean climbing;
    public static boolean bowDrawn;
    public static boolean jumpFlag;
    public static boolean dashing;
    public static boolean gameOver;
    public static boolean exitReached;
    public static boolean attacking;
    public static boolean jumping;
    public static boolean playerDead;
    public static boolean canClimb;
    public static boolean onSpecialTile;
    public static boolean blockedStab;
    public static boolean fadeDone;
    public static boolean cheatMode;
    public static boolean powerUpFading;
    public static int speechTimer;
    public static int damageTimer;
    public static boolean enemyHit;
    public static boolean fadingOut;
    public static boolean labelHidden;
    public static int fadeStartFrame;
    public static int lastTileValue;
    public static int lastTile;
    public static int tileBelow;
    public static int stageBonus;
    public static int enemiesKilled;
    public static int killGoal;
    public static final int killGoalsPerLevel[];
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
    public static String menuItems[];
    public static String pauseItems[];
    public static String footerRight;
    public static String footerLeft;
    public static int hitCount;
    public static int levelIndex;
    public static int highestLevel;//记录当前玩家通关的最高关卡
    public static final String levelFiles[];
    public static final String tilesetPaths[];
    public static final int levelFlags[];
    public static final int levelStages[];
    public static byte mapData[][];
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
    public static int lungeStartY;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int playerCenterOffset;
    public static int stepY;
    public static int facing; //方向，0朝右，1朝左
    public static int lifeCount;
    public static int startDelay;
    public static int maxLives;//玩家剩余生命
    public static int bonusCount;
    public static int bonusFrame;
    public Image splashImage;
    public Image starImage;
    public Image tileImage;
    public Image effectImage;
    public Image backBuffer;
    public Image bookImage;
    public Image arrowImage;
    public Image bossImage;
    public Image backgroundImage = null;
    public Image logoImages[];
    public Image logo51Image = null;
    public Image altSignImage = null;
    public Graphics backBuffer2;
    public static int prevPhase;
    public static int minutes;
    public static int currentPhase;
    public static boolean menuOpen;
    public static byte deathCode;
    public static byte exitState;
    public static byte lastState;
    public static byte loadedState;
    public static Sprite sprites[];
    public static AnimatedSprite player;
    public static AnimatedSprite companion;
    public static AnimatedSprite guardA;
    public static AnimatedSprite guardB;
    public static AnimatedSprite tower;
    public static AnimatedSprite flyer;
    public static AnimatedSprite blob;
    public static AnimatedSprite gateA;
    public static AnimatedSprite exitItem;
    public static boolean audioEnabled;
    private static int menuItemCount;
    private static int lineHeight;
    public static int eventQueue[];
    public static int eventDelay;
    public static int frameIndex;
    public int frameDelays[][];
    public HttpConnection httpConnection;
    public static boolean requestDone;
    public static int requestStatus;
    public static int errorCode;
    public static boolean requestFailed;

    private void drawState(Graphics graphics) {
        lastCameraX = cameraX;//保存镜头所在的坐标
        lastCameraY = cameraY;
        int i;
        switch(deathCode) {
        case -1:
            return;

        case 0: // '\0'
            lineHeight = font.getHeight() + 3; //计算屏幕上一行文本的高度
            sprites = new Sprite[15];  //为15个分配存储空间
            loadStage();
            random = new Random();  //初始化随机数种子
            try
            {
                splashImage = Image.createImage("/splash.png");//载入开始的第一张画面
                starImage = Image.createImage("/star.png");
            }
            catch(Exception E) { }
            animTick = 0;
            deathCode = 2;
            return;

        case 1: // '\001'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString(loadingText, 120, 150, 17);
            if(frame != 0)
                deathCode = loadedState;
            return;

        case 2: // '\002'
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 170, 3);
            graphics.fillRect(0, 0, 240, 10);
            graphics.fillRect(0, 150, 240, 170);
            graphics.drawImage(starImage, 120, 180, 17);
            graphics.setClip(154, 192, 16, 16);
            graphics.drawImage(starImage, 14, 180, 20);
            animTick++;
            if(animTick > 30)
            {
                deathCode = 5;
                return;
            }
            break;

        case 5: // '\005'
            deathCode = 6;
        case 6: // '\006'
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
            if((frame & 0x10) != 0 || (frame & 0x20000) != 0)
            {
                audioEnabled = false;
                deathCode = 3;
            }
            if((frame & 0x40000) != 0)
            {
                audioEnabled = true;
                deathCode = 3;
            }
            return;

        case 3: // '\003'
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
            deathCode = 4;
        case 4: // '\004'
            // 逐帧播放logo动画，每帧停留的时间取自frameDelays
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawIntroFrame(graphics);
            try {
                Thread.sleep(frameDelays[frameIndex][6]);
            } catch (Exception E) {
            }
            frameIndex++;
            if(frameIndex >= frameDelays.length)
                deathCode = 7;
            return;

        case 7: // '\007'
            deathCode = 8;
            backgroundImage = null;
            logoImages = null;
            logo51Image = null;
            altSignImage = null;
            frameDelays = null;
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

            clearMapData();
            System.gc();
            for ( i = 0; i < 15; i++)
            {
                unloadObjectSet(i);
            }
            System.gc();
            Thread.yield();
            Thread.yield();
            Thread.yield();
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception E) {
            }
            frame2 = 0;
            animTick = 0;
            keyEvents = 0;
            frame = 0;
            animationTick = 0;
        case 8: // '\b'
            // 主菜单
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 0, 17);
            animTick++;
            graphics.setColor(0xffffff);
            {
                String item = menuItems[frame2];
                int halfHeight = font.getHeight() / 2;
                if(frame2 == 3)
                    item = item + " " + (audioEnabled ? soundOnText : soundOffText);
                if(frame2 == 2)
                    graphics.setColor(0xff0000);
                else
                    graphics.setColor(0xffffff);
                graphics.drawString(item, 120, 270, 17);
                int step = animTick / 2;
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
            playTrack(0, -1, false);
            if((frame & 4) != 0)
                frame2--;
            if((frame & 8) != 0)
                frame2++;
            if(frame2 < 0)
                frame2 = 6;
            if(frame2 >= 7)
                frame2 = 0;
            if((frame & 0x10) != 0 || (frame & 0x20000) != 0)
            {
                switch(frame2)
                {
                case 0:
                    animTick = 0;
                    deathCode = 13;
                    maxLives = 3;
                    if(hasSave)
                        saveStage();
                    break;

                case 1:
                    if(activationResult != 2 && !running)
                        break;
                    animTick = 0;
                    maxLives = 3;
                    deathCode = 15;
                    frame2 = 0;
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
                    deathCode = 9;
                    break;

                case 5:
                    deathCode = 11;
                    break;

                case 6:
                    deathCode = 42;
                    break;
                }
            }
            if(animTick > 400000)
                animTick = 0;
            return;

        case 9: // '\t'
            deathCode = 10;
            animTick = 0;
            showMessage(0, 1);
        case 10: // '\n'
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            drawTextLines(graphics, killCount + 1, 20, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString(footerLeft, 2, 318, 36);
            graphics.drawString(footerRight, 238, 318, 40);
            if((frame & 0x10) != 0 || (frame & 0x20000) != 0)
                killCount++;
            if((frame & 1) != 0)
                killCount--;
            if((frame & 2) != 0)//向下按
                killCount++;
            if(killCount < 0)
                killCount = menuItemCount - 1;
            if(killCount > menuItemCount - 1)
                killCount = 0;
            if((frame & 0x40000) != 0)
            {
                if(animTick == 0)
                    animTick = 3;
                exitState = 7;
            }
            if(animTick > 0)
                animTick--;
            if(animTick != 1)
                return;
            deathCode = exitState;
            return;

        case 11: // '\013'
            deathCode = 12;
            showMessage(2, 1);
            animTick = 0;
        case 12: // '\f'
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            drawTextLines(graphics, killCount + 1, 20, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(footerRight, 238, 318, 40);
            if((frame & 0x40000) != 0)
                deathCode = 7;
            return;

        case 13: // '\r'
            deathCode = 14;
            try
            {
                splashImage = Image.createImage("/B_01.png");
                starImage = Image.createImage("/A_01.png");
            }
            catch(Exception E) { }

            animTick = 0;
            frame2 = 0;
            showTextAt(9, 4, 198, 140);
            fadingOut = false;
            labelHidden = false;
        case 14: // '\016'
            // 剧情画面，按任意键翻到下一页
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 88, 3);
            graphics.drawImage(starImage, 120, 240, 3);
            {
                boolean keyPressed = false;
                if(frame != 0)
                    keyPressed = true;
                if(animTick < 30)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 8, 240, ((30 - animTick) * 152) / 60);
                    graphics.fillRect(0, 160 - ((30 - animTick) * 152) / 60, 240, ((30 - animTick) * 152) / 60);
                } else
                if(animTick > 30 && fadingOut)
                {
                    int fadeTick = animTick - fadeStartFrame;
                    graphics.setColor(0);
                    graphics.fillRect(0, 96 - (fadeTick * 152) / 60, 240, (fadeTick * 152) / 60);
                    graphics.fillRect(0, 96, 240, (fadeTick * 152) / 60);
                    if(fadeTick > 30)
                    {
                        if(frame2 < 3)
                        {
                            frame2++;
                            fadingOut = false;
                            labelHidden = false;
                            animTick = 0;
                            showTextAt(9 + frame2, 4, 198, 120);
                            try
                            {
                                splashImage = Image.createImage("/B_0" + (frame2 + 1) + ".png");
                            }
                            catch(Exception E) { }
                        } else
                        {
                            frame2 = 0;
                            levelIndex = frame2;
                            stageBonus = levelStages[levelIndex];
                            deathCode = 16;
                        }
                    }
                }
                if(keyPressed)
                {
                    if(frame2 < 3)
                    {
                        frame2++;
                        fadingOut = false;
                        labelHidden = false;
                        animTick = 0;
                        showTextAt(9 + frame2, 4, 198, 120);
                        try
                        {
                            splashImage = Image.createImage("/B_0" + (frame2 + 1) + ".png");
                        }
                        catch(Exception E) { }
                    } else
                    {
                        frame2 = 0;
                        levelIndex = frame2;
                        stageBonus = levelStages[levelIndex];
                        deathCode = 16;
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            if(!labelHidden)
                drawTextLines(graphics, killCount + 1, 20, 155);
            if(!fadingOut)
                fadeStartFrame = animTick;
            animTick++;
            return;

        case 15: // '\017'
            if((frame & 0x1) != 0)
                frame2--;
            if((frame & 0x2) != 0)
                frame2++;
            if(frame2 < 0) frame2 = 7;
            if(frame2 > 7) frame2 = 0;

            if(((frame & 0x10) == 0 && (frame & 0x20000) == 0) || frame2 > highestLevel)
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

                graphics.drawString(">", 80, 15 + frame2 * 20, 0); //画游标
                return;
            }
            levelIndex = frame2;
            stageBonus = levelStages[levelIndex];
            deathCode = 16;
            return;

        case 16: // '\020'
            stopMusic();
            animTick = 0;
            deathCode = 17;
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
            clearMapData();
            System.gc();
            for( i = 0; i < 15; i++)
            {
                unloadObjectSet(i);
            }

            System.gc();
            Thread.yield();
            Thread.yield();
            Thread.yield();
        case 17: // '\021'
            // 分步加载关卡资源并画进度条
            if(animTick == 2)
            {
                System.gc();
                for(i = 0; i < 15; i++)
                {
                    loadObjectSet(i);
                }
            } else
            if(animTick == 4)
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
            if(animTick == 8)
            {
                clearMapData();
                levelName = levelFiles[levelIndex];
                try
                {
                    mapStream = new DataInputStream(levelName.getClass().getResourceAsStream(levelName));
                    loadMapData(mapStream);
                }
                catch(Exception E) { }
                playerCenterOffset = 0;
                stepY = 0;
                facing = levelFlags[levelIndex] == 1 ? 0 : 1;
                player.setAnimation(0 + facing);
                lifeCount = 2;
                needsRedraw = true;
            } else
            if(animTick == 10)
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
                    backBuffer2 = backBuffer.getGraphics();
                    bookImage = Image.createImage("/book.png");
                    arrowImage = Image.createImage("/arrow1.png");
                    if(stageBonus == 8)
                        bossImage = Image.createImage("/boss.png");
                    starImage = Image.createImage("/top.png");
                }
                catch(Exception E) { }
            } else
            if(animTick == 12)
            {
                initLevel(levelIndex);
                initLevelState();
                initLevelObjects();
            } else
            if(animTick == 15)
            {
                startDelay = 100;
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
                dashing = false;
                gameOver = false;
                exitReached = false;
                attacking = false;
                canClimb = false;
                blockedStab = false;
                enemiesKilled = 0;
                killGoal = killGoalsPerLevel[levelIndex];
                fadeDone = true;
                hitCount = 0;
                cheatMode = false;
                powerUpFading = false;
                enemyHit = false;
                cooldown = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            {
                int progress = animTick > 20 ? 20 : animTick;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xff0000);
                graphics.fillRect(21, 301, progress * 10, 2);
            }
            animTick++;
            if(animTick > 23)
                deathCode = 33;
            return;

        case 18: // '\022'
            animTick++;
            if(hurtTimer > 0)
                hurtTimer--;
            if(hurtTimer <= 0)
                alive = false;
            if(eventQueue[0] != 0)
            {
                eventDelay++;
                if(eventDelay > 4)
                {
                    deathCode = 27;
                    currentEventId = eventQueue[0];
                    eventQueue[0] = 0;
                }
            }
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }

            if(scrollingMode)
            {
                if((animationTick & 4) != 0)
                    cameraX -= 16;
                if((animationTick & 8) != 0)
                    cameraX += 16;

                if((animationTick & 1) != 0)
                    cameraY -= 16;
                if((animationTick & 2) != 0)
                    cameraY += 16;

            } else
            {
                if((frame & 0x8000) != 0 && !enemyHit && !powerUpFading)
                {
                    cheatMode = true;
                    speechTimer = 8;
                    try
                    {
                        Sprite.images[0] = Image.createImage("/people2.png");
                    }
                    catch(Exception E) { }
                }

                if((frame & 0x20) != 0)
                {
                    deathCode = 19;
                    return;
                }

                if((frame & 0x10) != 0 && !dashing && !bowDrawn && !climbing && !jumping && !playerDead)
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

                if((frame & 0x8) != 0 && attacking && facing != 0)
                {
                    facing = 0;
                    bonusCount = 0;
                    player.setAnimation(22 + facing);
                }

                if((animationTick & 8) != 0 && climbing)
                {
                    boolean leaveClimb = false;
                    if(facing != 0) facing = 0;
                    playerCenterOffset = 4;

                    lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY);
                    tileBelow = getCollision(cameraX + playerX + playerCenterOffset, (cameraY + playerY) - 24);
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
                        lastTile = getCollision(cameraX + playerX + 14 + playerCenterOffset, (cameraY + playerY) - 24);
                        if(lastTile == 9)
                        {
                            if((cameraX + playerCenterOffset > mapWidth - 240) || (playerX <= 48))
                            {
                                playerX += playerCenterOffset;
                            } else
                            {
                                cameraX += playerCenterOffset;
                            }
                        }
                    }
                }
                if((frame & 8) != 0 && playerDead && facing != 0)
                {
                    facing = 0;
                    bonusCount = 0;
                    player.setAnimation(30 + facing);
                    snapToTile();
                }
                if((frame & 8) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead && facing != 0)
                {
                    facing = 0;
                    bonusCount = 0;
                    player.setAnimation(crouching ? 24 : 0);
                }
                if((animationTick & 8) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 0)
                    {
                        facing = 0;
                        bonusCount = 0;
                        player.setAnimation(crouching ? 24 : 0);
                    }
                    if(player.state == 0)
                        player.setAnimation(2);
                    if(player.state == 24)
                        player.setAnimation(26);
                    playerCenterOffset = crouching ? 4 : 8;
                    boolean water = isHazardAt(playerX + playerCenterOffset + 12, playerY);
                    boolean wall = isWalkable2(playerX + playerCenterOffset + 12, playerY);
                    if(!crouching && water)
                    {
                        water = false;
                        lastTile = getCollision(cameraX + playerX + playerCenterOffset + 12, cameraY + playerY - 48);
                        if((!canClimb && lastTile == 17) || lastTile == 0 || lastTile == 11 || lastTile == 9)
                            water = true;
                    }
                    if(water)
                    {
                        int steps = Math.abs(playerCenterOffset / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX + 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        dashing = true;
                        lungeStartY = playerY + cameraY;
                        playerCenterOffset = 20;
                    }

                    if(water || wall)
                        if((cameraX + playerCenterOffset > mapWidth - 240) || (playerX <= 48))
                        {
                            playerX += playerCenterOffset;
                        } else
                        {
                            cameraX += playerCenterOffset;
                        }
                }

                if((frame & 4) != 0 && attacking && facing != 1)
                {
                    facing = 1;
                    bonusCount = 0;
                    player.setAnimation(22 + facing);
                }
                if((animationTick & 4) != 0 && climbing)
                {
                    boolean leaveClimb = false;
                    playerCenterOffset = -4;
                    lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY);
                    tileBelow = getCollision(cameraX + playerX + playerCenterOffset, (cameraY + playerY) - 24);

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
                        lastTile = getCollision(cameraX + playerX - 14 + playerCenterOffset, (cameraY + playerY) - 24);
                        if(lastTile == 9)
                        {
                            if((cameraX + playerCenterOffset < 0) || (playerX >= 240 - 48))
                            {
                                playerX += playerCenterOffset;
                            } else
                            {
                                cameraX += playerCenterOffset;
                            }
                        }
                    }
                }
                if((frame & 4) != 0 && playerDead && facing != 1)
                {
                    facing = 1;
                    bonusCount = 0;
                    player.setAnimation(30 + facing);
                    snapToTile();
                }

                if((frame & 4) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead && facing != 1)
                {
                    facing = 1;
                    bonusCount = 0;
                    player.setAnimation(crouching ? 25 : 1);
                }
                if((animationTick & 4) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 1)
                    {
                        facing = 1;
                        bonusCount = 0;
                        player.setAnimation(crouching ? 25 : 1);
                    }
                    if(player.state == 1)
                        player.setAnimation(3);
                    if(player.state == 25)
                        player.setAnimation(27);
                    playerCenterOffset = crouching ? -4 : -8;
                    boolean water = isHazardAt(playerX + playerCenterOffset - 12, playerY);
                    boolean wall = isWalkable2(playerX + playerCenterOffset - 12, playerY);
                    if(!crouching && water)
                    {
                        water = false;
                        lastTile = getCollision(cameraX + playerX + playerCenterOffset - 12, cameraY + playerY - 48);
                        if((!canClimb && lastTile == 17) || lastTile == 0 || lastTile == 11 || lastTile == 9)
                            water = true;
                    }
                    if(water)
                    {
                        int steps = Math.abs(playerCenterOffset / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX - 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        dashing = true;
                        lungeStartY = playerY + cameraY;
                        playerCenterOffset = -20;
                    }
                    if(water || wall)
                    {
                        if((cameraX + playerCenterOffset < 0) || (playerX >= 240 - 48))
                        {
                            playerX += playerCenterOffset;
                        } else
                        {
                            cameraX += playerCenterOffset;
                        }
                    }
                }
                if((frame & 0x4000) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 0)
                    {
                        facing = 0;
                        bonusCount = 0;
                    }
                    if(player.state != 24)
                        player.setAnimation(24);
                    crouching = true;
                }

                if((animationTick & 0x4000) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(player.state == 24)
                        player.setAnimation(26);
                    playerCenterOffset = 4;
                    boolean water = isHazardAt(playerX + playerCenterOffset + 12, playerY);
                    boolean wall = isWalkable2(playerX + playerCenterOffset + 12, playerY);
                    if(water)
                    {
                        int steps = Math.abs(playerCenterOffset / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX + 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        dashing = true;
                        lungeStartY = playerY + cameraY;
                        playerCenterOffset = 20;
                    }
                    if(water || wall)
                    {
                        if((cameraX + playerCenterOffset > mapWidth - 240) || (playerX <= 48))
                        {
                            playerX += playerCenterOffset;
                        } else
                        {
                            cameraX += playerCenterOffset;
                        }
                    }
                }
                if((frame & 0x1000) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(facing != 1)
                    {
                        facing = 1;
                        bonusCount = 0;
                    }
                    if(player.state != 25)
                        player.setAnimation(25);
                    crouching = true;
                }
                if((animationTick & 0x1000) != 0 && !dashing && !bowDrawn && !climbing && !attacking && !jumping && !playerDead)
                {
                    if(player.state == 25)
                        player.setAnimation(27);
                    playerCenterOffset = -4;
                    boolean water = isHazardAt(playerX + playerCenterOffset - 12, playerY);
                    boolean wall = isWalkable2(playerX + playerCenterOffset - 12, playerY);
                    if(water)
                    {
                        int steps = Math.abs(playerCenterOffset / 4);
                        for(int n = 0; n < steps && (water = !collidesWithSolid(playerX - 4 * n, playerY)); n++);
                    }
                    if(wall)
                    {
                        player.setAnimation(8 + facing);
                        bowDrawn = false;
                        dashing = true;
                        lungeStartY = playerY + cameraY;
                        playerCenterOffset = -20;
                    }
                    if(water || wall)
                        if((cameraX + playerCenterOffset < 0) || (playerX >= 240 - 48))
                        {
                            playerX += playerCenterOffset;
                        } else
                        {
                            cameraX += playerCenterOffset;
                        }
                }

                if((frame & 2) != 0 && playerDead)
                {
                    player.setAnimation(32);
                    boolean waterFound = false;
                    for(int n = 0; n < 3 && !(waterFound = isWaterAt(playerX - 16 - 8 * n, playerY - 24)); n++);
                    if(!waterFound)
                    {
                        player.setAnimation(8 + facing);
                        dashing = true;
                        lungeStartY = playerY + cameraY;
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
                            if(cameraY + stepY > mapHeight - 320)
                            {
                                playerY += stepY;
                            } else
                            {
                                cameraY += stepY;
                            }
                        if(gameOver && blocked && playerY > 320)
                            addEnergy(-100);
                    }
                }
                if((frame & 0x2) != 0 && !playerDead && !dashing && !bowDrawn)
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
                            lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY);
                            tileBelow = getCollision(cameraX + playerX + playerCenterOffset, (cameraY + playerY) + 48);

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
                            lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY);
                            tileBelow = getCollision(cameraX + playerX + playerCenterOffset, (cameraY + playerY) + 48);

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
                if((animationTick & 0x2) != 0 && jumping && !playerDead)
                {
                    jumping = false;
                    playerY += 64;
                    player.setAnimation(8 + facing);
                    bowDrawn = false;
                    dashing = true;
                    lungeStartY = playerY + cameraY;
                    playerCenterOffset = -20;
                }
                if((animationTick & 2) != 0 && climbing)//向下移动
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
                            if(cameraY + stepY > mapHeight - 320)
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
                if((frame & 1) != 0 && jumping && !playerDead)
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

                    bonusFrame = 0;
                    System.out.println("hangup");
                    bowDrawn = false;

                    bumpHead();
                }
                if ((frame & 1) != 0 && !bowDrawn) {
                    if (crouching) {
                        boolean standUp = false;
                        lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY - 48);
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
                        lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY - 40);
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
                        lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY - 48);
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
                            } else if (player.state == 0 + facing && !attacking && !bowDrawn && !dashing)
                            {
                                boolean canJump = false;
                                boolean canGrab = false;
                                lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY - 64);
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
                if((animationTick & 1) != 0 && climbing)
                {
                    boolean leaveClimb = false;

                    lastTile = getCollision(cameraX + playerX + playerCenterOffset, cameraY + playerY - 45);
                    tileBelow = getCollision(cameraX + playerX + playerCenterOffset, (cameraY + playerY - 48) - 45);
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
                if(animationTick == 0)
                {
                    if(player.state == 2 || player.state == 3 || player.state == 2 || player.state == 3)
                        player.setAnimation(0 + facing);
                    if(player.state == 26 || player.state == 27)
                        player.setAnimation(24 + facing);
                    if(player.state == 14 + facing)
                        player.setAnimation(16 + facing);
                    if(player.state == 0 + facing || player.state == 24 + facing)
                        bumpHead();
                    playerCenterOffset = 0;
                    stepY = 0;
                    if(!cameraMoved)
                    {
                        bonusCount = 0;
                        bonusFrame = 0;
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
            if(cameraX > mapWidth - 240)
            {
                playerX += (mapWidth - 240) - cameraX;
                cameraX = mapWidth - 240;
            }
            if(cameraY < 0)
            {
                playerY += cameraY;
                cameraY = 0;
            }
            if(cameraY > mapHeight - 320)
            {
                playerY += (mapHeight - 320) - cameraY;
                cameraY = mapHeight - 320;
            }
            if(playerX < 4)
                playerX = 4;
            if(playerX > 236)
                playerX = 236;
            renderFrame(graphics);
            drawHud(graphics);
            drawDrops(graphics);
            if(currentPhase != prevPhase)
            {
                if(cooldown > 0)
                    cooldown--;
                if(cheatMode)
                {
                    speechTimer--;
                    if(speechTimer <= 0)
                    {
                        cheatMode = false;
                        powerUpFading = true;
                        damageTimer = 10;
                        try
                        {
                            Sprite.images[0] = Image.createImage("/0.png");
                        }
                        catch(Exception E) { }
                    }
                } else
                if(powerUpFading)
                {
                    damageTimer--;
                    if(damageTimer <= 0)
                        powerUpFading = false;
                }
            }
            if(!alive && startDelay <= 0)
            {
                deathCode = 35;
            }
            if(minutes > 2 && stageBonus == 1)
            {
                startDelay = 0;
                deathCode = 35;
            }
            if(stageBonus == 3 && enemiesKilled >= killGoal)
            {
                exitReached = true;
            }
            if(exitReached) {
                if(highestLevel < levelIndex + 1 && highestLevel != 7)
                {
                    highestLevel = levelIndex + 1;
                    saveStage();//保存最新通关信息
                }
                deathCode = 35;
            }
            updateDrops();
            updateAll();
            return;

        case 19: // '\023'
            level = 0;
            savedPlayerX = playerX;
            savedPlayerY = playerY;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            deathCode = 20;
            return;

        case 20: // '\024'
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            } else
            if((frame & 0x10) == 0 && (frame & 0x20) == 0)
            {
                int prevCameraX = cameraX;
                int prevCameraY = cameraY;
                if((animationTick & 4) != 0)
                    cameraX -= 16;
                if((animationTick & 8) != 0)
                    cameraX += 16;
                if((animationTick & 1) != 0)
                    cameraY -= 16;
                if((animationTick & 2) != 0)
                    cameraY += 16;
                int centerX = savedCameraX + savedPlayerX;
                int centerY = savedCameraY + savedPlayerY;
                if(cameraX < centerX - 240)
                    cameraX = centerX - 240;
                if(cameraX > centerX)
                    cameraX = centerX;
                if(cameraY < centerY - 320)
                    cameraY = centerY - 320;
                if(cameraY > centerY)
                    cameraY = centerY;
                if(cameraX < 0)
                    cameraX = 0;
                if(cameraX > mapWidth - 240)
                    cameraX = mapWidth - 240;
                if(cameraY < 0)
                    cameraY = 0;
                if(cameraY > mapHeight - 320)
                    cameraY = mapHeight - 320;
                playerX -= cameraX - prevCameraX;
                playerY -= cameraY - prevCameraY;
                renderFrame(graphics);
                if(level % 5 != 0)
                {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xff00);
                    graphics.fillRect(0, 0, 240, 2);
                    graphics.fillRect(0, 0, 2, 318 - 14);
                    graphics.fillRect(0, 302, 240, 2);
                    graphics.fillRect(238, 0, 2, 318 - 14);
                }
                level++;
                if(level >= 420)
                    level = 0;
            } else
            {
                playerX = savedPlayerX;
                playerY = savedPlayerY;
                cameraX = savedCameraX;
                cameraY = savedCameraY;
                deathCode = 18;
                needsRedraw = true;
                return;
            }
            break;

        case 21: // '\025'
            fadeDone = false;
            animTick = 0;
            scrollStepX = (targetX - cameraX) / 5;
            scrollStepY = (targetY - cameraY) / 5;
            deathCode = 22;
        case 22: // '\026'
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            cameraX += scrollStepX;
            cameraY += scrollStepY;
            renderFrame(graphics);
            updateAll();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 40);
            graphics.fillRect(0, 280, 240, (animTick * 320) / 8);
            if(animTick < 4)
            {
                animTick++;
                return;
            } else
            {
                deathCode = 25;
                return;
            }

        case 23: // '\027'
            scrollStepX = (targetX - offsetX) / 5;
            scrollStepY = (targetY - offsetY) / 5;
            animTick = 0;
            fadeDone = false;
            deathCode = 24;
        case 24: // '\030'
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            cameraX -= scrollStepX;
            cameraY -= scrollStepY;
            renderFrame(graphics);
            updateAll();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 40);
            graphics.fillRect(0, 280, 240, (animTick * 320) / 8);
            if(animTick < 4)
            {
                animTick++;
                return;
            } else
            {
                deathCode = 31;
                fadeDone = true;
                return;
            }

        case 25: // '\031'
            fadeDone = false;
            deathCode = 26;
            gateA.setAnimation(0);
            exitItem.setAnimation(0 + 2);
            canClimb = true;
            animTick = 0;
        case 26: // '\032'
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            updateAll();
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 40);
            graphics.fillRect(0, 280, 240, (animTick * 320) / 8);
            animTick++;
            if(animTick > 20)
            {
                deathCode = 23;
                return;
            }
            break;

        case 27: // '\033'
            deathCode = 28;
            animTick = 0;
            spawnTimer = 0;
            showTextAt(currentEventId, 1, 230, 50);
            frame = 0;
        case 28: // '\034'
            if(animTick < 5)
            {
                animTick++;
                return;
            }
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            if(frame != 0)
            {
                if((frame & 0x10) != 0 || (frame & 0x20000) != 0)
                    killCount++;
                if((frame & 1) != 0)
                    killCount--;
                if((frame & 2) != 0)
                    killCount++;
                if(killCount < 0)
                    killCount = menuItemCount - 1;
                if(killCount > menuItemCount - 1)
                {
                    deathCode = 18;
                    if(currentEventId == 21)
                        exitReached = true;
                    return;
                }
            }
            renderFrame(graphics);
            if(animTick < 20)
            {
                int boxHeight = (animTick * 60) / 20;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 290 - boxHeight / 2, 240, boxHeight);
                graphics.setColor(0xffffff);
                graphics.drawRect(0, 290 - boxHeight / 2, 239, boxHeight - 1);
                animTick += spawnTimer;
                spawnTimer++;
                return;
            }
            animTick = 20;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 260, 240, 60);
            graphics.setColor(0xffffff);
            graphics.drawRect(0, 260, 239, 59);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            drawTextLines(graphics, killCount + 1, 5, 265);
            break;

        case 29: // '\035'
            animTick = 0;
            deathCode = 30;
        case 30: // '\036'
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, (animTick * 320) / 64);
            graphics.fillRect(0, 320 - (animTick * 320) / 64, 240, (animTick * 320) / 64);
            animTick++;
            if(animTick > 8)
            {
                deathCode = 21;
                return;
            }
            break;

        case 31: // '\037'
            animTick = 0;
            deathCode = 32;
        case 32: // ' '
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, ((8 - animTick) * 320) / 64);
            graphics.fillRect(0, 320 - ((8 - animTick) * 320) / 64, 240, ((8 - animTick) * 320) / 64);
            animTick++;
            if(animTick > 8)
            {
                deathCode = 18;
                animationTick = 0;
                frame = 0;
                startMusic();
                return;
            }
            break;

        case 33: // '!'
            animTick = 0;
            deathCode = 34;
        case 34: // '"'
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, ((8 - animTick) * 320) / 16);
            graphics.fillRect(0, 320 - ((8 - animTick) * 320) / 16, 240, ((8 - animTick) * 320) / 16);
            animTick++;
            if(animTick > 8)
            {
                deathCode = 18;
                startMusic();
                return;
            }
            return;

        case 35: // '#'
            animTick = 0;
            deathCode = 36;
        case 36: // '$'
            if((animationTick & 0x20000) != 0)
            {
                animationTick = 0;
                lastState = deathCode;
                deathCode = 38;
                pauseTimer();
                frame2 = 0;
                menuOpen = false;
                return;
            }
            renderFrame(graphics);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 160 - (animTick * 320) / 16, 240, (animTick * 320) / 16);
            graphics.fillRect(0, 160, 240, (animTick * 320) / 16);
            animTick++;
            if(animTick > 10)
            {
                if(exitReached)
                {
                    if(levelIndex < 7)
                    {
                        levelIndex++;
                        stageBonus = levelStages[levelIndex];
                        deathCode = 16;
                        if(levelIndex == 1 && (activationResult == 0 || (activationResult == 4 && !running)))
                        {
                            deathCode = 39;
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
                        deathCode = 7;
                        return;
                    }
                } else
                if(startDelay <= 0)
                {
                    --maxLives;
                    if(maxLives <= 0)
                    {
                        deathCode = 37;
                        return;
                    }
                    stageBonus = levelStages[levelIndex];
                    deathCode = 16;
                    maxLives = 3;
                    return;
                }
            }
            break;

        case 37: // '%'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString(titleText, 120, 116, 17);
            i = font.getHeight();
            graphics.setColor(0xedba48);
            graphics.fillRect(70, 116 + (i + 4) * (frame2 + 1), 100, i);
            graphics.setColor(0xffffff);
            graphics.drawString(leftLabel, 120, 116 + (i + 4) * 2, 17);
            graphics.drawString(rightLabel, 120, 116 + (i + 4) * 1, 17);
            if((frame & 1) != 0)
                frame2--;
            if((frame & 2) != 0)
                frame2++;
            if(frame2 < 0)
                frame2 = 1;
            if(frame2 > 1)
                frame2 = 0;
            if((animationTick & 0x20000) != 0 || (animationTick & 0x10) != 0)
            {
                if(frame2 == 1)
                {
                    deathCode = 7;
                    resetTimer();
                    frame2 = 0;
                    return;
                } else
                {
                    deathCode = 16;
                    return;
                }
            }
            break;

        case 38: // '&'
        {
            int height = font.getHeight();
            graphics.setColor(0);
            graphics.fillRect(60, 100, 120, 6 * height + 6);
            graphics.setColor(0xff0000);
            graphics.drawRect(60, 100, 120, 6 * height + 6);
            graphics.setColor(0xff0000);
            graphics.fillRect(70, 100 + height + frame2 * (height + 2), 100, height - 2);
            graphics.setColor(0xffffff);
            for(i = 0; i < 4; i++) {
                String s = pauseItems[i];
                if(i == 1)
                    s = s + " " + (audioEnabled ? soundOnText : soundOffText);
                graphics.drawString(s, 120, 100 + height + (height + 2) * i, 17);
            }
        }

            if((frame & 1) != 0)
                frame2--;
            if((frame & 2) != 0)
                frame2++;
            if(frame2 < 0)
                frame2 = 3;
            if(frame2 > 3)
                frame2 = 0;
            if((frame & 0x10) != 0 || (frame & 0x20000) != 0)
                switch(frame2)
                {
                case 1: // '\001'
                    audioEnabled = !audioEnabled;
                    if(!audioEnabled)
                        stopMusic();
                    break;

                case 0: // '\0'
                    deathCode = lastState;
                    resumeTimer();
                    animationTick = 0;
                    break;

                case 2: // '\002'
                    deathCode = 7;
                    resetTimer();
                    frame2 = 0;
                    break;

                case 3: // '\003'
                    deathCode = 42;
                    break;
                }
            break;

        case 42: // '*'
            try
            {
                splashImage = Image.createImage("/last.png");
            }
            catch(Exception E) { }
            deathCode = 43;
        case 43: // '+'
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);
            graphics.setColor(0xffffff);

            graphics.drawString("确 认 退 出", 120, 145, 17);
            graphics.drawString("否", 5, 315, 68);
            graphics.setColor(0x0ff00000);
            graphics.drawString("是", 235, 315, 72);
            if((frame & 0x20000) != 0)
            {
                deathCode = 7;
                frame2 = 0;
            }
            if((frame & 0x40000) != 0)
            {
                deathCode = 44;
            }
            return;

        case 44: // ','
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
            if((frame & 0x20000) != 0)
            {
                uMIDlet.instance.openLink();
                exitRequested = true;
            }
            if((frame & 0x40000) != 0)
            {
                exitRequested = true;
            }
            return;

        case 39: // '\''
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
            if((frame & 0x20000) != 0)
            {
                deathCode = 40;
                animTick = 0;
            }
            if((frame & 0x40000) != 0)
            {
                deathCode = 7;
                frame2 = 0;
            }
            return;

        case 40: // '('
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 120, 160, 3);

            graphics.setColor(0xffffff);
            graphics.drawString("正在激活，请等待...", 120, 130, 17);

            if(animTick == 0)
            {
                loginThread = new Thread() {
                    public final void run() {
                        fetchServerNotice("/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_SERVICE_ID&channelId=YOUR_CHANNEL_ID");
                    }
                };
                loginThread.start();
            }
            // 等待超时则按网络错误处理
            if(animTick >= 600 && !requestDone)
            {
                animTick = 0;
                requestStatus = 1;
                errorCode = 9601;
                httpConnection = null;
                requestFailed = true;
            }
            else if(requestDone)
            {
                animTick = 0;
                requestFailed = true;
            }
            else
                animTick++;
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
                    saveStage();
                }
                errorCodeText = (new StringBuffer()).append(errorCode).toString();
                deathCode = 41;
            }
            return;

        case 41: // ')'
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
            if((frame & 0x40000) != 0)
            {
                if(activated == false)
                {
                    deathCode = 7;
                    frame2 = 0;
                }
                else
                {
                    deathCode = 16;
                }
            }
            return;
        }
        }
    }
}
