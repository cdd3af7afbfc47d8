/*
 * Keeps named stores of byte-array records in memory and saves each one to a file named after the
 * store plus .prs, in properties form. A record's id is its 1-based position in the list, so
 * deleting a record renumbers the ones after it. openStore reuses an instance from the static
 * openStores list or builds one and loads its file. close writes the file back and marks the
 * instance closed, after which most accessors throw StoreClosedException. Listeners hear about
 * each add and delete.
 */
package recordstore;

import app.AppController;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class RecordStore {

    private String name;
    private List records;
    /**
     * Access mode: 0 is saved as private and any other value as any. It is set from the file or by
     * setAccess.
     */
    private int mode;
    private boolean writable;
    private boolean closed;
    /**
     * Time in milliseconds of the last add or delete, or the time read from the file after a load.
     */
    private long lastModified;
    private List listeners = new ArrayList();

    private static List openStores = new ArrayList();

    private RecordStore() {
        records = new ArrayList();
    }

    private RecordStore(String storeName) {
        records = new ArrayList();
        name = storeName;
        openStores.add(this);
    }

    /**
     * Fills the store from its file and returns the saved modification time, or -1 when the store
     * is closed, the file is missing or loading fails. Records are read from keys 1, 2, 3 and so
     * on up to the first missing key, and each goes through addRecord, so listeners hear about
     * them.
     */
    public static long loadStore(RecordStore recordstore) {
        long modified = -1L;
        String storeName;
        try {
            storeName = recordstore.getName();
        } catch (Exception exception1) {
            return modified;
        }
        FileInputStream in = null;
        try {
            Properties props = new Properties();
            in = AppController.activity.openFileInput(storeName + ".prs");
            props.load(in);
            // Properties treats the colon that saveStore writes as the key separator, so
            // "last_modified_time: 42" gives the value 42. If the key is absent, parseLong fails,
            // the exception is printed and no records are loaded.
            modified = Long.parseLong(props.getProperty("last_modified_time"));
            // An authmode of private maps to mode 0 and anything else to 1. Writable is false
            // unless the stored text is exactly true.
            recordstore.setAccess(props.getProperty("authmode", "private").equals("private") ? 0 : 1, props.getProperty("writable", "true").equals("true"));
            int idx = 1;
            for(String line = props.getProperty(""+idx++); line != null;) {
                byte bytes[] = fromHex(line);
                try {
                    recordstore.addRecord(bytes, 0, bytes.length);
                } catch (Exception exception) {
                }
                line = props.getProperty(""+idx++);
            }
            // Adding the records set the time to now, so the saved time is put back.
            recordstore.lastModified = modified;
        } catch (FileNotFoundException fe) {
            // a store without a saved file starts empty
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception exception2) {
            }
        }
        // Registered even when the file was missing or failed to load.
        openStores.add(recordstore);
        return modified;
    }

    public static RecordStore openStore(String name, boolean createIfNecessary)
            throws StoreNotFoundException {
        // Without createIfNecessary, only a store with a saved file may be opened, so an open
        // store that was never saved still throws.
        if(!createIfNecessary && !exists(name))
            throw new StoreNotFoundException();
        // An already open store is returned as it is, without rereading its file.
        RecordStore recordstore = findOpen(name);
        if(recordstore == null) {
            recordstore = new RecordStore(name);
            loadStore(recordstore);
        }
        return recordstore;
    }

    /**
     * Writes two lowercase hex digits per byte and pads values under 16, so bytes {5, -1} become
     * 05ff.
     */
    private static String toHex(byte buf[]) {
        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < buf.length; i++) {
            if((buf[i] & 255) < 16)
                hex.append("0");
            hex.append(Integer.toHexString(buf[i] & 255));
        }

        return hex.toString();
    }

    /**
     * Writes the time line, the access lines and every record under keys 1 to count. On a closed
     * store getName throws StoreClosedException, which ends the call quietly with nothing written.
     */
    public static void saveStore(RecordStore store, int mode, boolean writable)
            throws RecordStoreException {
        try {
            String name = store.getName();
            FileOutputStream out = null;
            try {
                out = AppController.activity.openFileOutput(name + ".prs", 0);
                PrintWriter writer = new PrintWriter(out);
                writer.println("last_modified_time: " + store.getLastModified());
                writer.println("authmode: " + (mode == 0 ? "private" : "any"));
                writer.println("writable: " + (writable ? "true" : "false"));
                int idx = 1;
                for(int i = 0; i < store.getRecordCount(); i++) {
                    // Record ids start at 1, so idx runs one ahead of the loop counter i.
                    writer.println(idx + ": " + toHex(store.getRecord(idx)));
                    idx++;
                }

                writer.close();
                // PrintWriter keeps a write error, such as a full disk, until asked.
                if (writer.checkError())
                    throw new java.io.IOException();
                out.close();
            } catch (Exception exception) {
                exception.printStackTrace();
                try {
                    if (out != null)
                        out.close();
                } catch (Exception exception2) {
                }
                // Every failure while writing is printed and rethrown as a plain
                // RecordStoreException after the stream is closed.
                throw new RecordStoreException();
            }
        } catch (StoreClosedException exception1) {
            return;
        }
        // Reached only when the file was written. A failed write throws and leaves the store open.
        openStores.remove(store);
    }

    public static boolean exists(String name) {
        boolean open;
        try {
            // The file is opened only as a test and closed at once; any failure counts as absent.
            AppController.activity.openFileInput(name + ".prs").close();
            open = true;
        } catch (Exception exception) {
            open = false;
        }
        return open;
    }

    public int addRecord(byte data[], int offset, int length)
            throws StoreClosedException {
        if(closed)
            throw new StoreClosedException();
        // The id is taken before the add, as the count plus one: with 3 records the new record
        // gets id 4.
        int id = getNextRecordId();
        byte dup[] = new byte[length];
        // The slice is copied, so the caller may reuse data afterwards; offset and length must lie
        // inside data, or arraycopy throws.
        System.arraycopy(data, offset, dup, 0, length);
        records.add(dup);
        for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            RecordListener l = (RecordListener)iterator.next();
            l.onRecordAdded(this, id);
        }

        lastModified = System.currentTimeMillis();
        return id;
    }

    /**
     * Saves before setting closed, because saving reads the name and records, which throw once the
     * store is closed. A failed save throws and leaves the store open.
     */
    public void close()
            throws RecordStoreException {
        saveStore(this, mode, writable);
        openStores.remove(this);
        closed = true;
    }

    /**
     * Removes the saved file and ignores any failure. An open instance of the store stays in
     * openStores.
     */
    public static void deleteStore(String storeName) {
        try {
            AppController.activity.deleteFile(storeName + ".prs");
        } catch (Exception exception) {
        }
    }

    /**
     * Needs a saved file and no open instance, then deletes the file, after which exists reports
     * false for that name.
     */
    public static void createStore(String storeName)
            throws RecordStoreException {
        if(!exists(storeName))
            throw new StoreNotFoundException();
        if(findOpen(storeName) != null)
            throw new RecordStoreException();
        deleteStore(storeName);
    }

    /**
     * Reverses toHex two characters per byte: 05ff gives {5, -1}. An odd final character is
     * dropped, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] fromHex(String hex) {
        byte bytes[] = new byte[hex.length() >> 1];
        for(int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)Integer.decode("0x" + hex.charAt(i << 1) + hex.charAt((i << 1) + 1)).intValue();

        return bytes;
    }

    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
        // The array is taken from the list now, so records added or deleted later do not appear in
        // the enumeration.
        RecordEnumeration re = new RecordEnum(this, records.toArray());
        return re;
    }

    public void deleteRecord(int recordId)
            throws RecordNotFoundException, StoreClosedException {
        if(closed)
            throw new StoreClosedException();
        try {
            // Removing shifts later records down, so their ids drop by 1. An id out of range
            // becomes RecordNotFoundException, and listeners are not told.
            records.remove(recordId - 1);
        } catch (IndexOutOfBoundsException ioobe) {
            throw new RecordNotFoundException();
        }
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            RecordListener l = (RecordListener)i.next();
            l.onRecordDeleted(this, recordId);
        }

        lastModified = System.currentTimeMillis();
    }

    public void setAccess(int m, boolean w) {
        mode = m;
        writable = w;
    }

    public String getName()
            throws StoreClosedException {
        if(closed)
            throw new StoreClosedException();
        return name;
    }

    public byte[] getRecord(int recordId)
            throws RecordNotFoundException, StoreClosedException {
        if(closed)
            throw new StoreClosedException();
        byte record[];
        try {
            // Returns the stored array itself, not a copy. Id 0, or any id past the count, falls
            // outside the list and becomes RecordNotFoundException.
            record = (byte[])records.get(recordId - 1);
        } catch (IndexOutOfBoundsException ioobe) {
            throw new RecordNotFoundException();
        }
        return record;
    }

    public int getRecordCount()
            throws StoreClosedException {
        if(closed)
            throw new StoreClosedException();
        return records.size();
    }

    private static RecordStore findOpen(String name) {
        for(Iterator i = openStores.iterator(); i.hasNext();) {
            RecordStore store = (RecordStore)i.next();
            if(store.name.equals(name))
                return store;
        }

        return null;
    }

    public long getLastModified()
            throws StoreClosedException {
        if(closed)
            throw new StoreClosedException();
        else
            return lastModified;
    }

    /**
     * Predicts the id addRecord will give next. With ids 1 to 3, deleting id 2 makes the next id 3
     * again.
     */
    public int getNextRecordId()
            throws StoreClosedException {
        if(closed)
            throw new StoreClosedException();
        else
            return records.size() + 1;
    }

}
