/*
 * Maps each result row to a pair of its first two columns read as ints. The private constructor
 * makes INSTANCE the only instance.
 */
package com.dallanix.commons.db.ps.mapper;

import com.dallanix.commons.lang.tuple.Pair;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntPairRowMapper implements RowMapper<Pair<Integer, Integer>> {

    public static final IntPairRowMapper INSTANCE = new IntPairRowMapper();
    @Override
    public Pair<Integer, Integer> mapRow(ResultSet rs, int rowNum) throws SQLException {
        // JDBC getInt returns 0 for SQL NULL, so a NULL column and a zero look the same.
        return Pair.of(rs.getInt(1), rs.getInt(2));
    }
    private IntPairRowMapper() {}
}
