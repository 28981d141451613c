/*
 * Builds a SimpleDbClient that uses either one data source for both reads and writes or two
 * separate ones.
 */
package com.dallanix.commons.db;

import javax.sql.DataSource;

public class DbClientFactory {

  public static DbClient create(final DataSource ds) {
    return new SimpleDbClient(ds);
  }

  public static DbClient create(final DataSource writerDs, final DataSource readerDs) {
    return new SimpleDbClient(writerDs, readerDs);
  }
}
