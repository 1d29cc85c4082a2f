// The older generation's inline bodies of the createResult methods, moved unchanged out of
// CppAcAlgClasses (runner, CppAlgTask, DisposingBlock, NativeDisposer). The app runs the same work
// through CppEngine.withAlg and AcSimilarFromToTask, GetAcMapObjectsTask and AcSuggestionsTask, which
// the params now call; this file stays out of the build (build-tools/keep-out.txt).
package cz.aldetor.cpsk.cpp;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.location.LocBounds;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.task.ITaskControl;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpAcAlg;
import cz.aldetor.cpsk.wrp.WrpAcMapAlg;
import cz.aldetor.cpsk.wrp.WrpFileDef.WrpTts;
import cz.aldetor.cpsk.wrp.WrpFileDef.WrpTts.WrpAcObjs;

import app.container.ApiCreator;
import app.container.ParcelReader;
import app.container.ApiDataOutput;

import util.LoggerSingleton;
import util.ObjectUtils;

import java.util.ArrayList;

import static cz.aldetor.cpsk.cpp.CppUtils.CppLocationUtils.createCppLocPoint;
import static cz.aldetor.cpsk.cpp.CppUtils.CppLocationUtils.getLocPointFromCpp;

/**
 * Three createResult bodies, each handing an anonymous task to the context's runner for algId,
 * opening a disposer scope inside it, calling the native wrappers against the alg and its data
 * file, and copying native rows into Java result objects. The first resolves up to three typed
 * strings (from, to, via) to a single best suggestion each. The second lists the map objects
 * inside a bounding box, and the third returns the suggestion list for a typed mask. In all three,
 * native strings, points and lists are passed through d.addP as they are created. Row fields are
 * then read from the data file pointer, using the object index that a list row returns.
 */
final class CppAcAlgClassesInlineTasks {
        /**
         * Resolves from, to and via independently. An empty or null string leaves its slot null,
         * and so does a string that matches nothing, while the result still carries ERR_OK.
         */
        public CppAcGetSimilarFromToResult createResult(CppContext ctx, ITaskControl tc) throws TaskErrors.TaskException {
            // The runner takes algId and tc and supplies the CppAlg to the task. Its return value
            // is cast back to the concrete type, so the task must return a
            // CppAcGetSimilarFromToResult.
            return (CppAcGetSimilarFromToResult) ctx.getRunner().run(algId, tc, new CppAlgTask() {
                @Override
                public CppAcGetSimilarFromToResult run(CppContext ctx, ITaskControl tc, CppAlg alg) throws TaskErrors.TaskException {
                    // runThrows runs the block with a disposer d. Each d.addP call takes a native
                    // object and returns its pointer, which is why the calls sit inline as
                    // arguments. The block never disposes anything by hand.
                    return (CppAcGetSimilarFromToResult) CppNatObjects.CppDisposer.runThrows(new DisposingBlock() {
                        @Override
                        public CppAcGetSimilarFromToResult run(CppNatObjects.CppDisposer d) {
                            // Resolution for from makes up to three attempts, and each later
                            // attempt runs only while the list so far has zero rows.
                            CppAcSuggestion fromSugg = null;
                            if (!TextUtils.isEmpty(from)) {
                                long sugList = 0;
                                int sugListCount = 0;
                                // Input already starting with "!" skips both prefixed attempts and
                                // goes straight to the plain lookup. Otherwise the first attempt
                                // searches "!" + from, narrowed by fromDistrict, fromCountry and
                                // fromListId, with 1 in the argument where the mask lookup passes
                                // maxCount.
                                if (!from.startsWith("!")) {  // NOSONAR
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create("!" + from)),
                                                    searchType, 0,
                                                    d.addP(CppUtils.CppStringUtils.create(fromDistrict)),
                                                    d.addP(CppUtils.CppStringUtils.create(fromCountry)),
                                                    1, 0, fromListId), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                    sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                // Second attempt: the same prefixed text with 0 in place of the
                                // district, country and list-id arguments. The startsWith guard
                                // keeps an input such as "!abc" from becoming "!!abc", because its
                                // count is still 0 here.
                                if (sugListCount == 0 && !from.startsWith("!")) {  // NOSONAR
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create("!" + from)),
                                                    searchType, 0, 0, 0, 1, 0, 0), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                            sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                // Last attempt: the raw text, with neither prefix nor filters; for
                                // input "!abc" this is the only query made. Lists from earlier
                                // attempts are overwritten in sugList but were already passed to
                                // d.
                                if (sugListCount == 0) {
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create(from)),
                                                    searchType, 0, 0, 0, 1, 0, 0), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                    sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                // Only row 0 is used. The row supplies an object index, and every
                                // field except the suggestion type is read from the data file's
                                // object table at that index.
                                if (sugListCount > 0) {
                                    // acObjs is the data file pointer. Every WrpAcObjs and WrpTts
                                    // accessor below takes it together with objInd.
                                    long acObjs = alg.getDataFile().getPointer();
                                    int objInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(sugList, 0);
                                    // Bounds (third argument) and city (eighth) are passed as null
                                    // for from and to. Only via, further down, gets a city.
                                    fromSugg = new CppAcSuggestion(
                                            CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getNameS(acObjs, objInd), true),
                                            getLocPointFromCpp(WrpTts.WrpAcObjs.getLocPointLoc(acObjs, objInd), true),
                                            null,
                                            WrpTts.WrpAcObjs.getFlags(acObjs, objInd),
                                            WrpTts.WrpAcObjs.getTrTypeIdFlags(acObjs, objInd),
                                            WrpAcAlg.WrpSuggestionList.getSuggestionType(sugList, 0),
                                            WrpTts.WrpAcObjs.getListId(acObjs, objInd),
                                            null,
                                            CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getDistrictS(acObjs, objInd), true),
                                            CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getCountryS(acObjs, objInd), true));
                                }
                            }
                            // Resolution for to follows the same three-step chain as from, using
                            // toDistrict, toCountry and toListId on its first attempt.
                            CppAcSuggestion toSugg = null;
                            if (!TextUtils.isEmpty(to)) {
                                long sugList = 0;
                                int sugListCount = 0;
                                // As with from, "!" + to is tried first, but only when to does not
                                // already begin with "!".
                                if (!to.startsWith("!")) { // NOSONAR
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create("!" + to)),
                                                    searchType, 0,
                                                    d.addP(CppUtils.CppStringUtils.create(toDistrict)),
                                                    d.addP(CppUtils.CppStringUtils.create(toCountry)),
                                                    1, 0, toListId), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                    sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                // Same fallback as for from: the prefixed text with district,
                                // country and list id zeroed.
                                if (sugListCount == 0 && !to.startsWith("!")) { // NOSONAR
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create("!" + to)),
                                                    searchType, 0, 0, 0, 1, 0, 0), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                    sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                // The raw to text is the final fallback and the only query for
                                // input that already begins with "!".
                                if (sugListCount == 0) {
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create(to)),
                                                    searchType, 0, 0, 0, 1, 0, 0), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                    sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                // Row 0 again decides the result; the fields read mirror the from
                                // branch.
                                if (sugListCount > 0) {
                                    long acObjs = alg.getDataFile().getPointer();
                                    int objInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(sugList, 0);
                                    toSugg = new CppAcSuggestion(
                                            CppUtils.CppStringUtils.getFromCpp(WrpAcObjs.getNameS(acObjs, objInd), true),
                                            getLocPointFromCpp(WrpAcObjs.getLocPointLoc(acObjs, objInd), true),
                                            null,
                                            WrpAcObjs.getFlags(acObjs, objInd),
                                            WrpAcObjs.getTrTypeIdFlags(acObjs, objInd),
                                            WrpAcAlg.WrpSuggestionList.getSuggestionType(sugList, 0),
                                            WrpAcObjs.getListId(acObjs, objInd),
                                            null,
                                            CppUtils.CppStringUtils.getFromCpp(WrpAcObjs.getDistrictS(acObjs, objInd), true),
                                            CppUtils.CppStringUtils.getFromCpp(WrpAcObjs.getCountryS(acObjs, objInd), true));
                                }
                            }
                            // Resolution for via has only two attempts and never applies district,
                            // country or list-id filters: "!" + via when not already prefixed,
                            // then the raw text.
                            CppAcSuggestion viaSugg = null;
                            if (!TextUtils.isEmpty(via)) {
                                long sugList = 0;
                                int sugListCount = 0;
                                if (!via.startsWith("!")) { // NOSONAR
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create("!" + via)),
                                                    searchType, 0, 0, 0, 1, 0, 0), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                    sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                // Reached after the prefixed attempt found nothing, or directly
                                // when via starts with "!".
                                if (sugListCount == 0) {
                                    sugList = d.addP(NativeHandle.wrap(
                                            WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create(via)),
                                                    searchType, 0, 0, 0, 1, 0, 0), new NativeDisposer() {
                                                @Override
                                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                                            }));
                                    sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                                }
                                if (sugListCount > 0) {
                                    long acObjs = alg.getDataFile().getPointer();
                                    int objInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(sugList, 0);
                                    // Unlike from and to, via gets a city, looked up by the
                                    // object's own tt id. That id is passed as read, without the
                                    // clamp to -1 that the map lookup applies.
                                    String city = CppUtils.CppStringUtils.getFromCpp(WrpTts.getCityS(acObjs, WrpTts.WrpAcObjs.getTtId(acObjs, objInd)), true);
                                    viaSugg = new CppAcSuggestion(
                                            CppUtils.CppStringUtils.getFromCpp(WrpAcObjs.getNameS(acObjs, objInd), true),
                                            getLocPointFromCpp(WrpAcObjs.getLocPointLoc(acObjs, objInd), true),
                                            null,
                                            WrpAcObjs.getFlags(acObjs, objInd),
                                            WrpAcObjs.getTrTypeIdFlags(acObjs, objInd),
                                            WrpAcAlg.WrpSuggestionList.getSuggestionType(sugList, 0),
                                            WrpAcObjs.getListId(acObjs, objInd),
                                            city,
                                            CppUtils.CppStringUtils.getFromCpp(WrpAcObjs.getDistrictS(acObjs, objInd), true),
                                            CppUtils.CppStringUtils.getFromCpp(WrpAcObjs.getCountryS(acObjs, objInd), true));
                                }
                            }

                            // Any of the three suggestions may be null here, and the code is
                            // ERR_OK either way, so callers must check each slot.
                            return new CppAcGetSimilarFromToResult(CppAcGetSimilarFromToParam.this, TaskErrors.BaseError.ERR_OK, fromSugg, toSugg, viaSugg);
                        }
                    });
                }
            });
        }

        /**
         * Collects the objects inside locBounds for the alg's tt index and searchType. A zero list
         * pointer yields ERR_TOO_MUCH_SUGS with an empty list; anything else yields ERR_OK with
         * the visible objects.
         */
        public CppAcMapGetObjectsResult createResult(CppContext ctx, ITaskControl tc) throws TaskErrors.TaskException {
            return (CppAcMapGetObjectsResult) ctx.getRunner().run(algId, tc, new CppAlgTask() {
                @Override
                public CppAcMapGetObjectsResult run(CppContext ctx, ITaskControl tc, CppAlg alg) throws TaskErrors.TaskException {
                    return (CppAcMapGetObjectsResult) CppNatObjects.CppDisposer.runThrows(new DisposingBlock() {
                        @Override
                        public CppAcMapGetObjectsResult run(CppNatObjects.CppDisposer d) {
                            // Both corners of locBounds are converted to native points through
                            // d.addP before the call. The returned list pointer is tested against
                            // 0 below.
                            long objList = d.addP(NativeHandle.wrap(WrpAcMapAlg.getObjectListPtr(alg.getDataFile().getPointer(), alg.getTtInd(),
                                    searchType, d.addP(createCppLocPoint(locBounds.getSouthWest())), d.addP(createCppLocPoint(locBounds.getNorthEast())), 10000), new NativeDisposer() {
                                @Override
                                public void dispose(long ptr) { WrpAcMapAlg.WrpObjectList.dispose(ptr); }
                            }));
                            // The builder is created before the branch, so both results receive a
                            // built, possibly empty, list.
                            ImmutableList.Builder objs = ImmutableList.builder();
                            // A 0 pointer is the only case the code reports as too many results;
                            // an area with no objects returns a non-zero list with count 0 and
                            // takes the ERR_OK path.
                            if (objList != 0) {
                                int objListCount = WrpAcMapAlg.WrpObjectList.getCount(objList);
                                CppDataFileClasses.CppDataFile dataFile = alg.getDataFile();
                                long acObjs = dataFile.getPointer();
                                // Output keeps the native list order, minus skipped rows.
                                for (int i = 0; i < objListCount; ++i) {
                                    int objInd = WrpAcMapAlg.WrpObjectList.getAcObjInd(objList, i);
                                    int flags = WrpAcObjs.getFlags(acObjs, objInd);
                                    int trTypeIdFlags = WrpAcObjs.getTrTypeIdFlags(acObjs, objInd);
                                    // Objects flagged DONT_SHOW_ON_MAP are dropped before any
                                    // string is converted. For example, 5 rows with 2 flagged
                                    // produce 3 map objects.
                                    boolean dontShowOnMap = (flags & CppObjectFlags.DONT_SHOW_ON_MAP) != 0;
                                    if (dontShowOnMap) {
                                        continue;
                                    }
                                    // Any negative tt id is normalized to -1 before it reaches
                                    // getCityS, so for example -7 and -1 take the same path.
                                    int ttInd = WrpAcObjs.getTtId(acObjs, objInd);
                                    if (ttInd < 0) {
                                        ttInd = -1;
                                    }
                                    String city = CppUtils.CppStringUtils.getFromCpp(WrpTts.getCityS(acObjs, ttInd), true);
                                    // Map objects carry their own bounds, built from the object's
                                    // stored south-west and north-east points, alongside the
                                    // centre location.
                                    objs.add(new CppAcMapObject(
                                            CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getNameS(acObjs, objInd), true),
                                            getLocPointFromCpp(WrpTts.WrpAcObjs.getLocPointLoc(acObjs, objInd), true),
                                            new LocBounds(
                                                    getLocPointFromCpp(WrpTts.WrpAcObjs.getSwBoundLoc(acObjs, objInd), true),
                                                    getLocPointFromCpp(WrpTts.WrpAcObjs.getNeBoundLoc(acObjs, objInd), true)),
                                            flags, trTypeIdFlags,
                                            WrpTts.WrpAcObjs.getListId(acObjs, objInd),
                                            city,
                                            CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getDistrictS(acObjs, objInd), true),
                                            CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getCountryS(acObjs, objInd), true)));
                                }
                                // Reached for any non-zero list, including one whose rows were all
                                // skipped.
                                return new CppAcMapGetObjectsResult(CppAcMapObjectsParam.this, TaskErrors.BaseError.ERR_OK, objs.build());
                            } else {
                                // The builder is still empty here, so the error result carries an
                                // empty list rather than null.
                                return new CppAcMapGetObjectsResult(CppAcMapObjectsParam.this, TaskErrors.BaseError.ERR_TOO_MUCH_SUGS, objs.build());
                            }
                        }
                    });
                }
            });
        }

        /**
         * Returns the suggestion rows for mask, each enriched with a city chosen per row by the
         * rule below. Apart from exceptions thrown by the runner, the result is always ERR_OK.
         */
        public CppAcGetSuggestionsResult createResult(CppContext ctx, ITaskControl tc) throws TaskErrors.TaskException {
            return (CppAcGetSuggestionsResult) ctx.getRunner().run(algId, tc, new CppAlgTask() {
                @Override
                public CppAcGetSuggestionsResult run(CppContext ctx, ITaskControl tc, CppAlg alg) throws TaskErrors.TaskException {
                    return (CppAcGetSuggestionsResult) CppNatObjects.CppDisposer.runThrows(new DisposingBlock() {
                        @Override
                        public CppAcGetSuggestionsResult run(CppNatObjects.CppDisposer d) {
                            // The current location is converted and passed only when
                            // optCurrLoc.isValid(); otherwise 0 is passed in its place. District,
                            // country, maxCount and listId are forwarded as given.
                            long sugList = d.addP(NativeHandle.wrap(WrpAcAlg.getSuggestionListPtr(alg.getPointer(), d.addP(CppUtils.CppStringUtils.create(mask)),
                                    searchType, optCurrLoc.isValid() ? d.addP(createCppLocPoint(optCurrLoc)) : 0,
                                    d.addP(CppUtils.CppStringUtils.create(district)), d.addP(CppUtils.CppStringUtils.create(country)), maxCount, 0, listId), new NativeDisposer() {
                                @Override
                                public void dispose(long ptr) { WrpAcAlg.WrpSuggestionList.dispose(ptr); }
                            }));
                            // Each row i supplies an object index, a tt id and a suggestion type;
                            // the object table supplies everything else.
                            int sugListCount = WrpAcAlg.WrpSuggestionList.getCount(sugList);
                            CppDataFileClasses.CppDataFile dataFile = alg.getDataFile();
                            ImmutableList.Builder suggs = ImmutableList.builder();
                            long acObjs = dataFile.getPointer();
                            for (int i = 0; i < sugListCount; ++i) {
                                int objInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(sugList, i);
                                // algTtInd starts as the tt id that the list row reports and may
                                // be replaced below.
                                int algTtInd = WrpAcAlg.WrpSuggestionList.getTtId(sugList, i);
                                int suggType = WrpAcAlg.WrpSuggestionList.getSuggestionType(sugList, i);
                                // The object's own tt id is read from the data file;
                                // dataFile.getPointer() is the same pointer as acObjs.
                                int sugTtInd = WrpAcObjs.getTtId(dataFile.getPointer(), objInd);
                                // City choice: a non-negative object tt id wins. Otherwise the
                                // row's tt id survives only for a LOCAL_MHD row from a tt other
                                // than the alg's own, and every other case gets -1. With alg tt 3:
                                // object tt 4 gives 4; object tt -1 with a LOCAL_MHD row tt 5
                                // gives 5; the same row with tt 3 gives -1.
                                if (sugTtInd >= 0) {
                                    algTtInd = sugTtInd;
                                } else if (suggType != CppAcSuggestionType.LOCAL_MHD || algTtInd == alg.getTtInd()) {
                                    algTtInd = -1;
                                }
                                // getCityS receives -1 whenever neither the object nor the row
                                // supplies a tt to show.
                                String city = CppUtils.CppStringUtils.getFromCpp(WrpTts.getCityS(acObjs, algTtInd), true);
                                // Here bounds are filled in, unlike the from, to and via
                                // suggestions. The suggestion type is read again from row i, not
                                // taken from suggType.
                                suggs.add(new CppAcSuggestion(
                                        CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getNameS(acObjs, objInd), true),
                                        getLocPointFromCpp(WrpTts.WrpAcObjs.getLocPointLoc(acObjs, objInd), true),
                                        new LocBounds(
                                                getLocPointFromCpp(WrpTts.WrpAcObjs.getSwBoundLoc(acObjs, objInd), true),
                                                getLocPointFromCpp(WrpTts.WrpAcObjs.getNeBoundLoc(acObjs, objInd), true)),
                                        WrpTts.WrpAcObjs.getFlags(acObjs, objInd),
                                        WrpTts.WrpAcObjs.getTrTypeIdFlags(acObjs, objInd),
                                        WrpAcAlg.WrpSuggestionList.getSuggestionType(sugList, i),
                                        WrpTts.WrpAcObjs.getListId(acObjs, objInd),
                                        city,
                                        CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getDistrictS(acObjs, objInd), true),
                                        CppUtils.CppStringUtils.getFromCpp(WrpTts.WrpAcObjs.getCountryS(acObjs, objInd), true)));
                            }
                            // Rows keep the native list's order, and an empty list still yields
                            // ERR_OK with an empty list.
                            return new CppAcGetSuggestionsResult(CppAcGetSuggestionsParam.this, TaskErrors.BaseError.ERR_OK, suggs.build());
                        }
                    });
                }
            });
        }

}
