/*
 * Volume control for one player that maps a 0 to 100 level onto a logarithmic MediaPlayer volume
 * and announces each change to the player's listeners.
 */
package volume;

import media.AndroidPlayer;

public class VolumeControlImpl implements VolumeControl { 
  private AndroidPlayer player;
  private int level = 100;
  private boolean muted = false;

  public VolumeControlImpl(AndroidPlayer player) { this.player = player; }

  private void applyVolume() {
    float fv = 0F;
    if (!muted) {
      fv = level * 0.01F;
      // ln(1 + p(e-1)) maps 0 to 0 and 1 to 1. Example: 50% gives ln(1.859), about 0.62.
      fv = (float)Math.log(1 + fv * (Math.E-1));
    }
    player.player.setVolume(fv,fv);
    player.notifyListeners("volumeChanged");
  }

  @Override
  public int setLevel(int percent) {
    // Out-of-range values are clamped, so 150 becomes 100; an unchanged level skips the volume
    // update and the notice.
    if (percent<0) percent = 0;
    if (percent>100) percent = 100;
    if (level!=percent) {
      level = percent;
      applyVolume();
    }
    return percent;
  }
}
