/*
 * Sorts LocalTrackPoint values in ascending sequenceNo order; compareValues puts a null sequenceNo
 * first.
 */
package com.lorvidor.mobile.data.repository

import com.lorvidor.mobile.data.LocalTrackPoint

private class SequenceNoComparator : Comparator<LocalTrackPoint> {
    override fun compare(a: LocalTrackPoint, b: LocalTrackPoint): Int = compareValues(a.sequenceNo, b.sequenceNo)
}
