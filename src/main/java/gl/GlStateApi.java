package gl;

/**
 * Adds no methods of its own; everything comes from GlApi2.
 */
public interface GlStateApi extends GlApi2
{

}
