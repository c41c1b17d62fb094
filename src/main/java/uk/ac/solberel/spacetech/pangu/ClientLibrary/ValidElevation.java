/*
 * Immutable elevation value with a flag saying whether the value is valid.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class ValidElevation {
	public ValidElevation(float value, boolean valid) {
		this.value = value;
		this.valid = valid;
	}

	public final float value;

	public final boolean valid;
}
