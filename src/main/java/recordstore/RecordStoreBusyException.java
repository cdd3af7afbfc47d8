/*
 * Subtype of RecordStoreException that adds no members.
 */
package recordstore;

public class RecordStoreBusyException extends RecordStoreException {
}
