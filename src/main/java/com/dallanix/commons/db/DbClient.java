package com.dallanix.commons.db;

import com.dallanix.commons.lang.tuple.Pair;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.KeyHolder;

/**
 * <pre>
 * 基于 spring jdbc 封装的 client
 * </pre>
 */
public interface DbClient {

  /**
   * Queries run on the reader side and updates on the writer side. Both sides may be backed by the
   * same data source.
   */
  NamedParameterJdbcTemplate getNamedReader();

  NamedParameterJdbcTemplate getNamedWriter();

  /**
   * Plain JDBC template on the reader data source, for queries with positional placeholders.
   */
  JdbcTemplate getReader();

  JdbcTemplate getWriter();

  /**
   * The data source the writer templates were built on.
   */
  DataSource getWriterDataSource();

  /**
   * The data source the reader templates were built on. It may be the same object as the writer
   * data source.
   */
  DataSource getReaderDataSource();

  /**
   * 使用占位符参数
   */
  int update(String sql, Object[] args) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数
   */
  int update(String sql, SqlParameterSource args) throws DataAccessException;

  /**
   * 使用占位符参数
   *
   * @param generatedKeyHolder 用于获取自增主键
   */
  int update(String sql, Object[] args, KeyHolder generatedKeyHolder) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数
   *
   * @param generatedKeyHolder 用于获取自增主键
   */
  int update(String sql, SqlParameterSource args, KeyHolder generatedKeyHolder) throws DataAccessException;

  /**
   * 使用 占位符参数做批量更新
   *
   * @return 更新的记录数
   */
  int[] batchUpdate(String sql, List<Object[]> batchArgs) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数做批量更新
   */
  int[] batchUpdateWithSqlParamSource(String sql, List<SqlParameterSource> batchArgs) throws DataAccessException;

  /**
   * 使用 占位符参数做批量更新
   *
   * @param generatedKeyHolder 用于获取自增主键
   * @return 更新的记录数
   */
  int[] batchUpdate(String sql, List<Object[]> batchArgs, KeyHolder generatedKeyHolder) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数做批量更新
   *
   * @param generatedKeyHolder 用于获取自增主键
   */
  int[] batchUpdateWithSqlParamSource(String sql, List<SqlParameterSource> batchArgs, KeyHolder generatedKeyHolder) throws DataAccessException;

  <T> List<T> query(String sql, RowMapper<T> rowMapper) throws DataAccessException;

  /**
   * 使用占位符参数
   */
  <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数
   */
  <T> List<T> query(String sql, SqlParameterSource args, RowMapper<T> rowMapper) throws DataAccessException;

  /**
   * @return null if not found
   */
  <T> T queryForObject(String sql, RowMapper<T> rowMapper) throws DataAccessException;

  /**
   * 使用占位符参数
   *
   * @return null if not found
   */
  <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数
   *
   * @return null if not found
   */
  <T> T queryForObject(String sql, SqlParameterSource args, RowMapper<T> rowMapper) throws DataAccessException;

  /**
   * Reads a single long value with no arguments. The queryForLongOrDefault variants exist for
   * results that may be empty.
   */
  long queryForLong(String sql) throws DataAccessException;

  /**
   * 使用占位符参数
   */
  long queryForLong(String sql, Object[] args) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数
   */
  long queryForLong(String sql, SqlParameterSource args) throws DataAccessException;

  /**
   * Reads a single int value with no arguments. The queryForIntOrDefault variants exist for
   * results that may be empty.
   */
  int queryForInt(String sql) throws DataAccessException;

  /**
   * 使用占位符参数
   */
  int queryForInt(String sql, Object[] args) throws DataAccessException;

  /**
   * 使用 SqlParameterSource 参数
   */
  int queryForInt(String sql, SqlParameterSource args) throws DataAccessException;

  /**
   * @param defaultValue 没有结果则返回该值
   */
  int queryForIntOrDefault(String sql, int defaultValue);

  /**
   * 使用占位符参数
   *
   * @param defaultValue 没有结果则返回该值
   */
  int queryForIntOrDefault(String sql, Object[] args, int defaultValue);

  /**
   * 使用 SqlParameterSource 参数
   *
   * @param defaultValue 没有结果则返回该值
   */
  int queryForIntOrDefault(String sql, SqlParameterSource args, int defaultValue);

  /**
   * 使用占位符参数
   *
   * @param defaultValue 没有结果则返回该值
   */
  long queryForLongOrDefault(String sql, Object[] args, long defaultValue);

  /**
   * 使用 SqlParameterSource 参数
   *
   * @param defaultValue 没有结果则返回该值
   */
  long queryForLongOrDefault(String sql, SqlParameterSource args, long defaultValue);

  /**
   * 使用占位符参数。执行单值结果数组查询调用，例如“SELECT id FROM mytable”用 mytable 的所有行的 id 数组
   *
   * @return 没有结果返回空数组
   */
  int[] queryForIntArray(String sql, Object[] args);

  /**
   * 使用 SqlParameterSource 参数。执行单值结果数组查询调用，例如“SELECT id FROM mytable”用 mytable 的所有行的 id 数组
   *
   * @return 没有结果返回空数组
   */
  int[] queryForIntArray(String sql, SqlParameterSource args);

  /**
   * 使用占位符参数。执行结果为两列的查询调用，例如“SELECT domain, level FROM mytable”用 mytable
   * 的所有行的 domain 与 level 表
   *
   * @return 不会返回 null
   */
  <K, V> Map<K, V> queryForMap(String sql, Object[] args, RowMapper<Pair<K, V>> rowMapper);

  /**
   * 使用 SqlParameterSource 参数。执行结果为两列的查询调用，例如“SELECT domain, level FROM mytable”用 mytable
   * 的所有行的 domain 与 level 表
   *
   * @return 不会返回 null
   */
  <K, V> Map<K, V> queryForMap(String sql, SqlParameterSource args, RowMapper<Pair<K, V>> rowMapper);

  /**
   * 使用占位符参数。通过提供器来获得键。如 rowMapper 返回一个 User 对象，keyGetter 为 userId
   *
   * @return 不会返回 null
   */
  <K, V> Map<K, V> queryForMap(String sql, Object[] args, RowMapper<V> rowMapper, Function<V, K> keyGetter);

  /**
   * 使用 SqlParameterSource 参数。通过提供器来获得键。如 rowMapper 返回一个 User 对象，keyGetter 为 userId
   *
   * @return 不会返回 null
   */
  <K, V> Map<K, V> queryForMap(String sql, SqlParameterSource args, RowMapper<V> rowMapper, Function<V, K> keyGetter);

  /**
   * 使用占位符参数。执行结果为两列的查询调用，例如“SELECT id, level FROM mytable”用 mytable 的所有行的 id 与 level
   * 表
   *
   * @return 不会返回 null
   */
  Map<Integer, Integer> queryForIntMap(String sql, Object[] args);

  /**
   * Named parameter form of the int map query. It never returns null, and a key repeated across
   * rows makes the call throw.
   */
  Map<Integer, Integer> queryForIntMap(String sql, SqlParameterSource args);

}
