package com.welmeren.license;

import com.welmeren.license.exception.LicenseServerException;
import com.welmeren.license.util.ConnectionInfo;
import com.welmeren.license.util.LicenseInfo;
import com.welmeren.license.util.LicenseServerUtil;
import com.welmeren.license.util.LogResolver;

/**
 * Classe Cliente prepara todo o processo para comunicar com o servidor de
 * licensas.
 */
public class StatelessClient {

	/**
	 * Retorno do servico, LicenseOK.
	 */
	public static final int LICENSEOK = 999;

	/**
	 * Slot maximo.
	 */
	private int slotMax = Integer.MAX_VALUE;

	/**
	 * Credencial.
	 */
	private byte[] credencial;

	/**
	 * Provider da conexao.
	 */
	private ConnectionInfo infoProvider;
	/**
	 * Provider da licenca.
	 */
	private LicenseInfo licenseProvider;
	
	/**
	 * Log.
	 */
	private LogResolver log;

	/**
	 * Conecta aos servidor .
	 * 
	 * @return LicenseServerSocket - instancia do socket de conexao do servidor.
	 * @throws LicenseServerException 
	 */
	private LicenseServerSocket connect() throws LicenseServerException {
		// Every public call uses a new connection: header, one request, then disconnect.
		LicenseServerSocket server = new LicenseServerSocket(this.infoProvider, this.licenseProvider);

		server.setConnectionType(LicenseServerSocket.STATELESS_CONNECTION_TYPE);
		// Without a log set here, the socket keeps its own BlankLogResolver.
		if (this.log != null)
			server.setLog(this.log);
		server.connect();

		return server;
	}

	/**
	 * Metodo que basicamente faz a mesma coisa que o getLicense, realiza a conexao
	 * com o servidor e envia o getLicense Request.
	 * 
	 * @param code
	 *            int slot code.
	 * @return int.
	 * @throws LicenseServerException 
	 */
	private int consumeLicense(int code) throws LicenseServerException {
		LicenseServerSocket server = connect();

		sendHeader(server);
		int retorno = 0;
		retorno = server.getLicense(code);
		server.disconnect();

		return retorno;
	}

	/**
	 * Retorna o total de licensas disponiveis de acordo com o modo de autencicacao informado.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	public int getAvailable() throws LicenseServerException {
		LicenseServerSocket server = connect();
		sendHeader(server);
		int retorno = server.getAvailable();
		server.disconnect();
		return retorno;
	}
	
	/**
	 * Retorna o codigo de licenca utilizado.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	public int getCodeUsed() throws LicenseServerException {
		LicenseServerSocket server = connect();
		sendHeader(server);
		int retorno = server.getCodeUsed();
		server.disconnect();
		return retorno;
	}
	
	/**
	 * Retorna o vetor de credencial informado pelo Server.
	 * 
	 * @return byte[]
	 */
	public byte[] getCredencial() {
		return this.credencial;
	}

	/**
	 * Retorna o ID do servidor.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	public int getId() throws LicenseServerException {
		LicenseServerSocket server = connect();
		sendHeader(server);
		int retorno = server.getId();
		server.disconnect();
		return retorno;
	}

	/**
	 * Retorna o codigo da licenca de acordo com o slot informado, realizando
	 * validacao do Federal ID.
	 * 
	 * @param code
	 *            slot code.
	 * @param federalId
	 *            CNPJ do cliente.
	 * @return int
	 * @throws LicenseServerException 
	 */
	public int getLicense(int code, String federalId)
			throws LicenseServerException {
		// 4009 always consumes a license and skips the mode checks. Each of those checks costs its
		// own connection.
		if (code == 4009)
			return consumeLicense(code);

		if (isCorporate()) {
			// In corporate mode, a null federal ID fails with -2 and 7005 always consumes. A
			// federal ID found in the slots returns 999 (LICENSEOK) without consuming.
			if (federalId == null)
				throw new LicenseServerException(-2,
						"Parametro Federal ID e obrigatorio");
			if (code == 7005)
				return consumeLicense(code);
			if (validateFederalId(federalId))
				return 999;
		} else {
			// Outside corporate mode, an on-demand authorization returns 999 without consuming.
			if (isOnDemand(code))
				return 999;
		}
		return consumeLicense(code);
	}
	
	/**
	 * Retorna o segmendo (chave do slot).
	 * 
	 * @return String 
	 * @throws LicenseServerException 
	 */
	public String getSegmento() throws LicenseServerException {
		LicenseServerSocket server = connect();
		sendHeader(server);
		String retorno = server.getSegmento();
		server.disconnect();
		return retorno;
	}
	
	/**
	 * Retorna o status do servico.
	 * 
	 * @return String
	 * @throws LicenseServerException 
	 */
	public String getStatus() throws LicenseServerException {
		LicenseServerSocket server = connect();
		sendHeader(server);
		String retorno = server.getStatus();
		server.disconnect();
		return retorno;
	}
	
	/**
	 * Retorna o total de slot informado.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	public int getTotal(int code) throws LicenseServerException {
		LicenseServerSocket server = connect();
		sendHeader(server);
		int retorno = server.getTotal(code);
		server.disconnect();
		return retorno;
	}

	/**
	 * Verifica de a instancia esta configurada para o tipo de
	 * modo corporativo.
	 * 
	 * @return boolean
	 * @throws LicenseServerException 
	 */
	private boolean isCorporate() throws LicenseServerException {
		// Corporate mode means slot 4000 reports a total of 9000. This check opens a separate
		// connection on every call.
		int corporate = getTotal(4000);
		return (corporate == 9000);
	}

	/**
	 * Verifica se existe autorizacao para executar a rotina (on-demand) ou se a
	 * conexao esta configurada no modo corporativo.
	 * 
	 * @param code
	 *            int slot codes.
	 * @return boolean
	 * @throws LicenseServerException 
	 */
	private boolean isCorporateOnDemand(int code) throws LicenseServerException {
		// Short-circuit: the on-demand slot is queried only when not corporate.
		return (isCorporate() || isOnDemand(code));
	}

	/**
	 * Verifica se existe autorizacao para executar a rotina (on-demand).
	 * 
	 * @param code
	 *            int slot codes.
	 * @return boolean
	 * @throws LicenseServerException 
	 */
	private boolean isOnDemand(int code) throws LicenseServerException {
		// Example: code 5 checks slot 10005.
		int demandSlot = 10000 + code;
		int limitante;
		try {
			limitante = 0;
			// A -2 error records that slot. Higher slots are then treated as not on demand without
			// a server call, and slotMax only ever decreases.
			if (demandSlot <= slotMax) {
				limitante = getTotal(demandSlot);
			}
		} catch (LicenseServerException e) {
			if (e.getError() == -2) {
				this.slotMax = demandSlot;
				return false;
			}
			throw e;
		}
		return (limitante > 0);
	}

	/**
	 * Mensagem de pulsacKey, informando que a licensa ainda esta sendo utilizada.
	 * 
	 * @param code
	 *            slot code.
	 * @return int.
	 * @throws LicenseServerException 
	 */
	public int pulse(int code) throws LicenseServerException {
		// Codes other than 4009 that are corporate or on demand skip the pulse and return 0.
		if (code != 4009 && isCorporateOnDemand(code))
			return 0;
		LicenseServerSocket server = connect();
		sendHeader(server);
		// The pulse is sent with slot code 0 whatever code was passed.
		int retorno = server.pulse(0);
		server.disconnect();
		return retorno;
	}

	/**
	 * Libera a licensa de acordo com o Slot informado.
	 * 
	 * @param code
	 *            slot code.
	 * @return int
	 * @throws LicenseServerException 
	 */
	public int releaseLicense(int code) throws LicenseServerException {
		int retorno = 0;
		// These codes are released on the server before any mode check.
		if ((code == 4009)
				|| (code == 7005)
				|| (code == 4126)) {

			LicenseServerSocket server = connect();
			sendHeader(server);
			retorno = server.releaseLicense(code);
			server.disconnect();
			if (retorno >= 0)
				return retorno;
		}

		// Corporate or on-demand codes return 999 without a release request.
		if (isCorporateOnDemand(code))
			return 999;

		final LicenseServerSocket server = connect();
		sendHeader(server);
		retorno = server.releaseLicense(code);
		server.disconnect();
		return retorno;
	}

	/**
	 * Envia o header ao servidor, utilizando-se do socket de conexao.
	 * 
	 * @param server
	 *            o socket de conexao do servidor.
	 * @throws LicenseServerException 
	 */
	private void sendHeader(LicenseServerSocket server) throws LicenseServerException {
		// The first header has no credential, so the server reply is read and kept. Later headers
		// send the kept credential and read nothing. setCredencial(null) forces a new exchange.
		byte[] resultado = server.sendHeader(this.credencial);
		if (resultado != null)
			this.credencial = resultado;
	}

	/**
	 * Seta a credencial.
	 * 
	 * @param credencial
	 *            byte[].
	 */
	public void setCredencial(byte[] credencial) {
		this.credencial = credencial;
	}
	
	/**
	 * Seta a Classe resolvedora de Logs.
	 * 
	 * @param log
	 */
	public void setLog(LogResolver log) {
		this.log = log;
	}

	/**
	 * Seta a instancia do provider (input).
	 * 
	 * @param infoProvider
	 * @param licenseProvider
	 */
	public void setProvider(ConnectionInfo infoProvider,
			LicenseInfo licenseProvider) {
		this.infoProvider = infoProvider;
		this.licenseProvider = licenseProvider;
	}

	/**
	 * Seta o usuario informado.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	public int setUser() throws LicenseServerException {
		LicenseServerSocket server = connect();
		sendHeader(server);
		int retorno = server.setUser();
		server.disconnect();
		return retorno;
	}

	/**
	 * Splita a informacao do Federal ID conforme codigo dos slots.
	 * 
	 * @param federalId
	 * @return int[] do federal ID.
	 */
	private int[] splitFederalId(String federalId) {
		int part1, part2, part3, part4, part5;
		final  int FEDERALID_INICIO = 1;
		final  int FEDERALID_PART1 = 4;
		final  int FEDERALID_PART2 = 8;
		final  int FEDERALID_PART3 = 12;
		final  int FEDERALID_PART4 = 16;
		final  int FEDERALID_PART5 = 20;
		
		// Needs at least 20 characters, and position 0 is skipped. Example: "01234567890123456789"
		// gives 123, 4567, 8901, 2345, 6789. Shorter input throws StringIndexOutOfBoundsException,
		// and non-numeric parts throw NumberFormatException.
		part1 = Integer.parseInt(federalId.substring(FEDERALID_INICIO, FEDERALID_PART1));
		part2 = Integer.parseInt(federalId.substring(FEDERALID_PART1, FEDERALID_PART2));
		part3 = Integer.parseInt(federalId.substring(FEDERALID_PART2, FEDERALID_PART3));
		part4 = Integer.parseInt(federalId.substring(FEDERALID_PART3, FEDERALID_PART4));
		part5 = Integer.parseInt(federalId.substring(FEDERALID_PART4, FEDERALID_PART5));

		return new int[] { part1, part2, part3, part4, part5 };
	}

	/**
	 * Verifica se o Federal ID (CPF ou CNPJ) informado esta gravado nos slots
	 * de Federal ID do servidor.
	 * 
	 * @param federalId
	 *            CNPJ ou o CPF.
	 * @return true - Federal ID encontrado nos slots. false - caso contrario.
	 * @throws LicenseServerException .
	 * @see getTotal
	 */
	public boolean validateFederalId(String federalId) throws LicenseServerException {
		int[] parts;
		int federalIdCode;
		int value0, value1, value2, value3, value4;

		// A null federalId throws NullPointerException here. An empty one returns false without
		// contacting the server.
		if (federalId.equals(""))
			return false;

		federalId = LicenseServerUtil.limiteFederalId(federalId);
		parts = splitFederalId(federalId);

		// Slots 1000 to 2999 hold groups of five (1000-1004, 1005-1009, ...), up to 400 groups.
		// Each getTotal opens its own connection, so each group costs five.
		federalIdCode = 1000;
		while (federalIdCode < 3000) {
			value0 = getTotal(federalIdCode);
			value1 = getTotal(federalIdCode + 1);
			value2 = getTotal(federalIdCode + 2);
			value3 = getTotal(federalIdCode + 3);
			value4 = getTotal(federalIdCode + 4);

			if ((value0 == parts[0]) && (value1 == parts[1])
					&& (value2 == parts[2]) && (value3 == parts[3])
					&& (value4 == parts[4])) {
				return true;
			}

			// An all-zero group ends the search, so groups after the first empty one are never
			// read.
			if ((value0 == 0) && (value1 == 0) && (value2 == 0)
					&& (value3 == 0) && (value4 == 0))
				break;

			federalIdCode = federalIdCode + 5;
		}

		return false;
	}
}
