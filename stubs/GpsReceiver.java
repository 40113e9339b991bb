/*
 * Stand-in, not part of GETrack: a Bluetooth GPS receiver (a device, not rebuilt).
 * It registers a Serial Port service on the emulated Bluetooth stack and writes the NMEA
 * lines of a file to the client, in order, one a second, over again.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver extends EmulatedDevice {
   private final List<String> lines;

   public GpsReceiver(String nmeaFile) throws IOException {
      lines = Files.readAllLines(Paths.get(nmeaFile));
   }

   protected Connection open() throws IOException {
      return Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS Receiver");
   }

   protected void serve(Connection notifier) throws IOException {
      StreamConnection connection = ((StreamConnectionNotifier) notifier).acceptAndOpen();
      try (OutputStream out = connection.openOutputStream()) {
         while (true) {
            for (String line : lines) {
               out.write((line + "\r\n").getBytes("US-ASCII"));
               out.flush();
               Thread.sleep(1000);
            }
         }
      } catch (IOException | InterruptedException e) {
         // the phone closed the connection
      } finally {
         connection.close();
      }
   }
}
