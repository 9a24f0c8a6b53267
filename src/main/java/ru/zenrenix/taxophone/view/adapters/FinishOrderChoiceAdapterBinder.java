/*
 * Static helper that sets a FinishOrderChoiceAdapter's context field from outside the adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class FinishOrderChoiceAdapterBinder {
    public static void setContext(FinishOrderChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}
