/*
 * Callbacks a store makes after a record is added or deleted.
 */
package recordstore;

public interface RecordListener {

    void onRecordAdded(RecordStore store, int id);

    void onRecordDeleted(RecordStore store, int id);
}
