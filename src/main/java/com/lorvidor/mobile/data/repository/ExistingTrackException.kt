/*
 * Signals that a dispatch order already has a track record, and carries that record's id.
 */
package com.lorvidor.mobile.data.repository

class ExistingTrackException(val trackId: Long) : IllegalStateException("派車單已存在軌跡紀錄 #$trackId")
