/*
 * Holds one dispatch order; only comp, sendDate and sendNo are non-null, while customer, route,
 * memos, driver and acceptance text may be null.
 */
package com.lorvidor.mobile.data.model

data class DispatchOrder(
    val comp: String,
    val sendDate: String,
    val sendNo: String,
    val customerNo: String?,
    val tel: String?,
    val contact: String?,
    val customerName: String?,
    val fromAddress: String?,
    val toAddress: String?,
    val memo1: String?,
    val memo2: String?,
    val memo3: String?,
    val driverNo: String?,
    val driverName: String?,
    val carNo: String?,
    val acceptedAtText: String?
)
