package widget;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChoiceGroupTest {
  private ChoiceGroup list;

  @Before
  public void setUp() {
    Engine.gfx = null;
    list = new ChoiceGroup();
    list.items = new ArrayList();
    list.items.add(new Item("one", 0, 0));
    list.items.add(new Item("two", 0, 0));
    list.items.add(new Item("three", 0, 0));
  }

  @Test
  public void keysMoveAroundTheEndsAndSelectOneItem() {
    list.selectMode = 1;
    list.handleKey(-1); // up from the first item wraps to the last
    assertEquals(2, list.selectedIndex);
    assertTrue(list.getItem(2).highlighted);
    list.handleKey(-5); // fire selects it while nothing is selected yet
    assertEquals(2, list.findSelected());
    list.handleKey(56); // '8' is down: wraps to the first
    list.handleKey(53); // '5' is fire: the earlier selection is cleared
    assertEquals(0, list.findSelected());
    assertFalse(list.getItem(2).selected);
    assertFalse(list.getItem(2).highlighted);
  }

  @Test
  public void pointerFindsThePaintedItemAndTogglesIt() {
    list.selectMode = 2;
    list.layout(200, 300);
    list.paint(new BlankGraphics());
    int line = Font.getFont(0).getHeight();
    int third = 2 * line + line / 2;
    assertTrue(list.pointerPressed(10, third));
    assertEquals(2, list.selectedIndex);
    assertFalse(list.getItem(0).highlighted);
    assertTrue(list.pointerReleased(10, third));
    assertTrue(list.getItem(2).selected);
    assertTrue(list.pointerReleased(10, third));
    assertFalse(list.getItem(2).selected);
    assertFalse(list.pointerPressed(10, 3 * line + 1)); // below the last item
    list.locked = true;
    assertFalse(list.pointerReleased(10, line / 2)); // a locked list ignores it
    assertEquals(2, list.selectedIndex);
  }
}
