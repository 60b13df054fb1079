/*
 * Checks each step through fields on the hero and the actors array while Driver holds keys. The
 * pit step walks past or into the gap, then back until the hero dies. The restart is shown by full
 * health and a new, living first actor.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 10 (currentLevel 9), Lyra: her arrows and power, the charger, the falling and rolling rocks,
// death in the pit and the chapter starting again, the end.
public class ValleyTest {

    @Test
    public void arrowsRocksThePitAndTheEnd() throws Exception {
        final Game game = Driver.toChapter(9);
        final Fighter hero = game.player;
        assertEquals(2, game.selectedUnit);
        Driver.fire();
        // Arrows use three slots, chosen by projectileIndex modulo 3.
        Driver.waitFor("an arrow", () -> hero.projectiles[hero.projectileIndex % 3].tickCount > 0);
        // The last argument lets energy be off by one.
        assertEquals("an arrow costs energy", 95, hero.energy, 1);
        Driver.press('*');
        assertEquals("her power trades health for energy", 90, hero.health);
        assertEquals(100, hero.energy, 1);

        final Sprite charger = game.actors[0];
        final Sprite rock = game.actors[1];
        final Sprite boulder = game.actors[2];
        assertFalse("rocks wait out of sight", rock.active || boulder.active);
        Driver.runRight("the charger to fall", () -> !charger.alive);
        Driver.runRight("the rock to fall", () -> rock.active && rock.posY > 100);
        Driver.runRight("the boulder to roll", () -> boulder.active && boulder.onGround || !boulder.alive);

        // into the pit at columns 44 and 45
        Driver.waitFor("the hero on the floor", () -> hero.onGround);
        final Game2 c = game.canvas;
        // Right goes straight to the canvas and is released after the fall, or once the hero is
        // past the pit beyond 46 * 16 = 736.
        c.keyPressed(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the fall", () -> !hero.alive || hero.posX > 46 * 16);
        c.keyReleased(Driver.code(Canvas.RIGHT));
        if (hero.alive) {
            // When the hero is past the pit, she walks back left until posX is under 44 * 16 + 4 =
            // 708, four pixels into column 44.
            Driver.down(Driver.code(Canvas.LEFT));
            Driver.waitFor("back at the pit", () -> hero.posX < 44 * 16 + 4);
            Driver.up(Driver.code(Canvas.LEFT));
            Driver.waitFor("the fall", () -> !hero.alive);
        }
        Driver.waitFor("the death message", () -> game.screenId == 23 && game.state == 22);
        assertEquals(game.texts[15][47], Driver.shown());
        Driver.fire();
        Driver.toPlay();
        assertEquals("the chapter starts again", 100, hero.health);
        // A different, living object in the first actor slot shows that the actors were rebuilt.
        assertTrue(game.actors[0] != charger && game.actors[0].alive);
        Driver.runRight("the end", () -> game.phase != 22);
        // The last chapter intro only needs phase 20 or above, not exactly 24.
        Driver.waitFor("chapter 11's intro", () -> Game.currentLevel == 10 && game.phase >= 20);
    }
}
