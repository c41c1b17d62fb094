/*
 * Holds a position, a normal vector and a radius as public fields, with no checks.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class CornerCube {
	public Vector3D position, normal;

	public float radius;
}
