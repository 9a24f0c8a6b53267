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

    public Position getPosition() {
        return m_position;
    }

    public void setPosition(Position position) {
        m_position = position;
    }

    /**
     * Stands the panel at the state's position.
     */
    public void setState(State state) {
        if (state == State.COLLAPSE) {
            m_position = Position.BOTTOM_POSITION;
        } else if (state == State.EXPANDED) {
            m_position = Position.TOP_POSITION;
        } else if (state == State.PRE_SCREEN) {
            m_position = Position.PRE_POSITION;
        } else {
            m_position = Position.MAIN_POSITION;
        }
    }
}
