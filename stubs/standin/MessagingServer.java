/*
 * Stand-in for the messenger's server, which can't be had: a plain Java SE program. It accepts framed
 * connections (6-byte header: marker 42, channel, 2-byte id, 2-byte body length; then the body), greets
 * each with a channel-4 control frame (key "welcome", value "messaging stand-in", data: the connection's
 * number), logs every frame it gets to stdout and sends it back. Started as
 * "MessagingServer PORT [unmarked]"; with "unmarked" the greeting lacks the marker, as a broken server's would.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class MessagingServer {
	private static int connections;

	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0])), args.length > 1 && args[1].equals("unmarked"));
	}

	public static void serve(ServerSocket server, final boolean unmarked) throws IOException {
		System.out.println("messaging stand-in on port " + server.getLocalPort());
		while (true) {
			final Socket s = server.accept();
			new Thread() {
				public void run() {
					talk(s, unmarked);
				}
			}.start();
		}
	}

	private static void talk(Socket s, boolean unmarked) {
		String peer = String.valueOf(s.getRemoteSocketAddress());
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] greeting = greeting(++connections);
			greeting[0] = (byte) (unmarked ? 0 : 42);
			out.write(greeting);
			out.flush();
			System.out.println(peer + " connected, greeted");
			byte[] header = new byte[6];
			while (true) {
				in.readFully(header);
				byte[] frame = new byte[6 + ((header[4] & 255) << 8 | header[5] & 255)];
				System.arraycopy(header, 0, frame, 0, 6);
				in.readFully(frame, 6, frame.length - 6);
				System.out.println(peer + " frame: marker " + frame[0] + ", channel " + frame[1] + ", id "
						+ ((frame[2] & 255) << 8 | frame[3] & 255) + ", " + (frame.length - 6) + " bytes");
				if (frame[0] != 42) {
					break;
				}
				out.write(frame);
				out.flush();
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			System.out.println(peer + " " + e);
		}
		System.out.println(peer + " closed");
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** A control frame as ControlMessage.toBytes lays it out: fields 1 key, 5 value, 6 data. */
	private static byte[] greeting(int number) {
		byte[][] fields = { "welcome".getBytes(), "messaging stand-in".getBytes(), { (byte) (number >> 8), (byte) number } };
		int[] types = { 1, 5, 6 };
		int length = 0;
		for (byte[] f : fields) {
			length += 4 + f.length;
		}
		byte[] frame = new byte[6 + length];
		frame[1] = 4;
		frame[3] = 1;
		frame[4] = (byte) (length >> 8);
		frame[5] = (byte) length;
		int p = 6;
		for (int i = 0; i < fields.length; i++) {
			frame[p + 1] = (byte) types[i];
			frame[p + 3] = (byte) fields[i].length;
			System.arraycopy(fields[i], 0, frame, p + 4, fields[i].length);
			p += 4 + fields[i].length;
		}
		return frame;
	}
}
