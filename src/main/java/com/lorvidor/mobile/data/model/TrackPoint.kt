/*
 * One recorded coordinate with its sequence number; timestamp text may be null.
 */
package com.lorvidor.mobile.data.model

data class TrackPoint(
    val sequenceNo: Int,
    val latitude: Double,
    val longitude: Double,
    val recordedAtText: String?
)
