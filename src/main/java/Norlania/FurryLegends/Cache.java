/*
 * Holds shared, static effect animations. Fixed and loop effects are built once by loadEffects and
 * drawn by id. One-shot effects added by addEffect are drawn relative to the camera by
 * updateEffects and dropped once they reach their last frame. updateAll steps every effect once
 * per call. loadEffects must run before updateAll, drawFixedEffect, drawLoopEffect or release,
 * since these read both arrays.
 */
package Norlania.FurryLegends;

import java.util.Vector;
import widget.Graphics;

public class Cache {
    
    
    public static byte[]     cellFlags ;
    public static AnimatedSprite[] fixedEffects ;
    public static AnimatedSprite[] loopEffects ;
    
    public static Vector effects   = new Vector() ;
    
    /**
     * Drops references without disposing them, unlike release.
     */
    public static void reset() {
        cellFlags       = null ;
        fixedEffects = null ;
        loopEffects  = null ;
         
        effects   = new Vector() ;
        
    }
    
    public static void addEffect( int sequence,int x , int y ) {
        // Setting the loop limit to frameCount - 1 makes nextFrame hold the last frame instead of
        // restarting. That last frame is what updateEffects waits for before removing the effect.
        effects.addElement(new AnimatedSprite(206, sequence, true, 7)) ;
        ((AnimatedSprite)effects.lastElement()).setPosition(  x , y ) ;
        ((AnimatedSprite)effects.lastElement()).getAnimation().setLoopLimit( ((AnimatedSprite)effects.lastElement()).getAnimation().getFrameCount() -1 ) ;
    }
    
    public static void updateEffects( Graphics g ) {
        // Iterates backwards so removeElementAt(i) does not shift elements still to be visited. An
        // effect is drawn once on its last frame before it is removed.
        for( int i = effects.size() ; --i >= 0 ; ) {
            AnimatedSprite effect = (AnimatedSprite)effects.elementAt(i) ;
            effect.draw( g , effect.getPosX() - Camera.getSubTileX() , effect.getPosY() - Camera.getSubTileY() ) ;
            if( effect.getAnimation().getFrame() >= effect.getAnimation().getFrameCount() - 1  ) {
                effects.removeElementAt(i);
            }
        }
    }    
	
	/**
	 * id is 1-based here, so id 1 draws fixedEffects[0]; drawLoopEffect takes a 0-based id.
	 */
	public static void drawFixedEffect( Graphics g , int x , int y  , int id ) {
		fixedEffects[id - 1].draw( g , x , y ) ;
	}
    
    public static void release() {
        for( int i = 0 ; i < effects.size() ; i++ ) {
            if( effects.elementAt(i) != null )
                ((AnimatedSprite)effects.elementAt(i)).dispose();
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
        cellFlags = null ;
    }

	public static void drawLoopEffect( Graphics g , int x , int y  , int id ) {
		loopEffects[id].draw(g, x, y);
	}
 
	public static void loadEffects() {
        fixedEffects = new AnimatedSprite[4] ; 
		fixedEffects[0] = new AnimatedSprite(206, 0, true, 7) ;
		fixedEffects[1] = new AnimatedSprite(206, 2, true, 7) ;
		fixedEffects[2] = new AnimatedSprite(206, 4, true, 7) ;
		fixedEffects[3] = new AnimatedSprite(206, 5, true, 7) ;
		AnimatedSprite stageSprite = new AnimatedSprite(Menu.getSpriteId(), 0, true, 7) ;
		// One loop effect is built for each value of the second constructor argument, from 0 up to
		// stageSprite's frame count.
		loopEffects = new AnimatedSprite[stageSprite.getAnimation().getFrameCount()] ; 
		for( int i = 0 ; i < loopEffects.length ; i++ ) {
			loopEffects[i]	= new AnimatedSprite(Menu.getSpriteId(), i, true, 7) ;
		}
	}
	
	public static void updateAll() {
		for( int i = effects.size() ; --i >= 0 ; ) {
			((AnimatedSprite)effects.elementAt(i)).update() ;
		}
		for( int i = fixedEffects.length ; --i >= 0 ; ) {
			fixedEffects[i].update() ;
		}
		for( int i = loopEffects.length ; --i >= 0 ; ) {
			loopEffects[i].update() ;
		}
	}
}
