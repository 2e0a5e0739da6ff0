package com.welmeren.license.util;

/**
 * Erro na leitura ou no parse de um documento XML.
 */
public class XMLErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLErrorException(Throwable cause) {
		super(cause);
	}
}
