/*
 * Holds one process-wide licence key and checks it against a date. Callers store the key text, its
 * kind and a federal id with setKeyStr, then call isValidKey. isValidKey formats the date and
 * passes it, with the stored values, to the KeyValidation check for that kind.
 */
package com.welmeren.license.client;

import com.welmeren.license.message.MessageToken;
import com.welmeren.license.util.KeyValidation;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Key
{
	private transient String federalId;

	private transient String keyStr;

	private static Key instance;

	private transient int type;

	/**
	 * Creates the single instance lazily under the class lock, so every caller shares one key and
	 * its last stored values.
	 */
	public static Key getInstance()
	{
		synchronized (Key.class)
		{
			if (instance == null)
			{
				instance = new Key();
			}
		}
		return instance;
	}

	private Key()
	{
		return;
	}

	public String getKeyStr()
	{
		return keyStr;
	}

	public int getType()
	{
		return type;
	}

	public MessageToken getTypeStr()
	{
		MessageToken vlRetorno = MessageToken.NULL;
		if (type == START)
		{
			vlRetorno = MessageToken.OPERATION_STARTKEY;
		}
		else if (type == EMERGENCIAL)
		{
			vlRetorno = MessageToken.OPERATION_EMERGENCIAL;
		}
		return vlRetorno;
	}

	/**
	 * Returns -1 when type is neither START nor EMERGENCIAL, which includes every call before
	 * setKeyStr runs. An emergency key maps to 1 or -1. A start key passes on the validator's own
	 * result.
	 */
	public int isValidKey(Date date)
	{
		Format formatter = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
		String dateStr = formatter.format(date);
		int vlReturn = -1;
		if (type == START)
		{
			vlReturn = (int) KeyValidation.VldStartPsw(keyStr, federalId, dateStr);
		}
		else if (type == EMERGENCIAL)
		{
			if (KeyValidation.VldEmergencialPsw(keyStr, dateStr))
			{
				vlReturn = 1;
			}
		}
		return vlReturn;
	}

	public int isValidKey()
	{
		return isValidKey(new Date());
	}

	public void setKeyStr(String keyStr, int type, String federalId)
	{
		this.type = type;
		this.federalId = federalId;
		this.keyStr = keyStr;
	}

	public static final int START = 10;
	public static final int EMERGENCIAL = 20;
}
