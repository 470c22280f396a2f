/*
 * Tests SolrDeltaImport against a local SolrStub. Each test points the solr_poke.host and
 * solr_poke.port system properties at the stub and captures the importer's log4j output in a
 * StringWriter. It then checks the stub's import count and the logged messages. SolrStatusHandler
 * is also run directly through a Xerces SAX parser.
 */
package com.elverel.workgroup.solr_poke_task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import solr.SolrStub;

public class SolrDeltaImportTest {
	private SolrStub m_stub;
	private StringWriter m_log = new StringWriter();
	private WriterAppender m_appender = new WriterAppender(new SimpleLayout(), m_log);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port. The 60000 ms busy time keeps the stub busy for
		// the rest of a test once one import starts, so a second execute sees "busy".
		m_stub = new SolrStub(0, 60000);
		System.setProperty("solr_poke.host", "localhost");
		System.setProperty("solr_poke.port", Integer.toString(m_stub.getPort()));
		Logger.getLogger(SolrDeltaImport.class).addAppender(m_appender);
	}

	@After
	public void tearDown() {
		Logger.getLogger(SolrDeltaImport.class).removeAppender(m_appender);
		m_stub.stop();
	}

	@Test
	public void deltaImportIsSentWhenIdleAndNotWhileBusy() {
		SolrDeltaImport importer = new SolrDeltaImport();
		importer.execute();
		assertEquals(1, m_stub.getImports());
		importer.execute();
		assertEquals(1, m_stub.getImports());
		assertTrue(m_log.toString().contains("not idle"));
	}

	@Test
	public void portRule() {
		// A leading zero still parses to the stub's port, so it must not fall back to the default.
		// The values 0, 65536 and "abc" each must fall back.
		System.setProperty("solr_poke.port", "0" + m_stub.getPort());
		new SolrDeltaImport().execute();
		assertEquals(1, m_stub.getImports());
		assertFalse(m_log.toString().contains("Using default port"));
		for (String port : new String[] { "0", "65536", "abc" }) {
			// Clears the captured log so each value is judged only on its own messages.
			m_log.getBuffer().setLength(0);
			System.setProperty("solr_poke.port", port);
			new SolrDeltaImport();
			assertTrue(port, m_log.toString().contains("Using default port: 8080"));
		}
	}

	@Test
	public void emptyHostCountsAsUnset() {
		System.setProperty("solr_poke.host", "");
		new SolrDeltaImport().execute();
		assertTrue(m_log.toString().contains("Using default host: localhost"));
		assertEquals(1, m_stub.getImports());
	}

	@Test
	public void statusReadTakesOnlyTheStrStatusElement() throws Exception {
		assertEquals("idle", parseStatus("<response><str name=\"status\">idle</str><int name=\"status\">0</int></response>"));
		// Both the int element named status and a str with another name must be ignored, which
		// gives null.
		assertNull(parseStatus("<response><int name=\"status\">0</int><str name=\"other\">x</str></response>"));
	}

	private static String parseStatus(String xml) throws Exception {
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		SolrStatusHandler handler = new SolrStatusHandler();
		parser.setContentHandler(handler);
		parser.parse(new InputSource(new StringReader(xml)));
		return handler.getStatus();
	}

	@Test
	public void unreachableSolrIsLoggedAndSkipsTheImport() throws Exception {
		// Binding a socket on port 0 and then closing it yields a port that is very likely free,
		// so the connection should be refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("solr_poke.port", Integer.toString(socket.getLocalPort()));
		}
		new SolrDeltaImport().execute();
		assertTrue(m_log.toString().contains("application unavailable"));
		// The unreachable server must also be reported as not idle, so no import is attempted.
		assertTrue(m_log.toString().contains("not idle"));
	}
}
