/*
 * Carries a track's identity, driver, vehicle, route and acceptance fields together with
 * localStatus and pointCount.
 */
package com.lorvidor.mobile.data

import com.lorvidor.mobile.data.model.ActiveTrack

data class LocalTrack(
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
    val acceptedAtText: String?,
    val localStatus: String,
    val pointCount: Int
) {
    /**
     * Copies the eleven fields ActiveTrack shares one to one and drops localStatus and pointCount,
     * so a round trip through ActiveTrackStore loses those two.
     */
    fun toActiveTrack(): ActiveTrack = ActiveTrack(
        trackId = trackId,
        comp = comp,
        sendDate = sendDate,
        sendNo = sendNo,
        driverNo = driverNo,
        driverName = driverName,
        carNo = carNo,
        customerName = customerName,
        fromAddress = fromAddress,
        toAddress = toAddress,
        acceptedAtText = acceptedAtText
    )
}
