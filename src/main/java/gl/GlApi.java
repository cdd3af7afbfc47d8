package gl;

/**
 * What a context's getGl() gives; GlApi2 holds the calls.
 */
public interface GlApi
{
}
