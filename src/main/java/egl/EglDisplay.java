/*
 * Holds an EGLDisplay so EGL calls can take it as a DisplayHandle.
 */
package egl;

import javax.microedition.khronos.egl.EGLDisplay;

public class EglDisplay extends DisplayHandle {
    public EGLDisplay eglDisplay;

    public EglDisplay(EGLDisplay eglDisplay) {
        this.eglDisplay = eglDisplay;
    }
}
