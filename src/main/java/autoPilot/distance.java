package autoPilot;

/**
 * Great-circle distance and bearing on a spherical earth. Positions are in decimal degrees.
 */
public class distance {
	public static final double KTS_TO_MS = 1852.0 / 3600.0;
	public static final double KM_TO_NM = 1.0 / 1.852;
	static final double EARTH_RADIUS = 6371000.0; // metres

	/**
	 * Returns the distance in metres (haversine formula).
	 */
	public static double distFrom(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Returns the initial bearing from the first position to the second, 0 to 360 degrees, or 0
	 * to 2 pi when radians is true.
	 */
	public static double azimuthFromGeo(double lat1, double lon1, double lat2, double lon2, boolean radians) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		double bearing = (Math.atan2(y, x) + 2 * Math.PI) % (2 * Math.PI);
		return radians ? bearing : Math.toDegrees(bearing);
	}
}
