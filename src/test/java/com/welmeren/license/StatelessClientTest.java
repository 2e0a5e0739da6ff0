/*
 * Exercises StatelessClient over the License Server binary protocol. It uses either the Harness
 * stubs, which answer every request with one fixed negative status, or an in-test ServerSocket
 * that splits its replies. The tests check the 16-byte credential, the service and slot code each
 * call sends, and the error text decoded from a refusal. They also check how long user names are
 * cut and that status -13 is handled like success.
 */
package com.welmeren.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmeren.license.client.LCConnectionInfo;
import com.welmeren.license.client.LCLicenseInfo;
import com.welmeren.license.exception.LicenseServerException;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StatelessClientTest {

	/**
	 * Every client built this way talks to the shared stub for that status as user ana.
	 */
	private static StatelessClient client(int code) throws Exception {
		return client(Harness.standIn(code).port, "ana");
	}

	private static StatelessClient client(int port, String user) {
		StatelessClient client = new StatelessClient();
		client.setProvider(new LCConnectionInfo("localhost", port, "127.0.0.1", 4321, user, ""),
				new LCLicenseInfo(7, 5, 0));
		return client;
	}

	@Test
	public void frameHeaderAndRequestAndDecodeTheRefusal() throws Exception {
		StatelessClient client = client(-20);
		for (int call = 0; call < 2; call++) {
			// The first call takes the credential that the server answers; the second sends it.
			try {
				client.getTotal(4321);
				fail();
			} catch (LicenseServerException e) {
				assertEquals(-20, e.getError());
				// The message joins the fixed -20 text from LicenseServerException with the stub's
				// reply, trailing zero byte included, naming service 10 and the requested slot
				// 4321.
				assertEquals("[LS Error -20] Excedeu numero de licencas.. refused service 10 slot 4321 user ana\0", e.getMessage());
			}
			assertEquals(16, client.getCredencial().length);
		}
		Harness.standIn(-20).saw("service=10 slot=4321 user=ana status=-20");
		// getStatus returns the stub's text for a service 1083, slot 0 request, still holding its
		// zero byte.
		assertTrue(client.getStatus().startsWith("refused service 1083 slot 0 user ana\0"));
		// doEncodeDate needs no connection: 1900-01-01 encodes to 2.0, and 2010-02-29, a day that
		// does not exist, to 0.0.
		assertEquals(2.0, new LicenseServerSocket(null, null).doEncodeDate(1900, 1, 1, 0), 0);
		assertEquals(0.0, new LicenseServerSocket(null, null).doEncodeDate(2010, 2, 29, 0), 0);
	}

	@Test
	public void aCredentialAndAReplyThatArriveInPartsAreReadWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread answer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					OutputStream out = socket.getOutputStream();
					// The 192-byte header must be read whole before answering. The credential then
					// comes as two 8-byte writes half a second apart, so the client has to keep
					// reading until it holds 16 bytes.
					in.readFully(new byte[192]);
					out.write(new byte[] {1, 1, 1, 1, 1, 1, 1, 1});
					Thread.sleep(500);
					out.write(new byte[] {2, 2, 2, 2, 2, 2, 2, 2});
					// After the 144-byte request, the reply is split after "refused". The second
					// part carries the zero terminator, and the bytes -20, -1, -1, -1 make -20 as
					// a little-endian int.
					in.readFully(new byte[144]);
					out.write("refused".getBytes(StandardCharsets.US_ASCII));
					Thread.sleep(500);
					out.write(new byte[] {0, -20, -1, -1, -1});
					// This blocks until the client closes, so the socket stays open while the
					// client reads.
					in.read();
				} catch (Exception e) {
					// the client closed the connection
				}
			});
			answer.start();
			StatelessClient client = client(server.getLocalPort(), "ana");
			try {
				client.getId();
				fail();
			} catch (LicenseServerException e) {
				assertEquals("[LS Error -20] Excedeu numero de licencas.. refused\0", e.getMessage());
			}
			assertEquals(16, client.getCredencial().length);
		}
	}

	@Test
	public void aUserNameOfMoreBytesThanItsFieldIsCutToTheFieldAndItsZero() throws Exception {
		// Each é takes more than one byte in UTF-8, so forty of them overflow the user field at
		// the end of the 144-byte request.
		String name = new String(new char[40]).replace('\0', '\u00e9');
		// The stand-in shows each byte of the name as '?'; in UTF-8 the 80 bytes are cut to 63.
		String sent = new String(new char[Math.min(name.getBytes().length, 63)]).replace('\0', '?');
		try {
			client(Harness.standIn(-20).port, name).getId();
			fail();
		} catch (LicenseServerException e) {
			assertEquals("[LS Error -20] Excedeu numero de licencas.. refused service 5 slot 0 user " + sent + "\0", e.getMessage());
		}
	}

	@Test
	public void refusedModeChecksFailTheLicenseRequest() throws Exception {
		try {
			// A stub that refuses everything makes getLicense fail with the -20 of its first
			// answer rather than returning a value.
			client(-20).getLicense(5, null);
			fail();
		} catch (LicenseServerException e) {
			assertEquals(-20, e.getError());
		}
	}

	@Test
	public void minus13CountsAsZeroSoTheSlotIsConsumedPulsedAndReleased() throws Exception {
		StatelessClient client = client(-13);
		Harness standIn = Harness.standIn(-13);
		// With -13, the client goes on as after a zero answer: it checks slot 10005 with service
		// 10, then consumes slot 5 with service 2.
		assertEquals(0, client.getLicense(5, ""));
		standIn.saw("service=10 slot=10005 user=ana");
		standIn.saw("service=2 slot=5 user=ana");
		// pulse(6) reaches the server as service 21 with slot 0.
		assertEquals(0, client.pulse(6));
		standIn.saw("service=21 slot=0 user=ana");
		assertEquals(0, client.releaseLicense(8));
		standIn.saw("service=3 slot=8 user=ana");
		// validateFederalId asks service 10 for slot 1004 and gives false on the -13 answer.
		assertFalse(client.validateFederalId("12345678000199"));
		standIn.saw("service=10 slot=1004 user=ana");
	}
}
