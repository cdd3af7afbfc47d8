/*
 * Exposes optional controls, each looked up by a type name string.
 */
package media;

public interface Controllable {
  Control getControl(String type);
}
