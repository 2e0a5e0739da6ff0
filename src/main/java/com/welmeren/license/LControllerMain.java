package com.welmeren.license;

import com.welmeren.license.client.Key;
import com.welmeren.license.controller.LControllerServer;
import com.welmeren.license.message.MessageFormatter;
import com.welmeren.license.message.MessageToken;
import com.welmeren.license.util.ConfigurationReader;
import com.welmeren.license.util.ParamParse;
import com.welmeren.license.util.XMLErrorException;
import com.welmeren.license.util.log.ExecutionLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Level;

/**
 * Classe principal.
 */
public class LControllerMain {

    /**
     * Reader dos parametros.
     */
    private transient ParamParse paramParse;
    /**
     * License Controller.
     */
    private final transient LControllerServer lControllerServer;

    /**
     * Construtor da Classe.
     */
    public LControllerMain() {
        // Runs first so the log level and additivity are set before the server or anything else
        // writes to the log.
        hello();
        lControllerServer = new LControllerServer();
    }

    /**
     * Execultor da classe .
     * @param args - Paramatros de entrada.
     */
    public static void main(final String[] args) {
        LControllerMain lcm = new LControllerMain();
        lcm.exec(args);
    }

    /**
     * Executa o processo PRINCIPAL do LicenseController.
     * @param args - Paramatros de entrada.
     */
    public void exec(final String[] args) {
        try {
            paramParse = new ParamParse(args);
            // Type 20 checks an emergency key and type 10 a key bound to a federal ID. Any other
            // type loads the configuration file and starts the server. Both key paths return
            // without starting it.
            if (paramParse.getType() == 20) {
                emergencialKey(paramParse.getKeyStr());
            } else if (paramParse.getType() == 10) {
                startKey(paramParse.getKeyStr(), paramParse.getFederalId());
            } else {
                // Must come before execute, which reads the ConfigurationReader singleton filled
                // here. A missing file throws at this point, so the server never starts.
                loadConfigurations(paramParse.getConfFile());
                execute();
            }
        } catch (Exception ex) {
            // Every failure ends here, including a missing configuration file. It is logged and
            // exec returns normally, so main does not report the error to its caller.
            ExecutionLog.getInstance().error(ex, ex);
        }
    }

    /**
     * @description Realiza a leitura da chave gerada pelo licserver.
     * @param strKey Chave de licença
     * @param federalId "CNPJ/CPF" Do cliente.
     */
    private void startKey(final String strKey, final String federalId) {
        Key key = Key.getInstance();
        key.setKeyStr(strKey, 10, federalId);
        ExecutionLog.getInstance().info(MessageFormatter.normalResponse(
                key.isValidKey(),
                key.getTypeStr(), null));
    }

    /**
     * @description Realiza a leitura da chave gerada pelo licserver.
     * @param strKey Chave de licença
     */
    private void emergencialKey(final String strKey) {
        Key key = Key.getInstance();
        key.setKeyStr(strKey, 20, "");
        ExecutionLog.getInstance().info(MessageFormatter.normalResponse(
                key.isValidKey(),
                MessageToken.OPERATION_EMERGENCIAL, null));
    }

    /**
     * Ler a configuracao e starta o servidor.
     */
    public final void execute() {
        // Depends on loadConfigurations having filled this singleton first.
        ConfigurationReader confReader = ConfigurationReader.getInstance();
        lControllerServer.start(confReader.getLControllerPort(),
                                    confReader.getHost(),
                                    confReader.getPort());
    }

    /**
     * Apresentacao sobre o LicenseController.
     */
    private void hello() {
        // Set before the banner lines so they are written whatever level was configured before.
        ExecutionLog.getInstance().setLevel(Level.ALL);
        ExecutionLog.getInstance().setAdditivity(false);

        ExecutionLog.getInstance().info("* * * * * * * * * * * * * * * * * *");
        ExecutionLog.getInstance().info("  LICENSE CONTROLLER - EXAMPLE CORP.  ");
        ExecutionLog.getInstance().info("  BUILD: 2010.07.02.1");
        ExecutionLog.getInstance().info("* * * * * * * * * * * * * * * * * *");
    }
    
    /**
     * Carrega as Configuracoes de parametros.
     * @param filePath Caminho do arquivo de configuracao.
     * @throws XMLErrorException Erro na leitura do XML.
     * @throws IOException Erro na leitura do arquivo.
     */
    public final void loadConfigurations(final String filePath)
            throws XMLErrorException, IOException {
        final File file = new File(filePath);
        // Only existence is checked here. Read and parse errors come from loadConfig as
        // IOException or XMLErrorException.
        if (file.exists()) {
            ConfigurationReader.getInstance().loadConfig(file);
        } else {
            throw new FileNotFoundException(
                    "Configuration File not found at " + filePath);
        }
    }

}
