/*
 * Thrown when a record id has no record in the store.
 */
package recordstore;

public class RecordNotFoundException extends RecordStoreException {
}
