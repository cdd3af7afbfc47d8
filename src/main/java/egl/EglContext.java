/*
 * Wraps an EGLContext as a GraphicsContext and builds its GL wrapper on the first getGl call,
 * returning that same wrapper on later calls.
 */
package egl;

import gl.GlApi;
import gl.GlWrapper;
import javax.microedition.khronos.egl.EGLContext;

public class EglContext extends GraphicsContext {

    @Override
    public GlApi getGl() {
        if (null != this.gl) {
            return this.gl;
        }
        return this.gl = new GlWrapper(this.eglContext.getGL());
    }

    public EGLContext eglContext;
    private GlApi gl = null;

    public EglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }
}
