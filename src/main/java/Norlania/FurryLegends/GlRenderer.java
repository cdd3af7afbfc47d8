package Norlania.FurryLegends;

import egl.ConfigHandle;
import egl.DisplayHandle;
import egl.Egl;
import egl.EglExtension;
import egl.EglSurface;
import egl.GraphicsContext;
import gl.GlStateApi;
import widget.Graphics;

/**
 * Holds the EGL display, config, context and window surface plus the GL interface; one shared
 * instance through getInstance.
 */
public class GlRenderer 
{
	public static boolean initialized = false;
	public EglExtension api    = null;
	public GlStateApi gl       = null;

	public DisplayHandle display = null;
	public ConfigHandle config   = null;
	public GraphicsContext context  = null;
	public EglSurface  surface  = null;
	
	public static GlRenderer instance = null;
	
	
	/**
	 * Drops the references only; destroy() is what releases the EGL objects.
	 */
	public static void reset()
	{
		instance = null;
		initialized = false;
	}
	
	public static GlRenderer getInstance()
	{
		if ( instance == null ) {
			instance = new GlRenderer();
		}
		
		return instance;
	}
	
	/**
	 * Creates the instance if needed, but gl stays null until createSurface has run.
	 */
	public static GlStateApi getGl()
	{
		if ( instance == null ) {
			instance = new GlRenderer();
		}
		
		return instance.gl;
	}
	
	/**
	 * Order matters: the surface needs the display, config and context, and GL state needs a
	 * current context with gl fetched.
	 */
	public void initialize( Graphics g )
	{
		createContext();
		createSurface( g );
		setupGlState();
	}
	
	public void createSurface( Graphics g ) 
	{
		// Destroy the old surface, if it exists . . .
		if ( surface != null ) {
			// The surface is unbound from the context before it is destroyed.
			api.makeCurrent( display, Egl.noSurface, Egl.noSurface,  Egl.noContext );
			api.destroySurface( display, surface );
		}
		
		// Create a surface from the current drawing context . . .
		surface = api.createWindowSurface( display, config, g, null );
		
		// Make this context current . . .
		api.makeCurrent( display, surface, surface, context );

		// Get an OpenGL interface from the GraphicsContext . . .
		gl = (GlStateApi) context.getGl();
	}
	
	public void waitNative( Graphics g ) 
	{
		api.waitNative( 12379, g );
	}
	
	public void setupViewport() 
	{
		gl.setMatrixMode( 5889 );
		gl.loadIdentity();
		// Extents are shifted by 16 to match the 16.16 vertex coordinates; bottom and top are
		// swapped so y grows downward.
		gl.setOrtho( 0, GameCanvas.screenWidth << 16, GameCanvas.screenHeight << 16, 0, 32768, 6553600 );
		gl.setMatrixMode( 5888 );
		gl.loadIdentity();
	}
	
	public void createContext() 
	{
		// Grab the EGL interface from the GraphicsContext . . .
		api = (EglExtension)GraphicsContext.current();
        display = api.getDisplay( EglExtension.defaultDisplay );
		
		int[] version = new int[2];
		api.initialize( display, version );
		
		// Grab the number of available configurations . . .
		int[] configCount = new int[1];
		// This call only counts configurations, so the array below can hold every match.
		api.getConfigs( display, null, 0, configCount );
		
		// Specify the display properties for the context . . .
		int[] required =
		{
			12324, 8,
			12323, 8,
			12322, 8,
			12321, 8,
			12325, 24,
			12339, 4,
			12344
		};
		
		// Create a buffer to store render configurations . . .
		ConfigHandle[] configs = new ConfigHandle[ configCount[0] ];
		
		// Now fill the buffer with configurations that match . . .
		api.chooseConfig( display, required, configs, configs.length, configCount );
		
		// With no match, fall back to the configurations the display has . . .
		if ( configCount[0] == 0 ) {
			api.getConfigs( display, configs, configs.length, configCount );
		}
		
		// Choose the first configuration . . .
		config = configs[0];
		
		// Create the rendering context . . .
		context = api.createContext( display, config,
		                           Egl.noContext, null );
		
		// Set our surface handle to null . . .
		surface = null;
	}

	public void setupGlState() 
	{
        // Exceptions are printed and swallowed; initialized stays false if any call before it
        // throws.
        try
        {
            gl.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			
            gl.disable(2896);
            gl.disable(3042);
            gl.disable(3024);
            gl.disable(2977);
            gl.disable(2903);
            gl.enable(2929);
            gl.enable(2884);
            gl.setHint( 3152, 4353 );
            gl.setClearColor(0, 0, 0, 0);
            
			gl.setMatrixMode(5888);
			gl.loadIdentity();
			
			gl.enableClientState(32884);
			gl.enableClientState(32888);
			
			gl.setFrontFace( 2304 );
			
			// Print this GL implementation's extension string . . .
			System.out.println ( gl.getString(7939) );
			
			int[] maxTexSize = new int[10];
			gl.getIntegers(3379, maxTexSize, 0);
			
            gl.enable(2929);
            gl.enable(2932);
            gl.setDepthFunc(515);
            gl.setDepthMask(true);
            gl.setAlphaFunc(516, 0.0F);

			initialized = true;

			gl.enable(3008);
			gl.enable(3553);
			gl.setLineWidth(2.0F);
        }
        
        catch( Exception e )
        {
            e.printStackTrace();
        }
	}

	public void clearFrame()
	{
		gl.clear( 16640 );
		gl.setMatrixMode( 5888 );
		gl.loadIdentity();
	}
	
	public void swapBuffers()
	{
		// Rendering is completed before the buffers are swapped.
		gl.finish();
		api.waitGl();
		api.swapBuffers( display, surface );
		int error = api.getError();
		
		// The context was lost...
		if ( error == 12302 ) {
			System.out.println( "lost contex-----------------------------------------" );
		}
	}

	/**
	 * Released in reverse order of creation: surface, context, then display. Each handle is
	 * nulled, so a second call does nothing.
	 */
	public synchronized void destroy() {
		// Make sure the surface has been created . . .
		if ( surface != null ) 
		{
		  // Release the surface before shutting down the display . . .
		  api.makeCurrent( display, Egl.noSurface, Egl.noSurface,  Egl.noContext );

		  // Now destroy the surface . . .
		  api.destroySurface( display, surface );

		  // Clean up the surface handle . . .
		  surface = null;
		}

		// Make sure the GraphicsContext has been created . . .
		if ( context != null ) 
		{
		  // Clean up the GraphicsContext . . .
		  api.destroyContext( display, context );

		  // Reset the context handle . . .
		  context = null;
		}

		// Make sure the display has been created . . .
		if ( display != null ) 
		{
		  // Shutdown the display . . .
		  api.terminate( display );

		  // Clean up the display handle . . .
		  display = null;
		}
	}
}
