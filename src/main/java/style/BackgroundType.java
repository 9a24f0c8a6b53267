package style;

/**
 * Background look of a top bar.
 */
public enum BackgroundType {
    WHITE,
    ACCENT,
    SECONDARY_ACCENT,
    DARK_TRANSPARENT,
    CLEAR
}
