/*
 * Thrown when no saved file exists for the named store.
 */
package recordstore;

public class StoreNotFoundException extends RecordStoreException {
}
