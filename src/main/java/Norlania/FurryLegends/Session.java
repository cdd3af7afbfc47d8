/*
 * Runs scripted cutscenes as a small interpreter over the int rows in scripts: it spawns or adopts
 * creatures as numbered actors, moves and animates them, and shows paged dialogue. start picks a
 * row and rewinds pc, and each runScript call then executes one instruction; a waiting instruction
 * rewinds pc to itself so the next call repeats it. draw paints the dialogue box while opcode 8
 * has text up. All state is static and shared, and actors, actorIds, actorTargets, actorReached
 * and actorFrozen are parallel arrays that opcode 0 builds and indexOfActor maps into. Opcode 4
 * finishes a script and nulls those arrays, while stop tears everything down at any point.
 */
package Norlania.FurryLegends;

import widget.Graphics;

public final class Session
{
    /**
     * Layer value that id -9 looks for in opcode 0; opcode 4 sets a kept actor on this layer to
     * actionState 17.
     */
    private static final int XITE_NPC_STAGE = 27;
	/**
	 * Passed to the FurryBoss init calls in opcode 0 (id -6) and opcode 4; opcode 4 kills a kept
	 * actor on this layer and spawns a replacement boss.
	 */
	private static final int FURRY_NPC_STAGE = 29;
	/**
	 * Passed to init for id -8; opcode 4 moves a kept actor on this layer to a fixed spot and
	 * clears its motion.
	 */
	private static final int SKIRT_FIRE_BALL_STAGE = 19;


    /**
     * Index into scripts[scriptIndex] of the next opcode; a waiting opcode rewinds it to itself so
     * the next runScript call repeats that opcode.
     */
    public static int pc;
    /**
     * Row of scripts being run, chosen by start.
     */
    public static int scriptIndex;
    /**
     * Set by opcode 4 and stop, cleared by start. The locals named done in opcodes 7, 10 and 14
     * shadow this field and leave it untouched.
     */
    public static boolean done;
    /**
     * True from start until opcode 4 or stop; isRunning reports it.
     */
    public static boolean active;
    /**
     * Slot i lines up with actorIds[i], actorTargets[i], actorReached[i] and actorFrozen[i];
     * opcode 0 sizes all five to the same count, and opcode 4 and stop null them together.
     */
    public static Creature[] actors;
    /**
     * Script id held by each slot, such as -5; indexOfActor and findActor turn a script id back
     * into its slot.
     */
    public static int[] actorIds;
    /**
     * Target point for each slot. Opcode 7 skips a slot whose x is -1 or less, and opcode 14 skips
     * one whose y is -1 or less; opcode 2 writes -1 into y.
     */
    public static FixedVector[] actorTargets;
    /**
     * Completion flags for the waiting opcodes 7, 10 and 14; they persist across calls until
     * clearReached resets all of them.
     */
    public static boolean[] actorReached;
    /**
     * Slots marked by opcode 12; opcode 4 does not kill these outright but sends them through its
     * layer checks.
     */
    public static boolean[] actorFrozen;
    /**
     * True while opcode 8 shows text; draw paints nothing otherwise.
     */
    public static boolean textVisible;
    /**
     * Id of the loaded dialogue string; start sets it to -1 so the first opcode 8 always loads its
     * text.
     */
    public static int textId;
    /**
     * Speaker code of the current opcode 8, passed to setActorPose.
     */
    public static int poseCode;
    /**
     * Wrapped lines of the current text; draw shows two of them, starting at textLineIndex.
     */
    public static String[] textLines;
    public static AnimatedSprite portrait;
    /**
     * Set by opcode 11 and cleared by opcode 0, so 11 must come after the setup opcode; opcode 4
     * ends the game when it is set.
     */
    public static boolean exitOnFinish;
    /**
     * Countdown for opcode 17; -1 means idle, so the next opcode 17 loads its operand.
     */
    public static int waitTicks;
    /**
     * Set by opcode 18; when set, draw moves the dialogue box to y 20.
     */
    public static boolean altLayout;
    /**
     * Width of the dialogue box, taken from an image size in opcode 8; draw uses it to center the
     * box and place the portrait, and the text is wrapped to it less 30.
     */
    public static int boxWidth = 0;
    /**
     * Creature most recently spawned by opcode 0; stop disposes it.
     */
    public static Creature spawnTemp;
    /**
     * FurryBoss most recently spawned by opcode 0 or opcode 4; stop disposes it.
     */
    public static FurryBoss spawnTempNpc;
    /**
     * Counts runScript calls since start; the skip key is ignored until the count passes 5.
     */
    public static int tickCount;
    /**
     * First of the two text lines on show; each key press in opcode 8 advances it by 2.
     */
    public static int textLineIndex;

    // each script is a list of opcodes, each followed by its operands
    public static final int[][] scripts = new int[][]
    {
        {
            0, 5, -5, -1, -2, -3, -4,
            9, -1, 1, 2,
            9, -2, 1, 2,
            6, -1, -5, -131072, 0, 6, -2, -5, -163840, 0, 2, -5, 0, 0, 2, -1, 60, 65536, 2, -2, 60, 65536, 2, -3, 0, 0, 2, -4, 0, 0,
            7, 2, -1, -2,
            9, -1, 0, 2,
            9, -2, 0, 2,
            3,
            9, -5, 26, 2,
            9, -3, 4, 2,
            9, -4, 4, 2,
            6, -3, -5, 65536, 0, 6, -4, -5, 131072, 0,
            10, 3, -5, -3, -4,
            9, -5, 0, 2,
            9, -3, 3, 2,
            9, -4, 0, 16,
            8, -3, 81,
            9, -5, 25, 2,
            9, -3, 0, 16,
            8, -5, 82,
            9, -5, 0, 2,
            9, -3, 3, 2,
            8, -3, 83,
            9, -3, 5, 2,
            9, -4, 5, 2,
            10, 2, -3, -4,
            9, -3, 5, -1,
            9, -4, 5, -1,
            9, -1, 25, 2,
            8, -1, 86,
            9, -1, 0, 2,
            9, -3, 4, 2,
            9, -4, 4, 2,
            10, 2, -3, -4,
            9, -3, 3, 2,
            9, -4, 0, 16,
            8, -3, 84,
            9, -1, 32, 2,
            9, -3, 5, 2,
            9, -4, 5, 2,
            10, 3, -1, -3, -4,
            9, -3, 5, -1,
            9, -4, 5, -1,
            9, -1, 32, -1,
            8, -7, 85,
            9, -2, 3, 2,
            2, -2, -600, GameCanvas.screenWidth > GameCanvas.screenHeight ? -196608 : -98304,
            7, 1, -2, 3, 4
        },
        {
            0, 3, -5, -2, -3, 11,
            9, -2, 1, 2,
            6, -2, -5, -163840, 0, 2, -5, -100000, -65536, 2, -2, 60, 65536, 2, -3, 0, 0,
            7, 2, -5, -2,
            9, -2, 0, 2,
            3,
            9, -5, 26, 2,
            9, -3, 4, 2,
            6, -3, -5, 65536, 0,
            10, 2, -5, -3,
            9, -5, 0, 2,
            9, -3, 3, 2,
            8, -3, 89,
            9, -3, 5, 2,
            10, 1, -3,
            3, 4
        },
        {
            0, 4, -5, -2, -8, -9,
            9, -2, 3, 2,
            12, -8, 12, -9, 18,
            1, 6, -8, -5, -131072, -163840, 6, -2, -5, 65536, 0,
            2, -2, 0, 0,
            9, -2, 0, 2,
            14, 1, -8,
            131072, 13, 15, 16, 0, 17, 20,
            8, -7, 87,
            16, 1,
            9, -2, 0, 2,
            9, -5, 0, 2,
            17, 5,
            19, -9, 13, 15, 13, 15, 19, -5,
            8, -7, 88,
            2, -2, 100, 131072, 9, -2, 1, 2,
            7, 1, -2,
            3, 4
        },
        {
            0, 2, -5, -2,
            9, -2, 1, 2,
            6, -2, -5, 294912, 0, 2, -5, 0, 0, 2, -2, 0, 0,
            9, -2, 0, 2,
            3, 19, -2,
            17, 20,
            9, -2, 25, 2,
            8, -2, 90,
            9, -2, 0, 2,
            8, -7, 91,
            9, -2, 25, 2,
            8, -2, 92,
            2, -2, 60, 0,
            9, -2, 1, 2,
            20, -2,
            26, 17, 100, 19, -5, 17, 50,
            3, 4
        },
        {
            0, 4, -5, -1, -2, -3,
            11, 9, -2, 1, 2,
            6, -2, -5, -163840, 0, 2, -5, -60000, -65536, 2, -2, 60, 65536, 2, -3, 0, 0,
            7, 2, -5, -2,
            9, -2, 0, 2,
            3,
            9, -5, 26, 2,
            9, -3, 4, 2,
            6, -3, -5, 65536, 0,
            10, 2, -5, -3,
            9, -5, 0, 2,
            9, -3, 3, 2,
            8, -3, 93,
            9, -3, 0, 16,
            6, -1, -5, 229376, 0,
            9, -1, 3, 2,
            2, -1, -1000, -131072,
            7, 1, -1,
            21, -3,
            9, -3, 2, 2,
            10, 1, -3,
            9, -3, 2, -1,
            9, -1, 25, 2,
            2, -1, 0, 0,
            8, -1, 94,
            9, -1, 0, 2,
            9, -5, 25, 2,
            8, -5, 95,
            9, -1, 25, 2,
            9, -5, 0, 2,
            8, -1, 96,
            9, -1, 0, 2,
            8, -7, 97,
            9, -5, 25, 2,
            8, -5, 98,
            9, -5, 0, 2,
            22, 1,
            2, -2, 30, 32768,
            2, -1, -50, -32768,
            17, 20,
            9, -5, 30, 2,
            9, -1, 30, 2,
            9, -2, 30, 2,
            10, 1, -5,
            9, -5, 30, -1,
            9, -1, 30, -1,
            9, -2, 30, -1,
            22, 2,
            17, 20,
            3, 4
        },
        {
            0, 4, -5, -1, -2, -6,
            12, -6,
            9, -1, 1, 2,
            9, -2, 1, 2,
            6, -1, -5, -131072, 0, 6, -2, -5, -163840, 0, 2, -5, 0, 0, 2, -6, 0, 0, 2, -1, 60, 65536, 2, -2, 60, 65536,
            7, 2, -1, -2,
            9, -1, 0, 2,
            9, -2, 0, 2,
            3,
            1, -6, -30, 229376,
            9, -1, 25, 2,
            8, -1, 99,
            9, -1, 0, 2,
            9, -5, 25, 2,
            8, -5, 100,
            9, -5, 0, 2,
            9, -6, 1, 2,
            8, -6, 101,
            9, -1, 0, 2,
            9, -6, 0, 2,
            9, -5, 25, 2,
            8, -5, 102,
            9, -5, 0, 2,
            9, -6, 1, 2,
            8, -6, 103,
            9, -6, 0, 2,
            9, -1, 3, 2,
            9, -2, 3, 2,
            2, -1, -600, GameCanvas.screenWidth > GameCanvas.screenHeight ? -229376 : -131072,
            2, -2, -600, GameCanvas.screenWidth > GameCanvas.screenHeight ? -196608 : -98304,
            7, 2, -1, -2,
            23, -6, -30, 65536,
            17, 40,
            3, 4
        }
    };

    /**
     * Sets every field back to its zero value without disposing the portrait, the spawned
     * creatures or the actors, which stop does. start then sets waitTicks and textId to -1, which
     * opcodes 17 and 8 rely on.
     */
    public static void reset()
    {
        pc = 0;
        scriptIndex = 0;
        done = false;
        active = false;
        actors = null;
        actorIds = null;
        actorTargets = null;
        actorReached = null;
        actorFrozen = null;
        textVisible = false;
        textId = 0;
        poseCode = 0;
        textLines = null;
        portrait = null;
        exitOnFinish = false;
        waitTicks = 0;
        altLayout = false;
        boxWidth = 0;
        spawnTemp = null;
        spawnTempNpc = null;
        tickCount = 0;
        textLineIndex = 0;
    }

    /**
     * Selects a script and rewinds to its first opcode. In every script here that opcode is 0,
     * which builds the actors, so the actor arrays and the portrait stay as they are until it
     * runs. Flag 128, added here, is cleared again by opcode 4.
     */
    public static void start(int scriptId)
    {
        altLayout = false;
        textVisible = false;
        // -1 lets the first opcode 17 load its own operand as the countdown.
        waitTicks = -1;

        active = true;

        GameState.addFlag(128);
        pc = 0;
        scriptIndex = scriptId;
        done = false;
        textLineIndex = 0;
        textLines = null;
        // -1 matches no text id, so the first opcode 8 always loads and wraps its string.
        textId = -1;
        tickCount = 0;
    }

    /**
     * Draws only while opcode 8 has text showing, so portrait and textLines are set at that point.
     */
    public static void draw(Graphics g)
    {
        if (textVisible)
        {
            // The box sits one selected-font line height below the vertical middle of the screen,
            // unless altLayout pins it near the top.
            int dialogY = GameCanvas.screenHeight / 2 + GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_SELECTED);
            if (altLayout)
            {
                dialogY = 20;
            }
            else
            {
                dialogY += 0;
            }

            // Subtraction binds tighter than the shift, so this is (screenWidth - boxWidth) /
            // 2, which centers a box boxWidth wide.
            GameMenu.drawScrollBox(g, GameCanvas.screenWidth - boxWidth >> 1,
                                dialogY,
                                GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_NORMAL) * 4);
            // The portrait x is (screenWidth - 24 - boxWidth) / 2, which is 12 pixels left of the
            // box's left edge. With screenWidth 240 and boxWidth 200, the box starts at 20 and the
            // portrait at 8.
            portrait.draw(g, GameCanvas.screenWidth - 24 - boxWidth >> 1,
                          dialogY + 12);

            // Sequence 4 comes from speaker code -7 in setActorPose and gets the normal font;
            // every other speaker gets the selected font.
            if (portrait.getAnimation().getSequence() == 4)
            {
                GameCanvas.getInstance().setFont(g, GameCanvas.TEXT_NORMAL);
            }
            else
            {
                GameCanvas.getInstance().setFont(g, GameCanvas.TEXT_SELECTED);
            }

            // Two lines make a page, matching the step of 2 in opcode 8; the bounds check lets the
            // last page hold a single line.
            for (int line = 0; line < 2; line++)
            {
                if (textLineIndex + line < textLines.length)
                {
                    GameCanvas game = GameCanvas.getInstance();
                    String strText = textLines[textLineIndex + line];
                    int textX = (GameCanvas.screenWidth >> 1);
                    // Line n is drawn (n + 1) normal line heights below dialogY. With a line
                    // height of 12 and dialogY 160, the two rows land at 172 and 184.
                    int textY = GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_NORMAL) * line + dialogY
                                + GameCanvas.getInstance().getLineHeight(GameCanvas.TEXT_NORMAL);

                    game.drawText(g, strText, textX, textY, 17, -1);
                }
            }
        }
    }

    /**
     * Returns the actor for a script id, or null when no slot holds it. It scans from the last
     * slot, so with a duplicate id the later slot wins, and it needs the actorIds array that
     * opcode 0 builds.
     */
    public static Creature findActor(int id)
    {
        int i = actorIds.length;

        while (--i >= 0)
            if (actorIds[i] == id)
            {
                return actors[i];
            }

        return null;
    }

    /**
     * Advances the running script by one instruction. The opcodes that wait (1, 7, 10, 14, 15, 17,
     * and 8 until a key is down) leave pc on themselves, so the same instruction runs again on the
     * next call.
     */
    public static void runScript()
    {
        boolean keyDown = false;
        tickCount++;

        // keyDown is true when either of two key codes reports pressed; only opcode 8 reads it, to
        // page and close text.
        if ((!GameCanvas.isKeyPressed(1048576)) && (!GameCanvas.isKeyPressed(16777216)))
        {
            keyDown = false;
        }
        else
        {
            keyDown = true;
        }

        // skip to the last opcode, which ends the script
        if (tickCount > 5 && (GameCanvas.isKeyPressed(4096) || GameCanvas.isKeyPressed(33554432)))
        {
            // tickCount is 1 on the first call after start, so the skip cannot happen during the
            // first five calls.
            pc = scripts[scriptIndex].length - 1;
        }

        int opcode;
        // Opcodes 3 and 4 return from inside the switch, and every other opcode makes the
        // condition false, so the body runs once per call.
        do
        {
            opcode = scripts[scriptIndex][pc];

            switch (opcode)
            {
                // Setup takes the actor count as its operand, then one script id per actor; each
                // id decides whether the slot is spawned fresh or adopted from an existing entity.
                case 0:
                {
                    exitOnFinish = false;
                    // A new portrait is made on every setup; opcode 8 sets its sequence and draw
                    // paints it.
                    portrait = new AnimatedSprite(225, 0, true, 7);
                    pc++;
                    int actorCount = scripts[scriptIndex][pc];
                    actors = new Creature[actorCount];
                    actorIds = new int[actorCount];
                    actorTargets = new FixedVector[actorCount];
                    actorReached = new boolean[actorCount];
                    actorFrozen = new boolean[actorCount];
                    pc++;

                    for (int i = 0; i < actorCount; i++)
                    {

                        // Each id must be one of these cases, and for -9 an entity on that layer
                        // must exist, because the steps after the switch use the slot.
                        switch (scripts[scriptIndex][pc])
                        {
                            case -10:
                            case -2:
                            {
                                spawnTemp = new Creature();
                                spawnTemp.init(GameState.level, 0, 0, 0, 900000, 0, 0, 0, 0, 0, null);
                                int poolId = EntityManager.addEntity(spawnTemp);
                                // The slot takes the pooled entity at the index that addEntity
                                // returns.
                                actors[i] = EntityManager.entities[poolId];
                                actors[i].loadAnimation(190);
                                actors[i].behaviorType = 2;
                                actors[i].setLayer(1);
                            }
                            break;

                            case -9:
                                // Adopts the first pooled entity, in pool order, whose layer
                                // matches, stops it and leaves the loop.
                                for( int k = 0; k < EntityManager.getEntityCount(); k++ )
                                {
                                    if( EntityManager.entities[k].layer == XITE_NPC_STAGE )
                                    {
                                        EntityManager.entities[k].stop();
                                        actors[i] = EntityManager.entities[k];
                                        break;
                                    }
                                }
							break;

                            case -8:
                            {
                                spawnTemp = new Creature();
								spawnTemp.init(GameState.level, 0, 0, SKIRT_FIRE_BALL_STAGE, 900000, 0, 0, 0, 0, 0, null);

								int poolId = EntityManager.addEntity(spawnTemp);
								actors[i] = EntityManager.entities[poolId];
								// The new -8 body becomes the Player target by its pool index.
								Player.targetId = poolId;
                            }
                            break;

                            case -6:
                            {
                                spawnTempNpc = new FurryBoss();
                                spawnTempNpc.init(GameState.level, 0, 0, FURRY_NPC_STAGE, 100000, 0, 20, 21, 0, 0, new int[]
                                {
                                    3, 0, -16
                                });
                                int poolId = EntityManager.addEntity(spawnTempNpc);
                                actors[i] = EntityManager.entities[poolId];
                                actors[i].getPosition().y = 1223679;
                                // The boss is placed at a fixed y and at an x offset from the
                                // current stage's x, then given a starting state.
                                actors[i].getPosition().x = EntityManager.getCurrentStage().getPosition().x + 294912;
                                FurryBoss target = (FurryBoss) actors[i];
                                target.state = 14;
                            }
                            break;

                            case -5:
                            {
                                // -5 reuses the current stage entity instead of spawning one, so
                                // opcode 4 never kills this slot.
                                actors[i] = EntityManager.getCurrentStage();
                            }
                            break;

                            case -4:
                            case -3:
                            {
                                spawnTemp = new Creature();
                                spawnTemp.init(GameState.level, 0, 0, 14, 100000, 0, 0, 0, 0, 0, null);
                                int poolId = EntityManager.addEntity(spawnTemp);
                                actors[i] = EntityManager.entities[poolId];
                                actors[i].loadAnimation(200);
                                actors[i].animator.setSequence(0);
                                actors[i].behaviorType = 16;
                                actors[i].setLayer(1);
                            }
                            break;

                            case -1:
                            {
                                spawnTemp = new Creature();
                                spawnTemp.init(GameState.level, 0, 0, 0, 100000, 0, 0, 0, 0, 0, null);
                                int poolId = EntityManager.addEntity(spawnTemp);
                                actors[i] = EntityManager.entities[poolId];
                                actors[i].loadAnimation(191);
                                actors[i].behaviorType = 2;
                                actors[i].setLayer(1);
                            }
                            break;
                        }

                        // Every slot, whether spawned or adopted, has its center cleared and its
                        // angular speed set to zero, then is advanced once.
                        actors[i].getCenter().reset();
                        actors[i].setAngularSpeed(0);
                        actors[i].advance();

                        // pc still points at this id, so the id is read here and only then stepped
                        // over.
                        actorIds[i] = scripts[scriptIndex][pc];
                        // The first target is the actor's own position, so opcodes 7 and 14 have a
                        // real target before any opcode 2 or 6 changes it.
                        actorTargets[i] = new FixedVector(actors[i].getPosition());
                        pc++;
                    }
                }
                break;
                // Takes three operands: id, push and distance. The push, shifted left 5 into
                // center.x, is applied again on each call while the actor is still within the
                // distance of its target x; once it is farther away, the push is cleared and the
                // script moves on. For 1, -6, -30, 229376 the push is -960 until the gap exceeds
                // 229376.
                case 1:
                {
                    int startPc = pc;
                    pc++;
                    int actorIndex = indexOfActor(scripts[scriptIndex][pc]);
                    pc++;
                    int dx = scripts[scriptIndex][pc] << 5;
                    pc++;
                    int threshold = scripts[scriptIndex][pc];
                    actors[actorIndex].getCenter().x = dx;

                    if (Math.abs(actorTargets[actorIndex].x - actors[actorIndex].getPosition().x) > threshold)
                    {
                        pc++;
                        actors[actorIndex].getCenter().x = 0;
                    }
                    else
                    {
                        pc = startPc;
                        return;
                    }
                }
                break;

                // Takes three operands: id, speed and x offset. The speed becomes the angular
                // speed and, when nonzero, puts the actor in actionState 1. The target becomes the
                // current x plus the offset, so 2, -1, 60, 65536 aims -1 at 65536 beyond where it
                // stands.
                case 2:
                {
                    pc++;
                    int nSel = indexOfActor(scripts[scriptIndex][pc]);

                    // nSel and vcSelect resolve the same id, one as a slot index and one as an
                    // actor.
                    Creature vcSelect = findActor(scripts[scriptIndex][pc]);
                    pc++;

                    vcSelect.setAngularSpeed(scripts[scriptIndex][pc]);
                    // The speed is also kept in direction, which opcode 7 doubles, and from which a
                    // creature in state 1 rolls at direction << 10 on each update.
                    vcSelect.direction = scripts[scriptIndex][pc];

                    if (vcSelect.direction != 0)
                    {
                        vcSelect.actionState = 1;
                    }

                    pc++;
                    actorTargets[nSel].x = vcSelect.getPosition().x + scripts[scriptIndex][pc];
                    // A y of -1 takes this slot out of opcode 14's checks until opcode 6 sets a
                    // real y.
                    actorTargets[nSel].y = -1;
                    pc++;
                }
                break;

                // Ends the call with pc past the opcode, so the script resumes on the next call;
                // the effect is a pause of one call.
                case 3:
                {
                    pc++;
                    return;
                }

                // Finishes the script: it resets the stage animation, overlay, camera, active
                // state, softkeys and flag 128, then deals with each actor by the rules below.
                case 4:
                {
                    Player.comboUnlocked = true;

                    EntityManager.getCurrentStage().animator.setSequence(0);

                    EntityManager.clearOverlay();
                    Camera.follow(EntityManager.getCurrentStage(), false);
                    EntityManager.setActive(false);
                    GameCanvas.getInstance().setSoftkeyLabels("", "");

                    GameState.clearFlag(128);
                
                    for (int i = 0; i < actors.length; i++)
					{
						// A slot is killed unless it holds the current stage or was frozen by
						// opcode 12; kept slots are then handled by their layer.
						if (actors[i] != EntityManager.getCurrentStage() && !actorFrozen[i] )
						{
							actors[i].isDead = true;
						}
						else if( actors[i].layer == FURRY_NPC_STAGE )
						{
							// The stage position becomes tile coordinates by dividing by 32 and
							// then shifting right 10. For example, x 294912 gives 9216 and then
							// tile 9; the replacement boss is spawned at tileX + 1 and tileY - 4.
							int tileX = EntityManager.getCurrentStage().getPosition().x / 32 >> 10;
							int tileY = EntityManager.getCurrentStage().getPosition().y / 32 >> 10;
							actors[i].isDead = true;
							spawnTempNpc = new FurryBoss();
							spawnTempNpc.init(GameState.level, tileX + 1, tileY - 4, FURRY_NPC_STAGE, 100000, 0, 20, 21, 0, 0, new int[]
							{
								3, 0, -16
							});
							EntityManager.addEntity(spawnTempNpc);
						}
						else if( actors[i].layer == XITE_NPC_STAGE )
						{
							actors[i].actionState = 17;
						}
						else if( actors[i].layer == SKIRT_FIRE_BALL_STAGE )
						{
							actors[i].getCenter().x = 0;
							actors[i].getCenter().y = 0;
							actors[i].setAngularSpeed(0);
							actors[i].setMaxSpeed(5000000L);
							actors[i].getPosition().x = 237893;
							actors[i].getPosition().y = 5064639;
							actors[i].clearPending();
						}
						else
						{
							// Any other kept actor returns to actionState 0.
							actors[i].actionState = 0;
						}
					}
                    
                    // With the arrays nulled, indexOfActor, findActor and clearReached can only be
                    // used again after start and a new opcode 0. The portrait is left as it is.
                    done = true;
                    active = false;
                    actors = null;
                    actorIds = null;
                    actorTargets = null;
                    actorReached = null;
                    actorFrozen = null;

                    GameCanvas.getInstance().setPanelState(6);

                    // Only opcode 11, run after this script's setup, sets this.
                    if (exitOnFinish)
                    {
                        GameState.endGame();
                    }
				}
                return;

                // Takes four operands: id, anchor id, dx and dy. Places the actor at the anchor's
                // position plus the offset and makes that point its target in both x and y. For
                // example, 6, -1, -5, -131072, 0 puts -1 at -5's x minus 131072 and at -5's y.
                case 6:
                {
                    pc++;
                    int aidx = indexOfActor(scripts[scriptIndex][pc]);
                    Creature actor = findActor(scripts[scriptIndex][pc]);
                    pc++;
                    Creature anchor = findActor(scripts[scriptIndex][pc]);
                    pc++;
                    actor.getPosition().x = anchor.getPosition().x + scripts[scriptIndex][pc];
                    pc++;
                    actor.getPosition().y = anchor.getPosition().y + scripts[scriptIndex][pc];
                    actorTargets[aidx].x = actor.getPosition().x;
                    actorTargets[aidx].y = actor.getPosition().y;
                    pc++;
                }
                break;

                // Takes a count, then that many ids. Each listed actor is driven toward its target
                // x until it is within 8192, then stopped and marked. The script moves on only
                // once every listed slot whose target x is above -1 is marked, and the opcode
                // always ends the call.
                case 7:
                {
                    int startPc = pc;
                    pc++;
                    int actorCount = scripts[scriptIndex][pc];
                    // This local shadows the static field done.
                    boolean done = true;

                    for (int i = 0; i < actorCount; i++)
                    {
                        pc++;
                        int actorIndex = indexOfActor(scripts[scriptIndex][pc]);
                        Creature actor = actors[actorIndex];
                        if (actorTargets[actorIndex].x > -1)
                        {
                            if (Math.abs(actorTargets[actorIndex].x - actor.getPosition().x) < 8192)
                            {
                                actor.setAngularSpeed(0);
                                actor.direction = 0;
                                actor.actionState = 0;
                                actor.getCenter().reset();
                                actorReached[actorIndex] = true;
                            }
                            else
                            {
                                // direction is not updated, so each tick sets twice the value
                                // from opcode 2 rather than doubling again. For example, 60 is set
                                // as 120 on every call until the actor arrives.
                                actor.setAngularSpeed(actor.direction << 1);
                                actor.restart();
                            }

                            // A slot marked on an earlier call stays marked, so the actors need
                            // not arrive on the same call.
                            if (!actorReached[actorIndex])
                            {
                                done = false;
                            }
                        }
                    }

                    if (done)
                    {
                        // clearReached resets the flags and animation frames of all slots, not
                        // just the listed ones.
                        clearReached();
                        pc++;
                    }
                    else
                    {
                        pc = startPc;
                    }
                }
                return;

                // Takes two operands: speaker code and text id. Each call without keyDown shows
                // the text and repeats the opcode. With keyDown it either pages forward two lines
                // or, on the last page, hides the box and steps past the operands.
                case 8:
                {
                    int startPc = pc;
                    pc++;
                    poseCode = scripts[scriptIndex][pc];
                    setActorPose(poseCode);
                    pc++;

                    // Text is loaded and wrapped again only when the id changes, which also resets
                    // paging to the first line.
                    if (textId != scripts[scriptIndex][pc])
                    {
                        textLineIndex = 0;
                        textId = scripts[scriptIndex][pc];
                        boxWidth = GameCanvas.getInstance().imageSize(GameCanvas.getInstance().resourceId(60), 0, 0, 0);
                        textLines = GameCanvas.getInstance().splitText(GameCanvas.getInstance().getString(textId), GameCanvas.TEXT_SELECTED, boxWidth - 30);
                    }

                    textVisible = true;

                    if (!keyDown)
                    {
                        pc = startPc;
                        return;
                    }

                    // With 5 lines, pages start at 0, 2 and 4; at 4, 4 >= 3, so that press ends
                    // the text. With 3 lines, the press at index 2 ends it, and a single line ends
                    // on the first press.
                    if (textLineIndex >= textLines.length - 2)
                    {
                        pc++;
                        textVisible = false;
                        return;
                    }

                    textLineIndex += 2;
                    pc = startPc;
                }
                return;

                // Takes three operands: id, animation sequence and behaviorType, and applies them
                // at once without waiting.
                case 9:
                {
                    pc++;
                    int actorIndex = indexOfActor(scripts[scriptIndex][pc]);
                    pc++;
                    int sequence = scripts[scriptIndex][pc];
                    pc++;
                    int impactType = scripts[scriptIndex][pc];
                    actors[actorIndex].animator.setSequence(sequence);
                    actors[actorIndex].behaviorType = impactType;
                    pc++;
                }
                break;

                // Takes a count, then that many ids. Waits until every listed actor's animation is
                // on its last two frames (frame 6 or 7 of 8, for example), then clears all flags
                // and moves on.
                case 10:
                {
                    int startPc = pc;
                    pc++;
                    int actorCount = scripts[scriptIndex][pc];
                    boolean done = true;

                    for (int i = 0; i < actorCount; i++)
                    {
                        pc++;
                        int actorIndex = indexOfActor(scripts[scriptIndex][pc]);
                        // An actor out of view is not updated, so its frame is forced to the last
                        // one before the test below; an actor in view plays its animation out.
                        if (!actors[actorIndex].inRange)
                        {
                            actors[actorIndex].animator.setFrame(actors[actorIndex].animator.getFrameCount() - 1);
                        }

                        if (actors[actorIndex].animator.getFrame() >= actors[actorIndex].animator.getFrameCount() - 2)
                        {
                            actorReached[actorIndex] = true;
                        }

                        if (!actorReached[actorIndex])
                        {
                            done = false;
                        }
                    }

                    if (done)
                    {
                        clearReached();
                        pc++;
                    }
                    else
                    {
                        pc = startPc;
                    }
                }
                return;

                // Only valid after opcode 0, which clears this flag again.
                case 11:
                {
                    exitOnFinish = true;
                    pc++;
                }
                break;

                // Takes one operand, an id. Marks that slot so opcode 4 keeps it for its layer
                // rules instead of killing it.
                case 12:
                {
                    pc++;
                    int actorIndex = indexOfActor(scripts[scriptIndex][pc]);
                    actorFrozen[actorIndex] = true;
                    pc++;
                }
                break;

                // Starts the shake that opcode 15 waits for.
                case 13:
                {
                    GameState.enableShake(true);
                    pc++;
                }
                break;

                // Takes a count, then that many id and distance pairs. A slot is marked once its y
                // is more than the distance minus 8192 from its target y; a distance of 131072
                // needs a gap beyond 122880. Slots whose target y is -1, as opcode 2 leaves it,
                // are skipped and never hold the script back.
                case 14:
                {
                    int startPc = pc;
                    pc++;
                    int actorCount = scripts[scriptIndex][pc];
                    boolean done = true;

                    for (int i = 0; i < actorCount; i++)
                    {
                        pc++;
                        int actorIndex = indexOfActor(scripts[scriptIndex][pc]);
                        Creature actor = actors[actorIndex];

                        pc++;

                        int target = scripts[scriptIndex][pc];

                        if (actorTargets[actorIndex].y > -1)
                        {
                            if (Math.abs(actorTargets[actorIndex].y - actor.getPosition().y) > (target - 8192))
                            {
                                actorReached[actorIndex] = true;
                            }

                            if (!actorReached[actorIndex])
                            {
                                done = false;
                            }
                        }
                    }

                    if (done)
                    {
                        clearReached();
                        pc++;
                    }
                    else
                    {
                        pc = startPc;
                    }
                }
                return;

                case 15:
                    // This waits while the shake started by opcode 13 lasts.
                    if (!GameState.shaking)
                    {
                        pc++;
                        break;
                    }
                    return;

                // An operand of 0 calls setActive(true), and any other value calls
                // setActive(false); opcode 4 always leaves it false.
                case 16:
                {
                    pc++;
                    if (scripts[scriptIndex][pc] == 0)
                    {
                        EntityManager.setActive(true);
                    }
                    else
                    {
                        EntityManager.setActive(false);
                    }

                    pc++;
                }
                break;

                // Takes one operand, a tick count. When waitTicks is -1 it is loaded from the
                // operand; each visit then counts it down and rewinds pc to this opcode. With 17,
                // 20, calls 1 to 20 count from 20 down to 0, and call 21 skips the operand and
                // sets waitTicks back to -1.
                case 17:
                {
                    pc++;
                    if (waitTicks < 0)
                    {
                        waitTicks = scripts[scriptIndex][pc];
                    }
                    if (waitTicks > 0)
                    {
                        waitTicks--;
                        // Undoes the operand step, leaving pc on the opcode.
                        pc--;
                    }
                    else if (waitTicks == 0)
                    {
                        pc++;
                        waitTicks = -1;
                    }
                }
                break;

                // An operand of 0 clears altLayout; any other value sets it.
                case 18:
                {
                    pc++;
                    int v = scripts[scriptIndex][pc];
                    if (v == 0)
                    {
                        altLayout = false;
                    }
                    else
                    {
                        altLayout = true;
                    }

                    pc++;
                }
                break;

                // Takes one operand, an id. Points the camera at that actor and ends the call.
                case 19:
                    pc++;

                    int actorIndex = indexOfActor(scripts[scriptIndex][pc]);
                    Camera.follow(actors[actorIndex], false);
                    pc++;

                    return;

                // Takes two operands: id and delay. Pauses the actor and stores the delay as its
                // minDelay.
                case 20:
                {
                    pc++;
                    int pausedIndex = indexOfActor(scripts[scriptIndex][pc]);
                    pc++;

                    actors[pausedIndex].isPaused = true;
                    actors[pausedIndex].minDelay = scripts[scriptIndex][pc];
                    pc++;

                }
                break;

                // Takes one operand, an id. Pushes the actor with an impulse scaled up from (-200,
                // -1800) and switches it to sequence 2.
                case 21:
                {
                    pc++;
                    int impulseIndex = indexOfActor(scripts[scriptIndex][pc]);
                    FixedVector impulse = new FixedVector(-200, -1800);
                    actors[impulseIndex].addImpulse(impulse.scaleUp());
                    actors[impulseIndex].animator.setSequence(2);
                    pc++;
                }
                break;

                // Takes one operand. 1 shows the overlay at the stage's screen position with y
                // less 24, 2 rewinds it and 0 clears it; other values only step past. Opcode 4
                // clears the overlay as well.
                case 22:
                {
                    pc++;
                    int center = scripts[scriptIndex][pc];

                    if (center == 1)
                    {
                        EntityManager.showOverlay(EntityManager.getCurrentStage().screenPos.x,
                                           EntityManager.getCurrentStage().screenPos.y - 24);
                    }

                    if (center == 2)
                    {
                        EntityManager.rewindOverlay();
                    }

                    if (center == 0)
                    {
                        EntityManager.clearOverlay();
                    }

                    pc++;
                }
                break;

                // Consumes three operands; the second, shifted left 5, goes into the actor's
                // center.y, so 23, -6, -30, 65536 sets it to -960.
                case 23:
                {
                    pc++;
                    int chaseIndex = indexOfActor(scripts[scriptIndex][pc]);
                    pc++;
                    int altitude = scripts[scriptIndex][pc] << 5;
                    actors[chaseIndex].getCenter().y = altitude;
                    pc++;
                    int powerUp = scripts[scriptIndex][pc];
                    pc++;
                }
                break;
            }
        }
        while ((opcode == 3) || (opcode == 4));
    }

    /**
     * Returns the slot index for a script id, or -1 when it is absent. Callers index the arrays
     * with the result, so the id must appear in the setup list. Like findActor, it scans from the
     * end.
     */
    public static int indexOfActor(int id)
    {
        int i = actorIds.length;

        while (--i >= 0)
            if (actorIds[i] == id)
            {
                return i;
            }

        return -1;
    }

    /**
     * True from start until opcode 4 or stop.
     */
    public static boolean isRunning()
    {
        return active;
    }

    /**
     * Resets every slot's flag and rewinds every actor's animation to frame 0, including actors
     * that were not part of the wait that just finished; every slot must hold an actor.
     */
    public static void clearReached()
    {
        int i = actorReached.length;
        while (--i >= 0)
        {
            actors[i].animator.setFrame(0);
            actorReached[i] = false;
        }
    }

    /**
     * Maps a speaker id to the portrait type. Codes not listed give -1.
     */
    public static void setActorPose(int code)
    {
        int poseType = -1;
        switch (code)
        {
            case -10:
            case -2:
                poseType = 2;

                break;

            // -7 appears only as a speaker in opcode 8 and never in a setup list, so it has a pose
            // but no actor.
            case -7:
                poseType = 4;

                break;

            case -6:
                poseType = 5;

                break;

            case -5:
                poseType = 0;

                break;

            case -4:
            case -3:
                poseType = 3;

                break;

            case -1:
                poseType = 1;

                break;
        }

        // Needs the portrait made by opcode 0. Sequence 4 is the value draw checks to pick the
        // normal font.
        portrait.getAnimation().setSequence(poseType);
    }

    /**
     * Can be called at any point. Disposes the portrait, both spawn holders and every non-null
     * actor slot, then nulls all the arrays. Unlike opcode 4, it neither restores the camera nor
     * clears flag 128.
     */
    public static void stop()
    {
        if (portrait != null)
        {
            portrait.dispose();
        }
        portrait = null;
        textVisible = false;
        altLayout = false;
        waitTicks = -1;
        active = false;
        pc = 0;
        done = true;
        textLineIndex = 0;
        textLines = null;
        textId = -1;
        if (spawnTemp != null)
        {
            spawnTemp.dispose();
        }
        spawnTemp = null;
        if (spawnTempNpc != null)
        {
            spawnTempNpc.dispose();
        }
        spawnTempNpc = null;
        if (actors != null)
        {
            // actorTargets is cleared slot by slot alongside actors, which is sound because opcode
            // 0 sized both to the same count.
            for (int i = 0; i < actors.length; i++)
            {
                if (actors[i] != null)
                {
                    actors[i].dispose();
                }
                actors[i] = null;
                actorTargets[i] = null;
            }
        }

        actors = null;
        actorIds = null;
        actorTargets = null;
        actorReached = null;
        actorFrozen = null;
    }
}
