import static org.junit.Assert.*;

import org.junit.Test;

// Chapter 5 (currentLevel 4): the first wave, the second when fewer than three are left, the end when all are beaten.
public class AmbushTest {

    @Test
    public void twoWavesThenTheEnd() throws Exception {
        final Game game = Driver.toChapter(4);
        assertEquals("the first hero of the book page", 1, game.selectedUnit);
        assertTrue(game.canvas.isRuins);
        assertEquals(6, game.actors.length);
        Driver.runRight("the second wave", () -> !game.canvas.isRuins);
        int alive = 0;
        for (int i = 0; i < 6; ++i) {
            alive += game.actors[i].alive ? 1 : 0;
        }
        assertTrue("the second wave comes", alive >= 3);
        assertEquals("an archer beside the hero", 2, game.actors[5].kind);
        Driver.runRight("the end of the chapter", () -> Game.currentLevel == 5);
    }
}
