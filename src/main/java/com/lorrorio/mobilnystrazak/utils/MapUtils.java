package com.lorrorio.mobilnystrazak.utils;

/**
 * Distances over the earth's surface.
 */
public class MapUtils {

	private static final double EARTH_RADIUS_M = 6371000.0;

	/**
	 * The great-circle (haversine) distance between two points given in degrees, in metres.
	 */
	public static float distFrom(double pLat1, double pLon1, double pLat2, double pLon2) {
		double dLat = Math.toRadians(pLat2 - pLat1);
		double dLon = Math.toRadians(pLon2 - pLon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(pLat1)) * Math.cos(Math.toRadians(pLat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (float) (EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}
}
