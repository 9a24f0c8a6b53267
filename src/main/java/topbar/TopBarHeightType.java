package topbar;

/**
 * Height of a top bar.
 */
public enum TopBarHeightType {
    NORMAL,
    SMALL
}
