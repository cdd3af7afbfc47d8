/*
 * Checks, under Robolectric, that PlayerFactory turns the name "/sound100" into an AndroidPlayer
 * that plays, reports events to its listeners, clamps volume, releases its MediaPlayer on close,
 * drops looping and rebuilds itself after an error. An unknown name throws IOException. setUp
 * starts the host activity and only then reads AppController.activity for the package name. It
 * then registers media info with ShadowMediaPlayer for the resource URI of the raw sound, so the
 * wrapped MediaPlayer has media to open.
 */
package media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import app.AppController;
import app.HostActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import volume.VolumeControl;

@RunWith(RobolectricTestRunner.class)
public class PlayerFactoryTest {
  /**
   * Event names collected by the listeners in arrival order; JUnit builds a new instance for each
   * test, so each test starts with an empty list.
   */
  private final List<String> events = new ArrayList<>();

  @Before
  public void setUp() {
    Robolectric.setupActivity(HostActivity.class);
    // the host's part: the media info of the raw sound
    int id = AppController.getRawId("/sound100");
    // Registers a 150 ms duration with no preparation delay for the URI made from the package name
    // and the id that getRawId gives for "/sound100".
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://" + AppController.activity.getPackageName() + "/" + id),
        new ShadowMediaPlayer.MediaInfo(150, 0));
  }

  @Test
  public void rawSoundPlaysStopsAndCloses() throws Exception {
    Player p = PlayerFactory.createPlayer("/sound100");
    p.addListener((player, event, data) -> events.add(event));
    p.start();
    // player is the wrapped android MediaPlayer, reached through the AndroidPlayer cast.
    assertTrue(((AndroidPlayer) p).player.isPlaying());
    p.stop();
    p.close();
    // Each of the three calls fires exactly one event, in call order.
    assertEquals(List.of("started", "stopped", "closed"), events);
  }

  @Test(expected = IOException.class)
  public void unknownNameFails() throws Exception {
    PlayerFactory.createPlayer("/nosuchsound");
  }

  @Test
  public void volumeClampsAndApplies() throws Exception {
    AndroidPlayer p = (AndroidPlayer) PlayerFactory.createPlayer("/sound100");
    p.addListener((player, event, data) -> events.add(event));
    VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
    // -20 clamps to 0 and 250 clamps to 100; level 0 maps to MediaPlayer volume 0f and 100 to 1f,
    // checked on the left and right channel in turn.
    assertEquals(0, volume.setLevel(-20));
    assertEquals(0f, shadowOf(p.player).getLeftVolume(), 0f);
    assertEquals(100, volume.setLevel(250));
    assertEquals(1f, shadowOf(p.player).getRightVolume(), 0.001f);
    // Both calls fire volumeChanged even though neither requested level was in range.
    assertEquals(List.of("volumeChanged", "volumeChanged"), events);
  }

  @Test
  public void closeReleasesTheMediaPlayer() throws Exception {
    AndroidPlayer p = (AndroidPlayer) PlayerFactory.createPlayer("/sound100");
    p.start();
    p.close();
    // After close, the shadow must report the MediaPlayer as released, which is its END state.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(p.player).getState());
  }

  @Test
  public void loopCountAfterEndlessStopsLooping() throws Exception {
    AndroidPlayer p = (AndroidPlayer) PlayerFactory.createPlayer("/sound100");
    p.setLoopCount(-1);
    p.start();
    p.stop();
    // A finite count set after -1 (endless) must turn looping back off on the next start.
    p.setLoopCount(2);
    p.start();
    assertFalse(p.player.isLooping());
  }

  @Test
  public void playerRebuiltAfterAnErrorPlaysAgain() throws Exception {
    AndroidPlayer p = (AndroidPlayer) PlayerFactory.createPlayer("/sound100");
    p.start();
    MediaPlayer broken = p.player;
    // Fires the error listener on the running player. The AndroidPlayer must then swap in a new
    // MediaPlayer, set itself as that player's completion listener and play again on start.
    shadowOf(broken).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertNotSame(broken, p.player);
    assertSame(p, shadowOf(p.player).getOnCompletionListener());
    p.start();
    assertTrue(p.player.isPlaying());
  }
}
