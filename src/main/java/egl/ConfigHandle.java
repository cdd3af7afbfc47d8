package egl;

/**
 * A config handle; EglConfig holds the platform one.
 */
public abstract class ConfigHandle {
}
