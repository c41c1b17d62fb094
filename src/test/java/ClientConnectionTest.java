/*
 * Drives ClientConnection end to end against a PanguServerStub thread on a loopback socket,
 * checking that each request gets a reply the client decodes into the values the stub's terrain
 * should give. connect() gives every test a fresh listener on a free port, a daemon stub thread
 * and a connected client, and close() shuts the client socket afterwards. Most tests chain many
 * calls on one connection, so a call that left a reply unread would garble the next one; several
 * tests end with an echo to prove the stream is still in step. The expected numbers fit a ground
 * plane z = x/10 that is bounded in x and y.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.ac.solberel.spacetech.pangu.ClientLibrary.ClientConnection;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.CornerCube;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.FrameListEntry;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.JointListEntry;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.LidarMeasurement;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.LidarParameters;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.LidarPulseResult;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.PanguNetworkIO;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.RadarResponse;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.ValidElevation;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.ValidPoint;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.Vector2D;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.Vector3D;

public class ClientConnectionTest {
	/**
	 * Used in pairs so a quaternion such as (SQRT_HALF, 0, SQRT_HALF, 0) has unit length.
	 */
	private static final float SQRT_HALF = (float) Math.sqrt(0.5);

	private PanguServerStub server;

	/**
	 * Kept so later tests can open more connections to the same stub.
	 */
	private int port;

	/**
	 * Reassigned by tests that reconnect, so close() always shuts the current socket.
	 */
	private Socket sock;

	private ClientConnection client;

	@Before
	public void connect() throws IOException {
		// Port 0 lets the OS choose a free port, and binding to loopback keeps the stub local.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		port = listener.getLocalPort();
		server = new PanguServerStub(listener);
		// A daemon thread cannot keep the JVM alive if the stub is still blocked after the tests
		// end.
		server.setDaemon(true);
		server.start();
		// The listener is already bound, so this connection queues in the backlog even if the stub
		// has not reached accept yet.
		sock = new Socket("127.0.0.1", port);
		// The constructor already talks to the stub: startsWithTheChosenVersion shows it can throw
		// a server error.
		client = new ClientConnection(sock);
	}

	@After
	public void close() throws IOException {
		sock.close();
	}

	@Test
	public void echoesAndQuits() throws Exception {
		// The -1 checks that a byte with its high bit set survives the round trip.
		byte data[] = { 1, 2, 3, -1 };
		assertArrayEquals(data, client.echo(data));
		client.quitServer();
		// The join is bounded, so a stub that ignored quit fails the assert instead of hanging the
		// run.
		server.join(5000);
		assertFalse(server.isAlive());
	}

	@Test
	public void imagesFollowTheViewpoint() throws IOException {
		byte down[] = client.getImage();
		String header = "P6\n64 64\n255\n";
		assertEquals(header, new String(down, 0, header.length(), "US-ASCII"));
		// A 13-character header plus 3 bytes per pixel: 13 + 64*64*3 = 12301 bytes.
		assertEquals(header.length() + 64 * 64 * 3, down.length);
		// The default view equals the one at height 100 with a -90 degree angle, and the radian
		// form with -PI/2 gives the same image.
		assertArrayEquals(down, client.getImageByDegrees(0f, 0f, 100f, 0f, -90f, 0f));
		assertArrayEquals(down, client.getImageByRadians(0, 0, 100, 0, -Math.PI / 2, 0));
		byte ahead[] = client.getImageByDegrees(0.0, 0.0, 100.0, 0.0, 0.0, 0.0);
		assertFalse(Arrays.equals(down, ahead));
		// The identity quaternion (1, 0, 0, 0) matches all angles zero.
		assertArrayEquals(ahead, client.getImageByQuaternion(0f, 0f, 100f, 1f, 0f, 0f, 0f));
		assertArrayEquals(ahead, client.getImageByQuaternion(0.0, 0.0, 100.0, 1.0, 0.0, 0.0, 0.0));
		// getImage now returns the ahead view, so the by-viewpoint calls also leave the viewpoint
		// set.
		assertArrayEquals(ahead, client.getImage());
	}

	@Test
	public void elevationsFollowTheViewpoint() throws IOException {
		// On z = x/10 the ground at x=200 is at 20, so a camera at z=50 is 30 above it; at x=-100
		// it is at -10, giving 40 + 10 = 50.
		client.setViewpointByDegrees(200f, 0f, 50f, 0f, -90f, 0f);
		assertElevation(30, true, client.getElevation());
		client.setViewpointByDegrees(-100.0, 5.0, 40.0, 0.0, -90.0, 0.0);
		assertElevation(50, true, client.getElevation());
		client.setViewpointByRadians(10.0, 0.0, 7.0, 0.0, 0.0, 0.0);
		assertElevation(6, true, client.getElevation());
		// At x=5000 the viewpoint lies outside the terrain, so the result is invalid with value 0.
		client.setViewpointByQuaternion(5000f, 0f, 100f, 1f, 0f, 0f, 0f);
		assertElevation(0, false, client.getElevation());
		client.setViewpointByQuaternion(0.0, 0.0, 10.0, 1.0, 0.0, 0.0, 0.0);
		assertElevation(10, true, client.getElevation());

		ValidElevation found[] = client.getElevations(new Vector3D[] { new Vector3D(10, 0, 50),
				new Vector3D(0, 5000, 50) });
		assertEquals(2, found.length);
		// A point at (10, 0, 50) is 50 - 1 = 49 above ground.
		assertElevation(49, true, found[0]);
		assertElevation(0, false, found[1]);
	}

	@Test
	public void pointsLieOnTheGround() throws IOException {
		// From the default camera at (0, 0, 100) the ray (t, 0, 100 - t) meets z = x/10 where t =
		// 100/1.1.
		ValidPoint p = client.getPoint(new Vector3D(1, 0, -1));
		assertTrue(p.valid);
		assertEquals(100 / 1.1, p.point.i, 1e-3);
		assertEquals(p.point.i / 10, p.point.k, 1e-3);
		ValidPoint ps[] = client.getPoints(new Vector3D[] { new Vector3D(0, 1, -1), new Vector3D(0, 0, 1) });
		assertTrue(ps[0].valid);
		assertEquals(100, ps[0].point.j, 1e-3);
		// A ray pointing up never meets the ground, so the point comes back invalid.
		assertFalse(ps[1].valid);

		// Screen x=0 lies 15 degrees off the axis, so the default field of view is 30 degrees and
		// the hit is 100 * tan(15 degrees) along j.
		assertEquals(100 * Math.tan(Math.toRadians(15)), client.lookupPoint(new Vector2D(0, 0.5)).point.j, 1e-3);
		ValidPoint corners[] = client.lookupPoints(new Vector2D[] { new Vector2D(0, 0), new Vector2D(1, 1) });
		assertEquals(2, corners.length);
		for (ValidPoint corner : corners) {
			assertTrue(corner.valid);
			assertEquals(corner.point.i / 10, corner.point.k, 1e-3);
		}
		// Opposite screen corners land on opposite sides of both world axes.
		assertTrue(corners[0].point.i < 0 && corners[0].point.j > 0);
		assertTrue(corners[1].point.i > 0 && corners[1].point.j < 0);
	}

	@Test
	public void fieldOfViewAndAspectChangeLookups() throws IOException {
		client.setFieldOfViewByDegrees(60);
		// A 60 degree field puts the screen edge at 30 degrees, so the hit is 100 * tan(30
		// degrees).
		assertEquals(100 * Math.tan(Math.toRadians(30)), client.lookupPoint(new Vector2D(0, 0.5)).point.j, 1e-3);
		client.setFieldOfViewByRadians((float) (Math.PI / 2));
		// With 90 degrees the half angle is 45, and tan(45 degrees) = 1 gives 100.
		assertEquals(100, client.lookupPoint(new Vector2D(0, 0.5)).point.j, 1e-3);
		client.setAspectRatio(2);
		// At aspect 2 the vertical half-field has tan 0.5, so the ray (0.5t, 0, 100 - t) meets 100
		// - t = 0.05t at t = 100/1.05, giving i = 50/1.05.
		assertEquals(50 / 1.05, client.lookupPoint(new Vector2D(0.5, 1)).point.i, 1e-3);
		// The height halves to 32, so aspect is width over height.
		assertEquals("P6\n64 32\n255\n".length() + 64 * 32 * 3, client.getImage().length);
	}

	@Test
	public void surfaceElevationsAndPatch() throws IOException {
		assertElevation(5, true, client.getSurfaceElevation(false, 50, 0));
		// x=2000 lies beyond the terrain, so the result is invalid.
		assertElevation(0, false, client.getSurfaceElevation(true, 2000, 0));
		ValidElevation found[] = client.getSurfaceElevations(false, new Vector2D[] { new Vector2D(-30, 0),
				new Vector2D(0, -1001) });
		// -30/10 = -3, while y=-1001 lies beyond the terrain edge.
		assertElevation(-3, true, found[0]);
		assertElevation(0, false, found[1]);

		// The patch is indexed [column][row]: at angle 0 its three columns sit at x = 90, 100 and
		// 110 with heights 9, 10 and 11.
		float patch[][] = client.getSurfacePatch(false, 100, 0, 3, 2, 10, 0);
		assertEquals(3, patch.length);
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 3; col++)
				assertEquals(10 + col - 1, patch[col][row], 1e-4);
		// At 90 degrees the rows run along x instead: row 0 at x=105 gives 10.5, row 1 at x=95
		// gives 9.5.
		patch = client.getSurfacePatch(false, 100, 0, 3, 2, 10, 90);
		for (int col = 0; col < 3; col++) {
			assertEquals(10.5, patch[col][0], 1e-4);
			assertEquals(9.5, patch[col][1], 1e-4);
		}
	}

	@Test
	public void rangeImageAndTexture() throws IOException {
		// P5 is greyscale with one byte per pixel, so the body is 64*64 bytes.
		String header = "P5\n64 64\n255\n";
		byte texture[] = client.getRangeTexture();
		assertEquals(header, new String(texture, 0, header.length(), "US-ASCII"));
		assertEquals(header.length() + 64 * 64, texture.length);
		// Offset of the pixel in row 32, column 32, the image centre.
		int centre = header.length() + 32 * 64 + 32;
		// Masking with 0xff reads the signed byte as 0 to 255; straight down the range is 100.
		assertEquals(100, texture[centre] & 0xff, 1);
		byte range[] = client.getRangeImage(80, 2);
		// The two arguments scale the same centre value from 100 to 40.
		assertEquals(40, range[centre] & 0xff, 1);
	}

	@Test
	public void lidarPulse() throws IOException {
		LidarPulseResult hit = client.getLidarPulseResult(new Vector3D(0, 0, 100), new Vector3D(0, 0, -1));
		assertEquals(100, hit.range, 1e-3);
		// The plane z = x/10 has normal (-0.1, 0, 1)/sqrt(1.01), and its dot product with the
		// downward ray has size 1/sqrt(1.01).
		assertEquals(1 / Math.sqrt(1.01), hit.cos_theta, 1e-6);
		LidarPulseResult miss = client.getLidarPulseResult(new Vector3D(0, 0, 100), new Vector3D(0, 0, 1));
		// A miss is reported as zero range and cosine, not as an exception.
		assertEquals(0, miss.range, 0);
		assertEquals(0, miss.cos_theta, 0);
	}

	@Test
	public void lidarParametersThenMeasurement() throws IOException {
		LidarParameters p = new LidarParameters();
		p.fx = 10;
		p.fy = 20;
		p.nx = 2;
		p.ny = 3;
		p.n = 1;
		p.m = 1;
		p.flags = 5;
		p.toff = 0.25f;
		client.setLidarParameters(p);
		LidarMeasurement m = client.getLidarMeasurement(0, 0, 100, SQRT_HALF, 0, SQRT_HALF, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		// The measurement echoes back the parameters that were set.
		assertEquals(20, m.params.fy, 0);
		assertEquals(3, m.params.ny);
		assertEquals(5, m.params.flags);
		assertEquals(0.25f, m.params.toff, 0);
		// The result holds 24 values, checked below in groups of four.
		assertEquals(2 * 3 * 2 * 2, m.data.length);
		for (int i = 0; i < m.data.length; i += 4) {
			assertTrue(m.data[i] > 95 && m.data[i] < 105);
			assertTrue(m.data[i + 1] > 0.9 && m.data[i + 1] < 1);
			assertEquals(m.data[i], m.data[i + 2], 0);
		}
	}

	@Test
	public void radarResponse() throws IOException {
		RadarResponse r = client.getRadarResponse(0, 1, 4, 3, new Vector3D(0, 0, 100), new Vector3D(0, 0, -5),
				SQRT_HALF, 0, SQRT_HALF, 0, 1, 10, 2, 105, 5);
		assertEquals(0, r.status);
		assertEquals(4, r.range_count);
		assertEquals(3, r.speed_count);
		assertEquals(85, r.range_minimum, 1e-4);
		assertEquals(1, r.total_value, 0);
		assertEquals(12, r.data.length);
		for (int i = 0; i < r.data.length; i++)
			assertEquals(i == 1 * 3 + 1 ? 1 : 0, r.data[i], 0);

		// Flipping the sign of the third quaternion component gives status 1 and an empty
		// response.
		r = client.getRadarResponse(0, 1, 4, 3, new Vector3D(0, 0, 100), new Vector3D(0, 0, -5), SQRT_HALF, 0,
				-SQRT_HALF, 0, 1, 10, 2, 105, 5);
		assertEquals(1, r.status);
		assertEquals(0, r.total_value, 0);
	}

	@Test
	public void objectPoseMovesItsFrames() throws IOException {
		// The quaternion (sqrt(0.5), 0, 0, sqrt(0.5)) is a quarter turn.
		client.setObjectPositionAttitude(1, 1, 2, 3, Math.sqrt(0.5), 0, 0, Math.sqrt(0.5));
		Vector frames = client.getFrames(1);
		assertEquals(2, frames.size());
		assertEquals("sensor", ((FrameListEntry) frames.get(1)).name);
		assertEquals(2, ((FrameListEntry) frames.get(1)).id);
		// Frame 2 sits one unit above the object at (1, 2, 4), followed by a 3x3 matrix for a
		// quarter turn about z.
		assertArrayEquals(new double[] { 1, 2, 4, 0, -1, 0, 1, 0, 0, 0, 0, 1 }, client.getFrame(1, 2), 1e-9);
		assertArrayEquals(new double[] { 1, 2, 3, Math.PI / 2, 0, 0 }, client.getFrameAsRadians(1, 1), 1e-9);
	}

	@Test
	public void jointConfigRoundTrip() throws IOException {
		Vector joints = client.getJoints(1);
		assertEquals(2, joints.size());
		JointListEntry tilt = (JointListEntry) joints.get(1);
		assertEquals("tilt", tilt.name);
		double config[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// The id comes from the joint list, and the next line reads that joint back as id 2.
		client.setJointConfig(1, tilt.id, config);
		assertArrayEquals(config, client.getJointConfig(1, 2), 0);
		// Joint 1 still reads nine zeros, so setting one joint leaves the others alone.
		assertArrayEquals(new double[9], client.getJointConfig(1, 1), 0);
	}

	@Test
	public void settersKeepTheConnectionInStep() throws IOException {
		client.setAmbientLight(0.1f, 0.2f, 0.3f);
		client.setSunColour(1, 1, 0.9f);
		client.setSkyType(2);
		client.setBoulderView(1, true);
		client.setSurfaceView(1, true, false);
		client.setObjectView(1, 3);
		client.setSunByDegrees(1.5e11, 30, 45);
		client.setSunByRadians(1.5e11, 0.5, 0.7);
		client.setSecondaryByDegrees(3.8e8, 10, 20);
		client.setSecondaryByRadians(3.8e8, 0.1, 0.2);
		client.setStarQuaternion(1, 0, 0, 0);
		client.setStarMagnitudes(6.5);
		client.setGlobalTime(12.5);
		CornerCube cube = new CornerCube();
		cube.position = new Vector3D(1, 2, 3);
		cube.normal = new Vector3D(0, 0, 1);
		cube.radius = 0.05f;
		client.setCornerCubes(new CornerCube[] { cube, cube });
		client.setCornerCubeAttitude(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		byte data[] = { 42 };
		// The echo only matches if every setter above consumed its own reply.
		assertArrayEquals(data, client.echo(data));
	}

	@Test
	public void refusalsAndStrayRepliesThrow() throws IOException {
		try {
			client.getJoints(99);
			fail();
		} catch (IOException e) {
			// The server's error code appears in brackets before its message.
			assertEquals("[3] Error from server: no such object, joint or frame: 99, 1", e.getMessage());
		}
		sock.close();
		// A fresh connection starts with no replies pending.
		client = new ClientConnection(sock = new Socket("127.0.0.1", port));
		// Sending the sky-type request by hand leaves its OKAY reply unread, so expecting an image
		// reply must fail.
		PanguNetworkIO.writeLong(client.getOutputStream(), client.MSG_SET_SKY_TYPE);
		PanguNetworkIO.writeLong(client.getOutputStream(), 2);
		try {
			client.expect(client.MSG_IMAGE);
			fail();
		} catch (IOException e) {
			assertEquals("received message type " + client.MSG_OKAY + " when expecting type " + client.MSG_IMAGE,
					e.getMessage());
		}
	}

	@Test
	public void startsWithTheChosenVersion() throws IOException {
		// After stop the stub still accepts new connections on the same port.
		client.stop();
		try (Socket refused = new Socket("127.0.0.1", port)) {
			// An unsupported version makes the constructor throw error code 1 from the server.
			new ClientConnection(refused, 300);
			fail();
		} catch (IOException e) {
			assertEquals("[1] Error from server: unsupported protocol version 300", e.getMessage());
		}
		// Assigned to sock so close() shuts this connection.
		client = new ClientConnection(sock = new Socket("127.0.0.1", port), 258);
		byte data[] = { 7 };
		assertArrayEquals(data, client.echo(data));
	}

	/**
	 * Invalid results are also expected to carry the value 0.
	 */
	private static void assertElevation(double value, boolean valid, ValidElevation e) {
		assertEquals(valid, e.valid);
		assertEquals(value, e.value, 1e-3);
	}
}
