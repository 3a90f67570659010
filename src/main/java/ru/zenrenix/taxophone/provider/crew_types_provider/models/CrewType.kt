package ru.zenrenix.taxophone.provider.crew_types_provider.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication

class CrewType(
    val id: Int = 0,
    val name: String? = null,
    /** Offered for a while only; once an order of it is cancelled, the selection goes back to a default. */
    val isTemporary: Boolean = false
) {
    companion object {
        /** The car drawn on the map for crews of this type. */
        @JvmStatic
        fun getIcon(crewType: CrewType?): Bitmap =
            BitmapFactory.decodeResource(TaxophoneApplication.getInstance().resources, R.drawable.crew_car)
    }
}
