package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

/**
 * Stands in for decoro's MaskImpl (ru.tinkoff.decoro:decoro, which no registry serves): fills a mask's slots with
 * input and gives the formatted text. Input that matches a fixed character is taken by it, input that fits no slot
 * is dropped, and a terminated mask cuts what goes past its last slot.
 */
public class MaskImpl {

    private final Slot[] slots;
    private final Character[] values;
    private int end;

    private MaskImpl(Slot[] slots) {
        this.slots = slots;
        this.values = new Character[slots.length];
    }

    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots);
    }

    /** Inserts the input at the front of an empty mask. */
    public void insertFront(CharSequence input) {
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int slot = end;
            while (slot < slots.length && slots[slot].isHardcoded() && slots[slot].getValue() != c)
                slot++;
            if (slot == slots.length)
                break;
            if (slots[slot].isHardcoded() || slots[slot].accepts(c)) {
                if (!slots[slot].isHardcoded())
                    values[slot] = c;
                end = slot + 1;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < end; i++)
            text.append(slots[i].isHardcoded() ? slots[i].getValue() : values[i]);
        return text.toString();
    }
}
