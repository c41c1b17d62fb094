/*
 * Immutable pair of float range and cosine values for one lidar pulse.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class LidarPulseResult {
	public LidarPulseResult(float range, float cos_theta) {
		this.range = range;
		this.cos_theta = cos_theta;
	}

	public final float range;

	public final float cos_theta;
}
