/*
 * Holds an EGLConfig so it can travel as a ConfigHandle.
 */
package egl;

import javax.microedition.khronos.egl.EGLConfig;

public class EglConfig extends ConfigHandle {
    public EGLConfig eglConfig;

    public EglConfig(EGLConfig eglConfig) {
        this.eglConfig = eglConfig;
    }
}
