import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode and drives it through Game2's key handlers.
public class Driver {

    public static Game game;

    // The record store is kept in files under a folder of the test's, so that a second start reads it back.
    public static Game start() throws Exception {
        Game old = game;
        if (old == null) {
            System.setProperty("user.home", System.getProperty("game.home", new java.io.File("target/home" + System.nanoTime()).getAbsolutePath()));
        }
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Game"});
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Game) || MIDletBridge.getCurrentMIDlet() == old) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        game = (Game) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 30000);
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (phase " + game.phase + ", state " + game.state
                        + ", screen " + game.screenId + ", script " + game.canvas.scriptPos + ")");
            }
            Thread.sleep(20);
        }
    }

    public static int code(int gameAction) {
        return game.canvas.getKeyCode(gameAction);
    }

    // Holds or lets go of a key until a frame of the game has taken it in.
    public static void down(int code) throws Exception {
        game.canvas.keyPressed(code);
        seen();
    }

    public static void up(int code) throws Exception {
        game.canvas.keyReleased(code);
        seen();
    }

    public static void seen() throws Exception {
        final Game2 c = game.canvas;
        waitFor("a frame to take the keys in", () -> game.prevInputX == c.keyAction && game.prevInputY == c.moveX
                && game.prevInputZ == c.moveY && game.prevInputKey == c.keyNumber || game.destroyed);
    }

    public static void press(int code) throws Exception {
        down(code);
        up(code);
    }

    public static void fire() throws Exception {
        press(code(Canvas.FIRE));
    }

    public static void soft() throws Exception {
        press(-6);
    }

    // Types keys by their chars: digits, '*' and '#'.
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); ++i) {
            press(keys.charAt(i));
        }
    }

    // Moves the menu's cursor to the entry and selects it.
    public static void choose(int entry) throws Exception {
        while (game.menuCursor != entry) {
            press(code(game.menuCursor < entry ? Canvas.DOWN : Canvas.UP));
        }
        fire();
    }

    // From the start to the main menu, choosing the language at the given place of the list.
    public static Game toMainMenu(int language) throws Exception {
        start();
        waitFor("the language menu", () -> game.screenId == 7 && game.state == 22);
        for (int i = game.menuCursor; i < language; ++i) {
            press(code(Canvas.RIGHT));
        }
        fire();
        waitFor("the cover", () -> game.phase == 11);
        fire();
        waitFor("the main menu", () -> game.screenId == 0 && game.state == 22);
        return game;
    }

    // Main menu: new game, then the chapter (when the chapter menu shows), up to the chapter's intro text.
    public static void newGame(int chapter) throws Exception {
        choose(0);
        waitFor("the chapter menu or the intro", () -> game.screenId == 20 && game.state == 22 || game.phase >= 20);
        if (game.screenId == 20 && game.state == 22) {
            choose(chapter);
        }
    }

    // Closes the intro text once it is all shown and waits for play (the book page is left with fire).
    public static void toPlay() throws Exception {
        waitFor("the intro text or the card", () -> game.phase == 24 && game.canvas.dialogString == null || game.phase == 23);
        if (game.phase == 24) {
            fire();
        }
        waitFor("the book page or play", () -> game.phase == 13 || game.phase == 22);
        if (game.phase == 13) {
            fire();
        }
        waitFor("play", () -> game.phase == 22);
        play();
    }

    // Closes the dialogs and hint screens until the hero can be moved.
    public static void play() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(game.phase == 22 && game.state == 0 && game.levelStarted && game.readyForInput && !game.waitingAnimation)) {
            if (game.state == 22 && (game.screenId == 21 || game.screenId == 23)
                    || game.waitingAnimation && game.canvas.dialogString == null) {
                fire();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("play did not start (phase " + game.phase + ", script " + game.canvas.scriptPos + ")");
            }
            Thread.sleep(20);
        }
    }
}
