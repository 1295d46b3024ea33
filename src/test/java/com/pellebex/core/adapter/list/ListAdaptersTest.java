package com.pellebex.core.adapter.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.pellebex.core.models.DefectModel;
import com.pellebex.core.models.SubDefectModel;
import com.pellebex.core.models.TrailerModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** SelectTrailersActivity filters by name while typing and saves getSelectedList(), shown rows or not. */
    @Test
    public void trailerFilterAndSelection() {
        TrailerModel reefer = new TrailerModel(1, "Reefer 12", "", false);
        TrailerModel flatbed = new TrailerModel(2, "Flatbed 7", "", true);
        TrailerModel tanker = new TrailerModel(3, "Tanker REEF", "", false);
        SelectTrailersListAdapter adapter = new SelectTrailersListAdapter(activity,
                new ArrayList<>(Arrays.asList(reefer, flatbed, tanker)));

        adapter.getFilter().filter("reef");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getCount());
        assertEquals(tanker, adapter.getItem(1));
        CheckBox row = (CheckBox) adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("Tanker REEF", row.getText().toString());
        assertFalse(row.isChecked());

        tanker.setSelected(true);
        assertEquals(Arrays.asList(flatbed, tanker), adapter.getSelectedList());

        adapter.getFilter().filter("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter.getCount());
    }

    /** DVIRActivity starts from the mapped ids, lets the driver tick sub-defects and posts getSelectedDefects(). */
    @Test
    public void defectSelection() {
        DefectModel brakes = new DefectModel(10, "Brakes", 1);
        DefectModel lights = new DefectModel(20, "Lights", 1);
        SubDefectModel pads = new SubDefectModel(11, "Pads", 10);
        SubDefectModel hose = new SubDefectModel(12, "Air hose", 10);
        SubDefectModel tail = new SubDefectModel(21, "Tail light", 20);
        HashMap<DefectModel, ArrayList<SubDefectModel>> map = new HashMap<>();
        map.put(brakes, new ArrayList<>(Arrays.asList(pads, hose)));
        map.put(lights, new ArrayList<>(Arrays.asList(tail)));
        DefectListAdaptor adaptor = new DefectListAdaptor(activity, new ArrayList<>(Arrays.asList(brakes, lights)),
                map, new ArrayList<>(Arrays.asList("21")));

        assertEquals(2, adaptor.getChildrenCount(0));
        assertEquals(Arrays.asList(tail), adaptor.getSelectedDefects());

        CheckBox hoseRow = (CheckBox) adaptor.getChildView(0, 1, false, null, new FrameLayout(activity));
        assertFalse(hoseRow.isChecked());
        hoseRow.performClick();
        CheckBox tailRow = (CheckBox) adaptor.getChildView(1, 0, true, null, new FrameLayout(activity));
        assertTrue(tailRow.isChecked());
        tailRow.performClick();
        assertEquals(Arrays.asList(hose), adaptor.getSelectedDefects());

        adaptor.setSelectedDefects(new ArrayList<>(Arrays.asList(pads, tail)));
        assertEquals(Arrays.asList(pads, tail), adaptor.getSelectedDefects());
        adaptor.setSelectedDefects(null);
        assertTrue(adaptor.getSelectedDefects().isEmpty());
    }
}
