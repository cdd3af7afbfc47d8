package gl;

/**
 * Adds no methods of its own; everything comes from GlApi.
 */
public interface GlStateApi extends GlApi
{

}
