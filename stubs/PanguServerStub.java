/*
 * A plain stand-in for the PANGU server, which is a renderer that can't be had here. It answers every
 * message of ClientConnection from a small scene of its own, computing each answer from the request and
 * from the state that earlier requests set, and prints one line for each request it decodes.
 *
 * Its scene:
 * - Ground: the plane z = x/10 over |x| <= 1000, |y| <= 1000; outside that square there is no surface.
 * - Camera: starts at (0, 0, 100) looking straight down, field of view 30 degrees (horizontal), aspect
 *   ratio 1. Camera frame: x forward, y left, z up. Yaw, pitch and roll give the rotation
 *   Rz(yaw) Ry(-pitch) Rx(roll), so pitch -90 looks down; a quaternion (q0 scalar first) rotates camera
 *   axes into the world.
 * - Image position (u, v), (0, 0) bottom left and (1, 1) top right, looks along
 *   forward + (1-2u) tan(fov/2) left + (2v-1) tan(fov/2)/aspect up.
 * - Images: PPM (P6) 64 pixels wide and 64/aspect high, each pixel the grey of 255 x the cosine between
 *   the reversed ray and the ground normal; range images: PGM (P5) of (range - offset) x scale; black
 *   where the ray meets no ground.
 * - Lidar: (nx n) by (ny m) beams spread evenly over fx by fy degrees, row by row, beam (ix, iy) along
 *   forward + tan(azimuth) left + tan(elevation) up; a (range, cosine) pair for each flag bit 0 to 3 set.
 * - Radar: one ray along the forward axis; range and speed bins centred on rcentre and scentre.
 * - One object, id 1, with joints 1 "pan" and 2 "tilt" (type 0) of 9 doubles each, and frames 1 "base"
 *   at its origin and 2 "sensor" 1 m along its z axis.
 *
 * Start: java -cp target/classes:target/test-classes PanguServerStub [port]  (127.0.0.1, port 10363)
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import uk.ac.solberel.spacetech.pangu.ClientLibrary.PanguNetworkIO;

public class PanguServerStub extends Thread {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10363;
		new PanguServerStub(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))).run();
	}

	public PanguServerStub(ServerSocket server) {
		this.server = server;
	}

	public void run() {
		try {
			while (running) {
				try (Socket sock = server.accept()) {
					din = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
					dout = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
					serve();
					dout.flush();
				} catch (IOException e) {
					System.out.println("connection lost: " + e);
				}
			}
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve() throws IOException {
		int version = readLong();
		print("protocol version", version);
		if (version < 256 || version > 261) {
			error(1, "unsupported protocol version " + version);
			return;
		}
		writeLong(OKAY);
		for (;;) {
			dout.flush();
			int type = readLong(), n, obj, id;
			double v[];
			switch (type) {
			case 0:
				print("MSG_GOODBYE");
				return;
			case 27:
				print("MSG_QUIT");
				writeLong(OKAY);
				running = false;
				return;
			case 1:
				print("MSG_GET_IMAGE");
				image(false, 0, 0);
				break;
			case 11:
			case 256:
				v = readFloats(6);
				view(type, "VIEWPOINT_BY_DEGREES_S", v, angles(v, Math.PI / 180));
				break;
			case 16:
			case 268:
				v = readDoubles(6);
				view(type, "VIEWPOINT_BY_DEGREES_D", v, angles(v, Math.PI / 180));
				break;
			case 26:
			case 278:
				v = readDoubles(6);
				view(type, "VIEWPOINT_BY_RADIANS", v, angles(v, 1));
				break;
			case 12:
			case 257:
				v = readFloats(7);
				view(type, "VIEWPOINT_BY_QUATERNION_S", v, quaternion(v, 3));
				break;
			case 17:
			case 269:
				v = readDoubles(7);
				view(type, "VIEWPOINT_BY_QUATERNION_D", v, quaternion(v, 3));
				break;
			case 2:
				print("MSG_GET_ELEVATION");
				writeLong(FLOAT);
				height(camera[0], camera[1], camera[2] - camera[0] / 10);
				break;
			case 3:
				n = readLong();
				v = readFloats(3 * n);
				print("MSG_GET_ELEVATIONS", n);
				writeLong(FLOAT_ARRAY);
				writeLong(n);
				for (int i = 0; i < 3 * n; i += 3)
					height(v[i], v[i + 1], v[i + 2] - v[i] / 10);
				break;
			case 6:
				v = readFloats(3);
				print("MSG_GET_POINT", v);
				writeLong(POINT);
				point(hit(camera, v));
				break;
			case 7:
				n = readLong();
				v = readFloats(3 * n);
				print("MSG_GET_POINTS", n);
				writeLong(POINT_ARRAY);
				writeLong(n);
				for (int i = 0; i < 3 * n; i += 3)
					point(hit(camera, Arrays.copyOfRange(v, i, i + 3)));
				break;
			case 4:
				v = readFloats(2);
				print("MSG_LOOKUP_POINT", v);
				writeLong(POINT);
				point(hit(camera, ray(v[0], v[1])));
				break;
			case 5:
				n = readLong();
				v = readFloats(2 * n);
				print("MSG_LOOKUP_POINTS", n);
				writeLong(POINT_ARRAY);
				writeLong(n);
				for (int i = 0; i < 2 * n; i += 2)
					point(hit(camera, ray(v[i], v[i + 1])));
				break;
			case 8: {
				n = readLong();
				byte data[] = new byte[n];
				PanguNetworkIO.readBytes(din, data, 0, n);
				print("MSG_ECHO", n);
				writeLong(ECHO_REPLY);
				writeLong(n);
				PanguNetworkIO.writeBytes(dout, data, 0, n);
				break;
			}
			case 9:
				v = readFloats(2);
				print("MSG_GET_RANGE_IMAGE", v);
				image(true, v[0], v[1]);
				break;
			case 10:
				print("MSG_GET_RANGE_TEXTURE");
				image(true, 0, 1);
				break;
			case 23:
				boolean boulders = readBoolean();
				v = readFloats(2);
				print("MSG_GET_SURFACE_ELEVATION", boulders, v);
				writeLong(FLOAT);
				height(v[0], v[1], v[0] / 10);
				break;
			case 24:
				boulders = readBoolean();
				n = readLong();
				v = readFloats(2 * n);
				print("MSG_GET_SURFACE_ELEVATIONS", boulders, n);
				writeLong(FLOAT_ARRAY);
				writeLong(n);
				for (int i = 0; i < 2 * n; i += 2)
					height(v[i], v[i + 1], v[i] / 10);
				break;
			case 25: {
				boulders = readBoolean();
				v = readFloats(2);
				int nx = readLong(), ny = readLong();
				double d = readFloat(), theta = Math.toRadians(readFloat());
				print("MSG_GET_SURFACE_PATCH", boulders, v[0], v[1], nx, ny, d, Math.toDegrees(theta));
				writeLong(FLOAT_ARRAY);
				writeLong(nx * ny);
				for (int row = 0; row < ny; row++) {
					for (int col = 0; col < nx; col++) {
						double ox = (col - (nx - 1) / 2.0) * d, oy = (row - (ny - 1) / 2.0) * d;
						double x = v[0] + ox * Math.cos(theta) - oy * Math.sin(theta);
						double y = v[1] + ox * Math.sin(theta) + oy * Math.cos(theta);
						height(x, y, x / 10);
					}
				}
				break;
			}
			case 13: {
				v = readFloats(6);
				print("MSG_GET_LIDAR_PULSE_RESULT", v);
				double dir[] = Arrays.copyOfRange(v, 3, 6), range = range(v, dir);
				writeLong(LIDAR_PULSE_RESULT);
				writeFloat(range);
				writeFloat(range > 0 ? cosine(dir) : 0);
				break;
			}
			case 265: {
				Object values[] = new Object[20];
				for (int i = 0; i < lidar.length; i++) {
					lidar[i] = readLong();
					if (i < 20)
						values[i] = LIDAR_TYPES.charAt(i) == 'f' ? (Object) Float.intBitsToFloat(lidar[i])
								: (Object) (lidar[i] & 0xffffffffL);
				}
				okay("MSG_SET_LIDAR_PARAMETERS", values);
				break;
			}
			case 14:
				v = readFloats(25);
				print("MSG_GET_LIDAR_MEASUREMENT", v);
				lidarMeasurement(v);
				break;
			case 15:
				radarResponse();
				break;
			case 270:
				obj = readLong();
				v = readDoubles(7);
				print("MSG_SET_OBJECT_POSITION_ATTITUDE", obj, v);
				if (!known(obj, 1, 1))
					return;
				objectPosition = v;
				objectRotation = quaternion(v, 3);
				writeLong(OKAY);
				break;
			case 18:
			case 20:
				obj = readLong();
				print(type == 18 ? "MSG_GET_JOINTS" : "MSG_GET_FRAMES", obj);
				if (!known(obj, 1, 1))
					return;
				String names[] = type == 18 ? JOINTS : FRAMES;
				writeLong(type == 18 ? JOINT_LIST : FRAME_LIST);
				writeLong(names.length);
				for (int i = 0; i < names.length; i++) {
					writeLong(i + 1);
					dout.writeUTF(names[i]);
					if (type == 18)
						writeLong(0);
				}
				break;
			case 19:
				obj = readLong();
				id = readLong();
				print("MSG_GET_JOINT_CONFIG", obj, id);
				if (!known(obj, id, JOINTS.length))
					return;
				doubles(joints[id - 1]);
				break;
			case 272:
				obj = readLong();
				id = readLong();
				n = readLong();
				v = new double[n];
				for (int i = 0; i < n; i++) {
					v[i] = readDouble();
					readBoolean();
				}
				print("MSG_SET_JOINT_CONFIG", obj, id, n);
				if (!known(obj, id, JOINTS.length))
					return;
				joints[id - 1] = v;
				writeLong(OKAY);
				break;
			case 21:
			case 22: {
				obj = readLong();
				id = readLong();
				print(type == 21 ? "MSG_GET_FRAME" : "MSG_GET_FRAME_AS_RADIANS", obj, id);
				if (!known(obj, id, FRAMES.length))
					return;
				double r[][] = objectRotation, p[] = new double[3];
				for (int i = 0; i < 3; i++)
					p[i] = objectPosition[i] + (id - 1) * r[i][2];
				if (type == 21)
					doubles(new double[] { p[0], p[1], p[2], r[0][0], r[0][1], r[0][2], r[1][0], r[1][1],
							r[1][2], r[2][0], r[2][1], r[2][2] });
				else
					doubles(new double[] { p[0], p[1], p[2], Math.atan2(r[1][0], r[0][0]),
							Math.asin(r[2][0]), Math.atan2(r[2][1], r[2][2]) });
				break;
			}
			case 261:
			case 279:
				double fov = readFloat();
				fieldOfView = type == 261 ? Math.toRadians(fov) : fov;
				okay(type == 261 ? "MSG_SET_FIELD_OF_VIEW_BY_DEGREES" : "MSG_SET_FIELD_OF_VIEW_BY_RADIANS", fov);
				break;
			case 262:
				aspect = readFloat();
				okay("MSG_SET_ASPECT_RATIO", aspect);
				break;
			// Ambient light, sun colour and sky type are read, printed and acknowledged but stored
			// nowhere, so this stub's images stay plain cosine greys; the PANGU server, a
			// renderer, lights and draws with these settings.
			case 258:
				okay("MSG_SET_AMBIENT_LIGHT", readFloats(3));
				break;
			case 259:
				okay("MSG_SET_SUN_COLOUR", readFloats(3));
				break;
			case 260:
				okay("MSG_SET_SKY_TYPE", readLong());
				break;
			// Boulder and surface view settings are likewise acknowledged without effect in this
			// stub, while the PANGU server uses them in what it shows.
			case 263:
				okay("MSG_SET_BOULDER_VIEW", readLong(), readBoolean());
				break;
			case 264:
				okay("MSG_SET_SURFACE_VIEW", readLong(), readBoolean(), readBoolean());
				break;
			case 277:
				obj = readLong();
				print("MSG_SET_OBJECT_VIEW", obj, readLong());
				if (!known(obj, 1, 1))
					return;
				writeLong(OKAY);
				break;
			// Sun, secondary body, star and time settings also change nothing this stub computes,
			// unlike the PANGU server, which uses them in what it renders.
			case 271:
				okay("MSG_SET_SUN_BY_DEGREES", readDoubles(3));
				break;
			case 280:
				okay("MSG_SET_SUN_BY_RADIANS", readDoubles(3));
				break;
			case 275:
				okay("MSG_SET_SECONDARY_BY_DEGREES", readDoubles(3));
				break;
			case 281:
				okay("MSG_SET_SECONDARY_BY_RADIANS", readDoubles(3));
				break;
			case 273:
				okay("MSG_SET_STAR_QUATERNION", readDoubles(4));
				break;
			case 274:
				okay("MSG_SET_STAR_MAGNITUDES", readDouble());
				break;
			case 276:
				okay("MSG_SET_GLOBAL_TIME", readDouble());
				break;
			// The corner cube block is read only to stay in step with the stream and is then
			// dropped, so no later answer here reflects corner cubes, whereas the PANGU server
			// takes the cubes it is sent into its scene.
			case 266:
				n = readLong();
				int format = readLong(), size = readLong();
				PanguNetworkIO.readBytes(din, new byte[size], 0, size);
				okay("MSG_SET_CORNER_CUBES", n, format, size);
				break;
			case 267:
				okay("MSG_SET_CORNER_CUBE_ATTITUDE", readFloats(13));
				break;
			default:
				print("unknown message type", type);
				error(2, "unknown message type " + type);
				return;
			}
		}
	}

	private void view(int type, String name, double v[], double rotation[][]) throws IOException {
		print((type < 256 ? "MSG_GET_" : "MSG_SET_") + name, v);
		camera = Arrays.copyOf(v, 3);
		cameraRotation = rotation;
		if (type < 256)
			image(false, 0, 0);
		else
			writeLong(OKAY);
	}

	private void image(boolean ranges, double offset, double scale) throws IOException {
		int w = 64, h = (int) Math.round(64 / aspect);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte header[] = ((ranges ? "P5\n" : "P6\n") + w + " " + h + "\n255\n").getBytes("US-ASCII");
		out.write(header, 0, header.length);
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				double d[] = ray((col + 0.5) / w, 1 - (row + 0.5) / h), range = range(camera, d);
				double grey = range == 0 ? 0 : ranges ? (range - offset) * scale : 255 * cosine(d);
				for (int c = ranges ? 1 : 3; c > 0; c--)
					out.write((int) Math.max(0, Math.min(255, grey)));
			}
		}
		writeLong(IMAGE);
		writeLong(out.size());
		PanguNetworkIO.writeBytes(dout, out.toByteArray(), 0, out.size());
	}

	private void lidarMeasurement(double v[]) throws IOException {
		double fx = Float.intBitsToFloat(lidar[0]), fy = Float.intBitsToFloat(lidar[1]);
		int nx = lidar[2] * lidar[6], ny = lidar[3] * lidar[7], flags = lidar[9] & 15;
		double rotation[][] = quaternion(v, 3);
		writeLong(LIDAR_MEASUREMENT);
		for (int word : lidar)
			writeLong(word);
		writeLong(nx * ny * Integer.bitCount(flags) * 2 * 4);
		for (int iy = 0; iy < ny; iy++) {
			for (int ix = 0; ix < nx; ix++) {
				double azimuth = Math.toRadians(fx * ((ix + 0.5) / nx - 0.5));
				double elevation = Math.toRadians(fy * ((iy + 0.5) / ny - 0.5));
				double d[] = rotate(rotation, 1, Math.tan(azimuth), Math.tan(elevation));
				double range = range(v, d), cos = range > 0 ? cosine(d) : 0;
				for (int bit = 1; bit < 16; bit <<= 1) {
					if ((flags & bit) != 0) {
						writeLong(Integer.reverseBytes(Float.floatToIntBits((float) range)));
						writeLong(Integer.reverseBytes(Float.floatToIntBits((float) cos)));
					}
				}
			}
		}
	}

	private void radarResponse() throws IOException {
		int flags = readLong(), nsamples = readLong(), nr = readLong(), ns = readLong();
		double v[] = readFloats(15);
		for (int i = 0; i < 13; i++)
			readLong();
		print("MSG_GET_RADAR_RESPONSE", flags, nsamples, nr, ns, v);
		double origin[] = Arrays.copyOfRange(v, 4, 7), axis[] = rotate(quaternion(v, 10), 1, 0, 0);
		double range = range(origin, axis), speed = v[7] * axis[0] + v[8] * axis[1] + v[9] * axis[2];
		double rmin = v[2] - nr * v[0] / 2, smin = v[3] - ns * v[1] / 2;
		int ri = (int) Math.floor((range - rmin) / v[0]), si = (int) Math.floor((speed - smin) / v[1]);
		boolean found = range > 0 && ri >= 0 && ri < nr && si >= 0 && si < ns;
		writeLong(RADAR_RESPONSE);
		writeLong(range > 0 ? 0 : 1);
		writeFloat(found ? 1 : 0);
		writeFloat(found ? 1 : 0);
		for (double value : new double[] { rmin, smin, v[0], v[1], rmin, rmin + nr * v[0], smin,
				smin + ns * v[1] })
			writeFloat(value);
		writeLong(range > 0 ? 1 : 0);
		writeLong(nr);
		writeLong(ns);
		for (int i = 0; i < 10; i++)
			writeLong(0);
		for (int i = 0; i < nr * ns; i++)
			writeFloat(found && i == ri * ns + si ? 1 : 0);
	}

	private double[] ray(double u, double v) {
		double t = Math.tan(fieldOfView / 2);
		return rotate(cameraRotation, 1, (1 - 2 * u) * t, (2 * v - 1) * t / aspect);
	}

	private static double[] hit(double p[], double d[]) {
		double t = (p[0] / 10 - p[2]) / (d[2] - d[0] / 10);
		double h[] = { p[0] + t * d[0], p[1] + t * d[1], p[2] + t * d[2] };
		return t > 0 && Math.abs(h[0]) <= 1000 && Math.abs(h[1]) <= 1000 ? h : null;
	}

	private static double range(double p[], double d[]) {
		double h[] = hit(p, d);
		return h == null ? 0 : Math.sqrt(Math.pow(h[0] - p[0], 2) + Math.pow(h[1] - p[1], 2)
				+ Math.pow(h[2] - p[2], 2));
	}

	private static double cosine(double d[]) {
		return (d[0] / 10 - d[2]) / Math.sqrt(1.01 * (d[0] * d[0] + d[1] * d[1] + d[2] * d[2]));
	}

	private static double[] rotate(double m[][], double x, double y, double z) {
		return new double[] { m[0][0] * x + m[0][1] * y + m[0][2] * z,
				m[1][0] * x + m[1][1] * y + m[1][2] * z, m[2][0] * x + m[2][1] * y + m[2][2] * z };
	}

	private static double[][] angles(double v[], double unit) {
		double y = v[3] * unit, b = -v[4] * unit, r = v[5] * unit;
		double cy = Math.cos(y), sy = Math.sin(y), cb = Math.cos(b), sb = Math.sin(b);
		double cr = Math.cos(r), sr = Math.sin(r);
		return new double[][] { { cy * cb, cy * sb * sr - sy * cr, cy * sb * cr + sy * sr },
				{ sy * cb, sy * sb * sr + cy * cr, sy * sb * cr - cy * sr }, { -sb, cb * sr, cb * cr } };
	}

	private static double[][] quaternion(double v[], int at) {
		double a = v[at], b = v[at + 1], c = v[at + 2], d = v[at + 3];
		return new double[][] { { 1 - 2 * (c * c + d * d), 2 * (b * c - a * d), 2 * (b * d + a * c) },
				{ 2 * (b * c + a * d), 1 - 2 * (b * b + d * d), 2 * (c * d - a * b) },
				{ 2 * (b * d - a * c), 2 * (c * d + a * b), 1 - 2 * (b * b + c * c) } };
	}

	private void height(double x, double y, double above) throws IOException {
		boolean inside = Math.abs(x) <= 1000 && Math.abs(y) <= 1000;
		writeFloat(inside ? above : 0);
		writeBoolean(inside);
	}

	private void point(double p[]) throws IOException {
		for (int i = 0; i < 3; i++)
			writeFloat(p == null ? 0 : p[i]);
		writeBoolean(p != null);
	}

	private void doubles(double values[]) throws IOException {
		writeLong(DOUBLE_ARRAY);
		writeLong(values.length);
		for (double value : values) {
			PanguNetworkIO.writeDouble(dout, value);
			writeBoolean(true);
		}
	}

	private boolean known(int obj, int id, int count) throws IOException {
		if (obj == 1 && id >= 1 && id <= count)
			return true;
		error(3, "no such object, joint or frame: " + obj + ", " + id);
		return false;
	}

	private void okay(String name, Object... values) throws IOException {
		print(name, values);
		writeLong(OKAY);
	}

	private void error(int code, String text) throws IOException {
		writeLong(ERROR);
		writeLong(code);
		dout.writeUTF(text);
	}

	private static void print(String name, Object... values) {
		StringBuilder line = new StringBuilder(name);
		for (Object value : values)
			line.append(' ').append(value instanceof double[] ? Arrays.toString((double[]) value) : value);
		System.out.println(line);
	}

	private int readLong() throws IOException {
		return PanguNetworkIO.readLong(din);
	}

	private float readFloat() throws IOException {
		return PanguNetworkIO.readFloat(din);
	}

	private double readDouble() throws IOException {
		return PanguNetworkIO.readDouble(din);
	}

	private boolean readBoolean() throws IOException {
		return PanguNetworkIO.readBoolean(din);
	}

	private double[] readFloats(int n) throws IOException {
		double v[] = new double[n];
		for (int i = 0; i < n; i++)
			v[i] = readFloat();
		return v;
	}

	private double[] readDoubles(int n) throws IOException {
		double v[] = new double[n];
		for (int i = 0; i < n; i++)
			v[i] = readDouble();
		return v;
	}

	private void writeLong(int v) throws IOException {
		PanguNetworkIO.writeLong(dout, v);
	}

	private void writeFloat(double v) throws IOException {
		PanguNetworkIO.writeFloat(dout, (float) v);
	}

	private void writeBoolean(boolean v) throws IOException {
		PanguNetworkIO.writeBoolean(dout, v);
	}

	private static final int OKAY = 0, ERROR = 1, IMAGE = 2, FLOAT = 3, FLOAT_ARRAY = 4, POINT = 5,
			POINT_ARRAY = 6, ECHO_REPLY = 8, LIDAR_PULSE_RESULT = 9, LIDAR_MEASUREMENT = 10,
			RADAR_RESPONSE = 11, DOUBLE_ARRAY = 13, JOINT_LIST = 14, FRAME_LIST = 15;

	private static final String LIDAR_TYPES = "ffllffllllffffffffff";

	private static final String JOINTS[] = { "pan", "tilt" }, FRAMES[] = { "base", "sensor" };

	private final ServerSocket server;

	private volatile boolean running = true;

	private DataInputStream din;

	private DataOutputStream dout;

	private double camera[] = { 0, 0, 100 };

	private double cameraRotation[][] = angles(new double[] { 0, 0, 0, 0, -90, 0 }, Math.PI / 180);

	private double fieldOfView = Math.toRadians(30), aspect = 1;

	private int lidar[] = new int[32];

	private double objectPosition[] = { 0, 0, 0 };

	private double objectRotation[][] = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

	private double joints[][] = new double[2][9];
}
