package unnamed;

/**
 * The last values read from the GPS device.
 */
public class GpsData {
   public String time;
   public String latitude;
   public String longitude;
   public String speed;
   public String date;
   public String altitude;
   /**
    * Starts false, so TrackLogger adds no point before a valid sentence.
    */
   public boolean valid = false;
}
