/*
 * Creates objects and arrays for one of thirty concrete types, chosen once by the kind code passed
 * to the constructor. read hands the ParcelReader to the chosen type. Kind 0 goes through a static
 * create method, and every other kind uses a constructor that takes the reader. newArray allocates
 * an array of the same type. Both switches use identical numbering, so a given instance always
 * reads and stores one type. Kinds 0 to 28 each name a distinct type, and any other value,
 * negative ones included, selects CrwsError in both methods.
 */
package app.container;

public final class TypeFactory extends ApiCreator {
    /**
     * Set once in the constructor and never changed, so read and newArray see the same choice for
     * the life of the instance.
     */
    public final int kind;

    public TypeFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Reads one object whose fields come from the reader through the selected type's own reading
     * code; for example, kind 15 returns a new CppError built from the reader and kind 22 a new
     * CppVehicle.
     */
    @Override
    public final Object read(ParcelReader reader) {
        switch (kind) {
            // Kind 0 is the only case that calls a static create method instead of a constructor.
            case 0: return cz.aldetor.cpsk.lib.base.CommonClasses$CmnIcon.create(reader);
            case 1: return new cz.aldetor.cpsk.lib.base.CommonClasses$IntArrayWrp(reader);
            case 2: return new cz.aldetor.cpsk.lib.base.CommonClasses$LargeHash(reader);
            case 3: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcAlgId(reader);
            case 4: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSimilarFromToParam(reader);
            case 5: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSimilarFromToResult(reader);
            case 6: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSuggestionsParam(reader);
            case 7: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSuggestionsResult(reader);
            case 8: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcMapGetObjectsResult(reader);
            case 9: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcMapObject(reader);
            case 10: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcMapObjectsParam(reader);
            case 11: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcSuggestion(reader);
            case 12: return new cz.aldetor.cpsk.cpp.CppAgencies$CppGetTtAgenciesParam(reader);
            case 13: return new cz.aldetor.cpsk.cpp.CppAgencies$CppGetTtAgenciesResult(reader);
            case 14: return new cz.aldetor.cpsk.cpp.CppClassDescriptions$CppClassDescription(reader);
            case 15: return new cz.aldetor.cpsk.cpp.CppCommon$CppError(reader);
            case 16: return new cz.aldetor.cpsk.cpp.CppDataFileClasses$CppTtInfo(reader);
            case 17: return new cz.aldetor.cpsk.cpp.CppSMSTickets$CppGetTtSMSTicketsParam(reader);
            case 18: return new cz.aldetor.cpsk.cpp.CppSMSTickets$CppGetTtSMSTicketsResult(reader);
            case 19: return new cz.aldetor.cpsk.cpp.CppSMSTickets$CppSMSTicket(reader);
            case 20: return new cz.aldetor.cpsk.cpp.CppVehicles$CppGetTtVehiclesParam(reader);
            case 21: return new cz.aldetor.cpsk.cpp.CppVehicles$CppGetTtVehiclesResult(reader);
            case 22: return new cz.aldetor.cpsk.cpp.CppVehicles$CppVehicle(reader);
            case 23: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsPointToGlobalListItemParam(reader);
            case 24: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsPointToGlobalListItemResult(reader);
            case 25: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchGlobalListItemsParam(reader);
            case 26: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchGlobalListItemsResult(reader);
            case 27: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchTimetableObjectParam(reader);
            case 28: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchTimetableObjectResult(reader);
            // The default branch covers every unlisted kind, so the switch has a result for every
            // int value; for example, kind 29 or -1 yields a CrwsError read from the reader.
            default: return new cz.aldetor.cpsk.crws.CrwsBase.CrwsError(reader);
        }
    }

    /**
     * Allocates an array whose runtime component type matches the object read gives for the same
     * kind, with every slot null; for example, kind 22 and length 3 give a CppVehicle array of
     * three nulls. A negative length throws NegativeArraySizeException, as Java array creation
     * does.
     */
    @Override
    public final Object[] newArray(int length) {
        // Case numbers here must stay in step with read: adding or moving a type means changing
        // both switches to the same number, or the arrays and objects would disagree in type.
        switch (kind) {
            case 0: return new cz.aldetor.cpsk.lib.base.CommonClasses$CmnIcon[length];
            case 1: return new cz.aldetor.cpsk.lib.base.CommonClasses$IntArrayWrp[length];
            case 2: return new cz.aldetor.cpsk.lib.base.CommonClasses$LargeHash[length];
            case 3: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcAlgId[length];
            case 4: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSimilarFromToParam[length];
            case 5: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSimilarFromToResult[length];
            case 6: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSuggestionsParam[length];
            case 7: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcGetSuggestionsResult[length];
            case 8: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcMapGetObjectsResult[length];
            case 9: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcMapObject[length];
            case 10: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcMapObjectsParam[length];
            case 11: return new cz.aldetor.cpsk.cpp.CppAcAlgClasses$CppAcSuggestion[length];
            case 12: return new cz.aldetor.cpsk.cpp.CppAgencies$CppGetTtAgenciesParam[length];
            case 13: return new cz.aldetor.cpsk.cpp.CppAgencies$CppGetTtAgenciesResult[length];
            case 14: return new cz.aldetor.cpsk.cpp.CppClassDescriptions$CppClassDescription[length];
            case 15: return new cz.aldetor.cpsk.cpp.CppCommon$CppError[length];
            case 16: return new cz.aldetor.cpsk.cpp.CppDataFileClasses$CppTtInfo[length];
            case 17: return new cz.aldetor.cpsk.cpp.CppSMSTickets$CppGetTtSMSTicketsParam[length];
            case 18: return new cz.aldetor.cpsk.cpp.CppSMSTickets$CppGetTtSMSTicketsResult[length];
            case 19: return new cz.aldetor.cpsk.cpp.CppSMSTickets$CppSMSTicket[length];
            case 20: return new cz.aldetor.cpsk.cpp.CppVehicles$CppGetTtVehiclesParam[length];
            case 21: return new cz.aldetor.cpsk.cpp.CppVehicles$CppGetTtVehiclesResult[length];
            case 22: return new cz.aldetor.cpsk.cpp.CppVehicles$CppVehicle[length];
            case 23: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsPointToGlobalListItemParam[length];
            case 24: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsPointToGlobalListItemResult[length];
            case 25: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchGlobalListItemsParam[length];
            case 26: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchGlobalListItemsResult[length];
            case 27: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchTimetableObjectParam[length];
            case 28: return new cz.aldetor.cpsk.crws.CrwsAutocomplete.CrwsSearchTimetableObjectResult[length];
            // Matches the default in read, so kinds outside 0 to 28 give a CrwsError array.
            default: return new cz.aldetor.cpsk.crws.CrwsBase.CrwsError[length];
        }
    }
}
