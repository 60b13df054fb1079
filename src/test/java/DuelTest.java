/*
 * One test plays chapter 11 through Driver. It first swaps in a fixed random source to check where
 * the duellist reappears, then fights in a loop until the duellist is caught, and finally checks
 * the epilogue text, bestLevel and the chapter menu. The loop reads hero and duellist fields on
 * each pass and picks its action from them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 11 (currentLevel 10), Finn against the duellist: it appears, hides, comes back beside the hero and
// strikes; beaten, it waits at the right end to be caught. Then the epilogue, the ending and the cover.
public class DuelTest {

    @Test
    public void theDuelTheEpilogueAndTheEnding() throws Exception {
        final Game game = Driver.toChapter(10);
        final Fighter hero = game.player;
        final Fighter duellist = (Fighter) game.actors[0];
        assertEquals(0, game.selectedUnit);
        // a negative odd draw still brings it back two tiles from the hero, not six
        java.util.Random rng = game.canvas.rng;
        // This stub returns -1 only from nextInt(); every other method behaves as a normal Random.
        // The saved source is put back once the reappearance has been checked.
        game.canvas.rng = new java.util.Random() {
            public int nextInt() {
                return -1;
            }
        };
        Driver.waitFor("the duellist to hide", () -> !duellist.active);
        assertFalse(game.canvas.actorVisible[6]);
        Driver.waitFor("the duellist back", () -> duellist.active);
        assertTrue("back on the map, up to two tiles right of the hero: x " + duellist.posX,
                duellist.posX > hero.posX && duellist.posX <= hero.posX + 32);
        game.canvas.rng = rng;
        boolean struck = false;
        int health = hero.health;
        long end = System.currentTimeMillis() + 240000;
        // Each pass records any drop in health as a strike. It then does one of four things: fires
        // away a dialog; jumps right once tickCount is more than 160 past resetTick; faces and
        // attacks the duellist when it is within 30 pixels; or sleeps 50 ms. After 240 seconds the
        // loop stops and the assertions below fail.
        while (duellist.alive && System.currentTimeMillis() < end) {
            struck |= hero.health < health;
            health = hero.health;
            if (game.state == 22 || game.waitingAnimation && game.canvas.dialogString == null) {
                Driver.fire();
            } else if (duellist.tickCount > duellist.resetTick + 160 && duellist.active) {
                // beaten: it waits on the ledge at the right end
                Driver.down(Driver.code(Canvas.RIGHT));
                Driver.press(Driver.code(Canvas.UP));
                Driver.up(Driver.code(Canvas.RIGHT));
            } else if (duellist.active && Math.abs(duellist.posX - hero.posX) < 30) {
                // A negative direction means the hero faces left. A turn key is pressed only when
                // that facing differs from the duellist's side.
                if ((duellist.posX < hero.posX) != (hero.direction < 0)) {
                    Driver.press(Driver.code(duellist.posX < hero.posX ? Canvas.LEFT : Canvas.RIGHT));
                }
                Driver.fire();
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue("the duellist strikes", struck);
        assertFalse("caught", duellist.alive);
        Driver.waitFor("the closing dialog", () -> game.waitingAnimation && game.canvas.dialogString == null);
        Driver.fire();
        Driver.waitFor("the epilogue", () -> Game.currentLevel == 11 && game.phase == 24 && game.canvas.dialogString == null);
        assertEquals(game.texts[15][32], String.join(" ", game.canvas.dialogText));
        assertEquals(10, game.bestLevel);
        Driver.fire();
        Driver.waitFor("the cover after the ending", () -> game.phase == 11);
        Driver.fire();
        Driver.waitFor("the main menu", () -> game.screenId == 0 && game.state == 22);
        Driver.choose(0);
        Driver.waitFor("the chapter menu", () -> game.screenId == 20 && game.state == 22);
        assertEquals("every chapter up to 10", 11, game.menuTexts.length);
    }
}
