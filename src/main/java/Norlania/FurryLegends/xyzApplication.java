/*
 * Connects an Android activity to the game: it builds the GameLoop, starts and stops it with the
 * activity lifecycle, and forwards keys and touches to Engine.canvas. onBegin builds a game only
 * when none exists, after clearing engine statics. Because isReady returns true, onPause stops and
 * drops the game, and onResume restarts only a game that is still there. Input reaches the canvas
 * only while it is non-null, with key codes translated by mapKeyCode and drags throttled to at
 * most one per 50 ms.
 */
package Norlania.FurryLegends;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import app.AppController;
import app.BaseActivity;
import widget.Engine;
import widget.Settings;

public class xyzApplication extends BaseActivity
{
	public Handler handler = new Handler();
    /**
     * Null until onBegin builds it, and null again after stopGame succeeds; the lifecycle helpers
     * act only on a non-null game.
     */
    public GameLoop    game;
    /**
     * Position and time of the last press or drag sent to the canvas, used to throttle drags; -1
     * before any touch.
     */
    int            lastTouchX    = -1;
    int            lastTouchY    = -1;
    long        lastTouchTime = -1;

    // Translates Android key codes into the game's key codes (negative values are special keys)
    public int mapKeyCode(int keyCode) 
    {
        // The order of tests matters: later tests use <= on Android's ascending key codes, so each
        // exact match must come before any range that contains its code.
        if(keyCode == KeyEvent.KEYCODE_SOFT_LEFT) return -6;
        if(keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) return -7;
        if(keyCode == KeyEvent.KEYCODE_HOME) return -6;
        if(keyCode == KeyEvent.KEYCODE_BACK) return -74;
        if(keyCode == KeyEvent.KEYCODE_CALL) return -6;
        if(keyCode == KeyEvent.KEYCODE_ENDCALL) return -11;
        // Digits: KEYCODE_0 (7) through KEYCODE_9 (16) become '0' to '9'; for example, 7 gives '9'
        // - 9 = '0'.
        if(keyCode <= KeyEvent.KEYCODE_9) return '9' - (KeyEvent.KEYCODE_9 - keyCode);
        // D-pad: UP (19) through CENTER (23) become -1 to -5; UP gives 23 - 19 - 5 = -1.
        if(keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) return KeyEvent.KEYCODE_DPAD_CENTER - keyCode - 5;
        // Volume, power and camera codes lie below KEYCODE_Z, so they are tested here, before the
        // letter range would catch them.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) return -70;
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return -71;
        if(keyCode == KeyEvent.KEYCODE_POWER) return -72;
        if(keyCode == KeyEvent.KEYCODE_CAMERA) return -73;
        if(keyCode == KeyEvent.KEYCODE_DEL) return -67;
        // Letters: KEYCODE_A (29) through KEYCODE_Z (54) become 'a' to 'z'; 29 gives 'z' - 25 =
        // 'a'.
        if(keyCode <= KeyEvent.KEYCODE_Z) return 'z' - (KeyEvent.KEYCODE_Z - keyCode);
        if(keyCode == KeyEvent.KEYCODE_COMMA) return ',';
        if(keyCode == KeyEvent.KEYCODE_PERIOD) return '.';
        // Both Alt keys give -69 and both Shift keys -68, and any remaining code up to SPACE (62),
        // such as TAB, gives ' '.
        if(keyCode <= KeyEvent.KEYCODE_ALT_RIGHT) return -69;
        if(keyCode <= KeyEvent.KEYCODE_SHIFT_RIGHT) return -68;
        if(keyCode <= KeyEvent.KEYCODE_SPACE) return ' ';
        if(keyCode == KeyEvent.KEYCODE_ENTER) return '\n';
        if(keyCode == KeyEvent.KEYCODE_AT) return '@';
        if(keyCode == KeyEvent.KEYCODE_MENU) return -75;
        // Codes that match no test pass through unchanged.
        return keyCode;
    }
    @Override
    public final boolean isReady()    { return true; }
    @Override
    public final boolean isRunning()        { return false; }
    @Override
    public final boolean isSupported()        { return true; }
    @Override
    public final int getMinWidth()
    {
    	// Both sizes are the full dimensions of the default display.
    	return getWindowManager().getDefaultDisplay().getWidth();
    }
    @Override
    public final int getMinHeight()
    {
    	return getWindowManager().getDefaultDisplay().getHeight();
    }
    public void resetState()         { ResetManager.resetAll(); }

    @Override
    public void onBegin() 
    {

        // An existing game is kept. Otherwise the statics are cleared and the activity registered
        // before the GameLoop is built, so the new game starts from cleared engine state.
        if(game == null) 
        {
            Engine.instance = null;
            Engine.canvas = null;
            Engine.display = null;
            AppController.activity = this;
            AppController.finishing = false;
            resetState();
            Settings.initialized = false;
            game = new GameLoop();
        }
    }

    public void resumeGame() 
    {
        // Does nothing while the app is finishing or after stopGame has dropped the game; start
        // errors are printed, not thrown.
        if(game != null && !AppController.finishing) 
        {
            try 
            {
                game.start();
            } 
            catch(Exception ex) 
            {
                ex.printStackTrace();
            }
        }
    }

    public void stopGame() 
    {
        if(game != null && !AppController.finishing) 
        {
            try 
            {
                game.stop(true);
                // The game is dropped only if stop returns normally; if it throws, the exception
                // is ignored and the game stays set.
                game = null;
            } 
            catch(Exception ex) 
            { 
            	
            }
        }
    }

    public void pauseGame() 
    {
        if(game != null && !AppController.finishing) 
        {
            try 
            {
                game.pause();
            } 
            catch(Exception ex) 
            { 
            	
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Hardware volume keys, which the key handlers pass on to super, adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() 
    {
        stopGame();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys skip the canvas and reach super, so the system handles them; every other key
        // is consumed while a canvas exists.
        if(Engine.canvas != null && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) 
        {
            // The first event of a press sends keyPressed, and auto-repeats of a held key send
            // keyRepeated.
            if(event.getRepeatCount() == 0) 
            {
                Engine.canvas.keyPressed(mapKeyCode(keyCode));
            } 
            else 
            {
                Engine.canvas.keyRepeated(mapKeyCode(keyCode));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        if(Engine.canvas != null && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) 
        {
            Engine.canvas.keyReleased(mapKeyCode(keyCode));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() 
    {
        // Since isReady returns true, this stops and nulls the game; resumeGame then finds no
        // game, and only onBegin builds another.
        if(isReady()) 
        {
            stopGame();
        } 
        else 
        {
            pauseGame();
        }
        super.onPause();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        resumeGame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        if(Engine.canvas != null) 
        {
            switch(event.getAction()) 
            {
                // A press resets the drag baseline to its own position and time.
                case MotionEvent.ACTION_DOWN: 
                	lastTouchX = Math.round(event.getX());
                    lastTouchY = Math.round(event.getY());
                    lastTouchTime = System.currentTimeMillis();
                    Engine.canvas.pointerPressed(lastTouchX, lastTouchY);
                    return true;
                case MotionEvent.ACTION_UP:
                	// A release reports its rounded position but does not update the baseline.
                	Engine.canvas.pointerReleased(Math.round(event.getX()), Math.round(event.getY()));
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final int newTouchX = Math.round(event.getX());
                    final int newTouchY = Math.round(event.getY());
                    final long newTouchTime = System.currentTimeMillis();
                    // A drag is sent only when more than 50 ms have passed since the last press or
                    // drag sent and the position changed. For example, after a press at (100,200)
                    // at 0 ms, a move to (105,200) at 30 ms is dropped, and one to (110,200) at 60
                    // ms is sent and becomes the baseline.
                    if((newTouchTime - lastTouchTime) > 50
                            && (newTouchX!=lastTouchX || newTouchY!=lastTouchY))
                    {
                    	Engine.canvas.pointerDragged(newTouchX, newTouchY);
                    	lastTouchX = newTouchX;
                        lastTouchY = newTouchY;
                        lastTouchTime = newTouchTime;                    	
                    }
                   // Moves are consumed even when they are dropped.
                   return true;
            }
        }
        // Other actions, and any touch while there is no canvas, go to super.
        return super.onTouchEvent(event);
    }
}
