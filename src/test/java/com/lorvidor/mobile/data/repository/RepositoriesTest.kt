/*
 * Runs AuthRepository, DispatchRepository and TrackRepository against a freshly seeded database
 * for each test, checking both return values and the rows left behind. It covers login and the
 * order search filters. It also covers accepting an order and overwriting its track, and
 * recording, completing, uploading and listing a track. The last cases are an upload recreating a
 * missing master row and discarding a track with too few points.
 */
package com.lorvidor.mobile.data.repository

import com.lorvidor.mobile.StandIn
import com.lorvidor.mobile.data.LocalTrackPoint
import com.lorvidor.mobile.data.sql.SqlConnectionFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RepositoriesTest {
    private val db = StandIn().apply { seed() }
    private val auth = AuthRepository(SqlConnectionFactory())
    private val dispatch = DispatchRepository(SqlConnectionFactory())
    private val tracks = TrackRepository(SqlConnectionFactory())

    /**
     * Returns only the send numbers, newest send date first as the assertions show; empty from, to
     * and keyword apply no filter.
     */
    private fun search(status: String, from: String = "", to: String = "", keyword: String = "") =
        dispatch.searchOrders(db.config, "甲公司", "D1", from, to, keyword, status).map { it.sendNo }

    private fun order(no: String) = dispatch.searchOrders(db.config, "甲公司", "D1", "", "", "", "ALL").first { it.sendNo == no }

    /**
     * Longitude stays at 121.0, so the distance between two points depends on latitude alone;
     * millis is the point's timestamp.
     */
    private fun point(seq: Int, lat: Double, millis: Long) = LocalTrackPoint(seq, lat, 121.0, 3f, null, 5f, null, millis)

    @After
    fun stop() = db.server.stop()

    @Test
    fun loadsCompaniesAndLogsIn() {
        assertEquals(listOf("乙公司", "甲公司"), auth.loadCompanies(db.config).map { it.compName })
        assertEquals(LoginResult.Success("甲公司", "D1", "王大明"), auth.login(db.config, "甲公司", "D1", "pw"))
        // An unknown user and a wrong password give the same failure message.
        assertEquals(LoginResult.Failed("帳號或密碼錯誤"), auth.login(db.config, "甲公司", "D9", "pw"))
        assertEquals(LoginResult.Failed("帳號或密碼錯誤"), auth.login(db.config, "甲公司", "D1", "bad"))
    }

    @Test
    fun searchesOrdersByStatusDateAndKeyword() {
        assertEquals(listOf("A2", "A1"), search("ALL"))
        assertEquals(emptyList<String>(), search("ACCEPTED"))
        // Accepting is what moves an order from UNACCEPTED to ACCEPTED.
        tracks.acceptOrder(db.config, order("A1"), "D1", "王大明")
        assertEquals(listOf("A1"), search("ACCEPTED"))
        assertEquals(listOf("A2"), search("UNACCEPTED"))
        // from and to bound the send date inclusively: from 20261202 drops A1 (20261201), and to
        // 20261201 keeps A1 but drops A2 (20261205).
        assertEquals(listOf("A2"), search("ALL", from = "20261202"))
        assertEquals(listOf("A1"), search("ALL", to = "20261201"))
        // The keyword matched here is A2's destination address.
        assertEquals(listOf("A2"), search("ALL", keyword = "台南"))
        // Acceptance time comes back as yyyyMMdd-HHmmss text.
        assertTrue(order("A1").acceptedAtText!!.matches(Regex("""\d{8}-\d{6}""")))
    }

    @Test
    fun acceptsAnOrderOnceThenOverwritesItsTrack() {
        val track = tracks.acceptOrder(db.config, order("A1"), "D1", "王大明")
        // A new track starts in RECORDING status.
        assertEquals(listOf(listOf(track.trackId, "RECORDING")), db.exec("SELECT track_id, track_status FROM lorvidor_track"))
        assertEquals(track.trackId, tracks.findExistingDispatchTrack(db.config, order("A1"), "D1"))
        tracks.uploadLocationPoint(db.config, track, 25.0, 121.0, 2f, null, null, null, 1_000)

        // A second plain accept of the same order by the same driver throws ExistingTrackException
        // carrying the existing track id.
        val existing = assertThrows(ExistingTrackException::class.java) { tracks.acceptOrder(db.config, order("A1"), "D1", "王大明") }
        assertEquals(track.trackId, existing.trackId)
        // Overwriting keeps the track id but resets point_count to 0, deletes the points and logs
        // both steps in lorvidor_sync_log.
        val again = tracks.acceptOrder(db.config, order("A1"), "D1", "王大明", overwriteExisting = true)
        assertEquals(track.trackId, again.trackId)
        assertEquals("[[0, 0]]", db.exec("SELECT point_count, (SELECT COUNT(*) FROM lorvidor_track_point) FROM lorvidor_track").toString())
        assertEquals(listOf("ACCEPT_ORDER", "OVERWRITE_TRACK"), db.exec("SELECT action_name FROM lorvidor_sync_log ORDER BY log_id").map { it[0] })
        // An order copy whose send number matches none of D1's orders for that date is refused
        // with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { tracks.acceptOrder(db.config, order("A1").copy(sendNo = "B1"), "D1", "王大明") }
    }

    @Test
    fun recordsCompletesUploadsAndListsATrack() {
        val track = tracks.acceptOrder(db.config, order("A2"), "D1", "王大明")
        // The current-location snapshot row carries the order's customer name and the track id.
        tracks.updateCurrentLocationSnapshot(db.config, track, 24.1, 120.6, 4f, 90f, 6f, 1_000)
        assertEquals(listOf(listOf("陳宅", 24.1, track.trackId)), db.exec("SELECT send_name, lat, track_id FROM lorvidor_driver_current_location"))
        // Each uploaded point raises point_count, updates last_lat and takes the next sequence
        // number, starting at 1.
        tracks.uploadLocationPoint(db.config, track, 24.2, 120.6, null, null, null, null, 2_000)
        assertEquals(listOf(listOf(1, 24.2)), db.exec("SELECT point_count, last_lat FROM lorvidor_track"))
        assertEquals(1, db.exec("SELECT sequence_no FROM lorvidor_track_point")[0][0])

        // completeTrack returns true only the first time; on an already completed track it returns
        // false.
        assertTrue(tracks.completeTrack(db.config, track))
        assertEquals(false, tracks.completeTrack(db.config, track))
        // Worked numbers: 0.001° of latitude is about 111.2 m, and 135,400 − 10,000 ms is 125.4 s,
        // stored as 125 seconds.
        tracks.uploadCompletedTrack(db.config, track, listOf(point(1, 24.0, 10_000), point(2, 24.001, 135_400)))
        val row = db.exec("SELECT track_status, point_count, total_distance_m, duration_seconds FROM lorvidor_track").single()
        assertEquals(listOf("UPLOADED", 2, 125), listOf(row[0], row[1], row[3]))
        assertEquals(111.2, row[2] as Double, 0.1)
        // Uploading the finished track also removes the driver's current-location row.
        assertEquals(emptyList<Any>(), db.exec("SELECT * FROM lorvidor_driver_current_location"))

        val listed = tracks.listTracks(db.config, "甲公司", "D1", "", "").single()
        assertEquals(listOf("A2", "UPLOADED", 2, 125L, "陳宅"), listOf(listed.sendNo, listed.status, listed.pointCount, listed.durationSeconds, listed.customerName))
        // listTracks filters on the start date and, as shown here, takes both yyyy-MM-dd and
        // yyyyMMdd forms; tomorrow as the lower bound finds nothing.
        val today = java.time.LocalDate.now()
        assertEquals(1, tracks.listTracks(db.config, "甲公司", "D1", today.toString(), today.toString().replace("-", "")).size)
        assertEquals(0, tracks.listTracks(db.config, "甲公司", "D1", today.plusDays(1).toString(), "").size)
        val points = tracks.loadTrackPoints(db.config, track.trackId)
        assertEquals(listOf(1, 2), points.map { it.sequenceNo })
        // recordedAtText is the point time formatted as yyyy-MM-dd HH:mm:ss in the default time
        // zone.
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(java.util.Date(10_000)), points[0].recordedAtText)
    }

    @Test
    fun uploadRecreatesAMasterThatIsGone() {
        val track = tracks.acceptOrder(db.config, order("A1"), "D1", "王大明")
        // With the master row gone, the upload inserts a new master under a new id and attaches
        // both points to it.
        db.exec("DELETE FROM lorvidor_track")
        tracks.uploadCompletedTrack(db.config, track, listOf(point(1, 25.0, 0), point(2, 25.0, 1_000)))
        val row = db.exec("SELECT track_id, track_status, point_count FROM lorvidor_track").single()
        assertTrue(row[0] != track.trackId)
        assertEquals(listOf("UPLOADED", 2), row.drop(1))
        assertEquals(listOf(row[0], row[0]), db.exec("SELECT track_id FROM lorvidor_track_point").map { it[0] })
    }

    @Test
    fun discardsATrackWithFewerThanTwoPoints() {
        val track = tracks.acceptOrder(db.config, order("A1"), "D1", "王大明")
        tracks.uploadLocationPoint(db.config, track, 25.0, 121.0, null, null, null, null, 1_000)
        // Discarding a one-point track removes the track and its point, so the order no longer
        // counts as having a track.
        tracks.discardEmptyTrack(db.config, track)
        assertEquals(emptyList<Any>(), db.exec("SELECT * FROM lorvidor_track"))
        assertEquals(emptyList<Any>(), db.exec("SELECT * FROM lorvidor_track_point"))
        assertNull(tracks.findExistingDispatchTrack(db.config, order("A1"), "D1"))
    }
}
