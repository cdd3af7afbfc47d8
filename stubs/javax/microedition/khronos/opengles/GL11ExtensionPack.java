/*
 * Stand-in for the device's EGL/GL (no GPU on the test machine): on the test class path only, it
 * takes the place of the platform class of this name. It draws nothing.
 */
package javax.microedition.khronos.opengles;

public interface GL11ExtensionPack extends GL {
    void glBindTexture(int target, int texture);
    void glEnable(int cap);
    void glGetIntegerv(int pname, int[] params, int offset);
    void glTexEnvf(int target, int pname, float param);
}
