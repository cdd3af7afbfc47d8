/*
 * Stand-in for the device's EGL/GL (no GPU on the test machine): on the test class path only, it
 * takes the place of the platform class of this name. It draws nothing.
 */
package javax.microedition.khronos.opengles;

import java.nio.Buffer;

/**
 * Takes every call and draws nothing; hands out texture names, an empty extension string and a
 * maximum texture size of 1024.
 */
public class StandInGL implements GL10, GL10Ext, GL11, GL11Ext, GL11ExtensionPack {
    private int lastTexture;

    public void glGenTextures(int n, int[] textures, int offset) {
        // Names count up from 1 on each instance and are never handed out again, even after
        // glDeleteTextures.
        for (int i = 0; i < n; i++) textures[offset + i] = ++lastTexture;
    }

    public String glGetString(int name) {
        // Returns an empty string for every name, where a real GL returns vendor, renderer,
        // version or extension text.
        return "";
    }

    public void glGetIntegerv(int pname, int[] params, int offset) {
        // Any other pname leaves params unchanged, where a real driver writes a value.
        if (pname == 3379) params[offset] = 1024;
    }

    public void glAlphaFunc(int func, float ref) { }
    public void glBindTexture(int target, int texture) { }
    public void glBlendFunc(int sfactor, int dfactor) { }
    public void glClear(int mask) { }
    public void glClearColor(float red, float green, float blue, float alpha) { }
    public void glClearColorx(int red, int green, int blue, int alpha) { }
    public void glColor4x(int red, int green, int blue, int alpha) { }
    public void glColorPointer(int size, int type, int stride, Buffer pointer) { }
    public void glDeleteTextures(int n, int[] textures, int offset) { }
    public void glDepthFunc(int func) { }
    public void glDepthMask(boolean flag) { }
    public void glDisable(int cap) { }
    public void glDisableClientState(int array) { }
    public void glDrawArrays(int mode, int first, int count) { }
    public void glEnable(int cap) { }
    public void glEnableClientState(int array) { }
    public void glFinish() { }
    public void glFlush() { }
    public void glFrontFace(int mode) { }
    public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) { }
    public void glHint(int target, int mode) { }
    public void glLineWidth(float width) { }
    public void glLoadIdentity() { }
    public void glMatrixMode(int mode) { }
    public void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar) { }
    public void glPixelStorei(int pname, int param) { }
    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) { }
    public void glTexEnvf(int target, int pname, float param) { }
    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { }
    public void glTexParameterx(int target, int pname, int param) { }
    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) { }
    public void glTranslatef(float x, float y, float z) { }
    public void glTranslatex(int x, int y, int z) { }
    public void glVertexPointer(int size, int type, int stride, Buffer pointer) { }
    public void glViewport(int x, int y, int width, int height) { }
}
