import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import getrack.GETrack;
import unnamed.BluetoothBrowser;
import unnamed.CoordinateFormat;
import unnamed.GpsData;
import unnamed.GpsListener;
import unnamed.GpsReader;

/** GETrack at work, through its own commands, in a headless MicroEmulator with the stand-in devices. */
public class GETrackTest {
   static GpsReceiver gps;
   static GpsReceiver invalidGps;
   static File received = new File("target/received");

   @BeforeClass
   public static void startHost() throws Exception {
      File invalid = new File("target/invalid.nmea");
      Files.write(invalid.toPath(), "$GPRMC,123500,V,,,,,,,230394,,*7A\n".getBytes());
      gps = new GpsReceiver("sample.nmea");
      gps.startOnAir();
      invalidGps = new GpsReceiver(invalid.getPath());
      invalidGps.startOnAir();
      new ObexReceiver(received.getPath()).startOnAir();
      EmulatedDevice.useAsPhone();
      new Headless();
      ((Common) MIDletBridge.getMicroEmulator()).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
   }

   static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!condition.call()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(100);
      }
   }

   static GETrack start() throws Exception {
      GETrack midlet = new GETrack();
      midlet.startApp();
      showsMainForm(midlet);
      return midlet;
   }

   static void showsMainForm(GETrack midlet) throws Exception {
      waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.mainForm, 5000);
   }

   /** Runs the Bluetooth search behind a command and waits until every device was searched. */
   static Displayable search(GETrack midlet, Command command, Displayable screen) throws Exception {
      midlet.commandAction(command, screen);
      Displayable browser = midlet.bluetooth.getScreen();
      waitFor(() -> Display.getDisplay(midlet).getCurrent() == browser, 5000);
      waitFor(() -> "Services".equals(browser.getTitle()), 60000);
      return browser;
   }

   static void startRecording(GETrack midlet, String url, int rateIndex) throws Exception {
      midlet.deviceUrl = url;
      midlet.commandAction(midlet.startCommand, midlet.mainForm);
      midlet.rateList.setSelectedIndex(rateIndex, true);
      midlet.commandAction(midlet.rateOkCommand, midlet.rateList);
      showsMainForm(midlet);
   }

   static void stop(GETrack midlet) throws Exception {
      midlet.commandAction(midlet.stopCommand, midlet.mainForm);
      midlet.commandAction(midlet.yesCommand, midlet.stopForm);
      waitFor(() -> "RECORDING STOPPED".equals(midlet.statusItem.getText()), 5000);
   }

   static List<String> positions(Vector<?> points) {
      List<String> positions = new ArrayList<>();
      for (int i = 0; i < points.size(); i++) {
         GETrack.TrackPoint point = (GETrack.TrackPoint) points.elementAt(i);
         positions.add(CoordinateFormat.format(point.getLon()) + "," + CoordinateFormat.format(point.getLat()) + ","
               + point.getEle() + "," + point.getName());
      }
      return positions;
   }

   static GETrack.TrackPoint point(long lon, long lat) {
      GETrack.TrackPoint point = new GETrack.TrackPoint();
      point.setLon(lon);
      point.setLat(lat);
      point.setName("12350023039400");
      return point;
   }

   @Test
   public void startShowsMainFormAndKeepsDeviceUrl() throws Exception {
      GETrack midlet = start();
      assertEquals("GETrack", midlet.mainForm.getTitle());
      assertEquals("Last GPS data", midlet.gpsItem.getLabel());
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      List<String> labels = new ArrayList<>();
      for (Object command : (Vector<?>) getCommands.invoke(midlet.mainForm)) {
         labels.add(((Command) command).getLabel());
      }
      assertEquals(Arrays.asList("Start", "Pause", "Stop", "Send Track", "Delete Track", "Set GPS Device"), labels);
      midlet.deviceUrl = gps.url;
      midlet.destroyApp(true);
      assertEquals(gps.url, start().deviceUrl);
   }

   @Test
   public void setGpsDeviceListsSerialPortServices() throws Exception {
      GETrack midlet = start();
      midlet.bluetooth.agent = null; // Bluetooth was off at start
      Displayable browser = search(midlet, midlet.setGpsCommand, midlet.mainForm);
      assertEquals(2, midlet.bluetooth.records.size());
      midlet.bluetooth.commandAction(BluetoothBrowser.BACK_COMMAND, browser);
      showsMainForm(midlet);
      assertEquals("", midlet.deviceUrl);
      midlet.bluetooth.list.setSelectedIndex(1, true);
      midlet.bluetooth.commandAction(BluetoothBrowser.SELECT_COMMAND, browser);
      showsMainForm(midlet);
      assertTrue(midlet.deviceUrl, Arrays.asList(gps.url, invalidGps.url).contains(midlet.deviceUrl));
      assertEquals(midlet.bluetooth.getSelectedRecord().getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false), midlet.deviceUrl);
   }

   @Test
   public void recordPauseStopAndSave() throws Exception {
      GETrack midlet = start();
      startRecording(midlet, gps.url, 0);
      waitFor(() -> midlet.gpsItem.getText().matches("1235\\d\\d 4807\\.\\d38N 01131\\.\\d00E"), 10000);
      assertEquals("RECORDING", midlet.statusItem.getText());
      waitFor(() -> midlet.trackPoints.size() == 1, 5000);

      midlet.commandAction(midlet.pauseCommand, midlet.mainForm);
      assertEquals("PAUSED", midlet.statusItem.getText());
      Thread.sleep(12000);
      assertEquals(1, midlet.trackPoints.size());
      midlet.commandAction(midlet.pauseCommand, midlet.mainForm);
      waitFor(() -> midlet.trackPoints.size() == 3, 15000);

      midlet.commandAction(midlet.stopCommand, midlet.mainForm);
      midlet.commandAction(midlet.noCommand, midlet.stopForm);
      showsMainForm(midlet);
      stop(midlet);
      for (int i = 1; i < midlet.trackPoints.size(); i++) {
         assertTrue(((GETrack.TrackPoint) midlet.trackPoints.elementAt(i)).getTime()
               - ((GETrack.TrackPoint) midlet.trackPoints.elementAt(i - 1)).getTime() >= 10000);
      }
      List<String> recorded = positions(midlet.trackPoints);
      midlet.nameBox.setString("Walk");
      midlet.commandAction(midlet.nameOkCommand, midlet.nameBox);
      showsMainForm(midlet);

      assertTrue(midlet.getTrackNames().contains("Walk"));
      midlet.loadTrack("Walk");
      assertEquals(recorded, positions(midlet.loadedPoints));
      for (String position : recorded) {
         assertTrue(position, position.matches("11\\.5\\d{5},48\\.1\\d{5},5[45]\\d,1235\\d\\d23039400"));
      }
   }

   @Test
   public void gpsStates() throws Exception {
      GETrack midlet = start();
      startRecording(midlet, invalidGps.url, 1);
      assertEquals(20, midlet.defaultRate);
      waitFor(() -> "GPS DATA INVALID".equals(midlet.statusItem.getText()), 10000);
      Thread.sleep(2500);
      stop(midlet);
      assertEquals(0, midlet.trackPoints.size());

      startRecording(midlet, "btspp://0B10000000FF:1;authenticate=false;encrypt=false;master=false", 0);
      waitFor(() -> !midlet.recording, 30000);
      assertEquals("", midlet.statusItem.getText());

      // a receiver that drops the connection: every read fails, NO GPS is told twice a second
      ServerSocket dropping = new ServerSocket(0);
      new Thread(() -> {
         try (Socket socket = dropping.accept()) {
            socket.setSoLinger(true, 0);
         } catch (IOException e) {
         }
      }).start();
      List<String> states = Collections.synchronizedList(new ArrayList<>());
      GpsReader reader = new GpsReader(new GpsListener() {
         public void setInfo(GpsData data) {
         }

         public void setState(String state) {
            states.add(state);
         }
      }, "socket://localhost:" + dropping.getLocalPort());
      reader.start();
      Thread.sleep(2000);
      reader.requestStop();
      assertTrue(states.contains("NO GPS"));
      assertTrue(states.size() + " states in 2 s", states.size() < 8);
   }

   @Test
   public void sendTrackArrivesAsKml() throws Exception {
      GETrack midlet = start();
      midlet.trackPoints.addElement(point(11516667, 48117300));
      midlet.trackPoints.addElement(point(-11518333, -48119000));
      midlet.saveTrack("Trip");
      midlet.commandAction(midlet.sendOkCommand, midlet.sendList); // OK on the list before any track is in it

      startRecording(midlet, gps.url, 0);
      midlet.commandAction(midlet.sendCommand, midlet.mainForm);
      midlet.sendList.setSelectedIndex(midlet.getTrackNames().indexOf("Trip"), true);
      Displayable browser = search(midlet, midlet.sendOkCommand, midlet.sendList);
      assertEquals(1, midlet.bluetooth.records.size());
      midlet.bluetooth.commandAction(BluetoothBrowser.SELECT_COMMAND, browser);
      showsMainForm(midlet);

      File kml = new File(received, "Trip.kml");
      waitFor(() -> kml.exists() && new String(Files.readAllBytes(kml.toPath())).endsWith("</kml>\r"), 10000);
      String text = new String(Files.readAllBytes(kml.toPath()));
      assertEquals(new String(midlet.convertData()), text);
      assertTrue(text, text.contains("<name>Trip</name>"));
      assertTrue(text, text.contains("<coordinates>\r11.516667,48.117300,0\r-11.518333,-48.119000,0\r</coordinates>"));
      stop(midlet);
      List<String> recorded = positions(midlet.trackPoints);
      assertFalse(recorded.isEmpty());
      assertFalse(recorded.toString(), recorded.toString().contains("-48.119000"));
   }

   @Test
   public void deleteTrackRemovesOnlyThatRecord() throws Exception {
      GETrack midlet = start();
      midlet.commandAction(midlet.deleteOkCommand, midlet.deleteList); // OK on the list before any track is in it
      midlet.trackPoints.addElement(point(1000000, 2000000));
      midlet.saveTrack("Keep");
      midlet.saveTrack("Gone");

      midlet.commandAction(midlet.deleteCommand, midlet.mainForm);
      midlet.deleteList.setSelectedIndex(midlet.getTrackNames().indexOf("Gone"), true);
      midlet.commandAction(midlet.deleteOkCommand, midlet.deleteList);
      showsMainForm(midlet);

      assertFalse(midlet.getTrackNames().contains("Gone"));
      assertTrue(midlet.getTrackNames().contains("Keep"));
      RecordStore store = RecordStore.openRecordStore("tracks", false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
         assertFalse(new String(records.nextRecord()).startsWith("\u0004Gone"));
      }
      store.closeRecordStore();
   }
}
