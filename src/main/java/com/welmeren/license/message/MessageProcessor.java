package com.welmeren.license.message;

import com.welmeren.license.exception.LicenseServerException;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Esse classe parse uma message enviada ao servidor de licensas.
 * </p>
 * 
 */
public final class MessageProcessor {
	public static final String NUMBERFORMATEXCEPTIONERRO = "ERROR: Erro ao converter mensagem com listagem de modulos";
	public static final String PARAM_SEPARATOR = "#";
	public static final String VALUE_SEPARATOR = "=";
	public static final String LIST_SEPARATOR = ",";

	private final transient String cusrname;
	private final transient String federalId;
	private final transient MessageToken operation;
	private final transient String key;
	private transient String parentThreadId;

	private transient String[] psids = new String[0];
	private transient int[] modules = new int[0];

	/**
	 * Example: "OP=STARTKEY#MODULE=5,7#PSID=a,b" yields operation OPERATION_STARTKEY, modules
	 * {5,7} and psids {"a","b"}.
	 */
	public MessageProcessor(final String message) throws LicenseServerException {
		Map<String, String> values = new HashMap<String, String>();
		String nome = null;
		String valor = null;

		// split takes a regex, but '#', '=' and ',' have no special meaning there. Trailing empty
		// pieces are dropped.
		String[] parameters = message.split(MessageProcessor.PARAM_SEPARATOR);

		for (int i = 0; i < parameters.length; i++) {
			String parametro = parameters[i];

			// Only the first two pieces are kept, so "KEY=a=b" stores "a". A name without '=' maps
			// to "". A repeated name keeps its last value.
			String[] par = parametro.split(MessageProcessor.VALUE_SEPARATOR);
			nome = "";
			valor = "";
			if (par.length >= 1) {
				nome = par[0];
			}
			if (par.length >= 2) {
				valor = par[1];
			}

			values.put(nome, valor);
		}

		// A token absent from the message leaves cusrname, federalId and key null.
		cusrname = values.get(MessageToken.CUSRNAME.getToken());
		federalId = values.get(MessageToken.FEDERALID.getToken());

		// OPERATION, ver o tipo de operacao
		operation = getOperation(values);
		parentThreadId = values.get(MessageToken.PARENTTHREADID.getToken());

		// Defaulting to "" means getParentThreadIdCode returns 0 when the token is absent.
		if (parentThreadId == null) {
			parentThreadId = "";
		}

		key = values.get(MessageToken.KEY.getToken());

		// Pega os numeros dos modulos
		String modulesaux = "";
		// A non-numeric or empty entry, as in "MODULE=" or "5,,7", aborts parsing with a
		// LicenseServerException whose error is 0.
		try {
			modulesaux = values.get(MessageToken.MODULE.getToken());
			if (modulesaux != null) {
				modules = strToModules(modulesaux);
			}
		} catch (NumberFormatException e) {
			throw new LicenseServerException(NUMBERFORMATEXCEPTIONERRO + " (" + modulesaux + ")", e);
		}

		String psid = values.get(MessageToken.PSID.getToken());

		// When PSID is absent, psids stays empty. "PSID=" gives a single empty element.
		if (psid != null) {
			psids = psid.split(MessageProcessor.LIST_SEPARATOR);
		}
	}

	/**
	 * 
	 * @return the cusrname
	 */
	public String getCusrname() {
		return cusrname;
	}

	public String getFederalId() {
		return federalId;
	}

	/**
	 * 
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the first module, or 0 if there is none
	 */
	public int getModule() {
		int retorno = 0;
		if (modules.length > 0) {
			retorno = modules[0];
		}

		return retorno;
	}

	/**
	 * Returns the internal array, so changes made by a caller affect this object.
	 */
	public int[] getModules() {
		return modules;
	}

	/**
	 * @return the operation
	 */
	public MessageToken getOperation() {
		return operation;
	}

	/**
	 * A missing or unknown OP maps to MessageToken.NULL, never null, so the is* checks cannot
	 * throw.
	 */
	private MessageToken getOperation(final Map<String, String> values) {
		String vlToken = values.get(MessageToken.OPERATION.getToken());
		return MessageToken.valueOfToken(vlToken);
	}

	/**
	 * @return the parentThreadId
	 */
	public String getParentThreadId() {
		return parentThreadId;
	}

	public int getParentThreadIdCode() {
		if (parentThreadId != null) {
			return parentThreadId.hashCode();
		}
		return 0;
	}

	/**
	 * Retorna o primeiro PSID da lista de PSIDs
	 * 
	 * @return the processId
	 */
	public String getPsid() {
		if (psids.length > 0) {
			return psids[0];
		}
		return "";
	}

	/**
	 * Retorna o codigo do HASH do primeiro PSID
	 */
	public int getPsidCode() {
		if (psids.length > 0) {
			return psids[0].hashCode();
		}
		return 0;
	}

	/**
	 * Lista contendo os processId (psid) <br>
	 * Separados por virgula na mensagem
	 * 
	 * @return the processId
	 */
	public String[] getPsids() {
		return psids;
	}

	public boolean isEMERGENCIAL() {
		return operation.equals(MessageToken.OPERATION_EMERGENCIAL);
	}

	public boolean isMAINTAINLICENSES() {
		return operation.equals(MessageToken.OPERATION_MAINTAINLICENSES);
	}

	public boolean isSTARTKEY() {
		return operation.equals(MessageToken.OPERATION_STARTKEY);
	}

	private int[] strToModules(String str) throws NumberFormatException {
		String[] strModules = str.split(MessageProcessor.LIST_SEPARATOR);
		int[] intModules = new int[strModules.length];

		for (int i = 0; i < strModules.length; i++) {
			intModules[i] = Integer.parseInt(strModules[i]);
		}

		return intModules;
	}

}
