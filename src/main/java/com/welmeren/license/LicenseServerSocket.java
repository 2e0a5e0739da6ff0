package com.welmeren.license;

import com.welmeren.license.exception.LicenseServerException;
import com.welmeren.license.util.BlankLogResolver;
import com.welmeren.license.util.ConnectionInfo;
import com.welmeren.license.util.LicenseInfo;
import com.welmeren.license.util.LicenseServerUtil;
import com.welmeren.license.util.LogResolver;
import com.welmeren.license.util.Segmento;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * License Server Socket.
 */
public class LicenseServerSocket {

	/**
	 * Timeout padrao do servidor.
	 */
	public static final int TIMEOUT = 20000;

	/**
	 * Versao do servidor de licencas.
	 */
	public static final String LS_VERSION = "2010";
	
	/**
	 * Socket da conexao.
	 */
	private Socket socket;

	/**
	 * Tipo de conexao.
	 */
	private int connectionType;
	
	/**
	 * Timeout da conexao.
	 */
	private int timeOut = TIMEOUT;

	/**
	 * Buffer de saida.
	 */
	private DataOutputStream bufferOut;
	/**
	 * Buffer de entrada.
	 */
	private DataInputStream bufferIn;
	
	private ConnectionInfo infoProvider;
	private LicenseInfo licenseProvider;
	/**
	 * Resolvedor de logs.
	 */
	private LogResolver log = new BlankLogResolver();

	/**
	 * Cconstante de tipo da conexao via POOL.
	 */
	public static final int STATEFULL_CONNECTION_TYPE = 5;

	/**
	 * Constante de tipo da conexao via STATELESS.
	 */
	public static final int STATELESS_CONNECTION_TYPE = 15;

	/*
	 * 
	 * Constantes do servidor.
	 * 
	 */
	/** Release License. */
	private static final int MS_LISRELEASELICENSE = 3;
	/** Get License. */
	private static final int MS_LISGETLICENSE = 2;
	/** Get Total. */
	private static final int MS_LISGETTOTAL = 10;
	/** Get Code Used. */
	private static final int MS_LISGETCODEUSED = 1076;
	/** Pulse. */
	private static final int MS_MNTPULSE = 21;
	/** Get ID. */
	private static final int MS_LISGETID = 5;
	/** Get Available. */
	private static final int MS_LISGETAVAILABLE = 8;
	
	/** Seta o usuário no servidor de licenças.*/
	private final int MS_LISSETUSER = 1082;
	/** Obtem o status da licença.*/
	private final int MS_LISGETSTATUS = 1083;
	
	/**
	 * Construtor da Socket Server de Licenca.
	 * 
	 * @param infoProvider
	 *            Provider da conexao.
	 * @param licenseProvider
	 *            Provider da licenca.
	 */
	public LicenseServerSocket(ConnectionInfo infoProvider, LicenseInfo licenseProvider) {
		this.infoProvider = infoProvider;
		this.licenseProvider = licenseProvider;	
	}
	
	/**
	 * Transforma um Array de bytes em Inteiro . (Pega 4 bytes a partir do index informado).
	 * 
	 * @param b	- Byte a ser pesquisado.
	 * @param offset - Indice de inicio.
	 * 
	 * @return Inteiro
	 */
	private int byteArrayToInt(byte[] b, int offset) {
		// Reads four bytes big-endian starting at offset, so offset + 4 must not exceed the array
		// length. Example: 00 00 01 02 gives 258. The shifted bytes never overlap, so += acts as
		// OR, and a first byte of 0x80 or more gives a negative value.
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}
	
	/**
	 * Conecta ao servidor de licencas.
	 * 
	 * @throws LicenseServerException
	 */
	public void connect() throws LicenseServerException {
		this.log.info("connect()");
		// NO_PROXY connects directly even when a default proxy is configured for the JVM.
		socket = new Socket(Proxy.NO_PROXY);
		
		try {
			// With no Nagle delay, each request goes out at once. Linger 0 makes close reset the
			// connection and drop unsent data instead of doing a normal shutdown.
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 0);
			socket.setKeepAlive(false);

			// The same timeOut limits connecting and, in readSocket, waiting for a reply.
			// setTimeOut must be called before connect to affect both.
			socket.connect(new InetSocketAddress(this.infoProvider.getServerIp(),
					this.infoProvider.getServerPort()), this.timeOut);

			bufferOut = new DataOutputStream(socket.getOutputStream());
			bufferIn = new DataInputStream(socket.getInputStream());
			
		} catch (Exception e) {
			throw new LicenseServerException(-1, e.getMessage());
		}
	}

	/**
	 * Desconecta do servidor.
	 * 
	 * @throws LicenseServerException
	 */
	protected void disconnect() throws LicenseServerException {
		this.log.info("disconnect()");

		try {
			// Before connect the socket is null, and the NullPointerException is reported as
			// LicenseServerException -1.
			socket.close();
		} catch (Exception e) {
			throw new LicenseServerException(-1, e.getMessage());
		}
	}

	/**
	 * Converte uma data para um valor em double.
	 * 
	 * @param Year			- Ano.
	 * @param Month			- Mes.
	 * @param Day			- Dia.
	 * @param epoch			- Ano epoch .
	 * @return processedDate - Data em Double.
	 */
	public double doEncodeDate(int Year, int Month, int Day, int epoch) {
		int[][] MonthDays = {{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}, 
				{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}};
		// Shifts the day count so that 1900-01-01 encodes to 2: 1899*365 + 474 - 18 + 4 + 1 =
		// 693596, minus 693594.
		long DateDelta = 693594;
		int I1;
		double nCentury;
		double Date = 0;
		int[] tDayTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		// A zero month or day gives 0, and so do the out-of-range values checked below.
		if ((Month == 0) || (Day == 0)) {
			if ((Year == 0) && (Month == 0) && (Day == 0)) {
				Date = 0;
				return Date;
			} else {
				Date = 0;
				return Date;
			}
		}
		// A two-digit year resolves into the hundred years starting at epoch, and epoch is at
		// least 1940. Year 45 becomes 1945 and year 30 becomes 2030.
		if (epoch < 1940) {
			epoch = 1940;
		}
		if (Year < 100) {
			nCentury = Math.floor(epoch / 100.0) * 100;
			if (nCentury + Year >= epoch) {
				Year = (int) (nCentury + Year);
			} else {
				Year = (int) (nCentury + 100 + Year);
			}
		}

		if (IsLeapYear(Year)) {
			tDayTable = MonthDays[1];
		} else {
			tDayTable = MonthDays[0];
		}
		if ((Year > 9999) || (Month < 1) || (Month > 12) || (Day < 1)
				|| (Day > tDayTable[Month - 1])) {

			return Date;
		}
		for (I1 = 1; I1 < Month; I1++) {
			Day = Day + tDayTable[I1 - 1];
		}
		// Days before this year, with leap days for years 1 to Year-1 counted by integer division,
		// plus the day of the year.
		I1 = Year - 1;
		Date = I1 * 365;
		Date = Date + (I1 / 4);
		Date = Date - (I1 / 100);
		Date = Date + (I1 / 400);
		Date = Date + Day;
		Date = Date - DateDelta;
		return Date;
	}

	/**
	 * Obtem o total de licensas disponiveis.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	protected int getAvailable() throws LicenseServerException {
		this.log.info("getAvailable(" + 100000 + ")");
		ByteArrayOutputStream stream = prepareMessage(MS_LISGETAVAILABLE, 100000, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}

	/**
	 * Obtem o Code Used.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	protected int getCodeUsed() throws LicenseServerException {
		this.log.info("getCodeUsed()");
		ByteArrayOutputStream stream = prepareMessage(MS_LISGETCODEUSED, 0, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}

	/**
	 * Obtem o ID.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	protected int getId() throws LicenseServerException {
		this.log.info("getId()");
		ByteArrayOutputStream stream = prepareMessage(MS_LISGETID, 0, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}

	/**
	 * Obtem o License.
	 * 
	 * @param type	Codigo da licenca.
	 * @return int
	 * @throws LicenseServerException 
	 */
	protected int getLicense(int type) throws LicenseServerException {
		this.log.info("getLicense(" + type + ")");
		ByteArrayOutputStream stream = prepareMessage(MS_LISGETLICENSE, type, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}

	/**
	 * Obtem o Segmento.
	 * 
	 * @return String
	 * @throws LicenseServerException 
	 */
	protected String getSegmento() throws LicenseServerException {
		int codigo  = getTotal(7001);
		String descricao = Segmento.get(codigo);
		return descricao;
	}

	/**
	 * Obtem o status.
	 * 
	 * @return String
	 * @throws LicenseServerException 
	 */
	protected String getStatus() throws LicenseServerException {
		this.log.info("getStatus()");
		ByteArrayOutputStream stream = prepareMessage(MS_LISGETSTATUS, 0, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		
		return interpretaRespostaStatus(retorno);
	}

	/**
	 * Obtem o Total.
	 * 
	 * @param type	Codigo do slot.
	 * @return int
	 * @throws LicenseServerException 
	 */
	protected int getTotal(int type) throws LicenseServerException {
		this.log.info("getTotal(" + type + ")");
		ByteArrayOutputStream stream = prepareMessage(MS_LISGETTOTAL, type, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}

	/**
	 * Interpreta o retorno do servidor.
	 * 
	 * @param byteResposta
	 * @return int
	 * @throws LicenseServerException 
	 */
	private int interpretaResposta(byte[] byteResposta) throws LicenseServerException {
		// The status code is the last four bytes, little-endian: trailing 05 00 00 00 gives 5. A
		// reply shorter than four bytes throws IndexOutOfBoundsException.
		byte[] integerByte = new byte[4];

		System.arraycopy(byteResposta, byteResposta.length - 4, integerByte, 0,
				4);

		int intResposta = byteArrayToInt(integerByte, 0);
		// byteArrayToInt reads big-endian, so reversing the bytes gives the little-endian value.
		intResposta = Integer.reverseBytes(intResposta);

		// -13 counts as 0. Any other negative code becomes an exception whose message is built
		// from the bytes before the code.
		if (intResposta < 0) {
			if (intResposta != -13) {
				byte[] descricaoByte = new byte[byteResposta.length - 4];
				System.arraycopy(byteResposta, 0, descricaoByte, 0,
						descricaoByte.length - 1);
				String descricao = new String(descricaoByte);
				throw new LicenseServerException(intResposta, descricao);
			}
			intResposta = 0;
		}
		
		return intResposta;
	}
	
	/**
	 * Interpreta o retorno do servidor (getStatus).
	 * 
	 * @param byteResposta
	 * 
	 * @return String contendo o mensagem de status..
	 * @throws LicenseServerException 
	 */
	private String interpretaRespostaStatus(byte[] byteResposta) throws LicenseServerException {
		// Decodes the whole reply with the platform charset and checks no error code, so failures
		// come back as text.
		return new String(byteResposta);
	}

	/**
	 * Verifica se esta conectado.
	 * 
	 * @return boolean
	 */
	public boolean isConnected() {
		// Socket.isConnected stays true after close, so this tells whether a connection was ever
		// made. It throws NullPointerException before connect.
		return socket.isConnected();
	}

	/**
	 * Testa se o ano passado e bissexto
	 * 
	 * @param Year - Ano.
	 * @return true - Ano Bissexto , false - Nao bissexto.
	 */
	boolean IsLeapYear(int Year) {
		return ((Year % 4 == 0) && ((Year % 100 != 0) || (Year % 400 == 0)));
	}

	/**
	 * Prepara a mensagem a ser enviada ao servidor.
	 * 
	 * @param type	Tipo da chamada, ID de servico.
	 * @param code	Slot code.
	 * @param user	Usuario.
	 * @return ByteArrayOutputStream
	 * @throws LicenseServerException 
	 */
  private ByteArrayOutputStream prepareMessage(int type, int code, String user)  
  throws LicenseServerException{
    // Builds a fixed 144-byte request: IP 52, then five little-endian ints of 4 bytes each
    // (service, client port, thread, parent thread, slot code), then date 8, then user 64.
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(stream);
    try {
    	
      writeString(output, this.infoProvider.getClientIp(), 52);
      writeReverseInt(output, type);
      writeReverseInt(output, this.infoProvider.getClientPort());
      writeReverseInt(output, this.licenseProvider.getClientThreadId());
      writeReverseInt(output, this.licenseProvider.getParentThreadId());
      writeReverseInt(output, code);
      writeDate(output);
      writeString(output, user, 64);
      
    } catch (Exception e) {
    		throw new LicenseServerException(-1,
    				" MSG BUILDER: " + e.getMessage());    	
    } 
    return stream;
  }

	/**
	 * Obtem o Pulse.
	 * 
	 * @param code	Codigo do slot.
	 * @return int
	 * @throws LicenseServerException 
	 */
	protected int pulse(int code) throws LicenseServerException {
		this.log.info("pulse(" + code + ")");
		ByteArrayOutputStream stream = prepareMessage(MS_MNTPULSE, code, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}

	/**
	 * Recebe a mensagem de resposta do servidor de Licensas.
	 *
	 * @param tamanho	tamanho fixo da resposta (a credencial), ou 0 para uma resposta de texto.
	 * @return byte[]
	 * @throws LicenseServerException 
	 */
	private byte[] readSocket(int tamanho) throws LicenseServerException {
		byte[] localResponse = null;
		int sleep = 200;
		int timeWaiting = 0;
		ByteArrayOutputStream resposta = new ByteArrayOutputStream();

		try {
			// A reply can arrive in parts, so reading goes on until it is whole (respostaCompleta).
			do {
				// Polls every 200 ms until bytes arrive. With the default 20000 ms that is at most
				// 100 waits for the whole reply.
				while (bufferIn.available() == 0 && timeWaiting < timeOut) {
					try {
						this.log.debug("waiting response");
						Thread.sleep(sleep);
						timeWaiting = timeWaiting + sleep;
						this.log.debug(".");
					} catch (InterruptedException e) {
						this.log.error(e);
						throw new LicenseServerException(-1, e.getMessage());
					}
				}
				// Verifica o timeout.
				if (timeWaiting >= timeOut)
					throw new LicenseServerException(
							-1,
							"Servidor de Licencas nao esta respondendo. Timeout de "
									+ (timeOut / 1000.0) + " segundos.");
				localResponse = new byte[bufferIn.available()];
				bufferIn.read(localResponse);
				resposta.write(localResponse);
			} while (!respostaCompleta(resposta.toByteArray(), tamanho));

		} catch (Exception e) {
			// The timeout exception thrown above is also caught here and rethrown with the same
			// code and message.
			this.log.error(e);
			throw new LicenseServerException(-1, e.getMessage());
		}

		return resposta.toByteArray();
	}

	/**
	 * Verifica se a resposta lida ate agora esta completa: o tamanho fixo informado ou, com
	 * tamanho 0, o texto, o byte zero e os 4 bytes do status.
	 *
	 * @param resposta	bytes lidos.
	 * @param tamanho	tamanho fixo da resposta, ou 0.
	 * @return boolean
	 */
	private boolean respostaCompleta(byte[] resposta, int tamanho) {
		if (tamanho > 0)
			return resposta.length >= tamanho;
		for (int i = 0; i < resposta.length; i++)
			if (resposta[i] == 0)
				return resposta.length >= i + 5;
		return false;
	}

	/**
	 * Libera a licensa de Acordo com o Slot informado.
	 * 
	 * @param type	- Tipo de slot de licensa.
	 * @return int	- Retorno da chamada do servidor
	 * @throws LicenseServerException 
	 */
	protected int releaseLicense(int type) throws LicenseServerException {
		this.log.info("releaseLicense(" + type + ")");
		ByteArrayOutputStream stream = prepareMessage(MS_LISRELEASELICENSE, type, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}
	
	/**
	 * Envia o Header ao servidor.
	 * 
	 * @return byte[]
	 * @throws LicenseServerException 
	 */
	protected byte[] sendHeader() throws LicenseServerException {
		this.log.info("sendHeader()");
		return sendHeader(null);
	}

	/**
	 * Envia o Header ao servidor passando a credencial como parametro do metodo.
	 * 
	 * @param credential
	 *            credencial do servidor.
	 * @return byte[]
	 * @throws LicenseServerException 
	 */
	protected byte[] sendHeader(byte[] credential)
			throws LicenseServerException {
		// Concatenating the array logs its type and identity hash, not its bytes.
		this.log.info("sendHeader(" + credential + ")");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);

		try {
			// Header layout, 192 bytes with a 16-byte credential: marker 15, connection type 1,
			// version 33, blank 33, IP 33, credential 16, three flag bytes, IP 50, port 4, thread
			// 4.
			writeString(output, "--ADVANCEDPR--", 15);
			writeByte(output, connectionType);
			writeString(output, LS_VERSION, 33);
			writeString(output, "", 33);
			writeString(output, this.infoProvider.getClientIp(), 33);
			// With no credential, 16 zero bytes are sent. A credential is written raw at its own
			// length, so any length other than 16 shifts every later field.
			if (credential == null || credential.length == 0)
				writeString(output, "", 16);
			else
				output.write(credential);
			writeByte(output, 0);
			writeByte(output, LicenseServerUtil.getOS());
			writeByte(output, 1);
			writeString(output, this.infoProvider.getClientIp(), 50);
			writeReverseInt(output, this.infoProvider.getClientPort());
			writeReverseInt(output, this.licenseProvider.getClientThreadId());

			// Only a null credential waits for a reply. An empty array is sent as zeros, but
			// nothing is read and null is returned.
			boolean leRetorno = credential == null;
			writeToSocket(stream, false);
			// The credential that answers the header is 16 bytes, the size it takes in a header.
			return leRetorno ? readSocket(16) : null;
		} catch (Exception e) {
			throw new LicenseServerException(-1, e.getMessage());
		}
	}

	/**
	 * Seta o tipo de conexao (POOL ou STATELESS).
	 * 
	 * @param connectionType int - 
	 * @see{STATEFULL_CONNECTION_TYPE,STATELESS_CONNECTION_TYPE}
	 */
	public void setConnectionType(int connectionType) {
		// Written as the single type byte of the header. It is 0 unless set before sendHeader.
		this.connectionType = connectionType;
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
	 * Seta o timeout da conexao do clienta ao servidor (default 20seg).
	 * 
	 * @param timeOut int - em milesegundos.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Seta o usuario no servidor de licencas.
	 * 
	 * @return int
	 * @throws LicenseServerException 
	 */
	protected int setUser() throws LicenseServerException {
		this.log.info("setUser()");
		ByteArrayOutputStream stream = prepareMessage(MS_LISSETUSER, 0, this.infoProvider.getClientUserName());
		byte[] retorno = writeToSocket(stream, true);
		return interpretaResposta(retorno);
	}

	/**
	 * Escrito no buffer byte a byte.
	 * 
	 * @param output
	 * @param value
	 * @throws IOException
	 */
	private void writeByte(DataOutputStream output, int value)
			throws IOException {
		output.writeByte(value);
	}

	/**
	 * Escreve a data no Buffer.
	 * 
	 * @param output
	 * @throws IOException
	 */
	private void writeDate(DataOutputStream output) throws IOException {

		GregorianCalendar hoje = new GregorianCalendar();
		int dia = hoje.get(GregorianCalendar.DAY_OF_MONTH);
		int mes = hoje.get(GregorianCalendar.MONTH) + 1;
		int ano = hoje.get(GregorianCalendar.YEAR);
		// Epoch 0 is raised to 1940, but the year here already has four digits. No time of day is
		// sent.
		double date = doEncodeDate(ano, mes, dia, 0);
		// Sent as the eight bytes of the IEEE double in little-endian order.
		output.writeLong(Long.reverseBytes(Double.doubleToRawLongBits(date)));

	}

	/**
	 * Escreve um inteiro no Buffer.
	 * 
	 * @param output
	 *            Buffer de saida.
	 * @param value
	 *            Valor a ser escrito no Buffer.
	 * @throws IOException
	 *             Erro na escrita do byte.
	 */
	private void writeReverseInt(DataOutputStream output, int value)
			throws IOException {

		// Little-endian on the wire: 5 is written as 05 00 00 00.
		output.writeInt(Integer.reverseBytes(value));

	}

	/**
	 * Escreve a string convertida para bytes no buffer
	 * 
	 * @param output
	 * @param text
	 * @param size
	 *            tamanho
	 * @throws IOException
	 * @return int
	 */
	private int writeString(DataOutputStream output, String text, int size)
			throws IOException {
		int writedSize = 0;
		int x;
		if (text == null)
			text = "";

		// Text in the platform default charset. Longer text is cut to size - 1 bytes, which leaves
		// one zero byte. Text of exactly size bytes gets no zero byte. Null is written as all zeros.
		byte[] b = text.getBytes();
		if (b.length > size)
			b = Arrays.copyOf(b, size - 1);

		output.write(b);
		writedSize = writedSize + b.length;

		x = b.length;
		while (x < size) {
			output.writeByte(0);
			x++;
			writedSize++;
		}

		return writedSize;
	}

	/**
	 * Escreve o stream no buffer de saida do socket e aguarda a leitura do
	 * retorno, caso informado.
	 * 
	 * @param stream
	 * @param leRetorno
	 * @return byte[]
	 * @throws LicenseServerException 
	 */
	private byte[] writeToSocket(ByteArrayOutputStream stream,
			boolean leRetorno) throws LicenseServerException {
		try {

			stream.writeTo(bufferOut);
			// Registra apenas o tamanho, a mensagem pode conter a credencial.
			this.log.debug("SENT: " + stream.size() + " bytes");
			bufferOut.flush();

			byte[] localResponse = null;
			// With leRetorno false nothing is read and null is returned.
			if (leRetorno)
				localResponse = readSocket(0);

			return localResponse;
		} catch (Exception e) {
			throw new LicenseServerException(-1, e.getMessage());
		}

	}
}
