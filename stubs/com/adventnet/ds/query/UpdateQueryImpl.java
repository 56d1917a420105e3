/*
 * Holds the table, ordered new column values and criteria that DataAccess.update reads back.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the hosting server's UpdateQueryImpl; DataAccess.update runs it.
 */
public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
