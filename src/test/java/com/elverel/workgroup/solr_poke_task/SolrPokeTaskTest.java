/*
 * Runs SolrPokeTask through its context listener methods, passing null events and polling every
 * 200 ms against a stub with no busy time. The test waits up to about ten seconds for a
 * delta-import, then checks that imports stop after contextDestroyed.
 */
package com.elverel.workgroup.solr_poke_task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solr.SolrStub;

public class SolrPokeTaskTest {

	@Test
	public void pollingStartedByTheContainerReachesADeltaImportAndEndsWithIt() throws Exception {
		SolrStub stub = new SolrStub(0, 0);
		try {
			System.setProperty("solr_poke.host", "localhost");
			System.setProperty("solr_poke.port", Integer.toString(stub.getPort()));
			System.setProperty("solr_poke.period", "200");
			SolrPokeTask task = new SolrPokeTask();
			task.contextInitialized(null);
			for (int i = 0; i < 100 && 0 == stub.getImports(); i++) {
				Thread.sleep(100);
			}
			assertTrue(stub.getImports() > 0);
			task.contextDestroyed(null);
			// This pause lets a poll already under way finish before the count is taken.
			Thread.sleep(300);
			int imports = stub.getImports();
			Thread.sleep(1000);
			assertEquals(imports, stub.getImports());
		} finally {
			stub.stop();
		}
	}
}
