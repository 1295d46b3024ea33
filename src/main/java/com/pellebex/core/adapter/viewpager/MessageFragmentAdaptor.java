/*
 * Supplies the two tabs of a view pager, inbox then sent, creating each page's fragment on request
 * and taking its title from a string resource by position.
 */
package com.pellebex.core.adapter.viewpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pellebex.R;
import com.pellebex.app.fragments.MessageInboxFragment;
import com.pellebex.app.fragments.MessageSentFragment;

public class MessageFragmentAdaptor extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    /**
     * Indexed by page position; with getCount at 2, only the first two entries are ever read.
     */
    private int[] tabTitles = new int[]{R.string.inbox_text, R.string.sent_text, R.string.compose_text};
    private Context context;

    public MessageFragmentAdaptor(FragmentManager fm, Context context) {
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
                // Each fragment gets its 1-based page number.
                return MessageInboxFragment.newInstance(position + 1);
            case 1:
                return MessageSentFragment.newInstance(position + 1);
            default:
                break;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(tabTitles[position]);
    }

}
