/*
 * Checks PanguNetworkIO's wire format through in-memory streams, comparing written bytes one by
 * one and then reading them back in the same order. A change to any field's width or byte order
 * fails here.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class PanguNetworkIOTest {
	@Test
	public void writesTheWireFormatAndReadsItBack() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Big-endian two's complement in four bytes: FF FF FF FE.
		PanguNetworkIO.writeLong(out, -2);
		// 3000000000 is above the largest int, so it must go out as an unsigned 32-bit value, B2
		// D0 5E 00.
		PanguNetworkIO.writeULong(out, 3000000000L);
		PanguNetworkIO.writeFloat(out, 1.5f);
		PanguNetworkIO.writeDouble(out, -2.0);
		// A boolean takes a single byte, 1 for true.
		PanguNetworkIO.writeBoolean(out, true);
		// Only the two bytes at offset 1 are written, giving 8 and 7; the total is 4+4+4+8+1+2 =
		// 23 bytes.
		PanguNetworkIO.writeBytes(out, new byte[] { 9, 8, 7, 6 }, 1, 2);
		out.flush();
		assertArrayEquals(new byte[] { -1, -1, -1, -2, (byte) 0xb2, (byte) 0xd0, 0x5e, 0, 0x3f, (byte) 0xc0,
				0, 0, (byte) 0xc0, 0, 0, 0, 0, 0, 0, 0, 1, 8, 7 }, bytes.toByteArray());

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(-2, PanguNetworkIO.readLong(in));
		// readULong returns a long so values above 2^31 keep their sign.
		assertEquals(3000000000L, PanguNetworkIO.readULong(in));
		assertEquals(1.5f, PanguNetworkIO.readFloat(in), 0);
		assertEquals(-2.0, PanguNetworkIO.readDouble(in), 0);
		assertTrue(PanguNetworkIO.readBoolean(in));
		byte block[] = new byte[2];
		PanguNetworkIO.readBytes(in, block, 0, 2);
		assertArrayEquals(new byte[] { 8, 7 }, block);
	}

	@Test
	public void readsAStringAfterItsByteCount() throws IOException {
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(new byte[] { 0, 3, 'p', 'a', 'n', 'x' }));
		assertEquals("pan", PanguNetworkIO.readString(in));
	}

	@Test(expected = EOFException.class)
	public void readBytesThrowsWhenTheStreamEndsEarly() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] { 1 }));
		// One byte for a two-byte read throws EOFException rather than filling the buffer partly.
		PanguNetworkIO.readBytes(in, new byte[2], 0, 2);
	}
}
