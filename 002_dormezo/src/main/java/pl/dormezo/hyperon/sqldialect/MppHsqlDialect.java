/*
 * Adds a clob column type mapping to the HSQL dialect.
 */
package pl.dormezo.hyperon.sqldialect;

import org.hibernate.dialect.HSQLDialect;

public class MppHsqlDialect extends HSQLDialect {

    public MppHsqlDialect() {
        super();
        registerColumnType(java.sql.Types.CLOB, "clob");
    }
}
