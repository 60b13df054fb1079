/**
 * Runs a fighter's per-tick movement, attacks, abilities and projectiles on the shared tile map.
 * update steers a computer-controlled fighter: on level 7 it patrols, bouncing off map edges and
 * jumping up ledges, and elsewhere it cycles by resetTick through vanishing, reappearing beside
 * its target, chasing, striking and retreating. Both paths pass a movement request to
 * moveAndAttack and publish position and frame in slot 6 of the level's actor arrays.
 * moveAndAttack does energy and health upkeep, the attack sequence, jumps, collision and
 * animation. fireWeapon spends energy on the selected unit's ability, and updateProjectiles moves
 * the three shots and publishes the selected unit's state.
 */
public final class Fighter extends Sprite {

    /**
     * Index into jumpTable during a jump, or -1 when not jumping; moveAndAttack ignores ground
     * found under the feet while this is 0 to 8, so a take-off is not cancelled at once.
     */
    public int jumpStep;

    /**
     * Upward pixels per jump step; moveAndAttack negates each entry into ly, so positive entries
     * rise and negative ones fall.
     */
    public int jumpTable[];

    /**
     * Rises 8+7+6+4+3+2+2+1 = 33 pixels and then falls 1+2+3+4+6+6 = 22, a net rise of 11 before
     * the 4-pixel-per-tick fall takes over.
     */
    public static final int jumpArc[] = {
        0, 8, 7, 6, 4, 3, 2, 2, 1, 0,
        -1, -2, -3, -4, -6, -6
    };

    /**
     * Rises 9+8+8+7+6+4+3+2+1 = 48 pixels and then falls 1+2+3+4+5+6 = 21, a net rise of 27.
     */
    public static final int highJumpArc[] = {
        0, 9, 8, 8, 7, 6, 4, 3, 2, 1,
        0, -1, -2, -3, -4, -5, -6
    };

    /**
     * Animation index for jump steps 0 and 1; later airborne steps show 10 while rising and 11
     * while falling.
     */
    public int poseFrames[] = {
        0, 10
    };

    /**
     * Each walk image appears twice, so one image lasts two advances of walkFrame.
     */
    public int walkFrames[] = {
        1, 1, 2, 2, 3, 3, 4, 4
    };

    /**
     * Position in walkFrames, wrapped modulo its length before each use.
     */
    public int walkFrame;

    /**
     * Facing captured at take-off; while airborne with no horizontal input the fighter keeps
     * drifting savedDirection * 3 pixels per tick, and any input or a grounded tick clears it to
     * 0.
     */
    public int savedDirection;

    public int hitBox[];

    /**
     * -1 when idle; otherwise the step of the current attack, which lands its hit on step 3.
     */
    public int attackPhase;

    /**
     * moveAndAttack reads only the length: an attack started at step 0 runs steps 1 to 4 and ends
     * when it reaches 5.
     */
    public int attackFrames[] = {
        6, 6, 6, 7, 7
    };
    /**
     * After moveAndAttack, true only on the tick the fighter left the ground, so the walk cycle
     * keeps playing for that one tick.
     */
    public boolean wasOnGround;
    /**
     * Three shots reused in turn; a tickCount of 0 marks a shot as idle.
     */
    public Sprite projectiles[] = new Sprite[3];
    /**
     * Actor each shot is stuck to, or null while it is still flying.
     */
    public Sprite projectileTargets[] = new Sprite[3];
    /**
     * Pre-incremented and taken modulo 3, so single shots from a fresh fighter use slots 1, 2, 0,
     * 1 and so on.
     */
    public int projectileIndex;
    /**
     * Health as of the previous tick of update; a lower current health means the fighter was hit
     * since then.
     */
    public int savedHealth;
    /**
     * Tick at which the current phase of update's timed cycle began, 0 until first triggered; any
     * nonzero value also makes the walk cycle advance every tick.
     */
    public int resetTick;
    /**
     * Set when the level-7 walker bounces off a map edge; while airborne it then stops its 3-pixel
     * drift until it lands and walks again.
     */
    public boolean turnedAround;
    /**
     * When set while attack is held, a finished attack restarts at step 0 instead of ending.
     */
    public boolean attackRepeat;
    /**
     * Attack input of the previous tick; a new attack starts only when the input goes from
     * released to pressed.
     */
    public boolean firePressed;
    /**
     * Tile index under the bottom-left corner, computed in updateProjectiles and read by the
     * drop-through and crumbling-tile checks.
     */
    public int leftTile;
    public int rightTile;
    public boolean focusLock;

    /**
     * Starts facing right, grounded, not jumping or attacking, with the default arc. Each shot
     * gets no image or sprite data, so Sprite.draw skips it, and a 24 by 5 box offset 8,8 from its
     * position.
     */
    public Fighter(Game2 game) {
        super(game);
        jumpStep = -1;
        {
            hitBox = new int[4];
            hitBox[0] = 20;
            hitBox[1] = 32;
            hitBox[2] = 5;
            hitBox[3] = 30;
        }
        attackPhase = -1;
        direction = 1;
        onGround = true;
        jumpTable = jumpArc;
        for (int i = 0; i < 3; i++) {
            projectiles[i] = new Sprite(level);
            projectiles[i].setSprite(null, 16, 1, 0, 0, 0, null, null);
            projectiles[i].setBounds(8, 8, 24, 5);
        }
    }

    /**
     * One tick of the computer-controlled fighter; sprite is the one it chases and strikes.
     */
    public final void update(Sprite sprite) {
        tickCount++;
        if (Game.currentLevel == 7) {
            int fy = 0;
            // While the two are more than 80 pixels apart vertically, the target loses one health
            // point per tick.
            if (Math.abs(posY - sprite.posY) > 80) {
                sprite.health--;
            }
            if (posX < -left) {
                posX = -left;
                direction = -direction;
                turnedAround = true;
            }
            // The map is mapCols * 16 pixels wide; the fighter is clamped so its box stays inside,
            // and it turns around.
            if (posX > level.mapCols * 16 - (width + left)) {
                posX = level.mapCols * 16 - (width + left);
                direction = -direction;
                turnedAround = true;
            }
            int penalty = 0;
            int tile = 0;
            // Dividing tile by 16 yields the tile index at foot level just ahead; aheadTile lies
            // two columns further on in the facing direction and two rows up.
            if ((tile = posX + width / 2 + direction * 4 + (posY + bottom)
                    * level.mapCols) < tileMap.length * 16 && tile >= 0) {
                int aheadTile = tile / 16 + direction * 2 - level.mapCols * 2;
                // Following getGroundY, where flag bit 2 marks a tile without ground: ground two
                // rows up ahead means a jump with 2 extra pixels per tick, ground one row up a
                // jump with 1 extra, and when the foot tile has no ground it jumps if the tile two
                // columns ahead at foot level has ground and otherwise turns back.
                if (onGround && (Game2.tileFlags[level.areaType][tileMap[aheadTile]] & 2) != 2) {
                    fy = -1;
                    penalty = direction * 2;
                } else if (onGround && (Game2.tileFlags[level.areaType][tileMap[aheadTile
                        + level.mapCols]] & 2) != 2) {
                    fy = -1;
                    penalty = direction;
                } else if (onGround && (Game2.tileFlags[level.areaType][tileMap[tile / 16]] & 2) == 2) {
                    if (onGround && (Game2.tileFlags[level.areaType][tileMap[aheadTile
                            + level.mapCols * 2]] & 2) != 2) {
                        fy = -1;
                    } else {
                        direction = -direction;
                    }
                }
            }
            // Past the middle of the map with its feet above y = 80 it stands still, and coming
            // within 16 pixels of the target on both axes removes it and advances the level script
            // by 6.
            if (posX > level.mapCols / 2 * 16 && posY + bottom - 1 < 80) {
                moveAndAttack(0, 0, 0, false);
                if (Math.abs(sprite.posX - posX) < 16
                        && Math.abs(sprite.posY - posY) < 16) {
                    alive = false;
                    level.scriptPos += 6;
                }
            } else if (onGround) {
                // On the ground it waits during the first 50 ticks of every 100 while more than 16
                // pixels above the target; otherwise it walks 2 pixels per tick plus the ledge
                // adjustment, and fy = -1 starts a jump because prevLy is passed as 0.
                if (tickCount % 100 < 50 && posY + 16 < sprite.posY) {
                    moveAndAttack(0, 0, 0, false);
                } else {
                    turnedAround = false;
                    moveAndAttack(direction * 2 + penalty, fy, 0, false);
                }
            } else if (!turnedAround) {
                // In the air it moves 3 pixels per tick, or stays put if it has just bounced off
                // an edge.
                moveAndAttack(direction * 3 + penalty, 0, 0, false);
            } else {
                moveAndAttack(0, 0, 0, false);
            }
            if (tickCount % 720 == 0) {
                level.runCommand(6, 6, 4, false);
            }
        } else {
            // x = 224 is the right limit here: the fighter reverses and steps back 3 pixels.
            if (posX > 224) {
                direction = -direction;
                posX -= 3;
            }
            if (tickCount == 1) {
                posX = 96;
                moveAndAttack(0, 0, 0, false);
                savedHealth = health;
            } else {
                boolean shouldFire = false;
                int moveMultiplier = 1;
                // First time the fighter is within 16 pixels horizontally of the target, it
                // vanishes and starts the timer.
                if (active && Math.abs(posX - sprite.posX) < 16
                        && resetTick == 0) {
                    active = false;
                    resetTick = tickCount;
                    savedHealth = health;
                }
                // 60 ticks after vanishing. At zero health it parks at x = 224, 16 pixels higher,
                // and moves tickCount 1000 past resetTick, so none of the 60, 140 or 160 checks
                // match again and only the touch check below runs.
                if (!active && tickCount == resetTick + 60) {
                    if (savedHealth <= 0) {
                        posX = 224;
                        posY -= 16;
                        tickCount = resetTick + 1000;
                    } else {
                        animState = 1;
                        // rng.nextInt() % 2 is -1, 0 or 1, and its absolute value is 0 or 1, so
                        // the offset is -2 or +2 tiles: 32 pixels left or right of the target.
                        posX = sprite.posX + (-2 + 4 * Math.abs(level.rng.nextInt() % 2))
                                * 16;
                        if (sprite.posX < posX) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                        // Values past 224 or below 16 are moved 64 pixels back inside; health is
                        // restored to what it was on vanishing.
                        if (posX > 224) {
                            posX -= 64;
                        }
                        if (posX < 16) {
                            posX += 64;
                        }
                        resetTick = tickCount;
                        health = savedHealth;
                    }
                    active = true;
                }
                if (active && tickCount == resetTick + 10) {
                    if (sprite.posX < posX) {
                        direction = -1;
                    } else {
                        direction = 1;
                    }
                }
                if (active && tickCount > resetTick + 10) {
                    // Until tick 60 of the phase it keeps turning toward the target while the
                    // target stands on the ground.
                    if (tickCount <= resetTick + 60 && sprite.onGround) {
                        if (sprite.posX < posX) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                    }
                    // Before tick 140 it reverses when hit since the last tick. Facing the target
                    // it walks at full speed, but within 16 pixels on every third tick it stops
                    // and strikes; facing away it stands still.
                    if (tickCount < resetTick + 140) {
                        if (savedHealth > health) {
                            direction = -direction;
                        }
                        if ((direction > 0 && sprite.posX > posX)
                                || (direction < 0 && sprite.posX < posX)) {
                            if (tickCount % 3 == 0
                                    && Math.abs(posX - sprite.posX) < 16) {
                                shouldFire = true;
                                moveMultiplier = 0;
                            }
                        } else {
                            moveMultiplier = 0;
                        }
                    }
                    // At tick 140, or earlier when hit while animState is 0, it turns away from
                    // the target (direction 1 when the target is to the left) and the timer skips
                    // to 140.
                    if (tickCount == resetTick + 140
                            || (tickCount < resetTick + 140 && savedHealth > health && animState == 0)) {
                        direction = sprite.posX < posX ? 1 : -1;
                        tickCount = resetTick + 140;
                        attackPhase = -1;
                    }
                    if (tickCount > resetTick + 140) {
                        moveMultiplier = 1;
                    }
                    // At tick 160 it vanishes again, so 60 ticks later it reappears beside the
                    // target.
                    if (tickCount == resetTick + 160) {
                        resetTick = tickCount;
                        active = false;
                    }
                    // Only reached after the zero-health path above: it waits at x = 224 until the
                    // target touches it at the same height.
                    if (active && tickCount > resetTick + 160) {
                        moveMultiplier = 0;
                        if (posY == sprite.posY
                                && Math.abs(posX - sprite.posX) < 16) {
                            level.scriptPos += 6;
                            alive = false;
                        }
                    }
                    savedHealth = health;
                }
                if (!active) {
                    moveMultiplier = 0;
                }
                // Speed is 4 pixels per tick times the multiplier; moveAndAttack still runs while
                // the fighter is still so gravity and ground checks continue.
                moveAndAttack(direction * 4 * moveMultiplier, 0, 0, shouldFire);
            }
            if (!active && tickCount % 520 == 0) {
                level.runCommand(6, 6, 17, false);
            }
            kind = -1;
        }
        // Slot 6 of the level arrays takes this fighter's state, with the frame index built the
        // same way as in Sprite.draw.
        level.actorVisible[6] = active;
        level.actorX[6] = posX;
        level.actorY[6] = posY;
        level.actorTargetX[6] = posX;
        level.actorFrame[6] = frame * frameSize + animIndex;
    }

    /**
     * lx is the requested horizontal step in pixels; ly < 0 requests a jump and ly > 0 a drop
     * through the floor, both acted on only when prevLy, the previous vertical input, is 0.
     */
    public final void moveAndAttack(int lx, int ly, int prevLy, boolean attackPressed) {
        wasOnGround = onGround;

        // When dead, the player spawns one effect; resetting tickCount to 0 stops it repeating.
        // The selected unit's slot is hidden every tick.
        if (!alive) {
            if (this == level.game.player && tickCount > 0) {
                level.spawnEffect(posX, posY, 3, 0);
                tickCount = 0;
            }
            level.actorVisible[level.game.selectedUnit] = false;
            return;
        }
        tickCount++;
        // Energy regains 1 point every 20 ticks, and both counters are capped at 100 below.
        if (tickCount % 20 == 0) {
            energy++;
        }
        if (level.game.toggleFlag && health > 50) {
            health = 100;
        }
        energy = Math.min(energy, 100);
        health = Math.min(health, 100);
        // Unit 0 with its slot hidden loses 1 energy every 3 ticks, and 1 health per tick once
        // energy reaches 0.
        if (level.game.selectedUnit == 0
                && !level.actorVisible[level.game.selectedUnit]) {
            if (tickCount % 3 == 0) {
                energy--;
            }
            if (energy <= 0) {
                health--;
            }
        }
        // Adds 3 pixels of push; while holdTimer runs the step is divided by 5 and forced to 1 on
        // even ticks, for example 4 becomes 7 and then 1, with posX nudged by 1.
        if (level.game.enemiesSpawned) {
            lx += 3;
            if (holdTimer > 0) {
                holdTimer--;
                lx /= 5;
                if (tickCount % 2 == 0) {
                    lx = 1;
                }
                posX++;
            }
        }
        // On level 8 all input is blocked while holdTimer runs; above 20 it counts down each tick,
        // below that only on ticks with attack held.
        if (Game.currentLevel == 8 && holdTimer > 0) {
            if (holdTimer > 20) {
                holdTimer--;
            } else if (attackPressed) {
                holdTimer--;
            }
            attackPressed = false;
            lx = 0;
            ly = 0;
        }
        if (attackPhase != -1) {
            // Holding attack without attackRepeat freezes the attack at step 2, delaying the hit
            // until attack is released.
            if (!attackPressed || attackPhase != 2 || attackRepeat) {
                attackPhase++;
            }
            if (attackPhase >= attackFrames.length) {
                if (attackPressed && attackRepeat) {
                    attackRepeat = false;
                    attackPhase = 0;
                } else {
                    attackPhase = -1;
                }
            } else if (attackPhase == 3) {
                // Default hit box: 34 pixels, starting 14 pixels ahead when facing right or 6
                // behind when facing left, dealing 5 damage.
                int hitX = direction > 0 ? 14 : -6;
                int hitSize = 34;
                int damage = 5;
                int hitY = 0;
                switch (level.game.selectedUnit) {
                // For unit 0 the box shrinks to 18 pixels at height 12. A computer-controlled
                // unit-0 fighter only tests the player, for 8 damage; for the player the case
                // falls through into case 3, so it strikes actors for 4 damage with the smaller
                // box.
                case 0:
                    hitY = 12;
                    hitX = direction > 0 ? 12 : -1;
                    hitSize = 18;
                    if (this != level.game.player) {
                        if (level.game.intersects(level.game.player.posX
                                + level.game.player.left,
                                level.game.player.posY + level.game.player.top,
                                level.game.player.right
                                - level.game.player.left,
                                level.game.player.bottom
                                - level.game.player.top, posX + hitX, posY + 12
                                + 5, 18, 21)) {
                            level.game.player.health -= 8;
                            animState = 0;
                        }

                        break;
                    }
                case 3:
                    damage = 4;
                case 1:
                    // Dead or inactive actors are skipped; the box is hitSize wide and hitSize - 6
                    // tall, 3 pixels below hitY.
                    for (int i = 0; i < level.game.actors.length; i++) {
                        if (!level.game.actors[i].alive
                                || !level.game.actors[i].active) {
                            continue;
                        }
                        Sprite other = level.game.actors[i];
                        if (level.game.intersects(other.posX + other.left,
                                other.posY + other.top, other.right
                                - other.left, other.bottom - other.top, posX
                                + hitX, posY + hitY + 3, hitSize, hitSize - 6)) {
                            other.health -= damage;
                            // nextInt() % n may be negative, so with hitSize 34 the icon lands
                            // within 16 pixels either side of the box center at offset 17.
                            level.hitIconX = posX + hitX + (hitSize >> 1)
                                    + level.rng.nextInt() % (hitSize >> 1);
                            level.hitIconY = posY + hitY + (hitSize >> 1)
                                    + level.rng.nextInt() % (hitSize >> 1);
                            if (other.kind == 3) {
                                other.animState = 2;
                            }
                            // Hitting a kind-8 actor adds a coin to this fighter.
                            if (other.kind == 8) {
                                coins++;
                            }
                            if (other.kind == 2
                                    || other.kind == 0) {
                                // Kinds 0 and 2 are knocked back direction * damage * 2 pixels, 10
                                // for damage 5, consumed by their next moveAndAttack.
                                other.pendingMove = direction * damage * 2;
                                other.animState = 4;
                            }
                        }
                    }

                    break;

                case 2:
                    // Unit 2 spends 5 energy to launch the next shot slot in turn.
                    if (energy > 5) {
                        energy -= 5;
                        projectiles[++projectileIndex % 3].tickCount = 1;
                        projectileTargets[projectileIndex % 3] = null;
                    }
                    break;
                }
            }
            // No movement while an attack is in progress.
            ly = 0;
            lx = 0;
        }
        if (lx != 0) {
            // Facing follows the sign of lx before pendingMove is added, so knockback never turns
            // the fighter.
            direction = lx / Math.abs(lx);
        }
        lx += pendingMove;
        pendingMove = 0;
        int nextX = lx + posX;
        if (onGround && jumpStep == -1) {
            // The take-off tick itself makes no horizontal move.
            if (ly < 0 && jumpStep == -1 && prevLy == 0) {
                jumpStep = 0;
                savedDirection = direction;
                onGround = false;
            } else {
                savedDirection = 0;
                // isSolidArea with mask 1 requires flag bit 1 in the tiles at all four corners;
                // the box stops 4 pixels above the feet so the floor row is not tested.
                if (isSolidArea(nextX + left, nextX + right - 1, posY + top,
                        posY + bottom - 4, 1)) {
                    posX += lx;
                }
            }
            // Drop-through: not on levels 0 or 4, above the bottom solidRows rows, with flag bit 1
            // under both feet. Adding 9 puts the feet 9 pixels into the tile, past getGroundY's
            // 8-pixel tolerance, so no ground is found and the fighter falls.
            if (ly > 0 && prevLy == 0) {
                if (Game.currentLevel != 0
                        && Game.currentLevel != 4
                        && posY + bottom < (level.mapRows - level.solidRows)
                        * 16
                        && (Game2.tileFlags[level.areaType][tileMap[leftTile]] & 1) == 1
                        && (Game2.tileFlags[level.areaType][tileMap[rightTile]] & 1) == 1) {
                    posY += 9;
                }
            }
        } else {
            ly = 0;
            if (lx == 0) {
                lx = savedDirection * 3;
            } else {
                savedDirection = 0;
            }
            // In the air enemiesSpawned forces a 3-pixel step to the right.
            if (level.game.enemiesSpawned) {
                lx = 3;
            }
            // Rises by the table entry for this step; level 0 skips every other step, running the
            // arc twice as fast.
            if (jumpStep != -1 && jumpStep < jumpTable.length) {
                ly = 0 - jumpTable[jumpStep];
                jumpStep++;
                if (Game.currentLevel == 0) {
                    jumpStep++;
                }
            } else {
                jumpStep = -1;
                ly += 4;
            }
            int fx = lx + posX;
            int fy = ly + posY;
            boolean upFree;
            // Downward moves are always applied, leaving the ground snap below to correct them;
            // upward ones only into tiles passing the mask check.
            if ((upFree = isSolidArea(posX + left, posX + right - 1, fy + top,
                    fy + bottom - 4, 1))
                    || ly >= 0) {
                posY += ly;
            }
            // Bumping the head on steps 1 to 6 jumps ahead to step 7, cutting the rise short.
            if (!upFree && jumpStep > 0 && jumpStep < 7) {
                jumpStep = 7;
            }
            // Horizontal motion is tested after the vertical one, from the updated posY.
            if (isSolidArea(fx + left, fx + right - 1, posY + top,
                    posY + bottom - 4, 1)) {
                posX += lx;
            }
        }
        int leftY = getGroundY(posX + left, posY + bottom);
        int rightY = getGroundY(posX + right - 1, posY + bottom);
        // Both corners without ground means airborne; otherwise, unless a jump is at step 0 to 8,
        // the feet snap to the higher of the two ground heights, the smaller y.
        if (leftY >= 65536 && rightY >= 65536) {
            onGround = false;
        } else if (jumpStep != -1 && jumpStep <= 8) {
        } else {
            posY = Math.min(leftY, rightY) - bottom;
            onGround = true;
            jumpStep = -1;
        }
        // On levels 0 and 4 the fighter is pushed back 5 pixels per tick toward the window from
        // shiftX to shiftX + screenWidth; elsewhere it is clamped to the map width.
        if (Game.currentLevel == 0
                || Game.currentLevel == 4) {
            if (posX > level.shiftX + level.screenWidth - width) {
                posX -= 5;
            }
            if (posX < level.shiftX) {
                posX += 5;
            }
        } else {
            if (posX < -right) {
                posX = -right;
            }
            if (posX > level.mapCols * 16 - right) {
                posX = level.mapCols * 16 - right;
            }
        }
        // True only when the fighter was grounded at the start of this tick and is airborne now.
        wasOnGround = !onGround && wasOnGround;
        if (onGround && lx == 0) {
            if (attackPhase >= 0) {
                // idle attack frame offset is derived from two text table entries
                byte[] bytes = level.game.textTable[12][16].getBytes();
                byte[] sum = level.game.textTable[12][15].getBytes();
                animIndex = 8 - bytes[0] + sum[0] - bytes[7];
                for (int i = 0; i < 6; i++) {
                    animIndex += bytes[i] - bytes[i + 6];
                }
                // From the hit step onward the next image is shown.
                if (attackPhase >= 3) {
                    animIndex++;
                }
            } else {
                animIndex = 0;
            }
        }
        if ((onGround && lx != 0) || wasOnGround) {
            walkFrame %= walkFrames.length;
            animIndex = walkFrames[walkFrame];
            // Advances every other tick, or every tick once resetTick is nonzero.
            if (tickCount % 2 == 0 || resetTick != 0) {
                walkFrame++;
            }
        }
        if (!onGround && !wasOnGround) {
            if (jumpStep != -1) {
                if (jumpStep < poseFrames.length) {
                    animIndex = poseFrames[jumpStep];
                } else {
                    animIndex = ly < 0 ? 10 : 11;
                }
            } else {
                animIndex = 11;
            }
        }
        // Sprite.draw shows frame * frameSize + animIndex, so left-facing images start 3 *
        // frameSize entries in; a direction of 0 keeps the previous frame.
        if (direction < 0) {
            frame = 3;
        }
        if (direction > 0) {
            frame = 0;
        }
        // A new attack starts only on a fresh press, on the ground, when not already attacking and
        // with health left; it also shows the selected unit's slot.
        if (attackPressed && onGround && attackPhase == -1 && !firePressed
                && health > 0) {
            level.actorVisible[level.game.selectedUnit] = true;
            attackPhase++;
        }
        // Only the player dies here from zero health.
        if (health <= 0 && this == level.game.player) {
            alive = false;
        }
        firePressed = attackPressed;
    }

    /**
     * Spends energy or health on an ability chosen by level.game.selectedUnit.
     */
    public final void fireWeapon() {
        switch (level.game.selectedUnit) {
        case 0:
            // Unit 0 does nothing on levels 0 and 10; otherwise a hidden slot is shown free, while
            // hiding a shown one costs 20 energy.
            if (Game.currentLevel != 0) {
                if (Game.currentLevel == 10) {
                    break;
                }
                if (!level.actorVisible[level.game.selectedUnit]) {
                    level.actorVisible[level.game.selectedUnit] = true;
                    break;
                }
                if (energy > 20) {
                    energy -= 20;
                    level.actorVisible[level.game.selectedUnit] = false;
                    break;
                }
            }
            break;
        case 1:
            // Unit 1 heals 20, capped at 100, for 32 energy.
            if (health < 100 && energy > 32) {
                level.flashTimer = 1;
                energy -= 32;
                health = Math.min(health + 20, 100);
                break;
            }
            break;
        case 2:
            // Unit 2 trades 10 health for 10 energy while health is above 50 and energy below 100.
            if (health > 50 && energy < 100) {
                health -= 10;
                energy += 10;
                break;
            }
            break;
        case 3:
            // Unit 3 launches all three shots for 30 energy, only when slot 0 is idle.
            if (energy > 30 && projectiles[0].tickCount == 0) {
                energy -= 30;
                for (int i = 0; i < projectiles.length; i++) {
                    projectiles[i].tickCount = 1;
                    projectileTargets[i] = null;
                    animIndex = 7;
                }
            }
            break;
        }
    }

    /**
     * Moves the shots, attaches them to actors they hit, tracks the tiles underfoot and publishes
     * the selected unit's position and frame.
     */
    public final void updateProjectiles() {
        if (!alive) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (projectiles[i].tickCount <= 0) {
                continue;
            }
            // tickCount 1 is the launch tick: velocity is in hundredths of a pixel, so direction *
            // 640 moves 6.4 pixels per tick; vertical speed is random in -59 to 59, or -70, 0, 70
            // by slot for unit 3.
            if (projectiles[i].tickCount == 1) {
                int fy = level.rng.nextInt() % 60;
                if (level.game.selectedUnit == 3) {
                    fy = -70 + 70 * i;
                }
                if (direction > 0) {
                    projectiles[i].setPositionAndVelocity(posX, posY,
                            direction * 16 * 40, fy);
                } else {
                    projectiles[i].setPositionAndVelocity(posX, posY,
                            direction * 16 * 40, fy);
                }
                projectiles[i].animIndex = projectiles[i].velX > 0 ? 12 : 27;
            }
            // A free shot gets one Sprite.update step and then 2 hundredths of downward speed; a
            // stuck shot does not age and clears only when its target dies.
            if (projectileTargets[i] == null) {
                projectiles[i].update(this);
                projectiles[i].velY += 2;
            } else {
                if (!projectileTargets[i].alive) {
                    projectiles[i].tickCount = 0;
                }
            }
            if (projectileTargets[i] == null) {
                for (int j = 0; j < level.game.actors.length; j++) {
                    Sprite other = level.game.actors[j];
                    if (other.kind == 8) {
                        continue;
                    }
                    // The first live overlapping actor, other than kind 8, takes 4 damage and
                    // holds the shot, whose position becomes an offset from that actor with zero
                    // velocity.
                    if (projectileTargets[i] == null && other.alive
                            && other.overlaps(projectiles[i])) {
                        other.health -= 4;
                        projectileTargets[i] = other;
                        projectiles[i].posX -= other.posX;
                        projectiles[i].velX = 0;
                        projectiles[i].posY -= other.posY;
                        projectiles[i].velY = 0;
                        if (other.kind == 3) {
                            other.animState = 2;
                        }
                    }
                }

            }
            // A flying shot goes idle after 28 ticks.
            if (projectiles[i].tickCount > 28) {
                projectiles[i].tickCount = 0;
            }
        }
        // Tile index col + row * mapCols under each bottom corner; with posX + left = 40, posY +
        // bottom = 48 and mapCols 30 this is 2 + 3 * 30 = 92.
        leftTile = (posX + left) / 16 + (posY + bottom) / 16 * level.mapCols;
        rightTile = (posX + right - 1) / 16 + (posY + bottom) / 16
                * level.mapCols;
        // Standing on a crumbling tile whose counter is 0 starts it at 1; only the first match per
        // tick is started.
        if (level.crumblingTiles != null && onGround) {
            for (int i = 0; i < level.crumblingTiles.length; i++) {
                if ((level.crumblingTiles[i][0] == leftTile || level.crumblingTiles[i][0] == rightTile)
                        && level.crumblingTiles[i][1] == 0) {
                    level.crumblingTiles[i][1]++;
                    break;
                }
            }

        }
        // actorX and actorTargetX take the position from before the screen clamp below.
        level.actorX[level.game.selectedUnit] = posX;
        if (Game.currentLevel == 0
                || Game.currentLevel == 4) {
            if (posX < 16) {
                posX += 4;
            }
        } else {
            // Off levels 0 and 4 the fighter is kept inside the visible view, with a 4-pixel
            // margin on the right.
            if (posX + left < level.scrollX) {
                posX = level.scrollX - left;
            }
            if (posX + right > level.scrollX + level.viewWidth - 4) {
                posX = level.scrollX + level.viewWidth - right - 4;
            }
        }
        level.actorY[level.game.selectedUnit] = posY;
        level.actorTargetX[level.game.selectedUnit] = level.actorX[level.game.selectedUnit];
        // On level 10 the frame updates only while actors[0] lives, and visibility follows health.
        if (Game.currentLevel != 10 || level.game.actors[0].alive) {
            level.actorFrame[level.game.selectedUnit] = frame * frameSize
                    + animIndex;
        }
        if (Game.currentLevel == 10) {
            level.actorVisible[level.game.selectedUnit] = health > 0;
        }
    }

}
