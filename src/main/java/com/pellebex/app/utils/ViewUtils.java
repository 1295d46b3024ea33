/*
 * Static helpers for screens. One hides the soft keyboard for an activity's window. The other lets
 * a list scroll inside a scrolling parent by taking the parent's interception away for the length
 * of a touch.
 */
package com.pellebex.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

public class ViewUtils {

    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        // hideSoftInputFromWindow needs a window token, so with nothing focused the decor view
        // stands in, because it always belongs to the activity's window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lets a list inside a scrolling parent scroll itself: while a finger is on the list, the
     * parent may not take the gesture.
     */
    public static void enableNestedListScrolling(ListView listView) {
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Every action but up or cancel keeps the parent from intercepting. Up and cancel
                // hand interception back, so the parent can scroll again once the finger leaves
                // the list.
                v.getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
                        && action != MotionEvent.ACTION_CANCEL);
                // Returning false leaves the event unconsumed, so the list still scrolls and takes
                // clicks in its own way.
                return false;
            }
        });
    }
}
