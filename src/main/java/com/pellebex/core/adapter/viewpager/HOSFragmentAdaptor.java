/*
 * Supplies the four tabs of a view pager, in the order status, graph, logs and options, creating
 * each page's fragment on request and naming its tab from a string resource.
 */
package com.pellebex.core.adapter.viewpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pellebex.R;
import com.pellebex.app.fragments.HOSGraphFragment;
import com.pellebex.app.fragments.HOSLogFragment;
import com.pellebex.app.fragments.HOSOptionsFragment;
import com.pellebex.app.fragments.HOSStatusFragment;

public class HOSFragmentAdaptor extends FragmentPagerAdapter {
    final int PAGE_COUNT = 4;
    private int[] tabTitles = new int[]{R.string.status_text, R.string.graph_text, R.string.logs_text, R.string.options_text};
    private Context context;

    public HOSFragmentAdaptor(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Each fragment is given its 1-based page number.
                return HOSStatusFragment.newInstance(position + 1);
            case 1:
                return HOSGraphFragment.newInstance(position + 1);
            case 2:
                return HOSLogFragment.newInstance(position + 1);
            case 3:
                return HOSOptionsFragment.newInstance(position + 1);
            // Positions outside 0 to 3 yield null; the pager only asks for positions below
            // getCount.
            default:
                break;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title array is indexed by position, in the same order as the switch above.
        return context.getString(tabTitles[position]);
    }

}
