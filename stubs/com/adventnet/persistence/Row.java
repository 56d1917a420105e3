package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the hosting server's Row: the values of one row of a table, by column name.
 */
public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
