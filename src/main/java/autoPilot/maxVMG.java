package autoPilot;

/**
 * Per wind speed: the TWA (degrees) and value of the best upwind and downwind VMG and of the
 * highest boat speed, built by BoatPolar.maxVMGTable.
 */
public class maxVMG {
	double[] tws_kts;
	double[] tws_ms;
	double[] twaMaxUp;
	double[] vmgMaxUp;
	double[] twaMaxDown;
	double[] vmgMaxDown;
	double[] twaMaxSPD;
	double[] maxSPD;
}
