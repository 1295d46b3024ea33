/*
 * Hosts a tabbed message screen: a ViewPager filled by MessageFragmentAdaptor and linked to a
 * TabLayout, with the toolbar's add_driver item shown under the compose text. Inbox refreshes are
 * either run at once on the visible inbox fragment or recorded as a pending
 * "REFRESH_INBOX_MESSAGE_LIST" preference flag, and onDestroy clears both refresh flags.
 */
package com.pellebex.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.pellebex.R;
import com.pellebex.app.fragments.MessageInboxFragment;
import com.pellebex.core.adapter.viewpager.MessageFragmentAdaptor;
import com.pellebex.core.models.MessageModel;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.List;

public class MessageActivity extends BaseActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hos);

        activity = this;
        viewPager = findViewById(R.id.viewpager);
        // The adapter gets this activity's support fragment manager, so the pages are this
        // activity's own fragments, which updateMessageList later looks up.
        viewPager.setAdapter(new MessageFragmentAdaptor(getSupportFragmentManager(), activity));
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        // The tabs are built from the pager's adapter, so tab count and titles follow
        // MessageFragmentAdaptor.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.add_driver)
                .setVisible(true)
                .setTitle(getString(R.string.compose_text));

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The pending-refresh flags are dropped on exit, so a later visit does not start with a
        // leftover refresh request.
        new PrefsConfig().remove("REFRESH_INBOX_MESSAGE_LIST");
        new PrefsConfig().remove("REFRESH_SENT_MESSAGE_LIST");
        super.onDestroy();
    }

    /**
     * Only the first fragment held by the manager is checked. If it is the inbox fragment and
     * visible, the list reloads now; in any other case only the preference flag is set. At least
     * one fragment must be attached, because element 0 is read directly.
     */
    public void updateMessageList(MessageModel messageModel){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        Fragment listFragment = fragments.get(0);
        if (listFragment instanceof MessageInboxFragment && listFragment.getUserVisibleHint()){
            ((MessageInboxFragment) listFragment).getMessageList();
        } else {
            new PrefsConfig().setBooleanValue("REFRESH_INBOX_MESSAGE_LIST", true);
        }
    }
}
