/*
 * Draws six horizontal bar graphs with fixed values, one MultiSlider per row, when the view is
 * created. renderGraph turns each slider into a static bar by hiding its thumbs. It colors each
 * thumb's range by the thumb's index parity and by the violation and gray flags, then sets that
 * thumb's value from the given array.
 */
package com.pellebex.app.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellebex.R;

import io.apptik.widget.MultiSlider;

public class HOSGraphFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    /**
     * The page number goes into the arguments bundle under ARG_PAGE; nothing else is configured
     * here.
     */
    public static HOSGraphFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        HOSGraphFragment fragment = new HOSGraphFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hos_graph, container, false);

        // Each call passes a thumb count and a value array. The array needs at least that many
        // entries, or renderGraph throws ArrayIndexOutOfBoundsException at values[i].
        this.renderGraph(view.findViewById(R.id.graph_off_slider)            , 4, new int[]{200, 570, 800, 1020}, false, true);
        this.renderGraph(view.findViewById(R.id.graph_sb_slider)             , 4, new int[]{100, 370, 500, 820} , false, false);
        this.renderGraph(view.findViewById(R.id.graph_d_slider)              , 4, new int[]{50, 400, 600, 920},   false, true);
        this.renderGraph(view.findViewById(R.id.graph_d_violation_slider)    , 2, new int[]{50, 90} , true, false);
        this.renderGraph(view.findViewById(R.id.graph_on_slider)             , 4, new int[]{400, 770, 950, 1440}  , false, false);
        this.renderGraph(view.findViewById(R.id.graph_on_violation_slider)   , 2, new int[]{600, 770}  , true, false);
        return view;
    }

    /**
     * Even indexes get the bar background, or the violation bar background when isViolation is
     * set. Odd indexes get red for a violation graph, else gray when isGray is set, else green.
     * isGray therefore matters only for odd thumbs of non-violation graphs. For example, the off
     * graph (4 thumbs, gray) colors thumbs 0 and 2 with the bar background and thumbs 1 and 3
     * gray.
     */
    private void renderGraph(MultiSlider slider,int nThumbs, int values[],boolean isViolation,boolean isGray) {
        slider.setVisibility(View.VISIBLE);
        slider.setNumberOfThumbs(nThumbs);
        for (int i = 0; i < nThumbs; i++) {
            if((i % 2) == 0 && isViolation == false) {
                slider.getThumb(i).setRange(new ColorDrawable(getActivity().getResources().getColor(R.color.graph_bar_bg)));
            } else if ((i % 2) == 0 && isViolation == true) {
                slider.getThumb(i).setRange(new ColorDrawable(getActivity().getResources().getColor(R.color.graph_violation_bar_bg)));
            } else if (isViolation == true) {
                slider.getThumb(i).setRange(new ColorDrawable(getActivity().getResources().getColor(R.color.graph_red_bar_bg)));
            } else if (isGray == true) {
                slider.getThumb(i).setRange(new ColorDrawable(getActivity().getResources().getColor(R.color.graph_gray_bar_bg)));
            } else {
                slider.getThumb(i).setRange(new ColorDrawable(getActivity().getResources().getColor(R.color.graph_green_bar_bg)));
            }
            // With the thumbs hidden, only the colored ranges show, so the slider reads as a plain
            // bar.
            slider.getThumb(i).setInvisibleThumb(true);
            slider.getThumb(i).setValue(values[i]);
        }
    }
}
