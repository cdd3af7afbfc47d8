/*
 * Player contract covering lifecycle transitions, looping, seeking, state queries and listeners;
 * start and stop can fail.
 */
package media;

public interface Player extends Controllable {
  void close();
  long setMediaTime(long now);
  void setLoopCount(int count);
  void addListener(PlayerListener playerListener);
  int getState();
  void prefetch();
  void start() throws PlayerException;
  void stop() throws PlayerException;
}
