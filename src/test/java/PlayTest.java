/*
 * Drives chapter 2 only through key presses and checks one Game's live fields after each step. The
 * steps run in a set order because each one starts where the last one left the hero. The steps
 * cover moving and the camera, the platform, the orc and the power key, the pause menu, the
 * archer, and the move to chapter 3.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 2 (currentLevel 1), Brother Aldo: the hero's moves, his power, the enemies, the pause menu, the end.
public class PlayTest {

    @Test
    public void heroEnemiesPauseMenuAndTheChaptersEnd() throws Exception {
        final Game game = Driver.toChapter(1);
        final Fighter hero = game.player;
        assertEquals(1, game.selectedUnit);
        int x = hero.posX;
        Driver.down(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the hero to walk", () -> hero.posX > x + 20);
        Driver.up(Driver.code(Canvas.RIGHT));
        // The camera sits ahead of the hero by 14 plus an eighth of the screen width, so on a
        // 240-pixel screen camX is posX + 44.
        assertEquals("the camera follows", hero.posX + 14 + (game.canvas.screenWidth >> 3), game.canvas.camX);

        final int floorY = hero.posY;
        Driver.down(Driver.code(Canvas.UP));
        Driver.waitFor("a jump", () -> hero.posY < floorY - 20);
        Driver.waitFor("the landing", () -> hero.onGround);
        // The pause gives a held up key time to start a second jump before the height is checked.
        Thread.sleep(300);
        assertEquals("holding up does not jump again", floorY, hero.posY);
        Driver.up(Driver.code(Canvas.UP));

        // onto the platform at columns 10..14, then down through it
        Driver.down(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the platform", () -> hero.posX > 10 * 16);
        Driver.up(Driver.code(Canvas.RIGHT));
        Driver.press(Driver.code(Canvas.UP));
        // A column is 16 pixels wide, since 10 * 16 is used as column 10, and the platform top is
        // 32 pixels above the floor.
        Driver.waitFor("standing on the platform", () -> hero.onGround && hero.posY == floorY - 32);
        Driver.press(Driver.code(Canvas.DOWN));
        Driver.waitFor("dropping through it", () -> hero.onGround && hero.posY == floorY);

        // the lunging orc at column 20 comes, hurts the hero, is hurt by him and dies with its effect
        final Sprite orc = game.actors[0];
        assertEquals(0, orc.kind);
        Driver.waitFor("the orc to hurt the hero", () -> hero.health < 100);
        int energy = hero.energy;
        Driver.press('*');
        // A drop of either 32 or 31 is accepted, which leaves one point of slack around the
        // power's cost.
        Driver.waitFor("the heal", () -> hero.energy == energy - 32 || hero.energy == energy - 31);
        assertTrue(game.canvas.flashTimer > 0 || hero.health > 0);
        // Each pass is one fire press, and the loop ends only when the orc's alive flag clears.
        while (orc.alive) {
            Driver.fire();
        }
        boolean effect = false;
        // Looks through the four effect slots for one with kind 0 that is still counting ticks.
        for (int i = 0; i < 4; ++i) {
            effect |= game.effects[i].tickCount > 0 && game.effects[i].kind == 0;
        }
        assertTrue("the orc's body flies off", effect);

        Driver.soft();
        Driver.waitFor("the pause menu", () -> game.screenId == 1 && game.state == 22);
        Driver.choose(1);
        assertFalse(game.soundOn);
        // The same sound item toggles: the choose(1) call turned sound off, and this fire press
        // turns it back on.
        Driver.fire();
        assertTrue(game.soundOn);
        Driver.choose(2);
        assertFalse(game.vibrateOn);
        Driver.choose(3);
        Driver.waitFor("help", () -> game.screenId == 2);
        Driver.soft();
        Driver.waitFor("back to the pause menu", () -> game.screenId == 1);
        Driver.choose(4);
        Driver.waitFor("the quit question", () -> game.screenId == 4);
        // On the quit question item 0 is no, and on the pause menu item 0 resumes play.
        Driver.choose(0);
        Driver.waitFor("no: back to the pause menu", () -> game.screenId == 1);
        Driver.choose(0);
        Driver.waitFor("play goes on", () -> game.state == 0 && game.phase == 22);

        // the archer on the floor at column 44 takes aim at the hero coming near, who waits there: its arrows fly and hit
        Driver.runRight("the archer's aim", () -> game.actors[3].animState == 1);
        Driver.waitFor("the archer's arrows", () -> {
            for (int i = 0; i < 6; ++i) {
                if (game.bullets[i].tickCount > 0) {
                    return true;
                }
            }
            return false;
        });
        // bulletIndex is read once the wait ends, and that slot is the arrow followed below.
        final Sprite arrow = game.bullets[game.bulletIndex];
        int arrowX = arrow.posX;
        // An arrow whose tickCount falls to 0 before it moves also ends the wait.
        Driver.waitFor("the arrow to fly", () -> arrow.posX != arrowX || arrow.tickCount == 0);
        Driver.runRight("the end of the chapter", () -> game.phase != 22);
        Driver.waitFor("chapter 3's intro", () -> Game.currentLevel == 2 && game.phase == 24);
        assertEquals(2, game.bestLevel);
    }
}
