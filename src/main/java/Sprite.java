import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite set: the frames cut from its sheet and the animations that play them. The sheet of
 * set id is images[id], loaded from "/<id>.png" by prepare.
 *
 * File layout ("/<id>.o", big-endian): a short frame count, then per frame six shorts: x, y,
 * width and height of its rectangle on the sheet and the anchor point inside it (the point drawn
 * at the given position). Then a short animation count, and per animation a short step count
 * followed by per step a short frame index, a short duration in updates and a byte that is 1
 * when the frame is drawn mirrored.
 */
public final class Sprite {
    public static Image[] images = new Image[15];

    private short[][] frames;
    private short[][] animationFrames;
    private short[][] animationDurations;
    private byte[][] animationMirrored;

    public static void prepare(int id) {
        try {
            images[id] = Image.createImage(new StringBuffer("/").append(id).append(".png").toString());
        } catch (Exception e) {
            images[id] = null;
        }
    }

    public static void release(int id) {
        images[id] = null;
    }

    public final void load(DataInputStream stream) throws IOException {
        int frameCount = stream.readShort();
        frames = new short[frameCount][6];
        for (int f = 0; f < frameCount; f++) {
            for (int n = 0; n < 6; n++) {
                frames[f][n] = stream.readShort();
            }
        }
        int animationCount = stream.readShort();
        animationFrames = new short[animationCount][];
        animationDurations = new short[animationCount][];
        animationMirrored = new byte[animationCount][];
        for (int a = 0; a < animationCount; a++) {
            int steps = stream.readShort();
            animationFrames[a] = new short[steps];
            animationDurations[a] = new short[steps];
            animationMirrored[a] = new byte[steps];
            for (int s = 0; s < steps; s++) {
                animationFrames[a][s] = stream.readShort();
                animationDurations[a][s] = stream.readShort();
                animationMirrored[a][s] = stream.readByte();
            }
        }
    }

    public final int getFrameCount(int animation) {
        return animationFrames[animation].length;
    }

    public final int getFrameDuration(int animation, int step) {
        return animationDurations[animation][step];
    }

    // Draws step `step` of an animation from the set's own sheet.
    public final void drawFrame(int id, int animation, int step, int x, int y, Graphics g) {
        drawImageFrame(images[id], animation, step, x, y, g);
    }

    // Draws a frame by its index in the set, unmirrored.
    public final void drawFrame(int id, int frame, int x, int y, Graphics g) {
        drawSprite(id, frame, x, y, g, false);
    }

    public final void drawSprite(int id, int frame, int x, int y, Graphics g) {
        drawSprite(id, frame, x, y, g, false);
    }

    public final void drawSprite(int id, int frame, int x, int y, Graphics g, boolean mirrored) {
        drawRegion(images[id], frame, mirrored, x, y, g);
    }

    // Draws step `step` of an animation with this set's rectangles taken from another sheet.
    public final void drawImageFrame(Image image, int animation, int step, int x, int y, Graphics g) {
        drawRegion(image, animationFrames[animation][step], animationMirrored[animation][step] == 1, x, y, g);
    }

    private void drawRegion(Image image, int frame, boolean mirrored, int x, int y, Graphics g) {
        short[] r = frames[frame];
        // A mirrored frame keeps its anchor point, counted from the other edge.
        int anchorX = mirrored ? r[2] - r[4] : r[4];
        g.drawRegion(image, r[0], r[1], r[2], r[3], mirrored ? 2 : 0, x - anchorX, y - r[5], 20);
    }
}
