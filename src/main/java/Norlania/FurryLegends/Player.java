/*
 * Drives the player character: readInput turns keys into held flags, updateState runs a state
 * machine (idle or hurt movement, jump, dash attack, landing, dying and respawn), and think picks
 * the animation sequence from speed and flags. collide and canCollideAt react to contacts by
 * setting shared fields such as minDelay, cooldownA, pendingTarget and isPaused, which updateState
 * and update then read. Those fields hold indexes into EntityManager.entities. update calls
 * updateState with a fixed delay of 40 and then pulls the player toward a holder or pins it to a
 * carrier. initialize must run before update or collide, because it creates knockback,
 * lastVelocity and attackVector.
 */
package Norlania.FurryLegends;

public class Player extends Creature
{  
   
   /**
    * Holds one of the STATE_* codes; initialize can also set 11, which think clears when sequence
    * 31 finishes.
    */
   public int state;
   /**
    * Signed walking speed; the sign gives the direction. It is capped at ±110, or ±220 while
    * specialMeter runs, and becomes the horizontal speed times 1500.
    */
   public int speed2;
   public int facing;
   /**
    * Only type 0 loads an animation and a base sprite in initialize.
    */
   public int characterType;
   
   public int offsetX2, offsetY2;
   public boolean active;
   
   /**
    * Reset to ACTION_TICKS by input and damage. In idle or hurt it counts down unless a Session is
    * running, and below zero think plays idle sequence 9.
    */
   public int inputTimeout;
   
   /**
    * 0 selects the dash attack and 1 the rush; the attack key flips between them once
    * comboUnlocked is set.
    */
   public int comboIndex;
   /**
    * Refilled by 1 per updateState up to 100; a dash needs more than 99 and then drops it to 0.
    */
   public int attackReady = 100;
   
   public int health, energy;
   public boolean dead;
   /**
    * Set to 500 by a layer-26 contact; once update has counted it below zero, pendingSkill goes
    * back to -1.
    */
   public int hitTimer;
   public int threshold = Integer.MAX_VALUE;
   
   public static boolean comboUnlocked;
   

   /**
    * Y where the current fall is measured from; landing compares against it to choose a drop
    * state.
    */
   public int groundY;
   
   /**
    * Index of a touching layer-1 creature in attack state, or -1; with no horizontal input the
    * player copies its x velocity.
    */
   public int pendingTarget;
   
   /**
    * While it is MAX_VALUE neither the fatal hazard check in update nor the stunned input lock can
    * fire.
    */
   public int hazardY = Integer.MAX_VALUE;
   /**
    * Post-hit invulnerability: set to 5000 and lowered by 40 per updateState, so it lasts 125
    * updates; renderSimple blinks while it is not negative.
    */
   public int stateTimer;
   
   public AnimatedSprite baseAnim;
   public AnimatedSprite effectSprite;
   
   public boolean rightHeld, leftHeld, jumpHeld, stunned;
   public boolean attackHeld, specialHeld;
   
   /**
    * Scratch vector reused for pushes and launches.
    */
   public FixedVector moveVector = new FixedVector();
   /**
    * Stores the col and row of the latest collide call.
    */
   public FixedVector lastVelocity;
   
   public int getEnergy()
   {
      return energy;
   }
   
   public int getHealth()
   {
      return health;
   }
   
   public int getComboIndex()
   {
      return comboIndex;
   }

   /**
    * Moves the x velocity toward zero by DECAY_CONST per call and zeroes the horizontal speed once
    * it reaches zero. Example: x = 150 gives -50, which is clamped to 0; the second test then sees
    * 0 and does nothing.
    */
   public void dampenVelocity()
   {
      if(getCenter().x > 0)
      {
         getCenter().x-=DECAY_CONST;
         if(getCenter().x < 0)
         {
            getCenter().x = 0;
            setHorizontalSpeed(0);
         }
      }
      if(getCenter().x < 0)
      {
         getCenter().x+=DECAY_CONST;
         if(getCenter().x > 0)
         {
            getCenter().x = 0;
            setHorizontalSpeed(0);
         }
      }
   }   
     
   /**
    * attackTarget is an entity index, -1 for none. cooldown stops remounting a carrier after a
    * jump-off. fallLimit is the level bottom in the <<10 position scale.
    */
   public int attackTarget, cooldown, fallLimit;
   
   /**
    * When a hidden creature whose index equals targetId touches the player, canCollideAt stops it.
    */
   public static int targetId;
   public static final int STATE_IDLE = 0, STATE_ATTACK = 5;
   
   /**
    * Limits a dash to one hit; reset in idle and hurt.
    */
   public boolean attackDone;   
      
   /**
    * Releases the animator and both sprites and nulls each one, so a second call does nothing.
    */
   @Override
   public void dispose()
   {
      if(animator != null) animator.release();
      animator = null;
      if(effectSprite != null) effectSprite.dispose();
      effectSprite = null;
      if(baseAnim != null) baseAnim.dispose();
      baseAnim = null;
   }

   /**
    * attackVector and knockback stay null until initialize, which also replaces impulse.
    */
   public FixedVector attackVector, impulse = new FixedVector(), knockback;   
   
   /**
    * The delay argument drives only cooldown and hitTimer; updateState always receives 40.
    */
   @Override
   public void update(int delay)
   {      
      
      tickRecovery(delay);
      
      // Speeds under 10 in the <<10 fixed scale snap to zero, so small drifts do not keep moving
      // the player.
      if(Math.abs(getHorizontalSpeed()) < (10<<10)) setHorizontalSpeed(0);
           
      if(cooldown >= 0)
         cooldown -= delay;  
      
      // After a layer-26 contact has lapsed, the help prompt in updateState no longer triggers.
      hitTimer-=delay;
      if(hitTimer < 0)
      {
         pendingSkill = -1;
         hitTimer = -1;
      }          
           
      updateState(40);
      
      // While held, the offset from the holder at minDelay is added as an impulse every update.
      // knockback keeps that offset, and a jump while held reads it to jump the other way.
      if(visible)
      {
         int x1 = getPosition().x;
         int y1 = getPosition().y;
      
         int x2 = EntityManager.entities[minDelay].getPosition().x;
         int y2 = EntityManager.entities[minDelay].getPosition().y;      
      
         knockback.x = x2 - x1;
         knockback.y = y2 - y1;      
      
         addImpulse(knockback);         
      }
      else
         if(isActive)
         {
            // Riding: position is pinned to carrier cooldownA, minus the vertical offset cooldownC
            // recorded at mount.
            setHorizontalSpeed(0);
            getPosition().x = EntityManager.entities[cooldownA].getPosition().x;
            getPosition().y = EntityManager.entities[cooldownA].getPosition().y-cooldownC;                       
         }   
               
      // The !dead guard stops this lethal hit from repeating.
      if(hazardY <= maxY && !dead) takeHit(6, 0, true);                                 
   }
   
   /**
    * Per-call step of dampenVelocity, in velocity units.
    */
   static final int DECAY_CONST = 200;
   
   /**
    * id selects the knockback. -1 gives none, 0 a straight bounce up, and a value above 0 is the
    * source x, which pushes the player away from it. Example: id larger than the player x turns
    * impulse.x from 200 into -200. Velocity is zeroed first, so the bounce does not add to the old
    * motion.
    */
   public void takeHit(int amt, int id, boolean fall)
   {
      // && binds tighter than ||. When fall is false, damage applies only outside the hurt, dying,
      // dead and revive states and after stateTimer has run out; fall skips all but the dying check.
      if(fall && state != STATE_DYING || state != STATE_HURT && state != STATE_DYING && state != STATE_DEAD && state != STATE_REVIVE && stateTimer <= 0)
      {
         // Being hit counts as activity for the idle animation timer.
         inputTimeout = ACTION_TICKS;
         
         GameCanvas.getAudio().playSound(100);
         health-=amt;
         // On death the dying state starts and groundY is fixed at the current y.
         if(health <= 0){ dead = true; GameState.addScore(2);groundY = getPosition().y; setState(STATE_DYING);}
         else
         {
            // Sequence 23 is the one-shot hurt animation, which think returns to 0 on its last
            // frame.
            stateTimer = 5000;
            animator.setSequence(23);
            
            setState(STATE_HURT);
            getCenter().x = 0;
            getCenter().y = 0;
            if(id > -1)
            {
               restart();
               impulse.x = 0;
               impulse.y = -500;
               
               if(id > 0)
               {
                  impulse.x = 200;
                  
                  if(id > getPosition().x)
                  {
                     impulse.x*=-1;
                  }
               }
               // impulse is in unscaled units; scaleUp converts it before it is applied.
               addImpulse(impulse.scaleUp());
               advance();         
            }
         } 
      }         
   }

   /**
    * Clears the statics that every Player shares.
    */
   public static void resetShared()
   {
      targetId = 0;
      comboUnlocked = false;
   }
   
   /**
    * Value that inputTimeout is reset to on activity.
    */
   static final int ACTION_TICKS = 10000;

   /**
    * STATE_DEAD waits for the camera, and STATE_REVIVE clears input and turns into idle on the
    * next update.
    */
   static final int STATE_DYING = 9, STATE_DEAD = 6, STATE_REVIVE = 12;
   static final int STATE_HURT = 10;
   
   /**
    * Rush length: 4000 drained by 40 per update is 100 updates.
    */
   static final int TIMER_RUSH = 4000;
   
   /**
    * A negative row, or standing on a special tile (isPaused), counts as ground contact.
    */
   @Override
   public void collide(Entity target, int[][] shapeA, int[][] shapeB, int flags, int col, int row, int direction)
   {
      lastVelocity.x = col;
      lastVelocity.y = row;      
            
      // A strong horizontal contact blocks the air speed boost in updateState for 2500.
      if(Math.abs(col) > 1000 && !isActive) 
      {
         // jumpTimer is lowered by the update delay of 40, so this lasts about 63 updates.
         jumpTimer = 2500;
      }
      
      if(((row < 0 && !isActive) || isPaused))
      { 
         // Refreshing airTimer keeps the player grounded; updateState marks it airborne after
         // about 21 updates without this.
         airTimer = GRACE_DELAY;
         // recoveryTimer is set to 1000 at each jump, so a landing is not detected at the moment
         // of take-off.
         if(!wasGrounded && recoveryTimer < 0) 
         {
            airborne = false;
            
            boolean solid = false;
            
            // Solid means a polygon body not on layer 4, or a tile other than 24 and 32 (the
            // lethal tiles in canCollideAt). Only solid ground can cause a hard landing.
            if(target.usePolygonBounds && target.layer != 4 
                  ||
               !target.usePolygonBounds
                  &&
               (
                  target.getIndexB() != 24 
                     &&
                  target.getIndexB() != 32
               )            
            )
            {
               solid = true;
            }
                        
            // 1<<15 is one 32-pixel tile in the <<10 scale, so the limits are 10 and 5 tiles.
            // Example: a drop of 7 tiles gives STATE_DROP_MIN.
            if(getPosition().y - groundY > (FALL_DMG_MED) && solid)
            {
               setState(STATE_DROP_HARD); 
            }
            else if(getPosition().y - groundY > (FALL_DMG_MIN) && solid)
            {
               setState(STATE_DROP_MIN);               
            }
            else
            {
               animator.changeSequence(0);               
               setState(STATE_IDLE);   
            }
            
            groundY = getPosition().y;
            
            wasGrounded = true;
         }         
      } 
            
      if(target.usePolygonBounds)
      {     
         // An attacking layer-1 creature becomes the platform whose x velocity is copied when the
         // player stands still.
         if(target.layer == 1 && ((Creature) target).actionState == STATE_ATTACK)
         {
            pendingTarget = target.getIndexA();
         }
         else pendingTarget = -1;
         
         // Layer 10 grabs the player once. It is marked held, minDelay takes the holder index, the
         // holder is resized, and the player is disabled and stopped.
         if(target.layer == 10 && !visible)
         {
            visible = true;
            minDelay = target.getIndexA();
            target.setWidth(100000);
            target.setHeight(-1000);
            setEnabled(false);
            setHorizontalSpeed(0);
            getCenter().reset();
         }

         switch(target.getIndexB())
         {
            case 0:
               // Pushes a type-0 body with an eighth of the negated contact; the vertical part is
               // dropped while jump is held.
               moveVector.set(-col >> 3, jumpHeld ? 0 : -row >> 3);
               ((Creature) target).applyForce(moveVector.scaleUp(), getPosition());               
               break;
         }
         
      }
      else pendingTarget = -1;       
   }
   /**
    * All arguments except type go to super.init. The player starts in STATE_REVIVE, so the first
    * updateState clears input and enters idle. Clearing the static comboUnlocked affects every
    * Player.
    */
   public void initialize(Canvas canvas, int spriteId, int talkId, int talkWidth, int talkHeight, int shootId, int shootWidth, int effectId, int effectWidth, int effectHeight, int[] effectVal, int type)
   {
      super.init(canvas, spriteId, talkId, talkWidth, talkHeight, shootId, shootWidth, effectId, effectWidth, effectHeight, effectVal);

      attackVector = new FixedVector();
      impulse = new FixedVector();
      knockback = new FixedVector();     
      
      lastVelocity = new FixedVector();            
      
      stunned = false;
      
      comboUnlocked = false;

      comboIndex = 1;       
      
      this.characterType = type;
      groundY = origin.y;
      
      // Example: a height of 20 tiles gives 640 pixels, stored as 655360.
      fallLimit = LevelLoader.height*32 << 10; 
      

      switch(type)
      {
         case 0:         
            loadAnimation(189);
            animator.setSequence(0);
            setLayer(1);
            baseAnim = new AnimatedSprite(219, 0, true, 7);
            break;
      }     
      
      health = 3;
      energy = 100;
      attackReady = 100;
      setBehaviorType(2);    
      facing = 0;
      state = STATE_REVIVE;
      setActive(true);
      inputTimeout = ACTION_TICKS;  
      // On level 45 the player starts disabled in state 11 with sequence 31; think re-enables it
      // and goes idle when that sequence ends.
      if(LevelLoader.getLevel() == 45)
      {
         state = 11;
         animator.setSequence(31);
         setEnabled(false);
         stateTimer = -1;
      }
   }
   
   /**
    * Narrows the shorts to int.
    */
   public void setOffset(short x, short y)
   {
      offsetX2 = x;
      offsetY2 = y;
   }
   
   /**
    * Returns whether the contact is resolved physically, and handles side effects. Polygon bodies
    * are handled by index and layer. Tiles are handled by index: 25 to 27 stores the tile in
    * minDelay and sets isPaused, 24 and 32 are lethal, and 31 passes through.
    */
   @Override
   public boolean canCollideAt(Entity target, int col, int row, int direction)
   {           
      if(target.usePolygonBounds) 
      {        
         
         if(target.layer == 26)
         {
            // The creature's speed field serves as the help page index, shown in updateState if
            // the key is pressed within 500.
            pendingSkill = ((Creature) target).speed;
            hitTimer = 500;
         }         
         
         if(target.layer == 31 && !((Creature) target).isEngaged)
         {
            // isEngaged makes this a one-time Session start.
            Session.start(((Creature) target).speed);            
            ((Creature) target).isEngaged = true;
         }
                  
         // A hidden, living creature hurts the player. The contact stays solid unless that hit
         // starts the dying state.
         if(((Creature) target).isHidden && !((Creature) target).isDead) 
         {
            if(target.getIndexA() == targetId)
            {
               ((DynamicBody) target).keepPosition = false; 
               ((DynamicBody) target).setHorizontalSpeed(0);
            }
            takeHit(1,  target.getPosition().x, false); 
            
            return state != STATE_DYING;
         }
         
         switch(target.getIndexB())
         {
            case 13:           
               // Lethal only when the player is at or below the bottom of the body.
               if(getPosition().y >= target.maxY)
               {
                  takeHit(6, -1, false);
                  // Clears the flag only when it is set.
                  if(((Creature) target).isReturning)
                     ((Creature) target).isReturning = !((Creature) target).isReturning;                  
                  return false;
               }
               break;
              
            case 16:
               if(((Creature) target).isEngaged) return false;
               
               // Hitting a layer-16 body during an attack engages it and advances it to its next
               // sequence, played up to its last frame. A layer-14 body falls through to the layer
               // switch.
               if(state == STATE_ATTACK)
               {
                  if(target.layer != 14) 
                  {
                     if(target.layer == 30 && !((Creature) target).isEngaged)
                     {
                        // Session type 4 in scene 8, otherwise 1.
                        Session.start(GameState.getSceneId() == 8 ? 4 : 1);
                     }
                     
                     ((Creature) target).isEngaged = true;
                     int sequence = ((Creature) target).animator.getSequence()+1;
                     ((Creature) target).animator.changeSequence(sequence);
                     ((Creature) target).animator.setLoopLimit(((Creature) target).animator.getFrameCount() - 1 );
                     effectSprite = new AnimatedSprite(189, 14, false, 7);
                     return false;                     
                  }
                  break;
               }
               if(target.layer == 30)
               {
                  return false;
               }
               break;            
         }
         
         switch(target.layer)
         {
            // The respawn point is copied from entity indexA, and the dying state later moves the
            // player there. On the first touch every layer-27 entity origin.y becomes the target y
            // plus speed tiles. Example: speed 3 gives 96 pixels, or 98304.
            case 13:
               origin.x = EntityManager.entities[target.getIndexA()].origin.x;
               origin.y = EntityManager.entities[target.getIndexA()].origin.y;
               if(!EntityManager.entities[target.getIndexA()].isEngaged)
               {
                  EntityManager.entities[target.getIndexA()].isEngaged = true;
                  for(int i = 0;i < EntityManager.getEntityCount(); i++)
                  {
                     if(EntityManager.entities[i].layer == 27)
                     {
                        EntityManager.entities[i].origin.y = target.getPosition().y + ((((Creature) target).speed<<5)<<10);
                     }
                  }                  
               }
               return false;
            case 11:
            case 28:
               // Mounts when not already riding, cooldown is negative and the carrier is engaged.
               // The offsets taken here are what update keeps.
               if(!isActive && cooldown < 0 && ((Creature) target).isEngaged)
               {
                  setEnabled(false);
                  isActive = true;
                  cooldownA = target.getIndexA();
                  cooldownB = target.getPosition().x - getPosition().x;
                  cooldownC = target.getPosition().y - getPosition().y;      
               }
               return false;
               
            case 16:   
               GameState.endGame();
               return false;
               
            case 14:               
               switch(state)
               {
                  // In idle, touching a boss of kind 10, 12 or 21 hurts the player when a target
                  // is set and the boss state is not 5.
                  case STATE_IDLE:
                     switch(target.getIndexB())
                     {
                        case 10:
                        case 12:
                        case 21:
                           if(attackTarget > -1 && ((FurryBoss) target).getState() != 5 && ((FurryBoss) target).getState() != 5)
                           {
                              takeHit(1, target.getPosition().x, false);
                           }
                           return false;
                        default:
                           return false;
                     }
                                               
                  case STATE_ATTACK:
                     // Only the first contact of a dash counts. Bosses in action states 10 to 12
                     // launch entity attackTarget, not this target, with the negated col and row,
                     // and score a point.
                     if(attackTarget > -1 && !attackDone)
                     {                     
                        switch(((Creature) target).actionState)
                        {
                           case 10:
                           case 11:
                           case 12:
                              if(!(EntityManager.entities[attackTarget] instanceof FurryBoss)) return false;
                              moveVector.set(-col, row);
                              ((FurryBoss) EntityManager.entities[attackTarget]).launch(moveVector.scaleUp(), getPosition());                    
                              GameState.addScore(1);
                              break;
                              
                           case 23:
                              EntityManager.entities[attackTarget].isEngaged = true;
                              break;
                        }            
                        effectSprite = new AnimatedSprite(189, 14, false, 
                                 7);                                  
                        attackDone = true;
                     }
                     // Any layer-14 contact during an attack stops the player's velocity.
                     getCenter().multiply(0);              
                     break;
               }
               return false;
            case 23:
               // Fires once per target. It revives, enables and restarts every non-null entity in
               // the same group on another layer.
               if(((Creature) target).isEngaged) return false;
               
               ((Creature) target).isEngaged = true;

               int groupT = ((Creature) target).getGroup();
               
               for(int i = 0; i < EntityManager.entities.length; i++)
               {
                  Creature ent = EntityManager.entities[i];
                  
                  if(ent != null)
                  {
                     if((ent.getGroup() == groupT) && ent.layer != target.layer)
                     {
                        ent.isDead = false;
                        ent.setEnabled(true);
                        ent.restart();                           
                     }
                  }
               }
               break;
         }
      } 
      else 
      {
         switch(target.getIndexB())
         {            
            case 25:
            case 26:
            case 27:
            
               isPaused = true;
               minDelay = target.getIndexB();
            break;
                           
            case 31:
               return false;
               
            case 24:
            case 32:
            
               // -1 stops the rush and marks it as ended.
               specialMeter = -1;
               takeHit(6, 0, true);
               return false;
               
            default:
               // Leaving such tiles runs restart/advance before clearing isPaused.
               if(isPaused)
               {
                  restart();
                  advance();                  
                  isPaused = false;   
               }
         }
      }

      return true;
   }
   
   /**
    * Rush timer: above 0 it doubles the speed limit and step, and think uses the rush run
    * sequences.
    */
   public int specialMeter;

   /**
    * The two debug checks run in every state. Movement flags change only in idle or hurt and
    * otherwise keep their last values. Attack is read as a press, the other keys as held, and each
    * one resets inputTimeout.
    */
   public void readInput()
   {  
      if(((DebugOverlay.overlayFlags & 0x800) != 0) && GameCanvas.isKeyPressed(1))
      {
         GameState.endGame();
      }

      if(((DebugOverlay.overlayFlags & 0x400)!= 0 && GameCanvas.isKeyPressed(16777216)))
      {
         GameState.addFlag(256);
         GameCanvas.clearKeys();      
      }                  

      if(state != STATE_IDLE && state != STATE_HURT) return; 
      
      if(GameCanvas.isKeyHeld(131136))
      {
         rightHeld = true;
         inputTimeout  = ACTION_TICKS;
      }      
      else rightHeld = false;

      if(GameCanvas.isKeyHeld(65552))
      {
         leftHeld = true;
         inputTimeout = ACTION_TICKS;
      }
      else leftHeld = false;
      
      if(GameCanvas.isKeyHeld(262158))
      {
         inputTimeout  = ACTION_TICKS;         
         // While jumping, these keys also set a direction.
         if(GameCanvas.isKeyHeld(2))
         {
            leftHeld = true;
         }
         if(GameCanvas.isKeyHeld(8))
         {
            rightHeld = true;
         }  
         jumpHeld = true;
      }
      else jumpHeld = false;
      
      if(GameCanvas.isKeyPressed(524544))
      {
         inputTimeout = ACTION_TICKS;
         attackHeld = true;
      }
      else attackHeld = false;
      
      if(GameCanvas.isKeyHeld(1048608))
      {
         inputTimeout = ACTION_TICKS;         
         specialHeld = true;
      }
      else specialHeld = false;
   }
   
   /**
    * -1 means no help page is pending.
    */
   public int pendingSkill = -1;
     
   /**
    * Tile coordinates are position>>10 divided by 32. Each of the 3x3 cells around the player that
    * the bounding box overlaps is checked. Cell flag 1 scores, 2 heals up to 3 health, and 4 is
    * skipped. Every triggered cell except 3 is cleared, so 1 and 2 fire once.
    */
   public void collectPickups()
   {
      int width = (maxX)-minX;
      int height = (maxY)-minY;
      
      // scans the 3x3 tiles around the player
      for(int x = 1; x > -2; x--)
      {
         for(int y = 1; y > -2;y--)
         {   
           // Row-major index. Example: width 50, tile row 4, column 7, y = 1, x = 0 gives 50*5 + 7
           // = 257.
           int idx = (LevelLoader.width*(((getPosition().y >> 10)/32)+y))+((getPosition().x >> 10)/32)+x;
        
           if(idx >= 0 && idx < Cache.cellFlags.length && CollisionChecks.intersects(minX, minY, width, height, (((getPosition().x >> 10)/32)+x)<<15, (((getPosition().y >> 10)/32)+y)<<15, 1<<15, 1<<15))
           {
              int tileIndex = Cache.cellFlags[idx];
              if(tileIndex > 0 && tileIndex != 4) 
              {
                 switch(tileIndex)
                 {
                 case 1:
                    Cache.addEffect(1, (((getPosition().x >> 10)/32)+x)*24,(((getPosition().y >> 10)/32)+y)*24);
                    GameState.addScore(0);
                    break;
                 
                 case 2:
                    Cache.addEffect(3, (((getPosition().x >> 10)/32)+x)*24,(((getPosition().y >> 10)/32)+y)*24);
                    if(health < 3) health++;
                    break;

                 }
                 if(tileIndex != 3)
                 Cache.cellFlags[(LevelLoader.width*(((getPosition().y >> 10)/32)+y))+((getPosition().x >> 10)/32)+x] = 0;
              }
           }
         }
      }      
   }
   
   /**
    * GRACE_DELAY counts updateState calls, since airTimer drops by 1 each time.
    */
   static final int GRACE_DELAY = 20;
   static final int FALL_DMG_MED = 10 << 15;
   static final int FALL_DMG_MIN = 5 << 15;
   
   /**
    * jumpTimer blocks the air boost after side contacts; recoveryTimer blocks landings and
    * jumps right after a jump.
    */
   public int airTimer, jumpTimer, recoveryTimer;
   public boolean airborne, wasGrounded;
   
   public int getState()
   {
      return state;
   }
   
   public boolean isActive()
   {
      return active;
   }

   private static final int STATE_DROP_MIN = 7, STATE_DROP_HARD = 8;
   
   /**
    * Runs after a jump. It plays sequence 10 with loop limit 11 and measures the fall from here.
    * recoveryTimer 1000 blocks landings and a repeat jump for 25 updates.
    */
   public void resetJumpState()
   {
      animator.changeSequence(10);
      animator.setLoopLimit(11);
      groundY = getPosition().y;
      pendingTarget = -1;
      airborne = true;
      wasGrounded = false;
      recoveryTimer = 1000;      
   }

   /**
    * airborne is the flag that airTimer sets once contacts stop and a landing clears.
    */
   public void setAirborne(boolean b)
   {
      airborne = b;
   }

   /**
    * Also clears the canvas key state, so keys still held are not seen again until pressed anew.
    */
   public void clearInput()
   {
      leftHeld = false;
      rightHeld = false;
      jumpHeld = false;   
      attackHeld = false;
      GameCanvas.clearKeys();
   }
   
   /**
    * Sprite facing comes from the x velocity sign, and a running Session forces 0. Sequences 23
    * and 31 are one-shots that return to 0; finishing 31 also re-enables the player and ends its
    * intro state. The default branch picks a sequence from the horizontal speed and the held keys.
    */
   @Override
   public void think()
   {       
      baseAnim.update();
      if(getCenter().x < 0) flip = 1;
      if(getCenter().x > 0 || Session.isRunning()) flip = 0;
      if(effectSprite != null)
      {
         if(effectSprite.getAnimation().getFrame() == effectSprite.getAnimation().getFrameCount()-1)
         {
            effectSprite.dispose();
            effectSprite = null;
         }
         else effectSprite.update();
      }
      int anim = 0;
      switch(animator.getSequence())
      {
         case 10: case 11: case 12: case 13: case 15: case 24: case 25: case 26: case 30: animator.nextFrame(); break;
         case 23: case 31:
            
            if(animator.getFrame() == animator.getFrameCount()-1)
            {
               if(animator.getSequence() == 31)
               {
                  setEnabled(true);
                  state =STATE_IDLE;
               }
               animator.setSequence(0);               
            }
            animator.nextFrame();
            break;
         default:
            flip = 0;  
            // Speed in whole units. Between 10 and 20 it counts as walking only if the sequence is
            // already 0; otherwise the speed is zeroed.
            int absx = (getHorizontalSpeed() >> 10);
            int speedLevel;
            
            if(Math.abs(absx) < 10) speedLevel = 0;
            else if(Math.abs(absx) < 20)
            {
               if(animator.getSequence() != 0)
               {
                  setHorizontalSpeed(0);
                  speedLevel = 0;
               }
               else speedLevel = 1;
            }
            else if(Math.abs(absx) < 200) speedLevel = 1;
            else speedLevel = 2;
            
            // Example: absx -50 gives speedLevel 1 and anim 3. Held keys then override this, and
            // right wins if both are held.
            anim = (absx < 0 ? 2 : 0) + speedLevel;
            
            if(speedLevel == 0)
            {
               if(inputTimeout < 0)
               {
                  anim = 9;
                  if(animator.getFrame() == animator.getFrameCount()-1)
                  {
                     inputTimeout = ACTION_TICKS;
                  }               
               }
               else
               {
                  anim = 0;
               }
            }
            
            if(leftHeld) 
            {
               if(specialMeter > 0) anim = 4;
               else anim = 3;
            }
            if(rightHeld) 
            {
               if(specialMeter > 0) anim =2;
               else anim = 1;
            }

            animator.changeSequence(anim);
            if(anim == 1 || anim == 3)
            {
               // At low speed the frame follows the body angle, read as radians times 2^20, at one
               // frame per 7.5 degrees. Example: π/2 gives 90 degrees and frame 12.
               if(Math.abs(absx) < 50)
               {
                  int frame = (int) (getAngle()*180.0/3.141592653589793/1024.0/1024.0/7.5);
                  animator.setFrame(frame);
               }
               else
               {
                  animator.nextFrame();
               }                        
            }
            else            
            {
               animator.nextFrame();
            }

      }
   }
 
   public void setFacing(int a)
   {
      facing = a;
   }
   
   public int getAttackReady()
   {
      return attackReady;
   }   
   
   /**
    * Per update: resolve the fall limit, refill meters and timers, then run the current state. In
    * idle or hurt it handles the attack key, acceleration, air boost, riding and jumps.
    */
   public void updateState(int delay)
   {
      restart();
      // comboUnlocked enables combo switching below.
      if(GameState.getSceneId()  > 0)
      {
         comboUnlocked = true;
      }
      
      // fall=true passes the invulnerability checks in takeHit.
      if(getPosition().y > fallLimit)
      {
         takeHit(6, 0, true);
      }
      
      // A full refill from 0 takes 100 calls.
      if(attackReady < 100)
         attackReady++;
      if(energy < 100)
         energy++;
      
      stateTimer-=delay;
      
      if(stunned && hazardY < Integer.MAX_VALUE)
      {
         leftHeld =rightHeld = jumpHeld = specialHeld = attackHeld = false;
      }
            
      switch(state)
      {
         case STATE_IDLE:
         case STATE_HURT:
            attackDone = false;
            
            if(!Session.isRunning())
               inputTimeout -= delay;
            
            // While held or on special tiles the rush and energy stay drained, so a rush cannot
            // start.
            if(visible || isPaused) { specialMeter = 0;energy = 0; }
            if(stateTimer < 0) state = STATE_IDLE;
            
            int pushMul = 1;
         
            if(isPaused)
            {
               switch(minDelay)
               {
                  case 27:
                     pushMul = -1;
                     break;
                  default:
                     pushMul = 1;
                     break;
               }            
            }         
            // While vertical speed is under 200 the fall origin follows the player, so falls are
            // measured from the last slow point, such as the top of a jump.
            if(Math.abs(getCenter().y) < 200) groundY = getPosition().y;
            
            if(attackHeld) 
            {            
               // comboIndex alternates between 0 and 1.
               if(comboUnlocked)
               {
                  comboIndex ++;
                  if(comboIndex >= 2)
                     comboIndex = 0;            
               }
               attackHeld = false;
            }
            
            if(GameCanvas.isKeyPressed(1048576))
            {                  
               // A pending help page uses the key press instead and skips the rest of this update.
               if(pendingSkill > -1)
               {
                  GameState.showHelp( pendingSkill+1);                  
                  return;
               }
               
               switch(comboIndex)
               {
                  case 0:
                     // Dashes toward attackTarget along a unit vector times 1000. A layer-9 target
                     // is aimed one tile lower. timer 500 keeps STATE_ATTACK for 13 updates (500
                     // down to -20).
                     if(attackTarget > -1 && attackReady > 99)
                     {
                        attackReady = 0;
                        timer = 500;
                        GameCanvas.debugLog("attack id: "+attackTarget);                           
 
                        Creature t = EntityManager.entities[attackTarget];                        

                        int x1 = getPosition().x;
                        int y1 = getPosition().y;
                     
                        int x2 = t.getPosition().x;
                        int y2 = t.getPosition().y;   

                        if(t.layer == 9)
                        {
                           y2+=32768;
                        }

                        isPaused = false;
                                                
                        // Together with the sign flips this is target minus player.
                        attackVector.x = Math.abs(x1 - x2);
                        attackVector.y = Math.abs(y1 - y2);
                            
                        if(x1 > x2) attackVector.x*=-1;
                        if(y1 > y2) attackVector.y*=-1;                                   
                     
                        attackVector.normalize();
                        attackVector.multiply(1000);            
                     
                        state = STATE_ATTACK;
                        restart();   

                        addImpulse(attackVector);
                        advance();
                        clearInput();
                        return;
                     }
                     break;
                  case 1:
                     // Starts the rush only when energy is full and no rush is running.
                     if(energy > 99 && specialMeter <= 0)
                     {
                        specialMeter = TIMER_RUSH;
                        energy = 0;
                     }break;
               }                  
            }
               
               
            int speedLimit;
            int muchSpeed;            
            
            if(specialMeter > 0)
            {
               specialMeter-=delay;
               speedLimit = 220;
               muchSpeed = 20;
            }
            else
            {
              speedLimit = 110;
              muchSpeed = 10;
            }
            
            if(recoveryTimer >= 0) recoveryTimer-=delay;
            if(jumpTimer >= 0) jumpTimer -= delay;
            
            airTimer--;
            
            if(airTimer < 0)
            {
               if(wasGrounded)
               {
                  groundY = getPosition().y;
               }
               airborne = true;
               wasGrounded = false;
            }
            
            // Speed cap while held.
            int maxAir = 55;
            
            if(rightHeld)
            {      
               facing = 0;
               // Example: from 0 with a limit of 110 and a step of 10, full speed takes 11
               // updates. After a rush ends, speed above the limit drops by 10 per update.
               if(speed2 < speedLimit) speed2+=muchSpeed;
               else if(specialMeter <= 0 && speed2 > speedLimit) speed2-=muchSpeed;
            }
            
            if(leftHeld)
            {
               facing = 1;
               if(speed2 > -speedLimit) speed2-=muchSpeed;
               else if(specialMeter <= 0 && speed2 < -speedLimit) speed2+=muchSpeed;
            }
            
            if(visible)
            {
               if(speed2 > 0) speed2 = Math.min(maxAir, speed2);
               else speed2 = Math.max(-maxAir, speed2);
            }
            else if(isActive)
            {
               // Jumping off a carrier gives a diagonal impulse in the facing direction,
               // re-enables collisions and starts cooldown against an instant remount. Walking
               // instead pushes the carrier by speed2>>2.
               if(jumpHeld)
               {
                  restart();
                  getCenter().multiply(0);
               
                  impulse.y = -400;
                  if(facing == 1)
                  {
                     impulse.x = -400;
                  }
                  else
                  {
                     impulse.x = 400;
                  }
                  addImpulse(impulse.scaleUp());
                  isActive=false;
                  cooldownA = -1;
                  cooldown = 1000;
                  setEnabled(true);      
                  advance();
               }
               else if(leftHeld || rightHeld)
               {
                  impulse.x = speed2 >> 2;
                  impulse.y = 0;         
               
                  EntityManager.entities[cooldownA].addImpulse(impulse.scaleUp());               
               }               
            }               
                                            
            if(!leftHeld && !rightHeld)
            {
               speed2 = 0;
               
               if(isPaused)
               {
                  if(minDelay == 27)
                  {                  
                     getCenter().scaleX(850);
                     
                  }
                  else 
                  { 
                     getCenter().scaleY(850);
                  }
               }
               else if(pendingTarget > -1)
               {                  
                  // Dampens first, then overrides x with the platform's x velocity.
                  dampenVelocity();
                  getCenter().x = EntityManager.entities[pendingTarget].getCenter().x;                  
               }
               else dampenVelocity();
            }
            else 
            {
               pendingTarget = -1;
               
               // Air boost: when airborne, with no recent side contact and below 2000 in the
               // held direction, set x to speed2<<5. Example: 110 gives 3520.
               if(airborne && jumpTimer < 0 && !visible
                  &&
                  ((getCenter().x < 2000 && rightHeld)
                        ||
                   (getCenter().x > -2000 && leftHeld)                        
                  )
               )
               {
                  // Example: 110 gives 3520.
                  getCenter().x = (speed2 << 5);
               }
               // Example: 110 gives 165000; on tile 27 pushMul reverses it.
               setHorizontalSpeed(pushMul*(speed2*1500));
            }

            // Needs ground and an expired recoveryTimer, except while held.
            if((jumpHeld && (wasGrounded && recoveryTimer <= 0)) || (jumpHeld && visible))
            {         
                  impulse.x = speed2 >> 2;
            
                  impulse.y = -400;
                                 
                  if(isPaused)
                  {
                     isPaused = false;
                     // Moves the player 2048, two pixels, off the tile. Tile 25 jumps right, 26
                     // jumps left, and 27 jumps downward.
                     int dist = 2048;
                     
                     switch(minDelay)
                     {
                        case 25:
                           impulse.x = 600;
                           impulse.y = speed2;            
                           getPosition().x +=dist;
                           getCenter().x = 0;
                           
                           break;
                        case 26:
                           impulse.x = -600;
                           impulse.y = speed2;            
                           getPosition().x -=dist;
                           getCenter().x = 0;
                        
                           break;                     
                        case 27:
                           impulse.x = speed2;
                           impulse.y = 800;
                        
                           getPosition().y+=dist;
                           getCenter().y = 0;                     
                           break;
                     }
                  }
                  else if(visible)
                  {
                     // Jumps away from the holder: the negated offset, with y halved, divided by
                     // 70.
                     knockback.negateInto(impulse);
                     impulse.y /= 2;
                     impulse.divide(70);
                  }
                  else
                  {
                     getPosition().y-=2048;
                     getCenter().y = 0;
                  }
                  setAirborne(false);
                  restart();
                  speed2 = 0;
                  addImpulse(impulse.scaleUp());
                  advance();
                  resetJumpState();
            }
            break;
         case STATE_ATTACK:
            animator.changeSequence(13);
            // timer is lowered by 40 here and by nothing else in this class.
            timer -= delay;
            if(timer < 0)
            {
               animator.changeSequence(0);
               state = STATE_IDLE;
            }
            break;
         case STATE_DEAD:
            // Waits for the camera to reach the respawn point before reviving.
            if(Camera.isArrived())
            {
               state = STATE_REVIVE;
            }
            break;            
         case STATE_DROP_MIN:
         case STATE_DROP_HARD:
            // Hard landings use sequence 12 and light ones 11. Movement stays frozen until the
            // last frame.
            animator.changeSequence(state == STATE_DROP_HARD ? 12 : 11);
            getCenter().x = 0;
            speed2 = 0;
            if(animator.getFrame() == animator.getFrameCount()-1) 
            {
               animator.changeSequence(0);
               state = STATE_IDLE;
            }            
            break;
         case STATE_DYING:
            animator.changeSequence(15);
            getCenter().reset();
            // On the last frame the player respawns at origin with held, paused and riding links
            // cleared, meters refilled and the camera following again.
            if(animator.getFrame() == animator.getFrameCount()-1) 
            {
               visible = false;
               isPaused = false;
               minDelay = -1;
               isActive = false;
               cooldownA = -1;
               wasGrounded = true;
               airborne = false;
               recoveryTimer = 1000;            
               getPosition().x = origin.x;
               getPosition().y = origin.y;
            
               groundY = getPosition().y;
            
               getCenter().reset();
               setHorizontalSpeed(0);
            
               Camera.follow(this, false);
               clearInput();
               animator.changeSequence(0);
               health = 3;
               energy = 100;
               attackReady =100;
               stunned = false;
               setEnabled(true);
               state = STATE_DEAD;
               specialMeter = -1;
            }                        
            break;
         case STATE_REVIVE:
            clearInput();
            state = STATE_IDLE;                        
            break;
      } 
   
   }

   /**
    * Only stores the code; no animation or timer changes.
    */
   public void setState(int state)
   {
      this.state = state;
   }
   
   public void setActive(boolean b)
   {
      active = b;
   }

   @Override
   public void renderSimple(widget.Graphics gGame2D)
   {
      // Blinks while invulnerable. Example: 4900 % 360 = 220 is drawn, and 4820 % 360 = 140 is
      // hidden.
      if(stateTimer < 0)
      {
         animator.draw(gGame2D); 
      }
      else if(stateTimer % 360 > 180)
      {
         animator.draw(gGame2D);               
      }
      if(effectSprite != null)
      {
         effectSprite.draw(gGame2D, screenPos.x, screenPos.y);
      }         
   }
}
