/*
 * Holds an id and a name for one entry of a frame list.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

public class FrameListEntry {
	public long id;

	public String name;
}
