package unnamed;

/**
 * Receives the data and the state of a GpsReader.
 */
public interface GpsListener {
   public void setInfo(GpsData data);

   /**
    * Gets status texts such as "NO GPS".
    */
   public void setState(String state);
}
