import java.util.function.BooleanSupplier;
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
        start(new String[0]);
    }

    // Starts with options for MicroEmulator before the MIDlet's class name, such as a JAD file.
    public static void start(String... options) {
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "uMIDlet";
        Headless.main(args);
        waitFor(6);
    }

    // Starts the game and answers the sound prompt: right soft key for sound, left soft key for none.
    public static void toMenu(boolean sound) {
        start();
        press(sound ? RIGHT_SOFT : LEFT_SOFT);
        waitFor(8);
    }

    // From the main menu: a new game, through the story, to play after level 1's intro text.
    public static void newGame() {
        press(FIRE);
        waitFor(14);
        for (int page = 0; page < 4; page++) {
            press(FIRE);
        }
        closeDialog();
    }

    // Waits for a dialog to open in full, then pages through it with fire until play goes on.
    public static void closeDialog() {
        waitFor(28);
        waitUntil("dialog open", () -> GameCanvas.stateTimer == 20);
        while (GameCanvas.gameState == 28) {
            press(FIRE);
        }
    }

    // From the main menu: "continue", level index from the list, to play after its intro text.
    public static void playLevel(int index) {
        GameCanvas.highestLevel = 7;
        press(RIGHT);
        press(FIRE);
        waitFor(15);
        for (int n = 0; n < index; n++) {
            press(DOWN);
        }
        press(FIRE);
        closeDialog();
    }

    // In play on levels 1 and 2: takes the hero past every obstacle to x 800 and walks right into
    // the exit at x 900 until the game reaches the given state.
    public static void walkIntoExit(int state) {
        GameCanvas.cameraX = 600;
        GameCanvas.playerX = 200;
        GameCanvas.needsRedraw = true;
        uMIDlet.game.keyPressed(RIGHT);
        waitFor(state);
        uMIDlet.game.keyReleased(RIGHT);
    }

    // From play: the pause menu's "main menu".
    public static void quitToMenu() {
        press(LEFT_SOFT);
        waitFor(38);
        menuFromPause();
    }

    // From the pause menu: its "main menu".
    public static void menuFromPause() {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(8);
    }

    public static void press(int keyCode) {
        uMIDlet.game.keyPressed(keyCode);
        pause(200);
        uMIDlet.game.keyReleased(keyCode);
        pause(200);
    }

    public static void waitFor(final int state) {
        waitUntil("state " + state, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.gameState == state;
            }
        });
        // the menu's first frame starts its music, which can outlast a key press
        if (state == 8 && GameCanvas.audioEnabled) {
            waitUntil("menu music", () -> GameCanvas.currentTrack == 0);
        }
        // lets the frame that entered the state finish before the next key
        pause(150);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not reached; state " + GameCanvas.gameState);
            }
            pause(20);
        }
    }

    // True while a thread runs the game loop, GameCanvas.run.
    public static boolean gameLoopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
