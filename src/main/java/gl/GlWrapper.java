/*
 * Adapts one OpenGL ES context object to the GlStateApi, GlTextureApi, GlExtApi and GlDrawApi
 * methods by forwarding each call to the matching GL call. The constructor keeps one reference per
 * GL interface that the object implements, and later calls choose among those references. Most
 * calls go straight to gl10, while a few check gl10 for null and fall back to the GL11 extension
 * interfaces. Methods named for int colours, ortho bounds or fixed translation use the x-suffixed
 * GL calls, which take 16.16 fixed-point values.
 */
package gl;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GlWrapper implements GlStateApi, GlTextureApi, GlExtApi, GlDrawApi{

	/**
	 * Non-null only when the context implements GL10; most methods call through it without
	 * checking.
	 */
	private GL10 gl10;
	
	private GL10Ext gl10Ext;
	
	private GL11 gl11;

	/**
	 * Used by enable and enableClientState when gl10 is null.
	 */
	private GL11Ext gl11Ext;
	

	/**
	 * Fallback for bindTexture, setTexEnv and getIntegers when gl10 is null, and for enable when
	 * gl10 and gl11Ext are both null.
	 */
	private GL11ExtensionPack gl11ExtPack;
	
	/**
	 * Each cast is tried on its own, so a failed cast (ClassCastException) leaves only that field
	 * null and the others are still filled. The fields therefore record which interfaces the given
	 * object implements. A null argument casts without error and leaves every field null.
	 */
	public GlWrapper(GL gl) {
		try
		{
			this.gl10 = (GL10) gl;
		}
		catch (Exception e)
		{
			;
		}
		try
		{
			this.gl10Ext = (GL10Ext) gl;
		}
		catch (Exception e)
		{
			;
		}
		try
		{
			this.gl11 = (GL11) gl;
		}
		catch (Exception e)
		{
			;
		}
		try
		{
			this.gl11Ext = (GL11Ext) gl;
		}
		catch (Exception e)
		{
			;
		}
		try
		{
			this.gl11ExtPack = (GL11ExtensionPack) gl;
		}
		catch (Exception e)
		{
			;
		}		
	}

	@Override
	public void flush() {
		gl10.glFlush();
		
	}

	@Override
	public void finish() {
		gl10.glFinish();
	}

	@Override
	public void setLineWidth(float lineWidth) {
		gl10.glLineWidth(lineWidth);
		
	}
	
	public void translate(float x, float y, float z) 
	{
		gl10.glTranslatef(x, y, z);
	}

	public void setClearColorFloat(float red, float green, float blue, float alpha) 
	{
		gl10.glClearColor(red, green, blue, alpha);
	}

	public void setFrustum(float left, float right, float bottom, float top, float zNear, float zFar) 
	{
		gl10.glFrustumf(left, right, bottom, top, zNear, zFar);
	}

	@Override
	public void clear(int mask) 
	{
		gl10.glClear(mask);
	}
	
	@Override
	public void setAlphaFunc(int func, float ref) {
		gl10.glAlphaFunc(func, ref);
	
	}

	@Override
	public void bindTexture(int target, int texture) {

		// Uses gl10 when present and the extension pack otherwise; setTexEnv and getIntegers make
		// the same choice.
		if (gl10 != null)
		{
			gl10.glBindTexture(target, texture);
		}
		else
		{
			gl11ExtPack.glBindTexture(target, texture);			
		}
	
	}

	@Override
	public void setTexEnv(int target, int pname, float param)
	{
		if (gl10 != null)
		{
			gl10.glTexEnvf(target, pname, param);
		}
		else
		{
			gl11ExtPack.glTexEnvf(target, pname, param);
		}
	
	}

	@Override
	public void drawArrays(int mode, int first, int count) {
		gl10.glDrawArrays(mode, first, count);
	
	}

	/**
	 * The x variant takes 16.16 fixed-point values, so full intensity is 65536, not 255 or 1.0.
	 */
	@Override
	public void setClearColor(int red, int green, int blue, int alpha) {
		gl10.glClearColorx(red, green, blue, alpha);
	
	}

	@Override
	public void setOrtho(int left, int right, int bottom, int top, int zNear, int zFar) {
		// Bounds are fixed-point: an ortho box 320 units wide is passed as 0 and 320 * 65536 =
		// 20971520.
		gl10.glOrthox(left, right, bottom, top, zNear, zFar);
	
	}

	@Override
	public void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
		gl10.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
	
	}

	@Override
	public void setColorPointer(int size, int type, int stride, Buffer pointer)
	{
		gl10.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public void deleteTextures(int n, int[] textures, int offset) {
		gl10.glDeleteTextures(n, textures, offset);
		
	}

	@Override
	public void setDepthMask(boolean enabled)
	{
		gl10.glDepthMask(enabled);
		
	}

	@Override
	public void loadIdentity()
	{
		gl10.glLoadIdentity();		
	}

	@Override
	public void setDepthFunc(int func)
	{
		gl10.glDepthFunc(func);		
	}

	@Override
	public void setBlendFunc(int sfactor, int dfactor)
	{
		gl10.glBlendFunc(sfactor, dfactor);
		
	}

	@Override
	public void setTexParameter(int target, int pname, int param) 
	{
		gl10.glTexParameterx(target, pname, param);
		
	}

	@Override
	public void setColor(int red, int green, int blue, int alpha) 
	{
		// Same fixed-point convention as setClearColor: 0x10000 in a channel means full intensity
		// or fully opaque.
		gl10.glColor4x(red,green,blue,alpha);
		
	}

	@Override
	public void texSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) 
	{
		gl10.glTexSubImage2D(target,level,xoffset, yoffset, width, height,format,type,pixels);
		
	}

	@Override
	public void setTexCoordPointer(int size, int type, int stride, Buffer pointer)
	{
		gl10.glTexCoordPointer(size, type, stride, pointer);
		
	}

	@Override
	public void genTextures(int n, int[] textures, int offset) {
		gl10.glGenTextures(n, textures, offset);
		
	}

	@Override
	public void disable(int cap) {
		gl10.glDisable(cap);
		
	}

	@Override
	public void setHint(int target, int mode) {
		gl10.glHint(target, mode);
		
	}

	/**
	 * Fixed-point counterpart of translate: moving one unit along x is translateFixed(65536, 0,
	 * 0).
	 */
	@Override
	public void translateFixed(int x, int y, int z) {
		gl10.glTranslatex(x, y, z);
		
	}

	@Override
	public void setViewport(int x, int y, int width, int height) {
		gl10.glViewport(x, y, width, height);
		
	}

	@Override
	public void setVertexPointer(int size, int type, int stride,Buffer pointer)
	{
		gl10.glVertexPointer(size, type, stride, pointer);
		
	}

	@Override
	public void getIntegers(int pname, int[] params, int offset) {
		if (gl10 != null)
		{
			gl10.glGetIntegerv(pname, params, offset);
		}
		else
		{
			gl11ExtPack.glGetIntegerv(pname, params, offset);
		}
		
	}

	@Override
	public void disableClientState(int array) {
		gl10.glDisableClientState(array);
		
	}

	@Override
	public void setPixelStore(int pname, int param) {
		gl10.glPixelStorei(pname, param);
		
	}

	@Override
	public void enable(int cap) {
		// Three-way choice: gl10 first, then gl11Ext, then the extension pack.
		if (gl10 != null)
		{
			gl10.glEnable(cap);
		}
		else 
		{
			if (gl11Ext != null)
			{
				gl11Ext.glEnable(cap);
			}
			else
			{
				gl11ExtPack.glEnable(cap);
			}
		}
	}

	@Override
	public void enableClientState(int array) {
		// Unlike enable, there is no extension-pack fallback here.
		if (gl10 != null)
		{
			gl10.glEnableClientState(array);
		}
		else
		{
			gl11Ext.glEnableClientState(array);
		}
		
	}

	@Override
	public void setFrontFace(int mode) {
		gl10.glFrontFace(mode);
		
	}

	@Override
	public String getString(int name) {		
		return gl10.glGetString(name);
	}

	@Override
	public void setMatrixMode(int mode) {
		gl10.glMatrixMode(mode);
		
	}	
}
