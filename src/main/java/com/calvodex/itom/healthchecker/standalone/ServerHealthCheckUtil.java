/*
 * Collects the outcome of a server health check in static lists and a map, then turns it into a
 * CSV report, a console summary and database audit rows. During a run, callers record skipped
 * checks with setHealthCheckSkip, failures with setHealthCheckFailure and log entries with
 * auditSHCLog, and updateProgress redraws one console line. The audit needs a set order:
 * checkAndInitHealthCheckAuditProps inserts an SHCDetails row and stores its ID in the system
 * property server.healthcheck.id. checkAndAuditHealthCheck later reads that ID, writes the failure
 * rows and closes the run through updateSHCEndStatus, which writes the log map first. A probe
 * forwards its status with sendHealthCheckDataToCentral, and the central server stores such data
 * with auditRegionalSHCData.
 */
package com.calvodex.itom.healthchecker.standalone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field is static, so the lazily created instance from getInstance and the static methods
 * all read and write the same state.
 */
public class ServerHealthCheckUtil {
    private static Logger logger = Logger.getLogger(ServerHealthCheckUtil.class.getName());
    private static ServerHealthCheckUtil serverHealthCheckUtil = null;
    /**
     * Entries have the form "check :: reason"; they are only logged by printPreCheckResult and
     * never written to the report.
     */
    private static List<String> healthCheckSkipList = new ArrayList<>();
    /**
     * Keyed by log message. LinkedHashMap keeps first-insertion order, so a repeated message
     * updates its type and time but keeps its place.
     */
    private static Map<String, Map<String, String>> shcAuditLogMap = new LinkedHashMap<>();
    /**
     * Each entry is read through the keys ErrorCode, ErrorMessage, Solution and isExit.
     */
    private static List<Properties> healthCheckFailureList = new ArrayList<Properties>();

    private static String serverRole = null;
    private static long progressCount = 0;
    private static long filesCount = 0;
    /**
     * spinCount indexes this array and wraps back to 0 after index 3, giving a rotating spinner.
     */
    private static char[] spinChars = {'|', '/', '-', '\\'};
    private static int spinCount = 0;
    private static int state = 0;
    private static int currentCompletedPercentage = 0;
    /**
     * Width of the longest progress line printed so far; shorter lines are padded to it so the
     * carriage-return overwrite hides leftover characters.
     */
    private static int lengthyMessageLength = 0;

    private ServerHealthCheckUtil() {

    }

    public static ServerHealthCheckUtil getInstance() {
        if (serverHealthCheckUtil == null) {
            serverHealthCheckUtil = new ServerHealthCheckUtil();
        }
        return serverHealthCheckUtil;
    }


    public void setHealthCheckSkip(String check) {
        setHealthCheckSkip(check, null);
    }

    /**
     * Blank or null checks are ignored. With a null reason during a live run (health check with
     * the server running), a default reason is used; otherwise a null reason gives "check ::
     * null".
     */
    public void setHealthCheckSkip(String check, String reason) {
        if (check != null && !check.isEmpty()) {
            boolean isLiveHealthCheck = ServerHealthCheckConstants.IS_SERVER_HEALTH_CHECK && ServerHealthCheckConstants.IS_SERVER_RUNNING;
            String message = check + " :: " + ((reason == null && isLiveHealthCheck) ? "Skipped due to the server is in running state" : reason);
            // Duplicates are detected on the whole message, so the same check with a different
            // reason is stored twice.
            if (!healthCheckSkipList.contains(message)) {
                healthCheckSkipList.add(message);
            }
        }
    }

    /**
     * The message is always logged, but only a non-null message reaches the console.
     */
    public void printMessage(String message) {
        logger.log(Level.INFO, "{0}", message);
        if (message != null) {
            ConsoleOut.println(message);
        }
    }

    public void setHealthCheckFailure(Properties errorDetails) {
        if (errorDetails != null) {
            // Properties.equals compares all entries, so a failure with identical keys and values
            // is stored only once.
            if (!healthCheckFailureList.contains(errorDetails)) {
                healthCheckFailureList.add(errorDetails);
            }
        }
        // When isExit is "true", the failure is already in the list, so the report and summary
        // include it before the RuntimeException ends the caller's flow.
        if (errorDetails != null && errorDetails.getProperty("isExit") != null && Boolean.parseBoolean(errorDetails.getProperty("isExit"))){
            printPreCheckResult();
            throw new RuntimeException("Custom exit has been absorbed");
        }
    }

    public static void printPreCheckResult() {
        printPreCheckResult(true);
    }

    /**
     * A report file is written only when at least one failure exists, while the summary prints
     * whenever the flag is set. Exceptions are logged and not thrown.
     */
    public static void printPreCheckResult(boolean printConsoleMessage) {
        try {
            String reportFileName = ServerHealthCheckConstants.LOG_FOLDER_PATH + File.separator + ServerHealthCheckConstants.SERVER_HEALTH_CHECK_REPORT;
            logger.log(Level.INFO, "List of pre-checks that were skipped during server health check :: {0} :: printConsoleMessage :: {1}", new Object[]{healthCheckSkipList, printConsoleMessage});
            if (!healthCheckFailureList.isEmpty()) {
                logger.log(Level.INFO, "Going to create server health check report file [{0}] ", reportFileName);
                List<List<String>> data = new ArrayList<List<String>>();
                data.add(Arrays.asList("SERVER HEALTH CHECK REPORT"));
                data.add(Arrays.asList(""));
                // Header row; each failure below it is numbered from 1 by failCount.
                data.add(Arrays.asList("S.no", "Error Code", "Upgrade Failure", "Solution"));
                int failCount = 1;
                for (Properties fail : healthCheckFailureList) {
                    // Missing keys become empty fields, and line breaks are flattened so each
                    // failure stays on one CSV line.
                    data.add(Arrays.asList(failCount + "", fail.getProperty("ErrorCode", ""), getReplacedString(fail.getProperty("ErrorMessage", "")), getReplacedString(fail.getProperty("Solution", ""))));
                    failCount++;
                }
                // Only live runs get the trailing note, preceded by two blank rows.
                if (ServerHealthCheckConstants.IS_SERVER_HEALTH_CHECK && ServerHealthCheckConstants.IS_SERVER_RUNNING) {
                    data.add(Arrays.asList(""));
                    data.add(Arrays.asList(""));
                    data.add(Arrays.asList("Note: The current server health check is executed with server in running mode"));
                }
                writeIntoCsv(reportFileName, data);
                logger.log(Level.INFO, "Server health check report file [{0}] is created successfully", reportFileName);
            }
            if (printConsoleMessage) {
                printResultantMessage();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while generating server health check report ", e);
        }
    }

    private static void printResultantMessage() {
        ConsoleOut.println("\n\n\nTotal number of pre-phase failures : " + healthCheckFailureList.size());
        // The verdict depends only on whether the failure list is empty; skipped checks do not
        // affect it.
        if (healthCheckFailureList.size() > 0) {
            ConsoleOut.println("\nThe given patch will result in upgrade failure during pre-check.");
        } else {
            ConsoleOut.println("\nThe given patch can be applied successfully without any faiures in pre-check.");
        }
    }

    private static void writeIntoCsv(String filePath, List<List<String>> data) throws Exception {
        // The normalized path is checked against SERVER_HOME, so ".." cannot lead out of it. A
        // report path outside it is logged and skipped without an exception, so no report file
        // appears.
        if (!new File(filePath).toPath().normalize().startsWith(new File(ServerHealthCheckConstants.SERVER_HOME).toPath().normalize())) {
            logger.log(Level.SEVERE, "The report entry is outside of the home directory :: filePath [{0}] :: SERVER_HOME [{1}]", new Object[]{filePath, ServerHealthCheckConstants.SERVER_HOME});
            return;
        }
        // FileWriter replaces any existing report at this path.
        try (FileWriter fw = new FileWriter(new File(filePath))) {
            for (List<String> record : data) {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < record.size(); j++) //For each field
                {
                    String fieldValue = record.get(j);
                    // A field containing a comma is wrapped in double quotes so it stays one
                    // column, e.g. a,b becomes "a,b".
                    if (fieldValue.contains(",")) {
                        fieldValue = "\"" + fieldValue + "\"";
                    }
                    sb.append(fieldValue).append(",");
                }
                // Removes the comma after the last field. A one-field row holding "" starts as ","
                // and ends as an empty line, which is how the blank rows are produced.
                int index = sb.lastIndexOf(",");
                sb.delete(index, (index + 1)).append("\n");
                fw.write(sb.toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while writing into server health check report ", e);
            // Rethrown after logging so printPreCheckResult also logs the failure and skips
            // nothing else, since its catch surrounds the whole report step.
            throw e;
        }
    }

    private static String getReplacedString(String message) {
        if (message != null) {
            // Both LF and CRLF line breaks become one space; a lone CR is left as is.
            message = message.replaceAll("\\r?\\n", " ");
        }
        return message;
    }

    public void clearProgressMessage() {
        // The -1 percentage selects the branch that prints blanks instead of a percentage, wiping
        // the current progress line.
        updateProgress(-1, " ", " ");
    }

    /**
     * The file name is cut to 55 characters plus "...  ", or padded to 60 characters, so the
     * percentage always starts in the same column. For example, a 10-character name gets 50
     * spaces.
     */
    public void updateProgress(int percentageCompleted, String fileName, String status) {
        String spaceTab = "                                             ";
        int len = fileName.length();
        if (len > 55) {
            fileName = fileName.substring(0, 55) + "...  ";
        } else {
            for (int i = 0; i < (60 - len); i++) {
                fileName = fileName + " ";
            }
        }
        String message = "";
        if (percentageCompleted != -1) {
            // Values above 100 are shown as 100, and the spinner is dropped at 100 so the finished
            // line is stable.
            if (percentageCompleted > 100) {
                percentageCompleted = 100;
            }
            currentCompletedPercentage = percentageCompleted;
            message = status + "  " + fileName + percentageCompleted + "% Completed";
            if (percentageCompleted < 100) {
                message += "     [" + spinChars[spinCount] + "]";
            }

        } else {
            message = status + "  " + fileName + spaceTab;
        }
        int messageLength = message.length();
        // A longer line raises the stored width, and a shorter one is padded up to it.
        if (messageLength > lengthyMessageLength) {
            lengthyMessageLength = messageLength;
        } else {
            for (int i = messageLength; i < lengthyMessageLength; i++) {
                message = message + " ";
            }
        }
        // The leading carriage return moves the cursor back so each call overwrites the previous
        // line instead of adding a new one.
        ConsoleOut.print("\r" + message);
        // The spinner advances on every call, including clear calls.
        spinCount++;
        if (spinCount == 4) {
            spinCount = 0;
        }
    }

    /**
     * BaseBuildNumber is parsed without a default outside the try, so a missing or non-numeric
     * value throws NumberFormatException to the caller. The audit ID is created only in
     * health-check mode, for a build at or above SHC_AUDIT_BUILD_NUMBER and with dbInitialized set
     * to "true".
     */
    public static void checkAndInitHealthCheckAuditProps(boolean isPgsqlDB) {
        if (ServerHealthCheckConstants.IS_SERVER_HEALTH_CHECK && Integer.parseInt(System.getProperty("BaseBuildNumber")) >= ServerHealthCheckConstants.SHC_AUDIT_BUILD_NUMBER) {
            if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
                logger.log(Level.INFO, "Not going to initialize the health check audit properties as the database is not initialized", System.getProperty("dbInitialized"));
                return;
            }
            logger.log(Level.INFO, "Going to initialize the SHCID for health check execution audit");
            try {
                // The start time must match the pattern yyyy-MM-dd HH:mm:ss.SSS. The default "0"
                // fails to parse, the exception is logged and server.healthcheck.id stays unset.
                Long shcID = ServerHealthCheckUtil.getSHCID(ServerHealthCheckConstants.SERVER_HEALTH_CHECK_ANALYZER_NAME, Integer.parseInt(System.getProperty("BaseBuildNumber", "0")), Integer.parseInt(System.getProperty("ppmBuildNumber", "0")), isPgsqlDB, ServerHealthCheckConstants.HEALTH_CHECK_TYPE_ID, Timestamp.valueOf(LocalDateTime.parse(System.getProperty("server.health.check.start.time", "0"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))), ServerHealthCheckConstants.IS_SERVER_RUNNING, 2);
                // Later steps read the ID from this property. When getSHCID fails, -1 is stored
                // here.
                System.setProperty("server.healthcheck.id", String.valueOf(shcID));
                logger.log(Level.INFO, "Server health check ID is initialized successfully with db props :: shcID [{0}]", System.getProperty("server.healthcheck.id"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while initializing the DB properties :: ", e);
            }
        } else {
            logger.log(Level.INFO, "The health check audit properties are not initialized in DB as current execution is not from health check or current BaseBuildNumber [{0}] is incompatible.", System.getProperty("BaseBuildNumber"));
        }
    }

    /**
     * Returns -1 when building the row fails. DBTYPE is 0 for PgSQL and 1 otherwise, and the
     * caller supplies the initial STATUS.
     */
    public static Long getSHCID(String analyzerName, int baseBuildNumber, int ppmBuildNumber, boolean isPgSQLDB, int originID, Timestamp startTime, boolean isServerRunning, int status) {
        long shcID = -1l;
        try {
            logger.log(Level.INFO, "Server health check ID is initialized successfully with db props :: shcID [{0}]", shcID);
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("SHCDetails");
            row.set("SHCNAME", analyzerName);
            row.set("BUILDNUMBER", baseBuildNumber);
            row.set("PPMBUILDNUMBER", ppmBuildNumber);
            row.set("DBTYPE", isPgSQLDB ? 0 : 1);
            row.set("ORIGIN", originID);
            row.set("STARTTIME", startTime);
            row.set("ISSERVERRUNNING", isServerRunning);
            row.set("STATUS", status);
            // generateValues fills SHCID before the insert, which lets the ID be read from the row
            // on the next lines.
            DataAccess.generateValues(row);
            dataObj.addRow(row);
            // The ID is taken before DataAccess.add, so if the insert throws, the generated ID is
            // still returned rather than -1.
            shcID = Long.parseLong(row.get("SHCID").toString());
            DataAccess.add(dataObj);
            logger.log(Level.INFO, "Server health check ID is initialized successfully with db props :: shcID [{0}]", shcID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initializing the SHCDetails :: ", e);
        }
        return shcID;
    }

    /**
     * The collected log entries are written before the end time is set, and any failure in the
     * update is thrown to the caller. A true status is stored as 0 and a false one as 1.
     */
    public static void updateSHCEndStatus(Long shcID, Timestamp endTime, boolean shcStatus, String remarks) throws Exception {
        logger.log(Level.INFO, "Going to audit the health check end status");
        auditSHCLogInDB(shcID);
        UpdateQuery updateQuery = new UpdateQueryImpl("SHCDetails");
        updateQuery.setUpdateColumn("ENDTIME", endTime);
        updateQuery.setUpdateColumn("STATUS", shcStatus ? 0 : 1);
        updateQuery.setUpdateColumn("REMARKS", remarks);
        // Limits the update to the single SHCDetails row whose SHCID matches the given ID.
        Criteria criteria = new Criteria(new Column("SHCDetails", "SHCID"), shcID, 0);
        updateQuery.setCriteria(criteria);
        DataAccess.update(updateQuery);
        logger.log(Level.INFO, "Health check end status has been audited successfully");
    }

    public static void checkAndAuditHealthCheck() {
        // Uses the same build, mode and dbInitialized checks as checkAndInitHealthCheckAuditProps,
        // with the same NumberFormatException on a missing build number.
        if (ServerHealthCheckConstants.IS_SERVER_HEALTH_CHECK && Integer.parseInt(System.getProperty("BaseBuildNumber")) >= ServerHealthCheckConstants.SHC_AUDIT_BUILD_NUMBER) {
            if (!"true".equals(System.getProperty("dbInitialized", "false"))) {
                logger.log(Level.INFO, "Not going to initialize the health check audit properties as the database is not initialized", System.getProperty("dbInitialized"));
                return;
            }
            try {
                logger.log(Level.INFO, "Going to audit the PPM pre check failures :: {0}", new Object[]{healthCheckFailureList});
                DataObject dataObject = DataAccess.constructDataObject();
                for (Properties props : healthCheckFailureList) {
                    Row row = new Row("PPMPreCheckFailureAudit");
                    // The ID comes from the property set during initialisation; "-1" is used when
                    // it was never set.
                    row.set("SHCID", System.getProperty("server.healthcheck.id", "-1"));
                    row.set("ERRORCODE", props.getProperty("ErrorCode"));
                    row.set("ERRORMESSAGE", ServerHealthCheckUtil.getErrorMessageToAudit(props, 2000));
                    dataObject.addRow(row);
                }
                // Rows are inserted only when at least one failure was recorded.
                if (!dataObject.isEmpty()) {
                    DataAccess.add(dataObject);
                }
                // The run counts as successful only when no failure was recorded; remarks are left
                // empty.
                ServerHealthCheckUtil.updateSHCEndStatus(Long.parseLong(System.getProperty("server.healthcheck.id", "-1")), new Timestamp(System.currentTimeMillis()), healthCheckFailureList.isEmpty(), "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while initializing the DB properties :: ", e);
            }
        } else {
            logger.log(Level.INFO, "The health check audit properties are not initialized in DB as current execution is not from health check or current BaseBuildNumber [{0}] is incompatible.", System.getProperty("BaseBuildNumber"));
        }
    }

    /**
     * Writes one SHCAuditLog row per distinct message, trimmed to 2000 characters. The map is not
     * cleared, so a second call inserts the same rows again. Errors are logged only, which lets
     * updateSHCEndStatus go on to the end-time update.
     */
    public static void auditSHCLogInDB(long shcID) {
        try {
            logger.log(Level.INFO, "Going to audit the precheck status in database :: {0} :: SHCID [{1}]", new Object[]{shcAuditLogMap, shcID});
            DataObject dataObject = DataAccess.constructDataObject();
            for (Map.Entry<String, Map<String, String>> entry : shcAuditLogMap.entrySet()) {
                Row row = new Row("SHCAuditLog");
                row.set("SHCID", shcID);
                row.set("LOGTYPE", entry.getValue().get("LOGTYPE"));
                row.set("LOGTIME", entry.getValue().get("LOGTIME"));
                row.set("LOGMESSAGE", ServerHealthCheckUtil.getTrimmedMessage(entry.getKey(), 2000));
                dataObject.addRow(row);
            }
            if (!dataObject.isEmpty()) {
                DataAccess.add(dataObject);
            }
            logger.log(Level.INFO, "The precheck status has been audited successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the precheck status in database :: ", e);
        }
    }

    /**
     * A message seen before gets the new type and time. The time is stored as Timestamp.toString
     * text, and a null time becomes "null".
     */
    public static void auditSHCLog(String logMessage, Timestamp logTime, int logType) {
        Map<String, String> shcAuditLog = shcAuditLogMap.getOrDefault(logMessage, new LinkedHashMap<>());
        shcAuditLog.put("LOGTYPE", String.valueOf(logType));
        shcAuditLog.put("LOGTIME", String.valueOf(logTime));
        shcAuditLogMap.put(logMessage, shcAuditLog);
    }

    /**
     * The role is cached after the first non-null load; when the property is absent, the value
     * stays null and is reloaded on every call.
     */
    public static String getServerRole() throws Exception {
        if (serverRole == null) {
            serverRole = NmsUtil.loadInterfacesList().getProperty("serverRole");
        }
        return serverRole;
    }


    /**
     * Only a server whose role is the probe class sends data; any other role just logs its role.
     * The batch start ID is sent as PROBEID and the region ID as PROBENAME, and all exceptions are
     * logged.
     */
    public static void sendHealthCheckDataToCentral(long shcID, int status, boolean isPgSQLDB) {
        try {
            if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(getServerRole())) {
                Properties properties = new Properties();
                properties.setProperty("PROBEID", String.valueOf(NmsUtil.getBatch_StartID()));
                properties.setProperty("PROBESHCID", String.valueOf(shcID));
                properties.setProperty("PROBENAME", NOCServerCommAPI.getInstance().getRegionID());
                properties.setProperty("DBTYPE", isPgSQLDB ? "0" : "1");
                properties.setProperty("STATUS", String.valueOf(status));
                logger.log(Level.INFO, "Going to send health check status from probe to central :: properties [{0}]", new Object[]{properties});
                ITOMEEDataTransfer.getInstance().sendData("ADD", DataObjectUtil.getDataObject(properties, true), 564, null, 1);
                logger.log(Level.INFO, "Health check status has been sent to central successfully");
            } else {
                logger.log(Level.INFO, "Current serverRole is :: {0}", getServerRole());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while sending the health check data to central ", e);
        }
    }


    /**
     * Only the central role stores data. Missing keys are stored as empty strings, and null
     * properties or another role cause no insert.
     */
    public void auditRegionalSHCData(Properties properties) {
        try {
            logger.log(Level.INFO, "Call received to update SHCREGIONALSTATUS with properties :: {0} :: serverRole :: {1}", new Object[]{properties, getServerRole()});
            if (properties != null && "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole())) {
                DataObject dataObject = DataAccess.constructDataObject();
                Row row = new Row("SHCRegionalStatus");
                row.set("PROBEID", properties.getProperty("PROBEID", ""));
                row.set("PROBESHCID", properties.getProperty("PROBESHCID", ""));
                row.set("PROBENAME", properties.getProperty("PROBENAME", ""));
                row.set("DBTYPE", properties.getProperty("DBTYPE", ""));
                row.set("STATUS", properties.getProperty("STATUS", ""));
                dataObject.addRow(row);
                if (!dataObject.isEmpty()) {
                    DataAccess.add(dataObject);
                }
                logger.log(Level.INFO, "The server health check regional status has been audited successfully");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while auditing the health check data received from probe ", e);
        }
    }


    private static String getErrorMessageToAudit(Properties props, int size) {
        String errorMessage = "";
        if (props != null) {
            // Message and solution are joined with nothing between them. A missing ErrorMessage
            // adds the text "null", so a Solution of "Restart" alone gives "nullRestart".
            errorMessage = props.getProperty("ErrorMessage") + props.getProperty("Solution");
        }
        return ServerHealthCheckUtil.getTrimmedMessage(errorMessage, size);
    }

    /**
     * A message longer than size keeps size − 5 characters plus ".....", so size 2000 on a
     * 2500-character message gives 1995 characters plus five dots, 2000 in total. A null message,
     * or a size of 5 or less, returns the message unchanged.
     */
    public static String getTrimmedMessage(String message, int size) {
        if (message != null && size > 5 && message.length() > size) {
            message = message.substring(0, size - 5) + ".....";
        }
        return message;
    }
}
