/*
 * insert walks down the tree: an internal node tries its left child and then its right; a free
 * leaf that fits takes the rect on an exact match. Otherwise it splits into two children and
 * recurses into the left one, which is sized to the rect on the split axis. remove searches the
 * children first, then the node's own occupant.
 */
package Norlania.FurryLegends;

/**
 * Binary-tree packer over a 1024x512 area, or the one given. A node holds at most one Rect;
 * r.right and r.bottom serve as its size, and the placement is written to r.left and r.top.
 */
public class RectNode
{
   public RectNode left, right;
   public Rect occupant;
   public Rect rect = new Rect();
   
   public RectNode()
   {
      rect.setBounds(0,0,1024,512);
   }
   
   public RectNode(int x, int y, int width, int height)
   {
      rect.setBounds(x,y,width,height);
   }
   
   public RectNode insert(Rect r)
   {
      RectNode result = null;
      
      int dw, dh;
      
      // Internal node: only the children can hold rects.
      if((left != null || right != null) && occupant == null)
      {
         if(left != null)
         {
            result = left.insert(r);
            if(result != null) return result;
         }
         
         if(right != null)      
            result = right.insert(r);
         else
            result = null;
         return result;
      }
      else
      {            
         if(occupant != null) return null;
         // Fits when both the width and height are no larger. Example: 100x50 in 1024x512 leaves
         // dw 924 and dh 462, so the left child becomes 100x512. That child leaves dw 0, so it
         // splits again into an exact 100x50 leaf.
         if(r.right <= rect.right && r.bottom<=rect.bottom)
         {
            dw = rect.right - r.right; 
            dh = rect.bottom - r.bottom;
            
            if(r.right == rect.right && r.bottom == rect.bottom)
            { 
               occupant = r; 
               occupant.left = rect.left;
               occupant.top = rect.top;
               return this;
            }
            else
            {
               if(left == null) left = new RectNode();
               if(right == null) right = new RectNode();
               
               if(left.rect == null) left.rect = new Rect();
               if(right.rect == null) right.rect = new Rect();
               
               // split along the axis with more leftover space
               if(dw > dh)
               {
                  left.rect.setBounds(rect.left, rect.top, r.right, rect.bottom);
                  right.rect.setBounds(rect.left + r.right, rect.top, rect.right - r.right, rect.bottom);
               }
               else
               {
                  left.rect.setBounds(rect.left, rect.top, rect.right, r.bottom);
                  right.rect.setBounds(rect.left, rect.top + r.bottom, rect.right, rect.bottom - r.bottom);
               }
               
               // The left child matches r on the split axis, so this call either fits exactly or
               // splits once more.
               return left.insert(r);               
            }            
         }
      }
      
      return null;
   }
   
   public boolean remove(Rect r)
   {
      boolean result = false;
      
      if(left != null)
      {
         result = left.remove(r);
         if(!result)
         {
            if(right!= null)
            {
               result= right.remove(r);
            }
         }
      }
      else if(right != null)
      {
         result= right.remove(r);
      }
      
      if(!result)
      {
         // Matches by identity, not by bounds.
         if(occupant == r) 
         {
            occupant = null;
            result = true;
         }
      }            
      return result;
   }
}
