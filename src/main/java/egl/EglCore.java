package egl;

/**
 * What GraphicsContext.current() gives; Egl holds the calls.
 */
public interface EglCore {
}
