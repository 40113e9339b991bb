/*
 * Stand-in, not part of GETrack: the base of the Bluetooth devices that GETrack talks to
 * (a GPS receiver, the PC receiving tracks). Each runs on a thread of its own with its own
 * BlueCove emulated stack, all on the same emulated air as the phone in this JVM.
 * Its main starts both devices, then GETrack in MicroEmulator's window.
 */
import java.io.IOException;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;

import com.intel.bluetooth.BlueCoveImpl;

public abstract class EmulatedDevice extends Thread {
   /** The connection URL of the device's service, as a phone finds it. */
   public String url;

   /** Opens the device's service on its own stack. */
   protected abstract Connection open() throws IOException;

   /** Serves one client of the service. */
   protected abstract void serve(Connection notifier) throws IOException;

   /** Starts the device and returns once its service is registered. */
   public synchronized void startOnAir() throws InterruptedException {
      setDaemon(true);
      start();
      wait();
   }

   public void run() {
      Connection notifier = null;
      synchronized (this) {
         try {
            useOwnStack();
            notifier = open();
            url = LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            notifyAll();
         }
      }
      try {
         while (notifier != null) {
            serve(notifier);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void useOwnStack() throws Exception {
      BlueCoveImpl.useThreadLocalBluetoothStack();
      BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
   }

   /** Gives the calling thread (the phone) its own stack, the default of threads without one. */
   public static void useAsPhone() throws Exception {
      useOwnStack();
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
   }

   /** Arguments: the GPS receiver's NMEA file, the PC's folder for received tracks. */
   public static void main(String[] args) throws Exception {
      new GpsReceiver(args[0]).startOnAir();
      new ObexReceiver(args[1]).startOnAir();
      useAsPhone();
      org.microemu.app.Main.main(new String[] { "getrack.GETrack" });
   }
}
