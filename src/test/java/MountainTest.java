import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 8 (currentLevel 7), Mago follows the guide up the mountain: Mago's power, the guide climbing,
// waiting for a hero left below, hurting one that strays too far; the end when the hero reaches it at the top.
public class MountainTest {

    @Test
    public void theGuideClimbsAndWaits() throws Exception {
        final Game game = Driver.toChapter(7);
        final Fighter hero = game.player;
        final Sprite guide = game.actors[0];
        assertEquals(3, game.selectedUnit);
        Driver.press('*');
        // Three bolts cost 30, so 100 drops to 70, give or take 1, with slots 0 and 2 both in
        // flight.
        assertEquals("three bolts for 30 energy", 70, hero.energy, 1);
        assertTrue(hero.projectiles[0].tickCount > 0 && hero.projectiles[2].tickCount > 0);
        int y = guide.posY;
        Driver.waitFor("the guide to climb", () -> guide.posY < y - 32);
        int x = guide.posX;
        // The hero stands still for 1.5 s; in that time the guide must move less than 60 pixels.
        Thread.sleep(1500);
        assertTrue("it waits for the hero left below", guide.posX - x < 60);
        // The top means the guide's feet at y 80 or above and x past 176; up to 60 s are allowed.
        Driver.waitFor("the guide at the top", () -> guide.posY + 28 <= 80 && guide.posX > 176, 60000);
        int health = hero.health;
        // The hero still has not moved, so being left far below must cost him health.
        Driver.waitFor("a hero left far below is hurt", () -> hero.health < health);
        Driver.runRight("the end of the chapter", () -> Game.currentLevel == 8);
        assertFalse(guide.alive);
    }
}
