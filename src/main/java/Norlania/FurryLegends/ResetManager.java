package Norlania.FurryLegends;

// ResetManager.java — global state cleaner
//
// clears the static state of the game's classes in one call.
public class ResetManager {

    // wipe all static/global game state to defaults
    public static void resetAll() {
        // menu state
        GameLoop.clearState();
        // downloader ref
        HttpDownloader.clearCurrent();
        DebugOverlay.reset();
        ShapeModel.releaseInstance();
        Session.reset();

        DynamicBody.resetShared();
        Canvas.reset();
        Creature.resetShared();
        // scene
        GameState.reset();
        EntityManager.resetEntities();
        TileLayer.reset();
        GlRenderer.reset();
        SpriteCache.reset();
        TileSprite.resetStatics();
        SpriteMesh.resetStatics();
        SpriteBase.resetStatics();
        // player
        Player.resetShared();
        Tether.clearScratch();

        LevelLoader.clear();
        CollisionChecks.reset();
        GameMenu.reset();
        GameCanvas.reset();
        Cache.reset();
        SceneLoader.resetLoader();
        Stage.resetSaved();
        Menu.reset();
        Clock.resetTimers();
        Camera.reset();
    }
}
