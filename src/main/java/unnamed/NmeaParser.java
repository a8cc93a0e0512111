package unnamed;

/** Extracts and parses $GPRMC sentences from the incoming NMEA text. */
public final class NmeaParser {

    private final String SENTENCEID = "$GPRMC";
    private final String FIELDDELIM = ",";
    private final String CHKSUMDELIM = "*";
    private final int CHKSUMOFFSET = 10; // minimum position of the checksum delimiter

    // Maximum buffered length before the buffer is dropped
    private final int BUFFSIZE=2048;

    private CoordinateConverter converter = new CoordinateConverter();

    public String time;
    public String date;

    public String status; // "A" for a valid fix
    public long latitude;
    public long longitude;
    public int speed;
    public int course;

    private String param, coordinate, field;

    private String buffer;

    private int pos1, posChecksum, posComma, posNextComma;

    private String nextValue;

    public NmeaParser(){

        cleanDataStructure();
        this.buffer = "";
    }

    public final void feed(String received) {
        // Appends the received text to the buffer and processes it immediately.

        if (received.length()>0) {

            // Drops the buffered text when it grows too long
            int len = buffer.length();
            // Once the buffer exceeds 2048 chars, its content is dropped and only the new text is
            // kept.
            if (len > BUFFSIZE) {
                this.buffer = received;
            }
            else {
                this.buffer += received;
            }


        }

        // Process each message fetched so far
        parseAll();
    }


    private void parseAll() {

        // Each extracted sentence is parsed at once; the loop stops when no complete sentence
        // remains.
        while(extractSentence()) {
            parseRmc();

        }

    }

    /** Cuts the next $GPRMC sentence (up to its checksum delimiter) out of the buffer. */
    private String sentence;
    private boolean extractSentence() {
        try {   // Exit if problems on NMEA extraction
            pos1 =  buffer.indexOf(SENTENCEID);
            if (pos1 < 0) {
                return false;
            }
            buffer = buffer.substring(pos1);
            posChecksum = buffer.indexOf(CHKSUMDELIM);
            // DO NOT accept sentences whose checksum delimiter comes too early
            if ((posChecksum >= 0) & (posChecksum > CHKSUMOFFSET)) {
                this.sentence = buffer.substring(0, posChecksum);
                // The buffer keeps the '*' and what follows, so the next search starts past this
                // sentence.
                buffer = buffer.substring(posChecksum);
                return true;
            }
            // A checksum delimiter that comes too early ends a cut sentence: it is skipped
            if (posChecksum >= 0) {
                buffer = buffer.substring(posChecksum);
                return extractSentence();
            }

        }

        catch (Exception ex) {
        	this.cleanDataStructure();
        }

        return false;
    }

    private void parseRmc() {

        try {
            // Field order: time, status, latitude, N/S, longitude, E/W, speed, course, date

            field = nextField();
            // hhmmss becomes hh:mm:ss; e.g. "123519" gives "12:35:19".
            time = field.substring(0,2) + ":" + field.substring(2,4) + ":" + field.substring(4,6);

            field = nextField();
            status = field;  // status

            field = nextField();
            coordinate = field;

            param = nextField();

            latitude = converter.parseLatitude(coordinate, param);

            field = nextField();
            coordinate = field;

            param = nextField();

            longitude = converter.parseLongitude(coordinate, param);

            field = nextField();

            speed = converter.parseSpeedKmh(field);

            // Course
            field = nextField();

            course = converter.parseWholeNumber(field);

            field = nextField();
            // ddmmyy becomes dd/mm/yy; any failure resets all fields through the catch.
            date = field.substring(0,2) + "/" + field.substring(2,4) + "/" + field.substring(4,6);

		} catch (Exception ex) {
            cleanDataStructure();
		}
    }

    private String nextField() {
        posComma = sentence.indexOf(FIELDDELIM);
        // Returns null when no comma is left; the next substring then throws and parseRmc resets
        // the fields.
        if (posComma < 0) return null;

        // Skips the comma in front of the field
        sentence = sentence.substring(posComma+1);

        // Now we take the chars up to the next comma
        posNextComma = sentence.indexOf(FIELDDELIM);
        // A field needs a following comma, so the last field before '*' is never returned.
        if (posNextComma<0) return null;

        nextValue = sentence.substring(0, posNextComma);

        // Keep the comma so that the next call finds it
        sentence = sentence.substring(posNextComma);

        return nextValue;

    }

    private void cleanDataStructure() {
        this.time = null;
        this.date = null;
        this.status = null;
        this.latitude = 0;
        this.longitude = 0;
        // -1 marks speed and course as unknown after a reset.
        this.speed = -1;
        this.course = -1;

    }

}
