package com.elverel.workgroup.solr_poke_task;

import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class SolrPokeTask implements ServletContextListener {

	private static final int MILLISECOND_DELAY = 1000;

	private static final int MILLISECOND_PERIOD = 5000;
	
	private static Logger s_logger = Logger.getLogger(SolrPokeTask.class.getName());

	private Timer m_timer;

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		m_timer.cancel();
		s_logger.info("THE APPLICATION STOPPED");
	}

	/**
	 * Executed when the application first starts.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		
		s_logger.info("THE APPLICATION STARTED");
		
		start_pinging();
	}	
	
	/**
	 * Starts pinging for data changes.  If a user has set a period
	 * it is taken into account.  If it is < 0 it gets set to its
	 * default value; if it is 0 the period becomes Integer.MAX_VALUE.
	 */
	public void start_pinging() {
		try {
			/**
			 * A fixed delay before the first ping, and then
			 * a period between subsequent pings.
			 */ 
			int delay = MILLISECOND_DELAY;
			// A missing or non-numeric property yields the default.
			int period = Integer.getInteger("solr_poke.period",MILLISECOND_PERIOD);
			if (period < 0) {
				period = MILLISECOND_PERIOD;
			} else if (0 == period) {
				// Integer.MAX_VALUE ms is about 24.8 days, so in practice the task runs once.
				period = Integer.MAX_VALUE;
			}
			m_timer = new Timer();
			// The first run is after 1 s, then every period ms at a fixed rate. The non-daemon
			// Timer thread keeps the JVM alive, which main relies on.
			m_timer.scheduleAtFixedRate(new TimerTask() {
				// There is one importer per timer, so host and port are read once.
				SolrDeltaImport importer = new SolrDeltaImport();
 
				@Override
				public void run() {
					importer.execute();
				}
			}, delay, period);
		} catch (Exception e) {
			s_logger.error(e);
		}
	}
	
	public static void main(String[] args)  {
		SolrPokeTask pokeTask = new SolrPokeTask();
		pokeTask.start_pinging();
	}
}
