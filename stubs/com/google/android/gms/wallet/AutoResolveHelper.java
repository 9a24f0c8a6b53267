package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Pay's AutoResolveHelper (see PaymentsClient): opens the payment sheet, an
 * intent that nothing here answers, for the activity's result.
 */
public class AutoResolveHelper {

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(PaymentsClient.ACTION_PAYMENT_SHEET), requestCode);
    }
}
