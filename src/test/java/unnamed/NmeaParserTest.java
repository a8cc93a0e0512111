/*
 * Feeds raw NMEA text to NmeaParser and checks the fields it keeps from the RMC sentence. The text
 * arrives whole among other sentences, split across two reads, or with a broken field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NmeaParserTest {

    private static final String RMC = "$GPRMC,123519.00,A,4527.6000,N,00912.0000,E,038.9,090.0,121226,,,A*54\r\n";

    private static void assertParsed(NmeaParser parser) {
        assertEquals("12:35:19", parser.time);
        assertEquals("A", parser.status);
        assertEquals(4546000, parser.latitude);
        assertEquals(920000, parser.longitude);
        // 038.9 knots times 1.852 is about 72.04 km/h, stored as 72. 4527.6000 N is 45 + 27.6 / 60
        // = 45.46 degrees, stored as 4546000.
        assertEquals(72, parser.speed);
        assertEquals(90, parser.course);
        assertEquals("12/12/26", parser.date);
    }

    @Test
    public void aWholeSentenceAmongOthers() {
        NmeaParser parser = new NmeaParser();
        parser.feed("$GPGGA,123519,4527.6,N,00912.0,E,1,08,0.9,545.4,M,46.9,M,,*4D\r\n" + RMC);
        assertParsed(parser);
    }

    @Test
    public void aSentenceSplitOverTwoReads() {
        NmeaParser parser = new NmeaParser();
        parser.feed(RMC.substring(0, 30));
        // The first half is buffered until its line ends, so nothing has been parsed yet.
        assertNull(parser.time);
        parser.feed(RMC.substring(30));
        assertParsed(parser);
    }

    @Test
    public void aBrokenFieldResetsTheData() {
        NmeaParser parser = new NmeaParser();
        parser.feed(RMC);
        parser.feed("$GPRMC,123520.00,A,45X7.6000,N,00912.0000,E,038.9,090.0,121226,,,A*34\r\n");
        // A broken latitude in a later sentence clears what the earlier sentence set: strings
        // become null, latitude becomes 0, and speed and course become -1.
        assertNull(parser.time);
        assertNull(parser.status);
        assertEquals(0, parser.latitude);
        assertEquals(-1, parser.speed);
        assertEquals(-1, parser.course);
    }
}
