/*
 * Packs sprite images into shared GL texture pages and keeps a registry of the loaded sprite
 * objects. Each place method loads and splits an image, then offers every piece to the first page
 * with the same repeatable setting that accepts it. When no page accepts it, a new 1024x512 page
 * is opened, and the page's position is recorded in the piece's cacheIndex. Because cacheIndex is
 * a position in pages, every page removal renumbers the pages after it. Tile and shape loads evict
 * older copies of the id first, releases and evict drop pages they leave empty, and flushAll draws
 * the two shared batches before flushing the pages.
 */
package Norlania.FurryLegends;

import java.util.Enumeration;
import java.util.Vector;

public class SpriteCache
{
	/**
	 * A counter that resetMemory sets to a fixed negative start and that addMemory raises by 200
	 * per call.
	 */
	public static int textureBytes;
	/**
	 * Shared by every instance: index 0 draws triangles and index 1 draws lines, both with
	 * per-vertex colors; the constructor fills it.
	 */
	public static	SpriteBatch[]	batches	= new SpriteBatch[2];
	public static SpriteCache instance;
	public static GameCanvas    screen;
	/**
	 * Static registry of loaded sprite objects; reset leaves it as it is, and entries leave it
	 * through the release, removeById and evict paths.
	 */
	public static final Vector sprites = new Vector();
	public int currentPage = -1;
	/**
	 * GlTexture pages in order; an image's cacheIndex is its page's position in this list.
	 */
	public final Vector pages = new Vector();

    public SpriteCache() 
    {
        batches[0] = new SpriteBatch(true, 0);
        batches[1] = new SpriteBatch(true, 1);
    }

    static public void reset() 
    {
        instance = null;
        screen = null;
        textureBytes = 0;
        // The new array holds nulls until a SpriteCache is built, which getInstance does on its
        // next call because instance is now null.
        batches = new SpriteBatch[2];
    }

    static public void setScreen(GameCanvas screen)
    {
        SpriteCache.screen = screen;
    }

    static public final void resetMemory() 
    { 
    	textureBytes = -3276800;
    }
    static public final void addMemory()
    {
    	textureBytes += 200;
    }
    static public SpriteCache getInstance() 
    {
        if(instance == null) 
        {
            instance = new SpriteCache();
        }
        return instance;
    }
    public GlTexture getPage(int index)
    {
        if(index >= 0 && index < pages.size())
        {
            return (GlTexture) pages.elementAt(index);
        }
        return null;
    }
    public TileSplitter loadTile(int spriteId, boolean wrapped, int tileWidth, int tileHeight) 
    {
        // Pages holding this id lose its images first, so loading the same id twice replaces the
        // old copy instead of duplicating it.
        evict(spriteId);
        TileSplitter sprite = placeTile(new TileSplitter(), spriteId, wrapped, tileWidth, tileHeight);
        if(sprite != null) sprites.addElement(sprite);
        return sprite;
    }
    public TileSplitter placeTile(TileSplitter sprite, int spriteId, boolean wrapped, int tileWidth, int tileHeight) 
    {
        // A failed image load yields null, and nothing is added to pages or the registry.
        if(!sprite.loadImage(screen, spriteId)) 
        {
            sprite = null;
            return sprite;
        }
        sprite.split(tileWidth, tileHeight);
        for(int i=0; i<sprite.tiles.length; i++) 
        {
            Texture image = sprite.tiles[i];
            // Tiles with no pixels get no page, and their sprite is left without a texture.
            if(image.pixels == null) continue;
            boolean added = false;
            if(!pages.isEmpty()) 
            {
                final Enumeration e = pages.elements();
                int index = 0;
                while(e.hasMoreElements()){
                    final GlTexture p = (GlTexture) e.nextElement();
                    // First fit: pages are tried in order, so earlier pages fill before later ones
                    // are used, and a page of the other repeatable kind is never tried.
                    if(p.repeatable == wrapped && (p).addSprite(image)) 
                    {
                        image.cacheIndex = index;
                        sprite.sprites[i].setTexture(image);
                        added = true;
                        break;
                    }
                    index++;
                }
            }
            if(!added) 
            {
                final GlTexture next = new GlTexture(
                        wrapped ? 0 : 1, 1024, 512, wrapped);
                pages.addElement(next);
                added = next.addSprite(image);
                if(added) 
                {
                    // The new page is last, so its position is size minus one; for example, with
                    // two pages already present the third gets cacheIndex 2.
                    image.cacheIndex = pages.size() - 1;
                    sprite.sprites[i].setTexture(image);
                }
            }
        }
        if(sprite != null)
        {
        	// releaseTiles runs only after every tile has been offered to a page.
        	sprite.releaseTiles();
        }
        System.gc();
        return sprite;
    }  
    
    public TrimmedTileSplitter loadTileU(int spriteId, boolean wrapped, int tileWidth, int tileHeight) 
    {
        evict(spriteId);
        // Same path as loadTile, except that the image is split with splitTrimmed.
        TrimmedTileSplitter sprite = placeTileU(new TrimmedTileSplitter(), spriteId, wrapped, tileWidth, tileHeight);
        if(sprite != null) sprites.addElement(sprite);
        return sprite;
    }
    public TrimmedTileSplitter placeTileU(TrimmedTileSplitter sprite, int spriteId, boolean wrapped, int tileWidth, int tileHeight) 
    {
        if(!sprite.loadImage(screen, spriteId)) 
        {
            sprite = null;
            return sprite;
        }
        sprite.splitTrimmed(tileWidth, tileHeight);
        for(int i=0; i<sprite.tiles.length; i++) 
        {
            Texture image = sprite.tiles[i];
            if(image.pixels==null) continue;
            boolean added = false;
            if(!pages.isEmpty()) 
            {
                final Enumeration e = pages.elements();
                int index = 0;
                while(e.hasMoreElements()){
                    final GlTexture p = (GlTexture) e.nextElement();
                    if(p.repeatable == wrapped && (p).addSprite(image)) {
                        image.cacheIndex = index;
                        sprite.sprites[i].setTexture(image);
                        added = true;
                        break;
                    }
                    index++;
                }
            }
            if(!added) 
            {
                final GlTexture next = new GlTexture(
                        wrapped ? 0 : 1, 1024, 512, wrapped);
                pages.addElement(next);
                added = next.addSprite(image);
                if(added) 
                {
                    image.cacheIndex = pages.size() - 1;
                    sprite.sprites[i].setTexture(image);
                }
            }
        }
        
        if(sprite != null)
        {
        	sprite.releaseTiles();
        }
        System.gc();
        return sprite;
    }
    
    
    public RegionSplitter loadShape(FrameSet shape, int spriteId, boolean wrapped) 
    {
        evict(spriteId);
        RegionSplitter sprite = placeShape(new RegionSplitter(), shape, spriteId, wrapped);
        if(sprite != null) sprites.addElement(sprite);
        return sprite;
    }
    public RegionSplitter placeShape(RegionSplitter sprite, FrameSet shape, int spriteId, boolean wrapped) 
    {
        if(!sprite.loadImage(screen, spriteId)) 
        {
            sprite = null;
            return sprite;
        }
    	// If the image can't be split by this frame set, null is returned and no region is placed.
    	if(!sprite.splitRegions(shape))
    	{
            sprite = null;
            return sprite;
    	}
        // Unlike the tile paths, every region is offered to a page, with no check for missing
        // pixels.
        for(int i=0; i<sprite.tiles.length; i++) 
        {
            Texture image = sprite.tiles[i];
            boolean added = false;
            if(!pages.isEmpty()) 
            {
                final Enumeration e = pages.elements();
                int index = 0;
                while(e.hasMoreElements()){
                    final GlTexture p = (GlTexture) e.nextElement();
                    if(p.repeatable == wrapped && (p).addSprite(image)) {
                        image.cacheIndex = index;
                        sprite.sprites[i].setTexture(image);
                        added = true;
                        break;
                    }
                    index++;
                }
            }
            if(!added) 
            {
                final GlTexture next = new GlTexture(
                		wrapped ? 0 : 1, 1024, 512, wrapped);
                pages.addElement(next);
                added = next.addSprite(image);
                if(added) 
                {
                    image.cacheIndex = pages.size() - 1;
                    sprite.sprites[i].setTexture(image);
                }
            }
        }
    	
        if(sprite != null)
        {
        	sprite.releaseTiles();
        }
        System.gc();
        
        return sprite;
    }
    public Texture loadImage(int spriteId, boolean wrapped) 
    {
        // A single image is reused when any page already holds its id, so a repeat load returns
        // the cached one instead of evicting it; the wrapped flag is not compared for a reused
        // image.
        Texture sprite = findImage(spriteId);
        if(sprite == null) 
        {
            sprite = placeImage(new Texture(), spriteId, wrapped);
            if(sprite != null) sprites.addElement(sprite);
        }
        return sprite;
    }
    public Texture placeImage(Texture sprite, int spriteId, boolean wrapped) 
    {
        sprite.load(screen, spriteId);
        if(!pages.isEmpty()) 
        {
            final Enumeration e = pages.elements();
            int index = 0;
            while(e.hasMoreElements()) 
            {
                final GlTexture p = (GlTexture) e.nextElement();
                if(p.repeatable == wrapped && (p).addSprite(sprite)) 
                {
                    sprite.cacheIndex = index;
                    // The image's own data is unloaded only once a page accepts it; while pages
                    // reject it, the data is kept for the next page.
                    sprite.unload();
                    return sprite;
                }
                index++;
            }
        }
        final GlTexture next = new GlTexture(
        		wrapped ? 0 : 1, 1024, 512, wrapped);
        pages.addElement(next);
        if(next.addSprite(sprite)) 
        {
            sprite.cacheIndex = pages.size() - 1;
            sprite.unload();
        } 
        else 
        {
            // Even a fresh page refused the image, so null is returned, and the new empty page
            // remains in pages.
            sprite = null;
            System.gc();
        }
        return sprite;
    }
    
    public void releaseTile(TileSplitter target) 
    {
    	// Returns at once when the target or its tiles are null.
    	if(target == null || target.tiles == null) return;
        final int numTiles = target.tiles.length;
        for(int i=0;i<numTiles;i++) 
        {
            // Each tile leaves its page, possibly emptying and removing that page, and its sprite
            // slot is nulled.
            releaseImage(target.tiles[i]);
            target.sprites[i] = null;
        }
        target.sprites = null;
        sprites.removeElement(target);
    }
    
	public void releaseShape(RegionSplitter target) 
    { 	
		if(target == null || target.tiles == null) return;
        final int numTiles = target.tiles.length;
        for(int i=0;i<numTiles;i++) 
        {
            releaseImage(target.tiles[i]);
            target.sprites[i] = null;
        }
        target.sprites = null;
        sprites.removeElement(target);
    }
    
	public void releaseImage(Texture target) 
    { 	
		// A negative cacheIndex is skipped, and an index past the end stops at the getPage null
		// check.
		if(target == null || pages.isEmpty() || target.cacheIndex <= -1) return;
		final GlTexture page = getPage(target.cacheIndex);
		if(page == null) return;
        page.removeSprite(target);
        sprites.removeElement(target);
        if(page.sprites.isEmpty()) 
        {
        	// For example, with pages A, B, C, releasing the last image on B (cacheIndex 1)
        	// removes B; C moves to position 1 and each of its images gets cacheIndex 1.
        	pages.removeElement(page);
        	// The pages after it move down one place, and their images' cacheIndex with them.
        	for(int i=target.cacheIndex; i<pages.size(); i++)
        		for(Enumeration e = getPage(i).sprites.elements(); e.hasMoreElements();)
        			((Texture) e.nextElement()).cacheIndex = i;
        	// The dropped page's buffer and data are cleared only after it is out of the list and
        	// renumbering is done.
        	page.buffer.clear();
        	page.clear();
        }
    }
    
    public void deleteTextures() 
    {
        // Deletes the GL textures of all pages in one call; the GlTexture objects themselves stay
        // in pages.
        if(!pages.isEmpty()) 
        {
            final int size = pages.size();
            final int[] textures = new int[size];
            for(int i=0; i<size; i++) 
            {
                textures[i] = ((GlTexture)pages.elementAt(i)).getTextureId();
            }
            if(textures.length>0)
            {
            	GlRenderer.getGl().deleteTextures(size, textures, 0);
            }
        }
    }
    public void removeById(int spriteId)
    {
    	 // Only the registry changes: for each page holding the id, the image spriteById returns
    	 // is removed from sprites, and the pages keep their images.
    	 if(!pages.isEmpty()) 
         {
             final Enumeration e = pages.elements();
             while(e.hasMoreElements()){
                 final GlTexture p = (GlTexture) e.nextElement();
                 if(p.hasSpriteId(spriteId)) 
                 {
                	 Texture target = p.spriteById(spriteId);
                	 sprites.removeElement(target);
                 }
             }
         }
    }
    public void evict(int spriteId)
    {
    	// Removes the id from every page holding it and from the registry, then drops any page
    	// this leaves empty. The pages are walked on a copy, so a dropped page skips no other.
    	if(!pages.isEmpty()) 
        {
            final Enumeration e = ((Vector) pages.clone()).elements();
            while(e.hasMoreElements())
            {
                final GlTexture p = (GlTexture) e.nextElement();
                if(p.hasSpriteId(spriteId)) 
                {
                	// Registry entries are removed first, while the pages can still find the
                	// images by id.
                	removeById(spriteId);
                	// A page may hold several tiles of the id; each call removes one.
                	while(p.removeById(spriteId));
                    if(p.sprites.isEmpty()) 
                    {
                        // The position comes from the live list, not the copy, because pages
                        // removed earlier in this loop may have shifted it.
                        final int index = pages.indexOf(p);
                        pages.removeElement(p);
                        // The pages after it move down one place, and their images' cacheIndex with them.
                        for(int i=index; i<pages.size(); i++)
                            for(Enumeration t = getPage(i).sprites.elements(); t.hasMoreElements();)
                                ((Texture) t.nextElement()).cacheIndex = i;
                        p.buffer.clear();
                        p.clear();
                    }
                }
            }
        }
    }
    public Texture findImage(int spriteId)
    {
        // Returns the first match in page order, or null when no page holds the id.
        if(!pages.isEmpty()) 
        {
            final Enumeration e = pages.elements();
            while(e.hasMoreElements())
            {
                final GlTexture p = (GlTexture) e.nextElement();
                final Texture sprite = p.spriteById(spriteId);
                if(sprite != null)
                {
                    return sprite;
                }
            }
        }
        return null;
    }
    
    public void flushAll() 
    {
        // Restarts the memory counter at its fixed start for this pass.
        resetMemory();
        // Both shared batches draw first, triangles then lines, and each empties itself.
        batches[0].drawColored();
        batches[1].drawColored();
        if(!pages.isEmpty()) 
        {
            final Enumeration e = pages.elements();
            while(e.hasMoreElements()) 
            {
                final GlTexture p = (GlTexture) e.nextElement();
                // Two passes: every non-repeatable page is flushed before any repeatable one,
                // whatever their order in pages.
                if(!p.repeatable) 
                {
                	p.flush();
                }
            }
            
            Enumeration e1 = pages.elements();
            while(e1.hasMoreElements()) 
            {
                final GlTexture p = (GlTexture) e1.nextElement();
                if(p.repeatable) 
                {
                	p.flush();
                }
            }
            
        }
    }
}
