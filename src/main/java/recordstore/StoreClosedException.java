package recordstore;

/**
 * Thrown by store methods once close has marked the store closed.
 */
public class StoreClosedException extends RecordStoreException {
}
