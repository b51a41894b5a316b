package autoPilot;

import java.util.Collection;

/**
 * Waits for the user's buttons in the Gui. Gui only sets its flags, so each wait clears the flags
 * it reads when it starts.
 */
public class brP {

	static final long POLL_MS = 100;

	/**
	 * Shows the Parameters tab and waits for OK or Cancel. OK copies every field into init, with
	 * race_name taken from the race list; Cancel leaves init as it is. The AP Area tab is shown
	 * afterwards.
	 */
	public static void pauseGUIparam(Initialise init, Collection<Race> races, Gui window) {
		window.paramOKPressed = false;
		window.paramCancelPressed = false;
		window.tabs.setSelectedIndex(0);
		try {
			while (!window.paramOKPressed && !window.paramCancelPressed) {
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException e) {
			return;
		}
		if (window.paramOKPressed) {
			init.username = window.username.getText();
			init.password = window.password.getText();
			init.race_id = window.race_id.getText().trim();
			for (Race race : races) {
				if (String.valueOf(race.race_id).equals(init.race_id)) {
					init.race_name = race.race_name;
				}
			}
			init.commandDriven = window.commandDriven.isSelected();
			init.usePerformanceLoss = window.usePerformanceLoss.isSelected();
			// The field shows percent; init holds the fraction.
			init.performanceLossThreshold = Double.parseDouble(window.performanceLossThreshold.getText().trim()) / 100.0;
			init.recoveryTime = Integer.parseInt(window.recoveryTime.getText().trim());
			init.startTime = window.startTime.getText();
			init.extraSpeed = Double.parseDouble(window.extraSpeed.getText().trim());
			init.extraDelay = Integer.parseInt(window.extraDelay.getText().trim());
			init.twa0WapointName = window.twa0WapointName.getText();
			init.chooseFile = window.chooseFile.isSelected();
			init.confirmWPlist = window.confirmWPlist.isSelected();
			init.wayPointFile = window.wayPointFile.getText();
			init.boatData = window.boatData.isSelected();
			init.boatDataFrequency = Integer.parseInt(window.boatDataFrequency.getText().trim());
			init.boatDataCSV = window.boatDataCSV.getText();
			init.maxRowCount = Integer.parseInt(window.feedBackMaxRowCount.getText().trim());
			window.maxRowCount = init.maxRowCount;
			init.boatStats = window.boatStats.isSelected();
			init.logging = window.logging.isSelected();
			init.debug = window.debug.isSelected();
		}
		window.tabs.setSelectedIndex(1);
	}

	/**
	 * The same wait, for a change of parameters or race after the start.
	 */
	public static void guiParamChange(Initialise init, Gui window) {
		pauseGUIparam(init, SOLConnection.getRaces(), window);
	}

	/**
	 * Waits for the command OK button, which returns the typed command and clears the field, the
	 * Delay Commands Set button, which returns "DL", or Refresh, which returns "DR".
	 */
	public static String pauseGUI(Gui window) {
		window.buttonPressed = false;
		window.DCbuttonPressed = false;
		window.DCRefreshPressed = false;
		window.guiAction = false;
		try {
			while (!(window.buttonPressed || window.DCbuttonPressed || window.DCRefreshPressed)) {
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException e) {
			return "";
		}
		if (window.DCbuttonPressed) {
			return "DL";
		}
		if (window.DCRefreshPressed) {
			return "DR";
		}
		String command = window.inPutArea.getText();
		window.clearInputArea();
		return command;
	}
}
