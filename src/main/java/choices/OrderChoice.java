package choices;

/**
 * A ready answer of the feedback on a ride ("Careful driving"), by its text's resource; equal by
 * the text.
 */
public class OrderChoice {
    private final int m_title;
    private boolean m_selected;

    public OrderChoice(int title) {
        m_title = title;
    }

    public OrderChoice(int title, boolean selected) {
        m_title = title;
        m_selected = selected;
    }

    public int getTitle() {
        return m_title;
    }

    public boolean isSelected() {
        return m_selected;
    }

    public void setSelected(boolean selected) {
        m_selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OrderChoice && ((OrderChoice) obj).m_title == m_title;
    }

    @Override
    public int hashCode() {
        return m_title;
    }
}
