/*
 * Stand-in for the device's EGL/GL (no GPU on the test machine): on the test class path only, it
 * takes the place of the platform class of this name. It draws nothing.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.StandInGL;

/**
 * One display with one config; every call succeeds.
 */
public class StandInEGL implements EGL10 {
    /** Paces the frames as a display's vsync would: a swap takes a permit. Null runs free. */
    public static volatile java.util.concurrent.Semaphore vsync;

    static class Context extends EGLContext {
        private final GL gl = new StandInGL();

        public GL getGL() {
            return gl;
        }
    }

    private final EGLDisplay display = new EGLDisplay() { };
    private final EGLConfig config = new EGLConfig() { };

    /** False plays a device whose configs all miss the requested attributes. */
    public static volatile boolean configsMatch = true;

    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (!configsMatch) {
            numConfig[0] = 0;
            return true;
        }
        return eglGetConfigs(display, configs, configSize, numConfig);
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new Context();
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return new EGLSurface() { };
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (configs != null && configSize > 0) configs[0] = config;
        numConfig[0] = 1;
        return true;
    }

    public EGLDisplay eglGetDisplay(Object displayId) {
        return display;
    }

    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 0;
        }
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        java.util.concurrent.Semaphore pace = vsync;
        if (pace != null) pace.acquireUninterruptibly();
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
