/*
 * Lists the supported databases as enum constants. Each holds its JDBC driver class, a connection
 * test query, a format for reading a sequence's next value, and a set of reserved words. of() maps
 * a setting text to a constant. table() and column() share one rule: a name found among that
 * database's reserved words gets "_" appended, and any other name is returned unchanged. The
 * reserved lists differ per database, so "user" becomes "user_" only under POSTGRESQL.
 */
package pl.dormezo.hyperon.runtime.sql;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The databases the program runs on, with what differs between them: the words an unquoted table
 * or column name may not be, the JDBC driver, the connection test query and how the next value of
 * a sequence is read.
 * <p>
 * Table and column names pass through {@link #table(String)} and {@link #column(String)}, both for
 * the JPA mapping (through the naming strategy) and for raw SQL (through {@link DialectTemplate}).
 * A name that is a reserved word of the database gets the suffix "_" (e.g. column "array" is
 * "array_"), so the schema must name such columns that way; every other name is left as it is.
 */
public enum HyperonDialect {

    /**
     * The %s in the sequence format receives the name, already qualified when a schema is set;
     * reserved words are given in lower case, separated by commas.
     */
    HSQLDB("org.hsqldb.jdbc.JDBCDriver", "values(1)", "call next value for %s",
            "all,and,any,array,as,at,between,both,by,call,case,cast,check,coalesce,collation,"
                    + "constraint,convert,corresponding,create,cross,cube,current,current_date,"
                    + "current_path,current_time,current_timestamp,default,distinct,do,drop,else,every,"
                    + "except,exists,false,fetch,for,foreign,from,full,grant,group,grouping,having,in,"
                    + "inner,intersect,into,is,join,lateral,leading,left,like,localtime,localtimestamp,"
                    + "natural,normalize,not,null,nullif,occurrences_regex,on,or,order,outer,"
                    + "position_regex,primary,references,right,rollup,row,select,set,some,"
                    + "substring_regex,sum,table,then,to,trailing,translate_regex,trigger,true,union,"
                    + "unique,unnest,using,values,when,where,with"),

    POSTGRESQL("org.postgresql.Driver", "select 1", "select nextval('%s')",
            "all,analyse,analyze,and,any,array,as,asc,asymmetric,authorization,binary,both,case,cast,"
                    + "check,collate,collation,column,concurrently,constraint,create,cross,"
                    + "current_catalog,current_date,current_role,current_schema,current_time,"
                    + "current_timestamp,current_user,default,deferrable,desc,distinct,do,else,end,"
                    + "except,false,fetch,for,foreign,freeze,from,full,grant,group,having,ilike,in,"
                    + "initially,inner,intersect,into,is,isnull,join,lateral,leading,left,like,limit,"
                    + "localtime,localtimestamp,natural,not,notnull,null,offset,on,only,or,order,outer,"
                    + "overlaps,placing,primary,references,returning,right,select,session_user,similar,"
                    + "some,symmetric,table,tablesample,then,to,trailing,true,union,unique,user,using,"
                    + "variadic,verbose,when,where,window,with");

    private static final String RESERVED_SUFFIX = "_";

    private final String jdbcDriverClassName;
    private final String validationQuery;
    private final String sequenceSelectFormat;
    private final Set<String> reservedWords;

    HyperonDialect(String jdbcDriverClassName, String validationQuery, String sequenceSelectFormat,
                   String reservedWords) {
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.validationQuery = validationQuery;
        this.sequenceSelectFormat = sequenceSelectFormat;
        // The list is split on commas alone, so it must contain no spaces, or a word would be
        // stored with them and never match.
        this.reservedWords = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(reservedWords.split(","))));
    }

    /**
     * Finds the dialect a setting names: "hsqldb", "hsql", "postgresql", "postgres" or "pgsql", in
     * any case; a longer name containing "hsql" or "postgre" (e.g. a Hibernate dialect class) is
     * accepted too.
     *
     * @return the dialect, or null when the name names none
     */
    public static HyperonDialect of(String name) {
        if (name == null) {
            return null;
        }
        // Matching is by containment, and "hsql" is tested first, so any text containing it
        // resolves to HSQLDB. "pgsql" must be the whole trimmed text, and blank text gives null.
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.contains("hsql")) {
            return HSQLDB;
        }
        if (n.contains("postgre") || n.equals("pgsql")) {
            return POSTGRESQL;
        }
        return null;
    }

    public boolean isReserved(String name) {
        // The name is lower-cased, so "Array" and "ARRAY" are both reserved; safeName never passes
        // null or empty here.
        return reservedWords.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @return the table name to use for the given logical name
     */
    public String table(String name) {
        return safeName(name);
    }

    /**
     * @return the column name to use for the given logical name
     */
    public String column(String name) {
        return safeName(name);
    }

    private String safeName(String name) {
        // Null and empty names pass through; a reserved name keeps its own case, so "Array" gives
        // "Array_".
        if (name == null || name.isEmpty() || !isReserved(name)) {
            return name;
        }
        return name + RESERVED_SUFFIX;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public String getValidationQuery() {
        return validationQuery;
    }

    /**
     * @return the statement that reads the next value of the (possibly schema-qualified) sequence
     */
    public String selectFromSequence(String qualifiedSequenceName) {
        // The name "app.seq" gives "call next value for app.seq" on HSQLDB and "select
        // nextval('app.seq')" on PostgreSQL.
        return String.format(sequenceSelectFormat, qualifiedSequenceName);
    }
}
