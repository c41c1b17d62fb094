/*
 * Holds an id, a name and a numeric type for one joint list entry.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class JointListEntry {
	public long id;

	public String name;

	public long type;
}
