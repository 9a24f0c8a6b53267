package fg;

/**
 * A message that a panel of the ride screen hands to the screen to show.
 */
public class MessageInfo {
    private final String m_text;

    public MessageInfo(String text) {
        m_text = text;
    }

    public String getText() {
        return m_text;
    }
}
