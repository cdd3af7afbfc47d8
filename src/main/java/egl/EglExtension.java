/*
 * Extends Egl and declares no methods of its own.
 */
package egl;

public interface EglExtension extends Egl {
}
