/*
 * Connects to the server named by the first two arguments (default localhost, port 10363), sets
 * the camera by degrees, saves the returned image bytes to a file and prints the elevation under
 * the camera, or that there is none.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import uk.ac.solberel.spacetech.pangu.ClientLibrary.ClientConnection;
import uk.ac.solberel.spacetech.pangu.ClientLibrary.ValidElevation;

public class ClientExample {
	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 10363;
		double view[] = { 0, 0, 100, 0, -90, 0 };
		// Arguments 2 to 7 replace view entries in order, stopping when either runs out; with five
		// arguments, only view[0] to view[2] change.
		for (int i = 0; i < view.length && i + 2 < args.length; i++)
			view[i] = Double.parseDouble(args[i + 2]);
		String file = args.length > 8 ? args[8] : "image.ppm";

		Socket sock = new Socket(host, port);
		ClientConnection client = new ClientConnection(sock);
		client.setViewpointByDegrees(view[0], view[1], view[2], view[3], view[4], view[5]);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(client.getImage());
		}
		ValidElevation elevation = client.getElevation();
		if (elevation.valid)
			System.out.println("Elevation: " + elevation.value);
		else
			System.out.println("No surface below the camera");
		client.stop();
		sock.close();
	}
}
