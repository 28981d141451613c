/*
 * Wraps Spring's JdbcTemplate and NamedParameterJdbcTemplate so that every update and batch call
 * goes through the writer data source and every query goes through the reader one. Positional
 * Object[] arguments go to the plain template and SqlParameterSource arguments go to the named
 * one. The single-value, default-value, array and map helpers are all built on the three query
 * overloads, which return every row; queryForObject takes the first row or null. Key-returning
 * updates run through a shared execute callback that fills the caller's KeyHolder after the
 * statement runs.
 */
package com.dallanix.commons.db;

import com.dallanix.commons.db.ps.creator.SimplePreparedStatementCreator;
import com.dallanix.commons.db.ps.mapper.IntPairRowMapper;
import com.dallanix.commons.db.ps.mapper.IntegerRowMapper;
import com.dallanix.commons.db.ps.mapper.LongRowMapper;
import com.dallanix.commons.db.ps.setter.ArgPreparedStatementSetter;
import com.dallanix.commons.db.ps.setter.BatchArgsPreparedStatementSetter;
import com.dallanix.commons.db.ps.setter.BatchNamedArgsPreparedStatementSetter;
import com.dallanix.commons.lang.tuple.Pair;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class SimpleDbClient implements DbClient {

  private final DataSource writeDataSource;

  private final DataSource readerDataSource;

  /**
   * Runs every write, and also serves as the reader when both roles got the same data source
   * object.
   */
  private final JdbcTemplate writer;

  /**
   * This is the same instance as writer when the constructor got one data source object for both
   * roles.
   */
  private final JdbcTemplate reader;

  private final NamedParameterJdbcTemplate namedWriter;

  private final NamedParameterJdbcTemplate namedReader;

  public SimpleDbClient(final DataSource dataSource) {
    // Passes the one source in both roles, so the identity check below makes reads and writes
    // share templates.
    this(dataSource, dataSource);
  }

  public SimpleDbClient(final DataSource writerDataSource, final DataSource readerDataSource) {
    this.writeDataSource = writerDataSource;
    this.readerDataSource = readerDataSource;

    this.writer = new JdbcTemplate(writerDataSource);
    this.namedWriter = new NamedParameterJdbcTemplate(writerDataSource);

    // This is an identity comparison, not equals: two distinct DataSource objects pointing at the
    // same database still get separate templates.
    if (writerDataSource == readerDataSource) {
      this.reader = this.writer;
      this.namedReader = this.namedWriter;
    } else {
      this.reader = new JdbcTemplate(readerDataSource);
      this.namedReader = new NamedParameterJdbcTemplate(readerDataSource);
    }
  }

  @Override
  public NamedParameterJdbcTemplate getNamedReader() {
    return namedReader;
  }

  @Override
  public NamedParameterJdbcTemplate getNamedWriter() {
    return namedWriter;
  }

  @Override
  public JdbcTemplate getReader() {
    return reader;
  }

  @Override
  public JdbcTemplate getWriter() {
    return writer;
  }

  @Override
  public DataSource getWriterDataSource() {
    return writeDataSource;
  }

  @Override
  public DataSource getReaderDataSource() {
    return readerDataSource;
  }

  @Override
  public int update(final String sql, final Object[] args) throws DataAccessException {
    return getWriter().update(sql, args);
  }

  @Override
  public int update(final String sql, final SqlParameterSource args) throws DataAccessException {
    return getNamedWriter().update(sql, args);
  }

  @Override
  public int update(final String sql, final Object[] args, KeyHolder generatedKeyHolder) throws DataAccessException {
    // Wraps the SQL and positional args in a creator and a setter so the protected callback below
    // can bind them and read the generated keys.
    return update(new SimplePreparedStatementCreator(sql), new ArgPreparedStatementSetter(args), generatedKeyHolder);
  }

  @Override
  public int update(final String sql, final SqlParameterSource args, final KeyHolder generatedKeyHolder)
      throws DataAccessException {
    return getNamedWriter().update(sql, args, generatedKeyHolder);
  }

  /**
   * Runs one statement on a writer connection and copies the generated keys into keyHolder, one
   * column-name-to-value map per key row. The holder must be non-null. Its earlier contents are
   * cleared, so a holder reused across calls keeps only the latest keys.
   */
  protected int update(PreparedStatementCreator creator, final PreparedStatementSetter setter,
      final KeyHolder keyHolder)
      throws DataAccessException {
    Assert.notNull(keyHolder, "KeyHolder must not be null");
    // The setter is applied inside the callback, after the creator has prepared the statement. A
    // null setter leaves the statement unbound.
    Integer affectedRows = getWriter().execute(creator, ps -> {
      if (setter != null) {
        setter.setValues(ps);
      }
      int rows = ps.executeUpdate();
      List<Map<String, Object>> generatedKeys = keyHolder.getKeyList();
      generatedKeys.clear();
      ResultSet keys = ps.getGeneratedKeys();
      if (keys != null) {
        try {
          // The 1 is only a size hint for the result list; every key row is still read.
          RowMapperResultSetExtractor<Map<String, Object>> extractor = new RowMapperResultSetExtractor<>(
              new ColumnMapRowMapper(), 1);
          List<Map<String, Object>> genkeys = extractor.extractData(keys);
          if (!CollectionUtils.isEmpty(genkeys)) {
            generatedKeys.addAll(genkeys);
          }
        } finally {
          // Closes the key ResultSet even when extraction throws.
          JdbcUtils.closeResultSet(keys);
          if (setter instanceof ParameterDisposer) {
            ((ParameterDisposer) setter).cleanupParameters();
          }
        }
      }
      return rows;
    });
    return affectedRows == null ? 0 : affectedRows;
  }

  @Override
  public int[] batchUpdate(String sql, List<Object[]> batchArgs) throws DataAccessException {
    return getWriter().batchUpdate(sql, batchArgs);
  }

  @Override
  public int[] batchUpdateWithSqlParamSource(String sql, List<SqlParameterSource> batchArgs)
      throws DataAccessException {
    // The named template's batch overload takes an array, so the list is copied; each element
    // supplies the values for one execution.
    return getNamedWriter().batchUpdate(sql, batchArgs.toArray(new SqlParameterSource[0]));
  }

  @Override
  public int[] batchUpdate(String sql, List<Object[]> batchArgs, KeyHolder generatedKeyHolder)
      throws DataAccessException {

    SimplePreparedStatementCreator creator = new SimplePreparedStatementCreator(sql);
    BatchArgsPreparedStatementSetter setter = new BatchArgsPreparedStatementSetter(batchArgs);

    return batchUpdate(creator, setter, generatedKeyHolder);
  }

  @Override
  public int[] batchUpdateWithSqlParamSource(String sql, List<SqlParameterSource> batchArgs,
      KeyHolder generatedKeyHolder)
      throws DataAccessException {

    // The SQL is parsed once, and the result is shared by the setter and by the placeholder
    // substitution below.
    ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sql);
    BatchNamedArgsPreparedStatementSetter setter = new BatchNamedArgsPreparedStatementSetter(parsedSql,
        batchArgs);

    // The placeholder string is built from the first element's values, so batchArgs must be
    // non-empty, because get(0) throws otherwise. When a named value is a collection that expands
    // into several placeholders, every element must expand the same way. Example: if :ids is bound
    // to a three-item list in the first element, the SQL gets three ? marks for all entries.
    String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, batchArgs.get(0));
    SimplePreparedStatementCreator creator = new SimplePreparedStatementCreator(sqlToUse);

    return batchUpdate(creator, setter, generatedKeyHolder);
  }

  /**
   * This is the batch counterpart of the keyed update. It executes the prepared batch on a writer
   * connection and returns the per-entry counts from executeBatch. The holder's list is cleared
   * first and then receives every generated-key row the driver returns for the whole batch.
   */
  protected int[] batchUpdate(final PreparedStatementCreator psCreator, final PreparedStatementSetter psSetter,
      final KeyHolder keyHolder) {
    Assert.notNull(keyHolder, "KeyHolder must not be null");
    return getWriter().execute(psCreator, ps -> {
      if (psSetter != null) {
        psSetter.setValues(ps);
      }
      int[] rows = ps.executeBatch();
      List<Map<String, Object>> generatedKeys = keyHolder.getKeyList();
      generatedKeys.clear();
      ResultSet resultSet = ps.getGeneratedKeys();
      if (resultSet != null) {
        try {
          RowMapperResultSetExtractor<Map<String, Object>> rsExtractor = new RowMapperResultSetExtractor<>(
              new ColumnMapRowMapper(), 1);
          generatedKeys.addAll(Objects.requireNonNull(rsExtractor.extractData(resultSet)));
        } finally {
          JdbcUtils.closeResultSet(resultSet);
          if (psSetter instanceof ParameterDisposer) {
            ((ParameterDisposer) psSetter).cleanupParameters();
          }
        }
      }
      return rows;
    });
  }

  @Override
  public <T> List<T> query(final String sql, final RowMapper<T> rowMapper) throws DataAccessException {
    // Reads use the reader template; a query with no rows gives an empty list.
    return getReader().query(sql, rowMapper);
  }

  @Override
  public <T> List<T> query(final String sql, final Object[] args, final RowMapper<T> rowMapper)
      throws DataAccessException {
    return getReader().query(sql, args, rowMapper);
  }

  @Override
  public <T> List<T> query(final String sql, final SqlParameterSource args, final RowMapper<T> rowMapper)
      throws DataAccessException {
    return getNamedReader().query(sql, args, rowMapper);
  }

  @Override
  public <T> T queryForObject(final String sql, final RowMapper<T> rowMapper) throws DataAccessException {
    // Only the first row is used; extra rows are ignored rather than rejected. A first row that
    // the mapper turns into null cannot be told apart from no row.
    List<T> list = query(sql, rowMapper);
    return list.isEmpty() ? null : list.get(0);
  }

  @Override
  public <T> T queryForObject(final String sql, final Object[] args, final RowMapper<T> rowMapper)
      throws DataAccessException {
    List<T> list = query(sql, args, rowMapper);
    return list.isEmpty() ? null : list.get(0);
  }

  @Override
  public <T> T queryForObject(final String sql, final SqlParameterSource args, final RowMapper<T> rowMapper)
      throws DataAccessException {
    List<T> list = query(sql, args, rowMapper);
    return list.isEmpty() ? null : list.get(0);
  }

  @Override
  public long queryForLong(final String sql) throws DataAccessException {
    // required turns a missing row into EmptyResultDataAccessException before the value is unboxed
    // to long.
    return required(queryForObject(sql, LongRowMapper.INSTANCE));
  }

  @Override
  public long queryForLong(final String sql, final Object[] args) throws DataAccessException {
    return required(queryForObject(sql, args, LongRowMapper.INSTANCE));
  }

  @Override
  public long queryForLong(final String sql, final SqlParameterSource args) throws DataAccessException {
    return required(queryForObject(sql, args, LongRowMapper.INSTANCE));
  }

  @Override
  public int queryForInt(final String sql) throws DataAccessException {
    // Same as the long variant: a missing row throws rather than unboxing null to int.
    return required(queryForObject(sql, IntegerRowMapper.INSTANCE));
  }

  @Override
  public int queryForInt(final String sql, final Object[] args) throws DataAccessException {
    return required(queryForObject(sql, args, IntegerRowMapper.INSTANCE));
  }

  @Override
  public int queryForInt(final String sql, final SqlParameterSource args) throws DataAccessException {
    return required(queryForObject(sql, args, IntegerRowMapper.INSTANCE));
  }

  @Override
  public int queryForIntOrDefault(final String sql, final int defaultValue) {
    // getOrDefault returns the default both when no row comes back and when an
    // IncorrectResultSizeDataAccessException is thrown; other data access errors still propagate.
    return getOrDefault(defaultValue, () -> queryForObject(sql, IntegerRowMapper.INSTANCE));
  }

  @Override
  public int queryForIntOrDefault(final String sql, final Object[] args, final int defaultValue) {
    return getOrDefault(defaultValue, () -> queryForObject(sql, args, IntegerRowMapper.INSTANCE));
  }

  @Override
  public int queryForIntOrDefault(final String sql, final SqlParameterSource args, final int defaultValue) {
    return getOrDefault(defaultValue, () -> queryForObject(sql, args, IntegerRowMapper.INSTANCE));
  }

  @Override
  public long queryForLongOrDefault(final String sql, final Object[] args, final long defaultValue) {
    return getOrDefault(defaultValue, () -> queryForObject(sql, args, LongRowMapper.INSTANCE));
  }

  @Override
  public long queryForLongOrDefault(final String sql, final SqlParameterSource args, final long defaultValue) {
    return getOrDefault(defaultValue, () -> queryForObject(sql, args, LongRowMapper.INSTANCE));
  }

  @Override
  public int[] queryForIntArray(String sql, Object[] args) {
    // Each mapped Integer is unboxed in row order; no rows gives a length-0 array.
    return query(sql, args, IntegerRowMapper.INSTANCE).stream().mapToInt(i -> i).toArray();
  }

  @Override
  public int[] queryForIntArray(String sql, SqlParameterSource args) {
    return query(sql, args, IntegerRowMapper.INSTANCE).stream().mapToInt(i -> i).toArray();
  }

  @Override
  public <K, V> Map<K, V> queryForMap(String sql, Object[] args, RowMapper<Pair<K, V>> rowMapper) {
    // Pairs with a null key or a null value are dropped before collecting, because
    // Collectors.toMap rejects null values. Example: rows (1,10), (2,null), (3,30) give {1=10,
    // 3=30}. A repeated key among the kept pairs throws IllegalStateException, and the map's
    // iteration order is not defined.
    return query(sql, args, rowMapper).stream().filter(pair -> !Objects.isNull(pair.getFirst()) &&
        !Objects.isNull(pair.getSecond())).collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
  }

  @Override
  public <K, V> Map<K, V> queryForMap(String sql, SqlParameterSource args, RowMapper<Pair<K, V>> rowMapper) {
    // Uses the same null filtering and duplicate-key rule as the positional overload.
    return query(sql, args, rowMapper).stream().filter(pair -> !Objects.isNull(pair.getFirst()) &&
        !Objects.isNull(pair.getSecond())).collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
  }

  @Override
  public <K, V> Map<K, V> queryForMap(String sql, Object[] args, RowMapper<V> rowMapper, Function<V, K> keyGetter) {
    // Each mapped row becomes a value, and keyGetter gives its key. Nothing is filtered, so a row
    // mapped to null fails, and two rows with the same key throw IllegalStateException. Example:
    // users with ids 7 and 9 give {7=user7, 9=user9}.
    return query(sql, args, rowMapper).stream().collect(Collectors.toMap(keyGetter, Function.identity()));
  }

  @Override
  public <K, V> Map<K, V> queryForMap(String sql, SqlParameterSource args, RowMapper<V> rowMapper,
      Function<V, K> keyGetter) {
    // Follows the same null and duplicate-key rules as the positional overload above.
    return query(sql, args, rowMapper).stream().collect(Collectors.toMap(keyGetter, Function.identity()));
  }

  @Override
  public Map<Integer, Integer> queryForIntMap(String sql, Object[] args) {
    // Delegates to the pair overload, so its null filtering and duplicate-key rule apply to both
    // integer columns.
    return queryForMap(sql, args, IntPairRowMapper.INSTANCE);
  }

  @Override
  public Map<Integer, Integer> queryForIntMap(String sql, SqlParameterSource args) {
    return queryForMap(sql, args, IntPairRowMapper.INSTANCE);
  }

  /**
   * Gives a single-value query's result; no row throws rather than being unboxed from null.
   */
  private <T> T required(final T result) {
    // The 1 is the expected row count that the exception reports.
    if (result == null) throw new EmptyResultDataAccessException(1);
    return result;
  }

  /**
   * Runs the query inside the try, so size exceptions raised while it executes become the default.
   * Example: with default 0 and an empty result, queryForObject gives null, so 0 is returned.
   */
  private <T> T getOrDefault(T defaultValue, Supplier<T> supplier) {
    try {
      T ret = supplier.get();
      if (ret != null) return ret;
      return defaultValue;
    } catch (IncorrectResultSizeDataAccessException e) {
      return defaultValue;
    }
  }
}
