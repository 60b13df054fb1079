/*
 * Plays chapter 5 from start to finish through Driver's helpers. It checks the starting hero, the
 * six actors and the pending first wave, runs right until the second wave begins, then counts the
 * living actors and the archer's slot. It then loops for up to two minutes: fire moves past
 * waiting screens and typed dialogs, the hero walks toward the nearest living actor, and fires
 * when within 24 px or when none is found, until currentLevel reaches 5.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 5 (currentLevel 4): the first wave, the second when fewer than three are left, the end when all are beaten.
public class AmbushTest {

    @Test
    public void twoWavesThenTheEnd() throws Exception {
        final Game game = Driver.toChapter(4);
        assertEquals("the first hero of the book page", 1, game.selectedUnit);
        assertTrue(game.canvas.firstWave);
        assertEquals(6, game.actors.length);
        Driver.runRight("the second wave", () -> !game.canvas.firstWave);
        int alive = 0;
        for (int i = 0; i < 6; ++i) {
            alive += game.actors[i].alive ? 1 : 0;
        }
        assertTrue("the second wave comes", alive >= 3);
        assertEquals("an archer beside the hero", 2, game.actors[5].kind);
        // then after each one left, wherever it is
        final Game2 c = game.canvas;
        long end = System.currentTimeMillis() + 120000;
        while (Game.currentLevel == 4 && System.currentTimeMillis() < end) {
            // Fire moves past state 22 and dialogs that have finished typing.
            if (game.state == 22 || game.waitingAnimation && c.dialogString == null) {
                Driver.fire();
                continue;
            }
            int dx = 9999;
            // Actors are searched only in phase 22; otherwise dx stays 9999 and fire is pressed.
            for (int i = 0; game.phase == 22 && i < game.actors.length; ++i) {
                int d = game.actors[i].posX + game.actors[i].halfWidth - game.player.posX - 14;
                dx = game.actors[i].alive && Math.abs(d) < Math.abs(dx) ? d : dx;
            }
            if (Math.abs(dx) < 24 || dx == 9999) {
                Driver.fire();
            } else {
                Driver.press(Driver.code(dx < 0 ? Canvas.LEFT : Canvas.RIGHT));
            }
        }
        assertEquals(5, Game.currentLevel);
    }
}
