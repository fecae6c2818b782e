/*
 * Immutable value holding one track's summary, with its identifiers, driver, vehicle, status,
 * timing, point count, distance and addresses; nullable fields may be absent.
 */
package com.lorvidor.mobile.data.model

data class TrackSummary(
    val trackId: Long,
    val comp: String,
    val sendDate: String,
    val sendNo: String,
    val driverNo: String,
    val driverName: String?,
    val carNo: String?,
    val status: String,
    val startedAtText: String?,
    val endedAtText: String?,
    val pointCount: Int,
    val totalDistanceMeters: Double?,
    val durationSeconds: Long?,
    val customerName: String?,
    val fromAddress: String?,
    val toAddress: String?
)
