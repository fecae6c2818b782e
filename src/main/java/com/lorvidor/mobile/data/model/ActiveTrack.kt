/*
 * Immutable value pairing a track id with order fields, driver and route; nullable fields may be
 * absent.
 */
package com.lorvidor.mobile.data.model

data class ActiveTrack(
    val trackId: Long,
    val comp: String,
    val sendDate: String,
    val sendNo: String,
    val driverNo: String,
    val driverName: String?,
    val carNo: String?,
    val customerName: String?,
    val fromAddress: String?,
    val toAddress: String?,
    val acceptedAtText: String?
)
