/*
 * Checks how CoordinateConverter reads and writes NMEA latitude and longitude as integers in
 * hundred-thousandths of a degree. It also checks the distance band and bearing the converter
 * reports between two such positions.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConverterTest {

    private final CoordinateConverter converter = new CoordinateConverter();

    @Test
    public void latitudeBothWaysInBothHemispheres() {
        // 5130.5000 is 51 degrees 30.5 minutes, and 30.5 / 60 = 0.508333, so the value becomes
        // 5150833. South makes it negative, and the hemisphere letter may be lower case.
        assertEquals(5150833, converter.parseLatitude("5130.5000", "N"));
        assertEquals(-150833, converter.parseLatitude("0130.5", "s"));
        assertEquals("51.50833", converter.formatLatitude(5150833));
        assertEquals("-01.50833", converter.formatLatitude(-150833));
    }

    @Test
    public void longitudeBothWaysInBothHemispheres() {
        // 00912.00001 is 9 degrees 12.00001 minutes, or 9.2000002 degrees, stored as 920000:
        // digits past the fifth decimal are lost.
        assertEquals(920000, converter.parseLongitude("00912.00001", "E"));
        assertEquals(-12350833, converter.parseLongitude("12330.5000", "W"));
        assertEquals("009.20000", converter.formatLongitude(920000));
        assertEquals("-123.50833", converter.formatLongitude(-12350833));
    }

    /** {distance band, bearing} from the origin to a point 909 units north and 1250 east per km. */
    private int[] to(long north, long east) {
        return converter.bearingAndDistance(4546000, 920000, 4546000 + north, 920000 + east);
    }

    @Test
    public void bearingInEachQuadrantAndOnTheAxes() {
        assertArrayEquals(new int[] { 950, 0 }, to(909, 0));
        assertArrayEquals(new int[] { 950, 90 }, to(0, 1250));
        assertArrayEquals(new int[] { 950, 180 }, to(-909, 0));
        assertArrayEquals(new int[] { 950, 270 }, to(0, -1250));
        // two km east for each km north: 63 degrees off the axis, read as 60
        assertEquals(60, to(909, 2500)[1]);
        // The same offsets mirrored into the other quadrants give 180 - 60, 180 + 60 and 360 - 60.
        assertEquals(120, to(-909, 2500)[1]);
        assertEquals(240, to(-909, -2500)[1]);
        assertEquals(300, to(909, -2500)[1]);
    }

    @Test
    public void distanceBands() {
        assertEquals(0, to(36, 0)[0]);
        assertEquals(50, to(55, 0)[0]);
        assertEquals(1050, to(1818, 2500)[0]);
        assertEquals(4000, to(3681, 0)[0]);
        // The farthest point tried gives Integer.MAX_VALUE, a distance that RadarCanvas.drawPoint
        // skips as beyond its range.
        assertEquals(Integer.MAX_VALUE, to(4545, 0)[0]);
    }
}
