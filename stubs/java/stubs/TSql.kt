// Part of the SQL Server stand-in (see SqlServerStandIn.kt): rewrites the T-SQL forms that the
// repositories send and that H2 in MSSQLServer mode lacks. Everything else goes to H2 unchanged.
package stubs

object TSql {
    private val convertStyle =
        Regex("""CONVERT\(\s*VARCHAR\((\d+)\)\s*,\s*(.+?)\s*,\s*(120|112|108)\s*\)""", RegexOption.IGNORE_CASE)
    private val styleFormats = mapOf("120" to "yyyy-MM-dd HH:mm:ss", "112" to "yyyyMMdd", "108" to "HH:mm:ss")
    private val tryConvertDate = Regex("""TRY_CONVERT\(\s*DATE\s*,\s*([^()]+?)\s*\)""", RegexOption.IGNORE_CASE)
    private val insertOutput = Regex(
        """\s*(INSERT\s+INTO\s+\S+\s*\([^)]*\))\s*OUTPUT\s+INSERTED\.(\w+)\s*(.*)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val updateFrom = Regex(
        """\s*UPDATE\s+\w+\s+SET\s+(.*?)\s+FROM\s+(\S+\s+\w+)\s+INNER\s+JOIN\s+(\S+\s+\w+)\s+ON\s+(.*?)\s+WHERE\s+(.*)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val qualifiedTarget = Regex("""(^|,\s*)\w+\.(\w+\s*=)""")
    private val mergeWithoutInto = Regex("""^\s*MERGE\s+(?!INTO\b)""", RegexOption.IGNORE_CASE)

    /** IF COL_LENGTH('table', 'column') IS NULL [BEGIN] ALTER TABLE …: the session runs the ALTER only when the column is missing. */
    val addColumnIfMissing = Regex(
        """IF\s+COL_LENGTH\('([^']+)',\s*'([^']+)'\)\s+IS\s+NULL\s+(?:BEGIN\s+)?(ALTER\s+TABLE\s.+)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    fun toH2(sql: String): String {
        var s = sql.replace("SYSDATETIME()", "LOCALTIMESTAMP", ignoreCase = true)
            .replace("@@MAX_PRECISION", "38")
        s = convertStyle.replace(s) {
            val (length, value, style) = it.destructured
            "LEFT(FORMATDATETIME($value, '${styleFormats.getValue(style)}'), $length)"
        }
        // SQL Server takes both 'yyyy-MM-dd' and 'yyyyMMdd' (and a datetime) here.
        s = tryConvertDate.replace(s) {
            "CAST(PARSEDATETIME(REPLACE(LEFT(CAST(${it.groupValues[1]} AS VARCHAR), 10), '-', ''), 'yyyyMMdd') AS DATE)"
        }
        insertOutput.matchEntire(s)?.let {
            val (insert, column, rest) = it.destructured
            return "SELECT $column FROM FINAL TABLE ($insert $rest\n)"
        }
        updateFrom.matchEntire(s)?.let {
            val (assignments, target, source, on, where) = it.destructured
            return "MERGE INTO $target USING $source ON ($on AND $where\n) WHEN MATCHED THEN UPDATE SET " +
                qualifiedTarget.replace(assignments, "$1$2")
        }
        if (mergeWithoutInto.containsMatchIn(s)) {
            s = mergeWithoutInto.replace(s, "MERGE INTO ").trimEnd().removeSuffix(";")
        }
        return s
    }
}
