package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

/**
 * Sends a KML file to a Bluetooth device by OBEX Object Push, on a thread of its own
 * (a Runnable: Java SE's Thread has a final setName).
 */
public class TrackSender implements Runnable {
   public byte[] data = new byte[0];
   public String name = "GETrack";
   public String url = "";

   public void setData(byte[] data) {
      this.data = data;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void start() {
      new Thread(this).start();
   }

   /**
    * Failures are only printed, and the caller is not told. The stream is closed before the
    * operation so the PUT completes, and the session disconnects before it closes.
    */
   public void run() {
      try {
         ClientSession session = (ClientSession) Connector.open(url);
         session.connect(null);
         HeaderSet headers = session.createHeaderSet();
         // The name goes without an extension, so "Trip" arrives as "Trip.kml".
         headers.setHeader(HeaderSet.NAME, name + ".kml");
         headers.setHeader(HeaderSet.TYPE, "application/vnd.google-earth.kml+xml");
         // data starts as an empty array, so an unset body sends a length of 0.
         headers.setHeader(HeaderSet.LENGTH, new Long(data.length));
         Operation operation = session.put(headers);
         OutputStream out = operation.openOutputStream();
         out.write(data);
         out.close();
         operation.close();
         session.disconnect(null);
         session.close();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
