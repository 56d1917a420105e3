/*
 * Sets up a server home and drives one health check run through ServerHealthCheckUtil, then runs
 * the database analyzer's restart action. System properties and the conf/interfaces.properties
 * file are written first, before the util is used. The order of the run matters. The audit is
 * opened first, and this stores the run's ID in the system property server.healthcheck.id. Skips,
 * progress, failures and log entries follow. The report is printed and the audit is closed. Only
 * then is the ID read back for the result sent to central.
 */
import com.calvodex.itom.healthchecker.dbanalyzer.DBAScheduler;
import com.calvodex.itom.healthchecker.standalone.ServerHealthCheckUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

/**
 * Does the hosting server's part in one server health check run: settings, folders, the audit of
 * the run, a skip, two failures, progress, the report, the result for central, and the database
 * analyzer's restart action. The server's role is the probe's unless -DserverRole names another.
 */
public class HealthCheckExample {

    public static void main(String[] args) throws Exception {
        // The absolute path is written back so that every later reader of server.home gets the
        // same folder, whatever the working directory.
        File home = new File(System.getProperty("server.home", "target/example-home")).getAbsoluteFile();
        System.setProperty("server.home", home.getPath());
        System.setProperty("standalone.healthcheck.report", "ServerHealthCheckReport.csv");
        System.setProperty("server.health.check.analyzer.name", "ExampleHealthCheck");
        System.setProperty("is.standalone.healthcheck", "true");
        System.setProperty("BaseBuildNumber", "128179");
        System.setProperty("dbInitialized", "true");
        // This pattern is the form that Timestamp.valueOf parses.
        System.setProperty("server.health.check.start.time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
        new File(home, "logs/ServerHealthCheck").mkdirs();
        new File(home, "conf").mkdirs();
        // probeID 101 and regionID Region-1 match the PROBEID and PROBENAME put into the
        // hand-built probe result further down.
        Files.writeString(new File(home, "conf/interfaces.properties").toPath(), "serverRole="
                + System.getProperty("serverRole", "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe") + "\nprobeID=101\nregionID=Region-1\n");

        ServerHealthCheckUtil util = ServerHealthCheckUtil.getInstance();
        ServerHealthCheckUtil.checkAndInitHealthCheckAuditProps(true);
        util.printMessage("Server health check started");
        util.setHealthCheckSkip("Disk space check", "Not applicable to this server");
        // Five updates: 0, 25, 50, 75 and 100 percent.
        for (int percentage = 0; percentage <= 100; percentage += 25) {
            util.updateProgress(percentage, "Pre-checks", "Running");
        }
        util.clearProgressMessage();
        // The comma and line break in the solution exercise the report's quoting and flattening.
        util.setHealthCheckFailure(failure("SHC-101", "Port 8060 is in use", "Stop the process on port 8060,\nthen run the check again"));
        util.setHealthCheckFailure(failure("SHC-102", "Free disk space is below 5 GB", "Free disk space"));
        ServerHealthCheckUtil.auditSHCLog("Pre-checks completed with 2 failures", new Timestamp(System.currentTimeMillis()), 2);
        ServerHealthCheckUtil.printPreCheckResult();
        // The ID parsed next comes from the audit opened earlier. Without it the property is
        // unset, and Long.parseLong throws NumberFormatException.
        ServerHealthCheckUtil.checkAndAuditHealthCheck();

        // Each call acts only for its own role.
        long shcID = Long.parseLong(System.getProperty("server.healthcheck.id"));
        ServerHealthCheckUtil.sendHealthCheckDataToCentral(shcID, 1, true);
        Properties probeResult = new Properties();
        probeResult.setProperty("PROBEID", "101");
        probeResult.setProperty("PROBESHCID", String.valueOf(shcID));
        probeResult.setProperty("PROBENAME", "Region-1");
        probeResult.setProperty("DBTYPE", "0");
        probeResult.setProperty("STATUS", "1");
        util.auditRegionalSHCData(probeResult);

        // The scheduler tests expect this call to delete rows only in whitelisted tables and to
        // leave isRestartAction unset afterwards.
        DBAScheduler.getInstance().checkAndPerformRestartAction();
    }

    /**
     * Builds a failure under the three keys that setHealthCheckFailure takes.
     */
    private static Properties failure(String errorCode, String errorMessage, String solution) {
        Properties failure = new Properties();
        failure.setProperty("ErrorCode", errorCode);
        failure.setProperty("ErrorMessage", errorMessage);
        failure.setProperty("Solution", solution);
        return failure;
    }
}
