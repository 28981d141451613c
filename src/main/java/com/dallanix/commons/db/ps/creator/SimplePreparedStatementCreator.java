/*
 * Builds a prepared statement for fixed SQL that asks the JDBC driver to return generated keys, so
 * they can be read after execution.
 */
package com.dallanix.commons.db.ps.creator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

/**
 * Prepares the SQL so that the driver hands back the generated keys.
 */
public class SimplePreparedStatementCreator implements PreparedStatementCreator {

    private final String sql;

    public SimplePreparedStatementCreator(final String sql) {
        this.sql = sql;
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
        // RETURN_GENERATED_KEYS makes the statement's getGeneratedKeys yield the new keys.
        return con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    }
}
