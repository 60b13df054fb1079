/*
 * Plays the opening ride twice. The first time, the hero stops once the obstacles appear, and the
 * pursuer's catch restarts the chapter from scroll 0. The second time, Driver.ride carries the
 * hero through to the closing dialog and the next chapter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RideTest {

    @Test
    public void thePursuerCatchesASlowHeroAndAGoodRiderGetsAway() throws Exception {
        final Game game = Driver.toMainMenu(0);
        Driver.newGame(0);
        Driver.toPlay();
        Driver.down(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the obstacles", () -> game.enemiesSpawned);
        Driver.up(Driver.code(Canvas.RIGHT));
        // nextState 2 marks the catch, and leaving phase 22 also ends the wait.
        Driver.waitFor("the pursuer to catch the hero", () -> game.nextState == 2 || game.phase != 22);
        Driver.waitFor("the chapter to start again", () -> game.phase == 23);
        assertEquals(0, Game.currentLevel);
        Driver.toPlay();
        assertEquals("the ride starts over", 0, game.canvas.shiftX);
        assertFalse(game.enemiesSpawned);

        // The ride stops at a shiftX of 3305 or when play leaves phase 22, and the next assert
        // rules out the second case.
        Driver.ride(() -> game.canvas.shiftX >= 3305 || game.phase != 22);
        assertEquals("the pursuer falls back at the end", 22, game.phase);
        Driver.waitFor("the closing dialog", () -> game.waitingAnimation && game.canvas.dialogString == null);
        Driver.fire();
        Driver.waitFor("the next chapter's intro", () -> Game.currentLevel == 1 && game.phase == 24);
        assertEquals(1, game.bestLevel);
    }
}
