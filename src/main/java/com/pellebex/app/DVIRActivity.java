/*
 * Shows one DVIR report with its defects and lets the driver change the selected sub-defects and a
 * remark, then post it. On creation it chains two server requests, the defect catalog and then the
 * report list, and writes both into local repositories. bindData then reads the report back from
 * the local store, using the vehicle or trailer id from the intent, and restores its selected
 * sub-defects from a comma-joined id string in the mapping table. postDVIRReport sends the
 * adapter's selection and, on success, writes the returned report id and defect ids back to the
 * local report and mapping tables before closing. bindData runs whether or not the requests
 * succeed, so the screen shows whatever is already stored.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.Toaster;
import com.pellebex.app.utils.ViewUtils;
import com.pellebex.core.adapter.list.DefectListAdaptor;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.AssetDefectsMappingModel;
import com.pellebex.core.models.DVIRReportModel;
import com.pellebex.core.models.DefectModel;
import com.pellebex.core.models.DefectTypeModel;
import com.pellebex.core.models.SubDefectModel;
import com.pellebex.core.models.response.DVIRListResponseModel;
import com.pellebex.core.models.response.DVIRLogPostResponseModel;
import com.pellebex.core.models.response.DefectListResponseModel;
import com.pellebex.infra.db.repositories.AssetDefectsMappingRepo;
import com.pellebex.infra.db.repositories.DVIRReportRepo;
import com.pellebex.infra.db.repositories.DefectRepo;
import com.pellebex.infra.db.repositories.DefectTypeRepo;
import com.pellebex.infra.db.repositories.SubDefectRepo;
import com.pellebex.infra.netio.DataRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Activity for DVIR Related Details
 * <p>
 * This Activity class can launch with specific DVIR Report and display all Sub-defects/Defects
 * and allows driver to Save and Submit the selected DVIR
 */
public class DVIRActivity extends BaseActivity {
    /**
     * At most one group is kept open by the group click listener set in onCreate.
     */
    private ExpandableListView expandableListView;
    /**
     * Built in bindData; postDVIRReport does nothing while it is null.
     */
    private DefectListAdaptor defectAdaptor;
    /**
     * Maps each defect group to its sub-defects for the adapter; bindData adds to it and never
     * clears it.
     */
    private HashMap<DefectModel, ArrayList<SubDefectModel>> defectListItemsMap;
    /**
     * Sub-defects already recorded for the report, read through the mapping table in bindData;
     * left unset when the report has no mapping row.
     */
    private ArrayList<SubDefectModel> selectedDefectModels;
    /**
     * Comes from the "isVehicle" extra, default true, and picks whether reportId is matched
     * against vehicle_id or trailer_id.
     */
    private boolean isVehicle;
    /**
     * Comes from the "dvirReportId" extra, default 0, and is used as the value of the vehicle_id
     * or trailer_id column in the report queries.
     */
    private long reportId;
    /**
     * The report read in bindData; postDVIRReport edits this same object in place before posting
     * it.
     */
    private DVIRReportModel dvirReportModel;
    private AssetDefectsMappingRepo mappingRepo;
    private DVIRReportRepo dvirReportRepo;
    private DefectRepo defectRepo;
    private SubDefectRepo subDefectRepo;
    /**
     * Position of the open group, or -1 when no group is open.
     */
    private int previousGroup = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvir);
        // Created before getDVIRData so that bindData has a map to fill.
        defectListItemsMap = new HashMap<>(0);
        activity = this;
        // All repositories are built before getDVIRData, because its callbacks and bindData use
        // them.
        mappingRepo = new AssetDefectsMappingRepo(activity);
        dvirReportRepo = new DVIRReportRepo(activity);
        defectRepo = new DefectRepo(activity);
        subDefectRepo = new SubDefectRepo(activity);
        final ExpandableLayout expandableLayout = findViewById(R.id.vehicle_detail_layout);
        findViewById(R.id.detail_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read before toggling, so the arrow turns to 90 degrees when the
                // section opens and back to 0 when it closes.
                if (!expandableLayout.isExpanded()) {
                    findViewById(R.id.detail_arrow).setRotation(90f);
                } else {
                    findViewById(R.id.detail_arrow).setRotation(0f);
                }
                expandableLayout.toggle(false);
            }
        });
        expandableListView = findViewById(R.id.defect_list_type);
        ViewUtils.enableNestedListScrolling(expandableListView);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, final View v,
                                        int groupPosition, long id) {
                //Collapsing the vehicle detail section if expanded
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse(false);
                }
                final int index = groupPosition;
                // Accordion behaviour, for example with group 2 open: clicking group 0 expands 0,
                // collapses 2 and sets previousGroup to 0. Clicking an open group closes it and
                // resets previousGroup to -1.
                if (expandableListView.isGroupExpanded(index)) {
                    expandableListView.collapseGroup(index);
                    previousGroup = -1;
                } else {
                    expandableListView.expandGroup(index);
                    if (previousGroup != -1) {
                        expandableListView.collapseGroup(previousGroup);
                    }
                    previousGroup = index;
                }
                // Returning true marks the click as handled, so the list's default expand/collapse
                // does not undo the manual one above.
                return true;
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postDVIRReport();
            }
        });
        // Runs once per creation, not on every resume.
        getDVIRData();
    }

    /**
     * Fills the local tables from the server's defect list and recent DVIR reports (with each
     * report's defects in the mapping table), then binds them. On a failure the stored ones show.
     */
    private void getDVIRData() {
        // One spinner covers the whole two-request chain and is dismissed at each place where the
        // chain ends.
        final ProgressDialog pDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        pDialog.show();
        new DataRequest<DefectListResponseModel>(activity,
                DataRequest.RequestType.GET_DEFECT_LIST, null, new ResponseCallback<DefectListResponseModel>() {
            @Override
            public void onSuccess(DefectListResponseModel result) {
                // Stores the catalog in three levels: the types, then each type's defects, then
                // each defect's sub-defects.
                try {
                    DefectTypeRepo defectTypeRepo = new DefectTypeRepo(activity);
                    defectTypeRepo.applyBatch(defectTypeRepo.constructOperation(result.getDefectTypeModels()));
                    for (DefectTypeModel defectType : result.getDefectTypeModels()) {
                        defectRepo.applyBatch(defectRepo.constructOperation(defectType.getDefectModels()));
                        for (DefectModel defect : defectType.getDefectModels()) {
                            subDefectRepo.applyBatch(subDefectRepo.constructOperation(defect.getSubDefectModels()));
                        }
                    }
                } catch (Exception ex) {
                    // A storage error is only printed, and the report list request below still
                    // goes out.
                    ex.printStackTrace();
                }
                // Requested only after the defect list succeeds; if the defect list fails, the
                // chain goes straight to bindData.
                new DataRequest<DVIRListResponseModel>(activity,
                        DataRequest.RequestType.GET_DVIR_REPORT_LIST, null, new ResponseCallback<DVIRListResponseModel>() {
                    @Override
                    public void onSuccess(DVIRListResponseModel result) {
                        try {
                            ArrayList<AssetDefectsMappingModel> mappingModels = new ArrayList<>(0);
                            for (DVIRReportModel report : result.getDvirReportModels()) {
                                // A new report (id 0) has no defects to map yet
                                if (report.getReportId() > 0 && report.getSubDefectModels() != null) {
                                    // Joins the ids with commas, for example 4, 9 and 12 become
                                    // "4,9,12". This is the format bindData later splits and
                                    // places in an SQL IN clause.
                                    ArrayList<Long> ids = new ArrayList<>(0);
                                    for (SubDefectModel defect : report.getSubDefectModels()) {
                                        ids.add(defect.getId());
                                    }
                                    mappingModels.add(new AssetDefectsMappingModel(report.getReportId(), TextUtils.join(",", ids)));
                                }
                            }
                            // Called with no selection before the fresh list is inserted, so the
                            // report rows come from this response.
                            dvirReportRepo.deleteRow(null, null);
                            dvirReportRepo.applyBatch(dvirReportRepo.constructOperation(result.getDvirReportModels()));
                            mappingRepo.applyBatch(mappingRepo.constructOperation(mappingModels));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Runs even if storing threw, so the screen binds whatever the local
                        // tables hold.
                        bindData();
                        pDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String reason, Boolean retry) {
                        // The report list failed, so the screen binds the reports stored earlier.
                        Toaster.showLongToast(reason);
                        bindData();
                        pDialog.dismiss();
                    }
                });
            }

            @Override
            public void onFailure(String reason, Boolean retry) {
                Toaster.showLongToast(reason);
                bindData();
                pDialog.dismiss();
            }
        });
    }

    /**
     * Post DVIR Report to the server
     */
    private void postDVIRReport() {
        HashMap<String, Object> requestParams = new HashMap<>();
        // Nothing is posted until bindData has loaded a report and built the adapter.
        if (dvirReportModel == null || defectAdaptor == null) {
            return;
        }
        // A second reference to the same object, not a copy, so the edits below also change
        // dvirReportModel.
        final DVIRReportModel localDvirReportModel = dvirReportModel;
        // The adapter's current selection replaces the report's previous defects.
        localDvirReportModel.setSubDefectModels(defectAdaptor.getSelectedDefects());
        // Any non-positive id is sent as 0; the server's reply supplies the id that is stored.
        if (localDvirReportModel.getReportId() <= 0) {
            long reportID = 0;
            localDvirReportModel.setReportId(reportID);
        }

        // Report status: 1 = created, 2 = repaired, otherwise certified
        String remark = ((EditText) findViewById(R.id.remark_text)).getText().toString().trim();
        // The remark goes only to the field for the current status; for example, status 2 sets
        // only the repair remark.
        if (localDvirReportModel.getReportStatus() == 1) {
            localDvirReportModel.setCreatedRemark(remark);
            localDvirReportModel.setDriverRemark(remark);
        } else if (localDvirReportModel.getReportStatus() == 2) {
            localDvirReportModel.setRepairRemark(remark);
        } else {
            localDvirReportModel.setCertifyRemark(remark);
        }

        // The whole report model goes in the body under the "dvirReportId" key.
        requestParams.put("dvirReportId", localDvirReportModel);
        final ProgressDialog pDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        pDialog.show();


        new DataRequest<DVIRLogPostResponseModel>(activity,
                DataRequest.RequestType.POST_DVIR_REPORT,
                requestParams, new ResponseCallback<DVIRLogPostResponseModel>() {
            @Override
            public void onSuccess(DVIRLogPostResponseModel result) {
                try {
                    // The id assigned by the server replaces the local one, so a report posted
                    // with id 0 is stored under its real id.
                    long newReportId = result.getData().getDvirReportId();
                    localDvirReportModel.setReportId(result.getData().getDvirReportId());

                    // Updates the local row with the same vehicle_id or trailer_id selection that
                    // bindData used to read it.
                    if (isVehicle) {
                        dvirReportRepo.update(localDvirReportModel, "vehicle_id=?",
                                new String[]{String.valueOf(reportId)});
                    } else {
                        dvirReportRepo.update(localDvirReportModel, "trailer_id=?",
                                new String[]{String.valueOf(reportId)});
                    }
                    //Insert or update the defects in the mapping table
                    ArrayList<SubDefectModel> subDefectModels = localDvirReportModel.getSubDefectModels();
                    // Builds the id list with a trailing comma and then strips it: 4 and 9 give
                    // "4,9," and then "4,9"; an empty selection gives "".
                    StringBuilder defectsIds = new StringBuilder();
                    for (SubDefectModel defect : subDefectModels) {
                        defectsIds.append(defect.getId()).append(",");
                    }
                    if (defectsIds.length() > 0) {
                        defectsIds = new StringBuilder(defectsIds.substring(0, defectsIds.length() - 1));
                    }
                    AssetDefectsMappingModel defectsMappingModel = new AssetDefectsMappingModel();
                    defectsMappingModel.setDefectsIds(defectsIds.toString());
                    defectsMappingModel.setReportId(newReportId);

                    // Check if a row exists with the same Report ID
                    if (mappingRepo.getTableID(new String[]{"report_id"},
                            "report_id=?", new String[]{String.valueOf(newReportId)}).size() > 0) {
                        new AssetDefectsMappingRepo(activity).update(defectsMappingModel,
                                "report_id=?", new String[]{String.valueOf(newReportId)});
                    } else {
                        new AssetDefectsMappingRepo(activity).insert(defectsMappingModel);
                    }
                    // Closes only after every local write succeeded; an exception shows a toast
                    // and the screen stays open.
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toaster.showLongToast(ex.toString());
                }
                // Dismissed on both the success and the exception path.
                pDialog.dismiss();
            }

            @Override
            public void onFailure(String reason, Boolean retry) {
                Toaster.showLongToast(reason);
                // A failed post writes nothing locally and leaves the screen open for another try.
                pDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        disableNavigationToggle();
        // The toolbar's navigation icon closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        super.onResume();
    }

    /**
     * Bind the data to the views
     */
    private void bindData() {
        // Any exception, such as a missing local row leaving dvirReportModel null, is shown as a
        // toast. The adapter is then not built, and postDVIRReport does nothing.
        try {
            Intent receivedIntent = getIntent();
            // The intent extras are read again each time bindData runs.
            isVehicle = receivedIntent.getBooleanExtra("isVehicle", true);
            reportId = receivedIntent.getLongExtra("dvirReportId", 0);
            if (isVehicle) {
                dvirReportModel = dvirReportRepo.getRecord(null, "vehicle_id=?",
                        new String[]{String.valueOf(reportId)}, null);
            } else {
                dvirReportModel = dvirReportRepo.getRecord(null, "trailer_id=?",
                        new String[]{String.valueOf(reportId)}, null);
            }

            // The mapping row is keyed by the report's own id from the server, not by the intent
            // extra.
            AssetDefectsMappingModel defectMappingModel = mappingRepo.getRecord(null, "report_id=?",
                    new String[]{String.valueOf(dvirReportModel.getReportId())}, null);
            ArrayList<String> selectedDefectIdList = new ArrayList<>(0);
            if (defectMappingModel != null) {
                // The stored string is placed directly into the IN clause, so it must be a
                // comma-separated id list: "4,9" becomes "id IN (4,9)".
                selectedDefectModels = subDefectRepo.getRecords(null, "id IN (" +
                                defectMappingModel.getDefectsIds() + ")",
                        null, null);

                StringBuilder selectedDefects = new StringBuilder();
                for (SubDefectModel mappingModel : selectedDefectModels) {
                    selectedDefects.append(mappingModel.getName()).append(", ");
                }

                // Strips the trailing ", ": "Brakes, Horn, " becomes "Brakes, Horn".
                if (selectedDefects.length() > 1) {
                    selectedDefects = new StringBuilder(selectedDefects.substring(0,
                            selectedDefects.length() - 2));
                }
                ((TextView) findViewById(R.id.defect_text)).setText(selectedDefects.toString());
                // The same id string split into strings for the adapter to mark as selected: "4,9"
                // becomes ["4", "9"].
                selectedDefectIdList = new ArrayList<>(
                        Arrays.asList(TextUtils.split(defectMappingModel.getDefectsIds(), ",")));
            }

            ArrayList<DefectModel> defectModels;
            // The choice between the vehicle and trailer defect types, looked up by alias string,
            // rests on the report's vehicle id rather than on isVehicle.
            if (dvirReportModel.getVehicleId() > 0) {
                long defectTypeId = new DefectTypeRepo(activity).getRecord(null,
                        "alias=?", new String[]{getString(R.string.alias_vehicle_defects)},
                        null).getId();
                defectModels = defectRepo.getRecords(null,
                        "parent_id=?", new String[]{String.valueOf(defectTypeId)}, null);
            } else {
                long defectTypeId = new DefectTypeRepo(activity).getRecord(null,
                        "alias=?", new String[]{getString(R.string.alias_trailer_defects)},
                        null).getId();
                defectModels = defectRepo.getRecords(null,
                        "parent_id=?", new String[]{String.valueOf(defectTypeId)}, null);
            }

            // Each defect group is keyed to the sub-defects it carries.
            for (DefectModel model : defectModels) {
                defectListItemsMap.put(model, model.getSubDefectModels());
            }

            ((TextView) findViewById(R.id.asset_name)).setText(dvirReportModel.getReportTitle());
            ((TextView) findViewById(R.id.detail_date)).setText(dvirReportModel.getStatusDate());
            ((TextView) findViewById(R.id.report_type_text)).setText(dvirReportModel.getLogType());
            ((TextView) findViewById(R.id.driver_text)).setText(dvirReportModel.getDriverName());
            ((TextView) findViewById(R.id.remarks_text)).setText(dvirReportModel.getStatusRemark());
            ((TextView) findViewById(R.id.address_text)).setText(dvirReportModel.getAddress());
            ((TextView) findViewById(R.id.company_text)).setText(dvirReportModel.getOrganizationName());

            // Status 2 shows repair details, status 1 shows creation details, and any other value
            // shows certification details plus the safe/unsafe line.
            if (dvirReportModel.getReportStatus() == 2) {
                ((TextView) findViewById(R.id.status_by_label)).setText(getString(R.string.repaired_by_text));
                ((TextView) findViewById(R.id.status_by_text)).setText(dvirReportModel.getRepairedByName());
                ((TextView) findViewById(R.id.status_date_text)).setText(dvirReportModel.getRepairDate());
            } else if (dvirReportModel.getReportStatus() == 1) {
                ((TextView) findViewById(R.id.status_by_label)).setText(getString(R.string.created_by_text));
                ((TextView) findViewById(R.id.status_by_text)).setText(dvirReportModel.getCreatedByName());
                ((TextView) findViewById(R.id.status_date_text)).setText(dvirReportModel.getCreatedDate());
            } else {
                ((TextView) findViewById(R.id.status_by_label)).setText(getString(R.string.certified_by_text));
                ((TextView) findViewById(R.id.status_by_text)).setText(dvirReportModel.getCreatedByName());
                ((TextView) findViewById(R.id.status_date_text)).setText(dvirReportModel.getCertifyDate());

                findViewById(R.id.status_as_label).setVisibility(View.VISIBLE);
                findViewById(R.id.status_as_text).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.status_as_text)).setText(
                        dvirReportModel.isSafeToOperate() ?
                                getString(R.string.safe_text) : getString(R.string.unsafe_text));
            }

            // The adapter gets the groups, their children and the ids to pre-select; it then also
            // receives the selected sub-defect models loaded above.
            defectAdaptor = new DefectListAdaptor(activity,
                    defectModels, defectListItemsMap, selectedDefectIdList);
            expandableListView.setAdapter(defectAdaptor);
            defectAdaptor.setSelectedDefects(selectedDefectModels);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toaster.showLongToast(ex.toString());
        }
    }
}
