/*
 * Lists company names and checks a login against a SQL database, opening a new connection from
 * SqlConnectionFactory with the given DbConfig on every call. Each query uses the config's
 * timeout. Nested use blocks close the result set, statement and connection, including when a
 * return leaves from inside them.
 */
package com.lorvidor.mobile.data.repository

import com.lorvidor.mobile.data.DbConfig
import com.lorvidor.mobile.data.model.Company
import com.lorvidor.mobile.data.sql.SqlConnectionFactory

class AuthRepository(
    private val connectionFactory: SqlConnectionFactory
) {
    fun loadCompanies(config: DbConfig): List<Company> {
        // Returning from the innermost block still unwinds every use, so no resource stays open.
        connectionFactory.open(config).use { connection ->
            connection.prepareStatement("SELECT comp_name FROM company ORDER BY comp_name").use { statement ->
                statement.queryTimeout = config.queryTimeoutSeconds
                statement.executeQuery().use { resultSet ->
                    val companies = mutableListOf<Company>()
                    while (resultSet.next()) {
                        companies += Company(resultSet.getString("comp_name"))
                    }
                    return companies
                }
            }
        }
    }

    fun login(config: DbConfig, company: String, userNo: String, password: String): LoginResult {
        val sql = """
            SELECT user_no, user_name, user_pas
            FROM account
            WHERE comp = ? AND user_no = ?
        """.trimIndent()

        connectionFactory.open(config).use { connection ->
            connection.prepareStatement(sql).use { statement ->
                statement.queryTimeout = config.queryTimeoutSeconds
                // Parameters are bound by 1-based index in the order of the placeholders.
                statement.setString(1, company)
                statement.setString(2, userNo)
                statement.executeQuery().use { resultSet ->
                    if (!resultSet.next()) {
                        // An unknown user gets the same message as a wrong password, so callers
                        // cannot tell the two apart.
                        return LoginResult.Failed("帳號或密碼錯誤")
                    }

                    val dbPassword = resultSet.getString("user_pas").orEmpty()
                    if (dbPassword != password) {
                        return LoginResult.Failed("帳號或密碼錯誤")
                    }

                    // The company in the result is the caller's argument, while the user number
                    // and name come from the matched row.
                    return LoginResult.Success(
                        company = company,
                        userNo = resultSet.getString("user_no"),
                        userName = resultSet.getString("user_name")
                    )
                }
            }
        }
    }
}
