package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Thin wrapper around a single-record RMS store.
 * Opens (and creates if missing) the store, always reading/writing the first
 * record (index 1, RMS ids are 1-based) as the platform's default bytes.
 */
public final class RecordStoreAccess {

    // Index of the single record and byte offset used for writes
    private static final int INDEX = 1;
    private static final int OFFSET = 0;

    private RecordStore recordStore = null;

    /**
     * Opens the named record store, creating it when absent. Any RMS failure
     * leaves the store null, so later reads return null and writes fail.
     */
    public RecordStoreAccess(String recordStoreName) {

        try {
            // Passing true creates the store when it does not exist yet.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
        }
        catch (Exception e) {
        }
    }

    /** Reads and returns the stored record as a String, or null on failure. */
    public final String readRecord() {
        try {
            // Record ids start at 1; a store with no records makes this throw, so null comes back.
            byte[] data = recordStore.getRecord(INDEX);
            // Uses the platform default encoding, the same one getBytes uses in writeRecord.
            return new String(data);

        }
        catch (Exception e) {
            return null;
        }

    }

    /**
     * Writes the given string into the single record: updates it when it
     * already exists, adds it the first time. Returns true on success.
     */
    public final boolean writeRecord(String record) {
        try {
            // With at least one record, overwrite record 1 in place; otherwise add it, which in an
            // empty store takes id 1.
            if (recordStore.getNumRecords()>= INDEX) {
                recordStore.setRecord(INDEX,
                        record.getBytes(),
                        OFFSET,
                        record.getBytes().length);
                return true;
            }
            else {
                recordStore.addRecord(record.getBytes(),
                        OFFSET,
                        record.getBytes().length);
                return true;

            }

        }
        catch (Exception e) {
            return false;
        }

    }
}
