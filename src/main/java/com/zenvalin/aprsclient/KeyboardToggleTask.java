/*
 * A Runnable with two jobs chosen by mode. Mode 0 treats the stored callback as the MainActivity
 * and shows the beacon-sent toast, passing the flag. Any other mode treats the callback as a View
 * and raises the soft keyboard for it. In the keyboard path, a true flag first tries a window
 * insets controller. The input method manager is the fallback when no controller is found or the
 * flag is false.
 */
package com.zenvalin.aprsclient;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class KeyboardToggleTask implements Runnable {
    public final boolean flag;
    public final int mode;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement that interface. run
     * casts it to the type the mode needs.
     */
    public final KeyEvent.Callback view;

    public KeyboardToggleTask(KeyEvent.Callback callback, boolean flag, int mode) {
        this.mode = mode;
        this.view = callback;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WindowInsetsControllerCompat controller;
        switch (this.mode) {
            case 0:
                MainActivity_BeaconingKt.showBeaconSentToastNow((MainActivity) this.view, this.flag);
                return;
            default:
                View view = (View) this.view;
                // With the flag false, the insets path is skipped and only showSoftInput is used.
                if (this.flag) {
                    // Below API 30 (Android R), a compat controller is built from the hosting
                    // activity's window rather than taken from the view.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Walk the context wrappers up to the hosting activity's window
                        Context context = view.getContext();
                        // Unwraps ContextWrapper layers, such as a theme wrapper around the
                        // activity, until an Activity is found. A context that is not a
                        // ContextWrapper gives no controller.
                        while (true) {
                            if (context instanceof ContextWrapper) {
                                if (context instanceof Activity) {
                                    Window window = ((Activity) context).getWindow();
                                    if (window != null) {
                                        controller = new WindowInsetsControllerCompat(window, view);
                                        break;
                                    }
                                    // An activity with no window also gives null, which sends
                                    // control to the fallback.
                                    controller = null;
                                    break;
                                } else {
                                    context = ((ContextWrapper) context).getBaseContext();
                                }
                            } else {
                                controller = null;
                                break;
                            }
                        }
                    } else {
                        // API 30 and up: the compat helper returns the controller of the view's
                        // window, or null when the view has none.
                        controller = ViewCompat.getWindowInsetsController(view);
                    }
                    if (controller != null) {
                        // Returning here skips the fallback, so the keyboard is requested only
                        // once.
                        controller.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                // The fallback path. SHOW_IMPLICIT marks the request as not explicitly made by the
                // user.
                ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }
}
