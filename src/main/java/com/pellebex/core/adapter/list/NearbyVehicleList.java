/*
 * Binds vehicles to rows showing the name and a distance text. Every row shares the one click
 * listener from the screen, which tells rows apart by the view id set during binding.
 */
package com.pellebex.core.adapter.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.core.models.VehicleModel;

import java.util.ArrayList;

/**
 * The vehicles near the driver with their distance. A row's view id is its vehicle's id and its
 * click goes to the screen's listener.
 */
public class NearbyVehicleList extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<VehicleModel> vehicleModels;
    private final View.OnClickListener onClickListener;

    public NearbyVehicleList(Activity activity, ArrayList<VehicleModel> vehicleModels, View.OnClickListener onClickListener) {
        this.activity = activity;
        this.vehicleModels = vehicleModels;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return vehicleModels.size();
    }

    @Override
    public VehicleModel getItem(int position) {
        return vehicleModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return vehicleModels.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.nearby_vehicle_item, parent, false);
        VehicleModel vehicleModel = vehicleModels.get(position);
        ((TextView) row.findViewById(R.id.nearby_vehicle_name)).setText(vehicleModel.getName());
        ((TextView) row.findViewById(R.id.nearby_vehicle_distance)).setText(vehicleModel.getVehicleDistance() != null
                ? StringUtil.getDistanceUnit(vehicleModel.getVehicleDistance()) : "");
        // The long id is narrowed to int to serve as the view id.
        row.setId((int) vehicleModel.getId());
        // The one shared listener is set again on every bind, so a recycled row never keeps a
        // stale one.
        row.setOnClickListener(onClickListener);
        return row;
    }
}
