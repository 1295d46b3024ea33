/*
 * Lists hours-of-service logs from the server, one row per day with its duty entries nested under
 * it and each entry's comments nested under that. onResume requests the list each time, so
 * returning from AddLogsActivity, which the add button opens, reloads it. onCreateView sets
 * context and logItemContainer, and the request callback builds rows into them.
 */
package com.pellebex.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.AddLogsActivity;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.LogModel;
import com.pellebex.core.models.response.LogResponseModel;
import com.pellebex.infra.netio.DataRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class HOSLogFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * Set in onCreateView; the spinner and the row inflation in the callbacks depend on it, and
     * onResume, which starts the request, always follows onCreateView.
     */
    private Activity context;
    private int mPage;
    private LinearLayout logItemContainer;

    public static HOSLogFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        HOSLogFragment fragment = new HOSLogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is read with no null check, so instances must be built through newInstance.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hos_logs, container, false);
        context = getActivity();
        logItemContainer = view.findViewById(R.id.log_item_container);

        view.findViewById(R.id.add_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddLogsActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the list loads on open and again after
        // AddLogsActivity returns.
        getDataFromAPI();
    }

    /**
     * Requests the log list with an empty parameter map and shows a spinner until success or
     * failure. The answer replaces the rows in logItemContainer, so each log shows once.
     */
    private void getDataFromAPI() {
        HashMap dataMap = new HashMap();
        final ProgressDialog requestDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(context);
        requestDialog.show();

        new DataRequest(context, DataRequest.RequestType.GET_LOG_LIST, dataMap, new ResponseCallback<LogResponseModel>() {
            @Override
            public void onSuccess(LogResponseModel response) {
                View log_item;
                ArrayList<LogModel> logModels = response.getLogModels();
                logItemContainer.removeAllViews();
                for (int i = 0; i < logModels.size(); i++) {
                    LogModel model = logModels.get(i);

                    // Each day row shows the day text and the distance with " Miles" appended to
                    // String.valueOf of the value.
                    log_item = context.getLayoutInflater().inflate(R.layout.log_item, null);
                    ((TextView) log_item.findViewById(R.id.log_date)).setText(model.getDay());
                    ((TextView) log_item.findViewById(R.id.distance)).setText(String.valueOf(model.getDistance()) + " Miles");

                    View sub_item;
                    LinearLayout sub_item_container = log_item.findViewById(R.id.log_sub_item_container);

                    ArrayList<LogModel.DutyStats> dutyStats = model.getDutyStats();
                    for (int j = 0; j < dutyStats.size(); j++) {
                        LogModel.DutyStats duty = dutyStats.get(j);
                        // A state of 1 shows the on text, and any other state shows the d text.
                        sub_item = context.getLayoutInflater().inflate(R.layout.log_sub_item, null);
                        ((TextView) sub_item.findViewById(R.id.time)).setText(duty.getTime());
                        ((TextView) sub_item.findViewById(R.id.log_status)).setText((duty.getState() == 1) ? context.getString(R.string.on_text) : context.getString(R.string.d_text));
                        ((TextView) sub_item.findViewById(R.id.duration)).setText(duty.getTimeSpent());
                        TextView address_tv = ((TextView) sub_item.findViewById(R.id.address));

                        // Only a null location gets the placeholder in btn_bg_color; an empty
                        // string is set as is.
                        if (duty.getLocation() == null) {
                            address_tv.setText(R.string.log_no_address_text);
                            address_tv.setTextColor(context.getResources().getColor(R.color.btn_bg_color));
                        } else {
                            address_tv.setText(duty.getLocation());
                        }

                        LinearLayout annotation_container = sub_item.findViewById(R.id.annotation_container);

                        ArrayList<LogModel.DutyStats.Comments> comments = duty.getComments();
                        // Each comment becomes an annotation row inside this duty entry, so an
                        // empty comment list leaves the container empty.
                        for (int k = 0; k < comments.size(); k++) {
                            LogModel.DutyStats.Comments comment = comments.get(k);
                            View annotation = context.getLayoutInflater().inflate(R.layout.log_annotation_item, null);
                            ((TextView) annotation.findViewById(R.id.annotation_text1)).setText(comment.getText());
                            annotation_container.addView(annotation);
                        }
                        sub_item_container.addView(sub_item);
                    }
                    // The day row is added only after all its duty rows are filled in.
                    logItemContainer.addView(log_item);
                }
                // The spinner stays up until the whole list is built.
                requestDialog.dismiss();
            }

            @Override
            public void onFailure(String error, Boolean isServer) {
                // On failure the rows from the previous load stay on screen.
                Toaster.showLongToast(error);
                requestDialog.dismiss();
            }
        });
    }
}
