package unnamed;

/**
 * Converts coordinates between NMEA values and millionths of a degree.
 */
public class CoordinateFormat {

   /**
    * Decimal degrees with six decimals, "-" for south and west.
    */
   public static String format(long value) {
      StringBuffer sb = new StringBuffer();
      if (value < 0) {
         sb.append('-');
         value = -value;
      }
      // Adding 1000000 keeps the leading zeros: 50 gives "1000050", cut to "000050", so 179000050
      // prints "179.000050".
      String fraction = "" + (1000000 + value % 1000000);
      sb.append(value / 1000000).append('.').append(fraction.substring(1));
      return sb.toString();
   }

   /**
    * An NMEA value with its hemisphere, (d)ddmm.mmmm followed by N, S, E or W.
    */
   public static long parse(String value) {
      // Degrees end two characters before the point. "4807.038N" gives 48 and 07.038 minutes:
      // 48000000 + 117300 = 48117300.
      int degreesEnd = value.indexOf('.') - 2;
      long degrees = Long.parseLong(value.substring(0, degreesEnd));
      double minutes = Double.parseDouble(value.substring(degreesEnd, value.length() - 1));
      long result = degrees * 1000000 + (long) Math.floor(minutes * 1000000 / 60 + 0.5);
      char hemisphere = value.charAt(value.length() - 1);
      if (hemisphere == 'S' || hemisphere == 'W') {
         return -result;
      }
      return result;
   }
}
