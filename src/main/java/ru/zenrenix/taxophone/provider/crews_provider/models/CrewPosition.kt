package ru.zenrenix.taxophone.provider.crews_provider.models

import com.google.android.gms.maps.model.LatLng
import java.util.Calendar

/**
 * One reported position of a crew, queued for the map. The duration is how long the car took from
 * here to the next reported position, and so how long the map animates that leg.
 */
class CrewPosition(
    var latLng: LatLng?,
    val time: Calendar?,
    /** The car's course in degrees as the crew reported it; -1 when it reported none. */
    private val course: Float = -1f,
    val duration: Long = 0
) {
    var remainingDuration: Long = 0
    var animationStart: Long = 0

    fun isValid(): Boolean = latLng != null && time != null

    /** The course reported on arrival at the next position, or -1 when there is none. */
    fun getCourseTo(next: CrewPosition): Float = if (next.course >= 0) next.course else -1f

    fun isSameLocation(other: CrewPosition): Boolean = latLng == other.latLng
}
