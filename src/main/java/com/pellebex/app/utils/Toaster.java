/*
 * Shows a message as a toast through the application context, so callers need no Activity; one
 * method uses the short duration, the other the long one.
 */
package com.pellebex.app.utils;

import android.widget.Toast;

import com.pellebex.app.ZDDriverApplication;

public class Toaster {

    public static void showShortToast(String message) {
        Toast.makeText(ZDDriverApplication.Companion.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String message) {
        Toast.makeText(ZDDriverApplication.Companion.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
}
