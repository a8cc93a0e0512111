package unnamed;

/**
 * Persistent fixed-size settings buffer backed by an RMS record.
 * Every setting lives in the same record; each form reads and writes
 * only its own positional slice of the string.
 */
public final class SettingsBuffer {

    // Length of a freshly created settings buffer
    private static final int SIZE = 50;

    private RecordStoreAccess recordStore = null;
    private String settingsBuffer = "";


    /**
     * Loads the settings record from the record store.
     * When no record can be read, the defaults are built and persisted.
     */
    public SettingsBuffer() {
        // The store is opened with create set, so a first run gets an empty store; readRecord then
        // fails on the missing record and returns null, which triggers the defaults below.
        recordStore = new RecordStoreAccess("DB_Settings"); // create/open
        settingsBuffer = recordStore.readRecord();

        if (settingsBuffer == null) {
            initDefault();            // with no record stored, build the defaults
        }

    }

    /**
     * Writes the default configuration: a blank buffer with the "W"
     * sound source in the first slot.
     */
    private void initDefault() {
        fillBlank();

        // Slot 0, one char: the sound source code written by AudioSettingsForm ("W" matches its
        // .wav entry).
        replacePart(0,   1,   "W"); // sound source: .wav file
    }

    /**
     * Fills the in-memory buffer with SIZE spaces, so fixed-position
     * slices can be read and replaced on a fresh record.
     */
    private void fillBlank() {
        settingsBuffer = "";
        // SIZE spaces give every slot a defined value, so getPart and replacePart stay in range on
        // a fresh buffer.
        for (int i=0; i<SIZE; i++) {
            settingsBuffer += " ";
        }
    }

    /**
     * Overwrites the `size`-char slice starting at `start` with the first
     * `size` chars of `param`, then persists the whole buffer to RMS.
     */
    public final void replacePart(int start, int size, String param) {
        // Requires 0 <= start and start + size <= buffer length, and param at least size chars
        // long, or substring throws. Every call rewrites the whole record.
        String part1 = settingsBuffer.substring(0, start);
        String part2 = settingsBuffer.substring(start + size);
        String mid   = param.substring(0, size);

        settingsBuffer = part1 + mid + part2;
        recordStore.writeRecord(settingsBuffer);
    }

    /** Returns the `size`-char slice of the settings buffer at `start`. */
    public final String getPart(int start, int size) {
        // Same bounds as replacePart; a stored record shorter than start + size makes this throw.
        return settingsBuffer.substring(start, start + size);
    }


}
