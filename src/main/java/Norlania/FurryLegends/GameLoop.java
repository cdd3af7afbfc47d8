package Norlania.FurryLegends;

import app.AppController;
import widget.Engine;

/**
 * Application controller that creates the GameCanvas and its Engine display and
 * forwards the host's lifecycle callbacks to the game.
 */
public class GameLoop extends AppController  {
    
	public static Engine display;
	public static GameCanvas game;
	public static boolean           paused;

    public static void clearState() {
            display = null;
            game    = null;
            paused  = false;
    }
    
    /**
     * Called by the host runtime to shut the game down. Releases the game
     * and then calls exit().
     *
     * @param pausedFlag flag passed by the host runtime
     */
    @Override
	public void applyPaused(boolean pausedFlag) {

    	paused = true;
        
		// Stop game logic
		if (game != null) {
			game.pause();
			game.destroy();
			// Clearing game makes the next onStart build a new game and display.
			game = null;
		}
		
		exit();
	}
	    
	/**
	 * Called by the host runtime; pauses the game if one exists.
	 */
	@Override
	public void onTick() {		
		if (game != null)
			game.pause();	
	}
			
	/**
	 * Creates the game and its display on first use, then starts the game.
	 */
	@Override
	public void onStart() {
    	// Initialize session state
        if (game == null) {
			createGame();						
			// Created after the game, so setGame receives a non-null game.
			display = Engine.create(this);
            display.setGame(game);					
        }		
						
		// Start game logic
		game.start();
		game.resume();    
    }
	
	public void createGame () {
		game = new GameCanvas();
		game.controller = this;
	}
}
