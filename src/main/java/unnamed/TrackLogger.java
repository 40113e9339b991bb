package unnamed;

import getrack.GETrack;

/**
 * Adds a track point from the last valid GPS data at the chosen rate.
 */
public class TrackLogger extends Thread {
   public GETrack midlet = null;
   public boolean paused = false;
   public boolean stopRequested = false;
   public boolean stopped = false;

   public TrackLogger(GETrack midlet) {
      this.midlet = midlet;
   }

   public void run() {
      long lastPoint = 0;
      while (!stopRequested) {
         try {
            GpsData data = midlet.getInfo();
            long now = System.currentTimeMillis();
            // With lastPoint at 0, the first valid fix is logged at once. Later points are at
            // least defaultRate seconds apart, so rate 10 means 10000 ms. A pause skips points but
            // keeps lastPoint.
            if (!paused && data != null && data.valid
                  && (lastPoint == 0 || now - lastPoint >= midlet.defaultRate * 1000L)) {
               GETrack.TrackPoint point = new GETrack.TrackPoint();
               point.setLon(CoordinateFormat.parse(data.longitude));
               point.setLat(CoordinateFormat.parse(data.latitude));
               point.setTime(now);
               point.setEle(wholeMetres(data.altitude));
               // saveTrack and loadTrack assume names of exactly 14 characters
               point.setName((data.time + data.date + "              ").substring(0, 14));
               midlet.trackPoints.addElement(point);
               lastPoint = now;
            }
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
         try {
            sleep(midlet.pollInterval);
         }
         catch (InterruptedException ex) {
            ex.printStackTrace();
         }
      }
      // stopRequested is checked once per poll, so stopping can take up to pollInterval.
      stopped = true;
      midlet.setState("RECORDING STOPPED");
   }

   /**
    * The whole metres of an altitude as GpsReader stores it ("545.4M"), 0 without one.
    */
   private static long wholeMetres(String altitude) {
      // "545.4M" gives 545. A null or malformed altitude gives 0.
      try {
         return (long) Double.parseDouble(altitude.substring(0, altitude.length() - 1));
      }
      catch (Exception ex) {
         return 0;
      }
   }
}
