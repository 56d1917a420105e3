package com.adventnet.ds.query;

/**
 * Stand-in for the hosting server's Column: a column of a table, as a criteria names it.
 */
public class Column {
    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
