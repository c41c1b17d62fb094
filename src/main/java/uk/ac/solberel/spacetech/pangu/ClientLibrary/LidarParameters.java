/*
 * Mutable holder of lidar settings: fourteen float and six long public fields, all zero until set.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class LidarParameters {
	public float fx, fy;

	public long nx, ny;

	public float tx, ty;

	public long n, m, type, flags;

	public float azi, ele, theta, wx, wy, faz, fel, toff, taz0, tel0;
}
