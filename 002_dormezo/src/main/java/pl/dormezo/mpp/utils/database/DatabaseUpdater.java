/*
 * Runs once after Spring injects this bean's properties and decides whether to skip, check or
 * update the database schema with Liquibase, replacing an empty or unknown action with update. For
 * check or update it fills a Parameters object with a connection from the "_dataSource" bean, the
 * configured user and the dialect. It hands that object to LiquibaseRunner or StatusLiquibase,
 * then closes the connection. SQL and Liquibase exceptions from those runs are logged rather than
 * rethrown, so they do not stop context startup.
 */
package pl.dormezo.mpp.utils.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import liquibase.exception.LiquibaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Separator;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.dormezo.utils.LiquibaseRunner;
import pl.dormezo.utils.Parameters;
import pl.dormezo.utils.SchemaStatus;
import pl.dormezo.utils.StatusLiquibase;

/**
 * Checks/updates database
 */
@Component
public class DatabaseUpdater implements InitializingBean {

  private static final String DB_CHECK = "check";

  private static final String DB_UPDATE = "update";

  private static final String DB_SKIP = "skip";

  /**
   * Used both when the property is absent and when it holds a value outside skip, check and
   * update.
   */
  private static final String DB_DEFAULT_ACTION = DB_UPDATE;


  private static final Logger log = LoggerFactory.getLogger(DatabaseUpdater.class);

  @Autowired
  @Qualifier("_dataSource")
  private DataSource dataSource;
  /**
   * The empty default after the colon makes a missing property inject "" instead of failing
   * placeholder resolution; afterPropertiesSet then maps "" to DB_DEFAULT_ACTION.
   */
  @Value("${mpp.database.autoddl.action:}")
  private String liquibaseAction;

  @Value("${mpp.database.username}")
  private String databaseUser;
  @Value("${mpp.database.dialect}")
  private String databaseDialect;

  /**
   * When false, updateDB logs that verification is skipped instead of calling verifyAfterUpdate.
   */
  private boolean verifySchema = false;


  @Override
  public void afterPropertiesSet() throws Exception {
    // The comparisons here are exact and case-sensitive, so a value such as "Check" is treated as
    // invalid and becomes update.
    if (liquibaseAction.isEmpty()) {
      log.debug("mpp.database.autoddl.action not set, using default value: '{}'", DB_DEFAULT_ACTION);
      liquibaseAction = DB_DEFAULT_ACTION;
    } else if (!correctLiquibaseAction(liquibaseAction)) {
      log.debug("mpp.database.autoddl.action has incorrect value '{}'. Correct values: '{}','{}','{}'. Using default value: '{}'", liquibaseAction, DB_SKIP, DB_CHECK, DB_UPDATE, DB_DEFAULT_ACTION);
      liquibaseAction = DB_DEFAULT_ACTION;
    }

    // Returning here means no connection is ever taken from the data source for skip.
    if (liquibaseAction.equals(DB_SKIP)) {
      log.info("Skipping database {}/{}", DB_CHECK, DB_UPDATE);
      return;
    }

    Parameters params = new Parameters();
    params.setCon(dataSource.getConnection());
    params.setUser(databaseUser);
    params.setDialect(databaseDialect);
    // Any action reaching this point other than update must be check, because skip has returned
    // and invalid values were replaced.
    if (liquibaseAction.equals(DB_UPDATE)) {
      updateDB(params);
    } else {
      checkDB(params);
    }

    // updateDB and checkDB catch their own SQL and Liquibase exceptions, so a failed run still
    // reaches this close.
    params.getCon().close();
  }

  private boolean correctLiquibaseAction(String liquibaseAction) {
    return liquibaseAction.equals(DB_UPDATE) || liquibaseAction.equals(DB_CHECK) || liquibaseAction.equals(DB_SKIP);
  }

  private void updateDB(Parameters params) {
    log.info("updating hyperon database schema...");
    // Start time for the elapsed milliseconds logged at the end, which include any verification.
    long t = System.currentTimeMillis();

    LiquibaseRunner liquibaseRunner = new LiquibaseRunner();
    try {
      liquibaseRunner.runLiquibase(params);
      if (verifySchema) {
        // Verification receives the connection returned by the runner's getConnection for the same
        // parameters.
        verifyAfterUpdate(liquibaseRunner.getConnection(params), params);
      } else {
        log.info("skipping schema verification...");
      }
    } catch (SQLException | LiquibaseException e) {
      log.error("Problem was encountered during database schema update", e);
    }

    // Logged even after a caught failure, so this message alone does not confirm the update
    // succeeded.
    log.info("hyperon database schema updated, time: {} ms", System.currentTimeMillis() - t);
  }

  private void checkDB(Parameters params) {
    log.info("Checking database schema");
    try {
      StatusLiquibase lrunner = new StatusLiquibase();
      lrunner.runLiquibase(params);
      // A true result means the status run found pending changes; this is reported at error level,
      // but startup is not stopped.
      if (lrunner.somethingChange()) {
        // The guard avoids building the statusInfo() text when error logging is disabled.
        if (log.isErrorEnabled()) {
          log.error("Invalid database schema:\n {} Update may fix the problem. Run mpp-db-installer or set mpp.database.autoddl.action={}", lrunner.statusInfo(), DB_UPDATE);
        }
      } else {
        log.info("Check of database schema completed, no problems detected");
      }
    } catch (SQLException | LiquibaseException e) {
      log.error("Problem was encountered during database schema check", e);
    }
  }


  private void verifyAfterUpdate(Connection connection, Parameters parameters) {
    try {
      SchemaStatus schemaStatus = SchemaStatus.verifySchema(connection, parameters, false);
      if (schemaStatus.isSchemaOK()) {
        log.info("Update of database schema completed");
      } else {
        // Both conditions are checked independently, so one verification can log extra tables as a
        // warning and invalid tables as an error.
        if (schemaStatus.containsAdditionalTables()) {
          log.warn("Additional tables detected:\n\n {}\n", schemaStatus.getConcatenatedAdditionalTablesInfo("," + Separator.DEFAULT.getValue() + " "));
        }

        if (schemaStatus.containsInvalidTables()) {
          log.error("Invalid tables detected:\n\n  {}\n", schemaStatus.getConcatenatedInvalidTablesInfo(Separator.DEFAULT.getValue() + " "));
        }
      }

    } catch (SQLException e) {
      log.error("Problem was encountered during database schema verification", e);
    }
  }
}
