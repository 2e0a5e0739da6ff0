package com.welmeren.license.message;

/**
 * Reply sent back to the client. toString renders it in the same NAME=VALUE#... format that
 * MessageProcessor parses, and msgType is not rendered.
 */
public class LicenseMessage {
	private final int value;
	private final String message;
	private final int slot;
	private final MsgType msgType;

	enum MsgType {
		NORMAL, ERROR;
	}

	public LicenseMessage(int value, String message, int slot, MsgType msgType) {
		this.value = value;
		this.message = message;
		this.slot = slot;
		this.msgType = msgType;
	}

	public String getMessage() {
		return message;
	}

	public MsgType getMsgType() {
		return msgType;
	}

	public int getSlot() {
		return slot;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Example: value 0, message "ok" and slot 3 give "VALUE=0#MESSAGE=ok#SLOT=3". The message
		// is appended as is, so a '#' inside it would read as a separator.
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(MessageToken.VALUE.getToken());
		strBuf.append(MessageProcessor.VALUE_SEPARATOR);
		strBuf.append(this.getValue());
		strBuf.append(MessageProcessor.PARAM_SEPARATOR);
		strBuf.append(MessageToken.MSG.getToken());
		strBuf.append(MessageProcessor.VALUE_SEPARATOR);
		strBuf.append(this.getMessage());
		strBuf.append(MessageProcessor.PARAM_SEPARATOR);
		strBuf.append(MessageToken.SLOT.getToken());
		strBuf.append(MessageProcessor.VALUE_SEPARATOR);
		strBuf.append(this.getSlot());
		return strBuf.toString();
	}

}
