/*
 * Runs a foreground Android service that takes GPS and network fixes and, while an active track is
 * stored, saves each to LocalTrackStore and sends it as a current-location snapshot through
 * TrackRepository. onCreate builds the stores and repository that later callbacks use, and
 * onStartCommand either stops tracking or posts the notification and registers listeners. Live and
 * last-known fixes both pass through recordLocation, where two volatile flags let one local write
 * and one upload run at a time. Stopping removes the listeners, the notification and the service.
 */
package com.lorvidor.mobile.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import com.lorvidor.mobile.R
import com.lorvidor.mobile.data.ActiveTrackStore
import com.lorvidor.mobile.data.DbConfigStore
import com.lorvidor.mobile.data.LocalTrackPoint
import com.lorvidor.mobile.data.LocalTrackStore
import com.lorvidor.mobile.data.model.ActiveTrack
import com.lorvidor.mobile.data.repository.TrackRepository
import com.lorvidor.mobile.data.sql.SqlConnectionFactory
import kotlin.concurrent.thread

class LocationTrackingService : Service(), LocationListener {
  private lateinit var locationManager: LocationManager
  private lateinit var activeTrackStore: ActiveTrackStore
  private lateinit var configStore: DbConfigStore
  private lateinit var localTrackStore: LocalTrackStore
  private lateinit var trackRepository: TrackRepository
  /**
   * Set before a local write thread starts and cleared when it ends, even after a failed write.
   */
  @Volatile
  private var saving = false
  /**
   * Guards the remote upload separately, so a slow upload does not hold back local writes.
   */
  @Volatile
  private var uploadingCurrentLocation = false

  override fun onCreate() {
    super.onCreate()
    locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    activeTrackStore = ActiveTrackStore(this)
    configStore = DbConfigStore(this)
    localTrackStore = LocalTrackStore(this)
    trackRepository = TrackRepository(SqlConnectionFactory())
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // ACTION_STOP ends tracking without going foreground; any other start, including a sticky
    // restart's null intent, starts tracking.
    if (intent?.action == ACTION_STOP) {
      stopTracking()
      return START_NOT_STICKY
    }
    // The notification is posted before startTracking, which may stop the service at once if
    // permission is missing.
    startForeground(NOTIFICATION_ID, buildNotification("GPS 軌跡本機記錄中"))
    startTracking()
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    stopTracking()
    super.onDestroy()
  }

  override fun onLocationChanged(location: Location) {
    recordLocation(location)
  }

  private fun recordLocation(location: Location) {
    // If no active track is stored for the company and driver held in the active_track
    // preferences, the fix is discarded.
    val track = activeTrackStore.load(activeTrackStoreCompany(), activeTrackStoreDriver()) ?: return
    val point = LocalTrackPoint(
      sequenceNo = 0,
      latitude = location.latitude,
      longitude = location.longitude,
      speed = if (location.hasSpeed()) location.speed else null,
      bearing = if (location.hasBearing()) location.bearing else null,
      accuracy = if (location.hasAccuracy()) location.accuracy else null,
      altitude = if (location.hasAltitude()) location.altitude else null,
      recordedAtMillis = if (location.time > 0L) location.time else System.currentTimeMillis(),
    )
    // Points arriving while a previous write is still running are skipped.
    if (!saving) {
      saving = true
      thread {
        // runCatching swallows store failures, so the flag is cleared in every case.
        runCatching {
          localTrackStore.addPoint(track, point)
        }
        saving = false
      }
    }
    if (!uploadingCurrentLocation) {
      uploadingCurrentLocation = true
      thread {
        runCatching {
          // Uploads the same values as the local point; failures are swallowed so the flag is
          // still cleared.
          trackRepository.updateCurrentLocationSnapshot(
            config = configStore.load(),
            activeTrack = track,
            latitude = point.latitude,
            longitude = point.longitude,
            speed = point.speed,
            bearing = point.bearing,
            accuracy = point.accuracy,
            recordedAtMillis = point.recordedAtMillis,
          )
        }
        uploadingCurrentLocation = false
      }
    }
  }

  override fun onProviderEnabled(provider: String) = Unit

  override fun onProviderDisabled(provider: String) = Unit

  @Deprecated("Deprecated in Java")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

  private fun startTracking() {
    // Fine or coarse permission is enough; without either, no listener is registered and the
    // service stops itself.
    if (!hasLocationPermission()) {
      Toast.makeText(this, "尚未授權定位，無法記錄軌跡", Toast.LENGTH_LONG).show()
      stopSelf()
      return
    }
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    // Record the most recent last-known fix before live updates arrive.
    providers
      .mapNotNull { provider ->
        if (!locationManager.isProviderEnabled(provider)) null
        else runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
      }
      .maxByOrNull { it.time }
      ?.let(::recordLocation)
    // Each enabled provider is registered separately, so with both on, this service gets fixes
    // from each, limited by the minimum interval and distance in the companion object.
    providers.forEach { provider ->
      if (locationManager.isProviderEnabled(provider)) {
        // A provider whose registration throws is skipped without affecting the other.
        runCatching {
          locationManager.requestLocationUpdates(
            provider,
            LOCATION_INTERVAL_MS,
            LOCATION_DISTANCE_M,
            this,
          )
        }
      }
    }
  }

  private fun stopTracking() {
    // Runs for ACTION_STOP and again from onDestroy; an error while removing the listener is
    // ignored.
    runCatching { locationManager.removeUpdates(this) }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun hasLocationPermission(): Boolean {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
  }

  private fun buildNotification(text: String): Notification {
    return Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_map)
      .setContentTitle("搬家達人派車系統")
      .setContentText(text)
      .setOngoing(true)
      .build()
  }

  private fun createNotificationChannel() {
    // IMPORTANCE_LOW keeps the ongoing notification silent.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "軌跡記錄",
      NotificationManager.IMPORTANCE_LOW,
    )
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
      .createNotificationChannel(channel)
  }

  private fun activeTrackStoreCompany(): String =
    getSharedPreferences("active_track", MODE_PRIVATE).getString("comp", "").orEmpty()

  private fun activeTrackStoreDriver(): String =
    getSharedPreferences("active_track", MODE_PRIVATE).getString("driver_no", "").orEmpty()

  companion object {
    const val ACTION_STOP = "com.lorvidor.mobile.tracking.STOP"
    private const val CHANNEL_ID = "lorvidor_tracking"
    private const val NOTIFICATION_ID = 2101
    private const val LOCATION_INTERVAL_MS = 15_000L
    private const val LOCATION_DISTANCE_M = 10f
  }
}
