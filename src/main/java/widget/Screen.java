package widget;

import android.content.Context;
import android.view.View;

/**
 * Hosts the game's view (a Settings surface) with its size, its Graphics and the task that shows
 * frames.
 */
public class Screen {
  public Task task = new Task();
  public View settings;
  public int width;
  public int height;

  public Screen(Context context, int width, int height) {
    settings = new Settings(context);
    this.width = width;
    this.height = height;
  }

  public boolean isBusy() { return task.isBusy(); }

  public void setGraphics(Graphics g) { task.graphics = g; }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    ((Settings) settings).getHolder().setFixedSize(width, height);
  }

  public View getView() { return settings; }

  public void resume() { task.run(); }
}
