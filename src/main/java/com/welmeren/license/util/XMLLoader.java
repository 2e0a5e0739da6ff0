/*
 * Parses XML files and URLs into DOM documents through one lazily created shared instance. A file
 * becomes its URI string and takes the URL path, and any parser failure is wrapped in
 * XMLErrorException.
 */
package com.welmeren.license.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Le documentos XML com o parser DOM do JDK.
 */
public final class XMLLoader {
	private static XMLLoader instance;

	public static XMLLoader getInstance() {
		// Locking on the class object keeps two concurrent first calls from creating two
		// instances.
		synchronized (XMLLoader.class) {
			if (instance == null) {
				instance = new XMLLoader();
			}
			return instance;
		}
	}

	private XMLLoader() {
	}

	public Document parseDocument(File file) throws XMLErrorException {
		return parseDocumentByURL(file.toURI().toString());
	}

	public Document parseDocumentByURL(String url) throws XMLErrorException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
		} catch (Exception e) {
			throw new XMLErrorException(e);
		}
	}
}
