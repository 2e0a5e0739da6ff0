/*
 * Stand-in for the License Server, which can't be had here. It is not the real server: it speaks
 * the License Server's binary protocol as LicenseServerSocket writes it, and always refuses.
 *
 * Run: java stubs/LicenseServerStub.java [port] [code]
 *   port  port to listen on, 5555 by default (0 takes a free one; the port is printed).
 *   code  negative status of every answer, -20 by default.
 *
 * Each connection: a 192-byte header, answered with 16 random bytes as the credential when its
 * credential bytes (115-130) are all zeros; then 144-byte requests, each answered with a text that
 * names the service, slot code and user read from it, one zero byte and the 4-byte little-endian
 * status. One line is printed for each request answered.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class LicenseServerStub {

	private static final int HEADER_SIZE = 192;
	private static final int REQUEST_SIZE = 144;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
		int code = args.length > 1 ? Integer.parseInt(args[1]) : -20;
		if (code >= 0) {
			throw new IllegalArgumentException("the stand-in only refuses: code must be negative");
		}
		ServerSocket server = new ServerSocket(port);
		System.out.println("License Server stand-in listening on port " + server.getLocalPort() + ", status " + code);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, code)).start();
		}
	}

	private static void serve(Socket socket, int code) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[HEADER_SIZE];
			in.readFully(header);
			boolean noCredential = true;
			for (int i = 115; i <= 130; i++) {
				noCredential &= header[i] == 0;
			}
			if (noCredential) {
				byte[] credential = new byte[16];
				new SecureRandom().nextBytes(credential);
				out.write(credential);
				out.flush();
			}
			byte[] request = new byte[REQUEST_SIZE];
			while (true) {
				in.readFully(request);
				ByteBuffer fields = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
				int service = fields.getInt(52);
				int slot = fields.getInt(68);
				String user = text(request, 80, 64);
				byte[] message = ("refused service " + service + " slot " + slot + " user " + user)
						.getBytes(StandardCharsets.US_ASCII);
				ByteBuffer reply = ByteBuffer.allocate(message.length + 5).order(ByteOrder.LITTLE_ENDIAN);
				reply.put(message).put((byte) 0).putInt(code);
				out.write(reply.array());
				out.flush();
				System.out.println("service=" + service + " slot=" + slot + " user=" + user + " status=" + code);
			}
		} catch (IOException e) {
			// the client closed the connection, or ended it with a reset
		}
	}

	private static String text(byte[] data, int offset, int size) {
		int end = offset;
		while (end < offset + size && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
	}
}
