/*
 * Checks the central role in three ways. A probe's result passed to auditRegionalSHCData is stored
 * in SHCRegionalStatus, sending to central logs nothing, and a report whose path leads out of
 * server.home is not written. The central role is written to conf/interfaces.properties once
 * before the tests.
 */
package com.calvodex.itom.healthchecker.standalone;

import com.calvodex.itom.healthchecker.TestDatabase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in a JVM of its own (pom.xml's central-server execution): the server is central, and the
 * report's name leads out of server.home.
 */
class ServerHealthCheckCentralTest {
    private static final ServerHealthCheckUtil util = ServerHealthCheckUtil.getInstance();

    @BeforeAll
    static void prepareServerHome() throws Exception {
        new File(ServerHealthCheckConstants.LOG_FOLDER_PATH).mkdirs();
        ServerHealthCheckUtilTest.writeInterfaces("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral");
    }

    @Test
    void centralStoresAProbesResult() throws Exception {
        // nanoTime gives a PROBESHCID that no earlier run used, so the query finds only this row.
        String probeSHCID = String.valueOf(System.nanoTime());
        Properties result = new Properties();
        result.setProperty("PROBEID", "7");
        result.setProperty("PROBESHCID", probeSHCID);
        result.setProperty("PROBENAME", "Region-7");
        result.setProperty("STATUS", "0");
        util.auditRegionalSHCData(result);
        // DBTYPE is left out of the result and is expected back as an empty string.
        assertEquals(List.of("7", "Region-7", "", "0"),
                TestDatabase.queryRow("SELECT PROBEID, PROBENAME, DBTYPE, STATUS FROM SHCRegionalStatus WHERE PROBESHCID = ?", probeSHCID));
    }

    @Test
    void centralSendsNothingToCentral() {
        String sent = ServerHealthCheckUtilTest.sentToCentral();
        // An empty capture means nothing reached the transfer's logger.
        assertTrue(sent.isEmpty(), sent);
    }

    @Test
    void aReportPathOutsideTheServerHomeIsNotWritten() {
        File report = new File(ServerHealthCheckConstants.LOG_FOLDER_PATH, ServerHealthCheckConstants.SERVER_HEALTH_CHECK_REPORT);
        // Deleted first so that a leftover report cannot fail the check.
        report.delete();
        util.setHealthCheckFailure(ServerHealthCheckUtilTest.failure("E-OUT", "Outside", "None"));
        ServerHealthCheckUtil.printPreCheckResult(false);
        assertFalse(report.exists(), report.getPath());
    }
}
