package Norlania.FurryLegends;

import static Norlania.FurryLegends.TestLevel.record;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasTest {
  @Test
  public void fallingBodiesComeToRestOnASolidBodyAndOnTheFloorTiles() throws Exception {
    // The ledge is spawned first: a body only meets bodies of higher slots, so the pair is found
    // from the ledge's side, through the falling player's entry in the dynamic index.
    Player player = TestLevel.load(
        record(7, 3, 65, 1000, 0, 0, 14),  // kind 1 held in place (actionState 14)
        record(4, 3, 64, 1000),
        record(8, 12, 65, 1000));          // kind 1 left to fall
    Creature ledge = EntityManager.entities[0];
    Creature crate = EntityManager.entities[2];
    int ledgeY = ledge.getPosition().y;
    for (int i = 0; i < 60; i++) EntityManager.tick();
    assertEquals(ledgeY, ledge.getPosition().y);
    assertEquals(ledge.minY, player.maxY, 2048);
    assertEquals(TestLevel.FLOOR_ROW * 32 << 10, crate.maxY, 2048);
  }

  @Test
  public void storedDriveIsAddedOnEveryStep() throws Exception {
    Player player = TestLevel.load(record(4, 3, 64, 1000));
    EntityManager.tick();
    int x = player.getPosition().x;
    player.setHorizontalSpeed(165000);
    GameState.level.step(EntityManager.updateOrder);
    int first = player.getCenter().x;
    for (int i = 1; i < 10; i++) GameState.level.step(EntityManager.updateOrder);
    assertTrue(first > 0);
    assertEquals(10 * first, player.getCenter().x);
    assertTrue(player.getPosition().x > x);
  }

  private static Stage body(int... xy) {
    FixedVector[] points = new FixedVector[xy.length / 2];
    for (int i = 0; i < points.length; i++) points[i] = new FixedVector(xy[i * 2], xy[i * 2 + 1]);
    Stage stage = new Stage();
    stage.setup(null, new ShapeModel(points, true), 512, 0);
    return stage;
  }

  @Test
  public void clippingKeepsTheTwoOuterPointsOfAFlatFace() {
    // A plank with a third vertex on its bottom face: all five lie within one unit of the deepest.
    Canvas.reset();
    int[][] points = new int[2][2];
    Stage plank = body(-4096, 0, 0, 0, 4096, 0, 4096, 512, -4096, 512);
    assertEquals(2, new Canvas().clipEdgePoints(0, 1024, 0, plank, points));
    assertArrayEquals(new int[] { -4096, 0 }, points[0]);
    assertArrayEquals(new int[] { 4096, 0 }, points[1]);
  }

  @Test
  public void bothClampedContactPointsKeepTheirOwnPlace() {
    // A narrow box under a wide one: both points on the wide box are clamped onto its face.
    Canvas.reset();
    Stage narrow = body(-2048, 0, 2048, 0, 2048, 4096, -2048, 4096);
    Stage wide = body(-8192, -4096, 8192, -4096, 8192, 100, -8192, 100);
    int[][] onNarrow = new int[2][], onWide = new int[2][];
    assertEquals(2, new Canvas().computeContactPoints(narrow, wide, new FixedVector(0, 1024), 0, onNarrow, onWide));
    assertArrayEquals(new int[] { 2048, 100 }, onWide[0]);
    assertArrayEquals(new int[] { -2048, 100 }, onWide[1]);
  }

  @Test
  public void indexQueryPastTheMarkedWordsFindsNothing() {
    BitMap index = new BitMap(5, 64, 64, 100);
    assertEquals(0, index.collectIndices(130, 1, body(0, 0, 1024, 0, 0, 1024))[0]);
  }

  @Test
  public void singularMatrixInvertsToZero() {
    Matrix2D matrix = new Matrix2D(0, 0, 0, 0);
    matrix.invert();
    assertEquals(0, matrix.xx | matrix.xy | matrix.yx | matrix.yy);
  }
}
