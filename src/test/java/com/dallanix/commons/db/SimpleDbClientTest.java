/*
 * Checks a DbClient made by DbClientFactory against real in-memory H2 databases, first what each
 * client call returns and then how null and reused key holders behave. setUp gives every test its
 * own freshly seeded database and a client over it, so inserts in one test never shift the ids or
 * counts another test expects. Tests that need separate reading and writing build a second
 * database and pass it as the reader. Every expected count, sum and id below is traced from the
 * three seeded rows, whose auto_increment ids start at 1.
 */
package com.dallanix.commons.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dallanix.commons.db.ps.mapper.IntPairRowMapper;
import com.dallanix.commons.db.ps.mapper.StringPairRowMapper;
import com.dallanix.commons.lang.tuple.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * One test per job of the library, then the rules the jobs rest on, on fresh in-memory H2
 * databases that hold the rows (1, a, 10), (2, b, 20), (3, c, 30).
 */
class SimpleDbClientTest {

  /**
   * Reads the column by the label name, so every query using it must select a column called name.
   */
  private static final RowMapper<String> NAME = (rs, rowNum) -> rs.getString("name");

  private DataSource ds;

  private DbClient client;

  /**
   * Runs before each test and replaces both fields, so no test sees rows another test added.
   */
  @BeforeEach
  void setUp() {
    ds = database();
    client = DbClientFactory.create(ds);
  }

  private static DataSource database() {
    JdbcDataSource h2 = new JdbcDataSource();
    // A random UUID names a separate in-memory database on each call, and DB_CLOSE_DELAY=-1 keeps
    // it alive after this template's connection closes, so the table and rows survive until the
    // client uses them.
    h2.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    // Rows are inserted in order, so a, b and c get ids 1, 2 and 3 and later inserts continue from
    // 4.
    new JdbcTemplate(h2).execute("create table item (id int auto_increment primary key, name varchar(20), qty int);"
        + "insert into item (name, qty) values ('a', 10), ('b', 20), ('c', 30)");
    return h2;
  }

  private static MapSqlParameterSource named(final String name, final Object value) {
    return new MapSqlParameterSource(name, value);
  }

  private static List<Object> keys(final KeyHolder keyHolder) {
    // Collects each generated-key row's ID value in row order, for example [4, 5] after inserting
    // d and then e.
    return keyHolder.getKeyList().stream().map(row -> row.get("ID")).collect(Collectors.toList());
  }

  // Job 1, and one data source gives the same template objects for reading and writing.
  @Test
  void oneDataSourceSharesTheTemplates() {
    // Built from a single data source, the client hands back one template for both roles.
    assertSame(client.getWriter(), client.getReader());
    assertSame(client.getNamedWriter(), client.getNamedReader());
    assertSame(ds, client.getWriterDataSource());
    assertSame(ds, client.getReaderDataSource());
    // Only name is given, so qty is left null; the count still rises from 3 to 4.
    client.update("insert into item (name) values ('d')", new Object[0]);
    assertEquals(4, client.queryForInt("select count(*) from item"));
  }

  // Job 2: a row only the writer's database holds is not seen by a query through the client.
  @Test
  void updatesGoToTheWriterAndQueriesToTheReader() {
    // A second database, seeded the same way, becomes the reader, so both start with three rows.
    DataSource readerDs = database();
    DbClient split = DbClientFactory.create(ds, readerDs);
    split.update("insert into item (name) values (:name)", named("name", "d"));
    // Read straight from the writer's database: the insert raised it from 3 to 4 rows.
    assertEquals(4, new JdbcTemplate(ds).queryForObject("select count(*) from item", Integer.class));
    // The reader's database never got the insert, so the client still counts 3.
    assertEquals(3, split.queryForInt("select count(*) from item"));
    assertSame(readerDs, split.getReader().getDataSource());
  }

  // Job 3
  @Test
  void updateReturnsTheAffectedRows() {
    // Ids 1 and 2 satisfy id < 3, so two rows change.
    assertEquals(2, client.update("update item set qty = 0 where id < ?", new Object[] {3}));
    assertEquals(1, client.update("update item set qty = 0 where name = :name", named("name", "c")));
    // Rows 1 and 2 were zeroed by the first update and row 3 by the second, so the sum is 0.
    assertEquals(0, client.queryForInt("select sum(qty) from item"));
  }

  // Job 4
  @Test
  void updateFillsTheKeyHolder() {
    KeyHolder keyHolder = new GeneratedKeyHolder();
    assertEquals(1, client.update("insert into item (name) values (?)", new Object[] {"d"}, keyHolder));
    // Seeded ids end at 3, so this insert gets 4 and the next one 5.
    assertEquals(4, keyHolder.getKey().intValue());
    assertEquals(1, client.update("insert into item (name) values (:name)", named("name", "e"), keyHolder));
    assertEquals(5, keyHolder.getKey().intValue());
    assertEquals("e", client.queryForObject("select name from item where id = 5", NAME));
  }

  // Job 5
  @Test
  void batchUpdateReturnsOneCountPerRow() {
    // id >= 3 matches only row 3, then id >= 2 matches rows 2 and 3, giving counts 1 and 2.
    assertArrayEquals(new int[] {1, 2}, client.batchUpdate("update item set qty = 1 where id >= ?",
        Arrays.asList(new Object[] {3}, new Object[] {2})));
    assertArrayEquals(new int[] {1}, client.batchUpdateWithSqlParamSource("update item set qty = :qty where id = 1",
        Collections.singletonList(named("qty", 1))));
    // Rows 2 and 3 now hold 1, and the named update sets row 1 to 1, so the sum is 3.
    assertEquals(3, client.queryForInt("select sum(qty) from item"));
  }

  // Job 6: the named form puts a collection into as many placeholders as it holds.
  @Test
  void batchUpdateFillsEveryRowsKeys() {
    KeyHolder keyHolder = new GeneratedKeyHolder();
    assertArrayEquals(new int[] {1, 1}, client.batchUpdate("insert into item (name) values (?)",
        Arrays.asList(new Object[] {"d"}, new Object[] {"e"}), keyHolder));
    assertEquals(Arrays.asList(4, 5), keys(keyHolder));
    // Each row binds :row to a two-item list, which fills two placeholders, name and then qty.
    List<SqlParameterSource> rows = Arrays.asList(named("row", Arrays.asList("f", 60)), named("row", Arrays.asList("g", 70)));
    assertArrayEquals(new int[] {1, 1},
        client.batchUpdateWithSqlParamSource("insert into item (name, qty) values (:row)", rows, keyHolder));
    // The same key holder now holds only this batch's keys 6 and 7, not 4 through 7.
    assertEquals(Arrays.asList(6, 7), keys(keyHolder));
    // The list's second item went into qty, so g reads back 70.
    assertEquals(70, client.queryForInt("select qty from item where name = 'g'"));
  }

  // Job 7
  @Test
  void queryMapsEveryRow() {
    assertEquals(Arrays.asList("a", "b", "c"), client.query("select name from item order by id", NAME));
    // qty > 10 leaves out a, whose qty is 10.
    assertEquals(Arrays.asList("b", "c"), client.query("select name from item where qty > ? order by id",
        new Object[] {10}, NAME));
    // Only a has a qty below 20.
    assertEquals(Collections.singletonList("a"), client.query("select name from item where qty < :qty",
        named("qty", 20), NAME));
  }

  // Job 8: the first of several rows, and null on none.
  @Test
  void queryForObjectGivesTheFirstRowOrNull() {
    // The descending query returns c, b, a, and only the first row, c, is kept.
    assertEquals("c", client.queryForObject("select name from item order by id desc", NAME));
    assertEquals("b", client.queryForObject("select name from item where id = ?", new Object[] {2}, NAME));
    assertNull(client.queryForObject("select name from item where id = :id", named("id", 9), NAME));
  }

  // Job 9
  @Test
  void queryForIntAndLongReadOneValue() {
    // 10 + 20 + 30 = 60.
    assertEquals(60L, client.queryForLong("select sum(qty) from item"));
    assertEquals(20L, client.queryForLong("select qty from item where id = ?", new Object[] {2}));
    assertEquals(30, client.queryForInt("select qty from item where id = :id", named("id", 3)));
    // Unlike queryForObject, an empty result here throws instead of giving null or 0.
    assertThrows(EmptyResultDataAccessException.class, () -> client.queryForLong("select qty from item where id = 9"));
    assertThrows(EmptyResultDataAccessException.class, () -> client.queryForInt("select qty from item where id = 9"));
  }

  // Job 10
  @Test
  void orDefaultGivesTheDefaultOnNoRow() {
    // Row 1 exists, so its qty 10 comes back instead of the default -1.
    assertEquals(10, client.queryForIntOrDefault("select qty from item where id = 1", -1));
    // No row has id 9, so the default -1 comes back.
    assertEquals(-1, client.queryForIntOrDefault("select qty from item where id = ?", new Object[] {9}, -1));
    assertEquals(-1, client.queryForIntOrDefault("select qty from item where id = :id", named("id", 9), -1));
    assertEquals(20L, client.queryForLongOrDefault("select qty from item where id = ?", new Object[] {2}, -1L));
    assertEquals(-1L, client.queryForLongOrDefault("select qty from item where id = :id", named("id", 9), -1L));
  }

  // Job 11
  @Test
  void queryForIntArrayReadsOneColumn() {
    assertArrayEquals(new int[] {10, 20}, client.queryForIntArray("select qty from item where id < ? order by id",
        new Object[] {3}));
    // No row matches, which gives an empty array, not null.
    assertArrayEquals(new int[0], client.queryForIntArray("select qty from item where id = :id", named("id", 9)));
  }

  // Job 12: rows with a null side are skipped, a repeated key throws, and SQL NULL reads as 0 int.
  @Test
  void queryForMapReadsPairs() {
    // Adds a fourth row with a null name and qty 40, so the pair mappers meet a null.
    client.update("insert into item (name, qty) values (null, 40)", new Object[0]);
    Map<String, String> names = client.queryForMap("select name, qty from item", new Object[0],
        StringPairRowMapper.INSTANCE);
    Map<String, String> expected = new HashMap<>();
    expected.put("a", "10");
    expected.put("b", "20");
    expected.put("c", "30");
    // The new row's null name drops it, leaving the three seeded pairs with qty read as text.
    assertEquals(expected, names);
    Map<Integer, Integer> ints = client.queryForMap("select qty, name from item where qty = :qty", named("qty", 40),
        IntPairRowMapper.INSTANCE);
    // The only row with qty 40 has a null name, read as int 0, so the map is {40=0}.
    assertEquals(Collections.singletonMap(40, 0), ints);
    // Every row with a name maps to key "1", so b repeats a's key and the call throws.
    assertThrows(IllegalStateException.class, () -> client.queryForMap("select 1, name from item", new Object[0],
        StringPairRowMapper.INSTANCE));
  }

  // Job 13
  @Test
  void queryForMapKeysRowsByAGetter() {
    RowMapper<Pair<Integer, String>> row = (rs, rowNum) -> Pair.of(rs.getInt("id"), rs.getString("name"));
    // Each mapped row is keyed by Pair::getFirst, the id, so ids 1 and 2 give two entries.
    Map<Integer, Pair<Integer, String>> byId = client.queryForMap("select * from item where id < ?",
        new Object[] {3}, row, Pair::getFirst);
    assertEquals(2, byId.size());
    assertEquals("b", byId.get(2).getSecond());
    assertEquals("c", client.queryForMap("select * from item where id = :id", named("id", 3), row, Pair::getFirst)
        .get(3).getSecond());
  }

  // Job 14
  @Test
  void queryForIntMapReadsTwoColumns() {
    Map<Integer, Integer> expected = new HashMap<>();
    expected.put(1, 10);
    expected.put(2, 20);
    // Column 1 becomes the key and column 2 the value, giving {1=10, 2=20}.
    assertEquals(expected, client.queryForIntMap("select id, qty from item where id < ?", new Object[] {3}));
    assertEquals(Collections.singletonMap(3, 30), client.queryForIntMap("select id, qty from item where id = :id",
        named("id", 3)));
  }

  @Test
  void keyReturningCallsRefuseANullKeyHolder() {
    List<Object[]> rows = Collections.singletonList(new Object[] {"d"});
    assertThrows(IllegalArgumentException.class,
        () -> client.update("insert into item (name) values (?)", new Object[] {"d"}, null));
    assertThrows(IllegalArgumentException.class,
        () -> client.update("insert into item (name) values (:name)", named("name", "d"), null));
    assertThrows(IllegalArgumentException.class,
        () -> client.batchUpdate("insert into item (name) values (?)", rows, null));
    assertThrows(IllegalArgumentException.class, () -> client.batchUpdateWithSqlParamSource(
        "insert into item (name) values (:name)", Collections.singletonList(named("name", "d")), null));
    // The count is still 3, so none of the four refused calls left a row behind.
    assertEquals(3, client.queryForInt("select count(*) from item"));
  }

  @Test
  void aKeyHolderUsedTwiceHoldsOnlyTheSecondKeys() {
    KeyHolder keyHolder = new GeneratedKeyHolder();
    client.batchUpdate("insert into item (name) values (?)",
        Arrays.asList(new Object[] {"d"}, new Object[] {"e"}), keyHolder);
    client.update("insert into item (name) values (?)", new Object[] {"f"}, keyHolder);
    // The batch filled keys 4 and 5; the single insert then left only its own key 6.
    assertEquals(Collections.singletonList(6), keys(keyHolder));
  }

  @Test
  void aNamedBatchWithKeysBindsEveryEntrysOwnCollection() {
    // Both lists hold two ids, so each row fills the same two placeholders of the expanded
    // in-list.
    List<SqlParameterSource> rows = Arrays.asList(
        named("ids", Arrays.asList(1, 2)).addValue("qty", 5),
        named("ids", Arrays.asList(3, 1)).addValue("qty", 7));
    int[] counts = client.batchUpdateWithSqlParamSource("update item set qty = qty + :qty where id in (:ids)", rows,
        new GeneratedKeyHolder());
    // Each row's two ids match two existing rows, giving 2 per row.
    assertArrayEquals(new int[] {2, 2}, counts);
    // Row 1 gets +5 then +7 (10 to 22), row 2 only +5 (20 to 25), and row 3 only +7 (30 to 37).
    assertArrayEquals(new int[] {22, 25, 37}, client.queryForIntArray("select qty from item order by id",
        EmptySqlParameterSource.INSTANCE));
  }
}
