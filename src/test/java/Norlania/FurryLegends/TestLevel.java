package Norlania.FurryLegends;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A 64 x 12 level with a solid floor on row 10 and the given object records, loaded by LevelLoader
 * the way the game loads one (states 0 to 7 of advance, then the camera snap of state 8).
 */
final class TestLevel {
  static final int WIDTH = 64, HEIGHT = 12, FLOOR_ROW = 10;

  static Player load(short[]... objects) throws IOException {
    ResetManager.resetAll();
    // The host's part: one blank frame (frame 4, after blank ones that a fresh animation steps back
    // into) for every sequence of every sprite region, a stage with effects, a screen.
    SceneLoader.initLoader();
    FrameSet blank = new FrameSet(false);
    blank.vertexX = new short[128];
    Arrays.fill(blank.vertexX, (short) 4);
    blank.frames = new short[256];
    blank.flags = new short[2];
    Arrays.fill(SceneLoader.regionSlots, blank);
    Menu.stageId = 52;
    GameCanvas.screenWidth = 240;
    GameCanvas.screenHeight = 320;
    GameState.init();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(WIDTH);
    out.writeShort(HEIGHT);
    out.write(new byte[WIDTH * HEIGHT * 2]);
    out.writeShort(0);
    out.writeShort(WIDTH);
    for (int col = 0; col < WIDTH; col++) {
      out.writeShort(FLOOR_ROW);
      out.writeShort(col);
      out.writeByte(1);
    }
    out.writeByte(0);
    out.writeByte(objects.length);
    for (short[] record : objects) {
      for (short value : record) out.writeShort(value);
    }
    LevelLoader.rawData = bytes.toByteArray();
    LevelLoader loader = new LevelLoader();
    GameState.setScene(loader, 0);
    for (int state = 0; state < 8; state++) loader.advance();
    Camera.follow(EntityManager.getCurrentStage(), true);
    return EntityManager.getCurrentStage();
  }

  static short[] record(int row, int col, int type, int... params) {
    short[] record = new short[9];
    record[0] = (short) row;
    record[1] = (short) col;
    record[2] = (short) type;
    for (int i = 0; i < params.length; i++) record[3 + i] = (short) params[i];
    return record;
  }

  private TestLevel() {}
}
