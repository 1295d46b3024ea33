/*
 * Shows the HOS options page, where a tap on the generate report layout opens EldReportActivity.
 * onCreate reads the page number from the arguments into mPage.
 */
package com.pellebex.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellebex.R;
import com.pellebex.app.EldReportActivity;

public class HOSOptionsFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    private int mPage;

    public static HOSOptionsFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        HOSOptionsFragment fragment = new HOSOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read with no null check, so instances must come from newInstance.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hos_options, container, false);

        view.findViewById(R.id.generate_report_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras, so the report screen gets no parameters from here.
                Intent reportActivityIntent = new Intent(getActivity(), EldReportActivity.class);
                startActivity(reportActivityIntent);
            }
        });

        return view;
    }
}
