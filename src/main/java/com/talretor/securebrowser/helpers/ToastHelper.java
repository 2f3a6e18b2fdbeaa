/*
 * Toast requests from any thread are posted to the main looper, where the toast is built and
 * shown. The one-context-less overload passes null, which sends the call to the application
 * instance.
 */
package com.talretor.securebrowser.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talretor.securebrowser.vpn.TalretorVPNApplication;

/**
 * Shows toasts from any thread; without a context the application's is used.
 */
public class ToastHelper {

    public static void showToast(String message, int duration) {
        showToast(null, message, duration);
    }

    public static void showToast(Context context, final String message, final int duration) {
        // The application context keeps the posted Runnable from holding a caller's Activity until
        // the main thread runs it.
        final Context toastContext = context != null ? context.getApplicationContext() : TalretorVPNApplication.getInstance();
        if (toastContext == null) {
            return;
        }
        // Posting happens even from the main thread, so the toast always appears after the current
        // message finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(toastContext, message, duration).show();
            }
        });
    }
}
