/*
 * Stand-in for the device's EGL/GL (no GPU on the test machine): on the test class path only, it
 * takes the place of the platform class of this name. It draws nothing.
 */
package javax.microedition.khronos.opengles;

import java.nio.Buffer;

/**
 * Declares only a subset of the methods of the platform GL10 and none of its GL_ constants, which
 * the Android interface declares in large numbers.
 */
public interface GL10 extends GL {
    void glAlphaFunc(int func, float ref);
    void glBindTexture(int target, int texture);
    void glBlendFunc(int sfactor, int dfactor);
    void glClear(int mask);
    void glClearColor(float red, float green, float blue, float alpha);
    void glClearColorx(int red, int green, int blue, int alpha);
    void glColor4x(int red, int green, int blue, int alpha);
    void glColorPointer(int size, int type, int stride, Buffer pointer);
    void glDeleteTextures(int n, int[] textures, int offset);
    void glDepthFunc(int func);
    void glDepthMask(boolean flag);
    void glDisable(int cap);
    void glDisableClientState(int array);
    void glDrawArrays(int mode, int first, int count);
    void glEnable(int cap);
    void glEnableClientState(int array);
    void glFinish();
    void glFlush();
    void glFrontFace(int mode);
    void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar);
    void glGenTextures(int n, int[] textures, int offset);
    void glGetIntegerv(int pname, int[] params, int offset);
    String glGetString(int name);
    void glHint(int target, int mode);
    void glLineWidth(float width);
    void glLoadIdentity();
    void glMatrixMode(int mode);
    void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar);
    void glPixelStorei(int pname, int param);
    void glTexCoordPointer(int size, int type, int stride, Buffer pointer);
    void glTexEnvf(int target, int pname, float param);
    void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
    void glTexParameterx(int target, int pname, int param);
    void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels);
    void glTranslatef(float x, float y, float z);
    void glTranslatex(int x, int y, int z);
    void glVertexPointer(int size, int type, int stride, Buffer pointer);
    void glViewport(int x, int y, int width, int height);
}
