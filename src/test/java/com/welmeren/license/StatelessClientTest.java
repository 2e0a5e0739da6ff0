package com.welmeren.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmeren.license.client.LCConnectionInfo;
import com.welmeren.license.client.LCLicenseInfo;
import com.welmeren.license.exception.LicenseServerException;

import org.junit.Test;

public class StatelessClientTest {

	private static StatelessClient client(int code) throws Exception {
		StatelessClient client = new StatelessClient();
		client.setProvider(new LCConnectionInfo("localhost", Harness.standIn(code).port, "127.0.0.1", 4321, "ana", ""),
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
				assertEquals("[LS Error -20] Excedeu numero de licencas.. refused service 10 slot 4321 user ana\0", e.getMessage());
			}
			assertEquals(16, client.getCredencial().length);
		}
		Harness.standIn(-20).saw("service=10 slot=4321 user=ana status=-20");
		assertTrue(client.getStatus().startsWith("refused service 1083 slot 0 user ana\0"));
		assertEquals(2.0, new LicenseServerSocket(null, null).doEncodeDate(1900, 1, 1, 0), 0);
		assertEquals(0.0, new LicenseServerSocket(null, null).doEncodeDate(2010, 2, 29, 0), 0);
	}

	@Test
	public void refusedModeChecksFailTheLicenseRequest() throws Exception {
		try {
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
		assertEquals(0, client.getLicense(5, ""));
		standIn.saw("service=10 slot=10005 user=ana");
		standIn.saw("service=2 slot=5 user=ana");
		assertEquals(0, client.pulse(6));
		standIn.saw("service=21 slot=0 user=ana");
		assertEquals(0, client.releaseLicense(8));
		standIn.saw("service=3 slot=8 user=ana");
		assertFalse(client.validateFederalId("12345678000199"));
		standIn.saw("service=10 slot=1004 user=ana");
	}
}
