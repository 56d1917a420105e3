package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;

/**
 * Stand-in for the hosting server's link between a probe and central: only the probe's region,
 * regionID of the file that NmsUtil reads.
 */
public class NOCServerCommAPI {
    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() throws IOException {
        return NmsUtil.loadInterfacesList().getProperty("regionID");
    }
}
