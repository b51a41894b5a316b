package autoPilot;

import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Holds a boat polar (boat speed by TWA and TWS) plus tables derived from it: TWA by boat speed, a
 * fine VMG grid and per-wind maxima. Angles in the tables are in degrees; manoeuvre commands and
 * boat state are in radians.
 */
public class BoatPolar {

	//  Define the units conversions for m/s to knots
	//
	
	    protected double MS_TO_KTS = 1.943844;
	    /**
	     * Boat speed indexed [TWA index][TWS index], matching the twa and tws_ms axes.
	     */
	    public double[][] sPD;
	    /**
	     * Inverted polar indexed [boat speed index][TWS index]: the first TWA reaching each boat
	     * speed. twa_1 and twa_2 hold the second and third, because one speed can occur at several
	     * angles.
	     */
	    public double[][] twa_0;
	    public double[][] twa_1;
	    public double[][] twa_2;
	    public double[] tws_kts;
	    public double[] tws_ms;
	    public vmgTAB vmg;
	    public maxVMG maxVMG;
	    /**
	     * TWA axis in degrees; every polar lookup passes degrees, so radians from the boat must be
	     * converted first.
	     */
	    double[] twa;
	    double[] bs;
	    public int index;
	  
	    
	    /**
	     * nBS is fixed when the object is built, so changing BS_STEP or BS_MAX afterwards does not
	     * resize the tables. 35.0 / 0.1 gives about 350 speed rows.
	     */
	    protected double BS_STEP = 0.1;
	    protected double BS_MAX = 35.0;
	    int nBS = (int) (BS_MAX / BS_STEP);
	

	  /**
	   * Fills the polar from the race document and builds the derived tables. nTWA and nTWS must
	   * equal the number of twa_splined and tws_splined values, or the fill loop overruns or
	   * leaves rows at zero.
	   */
	  public void loadPolar(Document raceInfo, int nTWA, int nTWS,Gui window){
		  

		/*
		 * Store the polar information for use in optimising and running the boat
		 */
		  sPD = new double[nTWA][nTWS];
		  tws_kts = new double[nTWS];
		  tws_ms = new double[nTWS];
		  twa = new double[nTWA];
		  
		String TWA = SOLConnection.getElements(raceInfo,"twa_splined");
		String TWS = SOLConnection.getElements(raceInfo,"tws_splined");
		String SPD = SOLConnection.getElements(raceInfo,"bs_splined");
		// Speed rows may be separated by ';', so it is turned into a space to allow one split.
		// Each value must then be separated by exactly one whitespace, since an empty token makes
		// parseDouble throw.
		SPD = SPD.replaceAll(";", " ");
		String[] twaList = TWA.split("\\s");
		String[] twsList = TWS.split("\\s");
		String[] spdList = SPD.split("\\s");

		int count = 0;
		for (int i=0;i<twaList.length;i++){
			twa[i]=Double.parseDouble(twaList[i]);
			for  (int j=0;j<twsList.length;j++){
				if (i==0) {
					// TWS values are read only once, on the first TWA row.
					tws_ms[j]=Double.parseDouble(twsList[j]);
					tws_kts[j]=tws_ms[j]*MS_TO_KTS;
				}
				// Speeds are flattened TWA-major: value count = i*nTWS + j, so with 3 wind speeds,
				// TWA row 2 starts at entry 6.
				sPD[i][j]=Double.parseDouble(spdList[count]);
				count++;
				
			}
		}
		
		bs = new double[nBS];
		twa_0 = new double[nBS][nTWS];
		twa_1 = new double[nBS][nTWS];
		twa_2 = new double[nBS][nTWS];
		double[] X, Y;
		boolean isFound[] = new boolean[3];
		bs[0]=0.0;
		double step = 0.0;
		// Speeds are built by repeated addition, so later entries can drift slightly from exact
		// multiples of BS_STEP.
		for (int i=1;i<nBS;i++){
			step = step+BS_STEP;
			bs[i]=step;
			
		}
		
		X = new double[nTWA];
		Y= new double[nTWA];
		TWAtab tempTWAtab = new TWAtab();
		// For each wind speed the polar column is inverted: X is boat speed and Y is TWA, giving
		// the angles at which each boat speed is reached.
		for (int tws=0;tws<nTWS;tws++){
			
			// Create the X, Y vectors fot he interp
			System.arraycopy(twa, 0, Y, 0, nTWA);
			
			// X is the boat speed column for this wind speed
			for (int i=0;i<nTWA;i++){
				X[i]=sPD[i][tws];
			}
			
					
			// For each BS calculate the setting for up to 3 values of TWA
			
			// First set the isfound booleans to false
			// Also set tempTWAtab isFound array to false
			for (int i3=0;i3<3;i3++){
			// These resets are overwritten by the first interpolation call; only the local isFound
			// flags carry state across speeds.
			tempTWAtab.TWA[i3]=0.0;
			tempTWAtab.isFound[i3]=false;
			isFound[i3] = false;
			}
			
			for (int i=0;i<nBS;i++){
				// skip if boat speed or wind speed is zero
				if ((bs[i]>0.0)&&(this.tws_ms[tws]>0.0)){
				tempTWAtab=utils.InterpLinearMultiMode(X, Y, bs[i]);	
				for (int i2=0;i2<3;i2++) {
					if (!(isFound[i2])) {
					// Not found a value
					if (!(tempTWAtab.isFound[i2])){
						// Have still not found a value
						switch(i2){
						case 0:
							twa_0[i][tws]=179.99;
							break;
						case 1:
							twa_1[i][tws]=179.99;
							break;
						case 2:
							twa_2[i][tws]=179.99;
							break;
					}
					}
					else {
						// Found one so use it and set isFound to true
						switch(i2){
						case 0:
							twa_0[i][tws]=tempTWAtab.TWA[i2];
							break;
						case 1:
							twa_1[i][tws]=tempTWAtab.TWA[i2];
							break;
						case 2:
							twa_2[i][tws]=tempTWAtab.TWA[i2];
							break;
					}
					isFound[i2]=true;
					}
				}
					else {
						if (!(tempTWAtab.isFound[i2])){
							// Not found and isfound
							switch(i2){
							case 0:
								twa_0[i][tws]=9999.0;
								break;
							case 1:
								twa_1[i][tws]=9999.0;
								break;
							case 2:
								twa_2[i][tws]=9999.0;
								break;
						}
						}
						else {
							// Found one so use it
							switch(i2){
							case 0:
								twa_0[i][tws]=tempTWAtab.TWA[i2];
								break;
							case 1:
								twa_1[i][tws]=tempTWAtab.TWA[i2];
								break;
							case 2:
								twa_2[i][tws]=tempTWAtab.TWA[i2];
								break;
						}
						}
					}
					}//for (int i2=0;i2<3;i2++)
				} //if (bs[i]>0.0)
			} //for (int i=0;i<nBS;i++)
			
		} // for tws=1:nTWS
		
		this.vmg = makeVMG(nTWA,nTWS);
		this.maxVMG = maxVMGTable(vmg);
	  
	  }
	  
	  /**
	   * Resamples the polar onto a 0.1 step grid of TWA (degrees) and TWS (knots) and stores VMG =
	   * speed * cos(TWA). VMG is positive upwind and negative downwind.
	   */
	  public vmgTAB makeVMG(int nTWA,int nTWS){

		  	// All inputs must be interpolated as no assumptions on the shape of the data can be
			// made - no guarantee of smooth, single valued or regularly spread
			vmgTAB vmg = new vmgTAB();
			// Both axes get nTWA/0.1 points, so nTWA = 181 gives about 1810 points, from 0 up to
			// about 181.
			vmg.nTWA = (int) (nTWA/0.1);
			vmg.nTWS = (int) (nTWA/0.1);
			vmg.twa = new double[vmg.nTWA];
			vmg.tws_kts = new double[vmg.nTWS];
			vmg.tws_ms = new double[vmg.nTWS];
			vmg.vmg = new double[vmg.nTWA][vmg.nTWS];
			vmg.sPD = new double[vmg.nTWA][vmg.nTWS];
			
			double icnt = 0.0;
			double jcnt = 0.0;
			for (int i=0;i<vmg.nTWA;i++){
				jcnt = 0.0;
				vmg.twa[i]=icnt;
				icnt +=0.1;
				for (int j=0;j<vmg.nTWS;j++){
					vmg.tws_kts[j]=jcnt;
					// The grid is spaced in knots but the polar is looked up in m/s, so each knot
					// value is converted.
					vmg.tws_ms[j]=(jcnt/MS_TO_KTS);
					vmg.sPD[i][j]=utils.Interpolate(this.twa, this.tws_ms, sPD, vmg.twa[i], vmg.tws_ms[j]);
					vmg.vmg[i][j]=vmg.sPD[i][j]*Math.cos(Math.toRadians(vmg.twa[i]));
					jcnt +=0.1;
				}
			}
			
		return vmg;
		
	  }
	  
	  /**
	   * For each wind speed, finds the TWA of the highest VMG (upwind), the most negative VMG
	   * (downwind) and the highest boat speed.
	   */
	  public maxVMG maxVMGTable(vmgTAB vmg) {
		  
		  int ntws = vmg.nTWS;
		  int ntwa = vmg.nTWA;
		  maxVMG vmgMT = new maxVMG();
		  vmgMT.maxSPD = new double[ntws];
		  vmgMT.twaMaxDown = new double[ntws];
		  vmgMT.twaMaxSPD = new double[ntws];
		  vmgMT.twaMaxUp = new double[ntws];
		  vmgMT.tws_kts = new double[ntws];
		  vmgMT.tws_ms = new double[ntws];
		  vmgMT.vmgMaxDown = new double[ntws];
		  vmgMT.vmgMaxUp = new double[ntws];
		  
		  double maxDown;
		  double maxUp;
		  double maxSPD;
		  int indexDown = 0;
		  int indexUp = 0;
		  int indexMaxSPD = 0;
		  int twa = 0;
		  
		  for (int tws=0;tws<ntws;tws++){
			  twa = 0;
			  // Every running value starts from the TWA 0 entry. Strict comparisons mean a tie
			  // keeps the lowest TWA.
			  maxUp = vmg.vmg[twa][tws];
			  maxDown = maxUp;
			  maxSPD = maxUp;
			  indexDown = twa;
			  indexUp = twa;
			  indexMaxSPD = twa;
			  for (twa=0;twa<ntwa;twa++){
				  if (vmg.vmg[twa][tws]>maxUp){
					  maxUp = vmg.vmg[twa][tws];
					  indexUp=twa;
				  }
				  if (vmg.vmg[twa][tws]<maxDown){
					  maxDown = vmg.vmg[twa][tws];
					  indexDown = twa;
				  }
				  if (vmg.sPD[twa][tws]>maxSPD){
					  maxSPD = vmg.sPD[twa][tws];
					  indexMaxSPD = twa;
				  }
					   
			  }
			  
			  	vmgMT.tws_kts[tws]=vmg.tws_kts[tws];
			  	vmgMT.tws_ms[tws]=vmg.tws_ms[tws];
		  		vmgMT.twaMaxDown[tws] = vmg.twa[indexDown];
		  		vmgMT.vmgMaxDown[tws] = maxDown;
		  		vmgMT.twaMaxUp[tws] = vmg.twa[indexUp];
		  		vmgMT.vmgMaxUp[tws] = maxUp;
		  		vmgMT.twaMaxSPD[tws] = vmg.twa[indexMaxSPD];
		  		vmgMT.maxSPD[tws] = maxSPD;
		  
		  }
		  
		 
		  return vmgMT;
		  
		  
	  }
	  
	  
	  /**
	   * Plans a course change to newBearing (radians) and writes up to two commands into command,
	   * value and delay, which must each hold at least two entries. The return value is how many
	   * entries are used. The boat state is fetched fresh here.
	   */
	  public Integer perfLoss(String boatURL,String token, String[] command, double [] value, double[] delay, double newBearing,Initialise init,FileWriter debugFW,boolean debug,Gui window){
		  
		  int numCommands = 1;
		  String outString = "";
		  currentBoatInfo boat = new currentBoatInfo();
		  // get the current time
		  Date now = Calendar.getInstance().getTime();
		  double timeStamp = now.getTime()/(1000.0);
		  boat.getBoatInfo(boatURL, timeStamp, token);
		  
		  // do twa for headings
		  
		  double newTWA=boat.twd-newBearing;
		  // Slots 0 to 5 follow the option order listed in the comment below: do nothing, 179.99,
		  // 0.1, then the three target-speed angles.
		  String whichMethod[] = new String[6];
		  String perfLoss[] = new String[6];
		  boolean gybe = false;
		  
		  
		  double[] dl = new double[6];
		  command[0]="cc";
		  delay[0]=0.0;
		  value[0]=newBearing;
		  numCommands=1;
		  
		  // Wraps newTWA into (-PI, PI]. For example, 200 degrees becomes -(360 - 200) = -160
		  // degrees.
		  if (Math.abs(newTWA)>=Math.PI){
			  //then
			  newTWA=-utils.sign(newTWA)*(Math.PI*2.0-Math.abs(newTWA));
			  if (debug) {
				  logFile.writeLine(debugFW,outString);
			  }
		  }
		  
		
		  window.addOutputLine("****************************  DEBUG COPY START *********************");
		  window.addOutputLine("New Bearing : "+String.format("%.3f",Math.toDegrees(newBearing)));
		  window.addOutputLine("New TWA : "+String.format("%.3f",Math.toDegrees(newTWA)));
		  window.addOutputLine("Boat COG : "+String.format("%.3f",Math.toDegrees(boat.cog)));
		  window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
		  window.addOutputLine("Boat TWD : "+String.format("%.3f",Math.toDegrees(boat.twd)));
		  window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
		  window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
		  
		  // boat.eff is an efficiency fraction; the display shows it times 100.
		  if (boat.eff<init.performanceLossThreshold){
			  // We have a problem
			  // Think about doing a twa change to limit the performance loss or a zero degree turn
			  double bs = utils.Interpolate(this.twa, this.tws_ms, sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
			  double bs0 = utils.Interpolate(this.twa, this.tws_ms, sPD, 0.1, boat.tws);
			  double pL0 = 1.0-boat.eff;
			  // The turn cost is the angle swept in radians divided by 25. A 0.5 rad turn costs
			  // 0.02 of efficiency.
			  double loss = Math.abs(((Math.toRadians(0.1)-Math.abs(newTWA))/25.0));
			  double pl0total = loss;
			  // recoveryTime is in seconds, so /3600 turns the speed gap into a distance lost
			  // while recovering.
			  double d1 = ((init.recoveryTime/3600.0)*(bs-bs0)*(1.0-pL0));
			  // Distance loss model (speed * loss)^2 / 10.8. With speed 10 and loss 0.1: 1 / 10.8
			  // is about 0.093.
			  double d2 = Math.pow(bs*pl0total,2.0)/10.8;
			  double d3 = Math.pow(bs*pL0,2.0)/10.8;
			  double do0 = d1+d2;
			  window.addOutputLine("Performance Loss : "+String.format("%.3f",boat.eff*100)+" below threshold."); 
			  window.addOutputLine("Distance Loss is : "+String.format("%.3f",d3)+" PL : "+String.format("%.3f",pL0*100));
			  window.addOutputLine("Distance Loss with TWA 0.1 is : "+String.format("%.3f",do0)+" PL : "+String.format("%.3f",pl0total*100));
			  if (do0<d3){
				  // implement TWA 0.1
				  // then CC to calculated heading
				  window.addOutputLine("Using TWA 0.1 option");
				  // When the new TWA is on the other side, the 0.1 turn goes through the wind,
				  // away from the current side. Otherwise it stays on the current side.
				  if (utils.sign(newTWA)!=utils.sign(boat.twa)){
					  // we have a gybe/tack so go the other way from current
					  value[0]=-utils.sign(boat.twa)*Math.toRadians(0.1);
				  }
				  else {
					  // take a shortcut
					  value[0]=utils.sign(boat.twa)*Math.toRadians(0.1);
				  }
				  command[0]="twa";
				  delay[0]=0.0;
				  
				  // Add instruction for final new bearing
				  
				  numCommands=2;
				  command[1]="cc";
				  delay[1]=0.0;
				  value[1]=newBearing;
				  
			  }
		  }
		  else {
			  // Model how efficient we will be after the proposed manoeuvre
			  // Methods
			  // 1/ Do Nothing
			  // 2/ GYBE directly to the selected bearing
			  // 3/ Turn to 0.1, then to the selected bearing
			  // 4/ Turn to gain 2% below target (93% efficiency)
			  //		Then turn to the target bearing
			  // If performance loss is limited we are heading for the best performance loss limited option
			  // Otherwise we are heading for the shortest distance loss option.
			  if (utils.sign(newTWA)!=utils.sign(boat.twa)){
				  // We have a tack or gybe
				  window.addOutputLine("Checkin performance loss options for tack or gybe from TWA "+String.format("%.3f",Math.toDegrees(boat.twa))+" to "+String.format("%.3f",Math.toDegrees(newTWA)));
				  double bs = utils.Interpolate(this.twa, this.tws_ms, sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
				  // A manoeuvre at exit speed bs costs bs/200 of efficiency (see pLdn). So the
				  // target is the exit speed that just uses up the margin above the threshold,
				  // plus extraSpeed. Example: eff 0.98 and threshold 0.93 give 0.05*200 = 10, plus
				  // extraSpeed.
				  double targetBS = ((boat.eff-init.performanceLossThreshold)*200.0+init.extraSpeed);
				  window.addOutputLine("Tack / Gybe exit boat speed is : "+String.format("%.3f",bs));
				  
				  
				  window.addOutputLine("New TWA : "+String.format("%.3f",Math.toDegrees(newTWA)));
				  window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
				  window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
				  window.addOutputLine("Performance loss modified target exit boat speed "+String.format("%.3f",targetBS));
				  if (bs>(targetBS)){
					  // Do a GYBE or EASE to exit speed
					  if (Math.abs(newTWA)>Math.toRadians(90.0)){
						  // Downwind gybe candidate , see if we can do an easy
						  window.addOutputLine("*********** Checking TURN only logic for GYBE ***********");
						  
						  gybe=true;
						  // This is the inverse of the /25 turn loss. A margin of 0.02 gives 0.5
						  // rad, about 28.6 degrees.
						  double requiredAngle = ((boat.eff-init.performanceLossThreshold)*25.0);
						  
						  window.addOutputLine("Remaining PL to hit 93% : "+String.format("%.3f",(boat.eff-init.performanceLossThreshold)));
						  window.addOutputLine("Required angle turn to loose "+String.format("%.3f",(boat.eff-init.performanceLossThreshold))+" PL  is : "+String.format("%.3f",Math.toDegrees(requiredAngle)));
						  
						  // Allowable performance loss
						  if (Math.toRadians(179.99)-Math.abs(boat.twa)>requiredAngle){
							  window.addOutputLine("PL Model : Using turn through "+String.format("%.3f",Math.toDegrees(requiredAngle))+" degrees");
							  window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
							  command[0]="twa";
							  command[1]="cc";
							  // Bears away by requiredAngle on the current side before the final
							  // course change.
							  value[0] = utils.sign(boat.twa)*(Math.abs(boat.twa)+requiredAngle);
							  value[1] = newBearing;
							  delay[0]=0.0;
							  delay[1]=0.0;
							  
							  window.addOutputLine("Boat TWA[0] : "+String.format("%.3f",Math.toDegrees(value[0])));
							  window.addOutputLine("Boat TWA[1] : "+String.format("%.3f",Math.toDegrees(newTWA)));
							  window.addOutputLine("Boat CC[1] : "+String.format("%.3f",Math.toDegrees(value[1])));
							  
							  numCommands=2;
							  return numCommands;
						  }
						  else {
							  // Unable to turn fast enough , go back and use normal logic
						  }
							  
					  }
					  double pLdn = (1.0-boat.eff)+(bs/200.0);
					  double doNothing=Math.pow((bs*pLdn),2.0)/10.8;
					  perfLoss[0] = String.format("%.3f",(1.0-pLdn)*100);
					  
					  double bs179 = utils.Interpolate(this.twa, this.tws_ms, sPD, 179.99, boat.tws);
					  double pL179 = (1.0-boat.eff)+(bs179/200.0);
					  double recovery = (3.0*init.recoveryTime)/(20.0 * (bs179*(1-pL179) * 100.0));
					  double loss;
					  // The loss term is added only when the net loss is below 0.07. That cut-off
					  // is fixed here and does not follow init.performanceLossThreshold.
					  if ((pL179-recovery)<0.07) {
						  loss=(Math.toRadians(179.99)-Math.abs(newTWA))/25.0;
					  }
					  else {
						  loss = 0.0;
					  }
					  double pl179total = pL179-recovery+loss;
					  
					  double d1 = ((init.recoveryTime/3600.0)*(bs-bs179)*(1-pL179));
					  double d2 = Math.pow(bs*pl179total,2.0)/10.8;
					  double do179;
					  
					  if (gybe) {
						  do179 = d1+d2;
						  window.addOutputLine("*********** Checking GYBE to 179.99 then to "+String.format("%.3f",Math.toDegrees(newTWA))+" **********");
						  window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
						  window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
						  window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
						  window.addOutputLine("Exit boat speed : "+String.format("%.3f",bs));
						  window.addOutputLine("Distance Loss is : "+String.format("%.3f",do179)+" PL : "+String.format("%.3f",(1.0-pl179total)*100));
						  perfLoss[1] = String.format("%.3f",(1.0-pl179total)*100);
					  }
					  else {
						  // It's really a tack so this option is not used
						  perfLoss[1]="not used";
						  // 9999.0 marks an option as unavailable for the minimum search below.
						  do179=9999.0;
					  }
					  
					  // TODO : Add boat speed needed to reach 93% performance 
					  double bs0 = utils.Interpolate(this.twa, this.tws_ms, sPD, 0.1, boat.tws);
					  double pL0 = (1.0-boat.eff)+(bs0/200.0);
					  loss = Math.abs(((Math.toRadians(0.1)-Math.abs(newTWA))/25.0));
					  double pl0total = pL0+loss;
					  
					  d1 = ((init.recoveryTime/3600.0)*(bs-bs0)*(1-pL0));
					  d2 = Math.pow(bs*pl0total,2.0)/10.8;
					  double do0 = d1+d2;
					  window.addOutputLine("*********** Checking GYBE/TACK to 0.1 then to "+String.format("%.3f",Math.toDegrees(newTWA))+" **********");
					  window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
					  window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
					  window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
					  window.addOutputLine("Exit boat Speed : "+String.format("%.3f",bs));
					  window.addOutputLine("Distance Loss is : "+String.format("%.3f",do0)+" PL : "+String.format("%.3f",(1.0-pl0total)*100));
					  perfLoss[2] = String.format("%.3f",(1.0-pl0total)*100);
					  
					  
					  // Added methods to give minimum performance loss
					  double twa0 = utils.Interpolate(this.bs, this.tws_ms, twa_0, targetBS, boat.tws);
					  boolean usetwa0=true;
					  boolean usetwa1=true;
					  boolean usetwa2=true;
					  if (twa0>179.99){
						  // Can't use the value as too large
						  usetwa0=false;
					  }
					  double twa1 = utils.Interpolate(this.bs, this.tws_ms, twa_1, targetBS, boat.tws);
					  if (twa1>179.99){
						  // Can't use the value as too large
						  usetwa1=false;
					  }
					  double twa2 = utils.Interpolate(this.bs, this.tws_ms, twa_2, targetBS, boat.tws);
					  // The bound here is 179.9, so a 179.99 entry is rejected for twa2 but not
					  // for twa0 or twa1.
					  if (twa2>179.9){
						  // Can't use the value as too large
						  usetwa2=false;
					  }
					  
					  
					  window.addOutputLine(" twa0 : "+String.format("%.4f",twa0)+" twa1 : "+String.format("%.4f",twa1)+" twa2 : "+String.format("%.4f",twa2));
					   
					  perfLoss[5] = "not used";
					  perfLoss[4]="not used";
					  perfLoss[3]="not used";
					  
					  double dotwa0;
					  double twa0recovery=0.0;
					  double twa0loss=0.0;
					  double twa0pLtotal = 0.0;
					  double twa0pL=0.0;
					  double twa0bs=0.0;
					  if (usetwa0){
						  // pick the first one
						  twa0bs = utils.Interpolate(this.twa, this.tws_ms, sPD, twa0, boat.tws);
						  twa0pL = (1.0-boat.eff)+(twa0bs/200.0);
						  twa0recovery=(3.0*init.recoveryTime)/(20.0 * (twa0bs*(1-twa0pL) * 100.0));
						  
						  if ((-twa0recovery+twa0pL)<0.07) {
							  twa0loss=Math.abs(Math.toRadians(twa0)-Math.abs(newTWA))/25.0;
						  }
						  else {
							  twa0loss = 0.0;
						  }
						  
						  twa0pLtotal = twa0pL-twa0recovery+twa0loss;
						  
						  d1=((init.recoveryTime/3600.0)*(bs-twa0bs)*(1-twa0pL));
						  d2 = Math.pow((bs*twa0pLtotal),2.0)/10.8;
						  dotwa0=d1+d2;
						  
						  // On a tack, a target angle wider than the new TWA is ruled out.
						  if ((gybe==false)&(Math.toRadians(twa0)>Math.abs(newTWA))) {
							  dotwa0=9999.0;
						  }
						  window.addOutputLine("*********** Checking target BS (TWA[0]) to "+String.format("%.3f",twa0)+" then to "+String.format("%.3f",Math.toDegrees(newTWA))+" **********");
						  window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
						  window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
						  window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
						  window.addOutputLine("Target boat speed : "+String.format("%.3f",twa0bs));
						  window.addOutputLine("Exit boat speed : "+String.format("%.3f",bs));
						  window.addOutputLine("Distance Loss is : "+String.format("%.3f",(dotwa0))+" PL : "+String.format("%.3f",(1.0-(twa0pLtotal))*100));
						  perfLoss[3] = String.format("%.3f",(1.0-(twa0pLtotal))*100);
						  
					  }
					  else {
						  dotwa0=9999.0;
					  }
					  
					  double dotwa1;
					  double twa1recovery=0.0;
					  double twa1loss=0.0;
					  double twa1pLtotal = 0.0;
					  double twa1pL=0.0;
					  double twa1bs=0.0;
					  if (usetwa1){
						  // pick the second one
						  twa1bs = utils.Interpolate(this.twa, this.tws_ms, sPD, twa1, boat.tws);
						  twa1pL = (1.0-boat.eff)+(twa1bs/200.0);
						  twa1recovery=(3.0*init.recoveryTime)/(20.0 * (twa1bs*(1-twa1pL) * 100.0));
						  
						  if ((-twa1recovery+twa1pL)<0.07) {
							  twa1loss=Math.abs(Math.toRadians(twa1)-Math.abs(newTWA))/25.0;
						  }
						  else {
							  twa1loss = 0.0;
						  }
						  
						  twa1pLtotal = twa1pL-twa1recovery+twa1loss;
						  
						  d1=((init.recoveryTime/3600.0)*(bs-twa1bs)*(1-twa1pL));
						  d2 = Math.pow((bs*twa1pLtotal),2.0)/10.8;
						  dotwa1=d1+d2;
						  if ((gybe==false)&(Math.toRadians(twa1)>Math.abs(newTWA))) {
							  dotwa1=9999.0;
						  }
						  window.addOutputLine("*********** Checking target BS (TWA[1]) to "+String.format("%.3f",twa1)+" then to "+String.format("%.3f",Math.toDegrees(newTWA))+" **********");
						  window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
						  window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
						  window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
						  window.addOutputLine("Target boat speed : "+String.format("%.3f",twa1bs));
						  window.addOutputLine("Exit boat speed : "+String.format("%.3f",bs));
						  window.addOutputLine("Distance Loss is : "+String.format("%.3f",(dotwa1))+" PL : "+String.format("%.3f",(1.0-(twa1pLtotal))*100));
						  perfLoss[4] = String.format("%.3f",(1.0-(twa1pLtotal))*100);
						  
					  }
					  else {
						  dotwa1=9999.0;
					  }
					  
					  double dotwa2;
					  double twa2recovery=0.0;
					  double twa2loss=0.0;
					  double twa2pLtotal = 0.0;
					  double twa2pL=0.0;
					  double twa2bs=0.0;
					  if (usetwa2){
						  // pick the third one
						  twa2bs = utils.Interpolate(this.twa, this.tws_ms, sPD, twa2, boat.tws);
						  twa2pL = (1.0-boat.eff)+(twa2bs/200.0);
						  twa2recovery=(3*init.recoveryTime)/(20.0 * (twa2bs*(1-twa2pL) * 100.0));
						  
						  if ((-twa2recovery+twa2pL)<0.07) {
							  twa2loss=Math.abs(Math.toRadians(twa2)-Math.abs(newTWA))/25.0;
						  }
						  else {
							  twa2loss = 0.0;
						  }
						  
						  twa2pLtotal = twa2pL-twa2recovery+twa2loss;
						  
						  d1=((init.recoveryTime/3600.0)*(bs-twa2bs)*(1-twa2pL));
						  d2 = Math.pow((bs*twa2pLtotal),2.0)/10.8;
						  dotwa2=d1+d2;
						  if ((gybe==false)&(Math.toRadians(twa2)>Math.abs(newTWA))) {
							  dotwa2=9999.0;
						  }
						  window.addOutputLine("*********** Checking target BS (TWA[2]) to "+String.format("%.3f",twa2)+" then to "+String.format("%.3f",Math.toDegrees(newTWA))+" **********");
						  window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
						  window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
						  window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
						  window.addOutputLine("Target boat speed : "+String.format("%.3f",twa2bs));
						  window.addOutputLine("Exit boat speed : "+String.format("%.3f",bs));
						  window.addOutputLine("Distance Loss is : "+String.format("%.3f",(dotwa2))+" PL : "+String.format("%.3f",(1.0-(twa2pLtotal))*100));
						  perfLoss[5] = String.format("%.3f",(1.0-(twa2pLtotal))*100);
					  }
					  else {
						  dotwa2=9999.0;
					  }
					  
					  dl[0]=doNothing;
					  dl[1]=do179;
					  dl[2]=do0;
					  dl[3]=dotwa0;
					  dl[4]=dotwa1;
					  dl[5]=dotwa2;
					  whichMethod[0]="Do Nothing       ";
					  whichMethod[1]="GYBE to 179.99   ";
					  whichMethod[2]="TACK/GYBE to 0.1 ";
					  whichMethod[3]="Target BS TWA[0] ";
					  whichMethod[4]="Target BS TWA[1] ";
					  whichMethod[5]="Target BS TWA[2] ";
					 
					  
					  
					  index = utils.minVal(dl, 6);
					  for (int i=0;i<dl.length;i++){
						  window.addOutputLine(whichMethod[i]+"["+i+"] distance loss : "+String.format("%.4f",(dl[i]))+" performance loss : "+perfLoss[i]);
					  }
					  
					  // TODO : Add in miniumum loss value for 179.99 (Miniumum Turning loss)
					  // Loss rate is abs(180 - NEW BEARING TWA)/25 %/s
					  // So for a turning loss of 0.07 has a time requirement of 0.07*3600*abs(180 - NEW BEARING TWA)/25  seconds
					  // Recovery time must be subtracted from this ie recovery needed is new bearing TWA/179.99 factored.
					  // ie need a subtraction of (3600/20)*(230/231)/(PBS*100) % where PBS is perf boat speed  = perfLoss * 2.3/231
					  
					  // Now do the command instruction
					  command[0]="twa";
					  command[1]="cc";
					  value[0]=newTWA;
					  value[1]=newBearing;
					  delay[0]=0.0;
					  delay[1]=0.0;
					  numCommands=2;
					  // When a target-speed option wins, the choice among the three usable angles
					  // is made by closeness to the new TWA rather than by distance loss.
					  if(index>2){
						  // Pick the target BS TWA closest to the new TWA
						  double[] twalist = new double[3];
						  int numval = 3;
						  int index2 = 0;
						  
						  twalist[0]=Math.abs((Math.abs(twa0)-Math.abs(Math.toDegrees(newTWA))));
						  twalist[1]=Math.abs((Math.abs(twa1)-Math.abs(Math.toDegrees(newTWA))));
						  twalist[2]=Math.abs((Math.abs(twa2)-Math.abs(Math.toDegrees(newTWA))));
						  if (!usetwa1){
							  if (!usetwa2){
								  numval=1;
							  }
							  else{
								  // 9999.0 keeps the unusable second angle out of the minimum search
								  twalist[1]=9999.0;
								  numval=3;
							  }
						  }
						  else {
							  if (!usetwa2){
								  numval=2;
							  }
							  else {
								  numval=3;
							  }
						  }
						  
							  index2 = utils.minVal(twalist,numval);
							  index=3+index2;
						  
					  }
					  window.addOutputLine("Using "+whichMethod[index]+"["+index+"] distance loss : "+String.format("%.3f",(dl[index]))+" performance loss : "+perfLoss[index]);
					  boat.dist_loss=dl[index];
					  // if instruction is do nothing then cc to new bearing
					  switch(index){
					  case(0):
						  command[0]="cc";
						  value[0]=newBearing;
						  numCommands = 1;
						 break;
					 case(1):
						  // Change the TWA to 179.99
						 value[0]=Math.toRadians(179.99)*utils.sign(newTWA);
						 break;
					 case(2):
						 // Change the TWA to 0.1
						 value[0]=Math.toRadians(0.1)*utils.sign(newTWA);
						 break;
					 case(3):
						 // Change the TWA to TWA[0]
						 value[0]=Math.toRadians(twa0)*utils.sign(newTWA);
						 break;
					 case(4):
						 // Change the TWA to TWA[1]
						 value[0]=Math.toRadians(twa1)*utils.sign(newTWA);
						 break;
					 case(5):
						 // Change the TWA to TWA[2]
						 value[0]=Math.toRadians(twa2)*utils.sign(newTWA);
						 break;
					  }
					  
				  }
				  else {
					  // no exit boat speed to worry about so keep tacking ????
				  }
			  }
			  else {
				  // if exit speed is ok then do nothing
				  // do an exit speed check here for performance loss value too
				  // does a limited speed or limited loss manoeuvre
				  // If below 93% then consider only doing the turn to 93% first
				  
				  // get the current time
				  now = Calendar.getInstance().getTime();
				  // The boat is refreshed so the turn-loss check uses the current TWA and
				  // efficiency.
				  timeStamp = now.getTime()/(1000.0);
				  
				  // Do a quick boat refresh
				  boat.getBoatInfo(boatURL, timeStamp, token);
				  
				  double bs = utils.Interpolate(this.twa, this.tws_ms, sPD, Math.toDegrees(Math.abs(newTWA)), boat.tws);
				  // The efficiency cost of the turn, using the same /25 rule. Going from 0.8 to
				  // 1.3 rad costs 0.02.
				  double loss = Math.abs(Math.abs(boat.twa)-Math.abs(newTWA))/25.0;
				  double pL = boat.eff-loss;
				  double targetLoss = 0.0;
				  double targetAngle = 0.0;
				  double targetBearing = 0.0;
				  command[0]="cc";
				  value[0] = newBearing;
				  numCommands=1;
				  if (pL<init.performanceLossThreshold)
				  {
					   targetLoss = boat.eff-init.performanceLossThreshold;
					   targetAngle = targetLoss*25;
					   // Turns only far enough to use up the margin above the threshold, bearing
					   // away or heading up as the new TWA lies. Java % keeps the sign of the
					   // dividend, so a result below zero stays negative.
					   targetBearing = (boat.cog-utils.sign(boat.twa)*utils.sign(Math.abs(newTWA)-Math.abs(boat.twa))*targetAngle)%(2*Math.PI);
					   command[0]="cc";
					   command[1]="cc";
					   value[0]=targetBearing;
					   value[1]=newBearing;
					   delay[0]=0.0;
					   delay[1]=0.0;
					   numCommands=2;
					   
					   boat.dist_loss = Math.pow((bs*targetLoss),2.0)/10.8;
					   
					   window.addOutputLine("*********** Checking turn through "+String.format("%.3f",Math.toDegrees(targetAngle))+" then to TWA "+String.format("%.3f",Math.toDegrees(newTWA))+" **********");
					   window.addOutputLine("Boat TWA : "+String.format("%.3f",Math.toDegrees(boat.twa)));
					   window.addOutputLine("Boat TWS : "+String.format("%.3f",boat.tws*MS_TO_KTS));
					   window.addOutputLine("Boat PL  : "+String.format("%.3f",boat.eff*100));
					   window.addOutputLine("Distance Loss is : "+String.format("%.3f",(boat.dist_loss))+" PL : "+String.format("%.3f",(1.0-targetLoss)*100));
					   
					   
				  }
				  
			  }
		  }
		  

		  return numCommands;
		  
	  } // end of perfLoss method
	  
	
	  /**
	   * tws is in m/s. Returns the TWA in degrees from the VMG table: best upwind if up, best
	   * downwind otherwise.
	   */
	  public double getMaxVMG(double tws,boolean up) {
		  
		  double maxVMGtwa;
		  
		  if (up) {
			  maxVMGtwa = utils.InterpLinear(this.maxVMG.tws_ms, this.maxVMG.twaMaxUp,tws);
		  }
		  else {
			  maxVMGtwa = utils.InterpLinear(this.maxVMG.tws_ms, this.maxVMG.twaMaxDown,tws);
		  }
		  
		  return maxVMGtwa;
	  }
	  
	  /**
	   * tws is in m/s. Returns the TWA in degrees of the highest boat speed.
	   */
	  public double getTwaMaxSPD(double tws) {
		  
		  double maxSPDtwa;
		  maxSPDtwa = utils.InterpLinear(this.maxVMG.tws_ms, this.maxVMG.twaMaxSPD,tws);
		  return maxSPDtwa;
	  }
	  
	  public double getSPDMaxSPD(double tws) {
		  double maxSPD;
		  maxSPD = utils.InterpLinear(this.maxVMG.tws_ms,this.maxVMG.maxSPD,tws);
		  return maxSPD;
	  }
	 
}
