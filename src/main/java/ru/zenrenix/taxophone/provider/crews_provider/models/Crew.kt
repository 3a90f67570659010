package ru.zenrenix.taxophone.provider.crews_provider.models

/** A car with its driver. Crews are the same crew when their ids are. */
class Crew(
    val id: Int = 0,
    val car: String? = null,
    val phone: String? = null,
    val crewTypeId: Int = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    /** Degrees; -1 when not known. */
    val course: Float = -1f
) {
    override fun equals(other: Any?): Boolean = other is Crew && other.id == id

    override fun hashCode(): Int = id
}
