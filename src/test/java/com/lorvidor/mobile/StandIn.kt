/*
 * Gives each test its own database: a SqlServerStandIn on a free port with a unique name, loaded
 * from db/schema.sql. It also provides a DbConfig that points the repositories at it, plus helpers
 * to run SQL and insert shared seed rows. Tests create one per instance and stop its server in
 * @After.
 */
package com.lorvidor.mobile

import com.lorvidor.mobile.data.DbConfig
import stubs.SqlServerStandIn
import java.io.File

/** Starts the SQL Server stand-in on a free port with db/schema.sql, and reads its tables through H2. */
class StandIn {
    val server = SqlServerStandIn(0, "test${System.nanoTime()}").load(File("db/schema.sql")).start()
    val config = DbConfig("127.0.0.1", server.port, "lorvidor", "sa", "", false, true, 5, 10)

    /**
     * Binds args to the ? placeholders in order and returns each result row as a list of column
     * values, or an empty list when the statement has no result set.
     */
    fun exec(sql: String, vararg args: Any?) = server.connect().use { conn ->
        conn.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, v -> st.setObject(i + 1, v) }
            if (st.execute()) st.resultSet.use { rs ->
                generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map { rs.getObject(it) } else null }.toList()
            } else emptyList()
        }
    }

    fun seed() {
        // The seed rows the tests count on: two companies, driver D1 with password pw, and three
        // orders, two for D1 and one for D2 that D1's searches must never return.
        exec("INSERT INTO company VALUES (N'乙公司'), (N'甲公司')")
        exec("INSERT INTO account VALUES (N'甲公司', 'D1', N'王大明', 'pw')")
        exec(
            "INSERT INTO send_car (comp, send_date, send_no, send_name, send_from, send_to, send_drvno, send_drvname, send_carno) VALUES " +
                "(N'甲公司', '20261201', 'A1', N'林家', N'台北', N'新北', 'D1', N'王大明', 'CAR1'), " +
                "(N'甲公司', '20261205', 'A2', N'陳宅', N'台中', N'台南', 'D1', N'王大明', 'CAR1'), " +
                "(N'甲公司', '20261205', 'B1', N'他人', N'高雄', N'屏東', 'D2', N'李四', 'CAR2')",
        )
    }
}
