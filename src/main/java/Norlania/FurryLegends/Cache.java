package Norlania.FurryLegends;

import java.util.Vector;
import widget.Graphics;

public class Cache {
    
    
    public static byte[]     buffer ;
    public static Sprite[] fixedEffects ;
    public static Sprite[] loopEffects ;
    
    public static Vector effects   = new Vector() ;
    
    public static void reset() {
        buffer       = null ;
        fixedEffects = null ;
        loopEffects  = null ;
         
        effects   = new Vector() ;
        
    }
    
    /**
     * The effect's loop limit is set one below its animation width, the same frame index at which
     * updateEffects removes it.
     */
    public static void addEffect( int ani,int x , int y ) {
        effects.addElement(new Sprite(206, ani, true, 7)) ;
        ((Sprite)effects.lastElement()).setPosition(  x , y ) ;
        ((Sprite)effects.lastElement()).getAnimation().setLoopLimit( ((Sprite)effects.lastElement()).getAnimation().getWidth() -1 ) ;
    }
    
    public static void updateEffects( Graphics g ) {
        // Walks backwards so that removeElementAt(i) does not shift an effect that has not been
        // drawn yet into the slot just visited.
        for( int i = effects.size() ; --i >= 0 ; ) {
            Sprite s = (Sprite)effects.elementAt(i) ;
            s.attachTo( g , s.getPosX() - Camera.getSubTileX() , s.getPosY() - Camera.getSubTileY() ) ;
            // The effect is drawn once on its last frame (width - 1) and is then dropped.
            if( s.getAnimation().getFrame() >= s.getAnimation().getWidth() - 1  ) {
                effects.removeElementAt(i);
            }
        }
    }    
	
	public static void drawFixedEffect( Graphics g , int x , int y  , int id ) {
		// id is 1-based: ids 1..4 map to fixedEffects[0..3]. Id 0 is never passed from
		// Menu.drawOverlay.
		fixedEffects[id - 1].attachTo( g , x , y ) ;
	}
    
    /**
     * Precondition: loadEffects must have run. After reset or a previous release the arrays are
     * null, and the .length loops throw.
     */
    public static void release() {
        for( int i = 0 ; i < effects.size() ; i++ ) {
            if( effects.elementAt(i) != null )
                ((Sprite)effects.elementAt(i)).dispose();
        }
        effects.removeAllElements();
        for( int i = 0 ; i < fixedEffects.length ; i++ ) {                    
            if( fixedEffects[i] != null ) {
                fixedEffects[i].dispose() ;
            }
            fixedEffects[i] = null ;
        }
        for( int i = 0 ; i < loopEffects.length ; i++ ) {                    
            if( loopEffects[i] != null ) {
                loopEffects[i].dispose() ;
            }
            loopEffects[i] = null ;
        }  
        fixedEffects = null ;
        loopEffects = null ;
        buffer = null ;
    }

	public static void drawLoopEffect( Graphics g , int x , int y  , int id ) {
		// id is 0-based here. Menu stores loop effects as negative tile ids, and tile id -1
		// reaches this as index 0.
		loopEffects[id].attachTo(g, x, y);
	}
 
	/**
	 * Loop effects depend on Menu.stageId through Menu.getSpriteId, so the stage must be set
	 * before this runs.
	 */
	public static void loadEffects() {
        fixedEffects = null ;
        fixedEffects = new Sprite[4] ; 
		fixedEffects[0] = new Sprite(206, 0, true, 7) ;
		fixedEffects[1] = new Sprite(206, 2, true, 7) ;
		fixedEffects[2] = new Sprite(206, 4, true, 7) ;
		fixedEffects[3] = new Sprite(206, 5, true, 7) ;
		Sprite aux = new Sprite(Menu.getSpriteId(), 0, true, 7) ;
		loopEffects = new Sprite[aux.getAnimation().getFrameCount()] ; 
		for( int i = 0 ; i < loopEffects.length ; i++ ) {
			loopEffects[i]	= new Sprite(Menu.getSpriteId(), i, true, 7) ;
		}
	}
	
	/**
	 * Calls update on every cached sprite, so fixedEffects and loopEffects must both be loaded.
	 */
	public static void restartAll() {
		for( int i = effects.size() ; --i >= 0 ; ) {
			((Sprite)effects.elementAt(i)).update() ;
		}
		for( int i = fixedEffects.length ; --i >= 0 ; ) {
			fixedEffects[i].update() ;
		}
		for( int i = loopEffects.length ; --i >= 0 ; ) {
			loopEffects[i].update() ;
		}
	}
}
