/*
 * Checks play rules on small levels that TestLevel.load builds from records, where a record's
 * second value is the x column (x >> 15 reads it back) and its first the row. Time moves through
 * ticks, which runs Camera.update before EntityManager.tick for each step. Entities are looked up
 * by spawn index in EntityManager.entities, which can run past the record count when one record
 * spawns several bodies. Several tests build a GameCanvas after loading and steer the hero by
 * setting GameCanvas.heldKeys and pressedKeys and calling readInput before each tick; most of them
 * clear the keys afterwards.
 */
package Norlania.FurryLegends;

import static Norlania.FurryLegends.TestLevel.record;
import static org.junit.Assert.*;

import app.HostActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
  private static void ticks(int n) {
    for (int i = 0; i < n; i++) {
      Camera.update();
      EntityManager.tick();
    }
  }

  @Test
  public void aDeathRespawnsThePlayerAtTheLastCheckpointWithFullHealth() throws Exception {
    Player hero = TestLevel.load(record(9, 3, 64, 1000), record(9, 6, 77, 1000, 0, 0, 14));
    new GameCanvas();
    Creature checkpoint = EntityManager.entities[1];
    // The hero stands on the checkpoint for two ticks, then moves 20 columns away, so a respawn
    // there can be told apart from staying put.
    hero.getPosition().x = checkpoint.getPosition().x;
    ticks(2);
    hero.getPosition().x += 20 << 15;
    // A hit of 6 is more than the full health of 3, so the hero dies.
    hero.takeHit(6, hero.getPosition().x, true);
    assertTrue(hero.getHealth() <= 0);
    // 300 ticks leave room for the death and the respawn; the hero comes back at column 6, the
    // checkpoint record's x, with health 3.
    ticks(300);
    assertEquals(3, hero.getHealth());
    assertEquals(6, hero.getPosition().x >> 15);
  }

  @Test
  public void aSwitchTurnsTheGateOfTheSameSpeed() throws Exception {
    TestLevel.load(record(9, 3, 64, 1000), record(9, 3, 72, 1000, 0, 0, 14), record(8, 12, 73, 1000, 2, 1, 14));
    Creature gate = EntityManager.entities[2];
    int heading = gate.getAngle();
    ticks(60);
    // The gate's record starts it in actionState 14; after the switch is turned it is in 9 and
    // engaged, with a new angle.
    assertEquals(9, gate.actionState);
    assertTrue(gate.isEngaged);
    assertNotEquals(heading, gate.getAngle());
  }

  @Test
  public void enemiesChaseAndSwoopAtThePlayerInTheirBand() throws Exception {
    // The chaser's record has 10 where the swooper's below has 11; the hero stands one column away
    // at x 15.
    TestLevel.load(record(9, 15, 64, 1000), record(9, 16, 79, 1000, 0, 30, 10, 2, 2));
    new GameCanvas();
    FurryBoss chaser = (FurryBoss) EntityManager.entities[1];
    ticks(80);
    // getCurrentStage is the hero here, so health below 3 shows the chaser reached and hurt it.
    assertEquals(1, chaser.state);
    assertTrue(EntityManager.getCurrentStage().getHealth() < 3);
    TestLevel.load(record(9, 13, 64, 1000), record(9, 16, 79, 1000, 0, 30, 11));
    new GameCanvas();
    FurryBoss swooper = (FurryBoss) EntityManager.entities[1];
    ticks(80);
    assertEquals(2, swooper.state);
    // y grows downward, so the swooper has risen at least its speed above its origin.
    assertTrue(swooper.getPosition().y <= swooper.origin.y - swooper.speed);
  }

  @Test
  public void platformsRotorsAndTheRisingHazardMoveOnTheirOwn() throws Exception {
    // The rotor record spawns four bodies, entities 2 to 5, which is why the hazard, the fourth
    // record, is entity 6.
    TestLevel.load(record(9, 3, 64, 1000), record(6, 10, 65, 1000, 0, 30, 5, 2, 3), record(6, 20, 67, 1000, 0, 2, 2),
        record(11, 30, 93, 1000, 0, 0, 17, 20));
    Creature platform = EntityManager.entities[1], arm = EntityManager.entities[2], hazard = EntityManager.entities[6];
    int heading = arm.getAngle(), hazardY = hazard.getPosition().y;
    ticks(60);
    // It goes left by speed, turns, and comes back toward origin + distance.
    assertTrue(platform.isReturning && platform.getPosition().x >= platform.origin.x - platform.speed
        && platform.getPosition().x < platform.origin.x);
    // The arm turns about its origin without moving: positions agree at 1 << 10 precision while
    // the angle changes.
    assertEquals(arm.origin.x >> 10, arm.getPosition().x >> 10);
    assertNotEquals(heading, arm.getAngle());
    // A smaller y means the hazard has risen.
    assertTrue(hazard.getPosition().y < hazardY);
  }

  @Test
  public void aWeightOnOneLiftPanLowersItAndRaisesItsPartner() throws Exception {
    // The weight is spawned above the first pan at x 10 and falls onto it; both lift records share
    // the value 1.
    TestLevel.load(record(9, 3, 64, 1000), record(9, 10, 94, 1000, 0, 30, 18, 1), record(9, 16, 94, 1000, 0, 30, 18, 1),
        record(4, 10, 65, 1000));
    // Each lift record spawns several bodies, so the two pans are entities 4 and 8.
    Creature pan = EntityManager.entities[4], partner = EntityManager.entities[8];
    ticks(160);
    // After 160 ticks the loaded pan sits 32 units of 1 << 10 below its origin and the partner 32
    // above: equal and opposite travel.
    assertEquals((pan.origin.y >> 10) + 32, pan.getPosition().y >> 10);
    assertEquals((partner.origin.y >> 10) - 32, partner.getPosition().y >> 10);
  }

  @Test
  public void dashingIntoTheThreeMinionsTakesTheBossThroughItsStages() throws Exception {
    Player hero = TestLevel.load(record(9, 3, 64, 1000), record(6, 6, 95, 1000, 0, 20, 21));
    new GameCanvas();
    FurryBoss boss = (FurryBoss) EntityManager.entities[4];
    GameState.counter = 4; // its four thrown enemies are out, so it attacks by charge and drop only
    // A fixed seed makes every draw from CollisionChecks.random the same on each run, so the fight
    // repeats.
    CollisionChecks.random = new java.util.Random(1);
    hero.comboIndex = 0;
    int[] stages = new int[3];
    // Stops at the last stage's closing effect, after which the boss dies and the level ends.
    for (int i = 0; i < 3000 && boss.savedState != 12; i++) {
      int target = hero.attackTarget;
      int dx = boss.getPosition().x - hero.getPosition().x;
      // Walks toward the boss until within 16 << 10 units, with one held mask when the boss is to
      // the right and another when it is to the left.
      GameCanvas.heldKeys = Math.abs(dx) < 16 << 10 ? 0 : dx > 0 ? 131136 : 65552;
      // Presses fire only while the hero is idle (state 0) and its attackTarget is 1, 2 or 3.
      GameCanvas.pressedKeys = hero.state == 0 && target > 0 && target < 4 ? 1048576 : 0;
      hero.readInput();
      ticks(1);
      // Counts ticks spent in boss states 11 and 12 at indexes 1 and 2; index 0 is never written.
      if (boss.state > 10 && boss.state < 13) stages[boss.state - 10]++;
    }
    assertTrue(stages[1] > 0 && stages[2] > 0);
    assertEquals(12, boss.savedState);
  }

  @Test
  public void walkingIntoAGroupTriggerBringsOutItsDeadGroup() throws Exception {
    // Level 39's group: the trigger (p3 1: it never moves) and an enemy tagged dead (p4 -1).
    Player hero = TestLevel.load(record(9, 3, 64, 1000), record(8, 6, 88, 1), record(9, 6, 89, 1, 0, 0, 14),
        record(8, 9, 88, 1, -1), record(9, 9, 79, 1000, 0, 30, 10, 1, 1));
    new GameCanvas();
    Creature trigger = EntityManager.entities[1];
    FurryBoss enemy = (FurryBoss) EntityManager.entities[2];
    int triggerY = trigger.getPosition().y;
    ticks(60);
    // After 60 ticks with the hero far off, the enemy is still dead and the trigger is not
    // engaged.
    assertTrue(enemy.isDead && !trigger.isEngaged);
    // Walks right for at most 60 ticks, stopping once the trigger engages.
    for (int i = 0; i < 60 && !trigger.isEngaged; i++) {
      GameCanvas.heldKeys = 131136;
      hero.readInput();
      ticks(1);
    }
    GameCanvas.heldKeys = 0;
    assertEquals(triggerY, trigger.getPosition().y);
    // Engaging the trigger brings the enemy back, and 60 ticks later it is in state 0.
    assertFalse(enemy.isDead);
    ticks(60);
    assertEquals(0, enemy.state);
  }

  @Test
  public void aGroupTagReachesABodySpawnedPastTheRecordCount() throws Exception {
    // The rotor's four arms put the tagged enemy at entity 5 of four records.
    TestLevel.load(record(9, 3, 64, 1000), record(6, 20, 67, 1000, 0, 2, 2), record(8, 9, 88, 1, -1),
        record(9, 9, 79, 1000, 0, 30, 10, 1, 1));
    Creature enemy = EntityManager.entities[5];
    // The group number and the dead tag still reach the enemy at entity 5, though its record is
    // the fourth.
    assertEquals(1, enemy.getGroup());
    assertTrue(enemy.isDead);
  }

  @Test
  public void aLevelWithTwoBoardsGivesEachAStageAndStartsOnTheFirst() throws Exception {
    Player hero = TestLevel.load(record(9, 3, 64, 1000), record(9, 10, 64, 1000));
    // The first board record becomes the hero that load returns, at entity 0, and stage 1 is the
    // second board at entity 1.
    assertSame(EntityManager.entities[0], hero);
    assertSame(EntityManager.entities[1], EntityManager.getStages()[1]);
  }

  @Test
  public void theLaserHurtsInItsBeamAndTheThrowerThrowsAtThePlayer() throws Exception {
    // Level 44's upper emitter: a beam down 7 tiles at 200 a tick, lit for 3 s, then dark for 3 s.
    Player hero = TestLevel.load(record(9, 20, 64, 1000), record(3, 20, 79, 1000, 4, 200, 15, 3, 7));
    new GameCanvas();
    // The emitter record spawns the laser at entity 2 along with its partner.
    FurryBoss laser = (FurryBoss) EntityManager.entities[2];
    ticks(40);
    // The hero stands in the emitter's column, x 20, six rows below it, so 40 ticks in the beam
    // hurt it.
    assertTrue(hero.getHealth() < 3);
    assertTrue(laser.state == 0 && laser.partner.isDead);
    // Level 39's thrower, with the ranges the game takes from the screen, throws at frame 5.
    TestLevel.load(record(9, 14, 64, 1000), record(9, 18, 79, 1000, 0, 30, 12, 4, 4));
    // Screen size times 32/24: a screen 240 wide, for example, gives a range of 320.
    GameCanvas.horizontalRange = GameCanvas.screenWidth * 32 / 24;
    GameCanvas.verticalRange = GameCanvas.screenHeight * 32 / 24;
    FurryBoss thrower = (FurryBoss) EntityManager.entities[2];
    // Each of the 64 vertexX pairs is (0, 9), so whichever sequence the thrower plays runs through
    // frame 5; all frame data stays zero.
    FrameSet frames = new FrameSet(false);
    frames.vertexX = new short[128];
    for (int i = 0; i < 128; i += 2) frames.vertexX[i + 1] = 9;
    frames.frames = new short[1024];
    thrower.animator.spriteData = frames;
    ticks(20);
    assertTrue(thrower.partner.isEngaged);
    // The thrown partner is over 32 << 10 units left of the thrower at x 18, toward the hero at x
    // 14.
    assertTrue(thrower.partner.getPosition().x < thrower.getPosition().x - (32 << 10));
  }

  @Test
  public void dashingIntoAStackStunsThePlayerUntilTheLeverArmFallsOnItsBlock() throws Exception {
    // Level 40's stack of three under a lever arm tethered over its hidden round block, which is
    // too light to be flung (power 10), so the camera comes back to the player.
    Player hero = TestLevel.load(record(9, 14, 64, 1000), record(7, 20, 84, 1000, 0, 0, 7),
        record(5, 22, 83, 1000, 2, 0, 8), record(9, 22, 85, 10, 0, 0, 14));
    new GameCanvas();
    Creature stack = EntityManager.entities[1];
    // Dashes right, pressing fire whenever the hero is idle, for at most 200 ticks or until the
    // hero is stunned.
    for (int i = 0; i < 200 && !hero.stunned; i++) {
      hero.comboIndex = 0;
      GameCanvas.heldKeys = 131136;
      GameCanvas.pressedKeys = hero.state == 0 ? 1048576 : 0;
      hero.readInput();
      ticks(1);
    }
    GameCanvas.heldKeys = GameCanvas.pressedKeys = 0;
    // The hit stack has stopped being solid by the time the hero is stunned.
    assertTrue(hero.stunned && !stack.solid);
    // The stun must end within 400 ticks, and the camera must return to the hero within 200 more.
    for (int i = 0; i < 400 && hero.stunned; i++) ticks(1);
    assertFalse(hero.stunned);
    for (int i = 0; i < 200 && Camera.getTarget() != hero; i++) ticks(1);
    assertSame(hero, Camera.getTarget());
  }

  @Test
  public void strikingAGoalPlaysItsSceneAndTheSceneCompletesTheLevel() throws Exception {
    // A goal that a strike opens (state 16); the scene's speakers walk in before they talk.
    Player hero = TestLevel.load(record(9, 3, 64, 1000), record(8, 8, 99, 1000, 0, 0, 16));
    new GameCanvas();
    Robolectric.setupActivity(HostActivity.class);
    GameMenu.init();
    hero.comboIndex = 0;
    boolean played = false;
    // Runs until GameState leaves mode 0, or for at most 600 updates; mode 3 is what a completed
    // level leaves.
    for (int i = 0; i < 600 && GameState.getMode() == 0; i++) {
      // fire strikes, then moves the scene's lines on
      GameCanvas.pressedKeys = hero.state == 0 || Session.isRunning() ? 1048576 : 0;
      GameState.update();
      // Set once script 1 has been seen running after any update.
      played |= Session.isRunning() && Session.scriptIndex == 1;
    }
    GameCanvas.pressedKeys = 0;
    assertTrue(played);
    assertEquals(3, GameState.getMode());
  }

  @Test
  public void aSceneWaitsWhileItsActorsInViewPlayTheirAnimations() throws Exception {
    Player hero = TestLevel.load(record(9, 3, 64, 1000), record(8, 8, 99, 1000, 0, 0, 16));
    new GameCanvas();
    Robolectric.setupActivity(HostActivity.class);
    GameMenu.init();
    for (int i = 1; i < 128; i += 2) hero.animator.spriteData.vertexX[i] = 7; // four frames each
    hero.comboIndex = 0;
    int held = 0;
    for (int i = 0; i < 600 && GameState.getMode() == 0; i++) {
      GameCanvas.pressedKeys = hero.state == 0 || Session.isRunning() ? 1048576 : 0;
      int pc = Session.pc;
      // A script entry of 10 at pc is the wait under test; held counts updates that ended with pc
      // still on it.
      boolean waiting = Session.isRunning() && Session.scripts[Session.scriptIndex][pc] == 10;
      GameState.update();
      if (waiting && Session.isRunning() && Session.pc == pc) held++;
    }
    GameCanvas.pressedKeys = 0;
    assertTrue(held > 0);
    assertEquals(3, GameState.getMode());
  }

  @Test
  public void theViewStaysRightOfTheScenesCounterAtTheLeftEdge() throws Exception {
    Player hero = TestLevel.load(record(9, 3, 64, 1000));
    // With the scene's counter at 5, following the hero near the left edge at x 3 must leave the
    // view at 5 * Clock.timeScale.
    GameState.getScene().counter = 5;
    Camera.follow(hero, true);
    assertEquals(5 * Clock.timeScale, Camera.getViewX());
  }
}
