package egl;

/**
 * A display handle; EglDisplay holds the platform one.
 */
public abstract class DisplayHandle {
}
