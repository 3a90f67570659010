package ru.tinkoff.decoro.slots;

/** Stands in for decoro's PredefinedSlots (ru.tinkoff.decoro:decoro, which no registry serves). */
public class PredefinedSlots {

    /** One slot taking any character. */
    public static final Slot[] SINGLE_SLOT = {Slot.any()};
}
