/*
 * Lists the agency names of one timetable in the data file. execute finds the timetable by the id
 * in the parameter and returns a not-found error result when it is absent. Otherwise it reads
 * every agency name by index and returns the non-empty names with ERR_OK.
 */
package cz.aldetor.cpsk.cpp;

import app.adapter.TaggedAdapter;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpFileDef;
import com.google.common.collect.ImmutableList;

public final class GetTtAgenciesTask implements DisposerTask {
    public final TaggedAdapter param;
    public final CppDataFileClasses.CppDataFile dataFile;

    public GetTtAgenciesTask(TaggedAdapter param, CppDataFileClasses.CppDataFile dataFile) {
        this.param = param;
        this.dataFile = dataFile;
    }

    @Override
    public final Object execute(CppNatObjects.CppDisposer disposer) {
        // The adapter's target must be a CppGetTtAgenciesParam, or the cast throws.
        CppAgencies.CppGetTtAgenciesParam param = (CppAgencies.CppGetTtAgenciesParam) this.param.target;
        String ttName = param.getTtId();
        CppDataFileClasses.CppDataFile dataFile = this.dataFile;
        CppDataFileClasses.CppTtInfo ttInfo = dataFile.getTtInfo(ttName);
        if (ttInfo == null) {
            return param.createErrorResult(CppCommon.CppError.createTimetableNotFound(param.getTtId()));
        }
        long pointer = dataFile.getPointer();
        int ttInd = ttInfo.getTtInd();
        ImmutableList.Builder names = ImmutableList.builder();
        int count = WrpFileDef.WrpTts.WrpAgencies.getCount(pointer, ttInd);
        for (int j = 0; j < count; j = j + 1) {
            String name = CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAgencies.getNameS(pointer, ttInd, j), true);
            // Null and empty names are skipped; with 3 agencies of which one has an empty name,
            // the result lists 2.
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        return new CppAgencies.CppGetTtAgenciesResult(param, TaskErrors.BaseError.ERR_OK, names.build());
    }
}
