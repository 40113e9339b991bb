package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Receives the commands of the BluetoothBrowser's screen.
 */
public interface BluetoothListener {
   /**
    * Called for every command on the browser's list, after the browser has handled SEARCH.
    */
   public void blueCommand(Command command, Displayable displayable);
}
