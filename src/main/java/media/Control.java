package media;

/**
 * A control object of a player, as returned by Controllable.getControl.
 */
public interface Control {
}
