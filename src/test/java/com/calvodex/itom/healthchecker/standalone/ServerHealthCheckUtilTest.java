/*
 * Checks ServerHealthCheckUtil as a probe sees it: skips, failures, the CSV report, console
 * progress, message trimming, the audit rows and the result sent to central. The util is one
 * shared instance whose lists keep every failure and skip across tests. Assertions therefore look
 * for codes and names unique to each test, or count from the report file. Effects are read from
 * the util's logger through LogCapture, from System.out through consoleOf, and from the report
 * file and database tables directly.
 */
package com.calvodex.itom.healthchecker.standalone;

import com.calvodex.itom.healthchecker.LogCapture;
import com.calvodex.itom.healthchecker.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in the JVM of a probe's live health check (pom.xml's default-test execution). The util's
 * lists live as long as the JVM, so each test looks only for what it recorded itself.
 */
class ServerHealthCheckUtilTest {
    private static final ServerHealthCheckUtil util = ServerHealthCheckUtil.getInstance();
    /**
     * The same report path that the central test uses, inside the log folder.
     */
    private static final File reportFile = new File(ServerHealthCheckConstants.LOG_FOLDER_PATH, ServerHealthCheckConstants.SERVER_HEALTH_CHECK_REPORT);
    /**
     * A new capture per test instance, closed after each test so that records do not pile up on
     * the logger.
     */
    private final LogCapture log = new LogCapture(ServerHealthCheckUtil.class.getName());

    @BeforeAll
    static void prepareServerHome() throws Exception {
        new File(ServerHealthCheckConstants.LOG_FOLDER_PATH).mkdirs();
        writeInterfaces("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe");
    }

    /**
     * Shared with the central test, which passes its own role. probeID 101 and regionID Region-1
     * reappear as PROBEID and PROBENAME in what is sent to central.
     */
    static void writeInterfaces(String serverRole) throws Exception {
        File conf = new File(ServerHealthCheckConstants.SERVER_HOME, "conf");
        conf.mkdirs();
        Files.writeString(new File(conf, "interfaces.properties").toPath(), "serverRole=" + serverRole + "\nprobeID=101\nregionID=Region-1\n");
    }

    static Properties failure(String errorCode, String errorMessage, String solution) {
        Properties failure = new Properties();
        failure.setProperty("ErrorCode", errorCode);
        failure.setProperty("ErrorMessage", errorMessage);
        failure.setProperty("Solution", solution);
        return failure;
    }

    static String consoleOf(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer; System.out is restored in finally even
        // if the action throws.
        System.setOut(new PrintStream(console, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return console.toString();
    }

    private static long reportRowsOf(String errorCode) throws Exception {
        // Only numbered rows such as "3,E-ONCE,..." are counted, which leaves out the title and
        // header. The error code is used inside the regex, so it must hold no regex symbols.
        return Files.readAllLines(reportFile.toPath()).stream().filter(line -> line.matches("\\d+," + errorCode + ",.*")).count();
    }

    @AfterEach
    void closeLog() {
        log.close();
    }

    @Test
    void skippedChecksAreListedOnceWithTheLiveCheckReason() {
        util.setHealthCheckSkip("Port check");
        // The repeated skip must appear once, so the first and last index of its name are equal. A
        // skip without a reason gets the live check's own reason.
        util.setHealthCheckSkip("Port check");
        util.setHealthCheckSkip("Disk check", "Not needed");
        ServerHealthCheckUtil.printPreCheckResult(false);
        String logged = log.text();
        assertTrue(logged.contains("Port check :: Skipped due to the server is in running state"), logged);
        assertEquals(logged.indexOf("Port check ::"), logged.lastIndexOf("Port check ::"));
        assertTrue(logged.contains("Disk check :: Not needed"), logged);
    }

    @Test
    void theSameFailureIsKeptOnce() throws Exception {
        util.setHealthCheckFailure(failure("E-ONCE", "Port in use", "Free it"));
        // The second identical failure is dropped, so the report has one E-ONCE row.
        util.setHealthCheckFailure(failure("E-ONCE", "Port in use", "Free it"));
        ServerHealthCheckUtil.printPreCheckResult(false);
        assertEquals(1, reportRowsOf("E-ONCE"));
    }

    @Test
    void isExitPrintsTheReportAndStopsTheRun() throws Exception {
        Properties exit = failure("E-EXIT", "Database down", "Start it");
        exit.setProperty("isExit", "true");
        // isExit makes the call throw, but the report is written first, so its row is there.
        assertThrows(RuntimeException.class, () -> util.setHealthCheckFailure(exit));
        assertEquals(1, reportRowsOf("E-EXIT"));
    }

    @Test
    void reportQuotesFlattensAndNotesTheRunningServer() throws Exception {
        util.setHealthCheckFailure(failure("E-CSV", "Port 80\nis busy", "Stop it, then retry"));
        String console = consoleOf(ServerHealthCheckUtil::printPreCheckResult);
        List<String> lines = Files.readAllLines(reportFile.toPath());
        assertEquals("SERVER HEALTH CHECK REPORT", lines.get(0));
        assertEquals("S.no,Error Code,Upgrade Failure,Solution", lines.get(2));
        // The line break in the message becomes a space, and the solution is quoted because it
        // holds a comma.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\d+,E-CSV,Port 80 is busy,\"Stop it, then retry\"")), lines.toString());
        assertEquals("Note: The current server health check is executed with server in running mode", lines.get(lines.size() - 1));
        // Failures recorded by earlier tests stay in the lists, so the expected total is counted
        // from the report rather than fixed.
        long failures = lines.stream().filter(line -> line.matches("\\d+,.*")).count();
        assertTrue(console.contains("Total number of pre-phase failures : " + failures), console);
        assertTrue(console.contains("The given patch will result in upgrade failure during pre-check."), console);
    }

    @Test
    void aFailureWithoutASolutionIsReportedWithAnEmptyField() throws Exception {
        Properties noSolution = failure("E-GAP", "Port in use", "");
        noSolution.remove("Solution");
        util.setHealthCheckFailure(noSolution);
        ServerHealthCheckUtil.printPreCheckResult(false);
        // The missing Solution leaves an empty last field after the trailing comma.
        assertTrue(Files.readAllLines(reportFile.toPath()).stream().anyMatch(line -> line.matches("\\d+,E-GAP,Port in use,")));
    }

    @Test
    void progressKeepsTheNameColumnAndClampsThePercentage() {
        String console = consoleOf(() -> {
            util.updateProgress(150, "report.csv", "Done");
            util.updateProgress(40, "x".repeat(70), "Busy");
            util.clearProgressMessage();
            util.printMessage("Finished");
        });
        // Progress lines are rewritten in place with carriage returns, so each update is one piece
        // of the split.
        String[] lines = console.split("\r");
        // 150 is clamped to 100 percent, and a short name is padded, here "report.csv" plus 50
        // spaces.
        assertEquals("Done  report.csv" + " ".repeat(50) + "100% Completed", lines[1].stripTrailing());
        // A 70-character name is cut to 55 characters plus "...", and an unfinished step ends with
        // a spinner character in brackets.
        assertTrue(lines[2].stripTrailing().matches("Busy  x{55}\\.\\.\\.  40% Completed     \\[[|/\\-\\\\]\\]"), lines[2]);
        // Clearing writes at least 108 spaces over the progress line before the message and its
        // line break.
        assertTrue(lines[3].matches(" {108,}Finished\\R"), lines[3]);
    }

    @Test
    void openingTheAuditInsertsTheRun() throws Exception {
        // Cleared first so that the ID read next can only come from this call.
        System.clearProperty("server.healthcheck.id");
        ServerHealthCheckUtil.checkAndInitHealthCheckAuditProps(true);
        List<Object> run = TestDatabase.queryRow("SELECT SHCNAME, BUILDNUMBER, DBTYPE, STARTTIME, ISSERVERRUNNING, STATUS, ENDTIME FROM SHCDetails WHERE SHCID = ?",
                Long.parseLong(System.getProperty("server.healthcheck.id")));
        assertEquals(List.of("TestHealthCheck", 128179, 0, Timestamp.valueOf("2026-12-17 10:00:00"), true, 2), run.subList(0, 6));
        // ENDTIME stays null until the audit is closed.
        assertNull(run.get(6));
    }

    @Test
    void closingTheAuditStoresFailuresLogsAndTheEndStatus() throws Exception {
        ServerHealthCheckUtil.checkAndInitHealthCheckAuditProps(true);
        long shcID = Long.parseLong(System.getProperty("server.healthcheck.id"));
        util.setHealthCheckFailure(failure("E-AUDIT", "Service stopped. ", "Start the service."));
        ServerHealthCheckUtil.auditSHCLog("y".repeat(2500), new Timestamp(System.currentTimeMillis()), 2);
        ServerHealthCheckUtil.checkAndAuditHealthCheck();
        List<Object> end = TestDatabase.queryRow("SELECT STATUS, ENDTIME, REMARKS FROM SHCDetails WHERE SHCID = ?", shcID);
        // STATUS is expected to change from 2 to 1 once the audit closes.
        assertEquals(1, end.get(0));
        assertNotNull(end.get(1));
        assertEquals("", end.get(2));
        // The message and solution are stored joined: "Service stopped. " plus "Start the
        // service." gives "Service stopped. Start the service."
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM PPMPreCheckFailureAudit WHERE SHCID = ? AND ERRORCODE = ? AND ERRORMESSAGE = ?",
                shcID, "E-AUDIT", "Service stopped. Start the service."));
        // The 2500-character log message is cut to 2000 characters: its first 1995 characters plus
        // five dots.
        assertEquals(1, TestDatabase.count("SELECT COUNT(*) FROM SHCAuditLog WHERE SHCID = ? AND LOGTYPE = 2 AND LOGMESSAGE = ?", shcID, "y".repeat(1995) + "....."));
    }

    @Test
    void noAuditWhileTheDatabaseIsNotInitialized() throws Exception {
        // With dbInitialized false, no ID is set and nothing is inserted, neither a run nor
        // failures under SHCID -1. The finally block restores the property for the other tests.
        System.setProperty("dbInitialized", "false");
        try {
            System.clearProperty("server.healthcheck.id");
            long runs = TestDatabase.count("SELECT COUNT(*) FROM SHCDetails");
            long unknownRunFailures = TestDatabase.count("SELECT COUNT(*) FROM PPMPreCheckFailureAudit WHERE SHCID = -1");
            ServerHealthCheckUtil.checkAndInitHealthCheckAuditProps(true);
            assertNull(System.getProperty("server.healthcheck.id"));
            util.setHealthCheckFailure(failure("E-NODB", "No database", "Initialize it"));
            ServerHealthCheckUtil.checkAndAuditHealthCheck();
            assertEquals(runs, TestDatabase.count("SELECT COUNT(*) FROM SHCDetails"));
            assertEquals(unknownRunFailures, TestDatabase.count("SELECT COUNT(*) FROM PPMPreCheckFailureAudit WHERE SHCID = -1"));
        } finally {
            System.setProperty("dbInitialized", "true");
        }
    }

    @Test
    void messagesAreTrimmedOnlyWhenLongerThanASizeAboveFive() {
        // For size 7, "abcdefgh" is longer, so it keeps 7 - 5 = 2 characters and adds five dots.
        // Size 8 is not exceeded, size 5 leaves no room above the dots, and null stays null.
        assertEquals("ab.....", ServerHealthCheckUtil.getTrimmedMessage("abcdefgh", 7));
        assertEquals("abcdefgh", ServerHealthCheckUtil.getTrimmedMessage("abcdefgh", 8));
        assertEquals("abcdefgh", ServerHealthCheckUtil.getTrimmedMessage("abcdefgh", 5));
        assertNull(ServerHealthCheckUtil.getTrimmedMessage(null, 7));
    }

    /**
     * What the stand-in for the transfer to central logged while the util sent a result.
     */
    static String sentToCentral() {
        // Captures the transfer class's logger only while the result with ID 42 is sent; close in
        // finally detaches it even if sending throws.
        LogCapture sent = new LogCapture(ITOMEEDataTransfer.class.getName());
        try {
            ServerHealthCheckUtil.sendHealthCheckDataToCentral(42, 1, true);
        } finally {
            sent.close();
        }
        return sent.text();
    }

    @Test
    void aProbeSendsItsResultToCentral() {
        String sent = sentToCentral();
        // DOTALL lets the values part span lines, and the values are checked one by one so that
        // their order does not matter.
        assertTrue(sent.matches("(?s).*operation \\[ADD\\] :: moduleID \\[564\\] :: values \\{.*"), sent);
        for (String value : new String[]{"PROBEID=101", "PROBESHCID=42", "PROBENAME=Region-1", "DBTYPE=0", "STATUS=1"}) {
            assertTrue(sent.contains(value), sent);
        }
    }
}
