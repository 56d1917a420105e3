/*
 * Compares the schema file's table definitions with the live database's tables and columns, and
 * reports each difference through the "dbanalyzer" logger. A run builds the sub task list from the
 * configuration that the constructor loaded. It then parses the schema file into TD, reads DB from
 * JDBC metadata on one connection, and hands both maps to each scanned sub task. Row checks count
 * the matching rows with SQL and, in a restart action on a whitelisted table, delete them. Runs
 * start either once through doDBHealthCheck or repeatedly on the single scheduler thread, which
 * invokeScheduler and stopScheduler guard by synchronizing on this instance.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.persistence.DataAccess;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the database analyzer's sub tasks, comparing the table definitions (TD) with the live
 * database (DB), once or on a schedule.
 */
public class DBAStarter {
	
	private static Logger logger = Logger.getLogger("dbanalyzer");
	
	private static final Pattern CREATE_TABLE_PATTERN = Pattern.compile("CREATE TABLE (?:IF NOT EXISTS )?(\\w+) \\(", Pattern.CASE_INSENSITIVE);
	
	private DBAConstants.DBAType dbaType;
	/**
	 * Null while no scheduler runs; both scheduler methods synchronize on this instance, so a
	 * start and a stop cannot interleave.
	 */
	private ScheduledExecutorService scheduler;
	
	/**
	 * The sub task configuration, read once; each run builds its sub tasks from it anew.
	 */
	Properties subTaskConfig = new Properties();
	
	public DBAStarter(DBAConstants.DBAType dbaType) {
		this.dbaType = dbaType;
		try (InputStream stream = DBAStarter.class.getResourceAsStream(DBAConstants.SUB_TASK_CONFIG_FILE)) {
			this.subTaskConfig.load(stream);
		} catch (IOException e) {
			throw new RuntimeException("Unable to read the sub task configuration "+DBAConstants.SUB_TASK_CONFIG_FILE, e);
		}
	}
	
	/**
	 * Starts one background scheduler: the health check runs at once and then at the configured
	 * interval. A scheduled run never performs actions.
	 */
	public synchronized void invokeScheduler(Properties props) {
		// A second start while one runs is ignored, so each instance has at most one scheduler
		// thread.
		if (this.scheduler != null) {
			logger.log(Level.INFO, "DBAnalyzer scheduler is already running");
			return;
		}
		// A missing or non-numeric interval throws here, before the executor is created, so the
		// field stays null and a later call can try again.
		long interval = Long.parseLong(this.subTaskConfig.getProperty("scheduler.interval.minutes"));
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
		// With a fixed delay, the interval counts from the end of one run to the start of the
		// next, and the first run starts at once. The same props go to every run.
		this.scheduler.scheduleWithFixedDelay(() -> {
			// Exceptions are caught inside the task because an exception that escapes a
			// scheduleWithFixedDelay task cancels all of its later runs.
			try {
				runHealthCheck(props, false);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occurred during the scheduled database health check ", e);
			}
		}, 0, interval, TimeUnit.MINUTES);
		logger.log(Level.INFO, "DBAnalyzer scheduler started :: DBAType [{0}] :: interval [{1}] minutes", new Object[]{this.dbaType, interval});
	}
	
	/**
	 * Stops the scheduler and waits for a run in progress, so that nothing runs afterwards.
	 */
	public synchronized void stopScheduler() {
		if (this.scheduler == null) {
			return;
		}
		// shutdown cancels runs not yet started and lets a run in progress finish.
		this.scheduler.shutdown();
		try {
			this.scheduler.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the field is still cleared, so invokeScheduler can
			// start a new scheduler.
			Thread.currentThread().interrupt();
		}
		this.scheduler = null;
		logger.log(Level.INFO, "DBAnalyzer scheduler stopped");
	}
	
	/**
	 * One run of every configured sub task. Actions run only while the system property
	 * isRestartAction is "true".
	 */
	public void doDBHealthCheck(Properties props) {
		// The property is read on every call, so setting or clearing it between calls switches
		// actions on or off.
		runHealthCheck(props, "true".equals(System.getProperty("isRestartAction")));
	}
	
	private void runHealthCheck(Properties props, boolean isRestartAction) {
		logger.log(Level.INFO, "Going to do the database health check :: DBAType [{0}] :: isRestartAction [{1}]", new Object[]{props.get("DBAType"), isRestartAction});
		// Sub tasks and TD are built before the connection is opened, so a configuration or schema
		// error fails the run without touching the database.
		List<DBASubTask> subTasks = getSubTasks();
		logger.log(Level.INFO, "Configured sub tasks :: {0}", subTasks);
		Map<String, Map<String, String>> tdTables = readTableDefinitions();
		// Blocking sub tasks are collected rather than thrown at once, so every sub task, actions
		// included, has run before the run fails.
		List<String> blockingSubTasks = new ArrayList<String>();
		try (Connection connection = DataAccess.getConnection()) {
			Map<String, Set<String>> dbTables = readDBTables(connection);
			for (DBASubTask subTask : subTasks) {
				// A scanned sub task always runs its scan and logs its issues. Its block setting
				// counts only in a restart action, and only when the scan found at least one
				// issue.
				if (subTask.isScan() && runSubTask(connection, subTask, tdTables, dbTables, isRestartAction) > 0 && isRestartAction && subTask.isBlock()) {
					blockingSubTasks.add(subTask.getSubTaskName());
				}
			}
		} catch (SQLException e) {
			// Try-with-resources closes the connection before this wrapper is thrown.
			throw new RuntimeException("Exception occurred while analyzing the database", e);
		}
		// Thrown after the connection is closed, naming every blocking sub task, e.g.
		// [COLUMN_MISSING_IN_DB].
		if (!blockingSubTasks.isEmpty()) {
			logger.log(Level.SEVERE, "Blocking sub tasks found issues :: {0}", blockingSubTasks);
			throw new RuntimeException("Blocking sub tasks found issues in the database "+blockingSubTasks);
		}
		logger.log(Level.INFO, "Database health check completed");
	}
	
	/**
	 * An ID that SubTaskType does not know is logged and left out.
	 */
	private List<DBASubTask> getSubTasks() {
		List<DBASubTask> subTasks = new ArrayList<DBASubTask>();
		// IDs are comma separated, with any spaces around the commas. An empty or missing key
		// gives one empty ID, which is skipped, so no sub task runs. An ID that is not a number
		// makes Integer.parseInt throw and stops the run. For "999,22", 999 is logged and left
		// out, and 22 is built.
		for (String id : this.subTaskConfig.getProperty("subtask.ids", "").trim().split("\\s*,\\s*")) {
			if (id.isEmpty()) {
				continue;
			}
			DBASubTask.SubTaskType subTaskType = DBASubTask.SubTaskType.getSubTaskType(Integer.parseInt(id));
			if (subTaskType == null) {
				logger.log(Level.WARNING, "Unknown sub task ID [{0}] is left out", id);
				continue;
			}
			DBASubTask subTask = new DBASubTask(subTaskType);
			String prefix = "subtask."+id+".";
			// A key missing for this ID keeps the sub task's own default, which serves as the
			// fallback string. Any value other than "true", in any case, gives false.
			subTask.setScan(Boolean.parseBoolean(this.subTaskConfig.getProperty(prefix+"scan", String.valueOf(subTask.isScan()))));
			subTask.setAction(Boolean.parseBoolean(this.subTaskConfig.getProperty(prefix+"action", String.valueOf(subTask.isAction()))));
			subTask.setBlock(Boolean.parseBoolean(this.subTaskConfig.getProperty(prefix+"block", String.valueOf(subTask.isBlock()))));
			// The setters run only for a non-empty list, so a sub task type that refuses skip
			// tables fails only when they are configured.
			Set<String> skipTables = getTables(prefix+"skip.tables");
			if (skipTables != null) {
				subTask.setSkipTables(skipTables);
			}
			Set<String> actionWhiteListTables = getTables(prefix+"action.whitelist.tables");
			if (actionWhiteListTables != null) {
				subTask.setActionWhiteListTables(actionWhiteListTables);
			}
			subTasks.add(subTask);
		}
		return subTasks;
	}
	
	private Set<String> getTables(String key) {
		String tables = this.subTaskConfig.getProperty(key, "").trim();
		// "a, b ,c" gives a, b and c in configuration order, and repeats collapse. Names keep
		// their case, and checkRows compares the whitelist with the TD table name exactly.
		return tables.isEmpty() ? null : new LinkedHashSet<String>(Arrays.asList(tables.split("\\s*,\\s*")));
	}
	
	/**
	 * TD from the schema file: each table with its columns, each column with the rest of its line
	 * (type, size, NOT NULL, PRIMARY KEY).
	 */
	private Map<String, Map<String, String>> readTableDefinitions() {
		Map<String, Map<String, String>> tdTables = new LinkedHashMap<String, Map<String, String>>();
		String schema;
		try (InputStream stream = DBAStarter.class.getResourceAsStream(DBAConstants.TABLE_DEFINITIONS_FILE)) {
			schema = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Unable to read the table definitions "+DBAConstants.TABLE_DEFINITIONS_FILE, e);
		}
		Map<String, String> columns = null;
		// A line that matches the whole pattern, such as "CREATE TABLE IF NOT EXISTS SHCDetails
		// (", opens a table, and a line starting with ")" closes it. Lines outside a table, blank
		// lines and "--" comments are ignored.
		for (String line : schema.split("\\r?\\n")) {
			line = line.trim();
			Matcher tableMatcher = CREATE_TABLE_PATTERN.matcher(line);
			if (tableMatcher.matches()) {
				columns = new LinkedHashMap<String, String>();
				// TD table names keep the schema file's case; every comparison with DB lowercases
				// them.
				tdTables.put(tableMatcher.group(1), columns);
			} else if (line.startsWith(")")) {
				columns = null;
			} else if (columns != null && !line.isEmpty() && !line.startsWith("--")) {
				// The trailing comma is dropped and the line is split once at whitespace, so
				// "SHCID BIGINT NOT NULL," maps SHCID to "BIGINT NOT NULL". A column line needs
				// something after its name, because column[1] is read.
				String[] column = line.replaceAll(",$", "").split("\\s+", 2);
				columns.put(column[0], column[1].toUpperCase());
			}
		}
		return tdTables;
	}
	
	/**
	 * DB from the JDBC metadata: each table of the current schema with its columns, in lower case.
	 */
	private Map<String, Set<String>> readDBTables(Connection connection) throws SQLException {
		Map<String, Set<String>> dbTables = new HashMap<String, Set<String>>();
		DatabaseMetaData metaData = connection.getMetaData();
		// Only tables of type TABLE in the connection's current schema are read, so views and
		// other schemas do not count as DB tables. Names are lowercased to match the lowercased TD
		// names.
		try (ResultSet tables = metaData.getTables(null, connection.getSchema(), "%", new String[]{"TABLE"})) {
			while (tables.next()) {
				dbTables.put(tables.getString("TABLE_NAME").toLowerCase(), new LinkedHashSet<String>());
			}
		}
		try (ResultSet columns = metaData.getColumns(null, connection.getSchema(), "%", "%")) {
			while (columns.next()) {
				// The null check drops the columns of tables that the first query did not return,
				// such as views.
				Set<String> tableColumns = dbTables.get(columns.getString("TABLE_NAME").toLowerCase());
				if (tableColumns != null) {
					tableColumns.add(columns.getString("COLUMN_NAME").toLowerCase());
				}
			}
		}
		return dbTables;
	}
	
	/**
	 * Returns how many issues the sub task found. The column scans look at the tables that both TD
	 * and DB have.
	 */
	private int runSubTask(Connection connection, DBASubTask subTask, Map<String, Map<String, String>> tdTables, Map<String, Set<String>> dbTables, boolean isRestartAction) throws SQLException {
		int issueCount = 0;
		switch (subTask.getSubTaskType()) {
		case TABLE_MISSING_IN_DB:
			// Logs each TD table whose lowercased name DB lacks, under its TD spelling.
			for (String table : tdTables.keySet()) {
				if (!dbTables.containsKey(table.toLowerCase())) {
					issueCount += logIssue(subTask, table, "");
				}
			}
			break;
		case TABLE_MISSING_IN_TD:
			Set<String> tdTableNames = new HashSet<String>();
			for (String table : tdTables.keySet()) {
				tdTableNames.add(table.toLowerCase());
			}
			// DB names are already lowercase, so a table missing from TD is logged in lowercase.
			for (String table : dbTables.keySet()) {
				if (!tdTableNames.contains(table)) {
					issueCount += logIssue(subTask, table, "");
				}
			}
			break;
		case COLUMN_MISSING_IN_DB:
		case COLUMN_MISSING_IN_TD:
		case COLUMN_NULL_ROWS_IN_DB:
		case FIND_DUPLICATE_ROWS:
			// Column scans skip any TD table that DB lacks; TABLE_MISSING_IN_DB reports those.
			for (Map.Entry<String, Map<String, String>> tdTable : tdTables.entrySet()) {
				Set<String> dbColumns = dbTables.get(tdTable.getKey().toLowerCase());
				if (dbColumns != null) {
					issueCount += scanColumns(connection, subTask, tdTable.getKey(), tdTable.getValue(), dbColumns, isRestartAction);
				}
			}
			break;
		default:
			// Types without a branch here return zero issues, so they can never block.
			logger.log(Level.WARNING, "Sub task [{0}] has no scan and is passed over", subTask.getSubTaskName());
		}
		return issueCount;
	}
	
	private int scanColumns(Connection connection, DBASubTask subTask, String table, Map<String, String> tdColumns, Set<String> dbColumns, boolean isRestartAction) throws SQLException {
		int issueCount = 0;
		Set<String> tdColumnNames = new HashSet<String>();
		StringBuilder samePrimaryKey = new StringBuilder();
		for (Map.Entry<String, String> tdColumn : tdColumns.entrySet()) {
			String column = tdColumn.getKey();
			// isInDB and tdColumnNames use lowercase, which is DB's own case.
			boolean isInDB = dbColumns.contains(column.toLowerCase());
			boolean isPrimaryKey = tdColumn.getValue().contains("PRIMARY KEY");
			tdColumnNames.add(column.toLowerCase());
			if (subTask.getSubTaskType() == DBASubTask.SubTaskType.COLUMN_MISSING_IN_DB && !isInDB) {
				// The TD spelling is logged, e.g. ERRORCODE.
				issueCount += logIssue(subTask, table, ":: column ["+column+"]");
			} else if (subTask.getSubTaskType() == DBASubTask.SubTaskType.COLUMN_NULL_ROWS_IN_DB && isInDB && (isPrimaryKey || tdColumn.getValue().contains("NOT NULL"))) {
				// Only columns present in DB and declared PRIMARY KEY or NOT NULL in TD are
				// queried, with the TD column name in the SQL.
				issueCount += checkRows(connection, subTask, table, ":: column ["+column+"]", table+" WHERE "+column+" IS NULL", isRestartAction);
			} else if (subTask.getSubTaskType() == DBASubTask.SubTaskType.FIND_DUPLICATE_ROWS && isPrimaryKey) {
				// If any primary key column is missing from DB, the duplicate query cannot be
				// built, so the table is skipped with no issues.
				if (!isInDB) {
					return 0;
				}
				// Each primary key column adds one equality, so a composite key joins on all its
				// columns. The query then compares ctid, PostgreSQL's physical row position. For
				// two SHCDetails rows sharing SHCID 7, only the later one has an earlier twin, so
				// the count is 1 and a delete keeps the earlier row; three copies give 2.
				samePrimaryKey.append(" AND duplicate.").append(column).append(" = kept.").append(column);
			}
		}
		// Runs after the loop because it needs every TD column name collected first.
		if (subTask.getSubTaskType() == DBASubTask.SubTaskType.COLUMN_MISSING_IN_TD) {
			for (String column : dbColumns) {
				if (!tdColumnNames.contains(column)) {
					issueCount += logIssue(subTask, table, ":: column ["+column+"]");
				}
			}
		} else if (samePrimaryKey.length() > 0) {
			// Every row of a group that shares one primary key value but the first by its position.
			issueCount += checkRows(connection, subTask, table, ":: primary key", table+" duplicate WHERE EXISTS (SELECT 1 FROM "+table+" kept WHERE duplicate.ctid > kept.ctid"+samePrimaryKey+")", isRestartAction);
		}
		return issueCount;
	}
	
	private int logIssue(DBASubTask subTask, String table, String detail) {
		logger.log(Level.WARNING, "Issue found :: subTaskType [{0}] :: table [{1}] {2}", new Object[]{subTask.getSubTaskName(), table, detail});
		// Each structural issue counts once, unlike row checks, which count rows.
		return 1;
	}
	
	/**
	 * Counts the rows that the FROM clause selects and, in a restart action whose sub task allows
	 * it for this table, deletes them.
	 */
	private int checkRows(Connection connection, DBASubTask subTask, String table, String detail, String fromClause, boolean isRestartAction) throws SQLException {
		int rowCount;
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM "+fromClause)) {
			resultSet.next();
			rowCount = resultSet.getInt(1);
		}
		// Nothing is logged for zero rows.
		if (rowCount == 0) {
			return 0;
		}
		logIssue(subTask, table, detail+" :: rowCount ["+rowCount+"]");
		// All four conditions must hold. A null whitelist means no table is acted on, and the
		// table name must match as written in TD.
		if (isRestartAction && subTask.isAction() && subTask.getActionWhiteListTables() != null && subTask.getActionWhiteListTables().contains(table)) {
			try (Statement statement = connection.createStatement()) {
				int deletedCount = statement.executeUpdate("DELETE FROM "+fromClause);
				logger.log(Level.INFO, "Action done :: subTaskType [{0}] :: table [{1}] :: deleted rows [{2}]", new Object[]{subTask.getSubTaskName(), table, deletedCount});
			}
		}
		// The count from before any delete is returned, so 3 NULL rows count as 3 issues whether
		// or not they were deleted.
		return rowCount;
	}
}
