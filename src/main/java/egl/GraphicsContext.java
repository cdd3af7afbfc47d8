/*
 * Base type for context handles; current() builds one shared EglAdapter on its first call and
 * returns it afterwards.
 */
package egl;

import gl.GlApi;
import javax.microedition.khronos.egl.EGLContext;

public abstract class GraphicsContext {

    private static EglCore currentEgl = null;

    public static EglCore current() {
        if (currentEgl != null) {
            return currentEgl;
        }
        return currentEgl = new EglAdapter(EGLContext.getEGL());
    }

    public abstract GlApi getGl();
}
