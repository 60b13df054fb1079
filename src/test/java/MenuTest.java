/*
 * One test runs from a fresh start through the splash, language menu, cover, sound and vibration
 * settings, help, about and the exit question, ending with the MIDlet destroyed. The settings are
 * asserted right after each fire, which relies on Driver.press returning only after a frame has
 * taken the key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startLanguageCoverAndMainMenu() throws Exception {
        final Game game = Driver.start();
        Driver.waitFor("the splash", () -> game.state == 11 && game.canvas.pendingImage != null);
        assertEquals(0xFFFFFF, game.canvas.clearColor);
        Driver.waitFor("the language menu", () -> game.screenId == 7 && game.state == 22);
        // The menu opens with the saved language under the cursor. Two right presses from there
        // must select the German texts checked below.
        assertEquals("the saved language is under the cursor", game.language, game.menuCursor);
        Driver.press(Driver.code(Canvas.RIGHT));
        Driver.press(Driver.code(Canvas.RIGHT));
        Driver.fire();
        Driver.waitFor("the cover", () -> game.phase == 11 && game.canvas.playingTrack == 0);
        assertEquals("Neues Spiel", game.texts[0][0]);
        assertEquals(48, game.texts[15].length);
        Driver.fire();
        Driver.waitFor("the main menu", () -> game.screenId == 0 && game.state == 22);

        Driver.press(Driver.code(Canvas.DOWN));
        Driver.fire();
        assertFalse(game.soundOn);
        Driver.waitFor("the title track to stop", () -> game.canvas.playingTrack == -1);
        Driver.fire();
        Driver.waitFor("the title track again", () -> game.canvas.playingTrack == 0);
        Driver.press(Driver.code(Canvas.RIGHT));
        Driver.fire();
        assertFalse(game.vibrateOn);
        Driver.fire();
        assertTrue(game.vibrateOn);

        Driver.choose(3);
        Driver.waitFor("help", () -> game.screenId == 2 && game.menuMode == 4);
        int pages = 0;
        // Each fire turns a help page. The loop counts presses until screenId leaves 2, which must
        // take more than one page and land back on screen 0.
        while (game.screenId == 2) {
            Driver.fire();
            ++pages;
        }
        assertTrue("help scrolls", pages > 1);
        assertEquals(0, game.screenId);
        Driver.choose(4);
        Driver.waitFor("about", () -> game.screenId == 3);
        assertEquals("JAMDAT, Inc. 2004", game.currentLines[16]);
        Driver.soft();
        Driver.waitFor("back from about", () -> game.screenId == 0);

        Driver.choose(5);
        Driver.waitFor("the exit question", () -> game.screenId == 5);
        Driver.fire();
        // Fire takes entry 0, which returns to the menu with the cursor reset to 0; choose(1)
        // answers yes.
        Driver.waitFor("no: back to the menu", () -> game.screenId == 0 && game.menuCursor == 0);
        Driver.choose(5);
        Driver.waitFor("the exit question", () -> game.screenId == 5);
        Driver.choose(1);
        Driver.waitFor("yes: the MIDlet ends", () -> game.destroyed);
    }
}
