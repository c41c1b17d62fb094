/*
 * Pairs lidar parameters with a float data array; both references are stored as given.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class LidarMeasurement {
	public LidarMeasurement(LidarParameters params, float data[]) {
		this.params = params;
		this.data = data;
	}

	public final LidarParameters params;

	public final float data[];
}
