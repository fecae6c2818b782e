/*
 * Keeps at most one active track in a private SharedPreferences file and hands it back only to the
 * company and driver number it was saved for. save writes every field in one editor batch and
 * overwrites whatever track was stored before. load reads the fields back, and clear removes
 * everything in the file. A caller that sees null from load has no track for that company and
 * driver.
 */
package com.lorvidor.mobile.data

import android.content.Context
import com.lorvidor.mobile.data.model.ActiveTrack

class ActiveTrackStore(context: Context) {
    private val prefs = context.getSharedPreferences("active_track", Context.MODE_PRIVATE)

    fun load(company: String, driverNo: String): ActiveTrack? {
        // A missing key reads as 0, so both "nothing saved" and a stored id of zero or below lead
        // to null.
        val id = prefs.getLong(KEY_TRACK_ID, 0)
        if (id <= 0) return null
        // Company and driver number act as an ownership check: a track saved by one driver is
        // never returned to a different driver or company, even though it stays stored.
        if (prefs.getString(KEY_COMP, "") != company) return null
        if (prefs.getString(KEY_DRIVER_NO, "") != driverNo) return null

        return ActiveTrack(
            trackId = id,
            comp = prefs.getString(KEY_COMP, "") ?: "",
            sendDate = prefs.getString(KEY_SEND_DATE, "") ?: "",
            sendNo = prefs.getString(KEY_SEND_NO, "") ?: "",
            driverNo = prefs.getString(KEY_DRIVER_NO, "") ?: "",
            driverName = prefs.getString(KEY_DRIVER_NAME, null),
            carNo = prefs.getString(KEY_CAR_NO, null),
            customerName = prefs.getString(KEY_CUSTOMER_NAME, null),
            fromAddress = prefs.getString(KEY_FROM_ADDRESS, null),
            toAddress = prefs.getString(KEY_TO_ADDRESS, null),
            acceptedAtText = prefs.getString(KEY_ACCEPTED_AT, null)
        )
    }

    fun save(track: ActiveTrack) {
        // apply commits the in-memory copy at once and writes to disk in the background, so a load
        // right after save already sees the new values.
        prefs.edit()
            .putLong(KEY_TRACK_ID, track.trackId)
            .putString(KEY_COMP, track.comp)
            .putString(KEY_SEND_DATE, track.sendDate)
            .putString(KEY_SEND_NO, track.sendNo)
            .putString(KEY_DRIVER_NO, track.driverNo)
            .putString(KEY_DRIVER_NAME, track.driverName)
            .putString(KEY_CAR_NO, track.carNo)
            .putString(KEY_CUSTOMER_NAME, track.customerName)
            .putString(KEY_FROM_ADDRESS, track.fromAddress)
            .putString(KEY_TO_ADDRESS, track.toAddress)
            .putString(KEY_ACCEPTED_AT, track.acceptedAtText)
            .apply()
    }

    fun clear() {
        // Wipes every key in this file, so a later load returns null for any caller.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TRACK_ID = "track_id"
        const val KEY_COMP = "comp"
        const val KEY_SEND_DATE = "send_date"
        const val KEY_SEND_NO = "send_no"
        const val KEY_DRIVER_NO = "driver_no"
        const val KEY_DRIVER_NAME = "driver_name"
        const val KEY_CAR_NO = "car_no"
        const val KEY_CUSTOMER_NAME = "customer_name"
        const val KEY_FROM_ADDRESS = "from_address"
        const val KEY_TO_ADDRESS = "to_address"
        const val KEY_ACCEPTED_AT = "accepted_at"
    }
}
