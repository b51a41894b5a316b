package autoPilot;

/**
 * The polar resampled by BoatPolar.makeVMG: boat speed and VMG indexed [TWA index][TWS index].
 */
public class vmgTAB {
	int nTWA;
	int nTWS;
	double[] twa;
	double[] tws_kts;
	double[] tws_ms;
	double[][] vmg;
	double[][] sPD;
}
