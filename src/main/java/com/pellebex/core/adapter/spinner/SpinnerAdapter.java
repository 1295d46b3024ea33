/*
 * Shows a list of strings in a spinner, treating the item at position 0 as a prompt and
 * highlighting the position given to setSelectedPosition. Both the closed view and each dropdown
 * row go through manageDropdown, which limits the text to one line and sets the colours.
 */
package com.pellebex.core.adapter.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pellebex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Kept so getCount reads the same list the superclass displays.
     */
    private ArrayList<String> objects;
    private int selectedPosition;
    private WeakReference<Context> weakContext;

    public SpinnerAdapter(Context context, ArrayList<String> objects) {
        super(context, R.layout.view_spinner_dropdown_item, objects);
        this.weakContext = new WeakReference<>(context);
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);
        manageDropdown(itemView, position);
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getDropDownView(position, convertView, parent);
        manageDropdown(itemView, position);
        return itemView;
    }

    private void manageDropdown(View itemView, int position) {
        TextView tvItem = (TextView) itemView;
        tvItem.setMaxLines(1);
        // Position 0 is checked first, so it keeps the prompt look even when it is also the
        // selected position. Since selectedPosition starts at 0, no other row is highlighted until
        // setSelectedPosition is called.
        if (position == 0) {
            tvItem.setTextColor(weakContext.get().getResources().getColor(android.R.color.darker_gray));
            tvItem.setBackgroundColor(weakContext.get().getResources().getColor(R.color.white));
        } else if (position == selectedPosition) {
            tvItem.setTextColor(weakContext.get().getResources().getColor(R.color.black));
            tvItem.setBackgroundColor(weakContext.get().getResources().getColor(R.color.gray));
        } else {
            tvItem.setTextColor(weakContext.get().getResources().getColor(R.color.black));
            tvItem.setBackgroundColor(weakContext.get().getResources().getColor(R.color.white));
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

}
