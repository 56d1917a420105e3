package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

/**
 * Stand-in for the hosting server's DataObjectUtil: turns properties into a DataObject for the
 * transfer to central.
 */
public class DataObjectUtil {

    /**
     * One Row, with no table (the receiving module names it), holding each property. The flag of
     * the hosting server's method is not used here.
     */
    public static DataObject getDataObject(Properties properties, boolean flag) {
        Row row = new Row(null);
        for (String name : properties.stringPropertyNames()) {
            row.set(name, properties.getProperty(name));
        }
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        return dataObject;
    }
}
