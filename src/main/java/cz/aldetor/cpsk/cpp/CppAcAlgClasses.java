/*
 * Defines the request, result and identifier objects for one native algorithm family, along with
 * static helpers that turn its bitmask fields into display text and id lists. Each parameter
 * object holds a CppAcAlgId and its query fields. Its createResult gives itself, wrapped in a
 * delegate with tag 0, to the session's CppManager.withAlg and casts the returned object to the
 * matching result class. createErrorResult builds that same result class with a null payload.
 * CppAcAlgId.createAlg resolves a timetable id to an index and builds the native-backed CppAcAlg.
 * Every parcelable type writes its fields in save and reads them back in the same order in its
 * ParcelReader constructor, and its CREATOR calls that constructor.
 */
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
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpAcAlg;
import cz.aldetor.cpsk.wrp.WrpAcMapAlg;
import cz.aldetor.cpsk.wrp.WrpFileDef.WrpTts;
import cz.aldetor.cpsk.wrp.WrpFileDef.WrpTts.WrpAcObjs;

import app.adapter.DelegatingAdapter;
import app.adapter.EventRouter;
import app.adapter.TaggedDelegate;
import app.container.ApiCreator;
import app.container.ParcelReader;
import app.container.ApiDataOutput;

import cz.aldetor.cpsk.lib.utils.EqualsUtils;
import cz.aldetor.cpsk.lib.utils.LogUtils;
import cz.aldetor.cpsk.lib.utils.ObjectUtils;

import java.util.ArrayList;

import static cz.aldetor.cpsk.cpp.CppUtils.CppLocationUtils.createCppLocPoint;
import static cz.aldetor.cpsk.cpp.CppUtils.CppLocationUtils.getLocPointFromCpp;

/**
 * Abstract only as a namespace, so it cannot be instantiated directly. Every member is a static
 * nested class or a static helper method.
 */
public abstract class CppAcAlgClasses {

    //
    // Classes
    //

    /** Suggestion type values */
    @Keep
    public static class CppAcSuggestionType {
        /** No type */
        public static final int NONE = 0;
        /** Suggestion from local town */
        public static final int LOCAL_TOWN = 1;
        /** Nearby object suggestion */
        public static final int NEARBY_OBJ = 2;
        /** Local MHD stop */
        public static final int LOCAL_MHD = 3;
        /** Favourite or watched destination */
        public static final int FAV_OR_WATCHED = 4;
        /** History destination */
        public static final int HIST = 5;
    }

    /** Flags, bitmask */
    @Keep
    public static class CppObjectFlags {
        /** No flags */
        public static final int NONE = 0;
        /** Town object */
        public static final int TOWN = 1;
        /** Station object */
        public static final int STATION = 2;
        /** Priority object */
        public static final int PRIORITY_OBJ = 4;
        /** Object is not shown on map */
        public static final int DONT_SHOW_ON_MAP = 8;
        /** When showing station to user, show also region/state */
        public static final int REGION_NEEDED = 16;
        /** Station is accessible by train category Train */
        public static final int TR_CATEGORY_TRAIN = 256;
        /** Station is accessible by train category Bus */
        public static final int TR_CATEGORY_BUS = 512;
        /** Station is accessible by train category MHD (local transport) */
        public static final int TR_CATEGORY_MHD = 1024;
    }

    /** Tr Type IDs flags */
    @Keep
    public static class CppTrTypeIdFlags {
        /**
         * Each constant is a distinct single bit, rising from 1 (bit 0) to 16777216 (bit 24), so
         * any set of ids fits in one int. For example, 300 is 64 (1 << 6) and 321 is 16777216 (1
         * << 24). trTypeIdsFromFlags maps these bits back to the numbers in the names, so adding a
         * constant here also needs a matching check there.
         */
        public static final int NONE = 0;
        public static final int TR_TYPE_ID_100 = 1;
        public static final int TR_TYPE_ID_152 = 2;
        public static final int TR_TYPE_ID_153 = 4;
        public static final int TR_TYPE_ID_200 = 8;
        public static final int TR_TYPE_ID_201 = 16;
        public static final int TR_TYPE_ID_202 = 32;

        public static final int TR_TYPE_ID_300 = 64;
        public static final int TR_TYPE_ID_301 = 128;
        public static final int TR_TYPE_ID_302 = 256;
        public static final int TR_TYPE_ID_303 = 512;
        public static final int TR_TYPE_ID_304 = 1024;
        public static final int TR_TYPE_ID_305 = 2048;
        public static final int TR_TYPE_ID_306 = 4096;
        public static final int TR_TYPE_ID_307 = 8192;
        public static final int TR_TYPE_ID_308 = 16384;

        public static final int TR_TYPE_ID_309 = 32768;
        public static final int TR_TYPE_ID_310 = 65536;
        public static final int TR_TYPE_ID_311 = 131072;
        public static final int TR_TYPE_ID_312 = 262144;
        public static final int TR_TYPE_ID_313 = 524288;
        public static final int TR_TYPE_ID_314 = 1048576;
        public static final int TR_TYPE_ID_315 = 2097152;

        public static final int TR_TYPE_ID_317 = 4194304;
        public static final int TR_TYPE_ID_319 = 8388608;
        public static final int TR_TYPE_ID_321 = 16777216;
    }

    /** Similar from/to/via suggestions result object */
    @Keep
    public static class CppAcGetSimilarFromToResult extends CppCommon.CppResultBase<CppAcGetSimilarFromToParam> {
        /**
         * Rebuilds a result from parcel data by calling the ParcelReader constructor, which must
         * consume exactly what save produced.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcGetSimilarFromToResult read(ParcelReader r) { return new CppAcGetSimilarFromToResult(r); }
            @Override
            public CppAcGetSimilarFromToResult[] newArray(int size) { return new CppAcGetSimilarFromToResult[size]; }
        };

        /**
         * Payload fields. They are all null on an error result, because createErrorResult passes
         * nulls and the reader assigns nulls when the result is invalid.
         */
        private final CppAcSuggestion fromSuggestion;
        private final CppAcSuggestion toSuggestion;
        private final CppAcSuggestion viaSuggestion;

        /**
         * Used by the parameter's createErrorResult, which passes null for all three suggestions,
         * and by whatever code builds a successful result.
         */
        public CppAcGetSimilarFromToResult(CppAcGetSimilarFromToParam param, TaskErrors.ITaskError error, CppAcSuggestion fromSuggestion, CppAcSuggestion toSuggestion, CppAcSuggestion viaSuggestion) { // NOSONAR
            super(param, error);
            this.fromSuggestion = fromSuggestion;
            this.toSuggestion = toSuggestion;
            this.viaSuggestion = viaSuggestion;
        }

        public CppAcSuggestion getFromSuggestion() { return fromSuggestion; }
        public CppAcSuggestion getToSuggestion() { return toSuggestion; }
        public CppAcSuggestion getViaSuggestion() { return viaSuggestion; }

        /**
         * The base part is written first. The three suggestions follow only when isValidResult
         * holds, so an error result carries no payload bytes and the reader must skip them under
         * the same condition.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            super.save(w, flags);
            if (isValidResult()) {
                w.write(fromSuggestion, flags);
                w.write(toSuggestion, flags);
                w.write(viaSuggestion, flags);
            }
        }

        /**
         * Mirrors save. It reads the base part, then uses isValidResult from the just-restored
         * base to decide whether the three suggestion objects follow. If this check ever differs
         * from the one in save, the stream goes out of sync.
         */
        public CppAcGetSimilarFromToResult(ParcelReader r) {
            super(r);
            if (isValidResult()) {
                fromSuggestion = (CppAcSuggestion) r.readObject(CppAcSuggestion.CREATOR);
                toSuggestion = (CppAcSuggestion) r.readObject(CppAcSuggestion.CREATOR);
                viaSuggestion = (CppAcSuggestion) r.readObject(CppAcSuggestion.CREATOR);
            } else {
                // Final fields have to be assigned on every path, so the invalid branch sets all
                // three to null.
                fromSuggestion = toSuggestion = viaSuggestion = null;
            }
        }
    }

    /** Similar from/to/via suggestions parameters */
    @Keep
    public static class CppAcGetSimilarFromToParam extends CppCommon.CppAlgParamBase {
        /**
         * Restores a parameter through its ParcelReader constructor, which reads the thirteen
         * fields in save order.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcGetSimilarFromToParam read(ParcelReader r) { return new CppAcGetSimilarFromToParam(r); }
            @Override
            public CppAcGetSimilarFromToParam[] newArray(int size) { return new CppAcGetSimilarFromToParam[size]; }
        };

        /**
         * Inputs to the native lookup: the algorithm id, three free-text places, two suggestion
         * markers, a search type, and for both from and to a country, district and list id.
         */
        private final CppAcAlgId algId;
        private final String from;
        private final String to;
        private final String via;
        private final boolean fromIsSuggestion;
        private final boolean toIsSuggestion;
        private final int searchType;
        private final String fromCountry;
        private final String fromDistrict;
        private final int fromListId;
        private final String toCountry;
        private final String toDistrict;
        private final int toListId;
        /**
         * Stores the arguments unchanged, with no validation or defaulting.
         */
        public CppAcGetSimilarFromToParam(CppAcAlgId algId, String from, String to, String via, boolean fromIsSuggestion, boolean toIsSuggestion, int searchType, String fromCountry, String fromDistrict, int fromListId, String toCountry, String toDistrict, int toListId) { // NOSONAR
            this.algId = algId;
            this.from = from;
            this.to = to;
            this.via = via;
            this.fromIsSuggestion = fromIsSuggestion;
            this.toIsSuggestion = toIsSuggestion;
            this.searchType = searchType;
            this.fromCountry = fromCountry;
            this.fromDistrict = fromDistrict;
            this.fromListId = fromListId;
            this.toCountry = toCountry;
            this.toDistrict = toDistrict;
            this.toListId = toListId;
        }

        public String getFrom() { return from; }
        public String getTo() { return to; }
        public String getVia() { return via; }
        public boolean getFromIsSuggestion() { return fromIsSuggestion; }
        public boolean getToIsSuggestion() { return toIsSuggestion; }
        public int getSearchType() { return searchType; }
        public CppAcAlgId getAlgId() { return algId; }
        public String getFromCountry() { return fromCountry; }
        public String getFromDistrict() { return fromDistrict; }
        public int getFromListId() { return fromListId; }
        public String getToCountry() { return toCountry; }
        public String getToDistrict() { return toDistrict; }
        public int getToListId() { return toListId; }

        /**
         * Equality covers all thirteen fields, matching hashCode exactly. Object fields are
         * compared with ObjectUtils.isEqual and primitives with ==. Two parameters that differ
         * only in, say, toListId are therefore unequal.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object)
                return true;
            if (!(object instanceof CppAcGetSimilarFromToParam))
                return false;
            CppAcGetSimilarFromToParam that = (CppAcGetSimilarFromToParam) object;
            return that != null
                    && ObjectUtils.isEqual(this.algId, that.algId)
                    && ObjectUtils.isEqual(this.from, that.from)
                    && ObjectUtils.isEqual(this.to, that.to)
                    && ObjectUtils.isEqual(this.via, that.via)
                    && this.fromIsSuggestion == that.fromIsSuggestion
                    && this.toIsSuggestion == that.toIsSuggestion
                    && this.searchType == that.searchType
                    && ObjectUtils.isEqual(this.fromCountry, that.fromCountry)
                    && ObjectUtils.isEqual(this.fromDistrict, that.fromDistrict)
                    && this.fromListId == that.fromListId
                    && ObjectUtils.isEqual(this.toCountry, that.toCountry)
                    && ObjectUtils.isEqual(this.toDistrict, that.toDistrict)
                    && this.toListId == that.toListId;
        }

        /**
         * Uses the 17/29 accumulation over the same thirteen fields that equals compares, so equal
         * parameters always hash alike. Int arithmetic wraps silently on overflow, which is
         * harmless for a hash. The first step with an algId hash of a gives 29 * 17 + a = 493 + a.
         */
        @Override
        public int hashCode() {
            int h = 17;
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(algId));
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(from));
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(to));
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(via));
            // The booleans add 2 or 3 when true and 0 when false. The differing weights keep a
            // from-only marker and a to-only marker from producing the same contribution.
            h = 29 * h + (fromIsSuggestion ? 2 : 0);
            h = 29 * h + (toIsSuggestion ? 3 : 0);
            h = 29 * h + searchType;
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(fromCountry));
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(fromDistrict));
            h = 29 * h + fromListId;
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(toCountry));
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(toDistrict));
            return 29 * h + toListId;
        }

        /**
         * The field order here is the wire format. The ParcelReader constructor reads in this
         * exact sequence, so any reordering or insertion has to be made in both places.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(algId, flags);
            w.write(from);
            w.write(to);
            w.write(via);
            w.write(fromIsSuggestion);
            w.write(toIsSuggestion);
            w.write(searchType);
            w.write(fromCountry);
            w.write(fromDistrict);
            w.write(fromListId);
            w.write(toCountry);
            w.write(toDistrict);
            w.write(toListId);
        }

        /**
         * Builds a result with this parameter and the error but no suggestions. The result's save
         * then skips the payload, because it is not a valid result.
         */
        @Override
        public CppAcGetSimilarFromToResult createErrorResult(TaskErrors.ITaskError error) {
            return new CppAcGetSimilarFromToResult(this, error, null, null, null);
        }

        /**
         * Hands this parameter to the CppManager for algId, wrapped in a TaggedDelegate with tag
         * 0. The cast throws ClassCastException if withAlg returns any other result type.
         */
        @Override
        public CppAcGetSimilarFromToResult createResult(CppTask ctx, TaskContext tc) throws TaskErrors.TaskException {
            return (CppAcGetSimilarFromToResult) ((AppSession) ctx).getCppManager().withAlg(algId, tc, new TaggedDelegate(this, 0));
        }

        /**
         * Reads fields in the order save wrote them. algId is restored first through
         * CppAcAlgId.CREATOR because save wrote it first as an object.
         */
        public CppAcGetSimilarFromToParam(ParcelReader r) {
            this.algId = (CppAcAlgId) r.readObject(CppAcAlgId.CREATOR);
            this.from = r.readString();
            this.to = r.readString();
            this.via = r.readString();
            this.fromIsSuggestion = r.readBoolean();
            this.toIsSuggestion = r.readBoolean();
            this.searchType = r.readInt();
            this.fromCountry = r.readString();
            this.fromDistrict = r.readString();
            this.fromListId = r.readInt();
            this.toCountry = r.readString();
            this.toDistrict = r.readString();
            this.toListId = r.readInt();
        }
    }

    /**
     * Wraps a native handle created from a data file pointer and a timetable index. It keeps the
     * id, the file and the index so callers can tell which timetable it serves.
     */
    @Keep
    public static class CppAcAlg extends NativeResource implements CppTtAlg {
        /**
         * Immutable identity of this instance. CppAcAlgId.createAlg supplies it, together with the
         * index it looked up.
         */
        private final CppAcAlgId algId;
        private final CppDataFileClasses.CppDataFile dataFile;
        private final int ttInd;

        /**
         * The native object is created inside the super call, before any field is set. dataFile
         * must already hold a usable pointer and ttInd must be an index that dataFile reported for
         * the timetable.
         */
        public CppAcAlg(CppAcAlgId algId, CppDataFileClasses.CppDataFile dataFile, int ttInd) { // NOSONAR
            super(WrpAcAlg.create(dataFile.getPointer(), ttInd), true);
            this.algId = algId;
            this.dataFile = dataFile;
            this.ttInd = ttInd;
        }

        /**
         * Releases the native object through the handle held by NativeResource. It pairs with
         * WrpAcAlg.create in the constructor.
         */
        @Override
        public void doDispose() { WrpAcAlg.dispose(getPointer()); }

        @Override
        public CppDataFileClasses.CppDataFile getDataFile() { return dataFile; }

        @Override
        public int getTtInd() { return ttInd; }

        @Override
        public CppAcAlgId getAlgId() { return algId; }
    }

    /**
     * Identifies the algorithm by timetable id alone. Equality, hashing and serialization all use
     * only ttId, so two ids with the same string are interchangeable.
     */
    @Keep
    public static class CppAcAlgId extends ApiBase.ApiParcelable implements CppCommon.ICppTtAlgId {
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcAlgId read(ParcelReader r) { return new CppAcAlgId(r); }
            @Override
            public CppAcAlgId[] newArray(int size) { return new CppAcAlgId[size]; }
        };

        /**
         * Timetable key. createAlg looks it up in the data file, and it is the only state this
         * class writes to a parcel.
         */
        private final String ttId;

        public CppAcAlgId(String ttId) {
            this.ttId = ttId;
        }

        public String getTtId() { return ttId; }

        /**
         * Turns this id into a live algorithm for a given data file. The timetable must exist in
         * that file, otherwise the call fails instead of returning null.
         */
        @Override
        public CppTtAlg createAlg(AppSession ctx, CppDataFileClasses.CppDataFile dataFile) throws TaskErrors.TaskException {
            CppDataFileClasses.CppTtInfo ttInfo = dataFile.getTtInfo(ttId);
            // A data file without this timetable gives no info. The failure is reported as a
            // TaskException carrying a timetable-not-found error that names ttId.
            if (ttInfo == null) {
                throw new TaskErrors.TaskException(CppCommon.CppError.createTimetableNotFound(ttId));
            }
            // Passes this id, the file and the resolved index to CppAcAlg, whose constructor
            // creates the native object.
            return new CppAcAlg(this, dataFile, ttInfo.getTtInd());
        }

        /**
         * Compares only ttId with ObjectUtils.isEqual. Two ids built from the same timetable
         * string are equal even if they are different instances.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof CppAcAlgId)) {
                return false;
            }
            CppAcAlgId algId = (CppAcAlgId) object;
            return algId != null && ObjectUtils.isEqual(this.ttId, algId.ttId); // NOSONAR
        }

        @Override
        public int hashCode() {
            int h = 17;
            // With h = 17 this is 493 plus the checked hash of ttId, and it depends on nothing
            // else, in line with equals.
            return 29 * h + (EqualsUtils.hashCodeCheckNull(ttId));
        }

        /**
         * Writes only ttId. The ParcelReader constructor reads exactly one string back.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(ttId);
        }

        public CppAcAlgId(ParcelReader r) {
            this.ttId = r.readString();
        }
    }

    /** Map - get objects params */
    @Keep
    public static class CppAcMapObjectsParam extends CppCommon.CppAlgParamBase {
        /**
         * Restores a map query through its ParcelReader constructor, which reads algId, searchType
         * and locBounds in that order.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcMapObjectsParam read(ParcelReader r) { return new CppAcMapObjectsParam(r); }
            @Override
            public CppAcMapObjectsParam[] newArray(int size) { return new CppAcMapObjectsParam[size]; }
        };

        /** Search type for journeys - from */
        public static final int SEARCH_TYPE_JOURNEYS_FROM = 0;
        /** Search type for journeys - other */
        public static final int SEARCH_TYPE_JOURNEYS_OTHER = 1;
        /** Search type for departures from */
        public static final int SEARCH_TYPE_DEPARTURES_FROM = 2;
        /** Mask for string search for all */
        public static final String SEARCH_MASK_ALL = " ";

        /**
         * Query for objects inside a map area: the algorithm id, a search type, and the bounds to
         * search within.
         */
        private final CppAcAlgId algId;
        private final int searchType;
        private final LocBounds locBounds;

        /**
         * Stores the values as given. searchType is expected to be one of the SEARCH_TYPE
         * constants above, but the constructor does not check it.
         */
        public CppAcMapObjectsParam(CppAcAlgId algId, int searchType, LocBounds locBounds) { // NOSONAR
            this.algId = algId;
            this.searchType = searchType;
            this.locBounds = locBounds;
        }

        public CppAcAlgId getAlgId() { return algId; }
        public int getSearchType() { return searchType; }
        public LocBounds getLocBounds() { return locBounds; }

        /**
         * Equal when algId, searchType and locBounds all match. These are the same three fields
         * that hashCode combines.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof CppAcMapObjectsParam)) {
                return false;
            }
            CppAcMapObjectsParam that = (CppAcMapObjectsParam) object;
            return that != null
                    && ObjectUtils.isEqual(this.algId, that.algId) // NOSONAR
                    && this.searchType == that.searchType
                    && ObjectUtils.isEqual(this.locBounds, that.locBounds); // NOSONAR
        }

        /**
         * Same 17/29 scheme as the other parameters. Object fields go through
         * EqualsUtils.hashCodeCheckNull and searchType is added directly.
         */
        @Override
        public int hashCode() {
            int h = 17;
            h = 29 * h + (EqualsUtils.hashCodeCheckNull(algId));
            h = 29 * h + searchType;
            return 29 * h + (EqualsUtils.hashCodeCheckNull(locBounds));
        }

        /**
         * algId and locBounds are written as objects with the flags and searchType as a plain int.
         * The reader follows this order.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(algId, flags);
            w.write(searchType);
            w.write(locBounds, flags);
        }

        /**
         * Error result with a null object list, so its save writes no list.
         */
        @Override
        public CppAcMapGetObjectsResult createErrorResult(TaskErrors.ITaskError error) {
            return new CppAcMapGetObjectsResult(this, error, null);
        }

        /**
         * Same dispatch as the other parameters. Here the wrapper is a DelegatingAdapter with tag
         * 0, and the returned object is cast to CppAcMapGetObjectsResult.
         */
        @Override
        public CppAcMapGetObjectsResult createResult(CppTask ctx, TaskContext tc) throws TaskErrors.TaskException {
            return (CppAcMapGetObjectsResult) ((AppSession) ctx).getCppManager().withAlg(algId, tc, new DelegatingAdapter(this, 0));
        }

        /**
         * Reads algId, searchType and locBounds in save order, rebuilding the objects through the
         * CppAcAlgId and LocBounds creators.
         */
        public CppAcMapObjectsParam(ParcelReader r) {
            this.algId = (CppAcAlgId) r.readObject(CppAcAlgId.CREATOR);
            this.searchType = r.readInt();
            this.locBounds = (LocBounds) r.readObject(LocBounds.CREATOR);
        }
    }

    /** Map - get objects result */
    @Keep
    public static class CppAcMapGetObjectsResult extends CppCommon.CppResultBase<CppAcMapObjectsParam> {
        /**
         * Restores a map result through its ParcelReader constructor, which reads the list only
         * for a valid result.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcMapGetObjectsResult read(ParcelReader r) { return new CppAcMapGetObjectsResult(r); }
            @Override
            public CppAcMapGetObjectsResult[] newArray(int size) { return new CppAcMapGetObjectsResult[size]; }
        };

        /**
         * List of map objects. It is null on an error result, so check the result's validity
         * before using it.
         */
        private final ImmutableList objects;

        public CppAcMapGetObjectsResult(CppAcMapObjectsParam param, TaskErrors.ITaskError error, ImmutableList objects) { // NOSONAR
            super(param, error);
            this.objects = objects;
        }

        public ImmutableList getObjects() { return objects; }

        /**
         * The object list follows the base part only for a valid result, in the same way as the
         * other result classes.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            super.save(w, flags);
            if (isValidResult()) {
                w.write(objects, flags);
            }
        }

        /**
         * A valid result reads its list back with CppAcMapObject.CREATOR, so every element is
         * rebuilt as a CppAcMapObject whatever class was written.
         */
        public CppAcMapGetObjectsResult(ParcelReader r) {
            super(r);
            if (isValidResult()) {
                objects = r.readImmutableList(CppAcMapObject.CREATOR);
            } else {
                objects = null;
            }
        }
    }

    /** Suggestion object for Map - with bounds */
    @Keep
    public static class CppAcMapObject extends CppAcSuggestion {
        /**
         * Restores a map object through the inherited suggestion reader, since the two classes
         * share one wire format.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcMapObject read(ParcelReader r) { return new CppAcMapObject(r); }
            @Override
            public CppAcMapObject[] newArray(int size) { return new CppAcMapObject[size]; }
        };

        /**
         * Same fields as a suggestion except the type, which is fixed to 0, that is
         * CppAcSuggestionType.NONE, when the superclass constructor is called.
         */
        public CppAcMapObject(String name, LocPoint locPoint, LocBounds locBounds, int flags, int trTypeIdFlags, int listId, // NOSONAR
                              String city, String district, String country) {
            super(name, locPoint, locBounds, flags, trTypeIdFlags, 0, listId, city, district, country);
        }

        /**
         * Adds no fields of its own, so reading is entirely the superclass's field sequence,
         * including the type value that was written.
         */
        public CppAcMapObject(ParcelReader r) {
            super(r);
        }
    }

    /** Object suggestion for some place */
    @Keep
    public static class CppAcSuggestion extends ApiBase.ApiParcelable {
        /**
         * Restores a suggestion through the ParcelReader constructor, which reads ten fields in
         * save order.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcSuggestion read(ParcelReader r) { return new CppAcSuggestion(r); }
            @Override
            public CppAcSuggestion[] newArray(int size) { return new CppAcSuggestion[size]; }
        };

        /**
         * Display name, point and bounds as delivered by the search. All three are written and
         * read as-is.
         */
        private final String name;
        private final LocPoint locPoint;
        private final LocBounds locBounds;
        /** See {@link CppObjectFlags} */
        private final int flags;
        /** TR type ID presence. See {@link CppTrTypeIdFlags} */
        private final int trTypeIdFlags;
        /** One of {@link CppAcSuggestionType} */
        private final int type;
        /**
         * List id, copied unchanged from the constructor argument or the parcel.
         */
        private final int listId;
        private final String city; // City name
        private final String district; // District (county)
        private final String country;

        /**
         * Stores all ten values unchanged. The bitmask fields are not validated against the flag
         * classes.
         */
        public CppAcSuggestion(String name, LocPoint locPoint, LocBounds locBounds, int flags,  // NOSONAR
                               int trTypeIdFlags, int type, int listId, String city, String district, String country) {
            this.name = name;
            this.locPoint = locPoint;
            this.locBounds = locBounds;
            this.flags = flags;
            this.trTypeIdFlags = trTypeIdFlags;
            this.type = type;
            this.listId = listId;
            this.city = city;
            this.district = district;
            this.country = country;
        }

        public String getName() { return name; }
        public int getType() { return type; }
        public int getListId() { return listId; }
        public String getCity() { return city; }
        public String getDistrict() { return district; }
        public String getCountry() { return country; }
        public LocPoint getLocPoint() { return locPoint; }
        public LocBounds getLocBounds() { return locBounds; }
        /** See {@link CppObjectFlags} */
        public int getFlags() { return flags; }
        /** TR type ID presence. See {@link CppTrTypeIdFlags} */
        public int getTrTypeIdFlags() { return trTypeIdFlags; }

        public boolean isFromCity() {
            // Depends on city being non-null, since isEmpty is called on it directly. An empty
            // string gives false and any other string gives true.
            return !city.isEmpty();
        }

        /**
         * The parameter flags is the parcel write mode, and it shadows the field. That is why the
         * object's bitmask is written as this.flags. The ten writes here define the order that the
         * ParcelReader constructor reads.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(name);
            w.write(locPoint, flags);
            w.write(locBounds, flags);
            w.write(this.flags);
            w.write(trTypeIdFlags);
            w.write(type);
            w.write(listId);
            w.write(city);
            w.write(district);
            w.write(country);
        }

        /**
         * Reads name, point, bounds, the two bitmasks, type, listId, city, district and country in
         * exactly the order save wrote them.
         */
        public CppAcSuggestion(ParcelReader r) {
            name = r.readString();
            locPoint = (LocPoint) r.readObject(LocPoint.CREATOR);
            locBounds = (LocBounds) r.readObject(LocBounds.CREATOR);
            flags = r.readInt();
            trTypeIdFlags = r.readInt();
            type = r.readInt();
            listId = r.readInt();
            city = r.readString();
            district = r.readString();
            country = r.readString();
        }
    }

    /** Suggestions result object */
    @Keep
    public static class CppAcGetSuggestionsResult extends CppCommon.CppResultBase<CppAcGetSuggestionsParam> {
        /**
         * Restores a suggestions result through its ParcelReader constructor.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcGetSuggestionsResult read(ParcelReader r) { return new CppAcGetSuggestionsResult(r); }
            @Override
            public CppAcGetSuggestionsResult[] newArray(int size) { return new CppAcGetSuggestionsResult[size]; }
        };

        /**
         * Suggestions returned by the query. It is null on an error result.
         */
        private final ImmutableList suggestions;

        public CppAcGetSuggestionsResult(CppAcGetSuggestionsParam param, TaskErrors.ITaskError error, ImmutableList suggestions) { // NOSONAR
            super(param, error);
            this.suggestions = suggestions;
        }

        public ImmutableList getSuggestions() { return suggestions; }

        /**
         * Suggestions are written after the base part only when the result is valid, and the
         * reader applies the same check.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            super.save(w, flags);
            if (isValidResult()) {
                w.write(suggestions, flags);
            }
        }

        public CppAcGetSuggestionsResult(ParcelReader r) {
            super(r);
            if (isValidResult()) {
                // Elements are rebuilt with CppAcSuggestion.CREATOR, so they come back as
                // CppAcSuggestion instances.
                suggestions = r.readImmutableList(CppAcSuggestion.CREATOR);
            } else {
                suggestions = null;
            }
        }
    }

    /** Suggestions parameters */
    @Keep
    public static class CppAcGetSuggestionsParam extends CppCommon.CppAlgParamBase {
        /**
         * Restores suggestion parameters through the ParcelReader constructor, which reads eight
         * fields in save order.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public CppAcGetSuggestionsParam read(ParcelReader r) { return new CppAcGetSuggestionsParam(r); }
            @Override
            public CppAcGetSuggestionsParam[] newArray(int size) { return new CppAcGetSuggestionsParam[size]; }
        };

        /** Search type for journeys - from */
        public static final int SEARCH_TYPE_JOURNEYS_FROM = 0;
        /** Search type for journeys - other */
        public static final int SEARCH_TYPE_JOURNEYS_OTHER = 1;
        /** Search type for departures from */
        public static final int SEARCH_TYPE_DEPARTURES_FROM = 2;
        /** Mask for string search for all */
        public static final String SEARCH_MASK_ALL = " ";
        /**
         * A count that callers can pass as maxCount. The constructor stores whatever maxCount it
         * receives and never falls back to this value itself.
         */
        public static final int MAX_SUGGESTIONS_COUNT_DEFAULT = 10;

        /**
         * Query inputs: the algorithm id, a text mask, a search type, a location, a result limit,
         * and country, district and list id filters.
         */
        private final CppAcAlgId algId;
        private final String mask;
        private final int searchType;
        private final LocPoint optCurrLoc;
        private final int maxCount;
        private final String country;
        private final String district;
        private final int listId;

        /**
         * Assigns every argument directly. No default is applied to maxCount or the mask.
         */
        public CppAcGetSuggestionsParam(CppAcAlgId algId, String mask, int searchType, // NOSONAR
                                        LocPoint optCurrLoc, int maxCount, String country, String district, int listId) {
            this.algId = algId;
            this.mask = mask;
            this.searchType = searchType;
            this.optCurrLoc = optCurrLoc;
            this.maxCount = maxCount;
            this.country = country;
            this.district = district;
            this.listId = listId;
        }

        public CppAcAlgId getAlgId() { return algId; }
        public String getMask() { return mask; }
        public int getSearchType() { return searchType; }
        public LocPoint getOptCurrLoc() { return optCurrLoc; }
        public int getMaxCount() { return maxCount; }
        public String getCountry() { return country; }
        public String getDistrict() { return district; }
        public int getListId() { return listId; }

        /**
         * Equal only when all eight fields match. These are the same fields hashed below, so
         * instances work consistently as hash keys.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof CppAcGetSuggestionsParam)) {
                return false;
            }
            CppAcGetSuggestionsParam that = (CppAcGetSuggestionsParam) object;
            return that != null && ObjectUtils.isEqual(this.algId, that.algId) && ObjectUtils.isEqual(this.mask, that.mask)
                    && this.searchType == that.searchType && ObjectUtils.isEqual(this.optCurrLoc, that.optCurrLoc)
                    && this.maxCount == that.maxCount && ObjectUtils.isEqual(this.country, that.country)
                    && ObjectUtils.isEqual(this.district, that.district) && this.listId == that.listId; // NOSONAR
        }

        /**
         * Each of the eight fields is folded into h with the 17/29 scheme. Object fields go
         * through EqualsUtils.hashCodeCheckNull and ints are added as they are.
         */
        @Override
        public int hashCode() {
            int h = 17;
            h = 29 * h + EqualsUtils.hashCodeCheckNull(this.algId);
            h = 29 * h + EqualsUtils.hashCodeCheckNull(this.mask);
            h = 29 * h + this.searchType;
            h = 29 * h + EqualsUtils.hashCodeCheckNull(this.optCurrLoc);
            h = 29 * h + this.maxCount;
            h = 29 * h + EqualsUtils.hashCodeCheckNull(this.country);
            h = 29 * h + EqualsUtils.hashCodeCheckNull(this.district);
            return 29 * h + this.listId;
        }

        /**
         * Writes algId and optCurrLoc as objects and the rest as strings and ints. The reader
         * consumes them in this same sequence.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(algId, flags);
            w.write(mask);
            w.write(searchType);
            w.write(optCurrLoc, flags);
            w.write(maxCount);
            w.write(country);
            w.write(district);
            w.write(listId);
        }

        /**
         * Error result with a null suggestions list, so nothing is written after the base part.
         */
        @Override
        public CppAcGetSuggestionsResult createErrorResult(TaskErrors.ITaskError error) {
            return new CppAcGetSuggestionsResult(this, error, null);
        }

        @Override
        public CppAcGetSuggestionsResult createResult(CppTask ctx, TaskContext tc) throws TaskErrors.TaskException {
            // This parameter goes to the CppManager for algId, wrapped in an EventRouter with tag
            // 0. The returned object is cast to the suggestions result class.
            return (CppAcGetSuggestionsResult) ((AppSession) ctx).getCppManager().withAlg(algId, tc, new EventRouter(this, 0));
        }

        /**
         * Reads back in save order. algId and optCurrLoc are rebuilt through their creators.
         */
        public CppAcGetSuggestionsParam(ParcelReader r) {
            this.algId = (CppAcAlgId) r.readObject(CppAcAlgId.CREATOR);
            this.mask = r.readString();
            this.searchType = r.readInt();
            this.optCurrLoc = (LocPoint) r.readObject(LocPoint.CREATOR);
            this.maxCount = r.readInt();
            this.country = r.readString();
            this.district = r.readString();
            this.listId = r.readInt();
        }
    }

    //
    // Methods
    //

    public static String trCategoriesText(Context context, int flags) {
        // Built up in a fixed order: train, then bus, then MHD. Flags with none of the three
        // category bits return the empty string.
        String result = "";
        // Only the three category bits are tested and any other bits are ignored. For example,
        // flags 1280 (256 | 1024) yields the train string, then ", ", then the MHD string.
        if ((flags & CppAcAlgClasses.CppObjectFlags.TR_CATEGORY_TRAIN) != 0) {
            result += context.getResources().getString(R.string.tr_category_trains);
        }
        if ((flags & CppAcAlgClasses.CppObjectFlags.TR_CATEGORY_BUS) != 0) {
            // A separator is added only when something is already in the result, so a single
            // category never gets a leading comma.
            if (!result.isEmpty()) {
                result += ", ";
            }
            result += context.getResources().getString(R.string.tr_category_buses);
        }
        if ((flags & CppAcAlgClasses.CppObjectFlags.TR_CATEGORY_MHD) != 0) {
            if (!result.isEmpty()) {
                result += ", ";
            }
            result += context.getResources().getString(R.string.tr_category_mhd);
        }
        return result;
    }

    /**
     * Returns a new list of the numeric ids whose bits are set. The order is fixed: the 300-range
     * ids come first, then 100, 152, 153 and the 200-range. For example, flags 65 (64 | 1) gives
     * [300, 100]. Zero gives an empty list.
     */
    public static ArrayList<Integer> trTypeIdsFromFlags(int trTypeIdFlags) {
        ArrayList<Integer> res = new ArrayList<>();
        // Each check tests one bit from CppTrTypeIdFlags and appends the number from its name.
        // Bits outside the defined constants never reach the list.
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_300) != 0) {
            res.add(300);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_301) != 0) {
            res.add(301);
        }

        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_302) != 0) {
            res.add(302);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_303) != 0) {
            res.add(303);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_304) != 0) {
            res.add(304);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_305) != 0) {
            res.add(305);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_306) != 0) {
            res.add(306);
        }

        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_307) != 0) {
            res.add(307);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_308) != 0) {
            res.add(308);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_309) != 0) {
            res.add(309);
        }

        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_310) != 0) {
            res.add(310);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_311) != 0) {
            res.add(311);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_312) != 0) {
            res.add(312);
        }

        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_313) != 0) {
            res.add(313);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_314) != 0) {
            res.add(314);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_315) != 0) {
            res.add(315);
        }

        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_317) != 0) {
            res.add(317);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_319) != 0) {
            res.add(319);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_321) != 0) {
            res.add(321);
        }

        // These lower ids are checked after the 300-range, so they always appear at the end of the
        // list even though their bits are the lowest.
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_100) != 0) {
            res.add(100);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_152) != 0) {
            res.add(152);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_153) != 0) {
            res.add(153);
        }

        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_200) != 0) {
            res.add(200);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_201) != 0) {
            res.add(201);
        }
        if ((trTypeIdFlags & CppTrTypeIdFlags.TR_TYPE_ID_202) != 0) {
            res.add(202);
        }
        // The selected ids are logged at debug level before the list is returned.
        LogUtils.debug("getTrTypeIdsByFlags", "Selected types: " + res);
        return res;
    }

    /**
     * TOWN is tested first, so flags 3 (TOWN | STATION) gives the town label. A station gives the
     * station label when the third argument equals CppAcSuggestionType.LOCAL_MHD, which is 3, and
     * the stop label otherwise. Flags with neither bit give the empty string.
     */
    public static String typeLabel(Context context, int flags, int trTypeId) {
        if (((flags) & CppObjectFlags.TOWN) > 0) {
            return context.getResources().getString(R.string.ac_type_town);
        } else if (((flags) & CppObjectFlags.STATION) > 0) {
            // Compares the argument with the suggestion type constants, so callers pass a
            // CppAcSuggestionType value here.
            if (trTypeId == CppAcSuggestionType.LOCAL_MHD) {
                return context.getResources().getString(R.string.ac_type_station);
            }
            return context.getResources().getString(R.string.ac_type_stop);
        }
        return "";
    }

    /**
     * True only for the values 2 and 1, which are NEARBY_OBJ and LOCAL_TOWN in
     * CppAcSuggestionType. Every other type, including NONE, gives false.
     */
    public static boolean isNearbyOrLocal(int trTypeId) {
        return trTypeId == CppAcSuggestionType.NEARBY_OBJ || trTypeId == CppAcSuggestionType.LOCAL_TOWN;
    }

    /**
     * Tests the single REGION_NEEDED bit (16) and ignores the other flags. For example, flags 18
     * (16 | 2) gives true.
     */
    public static boolean hasRegionNeeded(int flags) {
        return (flags & CppObjectFlags.REGION_NEEDED) != 0;
    }
}
