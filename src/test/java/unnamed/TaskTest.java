/*
 * Checks Task against hand-built POI lists in "@latitude@longitude@number" form. It covers parsing
 * and refusal, the speed alarm's speed-dependent radius and heading window, and the start-area
 * test. Each test makes fresh Task objects, with poi() placing one numbered POI at an offset from
 * LAT, LON.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskTest {

    /**
     * Hundred-thousandths of a degree, as the first test shows by matching 45.46000, 9.20768 with
     * 4546000, 920768.
     */
    private static final long LAT = 4546000;
    private static final long LON = 920000;

    @Test
    public void poiListParsingClearAndRefusal() {
        Task task = new Task();
        assertTrue(task.parseTask("@45.46000@9.20768@1@45.46300@9.19500@2"));
        assertEquals(2, task.getTurnpointCount());
        // The result holds three ints per POI: distance first, POI number third, so entries 2 and
        // 5 are the numbers 1 and 2.
        int[] points = task.checkTurnpoints(LAT, 920768, 0, 0);
        assertEquals("the first is here", 0, points[0]);
        assertEquals(1, points[2]);
        assertEquals(2, points[5]);

        // A refused list whose length is not a multiple of three keeps the previous two POIs,
        // while a refused list with a bad number leaves none.
        assertFalse("not a multiple of three", task.parseTask("@45.46000@9.20768"));
        assertEquals(2, task.getTurnpointCount());
        assertFalse("a field that is no number", task.parseTask("@45.46000@9.20768@1@45.46300@x@2"));
        assertEquals(0, task.getTurnpointCount());
        assertTrue(task.parseTask("@45.46000@9.20768@1"));
        assertTrue("a lone separator clears", task.parseTask("@"));
        assertEquals(0, task.getTurnpointCount());
        assertNull(task.checkTurnpoints(LAT, LON, 0, 0));
    }

    /** A task with one POI the given units north and east of LAT, LON. */
    private static Task poi(long north, long east) {
        Task task = new Task();
        task.parseTask("@" + new CoordinateConverter().formatLatitude(LAT + north) + "@"
                + new CoordinateConverter().formatLongitude(LON + east) + "@5");
        return task;
    }

    /**
     * speedAlarm is read only after checkTurnpoints, so it reflects that call's speed and
     * direction.
     */
    private static boolean alarm(Task task, int speed, int direction) {
        task.checkTurnpoints(LAT, LON, speed, direction);
        return task.speedAlarm;
    }

    @Test
    public void theCloseRadiusGrowsWithSpeed() {
        // Each pair tests the speed at which an alarm starts: at 950 m an alarm needs 100 and 99
        // is not enough, 550 m needs 70 and 350 m needs 40.
        Task at950 = poi(909, 0);
        assertArrayEquals(new int[] { 950, 0, 5 }, at950.checkTurnpoints(LAT, LON, 100, 0));
        assertTrue(alarm(at950, 100, 0));
        assertFalse(alarm(at950, 99, 0));
        Task at550 = poi(546, 0);
        assertTrue(alarm(at550, 70, 0));
        assertFalse(alarm(at550, 69, 0));
        Task at350 = poi(364, 0);
        assertTrue(alarm(at350, 40, 0));
        assertFalse(alarm(at350, 39, 0));
        assertTrue(alarm(poi(137, 0), 0, 0));
    }

    @Test
    public void onlyAPoiAheadCountsUnlessItIsWithinFiftyMetres() {
        // A POI due east alarms at headings 15 and 165 but not at 5, 175 or 270.
        Task east = poi(0, 500);
        assertTrue(alarm(east, 50, 15));
        assertFalse(alarm(east, 50, 5));
        assertTrue(alarm(east, 50, 165));
        assertFalse(alarm(east, 50, 175));
        assertFalse("behind", alarm(east, 50, 270));
        assertTrue("close behind", alarm(poi(0, -50), 50, 0));
    }

    @Test
    public void theAreaOfTheLastFetch() {
        Task task = new Task();
        assertTrue("no fetch yet", task.isOutOfStartArea(LAT, LON));
        task.setStartPoint(LAT, LON);
        // 1818 units north measures 1050 and stays inside, while 3681 measures 4000 and counts as
        // outside.
        assertFalse(task.isOutOfStartArea(LAT + 1818, LON));
        assertEquals(1050, task.lastDistance);
        assertTrue("out of the 4 km area", task.isOutOfStartArea(LAT + 3681, LON));
        assertEquals(4000, task.lastDistance);
    }
}
