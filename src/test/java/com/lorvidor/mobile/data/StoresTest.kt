/*
 * Checks the three on-device stores under Robolectric. It covers LocalTrackStore's per-track point
 * numbering and its recording, completed and uploaded states. It also checks that ActiveTrackStore
 * hands a track only to its own company and driver, and that DbConfigStore starts from defaults
 * and keeps edits across instances.
 */
package com.lorvidor.mobile.data

import com.lorvidor.mobile.data.model.ActiveTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun track(id: Long, driverNo: String = "D1") =
        ActiveTrack(id, "C1", "20261201", "001", driverNo, "王", "A-1", "客", "甲", "乙", "20261201-080000")

    /**
     * The 99 given as sequence number is not kept: addPoint numbers points itself, as the 1, 2
     * assertion below shows.
     */
    private fun point(lat: Double) = LocalTrackPoint(99, lat, 121.0, null, 1f, null, null, 1000L)

    @Test
    fun localTrackStoreNumbersPointsAndTracksUploads() {
        val store = LocalTrackStore(context)
        store.saveRecordingTrack(track(1))
        store.addPoint(track(1), point(25.0))
        store.addPoint(track(1), point(25.1))
        // Track 2 was never saved as recording, yet its point is stored and numbered from 1,
        // independently of track 1.
        store.addPoint(track(2), point(24.0))
        assertEquals(listOf(1, 2), store.loadPoints(1).map { it.sequenceNo })
        assertEquals(1, store.loadPoints(2).single().sequenceNo)
        assertNull(store.loadPoints(1).first().speed)

        // A track still recording is not pending; markCompleted makes it pending, and only for its
        // own driver.
        assertEquals(emptyList<LocalTrack>(), store.pendingUploadTracks("C1", "D1"))
        store.markCompleted(track(1))
        val pending = store.pendingUploadTracks("C1", "D1").single()
        assertEquals(1L to 2, pending.trackId to pending.pointCount)
        assertEquals(emptyList<LocalTrack>(), store.pendingUploadTracks("C1", "D2"))

        // Uploading keeps the track row but drops its points, so pointCount falls to 0.
        store.markUploaded(1)
        assertEquals(LocalTrackStore.STATUS_UPLOADED, store.loadTrack(1)!!.localStatus)
        assertEquals(0, store.pointCount(1))
        assertEquals(emptyList<LocalTrack>(), store.pendingUploadTracks("C1", "D1"))

        // deleteTrack removes both the track and its points.
        store.deleteTrack(2)
        assertNull(store.loadTrack(2))
        assertEquals(0, store.pointCount(2))
    }

    @Test
    fun activeTrackStoreRefusesAnotherDriversTrack() {
        val store = ActiveTrackStore(context)
        store.save(track(7))
        assertNull(store.load("C1", "D2"))
        assertNull(store.load("C2", "D1"))
        assertEquals(track(7), store.load("C1", "D1"))
        store.clear()
        assertNull(store.load("C1", "D1"))
    }

    @Test
    fun dbConfigStoreCopiesAssetDefaultsThenKeepsEdits() {
        // The first load gives the defaults; a fresh store instance then sees the saved edit, so
        // the values persist rather than living in one object.
        val first = DbConfigStore(context).load()
        assertEquals("localhost" to 1433, first.server to first.port)
        DbConfigStore(context).save(first.copy(server = "10.0.0.9", port = 1500))
        assertEquals(first.copy(server = "10.0.0.9", port = 1500), DbConfigStore(context).load())
    }
}
