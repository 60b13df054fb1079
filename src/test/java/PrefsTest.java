/*
 * Checks that the settings and the best chapter survive a restart. The first run turns sound and
 * vibration off, reaches chapter 2 and exits through the pause menu. A second JVM then runs main
 * against the same home directory and prints one line, and the test compares that line with what
 * the first run set.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class PrefsTest {

    @Test
    public void settingsAndBestChapterComeBackOnTheNextStart() throws Exception {
        final Game game = Driver.toMainMenu(3);
        Driver.choose(1);
        Driver.choose(2);
        assertFalse(game.soundOn);
        assertFalse(game.vibrateOn);
        Driver.type("*666966");
        Driver.newGame(0);
        Driver.toPlay();
        Driver.type("#");
        // The test expects '#' pressed during chapter 1's play to bring chapter 2's intro.
        Driver.waitFor("chapter 2's intro", () -> Game.currentLevel == 1 && game.phase == 24);
        Driver.toPlay();
        Driver.soft();
        Driver.waitFor("the pause menu", () -> game.screenId == 1 && game.state == 22);
        Driver.choose(5);
        Driver.waitFor("the exit question", () -> game.screenId == 5);
        Driver.choose(1);
        // The child process is started only after destroyed is set.
        Driver.waitFor("the MIDlet to end", () -> game.destroyed);

        // MicroEmulator runs one MIDlet a JVM: the next start is a JVM of its own, on the same record store
        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-Djava.awt.headless=true", "-Dgame.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), "PrefsTest").redirectErrorStream(true).start();
        // stderr is merged into this stream, and only the last "next start:" line is kept. The
        // loop ends when the child's output closes.
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line;
        String seen = "";
        while ((line = out.readLine()) != null) {
            if (line.startsWith("next start:")) {
                seen = line;
            }
        }
        // Cursor 3 comes from toMainMenu(3), and both switches stay off. The text is the chosen
        // language's first menu text, and playingTrack is -1. There are two chapter entries, with
        // the cursor on the second.
        assertEquals("next start: cursor 3, sound false, vibration false, Nouvelle partie, track -1, chapters 2 at 1", seen);
    }

    public static void main(String[] args) throws Exception {
        final Game game = Driver.start();
        Driver.waitFor("the language menu", () -> game.screenId == 7 && game.state == 22);
        // The cursor is read before the fire press that acts on the language menu.
        String seen = "cursor " + game.menuCursor + ", sound " + game.soundOn + ", vibration " + game.vibrateOn;
        Driver.fire();
        Driver.waitFor("the cover", () -> game.phase == 11);
        seen += ", " + game.texts[0][0] + ", track " + game.canvas.playingTrack;
        Driver.fire();
        Driver.waitFor("the main menu", () -> game.screenId == 0 && game.state == 22);
        Driver.choose(0);
        Driver.waitFor("the chapter menu", () -> game.screenId == 20 && game.state == 22);
        // menuTexts.length counts the chapters the chapter menu offers.
        System.out.println("next start: " + seen + ", chapters " + game.menuTexts.length + " at " + game.menuCursor);
        // Exiting closes the output stream, which lets the parent's read loop finish.
        System.exit(0);
    }
}
