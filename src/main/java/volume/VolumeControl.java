package volume;

import media.TexturePage;

public interface VolumeControl extends TexturePage {
  /**
   * Takes a percentage and returns the level actually applied.
   */
  int setLevel(int percent);
}
