/*
 * Reads the first column of each row as an int, for queries returning one number per row, through
 * the single shared INSTANCE.
 */
package com.dallanix.commons.db.ps.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntegerRowMapper implements RowMapper<Integer> {
    public static final IntegerRowMapper INSTANCE = new IntegerRowMapper();
    @Override
    public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
        // SQL NULL becomes 0, never null.
        return rs.getInt(1);
    }

    private IntegerRowMapper() {}

}
