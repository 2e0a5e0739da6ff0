/*
 * Checks the refusal codes KeyValidation gives for start and emergency keys, and the type name and
 * validity Key reports for each key type it is set to.
 */
package com.welmeren.license.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welmeren.license.message.MessageToken;
import com.welmeren.license.util.KeyValidation;

import org.junit.Test;

public class KeyTest {

	@Test
	public void startKeyRefusals() {
		// A 30-character key gives -10, a 31-character key with a 7-digit federal id gives -15,
		// and the same key with an 8-digit id gives -2.
		assertEquals(-10, KeyValidation.VldStartPsw("012345678901234567890123456789", "12345678", "17-12-26"));
		assertEquals(-15, KeyValidation.VldStartPsw("0123456789012345678901234567890", "1234567", "17-12-26"));
		assertEquals(-2, KeyValidation.VldStartPsw("0123456789012345678901234567890", "12345678", "17-12-26"));
	}

	@Test
	public void emergencyKeyRefusals() {
		// Seven digits, a non-digit character and an arbitrary eight digits are all refused.
		assertFalse(KeyValidation.VldEmergencialPsw("1234567", "17-12-26"));
		assertFalse(KeyValidation.VldEmergencialPsw("1234567x", "17-12-26"));
		assertFalse(KeyValidation.VldEmergencialPsw("12345678", "17-12-26"));
	}

	@Test
	public void keyReportsItsTypeAndRefusesWhatItHolds() {
		// Key is a shared instance, so each setKeyStr replaces the previous key. Type 0 maps to
		// MessageToken.NULL and still validates to -1.
		Key key = Key.getInstance();
		key.setKeyStr("short", Key.START, "12345678");
		assertEquals(MessageToken.OPERATION_STARTKEY, key.getTypeStr());
		assertEquals(-10, key.isValidKey());
		key.setKeyStr("12345678", Key.EMERGENCIAL, "");
		assertEquals(MessageToken.OPERATION_EMERGENCIAL, key.getTypeStr());
		assertEquals(-1, key.isValidKey());
		key.setKeyStr("12345678", 0, "");
		assertEquals(MessageToken.NULL, key.getTypeStr());
		assertEquals(-1, key.isValidKey());
	}
}
