/*
 * Handles a tap on a trip page. It first asks the detail fragment to open the train detail for its
 * leg index. Only when that returns false does it request the map aux description, passing the
 * index under BUNDLE_TRIP_IND.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Bundle;
import android.view.View;

public final class FjTripClickListener implements View.OnClickListener {
    public final FjDetailPagerAdapter pagerAdapter;
    public final int index;

    public FjTripClickListener(FjDetailPagerAdapter pagerAdapter, int index) {
        this.pagerAdapter = pagerAdapter;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        FjDetailFragment fragment = pagerAdapter.fragment;
        if (!fragment.openTrainDetail(index)) {
            Bundle auxDescParams = new Bundle();
            auxDescParams.putInt("BUNDLE_TRIP_IND", index);
            fragment.requestMapAuxDesc(auxDescParams);
        }
    }
}
