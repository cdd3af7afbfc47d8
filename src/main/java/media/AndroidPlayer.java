/*
 * Wraps an Android MediaPlayer for one raw resource behind the Player state machine: 100 or 200
 * means not yet prefetched, 300 prefetched, 400 started, 0 closed. start prefetches when needed,
 * sets up looping and the completion and error callbacks, and moves to 400. stop pauses and
 * returns to 300. onCompletion counts down the remaining loops and restarts playback. onError
 * rebuilds the MediaPlayer and drops a started player back to 300. Each transition is sent as an
 * event string to each listener, in the order they were registered.
 */
package media;

import android.media.MediaPlayer;

import app.AppController;
import volume.VolumeControlImpl;

import java.util.ArrayList;
import java.util.Iterator;

public class AndroidPlayer
implements MediaPlayer.OnCompletionListener,
           MediaPlayer.OnErrorListener, Player {
        
    private VolumeControlImpl volumeControl;
    /**
     * Held in microseconds. setMediaTime divides by 1000 because seekTo takes milliseconds.
     */
    private long mediaTime = 0L;
    private ArrayList listeners = new ArrayList();
    // 0 closed, 300 prefetched, 400 started
    private int state = 100;
    /**
     * -1 means loop without end; a positive value is the number of plays.
     */
    private int loopCount = 1;
    private int remainingLoops = 0;
    private int resourceId;
    /**
     * Set to 1 after playback reaches its end and back to 0 on each restart; stop skips pause
     * while it is 1.
     */
    private int completed = 0;
    public MediaPlayer player;

    public AndroidPlayer(int id) throws PlayerException {
        try {
            resourceId = id;
            // MediaPlayer.create returns null when it cannot prepare the resource, so player can
            // be null here.
            player = MediaPlayer.create(AppController.activity, id);
        } catch (Exception x) {
            throw new PlayerException();
        }
    }

    private void checkState(String method) {
        if (state == 0) {
            throw new IllegalStateException("State error for " + method + " player is CLOSED");
        }
    }

    @Override
    public long setMediaTime(long now) {
        mediaTime = now;
        if (player!=null) {
            // Example: 2,500,000 microseconds seeks to 2500 ms; the int cast truncates very large
            // values.
            player.seekTo((int)(mediaTime/1000));
        }
        return mediaTime;
    }

    @Override
    public Control getControl(String controlType) {
        VolumeControlImpl s = null;
        // The match ignores case; any other type gives null. Repeated calls return the same
        // VolumeControlImpl.
        if (controlType != null && controlType.toLowerCase().equals("volumecontrol")) {
            if (volumeControl == null) {
                volumeControl = new VolumeControlImpl(this);
            }
            s = volumeControl;
        }
        return s;
    }

    @Override
    public void close() {
        // Only the first close changes state, frees the MediaPlayer and notifies. Later calls do
        // nothing.
        if (state != 0) {
            state = 0;
            if (player != null) player.release();
            notifyListeners("closed");
        }
    }

    @Override
    public void setLoopCount(int i) {
        // Accepts -1 or any positive count; rejects 0 and anything below -1.
        if ((i == 0) || (i < -1)) throw new IllegalArgumentException("setLoopCount illegal argument, " + i);
        checkState("setLoopCount");
        if (state == 400) {
            throw new IllegalStateException("State error for setLoopCount, player is STARTED");
        }
        loopCount = i;
    }

    @Override
    public void addListener(PlayerListener playerListener) {
        checkState("setLoopCount");
        // A listener added twice is notified twice.
        listeners.add(playerListener);
    }

    @Override
    public int getState() { return state; }

    public void notifyListeners(String event) {
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            PlayerListener listener = (PlayerListener) it.next();
            listener.onPlayerEvent(this, event, null);
        }
    }

    @Override
    public void prefetch() {
        checkState("prefetch");
        state = 300;
    }

    @Override
    public void start() throws PlayerException {
        checkState("start");
        if (state == 100 || state == 200) {
            prefetch();
        }
        if (state == 300) {
            // Only -1 uses MediaPlayer's built-in looping; positive counts are counted down in
            // onCompletion instead.
            player.setLooping(loopCount == -1);
            try {
                // The counter is reset on each start. Example: loopCount 3 gives completions
                // leaving 2 and 1, each restarting, then 0 ends after three plays.
                remainingLoops = loopCount;
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                completed = 0;
                player.start();
            } catch (Exception x) {
                throw new PlayerException(x.getMessage());
            }
            state = 400;
            notifyListeners("started");
        }
    }

    @Override
    public void stop() throws PlayerException {
        checkState("stop");
        if (state == 400) {
            try {
                // After a natural end the MediaPlayer is already stopped, so pause is skipped.
                if (completed == 0) player.pause();
            } catch (Exception x) {
                throw new PlayerException();
            }
            state = 300;
            notifyListeners("stopped");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = 1;
        player.seekTo(0);
        --remainingLoops;
        notifyListeners("endOfMedia");
        // Example: loopCount 2 leaves 1 after the first completion, which restarts playback, and 0
        // after the second.
        if (remainingLoops!=-1 && remainingLoops>0) {
            try {
                completed = 0;
                player.start();
            } catch (Exception x) {
                // A failed restart leaves the player stopped.
                state = 300;
                notifyListeners("stopped");
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            // Rebuilds the MediaPlayer from the same resource, not yet started and with this
            // player's listeners. Returning true marks the error handled, so onCompletion is not
            // called for it.
            player.release();
            player = MediaPlayer.create(AppController.activity, resourceId);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // Only a started player reports "stopped"; a prefetched one stays quiet.
            if (state == 400) {
                state = 300;
                notifyListeners("stopped");
            }
        } catch (Exception x) { }
        return true;
    }
}
