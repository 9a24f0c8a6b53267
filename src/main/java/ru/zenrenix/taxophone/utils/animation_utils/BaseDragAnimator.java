package ru.zenrenix.taxophone.utils.animation_utils;

/**
 * The position and the state of a panel that the user drags up and down.
 */
public class BaseDragAnimator {

    /** Where the panel stands. */
    public enum Position { NONE, PRE_POSITION, MAIN_POSITION, TOP_POSITION, BOTTOM_POSITION }

    /** The state that the panel moves to. */
    public enum State { PRE_SCREEN, MAIN_SCREEN, EXPANDED, COLLAPSE }

    private Position m_position = Position.NONE;
    private State m_state = State.MAIN_SCREEN;

    public Position getPosition() {
        return m_position;
    }

    public void setPosition(Position position) {
        m_position = position;
    }

    public State getState() {
        return m_state;
    }

    public void setState(State state) {
        m_state = state;
    }
}
