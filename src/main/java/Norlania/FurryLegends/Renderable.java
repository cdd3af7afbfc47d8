package Norlania.FurryLegends;

/**
 * Exposes a screen offset, a flip byte and the end-of-animation callback.
 */
public interface Renderable
{
   public int getOffsetX();
   public int getOffsetY();
   
   public byte getFlip();
   public void finish();
}
