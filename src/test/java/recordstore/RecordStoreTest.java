/*
 * Checks a record store kept under the host activity's files folder. Records that are added and
 * deleted must persist across close and reopen. A missing store and a missing record each throw
 * their own exception. A failed save on close throws RecordStoreException but keeps the records in
 * memory. Each test starts the host activity before it opens a store.
 */
package recordstore;

import static org.junit.Assert.*;

import app.AppController;
import app.HostActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

  @Test
  public void recordsSurviveCloseAndReopen() throws Exception {
    Robolectric.setupActivity(HostActivity.class);
    RecordStore store = RecordStore.openStore("save", true);
    // Record ids start at 1 and count up; offset 1 with length 2 stores only {1, 2}.
    assertEquals(1, store.addRecord(new byte[] {9, 1, 2}, 1, 2));
    assertEquals(2, store.addRecord(new byte[] {-1, 0}, 0, 2));
    assertEquals(3, store.addRecord(new byte[] {7}, 0, 1));
    // Deleting id 3 leaves ids 1 and 2, so the count drops to 2.
    store.deleteRecord(3);
    assertEquals(2, store.getRecordCount());
    RecordEnumeration e = store.enumerateRecords(null, null, false);
    assertEquals(2, e.numRecords());
    assertArrayEquals(new byte[] {1, 2}, e.nextRecord());
    store.close();

    // false means the store is not created, so this works only because close wrote the records
    // out.
    RecordStore again = RecordStore.openStore("save", false);
    assertNotSame(store, again);
    assertEquals(2, again.getRecordCount());
    assertArrayEquals(new byte[] {1, 2}, again.getRecord(1));
    assertArrayEquals(new byte[] {-1, 0}, again.getRecord(2));
  }

  @Test
  public void missingStoreAndRecordFail() throws Exception {
    Robolectric.setupActivity(HostActivity.class);
    try {
      RecordStore.openStore("absent", false);
      fail();
    } catch (StoreNotFoundException expected) { }
    RecordStore store = RecordStore.openStore("empty", true);
    try {
      store.getRecord(1);
      fail();
    } catch (RecordNotFoundException expected) { }
  }

  @Test
  public void failedSaveThrowsAndKeepsTheStoreOpen() throws Exception {
    Robolectric.setupActivity(HostActivity.class);
    RecordStore store = RecordStore.openStore("blocked", true);
    store.addRecord(new byte[] {5}, 0, 1);
    // a folder in the file's place makes writing the file fail
    assertTrue(new File(AppController.activity.getFilesDir(), "blocked.prs").mkdirs());
    try {
      store.close();
      fail();
    } catch (Exception expected) {
      assertTrue(expected instanceof RecordStoreException);
    }
    // The record added before the failed close is still counted.
    assertEquals(1, store.getRecordCount());
  }
}
