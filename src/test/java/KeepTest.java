/*
 * One test picks Finn on chapter 4's book page and checks his '*' power and its energy cost. It
 * then leaves rooms by Driver.leave's exit types and checks room numbers, the landing height, the
 * checkpoint and the end of the chapter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 4 (currentLevel 3), Finn chosen on the book page: his power, the hint screen, up through the rooms
// by the right, upper-right and upward exits, the checkpoint of room 5, the end in room 17.
public class KeepTest {

    @Test
    public void finnThroughTheKeep() throws Exception {
        final Game game = Driver.unlock();
        Driver.newGame(3);
        Driver.waitFor("the book page", () -> game.phase == 13 && !game.needRedraw);
        Driver.press(Driver.code(Canvas.RIGHT));
        Driver.waitFor("Finn", () -> game.selectedUnit == 0 && !game.needRedraw);
        Driver.fire();
        Driver.waitFor("Finn's hint", () -> game.screenId == 21 && game.state == 22);
        assertEquals(game.texts[18][0], Driver.shown());
        Driver.play();
        final Game2 c = game.canvas;
        final Fighter hero = game.player;
        Driver.press('*');
        assertFalse("invisible", c.actorVisible[0]);
        // The third argument is the tolerance, so energy must be 80 ± 1 just after the power turns
        // on.
        assertEquals(80, hero.energy, 1);
        Driver.waitFor("invisibility to drain energy", () -> hero.energy < 75);
        Driver.press('*');
        assertTrue("visible again", c.actorVisible[0]);

        Driver.leave(2);
        assertEquals(2, c.levelNumber);
        Driver.leave(3);
        assertEquals("the upper-right exit", 4, c.levelNumber);
        Driver.leave(0);
        assertEquals("the exit upward", 5, c.levelNumber);
        // The floor's top is roomRows[4] * 16 - 16, and the standing hero's posY is 28 above that.
        Driver.waitFor("landing on the floor", () -> hero.onGround && hero.posY == c.roomRows[4] * 16 - 16 - 28);
        assertEquals(5, game.checkpointRoom);
        assertEquals(game.texts[15][46], c.remarkText);
        Driver.leave(2);
        assertEquals(15, c.levelNumber);
        Driver.leave(2);
        assertEquals(16, c.levelNumber);
        Driver.leave(2);
        Driver.waitFor("the closing dialog", () -> game.waitingAnimation && c.dialogString == null);
        assertEquals(17, c.levelNumber);
        Driver.fire();
        Driver.waitFor("chapter 5's intro", () -> Game.currentLevel == 4 && game.phase == 24);
    }
}
