/*
 * Stand-in for a Dynamixel AX-12 servo on the far end of the serial link. It has no control
 * table: it prints each packet it reads and answers packets sent to its own ID with a status
 * packet whose error byte tells whether the checksum was right.
 *
 * Run as: java stubs/Servo.java PORT [ID]   (PORT is the servo end of the socat pair; ID is 1)
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Servo {

	public static void main(String[] args) throws IOException {
		int ownID = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		InputStream in = new FileInputStream(args[0]);
		OutputStream out = new FileOutputStream(args[0]);

		int previous = -1;
		int data;
		while ((data = in.read()) > -1) {
			// a packet starts after two 0xFF header bytes
			if (previous != 0xFF || data != 0xFF) {
				previous = data;
				continue;
			}
			previous = -1;
			int id = in.read();
			int length = in.read();
			if (id < 0 || length < 0)
				return;
			int[] packet = new int[4 + length];
			packet[0] = 0xFF;
			packet[1] = 0xFF;
			packet[2] = id;
			packet[3] = length;
			int sum = id + length;
			for (int i = 4; i < packet.length; i++) {
				if ((packet[i] = in.read()) < 0)
					return;
				if (i < packet.length - 1)
					sum += packet[i];
			}

			StringBuilder line = new StringBuilder();
			for (int i = 0; i < packet.length; i++) {
				line.append(i > 0 ? "," : "").append(packet[i]);
			}
			System.out.println(line);

			// 254 is broadcast and 255 is not an ID: neither gets an answer
			if (id == ownID && id < 254) {
				int error = (~sum & 0xFF) == packet[packet.length - 1] ? 0 : 16;
				out.write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) id, 2, (byte) error,
						(byte) (~(id + 2 + error) & 0xFF) });
				out.flush();
			}
		}
	}
}
