/*
 * Implements the EGL interface by unwrapping each handle to its EGL10 object, calling the matching
 * EGL10 method and wrapping any returned object in a new handle. Handles must be the Egl wrapper
 * classes, because each call casts them down. Config results pass through fillConfigs, which
 * copies EGL's array into the caller's handle array. Creating a window surface also reaches into
 * the widget layer: it raises a request flag in the shared Settings and waits for the view to
 * report ready.
 */
package egl;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import widget.Engine;
import widget.Settings;

public class EglAdapter implements EglCore, Egl, EglExtension {

    private EGL10 egl10;

    public EglAdapter(EGL egl) {
        try {
            this.egl10 = (EGL10) egl;
        } catch (Exception ex)
        {
        }
    }

    /**
     * Wraps each EGLConfig into the caller's array at the same index, and slots EGL left empty
     * stay null. A null caller array means only a count was asked for, so nothing is copied. Both
     * arrays have the same length, since the callers size one from the other.
     */
    private static void fillConfigs(EGLConfig[] eglConfigArray, ConfigHandle[] configHandleArray) {
        if (configHandleArray == null) {
            return;
        }
        for (int i = 0; i < configHandleArray.length; i++) {
            configHandleArray[i] = eglConfigArray[i] == null ? null : new EglConfig(eglConfigArray[i]);
        }
    }

    @Override
    public int getError() {
        return this.egl10.eglGetError();
    }

    @Override
    public EglSurface createWindowSurface(DisplayHandle displayHandle, ConfigHandle configHandle, Object win, int[] attribList) {

        // Asks for a surface, then polls every 500 ms until the view reports ready. An interrupt
        // ends the wait: the thread keeps its interrupt status and gets noSurface, as for a failed
        // create.
        Settings settings = (Settings) Engine.holder.settings;
        settings.requested = true;
        // wait until the view's surface is available
        while (!settings.ready) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return noSurface;
            }
        }
        // The win argument is not used; the surface is built on the holder that Settings supplies.
        return new EglSurface(this.egl10.eglCreateWindowSurface(((EglDisplay) displayHandle).eglDisplay, ((EglConfig) configHandle).eglConfig, settings.getHolder(), attribList));
    }

    @Override
    public GraphicsContext createContext(DisplayHandle displayHandle, ConfigHandle configHandle, GraphicsContext graphicsContext, int[] attribList) {
        // The share context must also be an EglContext, such as noContext when nothing is shared.
        return new EglContext(this.egl10.eglCreateContext(((EglDisplay) displayHandle).eglDisplay, ((EglConfig) configHandle).eglConfig, ((EglContext) graphicsContext).eglContext, attribList));
    }

    @Override
    public DisplayHandle getDisplay(Object o) {
        return new EglDisplay(this.egl10.eglGetDisplay(o));
    }

    @Override
    public boolean waitNative(int engine, Object bindTarget) {
        return this.egl10.eglWaitNative(engine, bindTarget);
    }

    @Override
    public boolean terminate(DisplayHandle displayHandle) {
        return this.egl10.eglTerminate(((EglDisplay) displayHandle).eglDisplay);
    }

    @Override
    public boolean destroySurface(DisplayHandle displayHandle, EglSurface surface) {
        return this.egl10.eglDestroySurface(((EglDisplay) displayHandle).eglDisplay, surface.eglSurface);
    }

    @Override
    public boolean makeCurrent(DisplayHandle displayHandle, EglSurface draw, EglSurface read, GraphicsContext context) {
        return this.egl10.eglMakeCurrent(((EglDisplay) displayHandle).eglDisplay, draw.eglSurface, read.eglSurface, ((EglContext) context).eglContext);
    }

    @Override
    public boolean destroyContext(DisplayHandle displayHandle, GraphicsContext context) {
        return this.egl10.eglDestroyContext(((EglDisplay) displayHandle).eglDisplay, ((EglContext) context).eglContext);
    }

    @Override
    public boolean initialize(DisplayHandle displayHandle, int[] version) {
        return this.egl10.eglInitialize(((EglDisplay) displayHandle).eglDisplay, version);
    }

    @Override
    public boolean chooseConfig(DisplayHandle displayHandle, int[] attribs, ConfigHandle[] configHandles, int configSize, int[] numConfig) {
        // A null handle array passes null to EGL, which then only reports the match count in
        // numConfig.
        EGLConfig[] eglConfigs = configHandles == null ? null : new EGLConfig[configHandles.length];
        // the caller's attribs are replaced by a fixed 16-bit depth request
        int[] configAttr = new int[3];

        configAttr[0] = EGL10.EGL_DEPTH_SIZE;
        configAttr[1] = 16;
        // end of attribute list
        configAttr[2] = EGL10.EGL_NONE;
        // configSize limits how many configs EGL writes, and numConfig[0] receives the number that
        // matched.
        boolean ok = this.egl10.eglChooseConfig(((EglDisplay) displayHandle).eglDisplay, configAttr, eglConfigs, configSize, numConfig);
        // Runs even when ok is false; slots EGL did not fill come back as null.
        fillConfigs(eglConfigs, configHandles);
        return ok;
    }

    @Override
    public boolean getConfigs(DisplayHandle displayHandle, ConfigHandle[] configHandles, int configSize, int[] numConfig) {
        // Same pattern as chooseConfig, but with no attribute filter, so every config of the
        // display is a candidate.
        EGLConfig[] eglConfigs = configHandles == null ? null : new EGLConfig[configHandles.length];
        boolean ok = this.egl10.eglGetConfigs(((EglDisplay) displayHandle).eglDisplay, eglConfigs, configSize, numConfig);
        fillConfigs(eglConfigs, configHandles);
        return ok;
    }

    @Override
    public boolean waitGl() {
        return this.egl10.eglWaitGL();
    }

    @Override
    public boolean swapBuffers(DisplayHandle displayHandle, EglSurface surface) {
        return this.egl10.eglSwapBuffers(((EglDisplay) displayHandle).eglDisplay, surface.eglSurface);
    }
}
