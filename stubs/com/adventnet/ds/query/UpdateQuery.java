package com.adventnet.ds.query;

/**
 * Stand-in for the hosting server's UpdateQuery: the new values of some columns of the rows that
 * a criteria selects.
 */
public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);
}
