/*
 * Lets the driver choose which trailers go with the current vehicle. On each resume it fetches the
 * server's trailer list, marks trailers already selected locally, writes the merged list to the
 * local trailer table in one batch, and shows every stored trailer in a filterable checkbox list.
 * Tapping a row flips that model's selected flag. The add_driver item, retitled as save, posts the
 * selected ids with the VehicleId and, on success, writes trailerModels back locally before
 * closing; add_trailer opens AddTrailerActivity.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pellebex.R;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.adapter.list.SelectTrailersListAdapter;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.response.TrailerListResponseModel;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectTrailersActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private SelectTrailersListAdapter selectTrailersListAdapter;
    private ListView trailersListView;
    private TrailerRepo trailerRepo;
    /**
     * This first holds the locally selected rows during a load, then every stored row, which is
     * the list given to the adapter and written back on save.
     */
    private ArrayList<TrailerModel> trailerModels;
    /**
     * This one spinner is shared by the list load and the save request.
     */
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_trailers);

        activity = this;
        trailerRepo = new TrailerRepo(activity);
        progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);

        initView();
    }

    @Override
    protected void onResume() {
        disableNavigationToggle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The list is reloaded on every resume, including the return from AddTrailerActivity.
        // Because a new adapter is built each time, toggles that were not saved are lost.
        super.onResume();

        getTrailerList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.add_trailer)
                .setVisible(true);

        menu.findItem(R.id.add_driver)
                .setVisible(true)
                .setTitle(getString(R.string.save_text));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.add_trailer){
            startActivity(new Intent(activity, AddTrailerActivity.class));
        } else if (id == R.id.add_driver){
            // This relies on the adapter built by a finished load. An empty selection still posts,
            // with an empty TrailerIds list.
            ArrayList<TrailerModel> trailerList = selectTrailersListAdapter.getSelectedList();
            ArrayList<Long> trailerListId = new ArrayList<>(0);
            for (TrailerModel trailerModel : trailerList){
                trailerListId.add(trailerModel.getId());
            }
            HashMap<String, Object> postData = new HashMap<>();
            postData.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));
            postData.put("TrailerIds", trailerListId);
            progressDialog.show();
            new DataRequest<BaseModel>(activity, DataRequest.RequestType.UPDATE_TRAILER_LIST, postData, new ResponseCallback<BaseModel>() {
                @Override
                public void onSuccess(BaseModel baseModel) {

                    try {
                        // On success trailerModels is written back, including selected flags
                        // changed through the rows, so the local table matches what was sent.
                        ArrayList<ContentProviderOperation> operationArrayList =  trailerRepo.constructOperation(trailerModels);
                        trailerRepo.applyBatch(operationArrayList);
                        progressDialog.dismiss();
                        finish();
                    } catch (Exception e){
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(String message, Boolean connectionError) {
                    Toaster.showLongToast(message);
                    progressDialog.dismiss();
                }
            });
        }

        // Both handled items still fall through to the base class handling.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        try {
            trailersListView = (ListView) findViewById(R.id.select_trailers_list_view);

            EditText editText = (EditText) findViewById(R.id.search_trailer);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    // Typing before the first load finishes filters nothing, because the adapter
                    // is still null.
                    if (selectTrailersListAdapter != null) {
                        selectTrailersListAdapter.getFilter().filter(charSequence);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            trailersListView.setOnItemClickListener(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getTrailerList() {
        progressDialog.show();
        new DataRequest<TrailerListResponseModel>(activity, DataRequest.RequestType.GET_TRAILER_LIST, null, new ResponseCallback<TrailerListResponseModel>() {
            @Override
            public void onSuccess(TrailerListResponseModel trailerListResponseModel) {
                try {
                    // keep the selection of trailers already stored locally
                    trailerModels = trailerRepo.getRecords(null, "is_selected=1", null, null);
                    ArrayList<TrailerModel> trailerModelList = trailerListResponseModel.getTrailerModels();
                    // Each server trailer is checked against every locally selected one. For
                    // example, server ids 3, 5 and 8 with local selection 5 mark only trailer 5 as
                    // selected.
                    for (TrailerModel serverMode : trailerModelList) {
                        for (TrailerModel dbModel : trailerModels) {
                            if (dbModel.getId() == serverMode.getId()) {
                                serverMode.setSelected(true);
                            }
                        }
                    }

                    // The merged server list is written in one batch, so the selections kept above
                    // are stored along with the fresh data.
                    ArrayList<ContentProviderOperation> operationArrayList = trailerRepo.constructOperation(trailerModelList);
                    trailerRepo.applyBatch(operationArrayList);

                    // All stored rows are read back instead of using the server list directly, so
                    // the adapter shows the table as it stands after the batch.
                    trailerModels = trailerRepo.getRecords(null, null, null, null);
                    selectTrailersListAdapter = new SelectTrailersListAdapter(activity, trailerModels);
                    trailersListView.setAdapter(selectTrailersListAdapter);
                    progressDialog.dismiss();
                } catch (Exception e){
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String message, Boolean connectionError) {
                Toaster.showLongToast(message);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row view must itself be a CheckBox. The model's flag is set to the opposite of the
        // box's current state, then the box follows; i is a position in the adapter's (maybe
        // filtered) rows.
        CheckBox checkBox = (CheckBox) view;
        // For example, if the box is checked, the model is set to not selected and toggle() then
        // unchecks the box, so flag and box end up agreeing.
        if (checkBox.isChecked()){
            selectTrailersListAdapter.getItem(i).setSelected(false);
        } else {
            selectTrailersListAdapter.getItem(i).setSelected(true);
        }
        checkBox.toggle();
    }
}
