/*
 * Builds SQL text from the contents of a Row, DataObject or UpdateQuery and runs it through
 * execute, which binds the values by position; add runs all rows in one transaction, while
 * generateValues and update each open their own connection.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the hosting server's persistence layer: a small working replacement over JDBC to
 * PostgreSQL, connected through the system properties db.url, db.user and db.password.
 */
public class DataAccess {

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    /**
     * A new connection to the database; the caller closes it.
     */
    public static Connection getConnection() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", System.getProperty("db.user", "healthcheck"));
        props.setProperty("password", System.getProperty("db.password", "healthcheck"));
        // Strings go to the server untyped, so that it casts them to the column's type.
        props.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/healthcheck"), props);
    }

    /**
     * Sets each generated column of the row's table to the next value of its sequence.
     */
    public static void generateValues(Row row) throws SQLException {
        String sql = "SELECT column_name, nextval(pg_get_serial_sequence(table_name, column_name)) FROM information_schema.columns"
                + " WHERE table_schema = current_schema() AND table_name = lower(?) AND pg_get_serial_sequence(table_name, column_name) IS NOT NULL";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, row.getTableName());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // PostgreSQL reports unquoted column names in lower case, and they are stored
                    // upper-cased.
                    row.set(resultSet.getString(1).toUpperCase(), resultSet.getLong(2));
                }
            }
        }
    }

    /**
     * Inserts every row into its table, all or none.
     */
    public static void add(DataObject dataObject) throws SQLException {
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            for (Row row : dataObject.getRows()) {
                List<String> columns = new ArrayList<>(row.getValues().keySet());
                execute(connection, "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", new ArrayList<>(row.getValues().values()));
            }
            connection.commit();
        }
    }

    public static void update(UpdateQuery updateQuery) throws SQLException {
        UpdateQueryImpl query = (UpdateQueryImpl) updateQuery;
        Criteria criteria = query.getCriteria();
        if (criteria.getComparator() != 0) {
            throw new UnsupportedOperationException("Only the comparator 0 (equality) is supported :: " + criteria.getComparator());
        }
        List<String> assignments = new ArrayList<>();
        for (String column : query.getUpdateColumns().keySet()) {
            assignments.add(column + " = ?");
        }
        List<Object> values = new ArrayList<>(query.getUpdateColumns().values());
        values.add(criteria.getValue());
        try (Connection connection = getConnection()) {
            execute(connection, "UPDATE " + query.getTableName() + " SET " + String.join(", ", assignments)
                    + " WHERE " + criteria.getColumn().getColumnName() + " = ?", values);
        }
    }

    private static void execute(Connection connection, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
        }
    }
}
