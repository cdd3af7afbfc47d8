/*
 * Checked base type that the record store's own exceptions extend.
 */
package recordstore;

public class RecordStoreException
        extends Exception {
}
