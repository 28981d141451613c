/*
 * Binds a list of argument arrays to one prepared statement as a JDBC batch, and afterwards
 * releases resources the values hold via Spring's helper. setValues binds each array's values
 * through doSetValue and then calls addBatch once per array.
 */
package com.dallanix.commons.db.ps.setter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;

public class BatchArgsPreparedStatementSetter implements PreparedStatementSetter, ParameterDisposer {

    private final List<Object[]> argsList;

    public BatchArgsPreparedStatementSetter(List<Object[]> argsList) {
        this.argsList = argsList;
    }

    @Override
    public void cleanupParameters() {
        if (argsList == null) {
            return;
        }
        argsList.forEach(StatementCreatorUtils::cleanupParameters);
    }

    @Override
    public void setValues(PreparedStatement preparedStatement) throws SQLException {
        // A null list adds no batch entries.
        if (argsList == null) {
            return;
        }

        for (Object[] args : argsList) {
            // JDBC parameter positions start at 1, hence index + 1.
            for (int index = 0; index < args.length; index++) {
                Object arg = args[index];
                doSetValue(preparedStatement, index + 1, arg);
            }
            // Each array becomes one batch entry. An empty array still adds an entry, with nothing
            // bound.
            preparedStatement.addBatch();
        }
    }

    protected void doSetValue(PreparedStatement preparedStatement, int parameterPosition, Object argValue) throws SQLException {
        // An SqlParameterValue carries its own SQL type, so it is passed as the type holder along
        // with its inner value. Other values are bound with TYPE_UNKNOWN.
        if (argValue instanceof SqlParameterValue) {
            SqlParameterValue paramValue = (SqlParameterValue) argValue;
            StatementCreatorUtils.setParameterValue(preparedStatement, parameterPosition, paramValue, paramValue.getValue());
        } else {
            StatementCreatorUtils.setParameterValue(preparedStatement, parameterPosition, SqlTypeValue.TYPE_UNKNOWN, argValue);
        }
    }
}
