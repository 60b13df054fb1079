/*
 * One JUnit test plays chapter 3 through Driver's key helpers and reads Game and Game2 fields
 * between steps. Each step waits on shared game state, so the steps must run in the order of play,
 * and a wait that times out reports the phase, state, screen and script where play stopped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Chapter 3 (currentLevel 2): left through its rooms, the crumbling bridge that comes back, the wind,
// the checkpoint in room 3 and coming back to it after a death, the end.
public class BridgeTest {

    @Test
    public void acrossTheBridgeAndBackToTheCheckpoint() throws Exception {
        final Game game = Driver.toChapter(2);
        final Game2 c = game.canvas;
        final Fighter hero = game.player;
        assertEquals(1, c.levelNumber);
        Driver.waitFor("the wind", () -> game.playFrames % 200 < 40);
        int x = hero.posX;
        Driver.waitFor("the wind to push the hero", () -> hero.posX > x);
        Driver.leave(5);
        assertEquals(2, c.levelNumber);
        // 6 * 16 - 28 is 68, the top of the 28-pixel-tall hero standing on tile row 6 with
        // 16-pixel tiles.
        Driver.waitFor("standing on the ledge the table names", () -> hero.onGround && hero.posY == 6 * 16 - 28);
        Driver.leave(5);
        assertEquals(3, c.levelNumber);
        assertEquals("the checkpoint", 3, game.checkpointRoom);
        assertEquals(game.texts[15][46], c.remarkText);

        Driver.leave(2);
        assertEquals(2, c.levelNumber);
        Driver.down(Driver.code(Canvas.RIGHT));
        Driver.waitFor("the bridge", () -> hero.posX > 7 * 16);
        Driver.up(Driver.code(Canvas.RIGHT));
        // Element [0] of each crumblingTiles entry is a tileMap index. This wait ends when any of
        // those tiles reads 9, and the next check expects a debris effect of kind 1 among the
        // first four effects at that moment.
        Driver.waitFor("a plank to break", () -> {
            for (int i = 0; i < c.crumblingTiles.length; ++i) {
                if (c.tileMap[c.crumblingTiles[i][0]] == 9) {
                    return true;
                }
            }
            return false;
        });
        boolean debris = false;
        for (int i = 0; i < 4; ++i) {
            debris |= game.effects[i].tickCount > 0 && game.effects[i].kind == 1;
        }
        assertTrue(debris);
        Driver.waitFor("the fall", () -> !hero.alive);
        Driver.waitFor("planks back", () -> {
            for (int i = 0; i < c.crumblingTiles.length; ++i) {
                if (c.tileMap[c.crumblingTiles[i][0]] != 6) {
                    return false;
                }
            }
            return true;
        });
        Driver.waitFor("the death message", () -> game.screenId == 23 && game.state == 22);
        Driver.fire();
        Driver.waitFor("back at the checkpoint", () -> c.levelNumber == 3 && hero.alive && game.state == 0);
        assertEquals(100, hero.health);
        assertEquals(game.savedX, hero.posX);
        assertEquals(game.texts[15][47], c.remarkText);
        // Two camera positions pass. The first is scrollX within 8 pixels of the hero's x + 14 +
        // 22 * direction - 88; for example, x 100 facing right gives 48. The second is scrollX
        // clamped at the right edge, mapCols * 16 - viewWidth.
        Driver.waitFor("the camera on the hero", () -> Math.abs(c.scrollX - (hero.posX + 14 + hero.direction * 22 - 88)) < 8 || c.scrollX == c.mapCols * 16 - c.viewWidth);
        Driver.down(Driver.code(Canvas.LEFT));
        Driver.waitFor("the closing dialog", () -> game.waitingAnimation && c.dialogString == null);
        Driver.up(Driver.code(Canvas.LEFT));
        Driver.fire();
        Driver.waitFor("chapter 4's card", () -> Game.currentLevel == 3);
    }
}
