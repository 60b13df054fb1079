/*
 * One test goes from the language menu through a cheat code, the first chapter's intro and card, a
 * quit from the pause menu, the chapter menu, a secret key sequence, and chapter 4's book page.
 * Every step uses Driver, which presses keys and waits on Game fields, so each step needs the
 * screen the step before it left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChapterMenuTest {

    @Test
    public void introCardBookPageCheatsAndSecretScreen() throws Exception {
        final Game game = Driver.toMainMenu(0);
        // The cheat sets toggleFlag at once. With the flag on, '#' ends the chapter and the
        // chapter menu later lists all 11 chapters.
        Driver.type("*666966");
        assertTrue("the first cheat code", game.toggleFlag);
        Driver.newGame(0);
        Driver.waitFor("the intro typed in", () -> game.phase == 24 && game.canvas.dialogString != null);
        Driver.fire();
        // Fire is ignored while dialogString is still non-null. Once typing ends, the dialogText
        // lines joined with spaces must equal text 14 of table 15.
        assertEquals("a key does not close the text while it is typed", 24, game.phase);
        Driver.waitFor("the whole intro", () -> game.canvas.dialogString == null);
        assertEquals("wrapped into the box", game.texts[15][14], String.join(" ", game.canvas.dialogText));
        Driver.down(Driver.code(Canvas.FIRE));
        Driver.waitFor("the chapter card", () -> game.canvas.flashActive);
        assertEquals("Chapter 1", game.dialogLines[0]);
        assertEquals("The Escape", game.dialogLines[2]);
        Driver.waitFor("the card's jingle", () -> game.canvas.playingTrack == 6);
        Driver.up(Driver.code(Canvas.FIRE));
        Driver.waitFor("play", () -> game.phase == 22);
        Driver.play();
        Driver.type("#");
        Driver.toPlay();
        assertEquals(1, Game.currentLevel);
        Driver.soft();
        Driver.waitFor("the pause menu", () -> game.screenId == 1 && game.state == 22);
        Driver.choose(4);
        Driver.waitFor("the quit question", () -> game.screenId == 4);
        Driver.choose(1);
        Driver.waitFor("the cover", () -> game.phase == 11);
        Driver.fire();
        Driver.waitFor("the main menu", () -> game.screenId == 0 && game.state == 22);
        Driver.choose(0);
        Driver.waitFor("the chapter menu", () -> game.screenId == 20 && game.state == 22);
        assertEquals("every chapter with the cheat", 11, game.menuTexts.length);
        // The cursor starts on entry 1 because '#' has just ended chapter 0, which makes 1 the
        // best chapter.
        assertEquals("the best chapter under the cursor", 1, game.menuCursor);
        Driver.soft();
        Driver.waitFor("back to the main menu", () -> game.screenId == 0 && game.state == 22);

        // This digit sequence on the main menu opens screen 6. Its soft key leads to screen 1,
        // where choose(0) opens the chapter menu.
        Driver.type("2345678919");
        Driver.waitFor("the secret screen", () -> game.screenId == 6);
        assertEquals("You found the secret of the Four heroes!", Driver.shown());
        Driver.soft();

        Driver.waitFor("back: the screen that Game names", () -> game.screenId == 1);
        Driver.choose(0);
        Driver.waitFor("the chapter menu", () -> game.screenId == 20 && game.state == 22);
        Driver.choose(3);
        Driver.waitFor("the book page", () -> game.phase == 13 && game.canvas.paused && !game.needRedraw);
        // Right presses step from hero 2 to 0 to 1, and a left press goes back to 0. The player's
        // image must then be actorImages[0].
        assertEquals("Lyra first in chapter 4", 2, game.selectedUnit);
        Driver.press(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the next hero", () -> game.selectedUnit == 0);
        Driver.press(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the next hero", () -> game.selectedUnit == 1);
        Driver.press(Driver.code(Canvas.LEFT));
        Driver.waitFor("the hero before", () -> game.selectedUnit == 0);
        assertSame(game.canvas.actorImages[0], game.player.image);
        Driver.fire();
        Driver.waitFor("play with the chosen hero", () -> game.phase == 22 && game.levelStarted);
        assertEquals(0, game.selectedUnit);
        assertEquals(3, Game.currentLevel);
    }
}
