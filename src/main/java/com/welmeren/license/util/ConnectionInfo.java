package com.welmeren.license.util;

/**
 * Connection details of the client and of the license server.
 */
public interface ConnectionInfo {
	String getClientIp();
	int getClientPort();
	String getClientUserName();
	String getFederalId();
	int getServerPort();
	String getServerIp();
}
