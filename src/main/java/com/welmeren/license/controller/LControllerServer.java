/*
 * Runs the controller's accept loop. It listens on a local port, then starts the pulse timer and a
 * connection test against the licence server at host and port. Each accepted socket is handed to
 * its own LControllerServerThread, which is registered in ClientList.
 */
package com.welmeren.license.controller;

import com.welmeren.license.client.LCConnectionInfo;
import com.welmeren.license.util.ClientList;
import com.welmeren.license.util.ConnectionInfo;
import com.welmeren.license.util.ConnectionTestTimer;
import com.welmeren.license.util.PulseTimer;
import com.welmeren.license.util.log.ExecutionLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LControllerServer
{

	public void start(final int localPort, final String host, final int port)
	{
		ServerSocket server = null;
		try
		{
			server = new ServerSocket(localPort);

			InetAddress addrs = InetAddress.getLocalHost();
			ExecutionLog.getInstance().info("Server running on : " + addrs + ":" + server.getLocalPort());
			ExecutionLog.getInstance().info("Waiting for a Connection...");
			PulseTimer.execute();
			ConnectionInfo connTestInfoP = new LCConnectionInfo(host, port, addrs.getHostAddress(), localPort, "Lookup", "");
			ConnectionTestTimer.execute(connTestInfoP);
			Socket socket;
			// The loop has no exit, so start only returns after an exception. That exception is
			// logged before the finally block closes the listening socket.
			while (true)
			{
				socket = server.accept();
				addrs = socket.getInetAddress();
				// Each connection gets its own info object naming the client's remote address and
				// port. It starts with user Lookup and an empty federal id until messages supply
				// them.
				ConnectionInfo infoProvider = new LCConnectionInfo(host, port, addrs.getHostAddress(), socket.getPort(), "Lookup", "");
				LControllerServerThread lcst = new LControllerServerThread(socket, infoProvider);
				ClientList.getInstance().add(lcst);
				lcst.start();
			}
		}
		catch (Exception e)
		{
			ExecutionLog.getInstance().error(e, e);
		}
		finally
		{
			try
			{
				if (server != null)
				{
					server.close();
				}
			}
			catch (IOException ioe)
			{
				ExecutionLog.getInstance().error(ioe, ioe);
			}
		}
	}

}
