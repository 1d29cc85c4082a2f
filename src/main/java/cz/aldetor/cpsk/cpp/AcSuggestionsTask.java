/*
 * Runs one native autocomplete search for the mask in a CppAcGetSuggestionsParam and turns every
 * returned entry into a CppAcSuggestion, keeping the list's order. District, country, list id,
 * search type and max count are passed straight through, and the current location is passed only
 * when it is valid. Each entry is an index into the data file's autocomplete objects, from which
 * name, location, bounds, flags, district and country are read, and its timetable id is resolved
 * to a city title. The result always reports ERR_OK with an immutable list, which is empty when
 * nothing matched.
 */
package cz.aldetor.cpsk.cpp;

import app.adapter.EventRouter;
import cz.aldetor.cpsk.lib.location.LocBounds;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpAcAlg;
import cz.aldetor.cpsk.wrp.WrpFileDef;
import com.google.common.collect.ImmutableList;

/**
 * Query autocomplete suggestions.
 */
public final class AcSuggestionsTask implements DisposerTask {
    /**
     * Its target must be a CppAcGetSuggestionsParam; every use casts it without a check.
     */
    public final EventRouter paramHolder;
    public final CppTtAlg searchContext;


    public AcSuggestionsTask(
            EventRouter paramHolder,
            CppTtAlg searchContext) {
        this.paramHolder = paramHolder;
        this.searchContext = searchContext;
    }

    @Override
    public final Object execute(CppNatObjects.CppDisposer disposer) {
        // An invalid current location is passed as 0 instead of a created native point, so the
        // search runs without one.
        long suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                searchContext.getPointer(),
                disposer.addP(CppUtils.CppStringUtils.create(((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getMask())),
                ((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getSearchType(),
                (((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getOptCurrLoc().isValid() ? disposer.addP(CppUtils.CppLocationUtils.createCppLocPoint(
                        ((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getOptCurrLoc())) : 0),
                disposer.addP(CppUtils.CppStringUtils.create(((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getDistrict())),
                disposer.addP(CppUtils.CppStringUtils.create(((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getCountry())),
                ((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getMaxCount(),
                0,
                ((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target).getListId());
        long suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerJ()));
        int suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);

        ImmutableList.Builder resultListBuilder = ImmutableList.builder();

        long filePointer = searchContext.getDataFile().getPointer();
        for (int i = 0; i < suggestionCount; i++) {
            int acObjInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(suggestionList, i);
            int sugTtId = WrpAcAlg.WrpSuggestionList.getTtId(suggestionList, i);
            int sugType = WrpAcAlg.WrpSuggestionList.getSuggestionType(suggestionList, i);

            // Keep the suggestion's timetable only for type 3 suggestions from another timetable
            int suggTtIndBest = WrpFileDef.WrpTts.WrpAcObjs.getTtId(filePointer, acObjInd);
            // A timetable id stored on the autocomplete object itself takes precedence over the
            // one the list reports.
            if (suggTtIndBest >= 0) {
                sugTtId = suggTtIndBest;
            } else if (!((sugType == 3)
                    && (sugTtId != searchContext.getTtInd()))) {
                // Example: object id -1, type 3, list id 5 and current ttInd 2 keep 5. With
                // current ttInd 5, or with any type other than 3, the id becomes -1 before the
                // city lookup.
                sugTtId = -1;
            }

            String sugTtTitle = CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getCityS(filePointer, sugTtId), true);

            // Unlike the similar-from-to task, bounds are filled here from the object's south-west
            // and north-east points, and the resolved timetable title is set on every entry.
            CppAcAlgClasses.CppAcSuggestion acSuggestion = new CppAcAlgClasses.CppAcSuggestion(
                    CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getNameS(filePointer, acObjInd), true),
                    CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getLocPointLoc(filePointer, acObjInd), true),
                    new LocBounds(
                            CppUtils.CppLocationUtils.getLocPointFromCpp(
                                    WrpFileDef.WrpTts.WrpAcObjs.getSwBoundLoc(filePointer, acObjInd), true),
                            CppUtils.CppLocationUtils.getLocPointFromCpp(
                                    WrpFileDef.WrpTts.WrpAcObjs.getNeBoundLoc(filePointer, acObjInd), true)),
                    WrpFileDef.WrpTts.WrpAcObjs.getFlags(filePointer, acObjInd),
                    WrpFileDef.WrpTts.WrpAcObjs.getTrTypeIdFlags(filePointer, acObjInd),
                    WrpAcAlg.WrpSuggestionList.getSuggestionType(suggestionList, i),
                    WrpFileDef.WrpTts.WrpAcObjs.getListId(filePointer, acObjInd),
                    sugTtTitle,
                    CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getDistrictS(filePointer, acObjInd), true),
                    CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getCountryS(filePointer, acObjInd), true));
            resultListBuilder.add(acSuggestion);
        }

        // The result keeps a reference to the same param object that was read.
        return new CppAcAlgClasses.CppAcGetSuggestionsResult((CppAcAlgClasses.CppAcGetSuggestionsParam) paramHolder.target, TaskErrors.BaseError.ERR_OK, resultListBuilder.build());
    }
}
