/*
 * Plays chapter 9 against the boss in actor slot 4 through Driver's helpers. It waits for her
 * descent and for her young to become active, walks right onto the platforms, then loops for up to
 * four minutes choosing one input each pass. When the hero is held, fire is kept down until the
 * hold ends or the hero dies; other rules press up, left, star or fire by position, health and
 * energy. It records whether a hold happened and whether she rose while in animState 2, then
 * asserts both and waits for chapter 10's intro phase.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 9 (currentLevel 8), the spider queen: she comes down, drops her young, her webs hold the hero until
// fire is pressed, she rises when hurt; the chapter ends once she is beaten.
public class BossTest {

    @Test
    public void theQueenIsBeaten() throws Exception {
        final Game game = Driver.toChapter(8);
        final Fighter hero = game.player;
        final Sprite queen = game.actors[4];
        assertEquals(5, queen.kind);
        assertFalse("her young wait", game.actors[0].alive);
        Driver.waitFor("the queen to come down", () -> queen.posY >= 64);
        Driver.waitFor("her young", () -> game.actors[0].alive && game.actors[3].alive && game.actors[3].kind == 6);
        // up the platforms on the right, then face her
        Driver.down(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the platforms", () -> hero.posX > 12 * 16);
        Driver.up(Driver.code(Canvas.RIGHT));
        boolean held = false;
        boolean rose = false;
        long end = System.currentTimeMillis() + 240000;
        while (Game.currentLevel == 8 && System.currentTimeMillis() < end) {
            // Fire moves past state 22 and dialogs that have finished typing.
            if (game.state == 22 || game.waitingAnimation && game.canvas.dialogString == null) {
                Driver.fire();
            } else if (hero.holdTimer > 0) {
                held = true;
                Driver.down(Driver.code(Canvas.FIRE));
                Driver.waitFor("the web to break", () -> hero.holdTimer == 0 || !hero.alive);
                Driver.up(Driver.code(Canvas.FIRE));
            } else if (hero.posY > 100 && hero.onGround) {
                Driver.press(Driver.code(Canvas.UP));
            } else if (hero.posX > 140 && hero.onGround) {
                Driver.press(Driver.code(Canvas.LEFT));
            } else if (hero.health < 60 && hero.energy > 32) {
                Driver.press('*');
            } else {
                Driver.fire();
            }
            // She counts as risen when in animState 2 above y 60.
            rose |= queen.animState == 2 && queen.posY < 60;
        }
        assertTrue("a web held the hero", held);
        assertTrue("hurt, she rose", rose);
        Driver.waitFor("chapter 10's intro", () -> Game.currentLevel == 9 && game.phase == 24);
    }
}
