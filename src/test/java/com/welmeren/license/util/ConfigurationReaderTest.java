package com.welmeren.license.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmeren.license.Harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
		File file = File.createTempFile("license-server", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "LSPort=1".getBytes(StandardCharsets.UTF_8));
		try {
			ConfigurationReader.getInstance().loadConfig(file);
			fail();
		} catch (XMLErrorException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SAXParseException);
		}
	}
}
