/*
 * Hands scheduling, restart checks and stop requests to a DBAStarter built in scheduler mode.
 * getInstance lazily creates one shared instance under the class lock. Because starter is static,
 * each construction replaces the starter that every instance uses.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAScheduler {
	private static Logger logger;
	private static DBAScheduler dbaSchedulerInstance = null;
	
	/**
	 * Static and reassigned by every constructor call, so it always holds the starter from the
	 * most recent construction.
	 */
	private static DBAStarter starter;
	
	public static synchronized DBAScheduler getInstance() {
		if (dbaSchedulerInstance == null) {
			dbaSchedulerInstance = new DBAScheduler();
		}
		return dbaSchedulerInstance;
	}
	
	public DBAScheduler(){
		starter = new DBAStarter(DBAConstants.DBAType.SCHEDULER);
	}
	
	public void invokeScheduler(){
		logger = Logger.getLogger("dbanalyzer");
		logger.log(Level.CONFIG, "!!!!************** DBAnalyzer scheduler invoked **************!!!!");
		Properties initializeProps = new Properties();
		initializeProps.put("DBAType", DBAConstants.DBAType.SCHEDULER);
		starter.invokeScheduler(initializeProps);
	}
	
	public void checkAndPerformRestartAction(){
		// The restart run passes the same DBAType as a scheduled run; only the system property
		// below marks it as a restart.
		logger = Logger.getLogger("dbanalyzer");
		Properties initializeProps = new Properties();
		initializeProps.put("DBAType", DBAConstants.DBAType.SCHEDULER);
		// The isRestartAction system property applies to the whole process while the check runs.
		// It is cleared when doDBHealthCheck returns or throws.
		System.setProperty("isRestartAction", "true");
		logger.log(Level.CONFIG, "!!!!************** DBAnalyzer restart action invoked **************!!!!");
		try {
			starter.doDBHealthCheck(initializeProps);
		} finally {
			System.clearProperty("isRestartAction");
		}
	}
	
	public void stopScheduler(){
		starter.stopScheduler();
	}
}
