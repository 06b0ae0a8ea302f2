/*
 * Holds what LiquibaseRunner and SchemaStatus work on; Lombok generates a getter and a setter for
 * each field, such as getCon and setCon.
 */
package pl.dormezo.utils;

import java.sql.Connection;

import lombok.Getter;
import lombok.Setter;

/**
 * What a schema update or check works on: an open connection to the program's database, the
 * database user it belongs to and the dialect setting ("mpp.database.dialect") the program runs
 * with. The caller owns the connection and closes it.
 */
@Getter
@Setter
public class Parameters {

    private Connection con;

    private String user;

    private String dialect;
}
