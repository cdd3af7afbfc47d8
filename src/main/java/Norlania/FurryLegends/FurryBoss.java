/*
 * Runs an enemy creature whose behavior init picks by actionState: 10 patrols and chases, 11
 * hovers and swoops with ray hits, 12 throws a partner creature, 15 fires a beam by sweeping a
 * partner body, 21 is a boss that holds three minions and cycles three attack modes, and 23 stays
 * disabled. Each in-range update on layer 14 or 29 refreshes the player and calls the matching
 * updater, think steps animation frames, and render draws, so all three share state, phase,
 * attackMode, timer and the animator. launch moves a creature into state 5, which update plays out
 * until it marks the creature dead. init must run first, because it creates the sprites, partner,
 * beams and children the other methods use.
 */
package Norlania.FurryLegends;

import widget.Graphics;

public class FurryBoss extends Creature {
    /**
     * Refreshed from EntityManager.getCurrentStage() at the start of every in-range update, before
     * any updater runs, so the updaters and updateAttack read the current player.
     */
    public Player player;
    /**
     * Player position captured at the top of updateAttackMode. chooseAttack runs before it in
     * updateState, so the copies chooseAttack reads are from the previous frame.
     */
    public int lastPlayerX, lastPlayerY;
    /**
     * Meaning depends on actionState. 5 is the launched state set by launch and ends in death; 7
     * plays a sequence with setEnabled(false); the actionState-21 boss uses 10 to 12 as fight
     * stages, -1 while its spawn effect plays and 13 for its death.
     */
    public int state;
    /**
     * Patrol direction used by followPlayer and updateSummon: 0 moves left, 1 moves right. init
     * sets 1 when the speed argument is negative.
     */
    public int facing;
    /**
     * Sub-step of the running attack: 3, 4 and 5 for attackMode 0 in updateAttack; 0, 1 and 2 for
     * attackMode 2 in updateAttackMode and collide.
     */
    public int phase;
    /**
     * -1 means no attack is running and chooseAttack's cooldown ticks; chooseAttack picks 0, 1 or
     * 2, and each attack sets it back to -1 when it ends.
     */
    public int attackMode = -1; //3 attack types
    /**
     * Side the swoop drifts toward in updateSwoop state 2; fixed on entering state 1 from which
     * side of origin.x the player is on.
     */
    public boolean facingLeft;
    /**
     * Second body reached through EntityManager: for actionState 12 the creature thrown by
     * updateSummon, for 15 the body sweep moves as the beam tip. init creates it for those two
     * variants only.
     */
    public Creature partner;
    public AnimatedSprite sprite;
    /**
     * The three minions of the actionState-21 boss, created in init and pinned at fixed offsets by
     * updateChildren; an entry's isEngaged flag switches its sprite, and all three engaged can
     * start the spawn effect.
     */
    public Creature[] children;
    /**
     * Same index as children; think advances them and render draws them around the boss.
     */
    public AnimatedSprite[] childSprites;
    /**
     * shadow is created in init for actionState 21; effect exists only from updateChildren
     * creating it until updateState state -1 disposes it, and while it exists both are updated and
     * drawn.
     */
    public AnimatedSprite effect, shadow;
    /**
     * Beam segment sprites for actionState 15, one per tile of distance plus one; think and render
     * use only the first (distance2 / 32) >> 10 of them.
     */
    public AnimatedSprite[] beams;
    /**
     * Partner's distance from the boss, stored by sweep each firing frame and read by think and
     * render to size the visible beam.
     */
    public int distance2;
    /**
     * Set when updateChildren starts the spawn effect; while true, chooseAttack's next pick moves
     * the boss to state -1 instead of attacking, and updateState clears it when the effect ends.
     */
    public boolean spawned;
    /**
     * Reused impulse vector; its x and y are set just before each throw and passed through
     * scaleUp.
     */
    public FixedVector throwImpulse;
    /**
     * Frames of flight after launch: set to 20 only when launch gets an origin, counted down in
     * update's state-5 branch.
     */
    public int countdown;
    /**
     * Stage held before entering state -1; updateState resumes at savedState + 1.
     */
    public int savedState;
    /**
     * Pen for the swoop ray lines drawn in render.
     */
    public final SpriteMesh linePen;
    /**
     * Swoop rays from the shape's parts, rebuilt each state-2 frame by updateSwoop and scaled down
     * for render; set to null in state 0 so render draws none.
     */
    public FixedVector[] targets;
    /**
     * Reused 24-by-24 box around the player's screenPos for updateAttack's marker hits.
     */
    public DynamicBody hitBox = new DynamicBody();

    public FurryBoss() {
        this.linePen = new SpriteMesh(0, 2);
    }

    /**
     * Each owned sprite is released and its field nulled, so a second call does nothing. Children
     * and partner belong to EntityManager and are not disposed here.
     */
    @Override
    public void dispose() {
        if (this.animator != null) {
            this.animator.release();
        }
        this.animator = null;
        if (this.sprite != null) {
            this.sprite.dispose();
        }
        this.sprite = null;
        if (this.childSprites != null) {
            for (int idx = 0; idx < this.childSprites.length; idx++) {
                if (this.childSprites[idx] != null) {
                    this.childSprites[idx].dispose();
                }
            }
        }
        this.childSprites = null;
        if (this.effect != null) {
            this.effect.dispose();
        }
        this.effect = null;
        if (this.shadow != null) {
            this.shadow.dispose();
        }
        this.shadow = null;
        if (this.beams != null) {
            for (int idx = 0; idx < this.beams.length; idx++) {
                if (this.beams[idx] != null) {
                    this.beams[idx].dispose();
                }
            }
        }
        this.beams = null;
    }

    /**
     * Per-frame logic; nothing runs unless inRange. State 7 takes priority over the actionState
     * updaters, and state 5 is handled after them.
     */
    @Override
    public void update(int delta) {
        // restart runs on every update while in range, before any branch.
        if (this.inRange) {
            restart();
            // State 7 holds the creature disabled via setEnabled(false) while sequence 4
            // (actionState 10) or 5 (actionState 12) plays, then returns it to state 0 and
            // re-enables it on the last frame; each return skips all other logic for the frame.
            if (this.state == 7) {
                setEnabled(false);
                if (this.actionState == 10) {
                    this.animator.changeSequence(4);
                } else if (this.actionState == 12) {
                    this.animator.changeSequence(5);
                }
                if (this.animator.getFrame() == this.animator.getFrameCount() - 1) {
                    this.state = 0;
                    this.animator.changeSequence(0);
                    setEnabled(true);
                    return;
                }
                return;
            }
            this.player = EntityManager.getCurrentStage();
            // Only layers 14 and 29 get behavior; on any other layer the update stops after
            // restart.
            if (this.layer == 14 || this.layer == 29) {
                switch (this.actionState) {
                    case 10:
                        followPlayer(delta);
                        break;
                    case 11:
                        updateSwoop(delta);
                        break;
                    case 12:
                        updateSummon(delta);
                        break;

                    case 15:
                        updateLaser(delta);
                        break;
                    case 21:
                        updateState(delta);
                        break;
                }
                // Launched creatures: none of the updaters changes state 5, so this branch runs
                // every frame until death.
                if (this.state == 5) {
                    // Order matters: the sequence check reads countdown before it is decremented.
                    // From 20 the decrements reach -1 on the 21st frame, and only on the 22nd does
                    // it switch to sequence 2 and zero both speeds, which then repeats each frame.
                    if (this.countdown < 0) {
                        this.animator.changeSequence(2);
                    }
                    if (this.countdown >= 0) {
                        this.countdown--;
                    } else {
                        setHorizontalSpeed(0);
                        setVerticalSpeed(0);
                    }
                    // Without an animator the creature dies at once; otherwise it dies on the last
                    // frame of sequence 2.
                    if (this.animator == null) {
                        this.isDead = true;
                    } else if (this.animator.getSequence() == 2 && this.animator.getFrame() == this.animator.getFrameCount() - 1) {
                        this.isDead = true;
                        // Only when randomInt(10) returns more than 6 is the tile under the
                        // creature flagged.
                        if (GameCanvas.randomInt(10) > 6) {
                            // (v / 32) >> 10 turns a position into a tile index, so one tile is
                            // 32768 units; x 98304, y 65536 gives column 3, row 2, index 3 + 2 *
                            // width. A negative index is raised to 0.
                            int idx = ((this.position.x / 32) >> 10) + (((this.position.y / 32) >> 10) * LevelLoader.width);
                            if (idx < 0) {
                                idx = 0;
                            }
                            Cache.cellFlags[idx] = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs attackMode 0: phase 3 plays sequence 2 and moves to sequence 3 with a 20000 timer,
     * phase 4 chases, phase 5 plays sequence 4 and then ends the attack. Marker hits on the player
     * are tested on every call, whatever the phase.
     */
    public void updateAttack(int delta, int playerX, int playerY) {
        switch (this.phase) {
            case 3:
                this.animator.changeSequence(2);
                if (this.animator.getFrame() == this.animator.getFrameCount() - 1) {
                    this.animator.changeSequence(3);
                    this.phase = 4;
                    this.timer = 20000;
                }
                break;
            case 4:
                this.timer -= delta;
                // isPlayerInRange comes first in the condition, so it steers toward the player
                // every frame of phase 4, even after the timer has run out.
                if (isPlayerInRange(playerX, playerY) || this.timer < 0) {
                    this.animator.changeSequence(4);
                    this.phase = 5;
                    // Stops the chase before the strike plays.
                    getCenter().x = 0;
                    break;
                }
                break;
            case 5:
                // phase stays 5; with attackMode -1 updateAttack is no longer called, and
                // chooseAttack sets phase 3 the next time mode 0 is picked.
                if (this.animator.getFrame() == this.animator.getFrameCount() - 1) {
                    this.timer = 2000;
                    this.attackMode = -1;
                    break;
                }
                break;
            default:
                break;
        }

        // Each animation marker of the current frame is moved into screen space by the draw offset
        // and tested against the box around the player's screenPos; every marker inside it calls
        // takeHit, so several markers can hit in one frame.
        for (int n = this.animator.countMarkers(); --n >= 0;) {
            int[] hit = this.animator.getMarkerPoint(n);
            hit[0] += getOffsetX();
            hit[1] += getOffsetY();
            this.hitBox.minX = this.player.screenPos.x - 12;
            this.hitBox.minY = this.player.screenPos.y - 12;
            this.hitBox.maxX = this.player.screenPos.x + 12;
            this.hitBox.maxY = this.player.screenPos.y + 12;
            if (CollisionChecks.containsPoint(hit[0], hit[1], this.hitBox)) {
                this.player.takeHit(1, this.position.x, false);
            }
        }
    }

    /**
     * Puts the creature into state 5 (see update). Calls are ignored once it is launched, so the
     * counter drops only once, and actionState-23 minions are never launched. With null arguments,
     * as every call here passes, only the sequence reset and the state change happen, and
     * countdown keeps its value; from 0, update freezes the creature on the second frame.
     */
    public void launch(FixedVector origin, FixedVector target) {
        if (this.state != 5 && this.actionState != 23) {
            // Lowers GameState.counter, which chooseAttack caps at 4 for throws.
            if (this.actionState == 10) {
                GameState.counter--;
            }
            if (origin != null) {
                this.countdown = 20;
                restart();
                // Force toward target with a fixed upward y of -409600 and an x of a third of
                // origin.x, then a fixed horizontal speed of 245760.
                applyForce(new FixedVector(origin.x / 3, -409600), target);
                setHorizontalSpeed(245760);
                advance();
            }
            if (this.animator != null) {
                this.animator.setSequence(0);
            }
            this.state = 5;
        }
    }

    /**
     * Only the actionState-21 boss in attackMode 2 reacts to contact. In phase 0 a non-polygon
     * contact cancels the attack and stops horizontal motion; in phase 1 any contact ends the
     * drop.
     */
    @Override
    public void collide(Entity other, int[][] points, int[][] otherPoints, int count, int normalX, int normalY, int depth) {
        switch (this.actionState) {
            case 21:
                if (this.attackMode == 2) {
                    switch (this.phase) {
                        case 0:
                            if (!other.usePolygonBounds) {
                                this.attackMode = -1;
                                getCenter().x = 0;
                            }
                            break;
                        case 1:
                            // Stops the drop and hands over to phase 2's rise. Layer-0 polygon
                            // entities take a hit, layer-14 ones must be FurryBoss instances for
                            // the cast and are launched, and the screen shakes in every case.
                            getCenter().y = 0;
                            this.phase = 2;
                            if (other.usePolygonBounds) {
                                switch (other.layer) {
                                    case 0:
                                        this.player.takeHit(1, -1, false);
                                        break;
                                    case 14:
                                        ((FurryBoss) other).launch(null, null);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            GameState.enableShake(true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Contact filter where false means no collision. Dead, disabled and laser creatures never
     * collide, and while Session runs neither do polygon-bounded entities.
     */
    @Override
    public boolean canCollideAt(Entity c, int normalX, int normalY, int depth) {
        if (this.isDead || this.disabled || (Session.isRunning() && c.usePolygonBounds)) {
            return false;
        }
        if (this.actionState == 15) { //laser beam attack
            return false;
        }
        if (c.usePolygonBounds) {
            // c is cast to Creature whenever usePolygonBounds is set, so every polygon-bounded
            // entity must be a Creature. A returning actionState-13 creature moving down (normalY > 0)
            // launches this one instead of colliding.
            if (((Creature) c).actionState == 13
                    && ((Creature) c).isReturning && normalY > 0) {
                launch(null, null);
                return false;
            }
            // Layer 15 passes through; layer 19 launches this creature and also passes through.
            switch (c.layer) {
                case 15:
                    return false;

                case 19:
                    launch(null, null);
                    return false;
            }
        }
        // Unlike the polygon cases, index B values 24 and 32 launch the creature and still return
        // true, so that collision goes ahead.
        if (!c.usePolygonBounds) {
            switch (c.getIndexB()) {
                case 24:
                case 32:
                    launch(null, null);
                    break;
            }

        }
        return true;
    }

    /**
     * Moves entity from the point before along one of eight fixed directions and tests the player
     * on the line between them. distance2 is taken before this frame's movement. An unlisted
     * angle leaves velocity untouched but still runs the stop check. Returns true and halts
     * entity once distance2 exceeds maxDistance.
     */
    public boolean sweep(Creature entity, FixedVector before, int angle, int maxDistance) {
        boolean reached = false;
        // updateLaser, the only caller here, passes the boss's own position as before, so this is
        // the partner's distance from the boss.
        this.distance2 = CollisionChecks.distance(entity.getPosition(), before);
        Player target = EntityManager.getCurrentStage();
        // Velocity and test line per angle: 823549 +x -y, 1647099 +x, 2470648 +x +y, 3294198 +y,
        // 4117747 -x +y, 4941297 -x, 5764846 -x -y, 0 -y, each moving axis at direction << 5
        // (direction 30 gives 960).
        switch (angle) {
            case 823549:
                entity.getCenter().x = this.direction << 5;
                entity.getCenter().y = -(this.direction << 5);
                // Samples the line every 32768 units (one tile) from before and stops at the first
                // hit: distance2 100000 tests offsets 0, 32768, 65536 and 98304. Diagonals step
                // both axes by idx, so their samples lie farther apart than on straight lines.
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x + idx;
                    int y = before.y - idx;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        // The hit's source x is the boss's position, not the tip's.
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
            case 2470648:
                entity.getCenter().x = this.direction << 5;
                entity.getCenter().y = this.direction << 5;
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x + idx;
                    int y = before.y + idx;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
            case 3294198:
                entity.getCenter().x = 0;
                entity.getCenter().y = this.direction << 5;
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x;
                    int y = before.y + idx;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
            case 4117747:
                entity.getCenter().x = -(this.direction << 5);
                entity.getCenter().y = this.direction << 5;
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x - idx;
                    int y = before.y + idx;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
            case 4941297:
                entity.getCenter().x = -(this.direction << 5);
                entity.getCenter().y = 0;
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x - idx;
                    int y = before.y;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
            case 5764846:
                entity.getCenter().x = -(this.direction << 5);
                entity.getCenter().y = -(this.direction << 5);
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x - idx;
                    int y = before.y - idx;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
            case 0:
                entity.getCenter().x = 0;
                entity.getCenter().y = -(this.direction << 5);
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x;
                    int y = before.y - idx;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
            case 1647099:
                entity.getCenter().x = this.direction << 5;
                entity.getCenter().y = 0;
                for (int idx = 0; idx < this.distance2; idx += 32768) {
                    int x = before.x + idx;
                    int y = before.y;
                    if (CollisionChecks.containsPoint(x, y, target)) {
                        EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        break;
                    }
                }
                break;
        }

        if (this.distance2 > maxDistance) {
            entity.getCenter().x = 0;
            entity.getCenter().y = 0;
            reached = true;
        }

        return reached;
    }

    /**
     * Per-frame animation stepping, separate from update. The laser and the actionState-21 boss
     * step their own frames and return; the other variants step by sequence.
     */
    @Override
    public void think() {
        if (this.animator != null) {
            if (this.actionState == 15) {
                this.animator.nextFrame();
                if (this.state == 2) {
                    // Same count as render's: distance2 70000 gives (70000 / 32) >> 10 = 2, so two
                    // segments step, never more than beams.length.
                    int range = Math.min(this.beams.length, ((this.distance2 / 32) >> 10));
                    for (int i = 0; i < range; i++) {
                        beams[i].update();
                    }
                } else {
                    // When not firing, the laser is held on frame 0.
                    this.animator.setFrame(0);
                }
            }
            if (this.actionState == 21) {
                // All children's sprites step each frame; effect and shadow step together only
                // while effect exists.
                int idx = this.childSprites.length;
                while (--idx >= 0) {
                    this.childSprites[idx].update();
                }
                if (this.effect != null) {
                    this.shadow.update();
                    this.effect.update();
                }
                this.animator.nextFrame();
                return;
            } else if (this.actionState == 15) {
                return;
            }

            switch (this.animator.getSequence()) {
                case 2:
                case 3:
                case 4:
                case 5:
                    // Sequences 2 to 5 step with nextFrame, except the swoop's sequence 3, which
                    // goes through advanceAnimation like every other sequence.
                    if (this.actionState == 11 && this.animator.getSequence() == 3) {
                        advanceAnimation();
                        return;
                    }
                    this.animator.nextFrame();
                    break;
                default:
                    advanceAnimation();
                    break;
            }
        }
    }

    /**
     * Controller for the actionState-21 boss. Children are placed first, then the stage runs: 10,
     * 11 and 12 share the same attack loop, 13 plays the death, and -1 waits for the spawn effect.
     */
    public void updateState(int delta) {
        updateChildren(delta);

        switch (this.state) {
            case 10:
                chooseAttack(delta);
                updateAttackMode(delta);
                break;
            case 12:
                chooseAttack(delta);
                updateAttackMode(delta);
                break;
            case 11:
                chooseAttack(delta);
                updateAttackMode(delta);
                break;
            // Death: sequence 17 plays, all children are marked dead each frame, and on its last
            // frame the boss dies and the game ends.
            case 13:
                this.animator.changeSequence(17);
                int idx1 = this.children.length;
                while (--idx1 >= 0) {
                    this.children[idx1].isDead = true;
                }
                if (this.animator.getFrame() == this.animator.getFrameCount() - 1) {
                    this.isDead = true;
                    GameState.endGame();
                }
                break;
            case -1:
                // When the effect shows its last frame, the stage advances: savedState 10 goes to
                // 11, 11 to 12 and 12 to 13, the death stage. timer -1 lets chooseAttack pick at
                // once in the new stage.
                if (this.effect.getAnimation().getFrame() == this.effect.getAnimation().getFrameCount() - 1) {
                    this.effect.dispose();
                    this.effect = null;
                    this.spawned = false;
                    this.timer = -1;
                    this.attackMode = -1; //3 attack types
                    // Children are released and set back to their idle sequences 7, 10 and 13 only
                    // when a fight stage follows; before the death stage they stay as they are.
                    if (this.savedState != 12) {
                        int idx0 = this.children.length;
                        while (--idx0 >= 0) {
                            this.children[idx0].isEngaged = false;
                            this.childSprites[idx0].getAnimation().changeSequence(7 + idx0 * 3);
                            this.childSprites[idx0].getAnimation().setLoopLimit(0);
                        }
                    }
                    this.state = this.savedState + 1;
                }
                break;
        }

    }

    public int getState() {
        return this.state;
    }

    /**
     * The slot this boss gets in EntityManager when its caller adds it after init, that is after
     * the children not yet added.
     */
    public int findPartnerSlot() {
        int slot = EntityManager.getEntityCount();
        // Worked case from init: with C entities before the loop and one more after each child is
        // added, child 0 sees C + 1 plus two null entries, child 1 sees C + 2 plus one, child 2
        // sees C + 3, so all three get C + 3.
        for (int idx = this.children.length; --idx >= 0;) {
            if (this.children[idx] == null) {
                slot++;
            }
        }
        return slot;
    }

    /**
     * Skipped while dying (13), during the spawn effect (-1) and in state 14. Each child is pinned
     * around the boss with zero horizontal speed, and the spawn effect starts once all three are
     * engaged.
     */
    public void updateChildren(int delta) {
        if (this.state != 13 && this.state != -1 && this.state != 14) {
            int idx = this.children.length;
            boolean allClear = true;
            while (--idx >= 0) {
                this.children[idx].setHorizontalSpeed(0);
                if (this.children[idx].isEngaged) {
                    // Engaged children switch to sequence 8 + idx * 3 (8, 11, 14) with a loop
                    // limit at the last frame.
                    this.childSprites[idx].getAnimation().changeSequence(8 + idx * 3);
                    this.childSprites[idx].getAnimation().setLoopLimit(this.childSprites[idx].getAnimation().getFrameCount() - 1);
                } else {
                    allClear = false;
                }
                // Offsets from the boss: child 0 at x - 57344, y - 8192; child 1 at x + 57344, y -
                // 8192; child 2 at the same x, y + 49152.
                switch (idx) {
                    case 0:
                        this.children[idx].getPosition().x = this.position.x + 8192 - 65536;
                        this.children[idx].getPosition().y = this.position.y - 8192;
                        break;
                    case 1:
                        this.children[idx].getPosition().x = this.position.x - 8192 + 65536;
                        this.children[idx].getPosition().y = this.position.y - 8192;
                        break;
                    case 2:
                        this.children[idx].getPosition().x = this.position.x;
                        this.children[idx].getPosition().y = this.position.y - 16384 + 65536;
                        break;
                }
            }
            // Starts the effect only between attacks and once per stage. timer -1 makes
            // chooseAttack act next frame, and because spawned is now true it moves to state -1.
            // The shadow sequence is state - 9: 1, 2 or 3 for stages 10 to 12.
            if (allClear && !this.spawned && this.attackMode == -1) {
                this.timer = -1;
                this.spawned = true;
                this.shadow.getAnimation().changeSequence(this.state - 9);
                this.shadow.getAnimation().setLoopLimit(this.shadow.getAnimation().getFrameCount() - 1);
                this.effect = new AnimatedSprite(211, 0x10, true, 7);
            }
        }
    }

    @Override
    public void checkTargets() {
        // Launched creatures skip the parent's target checks.
        if (getState() != 5) {//dead state
            super.checkTargets();
        }
    }

    /**
     * Runs the chosen attack for the actionState-21 boss; mode -1 only returns the animator to
     * sequence 0 once the current sequence reaches its last frame.
     */
    public void updateAttackMode(int delta) {
        this.lastPlayerX = this.player.getPosition().x;
        this.lastPlayerY = this.player.getPosition().y;

        switch (this.attackMode) {
            case -1:
                if (this.animator.getFrame() == this.animator.getFrameCount() - 1) {
                    this.animator.changeSequence(0);
                    break;
                }
                break;
            case 0:
                updateAttack(delta, this.lastPlayerX, this.lastPlayerY);
                break;
            case 1:
                this.animator.changeSequence(5);
                // The throw fires on any frame from 8 on in sequence 5 and ends the mode in the
                // same call, so each pick throws one creature and sets a 2000 cooldown.
                if (this.animator.getFrame() >= 8) {
                    this.throwImpulse.x = (this.lastPlayerX > getPosition().x) ? 200 : -200;
                    this.throwImpulse.y = -400;
                    FurryBoss boss = new FurryBoss();
                    // The spawned FurryBoss starts at this boss's tile column, two tiles above
                    // startTileY. It is thrown with throwImpulse: y -400, and x +200 or -200 toward
                    // the side the player is on.
                    boss.init(GameState.level, (this.position.x >> 10) / 32, this.startTileY - 2, 14, 100000, 0, 30, 10, 3, 3, null);
                    // Order: the new entity is restarted before its impulse is added and it is
                    // advanced, all through its EntityManager slot.
                    int slot = EntityManager.addEntity(boss);
                    EntityManager.entities[slot].restart();
                    EntityManager.entities[slot].addImpulse(this.throwImpulse.scaleUp());
                    EntityManager.entities[slot].advance();
                    this.attackMode = -1;
                    this.timer = 2000;
                }
                break;
            case 2:
                // Ground pound: phase 0 walks toward the player until isPlayerInRange holds, phase
                // 1 drops, phase 2 rises.
                switch (this.phase) {
                    case 0:
                        this.animator.changeSequence(0);
                        if (isPlayerInRange(this.lastPlayerX, this.lastPlayerY)) {
                            getCenter().x = 0;
                            this.phase = 1;
                            return;
                        }
                        return;
                    case 1:
                        this.animator.changeSequence(6);
                        // The drop in phase 1 runs at twice direction. collide moves it to phase
                        // 2, and phase 2 rises until above origin.y.
                        getCenter().y = this.direction << 1 << 5;
                        return;
                    case 2:
                        this.animator.changeSequence(0);
                        getCenter().y = -this.direction << 5;
                        // The rise ends once y is below origin.y; the boss returns to phase 0 and
                        // idle with a 2000 cooldown.
                        if (this.position.y < this.origin.y) {
                            getCenter().y = 0;
                            this.phase = 0;
                            this.timer = 2000;
                            this.attackMode = -1;
                        }
                        break;
                    default:
                        break;
                }
        }
    }

    public void chooseAttack(int delta) {
        // The cooldown runs while no attack is active; a mode-0 chase counts its own timer.
        if (this.attackMode == -1) {
            this.timer -= delta;
        }

        // With timer 2000 and delta 50, timer reaches 0 after 40 idle frames and goes negative on
        // the 41st, when a pick happens.
        if (this.timer < 0 && this.attackMode == -1) {
            // Once the spawn effect is up, the pick goes to state -1 instead, and savedState
            // records the stage.
            if (this.spawned) {
                this.savedState = this.state;
                this.state = -1;
                return;
            }
            this.attackMode = GameCanvas.randomInt(3);
            // More than 65536 units (2 tiles) left of origin forces the throw.
            if (this.position.x < this.origin.x - 65536) {
                this.attackMode = 1;
            }
            if (this.attackMode == 1) {
                // With four throws counted, the pick is cancelled with timer -1 so it is retried
                // on the next frame; the isPlayerInRange call is made only for its side effect of
                // steering toward the player.
                if (GameState.counter >= 4) {
                    this.attackMode = -1;
                    this.timer = -1;
                    if (this.lastPlayerX > getPosition().x) {
                        isPlayerInRange(this.lastPlayerX, this.lastPlayerY);
                        return;
                    }
                    return;
                }
                GameState.counter++;
            }
            // Phase starting points: mode 0 starts at 3 in updateAttack, mode 2 at 0; mode 1 needs
            // none.
            switch (this.attackMode) {
                case 0:
                    this.phase = 3;
                    break;
                case 2:
                    this.phase = 0;
                    break;
            }
        }
    }

    /**
     * actionState 10 patrol: walks between origin.x - speed and origin.x + distance, and starts a
     * chase when the player is in that band and within 32768 units (one tile) vertically. Example:
     * origin.x 327680, speed 65536, distance 131072 gives a band from 262144 to 458752.
     */
    public void followPlayer(int delta) {
        AnimationPlayer anim = this.sprite.getAnimation();
        int pX = this.player.getPosition().x;
        int pY = this.player.getPosition().y;
        int x = getPosition().x;
        int y = getPosition().y;
        if (this.state != 5) {
            if (Math.abs(pY - y) < 32768) {
                if (pX > this.origin.x - this.speed && pX < this.origin.x + this.distance) {
                    // Once chasing (state 1) the creature stays in state 1 while the player
                    // remains in the band; otherwise it first telegraphs in state 3.
                    if (this.state != 1) {
                        this.state = 3;
                    }
                } else {
                    this.state = 0;
                    anim.setFrame(0);
                }
            } else {
                this.state = 0;
            }
        }
        switch (this.state) {
            case 0:
            case 3:
                switch (this.facing) {
                    case 0:
                        setHorizontalSpeed(-30720);
                        if (getPosition().x < this.origin.x - this.speed) {
                            this.facing = 1;
                            getCenter().x = 0;
                        }
                        break;
                    case 1:
                        setHorizontalSpeed(30720);
                        if (getPosition().x > this.origin.x + this.distance) {
                            this.facing = 0;
                            getCenter().x = 0;
                        }
                        break;
                }
                // The telegraph ends on the last frame of this.sprite, which in this class only
                // render advances in state 3, so the switch to the chase needs render to run.
                if (this.state == 3 && anim.getFrame() == anim.getFrameCount() - 1) {
                    this.state = 1;
                    anim.setFrame(0);
                    break;
                }
                break;
            case 1:
                // The chase runs at twice patrol speed, 61440 against 30720, toward the player's
                // side; equal x counts as left.
                if (pX > x) {
                    setHorizontalSpeed(61440);
                } else {
                    setHorizontalSpeed(-61440);
                }
                break;
        }
    }

    /**
     * Beam cycle for actionState 15: state 0 is off and state 2 is firing, each lasting delayMax,
     * with the boss held still.
     */
    public void updateLaser(int delta) {
        setHorizontalSpeed(0);
        this.timer -= delta;
        switch (this.state) {
            case 0:
                // A speed of 0 skips the wait, so state 0 starts firing at once; likewise state 2
                // never switches off when speed is 0.
                if (this.timer >= 0 && this.speed != 0) {
                    return;
                }
                for (int idx = 0; idx < this.beams.length; idx++) {
                    this.beams[idx].getAnimation().setFrame(0);
                }
                this.timer = this.delayMax;
                this.state = 2;
                // The tip is placed at origin and made live only if it is not already in range.
                if (!this.partner.inRange) {
                    this.partner.isDead = false;
                    this.partner.inRange = true;
                    this.partner.restart();
                    this.partner.getPosition().x = this.origin.x;
                    this.partner.getPosition().y = this.origin.y;
                    // screenPos is computed as in render, from position minus the camera's
                    // sub-tile offset.
                    this.partner.screenPos.x = toScreenCoord(this.partner.getPosition().x) - Camera.getSubTileX();
                    this.partner.screenPos.y = toScreenCoord(this.partner.getPosition().y) - Camera.getSubTileY();
                }
                return;
            case 2:
                if (this.timer < 0 && this.speed != 0) {
                    this.timer = this.delayMax;
                    this.state = 0;
                    this.partner.inRange = false;
                    this.partner.isDead = true;
                    return;
                }
                // Each firing frame pushes the tip outward from the boss along facingAngle until
                // distance is exceeded, hitting the player on the line.
                sweep(this.partner, getPosition(), this.facingAngle, this.distance);
                break;
            default:
                break;
        }
    }

    /**
     * actionState 11 hover: triggered when the player is within distance tiles of origin.y
     * ((distance * 32) << 10 units) and within twice speed of origin.x; x is reset to origin.x
     * every frame.
     */
    public void updateSwoop(int delta) {
        int x1 = this.player.getPosition().x;
        int y1 = this.player.getPosition().y;
        int y2 = getPosition().y;
        if (this.state != 5) {
            if (Math.abs(y1 - this.origin.y) < ((this.distance * 32) << 10)) {
                if (x1 > this.origin.x - (this.speed << 1) && x1 < this.origin.x + (this.speed << 1)) {
                    // Once in state 2 the swoop keeps going until the player leaves the trigger
                    // area.
                    if (this.state != 2) {
                        this.state = 1;
                        if (x1 < this.origin.x) {
                            this.facingLeft = true;
                        } else {
                            this.facingLeft = false;
                        }
                    }
                } else {
                    this.state = 0;
                }
            } else {
                this.state = 0;
            }
            getPosition().x = this.origin.x;
            switch (this.state) {
                case 0:
                    this.targets = null;
                    setEnabled(true);
                    setVerticalSpeed(0);
                    this.animator.changeSequence(4);
                    return;
                case 1:
                    this.animator.changeSequence(0);
                    setEnabled(false);
                    setVerticalSpeed(0);
                    // Rises with velocity -6400 until y is above origin.y - speed, then stops
                    // vertical motion and starts state 2.
                    if (y2 >= this.origin.y - this.speed) {
                        getCenter().y = -6400;
                        return;
                    }
                    getCenter().y = 0;
                    this.state = 2;
                    return;
                case 2:
                    this.animator.changeSequence(3);
                    // Precedence: (±1 * 30720) >> 1, so the drift is 15360 either way.
                    setHorizontalSpeed(((this.facingLeft) ? -1 : 1) * 30720 >> 1);
                    this.targets = getShape().getTransformedParts(getMatrix());
                    for (int idx = 0; idx < this.targets.length; idx++) {
                        this.targets[idx].normalize();
                        // raycast's result >> 10 is in pixels (1024 units each); a hit from 0 up
                        // to distance * 32 pixels hurts the player, so distance 3 reaches 96
                        // pixels. Negative results are ignored.
                        int hitDistance = EntityManager.getCurrentStage().raycast(getPosition().x, getPosition().y, this.targets[idx].x, this.targets[idx].y) >> 10;
                        if (hitDistance > -1 && hitDistance < (this.distance * 32)) {
                            EntityManager.getCurrentStage().takeHit(1, this.position.x, false);
                        }
                        // Shortened for render, which draws each ray from screenPos.
                        this.targets[idx].divide(10);
                    }
                    return;
            }
        }
    }

    /**
     * actionState 12 thrower: patrols like followPlayer, telegraphs in state 3 when the player is
     * within verticalRange pixels vertically and half of horizontalRange pixels horizontally, then
     * throws partner in state 2.
     */
    public void updateSummon(int delta) {
        AnimationPlayer anim = this.sprite.getAnimation();
        int x1 = this.player.getPosition().x;
        int y1 = this.player.getPosition().y;
        int x2 = getPosition().x;
        int y2 = getPosition().y;
        if (this.state != 5) {
            if (Math.abs(y1 - y2) < ((GameCanvas.verticalRange) << 10)) {
                if (Math.abs(x1 - x2) < ((GameCanvas.horizontalRange >> 1) << 10)) {
                    if (this.state != 2) {
                        this.state = 3;
                    }
                } else {
                    this.state = 0;
                }
            } else {
                this.state = 0;
            }
        }
        switch (this.state) {
            case 0:
                this.animator.changeSequence(0);
                switch (this.facing) {
                    case 0:
                        setHorizontalSpeed(-30720);
                        if (getPosition().x < this.origin.x - this.speed) {
                            this.facing = 1;
                            getCenter().x = 0;
                            return;
                        }
                        return;
                    case 1:
                        setHorizontalSpeed(30720);
                        if (getPosition().x > this.origin.x + this.distance) {
                            this.facing = 0;
                            getCenter().x = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 2:
                if (this.animator.getSequence() != 3) {
                    this.animator.setSequence(3);
                    this.animator.setLoopLimit(this.animator.getFrameCount() - 1);
                }
                // The sequence rewinds only while partner is not engaged; after a throw it is not
                // rewound here.
                if (this.animator.getFrame() == this.animator.getFrameCount() - 1 && !this.partner.isEngaged) {
                    this.animator.setFrame(0);
                }
                // Frame 5 is the release point; partner.inRange is set on every frame-5 call, but
                // a throw happens only when partner is not engaged.
                if (this.animator.getFrame() == 5) {
                    this.partner.inRange = true;
                    if (!this.partner.isEngaged) {
                        this.partner.restart();
                        this.partner.getPosition().x = getPosition().x;
                        this.partner.getPosition().y = getPosition().y - 16384;
                        this.partner.isEngaged = true;
                        GameCanvas.randomInt(50); // unused draw, kept for the random sequence
                        int impulseY = GameCanvas.randomInt(50);
                        // Odd draws flip the sign before the -400 base: 7 gives -407, 12 gives
                        // -388.
                        impulseY *= (impulseY % 2 == 0) ? 1 : -1;
                        impulseY -= 400;
                        // The throw goes toward the player's side; equal x counts as left.
                        if (x1 > x2) {
                            this.throwImpulse.x = 100;
                            this.partner.setHorizontalSpeed(245760);
                        } else {
                            this.throwImpulse.x = -100;
                            this.partner.setHorizontalSpeed(-245760);
                        }
                        this.throwImpulse.y = impulseY;
                        this.partner.addImpulse(this.throwImpulse.scaleUp());
                    }
                }
                return;
            case 3:
                this.animator.changeSequence(0);
                getCenter().x = 0;
                if (anim.getFrame() == anim.getFrameCount() - 1) {
                    this.state = 2;
                    anim.setFrame(0);
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Builds the variant picked by actionState after the parent init. Variants 12, 15 and 21 add
     * extra entities to EntityManager here, so calling init again would add them again.
     */
    @Override
    public void init(Canvas c, int x, int y, int layertype, int powerValue, int angleIndex, int directionParam, int initialState, int speedParam, int distanceParam, int[] links) {
        super.init(c, x, y, layertype, powerValue, angleIndex, directionParam, initialState, speedParam, distanceParam, links);
        this.throwImpulse = new FixedVector();
        setLayer(1);
        // A negative speed argument means start facing right; speed is kept as a positive extent.
        if (this.speed < 0) {
            this.facing = 1;
            this.speed = Math.abs(this.speed);
        }
        this.behaviorType = 2;
        switch (this.actionState) {
            case 10:
                this.highlightColor = 0xBEA789;
                this.sprite = new AnimatedSprite(200, 1, true, true, 7);
                loadAnimation(200);
                this.animator.setSequence(0);
                break;
            case 11:
                this.highlightColor = 0x4AA2ED;
                this.sprite = new AnimatedSprite(202, 1, true, true, 7);
                loadAnimation(202);
                this.animator.setSequence(0);
                break;
            case 12:
                this.highlightColor = 0xC52525;
                this.sprite = new AnimatedSprite(203, 1, true, true, 7);
                Creature partnerBody = new Creature();
                // The partner starts at (-100, -100), halted; updateSummon places it at throw
                // time.
                partnerBody.init(GameState.level, -100, -100, 15, 100000, 0, 0, 0, 0, 0, null);
                int partnerSlot = EntityManager.addEntity(partnerBody);
                this.partner = EntityManager.entities[partnerSlot];
                this.partner.halt();
                loadAnimation(203);
                this.animator.setSequence(0);
                this.partner.loadAnimation(203);
                this.partner.animator.setSequence(4);
                this.partner.behaviorType = 2;

                break;
            case 15:
                Creature beam = new Creature();
                beam.init(GameState.level, -100, -100, 22, 100000, this.facingAngle, 0, 0, 0, 0, null);
                int beamSlot = EntityManager.addEntity(beam);
                setLayer(0);
                // Only four angles are handled: 0 and 3294198 shift y by -16384, 1647099 shifts x
                // by +16384, and 4941297 keeps the position; origin is taken after the shift.
                int base = -1;
                switch (this.facingAngle) {
                    case 0:
                        this.getPosition().y -= 16384;
                        base = 220;
                        break;
                    case 1647099:
                        this.getPosition().x += 16384;
                        base = 222;
                        break;
                    case 3294198:
                        this.getPosition().y -= 16384;
                        base = 221;
                        break;
                    case 4941297:
                        base = 223;
                        break;
                }
                this.origin.x = this.getPosition().x;
                this.origin.y = this.getPosition().y;
                loadAnimation(base);
                this.animator.setSequence(0);
                this.animator.setLoopLimit(4);
                this.partner = EntityManager.entities[beamSlot];
                this.partner.setEnabled(false);
                this.partner.inRange = false;
                this.partner.disabled = true;
                this.partner.halt();
                this.behaviorType = 2;
                setEnabled(false);
                // One segment per tile of distance plus one: distance 98304 gives 3 + 1 = 4; the
                // last segment is set to sequence 2.
                this.beams = new AnimatedSprite[(this.distance / 32 >> 10) + 1];
                for (int idx = 0; idx < this.beams.length; idx++) {
                    this.beams[idx] = new AnimatedSprite(base, 1, true, 7);
                    this.beams[idx].getAnimation().setLoopLimit(4);
                }
                this.beams[this.beams.length - 1].getAnimation().setSequence(2);
                break;
            case 21:
                this.shadow = new AnimatedSprite(229, 0, true, 7);
                this.state = 10;
                loadAnimation(211);
                this.animator.setSequence(0);
                this.solid = true;
                setEnabled(false);
                this.attackMode = -1; //3 attack types
                this.phase = 0;
                this.children = new Creature[3];
                this.childSprites = new AnimatedSprite[3];
                // The throw counter is reset for each new boss.
                GameState.counter = 0;
                for (int idx0 = 0; idx0 < this.children.length; idx0++) {
                    this.childSprites[idx0] = new AnimatedSprite(211, 7 + idx0 * 3, true, 7);
                    FurryBoss minion = new FurryBoss();
                    // Minions are FurryBoss instances created off-screen with 23 as the
                    // initialState argument.
                    minion.init(GameState.level, -100, -100, 14, 100000, 0, 0, 23, 0, 0, null);
                    int slot = EntityManager.addEntity(minion);
                    this.children[idx0] = EntityManager.entities[slot];
                    // Each minion's partnerIndex is the slot the boss takes when added after init;
                    // see findPartnerSlot.
                    this.children[idx0].partnerIndex = findPartnerSlot();
                }
                break;
            case 23:
                // behaviorType -1 makes render draw nothing.
                this.behaviorType = -1;
                setEnabled(false);
                this.disabled = true;
                break;
        }
    }

    @Override
    public void render(Graphics g) {
        // screenPos is recomputed each frame before drawing; dead creatures and behaviorType -1
        // draw nothing.
        this.screenPos.x = toScreenCoord(getPosition().x) - Camera.getSubTileX();
        this.screenPos.y = toScreenCoord(getPosition().y) - Camera.getSubTileY();
        if (!this.isDead && this.behaviorType != -1) {
            switch (this.actionState) {
                case 11:
                    switch (this.state) {
                        case 2:
                            if (this.targets != null) {
                                SpriteMesh.setColor(0xFFFFFF);
                                for (int idx = 0; idx < this.targets.length; idx++) {
                                    // Each ray is drawn three times, one pixel above, on and
                                    // below, for a line three pixels thick.
                                    this.linePen.setBounds(this.screenPos.x, this.screenPos.y - 1, this.screenPos.x + this.targets[idx].x, this.screenPos.y + this.targets[idx].y - 1);
                                    this.linePen.emit();
                                    this.linePen.setBounds(this.screenPos.x, this.screenPos.y, this.screenPos.x + this.targets[idx].x, this.screenPos.y + this.targets[idx].y);
                                    this.linePen.emit();
                                    this.linePen.setBounds(this.screenPos.x, this.screenPos.y + 1, this.screenPos.x + this.targets[idx].x, this.screenPos.y + this.targets[idx].y + 1);
                                    this.linePen.emit();
                                }
                            }
                            break;
                    }
                    renderSimple(g);
                    break;
                case 15:
                    renderSimple(g);
                    switch (this.state) {
                        case 2:
                            // Segments are laid 24 apart in screen coordinates from screenPos in
                            // the facingAngle direction, counted as in think.
                            int idx = Math.min((this.distance2 / 32) >> 10, this.beams.length);
                            for (int i = 0; i < idx; i++) {
                                switch (this.facingAngle) {
                                    case 0:
                                        this.beams[i].draw(g, this.screenPos.x, this.screenPos.y - (i * 24));
                                        break;
                                    case 1647099:
                                        this.beams[i].draw(g, this.screenPos.x + (i * 24), this.screenPos.y);
                                        break;
                                    case 3294198:
                                        this.beams[i].draw(g, this.screenPos.x, this.screenPos.y + (i * 24));
                                        break;
                                    case 4941297:
                                        this.beams[i].draw(g, this.screenPos.x - (i * 24), this.screenPos.y);
                                        break;
                                }
                            }
                            break;
                    }
                    break;
                case 21:
                    if (this.state != 13) {
                        // Child 2 is drawn before the body and children 0 and 1 after it, all at
                        // the body's offsetY; the spawn effect goes over them, with the shadow 48
                        // up.
                        this.childSprites[2].draw(g, this.screenPos.x, this.screenPos.y + this.offsetY);
                    }
                    renderSimple(g);
                    if (this.state != 13) {
                        this.childSprites[0].draw(g, this.screenPos.x, this.screenPos.y + this.offsetY);
                        this.childSprites[1].draw(g, this.screenPos.x, this.screenPos.y + this.offsetY);
                    }
                    if (this.effect != null) {
                        this.effect.draw(g, this.screenPos.x, this.screenPos.y + this.offsetY);
                        this.shadow.draw(g, this.screenPos.x, this.screenPos.y - 48);
                    }
                    break;
                default:
                    renderSimple(g);
                    break;
            }
            // State 3 overlays this.sprite and advances it here; followPlayer and updateSummon end
            // the state-3 telegraph on this sprite's last frame.
            if (this.state == 3) {
                this.sprite.draw(g, this.screenPos.x, this.screenPos.y);
                this.sprite.update();
            }
        }
    }

    /**
     * Besides testing, this always steers velocity.x toward playerX at direction << 5, and leaves
     * it unchanged when the x values are equal. It returns true when the player is within 10240
     * units (10 pixels) horizontally, when the boss is more than 65536 units (2 tiles) left of
     * origin, or when it is more than 458752 units (14 tiles) right of origin with the player
     * further right.
     */
    public boolean isPlayerInRange(int playerX, int playerY) {
        if (playerX > getPosition().x) {
            getCenter().x = this.direction << 5;
        } else if (playerX < getPosition().x) {
            getCenter().x = -this.direction << 5;
        }
        return ((Math.abs(playerX - getPosition().x) < 10240)
                || getPosition().x < this.origin.x - 65536
                || getPosition().x > this.origin.x + 458752 && playerX > getPosition().x);
    }

}
