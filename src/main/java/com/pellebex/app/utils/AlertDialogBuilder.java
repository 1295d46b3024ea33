/*
 * Builds and shows a two-button AlertDialog with an optional title and message, and hands each
 * button press to an EventListener. It keeps the shown dialog so its button words can be changed
 * afterwards.
 */
package com.pellebex.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pellebex.R;

/**
 * A two-button alert. The button words can be changed after show(), on the dialog already shown.
 */
public class AlertDialogBuilder {

    /**
     * Null until show(); each show() replaces it with a new dialog.
     */
    public AlertDialog alertDialog;
    private final Activity activity;
    private String title;
    private String message;

    public AlertDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public AlertDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialog show(final EventListener eventListener) {
        // The dialog is not cancelable, so back presses and outside taps don't close it. Only the
        // two buttons do, and the listener has to dismiss the dialog itself.
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventListener.listenPositiveEvent(dialog);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eventListener.listenNegativeEvent(dialog);
                    }
                })
                .create();
        alertDialog.show();
        return alertDialog;
    }

    public void setPositiveButtonText(String text) {
        // Works only after show(), because before that alertDialog is null. ZoneProActivity calls
        // it right after show to turn OK into its yes text.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(text);
    }

    public void setNegativeButtonText(String text) {
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(text);
    }

    public boolean isShowing() {
        // False before any show() as well as after dismissal.
        return alertDialog != null && alertDialog.isShowing();
    }

    public interface EventListener {
        void listenPositiveEvent(DialogInterface dialogInterface);

        void listenNegativeEvent(DialogInterface dialogInterface);
    }
}
