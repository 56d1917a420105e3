package com.adventnet.ds.query;

/**
 * Stand-in for the hosting server's Criteria: a column compared with a value. Comparator 0 is
 * equality, the only one this stand-in knows.
 */
public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }
}
