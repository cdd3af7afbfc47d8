/*
 * Checked exception for player creation or playback failures, with an optional message.
 */
package media;

public class PlayerException extends Exception {
  public PlayerException() { }
  public PlayerException(String msg) { super(msg); }
}
