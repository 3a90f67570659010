package ru.zenrenix.taxophone.provider.auth_provider.helpers

import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser

object PhoneNumbersHelper {

    // The server marks a digit of its phone mask with '#', the mask parser with '_'
    const val PHONE_MASK_SLOT_TARGET = '#'
    const val PHONE_MASK_SLOT_REPLACEMENT = '_'

    fun format(mask: String, phone: String): String {
        val slots = PhoneNumberUnderscoreSlotsParser().parseSlots(
            mask.replace(PHONE_MASK_SLOT_TARGET, PHONE_MASK_SLOT_REPLACEMENT)
        )

        val phoneMask = MaskImpl.createTerminated(slots)
        phoneMask.insertFront(phone)

        return phoneMask.toString()
    }
}
