/*
 * Takes the names Hibernate's EJB3 strategy produces and passes them through the dialect that
 * DialectRegistry returns, logging any name the dialect changes. classToTableName and
 * propertyToColumnName send their default names through tableName and columnName. This way the
 * dialect also rewrites names derived from classes and properties.
 */
package pl.dormezo.mpp.sqldialect;

import org.hibernate.cfg.EJB3NamingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.HyperonDialect;

/**
 * Naming strategy, który przepuszcza nazwy tabel i kolumn przez bieżący dialekt.
 */
public class MppNamingStrategy extends EJB3NamingStrategy {

  private static final Logger log = LoggerFactory.getLogger(MppNamingStrategy.class);

  public MppNamingStrategy() {
    log.info("using naming strategy: {}", getClass().getSimpleName());
  }

  @Override
  public String tableName(String tableName) {
    String table = super.tableName(tableName);
    String alias = dialect().table(table);
    if (!alias.equals(table)) {
      log.info("dialect: modified table name [{}] -> [{}]", table, alias);
    }
    return alias;
  }

  @Override
  public String columnName(String columnName) {
    String column = super.columnName(columnName);
    String alias = dialect().column(column);
    if (!alias.equals(column)) {
      log.info("dialect: modified column name [{}] -> [{}]", column, alias);
    }
    return alias;
  }

  @Override
  public String classToTableName(String className) {
    return tableName(super.classToTableName(className));
  }

  @Override
  public String propertyToColumnName(String propertyName) {
    return columnName(super.propertyToColumnName(propertyName));
  }

  /**
   * The dialect is fetched on every call rather than cached, so the dialect registered at mapping
   * time is the one applied.
   */
  private HyperonDialect dialect() {
    return DialectRegistry.getDialect();
  }
}
