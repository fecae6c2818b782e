/*
 * Holds SQL Server connection settings and turns them into a JDBC URL. queryTimeoutSeconds is left
 * out of that URL.
 */
package com.lorvidor.mobile.data

data class DbConfig(
    val server: String,
    val port: Int,
    val database: String,
    val username: String,
    val password: String,
    val encrypt: Boolean,
    val trustServerCertificate: Boolean,
    val connectionTimeoutSeconds: Int,
    val queryTimeoutSeconds: Int
) {
    fun jdbcUrl(): String {
        return "jdbc:sqlserver://$server:$port;databaseName=$database;encrypt=$encrypt;trustServerCertificate=$trustServerCertificate;loginTimeout=$connectionTimeoutSeconds"
    }
}
