/*
 * Checks that the shared ConfigurationReader loads host, ports and version from a configuration
 * URL. It also checks that a file that is not XML surfaces the parser's SAXParseException as the
 * cause of XMLErrorException.
 */
package com.welmeren.license.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmeren.license.Harness;

import org.junit.Test;
import org.xml.sax.SAXParseException;

public class ConfigurationReaderTest {

	@Test
	public void loadsTheSettingsFromAURL() throws Exception {
		ConfigurationReader reader = ConfigurationReader.getInstance();
		reader.loadConfigByURL(Harness.config(6001, 6002).toURI().toString());
		assertEquals("localhost", reader.getHost());
		assertEquals(6001, reader.getPort());
		assertEquals("localhost", reader.getLControllerHost());
		assertEquals(6002, reader.getLControllerPort());
		assertEquals("2010", reader.getLsVersion());
	}

	@Test
	public void aFileThatIsNotXMLFailsWithItsCause() throws Exception {
		try {
			// The text has no root element, so the DOM parser fails before any setting is read.
			ConfigurationReader.getInstance().loadConfig(Harness.file("LSPort=1"));
			fail();
		} catch (XMLErrorException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SAXParseException);
		}
	}
}
