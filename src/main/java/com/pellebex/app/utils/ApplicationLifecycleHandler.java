/*
 * Records the most recently resumed activity in a static field that code without a reference to
 * any screen can read.
 */
package com.pellebex.app.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the activity in front, for the services that talk to the screen. ZDDriverApplication
 * registers it.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public static Activity currentActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Not cleared on pause or stop, so a backgrounded activity stays current until another one
        // resumes or it is destroyed.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity is cleared, so destroying an older activity leaves a newer
        // resumed one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
