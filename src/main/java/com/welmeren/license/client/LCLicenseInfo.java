/*
 * Tracks one client's licence request: its thread id, parent thread id, module list, current slot
 * and the credential returned by the server. Equality and hashing use only the client thread id,
 * so two infos for the same client compare equal whatever their modules.
 */
package com.welmeren.license.client;

import com.welmeren.license.util.LicenseInfo;

public class LCLicenseInfo implements LicenseInfo
{
	private transient byte[] credential;

	private final transient int clientThreadId;

	private final transient int parentThreadId;

	private transient int[] modules;

	private transient int slot;

	public LCLicenseInfo(int clientThreadId, int module, int parentThreadId)
	{
		modules = new int[1];
		modules[0] = module;
		this.clientThreadId = clientThreadId;
		slot = module;
		this.parentThreadId = parentThreadId;
	}

	/**
	 * The slot starts as the first module. An empty array leaves it at 0, which
	 * LicenseServerClient treats as no slot selected.
	 */
	public LCLicenseInfo(int clientThreadId, int[] modules, int parentThreadId)
	{
		this.modules = modules.clone();
		this.clientThreadId = clientThreadId;
		if ((modules != null) && (modules.length > 0))
		{
			this.slot = modules[0];
		}
		this.parentThreadId = parentThreadId;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof LCLicenseInfo))
		{
			return false;
		}
		LCLicenseInfo other = (LCLicenseInfo) obj;
		return (getClientThreadId() == other.getClientThreadId());
	}

	@Override
	public int getClientThreadId()
	{
		return clientThreadId;
	}

	@Override
	public byte[] getCredential()
	{
		return credential;
	}

	@Override
	public int[] getModules()
	{
		return modules;
	}

	/**
	 * A parent id of 0 falls back to the current slot; for example, parent 0 with slot 5 returns
	 * 5.
	 */
	@Override
	public int getParentThreadId()
	{
		int auxParentThreadID = parentThreadId;
		if (parentThreadId == 0)
		{
			auxParentThreadID = slot;
		}
		return auxParentThreadID;
	}

	@Override
	public int getSlot()
	{
		return slot;
	}

	@Override
	public int hashCode()
	{
		return getClientThreadId();
	}

	@Override
	public void setCredential(byte[] authResponse)
	{
		this.credential = authResponse;
	}

	@Override
	public void setSlot(int slot)
	{
		this.slot = slot;
	}

	/**
	 * Only the module array is replaced, and it is not copied. The user name and federal id are
	 * not kept here.
	 */
	@Override
	public void update(int[] modules, String userName, String federalId)
	{
		this.modules = modules;
	}

}
