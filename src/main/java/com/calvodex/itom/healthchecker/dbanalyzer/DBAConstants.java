package com.calvodex.itom.healthchecker.dbanalyzer;

public class DBAConstants {
	
	public static enum DBAType {
		SCHEDULER
	}
	
	/**
	 * The table definitions (TD): the schema, one column per line.
	 */
	public static final String TABLE_DEFINITIONS_FILE = "/healthcheck-schema.sql";
	
	/**
	 * The scheduler's interval and the sub tasks to run.
	 */
	public static final String SUB_TASK_CONFIG_FILE = "/dbanalyzer.properties";
}
