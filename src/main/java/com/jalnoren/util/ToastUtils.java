/*
 * Both methods show a toast through the app-level context, so a toast does not depend on an
 * activity being open.
 */
package com.jalnoren.util;

import android.widget.Toast;

import com.jalnoren.app.App;

/**
 * Shows short messages to the user: show for information, warn for a warning (kept longer on
 * screen). Call on the main thread.
 */
public class ToastUtils {

    public static void show(String message) {
        Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
    }

    public static void warn(String message) {
        Toast.makeText(App.get(), message, Toast.LENGTH_LONG).show();
    }
}
