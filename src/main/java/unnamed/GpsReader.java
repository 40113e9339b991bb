/*
 * A background thread opens a stream connection at the given URL, reads one line at a time and
 * parses the recognised sentences into one shared GpsData object. That object goes to the listener
 * after every line, along with a state string: open, valid or invalid from the last RMC status, or
 * an error state. Any failure while reading or reporting pauses half a second and the loop tries
 * again. A stop request is checked only at the end of each pass, and then the stream and
 * connection are closed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads NMEA sentences from a GPS device and reports them to a listener.
 */
public class GpsReader extends Thread {
   public String url = "";
   public GpsListener listener = null;
   public boolean stopRequested = false;
   public GpsData data = new GpsData();

   public void requestStop() {
      stopRequested = true;
   }


   public GpsReader(GpsListener listener, String url) {
      this.url = url;
      this.listener = listener;
   }

   public void run() {
      StreamConnection connection;
      DataInputStream  inputStream;
      try {
         connection = (StreamConnection) Connector.open(url);
         inputStream = connection.openDataInputStream();
         listener.setState("GPS OPEN");
         while (true) {
            try {
               String line = readLine(inputStream);
               parseSentence(line, data);
               listener.setInfo(data);
               // The valid flag changes only on RMC lines, so after a GGA line this reports the
               // status from the last RMC line.
               if (data.valid == false) {
                  listener.setState("GPS INVALID");
               } else {
                  listener.setState("GPS VALID");
               }
               sleep(500);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                listener.setState("NO GPS");
                sleep(500);
            }
            if (stopRequested) {
               break;
            }
         }
         inputStream.close();
         connection.close();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         listener.setState("GPS PROBLEM");
      }
   }

   public static String readLine(DataInputStream is) throws IOException {
      StringBuffer sb = new StringBuffer();
      char ch = 0;
      while (true){
         byte[] b = new byte[1];
         if (is.read(b) == 1) {
            ch = (char) b[0];
         } else {
            // end of stream: stop instead of repeating the last character
            ch = 0;
         }
         // Control bytes, including a carriage return and the newline itself, are left out of the
         // returned text.
         if (ch >= 32)
            sb.append(ch);
         // A read that returns no byte sets ch to 0, which ends the line here.
         if (ch == '\n' || ch <= 0)
            break;
      }
      return sb.toString();
   }

   public static void parseSentence(String sentence, GpsData gps) {
      // A sentence with too few fields throws here and is ignored, keeping any fields already
      // assigned.
      try {
         if (sentence == null || sentence.length() == 0)
            return;
         Vector fields = splitFields(sentence);
         if (fields.elementAt(0).equals("$GPRMC")) {
            gps.time = (String) fields.elementAt(1);
            gps.latitude = fields.elementAt(3) + "" + fields.elementAt(4);
            gps.longitude = fields.elementAt(5) + "" + fields.elementAt(6);
            gps.speed = (String) fields.elementAt(7);
            gps.date = fields.elementAt(9) + "" + fields.elementAt(10);
            String status = (String) fields.elementAt(2);
            if (status != null) {
               if ("A".equals(status.trim())) {
                  gps.valid = true;
               }
               else {
                  gps.valid = false;
               }
            }
         }
         // If GPGGA
         if (fields.elementAt(0).equals("$GPGGA")) {

            gps.altitude = fields.elementAt(9) + "" + fields.elementAt(10);

         }
      }
      catch (Exception ex) {

      }
   }


   /**
    * A field is added only when a comma is reached, so text after the last comma is dropped:
    * "$GPRMC,a,b" gives ["$GPRMC", "a"].
    */
   public static Vector splitFields(String sentence) {
      Vector fields = new Vector();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < sentence.length(); i++) {
         char ch = sentence.charAt(i);
         if (ch != ',') {
            sb.append(ch);
         }
         // Two commas in a row add an empty string, which keeps the field positions fixed.
         if (ch == ',') {
            fields.addElement(sb.toString());
            sb = new StringBuffer();
         }
      }
      return fields;
   }



}
