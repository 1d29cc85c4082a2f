/*
 * Resolves up to three free-text place names (from, to and via) to one best autocomplete match
 * each, by running native suggestion searches that ask for at most one result. Each non-empty
 * field goes through a cascade of searches, from the most constrained to the loosest, and stops at
 * the first search that returns anything. Entry 0 of that list is then read from the data file of
 * searchContext. All native strings and lists are registered with the passed disposer rather than
 * freed here. The result always carries ERR_OK, with null for any field that was empty or matched
 * nothing.
 */
package cz.aldetor.cpsk.cpp;

import android.text.TextUtils;

import app.adapter.TaggedDelegate;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpAcAlg;
import cz.aldetor.cpsk.wrp.WrpFileDef;

/**
 * Get similar from, to and via suggestions task.
 */
public final class AcSimilarFromToTask implements DisposerTask {
    /**
     * Its target must be a CppAcGetSimilarFromToParam; execute casts it without a check, so any
     * other type fails with a ClassCastException.
     */
    public final TaggedDelegate paramHolder;
    /**
     * Supplies the native search handle passed to every query and, through getDataFile, the file
     * from which matched objects are read.
     */
    public final CppTtAlg searchContext;


    public AcSimilarFromToTask(
            TaggedDelegate paramHolder,
            CppTtAlg searchContext) {
        this.paramHolder = paramHolder;
        this.searchContext = searchContext;
    }

    @Override
    public final Object execute(CppNatObjects.CppDisposer disposer) {
        CppAcAlgClasses.CppAcGetSimilarFromToParam param = (CppAcAlgClasses.CppAcGetSimilarFromToParam) paramHolder.target;

        // Stays null when from is null or empty, or when every search in its cascade returns
        // nothing.
        CppAcAlgClasses.CppAcSuggestion firstSuggestion = null;
        if (!TextUtils.isEmpty(param.getFrom())) {
            long suggestionListPtr;
            long suggestionList = 0;
            int suggestionCount = 0;

            // The '!' prefix is added to the query here, so input that already starts with '!'
            // skips both '!'-adding searches and is sent once, unchanged, by the last search.
            // Example: "Main" may be tried as "!Main" with district, country and list id, then as
            // "!Main" alone, then as "Main"; "!Main" is tried only as "!Main".
            if (!param.getFrom().startsWith("!")) {
                // The argument 1 sits where AcSuggestionsTask passes its max count, so at most one
                // suggestion is asked for. The 0 after the search type is where that task passes
                // an optional current location.
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create("!" + param.getFrom())),
                        param.getSearchType(),
                        0,
                        disposer.addP(CppUtils.CppStringUtils.create(param.getFromDistrict())),
                        disposer.addP(CppUtils.CppStringUtils.create(param.getFromCountry())),
                        1,
                        0,
                        param.getFromListId());
                // Wrapping the list in ObjectListResource with its own releaser and registering it
                // with the disposer hands its release to the disposer; the returned handle is what
                // the wrapper getters read.
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerA()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            // Runs only if the first search ran and found nothing; the explicit prefix test keeps
            // '!'-prefixed input from getting a second '!' here.
            if ((suggestionCount == 0) && (!param.getFrom().startsWith("!"))) {
                // Nothing found - try again without the extra arguments
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create("!" + param.getFrom())),
                        param.getSearchType(),
                        0,
                        0,
                        0,
                        1,
                        0,
                        0);
                // Overwriting suggestionList leaves the earlier, empty list registered with the
                // disposer rather than dropped.
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerB()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            // Also the only search for input that already starts with '!', since suggestionCount
            // is still 0 when both earlier blocks are skipped.
            if (suggestionCount == 0) {
                // Nothing found - try again without the extra arguments and '!'
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create(param.getFrom())),
                        param.getSearchType(),
                        0,
                        0,
                        0,
                        1,
                        0,
                        0);
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerC()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            // If this last search is empty too, firstSuggestion remains null and no data file
            // lookup happens.
            if (suggestionCount > 0) {
                long filePointer = searchContext.getDataFile().getPointer();
                // The list entry holds only an index into the data file's autocomplete objects;
                // name, location, flags, list id, district and country are all fetched through
                // this index.
                int acObjInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(suggestionList, 0);
                // From and to suggestions carry null for the bounds and the timetable title. Only
                // the suggestion type is taken from the list itself rather than from the data
                // file.
                firstSuggestion = new CppAcAlgClasses.CppAcSuggestion(
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getNameS(filePointer, acObjInd), true),
                        CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getLocPointLoc(filePointer, acObjInd), true),
                        null,
                        WrpFileDef.WrpTts.WrpAcObjs.getFlags(filePointer, acObjInd),
                        WrpFileDef.WrpTts.WrpAcObjs.getTrTypeIdFlags(filePointer, acObjInd),
                        WrpAcAlg.WrpSuggestionList.getSuggestionType(suggestionList, 0),
                        WrpFileDef.WrpTts.WrpAcObjs.getListId(filePointer, acObjInd),
                        null,
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getDistrictS(filePointer, acObjInd), true),
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getCountryS(filePointer, acObjInd), true));
            }
        }

        CppAcAlgClasses.CppAcSuggestion secondSuggestion = null;
        // Same three-step cascade as for from, but with the to district, country and list id in
        // the first search and releasers D, E and F.
        if (!TextUtils.isEmpty(param.getTo())) {
            long suggestionListPtr;
            long suggestionList = 0;
            int suggestionCount = 0;

            if (!param.getTo().startsWith("!")) {
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create("!" + param.getTo())),
                        param.getSearchType(),
                        0,
                        disposer.addP(CppUtils.CppStringUtils.create(param.getToDistrict())),
                        disposer.addP(CppUtils.CppStringUtils.create(param.getToCountry())),
                        1,
                        0,
                        param.getToListId());
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerD()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            if ((suggestionCount == 0) && (!param.getTo().startsWith("!"))) {
                // Nothing found - try again without the extra arguments
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create("!" + param.getTo())),
                        param.getSearchType(),
                        0,
                        0,
                        0,
                        1,
                        0,
                        0);
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerE()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            if (suggestionCount == 0) {
                // Nothing found - try again without the extra arguments and '!'
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create(param.getTo())),
                        param.getSearchType(),
                        0,
                        0,
                        0,
                        1,
                        0,
                        0);
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerF()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            if (suggestionCount > 0) {
                long filePointer = searchContext.getDataFile().getPointer();
                int acObjInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(suggestionList, 0);
                secondSuggestion = new CppAcAlgClasses.CppAcSuggestion(
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getNameS(filePointer, acObjInd), true),
                        CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getLocPointLoc(filePointer, acObjInd), true),
                        null,
                        WrpFileDef.WrpTts.WrpAcObjs.getFlags(filePointer, acObjInd),
                        WrpFileDef.WrpTts.WrpAcObjs.getTrTypeIdFlags(filePointer, acObjInd),
                        WrpAcAlg.WrpSuggestionList.getSuggestionType(suggestionList, 0),
                        WrpFileDef.WrpTts.WrpAcObjs.getListId(filePointer, acObjInd),
                        null,
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getDistrictS(filePointer, acObjInd), true),
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getCountryS(filePointer, acObjInd), true));
            }
        }

        // Via uses a shorter cascade: the '!'-prefixed search never passes district, country or
        // list id, and the fallback drops only the '!'.
        CppAcAlgClasses.CppAcSuggestion viaSuggestion = null;
        if (!TextUtils.isEmpty(param.getVia())) {
            long suggestionListPtr;
            long suggestionList = 0;
            int suggestionCount = 0;

            if (!param.getVia().startsWith("!")) {
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create("!" + param.getVia())),
                        param.getSearchType(),
                        0,
                        0,
                        0,
                        1,
                        0,
                        0);
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerG()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            // Unlike the from and to cascades there is no prefix check here, so a '!'-prefixed via
            // goes straight to this search with its text unchanged.
            if (suggestionCount == 0) {
                // Nothing found - try again without '!'
                suggestionListPtr = WrpAcAlg.getSuggestionListPtr(
                        searchContext.getPointer(),
                        disposer.addP(CppUtils.CppStringUtils.create(param.getVia())),
                        param.getSearchType(),
                        0,
                        0,
                        0,
                        1,
                        0,
                        0);
                suggestionList = disposer.addP(new ObjectListResource(suggestionListPtr, new SuggestionListDisposerH()));
                suggestionCount = WrpAcAlg.WrpSuggestionList.getCount(suggestionList);
            }

            if (suggestionCount > 0) {
                long filePointer = searchContext.getDataFile().getPointer();
                int acObjInd = WrpAcAlg.WrpSuggestionList.getAcObjInd(suggestionList, 0);
                // Via alone gets a timetable title. The object's timetable id is resolved to a
                // city string in the same data file, and that string fills the title slot that
                // from and to leave null.
                String viaTtTitle = CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getCityS(filePointer,
                        WrpFileDef.WrpTts.WrpAcObjs.getTtId(filePointer, acObjInd)), true);
                viaSuggestion = new CppAcAlgClasses.CppAcSuggestion(
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getNameS(filePointer, acObjInd), true),
                        CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getLocPointLoc(filePointer, acObjInd), true),
                        null,
                        WrpFileDef.WrpTts.WrpAcObjs.getFlags(filePointer, acObjInd),
                        WrpFileDef.WrpTts.WrpAcObjs.getTrTypeIdFlags(filePointer, acObjInd),
                        WrpAcAlg.WrpSuggestionList.getSuggestionType(suggestionList, 0),
                        WrpFileDef.WrpTts.WrpAcObjs.getListId(filePointer, acObjInd),
                        viaTtTitle,
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getDistrictS(filePointer, acObjInd), true),
                        CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAcObjs.getCountryS(filePointer, acObjInd), true));
            }
        }
        // ERR_OK is returned even when every suggestion is null, so callers must check each field
        // rather than the error code.
        return new CppAcAlgClasses.CppAcGetSimilarFromToResult(param, TaskErrors.BaseError.ERR_OK, firstSuggestion, secondSuggestion, viaSuggestion);
    }
}
