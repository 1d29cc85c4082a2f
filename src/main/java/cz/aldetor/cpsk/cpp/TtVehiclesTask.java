/*
 * Lists every vehicle entry stored for one timetable. The requested timetable id is resolved
 * through the data file's timetable info. Each native vehicle at that timetable index becomes a
 * CppVehicle with its id, text and subcategory flag, in index order and without filtering.
 */
package cz.aldetor.cpsk.cpp;

import app.adapter.EventRouter;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpFileDef;
import com.google.common.collect.ImmutableList;

/**
 * Get vehicles for given timetable task.
 */
public final class TtVehiclesTask implements DisposerTask {
    public final EventRouter paramHolder;
    public final CppDataFileClasses.CppDataFile dataFile;


    public TtVehiclesTask(
            EventRouter paramHolder,
            CppDataFileClasses.CppDataFile dataFile) {
        this.paramHolder = paramHolder;
        this.dataFile = dataFile;
    }

    @Override
    public final Object execute(CppNatObjects.CppDisposer disposer) {
        CppVehicles.CppGetTtVehiclesParam param = (CppVehicles.CppGetTtVehiclesParam) paramHolder.target;

        CppDataFileClasses.CppTtInfo ttInfo = dataFile.getTtInfo(param.getTtId());
        // An unknown timetable id yields an error result and no native reads. A timetable that is
        // found always gives ERR_OK, even with zero vehicles.
        if (ttInfo == null) {
            return param.createErrorResult(CppCommon.CppError.createTimetableNotFound(param.getTtId()));
        }

        long filePointer = dataFile.getPointer();
        // The native accessors take this internal timetable index, not the id from the request.
        int ttInd = ttInfo.getTtInd();
        ImmutableList.Builder resultVehicleListBuilder = ImmutableList.builder();

        int count = WrpFileDef.WrpTts.WrpVehicles.getCount(filePointer, ttInd);
        for (int i = 0; i < count; i++) {
            resultVehicleListBuilder.add(new CppVehicles.CppVehicle(
                    WrpFileDef.WrpTts.WrpVehicles.getId(filePointer, ttInd, i),
                    CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpVehicles.getTextS(filePointer, ttInd, i), true),
                    WrpFileDef.WrpTts.WrpVehicles.getIsSubcategory(filePointer, ttInd, i)));
        }

        return new CppVehicles.CppGetTtVehiclesResult(param, TaskErrors.BaseError.ERR_OK, resultVehicleListBuilder.build());
    }
}
