/*
 * Records a GPS track over Bluetooth, keeps named tracks in the record store and sends a chosen
 * track as KML to another Bluetooth device. The main form's commands lead through small screens.
 * Start picks a sample rate and launches a GpsReader and a TrackLogger. Stop asks for confirmation
 * and then a name, after which saveTrack packs trackPoints into one record. Send and Delete list
 * names from a lazily built trackIndex; Send loads the record into loadedPoints and starts a
 * Bluetooth search, and blueCommand turns the selection into a TrackSender carrying convertData's
 * KML. The GPS device URL picked through another search is kept in the settings store between
 * runs.
 */
package getrack;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.CoordinateFormat;
import unnamed.GpsData;
import unnamed.BluetoothBrowser;
import unnamed.BluetoothListener;
import unnamed.GpsListener;
import unnamed.TrackSender;
import unnamed.TrackLogger;
import unnamed.GpsReader;

/**
 * Serves as the command listener for every screen and as the callback target for the Bluetooth
 * browser and the GPS reader, so screens and background parts all report back through this one
 * object.
 */
public class GETrack extends MIDlet implements CommandListener, BluetoothListener, GpsListener {
	// Any other value switches the MIDlet into demo mode.
	public int licenseKey = 16052003;
	/**
	 * Default 2000; the constructor lowers it to 50 when the license check fails.
	 */
	public int pollInterval = 2000;
	public BluetoothBrowser bluetooth = null;
	public GpsReader gpsReader = null;
	public TrackLogger dataLogger = null;

	/**
	 * Name of the track last saved or loaded; convertData uses it as the KML placemark name.
	 */
	public String trackName = "GETrackData";

	/**
	 * Connection URL of the GPS device; empty until startApp restores it or blueCommand sets it
	 * from a selection, and destroyApp writes it back.
	 */
	public String deviceUrl = "";

	/**
	 * Sample rate in seconds chosen in the rate list, e.g. index 2 gives 30.
	 */
	public int defaultRate = 10;

	/**
	 * Points of the current recording, replaced by a fresh Vector on each start and packed into a
	 * record by saveTrack.
	 */
	public Vector trackPoints = new Vector();
	// The track that loadTrack reads for sending, apart from the recording's trackPoints.
	public Vector loadedPoints = new Vector();
	/**
	 * True from startRecording until stopRecording or a GPS PROBLEM state; guards the Stop and
	 * Pause commands.
	 */
	public boolean recording = false;
	public Form mainForm;
	public Command startCommand;
	public Command pauseCommand;
	public Command stopCommand;
	public Command sendCommand;
	public Command deleteCommand;
	public Command setGpsCommand;
	public List sendList;
	public Command sendOkCommand;
	public Command sendBackCommand;
	public List deleteList;
	public Command deleteOkCommand;
	public Command deleteBackCommand;
	public List rateList;
	public Command rateOkCommand;
	public Command rateBackCommand;
	public TextBox nameBox;
	public Command nameOkCommand;
	public Command noCommand;
	public Command yesCommand;
	public StringItem statusItem;
	public Font font;
	public StringItem gpsItem;
	public Form stopForm;

	/**
	 * Latest GPS fix passed to setInfo; null until the first one arrives.
	 */
	public GpsData info = null;

	/**
	 * Cached DirectoryEntry list for the tracks store; null means stale, and the next lookup
	 * rebuilds it through loadDirectory.
	 */
	public Vector trackIndex = null;

	public GETrack() {
		// 16052003 * 2 = 32104006, so only the shipped key keeps the default poll interval;
		// updateState repeats the same test for the demo label.
		if (this.licenseKey * 2 != 32104006) {
			this.pollInterval = 50;
		}
		// The browser is created here but initialised only in startApp, after the screens exist.
		this.bluetooth = new BluetoothBrowser(this, this);
	}

	/**
	 * Builds the fixed screens and shows the main form; commandAction compares against these
	 * instances, so they must exist before any command arrives.
	 */
	private void buildScreens() {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		// The lists start empty; the fill methods append entries just before each list is shown.
		this.rateList = new List("Select Sample Rate", List.IMPLICIT, new String[0],
				new Image[0]);
		this.rateList.addCommand(getRateOkCommand());
		this.rateList.addCommand(getRateBackCommand());
		this.rateList.setCommandListener(this);
		this.rateList.setSelectedFlags(new boolean[0]);
		// Making OK the select command lets a plain select on an item act the same as pressing OK.
		this.rateList.setSelectCommand(getRateOkCommand());

		this.sendList = new List("Send Track", List.IMPLICIT, new String[0], new Image[0]);
		this.sendList.addCommand(getSendOkCommand());
		this.sendList.addCommand(getSendBackCommand());
		this.sendList.setCommandListener(this);
		this.sendList.setSelectedFlags(new boolean[0]);
		this.sendList.setSelectCommand(getSendOkCommand());

		this.mainForm = new Form("GETrack", new Item[] { getStatusItem(),
				getGpsItem() });
		this.mainForm.addCommand(getStartCommand());
		this.mainForm.addCommand(getPauseCommand());
		this.mainForm.addCommand(getStopCommand());
		this.mainForm.addCommand(getSendCommand());
		this.mainForm.addCommand(getDeleteCommand());
		this.mainForm.addCommand(getSetGpsCommand());
		this.mainForm.setCommandListener(this);

		// Caps names at 20 characters, which keeps the name length within the single length byte
		// saveTrack writes.
		this.nameBox = new TextBox("Enter Trackname", "MyTrack", 20, TextField.NON_PREDICTIVE);
		this.nameBox.addCommand(getNameOkCommand());

		this.nameBox.setCommandListener(this);

		this.deleteList = new List("Delete Track", List.IMPLICIT, new String[0],
				new Image[0]);
		this.deleteList.addCommand(getDeleteOkCommand());
		this.deleteList.addCommand(getDeleteBackCommand());
		this.deleteList.setCommandListener(this);
		this.deleteList.setSelectedFlags(new boolean[0]);
		this.deleteList.setSelectCommand(getDeleteOkCommand());

		Display.getDisplay(this).setCurrent(this.mainForm);
	}

	/**
	 * Dispatches first by the screen that raised the command, then by the command, comparing by
	 * reference; the helpers return true when the screen should change, so a false result leaves
	 * the user where they are.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Confirming stop moves on to naming the track; saving the name then returns to the main
		// form.
		if (displayable == this.stopForm) {
			if (command == this.noCommand) {
				Display.getDisplay(this).setCurrent(this.mainForm);
			} else if ((command == this.yesCommand) && (stopRecording()))
				Display.getDisplay(this).setCurrent(this.nameBox);
		} else if (displayable == this.deleteList) {
			if (command == this.deleteBackCommand) {
				Display.getDisplay(this).setCurrent(this.mainForm);
			} else if ((command == this.deleteOkCommand)
					&& (deleteSelectedTrack())) {
				Display.getDisplay(this).setCurrent(this.mainForm);
			}
		} else if (displayable == this.rateList) {
			if (command == this.rateBackCommand) {
				Display.getDisplay(this).setCurrent(this.mainForm);
			} else if ((command == this.rateOkCommand) && (startRecording()))
				Display.getDisplay(this).setCurrent(this.mainForm);
		} else if (displayable == this.sendList) {
			// Send OK leaves the screen change to loadAndSendTrack, which shows the Bluetooth
			// browser.
			if (command == this.sendBackCommand) {
				Display.getDisplay(this).setCurrent(this.mainForm);
			} else if (command == this.sendOkCommand)
				loadAndSendTrack();
		} else if (displayable == this.nameBox) {
			if ((command == this.nameOkCommand) && (saveNamedTrack()))
				Display.getDisplay(this).setCurrent(this.mainForm);
		} else if (displayable == this.mainForm) {
			// Delete, Send and Start refill their list before showing it; Stop shows the
			// confirmation only while recording.
			if (command == this.deleteCommand) {
				if (fillDeleteList())
					Display.getDisplay(this).setCurrent(this.deleteList);
			} else if (command == this.setGpsCommand) {
				connectForGps();
			} else if (command == this.pauseCommand) {
				togglePause();
			} else if (command == this.sendCommand) {
				if (fillSendList())
					Display.getDisplay(this).setCurrent(this.sendList);
			} else if (command == this.startCommand) {
				if (fillRateList())
					Display.getDisplay(this).setCurrent(this.rateList);
			} else if (command == this.stopCommand)
				if (isRecording())
					Display.getDisplay(this).setCurrent(getStopForm());
		}
	}

	/**
	 * The lazy getters keep each command a single instance, which commandAction needs because it
	 * compares commands by reference.
	 */
	private Command getStartCommand() {
		if (this.startCommand == null) {
			this.startCommand = new Command("Start", "Start", Command.OK, 1);
		}
		return this.startCommand;
	}

	private Command getPauseCommand() {
		if (this.pauseCommand == null) {
			this.pauseCommand = new Command("Pause", Command.OK, 1);
		}
		return this.pauseCommand;
	}

	private Command getStopCommand() {
		if (this.stopCommand == null) {
			this.stopCommand = new Command("Stop", "Stop", Command.OK, 1);
		}
		return this.stopCommand;
	}

	private Command getSendCommand() {
		if (this.sendCommand == null) {
			this.sendCommand = new Command("Send Track", Command.OK, 1);
		}
		return this.sendCommand;
	}

	private Command getDeleteCommand() {
		if (this.deleteCommand == null) {
			this.deleteCommand = new Command("Delete Track", Command.OK, 1);
		}
		return this.deleteCommand;
	}

	private Command getSetGpsCommand() {
		if (this.setGpsCommand == null) {
			this.setGpsCommand = new Command("Set GPS Device", Command.OK, 1);
		}
		return this.setGpsCommand;
	}

	private Command getSendOkCommand() {
		if (this.sendOkCommand == null) {
			this.sendOkCommand = new Command("OK", Command.OK, 1);
		}
		return this.sendOkCommand;
	}

	private Command getSendBackCommand() {
		if (this.sendBackCommand == null) {
			this.sendBackCommand = new Command("Back", Command.BACK, 1);
		}
		return this.sendBackCommand;
	}

	private Command getDeleteOkCommand() {
		if (this.deleteOkCommand == null) {
			this.deleteOkCommand = new Command("OK", Command.OK, 1);
		}
		return this.deleteOkCommand;
	}

	private Command getDeleteBackCommand() {
		if (this.deleteBackCommand == null) {
			this.deleteBackCommand = new Command("Back", Command.BACK, 1);
		}
		return this.deleteBackCommand;
	}

	private Command getRateOkCommand() {
		if (this.rateOkCommand == null) {
			this.rateOkCommand = new Command("OK", Command.OK, 1);
		}
		return this.rateOkCommand;
	}

	private Command getRateBackCommand() {
		if (this.rateBackCommand == null) {
			this.rateBackCommand = new Command("Back", Command.BACK, 1);
		}
		return this.rateBackCommand;
	}

	private Command getNameOkCommand() {
		if (this.nameOkCommand == null) {
			this.nameOkCommand = new Command("OK", Command.OK, 1);
		}
		return this.nameOkCommand;
	}

	private Command getNoCommand() {
		if (this.noCommand == null) {
			this.noCommand = new Command("No", Command.BACK, 1);
		}
		return this.noCommand;
	}

	/**
	 * The confirmation's yes is labelled OK; commandAction still tells it apart from the other OK
	 * commands because it is a separate instance shown on stopForm.
	 */
	private Command getYesCommand() {
		if (this.yesCommand == null) {
			this.yesCommand = new Command("OK", Command.OK, 1);
		}
		return this.yesCommand;
	}

	private StringItem getStatusItem() {
		if (this.statusItem == null) {
			this.statusItem = new StringItem("", "");
			this.statusItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_TOP | Item.LAYOUT_LEFT);
		}
		return this.statusItem;
	}

	private StringItem getGpsItem() {
		if (this.gpsItem == null) {
			this.gpsItem = new StringItem("Last GPS data", "------");
			this.gpsItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_TOP | Item.LAYOUT_LEFT);
		}
		return this.gpsItem;
	}

	/**
	 * Built on the first Stop and reused afterwards.
	 */
	private Form getStopForm() {
		if (this.stopForm == null) {
			this.stopForm = new Form("Really stop?", new Item[0]);
			this.stopForm.addCommand(getYesCommand());
			this.stopForm.addCommand(getNoCommand());
			this.stopForm.setCommandListener(this);
		}
		return this.stopForm;
	}

	/**
	 * Flips the logger's paused flag only during a recording, so the status then reads PAUSED or
	 * RECORDING; returns true in every case.
	 */
	private boolean togglePause() {
		if (this.recording) {
			this.dataLogger.paused = (!this.dataLogger.paused);
			updateState();
		}
		return true;
	}

	/**
	 * Signals the logger through its stopRequested flag and the reader through requestStop without
	 * waiting for them, then clears recording and refreshes the status.
	 */
	private boolean stopRecording() {
		if (this.dataLogger != null) {
			this.dataLogger.stopRequested = true;
		}
		if (this.gpsReader != null) {
			this.gpsReader.requestStop();
		}
		this.recording = false;
		updateState();
		return true;
	}

	private boolean saveNamedTrack() {
		saveTrack(this.nameBox.getString());
		return true;
	}

	private boolean isRecording() {
		return this.recording;
	}

	/**
	 * The rate index maps onto the array in the order fillRateList appends labels: selecting 60
	 * secs gives index 3 and defaultRate 60. Any existing reader and logger are asked to stop
	 * before new ones replace them.
	 */
	private boolean startRecording() {
		this.trackPoints = new Vector();
		int index = this.rateList.getSelectedIndex();
		int[] rates = { 10, 20, 30, 60, 300 };
		this.defaultRate = rates[index];
		if (this.gpsReader != null) {
			this.gpsReader.requestStop();
		}
		if (this.dataLogger != null) {
			this.dataLogger.stopRequested = true;
		}

		this.gpsReader = new GpsReader(this, this.deviceUrl);
		this.recording = true;

		// The reader is started before the logger is created; both get this MIDlet as their
		// callback target.
		this.gpsReader.start();

		this.dataLogger = new TrackLogger(this);
		this.dataLogger.start();
		updateState();

		return true;
	}

	/**
	 * Labels must stay in the same order as the rates array in startRecording.
	 */
	private boolean fillRateList() {
		this.rateList.deleteAll();

		this.rateList.append("10 secs", null);
		this.rateList.append("20 secs", null);
		this.rateList.append("30 secs", null);
		this.rateList.append("60 secs", null);
		this.rateList.append("300 secs", null);
		return true;
	}

	/**
	 * Always returns true, so the delete list is shown even when no tracks exist.
	 */
	private boolean fillDeleteList() {
		Vector names = getTrackNames();
		this.deleteList.deleteAll();
		if (names != null) {
			for (int i = 0; i < names.size(); i++) {
				String name = (String) names.elementAt(i);
				this.deleteList.append(name, null);
			}
		}
		return true;
	}

	/**
	 * Returns false with no selection, which keeps the delete list on screen.
	 */
	private boolean deleteSelectedTrack() {
		if (this.deleteList.getSelectedIndex() == -1)
			return false;
		deleteTrack(this.deleteList.getString(this.deleteList
				.getSelectedIndex()));
		return true;
	}

	/**
	 * Loads the chosen record into loadedPoints and trackName first, so convertData has them when
	 * blueCommand later handles the device selection.
	 */
	private boolean loadAndSendTrack() {
		if (this.sendList.getSelectedIndex() == -1)
			return false;
		loadTrack(this.sendList.getString(this.sendList.getSelectedIndex()));

		// The search UUID differs from the one in connectForGps; blueCommand reads searchUuids[0]
		// to tell the two searches apart.
		this.bluetooth.search(DiscoveryAgent.GIAC,
				new UUID[] { new UUID(4357L) });
		Display.getDisplay(this).setCurrent(this.bluetooth.getScreen());

		return true;
	}

	private boolean fillSendList() {
		Vector names = getTrackNames();
		this.sendList.deleteAll();
		if (names != null) {
			for (int i = 0; i < names.size(); i++) {
				String name = (String) names.elementAt(i);
				this.sendList.append(name, null);
			}
		}
		return true;
	}

	private boolean connectForGps() {
		this.bluetooth.search(DiscoveryAgent.GIAC,
				new UUID[] { new UUID(4353L) });
		Display.getDisplay(this).setCurrent(this.bluetooth.getScreen());

		return true;
	}

	/**
	 * Builds the screens before initialising the browser, then restores deviceUrl from the first
	 * record of the settings store; a failure is printed and leaves deviceUrl unchanged.
	 */
	public void startApp() {
		buildScreens();
		this.bluetooth.init();
		try {
			RecordStore store = RecordStore.openRecordStore(
					"settings", true);
			RecordEnumeration records = store
					.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				byte[] data = records.nextRecord();
				this.deviceUrl = new String(data);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	/**
	 * Saves deviceUrl by deleting the first existing settings record before adding the new one, so
	 * startApp finds it first on the next run.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			RecordStore store = RecordStore.openRecordStore(
					"settings", true);
			RecordEnumeration records = store
					.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				store.deleteRecord(records
						.nextRecordId());
			}
			byte[] data = this.deviceUrl.getBytes();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Search is ignored here and back returns to the main form. On select, the UUID of the last
	 * search decides whether the chosen service becomes the GPS device URL or the target for the
	 * loaded track; with no selected record either branch returns to the main form without
	 * changes.
	 */
	public void blueCommand(Command command, Displayable displayable) {
		if (!command.equals(BluetoothBrowser.SEARCH_COMMAND)) {
			if (command.equals(BluetoothBrowser.BACK_COMMAND)) {
				Display.getDisplay(this).setCurrent(this.mainForm);
			} else if (command.equals(BluetoothBrowser.SELECT_COMMAND)) {
				ServiceRecord serviceRecord = this.bluetooth.getSelectedRecord();
				String url;
				if (this.bluetooth.searchUuids[0]
						.equals(new UUID(4353L))) {
					if (serviceRecord != null) {
						url = serviceRecord
								.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
						this.deviceUrl = url;
					} else {
						Display.getDisplay(this).setCurrent(this.mainForm);
						return;
					}
				} else {
					byte[] data;
					if (serviceRecord != null) {
						url = serviceRecord
								.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
						// The KML is built from loadedPoints, which loadAndSendTrack filled before
						// the search started.
						data = convertData();
					} else {
						Display.getDisplay(this).setCurrent(this.mainForm);
						return;
					}
					TrackSender sender = new TrackSender();
					sender.setData(data);
					// The name comes from the send list's current selection, the same track
					// loadTrack read.
					String name = this.sendList.getString(this.sendList
							.getSelectedIndex());
					sender.setName(name);
					sender.setUrl(url);
					try {
						sender.start();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				Display.getDisplay(this).setCurrent(this.mainForm);
			}
		}
	}

	public GpsData getInfo() {
		return this.info;
	}

	/**
	 * Keeps the fix and shows its time, latitude and longitude on the main form; gpsItem must
	 * already exist, so this relies on buildScreens having run.
	 */
	public void setInfo(GpsData gpsData) {
		this.info = gpsData;
		this.gpsItem.setText(new StringBuffer().append(gpsData.time).append(" ")
				.append(gpsData.latitude).append(" ")
				.append(gpsData.longitude).toString());
	}

	/**
	 * Maps reader and logger states onto the status line. GPS PROBLEM clears recording before
	 * updateState, so the status goes blank unless the logger reports stopped or paused; GPS VALID
	 * restores the normal recording text.
	 */
	public void setState(String state) {
		if ("GPS PROBLEM".equals(state)) {
			this.recording = false;
			updateState();
		}
		if ("RECORDING STOPPED".equals(state)) {
			this.statusItem.setText("RECORDING STOPPED");
		}
		if ("NO GPS".equals(state)) {
			this.statusItem.setText("NO GPS");
		}
		if ("GPS INVALID".equals(state)) {
			this.statusItem.setText("GPS DATA INVALID");
		}
		if ("GPS VALID".equals(state))
			updateState();
	}

	/**
	 * Rebuilds trackIndex from the tracks store in two passes, names first and ids second. Errors
	 * are printed and leave whatever entries were read so far.
	 */
	public void loadDirectory() {
		this.trackIndex = new Vector();
		try {
			RecordStore store = RecordStore.openRecordStore(
					"tracks", true);
			RecordEnumeration records = store
					.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				byte[] record = records.nextRecord();
				// The first byte holds the name length, as saveTrack writes it.
				int nameLength = record[0];
				byte[] nameBytes = new byte[nameLength];
				System.arraycopy(record, 1, nameBytes, 0,
						nameBytes.length);

				String name = new String(nameBytes);

				GETrack.DirectoryEntry entry = new GETrack.DirectoryEntry();
				entry.name = name;
				this.trackIndex.addElement(entry);
			}
			// Second pass assigns the record ids in the same order.
			records.reset();
			// The pairing relies on reset revisiting the records in the same order as the first
			// pass, with none added or removed in between.
			for (int j = 0; j < this.trackIndex.size(); j++) {
				((GETrack.DirectoryEntry) this.trackIndex.elementAt(j)).id = records
						.nextRecordId();
			}

			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the id of the first entry whose name matches, so among duplicate names only the
	 * first is found; -1 when no track has that name.
	 */
	public int getRecordIdForFile(String fileName) {
		if (this.trackIndex == null) {
			loadDirectory();
		}
		for (int i = 0; i < this.trackIndex.size(); i++) {
			GETrack.DirectoryEntry entry = (GETrack.DirectoryEntry) this.trackIndex
					.elementAt(i);
			if (fileName.equals(entry.name)) {
				return entry.id;
			}
		}
		return -1;
	}

	/**
	 * Names come out in trackIndex order, which is the record enumeration order, and the send and
	 * delete lists show them that way.
	 */
	public Vector getTrackNames() {
		if (this.trackIndex == null) {
			loadDirectory();
		}
		Vector names = new Vector();
		for (int i = 0; i < this.trackIndex.size(); i++) {
			GETrack.DirectoryEntry entry = (GETrack.DirectoryEntry) this.trackIndex
					.elementAt(i);
			names.addElement(entry.name);
		}
		return names;
	}

	/**
	 * Adds the recording as a new record even if a track of that name exists, then marks
	 * trackIndex stale so the next list includes it. On failure the status line reads TRACK NOT
	 * SAVED.
	 */
	public void saveTrack(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(
					"tracks", true);
			byte[] nameBytes = name.getBytes();

			this.trackName = name;
			// Record layout: name length, name, then 46 bytes per point.
			byte[] record = new byte[1 + nameBytes.length + 46
					* this.trackPoints.size()];

			// For the name MyTrack and 3 points the record is 1 + 7 + 3 * 46 = 146 bytes.
			record[0] = ((byte) nameBytes.length);
			System.arraycopy(nameBytes, 0, record, 1,
					nameBytes.length);

			// Each point takes lon, lat, time and ele at 8 bytes each plus its name; 4 * 8 + 14 =
			// 46, so the slot size assumes a 14-character name, the same width loadTrack reads.
			int offset = 1 + nameBytes.length;
			for (int j = 0; j < this.trackPoints.size(); j++) {
				GETrack.TrackPoint point = (GETrack.TrackPoint) this.trackPoints
						.elementAt(j);

				offset = inBytes(record, offset, point.getLon());
				offset = inBytes(record, offset, point.getLat());
				offset = inBytes(record, offset, point.getTime());
				offset = inBytes(record, offset, point.getEle());
				offset = inBytes(record, offset, point.getName());
			}
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();

			this.trackIndex = null;
		} catch (Exception exception) {
			exception.printStackTrace();
			this.statusItem.setText("TRACK NOT SAVED");
		}
	}

	/**
	 * Writes value big-endian, most significant byte first, and returns the offset just past the 8
	 * bytes; 300 becomes 00 00 00 00 00 00 01 2C.
	 */
	public int inBytes(byte[] buffer, int offset, long value) {
		buffer[offset++] = (byte) (value >>> 56 & 0xFF);

		buffer[offset++] = (byte) (value >>> 48 & 0xFF);

		buffer[offset++] = (byte) (value >>> 40 & 0xFF);

		buffer[offset++] = (byte) (value >>> 32 & 0xFF);

		buffer[offset++] = (byte) (value >>> 24 & 0xFF);

		buffer[offset++] = (byte) (value >>> 16 & 0xFF);

		buffer[offset++] = (byte) (value >>> 8 & 0xFF);

		buffer[offset++] = (byte) (value >>> 0 & 0xFF);

		return offset;
	}

	/**
	 * Writes one byte per char, keeping only the low 8 bits, and returns the offset after the last
	 * byte; the caller must size the buffer for value.length() bytes.
	 */
	public int inBytes(byte[] buffer, int offset, String value) {
		for (int i = 0; i < value.length(); i++) {
			buffer[offset++] = (byte) value.charAt(i);
		}
		return offset;
	}

	/**
	 * Reverses inBytes: the top byte is left unmasked so its sign carries into the result, and the
	 * others are masked to 0..255. Bytes 00 00 00 00 00 00 01 2C give 256 + 44 = 300.
	 */
	public long longFromBytes(byte[] buffer, int offset) {
		return ((long) buffer[(0 + offset)] << 56)
				+ ((long) (buffer[(1 + offset)] & 0xFF) << 48)
				+ ((long) (buffer[(2 + offset)] & 0xFF) << 40)
				+ ((long) (buffer[(3 + offset)] & 0xFF) << 32)
				+ ((long) (buffer[(4 + offset)] & 0xFF) << 24)
				+ ((buffer[(5 + offset)] & 0xFF) << 16)
				+ ((buffer[(6 + offset)] & 0xFF) << 8)
				+ ((buffer[(7 + offset)] & 0xFF) << 0);
	}

	/**
	 * Builds a string of exactly length chars, one per byte, starting at offset.
	 */
	public String stringFromBytes(byte[] buffer, int offset,
			int length) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < length; i++) {
			result.append((char) buffer[(i + offset)]);
		}
		return result.toString();
	}

	/**
	 * Fills loadedPoints and trackName from the named record; an unknown name leaves both as they
	 * were. Points are read in 46-byte steps until the record ends.
	 */
	public void loadTrack(String fileName) {
		int recordId = getRecordIdForFile(fileName);
		if (recordId != -1)
			try {
				RecordStore store = RecordStore.openRecordStore(
						"tracks", true);
				byte[] record = store.getRecord(recordId);

				this.loadedPoints = new Vector();
				// Points start right after the length byte and the name; a 7-byte name puts the
				// first point at offset 8.
				int offset = 1 + record[0];
				byte[] nameBytes = new byte[record[0]];
				System.arraycopy(record, 1, nameBytes, 0,
						nameBytes.length);
				this.trackName = new String(nameBytes);
				while (offset < record.length) {
					long lon = longFromBytes(record, offset);
					// Each offset += 8 steps past the previous field before the next read.
					long lat = longFromBytes(record, offset += 8);
					long time = longFromBytes(record, offset += 8);
					long ele = longFromBytes(record, offset += 8);
					String name = stringFromBytes(record, offset += 8, 14);
					offset += 14;

					GETrack.TrackPoint point = new GETrack.TrackPoint();
					point.setLon(lon);
					point.setLat(lat);
					point.setTime(time);
					point.setEle(ele);
					point.setName(name);
					this.loadedPoints.addElement(point);
				}

				store.closeRecordStore();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
	}

	/**
	 * Marks trackIndex stale even when the name was not found, so the next list reloads from the
	 * store.
	 */
	public void deleteTrack(String fileName) {
		int recordId = getRecordIdForFile(fileName);
		if (recordId != -1)
			try {
				RecordStore store = RecordStore.openRecordStore(
						"tracks", true);
				store.deleteRecord(recordId);

				store.closeRecordStore();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		this.trackIndex = null;
	}

	/**
	 * Picks one status in priority order: a stopped logger, then a paused one, then the recording
	 * flag, otherwise blank.
	 */
	public void updateState() {
		if ((this.dataLogger != null) && (this.dataLogger.stopped)) {
			this.statusItem.setText("RECORDING STOPPED");
		} else if ((this.dataLogger != null) && (this.dataLogger.paused)) {
			this.statusItem.setText("PAUSED");
		} else if (this.recording) {
			this.statusItem.setText("RECORDING");
			if (this.licenseKey * 2 != 32104006)
				this.statusItem.setText("RECORDING (DEMOVERSION)");
		} else {
			this.statusItem.setText("");
		}
	}

	/**
	 * Builds a KML document with one LineString whose coordinates are loadedPoints formatted by
	 * CoordinateFormat, longitude first and altitude fixed at 0, each line ending in a carriage
	 * return. On an exception it returns an empty array.
	 */
	public byte[] convertData() {
		byte[] result = new byte[0];
		try {
			String name = "GETrack";

			// trackName is set by loadTrack, so the placemark carries the loaded track's name.
			if (this.trackName != null) {
				name = this.trackName;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			String header = new StringBuffer()
					.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r<kml xmlns=\"http://www.google.com/earth/kml/2\">\r<Placemark>\r<name>")
					.append(name).append("</name>\r").append("<LineString>\r")
					.append("<tessellate>1</tessellate>\r")
					.append("<coordinates>\r").toString();
			String footer = "</coordinates>\r</LineString>\r</Placemark>\r</kml>\r";

			stream.write(header.getBytes());

			for (int i = 0; i < this.loadedPoints.size(); i++) {
				GETrack.TrackPoint point = (GETrack.TrackPoint) this.loadedPoints
						.elementAt(i);
				long lon = point.getLon();
				long lat = point.getLat();

				String line = new StringBuffer()
						.append(CoordinateFormat.format(lon))
						.append(",")
						.append(CoordinateFormat.format(lat))
						.append(",0\r").toString();
				stream.write(line.getBytes());
			}

			stream.write(footer.getBytes());
			stream.flush();
			result = stream.toByteArray();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	/**
	 * One trackIndex entry: the record id in the tracks store and the track name read from the
	 * record's leading bytes.
	 */
	private static class DirectoryEntry {
		public int id;
		public String name;
	}

	/**
	 * One sampled position, holding lon, lat, time and ele as longs plus a name, in the order
	 * saveTrack writes them.
	 */
	public static class TrackPoint {
		private long lon;
		private long lat;
		private String name;
		private long time;
		private long ele;

		public long getLon() {
			return this.lon;
		}

		public void setLon(long lon) {
			this.lon = lon;
		}

		public long getLat() {
			return this.lat;
		}

		public void setLat(long lat) {
			this.lat = lat;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getTime() {
			return this.time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public long getEle() {
			return this.ele;
		}

		public void setEle(long ele) {
			this.ele = ele;
		}
	}
}
