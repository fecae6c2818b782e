/*
 * Loads dispatch orders for one company from the send_car table and turns each row into a
 * DispatchOrder. searchOrders opens a connection, calls ensureAcceptColumns to add the acceptance
 * columns if they are missing, and then runs one parameterized query. The values passed switch
 * each filter on or off. The connection, statement and result set are each closed by their use
 * blocks, including when the method returns or throws.
 */
package com.lorvidor.mobile.data.repository

import com.lorvidor.mobile.data.DbConfig
import com.lorvidor.mobile.data.model.DispatchOrder
import com.lorvidor.mobile.data.sql.SqlConnectionFactory
import java.sql.Connection

class DispatchRepository(private val connectionFactory: SqlConnectionFactory) {
    fun searchOrders(
        config: DbConfig,
        company: String,
        driverNo: String,
        dateFrom: String,
        dateTo: String,
        keyword: String,
        acceptStatus: String,
    ): List<DispatchOrder> {
        // The acceptStatus value decides the driver match: "ACCEPTED" compares driverNo against
        // send_sd, and any other value compares it against send_drvno. An empty dateFrom, dateTo
        // or keyword turns that filter off. A status other than ALL, ACCEPTED or UNACCEPTED
        // returns no rows. For example, "UNACCEPTED" with driver "D1" and empty dates and keyword
        // returns D1's rows whose send_sd is null or empty, newest first.
        val sql = """
            SELECT
                comp,
                send_date,
                send_no,
                send_ip,
                send_tel,
                send_att,
                send_name,
                send_from,
                send_to,
                send_memo1,
                send_memo2,
                send_memo3,
                send_drvno,
                send_drvname,
                send_carno,
                send_chkdate,
                send_sd,
                send_sdtime
            FROM send_car
            WHERE comp = ?
              AND (
                    (? = N'ACCEPTED' AND send_sd = ?)
                    OR (? <> N'ACCEPTED' AND send_drvno = ?)
                  )
              AND (? = N'' OR send_date >= ?)
              AND (? = N'' OR send_date <= ?)
              AND (
                    ? = N'ALL'
                    OR (? = N'ACCEPTED' AND ISNULL(send_sd, N'') <> N'')
                    OR (? = N'UNACCEPTED' AND ISNULL(send_sd, N'') = N'')
                  )
              AND (
                    ? = N''
                    OR send_name LIKE N'%' + ? + N'%'
                    OR send_from LIKE N'%' + ? + N'%'
                    OR send_to LIKE N'%' + ? + N'%'
                  )
            ORDER BY send_date DESC, send_no DESC
        """.trimIndent()

        // The column check has to run before the query, because the SELECT names send_sd and
        // send_sdtime and would fail on a table that lacks them.
        connectionFactory.open(config).use { connection ->
            ensureAcceptColumns(connection, config)
            connection.prepareStatement(sql).use { statement ->
                statement.queryTimeout = config.queryTimeoutSeconds
                // Indices follow the order of the ? placeholders in the SQL. A value used twice in
                // a condition is bound twice, so editing the query means renumbering these calls.
                statement.setString(1, company)
                statement.setString(2, acceptStatus)
                statement.setString(3, driverNo)
                statement.setString(4, acceptStatus)
                statement.setString(5, driverNo)
                statement.setString(6, dateFrom)
                statement.setString(7, dateFrom)
                statement.setString(8, dateTo)
                statement.setString(9, dateTo)
                statement.setString(10, acceptStatus)
                statement.setString(11, acceptStatus)
                statement.setString(12, acceptStatus)
                statement.setString(13, keyword)
                statement.setString(14, keyword)
                statement.setString(15, keyword)
                statement.setString(16, keyword)
                statement.executeQuery().use { resultSet ->
                    val orders = mutableListOf<DispatchOrder>()
                    while (resultSet.next()) {
                        // Prefer the acceptance time; fall back to the check date when not yet accepted
                        val acceptTime = resultSet.getString("send_sdtime") ?: resultSet.getString("send_chkdate")
                        orders.add(
                            DispatchOrder(
                                resultSet.getString("comp"),
                                resultSet.getString("send_date"),
                                resultSet.getString("send_no"),
                                resultSet.getString("send_ip"),
                                resultSet.getString("send_tel"),
                                resultSet.getString("send_att"),
                                resultSet.getString("send_name"),
                                resultSet.getString("send_from"),
                                resultSet.getString("send_to"),
                                resultSet.getString("send_memo1"),
                                resultSet.getString("send_memo2"),
                                resultSet.getString("send_memo3"),
                                resultSet.getString("send_drvno"),
                                resultSet.getString("send_drvname"),
                                resultSet.getString("send_carno"),
                                acceptTime,
                            ),
                        )
                    }
                    // Returning from inside the use blocks still closes the result set, the
                    // statement and the connection, in that order.
                    return orders
                }
            }
        }
    }

    /**
     * COL_LENGTH returns NULL only when the column does not exist, so each ALTER runs at most once
     * per database and later calls do nothing. The columns are nullable, which leaves existing
     * rows valid. This batch runs on every search.
     */
    private fun ensureAcceptColumns(connection: Connection, config: DbConfig) {
        val sql = """
            IF COL_LENGTH('dbo.send_car', 'send_sd') IS NULL
            BEGIN
                ALTER TABLE dbo.send_car ADD send_sd NVARCHAR(50) NULL;
            END;
            IF COL_LENGTH('dbo.send_car', 'send_sdtime') IS NULL
            BEGIN
                ALTER TABLE dbo.send_car ADD send_sdtime VARCHAR(15) NULL;
            END;
        """.trimIndent()
        connection.createStatement().use { statement ->
            statement.queryTimeout = config.queryTimeoutSeconds
            statement.execute(sql)
        }
    }
}
