/*
 * Runs the client end to end against an in-memory H2 database. It creates a book table, then
 * inserts one row and a batch while collecting their generated keys. Last it prints a row count,
 * an id-to-pages map and one title.
 */
package com.dallanix.commons.db;

import java.util.Arrays;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * The README's example: a client on an in-memory H2 database, one insert and one batch with their
 * generated keys, then a few queries.
 */
public class Example {

  public static void main(final String[] args) {
    JdbcDataSource ds = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after a connection closes, so the table
    // created here is still there for the later calls.
    ds.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    DbClient client = DbClientFactory.create(ds);
    client.update("create table book (id int auto_increment primary key, title varchar(50), pages int)",
        new Object[0]);

    KeyHolder keyHolder = new GeneratedKeyHolder();
    client.update("insert into book (title, pages) values (:title, :pages)",
        new MapSqlParameterSource("title", "Dune").addValue("pages", 412), keyHolder);
    System.out.println("insert key: " + keyHolder.getKey());

    client.batchUpdate("insert into book (title, pages) values (?, ?)",
        Arrays.asList(new Object[] {"Emma", 474}, new Object[] {"Ubik", 202}), keyHolder);
    // The reused key holder now shows only the batch keys, 2 and 3, not the earlier 1.
    System.out.println("batch keys: " + keyHolder.getKeyList());

    System.out.println("books: " + client.queryForInt("select count(*) from book"));
    System.out.println("pages by id: " + client.queryForIntMap("select id, pages from book", new Object[0]));
    // Id 2 is Emma, the first row of the batch.
    System.out.println("title of 2: " + client.queryForObject("select title from book where id = ?",
        new Object[] {2}, (rs, rowNum) -> rs.getString(1)));
  }
}
