package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the hosting server's transfer from a probe to the central server, which is not
 * rebuilt: it logs the operation, the module ID and the values of each row it was given.
 */
public class ITOMEEDataTransfer {
    private static final Logger logger = Logger.getLogger(ITOMEEDataTransfer.class.getName());
    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

    public static ITOMEEDataTransfer getInstance() {
        return INSTANCE;
    }

    public void sendData(String operation, DataObject dataObject, int moduleID, Properties headers, int priority) {
        for (Row row : dataObject.getRows()) {
            logger.log(Level.INFO, "Data sent to central :: operation [{0}] :: moduleID [{1}] :: values {2}", new Object[]{operation, moduleID, row.getValues()});
        }
    }
}
