package autoPilot;

import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;

/**
 * Runnable that holds the boat at the max-VMG true wind angle, re-sending the course every 60
 * seconds until the thread is interrupted.
 */
public class steerVMG implements Runnable {
	private String token;
	private String boatURL;
	private Initialise init;
	private FileWriter FW;
	private FileWriter debugFW;
	private BoatPolar bp;
	private Gui window;
	private boolean port;
	private boolean up;
	
	public steerVMG(String token, Initialise init, String boatURL, boolean port, boolean up, FileWriter FW, FileWriter debugFW, BoatPolar bp, Gui window){
		// The token argument is not used; the token always comes from init.
		this.token = init.token;
		this.init = init;
		this.FW = FW;
		this.debugFW = debugFW;
		this.bp = bp;
		this.window = window;
		this.boatURL = boatURL;
		this.port = port;
		this.up = up;
		return;
	}
	
	public void run() {
		// Setup local variables
		currentBoatInfo boat = new currentBoatInfo();
		double timeStamp = 0;
		
		double [] value = new double[2];
		double [] delay = new double[2];
		long [] DCsleepTime = new long[2];
		String [] command = new String[2];
		Date now;
		int numCommands = 1;
		now = Calendar.getInstance().getTime();
		timeStamp = (double)now.getTime()/1000;
		window.addOutputLine(boatURL + " " + token);		
		boat.getBoatInfo(boatURL,timeStamp,token);
		if(init.logging){
			logFile.logBoat(boat,FW,now, bp);
		}
		// Max VMG for the current wind speed, upwind or downwind
		value[0] = Math.toRadians(bp.getMaxVMG(boat.tws, up));
		// If we are using port or sarboard?
		if(port){
			// A negative TWA puts the boat on port tack.
			value[0] = -value[0];
		}
		command[0] = "twa";
		delay[0] = 0;
		DCsleepTime[1] = 0;
		DCsleepTime[0] = 0;
		// Check we are sailing.
		if(init.usePerformanceLoss & boat.sog > 0){
			double newBearing = boat.twd - value[0];
			// If the bearing is negative add 360 to make it positive
			if(newBearing < Math.toRadians(0)){
				newBearing = newBearing + Math.toRadians(360);
			}
			numCommands = bp.perfLoss(boatURL, token, command, value, delay, newBearing, init, debugFW, init.debug, window);
			// Exact match on the value perfLoss may leave in value[0]; only then does the first
			// command wait recoveryTime scaled by 1000.
			if(value[0] == Math.toRadians(0.1)){
				DCsleepTime[0] = init.recoveryTime * 1000;
			}
		}
		try {
			DCFactory.setDCList(token,command, value, delay,numCommands,DCsleepTime, window);
		} catch (Exception e3) {
			// If the command list cannot be set, the thread ends without steering.
			window.addOutputLine("Steering stopped. Command not sent : " + e3);
			return;
		}
		// Keep steering max VMG, rechecking every 60 seconds until interrupted.
		try {
			while(true){
				now = Calendar.getInstance().getTime();
				timeStamp = (double)now.getTime()/1000;
				boat.getBoatInfo(boatURL,timeStamp,token);
				// Are we logging the data to a file?  If so we do it.
				if(init.logging){
					logFile.logBoat(boat,FW,now, bp);
				}
				// Update Max VMG for the current wind.
				
				value[0] = Math.toRadians(bp.getMaxVMG(boat.tws, up));
				if(port){
					value[0] = -value[0];
				}
				delay[0] = 0;
				command[0] = "twa";
				DCsleepTime[0] = 0;
				try {
					// Inside the loop, performance loss is not rechecked: a single twa command
					// with no delay is sent each time.
					DCFactory.setDCList(token,command, value, delay,1,DCsleepTime, window);
				} catch (Exception e3) {
					window.addOutputLine("Steering stopped. Command not sent : " + e3);
					return;
				}
				// Wait before we check it again.
				window.addOutputLine(now.toString()+" Checking MaxVMG in 60 seconds (max VMG "  + String.format("%.4f", Math.toDegrees(value[0])) + ")");
				window.addOutputLine("Current Boat Speed : " + String.format("%.4f", (boat.sog)) + " kts Performance Loss : " + String.format("%.2f", (boat.eff*100)));
				// Interrupting the thread during this sleep is the only way the loop ends.
				Thread.sleep(60000);
			}
		} catch (InterruptedException e) {
			return;
		}	

	}
	

}
