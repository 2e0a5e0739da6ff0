/*
 * Keeps the license server's and controller's host and port, and the version string, in one
 * singleton created on first use. It starts from the DEFAULT_ values and overwrites them from an
 * XML configuration that is read from a file or a URL. Both public load methods parse through
 * XMLLoader and pass the root element's children to one private loop, which matches element names
 * against the key constants. Keys missing from the XML keep their current values. The constructor
 * also sets up log4j's basic configuration.
 */
package com.welmeren.license.util;

import com.welmeren.license.util.log.ExecutionLog;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ConfigurationReader {
	private static ConfigurationReader configurationReader;

	/**
	 * Element names searched for in the configuration XML. Each is paired with a default that
	 * applies until a matching element is read.
	 */
	public final static String HOST = "LSHost";
	public final static String DEFAULT_HOST = "localhost";
	public final static String PORT = "LSPort";
	public final static int DEFAULT_PORT = 5555;
	public final static String LCONTROLLERHOST = "LCHost";
	public final static String LCONTROLLERPORT = "LCPort";
	public final static int DEFAULT_LCONTROLLER_PORT = 5556;
	public final static String LSVERSION = "LSVersion";
	public final static String DEFAULT_VERSON = "2010";

	private String lsHost;
	private String controllerHost;
	private String lsVersion;

	/**
	 * @return 5555 Default port of communication.
	 */
	public int getPort() {
		return lsPort;
	}

	private int lsPort;
	private int controllerPort;

	/**
	 * @return the controllerPort
	 */
	public int getLControllerPort() {
		return controllerPort;
	}

	public static ConfigurationReader getInstance() {
		synchronized (ConfigurationReader.class) {
			if (configurationReader == null) {
				configurationReader = new ConfigurationReader();
			}
			return configurationReader;
		}
	}

	/**
	 * Defaults are set before any load, so the getters return usable values even if loadConfig is
	 * never called. BasicConfigurator.configure adds a console appender to the log4j root logger.
	 */
	private ConfigurationReader() {
		lsHost = DEFAULT_HOST;
		controllerHost = DEFAULT_HOST;
		lsVersion = DEFAULT_VERSON;
		lsPort = DEFAULT_PORT;
		controllerPort = DEFAULT_LCONTROLLER_PORT;
		BasicConfigurator.configure();
	}

	/**
	 * @return localhost Default hostname.
	 */
	public String getHost() {
		return lsHost;
	}

	/**
	 * 
	 * @return localhost Default hostname.
	 */
	public String getLControllerHost() {
		return controllerHost;
	}

	public String getLsVersion() {
		return lsVersion;
	}

	/**
	 * Returns the same field as getLsVersion.
	 */
	public String getVersion() {
		return lsVersion;
	}

	/**
	 *
	 * @param file
	 *            Configuration file.
	 * @throws XMLErrorException
	 */
	public final void loadConfig(File file) throws XMLErrorException {
		Document d = XMLLoader.getInstance().parseDocument(file);
		loadConfig(d.getDocumentElement().getChildNodes());
	}

	/**
	 *
	 * @param config
	 *            Child nodes of the configuration root element.
	 */
	private void loadConfig(NodeList config) {
		ExecutionLog.getInstance().info("Reading configuration file.");
		String value = "";
		// Only direct children of the root element are checked, and the value is the node value of
		// each element's first child. For example, <LSPort>6000</LSPort> sets lsPort to 6000. An
		// element with no child is skipped and keeps its previous value.
		for (int i = 0, length = config.getLength(); i < length; i++) {
			Node node = config.item(i);

			if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
				Node child = node.getFirstChild();
				// Names are compared case-sensitively. If an element is repeated, its last
				// occurrence wins.
				if ((child != null) && (node.getNodeName().equals(HOST))) {
					value = child.getNodeValue();
					lsHost = value;
					ExecutionLog.getInstance().info("Reading LSHost = " + lsHost);
				}
				if ((child != null) && (node.getNodeName().equals(PORT))) {
					value = child.getNodeValue();
					// Integer.parseInt throws NumberFormatException on text that is not a number,
					// including text with surrounding spaces. The exception leaves loadConfig with
					// any fields read earlier in the loop already changed.
					lsPort = Integer.parseInt(value);
					ExecutionLog.getInstance().info("Reading LSPort = " + value);
				}
				if ((child != null) && (node.getNodeName().equals(LCONTROLLERHOST))) {
					value = child.getNodeValue();
					controllerHost = value;
					ExecutionLog.getInstance().info("Reading LCHost = " + controllerHost);
				}
				if ((child != null) && (node.getNodeName().equals(LCONTROLLERPORT))) {
					value = child.getNodeValue();
					controllerPort = Integer.parseInt(value);
					ExecutionLog.getInstance().info("Reading LCPort = " + controllerPort);
				}
				if ((child != null) && (node.getNodeName().equals(LSVERSION))) {
					value = child.getNodeValue();
					lsVersion = value;
					ExecutionLog.getInstance().info("Reading LSVersion = " + lsVersion);
				}
			}
		}
	}

	/**
	 *
	 * @param url
	 *            Configuration URL.
	 * @throws XMLErrorException
	 */
	public final void loadConfigByURL(String url) throws XMLErrorException {
		Document d = XMLLoader.getInstance().parseDocumentByURL(url);
		loadConfig(d.getDocumentElement().getChildNodes());
	}
}
