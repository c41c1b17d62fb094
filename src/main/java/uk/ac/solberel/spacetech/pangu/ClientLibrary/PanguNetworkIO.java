/*
 * Static helpers that map each protocol value kind onto Java's big-endian data streams. A signed
 * 32-bit long is a Java int. An unsigned one travels as four bytes and comes back as 0 to
 * 4294967295 in a Java long. Floats, doubles, booleans, strings and raw bytes use the matching
 * stream calls.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PanguNetworkIO {
	public static void writeLong(DataOutputStream out, int v) throws IOException {
		out.writeInt(v);
	}

	/**
	 * Keeps only the low 32 bits, so 4294967295L and -1 send the same bytes.
	 */
	public static void writeULong(DataOutputStream out, long v) throws IOException {
		out.writeInt((int) v);
	}

	public static void writeFloat(DataOutputStream out, float v) throws IOException {
		out.writeFloat(v);
	}

	public static void writeDouble(DataOutputStream out, double v) throws IOException {
		out.writeDouble(v);
	}

	public static void writeBoolean(DataOutputStream out, boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public static void writeBytes(DataOutputStream out, byte b[], int offset, int length)
			throws IOException {
		out.write(b, offset, length);
	}

	public static int readLong(DataInputStream in) throws IOException {
		return in.readInt();
	}

	public static long readULong(DataInputStream in) throws IOException {
		// Masking turns bytes ff ff ff ff into 4294967295 rather than -1.
		return in.readInt() & 0xffffffffL;
	}

	public static float readFloat(DataInputStream in) throws IOException {
		return in.readFloat();
	}

	public static double readDouble(DataInputStream in) throws IOException {
		return in.readDouble();
	}

	public static boolean readBoolean(DataInputStream in) throws IOException {
		return in.readBoolean();
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	public static void readBytes(DataInputStream in, byte b[], int offset, int length)
			throws IOException {
		// readFully waits for all length bytes and throws EOFException if the stream ends first.
		in.readFully(b, offset, length);
	}

	public static long byte2uint(byte b) {
		return b & 0xffL;
	}

	public static int ulong2int(long v) {
		return (int) v;
	}

	public static float int2float(int v) {
		return Float.intBitsToFloat(v);
	}
}
