/*
 * Carries the server and client endpoints plus the client user name and federal id for one
 * connection, exposing them through ConnectionInfo. Only the user name and federal id can change
 * after construction.
 */
package com.welmeren.license.client;

import com.welmeren.license.util.ConnectionInfo;

public class LCConnectionInfo implements ConnectionInfo
{
	private String serverIp;
	private int serverPort;
	private String clientIp;
	private int clientPort;
	private String userName;
	private String federalId;

	public LCConnectionInfo(String serverIp, int serverPort, String clientIp, int clientPort, String userName, String federalId) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.clientIp = clientIp;
		this.clientPort = clientPort;
		this.userName = userName;
		this.federalId = federalId;
	}

	@Override
	public String getClientIp()
	{
		return clientIp;
	}

	@Override
	public int getClientPort()
	{
		return clientPort;
	}

	@Override
	public String getClientUserName()
	{
		return userName;
	}

	@Override
	public String getFederalId()
	{
		return federalId;
	}

	@Override
	public String getServerIp()
	{
		return serverIp;
	}

	@Override
	public int getServerPort()
	{
		return serverPort;
	}

	public String getUserName()
	{
		return userName;
	}

	/**
	 * Called before each licence request, so the next server call reports the user and federal id
	 * from the latest message.
	 */
	public void update(String userName, String federalId)
	{
		this.userName = userName;
		this.federalId = federalId;
	}

}
