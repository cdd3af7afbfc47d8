/*
 * Callback that receives a player's event strings, such as "started", "stopped", "closed" or
 * "endOfMedia".
 */
package media;

public interface PlayerListener {
    void onPlayerEvent(Player player, String event, Object data);
}
