/*
 * Holds one EGL surface in a public field that callers may replace.
 */
package egl;

import javax.microedition.khronos.egl.EGLSurface;

public class EglSurface {

    public EGLSurface eglSurface;

    /**
     * Stores the given surface as is, with no null check.
     */
    public EglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }
}
