package app;

/**
 * Test host: the activity that the service packages reach through AppController.activity.
 */
public class HostActivity extends BaseActivity {
  public boolean isReady() { return true; }
  public boolean isRunning() { return false; }
  public boolean isSupported() { return true; }
  public int getMinWidth() { return 0; }
  public int getMinHeight() { return 0; }
  public void onBegin() { AppController.activity = this; }
}
