/*
 * Stores delivery GPS tracks for dispatch orders in a SQL Server database through JDBC. Each
 * public method opens its own connection from the factory, and `use` closes it afterwards.
 * Accepting an order stamps the dispatch row and then creates or resets a track header in
 * RECORDING state. Live points are appended one at a time with a per-track sequence number, and a
 * per-driver current-location row is upserted alongside them; completing a track sets COMPLETED,
 * and a full upload replaces every point, computes distance and duration and sets UPLOADED. Write
 * methods turn autocommit off, run every step on one connection, then commit, or roll back and
 * rethrow, and finally restore autocommit. Missing columns are added on the fly before they are
 * used.
 */
package com.lorvidor.mobile.data.repository

import com.lorvidor.mobile.data.DbConfig
import com.lorvidor.mobile.data.LocalTrackPoint
import com.lorvidor.mobile.data.model.ActiveTrack
import com.lorvidor.mobile.data.model.DispatchOrder
import com.lorvidor.mobile.data.model.TrackPoint
import com.lorvidor.mobile.data.model.TrackSummary
import com.lorvidor.mobile.data.sql.SqlConnectionFactory
import java.sql.Connection
import java.util.Date
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds only the connection factory and keeps no state between calls, so calls are independent of
 * each other. The DbConfig passed to each method chooses the database and supplies the query
 * timeout applied to every statement.
 */
class TrackRepository(
    private val connectionFactory: SqlConnectionFactory,
) {

    /**
     * 查詢軌跡主檔：
     * 1) 日期為空字串代表不套用該日期條件
     * 2) 一律限定 comp + send_drvno
     */
    fun listTracks(
        config: DbConfig,
        company: String,
        driverNo: String,
        dateFrom: String,
        dateTo: String,
    ): List<TrackSummary> {
        // Returns at most 100 tracks, newest start first, with track_id breaking ties. The LEFT
        // JOIN keeps tracks whose send_car row is missing; for those, send_name, send_from and
        // send_to come back null. Style 120 of CONVERT renders a datetime as 'yyyy-mm-dd
        // hh:mi:ss', which is exactly 19 characters. TRY_CONVERT yields NULL for text that is not
        // a date, which makes that comparison unknown, so the row is excluded.
        val sql = """
            SELECT TOP 100
                t.track_id,
                t.comp,
                t.send_date,
                t.send_no,
                t.send_drvno,
                t.send_drvname,
                t.send_carno,
                t.track_status,
                CONVERT(VARCHAR(19), t.started_at, 120) AS started_at_text,
                CONVERT(VARCHAR(19), t.ended_at, 120) AS ended_at_text,
                t.point_count,
                t.total_distance_m,
                t.duration_seconds,
                s.send_name,
                s.send_from,
                s.send_to
            FROM dbo.lorvidor_track t
            LEFT JOIN dbo.send_car s
              ON s.comp = t.comp
             AND s.send_date = t.send_date
             AND s.send_no = t.send_no
            WHERE t.comp = ?
              AND t.send_drvno = ?
              AND (? = N'' OR TRY_CONVERT(DATE, t.started_at) >= TRY_CONVERT(DATE, ?))
              AND (? = N'' OR TRY_CONVERT(DATE, t.started_at) <= TRY_CONVERT(DATE, ?))
            ORDER BY t.started_at DESC, t.track_id DESC
        """.trimIndent()

        // The SELECT reads duration_seconds, so the column is created first; on a database that
        // lacks it, the query would otherwise fail.
        connectionFactory.open(config).use { conn ->
            ensureTrackMetricColumns(conn, config)
            conn.prepareStatement(sql).use { stmt ->
                stmt.queryTimeout = config.queryTimeoutSeconds
                stmt.setString(1, company)
                stmt.setString(2, driverNo)
                // Each date is bound twice because the SQL uses it in two placeholders: one for
                // the comparison against N'' and one inside TRY_CONVERT. Parameters 3 to 6 must
                // stay in this order to match the two WHERE lines.
                stmt.setString(3, dateFrom)
                stmt.setString(4, dateFrom)
                stmt.setString(5, dateTo)
                stmt.setString(6, dateTo)
                stmt.executeQuery().use { rs ->
                    val results = mutableListOf<TrackSummary>()
                    while (rs.next()) {
                        // getDouble and getLong return 0 for SQL NULL. Calling wasNull right after
                        // each read turns that into a Kotlin null, so a metric that was never
                        // computed stays distinct from a real zero. pointCount has no such check,
                        // so a NULL point_count reads as 0.
                        results += TrackSummary(
                            trackId = rs.getLong("track_id"),
                            comp = rs.getString("comp"),
                            sendDate = rs.getString("send_date"),
                            sendNo = rs.getString("send_no"),
                            driverNo = rs.getString("send_drvno"),
                            driverName = rs.getString("send_drvname"),
                            carNo = rs.getString("send_carno"),
                            status = rs.getString("track_status"),
                            startedAtText = rs.getString("started_at_text"),
                            endedAtText = rs.getString("ended_at_text"),
                            pointCount = rs.getInt("point_count"),
                            totalDistanceMeters = rs.getDouble("total_distance_m").takeIf { !rs.wasNull() },
                            durationSeconds = rs.getLong("duration_seconds").takeIf { !rs.wasNull() },
                            customerName = rs.getString("send_name"),
                            fromAddress = rs.getString("send_from"),
                            toAddress = rs.getString("send_to"),
                        )
                    }
                    // Returning from inside the nested use blocks still closes the result set, the
                    // statement and the connection, in that order.
                    return results
                }
            }
        }
    }

    /**
     * Returns the points of one track in sequence_no order, with the device time as style-120
     * text. An unknown track id gives an empty list, not an error.
     */
    fun loadTrackPoints(config: DbConfig, trackId: Long): List<TrackPoint> {
        val sql = """
            SELECT
                sequence_no,
                lat,
                lng,
                CONVERT(VARCHAR(19), device_recorded_at, 120) AS recorded_at_text
            FROM dbo.lorvidor_track_point
            WHERE track_id = ?
            ORDER BY sequence_no
        """.trimIndent()

        connectionFactory.open(config).use { conn ->
            conn.prepareStatement(sql).use { stmt ->
                stmt.queryTimeout = config.queryTimeoutSeconds
                stmt.setLong(1, trackId)
                stmt.executeQuery().use { rs ->
                    val results = mutableListOf<TrackPoint>()
                    while (rs.next()) {
                        results += TrackPoint(
                            sequenceNo = rs.getInt("sequence_no"),
                            latitude = rs.getDouble("lat"),
                            longitude = rs.getDouble("lng"),
                            recordedAtText = rs.getString("recorded_at_text"),
                        )
                    }
                    return results
                }
            }
        }
    }

    /**
     * Reads without lock hints and returns the highest track id for this dispatch and driver, or
     * null. The answer can change before acceptOrder runs, which is why acceptOrder re-reads the
     * ids under locks inside its own transaction.
     */
    fun findExistingDispatchTrack(
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
    ): Long? {
        connectionFactory.open(config).use { conn ->
            return findExistingTrackIds(conn, config, order, driverNo, lockRows = false).firstOrNull()
        }
    }

    /**
     * Marks the order as accepted and returns an ActiveTrack. When tracks already exist for the
     * order and driver and overwriteExisting is false, it throws ExistingTrackException carrying
     * the newest id. The catch block then rolls back the accept stamp as well, so a caller can ask
     * the user and retry with overwriteExisting set to true.
     */
    fun acceptOrder(
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
        driverName: String,
        overwriteExisting: Boolean = false,
    ): ActiveTrack {
        // Autocommit is turned off before any statement, so the accept stamp, the track insert or
        // reset, and the log row commit together or not at all.
        connectionFactory.open(config).use { conn ->
            conn.autoCommit = false

            try {
                // Runs first: it throws when no send_car row matches this order for this driver,
                // so no track is created for an order the driver does not hold.
                val acceptedAt = updateAcceptedAt(conn, config, order, driverNo)
                ensureTrackMetricColumns(conn, config)
                // With lockRows the SELECT takes UPDLOCK and HOLDLOCK. These hold update and range
                // locks on the matching rows until commit, so two concurrent accepts for the same
                // dispatch wait on each other. Without them, both could see an empty list and each
                // insert a header.
                val existingTrackIds = findExistingTrackIds(conn, config, order, driverNo, lockRows = true)

                if (existingTrackIds.isNotEmpty() && !overwriteExisting) {
                    throw ExistingTrackException(existingTrackIds.first())
                }

                // Whether a new header is inserted decides the action name and message written to
                // the sync log below.
                val created = existingTrackIds.isEmpty()
                val trackId = if (created) {
                    createTrack(conn, config, order, driverNo, driverName)
                } else {
                    // The existing ids are ordered with the highest first, so the reused header is
                    // the newest one.
                    overwriteTrack(conn, config, order, driverNo, existingTrackIds)
                }

                // The log row is written before commit, inside the same transaction. writeSyncLog
                // swallows its own failures.
                writeSyncLog(
                    conn = conn,
                    config = config,
                    order = order,
                    driverNo = driverNo,
                    trackId = trackId,
                    actionName = if (created) "ACCEPT_ORDER" else "OVERWRITE_TRACK",
                    resultCode = "OK",
                    message = if (created) {
                        "接單確認並建立軌跡主檔（司機：${driverNo} / ${driverName}）"
                    } else {
                        "覆蓋既有軌跡主檔（司機：${driverNo} / ${driverName}）"
                    },
                )

                conn.commit()
                // The result is built from the order and the caller's driver number and name
                // rather than re-read from the database. Only acceptedAtText comes back from the
                // send_car row.
                return ActiveTrack(
                    trackId = trackId,
                    comp = order.comp,
                    sendDate = order.sendDate,
                    sendNo = order.sendNo,
                    driverNo = driverNo,
                    driverName = driverName,
                    carNo = order.carNo,
                    customerName = order.customerName,
                    fromAddress = order.fromAddress,
                    toAddress = order.toAddress,
                    acceptedAtText = acceptedAt,
                )
            } catch (ex: Exception) {
                // runCatching keeps a failing rollback from replacing the original exception,
                // which is then rethrown unchanged.
                runCatching { conn.rollback() }
                throw ex
            } finally {
                // Runs on success and on failure alike, restoring autocommit before use closes the
                // connection.
                conn.autoCommit = true
            }
        }
    }

    /**
     * Only a RECORDING track that matches the id, company and driver moves to COMPLETED, with
     * ended_at set from the server clock. An already completed or uploaded track, or one belonging
     * to another driver, affects 0 rows. That case is logged as SKIPPED, the transaction still
     * commits, and the method returns false.
     */
    fun completeTrack(config: DbConfig, activeTrack: ActiveTrack): Boolean {
        val sql = """
            UPDATE dbo.lorvidor_track
            SET track_status = N'COMPLETED',
                ended_at = SYSDATETIME(),
                updated_at = SYSDATETIME()
            WHERE track_id = ?
              AND comp = ?
              AND send_drvno = ?
              AND track_status = N'RECORDING'
        """.trimIndent()

        connectionFactory.open(config).use { conn ->
            conn.autoCommit = false
            try {
                val affected = conn.prepareStatement(sql).use { stmt ->
                    stmt.queryTimeout = config.queryTimeoutSeconds
                    stmt.setLong(1, activeTrack.trackId)
                    stmt.setString(2, activeTrack.comp)
                    stmt.setString(3, activeTrack.driverNo)
                    stmt.executeUpdate()
                }

                writeSyncLog(
                    conn = conn,
                    config = config,
                    activeTrack = activeTrack,
                    actionName = "COMPLETE_TRACK",
                    resultCode = if (affected > 0) "OK" else "SKIPPED",
                    message = if (affected > 0) "停止記錄並完成軌跡" else "找不到記錄中的軌跡或已完成",
                )

                conn.commit()
                return affected > 0
            } catch (ex: Exception) {
                runCatching { conn.rollback() }
                throw ex
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /**
     * Appends one live point. In a single transaction it picks the next sequence number, inserts
     * the point, upserts the driver's current location and advances the header's last-point
     * fields. Any failure rolls all four steps back.
     */
    fun uploadLocationPoint(
        config: DbConfig,
        activeTrack: ActiveTrack,
        latitude: Double,
        longitude: Double,
        speed: Float?,
        bearing: Float?,
        accuracy: Float?,
        altitude: Double?,
        recordedAtMillis: Long,
    ) {
        connectionFactory.open(config).use { conn ->
            conn.autoCommit = false
            try {
                // Yields MAX(sequence_no) + 1 for this track, so the first point gets 1 and a
                // track holding points 1 to 7 gets 8.
                val sequenceNo = nextSequenceNo(conn, config, activeTrack.trackId)
                insertTrackPoint(
                    conn = conn,
                    config = config,
                    activeTrack = activeTrack,
                    sequenceNo = sequenceNo,
                    latitude = latitude,
                    longitude = longitude,
                    speedMetersPerSecond = speed,
                    headingDegrees = bearing,
                    accuracyMeters = accuracy,
                    altitudeMeters = altitude,
                    recordedAtMillis = recordedAtMillis,
                )
                // updateCurrentLocation checks the dispatch columns of the location table itself
                // before its MERGE.
                updateCurrentLocation(
                    conn = conn,
                    config = config,
                    activeTrack = activeTrack,
                    latitude = latitude,
                    longitude = longitude,
                    speedMetersPerSecond = speed,
                    headingDegrees = bearing,
                    accuracyMeters = accuracy,
                    recordedAtMillis = recordedAtMillis,
                )
                // Changes the header only while the track is RECORDING. After completion the point
                // above is still inserted, but point_count and the last position stay as they
                // were.
                updateTrackLastPoint(conn, config, activeTrack, latitude, longitude, recordedAtMillis)
                conn.commit()
            } catch (ex: Exception) {
                runCatching { conn.rollback() }
                throw ex
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /**
     * Refreshes only the driver's live-position row; no track point is stored and the header is
     * left untouched. It runs in autocommit mode, so the column check and the MERGE each commit on
     * their own.
     */
    fun updateCurrentLocationSnapshot(
        config: DbConfig,
        activeTrack: ActiveTrack,
        latitude: Double,
        longitude: Double,
        speed: Float?,
        bearing: Float?,
        accuracy: Float?,
        recordedAtMillis: Long,
    ) {
        connectionFactory.open(config).use { conn ->
            ensureCurrentLocationDispatchColumns(conn, config)
            updateCurrentLocation(
                conn = conn,
                config = config,
                activeTrack = activeTrack,
                latitude = latitude,
                longitude = longitude,
                speedMetersPerSecond = speed,
                headingDegrees = bearing,
                accuracyMeters = accuracy,
                recordedAtMillis = recordedAtMillis,
            )
        }
    }

    /**
     * Replaces the server's points for the track with the given local list, so uploading the same
     * list again leaves the same rows. It also closes the header with computed metrics and removes
     * the live-position row, all in one transaction.
     */
    fun uploadCompletedTrack(config: DbConfig, activeTrack: ActiveTrack, points: List<LocalTrackPoint>) {
        connectionFactory.open(config).use { conn ->
            conn.autoCommit = false
            try {
                // markTrackUploaded writes duration_seconds, so the column must exist first.
                ensureTrackMetricColumns(conn, config)
                // Shadows the parameter with a copy that carries the resolved track id. Every
                // later step, including the log, uses that id, which may differ from the one the
                // caller passed.
                val activeTrack = resolveUploadTrack(conn, config, activeTrack)
                // Clearing first means points already inserted live, which reuse the same sequence
                // numbers, are replaced instead of duplicated.
                deleteTrackPoints(conn, config, activeTrack.trackId)
                // Sequence numbers are taken from the local points as they are. An empty list
                // inserts nothing, and the header then gets point_count 0 and distance 0.0.
                points.forEach { point ->
                    insertTrackPoint(
                        conn = conn,
                        config = config,
                        activeTrack = activeTrack,
                        sequenceNo = point.sequenceNo,
                        latitude = point.latitude,
                        longitude = point.longitude,
                        speedMetersPerSecond = point.speed,
                        headingDegrees = point.bearing,
                        accuracyMeters = point.accuracy,
                        altitudeMeters = point.altitude,
                        recordedAtMillis = point.recordedAtMillis,
                    )
                }
                // Throws when no header matches the id, company and driver, which rolls back the
                // deletes and inserts above.
                markTrackUploaded(conn, config, activeTrack, points)
                // The upload ends live tracking, so the driver's current-location row for this
                // track id is removed.
                deleteCurrentLocation(conn, config, activeTrack)
                writeSyncLog(
                    conn = conn,
                    config = config,
                    activeTrack = activeTrack,
                    actionName = "UPLOAD_TRACK",
                    resultCode = "OK",
                    message = "軌跡點上傳完成，共 ${points.size} 點",
                )
                conn.commit()
            } catch (ex: Exception) {
                runCatching { conn.rollback() }
                throw ex
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /**
     * 刪除距離為 0（軌跡點不足 2 點）的異常軌跡主檔。
     */
    fun discardEmptyTrack(config: DbConfig, activeTrack: ActiveTrack) {
        // Everything is deleted only when the server holds fewer than 2 points for the track;
        // otherwise the commit happens with nothing changed and no log row. Dependent rows are
        // deleted first: the current location, then the points, then the header.
        connectionFactory.open(config).use { conn ->
            conn.autoCommit = false
            try {
                val pointCount = countTrackPoints(conn, config, activeTrack.trackId)
                // With 0 or 1 point no distance can be summed. A track with a single point is
                // deleted, while one with two identical points stays, even though its distance
                // would also be 0.
                if (pointCount < 2) {
                    deleteCurrentLocation(conn, config, activeTrack)
                    deleteTrackPoints(conn, config, activeTrack.trackId)
                    deleteTrack(conn, config, activeTrack.trackId)
                    writeSyncLog(
                        conn = conn,
                        config = config,
                        activeTrack = activeTrack,
                        actionName = "DISCARD_EMPTY_TRACK",
                        resultCode = "OK",
                        message = "已刪除距離為 0 的異常軌跡主檔（GPS 點位數不足）",
                    )
                }
                conn.commit()
            } catch (ex: Exception) {
                runCatching { conn.rollback() }
                throw ex
            } finally {
                conn.autoCommit = true
            }
        }
    }

    /**
     * Tries three sources in turn: the given id within the same company, then the newest track for
     * the same dispatch and driver, then a newly inserted COMPLETED header. For example, if id 42
     * no longer exists but the dispatch has track 57, the upload goes to 57.
     */
    private fun resolveUploadTrack(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
    ): ActiveTrack {
        val trackId = findTrackIdById(conn, config, activeTrack)
            ?: findLatestTrackIdByDispatch(conn, config, activeTrack)
            ?: createUploadTrack(conn, config, activeTrack)

        return activeTrack.copy(trackId = trackId)
    }

    /**
     * Matches on id and company only; the driver is not checked here.
     */
    private fun findTrackIdById(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
    ): Long? {
        val sql = """
            SELECT track_id
            FROM dbo.lorvidor_track
            WHERE track_id = ?
              AND comp = ?
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setLong(1, activeTrack.trackId)
            stmt.setString(2, activeTrack.comp)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.getLong(1)
            }
        }

        return null
    }

    /**
     * Takes the highest track_id as the newest track for the dispatch.
     */
    private fun findLatestTrackIdByDispatch(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
    ): Long? {
        val sql = """
            SELECT TOP 1 track_id
            FROM dbo.lorvidor_track
            WHERE comp = ?
              AND send_date = ?
              AND send_no = ?
              AND send_drvno = ?
            ORDER BY track_id DESC
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, activeTrack.comp)
            stmt.setString(2, activeTrack.sendDate)
            stmt.setString(3, activeTrack.sendNo)
            stmt.setString(4, activeTrack.driverNo)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.getLong(1)
            }
        }

        return null
    }

    /**
     * Inserts a header straight from the ActiveTrack values, with started_at taken from the server
     * clock at upload time. OUTPUT INSERTED.track_id returns the generated id as a result set,
     * which is why executeQuery is used for an INSERT.
     */
    private fun createUploadTrack(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
    ): Long {
        val sql = """
            INSERT INTO dbo.lorvidor_track (
                comp,
                send_date,
                send_no,
                send_drvno,
                send_drvname,
                send_carno,
                track_status,
                started_at,
                app_version
            )
            OUTPUT INSERTED.track_id
            VALUES (?, ?, ?, ?, ?, ?, N'COMPLETED', SYSDATETIME(), N'android-simple')
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, activeTrack.comp)
            stmt.setString(2, activeTrack.sendDate)
            stmt.setString(3, activeTrack.sendNo)
            stmt.setString(4, activeTrack.driverNo)
            stmt.setString(5, activeTrack.driverName)
            stmt.setString(6, activeTrack.carNo)

            stmt.executeQuery().use { rs ->
                check(rs.next()) { "補建軌跡主檔失敗" }
                return rs.getLong(1)
            }
        }
    }

    /**
     * Stamps the send_car row with the acceptance time and the accepting driver, then reads the
     * stamp back as text. The required columns are added first, because the UPDATE writes send_sd
     * and send_sdtime.
     */
    private fun updateAcceptedAt(conn: Connection, config: DbConfig, order: DispatchOrder, driverNo: String): String {
        ensureAcceptColumns(conn, config)

        // Style 112 gives yyyymmdd and style 108 gives hh:mm:ss; with its colons removed that
        // becomes six digits. The result is 8 + 1 + 6 = 15 characters, which fits the VARCHAR(15)
        // created for send_sdtime. send_sd receives the driver number.
        val sql = """
            UPDATE dbo.send_car
            SET send_chkdate = CONVERT(VARCHAR(8), GETDATE(), 112)
                             + '-'
                             + REPLACE(CONVERT(VARCHAR(8), GETDATE(), 108), ':', ''),
                send_sd = ?,
                send_sdtime = CONVERT(VARCHAR(8), GETDATE(), 112)
                            + '-'
                            + REPLACE(CONVERT(VARCHAR(8), GETDATE(), 108), ':', '')
            WHERE comp = ?
              AND send_date = ?
              AND send_no = ?
              AND send_drvno = ?
        """.trimIndent()

        val readSql = """
            SELECT ISNULL(send_sdtime, send_chkdate)
            FROM dbo.send_car
            WHERE comp = ?
              AND send_date = ?
              AND send_no = ?
              AND send_drvno = ?
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, driverNo)
            stmt.setString(2, order.comp)
            stmt.setString(3, order.sendDate)
            stmt.setString(4, order.sendNo)
            stmt.setString(5, driverNo)
            val affected = stmt.executeUpdate()
            // Zero rows means no dispatch with this company, date and number is assigned to this
            // driver. error() throws IllegalStateException, and acceptOrder rolls back on it.
            if (affected <= 0) {
                error("接單失敗：找不到派車單，或派車單不屬於目前登入司機")
            }
        }

        // Runs on the same connection and inside the same transaction, so it sees the stamp just
        // written even though it is not yet committed.
        conn.prepareStatement(readSql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, order.comp)
            stmt.setString(2, order.sendDate)
            stmt.setString(3, order.sendNo)
            stmt.setString(4, driverNo)
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.getString(1)
            }
        }

        // Reached only if the row matched by the UPDATE cannot be read back.
        error("接單成功但讀取接單時間失敗")
    }

    /**
     * Inserts a RECORDING header by copying the company, date, number and car from the dispatch
     * row, together with the logged-in driver's number and name. Because it is INSERT ... SELECT,
     * no row is inserted when the dispatch does not match, and the method then throws.
     */
    private fun createTrack(
        conn: Connection,
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
        driverName: String,
    ): Long {
        val sql = """
            INSERT INTO dbo.lorvidor_track (
                comp,
                send_date,
                send_no,
                send_drvno,
                send_drvname,
                send_carno,
                track_status,
                started_at,
                app_version
            )
            OUTPUT INSERTED.track_id
            SELECT
                comp,
                send_date,
                send_no,
                ? AS send_drvno,    -- 使用登入的 account.user_no（與 ActiveTrack.driverNo 一致）
                ? AS send_drvname,  -- 使用登入的 account.user_name
                send_carno,
                N'RECORDING',
                SYSDATETIME(),
                N'android-simple'
            FROM dbo.send_car
            WHERE comp = ?
              AND send_date = ?
              AND send_no = ?
              AND send_drvno = ?
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, driverNo)
            stmt.setString(2, driverName)
            stmt.setString(3, order.comp)
            stmt.setString(4, order.sendDate)
            stmt.setString(5, order.sendNo)
            stmt.setString(6, driverNo)

            // Returns the first id produced by OUTPUT.
            stmt.executeQuery().use { rs ->
                if (rs.next()) return rs.getLong(1)
            }
        }

        error("建立軌跡主檔失敗：找不到派車單資料（可能派車單代號與登入帳號不符）")
    }

    /**
     * COL_LENGTH is NULL only when the column is missing, so each ALTER runs once per database and
     * later calls change nothing.
     */
    private fun ensureAcceptColumns(conn: Connection, config: DbConfig) {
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

        conn.createStatement().use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.execute(sql)
        }
    }

    /**
     * Same pattern as ensureAcceptColumns, adding the nullable duration_seconds column to the
     * track table.
     */
    private fun ensureTrackMetricColumns(conn: Connection, config: DbConfig) {
        val sql = """
            IF COL_LENGTH('dbo.lorvidor_track', 'duration_seconds') IS NULL
            BEGIN
                ALTER TABLE dbo.lorvidor_track ADD duration_seconds INT NULL;
            END;
        """.trimIndent()

        conn.createStatement().use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.execute(sql)
        }
    }

    /**
     * Returns every track id for the dispatch and driver, highest first. lockHint is one of two
     * fixed strings chosen by lockRows and is spliced into the SQL text.
     */
    private fun findExistingTrackIds(
        conn: Connection,
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
        lockRows: Boolean,
    ): List<Long> {
        val lockHint = if (lockRows) "WITH (UPDLOCK, HOLDLOCK)" else ""
        val sql = """
            SELECT track_id
            FROM dbo.lorvidor_track $lockHint
            WHERE comp = ?
              AND send_date = ?
              AND send_no = ?
              AND send_drvno = ?
            ORDER BY track_id DESC
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, order.comp)
            stmt.setString(2, order.sendDate)
            stmt.setString(3, order.sendNo)
            stmt.setString(4, driverNo)

            stmt.executeQuery().use { rs ->
                val results = mutableListOf<Long>()
                while (rs.next()) {
                    results += rs.getLong("track_id")
                }
                return results
            }
        }
    }

    /**
     * Keeps the newest header and removes the rest. For ids [57, 42, 30], the points of all three
     * tracks are deleted, headers 42 and 30 are deleted, live rows for all three are removed, and
     * 57 is reset to RECORDING. 57 is returned.
     */
    private fun overwriteTrack(
        conn: Connection,
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
        existingTrackIds: List<Long>,
    ): Long {
        val trackId = existingTrackIds.first()

        existingTrackIds.forEach { oldTrackId ->
            deleteTrackPoints(conn, config, oldTrackId)
            if (oldTrackId != trackId) {
                deleteTrack(conn, config, oldTrackId)
            }
        }

        deleteCurrentLocation(conn, config, order, driverNo, existingTrackIds)
        // Throws when the dispatch no longer belongs to this driver, rolling back the deletes
        // above.
        resetTrack(conn, config, order, driverNo, trackId)
        return trackId
    }

    private fun deleteTrackPoints(conn: Connection, config: DbConfig, trackId: Long) {
        val sql = "DELETE FROM dbo.lorvidor_track_point WHERE track_id = ?"
        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setLong(1, trackId)
            stmt.executeUpdate()
        }
    }

    private fun deleteTrack(conn: Connection, config: DbConfig, trackId: Long) {
        val sql = "DELETE FROM dbo.lorvidor_track WHERE track_id = ?"
        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setLong(1, trackId)
            stmt.executeUpdate()
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so the first column can be read after next() without
     * checking its result.
     */
    private fun countTrackPoints(conn: Connection, config: DbConfig, trackId: Long): Int {
        val sql = "SELECT COUNT(*) FROM dbo.lorvidor_track_point WHERE track_id = ?"
        return conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setLong(1, trackId)
            stmt.executeQuery().use { rs ->
                rs.next()
                rs.getInt(1)
            }
        }
    }

    /**
     * Deletes live-position rows that match the company, driver, dispatch and each track id in
     * turn, preparing one statement per id. An empty list deletes nothing.
     */
    private fun deleteCurrentLocation(
        conn: Connection,
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
        trackIds: List<Long>,
    ) {
        val sql = """
            DELETE FROM dbo.lorvidor_driver_current_location
            WHERE comp = ?
              AND send_drvno = ?
              AND send_date = ?
              AND send_no = ?
              AND track_id = ?
        """.trimIndent()

        trackIds.forEach { trackId ->
            conn.prepareStatement(sql).use { stmt ->
                stmt.queryTimeout = config.queryTimeoutSeconds
                stmt.setString(1, order.comp)
                stmt.setString(2, driverNo)
                stmt.setString(3, order.sendDate)
                stmt.setString(4, order.sendNo)
                stmt.setLong(5, trackId)
                stmt.executeUpdate()
            }
        }
    }

    /**
     * Matches on company, driver and track id only, without the dispatch fields.
     */
    private fun deleteCurrentLocation(conn: Connection, config: DbConfig, activeTrack: ActiveTrack) {
        val sql = """
            DELETE FROM dbo.lorvidor_driver_current_location
            WHERE comp = ?
              AND send_drvno = ?
              AND track_id = ?
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, activeTrack.comp)
            stmt.setString(2, activeTrack.driverNo)
            stmt.setLong(3, activeTrack.trackId)
            stmt.executeUpdate()
        }
    }

    /**
     * First and last points are chosen by sequenceNo, not by list order or timestamps. Duration is
     * (last − first) in milliseconds, clamped at 0 and then truncated to whole seconds. For
     * example, 1,000,000 ms to 1,125,500 ms gives 125 seconds, a single point gives 0, and an
     * empty list gives NULL.
     */
    private fun markTrackUploaded(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
        points: List<LocalTrackPoint>,
    ) {
        val first = points.minByOrNull { it.sequenceNo }
        val last = points.maxByOrNull { it.sequenceNo }
        val durationSeconds = if (first != null && last != null) {
            ((last.recordedAtMillis - first.recordedAtMillis).coerceAtLeast(0L) / 1000L).toInt()
        } else {
            null
        }
        val totalDistanceMeters = calculateDistanceMeters(points)

        val sql = """
            UPDATE dbo.lorvidor_track
            SET track_status = N'UPLOADED',
                ended_at = ?,
                point_count = ?,
                total_distance_m = ?,
                duration_seconds = ?,
                last_lat = ?,
                last_lng = ?,
                last_point_time = ?,
                updated_at = SYSDATETIME()
            WHERE track_id = ?
              AND comp = ?
              AND send_drvno = ?
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            // ended_at is the last point's device time, or the current JVM clock when the list is
            // empty.
            val endedAt = last?.recordedAtMillis?.let { java.sql.Timestamp(it) } ?: java.sql.Timestamp(Date().time)
            stmt.setTimestamp(1, endedAt)
            stmt.setInt(2, points.size)
            stmt.setDouble(3, totalDistanceMeters)
            if (durationSeconds != null) stmt.setInt(4, durationSeconds) else stmt.setNull(4, java.sql.Types.INTEGER)
            setNullableDouble(stmt, 5, last?.latitude)
            setNullableDouble(stmt, 6, last?.longitude)
            if (last != null) {
                stmt.setTimestamp(7, java.sql.Timestamp(last.recordedAtMillis))
            } else {
                stmt.setNull(7, java.sql.Types.TIMESTAMP)
            }
            stmt.setLong(8, activeTrack.trackId)
            stmt.setString(9, activeTrack.comp)
            stmt.setString(10, activeTrack.driverNo)

            val affected = stmt.executeUpdate()
            // Throws when no header matches the id, company and driver, which makes the whole
            // upload roll back.
            if (affected <= 0) {
                error("軌跡上傳完成但更新主檔狀態失敗")
            }
        }
    }

    /**
     * Sums the great-circle distance between consecutive points after sorting them by sequenceNo.
     * For three points that is d(1,2) + d(2,3). sortedBy returns a new list, so the caller's list
     * order is not changed.
     */
    private fun calculateDistanceMeters(points: List<LocalTrackPoint>): Double {
        if (points.size < 2) return 0.0
        var total = 0.0
        points.sortedBy { it.sequenceNo }.zipWithNext { a, b ->
            total += haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)
        }
        return total
    }

    /**
     * Computes the haversine distance on a sphere of radius 6,371 km. For example, two points
     * 0.001° apart in latitude on the same meridian give dLat ≈ 1.745e-5 rad, which is about 111.2
     * m.
     */
    private fun haversineMeters(
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): Double {
        val earthRadiusMeters = 6_371_000.0
        val dLat = Math.toRadians(toLat - fromLat)
        val dLng = Math.toRadians(toLng - fromLng)
        val lat1 = Math.toRadians(fromLat)
        val lat2 = Math.toRadians(toLat)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) *
            sin(dLng / 2) * sin(dLng / 2)
        // c is the central angle in radians; multiplying it by the radius gives the arc length.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusMeters * c
    }

    /**
     * Reuses an existing header for a new recording. Driver number, name and car are copied from
     * the send_car row rather than from the caller, and status, start time and every metric are
     * reset. The join condition s.send_drvno = ? means the update happens only while the dispatch
     * is still assigned to this driver.
     */
    private fun resetTrack(
        conn: Connection,
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
        trackId: Long,
    ) {
        val sql = """
            UPDATE t
            SET t.send_drvno = s.send_drvno,
                t.send_drvname = s.send_drvname,
                t.send_carno = s.send_carno,
                t.track_status = N'RECORDING',
                t.started_at = SYSDATETIME(),
                t.ended_at = NULL,
                t.point_count = 0,
                t.total_distance_m = NULL,
                t.duration_seconds = NULL,
                t.last_lat = NULL,
                t.last_lng = NULL,
                t.last_point_time = NULL,
                t.app_version = N'android-simple',
                t.updated_at = SYSDATETIME()
            FROM dbo.lorvidor_track t
            INNER JOIN dbo.send_car s
              ON s.comp = t.comp
             AND s.send_date = t.send_date
             AND s.send_no = t.send_no
            WHERE t.track_id = ?
              AND t.comp = ?
              AND t.send_date = ?
              AND t.send_no = ?
              AND s.send_drvno = ?
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setLong(1, trackId)
            stmt.setString(2, order.comp)
            stmt.setString(3, order.sendDate)
            stmt.setString(4, order.sendNo)
            stmt.setString(5, driverNo)
            val affected = stmt.executeUpdate()
            if (affected <= 0) {
                error("覆蓋軌跡失敗：找不到派車單或既有軌跡主檔")
            }
        }
    }

    /**
     * Logs with the dispatch taken from the order and the driver number stored as user_no.
     */
    private fun writeSyncLog(
        conn: Connection,
        config: DbConfig,
        order: DispatchOrder,
        driverNo: String,
        trackId: Long,
        actionName: String,
        resultCode: String,
        message: String,
    ) {
        writeSyncLog(
            conn = conn,
            config = config,
            comp = order.comp,
            userNo = driverNo,
            sendDate = order.sendDate,
            sendNo = order.sendNo,
            trackId = trackId,
            actionName = actionName,
            resultCode = resultCode,
            message = message,
        )
    }

    /**
     * Logs with every key field taken from the active track.
     */
    private fun writeSyncLog(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
        actionName: String,
        resultCode: String,
        message: String,
    ) {
        writeSyncLog(
            conn = conn,
            config = config,
            comp = activeTrack.comp,
            userNo = activeTrack.driverNo,
            sendDate = activeTrack.sendDate,
            sendNo = activeTrack.sendNo,
            trackId = activeTrack.trackId,
            actionName = actionName,
            resultCode = resultCode,
            message = message,
        )
    }

    private fun writeSyncLog(
        conn: Connection,
        config: DbConfig,
        comp: String,
        userNo: String,
        sendDate: String,
        sendNo: String,
        trackId: Long,
        actionName: String,
        resultCode: String,
        message: String,
    ) {
        // device_time is filled with the server's SYSDATETIME(), not a device timestamp;
        // app_version is fixed.
        val sql = """
            INSERT INTO dbo.lorvidor_sync_log (
                comp,
                user_no,
                send_date,
                send_no,
                track_id,
                action_name,
                result_code,
                message,
                app_version,
                device_time
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, N'android-simple', SYSDATETIME())
        """.trimIndent()

        // 同步紀錄寫入失敗不影響主流程
        runCatching {
            conn.prepareStatement(sql).use { stmt ->
                stmt.queryTimeout = config.queryTimeoutSeconds
                stmt.setString(1, comp)
                stmt.setString(2, userNo)
                stmt.setString(3, sendDate)
                stmt.setString(4, sendNo)
                stmt.setLong(5, trackId)
                stmt.setString(6, actionName)
                stmt.setString(7, resultCode)
                stmt.setString(8, message)
                stmt.executeUpdate()
            }
        }
    }

    /**
     * ISNULL turns the MAX of an empty track into 0, so the result is always at least 1.
     */
    private fun nextSequenceNo(conn: Connection, config: DbConfig, trackId: Long): Int {
        val sql = "SELECT ISNULL(MAX(sequence_no), 0) + 1 FROM dbo.lorvidor_track_point WHERE track_id = ?"
        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setLong(1, trackId)
            stmt.executeQuery().use { rs ->
                rs.next()
                return rs.getInt(1)
            }
        }
    }

    /**
     * Each point row repeats the company, dispatch and driver of its track. Optional sensor values
     * become Double or SQL NULL through setNullableDouble, and the epoch milliseconds become a
     * Timestamp.
     */
    private fun insertTrackPoint(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
        sequenceNo: Int,
        latitude: Double,
        longitude: Double,
        speedMetersPerSecond: Float?,
        headingDegrees: Float?,
        accuracyMeters: Float?,
        altitudeMeters: Double?,
        recordedAtMillis: Long,
    ) {
        val sql = """
            INSERT INTO dbo.lorvidor_track_point (
                track_id,
                comp,
                send_date,
                send_no,
                send_drvno,
                sequence_no,
                lat,
                lng,
                speed,
                heading,
                accuracy,
                altitude,
                device_recorded_at
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setLong(1, activeTrack.trackId)
            stmt.setString(2, activeTrack.comp)
            stmt.setString(3, activeTrack.sendDate)
            stmt.setString(4, activeTrack.sendNo)
            stmt.setString(5, activeTrack.driverNo)
            stmt.setInt(6, sequenceNo)
            stmt.setDouble(7, latitude)
            stmt.setDouble(8, longitude)
            setNullableDouble(stmt, 9, speedMetersPerSecond?.toDouble())
            setNullableDouble(stmt, 10, headingDegrees?.toDouble())
            setNullableDouble(stmt, 11, accuracyMeters?.toDouble())
            setNullableDouble(stmt, 12, altitudeMeters)
            stmt.setTimestamp(13, java.sql.Timestamp(recordedAtMillis))
            stmt.executeUpdate()
        }
    }

    /**
     * The MERGE is keyed on company and driver only, so one call updates the driver's existing row
     * and points it at whatever dispatch and track it carries. Only the update branch sets
     * server_received_at and updated_at.
     */
    private fun updateCurrentLocation(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
        latitude: Double,
        longitude: Double,
        speedMetersPerSecond: Float?,
        headingDegrees: Float?,
        accuracyMeters: Float?,
        recordedAtMillis: Long,
    ) {
        // The MERGE writes send_name, send_from and send_to, so those columns are checked before
        // every call.
        ensureCurrentLocationDispatchColumns(conn, config)
        val sql = """
            MERGE dbo.lorvidor_driver_current_location AS target
            USING (
                SELECT
                    ? AS comp,
                    ? AS send_drvno,
                    ? AS send_drvname,
                    ? AS send_carno,
                    ? AS send_date,
                    ? AS send_no,
                    ? AS send_name,
                    ? AS send_from,
                    ? AS send_to,
                    ? AS track_id,
                    ? AS lat,
                    ? AS lng,
                    ? AS speed,
                    ? AS heading,
                    ? AS accuracy,
                    ? AS device_recorded_at
            ) AS source
            ON target.comp = source.comp
            AND target.send_drvno = source.send_drvno
            WHEN MATCHED THEN
                UPDATE SET
                    send_drvname = source.send_drvname,
                    send_carno = source.send_carno,
                    send_date = source.send_date,
                    send_no = source.send_no,
                    send_name = source.send_name,
                    send_from = source.send_from,
                    send_to = source.send_to,
                    track_id = source.track_id,
                    lat = source.lat,
                    lng = source.lng,
                    speed = source.speed,
                    heading = source.heading,
                    accuracy = source.accuracy,
                    device_recorded_at = source.device_recorded_at,
                    server_received_at = SYSDATETIME(),
                    updated_at = SYSDATETIME()
            WHEN NOT MATCHED THEN
                INSERT (
                    comp,
                    send_drvno,
                    send_drvname,
                    send_carno,
                    send_date,
                    send_no,
                    send_name,
                    send_from,
                    send_to,
                    track_id,
                    lat,
                    lng,
                    speed,
                    heading,
                    accuracy,
                    device_recorded_at
                )
                VALUES (
                    source.comp,
                    source.send_drvno,
                    source.send_drvname,
                    source.send_carno,
                    source.send_date,
                    source.send_no,
                    source.send_name,
                    source.send_from,
                    source.send_to,
                    source.track_id,
                    source.lat,
                    source.lng,
                    source.speed,
                    source.heading,
                    source.accuracy,
                    source.device_recorded_at
                );
        """.trimIndent()

        // The 16 parameters follow the order of the SELECT list in the source subquery.
        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setString(1, activeTrack.comp)
            stmt.setString(2, activeTrack.driverNo)
            stmt.setString(3, activeTrack.driverName)
            stmt.setString(4, activeTrack.carNo)
            stmt.setString(5, activeTrack.sendDate)
            stmt.setString(6, activeTrack.sendNo)
            stmt.setString(7, activeTrack.customerName)
            stmt.setString(8, activeTrack.fromAddress)
            stmt.setString(9, activeTrack.toAddress)
            stmt.setLong(10, activeTrack.trackId)
            stmt.setDouble(11, latitude)
            stmt.setDouble(12, longitude)
            setNullableDouble(stmt, 13, speedMetersPerSecond?.toDouble())
            setNullableDouble(stmt, 14, headingDegrees?.toDouble())
            setNullableDouble(stmt, 15, accuracyMeters?.toDouble())
            stmt.setTimestamp(16, java.sql.Timestamp(recordedAtMillis))
            stmt.executeUpdate()
        }
    }

    /**
     * Adds 1 to point_count rather than recounting, and applies only while the track is RECORDING.
     * A zero-row update is not treated as an error.
     */
    private fun updateTrackLastPoint(
        conn: Connection,
        config: DbConfig,
        activeTrack: ActiveTrack,
        latitude: Double,
        longitude: Double,
        recordedAtMillis: Long,
    ) {
        val sql = """
            UPDATE dbo.lorvidor_track
            SET point_count = point_count + 1,
                last_lat = ?,
                last_lng = ?,
                last_point_time = ?,
                updated_at = SYSDATETIME()
            WHERE track_id = ?
              AND comp = ?
              AND send_drvno = ?
              AND track_status = N'RECORDING'
        """.trimIndent()

        conn.prepareStatement(sql).use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.setDouble(1, latitude)
            stmt.setDouble(2, longitude)
            stmt.setTimestamp(3, java.sql.Timestamp(recordedAtMillis))
            stmt.setLong(4, activeTrack.trackId)
            stmt.setString(5, activeTrack.comp)
            stmt.setString(6, activeTrack.driverNo)
            stmt.executeUpdate()
        }
    }

    /**
     * Binds a null as SQL NULL typed DECIMAL and any other value with setDouble.
     */
    private fun setNullableDouble(
        stmt: java.sql.PreparedStatement,
        index: Int,
        value: Double?,
    ) {
        if (value == null) {
            stmt.setNull(index, java.sql.Types.DECIMAL)
        } else {
            stmt.setDouble(index, value)
        }
    }

    /**
     * 確保 lorvidor_driver_current_location 包含 send_name/send_from/send_to 欄位。
     */
    private fun ensureCurrentLocationDispatchColumns(conn: Connection, config: DbConfig) {
        // Without BEGIN/END, each IF governs only the single ALTER that follows it.
        val sql = """
            IF COL_LENGTH('dbo.lorvidor_driver_current_location', 'send_name') IS NULL
                ALTER TABLE dbo.lorvidor_driver_current_location ADD send_name NVARCHAR(100) NULL;
            IF COL_LENGTH('dbo.lorvidor_driver_current_location', 'send_from') IS NULL
                ALTER TABLE dbo.lorvidor_driver_current_location ADD send_from NVARCHAR(300) NULL;
            IF COL_LENGTH('dbo.lorvidor_driver_current_location', 'send_to') IS NULL
                ALTER TABLE dbo.lorvidor_driver_current_location ADD send_to NVARCHAR(300) NULL;
        """.trimIndent()

        conn.createStatement().use { stmt ->
            stmt.queryTimeout = config.queryTimeoutSeconds
            stmt.execute(sql)
        }
    }
}
