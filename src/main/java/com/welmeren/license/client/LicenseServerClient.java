/*
 * Translates message operations into calls on one shared StatelessClient and wraps each result, or
 * a failure, in a LicenseMessage through MessageFormatter. execute picks the handler from the
 * operation token. Every handler first points the shared client at the connection info and the
 * given licence info with setProvider, so that call must come before any request. Most slot-based
 * handlers return null without contacting the server when the server address is missing, the port
 * is 0 or the licence has no slot. Handlers also move the licence's slot and credential as
 * licences are taken and released.
 */
package com.welmeren.license.client;

import com.welmeren.license.StatelessClient;
import com.welmeren.license.exception.LicenseServerException;
import com.welmeren.license.message.LicenseMessage;
import com.welmeren.license.message.MessageFormatter;
import com.welmeren.license.message.MessageProcessor;
import com.welmeren.license.message.MessageToken;
import com.welmeren.license.util.ConnectionInfo;
import com.welmeren.license.util.LicenseInfo;
import com.welmeren.license.util.SysoutLogResolver;
import com.welmeren.license.util.log.ExecutionLog;

/***********************************************************************/
/**
 * Classe simplificada de acesso ao LicenseServer que já trata erros e converte retornos em objetos da mensagem.
 * */
/*************************************************************************/
public final class LicenseServerClient
{

	/**
	 * One client per instance, reconfigured by setProvider on every call; its log goes to standard
	 * output.
	 */
	private final transient StatelessClient client = new StatelessClient();

	private final transient ConnectionInfo infoProvider;

	public LicenseServerClient(ConnectionInfo infoProvider)
	{
		this.infoProvider = infoProvider;
		client.setLog(new SysoutLogResolver());
	}

	/**
	 * The instance lock keeps one message's provider setup and its request together when several
	 * callers use this overload.
	 */
	public LicenseMessage execute(MessageProcessor message, LicenseInfo licenseProvider) throws LicenseServerException
	{
		synchronized (this)
		{
			return execute(message.getOperation(), licenseProvider);
		}
	}

	public LicenseMessage execute(MessageToken token, LicenseInfo licenseProvider) throws LicenseServerException
	{
		switch (token)
		{
			case OPERATION_CONSUMELICENSE:
				return getLicense(licenseProvider);
			case OPERATION_RELEASELICENSE:
				return releaseLicense(licenseProvider);
			case OPERATION_PULSE:
				return pulse(licenseProvider);
			case OPERATION_GETTOTAL:
				return getTotal(licenseProvider);
			case OPERATION_GETCODEUSED:
				return getCodeUsed(licenseProvider);
			case OPERATION_GETSTATUS:
				return getStatus(licenseProvider);
			case OPERATION_SETUSER:
				return setUser(licenseProvider);
			case OPERATION_GETAVAILABLE:
				return getAvailable(licenseProvider);
			case OPERATION_GETID:
				return getId(licenseProvider);
			case OPERATION_GETSEGMENTO:
				return getSegmento(licenseProvider);
			case OPERATION_CONSUMESLOTLIST:
				return getConsumeSlotList(licenseProvider);
			// Any other token, such as OPERATION_STARTKEY, yields null, so callers must cope with
			// a null result.
			default:
				return null;
		}
	}

	/**
	 * Recupera a quantidade de licenças disponíveis para o slot informado.
	 */
	private LicenseMessage getAvailable(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		// This guard is shared by the slot-based handlers. Slot 0 means no licence slot is
		// selected, so nothing is sent.
		if (infoProvider.getServerIp() == null || infoProvider.getServerPort() == 0 || licenseProvider.getSlot() == 0)
		{
			return null;
		}
		return MessageFormatter.normalResponse(client.getAvailable(), licenseProvider);
	}

	/**
	 * Recupera o código em uso para o slot informado.
	 */
	private LicenseMessage getCodeUsed(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		if (infoProvider.getServerIp() == null || infoProvider.getServerPort() == 0 || licenseProvider.getSlot() == 0)
		{
			return null;
		}
		return MessageFormatter.normalResponse(client.getCodeUsed(), licenseProvider);
	}

	/******************************************************************************************/
	/**
	 * Tenta consumir a licença em cada módulo da lista, parando no primeiro que retornar sucesso.
	 ********************************************************************************************/
	private LicenseMessage getConsumeSlotList(LicenseInfo licenseProvider)
	{
		client.setProvider(infoProvider, licenseProvider);
		// This placeholder error (-1, empty text) is reported when the guard fails, or when no
		// module raises an error yet none succeeds.
		LicenseServerException erroServer = new LicenseServerException(-1, "");
		if (infoProvider.getServerIp() != null && infoProvider.getServerPort() != 0 && licenseProvider.getSlot() != 0)
		{
			int resposta = 0;
			// Each module becomes the slot in turn, and the first answer above 0 stores the
			// credential and returns with that module left as the slot. For modules [3, 8], where
			// 3 throws and 8 answers 2, the result is a normal response of 2 with slot 8.
			for (Integer module : licenseProvider.getModules())
			{
				licenseProvider.setSlot(module);
				try
				{
					resposta = client.getLicense(licenseProvider.getSlot(), infoProvider.getFederalId());
					if (resposta > 0)
					{
						licenseProvider.setCredential(client.getCredencial());
						return MessageFormatter.normalResponse(resposta, licenseProvider);
					}
				}
				catch (LicenseServerException e)
				{
					// Only the most recent failure is kept and reported.
					erroServer = e;
				}
			}
		}
		// On overall failure the slot is cleared, so later guarded calls for this licence send
		// nothing.
		licenseProvider.setSlot(0);
		return MessageFormatter.problemResponse(erroServer, licenseProvider);
	}

	/**
	 * Recupera o Id associado
	 */
	private LicenseMessage getId(LicenseInfo licenseProvider) throws LicenseServerException
	{
		// There is no guard here: the request goes out even when the server address or slot is
		// unset.
		client.setProvider(infoProvider, licenseProvider);
		return MessageFormatter.normalResponse(client.getId(), licenseProvider);
	}

	/**
	 * Recupera a licença para o slot informado.
	 */
	private LicenseMessage getLicense(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		if (infoProvider.getServerIp() == null || infoProvider.getServerPort() == 0 || licenseProvider.getSlot() == 0)
		{
			return null;
		}
		licenseProvider.setCredential(client.getCredencial());
		return MessageFormatter.normalResponse(client.getLicense(licenseProvider.getSlot(), infoProvider.getFederalId()), licenseProvider);
	}

	/**
	 * Recupera o segmento associado
	 */
	private LicenseMessage getSegmento(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		return MessageFormatter.normalResponse(client.getSegmento(), licenseProvider);
	}

	/**
	 * Recupera o status.
	 */
	private LicenseMessage getStatus(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		String resposta = client.getStatus();
		return MessageFormatter.normalResponse(resposta, licenseProvider);
	}

	/**
	 * Recupera o total de licenças disponível para o slot informado.
	 */
	private LicenseMessage getTotal(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		if (infoProvider.getServerIp() == null || infoProvider.getServerPort() == 0 || licenseProvider.getSlot() == 0)
		{
			return null;
		}
		// Total and pulse pass the slot explicitly, while getAvailable and getCodeUsed pass none.
		return MessageFormatter.normalResponse(client.getTotal(licenseProvider.getSlot()), licenseProvider);
	}

	/**
	 * Envia o pulso para o servidor de Licenças para o slot informado.
	 * 
	 * @throws LicenseServerException
	 */
	private LicenseMessage pulse(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		if (infoProvider.getServerIp() == null || infoProvider.getServerPort() == 0 || licenseProvider.getSlot() == 0)
		{
			return null;
		}
		return MessageFormatter.normalResponse(client.pulse(licenseProvider.getSlot()), licenseProvider);
	}

	/**
	 * Libera a licença para o slot informado.
	 */
	private LicenseMessage releaseLicense(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		if (infoProvider.getServerIp() == null || infoProvider.getServerPort() == 0 || licenseProvider.getSlot() == 0)
		{
			return null;
		}
		// The slot is read before the release because it is cleared afterwards. A second release
		// or pulse on this info then returns null through the guard.
		int slot = licenseProvider.getSlot();
		LicenseMessage response = MessageFormatter.normalResponse(client.releaseLicense(slot), licenseProvider);
		ExecutionLog.getInstance().info("releasing license: " + response);
		licenseProvider.setSlot(0);
		return response;
	}

	/**
	 * Informa o usuário ao servidor de licenças.
	 * 
	 * @throws LicenseServerException
	 */
	private LicenseMessage setUser(LicenseInfo licenseProvider) throws LicenseServerException
	{
		client.setProvider(infoProvider, licenseProvider);
		return MessageFormatter.normalResponse(client.setUser(), licenseProvider);
	}

	/**
	 * Reports the federal id as last set on the connection info, which the controller thread
	 * updates for each message.
	 */
	public String getFederalId()
	{
		return infoProvider.getFederalId();
	}

}
