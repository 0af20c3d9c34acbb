/*
 * Registers a back callback with an API 33 or later OnBackInvokedDispatcher at default priority,
 * as a static helper that has no instances.
 */
package compat;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Back callback registration for API 33 and above. */
public final class BackInvokedCompat {
    private BackInvokedCompat() {
    }

    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
