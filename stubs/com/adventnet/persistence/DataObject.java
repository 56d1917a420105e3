package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hosting server's DataObject: the rows that DataAccess.add inserts.
 */
public class DataObject {
    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public List<Row> getRows() {
        return rows;
    }
}
