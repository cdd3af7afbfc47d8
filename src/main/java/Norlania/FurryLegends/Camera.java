package Norlania.FurryLegends;

// Camera.java - scrolling viewport manager
//
// tracks a view window (viewX, viewY, viewWidth, viewHeight) over the
// game map.  the view either follows a Creature target or moves towards
// a fixed tile.  in both cases it moves by at most scrollSpeed pixels per
// frame along each axis and is then clamped to the map bounds.
//
// view coordinates are in pixels, tile coordinates = pixels / Clock.timeScale.
public abstract class Camera {

    // pixels of scroll per frame when moving toward the target
    public static int scrollSpeed;
    // creature being followed, or null
    public static Creature target;
    // tile the view moves towards when no creature is followed (-1 = none)
    public static int targetTileY;
    public static int targetTileX;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int focusPixelX;
    public static int focusPixelY;
    public static int tilesWide;
    public static int tilesHigh;
    public static int offsetX;
    public static int offsetY;
    // value taken from the followed creature
    public static int targetIndex;
    // default scroll speed: half a tile
    public static final int halfTile = GameCanvas.toPixels(1) * 1 / 2;
    // true while the target lies within the view
    public static boolean arrived = false;
    // true while the view is still moving toward its destination
    public static boolean transitioning = false;

    // clears all camera state to zero
    public static void reset() {
        scrollSpeed = 0;
        target = null;
        targetTileY = 0;
        targetTileX = 0;
        arrived = false;
        transitioning = false;
        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        mapWidth = 0;
        mapHeight = 0;
        focusPixelX = 0;
        focusPixelY = 0;
        tilesWide = 0;
        tilesHigh = 0;
        offsetX = 0;
        offsetY = 0;
        targetIndex = 0;
    }

    // sets the horizontal look-ahead offset added to the target position
    public static void setOffsetX(int val) {
        offsetX = val;
    }

    // sets up the view size and the map bounds and releases any target.
    public static void focusOn(int focusPixelX, int focusPixelY,
            int screenWidth, int screenHeight) {
        scrollSpeed = halfTile;
        viewX = 0;
        viewY = 0;
        // ceil division: whole units of 24 + 1 if there's a remainder
        tilesWide = screenWidth / 24
                + (screenWidth % 24 > 0 ? 1 : 0);
        tilesHigh = screenHeight / 24
                + (screenHeight % 24 > 0 ? 1 : 0);
        viewWidth = GameCanvas.toPixels(screenWidth) / 24;
        viewHeight = GameCanvas.toPixels(screenHeight) / 24;
        Camera.focusPixelX = focusPixelX;
        Camera.focusPixelY = focusPixelY;
        mapWidth = GameCanvas.toPixels(Camera.focusPixelX);
        mapHeight = GameCanvas.toPixels(Camera.focusPixelY);
        // release any target
        target = null;
        targetTileY = -1;
        targetTileX = -1;
    }

    // follows a target creature.  if the creature is the player and
    // the player is not active, the view is shifted 2 * Clock.timeScale
    // to one side depending on the player's facing; otherwise no offset.
    // pass snap=true to immediately center the view on the target
    public static void follow(Creature target, boolean snap) {
        Creature player = EntityManager.getCurrentStage();
        if (target == player && !((Player) player).isActive()) {
            if (((Player) player).facing == 0) {
                setOffsetX(Clock.timeScale * 2);
            } else {
                setOffsetX(-Clock.timeScale * 2);
            }
        } else {
            setOffsetX(0);
        }

        targetIndex = target.getIndexA();
        Camera.target = target;
        arrived = false;
        transitioning = true;
        // cancel any fixed tile target
        targetTileY = -1;
        targetTileX = -1;

        if (snap) {
            // half-view offset centers the creature in the window
            int targetX = Camera.target.getTileX() - (viewWidth >> 1);
            int targetY = Camera.target.getTileY() - (viewHeight >> 1);
            viewX = targetX;
            viewY = targetY;
            clampToMap();
            arrived = true;
            transitioning = false;
        }
    }

    // tests whether a tile falls within the current view window
    public static boolean isVisible(int tileY, int tileX) {
        return Clock.overlaps(GameCanvas.toPixels(tileX), GameCanvas.toPixels(tileY),
                Clock.timeScale, Clock.timeScale,
                getViewX(), getViewY(), getViewWidth(), getViewHeight());
    }

    // always returns true
    public static boolean canSettle(Creature creature) {
        return true;
    }

    public static int getTargetIndex() {
        return targetIndex;
    }

    public static Creature getTarget() {
        return target;
    }

    // true while a creature is followed, not a fixed tile
    public static boolean isFollowing() {
        return target != null;
    }

    public static boolean isArrived() {
        return arrived;
    }

    // per-frame camera update.  moves viewX/viewY toward the target
    // by at most scrollSpeed pixels per axis, then clamps to map bounds
    public static void update() {
        if (target != null) {
            int destX = target.getTileX() - (viewWidth >> 1) + offsetX;
            int destY = target.getTileY() - (viewHeight >> 1) + offsetY;

            if (Math.abs(viewX - destX) <= scrollSpeed) {
                viewX = destX;
            } else {
                viewX += viewX < destX ? scrollSpeed : -scrollSpeed;
            }

            if (Math.abs(viewY - destY) <= scrollSpeed) {
                viewY = destY;
            } else {
                viewY += viewY < destY ? scrollSpeed : -scrollSpeed;
            }

            // both-at-destination check
            if (viewX == destX && viewY == destY) {
                transitioning = false;
            }

            clampToMap();
            arrived = canSettle(target);
        } else if (targetTileY != -1) {
            // target is a specific tile - move to it instead of a creature
            int destX = GameCanvas.toPixels(targetTileX) + Clock.timeScale / 2
                    - (viewWidth >> 1);
            int destY = GameCanvas.toPixels(targetTileY) + Clock.timeScale / 2
                    - (viewHeight >> 1);

            if (Math.abs(viewX - destX) <= scrollSpeed) {
                viewX = destX;
            } else {
                viewX += viewX < destX ? scrollSpeed : -scrollSpeed;
            }

            if (Math.abs(viewY - destY) <= scrollSpeed) {
                viewY = destY;
            } else {
                viewY += viewY < destY ? scrollSpeed : -scrollSpeed;
            }

            // both-at-destination check
            if (viewX == destX && viewY == destY) {
                transitioning = false;
            }

            clampToMap();
            arrived = isVisible(targetTileY, targetTileX);
        }
    }

    // clamps viewX/viewY so the camera doesn't scroll past the map edges,
    // and keeps viewX from going left of the current scene's counter
    public static void clampToMap() {
        if (getViewX() < Clock.timeScale) {
            viewX = Clock.timeScale;
        } else if (getViewX() + viewWidth + Clock.timeScale >
                mapWidth) {
            viewX = mapWidth - viewWidth - Clock.timeScale;
        }
        if (GameState.getScene() != null &&
                getViewX() < Clock.timeScale * GameState.getScene().getCounter()) {
            viewX = Clock.timeScale * GameState.getScene().getCounter();
        }

        if (viewY < Clock.timeScale) {
            viewY = Clock.timeScale;
        } else if (viewY + viewHeight + Clock.timeScale > mapHeight) {
            viewY = mapHeight - viewHeight - Clock.timeScale;
        }
    }

    // position accessors - convert between pixels and Clock.timeScale units

    public static int getTileX() {
        return getViewX() / Clock.timeScale;
    }

    public static int getSubTileX() {
        // 24 sub-units per tile
        return (getViewX() * 24) / Clock.timeScale;
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getTileY() {
        return viewY / Clock.timeScale;
    }

    public static int getSubTileY() {
        // 24 sub-units per tile
        return (viewY * 24) / Clock.timeScale;
    }

    public static int getViewY() {
        return viewY;
    }

    public static int getTilesWide() {
        return tilesWide;
    }

    public static int getViewWidth() {
        return viewWidth;
    }

    public static int getTilesHigh() {
        return tilesHigh;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

}
