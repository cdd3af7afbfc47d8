package Norlania.FurryLegends;

import java.util.Enumeration;
import java.util.Vector;

// ClickArea.java - touchscreen hit test regions
//
// list of rectangular regions that map screen coordinates to
// button IDs.  when the user taps the screen, findRegionAt()
// returns which button was hit so the game can respond.
// regions can be toggled on and off (active flag), and the
// manager can compute bounding boxes across all regions for
// layout calculations.
//
// each region has: position (left, top), size (width, height),
// an integer ID, and an active flag.
public class ClickArea {
    // the master list of all click areas
    public static final Vector regions = new Vector();

    public boolean active;
    public int regionId = -1;
    public int height = -1;
    public int width = -1;
    public int top = -1;
    public int left = -1;

    // find which region contains the given screen point.
    // uses strict boundary checks: x > left && x < left+width,
    // so taps exactly on edges don't register
    public static final int findRegionAt(int screenX, int screenY) {
        if (!regions.isEmpty()) {
            // linear scan over all regions
            Enumeration elems = regions.elements();

            do {
                if (!elems.hasMoreElements()) {
                    return -1;
                }

                ClickArea area = (ClickArea) elems.nextElement();

                // point-in-rectangle test with strict boundaries
                if (screenX > area.left && screenY > area.top &&
                    screenX < area.left + area.width &&
                    screenY < area.top + area.height) {
                    // hit! only return if region is enabled
                    return area.active ? area.regionId : -1;
                }
            } while (true);
        }

        return -1;
    }

    // disable all regions and zero out their geometry.
    public static final void deactivateAll() {
        if (!regions.isEmpty()) {
            Enumeration elems = regions.elements();

            while (elems.hasMoreElements()) {
                ClickArea region = (ClickArea) elems.nextElement();
                region.active = false;
                region.left = 0;
                region.top = 0;
                region.width = 1;
                region.height = 1;
            }
        }
    }

    // add or update a click region.  if a region with the same
    // id already exists, it gets reconfigured (and reactivated);
    // otherwise a new region is created and appended to the list
    public static final void addRegion(int x, int y, int w, int h, int id) {
        boolean created = false;

        if (!regions.isEmpty()) {
            // check if this region id already exists
            Enumeration elems = regions.elements();

            while (elems.hasMoreElements()) {
                ClickArea area = (ClickArea) elems.nextElement();

                if (area.regionId == id) {
                    // reconfigure existing region.  note: here x is
                    // taken as the horizontal centre, so left is
                    // offset by half the width
                    area.active = true;
                    area.left = x - (w >> 1);
                    area.top = y;
                    area.width = w;
                    area.height = h;
                    created = true;
                    break;
                }
            }
        }

        if (!created) {
            ClickArea area = new ClickArea();
            // a new region takes x as its horizontal centre too
            area.left = x - (w >> 1);
            area.top = y;
            area.width = w;
            area.height = h;
            area.regionId = id;
            area.active = true;
            regions.addElement(area);
        }
    }

    // bounding box helpers -- compute the outermost extents
    // across all active regions

    // leftmost edge of the bounding box
    public static final int minLeft() {
        if (regions.isEmpty()) {
            return 0;
        }

        int min = 2000;

        for (Enumeration elems = regions.elements(); elems.hasMoreElements();) {
            ClickArea area = (ClickArea) elems.nextElement();
            // only consider active regions; inactive ones have stale geometry
            min = (min > area.left && area.active) ? area.left : min;
        }

        return min;
    }

    // topmost edge
    public static final int minTop() {
        if (regions.isEmpty()) {
            return 0;
        }

        int min = 2000;

        for (Enumeration elems = regions.elements(); elems.hasMoreElements();) {
            ClickArea area = (ClickArea) elems.nextElement();
            min = (min > area.top && area.active) ? area.top : min;
        }

        return min;
    }

    // total horizontal span from leftmost to rightmost active region
    // (span is 0 when no region is active)
    public static final int spanWidth() {
        if (regions.isEmpty()) {
            return 0;
        }

        int left = minLeft();
        int right = left;

        for (Enumeration elems = regions.elements(); elems.hasMoreElements();) {
            ClickArea area = (ClickArea) elems.nextElement();

            if (right < area.left + area.width && area.active) {
                right = area.left + area.width;
            }
        }

        return right - left;
    }

    // total vertical span from topmost to bottommost active region.
    public static final int spanHeight() {
        if (regions.isEmpty()) {
            return 0;
        }

        int top = minTop();
        int bottom = top;

        for (Enumeration elems = regions.elements(); elems.hasMoreElements();) {
            ClickArea area = (ClickArea) elems.nextElement();

            if (bottom < area.top + area.height && area.active) {
                bottom = area.top + area.height;
            }
        }

        return bottom - top;
    }
}
