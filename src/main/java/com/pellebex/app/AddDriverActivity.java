/*
 * Shows the add-driver form and nothing more; on each resume the toolbar's navigation button is
 * set to close the screen instead of acting as a navigation toggle.
 */
package com.pellebex.app;

import android.os.Bundle;
import android.view.View;

import com.pellebex.R;

public class AddDriverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_driver);
        // Keeps a reference in the inherited activity field, which the base-class code works with.
        activity = this;
    }

    @Override
    protected void onResume() {
        disableNavigationToggle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        super.onResume();
    }
}
