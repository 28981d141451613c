package com.dallanix.commons.db.ps.setter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * One batch row per SqlParameterSource, its values taken in the order of the parsed SQL's
 * parameters. A collection value fills as many placeholders as it holds, and an Object[] element
 * of it one placeholder per member, as NamedParameterUtils.substituteNamedParameters expands them.
 */
public class BatchNamedArgsPreparedStatementSetter extends BatchArgsPreparedStatementSetter {

    public BatchNamedArgsPreparedStatementSetter(final ParsedSql parsedSql, final List<SqlParameterSource> batchArgs) {
        super(batchArgs.stream().map(args -> toArgs(parsedSql, args)).collect(Collectors.toList()));
    }

    private static Object[] toArgs(final ParsedSql parsedSql, final SqlParameterSource paramSource) {
        List<Object> args = new ArrayList<>();
        for (Object value : NamedParameterUtils.buildValueArray(parsedSql, paramSource, null)) {
            Object in = value instanceof SqlParameterValue ? ((SqlParameterValue) value).getValue() : value;
            if (!(in instanceof Iterable)) {
                args.add(value);
                continue;
            }
            for (Object entry : (Iterable<?>) in) {
                for (Object member : entry instanceof Object[] ? (Object[]) entry : new Object[] {entry}) {
                    // A typed collection keeps its SQL type on every member it fills.
                    args.add(value instanceof SqlParameterValue ? new SqlParameterValue((SqlParameterValue) value, member) : member);
                }
            }
        }
        return args.toArray();
    }
}
