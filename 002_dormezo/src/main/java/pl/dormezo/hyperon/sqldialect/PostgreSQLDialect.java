/*
 * Stores Java booleans in two-byte integer columns in PostgreSQL. The DDL mapping, the JDBC
 * binding and the SQL literals are all switched together so they stay consistent.
 */
package pl.dormezo.hyperon.sqldialect;

import org.hibernate.dialect.PostgreSQL9Dialect;
import org.hibernate.type.descriptor.sql.IntegerTypeDescriptor;
import org.hibernate.type.descriptor.sql.LongVarcharTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

public class PostgreSQLDialect extends PostgreSQL9Dialect {
    public PostgreSQLDialect() {
        super();
        // BIT and BOOLEAN columns both become int2 in generated DDL, so the binding and the
        // literals below must also use integers.
        registerColumnType(java.sql.Types.BIT, "int2");
        registerColumnType(java.sql.Types.BOOLEAN, "int2");
    }

    @Override
    public SqlTypeDescriptor getSqlTypeDescriptorOverride(int sqlCode) {
        // Booleans are bound as integers to match the int2 columns. CLOB values are bound as long
        // varchar text instead of LOB handles.
        if (sqlCode == java.sql.Types.BOOLEAN) {
            return IntegerTypeDescriptor.INSTANCE;
        } else if (sqlCode == java.sql.Types.CLOB) {
            return LongVarcharTypeDescriptor.INSTANCE;
        }
        return super.getSqlTypeDescriptorOverride(sqlCode);
    }

    @Override
    public String toBooleanValueString(boolean bool) {
        // Boolean literals of queries are written as the integers the int2 columns hold.
        return bool ? "1" : "0";
    }
}
