/*
 * Lists the trailers marked as selected in the local store so the user can remove some, attach
 * more, or continue with the current set. The list is reloaded from the store on each resume, so
 * trailers attached on the selection screen show up on return. Continue passes the list to
 * BaseActivityEvents.updateTrailerList, and the menu's add_driver item is retitled as logout and
 * logs the user out through BaseActivityEvents.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pellebex.R;
import com.pellebex.app.utils.ViewUtils;
import com.pellebex.core.adapter.list.TrailerListAdapter;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.infra.db.repositories.TrailerRepo;

import java.util.ArrayList;

public class AttachedTrailersActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView trailerListView;
    private TrailerRepo trailerRepo;
    private ArrayList<TrailerModel> trailerModels;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attached_trailer);
        activity = this;
        trailerRepo = new TrailerRepo(activity);
        // An empty list is created here so that the clear call in the first onResume has a list to
        // act on.
        trailerModels = new ArrayList<TrailerModel>(0);
        progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        initView();
    }

    private void initView() {
        trailerListView = (ListView) findViewById(R.id.trailer_list_view);
        // The list sits inside other scrolling content, so ViewUtils is asked to enable scrolling
        // for the nested list.
        ViewUtils.enableNestedListScrolling(trailerListView);
        trailerListView.setOnItemClickListener(this);
        findViewById(R.id.continue_btn).setOnClickListener(this);
        findViewById(R.id.attach).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        try{
            disableNavigationToggle();
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // The old list is cleared before trailerModels is pointed at a fresh list of the
            // trailers stored with is_selected=1.
            trailerModels.clear();
            trailerModels = trailerRepo.getRecords(null, "is_selected=1", null, null);
            // The activity is also passed as the row click listener, so each row's remove button
            // calls onClick below.
            trailerListView.setAdapter(new TrailerListAdapter(this, trailerModels, this));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The base menu is inflated first so the add_driver item exists to be shown with the
        // logout title.
        menu.findItem(R.id.add_driver).setVisible(true).setTitle(getString(R.string.logout_text));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_driver){
            BaseActivityEvents.logOutUser(activity);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.attach:
                startActivity(new Intent(activity, SelectTrailersActivity.class));
                break;
            case R.id.continue_btn:
                // The list sent here reflects any removals made on this screen, because removal
                // edits trailerModels in place.
                BaseActivityEvents.updateTrailerList(activity, trailerModels);
                break;
            case R.id.remove_trailer:
                try {
                    // The remove button's parent is the row view, whose tag holds the ViewHolder
                    // with the row position used to find the trailer.
                    TrailerListAdapter.ViewHolder viewHolder = (TrailerListAdapter.ViewHolder) ((View) view.getParent()).getTag();
                    TrailerModel trailerModel = trailerModels.get(viewHolder.position);
                    trailerModel.setSelected(false);
                    // The selected flag is cleared in the local store right away, so the next
                    // resume's reload leaves this trailer out.
                    trailerRepo.update(trailerModel, "id=?", new String[]{String.valueOf(trailerModel.getId())});
                    // Unlike the assets screen, the list is not reloaded here; the trailer is
                    // removed from the current list and the existing adapter is told to redraw.
                    trailerModels.remove(trailerModel);
                    ((BaseAdapter) trailerListView.getAdapter()).notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }
}
