package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

/**
 * Replacement for ru.tinkoff.decoro, which isn't served here: a mask that puts the digits of its
 * input into its digit places, between its fixed characters, with the members that the app calls.
 * A fixed character that the input repeats takes it; input past the last place is dropped.
 */
public class MaskImpl {
    private final Slot[] m_slots;
    private String m_text = "";

    private MaskImpl(Slot[] slots) {
        m_slots = slots;
    }

    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots);
    }

    /**
     * Puts the input before the digits the mask holds; gives how many characters it took.
     */
    public int insertFront(CharSequence input) {
        String digits = m_text.replaceAll("\\D", "");
        String text = input + digits;
        StringBuilder out = new StringBuilder();
        int next = 0;
        int end = 0;
        for (Slot slot : m_slots) {
            while (next < text.length() && !slot.isHardcoded() && !slot.accepts(text.charAt(next))) {
                next++;
            }
            if (next >= text.length()) {
                break;
            }
            if (slot.isHardcoded()) {
                out.append(slot.getValue());
                if (slot.accepts(text.charAt(next))) {
                    next++;
                }
            } else {
                out.append(text.charAt(next++));
                end = out.length();
            }
        }
        m_text = out.substring(0, end);
        return Math.min(next, input.length());
    }

    @Override
    public String toString() {
        return m_text;
    }
}
