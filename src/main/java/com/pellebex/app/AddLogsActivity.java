/*
 * Shows the log-entry form with two spinners: a status spinner with fixed choices and a date
 * spinner that starts empty. Both report selections to this activity, which passes each chosen
 * index to the matching adapter so the adapter can track the current choice.
 */
package com.pellebex.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pellebex.R;
import com.pellebex.core.adapter.spinner.CalendarSpinnerAdapter;
import com.pellebex.core.adapter.spinner.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class AddLogsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    private SpinnerAdapter stateAdapter;
    private CalendarSpinnerAdapter dateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_logs);
        activity = this;
        initView();
    }

    private void initView() {
        Spinner statusSpinner = (Spinner) findViewById(R.id.status_spinner);
        Spinner dateSpinner = (Spinner) findViewById(R.id.date_spinner);
        ArrayList<String> states = new ArrayList<String>();
        // Index 0 is the "Select Status" prompt and index 1 is the only real choice, so a
        // selection of 1 means "General".
        states.addAll(Arrays.asList("Select Status", "General"));
        stateAdapter = new SpinnerAdapter(this, states);
        statusSpinner.setAdapter(stateAdapter);
        // The date list starts with no entries, so this spinner has nothing to pick until its
        // adapter gets data.
        dateAdapter = new CalendarSpinnerAdapter(this, new ArrayList<>(0));
        dateSpinner.setAdapter(dateAdapter);
        // Both spinners share this activity as listener, so onItemSelected must tell them apart by
        // view id.
        statusSpinner.setOnItemSelectedListener(this);
        dateSpinner.setOnItemSelectedListener(this);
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

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Any view id other than the status spinner falls to the date adapter; this is correct
        // only while the date spinner is the only other spinner registered.
        if (adapterView.getId() == R.id.status_spinner) {
            stateAdapter.setSelectedPosition(i);
        } else {
            dateAdapter.setSelectedPosition(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
