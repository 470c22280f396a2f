package com.elverel.workgroup.solr_poke_task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solr.SolrStub;

public class SolrPokeTaskTest {

	@Test
	public void pollingStartedByTheContainerReachesADeltaImport() throws Exception {
		SolrStub stub = new SolrStub(0, 60000);
		try {
			System.setProperty("solr_poke.host", "localhost");
			System.setProperty("solr_poke.port", Integer.toString(stub.getPort()));
			System.setProperty("solr_poke.period", "200");
			new SolrPokeTask().contextInitialized(null);
			for (int i = 0; i < 100 && 0 == stub.getImports(); i++) {
				Thread.sleep(100);
			}
			assertTrue(stub.getImports() > 0);
		} finally {
			stub.stop();
		}
	}
}
