/*
 * A full-screen canvas that turns key events into shared input fields, loads sprite sheets and
 * packed resources, and builds each chapter's rooms, actors and scene script. restartGame
 * allocates the seven actor slots that setupStage then clears and fills, so it must run first.
 * setupStage reads the script and each room's size, then loadLevel builds room 1's tiles, enemies
 * and falling-tile list. runScript steps the six-byte script through runCommand. refresh advances
 * typed dialog, moves the camera in play scenes and repaints at once; paint draws the world, text
 * and HUD, then hands the Graphics to game.paintGame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Game2 extends Canvas {

    public Game game;
    public int screenWidth;
    public int screenHeight;
    public int viewWidth;
    public Random rng = new Random();
    public Graphics g;

    /**
     * 1 while fire is held, -1 while a soft key is held, 0 otherwise; set only by setKey.
     */
    public int keyAction;
    /**
     * Each is -1, 0 or 1 and is cleared on release of either direction key, so releasing LEFT
     * zeroes moveX even while RIGHT is still down.
     */
    public int moveX;
    public int moveY;
    public int keyNumber;
    /**
     * Raw key code of the latest press, stored before any mapping.
     */
    public int lastKey;

    public int clearColor;
    /**
     * When set, paint draws it centred over the clear colour on every frame.
     */
    public Image pendingImage;
    public Image bookImage;
    public boolean paused;
    /**
     * While set, paint draws game.dialogLines 0 and 2 centred a third of the way down.
     */
    public boolean flashActive;
    /**
     * Drawn by the next paint at an offset from the screen centre, then cleared, so it shows for
     * one frame per showMessage call.
     */
    public String message;
    public int messageX;
    public int messageY;
    public int messageColor;

    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public Font boxFont;
    /**
     * Wrapped lines of the current dialog; dialogString stays non-null only while typing, and
     * dialogChars counts the characters typed so far.
     */
    public String[] dialogText;
    public String dialogString;
    public int dialogChars;
    public int dialogSpeaker;

    public Image iconImage;
    public byte[] iconData;
    public Image orcImage;
    public byte[] orcData;
    public Image[] enemyImages = new Image[9];
    public byte[][] enemyData = new byte[9][];

    public Player trackPlayer;
    /**
     * -1 means nothing is queued; startQueuedTrack consumes the queue.
     */
    public int queuedTrack = -1;
    public int queuedMode;
    public int playingTrack = -1;

    /**
     * Seven actor slots indexed by the script's actor number; slot 6 takes a kind-9 Fighter from a
     * room, and game.selectedUnit picks the hero's slot.
     */
    public Image[] actorImages;
    public byte[][] actorData;
    public int[] actorX;
    public int[] actorY;
    public int[] actorTargetX;
    public int[] actorFrame;
    public boolean[] actorVisible;

    public byte[] scriptData;
    /**
     * Offset of the current six-byte command in scriptData.
     */
    public int scriptPos;
    public int walkTicks;
    /**
     * Frames counted since the hero died; at 20 the death screen is set.
     */
    public int deathTicks;
    public String remarkText;
    public int remarkActor;
    /**
     * Frames the remark stays over its actor, counted down in drawWorld.
     */
    public int remarkTicks;

    public String levelName;
    /**
     * Current room number, or 0 when the chapter has a single room.
     */
    public int levelNumber;
    public byte[] tileMap;
    public Image tileset;
    public int mapCols;
    public int mapRows;
    public int areaType;
    public int solidRows;
    /**
     * One {tile index, 0} entry for each tile with id 6 in the room.
     */
    public int[][] crumblingTiles = new int[0][];
    public int[] roomCols;
    public int[] roomRows;

    /**
     * Top-left of the view in world pixels, eased toward the camera target camX/camY.
     */
    public int scrollX;
    public int scrollY;
    public int camX;
    public int camY;
    /**
     * Horizontal scroll used instead of scrollX in chapters 0 and 4.
     */
    public int shiftX;
    /**
     * Shake offset added only while drawWorld runs; updateCamera halves it and flips its sign each
     * call.
     */
    public int cameraShiftX;
    public int cameraShiftY;
    /**
     * Screen x, not world x, of the frame-7 orc sprite drawn in chapter 0; setupStage starts it at
     * -40, off the left edge.
     */
    public int horseX;
    public boolean firstWave;
    public int secondWaveX;
    /**
     * While above 0 a white border is drawn and the timer counts up; it resets after 6.
     */
    public int flashTimer;
    /**
     * 0 means no hit icon; otherwise the icon is drawn for four frames, then cleared.
     */
    public int hitIconX;
    public int hitIconY;
    public int hitTicks;
    /**
     * Icon frame drawn for one frame at the hint position, then cleared.
     */
    public int hintIcon;
    public int hintIconX;
    public int hintIconY;

    // Tile flags by area type and tile id: 1 = can be passed, 2 = no floor.
    // 0 air, 1 wall, 2..5 slopes (area types 1 and 3), 6 crumbling platform, 7 platform, 8 and 9 broken platform.
    public static final int[][] tileFlags = {
            {3, 0, 0, 0, 0, 0, 1, 1, 3, 3},
            {3, 0, 1, 1, 1, 1, 1, 1, 3, 3},
            {3, 0, 0, 0, 0, 0, 1, 1, 3, 3},
            {3, 0, 1, 1, 1, 1, 1, 1, 3, 3}
    };
    // The tile id that ids above 127 act as, by area type.
    public static final int[] defaultTiles = {0, 0, 0, 0};
    // The chars that line 16 of the About text starts with.
    public static final char[] charOffsets = {'J', 'A', 'M', 'D', 'A', 'T'};

    public Game2(Game game) {
        this.game = game;
        // Full-screen mode is set before the size is read so the width and height cover the whole
        // display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewWidth = screenWidth;
    }

    /**
     * Allocates the actor slot arrays, a new hero and three plain sprites in game.enemies;
     * setupStage writes into these arrays, so this must be called before it.
     */
    public final void restartGame() {
        actorImages = new Image[7];
        actorData = new byte[7][];
        actorX = new int[7];
        actorY = new int[7];
        actorTargetX = new int[7];
        actorFrame = new int[7];
        actorVisible = new boolean[7];
        game.player = new Fighter(this);
        for (int i = 0; i < 3; ++i) {
            game.enemies[i] = new Sprite(this);
        }
    }

    public final void setupGame() {
        // loadImage yields null for a missing picture, and drawSpriteFrames skips null sheets.
        iconImage = loadImage("/icons.png");
        iconData = game.loadResource("/icons.dat");
        orcImage = loadImage("/orcs.png");
        orcData = game.loadResource("/orcs.dat");
        for (int k = 0; k < 9; ++k) {
            enemyImages[k] = loadImage("/enemy" + k + ".png");
            enemyData[k] = game.loadResource("/enemy" + k + ".dat");
        }
    }

    // Keys: fire/select 1, soft keys (negative codes that are no game action) -1; digits 1..9, '*' 10, '0' 11, '#' 12.
    protected void keyPressed(int code) {
        // Kept before mapping so every press is recorded, including keys that map to nothing.
        lastKey = code;
        setKey(code, 1);
    }

    protected void keyReleased(int code) {
        setKey(code, 0);
    }

    /**
     * down is 1 on press and 0 on release, so the same mapping both sets and clears a value; for
     * example, KEY_NUM5 gives 5 - 0 = 5 when pressed and 0 when released.
     */
    public final void setKey(int code, int down) {
        switch (code) {
            case KEY_STAR:
                keyNumber = 10 * down;
                return;
            // KEY_NUM0 is handled here because the digit range below starts above it.
            case KEY_NUM0:
                keyNumber = 11 * down;
                return;
            case KEY_POUND:
                keyNumber = 12 * down;
                return;
        }
        if (code > KEY_NUM0 && code <= KEY_NUM9) {
            keyNumber = (code - KEY_NUM0) * down;
            return;
        }
        int action = 0;
        // Some devices throw for codes with no game action; action then stays 0 and falls to the
        // default branch.
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            case FIRE:
                keyAction = down;
                break;
            case LEFT:
                moveX = -down;
                break;
            case RIGHT:
                moveX = down;
                break;
            case UP:
                moveY = -down;
                break;
            case DOWN:
                moveY = down;
                break;
            default:
                // Negative codes with no game action, usually soft keys, give keyAction -1 on
                // press.
                if (code < 0) {
                    keyAction = -down;
                }
        }
    }

    public final void refresh() {
        // Types two characters per call; once past the end dialogString becomes null, which
        // drawTextBox reads as show everything. A 5-character text is done on the third call (2,
        // 4, 6 > 5).
        if (dialogString != null && (dialogChars += 2) > dialogString.length()) {
            dialogString = null;
        }
        if (game.currentCutscene && tileMap != null) {
            updateCamera();
        }
        repaint();
        // Makes paint finish before refresh returns.
        serviceRepaints();
    }

    public final void setClearColor(int rgb) {
        clearColor = rgb;
    }

    /**
     * Returns null instead of throwing when the image is missing or unreadable.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the Graphics kept by paint, so it only works while painting.
     */
    public final void drawCentered(Image img) {
        g.drawImage(img, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Frame tables hold 4 unsigned bytes a frame: x, y, width, height, in steps of unit px.
    public final void drawSpriteFrames(Image img, int x, int y, int frame, byte[] data, int unit) {
        // Missing sheets or tables, negative frames and frames past the table's end draw nothing.
        if (img == null || data == null || frame < 0 || frame * 4 + 3 >= data.length) {
            return;
        }
        // For example, frame 3 at unit 2 with bytes 10, 0, 14, 14 copies a 28x28 region from (20,
        // 0).
        int i = frame * 4;
        int w = (data[i + 2] & 255) * unit;
        int h = (data[i + 3] & 255) * unit;
        if (w > 0 && h > 0) {
            // Clears any clip left by earlier drawing so the frame is not cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRegion(img, (data[i] & 255) * unit, (data[i + 1] & 255) * unit, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * flags is not used; the text appears for one paint only.
     */
    public final void showMessage(String text, int x, int y, int rgb, int flags) {
        message = text;
        messageX = x;
        messageY = y;
        messageColor = rgb;
    }

    public final void setTextBox(int x, int y, int w, int h, Font font) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        boxFont = font;
    }

    // Shows the text typed into the box; speaker -1 is the narrator, else an actor whose face is shown.
    public final void showDialog(String text, int speaker) {
        dialogSpeaker = speaker;
        // Leaves 3 px of margin on each side and, when an actor speaks, 30 px for the face on the
        // right; a 176 px box wraps at 170 px, or 140 px with a face.
        dialogText = wrapText(text, boxWidth - 6 - (speaker >= 0 ? 30 : 0), boxFont);
        dialogString = text;
        dialogChars = 0;
    }

    /**
     * Greedy wrap at spaces: at each space and at the end, if the text since the line start is too
     * wide, the line is broken at the previous space. A word wider than the limit stays whole on
     * its own line, and empty text gives one empty line.
     */
    public final String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        // Running to text.length() lets the last word be checked as if followed by a space.
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == ' ') {
                if (font.stringWidth(text.substring(start, i)) > width && lastSpace > start) {
                    lines.addElement(text.substring(start, lastSpace));
                    start = lastSpace + 1;
                }
                lastSpace = i;
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Only queues the track; nothing plays until startQueuedTrack runs.
     */
    public final void playTrack(int track, int mode) {
        queuedTrack = track;
        queuedMode = mode;
    }

    // Starts the queued track: mode 0 loops, 1 plays once.
    public final void startQueuedTrack() {
        int track = queuedTrack;
        // The queue is cleared first, so a track that fails or is skipped while sound is off is
        // never retried.
        queuedTrack = -1;
        if (track < 0 || !game.soundOn) {
            return;
        }
        stopTrack();
        try {
            trackPlayer = Manager.createPlayer(getClass().getResourceAsStream("/track" + track + ".mid"), "audio/midi");
            // A loop count of -1 makes the player repeat until it is stopped.
            trackPlayer.setLoopCount(queuedMode == 0 ? -1 : 1);
            trackPlayer.start();
            playingTrack = track;
        } catch (Exception e) {
            // stopTrack has already set playingTrack to -1, so a failed start leaves no track
            // recorded.
            trackPlayer = null;
        }
    }

    public final void stopTrack() {
        if (trackPlayer != null) {
            try {
                trackPlayer.close();
            } catch (Exception e) {
            }
        }
        trackPlayer = null;
        playingTrack = -1;
    }

    public final void vibrate(int millis) {
        if (game.vibrateOn) {
            Display.getDisplay(game).vibrate(millis);
        }
    }

    public final int readShort(byte[] data, int at) {
        // Big-endian unsigned 16-bit value; bytes 0x01, 0x2C read as 300.
        return (data[at] & 255) << 8 | data[at + 1] & 255;
    }

    // A pack (.zpk) holds a count, an offset for each entry, then the entries.
    public final byte[] loadResource(String pack, int index) {
        byte[] data = game.loadResource("/" + pack);
        // Offsets are counted from the pack's start; an entry ends at the next entry's offset, or
        // at the file's end for the last entry. With a count of 3, entry 2 runs to data.length.
        int start = readShort(data, 2 + index * 2);
        int end = index + 1 < readShort(data, 0) ? readShort(data, 4 + index * 2) : data.length;
        byte[] entry = new byte[end - start];
        System.arraycopy(data, start, entry, 0, entry.length);
        return entry;
    }

    /**
     * Resets the game's level flags, empties every actor slot, restores the hero to full health
     * and energy, and stops every bullet, projectile and effect before loading the chapter's
     * script and its first room.
     */
    public final void setupStage(int level) {
        game.levelStarted = false;
        game.playFrames = 0;
        game.enemiesSpawned = false;
        game.checkpointRoom = 0;
        game.waitingAnimation = false;
        for (int a = 0; a < 7; ++a) {
            actorImages[a] = null;
            actorData[a] = null;
            actorVisible[a] = false;
            actorFrame[a] = 0;
        }
        Fighter player = game.player;
        player.alive = true;
        player.health = 100;
        player.energy = 100;
        player.jumpStep = -1;
        player.attackPhase = -1;
        player.holdTimer = 0;
        player.pendingMove = 0;
        player.tickCount = 0;
        // Six passes touch the six bullets directly, and the three projectiles and four effects
        // through i % 3 and i % 4.
        for (int i = 0; i < 6; ++i) {
            game.bullets[i].tickCount = 0;
            player.projectiles[i % 3].tickCount = 0;
            game.effects[i % 4].tickCount = 0;
        }
        shiftX = 0;
        horseX = -40;
        // Only chapter index 4 starts with the first wave pending.
        firstWave = level == 4;
        deathTicks = 0;
        walkTicks = 0;
        remarkTicks = 0;
        dialogText = null;
        dialogString = null;
        scriptData = loadResource("scr.zpk", level);
        scriptPos = 0;
        levelName = "map" + level + ".zpk";
        // Entry 0 of the map pack holds the room count; the first two bytes of each room give its
        // size.
        int rooms = readShort(game.loadResource("/" + levelName), 0);
        roomCols = new int[rooms];
        roomRows = new int[rooms];
        for (int i = 0; i < rooms; ++i) {
            byte[] room = loadResource(levelName, i);
            roomCols[i] = room[0];
            roomRows[i] = room[1];
        }
        loadLevel(levelName, 1);
        if (level == 0) {
            for (int i = 0; i < 3; ++i) {
                // In chapter 0 the three extra sprites take the orc sheet, frame size 28x28 and
                // animation 8.
                game.enemies[i].setSprite(orcImage, 28, 28, 0, 0, 96, orcData, tileMap);
                game.enemies[i].animIndex = 8;
                game.enemies[i].setBounds(13, 26, 2, 2);
            }
        }
    }

    // Room n of the pack (entry n - 1): cols, rows, area type, bottom rows not to drop through,
    // the hero's column and floor row, the enemy count, then kind, column and floor row of each
    // (kind 9 a Fighter, kind + 128 starts out of play), then the tiles row by row.
    public final void loadLevel(String name, int n) {
        // Rooms are numbered from 1 but packed from entry 0.
        byte[] room = loadResource(name, n - 1);
        mapCols = room[0];
        mapRows = room[1];
        areaType = room[2];
        solidRows = room[3];
        // Hero slots 0 to 3 all start at the room's start, raised 28 px so their feet rest on the
        // floor row.
        for (int a = 0; a < 4; ++a) {
            actorX[a] = room[4] * 16;
            actorY[a] = room[5] * 16 - 28;
        }
        int count = room[6];
        tileMap = new byte[mapCols * mapRows];
        // Tiles follow the 7 header bytes and 3 bytes per enemy; with 2 enemies they start at
        // offset 13.
        System.arraycopy(room, 7 + count * 3, tileMap, 0, tileMap.length);
        // Shared by all sprites, so collision checks use the room just loaded.
        Sprite.tileMap = tileMap;
        Sprite[] actors = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            int kind = room[7 + i * 3] & 255;
            int x = room[8 + i * 3] * 16;
            int y = room[9 + i * 3] * 16;
            // A kind-9 entry keeps a Fighter in the actor list but is drawn through actor slot 6,
            // whose sheet command 20 loads.
            if (kind == 9) {
                actors[i] = new Fighter(this);
                actorX[6] = x;
                actorY[6] = y - 28;
                runCommand(20, 6, 0, false);
                continue;
            }
            Enemy enemy = new Enemy(this);
            // kind & 15 strips the out-of-play flag; kind 130 uses sheet 2 and starts with alive
            // false.
            Image img = enemyImages[kind & 15];
            // The frame size is taken as half the sheet's width by its full height.
            enemy.setSprite(img, img.getWidth() / 2, img.getHeight(), 16, x, y, enemyData[kind & 15], tileMap);
            enemy.setKind(kind & 15);
            // Subtracting enemy.bottom stands the enemy's feet on the floor row.
            enemy.setPositionAndVelocity(x, y - enemy.bottom, 0, 0);
            enemy.alive = kind < 128;
            actors[i] = enemy;
        }
        game.actors = actors;
        tileset = loadImage("/tiles" + areaType + ".png");
        // Counts id-6 tiles first so the array is sized exactly; the second pass fills it from the
        // end, so the first entry holds the highest tile index.
        count = 0;
        for (int i = 0; i < tileMap.length; ++i) {
            if (tileMap[i] == 6) {
                ++count;
            }
        }
        crumblingTiles = new int[count][];
        for (int i = 0; i < tileMap.length; ++i) {
            if (tileMap[i] == 6) {
                crumblingTiles[--count] = new int[]{i, 0};
            }
        }
        // Single-room chapters report 0, which commands 25, 26 and 27 compare against.
        levelNumber = roomCols.length > 1 ? n : 0;
        // focusLock makes the next updateCamera jump straight to this point instead of easing.
        camX = actorX[game.selectedUnit] + 14;
        camY = actorY[game.selectedUnit] + 14;
        game.player.focusLock = true;
    }

    // Runs the command at scriptPos; true to be called again at once. Also notices the hero's
    // death and starts the falling rocks near the hero.
    public final boolean runScript() {
        Fighter player = game.player;
        if (game.levelStarted) {
            if (player.alive) {
                deathTicks = 0;
            } else {
                // The screen changes only when the count hits exactly 20; later frames keep
                // counting and return false.
                if (++deathTicks == 20) {
                    game.setScreen(23);
                    game.nextState = 2;
                }
                return false;
            }
            // A rock is a live actor of kind 7 or more, idle (tickCount 0 or 1), above the hero
            // and within 40 px horizontally; tickCount 2 starts its fall.
            for (int i = 0; i < game.actors.length; ++i) {
                Sprite rock = game.actors[i];
                if (rock.kind >= 7 && rock.tickCount <= 1 && rock.alive && rock.posY < player.posY
                        && Math.abs(rock.posX - player.posX) < 40) {
                    rock.tickCount = 2;
                }
            }
        }
        if (scriptData == null || scriptPos >= scriptData.length) {
            return false;
        }
        // runCommand reads bytes 3 and 4 of the same command through scriptPos.
        return runCommand(scriptData[scriptPos], scriptData[scriptPos + 1], scriptData[scriptPos + 2], true);
    }

    // Script commands, 6 bytes each: op, actor, value, b, c, 0.
    // Scenes: 1 place actor at column value on floor row b with frame c,
    // 2 walk actor to column value, 3 dialog with text value (actor -1 the narrator),
    // 5 choose hero value, 6 remark value over actor, 7 show actor with frame value, 8 hide actor,
    // 9 end the chapter, 10 camera to actor, 20 load actor's sheet.
    // Play (25 and up): 25 until the hero reaches column value (0: until Game moves on) in room b when b
    // is not 0, 26 the same going left, 27 until room value is reached.
    public final boolean runCommand(int op, int actor, int value, boolean fromScript) {
        // A false return with scriptPos unchanged makes the caller retry the same command later;
        // commands that finish advance by 6 when run from the script.
        switch (op) {
            case 1:
                // Loads the sheet without moving scriptPos, because fromScript is false.
                runCommand(20, actor, 0, false);
                actorX[actor] = value * 16;
                actorY[actor] = scriptData[scriptPos + 3] * 16 - 28;
                actorTargetX[actor] = actorX[actor];
                actorFrame[actor] = scriptData[scriptPos + 4];
                actorVisible[actor] = true;
                break;
            case 2: {
                actorTargetX[actor] = value * 16;
                int dx = actorTargetX[actor] - actorX[actor];
                // Frames 15 and up face left; a finished walk keeps its facing from the current
                // frame.
                int face = dx < 0 || (dx == 0 && actorFrame[actor] >= 15) ? 15 : 0;
                if (dx != 0) {
                    // Moves at most 2 px per call; an actor at x 32 walking to column 4 (x 64)
                    // needs 16 calls.
                    actorX[actor] += Math.max(-2, Math.min(2, dx));
                    // Cycles walking frames face + 1 to face + 4, changing every second call.
                    actorFrame[actor] = face + 1 + (++walkTicks / 2) % 4;
                    return false;
                }
                walkTicks = 0;
                actorFrame[actor] = face;
                break;
            }
            case 3:
                showDialog(game.texts[15][value], actor);
                // runCommand advances past this command but returns false until Game clears
                // waitingAnimation.
                game.waitingAnimation = true;
                break;
            case 5:
                game.selectedUnit = value;
                break;
            case 6:
                remarkText = game.texts[15][value];
                remarkActor = actor;
                remarkTicks = 50;
                break;
            case 7:
                actorVisible[actor] = true;
                actorFrame[actor] = value;
                break;
            case 8:
                actorVisible[actor] = false;
                break;
            case 9:
                game.nextState = 1;
                // Returns without advancing, so later calls keep setting nextState.
                return false;
            case 10:
                camX = actorX[actor] + 14;
                camY = actorY[actor] + 14;
                game.player.focusLock = true;
                break;
            case 20:
                if (actorImages[actor] == null) {
                    actorImages[actor] = loadImage("/actor" + actor + ".png");
                    actorData[actor] = game.loadResource("/actor" + actor + ".dat");
                }
                break;
            case 25:
            case 26:
                // x is the hero's centre minus the target; for value 20 and a centre at 300, x is
                // -20 and command 25 keeps waiting.
                int x = game.player.posX + game.player.halfWidth - value * 16;
                if (value == 0 || (op == 25 ? x < 0 : x > 0) || scriptData[scriptPos + 3] != 0 && scriptData[scriptPos + 3] != levelNumber) {
                    return false;
                }
                break;
            case 27:
                if (levelNumber != value) {
                    return false;
                }
                break;
        }
        if (fromScript) {
            scriptPos += 6;
        }
        // A finished command asks to be called again unless a dialog is still waiting.
        return !game.waitingAnimation;
    }

    // Forwards to Game's, which takes the direction before the type.
    public final void spawnEffect(int x, int y, int type, int dir) {
        game.spawnEffect(x, y, dir, type);
    }

    // Effects fly up and fall for 20 frames: 0 a body, 1 debris, 2 a charger's body, 3 the hero's death, -1 rock bits.
    public final void updateEffects() {
        for (int i = 0; i < 4; ++i) {
            Enemy effect = game.effects[i];
            if (effect.tickCount > 0) {
                // Moves 2 px per frame in the effect's direction.
                effect.posX += effect.direction * 2;
                // Vertical speed grows by one each frame; with pendingMove 6 and coins 0 it moves
                // -6, -5, and so on, rising then falling.
                effect.posY += effect.coins++ - effect.pendingMove;
                // Kind 7 keeps its own frame; negative kinds use frame 4.
                if (effect.kind != 7) {
                    effect.animIndex = effect.kind < 0 ? 4 : effect.kind;
                }
                if (++effect.tickCount > 20) {
                    effect.tickCount = 0;
                }
            }
        }
    }

    // Chapters 0 and 4 scroll by shiftX over a room that repeats; chapter 0 runs by itself
    // once its obstacles are out.
    public final void updateCamera() {
        Fighter player = game.player;
        // When input is ready the target sits an eighth of the screen ahead of the hero in its
        // facing direction, and slightly above its middle.
        if (game.readyForInput) {
            camX = player.posX + player.halfWidth + player.direction * (screenWidth >> 3);
            camY = player.posY + player.halfWidth - (screenHeight >> 4);
        }
        int tx = camX - viewWidth / 2;
        int ty = camY - screenHeight / 2;
        if (player.focusLock) {
            player.focusLock = false;
            scrollX = tx;
            scrollY = ty;
        }
        // Eases a quarter of the gap per call (0 toward 100 gives 25, then 43) and clamps to the
        // map; a map narrower than the view keeps scroll at 0.
        scrollX = Math.max(0, Math.min(scrollX + (tx - scrollX) / 4, mapCols * 16 - viewWidth));
        scrollY = Math.max(0, Math.min(scrollY + (ty - scrollY) / 4, mapRows * 16 - screenHeight));
        if ((Game.currentLevel == 0 || Game.currentLevel == 4) && game.readyForInput) {
            // The step is the hero's distance past a third of the view, limited to -5..5; chapter
            // 0 cannot scroll back.
            int step = Math.max(Game.currentLevel == 0 ? 0 : -5, Math.min(5, player.posX + player.halfWidth - viewWidth / 3 - shiftX));
            if (game.enemiesSpawned) {
                // Once enemies are spawned the scroll runs by itself, 4 px on every fourth frame
                // and 5 px on the rest.
                step = (game.playFrames & 3) == 0 ? 4 : 5;
            }
            shiftX = Math.max(0, shiftX + step);
            scrollX = shiftX;
        }
        // A shake of 8 becomes -4, 2, -1, then 0.
        cameraShiftX = -cameraShiftX / 2;
        cameraShiftY = -cameraShiftY / 2;
    }

    public final int viewX() {
        // Horizontal world offset that all world drawing subtracts.
        return Game.currentLevel == 0 || Game.currentLevel == 4 ? shiftX : scrollX;
    }

    public void paint(Graphics graphics) {
        g = graphics;
        // In state 22 the layers are redrawn only when redrawPending is set, but game.paintGame
        // runs on every paint.
        if (game.state != 22 || game.redrawPending) {
            game.redrawPending = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(clearColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (pendingImage != null) {
                drawCentered(pendingImage);
            }
            int sel = game.selectedUnit;
            if (paused) {
                // Paused shows the selected hero's frame 0 at double size with icons 12 and 13 on
                // either side.
                drawSpriteFrames(actorImages[sel], screenWidth / 2 - 14, screenHeight / 2 - 14, 0, actorData[sel], 2);
                drawSpriteFrames(iconImage, screenWidth / 2 - 40, screenHeight / 2 - 6, 12, iconData, 1);
                drawSpriteFrames(iconImage, screenWidth / 2 + 27, screenHeight / 2 - 6, 13, iconData, 1);
            } else if (game.currentCutscene && tileMap != null) {
                // The shake is added only while the world is drawn and then removed, so the stored
                // scroll is unchanged.
                scrollX += cameraShiftX;
                shiftX += cameraShiftX;
                scrollY += cameraShiftY;
                drawWorld();
                scrollX -= cameraShiftX;
                shiftX -= cameraShiftX;
                scrollY -= cameraShiftY;
            }
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(font);
            if (flashActive) {
                g.setColor(0x402000);
                g.drawString(game.dialogLines[0], screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
                g.drawString(game.dialogLines[2], screenWidth / 2, screenHeight / 3 + font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (message != null) {
                g.setColor(messageColor);
                g.drawString(message, screenWidth / 2 + messageX, screenHeight / 2 + messageY, Graphics.TOP | Graphics.HCENTER);
                message = null;
            }
            if (dialogText != null) {
                drawTextBox();
            }
        }
        game.paintGame(g);
    }

    public final void drawTextBox() {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000040);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        if (dialogSpeaker >= 0) {
            drawSpriteFrames(actorImages[dialogSpeaker], boxX + boxWidth - 30, boxY + 2, 0, actorData[dialogSpeaker], 2);
        }
        g.setFont(boxFont);
        int lineHeight = boxFont.getHeight();
        // Once typing is done every character counts as shown.
        int shown = dialogString == null ? Integer.MAX_VALUE : dialogChars;
        int first = 0;
        int chars = 0;
        // keep the line being typed in the box
        for (int i = 0; i < dialogText.length && chars < shown; ++i) {
            first = Math.max(first, i - (boxHeight - 4) / lineHeight + 1);
            // The +1 counts the space dropped at each wrap, keeping in step with dialogChars.
            chars += dialogText[i].length() + 1;
        }
        chars = 0;
        for (int i = 0; i < dialogText.length && chars < shown; ++i) {
            String line = dialogText[i];
            if (i >= first) {
                // Each line is cut to the characters still to be shown.
                g.drawString(line.substring(0, Math.min(line.length(), shown - chars)), boxX + 3, boxY + 2 + (i - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            chars += line.length() + 1;
        }
    }

    /**
     * Draws the visible tiles, script actors, enemies, shots, bullets, effects, icons, remark, HUD
     * bars and flash border, all shifted by viewX and scrollY.
     */
    public final void drawWorld() {
        int vx = viewX();
        int sel = game.selectedUnit;
        Fighter player = game.player;
        for (int row = scrollY / 16; row < mapRows && row * 16 < scrollY + screenHeight; ++row) {
            for (int col = vx / 16; col * 16 < vx + screenWidth; ++col) {
                int tile = col;
                // Chapters 0 and 4 wrap columns modulo the room width so the room repeats; others
                // stop at the map's edge.
                if (Game.currentLevel == 0 || Game.currentLevel == 4) {
                    tile %= mapCols;
                } else if (col >= mapCols) {
                    break;
                }
                int id = tileMap[tile + row * mapCols];
                // Byte ids above 127 read as negative and are replaced by the area's default tile.
                if (id < 0) {
                    id = defaultTiles[areaType];
                }
                if (id != 0 && tileset != null) {
                    // The tileset is one row of 16 px tiles indexed by id; id 0 is not drawn.
                    g.drawRegion(tileset, id * 16, 0, 16, 16, 0, col * 16 - vx, row * 16 - scrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int a = 0; a < 7; ++a) {
            // The selected hero is also drawn when not marked visible during play, but only on
            // frames where bit 1 of playFrames is clear, two frames out of every four.
            if (actorVisible[a] || (a == sel && game.levelStarted && player.alive && (game.playFrames & 2) == 0)) {
                drawSpriteFrames(actorImages[a], actorX[a] - vx, actorY[a] - scrollY + 4, actorFrame[a], actorData[a], 2);
            }
        }
        if (game.levelStarted) {
            for (int i = 0; i < game.actors.length; ++i) {
                Sprite enemy = game.actors[i];
                if (enemy instanceof Enemy) {
                    // Each enemy's sheet is reassigned from its kind just before drawing.
                    enemy.image = enemyImages[enemy.kind];
                    enemy.spriteData = enemyData[enemy.kind];
                    enemy.draw();
                }
            }
            for (int i = 0; i < 6; ++i) {
                Sprite shot = player.projectiles[i % 3];
                Sprite target = player.projectileTargets[i % 3];
                if (i < 3 && shot.tickCount > 0) {
                    // A projectile attached to a target is placed relative to that target's
                    // position and drawn from the hero's sheet.
                    drawSpriteFrames(actorImages[sel], shot.posX + (target == null ? 0 : target.posX) - vx,
                            shot.posY + (target == null ? 0 : target.posY) - scrollY + 4, shot.animIndex, actorData[sel], 2);
                }
                Sprite bullet = game.bullets[i];
                if (bullet.tickCount > 0) {
                    // Orc frames 5 and 6 show a bullet heading right and left.
                    drawSpriteFrames(orcImage, bullet.posX - vx, bullet.posY - scrollY + 14, bullet.velX > 0 ? 5 : 6, orcData, 2);
                }
            }
            if (Game.currentLevel == 0) {
                // The horse uses screen x directly but world y 88.
                drawSpriteFrames(orcImage, horseX, 88 - scrollY, 7, orcData, 2);
                for (int i = 0; game.enemiesSpawned && i < 3; ++i) {
                    game.enemies[i].draw();
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (game.effects[i].tickCount > 0) {
                game.effects[i].draw();
            }
        }
        if (hintIcon > 0) {
            drawSpriteFrames(iconImage, hintIconX - vx, hintIconY - scrollY, hintIcon, iconData, 1);
            hintIcon = 0;
        }
        if (hitIconX != 0) {
            // The -6 centres the icon on the hit point.
            drawSpriteFrames(iconImage, hitIconX - vx - 6, hitIconY - scrollY - 6, 0, iconData, 1);
            if (++hitTicks > 3) {
                hitTicks = 0;
                hitIconX = 0;
            }
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        if (remarkTicks > 0) {
            --remarkTicks;
            // The remark is centred over its actor but clamped so it stays fully on screen; it is
            // drawn twice for a 1 px shadow.
            int x = Math.max(font.stringWidth(remarkText) / 2, Math.min(screenWidth - font.stringWidth(remarkText) / 2, actorX[remarkActor] + 14 - vx));
            g.setColor(0);
            g.drawString(remarkText, x + 1, actorY[remarkActor] - scrollY - font.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFF80);
            g.drawString(remarkText, x, actorY[remarkActor] - scrollY - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        if (game.levelStarted) {
            g.setColor(0);
            g.fillRect(2, 2, 54, 10);
            g.setColor(0xE02020);
            // Values up to 100 fill up to 50 px; negative values draw nothing.
            g.fillRect(4, 3, Math.max(0, player.health) / 2, 3);
            g.setColor(0x2060FF);
            g.fillRect(4, 7, Math.max(0, player.energy) / 2, 3);
        }
        if (flashTimer > 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
            // Starting at 1, the border shows on six frames before the timer resets.
            if (++flashTimer > 6) {
                flashTimer = 0;
            }
        }
    }
}
