/*
 * Checks DialectTemplate, which rewrites SQL placeholders for one HyperonDialect and optional
 * schema and also builds sequence reads. It further checks reading a column through the dialect
 * and finding a dialect by name.
 */
package pl.dormezo.hyperon.runtime.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.mp.dao.query.ExternalStorageQueryBuilder;

public class DialectTemplateTest {

    /**
     * A null schema leaves table names unqualified.
     */
    private final DialectTemplate hsql = new DialectTemplate(HyperonDialect.HSQLDB, null);
    private final DialectTemplate pg = new DialectTemplate(HyperonDialect.POSTGRESQL, null);

    @Test
    public void externalValuesAreReadThroughTheQueryBuilderOnHsqldb() {
        JDBCDataSource ds = new JDBCDataSource();
        ds.setUrl("jdbc:hsqldb:mem:dialect-test");
        ds.setUser("sa");
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("create table externalstorage (id int, value varchar(100))");
        jdbc.update("insert into externalstorage (id, value) values (1, 'one'), (2, 'two'), (3, 'three')");

        // The statement is built for two ids, bound to 3 and 1, so exactly "one" and "three" come
        // back.
        String sql = new ExternalStorageQueryBuilder(hsql).findIdsAndValuesSqlStatement(2);
        List<String> values = jdbc.query(sql, new Object[]{3, 1}, (rs, i) -> hsql.getString(rs, "value"));

        assertEquals(2, values.size());
        assertTrue(values.containsAll(Arrays.asList("one", "three")));
    }

    @Test
    public void placeholdersAreResolvedPerDialectOutsideQuotes() {
        // $name becomes a column name escaped per dialect, and @name becomes a table name; text
        // inside single or double quotes is left untouched.
        String sql = "select p.$array, p.$column, '$name @x' from @parameterlevel p where p.$type = \"$kept\"";
        // HSQLDB escapes "array" to "array_" but keeps "column", while PostgreSQL escapes both.
        assertEquals("select p.array_, p.column, '$name @x' from parameterlevel p where p.type = \"$kept\"",
                hsql.parse(sql));
        assertEquals("select p.array_, p.column_, '$name @x' from parameterlevel p where p.type = \"$kept\"",
                pg.parse(sql));
        // With schema s1 the table gets the prefix, while a $ or @ not followed by a name stays as
        // it is.
        assertEquals("select a from s1.parameter where x = $ and y = @ 1",
                new DialectTemplate(HyperonDialect.POSTGRESQL, "s1").parse("select a from @parameter where x = $ and y = @ 1"));
    }

    @Test
    public void sequencesAreReadPerDialectAndNamesChecked() {
        // HSQLDB reads a sequence with "call next value for", and PostgreSQL with nextval on the
        // schema-qualified name in quotes.
        assertEquals("call next value for mpp_sequence", hsql.selectFromSequence("mpp_sequence"));
        assertEquals("select nextval('s1.mpp_sequence')",
                new DialectTemplate(HyperonDialect.POSTGRESQL, "s1").selectFromSequence("mpp_sequence"));
        try {
            // A name containing a quote and a semicolon must be refused; the catch ends the test
            // as passed, and reaching the line after it means the name was accepted.
            pg.selectFromSequence("x'); drop table t; --");
        } catch (HyperonRuntimeException e) {
            return;
        }
        throw new AssertionError("illegal sequence name accepted");
    }

    @Test
    public void dialectIsFoundByItsNames() {
        assertEquals(HyperonDialect.HSQLDB, HyperonDialect.of("HSQLDB"));
        // The enum name and a dialect class name both resolve, and an unknown name gives null
        // rather than an exception.
        assertEquals(HyperonDialect.POSTGRESQL, HyperonDialect.of("pl.dormezo.hyperon.sqldialect.PostgreSQLDialect"));
        assertEquals(null, HyperonDialect.of("oracle"));
    }
}
