package ru.tinkoff.decoro.slots;

/**
 * Part of the replacement for ru.tinkoff.decoro (see MaskImpl): one place of a mask, either a
 * fixed character or a place for a digit.
 */
public class Slot {
    private final char m_value;
    private final boolean m_hardcoded;

    private Slot(char value, boolean hardcoded) {
        m_value = value;
        m_hardcoded = hardcoded;
    }

    public static Slot digit() {
        return new Slot('_', false);
    }

    public static Slot hardcoded(char value) {
        return new Slot(value, true);
    }

    public boolean isHardcoded() {
        return m_hardcoded;
    }

    public char getValue() {
        return m_value;
    }

    public boolean accepts(char c) {
        return m_hardcoded ? c == m_value : Character.isDigit(c);
    }
}
