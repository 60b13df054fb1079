/*
 * Base game object with an integer pixel position, a box relative to it set by setBounds, and
 * health and energy counters; level and tileMap are static and shared by every sprite. Motion is
 * either set directly or accumulated through velocities in hundredths of a pixel in subX and subY
 * by applyVelocity. The tile queries read tileMap with per-area flag tables from Game2, wrapping x
 * at 240 pixels on levels 0 and 4, and draw renders image frame * frameSize + animIndex at screen
 * position.
 */
import javax.microedition.lcdui.Image;

public class Sprite {

    public Image image;
    public int frameSize;
    public int posX;
    public int posY;
    /**
     * Position in hundredths of a pixel; applyVelocity derives posX and posY from these.
     */
    public int subX;
    public int subY;
    public int velX;
    public int velY;
    public int tickCount;
    public int frame;
    public int pendingMove;
    public int width;
    public int height;
    public int halfWidth;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int animIndex;
    public int direction;
    public boolean onGround;
    public boolean alive;
    public boolean active;
    public byte[] spriteData;
    public int health;
    public int energy;
    public int kind;
    public int coins;
    public boolean hidden;
    public int animState;
    public int holdTimer;

    public void setKind(int type) {
    }

    /**
     * The map argument replaces the static tileMap for every sprite.
     */
    public final void setSprite(Image img, int w, int h, int frameSize, int x, int y,
                   byte[] data, byte[] map) {
        tileMap = map;
        image = img;
        this.frameSize = frameSize;
        posX = x;
        posY = y;
        spriteData = data;
        width = w;
        halfWidth = w / 2;
        height = h;
    }

    /**
     * Setting subX and subY to 100 times the position lets applyVelocity continue from exactly
     * this point.
     */
    public final void setPositionAndVelocity(int x, int y, int vx, int vy) {
        posX = x;
        posY = y;
        subX = x * 100;
        subY = y * 100;
        velX = vx;
        velY = vy;
    }

    /**
     * Row-major tile ids indexed col + row * mapCols.
     */
    public static byte[] tileMap;

    /**
     * True when the tile under the pixel has any flagMask bit set; points past either end of the
     * map give false, and negative ids use the area's default tile.
     */
    public final boolean isSolidAt(int x, int y, int flagMask) {
        if (Game.currentLevel == 0 || Game.currentLevel == 4) {
            // 240 pixels is 15 tile columns.
            x %= 240;
        }
        int tile = x / 16 + y / 16 * level.mapCols;
        if (tile >= tileMap.length) {
            return false;
        }
        if (tile < 0) {
            return false;
        }
        int id = tileMap[tile];
        if (id > 127 || id < 0) {
            id = Game2.defaultTiles[level.areaType];
        }
        if ((flagMask & Game2.tileFlags[level.areaType][id]) == 0) {
            return false;
        }
        return true;
    }

    /**
     * True only when all four corner tiles pass the mask.
     */
    public final boolean isSolidArea(int leftX, int rightX, int topY, int bottomY, int flagMask) {
        if (isSolidAt(leftX, topY, flagMask) && isSolidAt(leftX, bottomY, flagMask)
                && isSolidAt(rightX, topY, flagMask) && isSolidAt(rightX, bottomY, flagMask)) {
            return true;
        }
        return false;
    }

    /**
     * Static, so the most recently constructed sprite sets the level for all of them.
     */
    public static Game2 level;

    public Sprite(Game2 game2) {
        level = game2;
        health = 10;
        alive = true;
        active = true;
        direction = 1;
    }

    public final void resetAt(byte[] map, int x, int y) {
        tileMap = map;
        tickCount = 0;
        frame = 0;
        posX = x;
        posY = y;
        subX = posX * 100;
        subY = posY * 100;
        holdTimer = 1;
    }

    /**
     * With subX 1050 and velX 640, subX becomes 1690 and posX 16.
     */
    public final void applyVelocity() {
        subX += velX;
        subY += velY;
        posX = subX / 100;
        posY = subY / 100;
    }

    public void update(Sprite player) {
        tickCount++;
        applyVelocity();
    }

    public final void draw() {
        if (!alive) {
            return;
        }
        if (!active) {
            return;
        }
        if (spriteData == null) {
            return;
        }
        // Screen x is posX minus scrollX, or minus shiftX on levels 0 and 4; the image is drawn 4
        // pixels lower than posY.
        int x = -level.scrollX + posX;
        if (Game.currentLevel == 0 || Game.currentLevel == 4) {
            x = posX - level.shiftX;
        }
        level.drawSpriteFrames(image, x, -level.scrollY + posY + 4,
                frame * frameSize + animIndex, spriteData, 2);
    }

    /**
     * True when any corner of other's box lies inside this box, edges included; a box that
     * encloses this one with no corner inside gives false.
     */
    public final boolean overlaps(Sprite other) {
        if (other.posX + other.left >= posX + left
                && other.posX + other.left <= posX + right
                && other.posY + other.top >= posY + top
                && other.posY + other.top <= posY + bottom) {
            return true;
        }
        if (other.posX + other.right >= posX + left
                && other.posX + other.right <= posX + right
                && other.posY + other.top >= posY + top
                && other.posY + other.top <= posY + bottom) {
            return true;
        }
        if (other.posX + other.left >= posX + left
                && other.posX + other.left <= posX + right
                && other.posY + other.bottom >= posY + top
                && other.posY + other.bottom <= posY + bottom) {
            return true;
        }
        if (other.posX + other.right >= posX + left
                && other.posX + other.right <= posX + right
                && other.posY + other.bottom >= posY + top
                && other.posY + other.bottom <= posY + bottom) {
            return true;
        }
        return false;
    }

    public final void setBounds(int minX, int minY, int width, int height) {
        left = minX;
        top = minY;
        right = minX + width;
        bottom = minY + height;
    }

    // Returns the ground height under the point, or 65536 when there is none.
    public final int getGroundY(int x, int y) {
        if (Game.currentLevel == 0 || Game.currentLevel == 4) {
            x %= 240;
        }
        int tile = x / 16 + y / 16 * level.mapCols;
        // The tile index is offset by scoreOffset before the map lookup.
        if (tile + level.game.scoreOffset >= tileMap.length) {
            return 65536;
        }
        if (tile + level.game.scoreOffset < 0) {
            return 65536;
        }
        int id = tileMap[tile + level.game.scoreOffset];
        if (id > 127 || id < 0) {
            id = Game2.defaultTiles[level.areaType];
        }
        int groundY = y / 16 * 16;
        // A tile with flag bit 2 gives no ground.
        if ((Game2.tileFlags[level.areaType][id] & 2) == 2) {
            return 65536;
        }
        // Slopes in area types 1 and 3: ids 2 and 4 rise to the right, so x % 16 = 0 gives the row
        // top + 15 and 15 gives the top, while ids 3 and 5 fall to the right; ids 4 and 5 use the
        // row above.
        if (level.areaType == 1 || level.areaType == 3) {
            if (id == 4) {
                y -= 16;
                x %= 16;
                return y / 16 * 16 + 16 - x - 1;
            }
            if (id == 2) {
                x %= 16;
                return y / 16 * 16 + 16 - x - 1;
            }
            if (id == 5) {
                y -= 16;
                x %= 16;
                return y / 16 * 16 + x;
            }
            if (id == 3) {
                x %= 16;
                return y / 16 * 16 + x;
            }
        }
        // A point more than 8 pixels below a tile's top finds no ground there.
        if (y % 16 > 8) {
            return 65536;
        }
        return groundY;
    }
}
