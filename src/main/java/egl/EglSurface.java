package egl;

/**
 * A surface handle; EglSurface2 holds the platform one.
 */
public abstract class EglSurface {
}
