/*
 * Checks the analyzer against the broken schema in three ways. The scheduler's scheduled run only
 * logs, its restart action deletes, and some tests run DBAStarter instances with changed
 * configuration. Results are read from the "dbanalyzer" log and from the rows left in the three
 * damaged tables.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.LogCapture;
import com.calvodex.itom.healthchecker.TestDatabase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test starts from the schema broken in four ways: PPMPreCheckFailureAudit lacks ERRORCODE,
 * SHCDetails holds two rows of one SHCID, and SHCAuditLog (whitelisted for the action) and
 * SHCRegionalStatus (not whitelisted) each hold a NULL in a NOT NULL column.
 */
class DBASchedulerTest {
	/**
	 * A new capture for each test, since JUnit creates a test instance per method; it is closed
	 * after each test.
	 */
	private final LogCapture log = new LogCapture("dbanalyzer");
	
	@BeforeEach
	void breakTables() throws Exception {
		TestDatabase.resetSchema();
		TestDatabase.execute("ALTER TABLE PPMPreCheckFailureAudit DROP COLUMN ERRORCODE");
		// Dropping the primary key lets two rows with SHCID 7 in, while TD still declares the key,
		// so FIND_DUPLICATE_ROWS finds one duplicate.
		TestDatabase.execute("ALTER TABLE SHCDetails DROP CONSTRAINT shcdetails_pkey");
		for (int i = 0; i < 2; i++) {
			TestDatabase.execute("INSERT INTO SHCDetails (SHCID, SHCNAME, BUILDNUMBER, PPMBUILDNUMBER, DBTYPE, ORIGIN, STARTTIME, ISSERVERRUNNING, STATUS) VALUES (?, ?, ?, ?, ?, ?, now(), ?, ?)",
					7, "Run", 128179, 0, 0, 0, false, 2);
		}
		// DB now allows NULL but TD still says NOT NULL, which is what makes
		// COLUMN_NULL_ROWS_IN_DB query this column.
		TestDatabase.execute("ALTER TABLE SHCAuditLog ALTER COLUMN LOGMESSAGE DROP NOT NULL");
		TestDatabase.execute("INSERT INTO SHCAuditLog (SHCID, LOGTYPE, LOGTIME) VALUES (?, ?, now())", 7, 2);
		TestDatabase.execute("ALTER TABLE SHCRegionalStatus ALTER COLUMN STATUS DROP NOT NULL");
		TestDatabase.execute("INSERT INTO SHCRegionalStatus (PROBEID, PROBESHCID, PROBENAME, DBTYPE) VALUES (?, ?, ?, ?)", "1", "7", "Region-1", "0");
	}
	
	@AfterEach
	void closeLog() {
		log.close();
		// Clears the flag a test may set, so later tests run without actions.
		System.clearProperty("isRestartAction");
	}
	
	@AfterAll
	static void repairTables() throws Exception {
		TestDatabase.resetSchema();
	}
	
	/**
	 * 2, 1, 1 means nothing was deleted. One duplicate left means the later copy was removed, and
	 * 0 NULLs means the NULL row was deleted.
	 */
	private static void assertRowsLeft(long duplicates, long auditLogNulls, long regionalNulls) throws Exception {
		assertEquals(duplicates, TestDatabase.count("SELECT COUNT(*) FROM SHCDetails WHERE SHCID = ?", 7));
		assertEquals(auditLogNulls, TestDatabase.count("SELECT COUNT(*) FROM SHCAuditLog WHERE LOGMESSAGE IS NULL"));
		assertEquals(regionalNulls, TestDatabase.count("SELECT COUNT(*) FROM SHCRegionalStatus WHERE STATUS IS NULL"));
	}
	
	@Test
	void scheduledRunFindsTheIssuesAndLeavesThem() throws Exception {
		DBAScheduler.getInstance().invokeScheduler();
		try {
			// The scheduler runs on its own thread, so the test polls every 100 ms for up to 30
			// seconds for the completion line. stopScheduler in finally runs even if the wait
			// fails.
			for (long deadline = System.currentTimeMillis() + 30000; !log.text().contains("Database health check completed") && System.currentTimeMillis() < deadline;) {
				Thread.sleep(100);
			}
		} finally {
			DBAScheduler.getInstance().stopScheduler();
		}
		String logged = log.text();
		assertTrue(logged.contains("subTaskType = FIND_DUPLICATE_ROWS | isScan = true | isAction = true"), logged);
		assertTrue(logged.contains("subTaskType [COLUMN_MISSING_IN_DB] :: table [PPMPreCheckFailureAudit] :: column [ERRORCODE]"), logged);
		assertTrue(logged.contains("subTaskType [FIND_DUPLICATE_ROWS] :: table [SHCDetails] :: primary key :: rowCount [1]"), logged);
		assertTrue(logged.contains("subTaskType [COLUMN_NULL_ROWS_IN_DB] :: table [SHCAuditLog] :: column [LOGMESSAGE] :: rowCount [1]"), logged);
		assertTrue(logged.contains("subTaskType [COLUMN_NULL_ROWS_IN_DB] :: table [SHCRegionalStatus] :: column [STATUS] :: rowCount [1]"), logged);
		// A scheduled run passes false for the restart action, so every damaged row is still
		// there.
		assertRowsLeft(2, 1, 1);
	}
	
	@Test
	void restartActionDeletesOnlyInWhitelistedTables() throws Exception {
		DBAScheduler.getInstance().checkAndPerformRestartAction();
		assertNull(System.getProperty("isRestartAction"));
		// The restart action removes the duplicate and the SHCAuditLog NULL row but leaves
		// SHCRegionalStatus, which is not whitelisted.
		assertRowsLeft(1, 0, 1);
	}
	
	@Test
	void anUnknownSubTaskIDIsLeftOut() {
		DBAStarter starter = new DBAStarter(DBAConstants.DBAType.SCHEDULER);
		// subTaskConfig is package visible so that the test can change the loaded configuration
		// before a run.
		starter.subTaskConfig.setProperty("subtask.ids", "999,22");
		starter.doDBHealthCheck(new Properties());
		assertTrue(log.text().contains("Unknown sub task ID [999] is left out"), log.text());
		assertTrue(log.text().contains("subTaskType [COLUMN_MISSING_IN_DB]"), log.text());
	}
	
	@Test
	void skipTablesOnATypeThatRefusesThemThrows() {
		DBAStarter starter = new DBAStarter(DBAConstants.DBAType.SCHEDULER);
		starter.subTaskConfig.setProperty("subtask.22.skip.tables", "SHCDetails");
		// The refusal comes while the sub tasks are built, before any connection is opened.
		RuntimeException refused = assertThrows(RuntimeException.class, () -> starter.doDBHealthCheck(new Properties()));
		assertEquals("'skip.tables' is currently not supported for SubTaskType COLUMN_MISSING_IN_DB", refused.getMessage());
	}
	
	@Test
	void aBlockingSubTaskThrowsOnceEverySubTaskHasRun() throws Exception {
		DBAStarter starter = new DBAStarter(DBAConstants.DBAType.SCHEDULER);
		starter.subTaskConfig.setProperty("subtask.22.block", "true");
		System.setProperty("isRestartAction", "true");
		RuntimeException blocked = assertThrows(RuntimeException.class, () -> starter.doDBHealthCheck(new Properties()));
		assertTrue(blocked.getMessage().contains("[COLUMN_MISSING_IN_DB]"), blocked.getMessage());
		// The deletions still happened, because the run throws only after every sub task has run.
		assertRowsLeft(1, 0, 1);
	}
}
