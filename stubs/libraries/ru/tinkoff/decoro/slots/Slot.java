package ru.tinkoff.decoro.slots;

/**
 * Stands in for decoro's Slot (ru.tinkoff.decoro:decoro, which no registry serves): one position of a mask,
 * either a fixed character or a place for input (a digit or any character).
 */
public class Slot {

    private final Character hardcodedValue;
    private final boolean digitsOnly;

    private Slot(Character hardcodedValue, boolean digitsOnly) {
        this.hardcodedValue = hardcodedValue;
        this.digitsOnly = digitsOnly;
    }

    public static Slot hardcoded(char value) {
        return new Slot(value, false);
    }

    public static Slot digit() {
        return new Slot(null, true);
    }

    public static Slot any() {
        return new Slot(null, false);
    }

    public boolean isHardcoded() {
        return hardcodedValue != null;
    }

    public Character getValue() {
        return hardcodedValue;
    }

    public boolean accepts(char input) {
        return !isHardcoded() && (!digitsOnly || Character.isDigit(input));
    }
}
