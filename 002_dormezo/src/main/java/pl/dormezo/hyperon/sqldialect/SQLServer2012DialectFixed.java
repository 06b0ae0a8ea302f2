/*
 * Creates sequences on SQL Server 2012 with an explicit start value of 1.
 */
package pl.dormezo.hyperon.sqldialect;

import org.hibernate.dialect.SQLServer2012Dialect;

public class SQLServer2012DialectFixed extends SQLServer2012Dialect {
    public String getCreateSequenceString(String sequenceName) {
        return "create sequence "+sequenceName+" start with 1";
    }
}
