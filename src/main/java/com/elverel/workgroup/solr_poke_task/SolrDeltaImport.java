/*
 * Builds two Solr data import URLs from system properties, reads the importer's status by parsing
 * its XML response, and starts a delta import only when that status reads "idle". The constructor
 * fixes host and port once; execute calls getDataImporterStatus, which passes a configured SAX
 * parser and a SolrStatusHandler to connectToUrlWithParser, then doDeltaUpdate sends a plain GET
 * to the delta-import URL. I/O and parse failures are logged and swallowed rather than thrown.
 */
package com.elverel.workgroup.solr_poke_task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SolrDeltaImport
{
	private static Logger s_logger = Logger.getLogger(SolrDeltaImport.class);
	private String m_importURL;
	private String m_updateURL;
	private final static String DEFAULT_PORT = "8080";
	private final static String DEFAULT_HOST = "localhost";

	/**
	 * If either the port or the host name is missing or are illegal values,
	 * default values are used for these parameters and a message is written to the
	 * log.
	 */
	public SolrDeltaImport()
	{
		s_logger.debug("In constructor");
		String port = null;
		String host = null;

		try {
			port = System.getProperty("solr_poke.port");
			if (null != port) {
				int value = Integer.parseInt(port);

				// Accepts only 1 to 65535, so "0" or "70000" fall back to 8080, and a non-numeric
				// value throws NumberFormatException, caught below with the same result.
				if ( 0 < value && 65536 > value) {
					// Re-rendering normalises the text, so "080" becomes "80" in the URL.
					port = Integer.toString(value);
				} else {
					port = null;
				}
			}
		} catch (Exception ex) {
			port = null;
		}
		if ( null == port ) {
			s_logger.warn("Using default port: " + DEFAULT_PORT);
			port = DEFAULT_PORT;
		}

		try {
			host = System.getProperty("solr_poke.host");
			if (null != host) {
				// An empty host falls back to the default, but a whitespace-only host is kept as
				// given.
				if ( 0 == host.length() ) {
					host = null;
				}
			}
		} catch (Exception ex) {
			host = null;
		}
		if ( null == host ) {
			s_logger.warn("Using default host: " + DEFAULT_HOST);
			host = DEFAULT_HOST;
		}

		m_importURL = "http://" + host +  ":" + port + "/solr/dataimport";
		// Both URLs share the host and port; this one adds the delta-import command to the same
		// endpoint.
		m_updateURL = "http://" + host +  ":" + port + "/solr/dataimport?command=delta-import";
	}

	/**
	 * Sends an HTTP GET request to a URL without reading the response.
	 * Always returns an empty string.
	 */
	private String connectToUrl(String url) {
		return connectToUrlWithParser(url, null);
	}

	private String connectToUrlWithParser(String url, XMLReader parser /* can be null */) {
		URL myurl = null;

		try {
			myurl = new URL(url);
		} catch (MalformedURLException ex) {
			s_logger.error("malformed URL["+url+"], cannot check availability");
			return "";
		}
		HttpURLConnection u_connection = null;

		try {
			u_connection = (HttpURLConnection) myurl.openConnection();
			u_connection.setRequestMethod("GET");
			u_connection.connect();
			// A non-200 response is only logged, and the parse below is still attempted.
			if (u_connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

				s_logger.error("application unavailable ["+url
						+"], status code - "+ u_connection.getResponseCode());
			}
			s_logger.debug("connect["+url+"]:  success");
			if (null != parser) {
				InputStream in = u_connection.getInputStream();
				InputSource src = new InputSource(in);
				parser.parse(src);
			}
		} catch (SAXException ex) {
			s_logger.error("could not parse stream ["+url+"]");
			return "";
		} catch (IOException ex) {
			s_logger.error("application unavailable["+url+"] - IOException");
			return "";
		} finally {
			// Runs on every exit, including the early returns from the catch blocks.
			if (u_connection != null) {
				u_connection.disconnect();
			}
		}
		// Both callers ignore this value; the parsed status reaches them through the parser's
		// content handler.
		return "";
	}

	public String getDataImporterStatus() {
		try {
			// If this Xerces class cannot be loaded, a SAXException is thrown and the method
			// returns "".
			XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// Do not resolve external entities or DTDs in the server response
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SolrStatusHandler handler = new SolrStatusHandler();
			parser.setContentHandler(handler);
			connectToUrlWithParser(m_importURL, parser);
			// Null when the response held no str element named status.
			return handler.getStatus();
		} catch (SAXException ex) {
			s_logger.error("parse error");
			return "";
		}
	}
	
	public void doDeltaUpdate() {
		s_logger.debug("doing solr update");
		connectToUrl(m_updateURL);
	}
	
	public void execute() {
		// Putting the constant first makes a null status count as not idle, so any other value,
		// such as "busy", skips the update.
		if ("idle".equals(getDataImporterStatus())) {
			doDeltaUpdate();
		} else {
			s_logger.debug("solr data importer not idle, can't do delta update");		
		}
	}
}
