package com.elverel.workgroup.solr_poke_task;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for parsing Solr status information.  Extract the "str" element containing
 * the Solr data importer status and store in "m_status".
 *
 */
public class SolrStatusHandler extends DefaultHandler {
	private boolean inStatus = false;
	public String m_status;

	public String getStatus() {
		return m_status;
	}
	
	public void startElement(String namespaceURI, String localName, 
			String qName, Attributes atts) throws SAXException {
		// This matches only <str name="status">.
		if (   localName.equals("str") 
				&& "status".equals(atts.getValue("name")) ) {
			inStatus = true;
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Any closing tag ends capture, so only text directly inside the status element is kept.
		inStatus = false;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inStatus) {
			// m_status stays null until a matching element has text.
			m_status = String.copyValueOf(ch, start, length);
		}
	}
}
