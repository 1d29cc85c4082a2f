/*
 * Lists the map objects inside a requested bounding box. execute reads the bounds and search type
 * from the parameter and asks the native map algorithm for an object list. For each object it
 * reads the name, position, bounds, flags, city, district and country from the data file. The
 * objects are wrapped in a result tagged ERR_OK, or in one tagged ERR_TOO_MUCH_SUGS with an empty
 * list when no list comes back. The native points and the list pass through the disposer.
 */
package cz.aldetor.cpsk.cpp;

import app.adapter.DelegatingAdapter;
import cz.aldetor.cpsk.lib.location.LocBounds;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpAcMapAlg;
import cz.aldetor.cpsk.wrp.WrpFileDef;
import com.google.common.collect.ImmutableList;

public final class GetAcMapObjectsTask implements DisposerTask {
    public final DelegatingAdapter param;
    public final CppTtAlg alg;

    public GetAcMapObjectsTask(DelegatingAdapter param, CppTtAlg alg) {
        this.param = param;
        this.alg = alg;
    }

    @Override
    public final Object execute(CppNatObjects.CppDisposer disposer) {
        // The algorithm's data file pointer and timetable index select the timetable the search
        // runs in.
        long ptr = alg.getDataFile().getPointer();
        int ttInd = alg.getTtInd();
        // param.target must be a CppAcMapObjectsParam, or this cast throws ClassCastException.
        CppAcAlgClasses.CppAcMapObjectsParam target = (CppAcAlgClasses.CppAcMapObjectsParam) param.target;
        // The south-west and north-east corners are converted to native points and passed through
        // disposer.addP; the pointers it returns go to the search.
        long listPtr = WrpAcMapAlg.getObjectListPtr(ptr, ttInd, target.getSearchType(),
                disposer.addP(CppUtils.CppLocationUtils.createCppLocPoint(target.getLocBounds().getSouthWest())),
                disposer.addP(CppUtils.CppLocationUtils.createCppLocPoint(target.getLocBounds().getNorthEast())), 10000);
        ObjectListDisposer objectListDisposer = new ObjectListDisposer();
        // The list is wrapped in an owning ObjectListResource whose disposal calls the object
        // list's native dispose. The loop reads through the pointer that addP returns.
        long objectListPtr = disposer.addP(new ObjectListResource(listPtr, objectListDisposer));
        ImmutableList.Builder res = ImmutableList.builder();
        // A null list means the area holds too many objects
        if (objectListPtr != 0L) {
            int count = WrpAcMapAlg.WrpObjectList.getCount(objectListPtr);
            long dataFilePtr = alg.getDataFile().getPointer();
            for (int i = 0; i < count; ++i) {
                int n = WrpAcMapAlg.WrpObjectList.getAcObjInd(objectListPtr, i);
                int flags = WrpFileDef.WrpTts.WrpAcObjs.getFlags(dataFilePtr, n);
                int trTypeIdFlags = WrpFileDef.WrpTts.WrpAcObjs.getTrTypeIdFlags(dataFilePtr, n);
                // Objects whose flags have bit value 8 set are left out, so the result can hold
                // fewer entries than count.
                if ((flags & 8) == 0) {
                    int ttind = WrpFileDef.WrpTts.WrpAcObjs.getTtId(dataFilePtr, n);
                    // Any negative timetable id is passed as -1; for example, -3 becomes -1, while
                    // 0 and above pass through unchanged.
                    String city = CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getCityS(dataFilePtr, (ttind < 0 ? -1 : ttind)), true);
                    CppAcAlgClasses.CppAcMapObject acObject = new CppAcAlgClasses.CppAcMapObject(CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getNameS(dataFilePtr, n), true),
                            CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getLocPointLoc(dataFilePtr, n), true),
                            new LocBounds(CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getSwBoundLoc(dataFilePtr, n), true),
                                    CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getNeBoundLoc(dataFilePtr, n), true)),
                            flags, trTypeIdFlags, WrpFileDef.WrpTts.WrpAcObjs.getListId(dataFilePtr, n), city,
                            CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getDistrictS(dataFilePtr, n), true),
                            CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getCountryS(dataFilePtr, n), true));
                    res.add(acObject);
                }
            }
            return new CppAcAlgClasses.CppAcMapGetObjectsResult(target, TaskErrors.BaseError.ERR_OK, res.build());
        }
        return new CppAcAlgClasses.CppAcMapGetObjectsResult(target, TaskErrors.BaseError.ERR_TOO_MUCH_SUGS, res.build());
    }
}
