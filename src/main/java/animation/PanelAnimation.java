package animation;

/**
 * One step of an order form's panel transition: what runs when the step is played.
 */
public class PanelAnimation {
    private final Runnable m_action;

    public PanelAnimation(Runnable action) {
        m_action = action;
    }

    public void play() {
        m_action.run();
    }
}
