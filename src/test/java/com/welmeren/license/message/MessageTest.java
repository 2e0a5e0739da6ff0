/*
 * Checks how MessageProcessor parses OP=...#NAME=value requests and how it fails on module lists
 * that are not numbers. It also checks the text of LicenseMessage, MessageFormatter replies and
 * LicenseServerException messages.
 */
package com.welmeren.license.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welmeren.license.exception.LicenseServerException;

import org.junit.Test;

public class MessageTest {

	@Test
	public void parsesNamesListsAndDefaults() throws Exception {
		MessageProcessor msg = new MessageProcessor("OP=CONSUMESLOTLIST#MODULE=5,7#PSID=a,b#CUSRNAME=ana#FEDERALID=123");
		assertEquals(MessageToken.OPERATION_CONSUMESLOTLIST, msg.getOperation());
		assertArrayEquals(new int[] {5, 7}, msg.getModules());
		// The single-value getters take the first element of a list: module 5, and the hash code
		// of PSID a.
		assertEquals(5, msg.getModule());
		assertArrayEquals(new String[] {"a", "b"}, msg.getPsids());
		assertEquals("a".hashCode(), msg.getPsidCode());
		assertEquals("ana", msg.getCusrname());
		assertEquals("123", msg.getFederalId());
		// Fields absent from the request come back as 0.
		assertEquals(0, msg.getParentThreadIdCode());

		// An unknown operation parses as MessageToken.NULL, with module and PSID code 0 and a null
		// key.
		MessageProcessor bare = new MessageProcessor("OP=NOSUCH");
		assertEquals(MessageToken.NULL, bare.getOperation());
		assertEquals(0, bare.getModule());
		assertEquals(0, bare.getPsidCode());
		assertNull(bare.getKey());
	}

	@Test
	public void aModuleThatIsNotANumberFailsWithoutCode() {
		// An empty item between commas and an empty list fail too, with error 0 and the list
		// repeated in parentheses.
		for (String modules : new String[] {"x", "5,,7", ""}) {
			try {
				new MessageProcessor("OP=GETTOTAL#MODULE=" + modules);
				fail(modules);
			} catch (LicenseServerException e) {
				assertEquals(0, e.getError());
				assertEquals(MessageProcessor.NUMBERFORMATEXCEPTIONERRO + " (" + modules + ")", e.getMessage());
			}
		}
	}

	@Test
	public void rendersRepliesAndErrorTexts() {
		assertEquals("VALUE=3#MESSAGE=ok#SLOT=9", new LicenseMessage(3, "ok", 9, LicenseMessage.MsgType.NORMAL).toString());
		// A '#' inside the message is replaced by '|', and a null second argument still renders.
		assertEquals("VALUE=0#MESSAGE=a|b#SLOT=0", MessageFormatter.normalResponse("a#b", null).toString());
		assertEquals("VALUE=-20#MESSAGE=[LS Error -20] Excedeu numero de licencas.. mod 5#SLOT=0",
				MessageFormatter.exceptionResponse(new LicenseServerException(-20, "mod 5"), null).toString());
		// Code -4 has no text of its own, so the prefix reads null, while code 0 gives no message
		// at all.
		assertEquals("[LS Error -4] null. x", new LicenseServerException(-4, "x").getMessage());
		assertNull(new LicenseServerException(0, "x").getMessage());
	}
}
