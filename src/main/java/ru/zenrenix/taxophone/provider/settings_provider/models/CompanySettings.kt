package ru.zenrenix.taxophone.provider.settings_provider.models

import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType

/** The taxi company's settings, as its server gives them. */
class CompanySettings(
    val zones: List<Zone> = emptyList(),
    val dispatcherPhone: String? = null,
    val minZoom: Int = 0,
    val maxZoom: Int = 0,
    val crewSelectionAllowed: Boolean = false,
    val autoSearchAllowed: Boolean = false,
    val phoneMask: String? = null,
    val phonePrefix: String? = null,
    val smsConfirmation: Boolean = true,
    /** "required", "optional" or "off" */
    val email: String? = null,
    val crewTypes: List<CrewType> = emptyList()
) {
    /** A service zone: a polygon. */
    class Zone(val points: List<OrderPoint> = emptyList())
}
