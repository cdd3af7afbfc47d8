/*
 * Loads a level from a packed byte array one step at a time, builds the physics world and its
 * shape layers, spawns the level's object records as entities, and draws the tile layers each
 * frame. loadLevel fetches the bytes and resets the step counter, then each advance call runs one
 * step and returns a percentage. Each section's byte offset is rebuilt from counts that earlier
 * steps store, so the steps must run in order. Tile, zone and object data sit in static fields
 * that clear and releaseData also reset. Spawning fills EntityManager and Cache.cellFlags, which
 * drawLayers and the camera then read.
 */
package Norlania.FurryLegends;

import widget.Graphics;
import java.util.Vector;

/**
 * Tile, zone and object data are static, so they are shared by every instance; per-load counts and
 * the physics layers are instance fields.
 */
public class LevelLoader
{

    //TILE LAYER VARIABLES
	public static short[]  tiles;
	/**
	 * Same row-major size as tiles; cells stay 0 unless the override section of state 2 sets them.
	 */
	public static short[]  overlayTiles;
	/**
	 * Indexed [column][row] and filled with -1 in state 3 before the stored zones are written.
	 */
	public static byte[][] zoneMap;
	/**
	 * Read from the level header in state 0; width is also the row stride for tiles, overlayTiles
	 * and Cache.cellFlags.
	 */
	public static int      width;
	public static int      height;
	public static int      level;
	/**
	 * One row per palette, as pairs of source tile id and replacement index; remapTiles picks a
	 * row by index, so only 0 to 2 are valid.
	 */
	public static final short[][] remapTable = new short[][] {
        {258,0, 259,1, 260,2, 274,3, 275,4,  276,5,  277,6,  322,7, 323,8,  324,9,  338,10, 339,11, 340,12, 341,13},
        {79,10, 95,11, 109,15, 111,12, 127,13, 143,14, 158,26, 159,16, 160,24, 174,27, 175,17, 176,25, 187,19, 188,20, 189,21, 191,0,
        192,1, 203,22, 204,23, 205,23, 207,2,  208,3, 215,35, 216,36, 219,18, 220,18, 221,18, 223,4,  224,5, 226,28,
        227,29, 228,40, 229,40, 230,38, 231,39, 239,6, 240,7, 242,30, 243,31, 255,8, 256,9, 257,34, 258,32, 259,33, 274,18, 275,37},
        {209,0, 210,1, 211,2, 225,3, 226,4, 227,5, 228,6, 182,7, 183,8, 257,9, 258,10, 259,11, 273,12, 274,13, 275,14, 216,15, 217,16},            
    };

	/**
	 * regionCols plus regionRows is the number of object records read in state 4; regionCols also
	 * feeds the stage capacity in spawnAll.
	 */
	public int      regionCols;
    public int      regionRows; 
	/**
	 * Kept after state 2 because states 3 and 4 need it to skip the 6-byte override records when
	 * rebuilding their offsets.
	 */
	public int      overrideCount;
	public int      counter;
	public int      spawnId;
	/**
	 * Holds width * height after state 0 and is doubled in state 1 into the byte length of the
	 * tile section, which later offsets use.
	 */
	public int      cellCount; 
	public int      flagCount;
	public int      eventCount;
	/**
	 * Nine shorts per record: row, column, type, then six parameters; spawnObject reads them in
	 * that order.
	 */
	public static short[][] objects;
	public static byte[]  rawData; 
	public static boolean pending; 
	/**
	 * Index of the next advance step, from 0; loadLevel and clear set it back to 0.
	 */
	public static int state;
	/**
	 * Set in state 7 to the first board to start on, then moved past consecutive boards whose
	 * state is 3.
	 */
	public  static int startIndex;
	/**
	 * One entry per type 64 record, holding column, row, entity index and two zero fields;
	 * spawnAll sizes it before spawning.
	 */
	public short[][] eventRecords = new short[1][];
    /**
     * layers, layerMaps, layerVisible and layerFlags are parallel arrays with one entry per
     * Stage.shapes entry, built by buildLayers.
     */
    public Stage[]         layers;
    public ShapeModel[]         layerMaps;
    public boolean[]       layerVisible;
    public boolean[][]       layerFlags; 
    public static void clear()
	{
        // Only static fields are reset; instance counters, layers and Cache.cellFlags keep
        // their values.
        tiles        = null;
        overlayTiles = null;
        zoneMap      = null;
        objects      = null;
        width        = 0;
        height       = 0;
        level        = 0;        
        pending      = false;
        startIndex   = 0;
        rawData      = null;
        state        = 0;
    }

    public static int getLevel()
	{
        return level;
    }

    // Replaces matching tile ids with negative encoded remapped values
    public void remapTiles(int index)
	{
        // Each tile is compared with every source id in the row. A match becomes -(target) - 1, so
        // target 0 gives -1 and never collides with a real id. With row 0, tile 274 becomes -4.
        // Every source id in the table is positive, so a tile that was already replaced can't
        // match again, and a second call leaves it alone.
        short[] pairs = remapTable[index];
        for (int i = 0; i < tiles.length; i++)
 		{
            for (int j = 0; j < pairs.length; j += 2)
			{
                if (tiles[i] == pairs[j])
                    tiles[i] = (short)(-pairs[j + 1] - 1);
            }
        }
    }

    /**
     * Draws in a fixed back-to-front order: background, base tiles with cell flags, entities,
     * overlay tiles, then the focus and the remaining entity pass. Overlay tiles therefore cover
     * entities.
     */
    public void drawLayers(Graphics g)
	{
        TileLayer.renderTiles(g);
        SpriteCache.addMemory();
        // Drawing starts one tile left of and above the camera tile. The pixel offset is -24 minus
        // the sub-tile remainder, so getSubTileX 50 gives 50 % 24 = 2 and an x offset of -26.
        TileLayer.drawTile(g, Camera.getTileX() - 1, Camera.getTileY() - 1, -24 - Camera.getSubTileX() % 24, -24 - Camera.getSubTileY() % 24, tiles, Cache.cellFlags);
        SpriteCache.addMemory();
        EntityManager.drawEntities(g);
        SpriteCache.addMemory();
        // The overlay pass gets null instead of Cache.cellFlags, so cell flags only affect the
        // base layer.
        TileLayer.drawTile(g, Camera.getTileX() - 1, Camera.getTileY() - 1, -24 - Camera.getSubTileX() % 24, -24 - Camera.getSubTileY() % 24, overlayTiles, null);
        SpriteCache.addMemory();
        EntityManager.renderFocus(g);
        SpriteCache.addMemory();
        EntityManager.renderEntities(g);
    }
	/**
	 * Turns one object record into cell flags or entities. Its x comes from record[1] and its y
	 * from record[0], and record[3] is multiplied by 100 before init. Composite types add several
	 * entities and chain their indices with linkEntities.
	 */
	public void spawnObject(short[] record)
	{
        Creature m = null;
        int[] menu = null;
        int partner = 0;
        // Types without a case, such as 23 and 88, create nothing here; spawnAll counts type 23
        // records and handles type 88 records in its own pass.
        switch (record[2])
		{
        case 96:  
            // Row-major cell index, row record[0] times width plus column record[1]; types 96, 97
            // and 98 store flags 1, 2 and 3.
            Cache.cellFlags[record[0] * width + record[1]] = 1;
            break;

        case 97: 
            Cache.cellFlags[record[0] * width + record[1]] = 2;
            break;

        case 98: 
            Cache.cellFlags[record[0] * width + record[1]] = 3;
            break;

        case 18:
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 26, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], new int[] {3, 0, -24});
            EntityManager.addEntity(m);
            break;

        case 64: 
            Player b = new Player();
            b.initialize(GameState.level, record[1], record[0],0, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null, 0);
            // eventRecords must already have a free slot at eventCount; spawnAll sizes it to the
            // number of type 64 records, so calling this for a board outside spawnAll can overflow
            // it.
            spawnId = EntityManager.addEntity(b);
            eventRecords[eventCount] = new short[5];
            eventRecords[eventCount][0] = record[1];
            eventRecords[eventCount][1] = record[0];
            eventRecords[eventCount][2] = (short)spawnId;
            eventRecords[eventCount][3] = 0;
            eventRecords[eventCount][4] = 0;
            eventCount++;
            break;

        case 87: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 21, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 86: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 20, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 85: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 19, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 82:    
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 17, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 81: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 16, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 79:
            FurryBoss boss = new FurryBoss();
            boss.init(GameState.level, record[1], record[0], 14, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(boss);
            break;

        case 77: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 13, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 76: 
            menu = new int[6];
            m = new Creature();
            menu[0] = 2;
            menu[1] = 16;
            menu[2] = 0;
            menu[3] = 3;
            menu[4] = 0;
            menu[5] = 12;
            m.init(GameState.level, record[1], record[0], 12, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], menu);           
            EntityManager.addEntity(m);
            break;

        case 95: 
            menu = new int[3];
            boss = new FurryBoss();
            menu[0] = 3;
            menu[1] = 0;
            menu[2] = -16;
            boss.init(GameState.level, record[1], record[0], 29, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], menu);           
            EntityManager.addEntity(boss);
            break;

        case 89:
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 23, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 91: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 24, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 93: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 27, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 66: 
			m = new Creature();
            m.init(GameState.level, record[1], record[0], 2, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 68:  
			m = new Creature();
            m.init(GameState.level, record[1], record[0], 4, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 65:  
			m = new Creature();
            m.init(GameState.level, record[1], record[0], 1, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 70: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 6, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 74: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 10, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 92: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 25, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 69: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 5, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 100:  
			m = new Creature();
            m.init(GameState.level, record[1], record[0], 31, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7],(byte)record[8], null);           
            EntityManager.addEntity(m);
            break;

        case 99:
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 30, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], new int[] {3, 0, 48});
            EntityManager.addEntity(m);
            break;

        // menu holds entity indices, not menu data. The type 32 creature two rows below is added
        // first and idles with behaviorType -1. Two type 1 creatures follow, two columns to each
        // side and one row up. The main creature is added last but is stored in menu[0].
        case 94: 
            menu = new int[4];
            m = new Creature();
            m.init(GameState.level, record[1], record[0] + 2, 32, record[3] * 100, record[4], record[5], (byte)20, (byte)record[7], (byte)record[8], null);           
            menu[1] = EntityManager.addEntity(m);
            EntityManager.entities[menu[1]].behaviorType = -1;
            m = new Creature();
            m.init(GameState.level, record[1] - 2, record[0] - 1, 1, record[3] * 100, 2, record[5], (byte)19, (byte)record[7], (byte)record[8], null);           
            menu[2] = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1] + 2, record[0] - 1, 1, record[3] * 100, 2, record[5], (byte)19, (byte)record[7], (byte)record[8], null);           
            menu[3] = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 1, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            menu[0] = EntityManager.addEntity(m);
            // Each helper points back to the main creature, and linkEntities receives the main
            // index first.
            EntityManager.entities[menu[1]].partnerIndex = menu[0];
            EntityManager.entities[menu[2]].partnerIndex = menu[0];
            EntityManager.entities[menu[3]].partnerIndex = menu[0];
            EntityManager.linkEntities(menu);
            break;

        // Adds a type 1 creature with record[6] replaced by 22, then a type 18 creature on the
        // same tile, and stores the second one's index as the first one's partner.
        case 83: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 1, record[3] * 100, record[4], record[5], (byte)22, (byte)record[7], (byte)record[8], null);           
            int j = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 18, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);           
            partner = EntityManager.addEntity(m);
            EntityManager.entities[j].partnerIndex = partner;
            break;

        case 73: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 9, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], new int[] {3, 0, 36});
            EntityManager.addEntity(m);
            break;

        // Three type 6 creatures at the tile, one column right and one row up, none stunned on
        // hit; only the upper one gets the extra {2, 16, -8} data.
        case 90: 
            menu = new int[3];
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 6, record[3] * 100, 2, record[5], (byte)7, (byte)record[7], (byte)record[8], null);
            menu[0] = EntityManager.addEntity(m);
            EntityManager.entities[menu[0]].stunOnHit = false;
            m = new Creature();
            m.init(GameState.level, record[1] + 1, record[0], 6, record[3] * 100, 2, record[5], (byte)7, (byte)record[7], (byte)record[8], null);
            menu[1] = EntityManager.addEntity(m);
            EntityManager.entities[menu[1]].stunOnHit = false;
            m = new Creature();
            m.init(GameState.level, record[1], record[0] - 1, 6, record[3] * 100, 0, record[5], (byte)7, (byte)record[7], (byte)record[8], new int[] {2, 16, -8});
            menu[2] = EntityManager.addEntity(m);
            EntityManager.entities[menu[2]].stunOnHit = false;
            EntityManager.linkEntities(menu);
            break;

        // A vertical stack of three type 17 creatures at rows 0, +1 and +2 below the record. Only
        // the middle one can strike.
        case 84: 
            menu = new int[3];
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 17, record[3] * 100, 2, record[5], 7, (byte)record[7], (byte)record[8], null);
            menu[0] = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1], record[0] + 1, 17, record[3] * 100, 2, record[5], 7, (byte)record[7], (byte)record[8], null);
            menu[1] = EntityManager.addEntity(m);
            EntityManager.entities[menu[1]].canStrike = true;
            m = new Creature();
            m.init(GameState.level, record[1], record[0] + 2, 17, record[3] * 100, 0, record[5], 7, (byte)record[7], (byte)record[8], null);
            menu[2] = EntityManager.addEntity(m);
            EntityManager.linkEntities(menu);
            break;

        // Uses the fixed value 1000000 instead of record[3] * 100, places the three parts left,
        // right and two rows up, and then sets behavior 3 and animation 210 on all of them.
        case 78: 
            menu = new int[3];
            m = new Creature();
            m.init(GameState.level, record[1] - 1, record[0], 1, 1000000, 2, record[5], (byte)7, (byte)record[7], (byte)record[8], null);
            menu[0] = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1] + 1, record[0], 1, 1000000, 2, record[5], (byte)7, (byte)record[7], (byte)record[8], null);
            menu[1] = EntityManager.addEntity(m);
            EntityManager.entities[menu[1]].canStrike = true;
            m = new Creature();
            m.init(GameState.level, record[1], record[0] - 2, 1, 1000000, 0, record[5], (byte)7, (byte)record[7], (byte)record[8], null);
            menu[2] = EntityManager.addEntity(m);
            for (int l = 0; l < menu.length; l++)
			{
                EntityManager.entities[menu[l]].behaviorType = 3;
			    EntityManager.entities[menu[l]].loadAnimation(210);
			    EntityManager.entities[menu[l]].animator.setFrame(0);
			}
            EntityManager.linkEntities(menu);
            break;

        case 72: 
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 8, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], new int[] {3, 0, 12});
            EntityManager.addEntity(m);
            break;

        // Four type 3 creatures share one tile with record[4] values 0, 2, 4 and 6; only the first
        // gets animation 214 and behavior 17, and the others idle.
        case 67: 
            menu = new int[4];
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 3, record[3] * 100, 0, record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);
            menu[0] = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 3, record[3] * 100, 2, record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);
            menu[1] = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 3, record[3] * 100, 4, record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);
            menu[2] = EntityManager.addEntity(m);
            m = new Creature();
            m.init(GameState.level, record[1], record[0], 3, record[3] * 100, 6, record[5], (byte)record[6], (byte)record[7], (byte)record[8], null);
            menu[3] = EntityManager.addEntity(m);
            EntityManager.entities[menu[0]].loadAnimation(214);
            EntityManager.entities[menu[0]].behaviorType = 17;
            EntityManager.entities[menu[0]].animator.setFrame(0);
            EntityManager.entities[menu[1]].behaviorType = -1;
            EntityManager.entities[menu[2]].behaviorType = -1;
            EntityManager.entities[menu[3]].behaviorType = -1;
            EntityManager.linkEntities(menu);
            break;

        case 75: 
        case 71:
            // The part count comes from record[7] cast to a byte. A negative count makes the array
            // allocation throw, and zero links an empty chain.
            byte count = (byte)record[7];
            // Only type 75 chains longer than three parts halve the per-part value.
            int divisor = record[2] == 75 && count > 3 ? 2 : 1;
            int[] chain = new int[count];
            int k = -1;
            int prev = -1;
            // k is -1 for the first part, 0 for middle parts, and for the last part -2 in type 71
            // or 0 in type 75. A one-part chain gets -1. prev passes the previous part's entity
            // index, with -1 for the first.
            for (int part = 0; part < chain.length; part++)
			{
                if (part == 0)
				{
                    k = -1;
                } else
				{
                    if (part < chain.length - 1)
					{
                        k = 0;
                    } else
					{
                        if (record[2] == 71)
						{
                            k = -2;
                        } else
						{
                            k = 0;
                        }
                    }
                }
                if (record[2] == 71)
				{
                    m = new Creature();
                    m.init(GameState.level, record[1] + part * 3, record[0], 7, record[3] * 100, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], new int[] {0, k, prev});
                } else
				{
                    m = new Creature();
                    // Type 75 parts sit one column apart and their value grows with the part
                    // number. With record[3] = 5 and four parts the divisor is 2, giving 250, 500,
                    // 750 and 1000. Type 71 parts sit three columns apart with equal values.
                    m.init(GameState.level, record[1] + part * 1, record[0], 11, record[3] * 100 * (part+1) / divisor, record[4], record[5], (byte)record[6], (byte)record[7], (byte)record[8], new int[] {0, k, prev});
                }
                chain[part] = EntityManager.addEntity(m);
                prev = chain[part];
                // Every type 75 part after the first starts engaged.
                if (record[2] == 75 && part != 0)
				{
                    EntityManager.entities[chain[part]].isEngaged = true;
                } 
            }
            EntityManager.linkEntities(chain);
            break;
        }
    }
    /**
     * Needs zoneMap from state 3, and it must have at least one column because zoneMap[0] is read.
     * World size is 32 * 1024 units per cell, matching the 32768 grid cell size: a width of 10
     * gives 327680.
     */
    public void createWorld()
	{
        GameState.level = new Canvas();
        GameState.level.init((byte)0, 102, 164709, 40);
        GameState.level.setup(15, zoneMap.length * 32 * 1024, zoneMap[0].length * 32 * 1024, 100, 100, 100, 100);
        // buildLayers passes GameState.level to each Stage, so it has to run after the Canvas is
        // created and set up, and before setGrid receives the layers.
        buildLayers();
        GameState.level.setGrid(32768, zoneMap, layers, layerFlags, layerVisible);
        GameState.level.setGravity(new FixedVector(0, 100).scaleUp());
    }  

    /**
     * Resets only the step counter and startIndex; the old tiles, objects and entities stay until
     * state 0 and later steps replace them.
     */
    public void loadLevel(int levelNumber)
    {
        level   = levelNumber;
        rawData = GameCanvas.getInstance().loadLevelData(level);
        state=0;
        startIndex =0;
    }	

	/**
	 * Stage.shapes[i][0] is the point count, and points start at index 5 as x, y, flag triples. A
	 * count of 2 reads indices 5-7 and 8-10. A flag value of 1 becomes true, and every layer
	 * starts visible.
	 */
	public void buildLayers()
	{
        layers      = new Stage[Stage.shapes.length];
        layerMaps   = new ShapeModel[Stage.shapes.length];
        layerFlags  = new boolean[Stage.shapes.length][];
        layerVisible = new boolean[Stage.shapes.length];
        for (int i = 0; i < Stage.shapes.length; i++) {
            layerVisible[i] = true;
            int count = Stage.shapes[i][0];
            layerFlags[i] = new boolean[count];
            FixedVector[] points = new FixedVector[count];
            for (int k = 0; k < count; k++) {
                int px = Stage.shapes[i][k * 3 + 5 + 0];
                int py = Stage.shapes[i][k * 3 + 5 + 1];
                boolean flag = Stage.shapes[i][k * 3 + 5 + 2] == 1;
                layerFlags[i][k] = flag;
                points[k] = new FixedVector(px, py).scaleUp();
            }
            layerMaps[i] = new ShapeModel(points, false);
            layers[i] = new Stage();
            layers[i].setIndexB(i);
            // Each stage is placed at its Stage.offsets entry and tagged with its shape index.
            layers[i].setup(GameState.level, layerMaps[i], Stage.offsets[i][0], Stage.offsets[i][1]);
        }
    }
    public void refresh()
	{
        Camera.update();
    }    
	public void prepareTiles()
	{
        // The tile buffer is two tiles wider and higher than the view, in 24-pixel tiles, covering
        // the one-tile margin drawLayers starts from. A view 10 tiles wide gives 288 pixels.
        TileLayer.initTiles((Camera.getTilesWide() + 2) * 24, (Camera.getTilesHigh() + 2) * 24, Menu.getPalette());
        // Must run after state 1 has filled tiles; it rewrites them in place for the current
        // palette.
        remapTiles(Menu.getPaletteIndex());
    }
	
	/**
	 * Rebuilds every entity from objects, which state 4 must already have read. eventCount and
	 * counter restart at 0 on each call.
	 */
	public void spawnAll()
	{
		EntityManager.clearActiveList();
        eventCount  = 0;
        counter = 0;
        int count = 0;
        int boards = 0;
        // Stage capacity is regionCols plus one per type 23 and type 64 record, plus one. Each
        // board (type 64) takes an event record and a stage.
        for (int idx = 0; idx < objects.length; idx++)
		{
            if (objects[idx][2] == 23) {
                count++;
            }
            if (objects[idx][2] == 64) {
                boards++;
            }
        }
        eventRecords = new short[boards][];
        // Example: regionCols 20, two type 23 records and three boards give a capacity of 26.
        EntityManager.initStages(regionCols + count + boards + 1, regionRows, 0, 0);
        // Type 94 records are skipped here and spawned in the next pass, so their four entities
        // get indices after every other record's entities.
        for (int idx = 0; idx < objects.length; idx++)
		{
            if (objects[idx][2] != 94)
			{
                spawnObject(objects[idx]);
            }
        }      
        for (int idx = 0; idx < objects.length; idx++)
		{
            if (objects[idx][2] == 94)
			{
                spawnObject(objects[idx]);
            }
        }
        // Type 88 records act as group markers. A negative record[4] sets flag, which then marks
        // each matched entity dead and visible.
        for (int idx = 0; idx < objects.length; idx++)
		{
            if (objects[idx][2] == 88)
			{
                short groupId = objects[idx][3];
                boolean flag;
                if (objects[idx][4] < 0)
				{
                    flag = true;
                } else
				{
                    flag = false;
                }
                short tx = objects[idx][1];
                short ty = objects[idx][0];
                for (int j = 0; j < EntityManager.entities.length; j++)
				{
                    Creature m = EntityManager.entities[j];
                    // Matches entities whose start tile is in the marker's column and one row
                    // below it.
                    if (m != null && m.getStartTileX() == tx && m.getStartTileY() == ty + 1)
					{
                        m.setGroup(groupId);
                        // Layer 23 entities are hidden and idled whatever the flag is; all others
                        // take flag for both isDead and visibility.
                        switch (m.layer)
						{
                        case 23:  
                            m.setBehaviorType(-1);
                            m.setVisible(false);
                            break;

                        default:
                            m.isDead = flag;
                            // The cast throws ClassCastException for any layer 14 entity that is
                            // not a FurryBoss.
                            if (m.layer == 14)
							{
                                ((FurryBoss)m).state=7;
                            }
                            m.setVisible(flag);
                            break;
                        }
                    }
                }
            }
        }
      
        // Each grouped entity without links is linked. In action states 5, 6, 9 and 13 every other
        // entity in its group is added after it in index order; in other states it is linked on
        // its own.
        for (int idx = 0; idx < EntityManager.entities.length; idx++)
		{
            Creature m = EntityManager.entities[idx];
            if (m != null && m.getLinks() == null && m.getGroup()>0)
			{
                Vector data = new Vector();
                data.addElement(m);                
                switch (m.actionState)
				{
                    case 5:
                        case 6:
                    case 13:
                    case 9: 
                        for (int j = 0; j < EntityManager.entities.length; j++)
						{
                            Creature om = EntityManager.entities[j];
                            if (om != null && idx != j && om.getGroup() == m.getGroup())
							{
                                data.addElement(om);
                            }
                        }
                        break;
                }
                int[] pairs = new int[data.size()];
                for (int i = 0; i < pairs.length; i++)
				{
                    pairs[i] = ((Creature)data.elementAt(i)).getIndexA();
                }
                // getIndexA supplies the index passed to linkEntities, with the scanned entity
                // always first.
                EntityManager.linkEntities(pairs);
            }
        }    
    }  

    public int getCounter()
	{
        return counter;
    }    

    public int getWidth()
	{
        return width;
    }

    public int getHeight()
	{
        return height;
    }  
    /**
     * Unlike clear, leaves width, height, level, rawData and state untouched.
     */
    public void releaseData()
	{
        tiles        = null;
        overlayTiles = null;
        zoneMap      = null;
        objects      = null;
    }
    // Runs one loading step and returns the progress in percent
    public int advance()
	{
	    int progress = 0;
        // Once the steps finish, each further call respawns every object and returns 11 without
        // moving state.
        if (state == 11)
		{
            spawnAll();
            progress = 11;
        }else
		{
            switch (state)
			{
            case 0: 
                // The header holds width at byte 0 and height at byte 2. Every array is allocated
                // here, so later steps assume this one ran first.
                width = GameCanvas.readShort(rawData, 0);
                height = GameCanvas.readShort(rawData, 2);
                cellCount = height * width;
                tiles = new short[height * width];
                overlayTiles = new short[height * width];
                zoneMap = new byte[width][height];
                Cache.cellFlags = new byte[height * width];              
                Cache.loadEffects();
                break;

            case 1: 
                for (int j = 0; j < height * width; j++)
				{
                    tiles[j] = (short)GameCanvas.readShort(rawData, 4 + j * 2);
                }				
                // Tiles take two bytes each from byte 4, so width 10 and height 8 make cellCount
                // 160 and put the next section at byte 164.
                cellCount *= 2;
                break;

            case 2: 
                // Relies on state 1 having doubled cellCount; each override is 6 bytes: row,
                // column and overlay tile id.
                int offset = 4 + cellCount;
                overrideCount = (short)GameCanvas.readShort(rawData, offset);
                offset += 2;
                for (int j = 0; j < overrideCount; j++)
				{
                    int oy = (short)GameCanvas.readShort(rawData, offset);
                    int ox = (short)GameCanvas.readShort(rawData, offset + 2);
                    overlayTiles[oy * width + ox] = (short)GameCanvas.readShort(rawData, offset + 4);
                    offset += 6;
                }
                break;

            case 3: 
                // The offset is rebuilt from scratch: the 4-byte header, the tile bytes, the
                // 2-byte override count and 6 bytes per override. The flag records that follow are
                // 5 bytes each: row, column, then one zone byte. zoneMap is [column][row], so tx
                // holds the row and ty the column.
                int flagOffset = 4 + cellCount + 2;
                flagOffset += overrideCount * 6;
                flagCount = GameCanvas.readShort(rawData, flagOffset);
                flagOffset += 2;
                for (int j = 0; j < zoneMap.length; j++)
				{
                    for (int k = 0; k < zoneMap[j].length; k++)
					{
                        zoneMap[j][k] = -1;
                    }
                }
                for (int j = 0; j < flagCount; j++)
				{
                    int tx = GameCanvas.readShort(rawData, flagOffset);
                    int ty = GameCanvas.readShort(rawData, flagOffset + 2);
                    zoneMap[ty][tx] = (byte)(rawData[flagOffset + 4] - 1);
                    flagOffset += 5;
                }
                break;

            case 4: 
                // Continuing the 10 by 8 example with 3 overrides and 2 zone records, the region
                // bytes sit at 164 + 2 + 18 + 2 + 10 = 196.
                int objectOffset = 4 + cellCount + 2;
                objectOffset += overrideCount * 6;
                objectOffset += 2;
                objectOffset += flagCount * 5;
                regionCols = rawData[objectOffset] & 0xFF;
                regionRows = rawData[objectOffset + 1] & 0xFF;
                // The two region bytes are read unsigned, and their sum gives the record count.
                // Records start right after them, 18 bytes each.
                objects = new short[regionCols + regionRows][9];
                objectOffset += 2;
                for (int j = 0; (j < objects.length); j++)
				{
                    objects[j][0] = (short)GameCanvas.readShort(rawData, objectOffset);
                    objects[j][1] = (short)GameCanvas.readShort(rawData, objectOffset + 2);
                    objects[j][2] = (short)GameCanvas.readShort(rawData, objectOffset + 4);
                    objects[j][3] = (short)GameCanvas.readShort(rawData, objectOffset + 6);
                    objects[j][4] = (short)GameCanvas.readShort(rawData, objectOffset + 8);
                    objects[j][5] = (short)GameCanvas.readShort(rawData, objectOffset + 10);
                    objects[j][6] = (short)GameCanvas.readShort(rawData, objectOffset + 12);
                    objects[j][7] = (short)GameCanvas.readShort(rawData, objectOffset + 14);
                    objects[j][8] = (short)GameCanvas.readShort(rawData, objectOffset + 16);
                    objectOffset += 18;
                }
                break;

            case 5: 
                createWorld();
                break;

            case 6: 
                Camera.focusOn(width, height, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;

            case 7: 
                Player player = null;
                spawnAll();
                pending = false;
                // Null entries are skipped. For each board, the player stored at
                // eventRecords[i][2] becomes stage i and is given its start tile from the record.
                for (int i = 0; i < eventRecords.length; i++)
				{
                    if (eventRecords[i] != null)
					{                      
                        player = (Player)EntityManager.entities[eventRecords[i][2]];
                        EntityManager.setStage(i, player);
                        player.setStartTileX(eventRecords[i][0]);
                        player.setStartTileY(eventRecords[i][1]);
                        player.setOffset(eventRecords[i][0], eventRecords[i][1]);
                        if (eventRecords[i][4] == 1 && startIndex == 0)
						{
                            startIndex = i;
                        }
                    }
                }
                Player[] stages = EntityManager.getStages();
                for (int i = 0; i < eventRecords.length; i++)
				{
                    // Scanning upward moves startIndex past consecutive boards in state 3: if
                    // boards 0 and 1 are in state 3 and board 2 is not, it ends at 2. If every
                    // board is in state 3 it ends equal to the board count.
                    if (stages[i] != null && startIndex == i && stages[i].getState() == 3)
					{
                        startIndex++;
                    }
                }
                EntityManager.setStageIndex(startIndex);
                break;

            case 8: 
                Player.targetId = -1;
                // Relies on the stage index set in state 7. prepareTiles then remaps the tiles for
                // the current palette.
                Camera.follow(EntityManager.getCurrentStage(), true);
                prepareTiles();
                break;

            case 9: 
                // After this rawData is gone, so any later pass over states 0 to 4 needs a new
                // loadLevel call.
                rawData = null;
                GameCanvas.getInstance().releaseResources(6);
                break;
            }
            state++;
            // There is no case 10, so that call only advances. Progress runs 9, 18, up to 90 after
            // state 9, then 100 once state reaches 11.
            progress = (state * 100) / 11;
        }
        return progress;
    }
}
