/*
 * Static helpers for the tests. Each call takes its own connection from DataAccess, binds the
 * given values in order as positional parameters, and closes everything before returning. count
 * and queryRow read results. resetSchema rebuilds the health check tables from the same schema
 * file that the analyzer reads as TD.
 */
package com.calvodex.itom.healthchecker;

import com.adventnet.persistence.DataAccess;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' statements on the database that db.url names.
 */
public class TestDatabase {

    public static void execute(String sql, Object... values) throws SQLException {
        try (Connection connection = DataAccess.getConnection(); PreparedStatement statement = prepare(connection, sql, values)) {
            statement.execute();
        }
    }

    /**
     * The first row's values, or null when there is none.
     */
    public static List<Object> queryRow(String sql, Object... values) throws SQLException {
        try (Connection connection = DataAccess.getConnection(); PreparedStatement statement = prepare(connection, sql, values);
             ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                return null;
            }
            List<Object> row = new ArrayList<>();
            // Values come as JDBC's getObject returns them, e.g. Integer for an integer column,
            // which the tests compare with plain numbers.
            for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                row.add(resultSet.getObject(i));
            }
            return row;
        }
    }

    public static long count(String sql, Object... values) throws SQLException {
        // The query must return a row, since a null from queryRow is dereferenced here. The first
        // column is read as a Number so that COUNT(*) works whatever its JDBC type.
        return ((Number) queryRow(sql, values).get(0)).longValue();
    }

    /**
     * Drops the four tables and creates them anew from the shipped schema.
     */
    public static void resetSchema() throws Exception {
        // One statement drops all four tables, and IF EXISTS lets it run on an empty database. The
        // whole schema file then goes through a single execute call.
        execute("DROP TABLE IF EXISTS SHCDetails, SHCAuditLog, PPMPreCheckFailureAudit, SHCRegionalStatus");
        try (InputStream schema = TestDatabase.class.getResourceAsStream("/healthcheck-schema.sql")) {
            execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
