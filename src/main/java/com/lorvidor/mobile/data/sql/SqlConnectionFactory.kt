/*
 * Opens a SQL Server connection from a DbConfig by trying two JDBC drivers in turn. It returns the
 * first connection that succeeds and throws only when both drivers fail.
 */
package com.lorvidor.mobile.data.sql

import com.lorvidor.mobile.data.DbConfig
import java.sql.Connection
import java.sql.DriverManager

class SqlConnectionFactory {

    // Tries jTDS first, then falls back to the Microsoft driver; collects both failures.
    fun open(config: DbConfig): Connection {
        val errors = mutableListOf<String>()

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver")
            return DriverManager.getConnection(
                jtdsUrl(config),
                config.username,
                config.password,
            )
        } catch (error: Throwable) {
            errors += "jTDS: ${error.message}"
        }

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
            return DriverManager.getConnection(
                config.jdbcUrl(),
                config.username,
                config.password,
            )
        } catch (error: Throwable) {
            errors += "Microsoft JDBC: ${error.message}"
        }

        // Each catch added one line, so the message lists the jTDS error above the Microsoft one.
        throw IllegalStateException(errors.joinToString("\n"))
    }

    private fun jtdsUrl(config: DbConfig): String {
        return "jdbc:jtds:sqlserver://${config.server}:${config.port}/${config.database}" +
            ";loginTimeout=${config.connectionTimeoutSeconds}" +
            ";socketTimeout=${config.queryTimeoutSeconds}"
    }
}
