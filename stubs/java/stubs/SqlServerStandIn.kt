// SQL Server stand-in, for development and tests only: no registry serves SQL Server, so this small
// server speaks the part of TDS 7.1 that the jTDS driver uses (LOGIN7, SQL batches, sp_executesql
// RPCs) and hands the SQL to an in-memory H2 database in MSSQLServer mode, one H2 connection per
// client connection. It loads db/schema.sql, then the SQL files named on its command line.
//   mvn -q test-compile exec:java -Dexec.mainClass=stubs.SqlServerStandInKt -Dexec.classpathScope=test -Dexec.args=stubs/sample.sql
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.time.LocalDateTime
import kotlin.concurrent.thread

class SqlServerStandIn(port: Int = 1433, name: String = "lorvidor") {
    val h2Url = "jdbc:h2:mem:$name;MODE=MSSQLServer;INIT=CREATE SCHEMA IF NOT EXISTS DBO\\;SET SCHEMA DBO"
    private val keeper: Connection = connect()
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** Through H2's driver class itself, as DriverManager only knows the drivers of the class loader that first asked. */
    fun connect(): Connection = org.h2.Driver().connect(h2Url, java.util.Properties())

    fun load(vararg files: File): SqlServerStandIn {
        files.forEach { file -> keeper.createStatement().use { it.execute(file.readText()) } }
        return this
    }

    fun start(): SqlServerStandIn {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { Session(socket, connect()).serve() } }
            }
        }
        return this
    }

    fun stop() {
        server.close()
        keeper.close()
    }
}

fun main(args: Array<String>) {
    val port = System.getProperty("standin.port")?.toInt() ?: 1433
    val standIn = SqlServerStandIn(port).load(File("db/schema.sql"), *args.map(::File).toTypedArray()).start()
    println("SQL Server stand-in listening on 127.0.0.1:${standIn.port}")
    Thread.currentThread().join()
}

private class Param(val h2Type: String, val value: Any?)

private class Session(private val socket: Socket, private val db: Connection) {
    private val input = DataInputStream(socket.getInputStream())
    private val out = Tokens()

    fun serve() {
        socket.use {
            db.use {
                while (true) {
                    val (type, body) = readMessage() ?: break
                    when (type) {
                        PKT_LOGIN7 -> login(body)
                        PKT_BATCH -> batch(ucs2(body, body.remaining() / 2))
                        PKT_RPC -> rpc(body)
                        PKT_ATTENTION -> done(0, DONE_ATTN)
                        else -> break // PRELOGIN (encryption) and the rest are not served
                    }
                    send()
                }
                if (!db.autoCommit) db.rollback()
            }
        }
    }

    private fun readMessage(): Pair<Int, ByteBuffer>? {
        val body = ByteArrayOutputStream()
        val header = ByteArray(8)
        do {
            if (runCatching { input.readFully(header) }.isFailure) return null
            val data = ByteArray((((header[2].toInt() and 0xff) shl 8) or (header[3].toInt() and 0xff)) - 8)
            input.readFully(data)
            body.write(data)
        } while (header[1].toInt() and 1 == 0)
        return header[0].toInt() to ByteBuffer.wrap(body.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
    }

    private fun send() {
        val bytes = out.take()
        var offset = 0
        var packetId = 1
        do {
            val size = minOf(PACKET_SIZE - 8, bytes.size - offset)
            val last = offset + size == bytes.size
            val header = byteArrayOf(
                0x04, if (last) 1 else 0, ((size + 8) shr 8).toByte(), (size + 8).toByte(), 0, 0, packetId++.toByte(), 0,
            )
            socket.getOutputStream().write(header + bytes.copyOfRange(offset, offset + size))
            offset += size
        } while (!last)
        socket.getOutputStream().flush()
    }

    private fun login(body: ByteBuffer) {
        // The database name is the ninth offset/length pair after the 36-byte fixed part.
        val database = ucs2(body.duplicate().position(body.getShort(68).toInt()), body.getShort(70).toInt())
        // The old database is always reported as master, and the named database is neither checked
        // nor used; SQL Server fails a login to a database that does not exist.
        envChange(1, database, "master")
        out.byte(0xE3); out.short(8); out.byte(7); out.byte(5); out.bytes(COLLATION); out.byte(0)
        val product = "Microsoft SQL Server"
        out.byte(0xAD); out.short(1 + 4 + 1 + product.length * 2 + 4); out.byte(1)
        // The acknowledgement always names TDS 7.1 and server version 8.0, whatever version the
        // client's LOGIN7 asked for.
        out.bytes(byteArrayOf(0x71, 0, 0, 1)); out.bVarchar(product); out.bytes(byteArrayOf(8, 0, 0, 0))
        // The packet size is fixed at 4096, whatever size the client asked for.
        envChange(4, PACKET_SIZE.toString(), PACKET_SIZE.toString())
        done(0, 0)
    }

    private fun envChange(type: Int, new: String, old: String) {
        out.byte(0xE3); out.short(3 + new.length * 2 + old.length * 2); out.byte(type); out.bVarchar(new); out.bVarchar(old)
    }

    /** jTDS's own session SQL is answered here; the rest goes to H2, one statement at a time. */
    private fun batch(text: String) {
        for (part in text.split(Regex(""";|\r?\n(?=\s*(SET|IF @@|SELECT @@))""", RegexOption.IGNORE_CASE))) {
            val sql = part.trim()
            val ok = runStatement {
                when {
                    sql.isEmpty() || sql.equals("END", ignoreCase = true) -> null
                    sql.matches(Regex("SET IMPLICIT_TRANSACTIONS (ON|OFF)", RegexOption.IGNORE_CASE)) -> {
                        db.autoCommit = sql.endsWith("OFF", ignoreCase = true)
                        done(0, 0)
                    }
                    // Any other SET option is accepted and has no effect, whereas SQL Server
                    // applies it to the session.
                    sql.startsWith("SET ", ignoreCase = true) -> done(0, 0)
                    sql.equals("IF @@TRANCOUNT > 0 COMMIT TRAN", ignoreCase = true) -> {
                        if (!db.autoCommit) db.commit()
                        done(0, 0)
                    }
                    sql.equals("IF @@TRANCOUNT > 0 ROLLBACK TRAN", ignoreCase = true) -> {
                        if (!db.autoCommit) db.rollback()
                        done(0, 0)
                    }
                    else -> TSql.addColumnIfMissing.matchEntire(sql)?.let {
                        val (table, column, alter) = it.destructured
                        val exists = db.metaData.getColumns(null, "DBO", table.substringAfter('.').uppercase(), column.uppercase())
                            .use { columns -> columns.next() }
                        if (!exists) db.createStatement().use { statement -> statement.execute(alter) }
                        done(0, 0)
                    } ?: execute(sql, emptyList())
                }
            }
            if (!ok) return
        }
        out.ensureDone()
    }

    private fun rpc(body: ByteBuffer) {
        val nameLength = body.short.toInt() and 0xffff
        val procedure = if (nameLength == 0xffff) body.short.toInt() else ucs2(body, nameLength).let { if (it.equals("sp_executesql", true)) SP_EXECUTESQL else 0 }
        body.short // option flags
        val params = mutableListOf<Param>()
        while (body.hasRemaining()) {
            ucs2(body, body.get().toInt() and 0xff) // parameter name, unused
            body.get() // status
            params += readParam(body)
        }
        // sp_prepare and any other procedure get an error, so jTDS falls back to sp_executesql.
        runStatement {
            if (procedure != SP_EXECUTESQL) throw SQLException("stand-in: only sp_executesql is served")
            execute(params[0].value as String, params.drop(2))
        }
        out.ensureDone()
    }

    private fun runStatement(body: () -> Unit?): Boolean = try {
        body()
        true
    } catch (error: SQLException) {
        val message = (error.message ?: error.toString()).take(2000)
        out.byte(0xAA); out.short(4 + 1 + 1 + 2 + message.length * 2 + 1 + 1 + 2)
        out.int(50000); out.byte(1); out.byte(16); out.short(message.length); out.ucs2(message); out.byte(0); out.byte(0); out.short(1)
        done(0, DONE_ERROR)
        false
    }

    private fun execute(sql: String, params: List<Param>) {
        val order = mutableListOf<Param>()
        val h2Sql = Regex("""@P(\d+)""").replace(TSql.toH2(sql)) {
            val param = params[it.groupValues[1].toInt()]
            order += param
            "CAST(? AS ${param.h2Type})"
        }
        db.prepareStatement(h2Sql).use { statement ->
            order.forEachIndexed { index, param -> statement.setObject(index + 1, param.value) }
            if (statement.execute()) rows(statement.resultSet) else done(statement.updateCount, DONE_COUNT)
        }
    }

    private fun rows(rs: ResultSet) {
        val meta = rs.metaData
        val kinds = (1..meta.columnCount).map {
            when (meta.getColumnType(it)) {
                Types.INTEGER, Types.SMALLINT, Types.TINYINT -> 4
                Types.BIGINT -> 8
                // Decimal and numeric columns go out as 8-byte floats, so digits beyond double
                // precision are lost, and dates and every other type go out as NVARCHAR text; SQL
                // Server sends each column with its own type.
                Types.DOUBLE, Types.FLOAT, Types.REAL, Types.DECIMAL, Types.NUMERIC -> FLOAT
                else -> TEXT
            }
        }
        out.byte(0x81); out.short(kinds.size)
        kinds.forEachIndexed { i, kind ->
            out.short(0); out.short(1)
            when (kind) {
                FLOAT -> { out.byte(0x6D); out.byte(8) }
                TEXT -> { out.byte(0xE7); out.short(8000); out.bytes(COLLATION) }
                else -> { out.byte(0x26); out.byte(kind) }
            }
            out.bVarchar(meta.getColumnLabel(i + 1))
        }
        var count = 0
        while (rs.next()) {
            count++
            out.byte(0xD1)
            kinds.forEachIndexed { i, kind ->
                val text = rs.getString(i + 1)
                when {
                    text == null && kind == TEXT -> out.short(0xffff)
                    text == null -> out.byte(0)
                    // Longer text is cut to 4000 characters, where SQL Server sends the whole
                    // value.
                    kind == TEXT -> text.take(4000).let { out.short(it.length * 2); out.ucs2(it) }
                    kind == FLOAT -> { out.byte(8); out.long(rs.getDouble(i + 1).toRawBits()) }
                    kind == 4 -> { out.byte(4); out.int(rs.getInt(i + 1)) }
                    else -> { out.byte(8); out.long(rs.getLong(i + 1)) }
                }
            }
        }
        done(count, DONE_COUNT)
    }

    private fun done(count: Int, status: Int) {
        out.markDone()
        out.byte(0xFD); out.short(status or DONE_MORE); out.short(0); out.int(count)
    }

    /** A parameter as jTDS writes it for TDS 7.1, with the H2 type that its TDS type stands for. */
    private fun readParam(b: ByteBuffer): Param = when (val type = b.get().toInt() and 0xff) {
        0xE7 -> {
            b.short; b.position(b.position() + 5)
            val length = b.short.toInt() and 0xffff
            Param("VARCHAR", if (length == 0xffff) null else ucs2(b, length / 2))
        }
        0x63 -> {
            b.int; b.position(b.position() + 5)
            Param("VARCHAR", ucs2(b, b.int / 2))
        }
        0x26 -> {
            val max = b.get().toInt()
            val length = b.get().toInt()
            Param(if (max == 8) "BIGINT" else "INT", when (length) { 0 -> null; 8 -> b.long; 4 -> b.int; 2 -> b.short.toInt(); else -> b.get().toInt() })
        }
        0x6D -> {
            val max = b.get().toInt()
            Param(if (max == 4) "REAL" else "DOUBLE PRECISION", when (b.get().toInt()) { 0 -> null; 4 -> b.float; else -> b.double })
        }
        0x6F -> {
            b.get()
            Param("TIMESTAMP", if (b.get().toInt() == 0) null else LocalDateTime.of(1900, 1, 1, 0, 0)
                .plusDays(b.int.toLong()).plusNanos(Math.round(b.int * 10 / 3.0) * 1_000_000))
        }
        0x6A, 0x6C -> {
            b.get()
            b.get()
            val scale = b.get().toInt()
            val length = b.get().toInt()
            Param("DECIMAL(38, $scale)", if (length == 0) null else {
                val positive = b.get().toInt() == 1
                val magnitude = ByteArray(length - 1) { b.get() }.reversedArray()
                BigDecimal(BigInteger(1, magnitude).let { if (positive) it else it.negate() }, scale)
            })
        }
        0x68 -> {
            b.get()
            Param("BOOLEAN", if (b.get().toInt() == 0) null else b.get().toInt() != 0)
        }
        else -> throw SQLException("stand-in: parameter type 0x${type.toString(16)} is not served")
    }

    private fun ucs2(b: ByteBuffer, chars: Int): String =
        String(ByteArray(chars * 2) { b.get() }, Charsets.UTF_16LE)

    companion object {
        const val PKT_BATCH = 1
        const val PKT_RPC = 3
        const val PKT_ATTENTION = 6
        const val PKT_LOGIN7 = 0x10
        const val PACKET_SIZE = 4096
        const val SP_EXECUTESQL = 10
        const val DONE_MORE = 0x01
        const val DONE_ERROR = 0x02
        const val DONE_COUNT = 0x10
        const val DONE_ATTN = 0x20
        const val FLOAT = -1
        const val TEXT = 0
        // SQL_Latin1_General_CP1_CI_AS; text goes as NVARCHAR, so the code page never matters.
        val COLLATION = byteArrayOf(0x09, 0x04, 0xD0.toByte(), 0x00, 0x34)
    }
}

/** A little-endian token writer; the last DONE's "more" bit is cleared before sending. */
private class Tokens {
    private val buffer = ByteArrayOutputStream()
    private var lastDone = -1

    fun byte(v: Int) = buffer.write(v)
    fun bytes(v: ByteArray) = buffer.write(v)
    fun short(v: Int) { byte(v); byte(v shr 8) }
    fun int(v: Int) { short(v); short(v shr 16) }
    fun long(v: Long) { int(v.toInt()); int((v shr 32).toInt()) }
    fun ucs2(s: String) = bytes(s.toByteArray(Charsets.UTF_16LE))
    fun bVarchar(s: String) { byte(s.length); ucs2(s) }
    fun markDone() { lastDone = buffer.size() }
    fun ensureDone() { if (lastDone < 0) { byte(0xFD); short(0); short(0); int(0) } }

    fun take(): ByteArray {
        val bytes = buffer.toByteArray()
        if (lastDone >= 0) bytes[lastDone + 1] = (bytes[lastDone + 1].toInt() and 0xFE).toByte()
        buffer.reset()
        lastDone = -1
        return bytes
    }
}
