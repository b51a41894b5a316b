package autoPilot;

public class utils {

	/**
	 * X and Y must be ascending with at least two entries each. x and y are clamped only to find
	 * the grid cell; the formula uses the unclamped values, so points outside the grid are
	 * extrapolated from the edge cell.
	 */
	public static double Interpolate(double[] X, double[] Y, double[][] Z,
			double x, double y) {
		// Linear Interpolation of the polars
		/*-----------------------------------------------------------------------
		 *   Function to use bilinear interpolation to solve for the value
		 *  INPUT
		 *   X - grid values along the rows of Z
		 *   Y - grid values along the columns of Z
		 *   Z - grid to get the results from, Z[X index][Y index]
		 *   
		 *   x
		 *   y 
		 *   
		 *   Outputs the value
		 * 
		 *------------------------------------------------------------------------
		 * */		
		// Default a sensible value.
		double val = 0;

		int N = X.length-1;	
		double min_x = (x>X[0])?x:X[0];
		double _x = (min_x<X[N])?min_x:X[N];

		// Bisect_left below
		// A.K.A bisect in python
		int lo = 0;
		int hi = N;
		int mid = (lo + hi) / 2;
		int xi;
		// Narrows the range until fewer than three gaps remain, then picks lo or mid. Because _x
		// never exceeds X[N], xi + 1 always stays in range.
		while (hi - lo >= 3) {
			if (_x < X[mid]) {
				hi = mid;
			} else {
				lo = mid;
			}
			mid = (lo + hi) / 2;
		}
		if (_x < X[mid]) {
			xi = lo;
		} else {
			xi = mid;
		}
		N = Y.length-1;	
		// Using the Y values as the column headings
		double y_min = (y>Y[0])?y:Y[0];
		double _y = (y_min<Y[N])?y_min:Y[N];

		// Bisect_left below
		// A.K.A bisect in python
		lo = 0;
		hi = N;
		mid = (lo + hi) / 2;
		int yi;
		while (hi - lo >= 3) {
			if (_y < Y[mid]) {
				hi = mid;
			} else {
				lo = mid;
			}
			mid = (lo + hi) / 2;
		}
		if (_y < Y[mid]) {
			yi = lo;
		} else {
			yi = mid;
		}
		// calculate Z val
		val = ((Z[xi][yi+1]-Z[xi+1][yi+1])/(X[xi]-X[xi+1])*(x-X[xi])+Z[xi][yi+1] - (Z[xi][yi]-Z[xi+1][yi])/(X[xi]-X[xi+1])*(x-X[xi])-Z[xi][yi] )/(Y[yi+1]-Y[yi])*(y-Y[yi+1]) + (Z[xi][yi+1]-Z[xi+1][yi+1])/(X[xi]-X[xi+1])*(x-X[xi])+Z[xi][yi+1];
		return val;
	}
	
	/**
	 * Returns one TWA for every segment where boat speed crosses x, rising or falling, so a polar
	 * with several modes gives several answers. nval is 0 when there is no crossing.
	 */
	public static TWAtab InterpLinearMultiMode(double [] X, double [] Y, double x){
		// Lets do more than one solution in a lineraisation across the Y values 
		TWAtab val = new TWAtab();
				
		/*----------------------------------------------------------------------
		 * One-Dimensional linear interpolation
		 * Find solution to all given modes
		 * Returns TWA output
		 *    Inputs:
		 *      X - boat speed of polar table
		 *      Y - TWA of the polar table
		 *      x - boat speed to find
		 *    Output
		 *    	A TWA value for each crossing found
		------------------------------------------------------------------------*/
		int N = X.length-1;
		val.nval = 0;

		for (int xi = 0; xi < N; xi++){
			// Do we cross from either direction.
			if(((X[xi]<=x && x<X[xi+1])|(X[xi]>x && x>X[xi+1]))){
				val.TWA[val.nval] = (x-X[xi]) / (X[xi+1]-X[xi]) * (Y[xi+1]-Y[xi]) + Y[xi];
				val.isFound[val.nval] = true;
				val.nval++;
			}
		}
		return val;
	}
	
	/**
	 * As in Interpolate, clamping only selects the segment; an x beyond either end is extrapolated
	 * from the end segment.
	 */
	public static double InterpLinear(double [] X, double [] Y, double x){
		/*----------------------------------------------------------------------
		 * One-Dimensional linear interpolation
		 * Returns TWA output
		------------------------------------------------------------------------*/
	
		// Linear Interpolation of the polars
		int N = X.length-1;		
		double valx = 0.0;
		// Fit in bounds
		double min_x = (x>X[0])?x:X[0];
		double _x = (min_x<X[N])?min_x:X[N];

		// Bisect_left below
		// A.K.A bisect in python
		int lo = 0;
		int hi = N;
		int mid = (lo + hi) / 2;
		int xi;
		while (hi - lo >= 3) {
			if (_x < X[mid]) {
				hi = mid;
			} else {
				lo = mid;
			}
			mid = (lo + hi) / 2;
		}
		if (_x < X[mid]) {
			xi = lo;
		} else {
			xi = mid;
		}

		// calculate Z val
		valx = (x-X[xi]) / (X[xi+1]-X[xi]) * (Y[xi+1]-Y[xi]) + Y[xi];
		return valx;
	}

	
	// Get Sign 
	public static int sign( double val) {
		int sign;
		// Zero counts as positive.
		if( val < 0.0 ) sign = -1;
		else sign = 1;
		return sign;
	}
	
	
	
	/**
	 * dl must be non-empty. Ties keep the earliest index, and j of 1 or less returns 0.
	 */
	public static int minVal( double [] dl, int  j) {
		// Return the index of the minimum value among the first j entries
		int index = 0;
		double val = dl[0];
		for(int i = 1; i < j; i++){
			if( val > dl[i]){
				val = dl[i];
				index = i;
			}
		}
		return index;
	}
	
	public static double twa2Bearing(double twd, double twa){
		/*
		 *  twa2Bearing
		 *  returns bearing in radians from true wind direction and twa 
		 */
		double bearing = twd-twa;
		// A single 2 pi correction assumes twd - twa is above -2 pi.
		if (bearing < 0.0){
			// Bearing from -180 to +180 to be 0-360
			bearing += 2.0 * Math.PI;
		}
		return bearing;
		
	}
	public static double bearing2twa(double twd, double bearing){
		/*
		 *  bearing2twa
		 *  return twa from bearing and true wind direction 
		 */
		double twa = twd-bearing;
		// Folds the angle so its magnitude is at most pi, e.g. twd 0.1, bearing 6.2 gives -6.1,
		// which becomes 0.183.
		if(Math.abs(twa)>=Math.PI){
			twa = -sign(twa)*(2.0*Math.PI-Math.abs(twa));
		}
		return twa;
		
	}

	public static double bearingDiff(double a, double b){
		double maxBearing = Math.max(a, b);
		double minBearing = Math.min(a, b);
		double antiClockwiseDiff = maxBearing - minBearing;
		double clockwiseDiff = (minBearing+360) - maxBearing;
		double angle =  Math.min(antiClockwiseDiff, clockwiseDiff);
		if(angle < 0){
			angle += Math.PI;
		}
		return angle;
	}

	public static double bearingDiff2(double a, double b){
		// Java % keeps the sign of a-b, so adding 3 pi makes the operand positive before the
		// second %. E.g. a=0.1, b=6.2 gives 0.183; the result is always in 0 to pi.
		double angle =  (((a-b)%(2*Math.PI))+Math.PI*3)%(2*Math.PI)-Math.PI;
		return Math.abs(angle);
	}

	
}
