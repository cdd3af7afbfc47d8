package gl;

/**
 * Marks a GL object that GlWrapper stands for; adds no calls.
 */
public interface GlDrawApi
{
}
