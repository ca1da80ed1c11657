/*
 * Helpers to fetch a URL body as text and to read that text as a DOM tree. getXmlFromUrl returns
 * the raw body, getDomElement parses such a string, and getValue reads the text of one child tag.
 * Failures in the first two are logged and turned into null.
 */
package com.sylavik.afathau;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {

	// cos de la resposta en ISO-8859-1: qui crida el torna a convertir amb getBytes("ISO-8859-1")
	public String getXmlFromUrl(String url) {
		String xml = null;
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream. With a non-empty buffer it never returns 0, so the
			// loop stops only at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			xml = out.toString("ISO-8859-1");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when opening or reading fails, so callers must handle a missing body.
		return xml;
	}

	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.e("Error: ", e.getMessage());
			return null;
		}
	}

	public String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		// Takes the first matching descendant at any depth. An absent tag gives "", so a missing
		// field shows as empty text rather than null.
		return n.getLength() > 0 ? n.item(0).getTextContent() : "";
	}
}
