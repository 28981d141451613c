/*
 * Reads the first column of each row as a long, for queries returning one number per row, through
 * the single shared INSTANCE.
 */
package com.dallanix.commons.db.ps.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class LongRowMapper implements RowMapper<Long> {
    public static final LongRowMapper INSTANCE = new LongRowMapper();
    @Override
    public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
        // SQL NULL becomes 0, never null.
        return rs.getLong(1);
    }

    private LongRowMapper() {}

}
