/*
 * Immutable 3D point with a flag saying whether the point is valid.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class ValidPoint {
	public ValidPoint(Vector3D point, boolean valid) {
		this.point = point;
		this.valid = valid;
	}

	public final Vector3D point;

	public final boolean valid;
}
