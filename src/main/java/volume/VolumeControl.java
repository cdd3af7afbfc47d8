/*
 * Control that sets playback volume as a percentage and returns the level applied.
 */
package volume;

import media.Control;

public interface VolumeControl extends Control {
  int setLevel(int percent);
}
