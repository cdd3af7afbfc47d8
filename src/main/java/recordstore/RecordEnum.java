/*
 * Walks a snapshot array of record byte arrays with one cursor that starts before the first
 * element. nextRecord and nextRecordId both advance it, so mixing them skips entries. Ids are
 * 1-based positions in the snapshot.
 */
package recordstore;

final class RecordEnum
        implements RecordEnumeration {

    RecordEnum(RecordStore recordstore, Object recordIds[]) {
        index = -1;
        records = recordIds;
    }

    @Override
    public final synchronized int numRecords() {
        return records.length;
    }

    @Override
    public final synchronized byte[] nextRecord()
            throws RecordNotFoundException {
        // Past the end the cursor keeps advancing, so every later call also throws.
        if(++index >= records.length) {
            throw new RecordNotFoundException();
        } else {
            byte rec[] = (byte[])records[index];
            return rec;
        }
    }

    @Override
    public final synchronized int nextRecordId()
            throws RecordNotFoundException {
        if(++index >= records.length)
            throw new RecordNotFoundException();
        else
            return index + 1;
    }

    @Override
    public final boolean hasNextElement() {
        return index < records.length - 1;
    }

    @Override
    public final synchronized void destroy() {
    }

    private int index;
    private Object records[];
}
