/*
 * Mutable pair of doubles in public fields i and j.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class Vector2D {
	public Vector2D(double i, double j) {
		this.i = i;
		this.j = j;
	}

	public double i;

	public double j;
}
