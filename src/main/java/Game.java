/*
 * Runs a MIDlet whose own thread drives a fixed frame loop of about 50 ms. Each frame copies key
 * state from the canvas, then dispatches on `state`: 0 advances the `phase` machine in
 * updateState, 11 times the splash images, and 22 runs whichever menu setScreen last built. Menus
 * are held as the parallel arrays menuTexts and menuRects; navigateMenu moves through them,
 * onCommand acts on the chosen entry, and paintGame draws them. During play, playStep handles
 * input, actors, bullets, crumbling tiles and room exits read from the static exit tables. Sound,
 * vibration, best level and language persist as four bytes in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start a thread on this same object; run() is the
 * whole game loop, and the MIDlet callbacks only flip the paused and destroyed flags it polls.
 */
public class Game extends MIDlet implements Runnable {

    /**
     * Created in the constructor and used for nearly all drawing, level loading, script running
     * and sound; many fields of this class mirror or feed its state.
     */
    public Game2 canvas;
    /**
     * Ends the loop in run(); set by destroyApp and by the quit command 14.
     */
    public boolean destroyed = false;
    /**
     * While true, run() keeps looping but skips all frame work, including the sleep.
     */
    public boolean paused = false;
    public long frameStartMillis;
    /**
     * Milliseconds left in the 50 ms frame budget, clamped to at least 1 before sleeping.
     */
    public int frameDelay;
    public String[][] textTable;
    /**
     * Refreshed each frame in updateInput from the canvas fields keyAction, moveX, moveY,
     * keyNumber and lastKey, in that order.
     */
    public int inputX, inputY, inputZ, inputKey, inputW;
    /**
     * Values from the previous frame; comparing them with the current ones gives the "just
     * pressed" edges used all through the menus and play.
     */
    public int prevInputX, prevInputY, prevInputZ, prevInputKey;
    public boolean toggleFlag = false;
    public boolean cheatActive = false;
    /**
     * Key-number sequences ended by -6. Each has its own index field that advances on a matching
     * fresh key press and drops to 0 on any other press. Finishing toggleCode flips toggleFlag,
     * which unlocks all eleven episodes on screen 20 and lets key 12 skip a level.
     */
    public static final int[] toggleCode = {10, 6, 6, 6, 9, 6, 6, -6};
    /**
     * Finishing this sequence sets cheatActive; like toggleCode it only advances while state is
     * 22.
     */
    public static final int[] cheatCode = {4, 6, 6, 6, 5, 5, 5, 8, 8, -6};
    /**
     * Matched in every state; finishing it opens screen 6.
     */
    public static final int[] secretCode = {2, 3, 4, 5, 6, 7, 8, 9, 1, 9, -6};
    public int secretCodeIndex;
    public int cheatCodeIndex;
    public int toggleCodeIndex;
    /**
     * 0 runs updateState, 11 runs updateSplash, 22 runs updateSequence for the open menu;
     * setScreen always sets 22 and a finished splash or menu sets 0 again.
     */
    public int state = 0;
    public boolean soundOn = true;
    public boolean vibrateOn = true;
    public int bestLevel;
    /**
     * Text blocks for the chosen language as returned by parseText, addressed as
     * texts[block][line]; blocks 0 to 18 are read by the menus and level code.
     */
    public String[][] texts;
    /**
     * 0 before the second splash image is loaded, 1 after; updateSplash ends the splash once step
     * 1 has been shown for two seconds.
     */
    public int splashStep = 0;
    public long splashStartMillis;
    /**
     * Set by onCommand when the open menu is done; updateSequence then returns true and run() goes
     * back to state 0.
     */
    public boolean finished;
    public Image coverImage;
    /**
     * Together with menuDirty, controls whether paintGame redraws the menu box; menuDirty is
     * cleared after each draw so the box is only repainted on change.
     */
    public boolean menuVisible = false;
    public boolean menuDirty = false;
    /**
     * 3 shows one entry at a time as a carousel with arrows; 4 shows a page of text lines that
     * advances on select.
     */
    public int menuMode;
    public int menuCursor;
    public int pendingCommand;
    /**
     * menuTop, menuWidth and menuHeight are set from the screen size in setScreen before any entry
     * is added, since addMenuEntry and openScrollMenu read them.
     */
    public int menuTop;
    public int menuWidth;
    public int menuHeight;
    /**
     * First entry shown on the current text page and the number of entries that fit on it.
     */
    public int scrollTop;
    public int scrollCount;
    public Font labelFont;
    /**
     * Parallel to menuRects: the option strings of each entry, one string for plain items and
     * several for entries whose option cycles on select.
     */
    public String[][] menuTexts;
    /**
     * Each row is {id, action, option index, widest option width, line height}; index 2 is the
     * current option and index 1 is the command passed to onCommand.
     */
    public int[][] menuRects;
    /**
     * When set, closing a text page finishes the menu with command 1 instead of going back to
     * previousScreen; set by screens 21 and 23 and cleared when the page runs out.
     */
    public boolean fromDeath;
    /**
     * True while a level is being set up or played (phases 21 and 22); menu code copies it into
     * redrawPending.
     */
    public boolean currentCutscene = false;
    public boolean firstFrame = true;
    /**
     * Counts frames painted while phase is 6 and drives the moving colour of the stripes around
     * the language menu.
     */
    public int flashTick = 0;
    public int checkpointReturns;
    /**
     * Step of the sequence in updateState; it stays unchanged while state 22 shows a menu, so
     * after the menu closes updateState resumes at the same phase.
     */
    public int phase = 0;
    /**
     * Index into texts[15] of the text shown before a level, or -1 when the level has none.
     */
    public int pendingTextId;
    public boolean gameReady;
    /**
     * 0 to 3, picks which text file phase 6 parses; also the starting cursor on the language menu.
     */
    public int language = 0;
    /**
     * Position in the current row of placeSelectedUnit's choice table, not the unit number itself.
     */
    public int bookIndex;
    public boolean needRedraw;
    /**
     * Four bytes: sound on, vibration on, best level, language; loaded in loadPrefs and written
     * back by savePrefs.
     */
    public byte[] prefBytes;
    public int scrollOffset;
    /**
     * setScreen copies screenId into previousScreen before changing it, so the back commands
     * return to the screen shown before.
     */
    public int screenId;
    public int previousScreen;
    public Font font;
    public boolean commandFlag;
    public boolean redrawPending;
    /**
     * Set during play to end the level loop: 1 goes to the next level, 2 retries from the
     * checkpoint or the title card, 3 leaves to the cover screen.
     */
    public int nextState;
    /**
     * Frames played in the current level; phase 13 resets it, and several timed events in playStep
     * use it modulo a period.
     */
    public int playFrames;
    /**
     * Makes the one-time player setup in playStep run on the first frame the script hands over
     * control.
     */
    public boolean levelStarted = false;
    public boolean readyForInput;
    /**
     * Index into the canvas actor arrays of the character the player controls.
     */
    public int selectedUnit = 0;
    /**
     * Slots 0 and 2 hold the level title and name while the title card is shown; phase 23 blanks
     * them again.
     */
    public String[] dialogLines = new String[3];
    public String[] currentLines;
    public Sprite[] enemies = new Sprite[3];
    public boolean enemiesSpawned;
    public Fighter player;
    public Sprite[] actors;
    /**
     * Static so it outlives menu changes; it selects the text, the exit table and every per-level
     * branch in playStep.
     */
    public static int currentLevel;
    public String lastResourceName;
    public int scoreOffset = 0;
    public boolean roomChanged;
    /**
     * Room exits for level 3, indexed by canvas.levelNumber - 1. Each exit is {edge type, target
     * room, tile}: type 0 is the top edge, 1 the bottom, 2 to 4 the right edge (any height, upper
     * half, lower half) and 5 to 7 the left edge likewise. The tile is the arrival column for
     * types 0 and 1 and the arrival row otherwise. For example room 2's {5, 1, 6} sends a player
     * leaving on the left to room 1, standing on row 6. An empty row means the room has no exits.
     */
    public static final int[][][] level3Exits =
            {
                    {{2, 2, 18},},
                    {{5, 1, 6}, {4, 3, 7}, {3, 4, 8}},
                    {{5, 2, 13}, {1, 6, 4}},
                    {{5, 2, 4}, {0, 5, 3}},
                    {{1, 4, 6}, {2, 15, 4}},
                    {{0, 3, 4}, {2, 7, 8}},
                    {{5, 6, 8}, {1, 8, 4}},
                    {{0, 7, 4}, {2, 11, 8}, {5, 9, 9}},
                    {{2, 8, 18}, {5, 10, 5}},
                    {{3, 9, 9}, {4, 13, 8}},
                    {{5, 8, 13}, {2, 12, 8}},
                    {{5, 11, 8}, {2, 17, 4}},
                    {{5, 10, 29}, {1, 18, 2}, {2, 14, 4}},
                    {{6, 13, 6}, {7, 18, 7}, {2, 17, 4}},
                    {{2, 16, 17}, {5, 5, 8}},
                    {{5, 15, 17}, {2, 17, 4}},
                    {},
                    {{0, 13, 10}, {2, 14, 18}}
            };
    /**
     * Same layout as level3Exits; playStep uses this table for every level other than 2, 3 and 5
     * whenever the canvas reports a nonzero room number.
     */
    public static final int[][][] level6Exits =
            {
                    {{2, 2, 19},},
                    {{1, 8, 4}, {2, 3, 9}},
                    {{4, 4, 19},},
                    {{5, 3, 9}, {2, 5, 7}},
                    {{0, 12, 6}, {5, 4, 4}, {1, 6, 11}, {2, 7, 9}},
                    {{0, 5, 11}, {2, 9, 9}},
                    {{5, 5, 7}, {1, 8, 4}, {2, 11, 19},},
                    {{0, 7, 4}, {1, 9, 14}},
                    {{0, 8, 4}, {1, 10, 17}, {5, 6, 18}},
                    {{0, 9, 18},},
                    {{0, 17, 6}, {2, 18, 5}, {1, 8, 4}},
                    {{1, 5, 6}, {2, 13, 4}},
                    {{5, 12, 4}, {0, 14, 7}},
                    {{1, 13, 27}, {5, 15, 9}, {2, 16, 8}},
                    {{2, 14, 3},},
                    {{5, 14, 8}, {1, 17, 7}},
                    {{0, 16, 16}, {1, 11, 16}},
                    {}
            };
    /**
     * Exit table for level 5, in the same layout as level3Exits.
     */
    public static final int[][][] level5Exits =
            {
                    {{2, 2, 9},},
                    {{2, 3, 9},},
                    {}
            };
    /**
     * Exit table for level 2, in the same layout as level3Exits.
     */
    public static final int[][][] level2Exits =
            {
                    {{5, 2, 6},},
                    {{5, 3, 7}, {2, 1, 7}},
                    {{2, 2, 12},}
            };
    /**
     * Ring of six enemy bullets filled in phase 17 and reused by spawnBullet; a slot is live while
     * its tickCount is above 0.
     */
    public Sprite[] bullets = new Sprite[6];
    /**
     * Ring of four effect actors created in phase 17 and reused by spawnEffect.
     */
    public Enemy[] effects = new Enemy[4];
    public int bulletIndex;
    public int effectIndex;
    /**
     * Room number, position and jumpStep saved by saveCheckpoint on entering certain rooms; a
     * checkpointRoom of 0 means none, and a retry then restarts the level from the title card.
     */
    public int checkpointRoom;
    public int savedX;
    public int savedY;
    public int savedDirection;

    /**
     * Builds the canvas, shows it and starts the game thread at once; all later set-up, including
     * loading preferences, happens on that thread in run().
     */
    public Game() {
        System.gc();
        canvas = new Game2(this);
        System.gc();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    /**
     * Called when the app is started or resumed: shows the canvas again and lets the loop
     * continue.
     */
    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        paused = false;
    }

    public final void pauseApp() {
        paused = true;
    }

    /**
     * Saves preferences and stops the loop; run() also saves and calls this method again once its
     * loop ends.
     */
    public final void destroyApp(boolean flag) {
        savePrefs();
        destroyed = true;
        notifyDestroyed();
    }

    /**
     * Game loop: one-time set-up, then per frame input, queued music, the update for the current
     * state, a repaint, and a sleep that fills the rest of 50 ms.
     */
    public final void run() {
        System.gc();
        System.gc();
        canvas.restartGame();
        System.gc();
        // Preferences are read only after restartGame, so nothing before this point can rely on
        // the saved language or sound setting.
        loadPrefs();
        firstFrame = false;
        while (!destroyed) {
            if (!paused) {
                frameStartMillis = System.currentTimeMillis();
                updateInput();
                canvas.startQueuedTrack();
                try {
                    // States other than 0, 11 and 22 run no update, but the canvas is still
                    // refreshed.
                    switch (state) {
                        case 0:
                            updateState();
                            break;
                        case 11:
                            if (updateSplash()) {
                                state = 0;
                            }
                            break;
                        case 22:
                            if (updateSequence()) {
                                state = 0;
                            }
                            break;
                    }
                    canvas.refresh();
                } catch (Exception exception) {
                    System.out.println("*ExLog*");
                    exception.printStackTrace();
                }
                // A frame that took 30 ms sleeps 20 ms; one that took 70 ms gives -20 and is
                // clamped to 1, so the thread always yields a little.
                frameDelay = 50 - (int) (System.currentTimeMillis() - frameStartMillis);
                if (frameDelay < 1) {
                    frameDelay = 1;
                }
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception exception) {
                }
            }
        }
        // Reached only after destroyed is set: music stops and preferences are saved before the
        // app ends.
        canvas.stopTrack();
        savePrefs();
        destroyApp(true);
    }

    /**
     * Axis-aligned rectangle overlap with strict comparisons, so rectangles that only touch do not
     * count: (0,0,10,10) and (10,0,5,5) give 10 < 10, which is false.
     */
    public final boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x2 < x + w && x2 + w2 > x && y2 < y + h && y2 + h2 > y;
    }

    /**
     * Reads a class-path resource into an exactly sized array, or returns null on any failure; a
     * missing resource gives a null stream, whose read throws into the catch.
     */
    public final byte[] loadResource(String name) {
        System.gc();
        InputStream stream = getClass().getResourceAsStream(name);
        byte[] data;
        byte[] buffer = new byte[1024];
        int length = 0;
        int count = 0;
        try {
            // first pass only measures the resource size
            while ((count = stream.read(buffer, 0, buffer.length)) > 0) {
                length += count;
            }
            System.gc();
            data = new byte[length];
            // The name of the last text file loaded is kept in lastResourceName.
            if (name.endsWith("txt")) {
                lastResourceName = name;
            }
            stream = getClass().getResourceAsStream(name);
            // Reads repeatedly until the array is full, since one read may return fewer bytes than
            // asked.
            for (length = stream.read(data, 0, data.length); length < data.length; length += stream.read(data, length, data.length - length)) {
            }
            stream.close();
            return data;
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    // Splits the text into blocks; '{' ... '}' groups several lines into one block, '|' ends an entry.
    public final String[][] parseText(byte[] data) {
        int pos = 0;
        int tokenStart = 0;
        short[] tokenTable = new short[1024];
        int hasLine = 0;
        int inBracket = 0;
        int wroteToken = 1;
        int blockCount = 0;

        String text = new String(data);
        scrollOffset = 0;
        for (int i = 0; i < text.length(); ++i) {
            // Characters are masked to 0 to 255 so the comparisons below work on single byte
            // values.
            int ch = text.charAt(i) & 0xFF;
            // Inside a line: a control character, '|' or '}' ends it and writes the end offset
            // just after its start offset.
            if (hasLine != 0) {
                if (ch == 125) {
                    inBracket = 0;
                }
                if (ch < 32 || ch == 124 || ch == 125) {
                    tokenTable[pos + 1] = (short) i;
                    pos += 2;
                    hasLine = 0;
                }
            } else if (ch == 125) {
                inBracket = 0;
            } else if (ch == 123) {
                tokenStart = pos++;
                inBracket = 1;
                ++blockCount;
                wroteToken = 1;
            } else if (inBracket != 0 && ch == 10) {
                if (wroteToken != 0) {
                    wroteToken = 0;
                } else {
                    ++pos;
                    tokenTable[pos++] = -1;
                    --tokenTable[tokenStart];
                }
            } else if (ch >= 32) {
                hasLine = 1;
                tokenTable[pos] = (short) i;
                if (inBracket == 0) {
                    ++blockCount;
                } else {
                    --tokenTable[tokenStart];
                }
                wroteToken = 1;
            }
        }
        textTable = new String[blockCount][];
        int j = scrollOffset;
        for (int k = 0; k < blockCount; ++k) {
            short prefixCount;
            int tokenCount;
            // A negative value here is a group header, so its count is read and skipped; any other
            // value is the start offset of a one-line block.
            if ((prefixCount = tokenTable[j]) < 0) {
                tokenCount = prefixCount * -1;
                ++j;
            } else {
                tokenCount = 1;
            }
            textTable[k] = new String[tokenCount];
            for (int m = 0; m < tokenCount; ++m) {
                int beginIndex = tokenTable[j++];
                int endIndex = tokenTable[j++];
                textTable[k][m] = endIndex < 0 ? " " : text.substring(beginIndex, endIndex);
                if (m == 16 && k == 12) {
                    scrollOffset = tokenTable[j - 2];
                }
                if (k == 12) {
                    currentLines = textTable[k];
                }
            }
        }
        return textTable;
    }

    /**
     * Shifts the current input into the previous fields, reads the new input and updates the three
     * key sequences. A finished sequence is acted on at the start of the next call, so its effect
     * arrives one frame after the last key. A wrong key resets the index to 0 without testing it
     * as the first key, so pressing 2, 2, 3 does not count the second 2 as a new start.
     */
    public final void updateInput() {
        prevInputX = inputX;
        prevInputY = inputY;
        prevInputZ = inputZ;
        prevInputKey = inputKey;
        inputX = canvas.keyAction;
        inputY = canvas.moveX;
        inputZ = canvas.moveY;
        inputKey = canvas.keyNumber;
        inputW = canvas.lastKey;
        if (secretCode[secretCodeIndex] == -6) {
            secretCodeIndex = 0;
            setScreen(6);
        }
        if (cheatCode[cheatCodeIndex] == -6) {
            cheatCodeIndex = 0;
            cheatActive = true;
        }
        if (toggleCode[toggleCodeIndex] == -6) {
            toggleCodeIndex = 0;
            toggleFlag = !toggleFlag;
        }
        // Only a fresh press (a nonzero key after a zero one) can advance or reset a sequence, so
        // holding a key counts once.
        if (inputKey != 0 && prevInputKey == 0) {
            if (state == 22) {
                if (toggleCode[toggleCodeIndex] == inputKey) {
                    ++toggleCodeIndex;
                } else {
                    toggleCodeIndex = 0;
                }
                if (cheatCode[cheatCodeIndex] == inputKey) {
                    ++cheatCodeIndex;
                } else {
                    cheatCodeIndex = 0;
                }
            }
            if (secretCode[secretCodeIndex] == inputKey) {
                ++secretCodeIndex;
            } else {
                secretCodeIndex = 0;
            }
        }
    }

    /**
     * Two-second splash timer. Phase 0 backdates the start time, so the first call loads the
     * second image straight away and restarts the timer; two seconds later, with splashStep at 1,
     * it returns true and run() goes back to state 0.
     */
    public final boolean updateSplash() {
        if (System.currentTimeMillis() - splashStartMillis < 2000L) {
            return false;
        }
        if (splashStep == 1) {
            return true;
        }
        canvas.setClearColor(0xFFFFFF);
        canvas.pendingImage = canvas.loadImage("/jamdat.png");
        ++splashStep;
        splashStartMillis = System.currentTimeMillis();
        return false;
    }

    /**
     * One menu frame: a fresh back press (inputX becoming -1) closes text pages and, on the
     * episode menu, returns to the main menu through phase 12. Otherwise a changed vertical value
     * is preferred over a changed horizontal one as the move direction, and a change to a positive
     * inputX is a select. Returns true once finished is set.
     */
    public final boolean updateSequence() {
        if (inputX == -1 && inputX != prevInputX) {
            if (menuMode == 2 || menuMode == 4) {
                onCommand(-2);
            }
            if (screenId == 20) {
                phase = 12;
                finished = true;
            }
        } else if (navigateMenu(inputZ != prevInputZ ? inputZ : inputY != prevInputY ? inputY : 0, inputX != prevInputX ? inputX > 0 : false)) {
            onCommand(pendingCommand);
        }
        if (finished) {
            return true;
        }
        return false;
    }

    /**
     * Resets the entry arrays to null so the next addMenuEntry starts a fresh list.
     */
    public final void clearMenu() {
        menuVisible = false;
        menuDirty = false;
        menuTexts = null;
        menuRects = null;
        menuCursor = 0;
    }

    /**
     * Adds the string as one entry if it fits menuWidth in the current font, otherwise one entry
     * per wrapped line; all such entries have action 0.
     */
    public final void addWrappedLine(int id, String str) {
        if (font.stringWidth(str) <= menuWidth) {
            addMenuEntry(id, new String[]{str}, 0, 0);
            return;
        }
        String[] wrapped = canvas.wrapText(str, menuWidth, font);
        for (int j = 0; j < wrapped.length; ++j) {
            addMenuEntry(id, new String[]{wrapped[j]}, 0, 0);
        }
    }

    /**
     * Each string may become several entries through addWrappedLine; this builds the text pages of
     * screens 2 and 3.
     */
    public final void addMenuLines(int id, String[] strings) {
        if (screenId == 3) {
            currentLines = strings;
        }
        for (int i = 0; i < strings.length; ++i) {
            addWrappedLine(id, strings[i]);
        }
    }

    /**
     * Adds a single-option entry that sends the given action to onCommand when selected.
     */
    public final void addMenuItem(int id, String str, int action) {
        if (screenId == 3 && action == 16) {
            addWrappedLine(id, str);
            byte[] bytes = str.getBytes();
            scoreOffset = bytes[0] - 67;
            scoreOffset += bytes[9] - 114;
            return;
        }
        addMenuEntry(id, new String[]{str}, action, 0);
    }

    /**
     * Only the first string of the array becomes the entry, so the entry has one option and does
     * not cycle.
     */
    public final void addMenuItemLines(int id, String[] strings, int action) {
        addMenuEntry(id, new String[]{strings[0]}, action, 0);
    }

    /**
     * Appends one entry by copying both arrays into arrays one longer, so each add costs the
     * current entry count. The stored width is the widest option string but at least 8, the height
     * is the current font height, and flag is the option shown first.
     */
    public final void addMenuEntry(int id, String[] strings, int action, int flag) {
        int itemCount;
        String[][] newStrings = new String[(itemCount = menuRects != null ? menuRects.length : 0) + 1][];
        int[][] newRects = new int[itemCount + 1][];
        int k;
        for (k = 0; k < itemCount; ++k) {
            newRects[k] = menuRects[k];
            newStrings[k] = menuTexts[k];
        }
        int maxWidth = 8;
        for (int m = 0; m < strings.length; ++m) {
            int width = font.stringWidth(strings[m]);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        newStrings[k] = strings;
        newRects[k] = new int[]{id, action, flag, maxWidth, font.getHeight()};
        menuTexts = newStrings;
        menuRects = newRects;
    }

    /**
     * Turns the list into the carousel: only the entry at the cursor is drawn, with arrows at both
     * sides.
     */
    public final void showMenu(int cursor) {
        menuCursor = cursor;
        menuVisible = true;
        menuDirty = true;
        menuMode = 3;
    }

    /**
     * Starts a text page at entry 0 and counts how many entries fit: with line height 15 and
     * menuHeight 52 the running totals 15, 30 and 45 stay below 52, and 60 stops the count at 3.
     */
    public final void openScrollMenu() {
        menuVisible = true;
        menuDirty = true;
        menuMode = 4;
        scrollTop = 0;
        scrollCount = 0;
        int total = 0;
        for (int m = 0; m < menuRects.length; ++m) {
            if ((total += menuRects[m][4]) >= menuHeight) {
                break;
            }
            ++scrollCount;
        }
    }

    /**
     * In the carousel (mode 3) the cursor moves by dir and wraps at both ends; with three entries,
     * up from 0 goes to 2. A select advances the entry's option index, back to 0 at the end of its
     * options, stores its action in pendingCommand and returns true. In any other mode a select
     * turns the page, and returns true once no lines remain.
     */
    public final boolean navigateMenu(int dir, boolean flag) {
        if (menuMode == 3) {
            if (dir == -1 && menuCursor > 0) {
                --menuCursor;
                menuDirty = true;
                redrawPending = currentCutscene;
            } else if (dir == 1 && menuCursor < menuRects.length - 1) {
                ++menuCursor;
                menuDirty = true;
                redrawPending = currentCutscene;
            } else if (dir == -1 && menuCursor == 0) {
                menuCursor = menuRects.length - 1;
                menuDirty = true;
                redrawPending = currentCutscene;
            } else if (dir == 1 && menuCursor == menuRects.length - 1) {
                menuCursor = 0;
                menuDirty = true;
                redrawPending = currentCutscene;
            }
            if (flag) {
                // For the sound entry with two options and index 1, the increment reaches 2,
                // equals the option count and wraps to 0; onCommand then reads 0 as sound off.
                if (++menuRects[menuCursor][2] == menuTexts[menuCursor].length) {
                    menuRects[menuCursor][2] = 0;
                }
                pendingCommand = menuRects[menuCursor][1];
                menuDirty = true;
                redrawPending = currentCutscene;
                return true;
            }
        } else if (flag) {
            // Next page starts right after the lines just shown; leading blank entries are skipped
            // so a page never starts with one.
            scrollTop += scrollCount;
            scrollCount = 0;
            int total = 0;
            while (scrollTop < menuRects.length && menuTexts[scrollTop][0] == " ") {
                ++scrollTop;
            }
            for (int k = scrollTop; k < menuRects.length; ++k) {
                if ((total += menuRects[k][4]) >= menuHeight) {
                    break;
                }
                ++scrollCount;
            }
            // Drops blank entries from the end of the page by shrinking scrollCount, checking each
            // from the last line back to the one after scrollTop.
            for (int n = scrollTop + scrollCount - 1; n > scrollTop && menuTexts[n--][0] == " "; --scrollCount) {
            }
            redrawPending = currentCutscene;
            // An empty page ends the text: command 1 resumes play after a page shown during a
            // level, -2 goes back to the previous screen.
            if (scrollCount == 0) {
                if (fromDeath) {
                    pendingCommand = 1;
                } else {
                    pendingCommand = -2;
                }
                fromDeath = false;
                return true;
            }
            menuDirty = true;
        }
        return false;
    }

    /**
     * Draws the menu overlay on top of the canvas. The box is repainted only when menuDirty is set
     * and the menu is not finished; it is a black band with yellow stripe blocks growing outward
     * from the centre, and then the current entry or the current page of text.
     */
    public final void paintGame(Graphics g) {
        if (state == 22) {
            canvas.drawSpriteFrames(canvas.iconImage, canvas.screenWidth - 16, canvas.screenHeight - 8, 5, canvas.iconData, 1);
        }
        // Phase 6 holds while the language menu is open, because setScreen switches to state 22
        // before updateState can move on; each frame here animates the stripes and forces a
        // repaint.
        if (phase == 6) {
            ++flashTick;
            menuDirty = true;
            g.setColor(0x000000);
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        }
        if (finished) {
            menuDirty = false;
        }
        if (menuVisible && menuDirty && !finished) {
            menuDirty = false;
            g.setColor(0x000000);
            if (coverImage != null) {
                g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                canvas.drawCentered(coverImage);
            }
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.fillRect(0, menuTop, canvas.screenWidth, menuHeight);
            // Stripe block width is one eleventh of the screen; on a 176 pixel screen k is 16 and
            // l steps 0, 16, ..., 80, giving six blocks on each side of the centre.
            int k = canvas.screenWidth / 11;
            for (int l = 0; l <= canvas.screenWidth / 2; l += k) {
                // Subtracting l * 256 lowers only the green byte, so outer blocks turn from yellow
                // toward orange.
                g.setColor(0xFFFF00 - l * 256);
                if (phase == 6) {
                    int rgb;
                    // (flashTick * k + l) mod 256 is folded into 0 to 128, a triangle wave: 200
                    // becomes 56, so the colour pulses back and forth instead of jumping.
                    if ((rgb = ((flashTick * k) + l) % 256) >= 128) {
                        rgb = 256 - rgb;
                    }
                    g.setColor(0xD0D000 - rgb * 256);
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop - 13, k, 3);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop - 13, k, 3);
                    g.setColor(0xFFFF00 - rgb * 256);
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop - 10, k, 8);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop - 10, k, 8);
                    g.setColor(0xD0D000 - rgb * 256);
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop - 2, k, 3);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop - 2, k, 3);
                    g.setColor(0xD0D000 - rgb * 256);
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop + menuHeight - 1, k, 3);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop + menuHeight - 1, k, 3);
                    g.setColor(0xFFFF00 - rgb * 256);
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop + menuHeight + 2, k, 8);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop + menuHeight + 2, k, 8);
                    g.setColor(0xD0D000 - rgb * 256);
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop + menuHeight + 10, k, 3);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop + menuHeight + 10, k, 3);
                } else {
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop - 3, k, 4);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop - 3, k, 4);
                    g.fillRect(canvas.screenWidth / 2 - l - k, menuTop + menuHeight - 1, k, 4);
                    g.fillRect(canvas.screenWidth / 2 + l, menuTop + menuHeight - 1, k, 4);
                }
            }
            labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(labelFont);
            switch (menuMode) {
                case 3: {
                    // The selected option is wrapped and centred vertically: baseY centres one
                    // line, and each extra line moves the start up half a line height, so three
                    // lines of height 15 start 15 pixels above baseY.
                    String[] wrapped = canvas.wrapText(menuTexts[menuCursor][menuRects[menuCursor][2]], menuWidth, font);
                    int baseY = menuTop + menuHeight / 2 - font.getHeight() / 2;
                    int startY = baseY - (wrapped.length - 1) * menuRects[menuCursor][4] / 2;
                    for (int j = 0; j < wrapped.length; ++j) {
                        drawShadowText(g, wrapped[j], 0, startY);
                        startY += menuRects[menuCursor][4];
                    }
                    // Arrow frames 12 and 13 are drawn at the left and right edges, level with the
                    // middle of the box.
                    canvas.drawSpriteFrames(canvas.iconImage, 0, menuTop + menuHeight / 2 - 6, 12, canvas.iconData, 1);
                    canvas.drawSpriteFrames(canvas.iconImage, canvas.screenWidth - 13, menuTop + menuHeight / 2 - 6, 13, canvas.iconData, 1);
                    return;
                }
                case 4: {
                    int totalHeight = 0;
                    // The page's total height is summed first so the lines can be centred in the
                    // box.
                    for (int i = scrollTop; i < scrollTop + scrollCount; ++i) {
                        totalHeight += menuRects[i][4];
                    }
                    int currentY = (menuHeight - totalHeight) / 2 + menuTop;
                    for (int i = scrollTop; i < scrollTop + scrollCount; ++i) {
                        drawShadowText(g, menuTexts[i][0], 0, currentY);
                        currentY += menuRects[i][4];
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws a label centred within menuWidth, shifted right by the 13-pixel side margin that
     * setScreen leaves (menuWidth is the screen width minus 26). Four dark copies offset by one
     * pixel diagonally form the outline, then the white text goes on top. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public final void drawShadowText(Graphics g, String label, int unusedX, int y) {
        // The clip is widened to three times the screen in each direction so no earlier clip cuts
        // the outline.
        g.setClip(-canvas.screenWidth, -canvas.screenHeight, canvas.screenWidth * 3, canvas.screenHeight * 3);
        int centeredX = 13 + (menuWidth - labelFont.stringWidth(label)) / 2;
        g.setColor(0x602000);
        g.drawString(label, centeredX - 1, y - 1, 20);
        g.drawString(label, centeredX + 1, y - 1, 20);
        g.drawString(label, centeredX - 1, y + 1, 20);
        g.drawString(label, centeredX + 1, y + 1, 20);
        g.setColor(0xFFFFFF);
        g.drawString(label, centeredX, y, 20);
    }

    /**
     * Blocks the game thread for the given time, so no input is read and no frame is updated
     * meanwhile; an interrupt just ends the wait early.
     */
    public final void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Writes the record when data is given, otherwise reads it back.
    public final byte[] readWriteRecord(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("prefs", true);
            if (data != null && data.length > 0) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() == 0) {
                data = null;
            } else {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Steps through the app flow one phase per call: splash, language menu, text loading, cover
     * screen, main menu, episode menu, pre-level text, title card, character choice, stage set-up
     * and play. A phase that opens a menu switches state to 22, and the flow continues at the
     * stored phase once the menu finishes.
     */
    public final void updateState() {
        switch (phase) {
            case 0: {
                // Backdating the start time by two seconds makes the splash's first step run at
                // once.
                splashStartMillis = System.currentTimeMillis() - 2000L;
                state = 11;
                canvas.setupGame();
                phase = 5;
                return;
            }
            case 5: {
                canvas.setClearColor(0);
                setScreen(7);
                ++phase;
                return;
            }
            case 6: {
                phase = 10;
                // A language outside 0 to 3 leaves texts unchanged here.
                switch (language) {
                    case 0:
                        texts = parseText(loadResource("/EN_Textos.txt"));
                        break;
                    case 1:
                        texts = parseText(loadResource("/ES_Textos.txt"));
                        break;
                    case 2:
                        texts = parseText(loadResource("/DE_Textos.txt"));
                        break;
                    case 3:
                        texts = parseText(loadResource("/FR_Textos.txt"));
                        break;
                }
                return;
            }
            case 10: {
                coverImage = canvas.loadImage("/caratula.png");
                canvas.playTrack(0, 0);
                phase = 11;
                return;
            }
            case 11:
                canvas.setClearColor(0);
                canvas.pendingImage = coverImage;
                // Waits on the cover image for a fresh press of the action key.
                if (inputX != 0 && prevInputX == 0) {
                    phase = 12;
                    return;
                }
                break;
            case 12: {
                // Main menu; its first entry sends command 0, which finishes the menu so phase 17
                // runs next.
                setScreen(0);
                phase = 17;
                return;
            }
            case 13:
                updateBookScreen();
                return;
            case 15:
                canvas.setTextBox(5, 13, canvas.screenWidth - 15, (canvas.screenHeight * 2) / 5,
                        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                canvas.bookImage = null;
                if (currentLevel == 3 || currentLevel == 6 || currentLevel == 4) {
                    phase = 13;
                    openBook();
                    canvas.paused = false;
                    return;
                }
                phase = 40;
                return;
            case 17: {
                // Each new game starts from level 0 and rebuilds the six bullet and four effect
                // pools, then continues into phase 18 in the same call.
                currentLevel = 0;
                for (int k = 0; k < 6; ++k) {
                    bullets[k] = new Sprite(canvas);
                    bullets[k].setSprite(null, 16, 1, 0, 0, 0, null, null);
                    bullets[k].setBounds(5, 13, 32, 8);
                }
                for (int l = 0; l < 4; ++l) {
                    effects[l] = new Enemy(canvas);
                    effects[l].setSprite(null, 28, 28, 0, 0, 0, null, null);
                }
                ++phase;
            }
            // falls through
            case 18:
                // With no level beaten the episode menu is skipped and level 0 follows directly;
                // otherwise its choice sets currentLevel through commands 40 to 50.
                if (bestLevel > 0) {
                    setScreen(20);
                }
                ++phase;
                return;
            case 19:
                // Reaching level 11 lowers the stored best by one, so the episode menu, which
                // lists bestLevel + 1 entries, stays at eleven entries mapped to commands 40 to
                // 50.
                bestLevel = Math.max(currentLevel, bestLevel);
                // Screens shorter than 100 pixels get a text box with 5-pixel top and 15-pixel
                // bottom margins instead of 25 and 35.
                if (canvas.screenHeight < 100) {
                    canvas.setTextBox(15, 5, canvas.screenWidth - 15 - 15, canvas.screenHeight - 15, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                } else {
                    canvas.setTextBox(15, 25, canvas.screenWidth - 15 - 15, canvas.screenHeight - 35 - 25, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                }
                pendingTextId = -1;
                switch (currentLevel) {
                    case 0:
                        pendingTextId = 14;
                        break;
                    case 1:
                        pendingTextId = 26;
                        break;
                    case 2:
                        pendingTextId = 27;
                        break;
                    case 4:
                        pendingTextId = 28;
                        break;
                    case 5:
                        pendingTextId = 29;
                        break;
                    case 7:
                        pendingTextId = 47;
                        break;
                    case 6:
                        pendingTextId = 30;
                        break;
                    case 9:
                        pendingTextId = 31;
                        break;
                    case 11:
                        pendingTextId = 32;
                        bestLevel--;
                        break;
                }
                savePrefs();
                // Levels with a text show it and wait in phase 24 for a key; the others go
                // straight to the title card.
                if (pendingTextId > -1) {
                    canvas.showDialog(texts[15][pendingTextId], -1);
                    phase = 24;
                    return;
                }
                phase = 20;
                return;
            case 20:
                openBook();
                canvas.paused = false;
                canvas.flashActive = true;
                canvas.pendingImage = coverImage;
                // The title card shows "<title> <level number from 1>" from texts[13] and the
                // level name from texts[16].
                dialogLines[0] = texts[13][0] + " " + (currentLevel + 1);
                dialogLines[2] = texts[16][currentLevel];
                canvas.playTrack(6, 1);
                phase = 23;
                canvas.pendingImage = coverImage;
                return;
            case 21:
                coverImage = null;
                canvas.pendingImage = null;
                currentCutscene = true;
                canvas.setupStage(currentLevel);
                nextState = 0;
                ++phase;
                return;
            case 22:
                // A fresh back press opens the pause menu, but only after ten frames of play so
                // the key that started the level is not taken for it.
                if (inputX == -1 && prevInputX == 0 && playFrames > 10) {
                    phase = 25;
                    return;
                }
                // playStep returns false while the level is still running; true means nextState
                // holds an outcome for the switch below.
                if (!playStep()) {
                    return;
                }
                currentCutscene = false;
                --phase;
                switch (nextState) {
                    case 1:
                        ++currentLevel;
                        phase = 19;
                        break;
                    case 2:
                        // Death with a checkpoint reloads the saved room, places the unit there,
                        // restores full health and energy, and resumes play in phase 22 without
                        // the title card; checkpointReturns counts these retries.
                        if (checkpointRoom != 0) {
                            canvas.loadLevel(canvas.levelName, checkpointRoom);
                            canvas.runCommand(6, selectedUnit, 47, false);
                            canvas.actorX[selectedUnit] = savedX;
                            canvas.actorY[selectedUnit] = savedY;
                            player.posX = savedX;
                            // Off the ground the player is placed 8 pixels higher than the saved
                            // Y.
                            player.posY = savedY - (player.onGround ? 0 : 8);
                            // A saved jumpStep above 2 is restored as -1.
                            player.jumpStep = (savedDirection > 2) ? -1 : savedDirection;
                            phase = 22;

                            player.alive = true;
                            player.health = 100;
                            player.energy = 100;
                            player.pendingMove = 0;
                            player.coins = 0;
                            Sprite.tileMap = canvas.tileMap;
                            canvas.runCommand(10, selectedUnit, 0, false);
                            canvas.actorVisible[selectedUnit] = true;
                            checkpointReturns++;
                            currentCutscene = true;
                            break;
                        }
                        phase = 20;
                        break;
                    case 3: {
                        // Leaving for the menu drops the level's dialog, tileset, player image and
                        // actors before phase 30 shows its message and returns to the cover
                        // screen.
                        canvas.dialogText = null;
                        canvas.tileset = null;
                        player.image = null;
                        actors = null;
                        System.gc();
                        phase = 30;
                        break;
                    }
                }
                canvas.dialogText = null;
                waitingAnimation = false;
                nextState = 0;
                return;
            case 23:
                // The title card stays for three seconds while the game thread sleeps, so nothing
                // updates or redraws in that time.
                sleepMillis(3000);
                dialogLines[2] = dialogLines[0] = " ";
                phase = 15;
                canvas.flashActive = false;
                return;
            case 24:
                gameReady = true;
                // The pre-level text ends only on a fresh press once the canvas has no dialog
                // string left; after level 11 the game ends through phase 30 instead of a title
                // card.
                if (inputX != 0 && prevInputX == 0 && canvas.dialogString == null) {
                    gameReady = false;
                    waitingAnimation = false;
                    canvas.dialogText = null;
                    if (currentLevel == 11) {
                        phase = 30;
                        return;
                    }
                    phase = 20;
                    return;
                }
                break;
            case 25:
                setScreen(1);
                phase = 22;
                // Clearing both the stored and the canvas key value stops the back press that
                // opened the pause menu from being read again after it closes.
                inputX = 0;
                canvas.keyAction = 0;
                player.focusLock = true;
                return;
            case 30:
                canvas.setClearColor(0);
                // Shows texts[5][0], waits three seconds, then goes back through phase 10, which
                // reloads the cover image and restarts the title track.
                canvas.showMessage(texts[5][0], 0, 0, 0xFFFFFF, 4122);
                canvas.refresh();
                sleepMillis(3000);
                phase = 10;
                break;
            case 40:
                phase = 21;
                canvas.setClearColor(0);
                // Shows the texts[10][0] message for one frame before the stage set-up in phase
                // 21.
                canvas.showMessage(texts[10][0], 0, 0, 0xFFFFFF, 4122);
                canvas.refresh();
                return;
        }
    }

    /**
     * Prepares the book screen: loads its image and places the first selectable unit. Setting both
     * inputX and prevInputX to 1 makes the key held at this moment not count as a fresh press,
     * since presses are detected from a zero previous value.
     */
    public final void openBook() {
        canvas.paused = true;
        coverImage = null;
        System.gc();
        coverImage = canvas.loadImage("/libro_001.png");
        bookIndex = 0;
        placeSelectedUnit();
        prevInputX = 1;
        inputX = 1;
        needRedraw = true;
    }

    /**
     * Picks the controlled unit from a per-level list (level 3, level 4, any other level) and
     * moves through it by the previous frame's horizontal input, wrapping at both ends. For level
     * 3, index 0 and a left move of -1 give (0 - 1 + 3) % 3 = 2, so unit 1 is chosen. The chosen
     * actor's image, position and data then go into the player sprite.
     */
    public final void placeSelectedUnit() {
        int[][] actorChoices = {{2, 0, 1}, {1, 2}, {3, 2, 1}};
        int idx;
        if (currentLevel == 3) {
            idx = 0;
        } else if (currentLevel == 4) {
            idx = 1;
        } else {
            idx = 2;
        }
        bookIndex = (bookIndex + prevInputY + actorChoices[idx].length) % actorChoices[idx].length;
        selectedUnit = actorChoices[idx][bookIndex];
        canvas.runCommand(20, selectedUnit, 0, false);
        player.setSprite(canvas.actorImages[selectedUnit], 28, 28, 5,
                canvas.actorX[selectedUnit], canvas.actorY[selectedUnit], canvas.actorData[selectedUnit], canvas.tileMap);
    }

    /**
     * Book screen loop: a horizontal press shows a message and sets needRedraw; on the next frame
     * placeSelectedUnit runs with that press now in prevInputY, so each press moves the choice
     * once. A fresh select starts the level set-up through phase 40.
     */
    public final void updateBookScreen() {
        canvas.paused = true;
        canvas.pendingImage = coverImage;
        if (needRedraw) {
            placeSelectedUnit();
            playFrames = 0;
            needRedraw = false;
        } else if (inputY != 0 && prevInputY == 0) {
            canvas.showMessage(texts[10][0], 0, 0, 0xFFFFFF, 4122);
            needRedraw = true;
        }
        if (inputX != 0 && prevInputX == 0) {
            phase = 40;
            canvas.paused = false;
            coverImage = null;
        }
    }

    /**
     * A missing or unreadable record gives the defaults: sound and vibration on, best level 0,
     * language 0.
     */
    public final void loadPrefs() {
        prefBytes = readWriteRecord(null);
        if (prefBytes == null) {
            prefBytes = new byte[]{1, 1, 0, 0};
        }
        soundOn = (prefBytes[0] != 0);
        vibrateOn = (prefBytes[1] != 0);
        bestLevel = prefBytes[2];
        language = prefBytes[3];
    }

    /**
     * Overwrites prefBytes from the current fields and stores it; the byte casts keep best level
     * and language small, as their values are here.
     */
    public final void savePrefs() {
        prefBytes[0] = (byte) (soundOn ? 1 : 0);
        prefBytes[1] = (byte) (vibrateOn ? 1 : 0);
        prefBytes[2] = (byte) bestLevel;
        prefBytes[3] = (byte) language;
        readWriteRecord(prefBytes);
    }

    /**
     * Rebuilds the menu for the given screen and switches to state 22. Layout comes from the
     * screen size: on a 176 by 208 screen menuTop is 56, menuHeight 96 and menuWidth 150. Screens
     * 0, 1, 4, 5, 7 and 20 are carousels; 2, 3, 6, 21 and 23 are text pages.
     */
    public final void setScreen(int screen) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        previousScreen = screenId;
        screenId = screen;
        finished = false;
        menuTop = canvas.screenHeight / 4 + 4;
        menuHeight = canvas.screenHeight / 2 - 8;
        menuWidth = canvas.screenWidth - 26;
        redrawPending = currentCutscene;
        clearMenu();
        switch (screen) {
            case 0: {
                addMenuItemLines(0, texts[0], 0);
                // Sound and vibration entries take both strings of their text block as options,
                // starting on option 1 when the setting is on.
                addMenuEntry(0, texts[2], 6, soundOn ? 1 : 0);
                addMenuEntry(0, texts[3], 7, vibrateOn ? 1 : 0);
                addMenuItemLines(0, texts[6], 2);
                addMenuItemLines(0, texts[7], 3);
                addMenuItemLines(0, texts[9], 4);
                showMenu(0);
                break;
            }
            case 1: {
                addMenuItemLines(0, texts[1], 1);
                addMenuEntry(0, texts[2], 6, soundOn ? 1 : 0);
                addMenuEntry(0, texts[3], 7, vibrateOn ? 1 : 0);
                addMenuItemLines(0, texts[6], 2);
                addMenuItemLines(0, texts[8], 5);
                addMenuItemLines(0, texts[9], 4);
                showMenu(0);
                break;
            }
            case 2:
                addMenuLines(0, texts[11]);
                openScrollMenu();
                break;
            case 3:
                addMenuLines(0, texts[12]);
                openScrollMenu();
                break;
            case 4:
                addMenuItem(0, texts[17][0], 11);
                addMenuItem(0, texts[17][1], 12);
                showMenu(0);
                break;
            case 5:
                addMenuItem(0, texts[17][0], 13);
                addMenuItem(0, texts[17][1], 14);
                showMenu(0);
                break;
            case 6: {
                addWrappedLine(0, new String(canvas.loadResource("scr.zpk", 11), 125, 40));
                // previousScreen is forced to 1, so closing this page returns to screen 1.
                previousScreen = 1;
                openScrollMenu();
                break;
            }
            case 7:
                addMenuItem(0, "Select your language: English", 16);
                addMenuItem(0, "Selecciona tu idioma: Espa\u00f1ol", 17);
                addMenuItem(0, "W\u00e4hle deine Sprache: Deutsch", 18);
                addMenuItem(0, "S\u00e9lectionnez votre langue: Fran\u00e7ais", 19);
                // The cursor starts on the current language; selecting sends 16 to 19, which
                // onCommand maps back to languages 0 to 3.
                showMenu(language);
                break;
            case 20: {
                // Lists every level up to one past the best reached, or eleven when toggleFlag is
                // set, starting with the cursor on the newest one.
                int maxEpisode = bestLevel + 1;
                if (toggleFlag) {
                    maxEpisode = 11;
                }
                for (int episode = 0; episode < maxEpisode; ++episode) {
                    addMenuItem(0, texts[16][episode], 40 + episode);
                }
                showMenu(bestLevel);
                break;
            }
            case 21:
                addWrappedLine(0, texts[18][selectedUnit]);
                openScrollMenu();
                // These pages open during play, so fromDeath makes their end resume play instead
                // of returning to a previous screen.
                fromDeath = true;
                break;
            case 23:
                addWrappedLine(0, texts[15][47]);
                openScrollMenu();
                fromDeath = true;
                break;
        }
        state = 22;
    }

    /**
     * Applies the action of a selected or cancelled menu entry: it either sets finished so
     * updateSequence returns true and updateState resumes, switches to another screen, or changes
     * a setting in place and leaves the menu open. Unknown commands do nothing.
     */
    public final void onCommand(int command) {
        switch (command) {
            case -3:
            case -2:
            case 11:
            case 13:
                // Back and "no" choices return to the screen before; since setScreen records the
                // screen being left, going back from help to the main menu makes help the new
                // previous screen.
                if (!fromDeath) {
                    setScreen(previousScreen);
                    return;
                }
                redrawPending = currentCutscene;
                finished = true;
                return;
            case 0:
            case 1:
                commandFlag = currentCutscene;
                finished = true;
                return;
            case 2:
                setScreen(2);
                return;
            case 3:
                setScreen(3);
                return;
            case 4:
                setScreen(5);
                return;
            case 5:
                setScreen(4);
                return;
            case 6:
                // Option index 0 means off; turning sound on restarts the title track only on the
                // main menu.
                soundOn = (menuRects[menuCursor][2] != 0);
                if (!soundOn) {
                    canvas.stopTrack();
                    return;
                }
                if (screenId == 0) {
                    canvas.playTrack(0, 0);
                    return;
                }
                break;
            case 7:
                vibrateOn = (menuRects[menuCursor][2] != 0);
                if (vibrateOn) {
                    canvas.vibrate(200);
                    return;
                }
                break;
            case 12:
                finished = true;
                nextState = 3;
                return;
            case 14:
                destroyed = true;
                return;
            case 16:
            case 17:
            case 18:
            case 19:
                language = command - 16;
                finished = true;
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                selectedUnit = command - 30;
                finished = true;
                return;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                currentLevel = command - 40;
                finished = true;
                return;
            default:
                break;
        }
    }

    public boolean waitingAnimation;

    /**
     * One frame of play; returns true only on the frame after nextState becomes nonzero, leaving
     * the outcome to phase 22 of updateState. It runs the canvas script until it stops; once the
     * script yields (no script, or an opcode of 25 or more), it does the one-time player set-up,
     * moves actors, player, bullets and effects, and applies each level's rules and room exits.
     */
    public final boolean playStep() {
        if (nextState != 0) {
            return true;
        }
        redrawPending = true;
        ++playFrames;
        // While waiting, a fresh press with no dialog string left closes the dialog and ends the
        // wait.
        if (waitingAnimation) {
            if (inputX != 0 && prevInputX == 0 && canvas.dialogString == null) {
                waitingAnimation = false;
                player.focusLock = true;
                canvas.dialogText = null;
                canvas.setClearColor(0);
            }
        } else {
            // Runs script steps until the canvas reports it must stop for this frame.
            while (canvas.runScript()) {
            }
        }
        readyForInput = false;
        // On the second frame of levels 1, 3 and 6 a text page for the chosen unit opens; play is
        // suspended until it is dismissed.
        if (playFrames == 2 && (currentLevel == 1 || currentLevel == 3 || currentLevel == 6)) {
            setScreen(21);
        }
        if (canvas.scriptData == null || canvas.scriptData[canvas.scriptPos] >= 25) {
            readyForInput = true;
            if (!levelStarted) {
                levelStarted = true;
                if (canvas.actorImages[selectedUnit] == null) {
                    canvas.runCommand(20, selectedUnit, 0, false);
                    canvas.runCommand(7, selectedUnit, 2, false);
                }
                player.setSprite(canvas.actorImages[selectedUnit], 28, 28,
                        5, canvas.actorX[selectedUnit], canvas.actorY[selectedUnit], canvas.actorData[selectedUnit], canvas.tileMap);
                // Actor frames of 15 or more face left.
                player.direction = canvas.actorFrame[selectedUnit] >= 15 ? -1 : 1;
                if (selectedUnit == 0) {
                    player.setBounds(10, 16, 8, 12);
                } else {
                    player.setBounds(10, 10, 8, 18);
                }
                if (selectedUnit == 2) {
                    // Unit 2 jumps with the high arc, the others with the normal one.
                    player.jumpTable = Fighter.highJumpArc;
                } else {
                    player.jumpTable = Fighter.jumpArc;
                }
                if (currentLevel == 7 || currentLevel == 10) {
                    actors[0].setSprite(canvas.actorImages[6], 28, 28,
                            5, canvas.actorX[6], canvas.actorY[6], canvas.actorData[6], canvas.tileMap);
                    actors[0].setBounds(10, 18, 8, 10);
                    actors[0].health = 100;
                }
                if (currentLevel == 4) {
                    // Level 4 starts its scroll offset from the current scroll position.
                    canvas.shiftX = canvas.scrollX;
                }
            }
            if (!waitingAnimation) {
                for (int k = 0; k < actors.length; ++k) {
                    if (actors[k] != null && actors[k].alive) {
                        actors[k].update(player);
                    }
                }
                // In level 7 actor 0 gets a second update in the same frame while it is below the
                // player.
                if (currentLevel == 7 && actors[0].alive && actors[0].posY > player.posY) {
                    actors[0].update(player);
                }
                // In level 0 the player is pushed left 4 pixels a frame while the horse's front
                // (shiftX + horseX + 51) is past the player, and input is ignored.
                if (currentLevel == 0 && canvas.shiftX + canvas.horseX + 51 > player.posX) {
                    player.moveAndAttack(-4, 0, 0, false);
                    player.animIndex = 13;
                } else {
                    // Horizontal input moves 3 pixels per unit and vertical 4; the previous
                    // vertical value and a positive action key are passed along too.
                    player.moveAndAttack(inputY * 3, inputZ * 4, prevInputZ, inputX > 0);
                    if (inputKey == 10 && prevInputKey != 10) {
                        player.fireWeapon();
                    }
                }
                player.updateProjectiles();
                canvas.updateEffects();
                // Live bullets fall faster by 2 each frame. On touching the player, units other
                // than 2 in attack phase 2 deflect it, while any other case costs 5 health; either
                // way the bullet is spent. A bullet that has lived more than 35 ticks is removed.
                for (int l = 0; l < 6; ++l) {
                    if (bullets[l].tickCount > 0) {
                        bullets[l].update(null);
                        bullets[l].velY += 2;
                        if (player.overlaps(bullets[l])) {
                            if (selectedUnit != 2 && player.attackPhase == 2) {
                                player.attackRepeat = true;
                            } else {
                                player.health -= 5;
                            }
                            bullets[l].tickCount = 0;
                            continue;
                        }
                        if (bullets[l].tickCount > 35) {
                            bullets[l].tickCount = 0;
                        }
                    }
                }
                // Level 5 resets actor 0 to kind 4 at frame 30 and every 300 frames after it (330,
                // 630, ...).
                if (currentLevel == 5 && playFrames % 300 == 30) {
                    actors[0].setKind(4);
                    actors[0].animState = 0;
                    actors[0].tickCount = 0;
                }
                if (currentLevel == 4) {
                    int actorCount = 0;
                    int runMode = 0;
                    // When actor 4 is more than 240 pixels ahead of the player, live actors in
                    // anim state 3 are pulled back 16 pixels a frame.
                    if (actors[4].posX - player.posX > 240) {
                        runMode = 1;
                    }
                    for (int n = 0; n < actors.length; ++n) {
                        if (actors[n].alive) {
                            ++actorCount;
                            if (runMode != 0 && actors[n].animState == 3) {
                                actors[n].posX -= 16;
                            }
                        }
                    }
                    // Once the second wave is cleared the script moves on by 6 positions.
                    if (!canvas.firstWave && actorCount == 0) {
                        canvas.scriptPos += 6;
                    }
                    // When fewer than three are left in the first wave, dead actors 0 to 4 come
                    // back around the player at +288 - (p % 2) * 192 - p * 16: +288, +80, +256 and
                    // +48 for p = 0 to 3; actor 4 is then left dead and actor 5 becomes kind 2, 16
                    // pixels ahead.
                    if (actorCount < 3 && canvas.firstWave) {
                        canvas.firstWave = false;
                        canvas.secondWaveX = player.posX;
                        for (int p = 0; p < 5; ++p) {
                            if (!actors[p].alive) {
                                actors[p].setKind(0);
                                actors[p].posX = player.posX + 288 - p % 2 * 192 - p * 16;
                            }
                            actors[p].animState = 1;
                            if (p >= 4) {
                                actors[p].alive = false;
                            }
                        }
                        actors[5].setKind(2);
                        actors[5].posX = player.posX + 16;
                        actors[5].animState = 2;
                    }
                }
                // Room-based levels report a nonzero room number; crumbling tiles and exits are
                // only handled then.
                if (canvas.levelNumber != 0) {
                    roomChanged = false;
                    // A crumbling tile whose counter is above 0 counts up each frame. Once past 15
                    // it turns into tile 8 (9 in level 2) and spawns an effect at its centre:
                    // index 45 with 20 columns is column 5, row 2, giving (88, 40). In level 2 it
                    // becomes tile 6 again after 25 frames and its counter stops.
                    for (int q = 0; q < canvas.crumblingTiles.length; ++q) {
                        if (canvas.crumblingTiles[q][1] > 0) {
                            if (canvas.crumblingTiles[q][1]++ > 15) {
                                if (canvas.tileMap[canvas.crumblingTiles[q][0]] != 8 && canvas.tileMap[canvas.crumblingTiles[q][0]] != 9) {
                                    canvas.tileMap[canvas.crumblingTiles[q][0]] = 8;
                                    if (currentLevel == 2) {
                                        canvas.tileMap[canvas.crumblingTiles[q][0]] = 9;
                                    }
                                    canvas.spawnEffect(8 + canvas.crumblingTiles[q][0] % canvas.mapCols * 16, canvas.crumblingTiles[q][0] / canvas.mapCols * 16 + 8, 1, 0);
                                }
                                if (currentLevel == 2 && canvas.crumblingTiles[q][1] > 25) {
                                    canvas.tileMap[canvas.crumblingTiles[q][0]] = 6;
                                    canvas.crumblingTiles[q][1] = 0;
                                }
                            }
                        }
                    }
                    int currentTile = player.posX;
                    int[][] layout;
                    // Exit tables are indexed by room number minus 1, so room 1 uses the first
                    // row.
                    if (currentLevel == 3) {
                        layout = level3Exits[canvas.levelNumber - 1];
                    } else if (currentLevel == 5) {
                        layout = level5Exits[canvas.levelNumber - 1];
                    } else if (currentLevel == 2) {
                        layout = level2Exits[canvas.levelNumber - 1];
                    } else {
                        layout = level6Exits[canvas.levelNumber - 1];
                    }
                    for (int s = 0; s < Game2.charOffsets.length; ++s) {
                        if (currentLines[16].charAt(s) != Game2.charOffsets[s]) {
                            canvas.crumblingTiles[currentTile][1] = 0;
                        }
                    }
                    // Each exit tests the player's horizontal centre and top against its edge and
                    // computes where the player appears in the target room; roomChanged is reset
                    // for every exit.
                    for (int u = 0; u < layout.length; ++u) {
                        int cx = player.posX + (player.width >> 1);
                        int cy = player.posY + player.top;
                        int[] use = layout[u];
                        roomChanged = false;
                        int bx = 0;
                        int by = 0;
                        switch (use[0]) {
                            case 0:
                                // Leaving through the top (above y -8) places the player over
                                // column use[2] on the target room's bottom row, read from
                                // canvas.roomRows; for use[2] 6 the X is 96 minus half the player
                                // width.
                                if (cy < -8) {
                                    roomChanged = true;
                                    player.jumpStep = 2;
                                }
                                bx = use[2] * 16 - (player.width >> 1);
                                by = canvas.roomRows[use[1] - 1] * 16 - player.height;
                                break;
                            case 1:
                                // Leaving below the last row places the player at column use[2],
                                // 16 pixels above the top of the target room.
                                if (cy > (canvas.mapRows - 1) * 16) {
                                    roomChanged = true;
                                }
                                bx = use[2] * 16 - (player.width >> 1);
                                by = -16;
                                break;
                            case 2:
                            case 3:
                            case 4:
                                // The right edge is within 10 pixels of the map width; types 3 and
                                // 4 also need the player's top in the upper or lower half of the
                                // room.
                                if (cx > canvas.mapCols * 16 - 8 - 2) {
                                    if (use[0] == 2) {
                                        roomChanged = true;
                                    }
                                    if (use[0] == 3 && cy < (canvas.mapRows * 16) / 2) {
                                        roomChanged = true;
                                    }
                                    if (use[0] == 4 && cy > (canvas.mapRows * 16) / 2) {
                                        roomChanged = true;
                                    }
                                }
                                by = use[2] * 16 - player.height;
                                bx = 0;
                                break;
                            case 5:
                            case 6:
                            case 7:
                                // On the left edge the player arrives near the right side of the
                                // target room: with 20 columns, X is (20 - 1) * 16 - 8 = 296.
                                if (cx < 8) {
                                    if (use[0] == 5) {
                                        roomChanged = true;
                                    }
                                    if (use[0] == 6 && cy < (canvas.mapRows * 16) / 2) {
                                        roomChanged = true;
                                    }
                                    if (use[0] == 7 && cy > (canvas.mapRows * 16) / 2) {
                                        roomChanged = true;
                                    }
                                }
                                by = use[2] * 16 - player.height;
                                int tx = canvas.roomCols[use[1] - 1];
                                bx = (tx - 1) * 16 - 8;
                        }
                        // On a room change the new room is loaded, the player is placed at the
                        // computed point, and the camera is put ahead of the player in the facing
                        // direction.
                        if (roomChanged) {
                            canvas.setClearColor(0);
                            canvas.showMessage(texts[10][0], 0, 0, 0xFFFFFF, 4106);
                            canvas.loadLevel(canvas.levelName, use[1]);
                            player.setSprite(player.image, 28, 28, 5, bx, by, player.spriteData, canvas.tileMap);
                            canvas.camX = player.posX + player.halfWidth + player.direction * (canvas.screenWidth >> 3);
                            canvas.camY = player.posY + player.halfWidth - (canvas.screenHeight >> 4);
                        }
                        if (currentLevel == 6) {
                            // Level 6 rooms 5 and 11 show a hint icon; room 5 also tries to save a
                            // checkpoint.
                            if (canvas.levelNumber == 5) {
                                canvas.hintIconY = 48;
                                canvas.hintIconX = 160;
                                if (selectedUnit == 2) {
                                    canvas.hintIcon = 13;
                                } else {
                                    canvas.hintIcon = 11;
                                }
                                saveCheckpoint();
                            }
                            if (canvas.levelNumber == 11) {
                                canvas.hintIconY = 208;
                                canvas.hintIconX = 288;
                                canvas.hintIcon = 13;
                            }
                        }
                        // saveCheckpoint only records while roomChanged is true, that is on the
                        // frame the room is entered, so these checks save on arrival and not on
                        // every frame spent there.
                        if ((currentLevel == 2 && canvas.levelNumber > 2) || currentLevel == 5 || (currentLevel == 3 && (
                                canvas.levelNumber == 5 || canvas.levelNumber == 8))) {
                            saveCheckpoint();
                        }
                    }
                }
                // In level 8 the level ends once actor 4's energy drops below 0.
                if (currentLevel == 8 && actors[4].energy < 0) {
                    nextState = 1;
                }
                if (toggleFlag && inputKey == 12 && prevInputKey == 0) {
                    nextState = 1;
                }
            }
        }
        // In level 2 the player gets an extra move on the first 50 of every 200 frames while on
        // the ground and more than two tiles from the right edge.
        if (currentLevel == 2 && player.onGround && playFrames % 200 < 50 && player.posX / 16 < canvas.mapCols - 2) {
            ++player.pendingMove;
        }
        // Falling below the bottom of the map kills the player.
        if (levelStarted && player.posY > canvas.mapRows * 16) {
            player.alive = false;
        }
        if (levelStarted && currentLevel == 0) {
            if (player.posX < 80) {
                canvas.hintIcon = 13;
                canvas.hintIconX = player.posX + 28;
                canvas.hintIconY = player.posY;
            }
            // In level 0 the horse catching up with the player ends the attempt with a retry.
            if (canvas.shiftX + canvas.horseX > player.posX) {
                nextState = 2;
            }
            int ex = 0;
            // The script advances once when shiftX lands in 3299 to 3304; clamping it to 3305
            // stops this from repeating.
            if (canvas.shiftX >= 3299 && canvas.shiftX < 3305) {
                canvas.scriptPos += 6;
                canvas.shiftX = 3305;
            }
            if (!enemiesSpawned && canvas.shiftX >= 320) {
                enemiesSpawned = true;
            }
            if (enemiesSpawned) {
                for (int ai = 0; ai < 3; ++ai) {
                    // Once the third enemy is more than 16 pixels behind the scroll position, all
                    // three are placed ahead again, g tiles apart from tile 12. g is (6000 -
                    // shiftX) / 1000, set to 4 when that is 2 or less: shiftX 500 gives g 5 and
                    // offsets 192, 272 and 352; shiftX 4500 gives 1, replaced by 4.
                    if (canvas.shiftX > enemies[2].posX + 16) {
                        int g;
                        if ((g = (6000 - canvas.shiftX) / 1000) <= 2) {
                            g = 4;
                        }
                        for (int s2 = 0; s2 < 3; ++s2) {
                            enemies[s2].posX = canvas.shiftX + (12 + s2 * g) * 16;
                            enemies[s2].posY = 96;
                        }
                    }
                    if (enemies[ai].overlaps(player) || player.overlaps(enemies[ai])) {
                        player.holdTimer = 10;
                    }
                    // An enemy in the 154 pixels just behind the horse's position slows the horse
                    // by 3 this frame.
                    if (enemies[ai].posX < canvas.camX + canvas.horseX && enemies[ai].posX >= canvas.camX + canvas.horseX - 154) {
                        ex = 3;
                    }
                }
                // The horse gains 2 pixels every fourth frame, plus 2 every frame while it is more
                // than 50 pixels off to the left.
                if (playFrames % 4 == 0) {
                    canvas.horseX += 2;
                }
                if (canvas.horseX < -50) {
                    canvas.horseX += 2;
                }
            }
            // Near the end of the run the horse falls back 3 pixels a frame past 3250 and 6 more
            // past 3300.
            if (canvas.shiftX >= 3250) {
                canvas.horseX -= 3;
            }
            if (canvas.shiftX >= 3300) {
                canvas.horseX -= 6;
            }
            canvas.horseX -= ex;
        }
        return false;
    }

    /**
     * Uses the bullet ring, advancing the index before use, so the first bullet goes into slot 1.
     * Horizontal speed is 640 times dir; vertical speed is a random value from -59 to 59, since
     * Random.nextInt can be negative and % keeps the sign. Raising tickCount above 0 is what makes
     * playStep treat the slot as live.
     */
    public final void spawnBullet(int posX, int posY, int dir) {
        bulletIndex = (++bulletIndex) % 6;
        int speed = 16 * 40;
        int velY = canvas.rng.nextInt() % 60;
        if (dir > 0) {
            bullets[bulletIndex].setPositionAndVelocity(posX, posY, dir * speed, velY);
        } else {
            bullets[bulletIndex].setPositionAndVelocity(posX, posY, dir * speed, velY);
        }
        bullets[bulletIndex].tickCount++;
    }

    /**
     * Reuses the next of the four effect actors, overwriting any effect still in that slot. Type 7
     * takes actor 6's image with animation 14; every other type takes the orc image. The static
     * Sprite.tileMap is pointed at the current map before the effect is marked active.
     */
    public final void spawnEffect(int x, int y, int dir, int type) {
        effectIndex = (++effectIndex) % 4;
        effects[effectIndex].setKind(type);
        effects[effectIndex].posX = x;
        effects[effectIndex].posY = y;
        effects[effectIndex].coins = 0;
        effects[effectIndex].direction = dir;
        effects[effectIndex].tickCount = 1;
        if (type == 7) {
            effects[effectIndex].image = canvas.actorImages[6];
            effects[effectIndex].spriteData = canvas.actorData[6];
            effects[effectIndex].animIndex = 14;
        } else {
            effects[effectIndex].image = canvas.orcImage;
            effects[effectIndex].spriteData = canvas.orcData;
        }
        Sprite.tileMap = canvas.tileMap;
        effects[effectIndex].pendingMove = 6;
        effects[effectIndex].fallStep = -1;
        effects[effectIndex].animState = 0;
        effects[effectIndex].onGround = false;
        effects[effectIndex].active = true;
    }

    /**
     * Records the room and the player's position and jumpStep only on the frame a room is entered;
     * phase 22 restores them after a death.
     */
    public final void saveCheckpoint() {
        if (roomChanged) {
            checkpointRoom = canvas.levelNumber;
            savedX = player.posX;
            savedY = player.posY;
            savedDirection = player.jumpStep;
            canvas.runCommand(6, selectedUnit, 46, false);
        }
    }
}
