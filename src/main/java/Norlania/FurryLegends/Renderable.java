package Norlania.FurryLegends;

/**
 * Exposes a position, a flags byte and an update step.
 */
public interface Renderable
{
   public int getX();
   public int getY();
   
   public byte getFlags();
   public void update();
}
