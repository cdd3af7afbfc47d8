/*
 * The GL calls the game draws with, in the fixed-function GL ES style: state setup, matrices,
 * client arrays, textures and draw calls. GlWrapper sits behind it and sends the fixed-point ones
 * to the fixed-point calls.
 */
package gl;

import java.nio.Buffer;

public interface GlApi
{
	/**
	 * Sends the queued commands without waiting; finish waits until they are done.
	 */
	void flush();

	void finish();
	
	void setLineWidth(float lineWidth);

	void setDepthMask(boolean enabled);
	
	void clear(int mask);

	void setAlphaFunc(int func, float ref);

	void bindTexture(int target, int texture);

	void setTexEnv(int target, int pname, float param);

	void drawArrays(int mode, int first, int count);

	/**
	 * The pointer setters name the buffers that drawArrays reads once enableClientState turns that
	 * array on.
	 */
	void setColorPointer(int size, int type, int stride, Buffer pointer);

	/**
	 * GlWrapper passes these to the fixed-point call, so each channel is 16.16 fixed: 65536 is
	 * 1.0, 32768 is 0.5.
	 */
	void setClearColor(int red, int green, int blue, int alpha);

	/**
	 * Bounds are 16.16 fixed-point too: 65536 is one unit.
	 */
	void setOrtho(int left, int right, int bottom, int top, int zNear, int zFar);

	/**
	 * Defines the whole texture level; texSubImage2D only replaces a rectangle of a level already
	 * defined.
	 */
	void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels);
	
	/**
	 * n names are read from textures starting at index offset.
	 */
	void deleteTextures(int n, int textures[], int offset);

	void loadIdentity();

	void setDepthFunc(int func);

	void setBlendFunc(int sfactor, int dfactor);

	void setTexParameter(int target, int pname, int param);

	void setColor(int red, int green, int blue, int alpha);

	void texSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels);
	
	void setTexCoordPointer(int size, int type, int stride, Buffer pointer);

	/**
	 * Writes n new names into textures, starting at index offset.
	 */
	void genTextures(int n, int textures[], int offset);

	void disable(int cap);

	void setHint(int target, int mode);

	/**
	 * Fixed-point 16.16 translation: 98304 moves by 1.5 units.
	 */
	void translateFixed(int x, int y, int z);

	void setVertexPointer(int size, int type, int stride, Buffer pointer);
	
	void setViewport(int x, int y, int width, int height);

	/**
	 * Results are written into params starting at offset, so the array must have room past it.
	 */
	void getIntegers(int pname, int[] params, int offset);

	void disableClientState(int array);

	void setPixelStore(int pname, int param);

	void enable(int cap);

	void enableClientState(int array);

	void setFrontFace(int mode);

	String getString(int name);

	void setMatrixMode(int mode);	
}
