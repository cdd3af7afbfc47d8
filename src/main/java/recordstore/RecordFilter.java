package recordstore;

/**
 * Selects records for enumerateRecords.
 */
public interface RecordFilter {
}
