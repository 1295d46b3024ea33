/*
 * Serves a spinner of eight rows: a placeholder prompt at position 0 and, at positions 1 to 7,
 * formatted dates counting back from the day the adapter was built. The strings passed to the
 * constructor go to ArrayAdapter, but the count and the item text come from this class instead.
 * Dates come from a single Calendar that is shifted in place on each lookup. manageDropdown
 * colours each row from its position and the selected position.
 */
package com.pellebex.core.adapter.spinner;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pellebex.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarSpinnerAdapter extends ArrayAdapter<String> {
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private static final int mDayCount = 8;
    private Calendar mCalendar;
    /**
     * Position whose date mCalendar currently holds; starting at 1 matches the freshly created
     * calendar.
     */
    private int mLastRequestedDay = 1;
    private int selectedPosition;
    private WeakReference<Context> weakContext;

    public CalendarSpinnerAdapter(Context context, ArrayList<String> objects) {
        super(context, R.layout.view_spinner_dropdown_item, objects);
        this.weakContext = new WeakReference<>(context);
        this.mCalendar = Calendar.getInstance();
    }

    @Override
    public int getCount() {
        return CalendarSpinnerAdapter.mDayCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Nullable
    @Override
    public String getItem(int position) {
        if (position == 0) {
            return weakContext.get().getResources().getString(R.string.select_date);
        } else {
            // Shifts by the difference from the last requested position instead of resetting, so
            // position p always lands p minus 1 days before the start day. For example, from the
            // start, getItem(3) adds 1 minus 3 = -2 days, and a following getItem(2) adds 3 minus
            // 2 = +1, leaving the calendar one day back.
            mCalendar.add(Calendar.DAY_OF_YEAR, (mLastRequestedDay - position));
            mLastRequestedDay = position;
            return mDateFormat.format(mCalendar.getTimeInMillis());
        }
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
        return getView(position, convertView, parent);
    }

    private void manageDropdown(View itemView, int position) {
        TextView tvItem = (TextView) itemView;
        tvItem.setMaxLines(1);
        // The placeholder row keeps gray text whatever is selected, while the chosen row gets a
        // gray background.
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
