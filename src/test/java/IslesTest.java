import static org.junit.Assert.*;

import org.junit.Test;

// Chapter 7 (currentLevel 6), Mago first on the book page: his hint, down and up through the rooms,
// the hint icon of room 11, the end in room 18.
public class IslesTest {

    @Test
    public void throughTheMines() throws Exception {
        final Game game = Driver.toChapter(6);
        final Game2 c = game.canvas;
        assertEquals(3, game.selectedUnit);
        Driver.leave(2);
        assertEquals(2, c.levelNumber);
        Driver.leave(1);
        // The floor hole of room 2 leads to room 8, not room 3.
        assertEquals("down the hole", 8, c.levelNumber);
        // leave returns as soon as the room changes, while the hero is still falling in.
        Driver.waitFor("falling in onto floor", () -> game.player.onGround);
        Driver.leave(0);
        assertEquals("up again", 7, c.levelNumber);
        Driver.leave(2);
        assertEquals(11, c.levelNumber);
        // The hint icon's place in room 11, in pixels.
        Driver.waitFor("the hint icon", () -> c.hintIconX == 288 && c.hintIconY == 208);
        Driver.leave(2);
        Driver.waitFor("the closing dialog", () -> game.waitingAnimation && c.dialogString == null);
        assertEquals(18, c.levelNumber);
        Driver.fire();
        Driver.waitFor("chapter 8's intro", () -> Game.currentLevel == 7 && game.phase == 24);
    }
}
