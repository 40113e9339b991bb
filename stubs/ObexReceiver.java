/*
 * Stand-in, not part of GETrack: the PC that receives tracks (a device, not rebuilt).
 * An OBEX Object Push service on the emulated Bluetooth stack; each PUT body is saved
 * under its NAME in the folder given to it.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class ObexReceiver extends EmulatedDevice {
   private final File folder;

   public ObexReceiver(String folder) {
      this.folder = new File(folder);
      this.folder.mkdirs();
   }

   protected Connection open() throws IOException {
      return Connector.open("btgoep://localhost:" + new UUID(0x1105) + ";name=OBEX Object Push");
   }

   protected void serve(Connection notifier) throws IOException {
      ((SessionNotifier) notifier).acceptAndOpen(new ServerRequestHandler() {
         public int onPut(Operation operation) {
            try (InputStream in = operation.openInputStream()) {
               HeaderSet headers = operation.getReceivedHeaders();
               File file = new File(folder, (String) headers.getHeader(HeaderSet.NAME));
               Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
               return ResponseCodes.OBEX_HTTP_OK;
            } catch (IOException e) {
               e.printStackTrace();
               return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
            }
         }
      });
   }
}
