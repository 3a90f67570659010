package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

/**
 * Stands in for decoro's PhoneNumberUnderscoreSlotsParser (ru.tinkoff.decoro:decoro, which no registry serves):
 * reads a mask such as "+7 (___) ___-__-__", where '_' is a digit and every other character is fixed.
 */
public class PhoneNumberUnderscoreSlotsParser {

    private static final char SLOT_STUB = '_';

    public Slot[] parseSlots(CharSequence rawMask) {
        if (rawMask == null || rawMask.length() == 0)
            throw new IllegalArgumentException("The mask is empty");

        Slot[] slots = new Slot[rawMask.length()];
        for (int i = 0; i < rawMask.length(); i++) {
            char c = rawMask.charAt(i);
            slots[i] = c == SLOT_STUB ? Slot.digit() : Slot.hardcoded(c);
        }
        return slots;
    }
}
