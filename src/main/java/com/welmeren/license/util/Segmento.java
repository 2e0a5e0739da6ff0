package com.welmeren.license.util;

/**
 * Descricao do segmento lido do slot 7001. O projeto nao tem tabela de nomes de segmento, entao
 * a descricao e o proprio codigo em texto.
 */
public final class Segmento {

	public static String get(int codigo) {
		return String.valueOf(codigo);
	}

	private Segmento() {
	}
}
