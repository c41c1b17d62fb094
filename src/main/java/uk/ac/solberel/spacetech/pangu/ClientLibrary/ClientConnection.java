/*
 * Runs a binary request/reply protocol over one socket with a server that renders images and
 * answers terrain, lidar and radar queries. Construction wraps both socket streams and performs a
 * version handshake. After that, every request method writes an integer message code and its
 * payload into a buffered output stream. It then calls expect, which flushes, reads the reply code
 * and either returns or throws, and the method reads the reply payload in a fixed field order.
 * Most public overloads funnel into a few core requests and into the sendTriple, sendQuaternion
 * and sendViewpoint helpers. The two streams are shared, unsynchronized state, so each call must
 * finish reading its reply before the next request starts.
 */
package uk.ac.solberel.spacetech.pangu.ClientLibrary;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public class ClientConnection {
	/**
	 * Wraps the socket streams and immediately handshakes with the default version, so a
	 * constructed object is already talking to the server. If the server rejects the version,
	 * expect throws and construction fails. The output side is buffered, which is why every
	 * exchange relies on expect or stop to flush it.
	 */
	public ClientConnection(Socket s) throws IOException {
		sock = s;
		din = new DataInputStream(sock.getInputStream());
		dout = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		start();
	}

	/**
	 * Same as the one-argument constructor, but announces the caller's protocol version instead of
	 * the default. A version the server refuses surfaces as an IOException from the handshake.
	 */
	public ClientConnection(Socket s, int ver) throws IOException {
		sock = s;
		din = new DataInputStream(sock.getInputStream());
		dout = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		start(ver);
	}

	/**
	 * Returns the input stream shared with every request method. Reading from it outside a
	 * request/reply pair moves the stream position and desynchronizes every later reply.
	 */
	public DataInputStream getInputStream() {
		return din;
	}

	/**
	 * Returns the buffered output stream. Bytes written here only reach the server when something
	 * flushes it, such as the next expect or stop.
	 */
	public DataOutputStream getOutputStream() {
		return dout;
	}

	/**
	 * Handshake: the client's version number is the first value sent on the connection, and the
	 * server must answer MSG_OKAY before any other request is made.
	 */
	public void start() throws IOException {
		// Each timer is stopped only on the success path; an IOException thrown by expect or a
		// read skips timer.stop().
		ProtocolTimer timer = new ProtocolTimer("start");
		PanguNetworkIO.writeLong(dout, 261); // default protocol version
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * ver is written unchecked; the server's reply decides whether it is acceptable.
	 */
	public void start(int ver) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("start");
		PanguNetworkIO.writeLong(dout, ver);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Flushes explicitly because no reply is awaited, so expect never runs to push the buffer out.
	 * The socket itself is left open.
	 */
	public void stop() throws IOException {
		PanguNetworkIO.writeLong(dout, MSG_GOODBYE);
		dout.flush();
	}

	/**
	 * Shared reply check called after every request is written. The flush must come first:
	 * requests sit in the BufferedOutputStream, and without it the server never sees them while
	 * the blocking readLong below waits forever.
	 */
	public void expect(int msg_type) throws IOException {
		dout.flush();
		int msg = PanguNetworkIO.readLong(din);
		// On a match nothing more is read; the caller consumes the reply payload itself.
		if (msg == msg_type) {
			return;
		}

		// An error reply carries an integer code and a text message, both consumed before throwing
		// so no error bytes stay in the stream. For example, code 3 with text "bad" yields the
		// message "[3] Error from server: bad", printed to stderr and placed in the exception.
		if (msg == MSG_ERROR) {
			int ecode = PanguNetworkIO.readLong(din);
			String etext = PanguNetworkIO.readString(din);
			System.err.print("[" + ecode + "] ");
			System.err.println("Error from server: " + etext);
			throw new IOException("[" + ecode + "] Error from server: " + etext);
		}
		// Any other code means the reply does not belong to this request. Its payload, if any, is
		// left unread, so the stream position is unknown once this exception is thrown.
		System.err.print("[-] Error: received message type ");
		System.err.print(msg + " when expecting type " + msg_type);
		System.err.println(".");
		throw new IOException("received message type " + msg + " when expecting type " + msg_type);
	}

	/**
	 * Sends the code alone, so the image uses whatever viewpoint the server already holds. The
	 * reply is MSG_IMAGE followed by a length-prefixed byte block read by readImageData.
	 */
	public byte[] getImage() throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getImage");
		PanguNetworkIO.writeLong(dout, MSG_GET_IMAGE);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * Narrows the vector components to float so the single-precision degrees message is used; any
	 * precision beyond float is lost.
	 */
	public byte[] getImageByDegrees(Vector3D v, float y, float p, float r) throws IOException {
		return getImageByDegrees((float) v.i, (float) v.j, (float) v.k, y, p, r);
	}

	/**
	 * Keeps the components as doubles, which selects the double-precision degrees message.
	 */
	public byte[] getImageByDegrees(Vector3D v, double y, double p, double r) throws IOException {
		return getImageByDegrees(v.i, v.j, v.k, y, p, r);
	}

	/**
	 * Radians have only a double-precision message; no float radians form exists.
	 */
	public byte[] getImageByRadians(Vector3D v, double y, double p, double r) throws IOException {
		return getImageByRadians(v.i, v.j, v.k, y, p, r);
	}

	/**
	 * Behaves exactly like the float degrees form with a vector position.
	 */
	public byte[] getImage(Vector3D v, float y, float p, float r) throws IOException {
		return getImageByDegrees((float) v.i, (float) v.j, (float) v.k, y, p, r);
	}

	/**
	 * Sends the _S code followed by six floats through the float sendViewpoint: three position
	 * values, then three angles. The server relies on the code to know the payload width, so the
	 * code and the sendViewpoint overload must always match.
	 */
	public byte[] getImageByDegrees(float x, float y, float z, float yw, float pt, float rl)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getImageByDegrees");
		PanguNetworkIO.writeLong(dout, MSG_GET_VIEWPOINT_BY_DEGREES_S);
		sendViewpoint(x, y, z, yw, pt, rl);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * Double-precision counterpart: the _D code is followed by six doubles from the double
	 * sendViewpoint.
	 */
	public byte[] getImageByDegrees(double x, double y, double z, double yw, double pt, double rl)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getImageByDegrees");
		PanguNetworkIO.writeLong(dout, MSG_GET_VIEWPOINT_BY_DEGREES_D);
		sendViewpoint(x, y, z, yw, pt, rl);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * Same six-double layout as the double degrees form; only the message code tells the server
	 * the angles are in radians.
	 */
	public byte[] getImageByRadians(double x, double y, double z, double yw, double pt, double rl)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getImageByRadians");
		PanguNetworkIO.writeLong(dout, MSG_GET_VIEWPOINT_BY_RADIANS);
		sendViewpoint(x, y, z, yw, pt, rl);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * Plain getImage with six floats defaults to degrees.
	 */
	public byte[] getImage(float x, float y, float z, float yw, float pt, float rl)
			throws IOException {
		return getImageByDegrees(x, y, z, yw, pt, rl);
	}

	/**
	 * Payload is a float position triple followed by four float quaternion components, matching
	 * the _S quaternion code.
	 */
	public byte[] getImageByQuaternion(float x, float y, float z, float a, float b, float c, float d)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getImageByQuaternion");
		PanguNetworkIO.writeLong(dout, MSG_GET_VIEWPOINT_BY_QUATERNION_S);
		sendViewpoint(x, y, z, a, b, c, d);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * Double counterpart: seven doubles after the _D quaternion code.
	 */
	public byte[] getImageByQuaternion(double x, double y, double z, double a, double b, double c,
			double d) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getImageByQuaternion");
		PanguNetworkIO.writeLong(dout, MSG_GET_VIEWPOINT_BY_QUATERNION_D);
		sendViewpoint(x, y, z, a, b, c, d);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * The seven-float getImage overload means quaternion, while the six-float one means degrees;
	 * the argument count alone picks the orientation form.
	 */
	public byte[] getImage(float x, float y, float z, float a, float b, float c, float d)
			throws IOException {
		return getImageByQuaternion(x, y, z, a, b, c, d);
	}

	/**
	 * The setViewpoint family mirrors the getImage family's codes and payloads. The difference is
	 * that the server answers MSG_OKAY with no image, and a later no-argument getImage sends no
	 * viewpoint of its own.
	 */
	public void setViewpointByDegrees(Vector3D v, float y, float p, float r) throws IOException {
		setViewpointByDegrees((float) v.i, (float) v.j, (float) v.k, y, p, r);
	}

	public void setViewpointByDegrees(Vector3D v, double y, double p, double r) throws IOException {
		setViewpointByDegrees(v.i, v.j, v.k, y, p, r);
	}

	public void setViewpointByRadians(Vector3D v, double y, double p, double r) throws IOException {
		setViewpointByRadians(v.i, v.j, v.k, y, p, r);
	}

	public void setViewpoint(Vector3D v, float y, float p, float r) throws IOException {
		setViewpointByDegrees((float) v.i, (float) v.j, (float) v.k, y, p, r);
	}

	/**
	 * Same float six-value payload as getImageByDegrees, but the reply carries no payload beyond
	 * MSG_OKAY.
	 */
	public void setViewpointByDegrees(float x, float y, float z, float yw, float pt, float rl)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setViewpointByDegrees");
		PanguNetworkIO.writeLong(dout, MSG_SET_VIEWPOINT_BY_DEGREES_S);
		sendViewpoint(x, y, z, yw, pt, rl);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Double degrees form; it pairs the _D code with six doubles.
	 */
	public void setViewpointByDegrees(double x, double y, double z, double yw, double pt, double rl)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setViewpointByDegrees");
		PanguNetworkIO.writeLong(dout, MSG_SET_VIEWPOINT_BY_DEGREES_D);
		sendViewpoint(x, y, z, yw, pt, rl);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Radians are sent as doubles only, after their own code.
	 */
	public void setViewpointByRadians(double x, double y, double z, double yw, double pt, double rl)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setViewpointByRadians");
		PanguNetworkIO.writeLong(dout, MSG_SET_VIEWPOINT_BY_RADIANS);
		sendViewpoint(x, y, z, yw, pt, rl);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Defaults to degrees with float precision.
	 */
	public void setViewpoint(float x, float y, float z, float yw, float pt, float rl)
			throws IOException {
		setViewpointByDegrees(x, y, z, yw, pt, rl);
	}

	/**
	 * Float position and quaternion after the _S quaternion code.
	 */
	public void setViewpointByQuaternion(float x, float y, float z, float a, float b, float c,
			float d) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setViewpointByQuaternion");
		PanguNetworkIO.writeLong(dout, MSG_SET_VIEWPOINT_BY_QUATERNION_S);
		sendViewpoint(x, y, z, a, b, c, d);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Double position and quaternion after the _D quaternion code.
	 */
	public void setViewpointByQuaternion(double x, double y, double z, double a, double b, double c,
			double d) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setViewpointByQuaternion");
		PanguNetworkIO.writeLong(dout, MSG_SET_VIEWPOINT_BY_QUATERNION_D);
		sendViewpoint(x, y, z, a, b, c, d);
		expect(MSG_OKAY);
		timer.stop();
	}

	public void setViewpoint(float x, float y, float z, float a, float b, float c, float d)
			throws IOException {
		setViewpointByQuaternion(x, y, z, a, b, c, d);
	}

	/**
	 * Reply is MSG_FLOAT, then the value and a validity flag. Both are read even when the point is
	 * invalid, so the stream stays aligned.
	 */
	public ValidElevation getElevation() throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getElevation");
		PanguNetworkIO.writeLong(dout, MSG_GET_ELEVATION);
		expect(MSG_FLOAT);
		float value = PanguNetworkIO.readFloat(din);
		boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
		timer.stop();
		return new ValidElevation(value, valid);
	}

	/**
	 * Request: count, then each position as three floats, with doubles narrowed because the float
	 * sendTriple is chosen by the casts. An empty array sends a count of 0.
	 */
	public ValidElevation[] getElevations(Vector3D posv[]) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getElevations");
		PanguNetworkIO.writeLong(dout, MSG_GET_ELEVATIONS);
		PanguNetworkIO.writeLong(dout, posv.length);
		for (int i = 0; i < posv.length; i++)
			sendTriple((float) posv[i].i, (float) posv[i].j, (float) posv[i].k);
		expect(MSG_FLOAT_ARRAY);
		// The result array is sized from the server's count, not from posv.length.
		int nelts = PanguNetworkIO.readLong(din);
		ValidElevation result[] = new ValidElevation[nelts];
		for (int i = 0; i < nelts; i++) {
			float el = PanguNetworkIO.readFloat(din);
			boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
			result[i] = new ValidElevation(el, valid);
		}
		timer.stop();
		return result;
	}

	/**
	 * The direction is sent as three floats. The reply is three float coordinates plus a validity
	 * flag, wrapped with the flag in ValidPoint.
	 */
	public ValidPoint getPoint(Vector3D dir) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getPoint");
		PanguNetworkIO.writeLong(dout, MSG_GET_POINT);
		sendTriple((float) dir.i, (float) dir.j, (float) dir.k);
		expect(MSG_3D_POINT);
		float px = PanguNetworkIO.readFloat(din);
		float py = PanguNetworkIO.readFloat(din);
		float pz = PanguNetworkIO.readFloat(din);
		boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
		timer.stop();
		return new ValidPoint(new Vector3D(px, py, pz), valid);
	}

	/**
	 * Batch form: a count, then one float triple per direction. The reply count sizes the result,
	 * and each entry carries its own validity flag.
	 */
	public ValidPoint[] getPoints(Vector3D dirv[]) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getPoints");
		PanguNetworkIO.writeLong(dout, MSG_GET_POINTS);
		PanguNetworkIO.writeLong(dout, dirv.length);
		for (int i = 0; i < dirv.length; i++)
			sendTriple((float) dirv[i].i, (float) dirv[i].j, (float) dirv[i].k);
		expect(MSG_3D_POINT_ARRAY);
		int nelts = PanguNetworkIO.readLong(din);
		ValidPoint result[] = new ValidPoint[nelts];
		for (int i = 0; i < nelts; i++) {
			float px = PanguNetworkIO.readFloat(din);
			float py = PanguNetworkIO.readFloat(din);
			float pz = PanguNetworkIO.readFloat(din);
			boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
			result[i] = new ValidPoint(new Vector3D(px, py, pz), valid);
		}
		timer.stop();
		return result;
	}

	/**
	 * The 2D position goes out through sendDouble, which writes two floats. The reply has the same
	 * four-field layout as getPoint.
	 */
	public ValidPoint lookupPoint(Vector2D pos) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("lookupPoint");
		PanguNetworkIO.writeLong(dout, MSG_LOOKUP_POINT);
		sendDouble((float) pos.i, (float) pos.j);
		expect(MSG_3D_POINT);
		float px = PanguNetworkIO.readFloat(din);
		float py = PanguNetworkIO.readFloat(din);
		float pz = PanguNetworkIO.readFloat(din);
		boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
		timer.stop();
		return new ValidPoint(new Vector3D(px, py, pz), valid);
	}

	/**
	 * Batch form of lookupPoint: a count, then float pairs. The reply count, not posv.length,
	 * sizes the result.
	 */
	public ValidPoint[] lookupPoints(Vector2D posv[]) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("lookupPoints");
		PanguNetworkIO.writeLong(dout, MSG_LOOKUP_POINTS);
		PanguNetworkIO.writeLong(dout, posv.length);
		for (int i = 0; i < posv.length; i++)
			sendDouble((float) posv[i].i, (float) posv[i].j);
		expect(MSG_3D_POINT_ARRAY);
		int nelts = PanguNetworkIO.readLong(din);
		ValidPoint result[] = new ValidPoint[nelts];
		for (int i = 0; i < nelts; i++) {
			float px = PanguNetworkIO.readFloat(din);
			float py = PanguNetworkIO.readFloat(din);
			float pz = PanguNetworkIO.readFloat(din);
			boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
			result[i] = new ValidPoint(new Vector3D(px, py, pz), valid);
		}
		timer.stop();
		return result;
	}

	/**
	 * Sends a length and the bytes, then reads back the server's copy. The assert runs only with
	 * assertions enabled; otherwise the result is sized by whatever count the server returns.
	 */
	public byte[] echo(byte data[]) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("echo");
		PanguNetworkIO.writeLong(dout, MSG_ECHO);
		PanguNetworkIO.writeLong(dout, data.length);
		PanguNetworkIO.writeBytes(dout, data, 0, data.length);
		expect(MSG_ECHO_REPLY);
		int nelts = PanguNetworkIO.readLong(din);
		assert (nelts == data.length);
		byte result[] = new byte[nelts];
		PanguNetworkIO.readBytes(din, result, 0, nelts);
		timer.stop();
		return result;
	}

	/**
	 * The wire order differs from the parameter order. It is four integer counts, the four bin
	 * size and centre floats, origin and velocity triples, the quaternion, the beam width, then 13
	 * zero spare values. Reordering any of these misaligns the server's parse.
	 */
	public RadarResponse getRadarResponse(int flags, int nsamples, int nrbins, int nsbins,
			Vector3D origin, Vector3D vel, float q0, float q1, float q2, float q3, float beam_width,
			float rbsize, float sbsize, float rcentre, float scentre) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getRadarResponse");
		PanguNetworkIO.writeLong(dout, MSG_GET_RADAR_RESPONSE);
		PanguNetworkIO.writeLong(dout, flags);
		PanguNetworkIO.writeLong(dout, nsamples);
		PanguNetworkIO.writeLong(dout, nrbins);
		PanguNetworkIO.writeLong(dout, nsbins);
		PanguNetworkIO.writeFloat(dout, rbsize);
		PanguNetworkIO.writeFloat(dout, sbsize);
		PanguNetworkIO.writeFloat(dout, rcentre);
		PanguNetworkIO.writeFloat(dout, scentre);
		sendTriple((float) origin.i, (float) origin.j, (float) origin.k);
		sendTriple((float) vel.i, (float) vel.j, (float) vel.k);
		sendQuaternion(q0, q1, q2, q3);
		PanguNetworkIO.writeFloat(dout, beam_width);
		for (int i = 0; i < 13; i++)
			PanguNetworkIO.writeLong(dout, 0); // Spare
		expect(MSG_RADAR_RESPONSE);
		RadarResponse result = new RadarResponse();
		// Counts and status arrive as unsigned values and are narrowed to int.
		result.status = (int) PanguNetworkIO.readULong(din);
		result.maximum_value = PanguNetworkIO.readFloat(din);
		result.total_value = PanguNetworkIO.readFloat(din);
		result.range_offset = PanguNetworkIO.readFloat(din);
		result.speed_offset = PanguNetworkIO.readFloat(din);
		result.range_bin_size = PanguNetworkIO.readFloat(din);
		result.speed_bin_size = PanguNetworkIO.readFloat(din);
		result.range_minimum = PanguNetworkIO.readFloat(din);
		result.range_maximum = PanguNetworkIO.readFloat(din);
		result.speed_minimum = PanguNetworkIO.readFloat(din);
		result.speed_maximum = PanguNetworkIO.readFloat(din);
		result.samples_used = (int) PanguNetworkIO.readULong(din);
		result.range_count = (int) PanguNetworkIO.readULong(din);
		result.speed_count = (int) PanguNetworkIO.readULong(din);
		// Ten spare reply values are read and dropped so the data block starts at the right place.
		for (int i = 0; i < 10; i++)
			PanguNetworkIO.readULong(din); // spare
		// data is one flat array of range_count × speed_count floats in arrival order; for
		// example, 4 range bins by 3 speed bins gives 12 values.
		int nrelts = result.range_count;
		int nselts = result.speed_count;
		result.data = new float[nrelts * nselts];
		for (int i = 0; i < nrelts * nselts; i++)
			result.data[i] = PanguNetworkIO.readFloat(din);
		timer.stop();
		return result;
	}

	/**
	 * The object id is sent unsigned, then position and quaternion as seven doubles written
	 * inline, in the same order the double sendQuaternion would use.
	 */
	public void setObjectPositionAttitude(long obj, double x, double y, double z, double q0,
			double q1, double q2, double q3) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setObjectPositionAttitude");
		PanguNetworkIO.writeLong(dout, MSG_SET_OBJECT_POSITION_ATTITUDE);
		PanguNetworkIO.writeULong(dout, obj);
		PanguNetworkIO.writeDouble(dout, x);
		PanguNetworkIO.writeDouble(dout, y);
		PanguNetworkIO.writeDouble(dout, z);
		PanguNetworkIO.writeDouble(dout, q0);
		PanguNetworkIO.writeDouble(dout, q1);
		PanguNetworkIO.writeDouble(dout, q2);
		PanguNetworkIO.writeDouble(dout, q3);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Returns a raw Vector of JointListEntry. The entry count arrives unsigned, and each entry is
	 * read as id, name, type in that order.
	 */
	public Vector getJoints(long obj) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getJoints");
		PanguNetworkIO.writeLong(dout, MSG_GET_JOINTS);
		PanguNetworkIO.writeULong(dout, obj);
		expect(MSG_JOINT_LIST);
		Vector result = new Vector();
		long n = PanguNetworkIO.readULong(din);
		for (int i = 0; i < n; i++) {
			JointListEntry entry = new JointListEntry();
			entry.id = PanguNetworkIO.readULong(din);
			entry.name = PanguNetworkIO.readString(din);
			entry.type = PanguNetworkIO.readULong(din);
			result.add(entry);
		}
		timer.stop();
		return result;
	}

	/**
	 * The reply is an element count, then nine value/flag pairs whose flags are read and dropped.
	 * The loop always reads nine pairs; n is checked only by the assert.
	 */
	public double[] getJointConfig(long obj, long joint) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getJointConfig");
		PanguNetworkIO.writeLong(dout, MSG_GET_JOINT_CONFIG);
		PanguNetworkIO.writeULong(dout, obj);
		PanguNetworkIO.writeULong(dout, joint);
		expect(MSG_DOUBLE_ARRAY);

		double[] result = new double[9];
		long n; // Number of elements
		n = PanguNetworkIO.readULong(din);
		assert n == 9;
		for (int i = 0; i < 9; i++) {
			result[i] = PanguNetworkIO.readDouble(din);
			PanguNetworkIO.readBoolean(din);
		}
		timer.stop();
		return result;
	}

	/**
	 * config must hold at least nine values, because the loop indexes 0 to 8 whatever its length.
	 * Each value is sent with a true flag, mirroring the pairs read in getJointConfig.
	 */
	public void setJointConfig(long obj, long joint, double[] config) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setJointConfig");
		long n = config.length;
		assert n == 9;
		PanguNetworkIO.writeLong(dout, MSG_SET_JOINT_CONFIG);
		PanguNetworkIO.writeULong(dout, obj);
		PanguNetworkIO.writeULong(dout, joint);
		PanguNetworkIO.writeULong(dout, n);
		for (int i = 0; i < 9; i++) {
			PanguNetworkIO.writeDouble(dout, config[i]);
			PanguNetworkIO.writeBoolean(dout, true);
		}
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Reads an unsigned count, then id and name for each frame, into a raw Vector of
	 * FrameListEntry.
	 */
	public Vector getFrames(long obj) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getFrames");
		PanguNetworkIO.writeLong(dout, MSG_GET_FRAMES);
		PanguNetworkIO.writeULong(dout, obj);
		expect(MSG_FRAME_LIST);
		Vector result = new Vector();
		long n = PanguNetworkIO.readULong(din);
		for (int i = 0; i < n; i++) {
			FrameListEntry entry = new FrameListEntry();
			entry.id = PanguNetworkIO.readULong(din);
			entry.name = PanguNetworkIO.readString(din);
			result.add(entry);
		}
		timer.stop();
		return result;
	}

	/**
	 * Same pair layout as getJointConfig, but twelve value/flag pairs.
	 */
	public double[] getFrame(long obj, long frame) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getFrame");
		PanguNetworkIO.writeLong(dout, MSG_GET_FRAME);
		PanguNetworkIO.writeULong(dout, obj);
		PanguNetworkIO.writeULong(dout, frame);
		expect(MSG_DOUBLE_ARRAY);

		double[] result = new double[12];
		long n; // Number of elements
		n = PanguNetworkIO.readULong(din);
		assert n == 12;
		for (int i = 0; i < 12; i++) {
			result[i] = PanguNetworkIO.readDouble(din);
			PanguNetworkIO.readBoolean(din);
		}
		timer.stop();
		return result;
	}

	/**
	 * Six value/flag pairs, with the flags discarded.
	 */
	public double[] getFrameAsRadians(long obj, long frame) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getFrameAsRadians");
		PanguNetworkIO.writeLong(dout, MSG_GET_FRAME_AS_RADIANS);
		PanguNetworkIO.writeULong(dout, obj);
		PanguNetworkIO.writeULong(dout, frame);
		expect(MSG_DOUBLE_ARRAY);

		double[] result = new double[6];
		long n; // Number of elements
		n = PanguNetworkIO.readULong(din);
		assert n == 6;
		for (int i = 0; i < 6; i++) {
			result[i] = PanguNetworkIO.readDouble(din);
			PanguNetworkIO.readBoolean(din);
		}
		timer.stop();
		return result;
	}

	/**
	 * Delegates to getFrameAsRadians, so both send the same request.
	 */
	public double[] getFrameViewpointByAngle(long obj, long frame) throws IOException {
		return getFrameAsRadians(obj, frame);
	}

	/**
	 * The doBoulders flag precedes the two float coordinates. The reply is the usual value plus
	 * validity flag.
	 */
	public ValidElevation getSurfaceElevation(boolean doBoulders, float x, float y)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getSurfaceElevation");
		PanguNetworkIO.writeLong(dout, MSG_GET_SURFACE_ELEVATION);
		PanguNetworkIO.writeBoolean(dout, doBoulders);
		PanguNetworkIO.writeFloat(dout, x);
		PanguNetworkIO.writeFloat(dout, y);
		expect(MSG_FLOAT);
		float result = PanguNetworkIO.readFloat(din);
		boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
		timer.stop();
		return new ValidElevation(result, valid);
	}

	/**
	 * Batch form: the flag, a count, then float pairs written inline, in the same layout
	 * sendDouble would give.
	 */
	public ValidElevation[] getSurfaceElevations(boolean doBoulders, Vector2D posv[])
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getSurfaceElevations");
		PanguNetworkIO.writeLong(dout, MSG_GET_SURFACE_ELEVATIONS);
		PanguNetworkIO.writeBoolean(dout, doBoulders);
		PanguNetworkIO.writeLong(dout, posv.length);
		for (int i = 0; i < posv.length; i++) {
			PanguNetworkIO.writeFloat(dout, (float) posv[i].i);
			PanguNetworkIO.writeFloat(dout, (float) posv[i].j);
		}
		expect(MSG_FLOAT_ARRAY);
		int nelts = PanguNetworkIO.readLong(din);
		ValidElevation result[] = new ValidElevation[nelts];
		for (int i = 0; i < nelts; i++) {
			float el = PanguNetworkIO.readFloat(din);
			boolean valid = PanguNetworkIO.readBoolean(din); // whether the point is valid
			result[i] = new ValidElevation(el, valid);
		}
		timer.stop();
		return result;
	}

	/**
	 * nx and ny go out as unsigned values between the centre and the spacing and angle floats.
	 */
	public float[][] getSurfacePatch(boolean doBoulders, float cx, float cy, int nx, int ny,
			float d, float theta) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getSurfacePatch");
		PanguNetworkIO.writeLong(dout, MSG_GET_SURFACE_PATCH);
		PanguNetworkIO.writeBoolean(dout, doBoulders);
		PanguNetworkIO.writeFloat(dout, cx);
		PanguNetworkIO.writeFloat(dout, cy);
		PanguNetworkIO.writeULong(dout, nx);
		PanguNetworkIO.writeULong(dout, ny);
		PanguNetworkIO.writeFloat(dout, d);
		PanguNetworkIO.writeFloat(dout, theta);
		expect(MSG_FLOAT_ARRAY);

		// patch is indexed [column][row], while the server sends rows in turn. For nx 3 and ny 2
		// the fill order is [0][0], [1][0], [2][0], [0][1], [1][1], [2][1]. Each value is followed
		// by a flag that is read and dropped.
		float[][] patch = new float[nx][ny];
		long nelements = PanguNetworkIO.readLong(din);
		assert (nelements == nx * ny);
		for (int row = 0; row < ny; row++) {
			for (int col = 0; col < nx; col++) {
				patch[col][row] = PanguNetworkIO.readFloat(din);
				PanguNetworkIO.readBoolean(din);
			}
		}
		timer.stop();
		return patch;
	}

	/**
	 * Offset and scale precede the reply, which is a normal MSG_IMAGE block.
	 */
	public byte[] getRangeImage(float offset, float scale) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getRangeImage");
		PanguNetworkIO.writeLong(dout, MSG_GET_RANGE_IMAGE);
		PanguNetworkIO.writeFloat(dout, offset);
		PanguNetworkIO.writeFloat(dout, scale);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * Code only; the reply is an image block.
	 */
	public byte[] getRangeTexture() throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getRangeTexture");
		PanguNetworkIO.writeLong(dout, MSG_GET_RANGE_TEXTURE);
		expect(MSG_IMAGE);
		byte tmp[] = readImageData();
		timer.stop();
		return tmp;
	}

	/**
	 * Position and direction are sent as float triples. The reply is two floats, range then
	 * cosine, with no validity flag.
	 */
	public LidarPulseResult getLidarPulseResult(Vector3D pos, Vector3D dir) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getLidarPulseResult");
		PanguNetworkIO.writeLong(dout, MSG_GET_LIDAR_PULSE_RESULT);
		sendTriple((float) pos.i, (float) pos.j, (float) pos.k);
		sendTriple((float) dir.i, (float) dir.j, (float) dir.k);
		expect(MSG_LIDAR_PULSE_RESULT);
		float range = PanguNetworkIO.readFloat(din);
		float cos_theta = PanguNetworkIO.readFloat(din);
		timer.stop();
		return new LidarPulseResult(range, cos_theta);
	}

	/**
	 * Request order: a position triple, a quaternion, then six more triples, all as floats in
	 * parameter order.
	 */
	public LidarMeasurement getLidarMeasurement(float px, float py, float pz, float q0, float q1,
			float q2, float q3, float vx, float vy, float vz, float rx, float ry, float rz,
			float ax, float ay, float az, float sx, float sy, float sz, float jx, float jy,
			float jz, float tx, float ty, float tz) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("getLidarMeasurement");
		PanguNetworkIO.writeLong(dout, MSG_GET_LIDAR_MEASUREMENT);
		sendTriple(px, py, pz);
		sendQuaternion(q0, q1, q2, q3);
		sendTriple(vx, vy, vz);
		sendTriple(rx, ry, rz);
		sendTriple(ax, ay, az);
		sendTriple(sx, sy, sz);
		sendTriple(jx, jy, jz);
		sendTriple(tx, ty, tz);
		expect(MSG_LIDAR_MEASUREMENT);
		// got counts the header fields consumed. Twenty named fields are read, then the loop
		// discards spares until 32 have been read. This matches the 20 fields plus 12 zero pads
		// written by setLidarParameters.
		int got = 0;
		LidarParameters params = new LidarParameters();
		params.fx = PanguNetworkIO.readFloat(din);
		got++;
		params.fy = PanguNetworkIO.readFloat(din);
		got++;
		params.nx = PanguNetworkIO.readULong(din);
		got++;
		params.ny = PanguNetworkIO.readULong(din);
		got++;
		params.tx = PanguNetworkIO.readFloat(din);
		got++;
		params.ty = PanguNetworkIO.readFloat(din);
		got++;
		params.n = PanguNetworkIO.readULong(din);
		got++;
		params.m = PanguNetworkIO.readULong(din);
		got++;
		params.type = PanguNetworkIO.readULong(din);
		got++;
		params.flags = PanguNetworkIO.readULong(din);
		got++;
		params.azi = PanguNetworkIO.readFloat(din);
		got++;
		params.ele = PanguNetworkIO.readFloat(din);
		got++;
		params.theta = PanguNetworkIO.readFloat(din);
		got++;
		params.wx = PanguNetworkIO.readFloat(din);
		got++;
		params.wy = PanguNetworkIO.readFloat(din);
		got++;
		params.faz = PanguNetworkIO.readFloat(din);
		got++;
		params.fel = PanguNetworkIO.readFloat(din);
		got++;
		params.toff = PanguNetworkIO.readFloat(din);
		got++;
		params.taz0 = PanguNetworkIO.readFloat(din);
		got++;
		params.tel0 = PanguNetworkIO.readFloat(din);
		got++;
		for (; got < 32; got++)
			PanguNetworkIO.readULong(din);
		// dsize is the byte size of the data block as the server reports it. It is used only to
		// skip surplus bytes.
		long dsize = PanguNetworkIO.readULong(din);
		// Each set bit among the four lowest flag bits adds two samples per point; higher bits are
		// ignored. For example, flags 5 sets bits 1 and 4, giving samplec 4.
		long samplec = 0;
		if ((params.flags & 1) > 0)
			samplec += 2;
		if ((params.flags & 2) > 0)
			samplec += 2;
		if ((params.flags & 4) > 0)
			samplec += 2;
		if ((params.flags & 8) > 0)
			samplec += 2;
		// Worked case: samplec 4, nx 2, n 3, ny 2, m 1 gives 4 × 6 × 2 = 48 floats, read as 192
		// bytes.
		int felts = (int) (samplec * (params.nx * params.n) * (params.ny * params.m));
		byte raw_data[] = new byte[felts * 4];
		PanguNetworkIO.readBytes(din, raw_data, 0, felts * 4);
		float result[] = new float[felts];
		for (int i = 0; i < felts; i++) {
			// Each group of four bytes is assembled with the first byte least significant, then
			// converted through ulong2int and int2float.
			long b0 = PanguNetworkIO.byte2uint(raw_data[4 * i + 0]);
			long b1 = PanguNetworkIO.byte2uint(raw_data[4 * i + 1]);
			long b2 = PanguNetworkIO.byte2uint(raw_data[4 * i + 2]);
			long b3 = PanguNetworkIO.byte2uint(raw_data[4 * i + 3]);
			long lv = (b3 << 24) | (b2 << 16) | (b1 << 8) | (b0);
			int iv = PanguNetworkIO.ulong2int(lv);
			result[i] = PanguNetworkIO.int2float(iv);
		}
		// If the server reports more bytes than the flags imply, the surplus is read and discarded
		// so the next reply starts in the right place. If it reports fewer, no adjustment is made.
		long fsize = felts * 4;
		if (dsize > fsize) {
			int excess = (int) (dsize - fsize);
			byte p[] = new byte[excess];
			PanguNetworkIO.readBytes(din, p, 0, excess);
		}
		timer.stop();
		return new LidarMeasurement(params, result);
	}

	/**
	 * Sends the three float components as one triple.
	 */
	public void setAmbientLight(float r, float g, float b) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setAmbientLight");
		PanguNetworkIO.writeLong(dout, MSG_SET_AMBIENT_LIGHT);
		sendTriple(r, g, b);
		expect(MSG_OKAY);
		timer.stop();
	}

	public void setSunColour(float r, float g, float b) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setSunColour");
		PanguNetworkIO.writeLong(dout, MSG_SET_SUN_COLOUR);
		sendTriple(r, g, b);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Sends the sky type as a single integer.
	 */
	public void setSkyType(int type) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setSkyType");
		PanguNetworkIO.writeLong(dout, MSG_SET_SKY_TYPE);
		PanguNetworkIO.writeLong(dout, type);
		expect(MSG_OKAY);
		timer.stop();
	}

	public void setFieldOfViewByDegrees(float fov) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setFieldOfViewByDegrees");
		PanguNetworkIO.writeLong(dout, MSG_SET_FIELD_OF_VIEW_BY_DEGREES);
		PanguNetworkIO.writeFloat(dout, fov);
		expect(MSG_OKAY);
		timer.stop();
	}

	public void setFieldOfViewByRadians(float fov) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setFieldOfViewByRadians");
		PanguNetworkIO.writeLong(dout, MSG_SET_FIELD_OF_VIEW_BY_RADIANS);
		PanguNetworkIO.writeFloat(dout, fov);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * The untyped form defaults to degrees.
	 */
	public void setFieldOfView(float fov) throws IOException {
		setFieldOfViewByDegrees(fov);
	}

	public void setAspectRatio(float aspect) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setAspectRatio");
		PanguNetworkIO.writeLong(dout, MSG_SET_ASPECT_RATIO);
		PanguNetworkIO.writeFloat(dout, aspect);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * The type integer comes first, then the texture flag.
	 */
	public void setBoulderView(int type, boolean texture) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setBoulderView");
		PanguNetworkIO.writeLong(dout, MSG_SET_BOULDER_VIEW);
		PanguNetworkIO.writeLong(dout, type);
		PanguNetworkIO.writeBoolean(dout, texture);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * The type comes first, then the texture and detail flags, in that order.
	 */
	public void setSurfaceView(int type, boolean texture, boolean detail) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setSurfaceView");
		PanguNetworkIO.writeLong(dout, MSG_SET_SURFACE_VIEW);
		PanguNetworkIO.writeLong(dout, type);
		PanguNetworkIO.writeBoolean(dout, texture);
		PanguNetworkIO.writeBoolean(dout, detail);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * The object id is sent unsigned, before the view type.
	 */
	public void setObjectView(long obj, int type) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setObjectView");
		PanguNetworkIO.writeLong(dout, MSG_SET_OBJECT_VIEW);
		PanguNetworkIO.writeULong(dout, obj);
		PanguNetworkIO.writeLong(dout, type);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Sends radius, azimuth and elevation as doubles; the radians variant differs only in its
	 * code.
	 */
	public void setSunByDegrees(double radius, double azimuth, double elevation)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setSunByDegrees");
		PanguNetworkIO.writeLong(dout, MSG_SET_SUN_BY_DEGREES);
		PanguNetworkIO.writeDouble(dout, radius);
		PanguNetworkIO.writeDouble(dout, azimuth);
		PanguNetworkIO.writeDouble(dout, elevation);
		expect(MSG_OKAY);
		timer.stop();
	}

	public void setSunByRadians(double radius, double azimuth, double elevation)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setSunByRadians");
		PanguNetworkIO.writeLong(dout, MSG_SET_SUN_BY_RADIANS);
		PanguNetworkIO.writeDouble(dout, radius);
		PanguNetworkIO.writeDouble(dout, azimuth);
		PanguNetworkIO.writeDouble(dout, elevation);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * The untyped form defaults to degrees.
	 */
	public void setSunPosition(double radius, double azimuth, double elevation) throws IOException {
		setSunByDegrees(radius, azimuth, elevation);
	}

	/**
	 * Sends the quaternion through the double sendQuaternion, so it goes out as four doubles.
	 */
	public void setStarQuaternion(double q0, double q1, double q2, double q3) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setStarQuaternion");
		PanguNetworkIO.writeLong(dout, MSG_SET_STAR_QUATERNION);
		sendQuaternion(q0, q1, q2, q3);
		expect(MSG_OKAY);
		timer.stop();
	}

	public void setStarMagnitudes(double m) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setStarMagnitudes");
		PanguNetworkIO.writeLong(dout, MSG_SET_STAR_MAGNITUDES);
		PanguNetworkIO.writeDouble(dout, m);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Same three-double layout as the sun setters, under its own codes.
	 */
	public void setSecondaryByDegrees(double radius, double azimuth, double elevation)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setSecondaryByDegrees");
		PanguNetworkIO.writeLong(dout, MSG_SET_SECONDARY_BY_DEGREES);
		PanguNetworkIO.writeDouble(dout, radius);
		PanguNetworkIO.writeDouble(dout, azimuth);
		PanguNetworkIO.writeDouble(dout, elevation);
		expect(MSG_OKAY);
		timer.stop();
	}

	public void setSecondaryByRadians(double radius, double azimuth, double elevation)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setSecondaryByRadians");
		PanguNetworkIO.writeLong(dout, MSG_SET_SECONDARY_BY_RADIANS);
		PanguNetworkIO.writeDouble(dout, radius);
		PanguNetworkIO.writeDouble(dout, azimuth);
		PanguNetworkIO.writeDouble(dout, elevation);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * The untyped form defaults to degrees.
	 */
	public void setSecondaryPosition(double radius, double azimuth, double elevation)
			throws IOException {
		setSecondaryByDegrees(radius, azimuth, elevation);
	}

	/**
	 * Sends the time as a single double.
	 */
	public void setGlobalTime(double t) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setGlobalTime");
		PanguNetworkIO.writeLong(dout, MSG_SET_GLOBAL_TIME);
		PanguNetworkIO.writeDouble(dout, t);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Field order and widths must match the read order in getLidarMeasurement. After the 20
	 * fields, twelve zero values pad the block to 32 fields.
	 */
	public void setLidarParameters(LidarParameters p) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setLidarParameters");
		PanguNetworkIO.writeLong(dout, MSG_SET_LIDAR_PARAMETERS);
		PanguNetworkIO.writeFloat(dout, p.fx);
		PanguNetworkIO.writeFloat(dout, p.fy);
		PanguNetworkIO.writeULong(dout, p.nx);
		PanguNetworkIO.writeULong(dout, p.ny);
		PanguNetworkIO.writeFloat(dout, p.tx);
		PanguNetworkIO.writeFloat(dout, p.ty);
		PanguNetworkIO.writeULong(dout, p.n);
		PanguNetworkIO.writeULong(dout, p.m);
		PanguNetworkIO.writeULong(dout, p.type);
		PanguNetworkIO.writeULong(dout, p.flags);
		PanguNetworkIO.writeFloat(dout, p.azi);
		PanguNetworkIO.writeFloat(dout, p.ele);
		PanguNetworkIO.writeFloat(dout, p.theta);
		PanguNetworkIO.writeFloat(dout, p.wx);
		PanguNetworkIO.writeFloat(dout, p.wy);
		PanguNetworkIO.writeFloat(dout, p.faz);
		PanguNetworkIO.writeFloat(dout, p.fel);
		PanguNetworkIO.writeFloat(dout, p.toff);
		PanguNetworkIO.writeFloat(dout, p.taz0);
		PanguNetworkIO.writeFloat(dout, p.tel0);
		for (int i = 0; i < 12; i++)
			PanguNetworkIO.writeULong(dout, 0L);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Header: cube count, format 0, then the payload byte size, which is seven floats of four
	 * bytes per cube; two cubes give 56. Each cube then follows as position, normal and radius.
	 * Codes here go out through writeULong.
	 */
	public void setCornerCubes(CornerCube cubes[]) throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setCornerCubes");
		long nc = cubes.length;
		long fmt = 0;
		long siz = 7 * nc * 4;
		PanguNetworkIO.writeULong(dout, MSG_SET_CORNER_CUBES);
		PanguNetworkIO.writeULong(dout, nc);
		PanguNetworkIO.writeULong(dout, fmt);
		PanguNetworkIO.writeULong(dout, siz);
		for (int i = 0; i < nc; i++) {
			Vector3D p = cubes[i].position;
			Vector3D n = cubes[i].normal;
			sendTriple((float) p.i, (float) p.j, (float) p.k);
			sendTriple((float) n.i, (float) n.j, (float) n.k);
			PanguNetworkIO.writeFloat(dout, cubes[i].radius);
		}
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * The quaternion comes first, then three float triples in parameter order.
	 */
	public void setCornerCubeAttitude(float q0, float q1, float q2, float q3, float rx, float ry,
			float rz, float ax, float ay, float az, float jx, float jy, float jz)
			throws IOException {
		ProtocolTimer timer = new ProtocolTimer("setCornerCubeAttitude");
		PanguNetworkIO.writeULong(dout, MSG_SET_CORNER_CUBE_ATTITUDE);
		sendQuaternion(q0, q1, q2, q3);
		sendTriple(rx, ry, rz);
		sendTriple(ax, ay, az);
		sendTriple(jx, jy, jz);
		expect(MSG_OKAY);
		timer.stop();
	}

	/**
	 * Unlike most requests, no timer is used. The server must still acknowledge with MSG_OKAY.
	 */
	public void quitServer() throws IOException {
		PanguNetworkIO.writeULong(dout, MSG_QUIT);
		expect(MSG_OKAY);
	}

	/**
	 * Assumes the reply code was already consumed by expect. It reads a length and exactly that
	 * many bytes; a length of 0 gives an empty array.
	 */
	public byte[] readImageData() throws IOException {
		ProtocolTimer timer = new ProtocolTimer("readImageData");
		int size = PanguNetworkIO.readLong(din);
		byte result[] = new byte[size];
		PanguNetworkIO.readBytes(din, result, 0, size);
		timer.stop();
		return result;
	}

	/**
	 * Position triple first, then the three angles, all as floats.
	 */
	public void sendViewpoint(float x, float y, float z, float yw, float pt, float rl)
			throws IOException {
		sendTriple(x, y, z);
		sendTriple(yw, pt, rl);
	}

	/**
	 * Double version; it pairs with the _D and radians codes.
	 */
	public void sendViewpoint(double x, double y, double z, double yw, double pt, double rl)
			throws IOException {
		sendTriple(x, y, z);
		sendTriple(yw, pt, rl);
	}

	/**
	 * Position triple, then the four quaternion components, as floats.
	 */
	public void sendViewpoint(float x, float y, float z, float a, float b, float c, float d)
			throws IOException {
		sendTriple(x, y, z);
		sendQuaternion(a, b, c, d);
	}

	/**
	 * Position triple and quaternion as doubles.
	 */
	public void sendViewpoint(double x, double y, double z, double a, double b, double c, double d)
			throws IOException {
		sendTriple(x, y, z);
		sendQuaternion(a, b, c, d);
	}

	/**
	 * Overload resolution picks the payload width: float arguments select the float version below,
	 * so the casts at call sites decide what the server must parse.
	 */
	public void sendTriple(double a, double b, double c) throws IOException {
		PanguNetworkIO.writeDouble(dout, a);
		PanguNetworkIO.writeDouble(dout, b);
		PanguNetworkIO.writeDouble(dout, c);
	}

	public void sendTriple(float a, float b, float c) throws IOException {
		PanguNetworkIO.writeFloat(dout, a);
		PanguNetworkIO.writeFloat(dout, b);
		PanguNetworkIO.writeFloat(dout, c);
	}

	/**
	 * Writes two floats.
	 */
	public void sendDouble(float a, float b) throws IOException {
		PanguNetworkIO.writeFloat(dout, a);
		PanguNetworkIO.writeFloat(dout, b);
	}

	/**
	 * Components go out in the order given.
	 */
	public void sendQuaternion(float a, float b, float c, float d) throws IOException {
		PanguNetworkIO.writeFloat(dout, a);
		PanguNetworkIO.writeFloat(dout, b);
		PanguNetworkIO.writeFloat(dout, c);
		PanguNetworkIO.writeFloat(dout, d);
	}

	/**
	 * Components go out as doubles in the order given.
	 */
	public void sendQuaternion(double a, double b, double c, double d) throws IOException {
		PanguNetworkIO.writeDouble(dout, a);
		PanguNetworkIO.writeDouble(dout, b);
		PanguNetworkIO.writeDouble(dout, c);
		PanguNetworkIO.writeDouble(dout, d);
	}

	/**
	 * Request codes the client writes. They are instance fields rather than static, so a
	 * connection object is needed to read them.
	 */
	public final int MSG_GOODBYE = 0;

	public final int MSG_GET_IMAGE = 1;

	public final int MSG_GET_ELEVATION = 2;

	public final int MSG_GET_ELEVATIONS = 3;

	public final int MSG_LOOKUP_POINT = 4;

	public final int MSG_LOOKUP_POINTS = 5;

	public final int MSG_GET_POINT = 6;

	public final int MSG_GET_POINTS = 7;

	public final int MSG_ECHO = 8;

	public final int MSG_GET_RANGE_IMAGE = 9;

	public final int MSG_GET_RANGE_TEXTURE = 10;

	public final int MSG_GET_VIEWPOINT_BY_DEGREES_S = 11;

	public final int MSG_GET_VIEWPOINT_BY_QUATERNION_S = 12;

	public final int MSG_GET_LIDAR_PULSE_RESULT = 13;

	public final int MSG_GET_LIDAR_MEASUREMENT = 14;

	public final int MSG_GET_RADAR_RESPONSE = 15;

	public final int MSG_GET_VIEWPOINT_BY_DEGREES_D = 16;

	public final int MSG_GET_VIEWPOINT_BY_QUATERNION_D = 17;

	public final int MSG_GET_JOINTS = 18;

	public final int MSG_GET_JOINT_CONFIG = 19;

	public final int MSG_GET_FRAMES = 20;

	public final int MSG_GET_FRAME = 21;

	public final int MSG_GET_FRAME_AS_RADIANS = 22;

	public final int MSG_GET_SURFACE_ELEVATION = 23;

	public final int MSG_GET_SURFACE_ELEVATIONS = 24;

	public final int MSG_GET_SURFACE_PATCH = 25;

	public final int MSG_GET_VIEWPOINT_BY_RADIANS = 26;

	public final int MSG_QUIT = 27;

	/**
	 * Request codes for setter-style messages start at 256.
	 */
	public final int MSG_SET_VIEWPOINT_BY_DEGREES_S = 256;

	public final int MSG_SET_VIEWPOINT_BY_QUATERNION_S = 257;

	public final int MSG_SET_AMBIENT_LIGHT = 258;

	public final int MSG_SET_SUN_COLOUR = 259;

	public final int MSG_SET_SKY_TYPE = 260;

	public final int MSG_SET_FIELD_OF_VIEW_BY_DEGREES = 261;

	public final int MSG_SET_ASPECT_RATIO = 262;

	public final int MSG_SET_BOULDER_VIEW = 263;

	public final int MSG_SET_SURFACE_VIEW = 264;

	public final int MSG_SET_LIDAR_PARAMETERS = 265;

	public final int MSG_SET_CORNER_CUBES = 266;

	public final int MSG_SET_CORNER_CUBE_ATTITUDE = 267;

	public final int MSG_SET_VIEWPOINT_BY_DEGREES_D = 268;

	public final int MSG_SET_VIEWPOINT_BY_QUATERNION_D = 269;

	public final int MSG_SET_OBJECT_POSITION_ATTITUDE = 270;

	public final int MSG_SET_SUN_BY_DEGREES = 271;

	public final int MSG_SET_JOINT_CONFIG = 272;

	public final int MSG_SET_STAR_QUATERNION = 273;

	public final int MSG_SET_STAR_MAGNITUDES = 274;

	public final int MSG_SET_SECONDARY_BY_DEGREES = 275;

	public final int MSG_SET_GLOBAL_TIME = 276;

	public final int MSG_SET_OBJECT_VIEW = 277;

	public final int MSG_SET_VIEWPOINT_BY_RADIANS = 278;

	public final int MSG_SET_FIELD_OF_VIEW_BY_RADIANS = 279;

	public final int MSG_SET_SUN_BY_RADIANS = 280;

	public final int MSG_SET_SECONDARY_BY_RADIANS = 281;

	/**
	 * Reply codes the server writes. Values overlap with request codes, and MSG_OKAY equals
	 * MSG_GOODBYE, which is harmless because each set travels in one direction only.
	 */
	public final int MSG_OKAY = 0;

	public final int MSG_ERROR = 1;

	public final int MSG_IMAGE = 2;

	public final int MSG_FLOAT = 3;

	public final int MSG_FLOAT_ARRAY = 4;

	public final int MSG_3D_POINT = 5;

	public final int MSG_3D_POINT_ARRAY = 6;

	public final int MSG_MEMORY_BLOCK = 7;

	public final int MSG_ECHO_REPLY = 8;

	public final int MSG_LIDAR_PULSE_RESULT = 9;

	public final int MSG_LIDAR_MEASUREMENT = 10;

	public final int MSG_RADAR_RESPONSE = 11;

	public final int MSG_DOUBLE = 12;

	public final int MSG_DOUBLE_ARRAY = 13;

	public final int MSG_JOINT_LIST = 14;

	public final int MSG_FRAME_LIST = 15;

	/**
	 * The socket is kept for the object's lifetime, and all traffic goes through the two streams
	 * below.
	 */
	private Socket sock;

	/**
	 * Read only after expect has consumed a reply code.
	 */
	private DataInputStream din;

	/**
	 * Buffered, so nothing written here reaches the server until expect or stop flushes.
	 */
	private DataOutputStream dout;
}
