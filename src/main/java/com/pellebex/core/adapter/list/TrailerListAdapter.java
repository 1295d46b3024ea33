/*
 * Binds attached trailers to rows that show a name and a remove button. Every button gets the
 * screen's single listener. The row's ViewHolder, tagged on the row view, holds the name view and
 * the position the row shows now, so the listener can find the trailer.
 */
package com.pellebex.core.adapter.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.core.models.TrailerModel;

import java.util.ArrayList;

/**
 * The attached trailers, each with a remove button. The button's click goes to the screen's
 * listener, which reads the row's position from the ViewHolder tagged on the button's parent.
 */
public class TrailerListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<TrailerModel> trailerModels;
    private final View.OnClickListener onClickListener;

    public TrailerListAdapter(Activity activity, ArrayList<TrailerModel> trailerModels, View.OnClickListener onClickListener) {
        this.activity = activity;
        this.trailerModels = trailerModels;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return trailerModels.size();
    }

    @Override
    public TrailerModel getItem(int position) {
        return trailerModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return trailerModels.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.trailer_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.trailer_item_name);
            // The listener is attached only when a row is inflated; recycled rows keep it.
            convertView.findViewById(R.id.remove_trailer).setOnClickListener(onClickListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The position is set on every bind, because a recycled row's holder still holds the
        // position of the row it showed before.
        viewHolder.position = position;
        viewHolder.name.setText(trailerModels.get(position).getName());
        return convertView;
    }

    public static class ViewHolder {
        /**
         * Public so the screen's listener can read which trailer to remove.
         */
        public int position;
        TextView name;
    }
}
