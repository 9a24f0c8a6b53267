package dialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Calls go through the phone's dialer: the number is shown there, ready to call.
 */
public class PhoneDialer {

    public static void call(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }
}
