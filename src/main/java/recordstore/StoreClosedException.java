package recordstore;

/**
 * Thrown by store methods once close2 has marked the store closed.
 */
public class StoreClosedException extends RecordStoreException {
}
