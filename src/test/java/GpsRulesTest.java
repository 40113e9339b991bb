/*
 * Checks GpsReader.parseSentence and CoordinateFormat directly, without emulator or devices. RMC
 * and GGA sentences fill one shared GpsData, and NMEA coordinates round-trip through parse and
 * format in every hemisphere.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.CoordinateFormat;
import unnamed.GpsData;
import unnamed.GpsReader;

/** The rules GETrack rests on: NMEA sentences and coordinates. */
public class GpsRulesTest {

   @Test
   public void parseSentence() {
      GpsData data = new GpsData();
      GpsReader.parseSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", data);
      assertTrue(data.valid);
      assertEquals("123519", data.time);
      assertEquals("4807.038N", data.latitude);
      assertEquals("01131.000E", data.longitude);
      GpsReader.parseSentence("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", data);
      assertEquals("545.4M", data.altitude);
      // A V status with empty fields clears valid yet still updates the time.
      GpsReader.parseSentence("$GPRMC,123520,V,,,,,,,230394,,*7A", data);
      assertFalse(data.valid);
      assertEquals("123520", data.time);
   }

   @Test
   public void coordinatesInAllHemispheres() {
      assertEquals("48.117300", CoordinateFormat.format(CoordinateFormat.parse("4807.038N")));
      assertEquals("-48.117300", CoordinateFormat.format(CoordinateFormat.parse("4807.038S")));
      // 11 degrees plus 31 minutes: 31 / 60 = 0.5166667, rounded to millionths gives 516667.
      assertEquals("11.516667", CoordinateFormat.format(CoordinateFormat.parse("01131.000E")));
      // Parsing gives -500000; format writes the sign before the whole part 0, giving -0.500000.
      assertEquals("-0.500000", CoordinateFormat.format(CoordinateFormat.parse("00030.000W")));
      assertEquals("179.000050", CoordinateFormat.format(179000050));
   }
}
