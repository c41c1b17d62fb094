/*
 * Mutable triple of doubles in public fields i, j and k.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class Vector3D {
	public Vector3D(double i, double j, double k) {
		this.i = i;
		this.j = j;
		this.k = k;
	}

	public double i;

	public double j;

	public double k;
}
