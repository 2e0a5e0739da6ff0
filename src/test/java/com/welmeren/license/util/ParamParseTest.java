/*
 * Checks how ParamParse reads the command line. Bare positional arguments are type, key and
 * federal id, or a lone configuration file. Named -t:, -k: and -c: arguments may come in any
 * order, and license-server.xml is the default file.
 */
package com.welmeren.license.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;

import org.junit.Test;

public class ParamParseTest {

	@Test
	public void readsPositionalAndNamedForms() throws Exception {
		ParamParse positional = new ParamParse(new String[] {"STARTKEY", "KEY", "123"});
		// STARTKEY maps to type 10 and EMERGENCIAL to 20, and with no arguments the type is 0.
		assertEquals(10, positional.getType());
		assertEquals("KEY", positional.getKeyStr());
		assertEquals("123", positional.getFederalId());
		assertEquals("license-server.xml", positional.getConfFile());

		ParamParse named = new ParamParse(new String[] {"-k:KEY", "-t:EMERGENCIAL", "-c:other.xml"});
		assertEquals(20, named.getType());
		assertEquals("KEY", named.getKeyStr());
		assertEquals("other.xml", named.getConfFile());

		assertEquals("my.xml", new ParamParse(new String[] {"my.xml"}).getConfFile());
		assertEquals("my.xml", new ParamParse(new String[] {"-c:my.xml"}).getConfFile());
		// The colon of a drive letter stays in the path rather than splitting it again.
		assertEquals("C:\\licencas\\my.xml", new ParamParse(new String[] {"-c:C:\\licencas\\my.xml"}).getConfFile());
		ParamParse none = new ParamParse(new String[0]);
		assertEquals(0, none.getType());
		assertEquals("license-server.xml", none.getConfFile());
	}

	@Test
	public void refusesAFourthPositionalArgument() {
		try {
			new ParamParse(new String[] {"STARTKEY", "KEY", "123", "x"});
			fail();
		} catch (ParseException e) {
			// The message names the argument that follows the third positional one.
			assertEquals("Unparseable! too many args: x", e.getMessage());
		}
	}

	@Test
	public void mainPrintsTheParseErrorOfItsSecondSample() {
		// ParamParse.main prints to System.out, so the stream is swapped for a buffer and restored
		// in finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ParamParse.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("Unparseable! too many args: "));
	}
}
