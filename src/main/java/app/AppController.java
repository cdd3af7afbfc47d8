/*
 * Keeps the running controller and its activity in static fields, maps resource paths to raw
 * resource ids, and passes start, tick and pause calls to subclass hooks. start sets instance
 * before it calls onStart. activity must be assigned before getRawId or exit is called.
 */
package app;

import widget.Engine;

public abstract class AppController {
  public static AppController instance;
  public static BaseActivity activity;

  public static int getRawId(String name) {
    if (name.startsWith("/")) name = name.substring(1);
    // Example: "/Music/Theme.mid" loses its leading slash, is lowercased, and becomes
    // "music_theme_mid". getIdentifier returns 0 when no raw resource has that name.
    name = name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    return activity.getResources().getIdentifier(
    activity.getPackageName()+":raw/"+name,null,null);
  }

  public static boolean finishing;
  public final void exit() {
    finishing = true;
    activity.finish();
  }


  protected AppController() { }

  protected abstract void onStart();
  public void start() { instance = this; onStart(); }

  protected abstract void onTick();
  public void pause() { onTick(); }

  protected abstract void applyPaused(boolean paused);
  public void stop(boolean b) { applyPaused(b); }


  private Engine engine;
  public Engine getEngine() {
    // The Engine is created on first use and then reused.
    if (engine==null) engine = new Engine();
    return engine;
  }
}
