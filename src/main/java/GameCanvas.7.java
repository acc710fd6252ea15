import com.nokia.mid.ui.DirectGraphics;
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

public final class GameCanvas extends FullCanvas implements Runnable {
    public static String statusText = "";
    public BackgroundTask backgroundTask;
    private static int storedOption;
    public boolean active = true;
    public static int frameCounter;
    public static int gameMode;
    private static Font font;
    public static Random random;
    public static int textPage;
    public static boolean paused;
    public static int selectedItem;
    public static String title;
    public static String recordStoreName;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean invincible;
    public static boolean dying;
    public static boolean textActive;
    public static boolean scrollNearEnd;
    public static boolean scrollFinished;
    public static int[][] arrows;
    public static int highestLevel;
    public static int cameraX;
    public static int cameraY;
    public static int playerX;
    public static int playerY;
    public static int playerDirection;
    public Image arrowImage;
    public Image panelImage = null;
    public Image[] portraitImages;
    public Image markerImage = null;
    public Image altMarkerImage = null;
    public static int[][] particlePositions;
    public static int[][] particleVelocities;
    public static int[] particleLifetimes;
    public static SpriteSet[] sprites;
    public static Actor player;
    public static Player musicPlayer;
    public static int currentTrack;
    public static boolean musicEnabled;
    public static final String[] musicFiles;
    public static final String[] musicTypes;
    public static final char[][] sectionTags;
    public static final char[] escapeChars;
    private static char[] textChars;
    private static int textLength;
    private static int pageCount;
    private static int lineCount;
    private static int textHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int[] pageStarts;
    private static int[] sectionStarts;
    private static int lineHeight;
    private static int textAlign;
    private static int scrollOffset;
    private static int wrapMode;
    public DirectGraphics directGraphics;
    public static int dialogIndex;
    public int[] slotOffsets = {35, 88, 140};
    public int[] markerValues;
    public int[][] dialogLayouts;
    public HttpConnection connection;
    public static boolean requestDone;
    public static int resultCode;
    public static int statusCode;

    private static void playMusic(int track, int loopCount, boolean restart) {
        if (!musicEnabled) {
            return;
        }
        // With restart false, asking for the track already playing does nothing. Asking with
        // loopCount -1 does nothing even when restart is true.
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
        // Set even when loading or starting failed, so a later call for the same track without
        // restart will not retry.
        currentTrack = track;
    }

    private static void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[2];
                store.getRecord(1, data, 0);
                // Stored as a signed byte, so levels above 127 read back negative. Byte 1 is
                // written by saveRecord but not read here.
                highestLevel = data[0];
                return;
            }
            byte[] data = new byte[2];
            data[0] = 0;
            // A new store gets the default record {0, 2} as record 1.
            data[1] = 2;
            store.addRecord(data, 0, data.length);
            highestLevel = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            // Only overwrites record 1. It never creates the record, so loadRecord must have run
            // first.
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[2];
                data[0] = (byte) highestLevel;
                data[1] = (byte) storedOption;
                store.setRecord(1, data, 0, data.length);
                System.out.println("save rec ok");
            }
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
        // The unary minus applies before % and /, so x falls in -79..0. y is 0..319 scaled by 5/3
        // less 160, giving -160..371. Lifetime is 5..34 frames.
        particlePositions[index][0] = -Math.abs(random.nextInt()) % 240 / 3;
        particlePositions[index][1] = Math.abs(random.nextInt()) % 320 * 5 / 3 - 160;
        particleLifetimes[index] = Math.abs(random.nextInt()) % 30 + 5;
    }

    private static void updateParticles() {
        for (int i = 0; i < 5; i++) {
            // Position moves by the previous frame's velocity before a new one is drawn. The first
            // step after initParticles moves nothing.
            particlePositions[i][0] += particleVelocities[i][0];
            particlePositions[i][1] += particleVelocities[i][1];
            // x velocity ends up 8..15 and y velocity -2..5 px per frame.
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
            // Both flying (1) and landed (2) arrows are drawn. Only 0 marks a free slot.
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
                // Arrows move 1 px left and 16 px up per update from a start of (+20, +320) off
                // the target. The test first holds on the 21st update, at (target-1, target-16).
                if (x < arrows[i][3] && y < arrows[i][4]) {
                    // the arrow has landed on its target
                    arrows[i][0] = 2;
                    // Hits are checked only once, when the arrow lands, against a 3x3 box at the
                    // arrow position.
                    int[] box = getCollisionBox(99, cameraX + playerX, cameraY + playerY);
                    if (rectsOverlap(box[0], box[1], box[2], box[3], arrows[i][1], arrows[i][2], 3, 3)
                            && player.animation != 40 + playerDirection && !invincible && !dying) {
                        changeHealth(-50);
                        player.setAnimation(40 + playerDirection);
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
                // The first free slot, when it is slot 0, aims exactly 60 px above the player.
                // With all 100 slots busy, nothing is spawned.
                if (i == 0) {
                    arrows[i][3] = playerX + cameraX;
                    arrows[i][4] = playerY + cameraY - 60;
                } else {
                    // random.nextInt() % 16 is signed, so the target lands within ±15 px of the
                    // player.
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
        // Align 1 gets a narrower 200 px box. Every other align uses the full 240 px.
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
        // -1 makes the scrolling mode restart from the bottom of the box on the next draw.
        scrollOffset = -1;
    }

    /**
     * Splits textChars into lines and pages. pageStarts holds 1-based line numbers and
     * sectionStarts holds 1-based page numbers, which is why drawTextPage indexes with page - 1
     * and line - 1. More than 100 lines, 30 pages or 100 sections overflows the fixed arrays.
     */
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
        // Starting y at boxHeight forces a new page, and a new section, on the very first line.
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
                // A line broken by an escape ends two characters early, so the backslash and the
                // escape character are never drawn.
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
                            lineWidth = wordWidth;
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
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c == ' ' || pos >= length) {
                        if (lineWidth + wordWidth > boxWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            // The word that overflowed is re-read: pos steps back onto the space
                            // or last character, and the next line starts at lineStart, just after
                            // the last space that fitted.
                            pos--;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        lineStart = pos;
                        lineEnd = pos - 1;
                    }
                    // This adds the width of the next character, not the one just read. Near the
                    // end it clamps to the last character.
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
        pageCount = pageTotal;
        textHeight = lineHeight * lineTotal + 10;
    }

    /**
     * Collects the text between the first and second occurrence of the closing tag "</tag>". The
     * first occurrence opens the section and the second ends it. If the tag never appears, EOF
     * ends the read and the text is empty.
     */
    private static void readSection(String path, int section, String suffix) {
        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            int tagLength = sectionTags[section].length;
            char[] tag;
            if (section == 5) {
                int baseLength = tagLength;
                // Only section 5 appends suffix to its tag, so suffix must be non-null for that
                // section.
                tag = new char[tagLength += suffix.length()];
                System.arraycopy(sectionTags[section], 0, tag, 0, baseLength);
                char[] suffixChars = suffix.toCharArray();
                System.arraycopy(suffixChars, 0, tag, baseLength, suffixChars.length);
            } else {
                tag = new char[tagLength];
                System.arraycopy(sectionTags[section], 0, tag, 0, tagLength);
            }
            // Holds the tag name plus '>', so tag names longer than nine characters overflow it.
            char[] closingTag = new char[10];
            // A section longer than 1024 characters overflows the buffer.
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
                    // Newlines are dropped, so text lines break only at the escape sequences that
                    // layoutText handles.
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
            // Read failures reach callers as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    private static void drawTextPage(Graphics graphics, int page, int x, int y) {
        int lineY = y;
        char[] chars = textChars;
        int line = pageStarts[page - 1];
        // The last page runs to lineCount. The do-while always draws at least one line.
        int lastLine = page < pageCount ? pageStarts[page] - 1 : lineCount;
        Font font = graphics.getFont();
        switch (textAlign) {
            case 3:
                // centred
                do {
                    int start = lineStarts[line - 1];
                    int length;
                    if ((length = lineEnds[line - 1] - start) != 0) {
                        // Anchor 20 is TOP | LEFT. Centering is done by hand against boxWidth.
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
                    // Advances one pixel per call. Once the text has scrolled past textHeight +
                    // boxHeight, or after clearText set it to -1, it restarts at lineHeight.
                    scrollOffset = scrollOffset >= 0 && scrollOffset <= textHeight + boxHeight ? scrollOffset + 1
                            : lineHeight;
                    int scrollY = bottom - scrollOffset;
                    // The clip stays set to the text box after this returns.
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
                    // scrollY is now one line below the last line. Near the end is flagged when
                    // that point passes 40 px below the box top, and finished when it passes 10 px
                    // above it.
                    if (scrollY < y + 40) {
                        scrollNearEnd = true;
                    }
                    if (scrollY < y - 10) {
                        scrollFinished = true;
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
        // Either read returning -1 counts as end of stream, so a trailing odd byte is dropped.
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (char) ((high << 8) + (low << 0));
    }

    private void drawDialog(Graphics graphics) {
        graphics.drawImage(panelImage, 32, 16, 0);
        for (int slot = 0; slot < 3; slot++) {
            // Each layout row holds three (kind, value) pairs, one per slot. Kind -1 leaves the
            // slot empty.
            int kind = dialogLayouts[dialogIndex][slot * 2];
            if (kind != -1) {
                int value = dialogLayouts[dialogIndex][slot * 2 + 1];
                int offsetX = slotOffsets[slot];
                // Kinds 3 and 4 are pinned to the left and right slot offsets whatever slot they
                // sit in.
                if (kind == 3) {
                    offsetX = slotOffsets[0];
                } else if (kind == 4) {
                    offsetX = slotOffsets[2];
                }
                if (kind == 5) {
                    int[] markerShift = new int[3];
                    markerShift[1] = -1;
                    // Slots 1 and 2 draw markers one pixel further left.
                    markerShift[2] = -1;
                    if (value == markerValues[0]) {
                        graphics.drawImage(markerImage, 32 + offsetX + markerShift[slot], 89, 17);
                    } else if (value != markerValues[1]) {
                        // A kind 5 value matching none of markerValues draws nothing.
                        if (value != markerValues[2]) {
                            continue;
                        }
                        graphics.drawImage(altMarkerImage, 32 + offsetX + markerShift[slot], 88, 17);
                    } else {
                        graphics.drawImage(portraitImages[kind], 32 + offsetX, 116, 3);
                    }
                } else {
                    graphics.drawImage(portraitImages[kind], 32 + offsetX, 16 + value + 100, 3);
                }
            }
        }
    }

    private static byte[] readAll(InputStream stream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // IOException ends the read quietly and returns the bytes read so far. The stream is
        // always closed.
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
            // Cleared first so that requestDone turning true marks the end of this call.
            requestDone = false;
            connection = null;
            connection = (HttpConnection) Connector.open("http://10.0.0.172" + path);
            connection.setRequestProperty("X-Online-Host", "games.example");
            if (connection.getResponseCode() == 200) {
                stream = connection.openInputStream();
                byte[] data = readAll(stream);
                String body = new String(data, "UTF-8").replace('\r', ' ').replace('\n', ' ');
                int index = body.indexOf("et=");
                // The result is exactly the one character after the first "et=". The status is the
                // rest of the body after "tatus=".
                String result = body.substring(index + 3, index + 4);
                String status = body.substring(body.indexOf("tatus=") + 6);
                resultCode = Integer.parseInt(result.trim());
                statusCode = Integer.parseInt(status.trim());
                stream.close();
                connection.close();
                stream = null;
                connection = null;
            } else {
                connection.close();
                resultCode = 1;
                statusCode = 9601;
                return;
            }
        } catch (Exception e) {
            // Any failure, including a missing or non-numeric field, reports result 1 with status
            // 9999. A non-200 response reports 9601.
            resultCode = 1;
            statusCode = 9999;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {}
        }
        requestDone = true;
    }
}
