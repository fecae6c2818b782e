/*
 * Exercises the home page end to end against a seeded database with a saved session for D1. It
 * covers the order search filters and accepting an order, with and without location permission
 * granted. It feeds fixes to the started service, then covers overwriting an existing track,
 * discarding a one-point track, and stopping, uploading and viewing a track in history. Tests wait
 * on visible text or store state, because work() and the service finish on other threads.
 */
package com.lorvidor.mobile.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.lorvidor.mobile.StandIn
import com.lorvidor.mobile.data.ActiveTrackStore
import com.lorvidor.mobile.data.LocalTrackStore
import com.lorvidor.mobile.data.LoginSession
import com.lorvidor.mobile.data.LoginSessionStore
import com.lorvidor.mobile.tracking.LocationTrackingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTrackingTest {
    private val db = StandIn().apply { seed() }
    private val app = RuntimeEnvironment.getApplication()
    private val local = LocalTrackStore(app)

    @After
    fun stop() = db.server.stop()

    private fun loggedIn(): Screen {
        // A saved session makes onCreate open the home page directly.
        LoginSessionStore(app).save(LoginSession("甲公司", "D1", "王大明"))
        return Screen(db)
    }

    private fun accept(screen: Screen, sendNo: String): Long {
        // Granting fine location before accepting makes acceptOrder start the service at once,
        // which record() then picks up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.click("查詢派車單")
        screen.waitFor("接單 $sendNo")
        screen.click("接單 $sendNo")
        // A zero local count shows acceptOrder's success callback has redrawn the page.
        screen.waitFor("本機點數：0")
        return ActiveTrackStore(app).load("甲公司", "D1")!!.trackId
    }

    /** Starts the service as the system would, then feeds it fixes 20 s and about 110 m apart. */
    private fun record(screen: Screen, trackId: Long, fixes: Int) {
        // nextStartedService returns the intent MainActivity started, so a missing start fails
        // here; building the service from that intent runs it as the system would.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, started.component!!.className)
        Robolectric.buildService(LocationTrackingService::class.java, started).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        repeat(fixes) { i ->
            manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 25.0 + i * 0.001
                longitude = 121.5
                // time and elapsedRealtimeNanos both advance 20 s per fix, which gives the 20
                // seconds shown in history for two points.
                time = 1_000_000L + i * 20_000
                elapsedRealtimeNanos = (i + 1) * 20_000_000_000L
            })
            screen.waitFor { local.pointCount(trackId) == i + 1 }
            Thread.sleep(200) // the service skips a fix while its previous write is finishing
        }
        // The page's count changes only on a redraw, so this tap makes the new total visible.
        screen.click("更新點數")
    }

    @Test
    fun searchesOrdersByDateKeywordAndStatus() {
        val screen = loggedIn()
        screen.type("派車起日 yyyyMMdd", "20261202")
        screen.click("查詢派車單")
        screen.waitFor("接單 A2")
        // Only A2 is dated on or after 20261202; A1 is earlier and B1 belongs to another driver.
        assertTrue(screen.shows("20261205-A2 陳宅\n台中 → 台南\n接單時間：未接單"))
        assertFalse(screen.shows("接單 A1") || screen.shows("接單 B1"))

        screen.type("派車起日 yyyyMMdd", "")
        screen.type("關鍵字", "新北")
        screen.click("查詢派車單")
        screen.waitFor("接單 A1")
        assertFalse(screen.shows("接單 A2"))

        screen.type("關鍵字", "")
        screen.views().filterIsInstance<android.widget.Spinner>()[0].setSelection(1) // ACCEPTED
        // Nothing has been accepted yet, so the ACCEPTED filter finds no orders.
        screen.click("查詢派車單")
        screen.waitFor("查無派車單")
    }

    @Test
    fun acceptsAnOrderAsksForLocationAndRecords() {
        val screen = loggedIn()
        screen.click("查詢派車單")
        screen.waitFor("接單 A1")
        screen.click("接單 A1")
        screen.waitFor("本機點數：0")
        // Permission is not granted yet in this test, so accepting requests it instead of starting
        // the service.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen.activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals(listOf("RECORDING", "D1"), db.exec("SELECT track_status, send_drvno FROM lorvidor_track").single())
        val trackId = ActiveTrackStore(app).load("甲公司", "D1")!!.trackId
        assertEquals(LocalTrackStore.STATUS_RECORDING, local.loadTrack(trackId)!!.localStatus)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Calling the result handler with request code 1 and a grant starts the service, which
        // record() then takes.
        screen.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        record(screen, trackId, 2)
        assertTrue(screen.shows("20261201-A1 林家\n台北 → 新北\n本機點數：2"))

        screen.restart()
        // After a restart the count is reread from local storage, so it still shows 2.
        assertTrue(screen.shows("本機點數：2"))
    }

    @Test
    fun acceptingAnOrderWithATrackAsksBeforeOverwriting() {
        val screen = loggedIn()
        val first = accept(screen, "A1")
        record(screen, first, 2)
        // Stopping a two-point track completes it and lists it under pending uploads.
        screen.click("停止記錄")
        screen.waitFor("上傳 #$first")
        screen.click("接單 A1")
        screen.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The message is the existing-track exception's text followed by the overwrite question.
        assertEquals("派車單已存在軌跡紀錄 #$first，要覆蓋並重新記錄嗎？", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.waitFor { ActiveTrackStore(app).load("甲公司", "D1") != null }
        // The overwrite reuses the track id, resets the local count to 0 and removes the old
        // pending upload.
        assertEquals(first, ActiveTrackStore(app).load("甲公司", "D1")!!.trackId)
        screen.waitFor("本機點數：0")
        assertFalse(screen.shows("上傳 #$first"))
        // The log holds the accept, the completion and the overwrite, in that order.
        assertEquals(listOf("ACCEPT_ORDER", "COMPLETE_TRACK", "OVERWRITE_TRACK"), db.exec("SELECT action_name FROM lorvidor_sync_log ORDER BY log_id").map { it[0] })
    }

    @Test
    fun stoppingATrackWithOnePointDiscardsIt() {
        val screen = loggedIn()
        val trackId = accept(screen, "A2")
        // One point is fewer than the two a distance needs, so stopping discards the track both
        // locally and on the server.
        record(screen, trackId, 1)
        screen.click("停止記錄")
        screen.waitFor("沒有記錄中的軌跡")
        // The stop reaches the service as an ACTION_STOP intent.
        assertEquals(LocationTrackingService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertNull(local.loadTrack(trackId))
        assertEquals(emptyList<Any>(), db.exec("SELECT * FROM lorvidor_track"))
    }

    @Test
    fun stopsUploadsAndShowsTheTrackInHistory() {
        val screen = loggedIn()
        val trackId = accept(screen, "A1")
        record(screen, trackId, 2)
        screen.click("停止記錄")
        // The pending entry shows the track id, send date and number, customer and local point
        // count.
        screen.waitFor("#$trackId 20261201-A1 林家：2 點")
        assertEquals("COMPLETED", db.exec("SELECT track_status FROM lorvidor_track").single()[0])
        assertNull(ActiveTrackStore(app).load("甲公司", "D1"))

        screen.click("上傳 #$trackId")
        // Waits until both the button and the busy text are gone, so the upload's callback has
        // run.
        screen.waitFor { !screen.shows("上傳 #$trackId") && !screen.shows("處理中…") }
        assertEquals(listOf("UPLOADED", 2), db.exec("SELECT track_status, point_count FROM lorvidor_track").single())
        assertEquals(LocalTrackStore.STATUS_UPLOADED, local.loadTrack(trackId)!!.localStatus)

        screen.click("查詢歷史軌跡")
        screen.waitFor("#$trackId 20261201-A1 UPLOADED")
        // Worked numbers: the two fixes are 0.001° of latitude apart, about 111.2 m, and 20 s
        // apart in time.
        assertTrue(screen.shows("2 點，111.2 公尺，20 秒"))
        screen.click("#$trackId 20261201-A1 UPLOADED")
        screen.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val points = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString().lines()
        // Only the text before the two spaces is compared, because the recorded time depends on
        // the time zone.
        assertEquals(listOf("1. 25.0, 121.5", "2. 25.001, 121.5"), points.map { it.substringBefore("  ") })
    }
}
