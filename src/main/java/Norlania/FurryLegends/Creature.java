/*
 * Builds, moves, collides and draws one level object from a tile position, a layer type (the
 * inherited `layer` field), an action state and link data. init fills the fields, then loadShape
 * takes a polygon from the shared caches, builds it on first use and applies state-specific setup,
 * and configure picks the animation and behaviorType. Each tick, update moves the body according
 * to actionState and layer, think advances animation frames, and render draws according to
 * behaviorType. canCollideAt and collide react to contacts. Creatures reach each other through
 * EntityManager.entities by index (targetIndex, partnerIndex, linkData), and they share the static
 * caches, the Camera and GameState flag 128.
 */
package Norlania.FurryLegends;

import widget.Graphics;

public class Creature extends DynamicBody implements Renderable
{
  /**
   * Polygon table indexed by shape type. Element 0 is the vertex count, and vertices start at
   * index 5 as triples, of which loadShape reads only the first two values (x, y). For example,
   * row 14 holds 3 triples after its first five values, so its length is 5 + 9 = 14.
   */
  public static final int[][] spriteData =
  {
    {12, 200, 200, 0, 0, 0, 22, 0, 10, 19, 0, 19, 11, 0, 22, 0, 0, 19,
     -10, 0, 10, -19, 0, 0, -22, 0, -11, -19, 0, -19, -11, 0, -22, 0, 0,
     -19, 11, 0, -11, 19, 0}, //0
    {4, 195, 99, 0, 0, 49, 16, 0, 49, -15, 0, -46, -15, 0, -46, 16, 0}, //1
    {20, 92, 102, 0, 0, 0, 48, 0, 14, 45, 0, 28, 38, 0, 38, 28, 0, 45, 14, 0,
     48, 0, 0, 45, -14, 0, 38, -28, 0, 28, -38, 0, 14, -45, 0, 0, -48, 0, -14,
     -45, 0, -28, -38, 0, -38, -28, 0, -45, -14, 0, -48, 0, 0, -45, 14, 0,
     -38, 28, 0, -28, 38, 0, -14, 45, 0}, //2
    {4, 131, 99, 0, 0, -16, 15, 0, -16, -15, 0, -78, -15, 0, -78, 15, 0}, //3
    {4, 37, 34, 0, 0, 15, 17, 0, 15, 12, 0, -16, 12, 0, -16, 17, 0}, //4
    {16, 149, 197, 0, 0, 0, 31, 0, 11, 29, 0, 22, 23, 0, 29, 13, 0, 31, 1, 0,
     30, -10, 0, 23, -21, 0, 14, -28, 0, 2, -31, 0, -9, -30, 0, -20, -24, 0,
     -28, -15, 0, -31, -3, 0, -30, 8, 0, -25, 19, 0, -16, 27, 0}, //5
    {12, 200, 200, 0, 0, 0, 22, 0, 10, 19, 0, 19, 11, 0, 22, 0, 0, 19, -10, 0,
     10, -19, 0, 0, -22, 0, -11, -19, 0, -19, -11, 0, -22, 0, 0, -19, 11, 0,
     -11, 19, 0}, //6
    {4, 253, 146, 0, 0, 34, 7, 0, 34, -8, 0, -37, -8, 0, -37, 7, 0}, //7
    {4, 37, 34, 0, 0, 15, 17, 0, 15, 12, 0, -16, 12, 0, -16, 17, 0}, //8
    {4, 65, 100, 0, 0, 82, 8, 0, 82, -7, 0, -13, -7, 0, -13, 8, 0}, //9
    {20, 92, 102, 0, 0, 0, 48, 0, 14, 45, 0, 28, 38, 0, 38, 28, 0, 45, 14, 0,
     48, 0, 0, 45, -14, 0, 38, -28, 0, 28, -38, 0, 14, -45, 0, 0, -48, 0, -14,
     -45, 0, -28, -38, 0, -38, -28, 0, -45, -14, 0, -48, 0, 0, -45, 14, 0,
     -38, 28, 0, -28, 38, 0, -14, 45, 0}, //10
    {4, 179, 218, 0, 0, 14, 3, 0, 14, -4, 0, -17, -4, 0, -17, 3, 0}, //11
    {4, 148, 158, 0, 0, 15, 15, 0, 15, -16, 0, -16, -16, 0, -16, 15, 0}, //12
    {4, 195, 99, 0, 0, 49, 16, 0, 49, -15, 0, -46, -15, 0, -46, 16, 0}, //13
    {3, 151, 196, 0, 0, 0, -24, 0, -20, 12, 0, 20, 12, 0}, //14
    {4, 99, 96, 0, 0, 3, 3, 0, 3, -4, 0, -4, -4, 0, -4, 3, 0}, //15
    {4, 126, 129, 0, 0, 63, 63, 0, 63, -63, 0, -63, -63, 0, -63, 63, 0}, //16
    {4, 148, 158, 0, 0, 15, 15, 0, 15, -16, 0, -16, -16, 0, -16, 15, 0}, //17
    {8, 249, 119, 0, 0, -31, 30, 0, 32, 30, 0, 48, 14, 0, 48, -17, 0, 32, -33,
     0, -31, -33, 0, -47, -17, 0, -47, 14, 0}, //18
    {20, 92, 102, 0, 0, 0, 48, 0, 14, 45, 0, 28, 38, 0, 38, 28, 0, 45, 14, 0,
     48, 0, 0, 45, -14, 0, 38, -28, 0, 28, -38, 0, 14, -45, 0, 0, -48, 0, -14,
     -45, 0, -28, -38, 0, -38, -28, 0, -45, -14, 0, -48, 0, 0, -45, 14, 0,
     -38, 28, 0, -28, 38, 0, -14, 45, 0}, //19
    {4, 85, 263, 0, 0, 31, 32, 0, 31, -31, 0, -32, -31, 0, -32, 32, 0}, //20
    {4, 278, 266, 0, 0, 15, 48, 0, 15, -47, 0, -16, -47, 0, -16, 48, 0}, //21
    {4, 148, 158, 0, 0, 15, 15, 0, 15, -16, 0, -16, -16, 0, -16, 15, 0}, //22
    {4, 126, 129, 0, 0, 63, 63, 0, 63, -63, 0, -63, -63, 0, -63, 63, 0}, //23
    {4, 169, 125, 0, 0, 111, 8, 0, 111, -7, 0, -112, -7, 0, -112, 8, 0}, //24
    {4, 250, 300, 0, 0, 207, 8, 0, 207, -7, 0, -208, -7, 0, -208, 8, 0}, //25
    {4, 148, 158, 0, 0, 15, 15, 0, 15, -16, 0, -16, -16, 0, -16, 15, 0}, //26
    {3, 78, 140, 0, 0, 0, -19, 0, -17, 10, 0, 16, 10, 0}, //27
    {4, 57, 55, 0, 0, 24, 2, 0, 24, -2, 0, -25, -2, 0, -25, 2, 0}, //28
    {3, 264, 287, 0, 0, 0, -88, 0, -78, 42, 0, 78, 42, 0}, //29
    {3, 151, 196, 0, 0, 0, -24, 0, -20, 12, 0, 20, 12, 0}, //30
    {4, 126, 129, 0, 0, 63, 63, 0, 63, -63, 0, -63, -63, 0, -63, 63, 0}, //31
    {4, 144, 158, 0, 0, 79, 78, 0, 79, -81, 0, -80, -81, 0, -80, 78, 0} //32
  };
  /**
   * Same layout as spriteData, plus a final element naming the shape type whose bodyCache polygon
   * this row supplies. loadShape takes the first row whose last value matches and reads its vertex
   * count from spriteData[shapetype][0], not from this row's element 0.
   */
  public static final int[][] alternateSpriteData =
  {
    {4, 121, 158, 0, 0, 72, 6, 0, 72, -5, 0, 1, -5, 0, 1, 6, 0, 9}, //0
    {4, 168, 106, 0, 0, -13, 2, 0, 13, 2, 0, 13, -2, 0, -13, -2, 0, 11}, //1
    {4, 132, 156, 0, 0, 47, 4, 0, 47, -3, 0, 0, -3, 0, 0, 4, 0, 9}, //2
  };
  
  /**
   * Indexed by layer. loadShape passes the three values of the row unchanged to the inherited
   * init, after the shape argument.
   */
  public static final int[][] frameOffsets =
  {
    {1500, -512, 1024}, //0
    {512, 1024, 1024}, //1
    {512, 512, 1024}, //2
    {0, 512, 50}, //3
    {512, 512, 1024}, //4
    {512, -512, 1024}, //5
    {0, 512, 50}, //6
    {512, -512, 1024}, //7
    {512, 512, 1024}, //8
    {512, 512, 1024}, //9
    {512, 512, 1024}, //10
    {512, 512, 1024}, //11
    {512, 512, 1024}, //12
    {512, 512, 1024}, //13
    {512, 512, 1024}, //14
    {512, 512, 1024}, //15
    {512, 512, 1024}, //16
    {512, 512, 1024}, //17
    {512, 512, 1024}, //18
    {512, 512, 1024}, //19
    {512, 512, 1024}, //20
    {512, 512, 1024}, //21
    {512, 512, 1024}, //22
    {512, 512, 1024}, //23
    {512, 512, 1024}, //24
    {512, 512, 1024}, //25
    {512, 512, 1024}, //26
    {512, 512, 1024}, //27
    {512, 512, 1024}, //28
    {512, 512, 1024}, //29
    {512, 512, 1024}, //30
    {512, 512, 1024}, //31
    {512, 512, 1024}, //32
  };
  
  /**
   * Outline polygon per shape type. The first creature to load a type builds it, and every later
   * creature of that type reuses the same ShapeModel.
   */
  public static ShapeModel[] shapeCache = new ShapeModel[spriteData.length];
  /**
   * Drawing polygon per shape type, filled in the same loadShape pass. It is either the
   * alternateSpriteData polygon or the outline shrunk inward by buildShape. renderTinted,
   * renderShape, renderLink and the outline pass read it by layer.
   */
  public static ShapeModel[] bodyCache = new ShapeModel[spriteData.length];
  /**
   * Fill colour for renderTinted. configure overrides it for layers 11, 28, 24 and 25.
   */
  public int highlightColor = 0xff0000;
  /**
   * render draws the outline pass only when this is 0 or more, so the default -1 turns the pass
   * off.
   */
  public int outlineColor = -1;
  /**
   * Both flags are read only in the player-attack branch of canCollideAt, where they control the
   * 5000 ms stun and the push plus spin.
   */
  public boolean stunOnHit = true;
  public boolean knockbackOnHit = true;
  public final SpriteMesh fillBrush = new SpriteMesh();
  public final SpriteMesh strokePen = new SpriteMesh(0, 2);
  /**
   * Chooses the branch used by render and by think. The default 0 draws with renderTinted, and -1
   * makes render draw nothing.
   */
  public int behaviorType;
  /**
   * Chooses the motion in update and the setup in loadShape. init and setState copy it into
   * indexB, which canCollideAt compares with 7.
   */
  public int actionState = -1;
  public Canvas world;
  public int power;
  public int rangeTiles;
  public int tileX = 0;
  public int tileY = 0;
  public int hitWidth = 5;
  public int hitHeight = 5;
  public int fallDivisor = 1;
  /**
   * think decrements this before testing it. Starting at 2, the calls give 1, 0 and then -1, so
   * throttled animations advance on every third call.
   */
  public int thinkTimer = 2;
  /**
   * Index of the paired entity in a layer-12 or layer-8 and layer-9 pairing, set on both sides in
   * canCollideAt; -1 for none.
   */
  public int targetIndex = -1;
  public AnimatedSprite overlayEffect;
  public AnimatedSprite summonEffect;
  public int offsetX;
  public int offsetY;
  /**
   * shapes and drawables are sized by the interval argument of the first spawnDrawable call.
   * drawCount is the next free slot in both arrays.
   */
  public Stage[] shapes;
  public Tether[] drawables;
  public int drawCount;
  /**
   * Lets checkTargets consider this creature even when its actionState is not one of the
   * strikeable states.
   */
  public boolean canStrike;
  /**
   * stackLevel is the level in whole units that a state-18 creature moves toward. prevStackLevel
   * keeps the level before the last change, so case 18 can detect a change and pick the direction
   * to move.
   */
  public int prevStackLevel;
  public int lastStackLevel;
  public int recoverTimer;
  /**
   * Screen position computed in render. getOffsetX, getOffsetY and renderLink read the value left
   * from the most recent render.
   */
  public FixedVector screenPos;
  public boolean hasCharged;
  /**
   * Millisecond countdown shared by several states and layers: case 9 uses it as the pause between
   * turns, cases 13 and 18 as a wait, layer 12 as the swing duration and layer 26 as the animation
   * hold.
   */
  public int timer = -1;
  public int interval;
  /**
   * Fixed-point centre of the start tile, shifted by type-2 link entries in applyLinks. States 18,
   * 19, 22 and the summon effect measure positions from it.
   */
  public FixedVector origin;
  /**
   * Offset handed to a body that touches a layer-4 creature. loadShape sets it from the facing
   * index and speed.
   */
  public FixedVector animOffset;
  public int turnAngle;
  public int delayMax;
  public int stackLevel;
  public int partnerIndex;
  public int direction;
  /**
   * Units depend on actionState; see setSpeedParams. In moveStep, speed is the outward travel and
   * distance the return travel.
   */
  public int distance;
  public int speed;
  /**
   * Phase flag for moveStep: false while moving outward from origin, true while moving back past
   * it.
   */
  public boolean isReturning;
  /**
   * Position at the end of the last moveStep, used to measure how far the body has travelled from
   * origin.
   */
  public FixedVector lastPosition;
  public boolean inRange;
  public int[] linkedIndices;
  public int linkCount;
  /**
   * Link entries come in triples of type and two values. applyLinks reads every triple, while
   * applyPathing, renderPath and renderLink read only elements 0 to 2.
   */
  public int[] linkData;
  /**
   * Set on a rider that entered a state-20 creature. tickRecovery counts recoverTimer down and
   * then undoes the stack change.
   */
  public boolean isRecovering;
  public boolean isEngaged;
  public boolean isSwinging;
  public boolean hasHit;
  public int group;
  public boolean isHidden;
  /**
   * While true, canCollideAt reports no contact at all.
   */
  public boolean disabled;
  /**
   * Drawing layer, separate from the physics `layer`. getLayer returns it, and configure sets it
   * to 1 for layers 5, 6 and 19.
   */
  public int layer2;
  public boolean visible;
  public AnimationPlayer animator;
  /**
   * Set by renderAngled on each draw and returned by getFlip.
   */
  public byte flip;
  public boolean isActive;
  public boolean isDead;
  /**
   * Milliseconds until update marks the creature dead. The default 0 means no countdown is
   * running.
   */
  public int stunTimer;
  public int cooldownA;
  public int cooldownB;
  public int cooldownC;
  public boolean isPaused;
  /**
   * Index of the entity pulling this one, or while isPaused the sticky tile id (25, 26, 27) that
   * turns gravity; -1 for none.
   */
  public int minDelay = -1;
  public int startTileX;
  public int startTileY;
  /**
   * Starts as a facing index from 0 to 7. loadShape replaces indices 1 to 7 with the matching
   * fixed-point angle, which case 9 and spawnDrawable then compare against.
   */
  public int facingAngle;
  /**
   * Degrees per animation frame in renderAngled, so the default 2 gives 45 frames per 90°
   * quadrant.
   */
  public int pixelStep = 2;
  // converts the 20-bit fixed-point angle to degrees
  public double degreesPerUnit = 5.464151336010201E-005;
  /**
   * Multiplies the raw angle to give the frame number in advanceAnimation.
   */
  public double rotationScale = 7.2855351146802675E-006;
  /**
   * Multiplying by 0x300 and shifting right by 10 scales by 3/4 and rounds down. For example, 64
   * gives 49152 >> 10 = 48, and -1 gives -1 because the shift is arithmetic.
   */
  public static final int toScreenUnits(final int value)
  {
    return value * 0x300 >> 10;
  }
  /**
   * Replaces both caches with empty arrays, so the next loadShape of each type rebuilds its
   * polygons.
   */
  public static void resetShared()
  {
    shapeCache = new ShapeModel[spriteData.length];
    bodyCache = new ShapeModel[spriteData.length];
  }
  /**
   * Returns the physics layer. canCollideAt uses it to find layer-9 creatures.
   */
  public int getKind()
  {
    return layer;
  }
  /**
   * An id of -1 leaves the current animator in place. Every other id replaces it, and callers that
   * go on to call animator methods depend on that.
   */
  public void loadAnimation(final int id)
  {
    if (id == -1) return;
    animator = new AnimationPlayer(SceneLoader.getRegionSlot(id), this);
  }
  /**
   * Reverses engage: clears flag 128 and points the camera back at the current stage entity
   * without bringing it close.
   */
  public void disengage()
  {
    GameState.clearFlag(128);
    Camera.follow(EntityManager.getCurrentStage(), false);
  }
  public void setGroup(final int value)
  {
    group = value;
  }
  /**
   * Only unregisters each non-null tether from world. The array and drawCount stay as they are, so
   * the entries remain in drawables.
   */
  public void clearDrawables()
  {
    if (drawables == null) return;
    for (int i = 0; i < drawables.length; i++)
    {
      if (drawables[i] == null) continue;
      world.unregisterContact(drawables[i]);
    }
  }
  public int getSpeed()
  {
    return speed;
  }
  /**
   * Raw angle times degreesPerUnit. renderAngled, renderDirectional and render case 17 derive
   * frames from the result.
   */
  public double getDegrees()
  {
    return degreesPerUnit * getAngle();
  }
  /**
   * Integer division of the raw position by 32, which truncates toward zero.
   */
  public int getTileX()
  {
    return getPosition().x / 32;
  }
  public int getTileY()
  {
    return getPosition().y / 32;
  }
  public int getLayer()
  {
    return layer2;
  }
  public int getStartTileX()
  {
    return startTileX;
  }
  public int getStartTileY()
  {
    return startTileY;
  }
  public int getGroup()
  {
    return group;
  }
  public int[] getLinks()
  {
    return linkedIndices;
  }
  /**
   * Truncates the product to an int. think calls this for behaviorType 16.
   */
  public void advanceAnimation()
  {
    animator.setFrame((int)(getAngle() * rotationScale));
  }
  /**
   * Each reference is set to null after release, so a second call finds nothing left to release.
   */
  public void dispose()
  {
    if (animator != null) animator.release();
    animator = null;
    if (overlayEffect != null) overlayEffect.dispose();
    overlayEffect = null;
    if (summonEffect != null) summonEffect.dispose();
    summonEffect = null;
  }
  /**
   * Runs four stages in order: the camera-driven disengage check, the stun countdown, motion for
   * actionState and housekeeping for layer. The early returns in states 9, 17 and 18 skip the
   * layer stage for that tick.
   */
  public void update(final int delta)
  {
    // Only the creature the camera is following can end the engagement through disengage().
    if (Camera.getTargetIndex() == getIndexA() && Camera.isFollowing())
    {
      switch (actionState)
      {
        case 0:
          // Ends the engagement when both components of getCenter() are small (|x| < 20, |y| <
          // 100) and no Session is running.
          if (Math.abs(getCenter().x) < 20 && Math.abs(getCenter().y) < 100 && !Session.isRunning()) disengage();
          break;
        case 9:
          if (hasCharged) disengage();
          break;
      }
    }
    // For example, setStunTimer(5000) with a delta of 16 reaches 0 or less after 313 ticks. isDead
    // then stops render, checkTargets, checkInView and canCollideAt for this creature.
    if (stunTimer > 0)
    {
      stunTimer -= delta;
      if (stunTimer <= 0) isDead = true;
    }
    // State 0 is skipped here so tickRecovery runs on an object that is not restarted every frame.
    if (actionState != 0) restart();
    switch (actionState)
    {
      case 0:
        tickRecovery(delta);
        break;
      case 1:
        // Shifting left by 10 turns direction into a fixed-point angular speed; direction 3 gives
        // 3072.
        setAngularSpeed(direction << 10);
        break;
      case 2:
        setAngularSpeed(direction << 10);
        break;
      // States 5 and 6 patrol along x and along y respectively, with rotation held at zero.
      case 5:
        setAngularSpeed(0);
        moveStep(true);
        break;
      case 6:
        setAngularSpeed(0);
        moveStep(false);
        break;
      case 7:
      case 16:
        setAngularSpeed(0);
        break;
      // Turns in steps of turnAngle toward facingAngle ± turnAngle. The turn stops once nearestWrap
      // reports 0 or less, and the step only advances after timer runs out. With delayMax below 0
      // it turns once and then stays still.
      case 9:
      {
        // Once hit, charged and engaged are all set, the creature freezes and the layer switch is
        // skipped as well.
        if (hasHit && hasCharged && isEngaged) return;
        final int targetAngle = facingAngle + (direction > 0 ? turnAngle : -turnAngle);
        int nearest = CollisionChecks.nearestWrap(targetAngle, getAngle());
        int speedfactor = direction;
        // For layer 9 the sign rules flip: when not engaged, the turn runs against direction and
        // the sign of nearest follows, so the stop test still fires on the correct side.
        if (layer == 9)
        {
          if (isEngaged)
          {
            if (direction > 0) nearest *= -1;
          }
          else
          {
            speedfactor *= -1;
            if (direction < 0) nearest *= -1;
          }
        }
        if (nearest <= 0)
        {
          // Target reached. After the pause, and only when delayMax is 0 or more, the target
          // becomes the new facing so the next step turns further. Otherwise rotation stops.
          if (timer <= 0 && delayMax >= 0) facingAngle = CollisionChecks.wrapAngle(targetAngle);
          else
          {
            setAngularSpeed(0);
            // hasCharged signals a finished engaged turn. The camera check above calls disengage() on
            // it.
            if (isEngaged) hasCharged = true;
            else hasCharged = false;
          }
          timer -= delta;
          break;
        }
        // Still turning. The pause is reset so it starts fresh at the target, and the heading
        // advances by speedfactor << 10 each tick; direction 2 gives 2048 units.
        timer = delayMax;
        hasCharged = false;
        setHeading(getAngle() + (speedfactor << 10));
        break;
      }
      // Waits out timer and then patrols along y. moveStep reloads timer from delayMax at the
      // outward end.
      case 13:
        timer -= delta;
        setAngularSpeed(0);
        if (timer < 0) moveStep(false);
        break;
      case 17:
      {
        // While a Session runs, vertical motion is zeroed and the layer stage is skipped.
        if (Session.isRunning())
        {
          getCenter().y = 0;
          return;
        }
        // While the player's dead flag is set, the body drops fast (10000). Once it is below
        // origin.y, the flag is cleared.
        if (EntityManager.getCurrentStage().dead)
        {
          getCenter().y = 10000;
          if (getPosition().y > origin.y) EntityManager.getCurrentStage().dead = false;
          break;
        }
        if ((!EntityManager.getCurrentStage().stunned) && (EntityManager.getCurrentStage().state != 6))
        {
          // The fall rate scales with speed. For example, speed 3 and fallDivisor 1 give -15, and
          // fallDivisor 3 gives -5.
          getCenter().y = -(speed * 5) / fallDivisor;
          break;
        }
        getCenter().y = 0;
        break;
      }
      case 18:
      {
        if (hasHit)
        {
          setAngularSpeed(0);
          getCenter().y = 0;
          return;
        }
        setAngularSpeed(0);
        // Case 18 treats itself as the reference, so findPartner below looks for another state-18
        // creature with the same speed.
        partnerIndex = getIndexA();
        timer -= delta;
        // Compares whole units (>> 10) with origin plus stackLevel. Until they match, the body
        // moves at direction << 5 (32 for direction 1), toward the lower level when the level
        // dropped.
        if (getPosition().y >> 10 != (origin.y >> 10) + stackLevel)
        {
          getCenter().y = (prevStackLevel > stackLevel ? -direction : direction) << 5;
          break;
        }
        final Creature partner = findPartner(partnerIndex);
        // A changed level first engages the camera on the partner and marks this creature hit.
        // When the partner is already hit and timer has run out, it disengages instead and clears
        // the partner's flag.
        if (prevStackLevel != stackLevel)
        {
          if (partner.hasHit && timer < 0)
          {
            disengage();
            partner.hasHit = false;
          }
          else if (!partner.hasHit)
          {
            engage(partner, true);
            hasHit = true;
          }
        }
        // Only after the timer expires does the new level count as settled, so the engage and disengage
        // logic above runs once per change.
        if (timer < 0) prevStackLevel = stackLevel;
        getCenter().y = 0;
        break;
      }
      // Rides above the partner at a fixed height: 32768 is 32 whole units, and 49152 in case 20
      // is 48.
      case 19:
        getPosition().y = EntityManager.entities[partnerIndex].getPosition().y - 32768;
        setAngularSpeed(0);
        break;
      case 20:
        getPosition().y = EntityManager.entities[partnerIndex].getPosition().y - 49152;
        break;
      // Copies the partner's heading and snaps to the partner's origin, not its current position.
      case 22:
        setHeading(EntityManager.entities[partnerIndex].getAngle());
        getPosition().x = EntityManager.entities[partnerIndex].origin.x;
        getPosition().y = EntityManager.entities[partnerIndex].origin.y;
        break;
    }
    switch (layer)
    {
      // A layer-9 creature lets go of its layer-12 target once that target is no longer engaged,
      // as long as this one has not hit. setDelay(0, -1) stops any further turn.
      case 9:
      {
        if (targetIndex <= -1) break;
        if (EntityManager.entities[targetIndex] == null) break;
        if (EntityManager.entities[targetIndex].layer != 12) break;
        if (EntityManager.entities[targetIndex].isEngaged) break;
        if (hasHit) break;
        targetIndex = -1;
        isEngaged = false;
        setDelay(0, -1);
        break;
      }
      // isSwinging and timer are set by canCollideAt with a value of 1000. When the swing ends, an
      // idle creature at sequence 0 switches to sequence 1 and holds on its last frame.
      case 12:
      {
        if ((!isSwinging) && isEngaged) isEngaged = false;
        if (isSwinging)
        {
          timer -= delta;
          if (timer < 0) isSwinging = false;
        }
        if (isEngaged) break;
        if (animator.getSequence() != 0) break;
        animator.setSequence(1);
        animator.setLoopLimit(animator.getFrameCount() - 1);
        break;
      }
      // After a player touch starts sequence 4, this waits out timer (reloaded from delayMax, 500
      // in configure) and then switches to a random sequence played once.
      case 26:
        timer -= delta;
        if (timer < 0 && animator.getSequence() == 4)
        {
          animator.changeSequence(GameCanvas.randomInt(4));
          animator.setLoopLimit(0);
        }
        break;
    }
  }
  @Override
  public void collide(final Entity other, final int[][] points, final int[][] otherPoints, final int count, final int normalX, final int normalY, final int depth)
  {
    final int curState = actionState;
    switch (layer)
    {
      // On contact with a polygon-bounded body: plays sequence 1, resets the jump state of a
      // layer-0 body, lifts the body by 2048 (2 whole units), stops its vertical motion, adds
      // animOffset and advances it.
      case 4:
        if (other.usePolygonBounds)
        {
          animator.setSequence(1);
          if (other.layer == 0) ((Player)other).resetJumpState();
          ((Creature)other).clearPending();
          ((Creature)other).getPosition().y -= 2048;
          ((Creature)other).getCenter().y = 0;
          EntityManager.entities[other.getIndexA()].addOffset(animOffset);
          ((Creature)other).advance();
        }
        break;
      // On any contact, the creature parks itself at x = -100 with all motion stopped and leaves
      // range.
      case 15:
        isEngaged = false;
        getPosition().x = -100;
        getCenter().y = 0;
        getCenter().x = 0;
        inRange = false;
        halt();
        break;
    }
  }
  /**
   * Puts the player into state 6, drops pending input and sets flag 128 while the camera follows
   * target. disengage() reverses the flag and the camera.
   */
  public void engage(final Creature target, final boolean bringClose)
  {
    EntityManager.getCurrentStage().setState(6);
    EntityManager.getCurrentStage().clearInput();
    GameState.addFlag(128);
    Camera.follow(target, bringClose);
  }
  /**
   * The order matters. actionState must be set before setSpeedParams, which switches on it, and
   * loadShape needs origin, speed, direction and facingAngle in place before it runs.
   */
  public void init(final Canvas c, final int x, final int y, final int layertype, final int powerValue, final int angleIndex, final int directionParam, final int initialState, final int speedParam, final int distanceParam, final int[] links)
  {
    animOffset = new FixedVector();
    lastPosition = new FixedVector();
    screenPos = new FixedVector();
    world = c;
    layer = layertype;
    startTileX = x;
    startTileY = y;
    facingAngle = angleIndex;
    linkData = links;
    actionState = initialState;
    direction = directionParam;
    // Keeps indexB equal to the initial state, as setState does later.
    setIndexB(actionState);
    setSpeedParams(speedParam, distanceParam);
    // Centre of the start tile before scaleUp: tile (2, 3) gives (80, 112).
    origin = new FixedVector(x * 32 + 16, y * 32 + 16).scaleUp();
    lastPosition.x = origin.x;
    lastPosition.y = origin.y;
    power = powerValue;
    // Integer division comes first, so power 250000 gives 2 * 32 = 64, and any power below 100000
    // gives 0.
    rangeTiles = powerValue / 100000 * 32;
    loadShape(layertype);
    setMaxSpeed((long)power);
    configure();
  }
  /**
   * Recomputes screenPos from the fixed-point position, culls off-screen bodies, draws according
   * to behaviorType and then, if outlineColor is set, draws the outline pass.
   */
  public void render(final Graphics g)
  {
    screenPos.x = toScreenCoord(getPosition().x) - Camera.getSubTileX();
    screenPos.y = toScreenCoord(getPosition().y) - Camera.getSubTileY();
    // Polygon extent in whole units, taken from the inherited bounds.
    final int boundsWidth = maxX - minX >> 10;
    final int boundsHeight = maxY - minY >> 10;
    // Addition and subtraction bind tighter than >>, so each test halves the sum. For example, x =
    // -30 and width 20 give (-10) >> 1 = -5, which is culled.
    if (screenPos.x + boundsWidth >> 1 < 0 || screenPos.y + boundsHeight >> 1 < 0 || screenPos.x - boundsWidth >> 1 > GameCanvas.screenWidth || screenPos.y - boundsHeight >> 1 > GameCanvas.screenHeight) return;
    if (isDead) return;
    if (behaviorType == -1) return;
    switch (behaviorType)
    {
      case 0:
        renderTinted(g);
        break;
      case 3:
        renderAngled(g);
        break;
      // Type 7 is animated in think but draws nothing here.
      case 7:
        break;
      // Type 14 ignores world position and draws at the horizontal centre, three quarters of the
      // way down the screen.
      case 14:
        screenPos.x = GameCanvas.screenWidth >> 1;
        screenPos.y = GameCanvas.screenHeight * 3 >> 2;
        renderSimple(g);
        break;
      case 1:
        renderShape(g);
        break;
      // Draws the tinted body, then a line between body parts 0 and 3 raised 10 pixels.
      case 15:
      {
        renderTinted(g);
        final FixedVector start = bodyCache[layer].getPart(0, screenPos, getMatrix());
        final FixedVector end = bodyCache[layer].getPart(3, screenPos, getMatrix());
        SpriteMesh.setColor(7027473);
        strokePen.setBounds(start.x, start.y - 10, end.x, end.y - 10);
        strokePen.emit();
        break;
      }
      // The summon effect is drawn at origin, 72 pixels lower, not at the current position.
      case 18:
        summonEffect.draw(g, toScreenCoord(origin.x) - Camera.getSubTileX(), toScreenCoord(origin.y) - Camera.getSubTileY() + 72);
        break;
      case 10:
        renderDirectional(g);
        break;
      case 11:
        renderPath(g);
        break;
      default:
      {
        renderSimple(g);
        if (overlayEffect != null) overlayEffect.draw(g, screenPos.x, screenPos.y);
        break;
      }
      // The cast happens before % and >>. For example, 100.7° gives 100 % 90 = 10, and 10 >> 1 =
      // 5.
      case 17:
      {
        final int frame = (int)getDegrees() % 90 >> 1;
        animator.setFrame(frame);
        animator.draw(g);
        break;
      }
    }
    // Drawn after the main branch, so the outline sits over it.
    if (outlineColor >= 0)
    {
      SpriteMesh.setColor(outlineColor);
      bodyCache[layer].drawParts(g, screenPos, getMatrix());
    }
  }
  /**
   * Uses screenPos from the last render plus the offsets from a type-3 link entry.
   */
  @Override
  public int getOffsetX()
  {
    return screenPos.x + offsetX;
  }
  @Override
  public int getOffsetY()
  {
    return screenPos.y + offsetY;
  }
  @Override
  public byte getFlip()
  {
    return flip;
  }
  /**
   * Returning false means no solid response. Many branches use a contact only as a trigger, do
   * their work and then return false.
   */
  @Override
  public boolean canCollideAt(final Entity dood, final int normalX, final int normalY, final int depth)
  {
    if (layer == 22 || layer == 27) return false;
    if (disabled) return false;
    if (isDead) return false;
    if (Session.isRunning() && dood.usePolygonBounds) return false;
    // A state-20 creature is never solid. It moves the rider's rangeTiles onto the partner's stack
    // once per recovery, and tickRecovery undoes this 1000 ms after contact stops.
    if (actionState == 20)
    {
      if (dood.usePolygonBounds)
      {
        final Creature c = (Creature)dood;
        if (c.actionState == 19 || c.actionState == 18) return false;
        if (!c.isRecovering)
        {
          if (c.layer != 0)
          {
            EntityManager.entities[partnerIndex].prevStackLevel = EntityManager.entities[partnerIndex].stackLevel;
            EntityManager.entities[partnerIndex].stackLevel += c.rangeTiles;
            adjustStack(-c.rangeTiles);
          }
          c.isRecovering = true;
          c.partnerIndex = partnerIndex;
        }
        c.recoverTimer = 1000;
      }
      return false;
    }
    // Layer 11 responds only to polygon-bounded bodies, and only while the player's isActive is
    // set.
    if (layer == 11 && !dood.usePolygonBounds) return false;
    if (layer == 11)
    {
      if (!EntityManager.getCurrentStage().isActive) return false;
    }
    else if ((layer == 2 || layer == 19) && dood.usePolygonBounds && dood.layer == 18)
    {
      engage(this, false);
      EntityManager.getCurrentStage().stunned = false;
      solid = false;
      clearDrawables();
      setState(0);
      clearPending();
      applyForce(new FixedVector(normalX << 1, normalY).scaleUp(), dood.getPosition());
      advance();
    }
    // Trigger-only layers. Contact by a living polygon body starts a 1000 ms swing. If not yet
    // engaged, the creature plays its strike sequence and pairs with a layer-9 creature.
    if (layer == 12 || layer == 8)
    {
      if (dood.usePolygonBounds && !((Creature)dood).isDead)
      {
        isSwinging = true;
        timer = 1000;
        if (!isEngaged)
        {
          animator.setSequence(layer == 8 ? 3 : 0);
          animator.setLoopLimit(animator.getFrameCount() - 1);
          // Stops at the first null slot. The first layer-9 creature whose speed equals this one's
          // becomes the pair, so speed works as the pairing key. Both creatures store each other's
          // index.
          for (int i = 0; i < EntityManager.entities.length; i++)
          {
            if (EntityManager.entities[i] == null) break;
            if (EntityManager.entities[i].getKind() != 9) continue;
            if (EntityManager.entities[i].getSpeed() != speed) continue;
            targetIndex = i;
            isEngaged = true;
            EntityManager.entities[i].targetIndex = getIndexA();
            EntityManager.entities[i].isEngaged = true;
            // 1647099 is two eighth turns, per the setSpeedParams table, and max -1 makes case 9
            // turn once and hold.
            EntityManager.entities[i].setDelay(1647099, -1);
            EntityManager.entities[i].setState(9);
            // For layer 12, a body moving down fast (vertical centre above 500) engages the camera
            // unless the partner is already hit or the body is layer 0. Bodies other than layers 0
            // and 14 mark the partner hit. Layer 8 engages the camera on every pairing.
            if (((Creature)dood).getCenter().y > 500 && layer == 12)
            {
              if (!EntityManager.entities[i].hasHit && ((Creature)dood).layer != 0) engage(EntityManager.entities[i], true);
              if (dood.layer != 0 && dood.layer != 14) EntityManager.entities[i].hasHit = true;
            }
            else if (layer != 12) engage(EntityManager.entities[i], true);
            break;
          }
        }
      }
      return false;
    }
    // A player touch plays sequence 4 up to the second-to-last frame and restarts the hold timer
    // that update checks.
    if (layer == 26)
    {
      if (dood.usePolygonBounds && dood.layer == 0)
      {
        animator.changeSequence(4);
        animator.setLoopLimit(animator.getFrameCount() - 2);
        timer = delayMax;
      }
      return false;
    }
    // A player touch on an idle layer-13 creature activates it and resets every other layer-13
    // creature to sequence 0, so only the last one touched stays active.
    if (layer == 13)
    {
      if (dood.usePolygonBounds && dood.layer == 0 && animator.getSequence() == 0)
      {
        animator.setSequence(1);
        for (int i = 0; i < EntityManager.getEntityCount(); i++)
        {
          if (EntityManager.entities[i].layer != 13) continue;
          if (i == this.getIndexA()) continue;
          EntityManager.entities[i].animator.setSequence(0);
        }
      }
      return false;
    }
    if (layer == 16 || layer == 23) return false;
    // Any other non-zero layer is solid. A player in attack state, or any player touch for layer
    // 6, breaks apart a state-7 creature that has links. An exception thrown inside the block is
    // caught, and true is still returned.
    if (layer != 0) try
    {
      if (dood.usePolygonBounds && dood.layer == 0)
      {
        if (((Player)dood).state == Player.STATE_ATTACK || layer == 6)
        {
          // indexB mirrors actionState through init and setState, so 7 here means state 7.
          if (this.getIndexB() == 7 && linkedIndices != null)
          {
            solid = false;
            clearDrawables();
            setState(0);
            restart();
            EntityManager.getCurrentStage().stunned = true;
            if (knockbackOnHit)
            {
              applyForce(new FixedVector(-normalX, normalY).scaleUp(), dood.getPosition());
              setAngularSpeed(100000);
            }
            if (stunOnHit) setStunTimer(5000);
            // Each linked creature is loosened the same way, but with a fixed spin of 5000 and its
            // own links cleared.
            for (int i = 0; i < linkedIndices.length; i++)
            {
              EntityManager.entities[linkedIndices[i]].clearDrawables();
              EntityManager.entities[linkedIndices[i]].setState(0);
              EntityManager.entities[linkedIndices[i]].solid = false;
              EntityManager.entities[linkedIndices[i]].restart();
              EntityManager.entities[linkedIndices[i]].linkedIndices = null;
              EntityManager.entities[linkedIndices[i]].setAngularSpeed(5000);
              if (stunOnHit) EntityManager.entities[linkedIndices[i]].setStunTimer(5000);
            }
            // Cleared so a later hit does not break the group again.
            linkedIndices = null;
          }
        }
      }
    }
    catch (final Exception ex) {}
    return true;
  }
  /**
   * Advances overlay and per-type animations. The throttle flag is true on every third call, or on
   * every call while a Session runs or for layer 26.
   */
  public void think()
  {
    boolean flag = false;
    if (--thinkTimer < 0 || Session.isRunning() || layer == 26)
    {
      thinkTimer = 2;
      flag = true;
    }
    if (overlayEffect != null)
    {
      overlayEffect.update();
      // The overlay effect is dropped once it shows its last frame.
      if (overlayEffect.getAnimation().getFrame() == overlayEffect.getAnimation().getFrameCount() - 1) overlayEffect = null;
    }
    switch (behaviorType)
    {
      case 2:
      case 7:
        if (!flag) break;
        animator.nextFrame();
        break;
      // Sequence 1 plays once and then returns to the idle sequence 0.
      case 6:
      {
        if (animator.getSequence() == 1 && animator.getFrame() == animator.getFrameCount() - 1) animator.setSequence(0);
        animator.nextFrame();
        break;
      }
      // Picks sequence 1 when moving left faster than 100 and 0 otherwise, and advances frames
      // only while moving. For example, x = -150 gives sequence 1 with frames advancing.
      case 4:
      {
        int seq = 0;
        final int delta = getCenter().x;
        if (Math.abs(delta) > 100)
        {
          seq = delta < 0 ? 1 : 0;
          if (flag) animator.nextFrame();
        }
        if (seq == animator.getSequence()) break;
        animator.setSequence(seq);
        break;
      }
      // Falls through to the frame advance. An engaged type-12 creature on its last frame is
      // marked dead, except on layer 30.
      case 9:
      case 12:
      {
        if (behaviorType == 12 && isEngaged && animator.getFrame() == animator.getFrameCount() - 1 && this.layer != 30) isDead = true;
      }
      case 13:
      case 14:
      case 8:
      {
        animator.nextFrame();
        break;
      }
      case 16:
      {
        advanceAnimation();
        break;
      }
      // The frame drops as the body moves below origin: 40 whole units below gives 40 >> 2 = 10,
      // so frame 24 - 10 = 14, clamped to the animation's range.
      case 18:
      {
        final int frameIndex = Math.min(Math.max(0, 24 - (getPosition().y - origin.y >> 10 >> 2)), summonEffect.getAnimation().getFrameCount() - 1);
        summonEffect.getAnimation().setFrame(frameIndex);
        break;
      }
    }
  }
  /**
   * Without owner, creates a Stage body at start. With spawnExternal, also joins it or owner to
   * this creature with a Tether and adds it to world. drawCount grows on every call, even when a
   * slot is left empty.
   */
  public void spawnDrawable(final boolean spawnExternal, final FixedVector start, final Entity owner, final int interval, final int deltaX, final int deltaY)
  {
    if (shapes == null) shapes = new Stage[interval];
    if (owner == null)
    {
      shapes[drawCount] = new Stage();
      shapes[drawCount].setupDefault(world, null);
      shapes[drawCount].setPosition(start);
      shapes[drawCount].update();
    }
    if (spawnExternal)
    {
      if (drawables == null) drawables = new Tether[interval];
      if (owner == null)
      {
        // There are three tether forms: anchored at start, with a horizontal offset, or with a
        // vertical offset. The last form also moves this creature by deltaY along its converted
        // facing.
        if (deltaX == 0 && deltaY == 0) drawables[drawCount] = new Tether(shapes[drawCount], this, start);
        else if (deltaX != 0) drawables[drawCount] = new Tether(this, shapes[drawCount], new FixedVector(deltaX, 0), FixedVector.ZERO);
        else if (deltaY != 0)
        {
          drawables[drawCount] = new Tether(this, shapes[drawCount], new FixedVector(deltaX, -deltaY), FixedVector.ZERO);
          // facingAngle already holds the fixed-point angle here, because loadShape converts it
          // before its state setup calls this. For example, layer 18 passes 65536, so at angle 0
          // the creature sits 64 whole units lower in y.
          switch (facingAngle)
          {
            case 0:
              setPosition(new FixedVector(origin.x, origin.y + deltaY));
              break;
            case 823549:
              setPosition(new FixedVector(origin.x - deltaY, origin.y + deltaY));
              break;
            case 1647099:
              setPosition(new FixedVector(origin.x - deltaY, origin.y));
              break;
            case 2470648:
              setPosition(new FixedVector(origin.x - deltaY, origin.y - deltaY));
              break;
            case 3294198:
              setPosition(new FixedVector(origin.x, origin.y - deltaY));
              break;
            case 4117747:
              setPosition(new FixedVector(origin.x + deltaY, origin.y - deltaY));
              break;
            case 4941297:
              setPosition(new FixedVector(origin.x + deltaY, origin.y));
              break;
            case 5764846:
              setPosition(new FixedVector(origin.x + deltaY, origin.y + deltaY));
              break;
          }
        }
      }
      else drawables[drawCount] = new Tether(this, owner, start);
      world.addContact(drawables[drawCount]);
    }
    drawCount++;
  }
  public void loadShape(final int shapetype)
  {
    // Runs first so that type-2 links have moved origin before teleport.
    applyLinks();
    if (shapeCache[shapetype] == null)
    {
      final int tmp = spriteData[shapetype][0];
      final FixedVector[] points = new FixedVector[tmp];
      int index = -1;
      boolean flag = false;
      for (int i = 0; i < alternateSpriteData.length; i++)
      {
        if (alternateSpriteData[i][alternateSpriteData[i].length - 1] != shapetype) continue;
        index = i;
        flag = true;
        break;
      }
      // Vertices are stored in reverse order. For example, row 14 becomes [(20, 12), (-20, 12),
      // (0, -24)], each then scaled up.
      for (int j = 0; j < tmp; j++)
      {
        final int tx = spriteData[shapetype][j * 3 + 5 + 0];
        final int ty = spriteData[shapetype][j * 3 + 5 + 1];
        points[points.length - 1 - j] = new FixedVector(tx, ty).scaleUp();
      }
      shapeCache[shapetype] = new ShapeModel(points, true);
      if (flag)
      {
        final FixedVector[] points2 = new FixedVector[tmp];
        for (int j = 0; j < tmp; j++)
        {
          final int tx = alternateSpriteData[index][j * 3 + 5 + 0];
          final int ty = alternateSpriteData[index][j * 3 + 5 + 1];
          points2[points2.length - 1 - j] = new FixedVector(tx, ty).scaleUp();
        }
        bodyCache[shapetype] = new ShapeModel(points2, true);
      }
      else buildShape(points, shapetype);
    }
    // frameOffsets is indexed by layer, while the cache uses shapetype. init passes the same value
    // for both.
    init(world, shapeCache[shapetype], frameOffsets[layer][0], frameOffsets[layer][1], frameOffsets[layer][2], false);
    // Converts the facing index into a fixed-point angle and sets animOffset to a push of speed <<
    // 8 << 10 along that eighth. For example, speed 1 gives 262144 per axis. Indices outside 0 to
    // 7 leave both unchanged.
    switch (facingAngle)
    {
      case 0:
        animOffset.x = 0;
        animOffset.y = -(speed << 8) << 10;
        break;
      case 1:
        animOffset.x = speed << 8 << 10;
        animOffset.y = -(speed << 8) << 10;
        facingAngle = 823549;
        break;
      case 2:
        animOffset.x = speed << 8 << 10;
        animOffset.y = 0;
        facingAngle = 1647099;
        break;
      case 3:
        animOffset.x = speed << 8 << 10;
        animOffset.y = speed << 8 << 10;
        facingAngle = 2470648;
        break;
      case 4:
        animOffset.x = 0;
        animOffset.y = speed << 8 << 10;
        facingAngle = 3294198;
        break;
      case 5:
        animOffset.x = -(speed << 8) << 10;
        animOffset.y = speed << 8 << 10;
        facingAngle = 4117747;
        break;
      case 6:
        animOffset.x = -(speed << 8) << 10;
        animOffset.y = 0;
        facingAngle = 4941297;
        break;
      case 7:
        animOffset.x = -(speed << 8) << 10;
        animOffset.y = -(speed << 8) << 10;
        facingAngle = 5764846;
        break;
    }
    teleport(origin, facingAngle);
    // State setup. Patrolling and pivoting states disable the inherited enable flag and become
    // solid, and several states spawn one tether at origin.
    switch (actionState)
    {
      case 18:
        setAngularSpeed(0);
        setEnabled(false);
        solid = true;
        setHeight(-1000);
        partnerIndex = getIndexA();
        break;
      case 19:
        solid = true;
        setAngularSpeed(0);
        setEnabled(false);
        setHeight(0);
        break;
      case 20:
        setAngularSpeed(0);
        setEnabled(false);
        setHeight(0);
        break;
      case 13:
      case 6:
      case 5:
      case 14:
        // States 5 and 6 also get a width of 100000.
        if (actionState == 5 || actionState == 6) setWidth(100000);
        setAngularSpeed(0);
        setEnabled(false);
        solid = true;
        break;
      case 7:
      case 16:
        spawnDrawable(true, origin, null, 1, 0, 0);
        solid = true;
        setAngularSpeed(0);
        break;
      case 2:
        if (layer != 4) spawnDrawable(true, origin, null, 1, 0, 0);
        setAngularSpeed(direction << 10);
        setEnabled(false);
        solid = true;
        break;
      case 1:
        setAngularSpeed(direction << 10);
        break;
      case 9:
        spawnDrawable(true, origin, null, 1, 0, 0);
        setDelay(speed, distance);
        setEnabled(false);
        solid = true;
        break;
      case 8:
        // In state 8, speed still holds the raw parameter, so layers 24 and 25 tether with a
        // horizontal offset of speed tiles; speed 2 gives 65536.
        if (layer == 18) spawnDrawable(true, origin, null, 1, 0, 65536);
        else if (layer == 24 || layer == 25) spawnDrawable(true, origin, null, 1, speed * 32 << 10, 0);
        else spawnDrawable(true, origin, null, 1, 0, 0);
        break;
    }
    if (LevelLoader.getLevel() == 45 && layer == 6) setHeight(0);
    // Runs last, after state setup, and may add further tethers from linkData.
    applyPathing();
  }
  public void setVisible(final boolean show)
  {
    // Hiding also calls setEnabled(true).
    if (!show) setEnabled(true);
    visible = show;
  }
  /**
   * Converts level parameters into the units each state expects. Tile counts become fixed point
   * (×32 then << 10), eighth-turn indices become angles, and seconds become milliseconds.
   */
  public void setSpeedParams(final int speedParam, final int distanceParam)
  {
    switch (actionState)
    {
      case 5:
      case 6:
      case 21:
        // A negative speed starts the patrol in its returning phase.
        if (speedParam < 0) isReturning = true;
        // 3 tiles gives 96 << 10 = 98304.
        speed = Math.abs(speedParam) * 32 << 10;
        distance = Math.abs(distanceParam) * 32 << 10;
        break;
      case 9:
        // eighth turns as 20-bit fixed-point radians
        switch (speedParam)
        {
          case 1:
            speed = 823549;
            break;
          case 2:
            speed = 1647099;
            break;
          case 3:
            speed = 2470648;
            break;
          case 4:
            speed = 3294198;
            break;
          case 5:
            speed = 4117747;
            break;
          case 6:
            speed = 4941297;
            break;
          case 7:
            speed = 5764846;
            break;
        }
        // Seconds to milliseconds, later used as the case-9 pause.
        distance = distanceParam * 1000;
        break;
      case 10:
      case 12:
        speed = speedParam * 32 << 10;
        distance = distanceParam * 32 << 10;
        break;
      case 11:
        speed = 98304;
        distance = 3;
        break;
      case 13:
      case 14:
        // States 13 and 14 have no outward travel (speed 0) and wait delayMax milliseconds
        // instead.
        delayMax = speedParam * 1000;
        speed = 0;
        distance = Math.abs(distanceParam) * 32 << 10;
        break;
      case 15:
        delayMax = speedParam * 1000;
        distance = distanceParam * 32 << 10;
        speed = speedParam;
        break;
      default:
        speed = speedParam;
        distance = distanceParam;
        break;
    }
  }
  public void setBehaviorType(final int type)
  {
    behaviorType = type;
  }
  /**
   * Drops the fraction and then scales by 3/4. For example, 81920 gives 80, and 80 gives 60.
   */
  public int toScreenCoord(final int val)
  {
    return toScreenUnits(val >> 10);
  }
  public void setState(final int s)
  {
    setIndexB(s);
    actionState = s;
  }
  /**
   * Among creatures in a strikeable state, the nearest within 196608 (6 tiles, 192 px) becomes the
   * player's target. threshold shrinks each time, so later creatures must be closer still.
   */
  public void checkTargets()
  {
    if (isDead) return;
    if (isEngaged) return;
    // Only states 16, 11, 12, 10 and 23, or any creature with canStrike set, can be picked.
    if (actionState != 16 && actionState != 11 && actionState != 12 && actionState != 10 && actionState != 23 && !canStrike) return;
    final Player p = EntityManager.getCurrentStage();
    final int dist = CollisionChecks.distance(p.getPosition(), getPosition());
    if (dist < 196608 && dist < p.threshold)
    {
      p.threshold = dist;
      p.attackTarget = getIndexA();
    }
  }
  /**
   * timer starts full. A negative max makes case 9 stop after one turn.
   */
  public void setDelay(final int angle, final int max)
  {
    turnAngle = angle;
    delayMax = max;
    timer = max;
  }
  /**
   * Shifts the level of the state-18 creature found by findPartner, not the entity at
   * partnerIndex, and saves its old level first.
   */
  public void adjustStack(final int rangetiles)
  {
    final Creature partner = findPartner(partnerIndex);
    partner.prevStackLevel = partner.stackLevel;
    partner.stackLevel += rangetiles;
  }
  /**
   * Pulls each vertex along its radius toward the centre by 4 units for every 32 units of polygon
   * size. For example, a width of 64 whole units gives distx = -8, which moves (20, 0) to (12, 0).
   * A vertex at (0, 0) gives 0/0, and the NaN casts to 0.
   */
  public void buildShape(final FixedVector[] poly, final int shapetype)
  {
    final ShapeModel shape = shapeCache[shapetype];
    final int factorx = Math.abs(shape.minX - shape.maxX) / 32768;
    final int factory = Math.abs(shape.minY - shape.maxY) / 32768;
    final int distx = factorx * -4;
    final int disty = factory * -4;
    final FixedVector[] newverts = new FixedVector[poly.length];
    for (int i = 0; i < poly.length; i++)
    {
      newverts[i] = new FixedVector(poly[i]);
      newverts[i].scaleDown();
      final double centerX = newverts[i].x;
      final double centerY = newverts[i].y;
      final double scalefactor = Math.sqrt(centerX * centerX + centerY * centerY);
      newverts[i].x = (int)((scalefactor + distx) * (centerX / scalefactor));
      newverts[i].y = (int)((scalefactor + disty) * (centerY / scalefactor));
      newverts[i].scaleUp();
    }
    bodyCache[shapetype] = new ShapeModel(newverts, true);
  }
  /**
   * Returns the first state-18 creature whose speed matches the entity at the partnerIndex field
   * and whose index is not the argument, or null if there is none.
   */
  public Creature findPartner(final int index)
  {
    for (int i = 0; i < EntityManager.getEntityCount(); i++)
    {
      final Creature others = EntityManager.entities[i];
      if (others.actionState != 18) continue;
      if (others.speed != EntityManager.entities[partnerIndex].speed) continue;
      if (others.getIndexA() == index) continue;
      return others;
    }
    return null;
  }
  /**
   * Called from case 0 in update. When recoverTimer expires, it applies the reverse of the shift
   * made in canCollideAt state 20: the entity at partnerIndex loses rangeTiles, and the creature
   * found by findPartner gains it back.
   */
  public void tickRecovery(final int delta)
  {
    if (isRecovering)
    {
      recoverTimer -= delta;
      if (recoverTimer < 0)
      {
        isRecovering = false;
        if (layer != 0)
        {
          EntityManager.entities[partnerIndex].lastStackLevel = EntityManager.entities[partnerIndex].stackLevel;
          EntityManager.entities[partnerIndex].stackLevel -= rangeTiles;
          adjustStack(rangeTiles);
        }
      }
    }
  }
  /**
   * The array is sized by linksUsed on the first call, and later links beyond that size are
   * ignored.
   */
  public void addLink(final int link, final int linksUsed)
  {
    if (linkedIndices == null) linkedIndices = new int[linksUsed];
    if (linkCount < linkedIndices.length)
    {
      linkedIndices[linkCount] = link;
      linkCount++;
    }
  }
  public void setStunTimer(final int value)
  {
    stunTimer = value;
  }
  /**
   * Two-phase patrol. Outward, the body moves by -direction << 5 until it is speed past origin,
   * then snaps there, reloads timer and turns back. Returning, it moves the other way until it is
   * distance beyond origin and snaps. With speed 0 (state 13), the outward phase ends on the first
   * call when the body is at or above origin.
   */
  public void moveStep(final boolean dir)
  {
    if (isReturning)
    {
      if (dir)
      {
        // State 13 returns 16 times faster: direction 1 gives 512 instead of 32.
        getCenter().x = direction << (actionState == 13 ? 4 : 0) << 5;
        if (lastPosition.x - origin.x >= distance)
        {
          getCenter().x = 0;
          getPosition().x = origin.x + distance;
          isReturning = false;
        }
      }
      else
      {
        getCenter().y = direction << (actionState == 13 ? 4 : 0) << 5;
        if (lastPosition.y - origin.y >= distance)
        {
          getCenter().y = 0;
          getPosition().y = origin.y + distance;
          isReturning = false;
          // Reaching the far end in state 13 starts a one-off overlay whose sequence follows the
          // current animation.
          if (actionState == 13) overlayEffect = new AnimatedSprite(212, animator.getSequence() == 0 ? 1 : 3, true, 7);
        }
      }
    }
    else if (dir)
    {
      getCenter().x = -direction << 5;
      if (origin.x - lastPosition.x >= speed)
      {
        getPosition().x = origin.x - speed;
        getCenter().x = 0;
        if (actionState != 21) timer = delayMax;
        isReturning = true;
      }
    }
    else
    {
      getCenter().y = -direction << 5;
      if (origin.y - lastPosition.y >= speed)
      {
        getCenter().y = 0;
        getPosition().y = origin.y - speed;
        if (actionState != 21) timer = delayMax;
        isReturning = true;
      }
    }
    // Saved so the next call can measure travel from origin.
    lastPosition.x = getPosition().x;
    lastPosition.y = getPosition().y;
  }
  public void setStartTileX(final int x)
  {
    startTileX = x;
  }
  public void setStartTileY(final int y)
  {
    startTileY = y;
  }
  /**
   * Tests the body's small box against a view box that is 1.5 view widths wide, plus another 1.5
   * while a Session runs, and that extends left of the view when playerFacing is 1. The result is
   * stored in inRange.
   */
  public boolean checkInView(final int playerFacing)
  {
    if (isDead) return false;
    // Position in whole units scaled to screen units and divided into 24-pixel cells, minus 2.
    tileX = toScreenUnits(getPosition().x >> 10) / 24 - 2;
    tileY = toScreenUnits(getPosition().y >> 10) / 24 - 2;
    switch (layer)
    {
      case 25:
      case 29:
        hitWidth = 10;
        hitHeight = 10;
        break;
    }
    final int boxX = Camera.getViewX() - (Session.isRunning() ? Camera.getViewWidth() : 0);
    final int boxY = Camera.getViewY();
    final int boxW = (Camera.getViewWidth() * 3 >> 1) + (Session.isRunning() ? Camera.getViewWidth() * 3 >> 1 : 0);
    final int boxH = Camera.getViewHeight();
    if (playerFacing == 1) inRange = CollisionChecks.intersects(tileX, tileY, hitWidth, hitHeight, boxX - boxW >> 10, boxY - (boxH >> 1) >> 10, boxW << 1 >> 10, boxH << 1 >> 10);
    else inRange = CollisionChecks.intersects(tileX, tileY, hitWidth, hitHeight, boxX >> 10, boxY - (boxH >> 1) >> 10, boxW << 1 >> 10, boxH << 1 >> 10);
    return inRange;
  }
  public void renderSimple(final Graphics g)
  {
    animator.draw(g);
  }
  /**
   * getDegrees is the heading in degrees. With pixelStep 2 each quadrant covers 45 frames, and quadrants 2
   * and 4 run backwards and flipped. For example, 135° gives flip 1 and frame width - 22.
   */
  public void renderAngled(final Graphics g)
  {
    int frame = 0;
    final double degrees = getDegrees();
    if (degrees <= 90.0)
    {
      flip = 0;
      frame = (int)(degrees / pixelStep);
    }
    else if (degrees <= 180.0)
    {
      flip = 1;
      frame = (int)(animator.getFrameCount() - degrees % 90.0 / pixelStep);
    }
    else if (degrees <= 270.0)
    {
      flip = 0;
      frame = (int)(degrees % 90.0 / pixelStep);
    }
    else
    {
      flip = 1;
      frame = (int)(animator.getFrameCount() - degrees % 90.0 / pixelStep);
    }
    if (layer == 18 || actionState == 9)
    {
      if (flip == 0) flip = (byte)1;
      else flip = (byte)0;
    }
    // These cases play the frames backwards.
    if (actionState == 9 || actionState == 7 || (layer == 1 && actionState == 0)) frame = animator.getFrameCount() - frame - 1;
    if (layer == 7) renderLink(g);
    animator.setFrame(frame);
    animator.draw(g);
  }
  public void renderTinted(final Graphics g)
  {
    // Draws bodyCache triangles in highlightColor at the latest screenPos.
    SpriteMesh.setColor(highlightColor);
    bodyCache[layer].drawTriangles(g, screenPos, getMatrix());
  }
  public void renderDirectional(final Graphics g)
  {
    final double rot = getDegrees();
    // For example, rot 120 gives 121 % 90 = 31, and 31 >> 1 = 15. Headings below 89° show frame 0,
    // and headings above 179° show the last frame.
    int frame = (int)(1.0 + rot) % 90 >> 1;
    if (rot > 179.0) frame = animator.getFrameCount() - 1;
    if (rot < 89.0) frame = 0;
    animator.setFrame(frame);
    animator.draw(g);
  }
  /**
   * Draws five parallel lines offset -2 to +2 pixels. The first four use palette colour 0 and the
   * last uses colour 1.
   */
  public void renderPath(final Graphics g)
  {
    final int ca = Menu.getPaletteIndex();
    // With a non-zero link mode, lines run from origin (start shifted 12 pixels left) to the
    // current position. Otherwise they run from the current position to the entity one index
    // lower.
    if (linkData[1] != 0)
    {
      SpriteMesh.setColor(Layout.palettes[ca][0]);
      for (int i = -2; i < 3; i++)
      {
        if (i == 2) SpriteMesh.setColor(Layout.palettes[ca][1]);
        strokePen.setBounds(toScreenCoord(origin.x) - Camera.getSubTileX() + i - 12, toScreenCoord(origin.y) - Camera.getSubTileY(), toScreenCoord(getPosition().x) - Camera.getSubTileX() + i, toScreenCoord(getPosition().y) - Camera.getSubTileY());
        strokePen.emit();
      }
    }
    else
    {
      SpriteMesh.setColor(Layout.palettes[ca][0]);
      for (int i = -2; i < 3; i++)
      {
        if (i == 2) SpriteMesh.setColor(Layout.palettes[ca][1]);
        strokePen.setBounds(toScreenCoord(getPosition().x) - Camera.getSubTileX() + i, toScreenCoord(getPosition().y) - Camera.getSubTileY(), toScreenCoord(EntityManager.entities[getIndexA() - 1].getPosition().x) - Camera.getSubTileX() + i, toScreenCoord(EntityManager.entities[getIndexA() - 1].getPosition().y) - Camera.getSubTileY());
        strokePen.emit();
      }
    }
  }
  /**
   * Fills the screen below the body's y plus 12 and tiles the animation every 144 pixels. For
   * example, a width of 480 gives 3 copies at 432, 288 and 144, with none at x = 0.
   */
  public void renderGround(final Graphics g)
  {
    screenPos.y = toScreenCoord(getPosition().y) - Camera.getSubTileY();
    SpriteMesh.setColor(8662016);
    fillBrush.setBounds(0, screenPos.y + 12, GameCanvas.screenWidth, GameCanvas.screenHeight);
    fillBrush.emit();
    for (int x = GameCanvas.screenWidth / 144; x > 0; x--)
    {
      animator.drawAt(g, x * 144, screenPos.y);
    }
  }
  public void renderLink(final Graphics g)
  {
    final FixedVector v1 = bodyCache[layer].getPart(1, screenPos, getMatrix());
    // Mode -1 draws a short stub from body part 1 in the current colour. Any other mode, including
    // -2, joins part 1 to the linked creature's part 2 when they are within 100 pixels
    // horizontally, and -2 also adds a stub at this creature's part 2.
    switch (linkData[1])
    {
      case -1:
        strokePen.setBounds(v1.x + 4, v1.y, v1.x - 12, v1.y - 12);
        strokePen.emit();
        break;
      default:
        final Creature other = EntityManager.entities[linkData[2]];
        final FixedVector v2 = bodyCache[layer].getPart(2, other.screenPos, other.getMatrix());
        if (Math.abs(v1.x - v2.x) > 100) break;
        SpriteMesh.setColor(11169060);
        strokePen.setBounds(v1.x + 4, v1.y, v2.x + 2, v2.y);
        strokePen.emit();
        if (linkData[1] != -2) break;
        final FixedVector v3 = bodyCache[layer].getPart(2, screenPos, getMatrix());
        strokePen.setBounds(v3.x, v3.y, v3.x + 12, v3.y - 12);
        strokePen.emit();
        break;
    }
  }
  public void renderShape(final Graphics g)
  {
    bodyCache[layer].drawParts(g, screenPos, getMatrix());
  }
  @Override
  public void finish() {}
  public void setLayer(final int drawLayer)
  {
    layer2 = drawLayer;
  }
  public void applyPathing()
  {
    // Layers 15 and 19 start hidden, and layer 22 is never drawn.
    switch (layer)
    {
      case 15:
      case 19:
        isHidden = true;
        break;
      case 22:
        behaviorType = -1;
        break;
    }
    if (linkData == null) return;
    // The vertical extent taken as min minus max, which is zero or negative.
    final int dist = minY - maxY;
    // Only link type 0 spawns tethers, and the mode in linkData[1] chooses a single anchor, a pair
    // of anchors or a tether to the entity at linkData[2].
    switch (linkData[0])
    {
      case 0:
        switch (linkData[1])
        {
          case -1:
            spawnDrawable(true, new FixedVector(minX, origin.y), null, 1, 0, 0);
            break;
          case -2:
            final Creature otherB = EntityManager.entities[linkData[2]];
            spawnDrawable(true, new FixedVector(maxX, origin.y), null, 2, 0, 0);
            spawnDrawable(true, new FixedVector(minX + dist, origin.y), otherB, 2, 0, 0);
            break;
          default:
            final Creature other = EntityManager.entities[linkData[2]];
            spawnDrawable(true, new FixedVector(minX + dist, origin.y), other, 1, 0, 0);
            break;
        }
        break;
    }
  }
  /**
   * Walks the link triples. Type 2 moves origin by whole units (<< 10), type 3 sets the render
   * offsets, and other types are skipped.
   */
  public void applyLinks()
  {
    if (linkData == null) return;
    for (int i = 0; i < linkData.length; i += 3)
    {
      switch (linkData[i])
      {
        case 2:
          origin.x += linkData[i + 1] << 10;
          origin.y += linkData[i + 2] << 10;
          break;
        case 3:
          offsetX = linkData[i + 1];
          offsetY = linkData[i + 2];
          break;
      }
    }
  }
  /**
   * Picks behaviorType and the animation for each layer. Layer 0 and unlisted layers keep
   * behaviorType 0 and are drawn with renderTinted. Layer 1 chooses by actionState, and layers 2
   * and 10 choose their sequence by direction.
   */
  public void configure()
  {
    switch (layer)
    {
      case 6:
        behaviorType = 4;
        loadAnimation(193);
        animator.setSequence(0);
        setLayer(1);
        break;
      case 1:
        switch (actionState)
        {
          case 19:
            summonEffect = new AnimatedSprite(207, 1, true, 7);
            behaviorType = 18;
            break;
          case 18:
            behaviorType = 5;
            loadAnimation(207);
            animator.setSequence(0);
            break;
          case 22:
            behaviorType = 3;
            loadAnimation(210);
            animator.setSequence(0);
            disabled = true;
            break;
          case 20:
            behaviorType = -1;
            break;
          case 5:
          case 6:
          case 7:
            behaviorType = 5;
            if (Menu.getPaletteIndex() == 1) loadAnimation(224);
            else loadAnimation(194);
            animator.setSequence(0);
            break;
          case 9:
          case 0:
            behaviorType = 3;
            loadAnimation(210);
            animator.setSequence(0);
            break;
        }
        break;
      case 0:
      default:
        break;
      case 7:
        behaviorType = 3;
        loadAnimation(192);
        animator.setSequence(0);
        break;
      case 4:
        behaviorType = 6;
        loadAnimation(195);
        animator.setSequence(0);
        break;
      case 27:
        behaviorType = 7;
        loadAnimation(226);
        animator.setSequence(0);
        setEnabled(false);
        break;
      case 10:
      case 2:
        behaviorType = 13;
        loadAnimation(205);
        if (layer == 2)
        {
          if (direction > 0) animator.setSequence(0);
          else animator.setSequence(1);
        }
        else if (direction > 0) animator.setSequence(2);
        else animator.setSequence(3);
        break;
      case 8:
        behaviorType = 9;
        loadAnimation(199);
        animator.setSequence(2);
        animator.setLoopLimit(animator.getFrameCount() - 1);
        break;
      case 12:
        behaviorType = 9;
        loadAnimation(199);
        animator.setSequence(1);
        animator.setLoopLimit(animator.getFrameCount() - 1);
        break;
      case 18:
        behaviorType = 3;
        loadAnimation(208);
        animator.setSequence(0);
        break;
      case 17:
        behaviorType = 3;
        loadAnimation(209);
        animator.setSequence(0);
        break;
      case 5:
        behaviorType = 4;
        loadAnimation(197);
        animator.setSequence(0);
        setLayer(1);
        break;
      case 16:
        behaviorType = -1;
        break;
      case 19:
        behaviorType = 4;
        loadAnimation(198);
        animator.setSequence(0);
        setLayer(1);
        break;
      case 20:
        behaviorType = 5;
        loadAnimation(212);
        animator.setSequence(0);
        break;
      case 21:
        behaviorType = 5;
        loadAnimation(212);
        animator.setSequence(2);
        break;
      case 9:
      {
        // A state-16 layer-9 creature uses the strike animation that think can end by marking it
        // dead.
        if (actionState == 16)
        {
          behaviorType = 12;
          loadAnimation(204);
          animator.setSequence(0);
          break;
        }
        behaviorType = 10;
        loadAnimation(201);
        animator.setSequence(0);
        animator.setLoopLimit(animator.getFrameCount() - 1);
        break;
      }
      case 26:
        behaviorType = 2;
        loadAnimation(218);
        delayMax = 500;
        animator.setSequence(0);
        break;
      case 11:
      case 28:
        behaviorType = 11;
        highlightColor = 9693969;
        break;
      case 24:
      case 25:
        behaviorType = 15;
        highlightColor = 9919775;
        break;
      case 13:
        behaviorType = 8;
        loadAnimation(196);
        animator.setSequence(0);
        break;
      case 30:
      {
        behaviorType = 12;
        loadAnimation(213);
        int seq = 0;
        // Levels 42, 43 and 44 choose sequences 2, 4 and 6; every other level uses 0.
        switch (LevelLoader.getLevel())
        {
          case 42:
            seq = 2;
            break;
          case 43:
            seq = 4;
            break;
          case 44:
            seq = 6;
            break;
        }
        animator.setSequence(seq);
        break;
      }
      case 31:
        behaviorType = -1;
        setEnabled(false);
        disabled = true;
        break;
    }
  }
  
}
