/*
 * Collects vertex data in plain int and byte arrays that are wrapped as NIO buffers, and hands
 * them to OpenGL ES 1.1 in one drawArrays call. The arrays are public: drawTextured and
 * drawColored read whatever the first count vertices hold, then reset count and requiredCount for
 * the next fill. grow enlarges the arrays to requiredCount while keeping their contents. clear
 * drops the arrays, so the next grow allocates exactly requiredCount.
 */
package Norlania.FurryLegends;

import gl.GlStateApi;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import javax.microedition.khronos.opengles.GL11;

public class SpriteBatch {
    /**
     * Three GL_FIXED values (x, y, z) per vertex.
     */
    public int[]         vertices;
    /**
     * Two GL_FIXED values per vertex; drawTextured passes this array as the texture coordinate
     * array.
     */
    public int[]         indices;
    /**
     * Four unsigned bytes per vertex, used as the GL color array; it exists only when hasColors is
     * set.
     */
    public byte[]         colorBytes;
    /**
     * Wraps the array without copying, so writes to the array show in the buffer; it must be
     * rewrapped whenever the array is replaced.
     */
    public IntBuffer     vertexBuffer;
    public IntBuffer     indexBuffer;
    public ByteBuffer     colorBuffer;
    /**
     * Measured in vertices, not ints.
     */
    public int             capacity;
    /**
     * Number of vertices passed to drawArrays; both draw methods zero it after drawing.
     */
    public int             count;
    public int             requiredCount;
    public boolean         blend;
    public boolean            useTexture     = true;
    public boolean            hasColors     = false;
    public int                drawMode     = GL11.GL_TRIANGLES;    

    public SpriteBatch(boolean useColors, int drawMode) 
    {
        switch(drawMode) 
        {
            case 0:
                this.drawMode = GL11.GL_TRIANGLES;
                break;
            case 1:
                this.drawMode = GL11.GL_LINES;
                break;
            default:
                this.drawMode = GL11.GL_TRIANGLES;
                break;
        }
        this.hasColors = useColors;
        // Room scales with the screen in 24-pixel cells, plus 100, times 36. For a 480x320 canvas:
        // 20*13+100 = 360, times 36 = 12960 vertices, giving 38880 vertex ints, 25920 coordinate
        // ints and 51840 color bytes.
        capacity = ((int)(GameCanvas.getInstance().getWidth()/24)*((int)(GameCanvas.getInstance().getHeight()/24)))+100;
        capacity*=36;
        vertices = new int[capacity * 3];
        indices = new int[capacity << 1];
        vertexBuffer = IntBuffer.wrap(vertices);
        indexBuffer = IntBuffer.wrap(indices);
        if(hasColors) 
        {
            colorBytes = new byte[capacity << 2];
            colorBuffer = ByteBuffer.wrap(colorBytes);
        }
    }
    
    public void grow() 
    {
        // After clear the arrays are null, so fresh ones sized to requiredCount are allocated with
        // nothing to keep.
        if(vertices == null) 
        {
            capacity = requiredCount;
            vertices = new int[capacity * 3];
            indices = new int[capacity  << 1];
            vertexBuffer = IntBuffer.wrap(vertices);
            indexBuffer = IntBuffer.wrap(indices);
            if(hasColors) 
            {
                colorBytes = new byte[capacity << 2];
                colorBuffer = ByteBuffer.wrap(colorBytes);
            }
        } 
        else if(capacity < requiredCount)    
        {
            capacity = requiredCount;
            final int[] oldVertices = vertices;
            vertices = new int[capacity * 3];
            System.arraycopy(oldVertices, 0, vertices, 0, oldVertices.length);
            vertexBuffer = IntBuffer.wrap(vertices);
            final int[] oldIndices = indices;
            indices = new int[capacity << 1];
            System.arraycopy(oldIndices, 0, indices, 0, oldIndices.length);
            indexBuffer = IntBuffer.wrap(indices);
            if(hasColors) 
            {
                final byte[] oldColors = colorBytes;
                colorBytes = new byte[capacity << 2];
                System.arraycopy(oldColors, 0, colorBytes, 0, oldColors.length);
                colorBuffer = ByteBuffer.wrap(colorBytes);
            }
        }
    }
    

    public void drawTextured()
    {
        // Nothing to draw, or the batch was cleared: return without touching GL state.
        if(vertices == null || count == 0) 
            return;
        GlStateApi gl = GlRenderer.getGl();
        if(blend) 
        {
            gl.enable(GL11.GL_BLEND);
            gl.setBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        }
        
        gl.setVertexPointer(3, GL11.GL_FIXED, 0, vertexBuffer);
        if(useTexture) 
        {
            // GlRenderer.initialized is shared, so GL_TEXTURE_2D is enabled once, by the first
            // textured draw that gets here, not on every draw.
            if(!GlRenderer.initialized) 
            {
                gl.enable(GL11.GL_TEXTURE_2D);
                GlRenderer.initialized = true;
            }
            gl.setTexCoordPointer(2, GL11.GL_FIXED, 0, indexBuffer);
        }
        // Draws the first count vertices in drawMode, then zeroes the counters so the next fill
        // starts again at the front.
        gl.drawArrays(drawMode, 0, count);
        count = 0;
        requiredCount = 0;
        if(blend) 
        {
            gl.disable(GL11.GL_BLEND);
        }
    }

    public void drawColored() 
    {
        if(vertices == null || count == 0) 
        {
            return;
        }
        GlStateApi gl = GlRenderer.getGl();
        // Texturing is off while this geometry draws, and GL_TEXTURE_2D is turned back on at the
        // end whether or not it was on before.
        gl.disable(GL11.GL_TEXTURE_2D);
        if(hasColors) 
        {
            gl.disableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            gl.enableClientState(GL11.GL_COLOR_ARRAY);
            gl.setColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, colorBuffer);
        }
        gl.setVertexPointer(3, GL11.GL_FIXED, 0, vertexBuffer);
        gl.drawArrays(drawMode, 0, count);
        count = 0;
        requiredCount = 0;
        if(hasColors) 
        {
            gl.disableClientState(GL11.GL_COLOR_ARRAY);
            gl.enableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }
        gl.enable(GL11.GL_TEXTURE_2D);
    }
    
    public void clear() 
    {
        // Drops the arrays and buffers and zeroes capacity; colorBytes and colorBuffer are kept.
        // The draw methods then do nothing until grow allocates again.
        vertices = null;
        indices = null;
        vertexBuffer = null;
        indexBuffer = null;
        capacity = 0;
        requiredCount = 0;
    }
}
