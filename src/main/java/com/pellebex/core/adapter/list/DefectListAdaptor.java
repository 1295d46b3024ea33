/*
 * Supplies an expandable list: the defects are the groups, and each defect's sub-defects from the
 * map are its children. The ticked state is one set of sub-defect ids that every group shares. It
 * is filled from the string ids in the constructor, replaced by setSelectedDefects, changed by the
 * check boxes, and read back by getSelectedDefects.
 */
package com.pellebex.core.adapter.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.core.models.DefectModel;
import com.pellebex.core.models.SubDefectModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The defects as groups and their sub-defects as check boxes. The ticked sub-defects start from
 * the given ids and are kept by id.
 */
public class DefectListAdaptor extends BaseExpandableListAdapter {

    private final Activity activity;
    private final ArrayList<DefectModel> defectModels;
    private final HashMap<DefectModel, ArrayList<SubDefectModel>> subDefectMap;
    /**
     * Keeping ticks by id instead of by position lets them survive view recycling and collapsing
     * groups. A sub-defect that appears under two defects shares one tick.
     */
    private final HashSet<Long> selectedIds = new HashSet<>();

    public DefectListAdaptor(Activity activity, ArrayList<DefectModel> defectModels,
                             HashMap<DefectModel, ArrayList<SubDefectModel>> subDefectMap, ArrayList<String> selectedIdList) {
        this.activity = activity;
        this.defectModels = defectModels;
        this.subDefectMap = subDefectMap;
        for (String id : selectedIdList) {
            // Each id must be a decimal long; Long.valueOf throws NumberFormatException on
            // anything else, and a null list throws at the loop.
            selectedIds.add(Long.valueOf(id));
        }
    }

    /**
     * The ticked sub-defects, in the order of the list.
     */
    public ArrayList<SubDefectModel> getSelectedDefects() {
        // Only sub-defects reachable through defectModels are returned. An id that matches no
        // shown child stays in the set but is left out.
        ArrayList<SubDefectModel> selected = new ArrayList<>(0);
        for (DefectModel defectModel : defectModels) {
            for (SubDefectModel subDefectModel : getSubDefects(defectModel)) {
                if (selectedIds.contains(subDefectModel.getId())) {
                    selected.add(subDefectModel);
                }
            }
        }
        return selected;
    }

    public void setSelectedDefects(ArrayList<SubDefectModel> subDefectModels) {
        // The selection is replaced, not merged. A null list clears every tick.
        selectedIds.clear();
        if (subDefectModels != null) {
            for (SubDefectModel subDefectModel : subDefectModels) {
                selectedIds.add(subDefectModel.getId());
            }
        }
        // Redraws the rows so the visible check boxes match the new set.
        notifyDataSetChanged();
    }

    private ArrayList<SubDefectModel> getSubDefects(DefectModel defectModel) {
        // A defect with no entry in the map gets an empty list, so its group shows zero children
        // instead of failing.
        ArrayList<SubDefectModel> subDefects = subDefectMap.get(defectModel);
        return subDefects != null ? subDefects : new ArrayList<SubDefectModel>(0);
    }

    @Override
    public int getGroupCount() {
        return defectModels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getSubDefects(defectModels.get(groupPosition)).size();
    }

    @Override
    public DefectModel getGroup(int groupPosition) {
        return defectModels.get(groupPosition);
    }

    @Override
    public SubDefectModel getChild(int groupPosition, int childPosition) {
        return getSubDefects(defectModels.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return defectModels.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are taken from the model ids, so the list expects those ids to be unique
        // within groups and within children.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is rebound in place; a new one is inflated only when none is offered.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.defect_list_type_item, parent, false);
        ((TextView) row.findViewById(R.id.defect_type_item)).setText(getGroup(groupPosition).getName());
        ((ImageView) row.findViewById(R.id.defect_type_item_arrow))
                .setImageResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckBox checkBox = (CheckBox) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.sub_defect_item, parent, false));
        final SubDefectModel subDefectModel = getChild(groupPosition, childPosition);
        // A recycled box still holds the listener for the sub-defect it showed before. Clearing it
        // first stops setChecked from flipping that other sub-defect's id.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(subDefectModel.getName());
        // The box's state always comes from the id set, never from the recycled view.
        checkBox.setChecked(selectedIds.contains(subDefectModel.getId()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking adds the id and unticking removes it. The set ignores duplicates, so
                // repeated events are harmless.
                if (isChecked) {
                    selectedIds.add(subDefectModel.getId());
                } else {
                    selectedIds.remove(subDefectModel.getId());
                }
            }
        });
        return checkBox;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report themselves selectable so the list passes touches on to the check boxes.
        return true;
    }
}
