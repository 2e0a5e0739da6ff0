package com.welmeren.license;

import static org.junit.Assert.assertTrue;

import com.welmeren.license.util.log.ExecutionLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * Test helper: the License Server stand-in from stubs/ in a child process, the service as
 * LControllerMain starts it, the service's log, and request lines sent over a socket.
 */
public final class Harness {

	/** The java launcher of this JVM. */
	public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	/** Everything ExecutionLog writes during the test run. */
	private static final StringWriter LOG = new StringWriter();
	private static final Map<Integer, Harness> STAND_INS = new HashMap<Integer, Harness>();
	private static int servicePort;
	/** What the service logged while it started. */
	public static String startLog;

	static {
		ExecutionLog.getInstance().addAppender(new WriterAppender(new SimpleLayout(), LOG));
	}

	/** Port of a stand-in. */
	public final int port;
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	private Harness(int code) throws IOException {
		final Process process = new ProcessBuilder(JAVA, "stubs/LicenseServerStub.java", "0", String.valueOf(code))
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		port = Integer.parseInt(out.readLine().replaceAll("\\D*(\\d+),.*", "$1"));
		Thread reader = new Thread(() -> {
			try {
				for (String line = out.readLine(); line != null; line = out.readLine()) {
					lines.add(line);
				}
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** A stand-in whose every answer carries this status, kept for the whole test run. */
	public static synchronized Harness standIn(int code) throws IOException {
		if (!STAND_INS.containsKey(code)) {
			STAND_INS.put(code, new Harness(code));
		}
		return STAND_INS.get(code);
	}

	/** Waits for the stand-in to print a line that contains text. */
	public void saw(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (lines) {
				for (String line : lines) {
					if (line.contains(text)) {
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the stand-in printed no line with " + text + ": " + lines);
	}

	/** Starts the service once, against the stand-in that refuses with -20, and gives its port. */
	public static synchronized int service() throws Exception {
		if (servicePort == 0) {
			int port = freePort();
			final String conf = config(standIn(-20).port, port).getPath();
			int mark = logMark();
			Thread main = new Thread(() -> new LControllerMain().exec(new String[] {conf}));
			main.setDaemon(true);
			main.start();
			startLog = awaitLog(mark, "License server found.", 10);
			servicePort = port;
		}
		return servicePort;
	}

	public static File config(int lsPort, int lcPort) throws IOException {
		return file("<LicenseServer><LSHost>localhost</LSHost><LSPort>" + lsPort
				+ "</LSPort><LCHost>localhost</LCHost><LCPort>" + lcPort
				+ "</LCPort><LSVersion>2010</LSVersion></LicenseServer>");
	}

	/** A temporary configuration file that holds text. */
	public static File file(String text) throws IOException {
		File file = File.createTempFile("license-server", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static int logMark() {
		return LOG.getBuffer().length();
	}

	/** The log written since mark. */
	public static String logSince(int mark) {
		return LOG.getBuffer().substring(mark);
	}

	/** Waits up to seconds for the log written since mark to hold text, and gives that log. */
	public static String awaitLog(int mark, String text, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !logSince(mark).contains(text); i++) {
			Thread.sleep(100);
		}
		String log = logSince(mark);
		assertTrue("no '" + text + "' in the log:\n" + log, log.contains(text));
		return log;
	}

	/** Sends one request line and reads the reply up to its closing '|'. */
	public static String ask(Socket socket, String line) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int c;
		while ((c = socket.getInputStream().read()) != -1) {
			reply.write(c);
			if (c == '|') {
				break;
			}
		}
		return new String(reply.toByteArray(), StandardCharsets.UTF_8);
	}
}
