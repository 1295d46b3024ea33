/*
 * Gives the app's screens a shared frame: each subclass layout is wrapped inside a common home
 * layout with a toolbar and a navigation drawer, whose expandable menu is built from resource
 * arrays and routes picks to the matching screen or fragment. Three broadcast receivers,
 * registered in onCreate and unregistered in onDestroy, copy power, GPS and incoming-message
 * events into PrefsConfig flags or the foreground screen. Choosing the assets entry first gets a
 * device location, then requests vehicle details, stores the vehicle and its trailers locally and
 * opens the assets screen, or asks for confirmation on the vehicle selection screen. Drawer setup
 * runs in onPostCreate, after setContentView has placed the toolbar the drawer toggle needs.
 */
package com.pellebex.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pellebex.R;
import com.pellebex.app.utils.AlertDialogBuilder;
import com.pellebex.app.utils.ApplicationLifecycleHandler;
import com.pellebex.app.utils.GoogleLocationClient;
import com.pellebex.app.utils.ItemDialog;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.adapter.navigationdrawer.DrawerItem;
import com.pellebex.core.adapter.navigationdrawer.DrawerMenuAdaptor;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.MessageModel;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.core.models.response.VehicleDetailResponseModel;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.db.repositories.VehicleRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.NetConnections;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Each of the three receiver fields is created and registered in onCreate and unregistered in
     * onDestroy, so all must be non-null between those two calls.
     */
    private GpsLocationReceiver gpsLocationReceiver;
    /**
     * Frame inside the wrapping home layout that holds the subclass content; it is also the anchor
     * for the snackbar shown when drawer items are disabled.
     */
    private FrameLayout activityContainer;
    private PlugInControlReceiver plugInControlReceiver;
    private NotificationReceiver notificationReceiver;
    /**
     * Created only in setUpNav, which onPostCreate calls, so disableNavigationToggle and
     * onConfigurationChanged depend on that having run first.
     */
    public ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    /**
     * The current screen is identified through instanceof checks on this field, which decide the
     * highlighted drawer item and whether a pick starts a new activity or swaps a fragment; it is
     * also the context for dialogs, repositories and requests.
     */
    protected Activity activity;
    /**
     * Replaced on every enableMenuItems call; setGroupIndex and both list listeners swap its item
     * list in place and then notify it.
     */
    private DrawerMenuAdaptor drawerMenuAdaptor;
    protected Toolbar toolbar;
    protected Context mContext;
    /**
     * Holds the options menu from onCreateOptionsMenu; it stays null until the options menu is
     * first created.
     */
    protected Menu menu;
    /**
     * A new client is made on each getVehicleDetail call; onDestroy disconnects the latest one if
     * any was created.
     */
    private GoogleLocationClient googleLocationClient;

    /**
     * Swaps the drawer indicator for an up arrow and locks the drawer shut; because drawerToggle
     * comes from setUpNav, this must run after onPostCreate.
     */
    public void disableNavigationToggle() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setNavigationBarTitle(int resId) {
        getSupportActionBar().setTitle(getString(resId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes onCreateOptionsMenu run again on every resume, so the menu is rebuilt with the
        // three header items hidden.
        this.invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Goes through the setContentView override below, so this layout is inflated into the
        // container of a fresh home layout and the toolbar gets set as the action bar.
        setContentView(R.layout.activity_home);
        plugInControlReceiver = new PlugInControlReceiver();
        notificationReceiver = new NotificationReceiver();
        // One filter holds both power actions, so a single receiver tracks plugging in and
        // unplugging.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(plugInControlReceiver, filter);
        IntentFilter filter1 = new IntentFilter();
        // This custom action string must match the one that senders broadcast and the case label
        // in NotificationReceiver.
        filter1.addAction("com.pellebex.core.constants.Actions.MESSAGE_RECEIVED");
        registerReceiver(notificationReceiver, filter1);
        gpsLocationReceiver = new GpsLocationReceiver();
        registerReceiver(gpsLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The receivers only fire on later changes, so the current GPS and charger states are
        // written to prefs here at creation.
        updateLocation();
        new PrefsConfig().setBooleanValue("POWER_CONNECTED", isPowerConnected());
    }

    @Override
    public void setContentView(int activityContentId) {
        // The inflated root is cast to RelativeLayout, so the home layout's root view must be one;
        // it is inflated without a parent and attached by super.setContentView below.
        RelativeLayout baseActivityContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_home, null);
        activityContainer = baseActivityContainer.findViewById(R.id.mainContainerLayout);
        // attachToRoot is true, so the subclass content is added straight into the container
        // frame.
        getLayoutInflater().inflate(activityContentId, activityContainer, true);
        super.setContentView(baseActivityContainer);
        // Runs after super.setContentView because findViewById searches the content that call has
        // just installed.
        initToolbar();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Android throws IllegalArgumentException when asked to unregister a receiver that is not
        // registered, so these calls must stay paired with the registrations in onCreate.
        unregisterReceiver(plugInControlReceiver);
        unregisterReceiver(gpsLocationReceiver);
        unregisterReceiver(notificationReceiver);
        if (googleLocationClient != null)
            googleLocationClient.disconnectLocationClient();
    }

    /**
     * The drawer starts locked closed, so a swipe cannot open it and only the toolbar's navigation
     * icon does. The listener below unlocks it once it is open, so it can be swiped shut, and
     * locks it again when it closes.
     */
    private void setUpNav() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Set after the toggle is built, so this listener replaces the toggle's own click handling
        // for the toolbar navigation icon.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        drawerToggle.syncState();
        // Drawer items are enabled only while the "isMonitoring" pref is false; while monitoring,
        // taps show a snackbar instead of navigating.
        enableMenuItems(!new PrefsConfig().getBooleanValue("isMonitoring"));
    }

    /**
     * Rebuilds the whole drawer menu from resources, so any earlier selection is lost and then
     * restored by setSelectedMenuItem. The listeners capture isEnable, so changing it needs
     * another call to this method.
     */
    public void enableMenuItems(boolean isEnable) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.findViewById(R.id.rl_menu_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout row follows the same enable rule as the list items: it logs out when
                // enabled and shows a snackbar otherwise.
                if (isEnable)
                    BaseActivityEvents.logOutUser(activity);
                else
                    BaseActivityEvents.showSnackBar(activity, activityContainer);
            }
        });
        final ArrayList<DrawerItem> drawerItems = getNavItemsList();
        final ExpandableListView listView = navigationView.findViewById(R.id.drawer_menu_list);
        drawerMenuAdaptor = new DrawerMenuAdaptor(activity, isEnable, drawerItems);
        // This only posts work to the handler, so the selection is applied after the adapter has
        // been set below, even though the call comes first.
        setSelectedMenuItem();
        listView.setAdapter(drawerMenuAdaptor);
        setGroupListener(listView, isEnable, drawerItems);
        setChildListener(listView, isEnable, drawerItems);

    }

    /**
     * When enabled, a child tap marks only the child whose id matches as selected, across every
     * group, then navigates by that id and closes the drawer. Returning false keeps the list's
     * default child-click handling.
     */
    private void setChildListener(final ExpandableListView listView, final boolean isEnable, final ArrayList<DrawerItem> drawerItems) {
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                                        int groupPosition, int childPosition, long id) {
                if (isEnable) {
                    // Selection is matched by id, not position, because the help children carry
                    // the fixed ids 6, 7 and 8.
                    DrawerItem childDrawerItem = drawerItems.get(groupPosition).getChildDrawerItems().get(childPosition);
                    for (int i = 0; i < drawerItems.size(); i++) {
                        if (drawerItems.get(i).getChildDrawerItems() != null)
                            for (int j = 0; j < drawerItems.get(i).getChildDrawerItems().size(); j++) {
                                if (drawerItems.get(i).getChildDrawerItems().get(j).getId() == childDrawerItem.getId())
                                    drawerItems.get(i).getChildDrawerItems().get(j).setSelected(true);
                                else
                                    drawerItems.get(i).getChildDrawerItems().get(j).setSelected(false);
                            }
                    }
                    // changeGroupDrawerMenu calls setGroupIndex, which puts a fresh list with no
                    // child selected into the adapter, so setDrawerItems must come after it to
                    // bring back this list's child selection.
                    changeGroupDrawerMenu(childDrawerItem.getId());
                    drawerMenuAdaptor.setDrawerItems(drawerItems);
                    drawerMenuAdaptor.notifyDataSetChanged();
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                } else
                    BaseActivityEvents.showSnackBar(activity, activityContainer);
                return false;
            }
        });

    }

    /**
     * When enabled, the tapped group is selected, every other group is collapsed and deselected,
     * and their children are cleared. Returning false lets the list still expand or collapse the
     * tapped group.
     */
    private void setGroupListener(final ExpandableListView listView, final boolean isEnable, final ArrayList<DrawerItem> drawerItems) {
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (isEnable) {
                    DrawerItem drawerItem = drawerItems.get(groupPosition);
                    for (int i = 0; i < drawerItems.size(); i++) {
                        if (drawerItems.get(i).getId() == drawerItem.getId())
                            drawerItems.get(i).setSelected(true);
                        else {
                            listView.collapseGroup(i);
                            drawerItems.get(i).setSelected(false);
                            if (drawerItems.get(i).getChildDrawerItems() != null)
                                for (int j = 0; j < drawerItems.get(i).getChildDrawerItems().size(); j++) {
                                    drawerItems.get(i).getChildDrawerItems().get(j).setSelected(false);
                                }
                        }
                    }
                    changeGroupDrawerMenu(drawerItem.getId());
                    // The drawer closes only for groups without children, so a group such as help
                    // stays open and shows its child entries.
                    if (drawerMenuAdaptor.getChildrenCount(groupPosition) == 0) {
                        DrawerLayout drawer = findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                    }
                    drawerMenuAdaptor.notifyDataSetChanged();
                } else
                    BaseActivityEvents.showSnackBar(activity, activityContainer);
                return false;
            }
        });
    }

    /**
     * Top-level items get their index in the nav_name array as their id, so the array order must
     * match the ids used in changeGroupDrawerMenu and setSelectedMenuItem (0 through 4). The first
     * three help entries get the fixed ids 6, 7 and 8. A missing icon gives -1, while fewer than
     * three help names throws ArrayIndexOutOfBoundsException.
     */
    private ArrayList<DrawerItem> getNavItemsList() {
        final ArrayList<DrawerItem> drawerArrayList = new ArrayList<>();
        final TypedArray navMenu_icons = getResources().obtainTypedArray(R.array.nav_icons);
        String[] navMenu_names = getResources().getStringArray(R.array.nav_name);
        ArrayList<DrawerItem> help_items_list = new ArrayList<>();
        final TypedArray navMenu_help_icons = getResources().obtainTypedArray(R.array.nav_icons_help);
        final String[] navMenu_help_names = getResources().getStringArray(R.array.nav_help);
        DrawerItem drawerItem = new DrawerItem();
        drawerItem.setId(6);
        drawerItem.setItemIcon(navMenu_help_icons.getResourceId(0, -1));
        drawerItem.setItemName(navMenu_help_names[0]);
        help_items_list.add(drawerItem);
        DrawerItem drawerItem4 = new DrawerItem();
        drawerItem4.setId(7);
        drawerItem4.setItemIcon(navMenu_help_icons.getResourceId(1, -1));
        drawerItem4.setItemName(navMenu_help_names[1]);
        help_items_list.add(drawerItem4);
        DrawerItem drawerItem1 = new DrawerItem();
        drawerItem1.setId(8);
        drawerItem1.setItemIcon(navMenu_help_icons.getResourceId(2, -1));
        drawerItem1.setItemName(navMenu_help_names[2]);
        help_items_list.add(drawerItem1);
        for (int i = 0; i < navMenu_names.length; i++) {
            DrawerItem drawerItemIndex = new DrawerItem();
            drawerItemIndex.setId(i);
            drawerItemIndex.setItemIcon(navMenu_icons.getResourceId(i, -1));
            drawerItemIndex.setItemName(navMenu_names[i]);
            // The help children attach to whichever top-level name equals the help string,
            // ignoring case; every name that matches would share the same child list instance.
            if (navMenu_names[i].equalsIgnoreCase(getResources().getString(R.string.help))) {
                drawerItemIndex.setChildDrawerItems(help_items_list);
            }
            drawerArrayList.add(drawerItemIndex);
        }
        // The TypedArrays are recycled once their resource ids are read, as their API requires.
        navMenu_icons.recycle();
        navMenu_help_icons.recycle();
        return drawerArrayList;
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and the subclass's setContentView, so the drawer, navigation view
        // and toolbar already exist.
        setUpNav();
        drawerToggle.syncState();
        setSelectedMenuItem();
    }

    /**
     * Maps the current screen class to a drawer id, falling back to 0. QuickStartVideoActivity
     * maps to 8, which is a help child id; because setGroupIndex compares only top-level ids, 8
     * matches no group and every group ends up deselected.
     */
    private void setSelectedMenuItem() {
        // The Handler binds to the calling thread's looper, which is the main thread here, so the
        // runnable runs after the current work finishes.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                int pos = 0;
                if (activity instanceof ZoneProActivity)
                    pos = 0;
                else if (activity instanceof AssetsActivity)
                    pos = 1;
                else if (activity instanceof ProfileActivity)
                    pos = 2;
                else if (activity instanceof UploadStatusActivity)
                    pos = 3;
                else if (activity instanceof SettingsActivity)
                    pos = 4;
                else if (activity instanceof QuickStartVideoActivity)
                    pos = 8;
                setGroupIndex(pos);
            }
        });
    }

    /**
     * Builds a fresh item list in which only the group whose id equals pos is selected and no
     * child is; for example, pos 2 highlights the profile entry. It replaces the adapter's items
     * and invalidates the list.
     */
    public void setGroupIndex(int pos) {
        final ArrayList<DrawerItem> drawerItems = getNavItemsList();
        for (int i = 0; i < drawerItems.size(); i++) {
            if (drawerItems.get(i).getId() == pos)
                drawerItems.get(i).setSelected(true);
            else
                drawerItems.get(i).setSelected(false);
        }
        drawerMenuAdaptor.setDrawerItems(drawerItems);
        drawerMenuAdaptor.notifyDataSetInvalidated();
    }

    /**
     * Ids tied to a screen start that screen and finish the current one, unless it is already
     * showing. On the zone screen, ids 0, 6 and 7 swap fragments instead; otherwise 6 and 7 start
     * it with an extra flag that picks the live or diagnostic view. Id 1 starts no activity
     * directly: it needs a network connection, then goes through the vehicle-detail fetch. Id 5
     * and unknown ids do nothing.
     */
    private void changeGroupDrawerMenu(int pos) {
        setGroupIndex(pos);
        switch (pos) {
            case 0:
                if (!(activity instanceof ZoneProActivity))
                    startActivity(new Intent(activity, ZoneProActivity.class), true);
                else
                    ((ZoneProActivity) activity).setZoneProViewFragment();
                break;
            case 1:
                if (!(activity instanceof AssetsActivity)) {
                    // The stored VehicleId and a spinner from the application object are passed
                    // on; if the device is offline, the tap does nothing.
                    if (NetConnections.INSTANCE.isConnected(activity))
                        getVehicleDetail(new PrefsConfig().getLongValue("VehicleId"), ZDDriverApplication.Companion.getAppContext().createSpinner(activity));
                }
                break;
            case 2:
                if (!(activity instanceof ProfileActivity))
                    startActivity(new Intent(activity, ProfileActivity.class), true);
                break;
            case 3:
                if (!(activity instanceof UploadStatusActivity))
                    startActivity(new Intent(activity, UploadStatusActivity.class), true);
                break;
            case 4:
                if (!(activity instanceof SettingsActivity))
                    startActivity(new Intent(activity, SettingsActivity.class), true);
                break;
            case 6:
                if (!(activity instanceof ZoneProActivity)) {
                    Intent intent = new Intent(activity, ZoneProActivity.class);
                    intent.putExtra("isLiveViewToBeShow", true);
                    startActivity(intent, true);
                } else
                    ((ZoneProActivity) activity).setLiveViewFragment();
                break;
            case 7:
                if (!(activity instanceof ZoneProActivity)) {
                    Intent intent = new Intent(activity, ZoneProActivity.class);
                    intent.putExtra("isDiagnosticToBeShow", true);
                    startActivity(intent, true);
                } else
                    ((ZoneProActivity) activity).setDiagnosticFragment();
                break;
            case 8:
                openQuickStartVideoPopup();
                break;
            default:
                break;
        }

    }

    /**
     * Offers two videos, where position 0 is installation and 1 is overview. If the video screen
     * is already showing, only its source changes; otherwise it is started with the chosen URL as
     * the VIDEO_URL extra.
     */
    private void openQuickStartVideoPopup() {
        final ItemDialog.Item[] items
                = {new ItemDialog.Item(getString(R.string.zonepro_installation_vid_text), R.drawable.ic_play),
                new ItemDialog.Item(getString(R.string.zonepro_overview_vid_text), R.drawable.ic_play)};
        new ItemDialog(this, items, R.string.select_vid_title_text,
                new ItemDialog.ItemListener() {
                    @Override
                    public void onItemClick(int position) {
                        if (!(activity instanceof QuickStartVideoActivity)) {
                            Intent intent = new Intent(activity, QuickStartVideoActivity.class);
                            if (position == 0)
                                intent.putExtra("VIDEO_URL", "https://media.example/videos/ZonePro_Installation_960x540.mp4");
                            else if (position == 1)
                                intent.putExtra("VIDEO_URL", "https://media.example/videos/ZonePro_Overview__Video_1280x720.mp4");
                            startActivity(intent, true);
                        } else {
                            if (position == 0)
                                ((QuickStartVideoActivity) activity).setVideoSource("https://media.example/videos/ZonePro_Installation_960x540.mp4");
                            else if (position == 1)
                                ((QuickStartVideoActivity) activity).setVideoSource("https://media.example/videos/ZonePro_Overview__Video_1280x720.mp4");
                        }
                    }
                }).createDialog();
    }


    /**
     * When shouldFinish is true, the current screen is finished first so it leaves the back stack.
     * overridePendingTransition must directly follow startActivity to apply the custom enter and
     * exit animations.
     */
    protected void startActivity(Intent intent, boolean shouldFinish) {
        if (shouldFinish)
            activity.finish();
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the change on to the drawer toggle so its indicator stays in sync; this needs
        // setUpNav to have created the toggle.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // shut.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.header_menu, menu);
        // The three header actions start hidden; a subclass can show them later through the menu
        // field.
        menu.findItem(R.id.add_trailer).setVisible(false);
        menu.findItem(R.id.add_driver).setVisible(false);
        menu.findItem(R.id.close).setVisible(false);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings action is consumed. add_driver opens the add-driver screen from
        // ProfileActivity or the compose screen from MessageActivity, and any other item falls
        // through to super.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.add_driver) {
            if (activity instanceof ProfileActivity)
                activity.startActivity(new Intent(this, AddDriverActivity.class));
            else if (activity instanceof MessageActivity)
                activity.startActivity(new Intent(this, MessageComposeActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only closes the drawer; actual navigation happens in the expandable list's group and child
     * listeners.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * On a location-provider change, re-reads the GPS state into prefs and refreshes the bookmark
     * UI if the zone screen is in front.
     */
    public class GpsLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // matches treats the action constant as a regular expression rather than a literal
            // string.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)){
                updateLocation();
                updateBookMarkUI();
            }
        }
    }

    /**
     * Keeps the POWER_CONNECTED pref in step with the charger. A null or other action leaves the
     * flag alone, but the bookmark UI is still refreshed.
     */
    private class PlugInControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_POWER_CONNECTED)) {
                new PrefsConfig().setBooleanValue("POWER_CONNECTED", true);
            } else if (action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                new PrefsConfig().setBooleanValue("POWER_CONNECTED", false);
            }
            updateBookMarkUI();
        }
    }

    /**
     * Every live BaseActivity registers its own instance, so one broadcast reaches each screen;
     * the message is read from the MESSAGE extra as a serialized MessageModel.
     */
    public class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.pellebex.core.constants.Actions.MESSAGE_RECEIVED":
                    // Routing uses the foreground activity from ApplicationLifecycleHandler. Only
                    // the foreground MessageActivity's own receiver appends the message, so it is
                    // appended once however many screens are alive. Detail and compose screens set
                    // a flag so the inbox reloads later. Any other screen ignores the message.
                    if (ApplicationLifecycleHandler.currentActivity == BaseActivity.this && ApplicationLifecycleHandler.currentActivity instanceof MessageActivity) {
                        ((MessageActivity) ApplicationLifecycleHandler.currentActivity).updateMessageList((MessageModel) intent.getSerializableExtra("MESSAGE"));
                    } else if (ApplicationLifecycleHandler.currentActivity instanceof MessageDetailActivity || ApplicationLifecycleHandler.currentActivity instanceof MessageComposeActivity) {
                        new PrefsConfig().setBooleanValue("REFRESH_INBOX_MESSAGE_LIST", true);
                    }
                    break;
            }
        }
    }

    /**
     * Shows a one-button message dialog: the negative button is hidden right after show, and
     * either button just dismisses.
     */
    void showErrorDialog(String message) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder
                .setMessage(message)
                .show(new AlertDialogBuilder.EventListener() {
                    @Override
                    public void listenPositiveEvent(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }

                    @Override
                    public void listenNegativeEvent(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                })
                .getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        builder.setPositiveButtonText(getString(R.string.ok_text));
    }

    /**
     * Shows the spinner, asks for one location fix, and sends the vehicle-detail request only from
     * inside the location callback, so the request depends on that callback arriving. The client
     * is disconnected after the first fix, so later updates do not send repeat requests.
     */
    void getVehicleDetail(final long vId, final ProgressDialog progressDialog) {
        progressDialog.show();
        googleLocationClient = new GoogleLocationClient(this, new GoogleLocationClient.CurrentLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ZDDriverApplication.Companion.setCurrentLocation(location);
                googleLocationClient.disconnectLocationClient();
                HashMap<String, Object> data = new HashMap<>();
                data.put("id", vId);
                // The fix is stored in the application and read back; if that read gives null, the
                // request goes out with latitude and longitude 0 and a toast is shown.
                if (ZDDriverApplication.Companion.getCurrentLocation() != null) {
                    data.put("Latitude", ZDDriverApplication.Companion.getCurrentLocation().getLatitude());
                    data.put("Longitude", ZDDriverApplication.Companion.getCurrentLocation().getLongitude());
                } else {
                    data.put("Latitude", 0);
                    data.put("Longitude", 0);
                    Toaster.showShortToast(getString(R.string.no_current_location));
                }
                vehicleDetailRequest(data, progressDialog);
            }
        });
        googleLocationClient.getLocation();
    }

    /**
     * On success, the spinner is dismissed and the result branches on the screen: the selection
     * screen gets a confirmation popup, and any other screen stores the data and opens assets.
     * Exceptions thrown by either branch are shown as text in an error dialog. On failure, the
     * message is toasted and the spinner is dismissed.
     */
    private void vehicleDetailRequest(HashMap<String, Object> data, final ProgressDialog progressDialog) {
        new DataRequest<>(activity, DataRequest.RequestType.GET_VEHICLE_DETAILS, data, new ResponseCallback<VehicleDetailResponseModel>() {
            @Override
            public void onSuccess(VehicleDetailResponseModel responseModel) {
                progressDialog.dismiss();
                try {
                    VehicleModel vehicleModel = responseModel.getVehicleModel();
                    if (activity instanceof SelectVehicleActivity) {
                        showVehicleConfirmationPopup(vehicleModel);
                    } else
                        openAssetsScreen(vehicleModel);
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorDialog(e.toString());
                }
            }

            @Override
            public void onFailure(String message, Boolean shouldReGo) {
                Toaster.showLongToast(message);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Picks one of three message templates. A vehicle userId of 0 gives the new-vehicle text with
     * name, driver and distance; a userId equal to the stored UserId, for example 42 and 42, gives
     * the same-vehicle text with name and distance; any other userId gives the change text. A null
     * driver or distance falls back to the n/a or unknown strings.
     */
    private void showVehicleConfirmationPopup(final VehicleModel vehicleModel) throws Exception {
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        String driverName = vehicleModel.getDriverName() != null ? vehicleModel.getDriverName() : getString(R.string.na_text);
        String assetName = vehicleModel.getName();
        String lastTrailerDistance = vehicleModel.getVehicleDistance() != null ? StringUtil.getDistanceUnit(vehicleModel.getVehicleDistance()) : getString(R.string.unknown_text);
        String confirmationMsg;
        if ((vehicleModel.getUserId() == 0))
            confirmationMsg = String.format(getString(R.string.vehicle_confirmation_message_new_vehicle), assetName, driverName, lastTrailerDistance);
        else if ((vehicleModel.getUserId() == new PrefsConfig().getLongValue("UserId")) || (vehicleModel.getUserId() == 0))
            confirmationMsg = String.format(getString(R.string.vehicle_confirmation_message_same_vehicle), assetName, lastTrailerDistance);
        else
            confirmationMsg = String.format(getString(R.string.vehicle_confirmation_message_change_vehicle), assetName, driverName, lastTrailerDistance);
        builder.setTitle(getString(R.string.confirmation_required_text))
                .setMessage(confirmationMsg)
                .show(new AlertDialogBuilder.EventListener() {
                    @Override
                    public void listenPositiveEvent(DialogInterface dialogInterface) {
                        try {
                            // The location service is stopped before confirmVehicle runs. Both
                            // button handlers cast activity to SelectVehicleActivity, which holds
                            // because this popup is shown only from that branch.
                            ZDDriverApplication.Companion.getAppContext().stopLocationService();
                            dialogInterface.dismiss();
                            ((SelectVehicleActivity) activity).confirmVehicle(vehicleModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void listenNegativeEvent(DialogInterface dialogInterface) {
                        ((SelectVehicleActivity) activity).vehicleList.setText("");
                        dialogInterface.dismiss();
                    }
                });
        builder.setPositiveButtonText(getString(R.string.yes_text));
        builder.setNegativeButtonText(getString(R.string.no_text));
    }

    /**
     * Upserts the vehicle by id: rows matching the id are counted, and the vehicle is updated if
     * any exist and inserted otherwise. A null model skips storage, but the assets screen still
     * opens and the current one is finished.
     */
    private void openAssetsScreen(VehicleModel vehicleModel) throws Exception {
        if (vehicleModel != null) {
            VehicleRepo vehicleRepo = new VehicleRepo(activity);
            int totalVehicle = vehicleRepo.getDataRows("id=?",
                    new String[]{String.valueOf(vehicleModel.getId())});
            if (totalVehicle > 0)
                vehicleRepo.update(vehicleModel, "id=?",
                        new String[]{String.valueOf(vehicleModel.getId())});
            else
                vehicleRepo.insert(vehicleModel);
            TrailerRepo trailerRepo = new TrailerRepo(activity);
            ArrayList<TrailerModel> trailerList = vehicleModel.getTrailerModels();
            // Server trailers are marked selected and every local trailer unselected. The local
            // batch is applied first and the server batch second, so for a trailer in both lists
            // the selected copy is the one written last.
            for (TrailerModel trailerModel : trailerList) {
                trailerModel.setSelected(true);
            }
            ArrayList<TrailerModel> localTrailerList = trailerRepo.getRecords(null, null, null, null);
            for (TrailerModel trailerModel : localTrailerList) {
                trailerModel.setSelected(false);
            }
            trailerRepo.applyBatch(trailerRepo.constructOperation(localTrailerList));
            trailerRepo.applyBatch(trailerRepo.constructOperation(trailerList));
        }
        startActivity(new Intent(activity, AssetsActivity.class), true);
    }

    /**
     * Only the GPS provider is checked, so a network-only location source still records
     * GPS_CONNECTED as false.
     */
    private void updateLocation() {
        LocationManager service = (LocationManager)
                getSystemService(LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        new PrefsConfig().setBooleanValue("GPS_CONNECTED", enabled);
    }

    /**
     * Passing a null receiver returns the sticky battery broadcast without registering anything.
     * EXTRA_PLUGGED is 0 on battery and -1 if missing, so only AC, USB or wireless values give
     * true; for example, a USB value of 2 returns true.
     */
    public boolean isPowerConnected() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Is a charger plugged in?
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB ||
                status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /**
     * Acts on the app-wide foreground activity, not on this instance, and only when that activity
     * is the zone screen.
     */
    void updateBookMarkUI() {
        if (ApplicationLifecycleHandler.currentActivity instanceof ZoneProActivity)
            ((ZoneProActivity) ApplicationLifecycleHandler.currentActivity).updateBookMarkUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
}
