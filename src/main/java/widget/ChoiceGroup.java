/*
 * Shows a scrollable list of text items with a cursor, selectedIndex, and per-item selected flags.
 * Keys move the cursor with wraparound or act on the item under it. A pointer press moves the
 * cursor to the item hit, and a release also acts on that item. Painting stacks the items from the
 * scroll position and nudges scrollOffset toward the highlighted item.
 */
package widget;

import java.util.ArrayList;
import java.util.Iterator;

public class ChoiceGroup extends ScrollPane {

    protected ArrayList items;
    protected int selectMode;
    protected int selectedIndex;
    protected Component focused;
    public static Component placeholder = new Component("", 1, 0);

    @Override
    public void handleKey(int key) {
        int action = getGameAction(key);
        if(!super.handleAction(action)) {
            // Action 1 or key 50 steps to the previous item and action 6 or key 56 to the next,
            // wrapping at both ends: with 4 items, stepping back from 0 lands on 3. The list must
            // not be empty.
            if(action == 1 || key == 50) {
                scrollToFocus = true;
                getItem(selectedIndex).highlighted = false;
                if(--selectedIndex < 0)
                    selectedIndex = getItemCount() - 1;
                getItem(selectedIndex).highlighted = true;
            } else
            if(action == 6 || key == 56) {
                scrollToFocus = true;
                getItem(selectedIndex).highlighted = false;
                if(++selectedIndex >= getItemCount())
                    selectedIndex = 0;
                getItem(selectedIndex).highlighted = true;
            } else
            if(action == 8 || key == 53)
                if(selectMode == 2)
                    getItem(selectedIndex).selected = !getItem(selectedIndex).selected;
                else
                if(selectMode == 1) {
                    // In mode 1 the first selected item is cleared before the cursor item is
                    // marked, so one choice replaces another. Mode 2 toggles instead, and other
                    // modes pass the focused component to the listener.
                    if(findSelected() > -1) getItem(findSelected()).selected = false;
                    getItem(selectedIndex).selected = true;
                } else
                if(focused != null && listener != null)
                    listener.onSelected(focused, this);
            invalidate();
        }
    }

    /**
     * Returns the first selected index, or -1 if none; in mode 3 the highlighted item also counts.
     */
    public int findSelected() {
        int selected = -1;
        int itemCount = getItemCount();
        for(int i = 0; i < itemCount; i++)
            if(getItem(i).selected || selectMode == 3 && getItem(i).highlighted) {
                selected = i;
                break;
            }

        return selected;
    }

    @Override
    public void onChildRemoved(Component component) {
        super.onChildRemoved(component);
        if(focused == component)
            focused = null;
    }

    @Override
    public boolean pointerPressed(int x, int y) {
        if(!super.pointerPressed(x, y)) {
            for(int index = 0; index < items.size(); index++) {
                Item item = getItem(index);
                if(item.contains(x, y)) {
                    if(selectedIndex > -1)
                        getItem(selectedIndex).highlighted = false;
                    selectedIndex = index;
                    item.highlighted = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean pointerReleased(int x, int y) {
        if(!super.pointerReleased(x, y) && !locked) {
            for(int index = 0; index < items.size(); index++) {
                Item item = getItem(index);
                if(item.contains(x, y)) {
                    if(selectedIndex > -1)
                        getItem(selectedIndex).highlighted = false;
                    selectedIndex = index;
                    item.highlighted = true;
                    // Key 53 sends handleKey into the select branch, so a tap acts like the select
                    // key unless the pane takes that key first.
                    handleKey(53);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void paint(Graphics g) {
        int top = viewportHeight - scrollOffset;
        int y = top;
        int w = getWidth();
        g.setColor(-256);
        g.fillRect(0, viewportHeight, w, getHeight());
        for(int index = 0; index < getItemCount(); index++) {
            Item item = getItem(index);
            if(item != null) {
                boolean mayScrollDown = true;
                // A highlighted item that starts at or above the top pulls the list down by half
                // the gap plus one: a gap of 10 cuts scrollOffset by 6.
                if(scrollToFocus && item.highlighted && y <= viewportHeight) {
                    scrollOffset -= (viewportHeight - y >> 1) + 1;
                    scrollDelay = 5;
                    mayScrollDown = false;
                }
                // An item already at the top is not also pushed down, so a tall item stays aligned
                // to its start.
                if(y == viewportHeight)
                    mayScrollDown = false;
                y += item.paint(g, 2, y, w, selectMode);
                // An item ending below the bottom edge pushes the list up by half the overflow
                // plus one: 9 past the edge adds 5.
                if(mayScrollDown && scrollToFocus && item.highlighted && y >= viewportHeight + getHeight()) {
                    scrollOffset += (y - (viewportHeight + getHeight()) >> 1) + 1;
                    scrollDelay = 5;
                }
            }
        }
        contentHeight = y - top;
    }

    @Override
    public void layout(int vpWidth, int vpHeight) {
        Iterator iterator = items.iterator();
        do {
            if(!iterator.hasNext())
                break;
            Item item = (Item)iterator.next();
            item.lines = BodyList.wrap(item.text, item.font, vpWidth - item.indent, true);
        } while(true);
        super.layout(vpWidth, vpHeight);
    }

    public int getItemCount() {
        return items.size();
    }

    protected Item getItem(int i) {
        return (Item)items.get(i);
    }
}
