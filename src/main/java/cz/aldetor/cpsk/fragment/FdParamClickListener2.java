/*
 * Handles a tap on a stored search row and picks one of three paths from the row's FdParam. A
 * favorite row reapplies the search with the fragment's current isDeparture direction and no time.
 * A history row with no saved result reapplies it with the direction and searchTime stored in the
 * param. A row that has a result opens an FdResultFragment marked as coming from history. Rows
 * whose param is null are ignored.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Bundle;
import android.view.View;

import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.db.FdParamsDb.FdParam;
import cz.aldetor.cpsk.view.ParamsDbLine;

public final class FdParamClickListener2 implements View.OnClickListener {
    public final FdParamFragment fragment;

    public FdParamClickListener2(FdParamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ParamsDbLine pl = (ParamsDbLine)v;
        FdParam param = ((FdParam)pl.getParam());
        if(param != null) {
            // openedResult is set before any of the three paths runs.
            fragment.openedResult = true;
            if(pl.favorite)
                fragment.applyParam(param, true, fragment.isDeparture, null);
            else if(((FdParam)pl.getParam()).result == null)
                fragment.applyParam(param, true, !param.arrival, param.searchTime);
            else {
                CppDataFile cppDataFile = fragment.session.getCppManager().getDataFile();
                // ttInfo is null when no data file is loaded or the file has no entry for combId,
                // and then the flag passed to the result param is false.
                CppTtInfo ttInfo = cppDataFile != null ? cppDataFile.getTtInfo(param.combId) : null;
                FdResultFragment.FdResultActivityParam resultParam =
                        new FdResultFragment.FdResultActivityParam(ttInfo != null && (ttInfo.getFlags() & 8) != 0, param);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromHistory", true);
                bundle.putParcelable("cz.aldetor.cpsk.fragment.FdResultFragment", resultParam);
                FdResultFragment resultFragment = new FdResultFragment();
                resultFragment.setArguments(bundle);
                fragment.mainActivity.pushFragment(resultFragment);
            }
        }
    }
}
