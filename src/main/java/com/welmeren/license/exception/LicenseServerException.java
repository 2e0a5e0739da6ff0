package com.welmeren.license.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Exception carrying a license server error code. When the code is non-zero, getMessage builds its
 * text from the code table and ignores any message given to super.
 */
public class LicenseServerException extends Exception {
	private static final long serialVersionUID = 3436775403759905151L;

	/**
	 * Maps each code to its text. A code not listed here, such as -4 or -8, makes getMessage print
	 * "null" as the text.
	 */
	private static Map<Integer, String> montaMensagens() {
		Map<Integer, String> map = new HashMap<Integer, String>();

		map.put(new Integer(-1), "Servidor de Licencas nao esta respondendo.");
		map.put(new Integer(-2), "Erro nos parametros.");
		map.put(new Integer(-3), "Data de expiracao invalida.");
		map.put(new Integer(-5), "Erro no ap7srv.ini (ou mp8srv.ini), secao LicenseServer.");
		map.put(new Integer(-6), "Erro interno inesperado.");
		map.put(new Integer(-7), "Ja existe licenca em uso para este 'Owner' (IP Server+ Porta+Numero da thread).");
		map.put(new Integer(-9), "Data do Servidor de Licencas difere da data do Servidor Protheus.");
		map.put(new Integer(-10), "Nao foi possivel mudar o tipo de licenca, manteve a anterior.");
		map.put(new Integer(-11), "(Numerador) Chave nao encontrada.");
		map.put(new Integer(-12), "(Numerador) Chave ja existia.");
		map.put(new Integer(-13), "Nao existe nenhuma licenca em uso para este 'Owner' (IP Server+ Porta+Numero da thread).");
		map.put(new Integer(-20), "Excedeu numero de licencas.");
		map.put(new Integer(-30), "Excedeu numero de Processos.");
		map.put(new Integer(-40), "Licenca expirou (data).");
		map.put(new Integer(-50), "Erro no Checksum. Verifique se o ID informado e o mesmo do documento e se os dados foram digitados corretamente (data de expiracao, numero de licencas de cada modulo e numero do CheckSum).");
		map.put(new Integer(-70), "Hasp nao encontrado.");
		map.put(new Integer(-80), "Erro na tentativa de salvar arquivo de configuracao.");
		map.put(new Integer(-101), "Time-out: erro na operacao de escrita (HASP).");
		map.put(new Integer(-102), "Endereco esta fora dos limites.");
		map.put(new Integer(-103), "Dispositivo de seguranca HASP nao esta conectado ou o HASP nao e o fornecido pela Microsiga.");
		map.put(new Integer(-104), "HASP foi encontrado, mas nao e um MemoHASP (que e o tipo do Hasp utilizado pela Microsiga.).");
		map.put(new Integer(-105), "Erro na operacao de escrita (HASP).");
		map.put(new Integer(-106), "Erro HASP: a porta paralela nao esta disponivel no momento. Outro dispositivo conectado a ela, como, por exemplo, uma impressora, esta ativa.");
		map.put(new Integer(-107), "O tamanho do buffer e muito pequeno. Este erro somente ocorre com servicos que requerem um tamanho de buffer minimo.");
		map.put(new Integer(-108), "O hardware nao suporta o servico solicitado. Este servico requer um HASP4..");
		map.put(new Integer(-110), "Acesso ao ID do Hasp esta proibido porque a aplicacao esta rodando atraves de uma janela remota no 'Citrix Mainframe' ou 'Windows Terminal Server' (por seguranca, a aplicacao so pode ser rodada na propria maquina).");
		map.put(new Integer(-111), "Acesso ao ID esta proibido porque a aplicacao esta rodando no 'Citrix Mainframe' ou 'Windows Terminal Server' ('service pack' 4+ e necessario para detectar se esta rodando na propria maquina).");
		map.put(new Integer(-112), "Um parametro passado ao servico nao e valido ou esta fora dos limites.");
		map.put(new Integer(-200), "Nao foi possivel abrir o driver do HASP. Instale o 'Hasp Device Driver' segundo o manual de instalacao do Protheus, no topico 'Instalacao do driver do HASP'.");
		map.put(new Integer(-201), "Nao foi possivel ler o driver do HASP.");
		map.put(new Integer(-202), "Nao foi possivel fechar o driver do HASP.");
		map.put(new Integer(-210), "Nao foi possivel abrir o driver do HASP. Refere-se a aplicacoes DOS.");
		map.put(new Integer(-211), "Nao foi possivel ler o driver do HASP. Refere-se a aplicacoes DOS.");
		map.put(new Integer(-212), "Nao foi possivel fechar o driver do HASP. Refere-se a aplicacoes DOS.");
		map.put(new Integer(-1000), "Servico invalido.");
		map.put(new Integer(-303), "Driver Compact-500 nao instalado");
		map.put(new Integer(-307), "Plugue Compact-500 nao encontrado na porta paralela e nem USB.");

		return map;
	}

	/**
	 * This is an instance field, so every exception builds its own copy of the table.
	 */
	private Map<Integer, String> mensagens = montaMensagens();

	/**
	 * A value of 0 means no code. Only the (int, String) constructor sets it. Passing 0 there
	 * falls back to super's message, which is null.
	 */
	private int error;
	private String complemento;

	public LicenseServerException() {
	}

	public LicenseServerException(int error, String complemento) {
		this.error = error;
		this.complemento = complemento;
	}

	public LicenseServerException(String message) {
		super(message);
	}

	public LicenseServerException(String message, Throwable t) {
		super(message, t);
	}

	public LicenseServerException(Throwable t) {
		super(t);
	}

	public int getError() {
		return error;
	}

	@Override
	public String getLocalizedMessage() {
		// Throwable's version calls getMessage, so the coded text also reaches toString and logs.
		return super.getLocalizedMessage();
	}

	/**
	 * Adiciona o <b>CodReturn</b> ao message;
	 */
	@Override
	public String getMessage() {
		// Example: error -20 with complemento "mod 5" gives "[LS Error -20] Excedeu numero de
		// licencas.. mod 5". The table texts end in '.', which doubles the period. A null
		// complemento is appended as "null".
		if (error != 0) {
			String message = mensagens.get(Integer.valueOf(error));
			return "[LS Error " + error + "] " + message + ". " + complemento;
		} else {
			return super.getMessage();
		}
	}
}
