package recordstore;

/**
 * Sequential access to a store's records, returning each record's bytes or its id.
 */
public interface RecordEnumeration {

    public abstract void destroy();

    public abstract boolean hasNextElement();

    public abstract int numRecords();

    public abstract byte[] nextRecord() throws RecordNotFoundException;

    public abstract int nextRecordId() throws RecordNotFoundException;
}
