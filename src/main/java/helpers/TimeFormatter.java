package helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times of day as the app shows them.
 */
public class TimeFormatter {

    public static String formatTime(Date time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time);
    }
}
