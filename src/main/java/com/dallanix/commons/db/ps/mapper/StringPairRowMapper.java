/*
 * Maps each result row to a pair of its first two columns read as strings. The private constructor
 * makes INSTANCE the only instance.
 */
package com.dallanix.commons.db.ps.mapper;

import com.dallanix.commons.lang.tuple.Pair;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class StringPairRowMapper implements RowMapper<Pair<String, String>> {

    public static final StringPairRowMapper INSTANCE = new StringPairRowMapper();
    @Override
    public Pair<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
        // getString returns null for SQL NULL, so either side may be null.
        return Pair.of(rs.getString(1), rs.getString(2));
    }
    private StringPairRowMapper() {}
}
