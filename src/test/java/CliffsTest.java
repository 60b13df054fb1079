/*
 * One test plays chapter 6 through Driver, watching actors[0] become the carrier, checking
 * checkpointRoom as rooms 2 and 3 are entered, and then running right to the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 6 (currentLevel 5): no carrier in room 1; in room 2 it catches the hero, carries him and drops him;
// a checkpoint in every room; the end in room 3.
public class CliffsTest {

    @Test
    public void theCarrier() throws Exception {
        final Game game = Driver.toChapter(5);
        final Game2 c = game.canvas;
        final Fighter hero = game.player;
        final Sprite first = game.actors[0];
        Driver.waitFor("the carrier's turn", () -> first.kind == 4, 40000);
        Driver.waitFor("no carrier in room 1", () -> !first.alive);
        Driver.leave(2);
        assertEquals(2, c.levelNumber);
        assertEquals("a checkpoint", 2, game.checkpointRoom);
        final Sprite carrier = game.actors[0];
        Driver.down(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the middle of the room", () -> hero.posX > 9 * 16);
        Driver.up(Driver.code(Canvas.RIGHT));
        // Fire is pressed repeatedly until the carrier's animState reaches 1. States 2 and 3 then
        // follow as the catch and the drop. The hero may land or die, and play() clears any
        // message that follows.
        while (!(carrier.kind == 4 && carrier.animState == 1)) {
            Driver.fire();
        }
        Driver.waitFor("the hero caught", () -> carrier.animState == 2);
        int x = hero.posX;
        Driver.waitFor("carried off", () -> hero.posX < x - 32 && hero.posY < 120);
        Driver.waitFor("dropped", () -> carrier.animState == 3);
        Driver.waitFor("down again", () -> hero.onGround || !hero.alive);
        Driver.play();
        Driver.leave(2);
        assertEquals(3, c.levelNumber);
        assertEquals(3, game.checkpointRoom);
        Driver.runRight("the end", () -> Game.currentLevel == 6);
    }
}
