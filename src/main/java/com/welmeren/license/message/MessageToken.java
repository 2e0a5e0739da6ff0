package com.welmeren.license.message;

/**
 * Token strings serve both as parameter names and as OP values in the wire format.
 */
public enum MessageToken {
	NULL(""),
	OPERATION("OP"),
	OPERATION_CONSUMELICENSE("CONSUMELICENSE"),
	OPERATION_RELEASELICENSE("RELEASELICENSE"),
	OPERATION_PULSE("PULSE"),
	OPERATION_GETTOTAL("GETTOTAL"),
	OPERATION_GETCODEUSED("GETCODEUSED"),
	OPERATION_GETSTATUS("GETSTATUS"),
	OPERATION_SETUSER("SETUSER"),
	OPERATION_GETAVAILABLE("GETAVAILABLE"),
	OPERATION_GETID("GETID"),
	OPERATION_GETSEGMENTO("GETSEGMENTO"),
	OPERATION_MAINTAINLICENSES("MAINTAINLICENSES"),
	OPERATION_CONSUMESLOTLIST("CONSUMESLOTLIST"),
	OPERATION_STARTKEY("STARTKEY"),
	OPERATION_EMERGENCIAL("EMERGENCIAL"),
	CREDENTIAL("CREDENTIAL"),
	PSID("PSID"),
	PARENTTHREADID("PARENTTHREADID"),
	VALUE("VALUE"),
	MSG("MESSAGE"),
	CUSRNAME("CUSRNAME"),
	MODULE("MODULE"),
	FEDERALID("FEDERALID"),
	KEY("KEY"),
	SLOT("SLOT");

	/**
	 * A null or unmatched string returns NULL. An empty string matches NULL's own token, so "OP="
	 * also gives NULL.
	 */
	public static MessageToken valueOfToken(final String str) {
		for (MessageToken tkn : MessageToken.values()) {
			if (tkn.getToken().equals(str)) {
				return tkn;
			}
		}
		return MessageToken.NULL;
	}

	private String token;

	private MessageToken(String msg) {
		token = msg;
	}

	public String getToken() {
		return token;
	}

}
