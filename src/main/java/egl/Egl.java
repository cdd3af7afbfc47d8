/*
 * Declares the EGL operations the program uses, with displays, configs, contexts and surfaces
 * passed as wrapper handles rather than raw EGL10 objects. The usual order is getDisplay,
 * initialize, chooseConfig and createContext, then makeCurrent and swapBuffers per frame, and the
 * destroy calls and terminate at the end.
 */
package egl;

import javax.microedition.khronos.egl.EGL10;

public interface Egl extends EglCore {

    /**
     * Interface fields are static and final, so these sentinel handles are shared by every
     * implementation and caller.
     */
    Object defaultDisplay = EGL10.EGL_DEFAULT_DISPLAY;
    GraphicsContext noContext = new EglContext(EGL10.EGL_NO_CONTEXT);
    DisplayHandle noDisplay = new EglDisplay(EGL10.EGL_NO_DISPLAY);
    EglSurface noSurface = new EglSurface(EGL10.EGL_NO_SURFACE);

    int getError();

    EglSurface createWindowSurface(DisplayHandle displayHandle, ConfigHandle configHandle, Object win, int[] attribList);

    GraphicsContext createContext(DisplayHandle displayHandle, ConfigHandle configHandle, GraphicsContext shareContext, int[] attribList);

    DisplayHandle getDisplay(Object displayID);

    boolean waitNative(int engine, Object bindTarget);

    boolean terminate(DisplayHandle displayHandle);

    boolean destroySurface(DisplayHandle displayHandle, EglSurface surface);

    boolean makeCurrent(DisplayHandle displayHandle, EglSurface draw, EglSurface read, GraphicsContext context);

    boolean destroyContext(DisplayHandle displayHandle, GraphicsContext context);

    boolean initialize(DisplayHandle displayHandle, int[] version);

    boolean chooseConfig(DisplayHandle displayHandle, int[] attribs, ConfigHandle[] configHandles, int configSize, int[] numConfig);

    boolean getConfigs(DisplayHandle displayHandle, ConfigHandle[] configHandles, int configSize, int[] numConfig);

    boolean waitGl();

    boolean swapBuffers(DisplayHandle displayHandle, EglSurface surface);
}
