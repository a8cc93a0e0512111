package unnamed;

public final class Task
{
  private long[] turnpoints = null;
  private long[] startPoint = null;
  public int lastDistance = -1;

  private CoordinateConverter converter;

  private String waypointText;
  private String separator;

  public boolean speedAlarm = false;

  public Task() {
    clearTurnpoints();
    converter = new CoordinateConverter();
  }

  private void clearTurnpoints() {
    turnpoints = null;
  }

  /**
   * The first character is the separator. Each group of three fields is x, y and number, parsed
   * as fixed-5, fixed-5 and a plain long. A string with a single separator clears the task and is
   * accepted.
   */
  public final boolean parseTask(String input) {
    waypointText = input;
    int i = 0;
    int x = 0;
    try {
      // the first character is used as the field separator
      separator =
          waypointText.substring(0, 1);

      for (x = 0; x < waypointText.length(); x++) {
        String testSubstring =
            waypointText.substring(
            x, x + 1);
        if (testSubstring.compareTo(separator) ==
            0) {
          i++;
        }
      }

      if (i == 1) {
        clearTurnpoints();
        return true;
      }

      // A field count that is not a multiple of three is rejected without changing the existing
      // turnpoints.
      if (i % 3 != 0)
      {
        return false;
      }

      clearTurnpoints();
      turnpoints = new long[i];
      i = 0;

      int index = 0;
      int nextseparator = 0;
      String substring = null;

      while (waypointText.indexOf(separator) >=
             0) {
        index = waypointText.indexOf(separator);
        waypointText =
            waypointText.substring(index + 1);
        nextseparator =
            waypointText.indexOf(separator);
        if (nextseparator < 0) {
          substring = waypointText;
        } else{
          substring = waypointText.substring(0, nextseparator);
        }
        // The residues of i, i-1 and i-2 pick the first, second and third field of each triple.
        if (i % 3 == 0)
          turnpoints[i] =
              converter.parseFixed5(substring);
        else if ((i - 1) % 3 == 0)
          turnpoints[i] = converter.parseFixed5Loose(substring);
        else if ((i - 2) % 3 == 0)
          turnpoints[i] = Long.parseLong(substring);

        i++;
      }

      return true;
    } catch (Exception e) {
      // a field that fails to parse leaves no half-filled turnpoints behind
      clearTurnpoints();
    }
    return false;
  }

  /**
   * Returns flat triples {distance band, bearing, number}. It sets speedAlarm when a turnpoint
   * within the speed-dependent radius is either within 50 or lies less than 80 degrees off the
   * given direction, i.e. ahead.
   */
  public final int[] checkTurnpoints(long currentX, long currentY, int groundSpeed, int direction) {
    int[] returnVal = null;

    if (turnpoints != null) {
      int index = 0;
      returnVal = new int[this.turnpoints.length];

      long closeDistance = 0L;
      // Faster ground speed widens the radius at which a turnpoint counts as close.
      if (groundSpeed >= 100)
        closeDistance = 1000L;
      else if ((groundSpeed < 100) & (groundSpeed >= 70))
        closeDistance = 600L;
      else if ((groundSpeed < 70) & (groundSpeed >= 40))
        closeDistance = 400L;
      else {
        closeDistance = 200L;
      }
      speedAlarm = false;
      long turnX = 0L; long turnY = 0L; long turnNumber = 0L;
      int[] computedData = null;

      while (index < turnpoints.length) {
        turnX = turnpoints[index];
        index++;
        turnY = turnpoints[index];
        index++;
        turnNumber = turnpoints[index];
        index++;

        computedData =
            converter.bearingAndDistance(currentX, currentY, turnX, turnY);
        returnVal[index - 1] = (int)turnNumber;
        returnVal[index - 2] = computedData[1];
        returnVal[index - 3] = computedData[0];
        if ((computedData[0] <= closeDistance) & (!speedAlarm)) {
          if (computedData[0] > 50) {
            int bearing = computedData[1] - direction;
            // The relative bearing is wrapped into 0..359 so the check against 80 and 280 means
            // within 80 degrees either side of ahead.
            if (bearing < 0) bearing = 360 + bearing;
            if ((bearing < 80) | (bearing > 280)) speedAlarm = true;
          } else {
            speedAlarm = true;
          }
        }
      }
    }
    return returnVal;
  }

  public final int getTurnpointCount() {
    if (turnpoints == null) return 0;
    int length = turnpoints.length;
    if (length % 3 != 0) return -1;
    return length / 3;
  }

  public final void setStartPoint(long x, long y) {
    startPoint = new long[2];
    startPoint[0] = x;
    startPoint[1] = y;
  }

  /**
   * Returns true when no start point is set. Otherwise it records the band and returns false only
   * when it is under 4000, which means within about 4000 units of the start.
   */
  public final boolean isOutOfStartArea(long currentX, long currentY) {
    if (startPoint == null)
      return true;
    int[] computedData = converter.bearingAndDistance(currentX, currentY, startPoint[0], startPoint[1]);
    lastDistance = computedData[0];
    if (lastDistance < 4000)
      return false;
    return true;
  }
}
