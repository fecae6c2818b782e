/*
 * Stores location tracks on the device in SQLite, with one row per track in local_tracks and its
 * points in local_track_points, joined by track_id. A track is written as RECORDING when it is
 * saved or when its first point arrives, becomes COMPLETED through markCompleted, and on
 * markUploaded loses its points but keeps its row as UPLOADED. queryTracks reads tracks together
 * with a live point count, and loadPoints returns one track's points in sequence order. Writes
 * that touch more than one statement run inside a single transaction, so a failure leaves neither
 * table half changed.
 */
package com.lorvidor.mobile.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lorvidor.mobile.data.model.ActiveTrack

class LocalTrackStore(context: Context) : SQLiteOpenHelper(
    context,
    DB_NAME,
    null,
    DB_VERSION
) {
    override fun onCreate(db: SQLiteDatabase) {
        // track_id is supplied by the caller from ActiveTrack rather than generated, so the same
        // id links a track row, its points and later status updates.
        db.execSQL(
            """
            CREATE TABLE local_tracks (
                track_id INTEGER PRIMARY KEY,
                comp TEXT NOT NULL,
                send_date TEXT NOT NULL,
                send_no TEXT NOT NULL,
                driver_no TEXT NOT NULL,
                driver_name TEXT,
                car_no TEXT,
                customer_name TEXT,
                from_address TEXT,
                to_address TEXT,
                accepted_at_text TEXT,
                local_status TEXT NOT NULL,
                completed_at_ms INTEGER,
                uploaded_at_ms INTEGER,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // UNIQUE(track_id, sequence_no) lets addPoint drop a point with CONFLICT_IGNORE instead of
        // storing two points at the same position in one track.
        db.execSQL(
            """
            CREATE TABLE local_track_points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                track_id INTEGER NOT NULL,
                sequence_no INTEGER NOT NULL,
                lat REAL NOT NULL,
                lng REAL NOT NULL,
                speed REAL,
                bearing REAL,
                accuracy REAL,
                altitude REAL,
                recorded_at_ms INTEGER NOT NULL,
                uploaded INTEGER NOT NULL DEFAULT 0,
                created_at_ms INTEGER NOT NULL,
                UNIQUE(track_id, sequence_no)
            )
            """.trimIndent()
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases created at version 1 lack uploaded_at_ms, which markUploaded writes; fresh
        // installs get the column from onCreate instead.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE local_tracks ADD COLUMN uploaded_at_ms INTEGER")
        }
    }

    /**
     * CONFLICT_REPLACE makes SQLite delete the existing row and insert a new one, so any
     * completed_at_ms or uploaded_at_ms already stored goes back to null and the status becomes
     * RECORDING again.
     */
    fun saveRecordingTrack(track: ActiveTrack) {
        writableDatabase.insertWithOnConflict(
            "local_tracks",
            null,
            trackValues(track, STATUS_RECORDING),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * The sequenceNo inside point is not used; the stored number comes from nextSequenceNo so
     * numbering follows insertion order in the database.
     */
    fun addPoint(track: ActiveTrack, point: LocalTrackPoint) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Ensures a parent track row exists before the point refers to it, so a point can be
            // recorded even if saveRecordingTrack was never called.
            insertRecordingTrackIfMissing(db, track)
            // Read inside the same transaction as the insert, so the computed number and the new
            // row are committed together.
            val sequenceNo = nextSequenceNo(db, track.trackId)
            val values = ContentValues().apply {
                put("track_id", track.trackId)
                put("sequence_no", sequenceNo)
                put("lat", point.latitude)
                put("lng", point.longitude)
                putNullableDouble("speed", point.speed?.toDouble())
                putNullableDouble("bearing", point.bearing?.toDouble())
                putNullableDouble("accuracy", point.accuracy?.toDouble())
                putNullableDouble("altitude", point.altitude)
                put("recorded_at_ms", point.recordedAtMillis)
                put("uploaded", 0)
                put("created_at_ms", System.currentTimeMillis())
            }
            // If the pair (track_id, sequence_no) already exists, the insert is silently skipped
            // rather than throwing, and the transaction still commits.
            db.insertWithOnConflict(
                "local_track_points",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // Bumping updated_at_ms moves this track to the front of queryTracks, which sorts
            // newest first.
            updateTrackTimestamp(db, track.trackId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun insertRecordingTrackIfMissing(
        db: SQLiteDatabase,
        track: ActiveTrack
    ) {
        // CONFLICT_IGNORE leaves an existing row untouched, so a track already marked COMPLETED
        // keeps that status when another point is added.
        db.insertWithOnConflict(
            "local_tracks",
            null,
            trackValues(track, STATUS_RECORDING),
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /**
     * This is only an update: if no row has this track_id, nothing is written and no error is
     * raised.
     */
    fun markCompleted(track: ActiveTrack) {
        val values = trackValues(track, STATUS_COMPLETED).apply {
            put("completed_at_ms", System.currentTimeMillis())
        }
        writableDatabase.update(
            "local_tracks",
            values,
            "track_id = ?",
            arrayOf(track.trackId.toString())
        )
    }

    /**
     * Points are removed but the track row stays as UPLOADED, so pendingUploadTracks no longer
     * returns it while loadTrack still can.
     */
    fun markUploaded(trackId: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("local_track_points", "track_id = ?", arrayOf(trackId.toString()))
            val values = ContentValues().apply {
                put("local_status", STATUS_UPLOADED)
                put("uploaded_at_ms", System.currentTimeMillis())
                put("updated_at_ms", System.currentTimeMillis())
            }
            db.update("local_tracks", values, "track_id = ?", arrayOf(trackId.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Points go first and the track row second, in one transaction, so a failure between the two
     * deletes rolls both back.
     */
    fun deleteTrack(trackId: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("local_track_points", "track_id = ?", arrayOf(trackId.toString()))
            db.delete("local_tracks", "track_id = ?", arrayOf(trackId.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Only COMPLETED tracks qualify; RECORDING and UPLOADED tracks for the same company and driver
     * are left out.
     */
    fun pendingUploadTracks(company: String, driverNo: String): List<LocalTrack> {
        return queryTracks(
            where = "comp = ? AND driver_no = ? AND local_status = ?",
            args = arrayOf(company, driverNo, STATUS_COMPLETED)
        )
    }

    /**
     * The column is prefixed with t because the joined points table also has a track_id column.
     */
    fun loadTrack(trackId: Long): LocalTrack? {
        return queryTracks(
            where = "t.track_id = ?",
            args = arrayOf(trackId.toString())
        ).firstOrNull()
    }

    fun loadPoints(trackId: Long): List<LocalTrackPoint> {
        val sql = """
SELECT sequence_no, lat, lng, speed, bearing, accuracy, altitude, recorded_at_ms
FROM local_track_points
WHERE track_id = ?
ORDER BY sequence_no
""".trimIndent()
        // Column indexes follow the SELECT order above, so adding or reordering columns there
        // means changing these getters too.
        readableDatabase.rawQuery(sql, arrayOf(trackId.toString())).use { cursor ->
            val result = mutableListOf<LocalTrackPoint>()
            while (cursor.moveToNext()) {
                result += LocalTrackPoint(
                    sequenceNo = cursor.getInt(0),
                    latitude = cursor.getDouble(1),
                    longitude = cursor.getDouble(2),
                    speed = if (cursor.isNull(3)) null else cursor.getFloat(3),
                    bearing = if (cursor.isNull(4)) null else cursor.getFloat(4),
                    accuracy = if (cursor.isNull(5)) null else cursor.getFloat(5),
                    altitude = if (cursor.isNull(6)) null else cursor.getDouble(6),
                    recordedAtMillis = cursor.getLong(7)
                )
            }
            return result
        }
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds and an unknown track gives 0.
     */
    fun pointCount(trackId: Long): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM local_track_points WHERE track_id = ?",
            arrayOf(trackId.toString())
        ).use { cursor ->
            cursor.moveToFirst()
            return cursor.getInt(0)
        }
    }

    /**
     * The where text is pasted into the SQL while values go through args; the LEFT JOIN keeps
     * tracks with no points, and COUNT(p.id) counts only matched points, so such tracks report 0.
     */
    private fun queryTracks(where: String, args: Array<String>): List<LocalTrack> {
        val sql = """
            SELECT
                t.track_id,
                t.comp,
                t.send_date,
                t.send_no,
                t.driver_no,
                t.driver_name,
                t.car_no,
                t.customer_name,
                t.from_address,
                t.to_address,
                t.accepted_at_text,
                t.local_status,
                COUNT(p.id) AS point_count
            FROM local_tracks t
            LEFT JOIN local_track_points p ON p.track_id = t.track_id
            WHERE $where
            GROUP BY
                t.track_id,
                t.comp,
                t.send_date,
                t.send_no,
                t.driver_no,
                t.driver_name,
                t.car_no,
                t.customer_name,
                t.from_address,
                t.to_address,
                t.accepted_at_text,
                t.local_status
            ORDER BY t.updated_at_ms DESC
        """.trimIndent()

        readableDatabase.rawQuery(sql, args).use { cursor ->
            val result = mutableListOf<LocalTrack>()
            while (cursor.moveToNext()) {
                result += LocalTrack(
                    trackId = cursor.getLong(0),
                    comp = cursor.getString(1),
                    sendDate = cursor.getString(2),
                    sendNo = cursor.getString(3),
                    driverNo = cursor.getString(4),
                    driverName = cursor.getString(5),
                    carNo = cursor.getString(6),
                    customerName = cursor.getString(7),
                    fromAddress = cursor.getString(8),
                    toAddress = cursor.getString(9),
                    acceptedAtText = cursor.getString(10),
                    localStatus = cursor.getString(11),
                    pointCount = cursor.getInt(12)
                )
            }
            return result
        }
    }

    /**
     * Leaves out completed_at_ms and uploaded_at_ms; markCompleted adds completed_at_ms itself.
     */
    private fun trackValues(track: ActiveTrack, status: String): ContentValues {
        return ContentValues().apply {
            put("track_id", track.trackId)
            put("comp", track.comp)
            put("send_date", track.sendDate)
            put("send_no", track.sendNo)
            put("driver_no", track.driverNo)
            put("driver_name", track.driverName)
            put("car_no", track.carNo)
            put("customer_name", track.customerName)
            put("from_address", track.fromAddress)
            put("to_address", track.toAddress)
            put("accepted_at_text", track.acceptedAtText)
            put("local_status", status)
            put("updated_at_ms", System.currentTimeMillis())
        }
    }

    /**
     * Example: a track holding sequence numbers 1 to 3 gets 4; a track with no points gives MAX as
     * NULL, IFNULL turns it into 0, and the result is 1.
     */
    private fun nextSequenceNo(db: SQLiteDatabase, trackId: Long): Int {
        db.rawQuery(
            "SELECT IFNULL(MAX(sequence_no), 0) + 1 FROM local_track_points WHERE track_id = ?",
            arrayOf(trackId.toString())
        ).use { cursor ->
            cursor.moveToFirst()
            return cursor.getInt(0)
        }
    }

    /**
     * Changes only updated_at_ms, so the track's status and other fields stay as they are.
     */
    private fun updateTrackTimestamp(db: SQLiteDatabase, trackId: Long) {
        val values = ContentValues().apply {
            put("updated_at_ms", System.currentTimeMillis())
        }
        db.update("local_tracks", values, "track_id = ?", arrayOf(trackId.toString()))
    }

    /**
     * Writes SQL NULL for a missing reading, which loadPoints turns back into null through isNull.
     */
    private fun ContentValues.putNullableDouble(key: String, value: Double?) {
        if (value == null) {
            putNull(key)
        } else {
            put(key, value)
        }
    }

    companion object {
        private const val DB_NAME = "local_tracks.db"
        private const val DB_VERSION = 2

        /**
         * Values stored in local_status: RECORDING while points are collected, COMPLETED while
         * waiting for upload, UPLOADED once done.
         */
        const val STATUS_RECORDING = "RECORDING"
        const val STATUS_COMPLETED = "COMPLETED"
        const val STATUS_UPLOADED = "UPLOADED"
    }
}
