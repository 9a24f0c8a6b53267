package colors;

/**
 * Colours with transparency.
 */
public class ColorAlpha {

    /**
     * The colour at the given opacity, in percent.
     */
    public static int withAlpha(int color, int percent) {
        return (color & 0x00FFFFFF) | (percent * 255 / 100 << 24);
    }
}
