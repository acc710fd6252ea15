import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way a phone does, in MicroEmulator without a window and with its record
 * stores in memory, and presses keys on the canvas. Each test class runs in a JVM of its own, as
 * the game keeps its state in static fields.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {}

    public static void start() {
        Headless.main(new String[]{"--appclassloader", "system", "uMIDlet"});
        waitFor(6);
    }

    // Starts the game and answers the sound prompt: right soft key for sound, left soft key for none.
    public static void toMenu(boolean sound) {
        start();
        press(sound ? RIGHT_SOFT : LEFT_SOFT);
        waitFor(8);
    }

    public static void press(int keyCode) {
        uMIDlet.game.keyPressed(keyCode);
        pause(200);
        uMIDlet.game.keyReleased(keyCode);
        pause(200);
    }

    public static void waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.deathCode != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.deathCode + " instead of " + state);
            }
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
