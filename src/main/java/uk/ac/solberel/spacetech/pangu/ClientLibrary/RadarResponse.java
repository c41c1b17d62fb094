/*
 * Mutable holder of one radar reply: a status, value totals, bin offsets, sizes and limits, counts
 * and a flat data array.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class RadarResponse {
	public int status;

	public float maximum_value, total_value;

	public float range_offset, speed_offset, range_bin_size, speed_bin_size;

	public float range_minimum, range_maximum, speed_minimum, speed_maximum;

	public int samples_used, range_count, speed_count;

	public float data[];
}
