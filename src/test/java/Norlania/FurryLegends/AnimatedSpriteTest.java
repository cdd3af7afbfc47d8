package Norlania.FurryLegends;

import static org.junit.Assert.*;

import org.junit.Test;

public class AnimatedSpriteTest {
  @Test
  public void sequenceStepsEachFrameForItsDurationThenLoopsOrFinishes() {
    // Region 200: sequence 0 is frames 0-1, sequence 1 frames 2-4; frame i lasts durations[i] ticks.
    FrameSet set = new FrameSet(false);
    set.vertexX = new short[] { 0, 1, 2, 4 };
    set.frames = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0 };
    set.flags = new short[] { 0, 0 };
    set.frameIndex = new short[0];
    SceneLoader.initLoader();
    SceneLoader.regionSlots[200 - 189] = set;

    // Played once, as GameMenu plays its frame animation.
    AnimatedSprite sprite = new AnimatedSprite(200, 1, false, 6);
    int[] frames = new int[4];
    for (int i = 0; i < frames.length; i++) {
      sprite.update();
      frames[i] = sprite.getAnimation().getFrame();
    }
    assertArrayEquals(new int[] { 0, 1, 2, 2 }, frames);
    assertFalse(sprite.finished);
    sprite.update();
    assertTrue(sprite.finished);

    // Looping from frame 0: sequence 0's frames last no tick each.
    sprite.setAnimation(0, 0);
    frames = new int[4];
    for (int i = 0; i < frames.length; i++) {
      sprite.update();
      frames[i] = sprite.getAnimation().getFrame();
    }
    assertArrayEquals(new int[] { 1, 0, 1, 0 }, frames);
  }
}
