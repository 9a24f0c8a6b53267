package ru.tinkoff.decoro.slots;

import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;

/**
 * Part of the replacement for ru.tinkoff.decoro (see MaskImpl): ready-made masks.
 */
public class PredefinedSlots {
    public static final Slot[] RUS_PHONE_NUMBER = new UnderscoreDigitSlotsParser().parseSlots("+7 (___) ___-__-__");
}
