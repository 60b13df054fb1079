import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode and drives it through Game2's key handlers.
public class Driver {

    /**
     * The MIDlet of the last start; every helper reads and drives this one.
     */
    public static Game game;

    // The record store is kept in files under a folder of the test's, so that a second start reads it back.
    public static Game start() throws Exception {
        // The wait below skips the previous MIDlet, which MIDletBridge can still return until the
        // new one is up.
        Game old = game;
        // user.home is set only on the first start, so later starts in the same JVM read the same
        // record store; game.home overrides the nanoTime folder.
        if (old == null) {
            System.setProperty("user.home", System.getProperty("game.home", new java.io.File("target/home" + System.nanoTime()).getAbsolutePath()));
        }
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Game"});
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s.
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

    /**
     * Polls every 20 ms; the failure message carries phase, state, screen and script position.
     */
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

    /**
     * Both the previous and the current input must equal the canvas's key fields, so a press
     * followed by a release is never lost between frames. A destroyed MIDlet also ends the wait,
     * as no frame will come.
     */
    public static void seen() throws Exception {
        final Game2 c = game.canvas;
        waitFor("a frame to take the keys in", () -> game.prevInputX == c.keyAction && game.prevInputY == c.moveX
                && game.prevInputZ == c.moveY && game.prevInputKey == c.keyNumber && game.inputX == c.keyAction
                && game.inputY == c.moveX && game.inputZ == c.moveY && game.inputKey == c.keyNumber || game.destroyed);
    }

    public static void press(int code) throws Exception {
        down(code);
        up(code);
    }

    public static void fire() throws Exception {
        press(code(Canvas.FIRE));
    }

    public static void soft() throws Exception {
        // Sent by raw key code -6, not through getKeyCode.
        press(-6);
    }

    // Plays on to the right: attacks what comes near, jumps where the way is blocked, closes dialogs;
    // until the condition holds.
    public static void runRight(String what, Condition done) throws Exception {
        final Game2 c = game.canvas;
        long end = System.currentTimeMillis() + 120000;
        int lastX = -1;
        int still = 0;
        // RIGHT stays held for the whole run; fire and up are tapped for 60 ms.
        c.keyPressed(code(Canvas.RIGHT));
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                c.keyReleased(code(Canvas.RIGHT));
                throw new AssertionError("timed out playing on to " + what + " (hero at " + game.player.posX + "," + game.player.posY
                        + ", room " + c.levelNumber + ", phase " + game.phase + ")");
            }
            // A menu, or a dialog shown in full and waiting for a key, is closed before anything
            // else.
            if (game.state == 22 || game.waitingAnimation && c.dialogString == null) {
                fire();
                continue;
            }
            boolean near = false;
            for (int i = 0; game.actors != null && i < game.actors.length; ++i) {
                Sprite a = game.actors[i];
                // dx runs from the hero's centre, x + 14, to the enemy's centre. Near means level
                // with the feet within 40 and within 40 either way; for unit 2 it also means up to
                // 100 ahead.
                int dx = a.posX + a.halfWidth - game.player.posX - 14;
                near |= a instanceof Enemy && a.alive && a.active && Math.abs(a.posY + a.bottom - game.player.posY - 28) < 40
                        && (Math.abs(dx) < 40 || game.selectedUnit == 2 && dx > 0 && dx < 100);
            }
            // still counts checks in a row with x unchanged; more than 3 counts as blocked.
            still = game.player.posX == lastX ? still + 1 : 0;
            lastX = game.player.posX;
            // Attacking wins over jumping. A jump comes when blocked, or when getGroundY 10 pixels
            // past the right edge is 65536 or more, which counts as no ground.
            if (near) {
                c.keyPressed(code(Canvas.FIRE));
                Thread.sleep(60);
                c.keyReleased(code(Canvas.FIRE));
            } else if (still > 3 || game.player.onGround && game.player.getGroundY(game.player.posX + game.player.right + 10,
                    game.player.posY + game.player.bottom) >= 65536) {
                c.keyPressed(code(Canvas.UP));
                Thread.sleep(60);
                c.keyReleased(code(Canvas.UP));
            }
            Thread.sleep(60);
        }
        c.keyReleased(code(Canvas.RIGHT));
    }

    // With the first cheat code on, ends chapter 0 with '#' so that the chapter menu shows every chapter, then
    // quits to the main menu.
    public static Game unlock() throws Exception {
        toMainMenu(0);
        type("*666966");
        newGame(0);
        toPlay();
        // '#' ends chapter 0 only while the cheat is on.
        type("#");
        waitFor("chapter 2's intro", () -> Game.currentLevel == 1 && game.phase == 24);
        toPlay();
        soft();
        waitFor("the pause menu", () -> game.screenId == 1 && game.state == 22);
        choose(4);
        waitFor("the quit question", () -> game.screenId == 4);
        choose(1);
        waitFor("the cover", () -> game.phase == 11);
        fire();
        waitFor("the main menu", () -> game.screenId == 0 && game.state == 22);
        return game;
    }

    // Opens the chapter from the chapter menu and types the cheat code again in the pause menu to turn it off.
    public static Game toChapter(int chapter) throws Exception {
        unlock();
        newGame(chapter);
        toPlay();
        soft();
        waitFor("the pause menu", () -> game.screenId == 1 && game.state == 22);
        // Typing the code again in the pause menu turns the cheat off for the chapter; choose(0)
        // resumes play.
        type("*666966");
        choose(0);
        waitFor("play again", () -> game.state == 0 && !game.toggleFlag);
        return game;
    }

    // Chapter 0: holds right and jumps the obstacles, until the condition holds.
    public static void ride(Condition done) throws Exception {
        final Game2 c = game.canvas;
        down(code(Canvas.RIGHT));
        while (!done.holds()) {
            boolean ahead = false;
            // Only the first 3 enemies are checked; a jump starts when one is 5 to 11 pixels past
            // the hero's right edge.
            for (int i = 0; i < 3; ++i) {
                int gap = game.enemies[i].posX + game.enemies[i].left - game.player.posX - game.player.right;
                ahead |= game.enemiesSpawned && gap > 4 && gap < 12;
            }
            if (ahead && game.player.onGround) {
                c.keyPressed(code(Canvas.UP));
                Thread.sleep(60);
                c.keyReleased(code(Canvas.UP));
            }
            Thread.sleep(10);
        }
        up(code(Canvas.RIGHT));
    }

    // Walks the hero out of the room by an exit of the given type of Game's exit tables, as a player would:
    // to the side (an upper-half exit: straight up the platforms by the edge first), under the hole in the
    // ceiling and up, or into the hole in the floor. Waits for the next room.
    public static void leave(int type) throws Exception {
        final Game2 c = game.canvas;
        final Fighter hero = game.player;
        final int room = c.levelNumber;
        int target = 0;
        // Types 0 and 1 only. The scan runs right to left and keeps overwriting, so the leftmost
        // match wins; target is that column's right edge, col * 16 + 16.
        for (int col = c.mapCols - 2; type < 2 && col > 0; --col) {
            int bottom = (c.mapRows - 1) * c.mapCols + col;
            if (type == 0 ? c.tileMap[col] == 0 && c.tileMap[2 * c.mapCols + col] == 7 : c.tileMap[bottom] == 0 && c.tileMap[bottom + 1] == 0) {
                target = col * 16 + 16;
            }
        }
        // side is 0 for types 0 and 1, right for 2 to 4, and left for 5 and up.
        int side = type < 2 ? 0 : type < 5 ? 1 : -1;
        long end = System.currentTimeMillis() + 60000;
        int lastX = -1;
        int still = 0;
        int held = 0;
        // Also stops when the phase leaves 22, as at a chapter's end.
        while (c.levelNumber == room && game.phase == 22) {
            if (System.currentTimeMillis() > end) {
                c.keyReleased(code(Canvas.LEFT));
                throw new AssertionError("could not leave room " + room + " by an exit of type " + type + " (hero at " + hero.posX + "," + hero.posY + ")");
            }
            if (game.state == 22 || game.waitingAnimation && c.dialogString == null) {
                fire();
                continue;
            }
            int cx = hero.posX + hero.halfWidth;
            // Types 3 and 6 exit high on a side. While the hero is in the lower half, he heads for
            // the centre of the third column from that edge and goes up there.
            boolean climb = (type == 3 || type == 6) && hero.posY + 10 >= c.mapRows * 8;
            int move = side;
            if (climb) {
                target = side > 0 ? (c.mapCols - 3) * 16 + 8 : 2 * 16 + 8;
            }
            if (type < 2 || climb) {
                // steered in the air too, so that the jumps go straight up the platforms
                move = Math.abs(target - cx) < 4 ? 0 : target > cx ? 1 : -1;
            }
            if (move != held) {
                c.keyReleased(code(held > 0 ? Canvas.RIGHT : Canvas.LEFT));
                if (move != 0) {
                    c.keyPressed(code(move > 0 ? Canvas.RIGHT : Canvas.LEFT));
                }
                held = move;
            }
            still = hero.posX == lastX ? still + 1 : 0;
            lastX = hero.posX;
            // Type 1 means dropping into the floor hole, so gaps are not jumped for it.
            boolean gap = move != 0 && type != 1 && hero.getGroundY(cx + move * 12, hero.posY + hero.bottom) >= 65536;
            // Jumps when standing under the target (except type 1, which waits to fall), when
            // stuck for more than 3 checks, or before a gap.
            if (hero.onGround && (move == 0 && type != 1 || still > 3 || gap)) {
                c.keyPressed(code(Canvas.UP));
                Thread.sleep(60);
                c.keyReleased(code(Canvas.UP));
            }
            Thread.sleep(60);
        }
        c.keyReleased(code(held > 0 ? Canvas.RIGHT : Canvas.LEFT));
        // The release must reach a frame before the caller goes on.
        seen();
    }

    // The lines of the menu on screen, joined.
    public static String shown() {
        // Uses the first string of each menu line and needs at least one line.
        String text = game.menuTexts[0][0];
        for (int i = 1; i < game.menuTexts.length; ++i) {
            text += " " + game.menuTexts[i][0];
        }
        return text;
    }

    // Types keys by their chars: digits, '*' and '#'.
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); ++i) {
            // Each char goes through as its own key code, so '1' is sent as the char value of '1'.
            press(keys.charAt(i));
        }
    }

    // Moves the menu's cursor to the entry and selects it.
    public static void choose(int entry) throws Exception {
        // One press per step; entry must exist in the menu or this loop does not end.
        while (game.menuCursor != entry) {
            press(code(game.menuCursor < entry ? Canvas.DOWN : Canvas.UP));
        }
        fire();
    }

    // From the start to the main menu, choosing the language at the given place of the list.
    public static Game toMainMenu(int language) throws Exception {
        start();
        waitFor("the language menu", () -> game.screenId == 7 && game.state == 22);
        // The cursor starts on the saved language and only moves right, so language must not be
        // left of it.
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
        // Without the unlock a new game goes straight to the intro, phase 20 or above.
        waitFor("the chapter menu or the intro", () -> game.screenId == 20 && game.state == 22 || game.phase >= 20);
        if (game.screenId == 20 && game.state == 22) {
            choose(chapter);
        }
    }

    // Closes the intro text once it is all shown, leaves the book page with fire, and waits for play.
    public static void toPlay() throws Exception {
        // The intro closes only once it is fully typed, and the book page only once it is drawn.
        waitFor("the intro, the book page or play", () -> game.phase == 24 && game.canvas.dialogString == null
                || game.phase == 13 && !game.needRedraw || game.phase == 22);
        if (game.phase == 24) {
            fire();
            waitFor("the book page or play", () -> game.phase == 13 && !game.needRedraw || game.phase == 22);
        }
        if (game.phase == 13) {
            fire();
        }
        waitFor("play", () -> game.phase == 22);
        play();
    }

    // Closes the dialogs and hint screens until the hero can be moved.
    public static void play() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The hero takes moves only when all of these hold; hint screens 21 and 23 and finished
        // dialogs are closed with fire along the way.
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
