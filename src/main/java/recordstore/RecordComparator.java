package recordstore;

/**
 * Orders records for enumerateRecords.
 */
public interface RecordComparator {
}
