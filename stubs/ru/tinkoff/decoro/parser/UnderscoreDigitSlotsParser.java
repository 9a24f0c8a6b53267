package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

/**
 * Part of the replacement for ru.tinkoff.decoro (see MaskImpl): reads a mask in which each
 * underscore is a place for a digit and every other character stays as it is.
 */
public class UnderscoreDigitSlotsParser {

    public Slot[] parseSlots(CharSequence mask) {
        Slot[] slots = new Slot[mask.length()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = mask.charAt(i) == '_' ? Slot.digit() : Slot.hardcoded(mask.charAt(i));
        }
        return slots;
    }
}
