package com.adventnet.nms.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Stand-in for the hosting server's NmsUtil: reads the server's settings from
 * {@code <server.home>/conf/interfaces.properties}, which holds serverRole, probeID and regionID.
 */
public class NmsUtil {

    public static Properties loadInterfacesList() throws IOException {
        Properties interfaces = new Properties();
        try (Reader reader = new FileReader(new File(System.getProperty("server.home"), "conf" + File.separator + "interfaces.properties"))) {
            interfaces.load(reader);
        }
        return interfaces;
    }

    /**
     * The probe's ID.
     */
    public static long getBatch_StartID() throws IOException {
        return Long.parseLong(loadInterfacesList().getProperty("probeID"));
    }
}
