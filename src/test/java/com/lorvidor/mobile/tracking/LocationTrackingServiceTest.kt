/*
 * Starts LocationTrackingService under Robolectric with fine location granted and an active track
 * saved in both stores. It feeds the service one GPS fix and checks that the fix is stored in
 * LocalTrackStore as point 1 of that track. After idling the main looper, the test polls the store
 * for up to five seconds, since the point may not be stored yet when idle returns.
 */
package com.lorvidor.mobile.tracking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.lorvidor.mobile.data.ActiveTrackStore
import com.lorvidor.mobile.data.LocalTrackStore
import com.lorvidor.mobile.data.model.ActiveTrack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    @Test
    fun recordsAFixAsTheActiveTracksFirstPoint() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val track = ActiveTrack(5, "C1", "20261201", "001", "D1", "王", null, null, null, null, null)
        ActiveTrackStore(app).save(track)
        val store = LocalTrackStore(app)
        store.saveRecordingTrack(track) // as MainActivity does on accepting, before the service starts

        Robolectric.buildService(LocationTrackingService::class.java, Intent(app, LocationTrackingService::class.java))
            .create().startCommand(0, 1)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.04
            longitude = 121.56
            time = 1_000L
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // Idling the main looper runs queued callbacks, including delivery of the simulated fix.
        shadowOf(Looper.getMainLooper()).idle()

        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 20 ms until a point appears or the five seconds pass; single() below then
        // fails if nothing, or more than one point, was stored.
        while (store.pointCount(5) == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val point = store.loadPoints(5).single()
        assertEquals(Triple(1, 25.04, 121.56), Triple(point.sequenceNo, point.latitude, point.longitude))
    }
}
