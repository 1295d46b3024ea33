/*
 * Shows trailers as check boxes that a name search can narrow. filteredModels is what the list
 * shows; at first it is the same list as trailerModels, and each filter result replaces it.
 * Filtering never copies or changes the models, so each isSelected flag is the same whether its
 * trailer is shown or hidden.
 */
package com.pellebex.core.adapter.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import com.pellebex.R;
import com.pellebex.core.models.TrailerModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * All trailers as check boxes, filtered by name. Positions are those of the filtered rows; the
 * selection is kept on the models.
 */
public class SelectTrailersListAdapter extends BaseAdapter implements Filterable {

    private final Activity activity;
    private final ArrayList<TrailerModel> trailerModels;
    /**
     * Not final, because publishResults swaps it for each new result list.
     */
    private ArrayList<TrailerModel> filteredModels;

    public SelectTrailersListAdapter(Activity activity, ArrayList<TrailerModel> trailerModels) {
        this.activity = activity;
        this.trailerModels = trailerModels;
        this.filteredModels = trailerModels;
    }

    @Override
    public int getCount() {
        return filteredModels.size();
    }

    @Override
    public TrailerModel getItem(int position) {
        return filteredModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return filteredModels.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox checkBox = (CheckBox) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.select_trailer_item, parent, false));
        TrailerModel trailerModel = filteredModels.get(position);
        checkBox.setText(trailerModel.getName());
        // getView sets no check listener; it only shows the model's flag.
        checkBox.setChecked(trailerModel.isSelected());
        return checkBox;
    }

    /**
     * Every selected trailer, shown or filtered out.
     */
    public ArrayList<TrailerModel> getSelectedList() {
        ArrayList<TrailerModel> selectedList = new ArrayList<>(0);
        // The full list is read, not filteredModels, so a search never drops a selection.
        for (TrailerModel trailerModel : trailerModels) {
            if (trailerModel.isSelected()) {
                selectedList.add(trailerModel);
            }
        }
        return selectedList;
    }

    @Override
    public Filter getFilter() {
        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread, so filteredModels changes only on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or blank query becomes "", and every name contains "", so every named
                // trailer shows. A query of " Ab " becomes "ab" and matches a trailer named
                // "Flatbed AB2".
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                ArrayList<TrailerModel> result = new ArrayList<>(0);
                for (TrailerModel trailerModel : trailerModels) {
                    // A trailer without a name never shows while a filter is applied.
                    if (trailerModel.getName() != null && trailerModel.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                        result.add(trailerModel);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                filterResults.count = result.size();
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always puts an ArrayList of trailers in
                // values.
                filteredModels = (ArrayList<TrailerModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
