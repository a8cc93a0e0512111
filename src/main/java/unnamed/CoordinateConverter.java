/*
 * Converts coordinates given as text in degrees and decimal minutes into signed longs of degrees
 * times 100000, and turns those longs back into decimal-degree text. It also parses fixed-point
 * numbers with five fraction digits, knot speeds and whole numbers. For two points it computes a
 * coarse distance band and a bearing on a 5-degree grid. Every instance method works through the
 * shared scratch fields below, so each call overwrites what the previous call left there.
 */
package unnamed;

public final class CoordinateConverter
{
  /**
   * Scratch state reused by every method; two threads calling one instance at once would overwrite
   * each other's intermediate strings and numbers.
   */
  private int dotIndex;
  private int padCount;
  private int loopIndex;
  private String prefix;
  private String text;
  private String fraction;
  private long value;
  private long quotient;
  private boolean negative;

  public final long parseLatitude(String input, String hemisphere) {
    // The input needs a dot and at least two digits before it, or substring throws. Example
    // "4807.038": degrees "48", minutes "07", fraction padded to "0380", so text is "070380",
    // 70380/6 = 11730, and the result is 4811730.
    dotIndex = input.indexOf(".");
    prefix =
        input.substring(0, dotIndex);
    text = prefix.substring(2);
    prefix = prefix.substring(0, 2);
    fraction =
        input.substring(dotIndex + 1);
    if (fraction.length() > 4) fraction =
        fraction.substring(0, 4);
    padCount = 4 -
               fraction.length();

    for (loopIndex = 0; loopIndex < padCount;
         loopIndex++) fraction =
        fraction + "0";

    text = text + fraction;
    // The text holds minutes in ten-thousandths, and dividing by 6 turns that into
    // hundred-thousandths of a degree, because a minute is 1/60 of a degree.
    value = Long.parseLong(
        text);
    quotient = value /

               6L;
    text =
        String.valueOf(quotient);
    // Pads the degree fraction to five digits so small minutes keep their place: 1.038 minutes
    // gives 10380/6 = 1730, which becomes "01730".
    padCount = 5 - text.
               length();

    for (loopIndex = 0; loopIndex < padCount;
         loopIndex++) text =
        "0" + text;

    prefix = prefix + text;
    quotient = Long.parseLong(
        prefix);
    // Only "S" in either case negates the result, and a null hemisphere throws.
    if ("S".equals(hemisphere.toUpperCase())) quotient *=
        -1L;

    return quotient;
  }

  public final String formatLatitude(long raw) {
    // Formats the sign and magnitude separately, so -4811730 becomes "48.11730" with a leading
    // minus.
    if (raw < 0L) {
      negative = true;
      value = (raw * -1L);
    } else {
      negative = false;
      value = raw;
    }
    prefix =
        String.valueOf(value);
    // Left-pads to seven digits, two for degrees and five for the fraction, so 500 becomes
    // "00.00500".
    padCount = 7 - prefix.
               length();

    for (loopIndex = 0; loopIndex < padCount;
         loopIndex++) prefix =
        "0" + prefix;

    prefix =
        prefix.substring(0, 2) + "." +
        prefix.substring(2);
    if (negative)
      prefix = "-" + prefix;
    return prefix;
  }

  public final long parseLongitude(String input,
                                   String hemisphere) {
    // Uses the same steps as parseLatitude but with three degree digits. Example "01131.000":
    // degrees "011", minutes text "310000", 310000/6 = 51666, and the result is 1151666.
    dotIndex = input.indexOf(".");
    prefix =
        input.substring(0, dotIndex);
    text = prefix.substring(3);
    prefix = prefix.substring(0, 3);
    fraction =
        input.substring(dotIndex + 1);
    if (fraction.length() > 4) fraction =
        fraction.substring(0, 4);
    padCount = 4 -
               fraction.length();

    for (loopIndex = 0; loopIndex < padCount;
         loopIndex++) fraction =
        fraction + "0";

    text = text + fraction;
    value = Long.parseLong(
        text);
    quotient = value /

               6L;
    text =
        String.valueOf(quotient);
    padCount = 5 - text.
               length();

    for (loopIndex = 0; loopIndex < padCount;
         loopIndex++) text =
        "0" + text;

    prefix = prefix + text;
    quotient = Long.parseLong(
        prefix);
    // Only "W" in either case makes the longitude negative.
    if ("W".equals(hemisphere.toUpperCase())) quotient *=
        -1L;

    return quotient;
  }

  public final String formatLongitude(long raw) {
    if (raw < 0L) {
      negative = true;
      value = (raw * -1L);
    } else {
      negative = false;
      value = raw;
    }
    prefix =
        String.valueOf(value);
    // Left-pads to eight digits, three for degrees, so 1151666 becomes "011.51666".
    padCount = 8 - prefix.
               length();

    for (loopIndex = 0; loopIndex < padCount;
         loopIndex++) prefix =
        "0" + prefix;

    prefix =
        prefix.substring(0, 3) + "." +
        prefix.substring(3);

    if (negative)
      prefix = "-" +
               prefix;
    return prefix;
  }

  public final long parseFixed5(String input) {
    // Shifts the decimal point five places, cutting extra digits without rounding. "12.3" gives
    // 1230000, "7" gives 700000, and "-0.5" gives -50000.
    dotIndex = input.indexOf(".");
    if (dotIndex < 0) {
      prefix = input + "00000";
    } else {
      prefix = input.substring(0, dotIndex);

      fraction =
          input.substring(dotIndex + 1);
      if (fraction.length() > 5) fraction =
          fraction.substring(0, 5);
      padCount = 5 -
                 fraction.length();
      for (loopIndex = 0; loopIndex < padCount;
           loopIndex++) fraction =
          fraction + "0";

      prefix = prefix + fraction;
    }

    return Long.parseLong(prefix);
  }

  /**
   * Goes through the same steps as parseFixed5 and so returns the same values.
   */
  public final long parseFixed5Loose(String input) {
    dotIndex = input.indexOf(".");
    if (dotIndex < 0) {
      prefix = input + "00000";
    } else {
      prefix = input.substring(0, dotIndex);

      fraction =
          input.substring(dotIndex + 1);
      if (fraction.length() > 5) fraction =
          fraction.substring(0, 5);
      padCount = 5 -
                 fraction.length();
      for (loopIndex = 0; loopIndex < padCount;
           loopIndex++) fraction =
          fraction + "0";

      prefix = prefix + fraction;
    }

    return Long.parseLong(prefix);
  }

  /**
   * Reads a speed in knots to hundredths and converts it to km/h with the 1852 factor, truncating.
   * Example "10.5" gives 1050 and then 1050*1852/100000 = 19.
   */
  public final int parseSpeedKmh(String input) {
    dotIndex = input.indexOf(".");
    if (dotIndex < 0) {
      value = Long.parseLong(
          input + "00");
    } else {
      prefix = input.substring(0, dotIndex);

      text = input.substring(dotIndex + 1);
      // Forces exactly two fraction digits, so "10." gives 1000 and "10.567" gives 1056 before
      // conversion.
      if (text.length() > 2) text =
          text.substring(0, 2);
      else if (text.length() == 1) text =
          text + "0";
      else if (text.length() == 0) text =
          text + "00";

      prefix = prefix + text;
      value = Long.parseLong(
          prefix);
    }

    // hundredths of a knot to km/h
    value *= 1852L;
    value /= 100000L;

    return (int)value;
  }

  public final int parseWholeNumber(String input) {
    // Drops any fraction without rounding, so "12.9" gives 12 and "-3.7" gives -3; the cast to int
    // keeps only the low 32 bits.
    dotIndex = input.indexOf(".");

    if (dotIndex < 0) {
      value = Long.parseLong(input);
    } else {
      prefix = input.substring(0, dotIndex);

      value = Long.parseLong(
          prefix);
    }
    return (int)value;
  }

  public final int[] bearingAndDistance(long x1, long y1, long x2, long y2) {
    int[] data = new int[2];
    try {
      // Scales the x difference by 1000/909 and the y difference by 1000/1250 into common units.
      // Example: x differing by 909 and y equal gives dx 1000 and squared 1000000, which is band
      // 950 with bearing 0.
      long dx = x2 - x1;
      long dy = y2 - y1;
      dx *= 1000L;
      dy *= 1000L;
      dx /= 909L;
      dy /= 1250L;

      int dist = distanceBand(dx * dx + dy * dy);
      int bearing = computeBearing(dx, dy);
      data[0] = dist;
      data[1] = bearing;
    } catch (Exception e) {
      data[0] = -1;
      data[1] = -1;
    }
    return data;
  }

  // maps a squared distance onto a coarse band
  private int distanceBand(long squared) {
    // Compares squared distances against squared radii so no square root is needed. Below 1000,
    // the band is the largest multiple of 50 strictly under the distance; a distance of exactly
    // 1000 gives 950. Larger distances give 1000, 1050, 4000, then MAX_VALUE beyond 4100.
    if (squared > 16810000L)
      return Integer.MAX_VALUE; //inf

    if (squared > 16000000L)
      return 4000;
    if (squared > 1102500L)
      return 1050;
    if (squared > 1000000L)
      return 1000;
    if (squared > 902500L)
      return 950;
    if (squared > 810000L)
      return 900;
    if (squared > 722500L)
      return 850;
    if (squared > 640000L)
      return 800;
    if (squared > 562500L)
      return 750;
    if (squared > 490000L)
      return 700;
    if (squared > 422500L)
      return 650;
    if (squared > 360000L)
      return 600;
    if (squared > 302500L)
      return 550;
    if (squared > 250000L)
      return 500;
    if (squared > 202500L)
      return 450;
    if (squared > 160000L)
      return 400;
    if (squared > 122500L)
      return 350;
    if (squared > 90000L)
      return 300;
    if (squared > 62500L)
      return 250;
    if (squared > 40000L)
      return 200;
    if (squared > 22500L)
      return 150;
    if (squared > 10000L)
      return 100;
    if (squared > 2500L) {
      return 50;
    }

    // Only a negative square, which happens when the product overflows, reaches -1.
    if (squared >= 0L)
    {
      return 0;
    }

    return -1;
  }

  // scales value by a 5-degree sine table given in thousandths
  public static int scaleBySine(int value, int degrees)
  {
    // Below 5 degrees the multiplier stays 0, so the result is 0. Example value 200 at 30 gives
    // 200*500/1000 = 100.
    long multiplier = 0L;
    if (degrees >= 90)
      multiplier = 1000L;
    else if (degrees >= 85)
      multiplier = 996L;
    else if (degrees >= 80)
      multiplier = 984L;
    else if (degrees >= 75)
      multiplier = 965L;
    else if (degrees >= 70)
      multiplier = 939L;
    else if (degrees >= 65)
      multiplier = 906L;
    else if (degrees >= 60)
      multiplier = 866L;
    else if (degrees >= 55)
      multiplier = 819L;
    else if (degrees >= 50)
      multiplier = 766L;
    else if (degrees >= 45)
      multiplier = 707L;
    else if (degrees >= 40)
      multiplier = 642L;
    else if (degrees >= 35)
      multiplier = 573L;
    else if (degrees >= 30)
      multiplier = 500L;
    else if (degrees >= 25)
      multiplier = 422L;
    else if (degrees >= 20)
      multiplier = 342L;
    else if (degrees >= 15)
      multiplier = 258L;
    else if (degrees >= 10)
      multiplier = 173L;
    else if (degrees >= 5)
      multiplier = 87L;

    // The product is taken in long to avoid int overflow.
    long result = multiplier * value;
    result /= 1000L;
    return (int)result;
  }

  /**
   * Degrees 0 maps to 90 and gives the full value; degrees above 85 map below 5 and give 0.
   */
  public static int scaleByCosine(int value, int degrees) {
    // Uses 90 - degrees, so this gives the cosine factor from the same table.
    return scaleBySine(value, 90 - degrees);
  }

  // angle from a 5-degree tangent table, then placed in its quadrant
  private static int computeBearing(long dx, long dy) {
    int returnVal = 0;
    long angle = 0L;

    // The angle is |dy/dx| in thousandths, compared against tangent thresholds, and it picks the
    // 5-degree step below it. dx=dy=1000 gives 1000, which is not above 1000, so the step is 40.
    if (dx != 0L) {
      angle = dy * 1000L;
      angle /= dx;
      if (angle < 0L) angle *= -1L;
      if (angle > 57290L) {
        returnVal = 90;
      }
      else if (angle > 11430L)
        returnVal = 85;
      else if (angle > 5671L)
        returnVal = 80;
      else if (angle > 3732L)
        returnVal = 75;
      else if (angle > 2747L)
        returnVal = 70;
      else if (angle > 2145L)
        returnVal = 65;
      else if (angle > 1732L)
        returnVal = 60;
      else if (angle > 1428L)
        returnVal = 55;
      else if (angle > 1192L)
        returnVal = 50;
      else if (angle > 1000L)
        returnVal = 45;
      else if (angle > 839L)
        returnVal = 40;
      else if (angle > 700L)
        returnVal = 35;
      else if (angle > 577L)
        returnVal = 30;
      else if (angle > 466L)
        returnVal = 25;
      else if (angle > 364L)
        returnVal = 20;
      else if (angle > 268L)
        returnVal = 15;
      else if (angle > 176L)
        returnVal = 10;
      else if (angle > 87L)
        returnVal = 5;
    } else {
      returnVal = 90;
    }

    // Mirrors the first-quadrant angle measured from +x: with dx<0 and dy>0, 40 becomes 140; with
    // both negative, 220; with dx>0 and dy<0, 320.
    if (!((dx > 0L) & (dy > 0L))) {
      if ((dx < 0L) & (dy > 0L)) {
        returnVal = 180 - returnVal;
      }
      else if ((dx < 0L) & (dy < 0L)) {
        returnVal = 180 + returnVal;
      }
      else if ((dx > 0L) & (dy < 0L)) {
        returnVal = 360 - returnVal;
      }
    }
    // Axis cases override the earlier result; when dx and dy are both zero, this sets 270 and the
    // next check sets 180, so identical points report 180.
    if (dx == 0L) {
      if (dy > 0L)
        returnVal = 90;
      else
        returnVal = 270;
    }
    if (dy == 0L) {
      if (dx > 0L)
        returnVal = 0;
      else {
        returnVal = 180;
      }
    }
    return returnVal;
  }
}
