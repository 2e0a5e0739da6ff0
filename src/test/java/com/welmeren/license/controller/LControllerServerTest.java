/*
 * Talks to the running service over its line protocol, where each request is OP=...#FIELD=value
 * text and each reply is VALUE=...#MESSAGE=...#SLOT=... ending in '|'. Against the stub that
 * refuses with -20, it checks which License Server service and slot each operation reaches. It
 * also checks PSID handling in MAINTAINLICENSES, the caller's user name, bad module lists, and the
 * down state held by ConnectionTestTimer. Finally, it checks periodic pulses and the release of
 * licenses when a connection closes.
 */
package com.welmeren.license.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmeren.license.Harness;
import com.welmeren.license.client.LCConnectionInfo;
import com.welmeren.license.util.ConnectionTestTimer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class LControllerServerTest {

	/**
	 * This is the prefix of every -20 reply: the error text followed by the stub's own message,
	 * which starts with the service number.
	 */
	private static final String REFUSED = "VALUE=-20#MESSAGE=[LS Error -20] Excedeu numero de licencas.. refused service ";

	private static void assertRefused(String serviceAndSlot, String reply) {
		// The reply must still end with slot 0 and the closing '|' that Harness.ask stops at.
		assertTrue(reply, reply.startsWith(REFUSED + serviceAndSlot + " user ") && reply.endsWith("#SLOT=0|"));
	}

	@Test
	public void relaysEachOperationAndRefusesWhatTheServerRefuses() throws Exception {
		try (Socket client = new Socket("localhost", Harness.service())) {
			// CONSUMELICENSE asks first whether the server is corporate (slot 4000).
			assertRefused("10 slot 4000", Harness.ask(client, "OP=CONSUMELICENSE#MODULE=5#PSID=a1"));
			// CONSUMESLOTLIST, RELEASELICENSE and PULSE also stop at the service 10, slot 4000
			// request.
			assertRefused("10 slot 4000", Harness.ask(client, "OP=CONSUMESLOTLIST#MODULE=5,6#PSID=a2"));
			assertRefused("10 slot 4000", Harness.ask(client, "OP=RELEASELICENSE#MODULE=5#PSID=a1"));
			assertRefused("10 slot 4000", Harness.ask(client, "OP=PULSE#MODULE=5#PSID=a1"));
			assertRefused("5 slot 0", Harness.ask(client, "OP=GETID#PSID=a1"));
			assertRefused("1082 slot 0", Harness.ask(client, "OP=SETUSER#PSID=a1"));
			assertRefused("10 slot 7001", Harness.ask(client, "OP=GETSEGMENTO#PSID=a1"));
			assertRefused("10 slot 5", Harness.ask(client, "OP=GETTOTAL#MODULE=5#PSID=a3"));
			assertRefused("8 slot 100000", Harness.ask(client, "OP=GETAVAILABLE#MODULE=5#PSID=a3"));
			assertRefused("1076 slot 0", Harness.ask(client, "OP=GETCODEUSED#MODULE=5#PSID=a3"));
			// GETSTATUS does not fail on the stub's refusal: it answers value 0 with the text of a
			// service 1083 request.
			assertTrue(Harness.ask(client, "OP=GETSTATUS#PSID=a3").startsWith("VALUE=0#MESSAGE=refused service 1083 slot 0"));
			// Key operations answer with their refusal code and the operation name as message,
			// just as the command-line forms log them.
			assertEquals("VALUE=-10#MESSAGE=STARTKEY#SLOT=0|", Harness.ask(client, "OP=STARTKEY#KEY=abc#FEDERALID=12345678"));
			assertEquals("VALUE=-1#MESSAGE=EMERGENCIAL#SLOT=0|", Harness.ask(client, "OP=EMERGENCIAL#KEY=12345678"));
		}
	}

	@Test
	public void maintainLicensesKeepsTheListedAndReleasesTheRest() throws Exception {
		try (Socket client = new Socket("localhost", Harness.service())) {
			Harness.ask(client, "OP=CONSUMELICENSE#MODULE=5#PSID=p1");
			Harness.ask(client, "OP=CONSUMELICENSE#MODULE=5#PSID=p2");
			// Both consumes were refused, yet each MAINTAINLICENSES call expects the Java hash
			// code of p1, the first PSID, as its message.
			String kept = "VALUE=0#MESSAGE=" + "p1".hashCode() + "#SLOT=0|";
			assertEquals(kept, Harness.ask(client, "OP=MAINTAINLICENSES#PSID=p1"));
			assertEquals(kept, Harness.ask(client, "OP=MAINTAINLICENSES#PSID=p1,p2"));
		}
	}

	@Test
	public void theCallersUserNameReachesTheLicenseServer() throws Exception {
		try (Socket client = new Socket("localhost", Harness.service())) {
			// CUSRNAME replaces the user name in the request the stub receives.
			assertRefused("5 slot 0", Harness.ask(client, "OP=GETID#PSID=u1#CUSRNAME=maria"));
			Harness.standIn(-20).saw("service=5 slot=0 user=maria");
		}
	}

	@Test
	public void aModuleListThatIsNotNumericGetsAnErrorAndTheConnectionStays() throws Exception {
		try (Socket client = new Socket("localhost", Harness.service())) {
			// A non-numeric module list is answered as an ERROR message with value 0, and a later
			// request on the same socket still gets a reply.
			assertEquals("VALUE=0#MESSAGE=ERROR: Erro ao converter mensagem com listagem de modulos (x)#SLOT=0|",
					Harness.ask(client, "OP=CONSUMELICENSE#MODULE=x#PSID=b1"));
			assertTrue(Harness.ask(client, "OP=GETID#PSID=b1").startsWith(REFUSED));
		}
	}

	@Test
	public void everyRequestIsRefusedWhileTheLicenseServerIsDown() throws Exception {
		// lsReady is private, so reflection sets it to false to act as a lost License Server. The
		// finally block restores it because every test shares the one service.
		Field ready = ConnectionTestTimer.class.getDeclaredField("lsReady");
		ready.setAccessible(true);
		try (Socket client = new Socket("localhost", Harness.service())) {
			ready.set(ConnectionTestTimer.getInstance(), false);
			assertEquals("VALUE=-1#MESSAGE=[LS Error -1] Servidor de Licencas nao esta respondendo.. "
					+ "Servidor de Licenças não está respondendo.#SLOT=0|", Harness.ask(client, "OP=GETID#PSID=c1"));
		} finally {
			ready.set(ConnectionTestTimer.getInstance(), true);
		}
	}

	@Test
	public void pulsesHeldLicensesEveryMinute() throws Exception {
		try (Socket client = new Socket("localhost", Harness.service())) {
			int mark = Harness.logMark();
			Harness.ask(client, "OP=CONSUMELICENSE#MODULE=5#PSID=d1");
			// The 125-second wait leaves room for more than two rounds of a once-a-minute pulse.
			String log = Harness.awaitLog(mark, "There was a problem pulsing license from", 125);
			assertTrue(log, log.contains("Pulsing clients:"));
		}
	}

	@Test
	public void closingTheConnectionReleasesItsLicenses() throws Exception {
		// This makes sure the service has started before a server thread is run directly.
		Harness.service();
		Harness standIn = Harness.standIn(-13);
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort())) {
			Socket accepted = server.accept();
			// The thread runs by hand on an accepted socket, so the test controls when the
			// connection closes. It talks to the -13 stub as user Lookup.
			new LControllerServerThread(accepted, new LCConnectionInfo("localhost", standIn.port, "127.0.0.1",
					accepted.getPort(), "Lookup", "")).start();
			// -13 counts as 0: neither corporate nor on demand, so slot 77 is consumed.
			assertEquals("VALUE=0#MESSAGE=#SLOT=77|", Harness.ask(client, "OP=CONSUMELICENSE#MODULE=77#PSID=e1"));
		}
		// Once the try block has closed both sockets, the thread must release slot 77 with service
		// 3.
		standIn.saw("service=3 slot=77");
	}
}
