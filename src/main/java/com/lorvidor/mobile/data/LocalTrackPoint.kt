/*
 * One recorded location sample; absent sensor readings are null, and sequenceNo orders points
 * within a track.
 */
package com.lorvidor.mobile.data

data class LocalTrackPoint(
    val sequenceNo: Int,
    val latitude: Double,
    val longitude: Double,
    val speed: Float?,
    val bearing: Float?,
    val accuracy: Float?,
    val altitude: Double?,
    val recordedAtMillis: Long
)
