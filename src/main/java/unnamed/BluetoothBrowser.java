/*
 * Runs a Bluetooth search in two phases and shows the result on one implicit List. A device
 * inquiry first collects every discovered device into devices; inquiryCompleted then starts
 * service searches that take those devices one at a time, and each serviceSearchCompleted starts
 * the next one. Every service record found is appended to records, and its host's name is appended
 * to the list at the same position, so a list index is also a records index. The title reads
 * "Searching..." until the queue empties, then "Services". Screen commands go to the
 * BluetoothListener; Search first restarts the search with the last access code and UUIDs.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Searches Bluetooth devices for services and lists the services found.
 */
public class BluetoothBrowser implements DiscoveryListener, CommandListener {
   public static final Command SEARCH_COMMAND = new Command("Search", Command.SCREEN, 1);
   public static final Command BACK_COMMAND = new Command("Back", Command.BACK, 1);
   public static final Command SELECT_COMMAND = new Command("Select", Command.OK, 1);

   public MIDlet midlet = null;
   public BluetoothListener listener = null;
   public DiscoveryAgent agent = null;
   /**
    * Stays GIAC until search sets it; the Search command reuses it together with searchUuids.
    */
   public int accessCode = DiscoveryAgent.GIAC;
   public UUID[] searchUuids = null;
   public Vector devices = new Vector();
   public Vector records = new Vector();
   public List list = null;

   public BluetoothBrowser(MIDlet midlet, BluetoothListener listener) {
      this.midlet = midlet;
      this.listener = listener;
      list = new List("Services", List.IMPLICIT);
      list.addCommand(SEARCH_COMMAND);
      list.addCommand(BACK_COMMAND);
      list.setSelectCommand(SELECT_COMMAND);
      list.setCommandListener(this);
   }

   public void init() {
      try {
         agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      }
      catch (BluetoothStateException ex) {
         ex.printStackTrace();
      }
   }

   public void search(int accessCode, UUID[] uuids) {
      this.accessCode = accessCode;
      this.searchUuids = uuids;
      // Clearing devices, records and the list together keeps list indexes aligned with records.
      devices.removeAllElements();
      records.removeAllElements();
      list.deleteAll();
      list.setTitle("Searching...");
      try {
         // init finds no agent while Bluetooth is off
         agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
         agent.startInquiry(accessCode, this);
      }
      catch (BluetoothStateException ex) {
         ex.printStackTrace();
      }
   }

   public Displayable getScreen() {
      return list;
   }

   public ServiceRecord getSelectedRecord() {
      int index = list.getSelectedIndex();
      if (index < 0) {
         return null;
      }
      // servicesDiscovered grows records and the list in step, so the selected index picks that
      // entry's record.
      return (ServiceRecord) records.elementAt(index);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == SEARCH_COMMAND) {
         search(accessCode, searchUuids);
      }
      // Every command, Search included, is passed on after any local handling.
      listener.blueCommand(command, displayable);
   }

   public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
      devices.addElement(device);
   }

   public void inquiryCompleted(int discType) {
      searchNextDevice();
   }

   public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
      for (int i = 0; i < serviceRecords.length; i++) {
         RemoteDevice device = serviceRecords[i].getHostDevice();
         // The address stands as the name when getFriendlyName fails.
         String name = device.getBluetoothAddress();
         try {
            name = device.getFriendlyName(false);
         }
         catch (IOException ex) {
            ex.printStackTrace();
         }
         records.addElement(serviceRecords[i]);
         list.append(name, null);
      }
   }

   public void serviceSearchCompleted(int transID, int respCode) {
      searchNextDevice();
   }

   /**
    * Service searches run one device after the other.
    */
   private void searchNextDevice() {
      // An empty queue means every device has been searched, and the title change marks the end.
      if (devices.isEmpty()) {
         list.setTitle("Services");
         return;
      }
      RemoteDevice device = (RemoteDevice) devices.elementAt(0);
      devices.removeElementAt(0);
      try {
         // A null attribute set asks only for the default attributes; the next device is taken
         // when serviceSearchCompleted arrives.
         agent.searchServices(null, searchUuids, device, this);
      }
      catch (BluetoothStateException ex) {
         ex.printStackTrace();
      }
   }
}
