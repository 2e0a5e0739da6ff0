/*
 * Drives LControllerMain.exec end to end: startup against the stub License Server that refuses
 * with -20, a missing configuration file, a License Server that is not listening, and emergency
 * and start keys given on the command line. Most assertions read the ExecutionLog text that
 * Harness captures, taken from a mark with logMark and logSince. The unreachable-server case reads
 * the output of a child JVM instead.
 */
package com.welmeren.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LControllerMainTest {

	@Test
	public void startsAndFindsTheLicenseServer() throws Exception {
		// Harness.service starts the service at most once per test run, so startLog holds the
		// startup log of whichever test got there first.
		int port = Harness.service();
		String log = Harness.startLog;
		assertTrue(log, log.contains("LICENSE CONTROLLER"));
		assertTrue(log, log.contains("Reading LSHost = localhost"));
		assertTrue(log, log.contains("Reading LSPort = " + Harness.standIn(-20).port));
		assertTrue(log, log.contains("Reading LCHost = localhost"));
		assertTrue(log, log.contains("Reading LCPort = " + port));
		assertTrue(log, log.contains("Reading LSVersion = 2010"));
		assertTrue(log, log.contains("License server found."));
		// The startup check reaches the stub as service 1083, slot 0, user Lookup, which shows the
		// License Server was really contacted.
		Harness.standIn(-20).saw("service=1083 slot=0 user=Lookup");
		// Opening and closing a connection shows the service is listening on its LCPort.
		new Socket("localhost", port).close();
	}

	@Test
	public void missingConfigurationFileStartsNoServer() throws Exception {
		int mark = Harness.logMark();
		// The -c: form names the configuration file. When that file is absent, exec logs the error
		// and returns without starting a server.
		new LControllerMain().exec(new String[] {"-c:no-such-file.xml"});
		String log = Harness.logSince(mark);
		assertTrue(log, log.contains("Configuration File not found at no-such-file.xml"));
		assertFalse(log, log.contains("Server running"));
	}

	@Test
	public void exitsWhenTheLicenseServerIsGone() throws Exception {
		// Two free ports: nothing listens on the LSPort, and the other port is given to the
		// service.
		File conf = Harness.config(Harness.freePort(), Harness.freePort());
		// A separate JVM runs main because, when the License Server is not found, the process is
		// expected to end with status 255.
		Process process = new ProcessBuilder(Harness.JAVA, "-cp", System.getProperty("java.class.path"),
				LControllerMain.class.getName(), conf.getPath()).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			out.append(line).append('\n');
		}
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, process.exitValue());
		assertTrue(out.toString(), out.toString().contains("License Server not found."));
		assertTrue(out.toString(), out.toString().contains("License Server Address: localhost:"));
	}

	@Test
	public void refusesEmergencyKeysInBothForms() throws Exception {
		int mark = Harness.logMark();
		new LControllerMain().exec(new String[] {"EMERGENCIAL", "12345678"});
		new LControllerMain().exec(new String[] {"-t:EMERGENCIAL", "-k:1234"});
		String log = Harness.logSince(mark);
		// Splitting with limit -1 and subtracting one counts the occurrences. The positional and
		// the named emergency forms must each log exactly one refusal with value -1.
		assertEquals(log, 2, log.split("VALUE=-1#MESSAGE=EMERGENCIAL#SLOT=0", -1).length - 1);
		assertFalse(log, log.contains("Server running"));
	}

	@Test
	public void refusesStartKeysWithTheirCodes() throws Exception {
		int mark = Harness.logMark();
		// Between them the three calls must log -10, -15 and -2: a short key, a 31-character key
		// with a 4-digit federal id, and the same key with a 14-digit id.
		new LControllerMain().exec(new String[] {"STARTKEY", "short", "12345678901234"});
		new LControllerMain().exec(new String[] {"-t:STARTKEY", "-k:0123456789012345678901234567890", "-f:1234"});
		new LControllerMain().exec(new String[] {"-t:STARTKEY", "-k:0123456789012345678901234567890", "-f:12345678901234"});
		String log = Harness.logSince(mark);
		assertTrue(log, log.contains("VALUE=-10#MESSAGE=STARTKEY#SLOT=0"));
		assertTrue(log, log.contains("VALUE=-15#MESSAGE=STARTKEY#SLOT=0"));
		assertTrue(log, log.contains("VALUE=-2#MESSAGE=STARTKEY#SLOT=0"));
		assertFalse(log, log.contains("Server running"));
	}
}
