package autoPilot;

import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Runnable that steers the boat through wplist: waits for init.startTime, sets the first course,
 * then repeatedly polls the boat and sends course or TWA commands through DCFactory until the last
 * waypoint is handled. Any failure to send a command ends the thread with a message.
 */
public class steerBoatThread implements Runnable {
	
	private String token;
	private String boatURL;
	private Initialise init;
	private ArrayList<waypoints> wplist = new ArrayList<waypoints>();
	private FileWriter FW;
	private FileWriter debugFW;
	private BoatPolar bp;
	private Gui window;

	
	public steerBoatThread(String token, Initialise init, String boatURL, ArrayList<waypoints> wplist, FileWriter FW, FileWriter debugFW, BoatPolar bp, Gui window){

		this.token = token;
		this.init = init;
		this.wplist = wplist;
		this.FW = FW;
		this.debugFW = debugFW;
		this.bp = bp;
		this.window = window;
		this.boatURL = boatURL;
	}
	
	public void run(){
		  
		currentBoatInfo boat = new currentBoatInfo();
		waypoints wp2;
		
		// Vars
		
		double bearing;
		double newBearing;
		double dist;
		double timeStamp = 0;
		double timeLeft = 0;
		double waitTime = 15.0;
		boolean finished = false;
		boolean started = false;
		boolean waitForStart = true;
		boolean newWP = false;
		boolean tackNow = false;
		long sleepTime;
		double[] value = new double[2];
		double[] delay  = new double[2];
	    String[] command = new String[2];
	    
	    long [] DCsleepTime = new long [2];
	    DCsleepTime[1] = 0;
	    DCsleepTime[0] = 0;
	    
	    int numCommands = 1;
	    
		long checkTime;
		long latency = 0;
		Date now;

		now = Calendar.getInstance().getTime();
		
		waypoints wp = waypoints.getCurrentWaypoint(wplist, window);

		Date dateStart = null;
		long Delay = 0;
		// Cap each start wait at 5 minutes so the countdown line is printed at least that often.
		long sleepDelay = 5*60*1000;

	    DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    
	    try {
	    	
	        dateStart = df.parse(init.startTime);
	        waitForStart = true;
	    }
	    catch (ParseException e)
	    {
	    	// An unparsable start time means the autopilot starts straight away.
	    	waitForStart = false;
	    	window.addOutputLine("ERROR : Could not parse date "+init.startTime);
	    }
	    
	    if (waitForStart)
	    {
	    	sleepTime = dateStart.getTime() - now.getTime();
	    
	    	if (sleepTime > 0)
	    	{	
	    		while (sleepTime > 0)
	    		{	    		
	    			window.addOutputLine("Waiting. "+sleepTime/60000+" minutes to start of autoPilot");
	    			
	    			if(sleepDelay > sleepTime)
	    			{
	    				Delay = sleepTime;
	    			}
	    			else
	    			{
	    				Delay = sleepDelay;
	    			}
	    			
	    			try {
	    				TimeUnit.MILLISECONDS.sleep(Delay);
	    				// The full 5 minutes is subtracted even when only the remainder was slept,
	    				// so the loop ends after that pass. Example: 12 min to go sleeps 5, 5, 2,
	    				// and sleepTime ends at -3 min.
	    				sleepTime -= sleepDelay;
	    			} 
	    			catch (InterruptedException ie) {
	    				return;
	    			}
	    		}
	    	}
	    }

		if (!finished) {

			// If the only waypoint left is the TWA-0 one, stop the boat at once instead of
			// sailing.
			if (wp.lastWP && wp.name.equals(init.twa0WapointName)){
			
				delay[0] = 0;
				command[0] = "twa";
				value[0] = 0;
				DCsleepTime[0] = 0;
				numCommands = 1;
				
				try{
					DCFactory.setDCList(token,command,value,delay,numCommands,DCsleepTime, window);
				} catch (Exception E) {
					window.addOutputLine("Steering stopped. Command not sent : " + E);
					return;
				} 
				
				window.addOutputLine(now.toString()+" Last waypoint processed with TWA 0 request. Boat stopped. Fair winds "+init.username);
				return;
			} 

			
			// Go round once to first WP and get settled on course
			
			now = Calendar.getInstance().getTime();
			timeStamp = (double)now.getTime()/1000;
			boat.getBoatInfo(boatURL, timeStamp, token);
			
			if (init.logging){
				logFile.logBoat(boat, FW, now, bp);}       					
					
			dist = distance.distFrom(boat.lat, boat.lon, wp.lat, wp.lon);
			bearing = Math.toRadians(distance.azimuthFromGeo(boat.lat, boat.lon, wp.lat, wp.lon, false));

			// setMaxVMG also sets wp.useMaxVMG and wp.up, which later checks read.
			if (wp.maxVMG) {
				bearing = setMaxVMG(bearing, boat, wp);
				}
										
			if (!started) {
				now = Calendar.getInstance().getTime();
				checkTime = now.getTime();
				
				boat.getBoatInfo(boatURL, (double)checkTime/1000, token);
				
				delay[0] = 0;
	    		command[0] = "cc";
	    		value[0] = bearing;
	    		numCommands = 1;
	    		DCsleepTime[0] = 0;
	    		
	    		if (init.usePerformanceLoss){
	    			if (boat.sog > 0) {
	    				numCommands = bp.perfLoss(boatURL, token, command, value, delay, bearing, init, debugFW, init.debug, window);
	    				// perfLoss leaving 0.1 degrees in value[0] marks a command that must be
	    				// held for recoveryTime seconds before the next one runs.
	    				if (value[0] == Math.toRadians(0.1))
	    				{
	    					DCsleepTime[0] = init.recoveryTime*1000;
	    				}
	    			}
	    			else{
	    				//boat is stopped. Adjust so small TWA and start. Set new course
	    				double newTWA = boat.twd - bearing;

	    				command[0] = "cc";
	    	    		delay[0] = 0;
	    	    		value[0] = bearing;
	 	    			numCommands = 1;

	    				// Wrap the angle into the range -PI to PI. Example: 300 degrees becomes
	    				// -(360 - 300) = -60 degrees.
	    				if (Math.abs(newTWA) >= Math.PI )
	    				{
	    					newTWA = -utils.sign(newTWA)*(2*Math.PI - Math.abs(newTWA));
	    				}

	    				// start debug info
	    				
	    				window.addOutputLine("****************************  DEBUG COPY START *********************");
	    				window.addOutputLine("****** Boat is stopped. Checking start DC's to minimise PL");
	    				window.addOutputLine("Bearing : "+String.format("%.3f", Math.toDegrees(bearing)));
	    				window.addOutputLine("New TWA : "+String.format("%.3f", Math.toDegrees(newTWA)));
	    				window.addOutputLine("Boat COG : "+String.format("%.3f", Math.toDegrees(boat.cog)));
	    				window.addOutputLine("Boat TWA : "+String.format("%.3f", Math.toDegrees(boat.twa)));
	    				window.addOutputLine("Boat TWD : "+String.format("%.3f", Math.toDegrees(boat.twd)));
	    				window.addOutputLine("Boat TWS : "+String.format("%.3f", boat.tws*bp.MS_TO_KTS));
	    				window.addOutputLine("Boat PL  : "+String.format("%.3f", boat.eff*100));
	    				//end debug info

	    				if (Math.abs(newTWA) > 1.75)
	    				{
	    					window.addOutputLine("Doing two point manoeuevre to start");

	    					numCommands = 2;
	    					command[0] = "twa";
	    					value[0] = utils.sign(newTWA)*1.75;
	    					delay[0] = 0;
	    					DCsleepTime[0] = 0;

	    					command[1] = "cc";
	    					value[1] = bearing;
	    					delay[1] = 0;
	    					DCsleepTime[1] = 0;


	    				}
	    			}
	    		}
		
	    		try{
					DCFactory.setDCList(token,command,value,delay,numCommands,DCsleepTime, window);
				} catch (Exception E) {
					window.addOutputLine("Steering stopped. Command not sent : " + E);
					return;
				} 

	    		now = Calendar.getInstance().getTime();		
	    		latency = now.getTime() - checkTime;
	    		window.addOutputLine("Initial course set. Latency was "+latency+" ms");
	    		started = true;
				if (!finished){
		    		try {
		    				// Give the server recoveryTime seconds to settle before the first
		    				// distance check.
		    				TimeUnit.MILLISECONDS.sleep(init.recoveryTime*1000);
									
		    			} catch(InterruptedException ex)
		    			{
		    				return;
		    			}
				}
			}
				
			
			while(!finished) {
				now = Calendar.getInstance().getTime();					
				timeStamp = (double)now.getTime()/1000;
				boat.getBoatInfo(boatURL, timeStamp, token);
				
				if (init.logging){
					logFile.logBoat(boat, FW, now, bp);}       					
						
				dist = distance.distFrom(boat.lat, boat.lon, wp.lat, wp.lon);
				bearing = Math.toRadians(distance.azimuthFromGeo(boat.lat, boat.lon, wp.lat, wp.lon, false));

				// On a max-VMG leg the distance that matters is to the turn point, not to the
				// waypoint.
				if (wp.maxVMG && wp.useMaxVMG) {dist = getMaxVMGDist(dist, bearing, boat, wp, bp);}
				
				
				// Seconds to go, with sog in knots converted to m/s. If sog is 0, the result is
				// infinite or NaN and never falls below waitTime.
				timeLeft = dist/(boat.sog*distance.KTS_TO_MS);
				
				// Change Heading now?
				
				window.addOutputLine("***Checking timeleft "+timeLeft+" < waitTime "+waitTime);
				
				if (timeLeft < waitTime) {
					
				  window.addOutputLine("***Timeleft "+timeLeft+" is < waitTime "+waitTime);
					
				  wp2 = new waypoints();
				  
				  // Unless the boat is on a max-VMG leg that uses it, the waypoint is passed. On
				  // such a leg the next action is a tack onto the direct bearing.
				  if (!wp.maxVMG | !wp.useMaxVMG) {
					  tackNow = false;
					  
					  // Need to look at point after waypoint to decide whether we go for bearing or VMG
					  
					  wp.passed = true; 
					  // wp.id is used as the index of wp in wplist.
					  wplist.set(wp.id, wp);
			
					  if (!wp.lastWP)
					  {
						  wp2 = waypoints.getCurrentWaypoint(wplist, window);
						  newWP = true;
					  
						  // See if we need to deal with the end of waypoint list
				
						  if (wp2.lastWP) {
							  waypoints.Dump(init, wplist);
							
							  if (wp2.name.equals(init.twa0WapointName)){
								
								delay[0] = 0;
								command[0] = "twa";
								value[0] = 0;
								numCommands = 1;
								DCsleepTime[0] = 0;
								
								
								try{
								
									TimeUnit.MILLISECONDS.sleep(init.recoveryTime*1000);
									DCFactory.setDCList(token,command,value,delay,numCommands,DCsleepTime,window);
								} catch (Exception E) {
									window.addOutputLine("Steering stopped. Command not sent : " + E);
									return;
								} 
								
								window.addOutputLine(now.toString()+" Last waypoint processed with TWA 0 request. Boat stopped. Fair winds "+init.username);
								return;
							  	}
							  }
						  }
				  		}
				  	else {
				  		window.addOutputLine("***Setting tackNow to true");
				  		tackNow = true;
				  	}
				  
				  // Sleep until the boat should be at the waypoint or turn point, then act from
				  // the position read afterwards.
				  sleepTime = (long)(timeLeft*1000.0);
					
				  try {
					  window.addOutputLine("Setting new course in : "+sleepTime+" ms");
					  TimeUnit.MILLISECONDS.sleep(sleepTime);
				  	}catch(InterruptedException ex){return;}
					
				  	now = Calendar.getInstance().getTime();			
				  	timeStamp = (double)now.getTime()/1000;
				  	boat.getBoatInfo(boatURL, timeStamp, token);

				  if (tackNow) {
					  
					  // We are about to tack onto the Max VMG heading
					  
					  window.addOutputLine("***Using bearing from boat to wp with maxVMG");
					  
					  newBearing = Math.toRadians(distance.azimuthFromGeo(boat.lat, boat.lon, wp.lat, wp.lon, false));
					  dist = distance.distFrom(boat.lat, boat.lon, wp.lat, wp.lon);
					  
					  // Clearing maxVMG makes later passes treat this waypoint as a direct-bearing
					  // leg, so the next timeLeft check advances to the next waypoint.
					  wp.maxVMG = false;
					  window.addOutputLine("***Setting wp.maxVMG to false");
					  
				  	}
				else {
					// We are no longer tacking onto the Max VMG heading. After the last waypoint
					// there is no wp2, so the boat keeps its course.
					  
					bearing = wp.lastWP ? boat.cog : Math.toRadians(distance.azimuthFromGeo(wp.lat, wp.lon, wp2.lat, wp2.lon, false));
					dist = distance.distFrom(wp.lat, wp.lon, wp2.lat, wp2.lon);
					  
					if (newWP) {
						window.addOutputLine("***Have a new WP");
						if (wp2.maxVMG) {
							newBearing = setMaxVMG(bearing, boat, wp2);
							window.addOutputLine("***Using maxVMG bearing "+String.format("%.3f", Math.toDegrees(newBearing))+" wp2 with newWP = true");
							}
						else {
							newBearing = bearing;
							window.addOutputLine("***Using wp to wp2 bearing "+String.format("%.3f", Math.toDegrees(newBearing))+" with newWP = true");
							}
						}
					else {
						newBearing = bearing;
						window.addOutputLine("**Using wp to wp2 bearing "+String.format("%.3f", Math.toDegrees(newBearing))+" with newWP = false");
						}					
				}
				  
					tackNow = false;
					window.addOutputLine("***Setting tackNow to false");
					
					
					// Without performance loss the new course is sent on its own
					command[0] = "cc";
					value[0] = newBearing;
					delay[0] = 0;
					numCommands = 1;
					if (init.usePerformanceLoss){
						numCommands = bp.perfLoss(boatURL, token, command, value, delay, newBearing, init, debugFW, init.debug, window);}

			    	if (value[0] == Math.toRadians(0.1))
    				{
    					DCsleepTime[0] = init.recoveryTime*1000;
    				}

					now = Calendar.getInstance().getTime();	
					checkTime = now.getTime();
						
					try{
						DCFactory.setDCList(token,command,value,delay,numCommands,DCsleepTime, window);
					} catch (Exception E) {
						window.addOutputLine("Steering stopped. Command not sent : " + E);
						return;
					} 
		    		
					now = Calendar.getInstance().getTime();					
		    		latency = now.getTime() - checkTime;
		    		window.addOutputLine("New course set. Latency was "+latency+" ms")	;
					
				  	
				    // Only dump the previous waypoint after we've done the adjustment
					
				  	if (newWP) {
				  		// wp only moves to wp2 after the new course has been sent, so a failed
				  		// send leaves the old waypoint current.
				  		waypoints.Dump(init, wplist);
				  		wp = wp2;
				  		newWP = false;
				  		window.addOutputLine("***Setting newWP to false");
					}
					
					  
				  	// Wait for the server to catch up
					
				  try {
					  window.addOutputLine("***Server catchup sleep with "+init.recoveryTime*1000);
					  // recoveryTime is in seconds.
					  TimeUnit.MILLISECONDS.sleep(init.recoveryTime*1000);
				  } catch(InterruptedException ex){return;}
					
				  now = Calendar.getInstance().getTime();				
				  timeStamp = (double)now.getTime()/1000;
				  boat.getBoatInfo(boatURL, timeStamp, token);
					
				  if (init.logging){
					  logFile.logBoat(boat, FW, now, bp);}       					

				  if (wp.maxVMG && wp.useMaxVMG) {
					  window.addOutputLine("***Using getMaxVMGDist");
					  dist = getMaxVMGDist(dist, bearing, boat, wp, bp);
				  }
				 else dist = distance.distFrom(boat.lat, boat.lon, wp.lat, wp.lon);

				timeLeft = dist/(boat.sog*distance.KTS_TO_MS);
			 
			}
					
			// get the bearing again to ensure we haven't drifted off/
			// if we have changed waypoints, reset the new one. A last waypoint that is passed
			// lies behind the boat, so its course is kept.
					
			bearing = wp.passed ? boat.cog : Math.toRadians(distance.azimuthFromGeo(boat.lat, boat.lon, wp.lat, wp.lon, false));
					
			// set sleep time for next check. Default is 1 minute
					
			sleepTime = 60*1000;
						
			// Shorten the next sleep so the following check lands just inside waitTime. Example:
			// timeLeft 50 s, waitTime 15 s gives a 36 s sleep, leaving 14 s. A negative result
			// makes TimeUnit.sleep return at once.
			if (timeLeft - (sleepTime/1000) < waitTime){
				sleepTime = (long) ((timeLeft - waitTime + 1) * 1000);
					
				// Only the last waypoint on a direct-bearing leg ends the loop. This pass still
				// corrects the course but skips the sleep.
				if (wp.lastWP & !wp.maxVMG)
				{
					finished = true;
				}
			}
					
			// Report time left etc for this waypoint
			
			window.addOutputLine("***** WP "+wp.name.trim()+ " STATS ***** ");
			window.addOutputLine(now.toString());
			window.addOutputLine("LAT,LON : "+String.format("%.3f", wp.lat)+","+String.format("%.3f", wp.lon));
			window.addOutputLine("DIST    : "+String.format("%.4f", (dist*distance.KM_TO_NM)/1000)+"nm, "+String.format("%.4f", dist)+"m ");
			window.addOutputLine("BRG     : "+String.format("%.4f", Math.toDegrees(bearing)));
			window.addOutputLine("TIME    : "+String.format("%.3f", timeLeft/60)+" min");
			boatData.reportBoatStats(boat, now, bp, window);
			window.addOutputLine("***** ----WP---- *****");
					
			// Don't allow the mouse to drift us off
			
			// See if we're at MAX VMG
			
			
			now = Calendar.getInstance().getTime();		
			checkTime = now.getTime();
			
			// Zero commands means the heading is already within tolerance and nothing is sent.
			numCommands = 0;
			
			if (wp.maxVMG  && wp.useMaxVMG)
			{
				timeStamp = (double)now.getTime()/1000;
				boat.getBoatInfo(boatURL, timeStamp, token);
				// Target TWA on the max-VMG side given by twaSign. Corrections are sent only
				// beyond 0.005 degrees.
				value[0] = wp.twaSign * Math.toRadians(bp.getMaxVMG(boat.tws, wp.up));
				window.addOutputLine("Checking boat TWA "+String.format("%.4f", Math.toDegrees(boat.twa))+" against "+String.format("%.4f", Math.toDegrees(value[0]))+", difference "+String.format("%.4f", Math.toDegrees(Math.abs(boat.twa - value[0]))));
				if (Math.abs(boat.twa - value[0]) > Math.toRadians(0.005) ) {
					window.addOutputLine("Adjusting TWA from "+String.format("%.4f",Math.toDegrees(boat.twa))+" to "+String.format("%.4f", Math.toDegrees(value[0])));
    				delay[0] = 0;
    				command[0] = "twa";
    				DCsleepTime[0] = 0;
    				now = Calendar.getInstance().getTime();	
    				checkTime = now.getTime();
    				numCommands = 1;
				}
			}
			else{
				window.addOutputLine("Checking boat COG "+String.format("%.4f", Math.toDegrees(boat.cog))+" against "+String.format("%.4f", Math.toDegrees(bearing))+", difference "+String.format("%.4f", Math.abs(boat.cog - bearing)));
				if (Math.abs(boat.cog - bearing) > Math.toRadians(0.005) ) {
					window.addOutputLine("Adjusting COG from "+String.format("%.4f",Math.toDegrees(boat.cog))+" to "+String.format("%.4f", Math.toDegrees(bearing)));
					delay[0] = 0;
					command[0] = "cc";
					value[0] = bearing;
					DCsleepTime[0] = 0;
					now = Calendar.getInstance().getTime();	
					checkTime = now.getTime();	
					numCommands = 1;
				}
			}			
			if (numCommands > 0){
				try{
					DCFactory.setDCList(token,command,value,delay,numCommands,DCsleepTime, window);
				} catch (Exception E) {
					window.addOutputLine("Steering stopped. Command not sent : " + E);
					return;
				} 
				
				now = Calendar.getInstance().getTime();					
				latency = now.getTime() - checkTime;
				window.addOutputLine("New course set. Latency was "+latency+" ms");
			}
			
			if (!finished) {
				try {
					window.addOutputLine("Sleep Time : "+(sleepTime/1000)+" sec");
					TimeUnit.MILLISECONDS.sleep(sleepTime);
				} catch(InterruptedException ex)
				{
					return;
				}
			}
		}
				
		window.addOutputLine(now.toString()+" Last waypoint processed. You are now in control. Fair winds "+init.username);
		return;
		}
	}

	/**
	 * Distance along the current heading to the max-VMG turn point, found with the sine rule. dist
	 * is the side opposite A and the result is the side opposite C. sin(A) of 0 gives an infinite
	 * or NaN result. Example: maxTWA 45, |TWA| 45, B 30 degrees gives A 90, C 60 and c = 0.866
	 * dist.
	 */
	private double getMaxVMGDist(double dist, double bearing, currentBoatInfo boat, waypoints wp, BoatPolar bp) {

		// get boat MAX VMG distance to the turn point using the sine rule
	
		// Angle B is angle between heading/COG and bearing
	
		double maxTWA = Math.toRadians(bp.getMaxVMG(boat.tws, wp.up));

		double B = Math.abs(utils.bearingDiff2(boat.cog, bearing));

		double A, C, c;
				
		window.addOutputLine("Sine Rule for maxVMG Distance to turn point calculation");

		
		// if maxTWA + boat TWA is greater than 180 need to do it differently
		
		if (maxTWA + Math.abs(boat.twa) > Math.PI) {
			// then A = Pi - ((Pi - maxTWA) + (Pi - Abs(boat TWA)))
			window.addOutputLine("****For B using 180 - maxTWA : "+String.format("%.3f", Math.toDegrees(Math.PI - maxTWA))+" and 180 - boat.TWA  : "+String.format("%.3f", Math.toDegrees(Math.PI - Math.abs(boat.twa))));
			// Equals maxTWA + |TWA| - PI. Example: 150 and 150 degrees give A = 120 degrees.
			A = (Math.PI - (Math.PI - maxTWA + (Math.PI - Math.abs(boat.twa))));
		}
		else
		{
			window.addOutputLine("****For B using maxTWA : "+String.format("%.3f", Math.toDegrees(maxTWA))+" and boat.TWA  : "+String.format("%.3f", Math.toDegrees(Math.abs(boat.twa))));
			A = (Math.PI - (maxTWA + Math.abs(boat.twa)));
			
		}
		
		C = Math.PI - (B + A);
		c = dist*Math.sin(C)/Math.sin(A);
		
		
		window.addOutputLine("Boat lat lon : "+String.format("%.3f", boat.lat)+","+String.format("%.3f", boat.lon));
		window.addOutputLine("WP lat lon : "+String.format("%.3f", wp.lat)+","+String.format("%.3f", wp.lon));
		window.addOutputLine("Boat COG : "+String.format("%.3f", Math.toDegrees(boat.cog)));
		window.addOutputLine("Boat TWA : "+String.format("%.3f", Math.toDegrees(boat.twa)));
		window.addOutputLine("Boat TWD : "+String.format("%.3f", Math.toDegrees(boat.twd)));
		window.addOutputLine("WP dist : "+String.format("%.3f", (dist*distance.KM_TO_NM)/1000)+" WP bearing : "+String.format("%.3f", Math.toDegrees(bearing))); 

		window.addOutputLine("A  : "+String.format("%.3f", Math.toDegrees(A))+" B  : "+String.format("%.3f",  Math.toDegrees(B))+" C  : "+String.format("%.3f", Math.toDegrees(C))+" c : "+String.format("%.3f", (c*distance.KM_TO_NM/1000))); 
		
		return c;
	}

	/**
	 * Returns the max-VMG bearing on the side closest to the given bearing, or the bearing
	 * unchanged when its TWA is already inside the max-VMG range. Sets wp.useMaxVMG and wp.up as
	 * side effects.
	 */
	private double setMaxVMG(double bearing, currentBoatInfo boat, waypoints wp) {
		
		// Need to get max upwind values and see which is closest to bearing

		// Calc TWA you would get if we sail on either max bearing

		double twaMaxUp = wp.twaSign*Math.toRadians(bp.getMaxVMG(boat.tws, true));
		double twaMaxDown = wp.twaSign*Math.toRadians(bp.getMaxVMG(boat.tws, false));


		// Now get equivalent bearings

		double bearingUp = utils.twa2Bearing(boat.twd, twaMaxUp);
		double bearingDown = utils.twa2Bearing(boat.twd, twaMaxDown);
		
		// Check which TWA we are currently sailing on

		double currentTWA = utils.bearing2twa(boat.twd, bearing);
		
		// only use the max VMG bearing if the current TWA is outside the max VMG range
		
		wp.useMaxVMG = true;
		
		// Strictly between the upwind and downwind max-VMG angles, the direct bearing is kept.
		if ((Math.abs(currentTWA) > Math.abs(twaMaxUp)) && (Math.abs(currentTWA) < Math.abs(twaMaxDown))) {
			wp.useMaxVMG = false;
			window.addOutputLine("******** Setting useMaxVMG to false");
			}

		// now see which bearing diff from original is the bigger to determine which one is Max VMG and set up false
		// (the differences are taken the short way round, so 10 and 350 degrees are 20 apart)
		
		if (utils.bearingDiff2(bearing, bearingUp) > utils.bearingDiff2(bearing, bearingDown))
		{

			if (wp.useMaxVMG) {bearing = bearingDown;}
			wp.up = false;
		}		
		else
		{
			if (wp.useMaxVMG) {bearing = bearingUp;}
			wp.up = true;
		}

		return bearing;	
	}	
}
