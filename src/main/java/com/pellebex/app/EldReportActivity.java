/*
 * Shows the ELD report layout, with the toolbar's navigation button set to close this screen and
 * return to the one beneath it.
 */
package com.pellebex.app;

import android.os.Bundle;
import android.view.View;

import com.pellebex.R;

/**
 * ELD report screen, opened from the HOS options page.
 */
public class EldReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eld_report);
        activity = this;
    }

    @Override
    protected void onResume() {
        disableNavigationToggle();
        // Set on every resume, just before the superclass's own onResume runs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        super.onResume();
    }
}
