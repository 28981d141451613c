package com.dallanix.commons.db.ps.setter;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;

/**
 * Binds positional arguments through spring-jdbc, which keeps a SqlParameterValue's SQL type and
 * cleans up the arguments as a ParameterDisposer.
 */
public class ArgPreparedStatementSetter extends ArgumentPreparedStatementSetter {

    public ArgPreparedStatementSetter(final Object[] args) {
        super(args);
    }
}
