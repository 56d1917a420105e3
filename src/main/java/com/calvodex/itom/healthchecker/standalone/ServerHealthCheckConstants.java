/*
 * Holds settings for the standalone server health check, read once from JVM system properties when
 * the class is first loaded.
 */
package com.calvodex.itom.healthchecker.standalone;

import java.io.File;

public class ServerHealthCheckConstants {

    /**
     * Null when server.home is unset, and string concatenation then gives a log path starting with
     * "null".
     */
    public static final String SERVER_HOME = System.getProperty("server.home");

    public static final String LOG_FOLDER_PATH = SERVER_HOME + File.separator +
            "logs" + File.separator +
            "ServerHealthCheck";

    public static final String SERVER_HEALTH_PATCH = System.getProperty("standalone.healthcheck.patch", "");

    public static final String SERVER_HEALTH_CHECK_REPORT = System.getProperty("standalone.healthcheck.report", "");

    public static final String SERVER_HEALTH_CHECK_ANALYZER_NAME = System.getProperty("server.health.check.analyzer.name", "");

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset or
     * any other value gives false.
     */
    public static final boolean IS_SERVER_RUNNING = Boolean.getBoolean("is.server.live.for.health.check");

    public static final boolean IS_SERVER_HEALTH_CHECK = Boolean.getBoolean("is.standalone.healthcheck");

    public static final int HEALTH_CHECK_TYPE_ID = 0;

    public static final int SHC_AUDIT_BUILD_NUMBER = 128179;

}
