/*
 * Serves one controller client. run reads newline-terminated requests until the peer closes,
 * processMsg answers each one, and sendResponse writes the reply ending in '|'. Licences taken by
 * consume operations are kept in a map keyed by the client's psid code, so pulse can renew them
 * and maintainLicenses can release the ones a client no longer lists. When the stream ends or
 * fails, closeConnection releases every kept licence, closes the socket and streams, and removes
 * the thread from ClientList.
 */
package com.welmeren.license.controller;

import com.welmeren.license.client.Key;
import com.welmeren.license.client.LCConnectionInfo;
import com.welmeren.license.client.LCLicenseInfo;
import com.welmeren.license.client.LicenseServerClient;
import com.welmeren.license.exception.LicenseServerException;
import com.welmeren.license.message.LicenseMessage;
import com.welmeren.license.message.MessageFormatter;
import com.welmeren.license.message.MessageProcessor;
import com.welmeren.license.message.MessageToken;
import com.welmeren.license.util.ClientList;
import com.welmeren.license.util.ConnectionInfo;
import com.welmeren.license.util.ConnectionTestTimer;
import com.welmeren.license.util.LicenseInfo;
import com.welmeren.license.util.log.ExecutionLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LControllerServerThread extends Thread
{

	private Socket socket = null;
	private BufferedReader in;
	private BufferedWriter out;
	private LicenseServerClient clientDelegate;
	private Map<Integer, LicenseInfo> licenses; /* chave: código do psid do cliente */
	private ConnectionInfo infoProvider;

	public LControllerServerThread(Socket socket, ConnectionInfo infoProvider) throws IOException
	{
		super();
		this.infoProvider = infoProvider;
		this.socket = socket;
		licenses = Collections.synchronizedMap(new HashMap<Integer, LicenseInfo>());
		ExecutionLog.getInstance().info("Connection from :" + socket.getRemoteSocketAddress());
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		clientDelegate = new LicenseServerClient(infoProvider);
	}

	private void closeConnection() throws IOException
	{
		ExecutionLog.getInstance().info("Connection released from " + socket.getRemoteSocketAddress());
		releaseLicenses();
		synchronized (this)
		{
			this.socket.close();
			this.out.close();
			this.in.close();
			ClientList.getInstance().remove(this);
		}
	}

	/**
	 * Releases every kept licence whose key is absent from psids, or all of them when psids is
	 * null, then answers with the remaining keys joined by commas. For keys 5, 7, 9 with psids [5,
	 * 9], it releases 7 and answers with 5 and 9 in the map's iteration order.
	 */
	private LicenseMessage maintainLicenses(List<Integer> psids)
	{
		List<Integer> delList = new ArrayList<Integer>();
		synchronized (licenses)
		{
			for (Map.Entry<Integer, LicenseInfo> licensasMantida : licenses.entrySet())
			{
				Integer psidLicensasMantida = licensasMantida.getKey();
				if (psids == null || !psids.contains(psidLicensasMantida))
				{
					try
					{
						clientDelegate.execute(MessageToken.OPERATION_RELEASELICENSE, licensasMantida.getValue());
					}
					catch (Exception e)
					{
						ExecutionLog.getInstance().warn("There was a problem releasing license from " + infoProvider.getClientIp());
					}
					// A key is dropped even if its release failed, so a failing server cannot keep
					// a licence in the map.
					delList.add(licensasMantida.getKey());
				}
			}

			// Removal waits until after the loop because changing the map while iterating its
			// entry set would throw ConcurrentModificationException.
			for (Integer puid : delList)
			{
				this.licenses.remove(puid);
			}
		}
		String response = "";
		String separador = "";
		for (Integer aux : this.licenses.keySet())
		{
			response += separador + aux;
			separador = ",";
		}
		return MessageFormatter.normalResponse(response, null);
	}

	private void processMsg(String message) throws IOException
	{
		LicenseMessage retorno = null;
		// No message is parsed while the connection test reports the licence server as not ready;
		// the client gets an exception response instead.
		if (!ConnectionTestTimer.getInstance().isLsReady())
		{
			retorno = MessageFormatter.exceptionResponse(new LicenseServerException(-1, "Servidor de Licenças não está respondendo."), null);
		}
		else
		{
			try
			{
				MessageProcessor msg = new MessageProcessor(message);
				// Key is a singleton, so a key set by one connection is the one every other
				// connection checks.
				Key k = Key.getInstance();
				if (msg.isSTARTKEY())
				{
					k.setKeyStr(msg.getKey(), Key.START, msg.getFederalId());
					retorno = MessageFormatter.normalResponse(k.isValidKey(), MessageToken.OPERATION_STARTKEY, null);
				}
				else if (msg.isEMERGENCIAL())
				{
					k.setKeyStr(msg.getKey(), Key.EMERGENCIAL, msg.getFederalId());
					retorno = MessageFormatter.normalResponse(k.isValidKey(), MessageToken.OPERATION_EMERGENCIAL, null);
				}
				else if (k.isValidKey() >= 0)
				{
					retorno = MessageFormatter.normalResponse(k.isValidKey(), null);
				}
				else if (msg.isMAINTAINLICENSES())
				{
					List<Integer> psids = new ArrayList<Integer>();
					for (String psid : msg.getPsids())
					{
						// Psids become String hash codes so they can be compared with the integer
						// keys of licenses.
						psids.add(psid.hashCode());
					}
					retorno = maintainLicenses(psids);
				}
				else
				{
					// Holding the map lock across lookup, insert and the server call keeps pulse
					// and maintainLicenses from acting on a licence while it is changing.
					synchronized (licenses)
					{
						int psidCode = msg.getPsidCode();
						LicenseInfo appLicense = licenses.get(psidCode);
						if (appLicense == null)
						{
							int parentThreadCode = msg.getParentThreadIdCode();
							appLicense = new LCLicenseInfo(psidCode, msg.getModules(), parentThreadCode);
							/* Somente a operação de consumo de licenças deve ser gerenciada, pois somente esta */
							/* a mantém. */
							if ((msg.getOperation().equals(MessageToken.OPERATION_CONSUMELICENSE) || (msg.getOperation().equals(MessageToken.OPERATION_CONSUMESLOTLIST))))
							{
								licenses.put(psidCode, appLicense);
							}
						}
						else
						{
							appLicense.update(msg.getModules(), msg.getCusrname(), msg.getFederalId());
							// Module 0 means no module was given, so the current slot is kept.
							if (!(msg.getModule() == 0))
							{
								appLicense.setSlot(msg.getModule());
							}
						}
						((LCConnectionInfo) infoProvider).update(msg.getCusrname(), msg.getFederalId());
						retorno = clientDelegate.execute(msg, appLicense);
					}
				}
			}
			catch (LicenseServerException e)
			{
				retorno = MessageFormatter.exceptionResponse(e, null);
			}
		}
		sendResponse(retorno.toString());
		ExecutionLog.getInstance().info("<< " + retorno.toString());
	}

	public final void pulse()
	{
		synchronized (licenses)
		{
			for (LicenseInfo license : licenses.values())
			{
				try
				{
					clientDelegate.execute(MessageToken.OPERATION_PULSE, license);
					ExecutionLog.getInstance().info("  - pulsing:" + license.getClientThreadId() + " from " + infoProvider.getClientUserName());
				}
				catch (Exception e)
				{
					ExecutionLog.getInstance().warn("There was a problem pulsing license from " + infoProvider.getClientIp());
				}
			}
		}
	}

	private void releaseLicenses()
	{
		maintainLicenses(null);
	}

	@Override
	public void run()
	{
		try
		{
			String message = "";
			do
			{
				// readLine returns null once the peer closes, which ends the loop.
				message = in.readLine();
				ExecutionLog.getInstance().info(">>" + message);
				if (message != null)
				{
					processMsg(message);
				}
			}
			while (message != null);
		}
		catch (IOException ioe)
		{
			ExecutionLog.getInstance().error(ioe.getMessage());
		}
		finally
		{
			try
			{
				closeConnection();
			}
			catch (IOException ioe)
			{
				ExecutionLog.getInstance().error(ioe.getMessage());
			}
		}
	}

	/**
	 * Scans from the end so that deleting a character never shifts one still to be checked. NUL
	 * and newline are removed because '|' ends each reply; for example, "ok\n" goes out as "ok|".
	 */
	private void sendResponse(String response) throws IOException
	{
		StringBuffer retorno = new StringBuffer(response);
		for (int pos = retorno.length() - 1; pos >= 0; pos--)
		{
			if ((retorno.charAt(pos) == '\0') || (retorno.charAt(pos) == '\n'))
			{
				retorno.deleteCharAt(pos);
			}
		}
		retorno.append("|");
		out.write(retorno.toString());
		out.flush();
	}
}
