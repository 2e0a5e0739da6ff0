package com.welmeren.license.message;

import com.welmeren.license.client.Key;
import com.welmeren.license.exception.LicenseServerException;
import com.welmeren.license.util.LicenseInfo;

/**
 * Static factories for LicenseMessage. A null licenseProvider always yields slot 0.
 */
public final class MessageFormatter {

	public static LicenseMessage exceptionResponse(LicenseServerException exp, LicenseInfo licenseProvider) {
		// This is 0 for exceptions built without a code, which gives an ERROR reply with value 0.
		int error = exp.getError();
		String description = exp.getMessage();
		int slot = 0;
		if (licenseProvider != null) {
			slot = licenseProvider.getSlot();
		}
		return new LicenseMessage(error, description, slot, LicenseMessage.MsgType.ERROR);
	}

	public static LicenseMessage normalResponse(int response, LicenseInfo licenseProvider) {
		int slot = 0;
		if (licenseProvider != null) {
			slot = licenseProvider.getSlot();
		}
		return new LicenseMessage(response, "", slot, LicenseMessage.MsgType.NORMAL);
	}

	public static LicenseMessage normalResponse(int response, MessageToken token, LicenseInfo licenseProvider) {
		int slot = 0;
		if (licenseProvider != null) {
			slot = licenseProvider.getSlot();
		}
		return new LicenseMessage(response, token.getToken(), slot, LicenseMessage.MsgType.NORMAL);
	}

	/**
	 * <b>IMPORTANTE:</b> Todos os caracteres '#' das mensagens de resposta
	 * serao alterados para '|'.<br>
	 * 
	 * @param response a resposta para mandar de volta ao cliente
	 * @param licenseProvider
	 * @return Retorna a resposta com valor 0
	 */
	public static LicenseMessage normalResponse(String response, LicenseInfo licenseProvider) {
		int slot = 0;
		if (licenseProvider != null) {
			slot = licenseProvider.getSlot();
		}
		// '#' is PARAM_SEPARATOR in the rendered reply. A null response throws
		// NullPointerException here.
		response = response.replace("#", "|");
		return new LicenseMessage(0, response, slot, LicenseMessage.MsgType.NORMAL);
	}

	public static LicenseMessage problemResponse(LicenseServerException exp, LicenseInfo licenseProvider) {
		// When isValidKey returns a non-negative result, exp is ignored and a NORMAL reply
		// carrying that result and the key string is sent. Only a negative result produces the
		// error reply.
		int keyDays = Key.getInstance().isValidKey();
		int slot = 0;

		if (licenseProvider != null) {
			slot = licenseProvider.getSlot();
		}

		if (keyDays >= 0) {
			return new LicenseMessage(keyDays, Key.getInstance().getKeyStr(), slot, LicenseMessage.MsgType.NORMAL);
		} else {
			return exceptionResponse(exp, licenseProvider);
		}
	}

	private MessageFormatter() {

	}

}
