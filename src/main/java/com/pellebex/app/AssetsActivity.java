/*
 * Shows the current vehicle and the attached trailers, and lets the user change the vehicle, add a
 * trailer, attach more trailers, or remove one. The vehicle comes from the local vehicle store
 * using the id saved in preferences, and the trailers are every locally stored trailer marked as
 * selected. Removing a trailer clears its selected flag in the local store at once, reloads the
 * list, and sets a flag that makes a Save action appear in the menu. Save passes the current
 * trailer list to BaseActivityEvents.updateTrailerList. Vehicle changes can be blocked by an
 * application-wide setting, which grays out the button and shows an alert instead of opening the
 * picker.
 */
package com.pellebex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.AlertDialogBuilder;
import com.pellebex.core.adapter.list.TrailerListAdapter;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.db.repositories.VehicleRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;

public class AssetsActivity extends BaseActivity implements View.OnClickListener {

    private ListView shipmentsListView, trailerListView;
    private TrailerRepo trailerRepo;
    private VehicleModel vehicleModel;
    private ArrayList<TrailerModel> trailerModels;
    /**
     * Stays false until a trailer is removed; it decides whether onCreateOptionsMenu shows the
     * Save item.
     */
    private boolean trailerListModified = false;
    /**
     * Read once in initView from the application, and checked both for the button colour and on
     * each click.
     */
    private boolean shouldBlockVehicleSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets);
        activity = this;
        trailerRepo = new TrailerRepo(activity);
        initView();

    }

    @Override
    protected void onResume() {
        try {
            VehicleRepo vehicleRepo = new VehicleRepo(activity);
            // The vehicle is looked up by the id saved under "VehicleId", so a missing vehicle
            // leads to the "assign vehicle" state below.
            vehicleModel = vehicleRepo.getRecord(null, "id=?", new String[]{String.valueOf(new PrefsConfig().getLongValue("VehicleId"))}, null);
            if (vehicleModel != null) {
                ((Button) findViewById(R.id.change_vehicle_button)).setText(getString(R.string.change_vehicle_text));
                ((TextView) findViewById(R.id.vehicle_name)).setText(vehicleModel.getName());
            } else {
                ((Button) findViewById(R.id.change_vehicle_button)).setText(getString(R.string.assign_vehicle_text));
                ((TextView) findViewById(R.id.vehicle_name)).setText(getString(R.string.no_vehicle_text));
            }
            // This must run before the adapter is set because it reloads trailerModels, which the
            // adapter on the next line displays.
            updateTrailersText();
            // A new adapter is built on each resume so trailers attached or added on other screens
            // show up on return.
            trailerListView.setAdapter(new TrailerListAdapter(activity, trailerModels, this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    private void updateTrailersText() {
        try {
            // Only trailers whose is_selected column is 1 count as attached.
            trailerModels = trailerRepo.getRecords(null, "is_selected=1", null, null);
            String trailerNames = "";
            for (TrailerModel trailerModel : trailerModels) {
                // Each name gets a trailing ", ", so the names "A" and "B" build "A, B, ".
                trailerNames += trailerModel.getName() + ", ";
            }
            // The check skips an empty list, where there is nothing to trim; otherwise the final
            // two characters are cut, so "A, B, " becomes "A, B".
            if (trailerNames.length() > 0) {
                trailerNames = trailerNames.substring(0, trailerNames.length() - 2);
            }
            ((TextView) findViewById(R.id.attached_trailers)).setText(trailerNames);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The Save item appears only after a removal, and invalidateOptionsMenu in onClick makes
        // the menu rebuild and run this check.
        if (trailerListModified)
            menu.findItem(R.id.add_driver).setVisible(true).setTitle(getString(R.string.save_text));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_driver)
            BaseActivityEvents.updateTrailerList(activity, trailerModels);
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        shouldBlockVehicleSelection = ZDDriverApplication.Companion.shouldBlockVehicleSelection();

        trailerListView = (ListView) findViewById(R.id.trailer_list_view);

        // The color filter only grays the button; it stays clickable so onClick can show the
        // alert.
        if (shouldBlockVehicleSelection) {
            ((Button)findViewById(R.id.change_vehicle_button)).getBackground().setColorFilter(
                    getResources().getColor(R.color.gray_darker), PorterDuff.Mode.SRC_ATOP);
        }

        findViewById(R.id.change_vehicle_button).setOnClickListener(this);
        findViewById(R.id.add_trailer_button).setOnClickListener(this);
        findViewById(R.id.attach_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_vehicle_button:
                // When vehicle selection is blocked, the alert replaces the vehicle picker and the
                // switch ends here.
                if (shouldBlockVehicleSelection) {
                    alertNoVehicleChange();
                    break;
                }
                startActivity(new Intent(activity, SelectVehicleActivity.class));
                break;
            case R.id.add_trailer_button:
                startActivity(new Intent(activity, AddTrailerActivity.class));
                break;
            case R.id.attach_button:
                startActivity(new Intent(activity, SelectTrailersActivity.class));
                break;
            // Each remove button in the list rows also calls this listener; the row is the
            // button's parent, and its tag holds the ViewHolder with the row position.
            case R.id.remove_trailer:
                try {
                    TrailerListAdapter.ViewHolder viewHolder = (TrailerListAdapter.ViewHolder) ((View) view.getParent()).getTag();
                    TrailerModel trailerModel = trailerModels.get(viewHolder.position);
                    trailerModel.setSelected(false);
                    // The cleared flag is written to the local store right away, so the trailer
                    // stays detached even if the user leaves without saving.
                    trailerRepo.update(trailerModel, "id=?", new String[]{String.valueOf(trailerModel.getId())});
                    trailerModels.remove(trailerModel);
                    ((BaseAdapter) trailerListView.getAdapter()).notifyDataSetChanged();
                    trailerListModified = true;
                    // This reloads trailerModels from the store, where the removed trailer is no
                    // longer selected, and refreshes the names text.
                    updateTrailersText();
                    trailerListView.setAdapter(new TrailerListAdapter(activity, trailerModels, this));
                    // The menu is rebuilt so the Save item appears now that trailerListModified is
                    // true.
                    invalidateOptionsMenu();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    private void alertNoVehicleChange() {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity);
        // The alert has only a positive button: that button closes the dialog, and the negative
        // button is hidden right after show returns the dialog.
        alertDialogBuilder.setMessage(getString(R.string.alert_no_vehicle_change)).
                show(new AlertDialogBuilder.EventListener() {
                    @Override
                    public void listenPositiveEvent(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }

                    @Override
                    public void listenNegativeEvent(DialogInterface dialogInterface) {

                    }
                }).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        alertDialogBuilder.setPositiveButtonText(getString(R.string.ok_text));

    }

}
