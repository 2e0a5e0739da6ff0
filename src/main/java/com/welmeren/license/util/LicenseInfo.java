/*
 * Describes a license request's slot, modules, thread ids and credential bytes, with update
 * setting the modules, user name and federal ID together.
 */
package com.welmeren.license.util;

public interface LicenseInfo {
	public void setSlot(int newSlot);
	public int getSlot();
	public int[] getModules();
	public int getParentThreadId();
	public int getClientThreadId();
	public void update(int[] modules, String userName, String federalId);
	public void setCredential(byte[] credential);
	public byte[] getCredential();
	
}
