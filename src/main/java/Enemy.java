/**
 * Runs enemy actors that chase and damage a target sprite. setKind gives a sprite its hit box,
 * health and start state for a kind number from 0 to 8. update, called once per tick with the
 * target, advances tickCount and sets hidden by distance. It then hands off to one per-kind state
 * machine keyed on animState, and ends the actor with an effect when health falls below zero. The
 * state machines pick a step and pass it to move, moveSimple or applyBob, which apply ground
 * collision, the jumpArc rise, attackFrames playback and the animIndex and frame used for drawing.
 * Inherited fields are reused per kind, so coins, pendingMove and holdTimer carry different values
 * in different routines.
 */
public final class Enemy extends Sprite {

  /**
   * Index into jumpArc while a jump is rising, or -1 when no jump runs; move sets it back to -1
   * when it snaps the sprite onto ground.
   */
  public int fallStep;
  /**
   * Walk cycle as animIndex values, each held for three entries; walkFrame advances only on even
   * ticks, so a full cycle takes 24 ticks.
   */
  public int[] walkFrames;
  /**
   * Wrapped with a modulo before each use, so it may grow past walkFrames.length between calls.
   */
  public int walkFrame;
  /**
   * Facing stored when a jump starts; while airborne with no step given, move and moveSimple use
   * savedSpeed * 2 as the step, and a nonzero step clears it.
   */
  public int savedSpeed;
  /**
   * Position in attackFrames, or -1 when no attack plays; move starts it at 0, and both move
   * routines advance it once per call until it runs off the end.
   */
  public int attackFrame;
  /**
   * 42 frames: 13 of 6, 7 of 7 and 22 of 5; the hit checks in updateLunge and updateCharger act
   * only on the value 7, i.e. while attackFrame is 13 to 19.
   */
  public int[] attackFrames;
  /**
   * One 16-tick wobble from 0 down to -3, up to 3 and back; updateWanderer and applyBob index it
   * by tickCount.
   */
  public static final int[] bobOffsets = {
      0, -1, -2, -3, -3, -2, -1, 0, 0, 1, 2, 3, 3, 2, 1, 0
  };
  /**
   * Upward speed for each tick of a jump, which move negates; the running sum peaks at 33 pixels
   * after the ninth entry and ends 11 pixels above the start, after which the sprite falls 8 per
   * tick.
   */
  public static final int[] jumpArc = {
          8, 7, 6, 4, 3, 2, 2, 1, 0, -1, -2, -3, -4, -6, -6
  };
  /**
   * Lunge speed fixed when updateCharger starts an attack: twice the approach step, so -4 or 4.
   */
  public int dashSpeed;
  /**
   * Destination of updateWanderer's dash in state 3, set together with targetY in state 2.
   */
  public int targetX;
  /**
   * Random shift of the archer's shooting window in ticks, from -29 to 29, since Java's remainder
   * keeps the sign of nextInt.
   */
  public int delay;
  /**
   * Archer burst size from 1 to 3; each extra unit shortens the shooting window by 10 ticks.
   */
  public int burstCount;
  public int anchorX; // x position saved when an attack run starts
  public int savedHealth; // health saved when the flyer reaches its hover height
  public int targetY;

  public Enemy(Game2 level)
  {
    super(level);
    // Both -1 markers mean no jump and no attack are running, which move and moveSimple test
    // before advancing either one.
    fallStep = -1;
    walkFrames = new int[]{
        1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4
      };
    attackFrame = -1;
    attackFrames = new int[]{
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        7, 7, 7, 7, 7, 7, 7,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5
      };
  }

  /**
   * Resets the sprite for a kind. For types outside 0 to 8, bounds, health and the other per-kind
   * fields keep their earlier values, and only kind, alive and anchorX change.
   */
  public final void setKind(
      int type)
  {
    anchorX = 0;
    kind = type;
    alive = true;
    switch (type) {
      case 0:
        setBounds(21, 25, 12, 28);
        health = 10;
        break;
      case 1:
        setBounds(21, 25, 12, 28);
        health = 30;
        break;
      case 2:
        setBounds(10, 10, 8, 18);
        health = 5;

        // For the archer, energy holds its health at the last moment it chose to shoot;
        // updateArcher reads health below energy as having been hurt since then.
        energy = 5;
        break;
      case 3:
        setBounds(7, 4, 12, 12);
        // Wanderers get twice the health from level 7 on.
        if (Game.currentLevel >= 7) {
          health = 4;
        } else {
          health = 2;
        }
        // Start tick from 1 to 19, because nextInt() % 10 ranges from -9 to 9; this staggers the
        // bob phase of several wanderers.
        tickCount = 10 + Sprite.level.rng.nextInt() % 10;
        break;
      case 4:
        setBounds(14, 5, 16, 16);
        health = 40000;
        break;
      case 5:
        setBounds(0, 0, 50, 52);
        health = 180;
        energy = 105;
        break;
      case 6:
        setBounds(1, 6, 4, 4);
        health = 2;
        break;
      case 7:
        setBounds(8, 14, 13, 14);
        health = 20;
        // Swoopers start inactive with tickCount 0; updateSwooper returns early while tickCount is
        // at most 1 and sets active once it passes.
        active = false;
        tickCount = 0;
        break;
      case 8:
        setBounds(8, 14, 13, 14);
        health = 3;
        active = false;
        tickCount = 0;
        break;
    }
  }

  /**
   * State 0 waits, 1 walks to the target, 2 plays the attack, 3 runs right, 4 picks 1 or 2 by tick
   * parity, and 5 jumps and shoots on an 80-tick cycle.
   */
  public final void updateLunge(Sprite target)
  {
    int dirX = 0;
    boolean jumping = false;
    switch (animState) {
      case 0:
        // Wakes when the selected unit is visible and the target is within 48 vertically, and
        // either within 143 horizontally while this sprite stands, or its own health is under 10.
        if (Sprite.level.actorVisible[Sprite.level.game.selectedUnit] && Math.abs(target.posY - posY) <= 48 && (Math.abs(target.posX - posX) < 144 && onGround || health < 10)) {
          animState = 1;
        }
        break;
      case 1:
        attackFrame = -1;
        if (!Sprite.level.actorVisible[Sprite.level.game.selectedUnit]) break;
        // The ±3 dead zone between the centres stops the sprite from stepping back and forth once
        // it is lined up.
        if (target.posX + target.halfWidth < posX + halfWidth - 3) {
          dirX = -2;
        } else if (target.posX + target.halfWidth > posX + halfWidth + 3) {
          dirX = 2;
        }
        // Checked every fourth tick; passing jumping = true makes move start attackFrame, but only
        // if the sprite is on the ground.
        if (tickCount % 4 == 0 && Math.abs(target.posX + target.halfWidth - (posX + halfWidth)) < 25 && Math.abs(target.posY + target.bottom - (posY + bottom)) < 48) {
          animState = 2;
          jumping = true;
        }
        break;
      case 2:
        // A -1 here means the attack never started because the sprite was airborne, or it has
        // finished, so the machine returns to waiting.
        if (attackFrame >= 0) {
          if (attackFrames[attackFrame] == 7) {
            // The 32-wide strike box sits 44 pixels right of posX when facing right, and at posX
            // when facing left.
            int offsetX = direction > 0 ? 44 : 0;
            if (Sprite.level.game.intersects(target.posX + target.left, target.posY + target.top, target.right - target.left, target.bottom - target.top, posX + offsetX, posY + top, 32, bottom - top)) {
              target.pendingMove = direction * 2;
              target.health -= 4;
            }
          }
          // The last index is 41; this check runs before move advances the frame, so the state
          // turns back to 1 on the call after the final frame.
          if (attackFrame >= attackFrames.length - 1) {
            animState = 1;
          }
        } else {
          animState = 0;
        }
        break;
      case 3:
        // Runs right at 2 per tick until it is within 16 of the target or below 10 health, and
        // only on ground, storing where the run ended.
        int dist = Math.abs(target.posX - posX);
        dirX = 2;
        if ((health < 10 || dist < 16) && onGround) {
          animState = 1;
          anchorX = posX;
        }
        break;
      case 4:
        if (tickCount % 2 == 0) {
          animState = 2;
          jumping = true;
        } else {
          animState = 1;
        }
        break;
      case 5:
        // Within each 80 ticks it jumps at tick 7 and fires at tick 19, from the right edge when
        // facing right.
        if (tickCount % 80 == 7) {
          jumping = true;
        }
        if (tickCount % 80 == 19) {
          int x = posX;
          if (direction == 1) {
            x += right;
          }
          Sprite.level.game.spawnBullet(x, posY, direction);
        }
        if (health < 10) {
          animState = 1;
        }
    }
    // Contact damage of 4 every fourth tick once awake, pushing the target 6 away from this
    // sprite's centre; matching centres deal the damage with no push.
    if (animState != 0 && tickCount % 4 == 0 && Sprite.level.game.selectedUnit != 0 && overlaps(target)) {
      if (target.posX + target.halfWidth < posX + halfWidth) {
        target.pendingMove = -6;
      } else if (target.posX + target.halfWidth > posX + halfWidth) {
        target.pendingMove = 6;
      }
      target.health -= 4;
    }
    // Adding the sprite's own pendingMove applies knockback; for kind 0, move keeps the facing
    // while it is nonzero, and the lines below turn the frame toward the target.
    move(dirX + pendingMove, 0, 0, jumping);
    if (pendingMove != 0) {
      if (target.posX + target.halfWidth < posX + halfWidth) {
        super.frame = 2;
      } else if (target.posX + target.halfWidth > posX + halfWidth) {
        super.frame = 0;
      }
      // Knockback decays by thirds and stops under 2: a pendingMove of 9 adds 9, then 3, then
      // becomes 0.
      pendingMove /= 3;
      if (Math.abs(pendingMove) < 2) {
        pendingMove = 0;
      }
    }
    if (animState == 3) {
      // While running, this replaces move's walk frame with frames 1 to 4, changing every 2 ticks.
      animIndex = 1 + tickCount / 2 % 4;
    }
  }

  public final void update(Sprite target)
  {
    tickCount++;
    // hidden is true while the target is within 79 pixels on both axes.
    if (Math.abs(posX - target.posX) < 80 && Math.abs(posY - target.posY) < 80) {
      hidden = true;
    } else {
      hidden = false;
    }
    switch (kind) {
      case 3:
        updateWanderer(target);
        break;
      case 2:
        updateArcher(target);
        break;
      case 1:
        updateCharger(target);
        break;
      case 0:
        updateLunge(target);
        break;
      case 5:
        updateFlyer(target);
        break;
      case 4:
        updateHoverer(target);
        break;
      case 6:
        updatePatroller(target);
        break;
      case 8:
      case 7:
        updateSwooper(target);
    }
    // Kind 5 is skipped because updateFlyer handles its own health below zero by entering state 3;
    // kinds 8 and 1 pass their own effect arguments, and the others push the effect in the
    // target's facing.
    if (health < 0 && kind != 5) {
      if (kind == 8) {
        Sprite.level.spawnEffect(posX + halfWidth, posY + top + (bottom - top)/2, -1, direction*2);
      } else if (kind == 1) {
        Sprite.level.spawnEffect(posX + halfWidth, posY + top , 2, 0);
      } else {
        Sprite.level.spawnEffect(posX + halfWidth, posY + top + (bottom - top)/2, 0, target.direction*2);
      }
      animIndex = 0;
      hidden = false;
      alive = false;
    }
  }

  /**
   * State 0 drifts until woken, 1 chases and drains health on contact, 2 picks a dash target, and
   * 3 dashes to it.
   */
  public final void updateWanderer(Sprite target)
  {
    int moveX = 0;
    int moveY = 0;
    switch (animState) {
      case 0:
        // The two axes read the table four entries apart, a quarter cycle, so the drift traces a
        // loop rather than a line.
        moveX = bobOffsets[tickCount / 3 % bobOffsets.length];
        moveY = bobOffsets[(tickCount / 3 + 4) % bobOffsets.length];
        // Wakes when it is inside the screen horizontally and its y lies between three target
        // widths above the target and one width below it.
        if (-Sprite.level.scrollX + posX > 0 && -Sprite.level.scrollX + posX < Sprite.level.screenWidth && posY < target.posY + target.width && posY > target.posY -target.width * 3) {
          animState = 1;
        }
        break;
      case 1:
        if (Sprite.level.actorVisible[Sprite.level.game.selectedUnit]) {
          if (target.posX < posX) {
            moveX = -2;
          } else {
            moveX = 2;
          }
          if (target.posY + top < posY) {
            moveY = -2;
          } else {
            moveY = 2;
          }
        } else {
          animState = 0;
        }
        if (overlaps(target)) {
          // Drains 1 health per tick while touching.
          target.health--;
        }
        break;
      case 2:
        moveX = -target.direction;
        // Dashes a third of the screen width in the direction the target faces: with the target
        // facing right and a width of 240, targetX is posX + 80.
        targetX = posX - moveX * (Sprite.level.screenWidth / 3);
        targetY = posY + Sprite.level.rng.nextInt() % (target.height * 2);
        animState = 3;
        break;
      case 3:
        if(targetX < posX)
          moveX = -4;
        else moveX = 4;
        if(targetY < posY)
          moveY = -4;
        else moveY = 4;
        // Stepping at 4 per axis, it ends the dash once both axes are within 3 of the destination.
        if(Math.abs(targetX  - posX) <= 3 && Math.abs(targetY - posY) <= 3) {
          animState = 1;
        }
        break;
    }
    applyBob(moveX, moveY);
  }

  /**
   * State 0 patrols and decides to shoot, 1 shoots, 2 chases at 3, 3 pauses after turning, and 4
   * starts a chase on the next tick.
   */
  public final void updateArcher(Sprite target)
  {
    int dirX = 0;
    int dirY = 0;
    switch (animState) {
      case 0:
        if (!Sprite.level.actorVisible[Sprite.level.game.selectedUnit]) {
          break;
        }
        int hurt = 0;
        if (health < energy) {
          hurt = 1;
        }
        // Shoots only if the target is within 15 vertically and 111 horizontally, and either it is
        // unhurt since its last burst or the tick is a multiple of 15; it then restarts tickCount
        // for the firing window.
        if (Math.abs(target.posY - posY) < 16 && Math.abs(target.posX - posX) < 112 && (health == energy || tickCount % 15 == 0)) {
          energy = health;
          animState = 1;
          burstCount = Math.abs(Sprite.level.rng.nextInt() % 3) + 1;
          delay = Sprite.level.rng.nextInt() % 30;
          tickCount = 0;
          break;
        }
        // Keeps walking while the first probe point finds type 1 and either the second finds no
        // type 2 or the archer is hurt; even then it turns every 30th tick.
        if (isSolidAt(posX + halfWidth + direction * super.width, posY + halfWidth, 1) && (!isSolidAt(posX + halfWidth + direction * halfWidth, posY + super.width, 2) || hurt != 0)) {
          if (tickCount % 30 == 0) {
            direction = -direction;
            animState = 3;
            tickCount = 0;
          }
          dirX = direction * 2;
          break;
        }
        direction = -direction;
        animState = 3;
        tickCount = 0;
        break;
      case 1:
        if (target.posX < posX) {
          direction = -1;
        } else {
          direction = 1;
        }
        // The first tick in this state is 1, so with delay 0 and burstCount 1 the limit is 50 and
        // shots come at ticks 24 and 48; with burstCount 3 the limit is 30, so only tick 24 fires.
        if (tickCount <= 60 + delay - burstCount * 10 && tickCount % 24 == 0) {
          Sprite.level.game.spawnBullet(posX, posY, direction);
        }
        if (tickCount > 80 + delay) {
          animState = 0;
        }
        break;
      case 2:
        if (target.posX + target.halfWidth < posX + halfWidth) {
          dirX = -3;
        } else {
          dirX = 3;
        }
        if (Math.abs(target.posX - posX) < 48) {
          animState = 0;
        }
        break;
      case 3:
        if (tickCount > 15 || Math.abs(target.posY - posY) < 16) {
          animState = 0;
        }
        break;
      case 4:
        animState = 2;
    }
    // moveSimple freezes the step while an attack plays, and pendingMove halves each tick: 8 gives
    // 8, 4, 2, 1, then stops.
    moveSimple(dirX + pendingMove, 0, 0, false);
    if (pendingMove != 0) {
      if (target.posX + target.halfWidth < posX + halfWidth) {
        super.frame = 2;
      } else if (target.posX + target.halfWidth > posX + halfWidth) {
        super.frame = 0;
      }
    }
    pendingMove /= 2;
  }

  /**
   * State 0 waits for the target within 47 while standing, 1 walks toward it, and 2 plays the
   * lunge.
   */
  public final void updateCharger(Sprite target)
  {
    int dirX = 0;
    boolean jumping = false;
    switch (animState) {
      case 0:
        if (Math.abs(target.posX - posX) < 48 && onGround) {
          animState = 1;
          anchorX = posX;
        }
        break;
      case 1:
        if (target.posX + target.halfWidth < posX + halfWidth) {
          dirX = -2;
        } else {
          dirX = 2;
        }
        // Close enough to lunge once the centres are under 45 apart; jumping = true starts
        // attackFrame in move if the sprite stands.
        if (Math.abs(target.posX + target.halfWidth - (posX + halfWidth)) < 45) {
          animState = 2;
          dashSpeed = dirX * 2;
          jumping = true;
        }
        break;
      case 2:
        if (attackFrame >= 0) {
          if (attackFrames[attackFrame] == 7) {
            // Only during the seven frames valued 7 does it dash at dashSpeed; a hit moves the
            // target by the same step and costs 3 health per tick, up to 21 per lunge.
            dirX = dashSpeed;
            int offsetX = dirX > 0 ? 37 : 0;
            if (Sprite.level.game.intersects(target.posX + target.left, target.posY + target.top, target.right - target.left, target.bottom - target.top,
            posX + offsetX, posY + 36, 16, 7)) {
              target.posX += dirX;
              target.health -= 3;
            }
          }
          if (attackFrame >= attackFrames.length - 1) {
            animState = 1;
          }
        }
    }
    move(dirX, 0, 0, jumping);
  }

  /**
   * x is the horizontal step, a negative moveY starts a jump, which needs prevMoveY of 0, and
   * attack asks for an attack animation.
   */
  public final void move(int x, int moveY, int prevMoveY, boolean attack)
  {
    int dirY = 0; int newX = 0; int newY = 0;
    // The frame advances before anything else, so a new attack at index 0 is first shown as index
    // 1 on the next call.
    if(attackFrame != -1)
    {
      attackFrame++;
      if(attackFrame >= attackFrames.length)
        attackFrame = -1;
    }
    // A kind 0 sprite being knocked back keeps its facing instead of turning to the push.
    if(kind != 0 || pendingMove == 0)
    {
      if(x != 0)
        direction = x / Math.abs(x);
      if(moveY != 0)
        dirY = Math.abs(moveY);
    }
    newX = x + posX;
    if(onGround && fallStep == -1)
    {
      
      // Starting a jump lifts the sprite by moveY at once, stores the facing for the airborne
      // step, and keeps moveY in coins as kind 8's vertical speed.
      if(moveY < 0  && fallStep == -1 && prevMoveY == 0)
      {
        fallStep = 0;
        savedSpeed = direction;
        onGround = false;
        coins = moveY;
        posY += moveY;
      }
      // The step is taken only when isSolidArea returns true for the box shifted to newX with its
      // bottom 4 pixels trimmed.
      if(isSolidArea(newX + left, (newX + right) - 1, posY + top, (posY + bottom) - 4, 1))
        posX += x;
    } else
    {
      dirY = 0;
      if(x == 0)
        x = savedSpeed * 2;
      else
        savedSpeed = 0;
      // Kind 8 falls with gravity of 1 per tick up to 8, starting from coins; other kinds follow
      // jumpArc, then fall at a constant 8.
      if(kind == 8){
        if(coins < 8)
          coins++;
        dirY = coins;
      }else{
        if(fallStep != -1 && fallStep < jumpArc.length)
        {
          dirY = 0 - jumpArc[fallStep];
          fallStep++;
        } else
        {
          fallStep = -1;
          dirY += 8;
        }
      }
      newX = x + posX;
      newY = dirY + posY;
      // A rising step goes through only when isSolidArea allows it, while a falling or zero step
      // is always applied and then corrected by the ground check below.
      if(isSolidArea(posX + left, (posX + right) - 1, newY + top, (newY + bottom) - 4, 1) || dirY >= 0)
        posY += dirY;
      // Only kind 8 moves sideways in the air; for other kinds the substituted step affects
      // nothing but the walk test below.
      if(kind == 8)
        if(isSolidArea(newX + left, (newX + right) - 1, posY + top, (posY + bottom) - 4, 1))
          posX += x;
    }
    int leftY = getGroundY(posX + left, posY + bottom);
    int rightY = getGroundY((posX + right) - 1, posY + bottom);
    // Probes under both bottom corners; a result of 65536 or more means no ground under that
    // corner, and none under either means airborne.
    if(leftY >= 65536 && rightY >= 65536)
      onGround = false;
    else
    if(fallStep == -1 || fallStep > 8 || kind ==8)
    {
      posY = Math.min(leftY, rightY) - bottom;
      onGround = true;
      fallStep = -1;
    }
    if(onGround) {
      if(attackFrame >= 0)
        animIndex = attackFrames[attackFrame];
      else animIndex = 0;
    }
    if(onGround && x != 0){
      if(attackFrame >= 0)
        animIndex = attackFrames[attackFrame];
      else {
        walkFrame %= walkFrames.length;
        animIndex = walkFrames[walkFrame];
        if(tickCount % 2 == 0)
          walkFrame++;
      }
    }
    // Airborne sprites show frame 3 whatever the attack or walk state.
    if(!onGround)
      animIndex = 3;
    if(direction < 0)
      super.frame = 2;
    if(direction > 0)
      super.frame = 0;
    // Sets attackFrame to 0 only when no attack is playing, so repeated requests do not restart
    // one.
    if(attack && onGround && attackFrame == -1)
      attackFrame++;
  }

  /**
   * Unlike move, this never jumps: airborne sprites drop 8 per tick, an attack in progress freezes
   * all motion, and airborne frame 2 is shown instead of 3.
   */
  public final void moveSimple(int x, int moveY, int prevMoveY, boolean attack)
  {
    int newX = 0;
    if(attackFrame != -1)
    {
      attackFrame++;
      if(attackFrame >= attackFrames.length)
        attackFrame = -1;
      x = 0;
      moveY = 0;
    }
    if(x != 0)
      direction = x / Math.abs(x);
    newX = x + posX;
    if(onGround && fallStep == -1)
    {
      if(isSolidArea(newX + left, (newX + right) - 1, posY + top, (posY + bottom) - 4, 1))
        posX += x;
    } else
    {
      if(x == 0)
        x = savedSpeed * 2;
      else
        savedSpeed = 0;
      fallStep = -1;
      posY += 8;
    }
    int leftY = getGroundY(posX + left, posY + bottom);
    int rightY = getGroundY((posX + right) - 1, posY + bottom);
    if(leftY >= 65536 && rightY >= 65536)
      onGround = false;
    else
    if(fallStep == -1 || fallStep > 8)
    {
      posY = Math.min(leftY, rightY) - bottom;
      onGround = true;
      fallStep = -1;
    }
    if(onGround) {
      if(attackFrame >= 0)
        animIndex = attackFrames[attackFrame];
      else animIndex = 0;
    } else animIndex = 2;
    if(onGround && x != 0){
      if(attackFrame >= 0)
        animIndex = attackFrames[attackFrame];
      else {
        walkFrame %= walkFrames.length;
        animIndex = walkFrames[walkFrame];
        if(tickCount % 2 == 0)
          walkFrame++;
      }
    }
    if(direction < 0)
      super.frame = 2;
    if(direction > 0)
      super.frame = 0;
    if(attack && onGround && attackFrame == -1)
      attackFrame++;
  }

  public final void applyBob(int x, int y)
  {
    // Integer division turns offsets of -3 to 3 into -1 to 1, so the wobble shifts the sprite by
    // at most one pixel per axis.
    posX -= bobOffsets[tickCount % bobOffsets.length] / 2;
    posY += bobOffsets[tickCount % bobOffsets.length] / 2;
    posX += x;
    posY += y;
    // Facing is set from the step only while calm or chasing, so the dash states keep the facing
    // they had.
    if(animState < 2){
      if(x > 0)
        super.frame = 1;
      if(x < 0)
        super.frame = 0;
    }
    if(tickCount % 2 == 0)
      animIndex = (animIndex + 1) % 2;
  }

  /**
   * State 0 flashes at the target's x for 10 ticks, 1 steers toward the target, 2 carries the
   * caught target left, and 3 speeds away left.
   */
  public final void updateHoverer(Sprite target)
  {
    switch(animState)
    {
      case 0:
        setPositionAndVelocity(target.posX, 80, 0, 0);
        // active toggles every tick, giving a blink; on level 1 the sprite is removed at tick 10.
        active = tickCount % 2 == 0;
        if(tickCount == 10)
        {
          if(Sprite.level.levelNumber == 1){
            hidden = false;
            alive = false;
          }
          animState = 1;
        }
        break;
      case 1:
        int newX = target.posX + 2;
        int newY = target.posY + 11;
        int oldX = posX;
        int oldY = posY;
        // Each axis changes velocity by 40 per tick toward the point 2 right of and 11 below the
        // target's position, clamped below.
        if(newX < oldX)
          velX -= 40;
        if(newX > oldX)
          velX += 40;
        if(newY < oldY)
          velY -= 40;
        if(newY > oldY)
          velY += 40;
        // A catch needs both axes within 4; coins = 11 and pendingMove = -6 become the offset at
        // which the target is pinned in state 2, and any rightward velocity is reversed.
        if(Math.abs(newX - oldX) < 5 && Math.abs(newY - oldY) < 5 && Sprite.level.actorVisible[Sprite.level.game.selectedUnit])
        {
          animState = 2;
          coins = 11; 
          if(velX > 0)
            velX = -256;
          pendingMove = -6;
        }
          break;
      case 2:
        // newX always lies 192 left, so the carry accelerates left by 50 per tick while the
        // vertical speed pulls toward y 80.
        newX = posX - 192;
        newY = 0;
        oldX = posX;
        oldY = posY;
        if(newX < oldX)
          velX -= 50;
        if(newX > oldX)
          velX += 50;
        if(80 < oldY)
          velY -= 50;
        if(80 > oldY)
          velY += 50;
        break;
      case 3:
        velX -= 80;
        break;
    }
    // Clamps the speeds: a velX of 300 becomes 224, a velY of -400 becomes -256.
    velX = Math.max(Math.min(velX, 224), -224);
    velY = Math.max(Math.min(velY, 256), -256);
    applyVelocity();
    if(animState == 2)
    {
      target.posX = posX + pendingMove;
      target.posY = posY + coins;
    }
    // After tick 220, or once it passes x 0, this forces state 3 from any state.
    if(tickCount > 220 || posX < 0)
      animState = 3;
  }

  /**
   * Keeps one shot at subX/subY with velocity velX/velY, plus a trailing point in
   * pendingMove/coins; from tick 100 on, while the target is not held, it launches a new shot
   * every 30 ticks.
   */
  public final void updateHomingShot(Sprite target)
  {
    if(tickCount >= 100 && tickCount % 30 == 1 && target.holdTimer <= 1)
    {
      // Horizontal speed from 0 to 7, turned negative for a target left of x 128 and pushed 8
      // further near the edges: target x 40 with a roll of 5 gives -13.
      velX = Math.abs(Sprite.level.rng.nextInt() % 8);
      if(target.posX < 128)
        velX = -velX;
      if(target.posX < 64)
        velX -= 8;
      if(target.posX > 192)
        velX += 8;
      velY = 16;
      subX = posX + halfWidth;
      subY = posY + 39;
      pendingMove = subX;
      coins = subY;
    }
    if(tickCount >= 100)
    {
      if(target.holdTimer <= 1)
      {
        subX += velX;
        subY += velY;
      } else
      {
        subX = target.posX + target.halfWidth;
        subY = target.posY + target.top;
      }
      // The trail moves only in ticks 11 to 29 of each 30, and is snapped back to the shot if it
      // falls below it.
      if(tickCount % 30 > 10)
      {
        pendingMove += velX;
        coins += velY;
        if(coins > subY)
        {
          pendingMove = subX;
          coins = subY;
        }
      }
      // A hit, tested with a 16 by 16 box ending at the shot point, holds the target for 30 ticks,
      // which also stops new launches until holdTimer drops to 1.
      if(Sprite.level.game.intersects(target.posX + target.left, target.posY + top, target.right - target.left, target.bottom - target.top,
      (subX - 8), (subY - 16), 16, 16) && target.holdTimer <= 1)
        target.holdTimer = 30;
    }
  }

/**
 * State 0 descends, 1 hovers, spawns helpers and shoots, 2 rises to the top and shoots, and 3
 * sinks and ends the fight.
 */
public final void updateFlyer(Sprite target)
  {
    switch(animState)
    {
      case 0:
        // Pinning tickCount at 140 lets updateHomingShot keep the shot on a held target during the
        // descent.
        tickCount = 140;
        if(target.holdTimer > 0)
          updateHomingShot(target);
        if(posY < 64)
          posY += 3;
        else
        {
          animState = 1;
          tickCount = 0;
          // Health on arrival is the baseline for the damage check in state 1.
          savedHealth = health;
        }
        break;
      case 1:
        // At ticks 5, 15, 25 and 35 it turns actors 0 to 3 into kind 6 patrollers, alternating
        // sides of x 128 by 16: even slots face right, odd slots face left.
        if(tickCount <= 40 && tickCount % 10 == 5)
        {
          int i = tickCount / 10;
          int d = (1 - i % 2 * 2);
          Sprite.level.game.actors[i].setKind(6);
          Sprite.level.game.actors[i].animState = 0;
          Sprite.level.game.actors[i].tickCount = 0;
          Sprite.level.game.actors[i].posY = 80 - (16 - Sprite.level.game.actors[i].top);
          Sprite.level.game.actors[i].posX = 128 + (16*d) - Sprite.level.game.actors[i].halfWidth;
          Sprite.level.game.actors[i].direction = d;
        }
        updateHomingShot(target);
        // Rises only if it lost more than 40 health since arriving, checked once per cycle at tick
        // 55.
        if(tickCount == 55 && health < savedHealth - 40)
          animState = 2;
        // Restarting the cycle after tick 205 repeats the helper spawns.
        if(tickCount > 205)
          tickCount = 0;
        break;
      case 2:
        if(posY > 0)
          posY -= 6;
        else
          updateHomingShot(target);
        // Returns to the descent after tick 265 or as soon as the target is held.
        if(tickCount > 265 || target.holdTimer > 0)
          animState = 0;
        break;
      case 3:
        // After sinking to its resting height it sets the four helper actors to state 4 and
        // freezes animIndex at 4; energy counts down every tick of this state.
        if(posY < 192 - height + 8)
          posY += 6;
        else
        {
          for(int i = 0; i < 4; i++)
          {
            Sprite.level.game.actors[i].animState = 4;
          }
          animIndex = 4;
        }
        energy--;
      break;
    }
    if(health < 0)
      animState = 3;
    // Late in the hover cycle it flickers between frames 0 and 2 during ticks 41 to 59 of each 60;
    // otherwise frame 2 is shown for the first 6 ticks of each 24.
    if(animState == 1 && tickCount >= 100 && tickCount % 60 > 40)
      animIndex = tickCount % 2 * 2;
    else if(animState == 2)
    {
      animIndex = 0;
      if(tickCount % 18 > 7 || tickCount % 2 != 0)
        return;
      animIndex = 2;
    } else
    if(animState == 3) {
    } else
    {
      if(tickCount % 24 <= 5) {
      animIndex = 2;
        return;
      }
      animIndex = 0;
    }
  }



  /**
   * State 0 walks the top, 1 drops, 2 walks the ground and hops, 3 heads for the nearer map edge,
   * and 4 heads for the map's middle.
   */
  public final void updatePatroller(Sprite target)
  {
    switch(animState)
    {
      case 0:
        // Moves without collision and turns at x 48 or three 16-pixel tiles before the right end
        // of the map.
        posX += direction * 2;
        if(posX < 48 || posX > (Sprite.level.mapCols - 3) * 16)
          direction = -direction;
        // Drops either at random, when nextInt() % 128 lands from 109 to 127, or when its centre
        // comes within 15 of the map's middle.
        if(Sprite.level.rng.nextInt() % 128 > 108 || Math.abs((posX + halfWidth) - ((Sprite.level.mapCols * 16) / 2)) < 16)
        {
          animState = 1;
        }
      break;
      case 1:
        moveSimple(0, 0, 0, false);
        if(onGround)
        {
          animState = 2;
          if(target.posX + target.halfWidth > posX + halfWidth)
            direction = 1;
          else
            direction = -1;
        }
      break;
      case 2:
      int moveY = 0;
      // Hops and reverses at random when the target's feet are more than 6 above its own; the
      // extra step while airborne is needed because move does not move kind 6 sideways in the air.
      if(target.posY + target.bottom + 6 < posY + bottom && Sprite.level.rng.nextInt() % 128 >= 100)
      {
        moveY = -1;
        direction = -direction;
      }
      move(direction * 2, moveY, 0, false);
      if(!onGround)
        posX += direction * 2;
      if(tickCount > 200)
        animState = 3;
      break;
      case 3:
      if(posX < (Sprite.level.mapCols * 16) / 2)
        direction = -1;
      else
        direction = 1;
      move(direction * 2, 0, 0, false);
      break;
      case 4:
      if(posX > (Sprite.level.mapCols * 16) / 2)
        direction = -1;
      else
        direction = 1;
      move(direction * 2, 0, 0, false);
        break;

    }
    // Drains 2 health per tick on contact, except in state 4.
    if(animState != 4 && target.overlaps(this) && Sprite.level.actorVisible[Sprite.level.game.selectedUnit])
      target.health -= 2;
    animIndex = tickCount / 2 % 4;
    if(direction < 0)
      super.frame = 2;
    else
      super.frame = 3;
    // Frames 2 and 3 face left and right while on top; frames 0 and 1 do so once it walks the
    // ground.
    if(animState >= 2)
      if(direction < 0)
        super.frame = 0;
      else
        super.frame = 1;
  }

/**
 * Kind 7 lands once, shakes the camera and then falls freely; kind 8 bounces, with each landing
 * keeping 4/5 of the bounce.
 */
public final void updateSwooper(Sprite target)
  {
    // Each dormant call resets tickCount to 0, so after update's increment it stays idle until
    // tickCount is found above 1.
    if(tickCount <= 1)
    {
      tickCount = 0;
      return;
    }
    active = true;
    int startX = posX;
    switch(animState)
    {
      case 0:
      if(!onGround)
      {
        move(direction * 2, 0, 0, false);
        break;
      }
      if(kind == 7)
      {
        animState = 2;
        Sprite.level.cameraShiftX = -4;
        Sprite.level.cameraShiftY = -4;
        break;
      }
      animState = 1;
      // A pendingMove of 10 gives bounces of 8, 6, 4, 3, 2, 1 and then 0, since move only jumps
      // for a negative moveY.
      pendingMove = pendingMove * 4 / 5;
      // landed: falls through and starts sliding at once
    case 1:
      move(direction * 2, -pendingMove, 0, false);
      if(!onGround)
        animState = 0;
      break;
    case 2:
    // Falls with no collision, speeding up by 2 per tick.
    coins += 2;
    posY += coins;
    break;
    }
    // holdTimer holds the start x of the previous tick; if x has not changed across two ticks, the
    // sprite turns around.
    if(holdTimer == startX && startX == posX)
      direction = -direction;
    holdTimer = startX;
    // Touching costs the target 4 and the swooper 1 per tick.
    if((target.overlaps(this) || overlaps(target)) && Sprite.level.actorVisible[Sprite.level.game.selectedUnit])
    {
      target.health -= 4;
      health--;
    }
    // Within 4 pixels of either side of the map it goes dormant again with tickCount 0.
    if(posX + left < 4 || posX + right > Sprite.level.mapCols * 16 - 4)
    {
      tickCount = 0;
      active = false;
    }
    if(kind == 7)
      animIndex = 14;
    else
      animIndex = 13;
  }

}
