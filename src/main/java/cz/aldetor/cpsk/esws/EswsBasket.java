/*
 * Request, result and model types for a basket web service. Each *Param type builds one HTTP call
 * from path segments, query parameters, an optional JSON body and an HTTP method, and turns the
 * server's JSON or an error into its matching *Result. Each result that carries data parses it
 * only when isValidResult() holds, and saves and reads it under the same test, so its stream
 * matches what was written. Model types come in through a JSON constructor and often go out
 * through createJSON. They persist through save plus a reader constructor that must read fields in
 * exactly the order save writes them. All fields are final except in EswsBasketOffersPartsInfo,
 * whose price list and index have setters.
 */
package cz.aldetor.cpsk.esws;

import android.util.Base64;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.cpp.CppClassDescriptions;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsDateTimes;
import cz.aldetor.cpsk.crws.ParcelCreators;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds nothing but static nested types: each basket call gets a Param and a Result class, and
 * each nested JSON structure of the replies gets a model class.
 */
public class EswsBasket {

    /**
     * Sets the places of one train of a price offer. The path names the basket, price handle,
     * direction and train index; the query carries class, vehicle, places, passengers and
     * reservation type. The reply is parsed as the whole basket.
     */
    public static class EswsSetTrainPlacesParam extends EswsBase.BaseRequest {
        /**
         * Rebuilds a param from a stream through the reader constructor; newArray gives a typed
         * array of the requested size.
         */
        public static final ApiBase.ApiCreator<EswsSetTrainPlacesParam> CREATOR =
                new ApiBase.ApiCreator<EswsSetTrainPlacesParam>() {
                    @Override
                    public EswsSetTrainPlacesParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsSetTrainPlacesParam(reader);
                    }

                    @Override
                    public EswsSetTrainPlacesParam[] newArray(int size) {
                        return new EswsSetTrainPlacesParam[size];
                    }
                };

        /**
         * Basket the offer belongs to; it is the third path segment.
         */
        private final String basketId;
        /**
         * Handle of the price offer inside the basket; it is the fourth path segment.
         */
        private final String priceHandle;
        /**
         * Index of the train within the connection, sent as the last path segment as a decimal
         * string.
         */
        private final int connectionTrain;
        /**
         * True for the return direction; sent in the path as the text "true" or "false" from
         * String.valueOf.
         */
        private final boolean back;
        /**
         * Class to book in; sent only when it is neither null nor empty.
         */
        private final String classTrainPlaces;
        /**
         * Vehicle the places are in; put into the query on every call.
         */
        private final String vehicleNum;
        /**
         * Place numbers to reserve, joined with "-" for the query and left out when null or empty.
         */
        private final ImmutableList<Integer> places;
        /**
         * Passenger numbers for those places, joined and omitted by the same rules as places.
         */
        private final ImmutableList<Integer> passengers;
        /**
         * Reservation type code; -1 keeps the reservationType key out of the query.
         */
        private final int reservationType;

        public EswsSetTrainPlacesParam(String basketId, String priceHandle, int connectionTrain, boolean back,
                                       String classTrainPlaces, String vehicleNum, ImmutableList<Integer> places,
                                       ImmutableList<Integer> passengers, int reservationType) {
            this.basketId = basketId;
            this.priceHandle = priceHandle;
            this.connectionTrain = connectionTrain;
            this.back = back;
            this.classTrainPlaces = classTrainPlaces;
            this.vehicleNum = vehicleNum;
            this.places = places;
            this.passengers = passengers;
            this.reservationType = reservationType;
        }

        /**
         * Reads fields in save's order. basketId and priceHandle come through readOptString and
         * may be null; the two strings after them use readString.
         */
        public EswsSetTrainPlacesParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readOptString();
            priceHandle = reader.readOptString();
            connectionTrain = reader.readInt();
            back = reader.readBoolean();
            classTrainPlaces = reader.readString();
            vehicleNum = reader.readString();
            places = reader.readIntegers();
            passengers = reader.readIntegers();
            reservationType = reader.readInt();
        }

        /**
         * The write order here is the stream format; adding, removing or moving a field needs the
         * same change in the reader constructor.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
            dest.write(priceHandle);
            dest.write(connectionTrain);
            dest.write(back);
            dest.write(classTrainPlaces);
            dest.write(vehicleNum);
            dest.writeIntegers(places);
            dest.writeIntegers(passengers);
            dest.write(reservationType);
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public int getConnectionTrain() {
            return connectionTrain;
        }

        public boolean isBack() {
            return back;
        }

        public String getClassTrainPlaces() {
            return classTrainPlaces;
        }

        public String getVehicleNum() {
            return vehicleNum;
        }

        public ImmutableList<Integer> getPlaces() {
            return places;
        }

        public ImmutableList<Integer> getPassengers() {
            return passengers;
        }

        public int getReservationType() {
            return reservationType;
        }

        /**
         * Compares all nine fields, the primitives first because they are cheapest. Strings and
         * lists are compared null-safely, so two params whose basket IDs are both null are equal
         * if the rest match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsSetTrainPlacesParam that = (EswsSetTrainPlacesParam) o;

            if (connectionTrain != that.connectionTrain)
                return false;
            if (back != that.back)
                return false;
            if (reservationType != that.reservationType)
                return false;
            if (basketId != null ? !basketId.equals(that.basketId) : that.basketId != null)
                return false;
            if (priceHandle != null ? !priceHandle.equals(that.priceHandle) : that.priceHandle != null)
                return false;
            if (classTrainPlaces != null ? !classTrainPlaces.equals(that.classTrainPlaces)
                    : that.classTrainPlaces != null)
                return false;
            if (vehicleNum != null ? !vehicleNum.equals(that.vehicleNum) : that.vehicleNum != null)
                return false;
            if (places != null ? !places.equals(that.places) : that.places != null)
                return false;
            return passengers != null ? passengers.equals(that.passengers) : that.passengers == null;
        }

        /**
         * Folds the same nine fields as equals with the usual 31 multiplier, a null counting as 0
         * and back as 1 or 0, so equal params always hash alike.
         */
        @Override
        public int hashCode() {
            int result = basketId != null ? basketId.hashCode() : 0;
            result = 31 * result + (priceHandle != null ? priceHandle.hashCode() : 0);
            result = 31 * result + connectionTrain;
            result = 31 * result + (back ? 1 : 0);
            result = 31 * result + (classTrainPlaces != null ? classTrainPlaces.hashCode() : 0);
            result = 31 * result + (vehicleNum != null ? vehicleNum.hashCode() : 0);
            result = 31 * result + (places != null ? places.hashCode() : 0);
            result = 31 * result + (passengers != null ? passengers.hashCode() : 0);
            result = 31 * result + reservationType;
            return result;
        }

        /**
         * Builds the path fixed segment, "basket", basket ID, price handle, direction, train
         * index, in this order; e.g. back=true and train 2 end the path in ".../true/2".
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
            pathSegments.add(priceHandle);
            pathSegments.add(String.valueOf(back));
            pathSegments.add(String.valueOf(connectionTrain));
        }

        @Override
        protected void addQueryParams(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                      Map<String, String> queryParams) {
            // An empty or null class leaves the key out entirely rather than sending an empty
            // value.
            if (classTrainPlaces != null && !classTrainPlaces.equals("")) {
                queryParams.put("class", classTrainPlaces);
            }
            // vehicleNum is put unconditionally, unlike class and the two lists.
            queryParams.put("vehicleNum", vehicleNum);

            // places and passengers are sent joined by "-"
            if (places != null && !places.isEmpty()) {
                // Each element is prefixed with "-" and the first character is cut off: [12, 14]
                // gives "-12-14", then "12-14". The isEmpty check above keeps substring(1) from
                // running on an empty string, where it would throw.
                String placesParam = "";
                for (Iterator<Integer> i = places.iterator(); i.hasNext(); ) {
                    placesParam = placesParam.concat("-").concat(String.valueOf(i.next()));
                }
                queryParams.put("places", placesParam.substring(1));
            }

            // Same join as for places: passengers [0, 1, 2] build "-0-1-2" and are sent as
            // "0-1-2".
            if (passengers != null && !passengers.isEmpty()) {
                String passengersParam = "";
                for (Iterator<Integer> i = passengers.iterator(); i.hasNext(); ) {
                    passengersParam = passengersParam.concat("-").concat(String.valueOf(i.next()));
                }
                queryParams.put("passengers", passengersParam.substring(1));
            }

            // Always sent as "true"; createResult then parses the reply as a full
            // EswsGetBasketInfo.
            queryParams.put("returnBasket", String.valueOf(true));

            // Only -1 omits the parameter; any other value, 0 included, is sent as its decimal
            // text.
            if (reservationType != -1) {
                queryParams.put("reservationType", String.valueOf(reservationType));
            }
        }

        /**
         * Parsing is left to the result constructor, which reads basket info only when the base
         * status says the result is valid.
         */
        @Override
        protected EswsSetTrainPlacesResult createResult(EswsRequestContext eswsContext,
                                                        TaskRequest.TaskRequestContext source, JSONObject json)
                throws JSONException {
            return new EswsSetTrainPlacesResult(this, json);
        }

        /**
         * Error results carry no basket info, so getInfo on them returns null.
         */
        @Override
        public EswsSetTrainPlacesResult createErrorResult(EswsRequestContext eswsContext,
                                                          TaskRequest.TaskRequestContext taskSource,
                                                          TaskErrors.TaskError error) {
            return new EswsSetTrainPlacesResult(this, error, null);
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }
    }

    /**
     * Outcome of setting places: the base status plus, for a valid reply, the basket the reply
     * describes.
     */
    public static class EswsSetTrainPlacesResult extends EswsBase.BaseResult<EswsSetTrainPlacesParam> {
        public static final ApiBase.ApiCreator<EswsSetTrainPlacesResult> CREATOR =
                new ApiBase.ApiCreator<EswsSetTrainPlacesResult>() {
                    @Override
                    public EswsSetTrainPlacesResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsSetTrainPlacesResult(reader);
                    }

                    @Override
                    public EswsSetTrainPlacesResult[] newArray(int size) {
                        return new EswsSetTrainPlacesResult[size];
                    }
                };

        /**
         * The updated basket; null whenever the result is not valid.
         */
        private final EswsGetBasketInfo info;

        /**
         * Used for error results, where the param passes null as info.
         */
        public EswsSetTrainPlacesResult(EswsSetTrainPlacesParam request, TaskErrors.TaskError error,
                                        EswsGetBasketInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * The base constructor evaluates the reply first; basket info is parsed from the same JSON
         * object only when that makes the result valid.
         */
        public EswsSetTrainPlacesResult(EswsSetTrainPlacesParam request, JSONObject json) throws JSONException {
            super(request, json);

            if (isValidResult()) {
                info = new EswsGetBasketInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the base fields, then the basket only if they mark the result valid, mirroring the
         * test in save.
         */
        public EswsSetTrainPlacesResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsGetBasketInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the basket only for valid results; the reader constructor uses the same
         * isValidResult test to decide whether a basket follows in the stream.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Removes one item from a basket with an HTTP DELETE whose path ends with the basket ID and
     * the item ID; no query parameters are added.
     */
    public static class EswsRemoveFromBasketParam extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsRemoveFromBasketParam> CREATOR =
                new ApiBase.ApiCreator<EswsRemoveFromBasketParam>() {
                    @Override
                    public EswsRemoveFromBasketParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsRemoveFromBasketParam(reader);
                    }

                    @Override
                    public EswsRemoveFromBasketParam[] newArray(int size) {
                        return new EswsRemoveFromBasketParam[size];
                    }
                };

        /**
         * Basket the item is removed from; the third path segment.
         */
        private final String basketId;


        /**
         * Item to remove; filled from the constructor's ticketId argument and sent as the last
         * path segment.
         */
        private final String itemId;

        public EswsRemoveFromBasketParam(String basketId, String ticketId) {
            this.basketId = basketId;
            this.itemId = ticketId;
        }

        /**
         * Both fields are read with readString, in the order save writes them.
         */
        public EswsRemoveFromBasketParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readString();
            itemId = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
            dest.write(itemId);
        }

        /**
         * Builds the path fixed segment, "basket", basket ID, item ID.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
            pathSegments.add(itemId);
        }

        /**
         * This call adds no query parameters; the path identifies the item completely.
         */
        @Override
        protected void addQueryParams(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                      Map<String, String> queryParams) {
        }

        /**
         * The result keeps only the base status, since the reply is not parsed further here.
         */
        @Override
        protected EswsRemoveFromBasketResult createResult(EswsRequestContext eswsContext,
                                                          TaskRequest.TaskRequestContext source,
                                                          JSONObject json) {
            return new EswsRemoveFromBasketResult(this, json);
        }

        /**
         * Error results also carry only the status and error.
         */
        @Override
        public EswsRemoveFromBasketResult createErrorResult(
                EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                TaskErrors.TaskError error) {
            return new EswsRemoveFromBasketResult(this, error);
        }

        @Override
        public String getHttpMethod() {
            return "DELETE";
        }
    }

    /**
     * Carries only the base status of a removal; save and the reader constructor add nothing to
     * the base fields.
     */
    public static class EswsRemoveFromBasketResult extends EswsBase.BaseResult<EswsRemoveFromBasketParam> {
        public static final ApiBase.ApiCreator<EswsRemoveFromBasketResult> CREATOR =
                new ApiBase.ApiCreator<EswsRemoveFromBasketResult>() {
                    @Override
                    public EswsRemoveFromBasketResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsRemoveFromBasketResult(reader);
                    }

                    @Override
                    public EswsRemoveFromBasketResult[] newArray(int size) {
                        return new EswsRemoveFromBasketResult[size];
                    }
                };

        public EswsRemoveFromBasketResult(EswsRemoveFromBasketParam request, TaskErrors.TaskError error) {
            super(request, error);
        }

        public EswsRemoveFromBasketResult(EswsRemoveFromBasketParam request, JSONObject json) {
            super(request, json);
        }

        public EswsRemoveFromBasketResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
        }
    }

    /**
     * Vehicle layout of a train: the classes offered, the current class, chosen passengers and
     * places, place descriptions, and both the row-and-column schemas and the coordinate-based
     * background schemas of the vehicles.
     */
    public static class EswsGetTrainSchemaInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsGetTrainSchemaInfo> CREATOR =
                new ApiBase.ApiCreator<EswsGetTrainSchemaInfo>() {
                    @Override
                    public EswsGetTrainSchemaInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetTrainSchemaInfo(reader);
                    }

                    @Override
                    public EswsGetTrainSchemaInfo[] newArray(int size) {
                        return new EswsGetTrainSchemaInfo[size];
                    }
                };

        /**
         * Class names offered for the train, as plain strings.
         */
        private final ImmutableList<String> classes;
        /**
         * The current class, from the "class" key.
         */
        private final String classTrainSchema;
        private final ImmutableList<Integer> passengers;
        private final ImmutableList<Integer> places;
        /**
         * Place descriptions sent by the server, read from "placeDescs".
         */
        private final ImmutableList<EswsBasketOffersPlacesDescInfo> placeDescs;
        /**
         * Row-and-column vehicle schemas, each deriving its own place descriptions when parsed.
         */
        private final ImmutableList<EswsBasketOffersVehicleSchemaInfo> vehicleSchema;
        /**
         * Background-image vehicle schemas, whose places carry coordinates instead of rows and
         * columns.
         */
        private final ImmutableList<EswsBasketOffersVehicleBgSchemaInfo> vehicleBgSchema;

        /**
         * Reads each array key through optJSONArrayNotNull and walks it by index into an immutable
         * list; getString, getInt and getJSONObject throw JSONException for an element that cannot
         * be read as the expected type.
         */
        public EswsGetTrainSchemaInfo(JSONObject jsonObject) throws JSONException {
            ImmutableList.Builder<String> classesBuilder = new ImmutableList.Builder<>();
            JSONArray classesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "classes");
            for (int i = 0; i < classesArray.length(); i++) {
                classesBuilder.add(classesArray.getString(i));
            }
            classes = classesBuilder.build();

            classTrainSchema = JsonUtils.optStringNotNull(jsonObject, "class");

            ImmutableList.Builder<Integer> passengersBuilder = new ImmutableList.Builder<>();
            JSONArray passengersArray = JsonUtils.optJSONArrayNotNull(jsonObject, "passengers");
            for (int i = 0; i < passengersArray.length(); i++) {
                passengersBuilder.add(passengersArray.getInt(i));
            }
            passengers = passengersBuilder.build();

            ImmutableList.Builder<Integer> placesBuilder = new ImmutableList.Builder<>();
            JSONArray placesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "places");
            for (int i = 0; i < placesArray.length(); i++) {
                placesBuilder.add(placesArray.getInt(i));
            }
            places = placesBuilder.build();

            ImmutableList.Builder<EswsBasketOffersPlacesDescInfo> placeDescsBuilder = new ImmutableList.Builder<>();
            JSONArray placeDescsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "placeDescs");
            for (int i = 0; i < placeDescsArray.length(); i++) {
                placeDescsBuilder.add(new EswsBasketOffersPlacesDescInfo(placeDescsArray.getJSONObject(i)));
            }
            placeDescs = placeDescsBuilder.build();

            ImmutableList.Builder<EswsBasketOffersVehicleSchemaInfo> vehiclesSchemaBuilder =
                    new ImmutableList.Builder<>();
            JSONArray vehicleSchemaArray = JsonUtils.optJSONArrayNotNull(jsonObject, "vehicleSchema");
            for (int i = 0; i < vehicleSchemaArray.length(); i++) {
                vehiclesSchemaBuilder.add(new EswsBasketOffersVehicleSchemaInfo(vehicleSchemaArray.getJSONObject(i)));
            }
            vehicleSchema = vehiclesSchemaBuilder.build();

            ImmutableList.Builder<EswsBasketOffersVehicleBgSchemaInfo> vehicleBgSchemaBuilder =
                    new ImmutableList.Builder<>();
            JSONArray vehicleBgSchemaArray = JsonUtils.optJSONArrayNotNull(jsonObject, "vehicleBgSchema");
            for (int i = 0; i < vehicleBgSchemaArray.length(); i++) {
                vehicleBgSchemaBuilder.add(
                        new EswsBasketOffersVehicleBgSchemaInfo(vehicleBgSchemaArray.getJSONObject(i)));
            }
            vehicleBgSchema = vehicleBgSchemaBuilder.build();
        }

        /**
         * Writes the same keys the JSON constructor reads, so new
         * EswsGetTrainSchemaInfo(info.createJSON()) gives back equal lists; nested items go
         * through their own createJSON.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();

            {
                JSONArray array = new JSONArray();
                for (Iterator<String> i = classes.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("classes", array);
            }

            json.put("class", classTrainSchema);

            {
                JSONArray array = new JSONArray();
                for (Iterator<Integer> i = passengers.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("passengers", array);
            }

            {
                JSONArray array = new JSONArray();
                for (Iterator<Integer> i = places.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("places", array);
            }

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersPlacesDescInfo> i = placeDescs.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("placeDescs", array);
            }

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersVehicleSchemaInfo> i = vehicleSchema.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("vehicleSchema", array);
            }

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersVehicleBgSchemaInfo> i = vehicleBgSchema.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("vehicleBgSchema", array);
            }

            return json;
        }

        /**
         * Copies every field from src by reference, which is enough because all of them are
         * immutable; the second argument is not read.
         */
        public EswsGetTrainSchemaInfo(EswsGetTrainSchemaInfo src, EswsGetTrainSchemaInfo dummy) {
            classes = src.classes;
            classTrainSchema = src.classTrainSchema;
            passengers = src.passengers;
            places = src.places;
            placeDescs = src.placeDescs;
            vehicleSchema = src.vehicleSchema;
            vehicleBgSchema = src.vehicleBgSchema;
        }

        /**
         * Reads in exactly save's order: class names, current class, passengers, places, then the
         * three model lists.
         */
        public EswsGetTrainSchemaInfo(ApiDataIO.ApiDataReader reader) {
            classes = reader.readStrings();
            classTrainSchema = reader.readString();
            passengers = reader.readIntegers();
            places = reader.readIntegers();
            placeDescs = reader.readImmutableList(EswsBasketOffersPlacesDescInfo.CREATOR);
            vehicleSchema = reader.readImmutableList(EswsBasketOffersVehicleSchemaInfo.CREATOR);
            vehicleBgSchema = reader.readImmutableList(EswsBasketOffersVehicleBgSchemaInfo.CREATOR);
        }

        public ImmutableList<String> getClasses() {
            return classes;
        }

        public String getClassTrainSchema() {
            return classTrainSchema;
        }

        public ImmutableList<Integer> getPassengers() {
            return passengers;
        }

        public ImmutableList<Integer> getPlaces() {
            return places;
        }

        public ImmutableList<EswsBasketOffersPlacesDescInfo> getPlaceDescs() {
            return placeDescs;
        }

        public ImmutableList<EswsBasketOffersVehicleSchemaInfo> getVehicleSchema() {
            return vehicleSchema;
        }

        public ImmutableList<EswsBasketOffersVehicleBgSchemaInfo> getVehicleBgSchema() {
            return vehicleBgSchema;
        }

        /**
         * Stream order: strings, class, two integer lists, then descriptions, schemas and
         * background schemas; the reader constructor must stay in step.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.writeStrings(classes);
            dest.write(classTrainSchema);
            dest.writeIntegers(passengers);
            dest.writeIntegers(places);
            dest.write(placeDescs, flags);
            dest.write(vehicleSchema, flags);
            dest.write(vehicleBgSchema, flags);
        }
    }

    /**
     * Reads the schema of one train of a price offer with a GET. The path carries basket, price
     * handle, direction and train index, so there are no query parameters and no body.
     */
    public static class EswsGetTrainSchemaParam extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsGetTrainSchemaParam> CREATOR =
                new ApiBase.ApiCreator<EswsGetTrainSchemaParam>() {
                    @Override
                    public EswsGetTrainSchemaParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetTrainSchemaParam(reader);
                    }

                    @Override
                    public EswsGetTrainSchemaParam[] newArray(int size) {
                        return new EswsGetTrainSchemaParam[size];
                    }
                };

        /**
         * Basket of the offer; read with readOptString, so it may come back null from a stream.
         */
        private final String basketId;
        private final String priceHandle;
        /**
         * Index of the train within the connection, sent as the last path segment.
         */
        private final int connectionTrain;
        /**
         * True for the return direction, sent as "true" or "false".
         */
        private final boolean back;

        public EswsGetTrainSchemaParam(String basketId, String priceHandle, int connectionTrain, boolean back) {
            this.basketId = basketId;
            this.priceHandle = priceHandle;
            this.connectionTrain = connectionTrain;
            this.back = back;
        }

        /**
         * Reads in save's order; the two IDs go through readOptString.
         */
        public EswsGetTrainSchemaParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readOptString();
            priceHandle = reader.readOptString();
            connectionTrain = reader.readInt();
            back = reader.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
            dest.write(priceHandle);
            dest.write(connectionTrain);
            dest.write(back);
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public int getConnectionTrain() {
            return connectionTrain;
        }

        public boolean isBack() {
            return back;
        }

        /**
         * Compares the four fields, the strings null-safely; hashCode below uses the same four so
         * equal params hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsGetTrainSchemaParam that = (EswsGetTrainSchemaParam) o;

            if (connectionTrain != that.connectionTrain)
                return false;
            if (back != that.back)
                return false;
            if (basketId != null ? !basketId.equals(that.basketId) : that.basketId != null)
                return false;
            return priceHandle != null ? priceHandle.equals(that.priceHandle) : that.priceHandle == null;
        }

        /**
         * Folds basket ID, price handle, train index and direction with the 31 multiplier, a null
         * string counting as 0.
         */
        @Override
        public int hashCode() {
            int result = basketId != null ? basketId.hashCode() : 0;
            result = 31 * result + (priceHandle != null ? priceHandle.hashCode() : 0);
            result = 31 * result + connectionTrain;
            result = 31 * result + (back ? 1 : 0);
            return result;
        }

        /**
         * Same path as EswsSetTrainPlacesParam (fixed segment, "basket", basket ID, price handle,
         * direction, train index), but called with GET rather than POST.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
            pathSegments.add(priceHandle);
            pathSegments.add(String.valueOf(back));
            pathSegments.add(String.valueOf(connectionTrain));
        }

        /**
         * Nothing is added to the query for this call.
         */
        @Override
        protected void addQueryParams(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                      Map<String, String> queryParams) {

        }

        /**
         * The result parses the reply as EswsGetTrainSchemaInfo when it is valid.
         */
        @Override
        protected EswsGetTrainSchemaResult createResult(EswsRequestContext eswsContext,
                                                        TaskRequest.TaskRequestContext source, JSONObject json)
                throws JSONException {
            return new EswsGetTrainSchemaResult(this, json);
        }

        /**
         * Error results carry no schema.
         */
        @Override
        public EswsGetTrainSchemaResult createErrorResult(EswsRequestContext eswsContext,
                                                          TaskRequest.TaskRequestContext taskSource,
                                                          TaskErrors.TaskError error) {
            return new EswsGetTrainSchemaResult(this, error, null);
        }

        @Override
        public String getHttpMethod() {
            return "GET";
        }
    }

    /**
     * Outcome of the schema GET, holding the parsed schema for a valid reply.
     */
    public static class EswsGetTrainSchemaResult extends EswsBase.BaseResult<EswsGetTrainSchemaParam> {
        public static final ApiBase.ApiCreator<EswsGetTrainSchemaResult> CREATOR =
                new ApiBase.ApiCreator<EswsGetTrainSchemaResult>() {
                    @Override
                    public EswsGetTrainSchemaResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetTrainSchemaResult(reader);
                    }

                    @Override
                    public EswsGetTrainSchemaResult[] newArray(int size) {
                        return new EswsGetTrainSchemaResult[size];
                    }
                };

        /**
         * The schema; null unless the result is valid.
         */
        private final EswsGetTrainSchemaInfo info;

        public EswsGetTrainSchemaResult(EswsGetTrainSchemaParam request, TaskErrors.TaskError error,
                                        EswsGetTrainSchemaInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * The schema is parsed from the same JSON object only after the base constructor has
         * judged it valid.
         */
        public EswsGetTrainSchemaResult(EswsGetTrainSchemaParam request, JSONObject json) throws JSONException {
            super(request, json);

            if (isValidResult()) {
                info = new EswsGetTrainSchemaInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the schema only when the base fields say valid, matching the condition in save.
         */
        public EswsGetTrainSchemaResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsGetTrainSchemaInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the schema only for valid results, so the reader constructor knows whether one
         * follows.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsGetTrainSchemaInfo getInfo() {
            return info;
        }
    }

    /**
     * POSTs a caller-supplied JSON text to the train schema path with a trailing "trainschema1"
     * segment; the reply is parsed into the same EswsGetTrainSchemaInfo as the GET variant.
     */
    public static class EswsGetTrainSchema1Param extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsGetTrainSchema1Param> CREATOR =
                new ApiBase.ApiCreator<EswsGetTrainSchema1Param>() {
                    @Override
                    public EswsGetTrainSchema1Param create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetTrainSchema1Param(reader);
                    }

                    @Override
                    public EswsGetTrainSchema1Param[] newArray(int size) {
                        return new EswsGetTrainSchema1Param[size];
                    }
                };

        private final String basketId;
        private final String priceHandle;
        private final int connectionTrain;
        private final boolean back;
        /**
         * Raw JSON text used as the request body; it must parse as a JSON object.
         */
        private final String schemaParam;

        public EswsGetTrainSchema1Param(String basketId, String priceHandle, int connectionTrain, boolean back,
                                        String schemaParam) {
            this.basketId = basketId;
            this.priceHandle = priceHandle;
            this.connectionTrain = connectionTrain;
            this.back = back;
            this.schemaParam = schemaParam;
        }

        /**
         * Reads in save's order; the IDs use readOptString and schemaParam uses readString.
         */
        public EswsGetTrainSchema1Param(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readOptString();
            priceHandle = reader.readOptString();
            connectionTrain = reader.readInt();
            back = reader.readBoolean();
            schemaParam = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
            dest.write(priceHandle);
            dest.write(connectionTrain);
            dest.write(back);
            dest.write(schemaParam);
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public int getConnectionTrain() {
            return connectionTrain;
        }

        public boolean isBack() {
            return back;
        }

        public String getSchemaParam() {
            return schemaParam;
        }

        /**
         * Compares all five fields, strings null-safely; the hash below folds the same five.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsGetTrainSchema1Param that = (EswsGetTrainSchema1Param) o;

            if (connectionTrain != that.connectionTrain)
                return false;
            if (back != that.back)
                return false;
            if (basketId != null ? !basketId.equals(that.basketId) : that.basketId != null)
                return false;
            if (priceHandle != null ? !priceHandle.equals(that.priceHandle) : that.priceHandle != null)
                return false;
            return schemaParam != null ? schemaParam.equals(that.schemaParam) : that.schemaParam == null;

        }

        /**
         * Folds the same five fields as equals with the 31 multiplier.
         */
        @Override
        public int hashCode() {
            int result = basketId != null ? basketId.hashCode() : 0;
            result = 31 * result + (priceHandle != null ? priceHandle.hashCode() : 0);
            result = 31 * result + connectionTrain;
            result = 31 * result + (back ? 1 : 0);
            result = 31 * result + (schemaParam != null ? schemaParam.hashCode() : 0);
            return result;
        }

        /**
         * Builds the same five segments as the GET schema path, then "trainschema1", which sets
         * this call apart.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
            pathSegments.add(priceHandle);
            pathSegments.add(String.valueOf(back));
            pathSegments.add(String.valueOf(connectionTrain));
            pathSegments.add("trainschema1");
        }

        @Override
        protected void addQueryParams(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                      Map<String, String> queryParams) {
        }

        /**
         * Parses schemaParam each time the body is built; text that is not a JSON object makes
         * this throw JSONException.
         */
        @Override
        protected JSONObject getPostContent(TaskRequest.TaskPostBody postData,
                                            TaskRequest.TaskRequestContext taskSource)
                throws JSONException {
            return new JSONObject(schemaParam);
        }

        /**
         * The reply becomes an EswsGetTrainSchema1Result, parsed only when valid.
         */
        @Override
        protected EswsGetTrainSchema1Result createResult(EswsRequestContext eswsContext,
                                                         TaskRequest.TaskRequestContext source, JSONObject json)
                throws JSONException {
            return new EswsGetTrainSchema1Result(this, json);
        }

        @Override
        public EswsGetTrainSchema1Result createErrorResult(EswsRequestContext eswsContext,
                                                           TaskRequest.TaskRequestContext taskSource,
                                                           TaskErrors.TaskError error) {
            return new EswsGetTrainSchema1Result(this, error, null);
        }

        /**
         * POST, since the schema request travels in the body.
         */
        @Override
        public String getHttpMethod() {
            return "POST";
        }
    }

    /**
     * Same shape as EswsGetTrainSchemaResult, for the POST variant: base status plus a schema for
     * valid replies.
     */
    public static class EswsGetTrainSchema1Result extends EswsBase.BaseResult<EswsGetTrainSchema1Param> {
        public static final ApiBase.ApiCreator<EswsGetTrainSchema1Result> CREATOR =
                new ApiBase.ApiCreator<EswsGetTrainSchema1Result>() {
                    @Override
                    public EswsGetTrainSchema1Result create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetTrainSchema1Result(reader);
                    }

                    @Override
                    public EswsGetTrainSchema1Result[] newArray(int size) {
                        return new EswsGetTrainSchema1Result[size];
                    }
                };

        private final EswsGetTrainSchemaInfo info;

        public EswsGetTrainSchema1Result(EswsGetTrainSchema1Param request, TaskErrors.TaskError error,
                                         EswsGetTrainSchemaInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * Parses the schema only after the base constructor accepted the reply.
         */
        public EswsGetTrainSchema1Result(EswsGetTrainSchema1Param request, JSONObject json) throws JSONException {
            super(request, json);

            if (isValidResult()) {
                info = new EswsGetTrainSchemaInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the schema only for valid results, mirroring save.
         */
        public EswsGetTrainSchema1Result(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsGetTrainSchemaInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the schema only for valid results.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsGetTrainSchemaInfo getInfo() {
            return info;
        }
    }

    /**
     * POSTs a price offer, given as JSON text, to the basket's price-handle path and gets the
     * whole basket back.
     */
    public static class EswsGetPriceOfferInfoParam extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsGetPriceOfferInfoParam> CREATOR =
                new ApiBase.ApiCreator<EswsGetPriceOfferInfoParam>() {
                    @Override
                    public EswsGetPriceOfferInfoParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetPriceOfferInfoParam(reader);
                    }

                    @Override
                    public EswsGetPriceOfferInfoParam[] newArray(int size) {
                        return new EswsGetPriceOfferInfoParam[size];
                    }
                };

        private final String basketId;
        private final String priceHandle;
        /**
         * Raw JSON text of the offer, sent unchanged as the body.
         */
        private final String jsonPriceOffer;

        public EswsGetPriceOfferInfoParam(String basketId, String priceHandle, String jsonPriceOffer) {
            this.basketId = basketId;
            this.priceHandle = priceHandle;
            this.jsonPriceOffer = jsonPriceOffer;
        }

        /**
         * All three fields use readString here, unlike the train params, which read their IDs with
         * readOptString.
         */
        public EswsGetPriceOfferInfoParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readString();
            priceHandle = reader.readString();
            jsonPriceOffer = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
            dest.write(priceHandle);
            dest.write(jsonPriceOffer);
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public String getJsonPriceOffer() {
            return jsonPriceOffer;
        }

        /**
         * Compares basket ID, price handle and offer text null-safely; the hash below uses the
         * same three.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsGetPriceOfferInfoParam that = (EswsGetPriceOfferInfoParam) o;

            if (basketId != null ? !basketId.equals(that.basketId) : that.basketId != null)
                return false;
            if (priceHandle != null ? !priceHandle.equals(that.priceHandle) : that.priceHandle != null)
                return false;
            return jsonPriceOffer != null ? jsonPriceOffer.equals(that.jsonPriceOffer) : that.jsonPriceOffer == null;
        }

        /**
         * Folds the three strings with the 31 multiplier, a null counting as 0.
         */
        @Override
        public int hashCode() {
            int result = basketId != null ? basketId.hashCode() : 0;
            result = 31 * result + (priceHandle != null ? priceHandle.hashCode() : 0);
            result = 31 * result + (jsonPriceOffer != null ? jsonPriceOffer.hashCode() : 0);
            return result;
        }

        /**
         * Builds the path fixed segment, "basket", basket ID, price handle.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
            pathSegments.add(priceHandle);
        }

        @Override
        protected void addQueryParams(EswsRequestContext eswsContext,
                                      TaskRequest.TaskRequestContext taskSource, Map<String, String> queryParams) {
        }

        /**
         * Parses the stored text into the body each time; text that is not a JSON object throws
         * JSONException.
         */
        @Override
        protected JSONObject getPostContent(TaskRequest.TaskPostBody postData,
                                            TaskRequest.TaskRequestContext taskSource)
                throws JSONException {
            return new JSONObject(jsonPriceOffer);
        }

        /**
         * The result parses the reply as a basket when valid.
         */
        @Override
        protected EswsGetPriceOfferInfoResult createResult(EswsRequestContext eswsContext,
                                                           TaskRequest.TaskRequestContext source, JSONObject json)
                throws JSONException {
            return new EswsGetPriceOfferInfoResult(this, json);
        }

        @Override
        public EswsGetPriceOfferInfoResult createErrorResult(EswsRequestContext eswsContext,
                                                             TaskRequest.TaskRequestContext taskSource,
                                                             TaskErrors.TaskError error) {
            return new EswsGetPriceOfferInfoResult(this, error, null);
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }
    }

    /**
     * Outcome of posting a price offer: status plus the returned basket for a valid reply.
     */
    public static class EswsGetPriceOfferInfoResult extends EswsBase.BaseResult<EswsGetPriceOfferInfoParam> {
        public static final ApiBase.ApiCreator<EswsGetPriceOfferInfoResult> CREATOR =
                new ApiBase.ApiCreator<EswsGetPriceOfferInfoResult>() {
                    @Override
                    public EswsGetPriceOfferInfoResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetPriceOfferInfoResult(reader);
                    }

                    @Override
                    public EswsGetPriceOfferInfoResult[] newArray(int size) {
                        return new EswsGetPriceOfferInfoResult[size];
                    }
                };

        private final EswsGetBasketInfo info;

        public EswsGetPriceOfferInfoResult(EswsGetPriceOfferInfoParam request, TaskErrors.TaskError error,
                                           EswsGetBasketInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * Basket info is parsed from the reply only once the base constructor has judged it valid.
         */
        public EswsGetPriceOfferInfoResult(EswsGetPriceOfferInfoParam request, JSONObject json) throws JSONException {
            super(request, json);

            if (isValidResult()) {
                info = new EswsGetBasketInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the basket only when valid, as save writes it.
         */
        public EswsGetPriceOfferInfoResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsGetBasketInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the basket only for valid results, keeping the stream in step with the reader.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Name and phone of one passenger on a ticket.
     */
    public static class EswsBasketTicketsPassengersInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketTicketsPassengersInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketTicketsPassengersInfo>() {
                    @Override
                    public EswsBasketTicketsPassengersInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketTicketsPassengersInfo(reader);
                    }

                    @Override
                    public EswsBasketTicketsPassengersInfo[] newArray(int size) {
                        return new EswsBasketTicketsPassengersInfo[size];
                    }
                };

        private final String name;
        private final String phone;


        /**
         * Both values come from optStringNotNull; createJSON writes them back under the same keys.
         */
        public EswsBasketTicketsPassengersInfo(JSONObject jsonObject) {
            name = JsonUtils.optStringNotNull(jsonObject, "name");
            phone = JsonUtils.optStringNotNull(jsonObject, "phone");
        }

        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("phone", phone);
            return json;
        }

        /**
         * Copies both fields from src; the second argument is not read.
         */
        public EswsBasketTicketsPassengersInfo(EswsBasketTicketsPassengersInfo src,
                                               EswsBasketTicketsPassengersInfo dummy) {
            name = src.name;
            phone = src.phone;
        }

        /**
         * Reads name, then phone, as save writes them.
         */
        public EswsBasketTicketsPassengersInfo(ApiDataIO.ApiDataReader reader) {
            name = reader.readString();
            phone = reader.readString();
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(name);
            dest.write(phone);
        }
    }

    /**
     * A file attached to a ticket: name, type code and content, kept as decoded bytes and handed
     * out as Base64 text.
     */
    public static class EswsBasketTicketsAttachmentInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketTicketsAttachmentInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketTicketsAttachmentInfo>() {
                    @Override
                    public EswsBasketTicketsAttachmentInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketTicketsAttachmentInfo(reader);
                    }

                    @Override
                    public EswsBasketTicketsAttachmentInfo[] newArray(int size) {
                        return new EswsBasketTicketsAttachmentInfo[size];
                    }
                };

        private final String name;
        /**
         * Type code from optInt, so 0 when the key is missing.
         */
        private final int type;
        /**
         * Raw bytes; getContent and createJSON hand them out Base64-encoded again.
         */
        private final byte[] content;

        /**
         * Decodes the Base64 "content" text once at parse time; android.util.Base64.decode throws
         * IllegalArgumentException on malformed Base64.
         */
        public EswsBasketTicketsAttachmentInfo(JSONObject jsonObject) {
            name = JsonUtils.optStringNotNull(jsonObject, "name");
            type = jsonObject.optInt("type");
            content = Base64.decode(JsonUtils.optStringNotNull(jsonObject, "content"), Base64.DEFAULT);
        }

        /**
         * Content goes out re-encoded through getContent, so parsing this JSON again yields the
         * same bytes.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("type", type);
            json.put("content", getContent());
            return json;
        }

        /**
         * The stream holds the raw bytes, not the Base64 text.
         */
        public EswsBasketTicketsAttachmentInfo(ApiDataIO.ApiDataReader reader) {
            name = reader.readString();
            type = reader.readInt();
            content = reader.readBytes();
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        /**
         * Encodes on every call; with Base64.DEFAULT the text is wrapped into lines, which decode
         * accepts again.
         */
        public String getContent() {
            return Base64.encodeToString(content, Base64.DEFAULT);
        }

        /**
         * Writes name, type, then the raw bytes, matching the reader constructor's order.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(name);
            dest.write(type);
            dest.write(content);
        }
    }

    /**
     * One train of a bought ticket's direction: its index in the connection, its places as
     * strings, stand, vehicle and whether the vehicle schema can show the places.
     */
    public static class EswsBasketTicketsTrainsInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketTicketsTrainsInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketTicketsTrainsInfo>() {
                    @Override
                    public EswsBasketTicketsTrainsInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketTicketsTrainsInfo(reader);
                    }

                    @Override
                    public EswsBasketTicketsTrainsInfo[] newArray(int size) {
                        return new EswsBasketTicketsTrainsInfo[size];
                    }
                };

        /**
         * Index of the train within the connection, 0 when the key is missing.
         */
        private final int connIndex;
        /**
         * Place labels kept as strings, unlike the integer place lists of the offers.
         */
        private final ImmutableList<String> place;
        private final String stand;
        private final String vehicle;
        private final boolean ticketSchemaEnabled;

        /**
         * Reads the place array element by element with getString; the other keys use opt methods,
         * so missing keys give 0, false or the optStringNotNull value.
         */
        public EswsBasketTicketsTrainsInfo(JSONObject jsonObject) throws JSONException {
            connIndex = jsonObject.optInt("connIndex");

            ImmutableList.Builder<String> placeBuilder = new ImmutableList.Builder<>();
            JSONArray placeArray = JsonUtils.optJSONArrayNotNull(jsonObject, "place");
            for (int i = 0; i < placeArray.length(); i++) {
                placeBuilder.add(placeArray.getString(i));
            }
            place = placeBuilder.build();

            stand = JsonUtils.optStringNotNull(jsonObject, "stand");
            vehicle = JsonUtils.optStringNotNull(jsonObject, "vehicle");
            ticketSchemaEnabled = jsonObject.optBoolean("ticketSchemaEnabled");
        }

        /**
         * Writes every key the JSON constructor reads, so the ticket's JSON round trip keeps its
         * trains.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("connIndex", connIndex);

            JSONArray array = new JSONArray();
            for (Iterator<String> i = place.iterator(); i.hasNext(); ) {
                array.put(i.next());
            }
            json.put("place", array);

            json.put("stand", stand);
            json.put("vehicle", vehicle);
            json.put("ticketSchemaEnabled", ticketSchemaEnabled);

            return json;
        }

        /**
         * Copies every field from src; the second argument is not read.
         */
        public EswsBasketTicketsTrainsInfo(EswsBasketTicketsTrainsInfo src, EswsBasketTicketsTrainsInfo ignored) {
            connIndex = src.connIndex;
            place = src.place;
            stand = src.stand;
            vehicle = src.vehicle;
            ticketSchemaEnabled = src.ticketSchemaEnabled;
        }

        /**
         * Reads in save's order: index, places, stand, vehicle, schema flag.
         */
        public EswsBasketTicketsTrainsInfo(ApiDataIO.ApiDataReader reader) {
            connIndex = reader.readInt();
            place = reader.readStrings();
            stand = reader.readString();
            vehicle = reader.readString();
            ticketSchemaEnabled = reader.readBoolean();
        }

        public int getConnIndex() {
            return connIndex;
        }

        public ImmutableList<String> getPlace() {
            return place;
        }

        public String getStand() {
            return stand;
        }

        public String getVehicle() {
            return vehicle;
        }

        /** The seats of this train can be shown on the vehicle schema. */
        public boolean getTicketSchemaEnabled() {
            return ticketSchemaEnabled;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(connIndex);
            dest.writeStrings(place);
            dest.write(stand);
            dest.write(vehicle);
            dest.write(ticketSchemaEnabled);
        }
    }

    /**
     * One direction of a ticket: the connection, the names of its two ends and the trains of that
     * direction.
     */
    public static class EswsBasketTicketsThereAndBackInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketTicketsThereAndBackInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketTicketsThereAndBackInfo>() {
                    @Override
                    public EswsBasketTicketsThereAndBackInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketTicketsThereAndBackInfo(reader);
                    }

                    @Override
                    public EswsBasketTicketsThereAndBackInfo[] newArray(int size) {
                        return new EswsBasketTicketsThereAndBackInfo[size];
                    }
                };

        /**
         * Connection of this direction, parsed by CrwsConnections.CrwsConnectionInfo;
         * isConnectionFinished reads its trains and arrival time.
         */
        private final CrwsConnections.CrwsConnectionInfo conn;
        private final String from;
        private final String to;
        private final ImmutableList<EswsBasketTicketsTrainsInfo> trains;

        public EswsBasketTicketsThereAndBackInfo(JSONObject jsonObject) throws JSONException {
            // The connection comes from the nested "conn" object, passed to CrwsConnectionInfo
            // with a second argument of true.
            conn = new CrwsConnections.CrwsConnectionInfo(JsonUtils.optJSONObjectNotNull(jsonObject, "conn"), true);

            from = JsonUtils.optStringNotNull(jsonObject, "from");
            to = JsonUtils.optStringNotNull(jsonObject, "to");

            ImmutableList.Builder<EswsBasketTicketsTrainsInfo> trainsBuilder = new ImmutableList.Builder<>();
            JSONArray trainsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "trains");
            for (int i = 0; i < trainsArray.length(); i++) {
                trainsBuilder.add(new EswsBasketTicketsTrainsInfo(trainsArray.getJSONObject(i)));
            }
            trains = trainsBuilder.build();
        }

        /**
         * Writes the connection through its own createJSON and the trains through theirs, under
         * the keys the JSON constructor reads.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("conn", conn.createJSON());

            json.put("from", from);
            json.put("to", to);

            JSONArray array = new JSONArray();
            for (Iterator<EswsBasketTicketsTrainsInfo> i = trains.iterator(); i.hasNext(); ) {
                array.put(i.next().createJSON());
            }
            json.put("trains", array);

            return json;
        }

        /**
         * Copies every field from src by reference; the second argument is not read.
         */
        public EswsBasketTicketsThereAndBackInfo(EswsBasketTicketsThereAndBackInfo src,
                                                 EswsBasketTicketsThereAndBackInfo ignored) {
            conn = src.conn;
            from = src.from;
            to = src.to;
            trains = src.trains;
        }

        /**
         * Reads connection, ends and trains in save's order.
         */
        public EswsBasketTicketsThereAndBackInfo(ApiDataIO.ApiDataReader reader) {
            conn = reader.readObject(CrwsConnections.CrwsConnectionInfo.CREATOR);
            from = reader.readString();
            to = reader.readString();
            trains = reader.readImmutableList(EswsBasketTicketsTrainsInfo.CREATOR);
        }

        public CrwsConnections.CrwsConnectionInfo getConn() {
            return conn;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public ImmutableList<EswsBasketTicketsTrainsInfo> getTrains() {
            return trains;
        }

        /**
         * Write order connection, from, to, trains; the reader constructor follows it.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(conn, flags);
            dest.write(from);
            dest.write(to);
            dest.write(trains, flags);
        }
    }

    /**
     * A bought ticket with both directions, passengers, prices, attachments and a status code. It
     * parses from JSON, writes the same keys back, and reads stored layouts that differ by class
     * version.
     */
    public static class EswsBasketTicketsInfo extends ApiBase.ApiModel {
        /**
         * Stored layouts at this version or below hold refund flags instead of a status; see the
         * reader constructor.
         */
        public final static int LEGACY_VERSION_1 = 1;
        /**
         * Stored layouts at this version or below hold no price list; the reader then uses an
         * empty one.
         */
        public final static int LEGACY_VERSION_2 = 2;

        /**
         * Providers of the regional (IDS) tickets; each one's attachment holds its own format.
         */
        public static final String PROVIDER_DUK = "DUK";
        /**
         * Provider values compared by the isXxx methods below; each matches the "provider" string
         * exactly.
         */
        public static final String PROVIDER_IDS_JMK = "IDSJMK";
        public static final String PROVIDER_IDSOK = "IDSOK";
        public static final String PROVIDER_IDZK = "IDZK";
        public static final String PROVIDER_IDPK = "IDPK";
        public static final String PROVIDER_IDESKA = "IDESKA";

        public static final ApiBase.ApiCreator<EswsBasketTicketsInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketTicketsInfo>() {
                    @Override
                    public EswsBasketTicketsInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketTicketsInfo(reader);
                    }

                    @Override
                    public EswsBasketTicketsInfo[] newArray(int size) {
                        return new EswsBasketTicketsInfo[size];
                    }
                };

        /**
         * Annulment terms as a text, empty handling left to optStringNotNull.
         */
        private final String annulTerms;
        private final boolean anonymous;
        /**
         * Return direction; parsed from "back" on every JSON parse.
         */
        private final EswsBasketTicketsThereAndBackInfo back;
        /**
         * The "class" value as parsed and stored; getClassTicketInfo builds its text from the
         * prices, not from this field.
         */
        private final String classTicketInfo;
        private final int currency;
        private final int dbId;
        private final int direction;
        private final int expires;
        private final String fareType;
        /**
         * Ticket flags from the "flags" key; save writes it as this.flags because its own
         * parameter has the same name.
         */
        private final int flags;
        private final String id;
        /**
         * Whether the ticket is for the return direction; isConnectionFinished uses it to pick
         * which direction to test.
         */
        private final boolean isBack;
        private final String mail;
        private final ImmutableList<EswsBasketTicketsPassengersInfo> passengers;
        private final int price;
        /**
         * Reference time; now when the JSON gives an empty one.
         */
        private final DateTime refTime;
        private final String tarInfo;
        private final EswsBasketTicketsThereAndBackInfo there;
        private final String ticketCode;
        private final String warning;

        private final ImmutableList<EswsBasketTicketsAttachmentInfo> attachments;
        private final String pdfTicket;
        /**
         * Status code: isValid accepts 14, isRefundInProgress 15, isRefunded 16 to 18,
         * isRefundInProcess 20 and isRefundDeclined 21.
         */
        private final int status;

        /**
         * Price lines; getClassTicketInfo draws the class names from them.
         */
        private final ImmutableList<EswsBasketOffersPricesInfo> prices;
        private final String provider;
        /**
         * Regional ticket data, null when the JSON has no idsInfo object.
         */
        private final EswsTicket.EswsIdsInfo idsInfo;
        /**
         * Refund details, null when the JSON has no refundInfo object.
         */
        private final EswsBasketTicketsRefundInfo refundInfo;

        /**
         * Reads both directions from nested objects, fills the lists from arrays, and derives the
         * status and reference time where the JSON lacks them.
         */
        public EswsBasketTicketsInfo(JSONObject jsonObject) throws JSONException {
            annulTerms = JsonUtils.optStringNotNull(jsonObject, "annulTerms");
            anonymous = jsonObject.optBoolean("anonymous");
            // Both directions are always parsed, so there and back are set even when the JSON has
            // no such object.
            there = new EswsBasketTicketsThereAndBackInfo(JsonUtils.optJSONObjectNotNull(jsonObject, "there"));
            back = new EswsBasketTicketsThereAndBackInfo(JsonUtils.optJSONObjectNotNull(jsonObject, "back"));

            classTicketInfo = JsonUtils.optStringNotNull(jsonObject, "class");

            // Numeric keys use optInt, so a missing key gives 0.
            currency = jsonObject.optInt("currency");
            dbId = jsonObject.optInt("dbId");
            direction = jsonObject.optInt("direction");
            expires = jsonObject.optInt("expires");
            fareType = JsonUtils.optStringNotNull(jsonObject, "fareType");
            flags = jsonObject.optInt("flags");
            id = JsonUtils.optStringNotNull(jsonObject, "id");
            isBack = jsonObject.optBoolean("isBack");
            mail = JsonUtils.optStringNotNull(jsonObject, "mail");

            ImmutableList.Builder<EswsBasketTicketsPassengersInfo> passengersBuilder = new ImmutableList.Builder<>();
            JSONArray passengersArray = JsonUtils.optJSONArrayNotNull(jsonObject, "passengers");
            for (int i = 0; i < passengersArray.length(); i++) {
                passengersBuilder.add(new EswsBasketTicketsPassengersInfo(passengersArray.getJSONObject(i)));
            }
            passengers = passengersBuilder.build();

            price = jsonObject.optInt("price");
            String jsonRefTime = JsonUtils.optStringNotNull(jsonObject, "refTime");
            // An empty refTime becomes the current time, a DateTime in the default zone; any other
            // text is parsed by CrwsDateTimes.parseDateTime.
            refTime = !jsonRefTime.equals("") ? CrwsDateTimes.parseDateTime(jsonRefTime)
                    : new DateTime(System.currentTimeMillis());
            tarInfo = JsonUtils.optStringNotNull(jsonObject, "tarInfo");
            ticketCode = JsonUtils.optStringNotNull(jsonObject, "ticketCode");
            warning = JsonUtils.optStringNotNull(jsonObject, "warning");

            ImmutableList.Builder<EswsBasketTicketsAttachmentInfo> attachmentsBuilder = new ImmutableList.Builder<>();
            JSONArray attachmentsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "attachments");
            for (int i = 0; i < attachmentsArray.length(); i++) {
                attachmentsBuilder.add(new EswsBasketTicketsAttachmentInfo(attachmentsArray.getJSONObject(i)));
            }
            attachments = attachmentsBuilder.build();

            pdfTicket = JsonUtils.optStringNotNull(jsonObject, "pdfTicket");

            // without an explicit status it is derived from the refund flags
            if (jsonObject.opt("status") != null) {
                // Any present value selects this branch, so a non-numeric status becomes 0 through
                // optInt.
                status = jsonObject.optInt("status");
            } else {
                // refunded wins over refundInProgress: refunded gives 17 whatever the other flag
                // says, only refundInProgress gives 15, and neither gives 14.
                if (jsonObject.optBoolean("refunded")) {
                    status = 17;
                } else {
                    if (jsonObject.optBoolean("refundInProgress")) {
                        status = 15;
                    } else {
                        status = 14;
                    }
                }
            }

            ImmutableList.Builder<EswsBasketOffersPricesInfo> pricesBuilder = new ImmutableList.Builder<>();
            JSONArray pricesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "prices");
            for (int i = 0; i < pricesArray.length(); i++) {
                pricesBuilder.add(new EswsBasketOffersPricesInfo(pricesArray.getJSONObject(i)));
            }
            prices = pricesBuilder.build();

            // Provider code compared by the isDuk-style methods below.
            provider = JsonUtils.optStringNotNull(jsonObject, "provider");
            // optJSONObject gives null for a missing or non-object value, which leaves idsInfo
            // null and makes isActivated false.
            JSONObject idsJson = jsonObject.optJSONObject("idsInfo");
            idsInfo = idsJson != null ? new EswsTicket.EswsIdsInfo(idsJson) : null;
            // Same rule for the refund data: no object, no refundInfo.
            JSONObject refundJson = jsonObject.optJSONObject("refundInfo");
            refundInfo = refundJson != null ? new EswsBasketTicketsRefundInfo(refundJson) : null;
        }

        /**
         * A copy of this ticket for one leg of the list: the given back flag and reference time,
         * everything else unchanged.
         */
        public EswsBasketTicketsInfo cloneWithIsBackAndRefTime(boolean isBack, DateTime refTime) {
            try {
                // Round-trips through createJSON so the JSON constructor copies every field. The
                // status is written explicitly, so the clone keeps it rather than deriving it
                // again from refund flags.
                JSONObject json = createJSON();
                json.put("isBack", isBack);
                json.put("refTime", CrwsDateTimes.formatDateTime(refTime));
                return new EswsBasketTicketsInfo(json);
            } catch (JSONException e) {
                // The checked JSONException is rethrown unchecked, so callers of the clone methods
                // need no try block.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Keeps the current direction flag and replaces only the reference time.
         */
        public EswsBasketTicketsInfo cloneWithRefTime(DateTime refTime) {
            return cloneWithIsBackAndRefTime(isBack, refTime);
        }

        /**
         * Writes every key the JSON constructor reads: refTime formatted by CrwsDateTimes, status
         * explicitly, and idsInfo and refundInfo only when present, so a re-parse leaves them
         * null.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("annulTerms", annulTerms);
            json.put("anonymous", anonymous);
            json.put("back", back.createJSON());
            json.put("class", classTicketInfo);
            json.put("currency", currency);
            json.put("dbId", dbId);
            json.put("direction", direction);
            json.put("expires", expires);
            json.put("fareType", fareType);
            json.put("flags", flags);
            json.put("id", id);
            json.put("isBack", isBack);
            json.put("mail", mail);

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketTicketsPassengersInfo> i = passengers.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("passengers", array);
            }

            json.put("price", price);
            json.put("refTime", CrwsDateTimes.formatDateTime(refTime));
            json.put("tarInfo", tarInfo);
            json.put("there", there.createJSON());
            json.put("ticketCode", ticketCode);
            json.put("warning", warning);

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketTicketsAttachmentInfo> i = attachments.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("attachments", array);
            }

            json.put("pdfTicket", pdfTicket);
            json.put("status", status);

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersPricesInfo> i = prices.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("prices", array);
            }

            json.put("provider", provider);
            if (idsInfo != null) {
                json.put("idsInfo", idsInfo.createJSON());
            }
            if (refundInfo != null) {
                json.put("refundInfo", refundInfo.createJSON());
            }

            return json;
        }

        /**
         * Reads save's layout, except that older stored versions differ at the points below; the
         * version is the one the reader reports for the class name of
         * CrwsConnections.CrwsConnectionInfo.
         */
        public EswsBasketTicketsInfo(ApiDataIO.ApiDataReader reader) {
            annulTerms = reader.readString();
            anonymous = reader.readBoolean();
            back = reader.readObject(EswsBasketTicketsThereAndBackInfo.CREATOR);
            classTicketInfo = reader.readString();
            currency = reader.readInt();
            dbId = reader.readInt();
            direction = reader.readInt();
            expires = reader.readInt();
            fareType = reader.readString();
            flags = reader.readInt();
            id = reader.readString();
            isBack = reader.readBoolean();
            mail = reader.readString();
            passengers = reader.readImmutableList(EswsBasketTicketsPassengersInfo.CREATOR);
            price = reader.readInt();
            refTime = reader.readDateTime();

            // the oldest data format stored refund flags instead of the status
            boolean refunded;
            boolean refundInProgress;
            // Version 1 or lower stores refunded before tarInfo and refundInProgress after
            // warning; newer layouts have neither flag between those fields.
            if (reader.getClassVersion(CrwsConnections.CrwsConnectionInfo.class.getName()) <= LEGACY_VERSION_1) {
                refunded = reader.readBoolean();
                tarInfo = reader.readString();
                there = reader.readObject(EswsBasketTicketsThereAndBackInfo.CREATOR);
                ticketCode = reader.readString();
                warning = reader.readString();
                refundInProgress = reader.readBoolean();
            } else {
                // Newer layouts carry no flags; the status is read from the stream further down
                // instead.
                refunded = false;
                tarInfo = reader.readString();
                there = reader.readObject(EswsBasketTicketsThereAndBackInfo.CREATOR);
                ticketCode = reader.readString();
                warning = reader.readString();
                refundInProgress = false;
            }

            attachments = reader.readImmutableList(EswsBasketTicketsAttachmentInfo.CREATOR);
            pdfTicket = reader.readString();

            // Old layouts get the status derived the same way as in the JSON constructor: refunded
            // gives 17, else in progress 15, else 14.
            if (reader.getClassVersion(CrwsConnections.CrwsConnectionInfo.class.getName()) <= LEGACY_VERSION_1) {
                if (refunded) {
                    status = 17;
                } else if (refundInProgress) {
                    status = 15;
                } else {
                    status = 14;
                }
            } else {
                // Current layouts read the status written by save, right after pdfTicket.
                status = reader.readInt();
            }

            // Versions 2 and below hold no prices, so getClassTicketInfo then returns an empty
            // string for such tickets.
            if (reader.getClassVersion(CrwsConnections.CrwsConnectionInfo.class.getName()) <= LEGACY_VERSION_2) {
                prices = ImmutableList.of();
            } else {
                prices = reader.readImmutableList(EswsBasketOffersPricesInfo.CREATOR);
            }
            // Provider, IDS data and refund data are read for every layout, the last two as
            // optional objects.
            provider = reader.readString();
            idsInfo = reader.readOptObject(EswsTicket.EswsIdsInfo.CREATOR);
            refundInfo = reader.readOptObject(EswsBasketTicketsRefundInfo.CREATOR);
        }

        public String getAnnulTerms() {
            return annulTerms;
        }

        public boolean isAnonymous() {
            return anonymous;
        }

        public EswsBasketTicketsThereAndBackInfo getBack() {
            return back;
        }

        /**
         * Builds a comma-separated list of the distinct classes of the price lines, ignoring the
         * stored class field. A HashSet drops duplicates but fixes no order, so classes 1, 2, 1
         * give "1, 2" or "2, 1"; no prices give "".
         */
        public String getClassTicketInfo() {
            Set<String> classes = new HashSet<>();

            for (Iterator<EswsBasketOffersPricesInfo> i = prices.iterator(); i.hasNext(); ) {
                classes.add(i.next().getClassPrices());
            }

            StringBuilder s = new StringBuilder();
            for (String cls : classes) {
                // The first class goes in without a separator, every later one after ", ".
                if (s.length() == 0) {
                    s.append(cls);
                } else {
                    s.append(", ").append(cls);
                }
            }

            return s.toString();
        }

        public int getCurrency() {
            return currency;
        }

        public int getDbId() {
            return dbId;
        }

        public int getDirection() {
            return direction;
        }

        public int getExpires() {
            return expires;
        }

        public String getFareType() {
            return fareType;
        }

        public int getFlags() {
            return flags;
        }

        public String getId() {
            return id;
        }

        public boolean isBack() {
            return isBack;
        }

        public String getMail() {
            return mail;
        }

        public ImmutableList<EswsBasketTicketsPassengersInfo> getPassengers() {
            return passengers;
        }

        public int getPrice() {
            return price;
        }

        public DateTime getRefTime() {
            return refTime;
        }

        /**
         * True for three codes, 16, 17 and 18; 17 is the code both fallbacks give a ticket flagged
         * as refunded.
         */
        public boolean isRefunded() {
            return status == 17 ||
                    status == 16 ||
                    status == 18;
        }

        public String getTarInfo() {
            return tarInfo;
        }

        public EswsBasketTicketsThereAndBackInfo getThere() {
            return there;
        }

        public String getTicketCode() {
            return ticketCode;
        }

        public String getWarning() {
            return warning;
        }

        /**
         * Only code 15, the code both fallbacks give to refundInProgress; isRefundInProcess below
         * tests a separate code, 20.
         */
        public boolean isRefundInProgress() {
            return status == 15;
        }

        /**
         * Only code 20.
         */
        public boolean isRefundInProcess() {
            return status == 20;
        }

        /**
         * Only code 21.
         */
        public boolean isRefundDeclined() {
            return status == 21;
        }

        public ImmutableList<EswsBasketTicketsAttachmentInfo> getAttachments() {
            return attachments;
        }

        public String getPdfTicket() {
            return pdfTicket;
        }

        public int getStatus() {
            return status;
        }

        public ImmutableList<EswsBasketOffersPricesInfo> getPrices() {
            return prices;
        }

        /**
         * Only status 14 counts, the code both fallbacks give a ticket with neither refund flag.
         */
        public boolean isValid() {
            return status == 14;
        }

        /**
         * Always writes the newest layout, so anything saved now is read back through the
         * non-legacy branches. The flags parameter shadows the field, hence this.flags.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(annulTerms);
            dest.write(anonymous);
            dest.write(back, flags);
            dest.write(classTicketInfo);
            dest.write(currency);
            dest.write(dbId);
            dest.write(direction);
            dest.write(expires);
            dest.write(fareType);
            dest.write(this.flags);
            dest.write(id);
            dest.write(isBack);
            dest.write(mail);
            dest.write(passengers, flags);
            dest.write(price);
            dest.write(refTime);
            dest.write(tarInfo);
            dest.write(there, flags);
            dest.write(ticketCode);
            dest.write(warning);
            dest.write(attachments, flags);
            dest.write(pdfTicket);
            dest.write(status);
            dest.write(prices, flags);
            dest.write(provider);
            dest.writeOpt(idsInfo, flags);
            dest.writeOpt(refundInfo, flags);
        }

        public String getProvider() {
            return provider;
        }

        /**
         * The regional (IDS) data of the ticket; null for tickets of no regional system.
         */
        public EswsTicket.EswsIdsInfo getIdsInfo() {
            return idsInfo;
        }

        public EswsBasketTicketsRefundInfo getRefundInfo() {
            return refundInfo;
        }

        /**
         * Activation status 0 is an activated ticket, 1 one that waits for its activation.
         */
        public boolean isActivated() {
            return idsInfo != null && idsInfo.getActivationStatus() == 0;
        }

        /**
         * Compares with the constant first, so a null provider gives false instead of throwing;
         * the five methods below follow the same pattern.
         */
        public boolean isDuk() {
            return PROVIDER_DUK.equals(provider);
        }

        public boolean isIdsJmk() {
            return PROVIDER_IDS_JMK.equals(provider);
        }

        public boolean isIdsOk() {
            return PROVIDER_IDSOK.equals(provider);
        }

        public boolean isIdzk() {
            return PROVIDER_IDZK.equals(provider);
        }

        public boolean isIdpk() {
            return PROVIDER_IDPK.equals(provider);
        }

        public boolean isIdeska() {
            return PROVIDER_IDESKA.equals(provider);
        }

        /**
         * The journey of this ticket is over: the caller shows it as past, or the connection of
         * the ticket's direction arrived before the server's now.
         */
        public boolean isConnectionFinished(boolean isPast) {
            // Uses the return direction only when the ticket is for the return and has one;
            // otherwise the outbound direction.
            EswsBasketTicketsThereAndBackInfo part = isBack() && getBack() != null ? getBack() : getThere();
            // No direction, no connection, or a connection without trains counts as finished; only
            // a full connection is tested against the server time from ServerTimeSync, and only
            // after isPast is false.
            return isPast || part == null || part.getConn() == null || part.getConn().getTrains().isEmpty()
                    || app.log.ServerTimeSync.instance.getNow().isAfter(part.getConn().getArrDateTime());
        }
    }

    /**
     * What a refunded ticket gave back and when; valid once the refund has a date.
     */
    public static class EswsBasketTicketsRefundInfo extends ApiBase.ApiModel {
        /**
         * Rebuilds refund data from a stream through the reader constructor.
         */
        public static final ApiBase.ApiCreator<EswsBasketTicketsRefundInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketTicketsRefundInfo>() {
                    @Override
                    public EswsBasketTicketsRefundInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketTicketsRefundInfo(reader);
                    }

                    @Override
                    public EswsBasketTicketsRefundInfo[] newArray(int size) {
                        return new EswsBasketTicketsRefundInfo[size];
                    }
                };

        /**
         * Amount refunded, 0 when the key is missing.
         */
        private final int refundPrice;
        /**
         * Refund date; null when none was given.
         */
        private final DateTime refundDate;

        public EswsBasketTicketsRefundInfo(JSONObject jsonObject) {
            refundPrice = jsonObject.optInt("refundPrice");
            String date = JsonUtils.optStringNotNull(jsonObject, "refundDate");
            // An empty date string means no refund date, which makes isValid false; the stream
            // keeps the date optional through readOptDateTime and writeOpt.
            refundDate = date.isEmpty() ? null : CrwsDateTimes.parseDateTime(date);
        }

        public EswsBasketTicketsRefundInfo(ApiDataIO.ApiDataReader reader) {
            refundPrice = reader.readInt();
            refundDate = reader.readOptDateTime();
        }

        /**
         * Omits refundDate when it is null, so the key is simply absent from the output.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("refundPrice", refundPrice);
            if (refundDate != null) {
                json.put("refundDate", CrwsDateTimes.formatDateTime(refundDate));
            }
            return json;
        }

        public boolean isValid() {
            return refundDate != null;
        }

        public int getRefundPrice() {
            return refundPrice;
        }

        public DateTime getRefundDate() {
            return refundDate;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(refundPrice);
            dest.writeOpt(refundDate);
        }
    }

    /**
     * The basket: ID, price offers, order number, payment time, bought tickets and a changes text.
     * Most results in this class parse their replies as one of these.
     */
    public static class EswsGetBasketInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsGetBasketInfo> CREATOR =
                new ApiBase.ApiCreator<EswsGetBasketInfo>() {
                    @Override
                    public EswsGetBasketInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetBasketInfo(reader);
                    }

                    @Override
                    public EswsGetBasketInfo[] newArray(int size) {
                        return new EswsGetBasketInfo[size];
                    }
                };

        private final String id;
        /**
         * Price offers still in the basket, each parsed as EswsBasketOffersInfo.
         */
        private final ImmutableList<EswsBasketOffersInfo> offers;
        /**
         * Order number from optInt, so 0 when the key is missing.
         */
        private final int order;
        /**
         * Payment time; now when the JSON gives an empty one.
         */
        private final DateTime paymentTime;
        /**
         * Bought tickets, each parsed as EswsBasketTicketsInfo with its own status and fallbacks.
         */
        private final ImmutableList<EswsBasketTicketsInfo> tickets;
        private final String changes;

        /**
         * Reads ID, offers, order, payment time, tickets and changes; every nested list is walked
         * index by index.
         */
        public EswsGetBasketInfo(JSONObject jsonObject) throws JSONException {
            id = JsonUtils.optStringNotNull(jsonObject, "id");

            ImmutableList.Builder<EswsBasketOffersInfo> offersBuilder = new ImmutableList.Builder<>();
            JSONArray offersArray = JsonUtils.optJSONArrayNotNull(jsonObject, "offers");
            for (int i = 0; i < offersArray.length(); i++) {
                offersBuilder.add(new EswsBasketOffersInfo(offersArray.getJSONObject(i)));
            }
            offers = offersBuilder.build();

            order = jsonObject.optInt("order");

            String jsonPaymentTime = JsonUtils.optStringNotNull(jsonObject, "paymentTime");
            // An empty payment time becomes now; any other text goes through
            // CrwsDateTimes.parsePaymentTime, not the parseDateTime used for ticket reference
            // times.
            paymentTime = !jsonPaymentTime.equals("") ?
                    CrwsDateTimes.parsePaymentTime(jsonPaymentTime) : new DateTime(System.currentTimeMillis());

            ImmutableList.Builder<EswsBasketTicketsInfo> ticketsBuilder = new ImmutableList.Builder<>();
            JSONArray ticketsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "tickets");
            for (int i = 0; i < ticketsArray.length(); i++) {
                ticketsBuilder.add(new EswsBasketTicketsInfo(ticketsArray.getJSONObject(i)));
            }
            tickets = ticketsBuilder.build();

            changes = JsonUtils.optStringNotNull(jsonObject, "changes");
        }

        /**
         * Copies every field from src by reference; the second argument is not read.
         */
        public EswsGetBasketInfo(EswsGetBasketInfo src, EswsGetBasketInfo ignored) {
            id = src.id;
            offers = src.offers;
            order = src.order;
            paymentTime = src.paymentTime;
            tickets = src.tickets;
            changes = src.changes;
        }

        /**
         * Reads in save's order: ID, offers, order, payment time, tickets, changes.
         */
        public EswsGetBasketInfo(ApiDataIO.ApiDataReader reader) {
            id = reader.readString();
            offers = reader.readImmutableList(EswsBasketOffersInfo.CREATOR);
            order = reader.readInt();
            paymentTime = reader.readDateTime();
            tickets = reader.readImmutableList(EswsBasketTicketsInfo.CREATOR);
            changes = reader.readString();
        }

        public String getId() {
            return id;
        }

        public ImmutableList<EswsBasketOffersInfo> getOffers() {
            return offers;
        }

        public int getOrder() {
            return order;
        }

        public DateTime getPaymentTime() {
            return paymentTime;
        }

        public ImmutableList<EswsBasketTicketsInfo> getTickets() {
            return tickets;
        }

        public String getChanges() {
            return changes;
        }

        /**
         * Nested lists are written with the caller's flags; the reader constructor reads them back
         * in the same order.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(id);
            dest.write(offers, flags);
            dest.write(order);
            dest.write(paymentTime);
            dest.write(tickets, flags);
            dest.write(changes);
        }
    }

    /**
     * Reads the basket by ID with a GET, sending the refresh flag as the query value "true" or
     * "false".
     */
    public static class EswsGetBasketInfoParam extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsGetBasketInfoParam> CREATOR =
                new ApiBase.ApiCreator<EswsGetBasketInfoParam>() {
                    @Override
                    public EswsGetBasketInfoParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetBasketInfoParam(reader);
                    }

                    @Override
                    public EswsGetBasketInfoParam[] newArray(int size) {
                        return new EswsGetBasketInfoParam[size];
                    }
                };

        private final String basketId;
        /**
         * Sent on every call, never left out.
         */
        private final boolean refresh;

        public EswsGetBasketInfoParam(String basketId, boolean refresh) {
            this.basketId = basketId;
            this.refresh = refresh;
        }

        /**
         * Reads the ID, then the refresh flag, as save writes them.
         */
        public EswsGetBasketInfoParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readString();
            refresh = reader.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
            dest.write(refresh);
        }

        public String getBasketId() {
            return basketId;
        }

        /**
         * Compares the refresh flag, then the basket ID null-safely; the hash below folds the same
         * two fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsGetBasketInfoParam that = (EswsGetBasketInfoParam) o;

            if (refresh != that.refresh)
                return false;
            return basketId != null ? basketId.equals(that.basketId) : that.basketId == null;
        }

        /**
         * Basket ID hash times 31, plus 1 for refresh or 0 without it.
         */
        @Override
        public int hashCode() {
            int result = basketId != null ? basketId.hashCode() : 0;
            result = 31 * result + (refresh ? 1 : 0);
            return result;
        }

        /**
         * Builds the path fixed segment, "basket", basket ID.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
        }

        @Override
        protected void addQueryParams(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                      Map<String, String> queryParams) {
            // e.g. refresh=true is sent as "true".
            queryParams.put("refresh", String.valueOf(refresh));
        }

        /**
         * The reply is parsed as the basket when valid.
         */
        @Override
        protected EswsGetBasketInfoResult createResult(EswsRequestContext eswsContext,
                                                       TaskRequest.TaskRequestContext source, JSONObject json)
                throws JSONException {
            return new EswsGetBasketInfoResult(this, json);
        }

        @Override
        public EswsGetBasketInfoResult createErrorResult(EswsRequestContext eswsContext,
                                                         TaskRequest.TaskRequestContext taskSource,
                                                         TaskErrors.TaskError error) {
            return new EswsGetBasketInfoResult(this, error, null);
        }

        @Override
        public String getHttpMethod() {
            return "GET";
        }
    }

    /**
     * Outcome of reading the basket: status plus the basket for a valid reply.
     */
    public static class EswsGetBasketInfoResult extends EswsBase.BaseResult<EswsGetBasketInfoParam> {
        public static final ApiBase.ApiCreator<EswsGetBasketInfoResult> CREATOR =
                new ApiBase.ApiCreator<EswsGetBasketInfoResult>() {
                    @Override
                    public EswsGetBasketInfoResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsGetBasketInfoResult(reader);
                    }

                    @Override
                    public EswsGetBasketInfoResult[] newArray(int size) {
                        return new EswsGetBasketInfoResult[size];
                    }
                };

        private final EswsGetBasketInfo info;

        public EswsGetBasketInfoResult(EswsGetBasketInfoParam request, TaskErrors.TaskError error,
                                       EswsGetBasketInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * The basket is parsed only after the base constructor accepted the reply.
         */
        public EswsGetBasketInfoResult(EswsGetBasketInfoParam request, JSONObject json) throws JSONException {
            super(request, json);

            if (isValidResult()) {
                info = new EswsGetBasketInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsGetBasketInfoResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsGetBasketInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the basket only when valid, so the reader knows whether one follows.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * PUTs a priced connection into a basket. The query always carries the price handle and the
     * outbound connection handle and ID, and adds the return pair only for a round trip.
     */
    public static class EswsAddToBasketParam extends EswsBase.BaseRequest {
        public final static ApiBase.ApiCreator<EswsAddToBasketParam> CREATOR =
                new ApiBase.ApiCreator<EswsAddToBasketParam>() {
                    @Override
                    public EswsAddToBasketParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsAddToBasketParam(reader);
                    }

                    @Override
                    public EswsAddToBasketParam[] newArray(int size) {
                        return new EswsAddToBasketParam[size];
                    }
                };

        private final String basketId;
        private final String priceHandle;
        /**
         * Handle of the outbound connection, always sent.
         */
        private final int connHandleThere;
        /**
         * ID of the outbound connection, always sent.
         */
        private final int connIdThere;
        /**
         * Handle of the return connection; -1 marks a one-way trip and keeps both return keys out
         * of the query.
         */
        private final int connHandleBack;
        /**
         * ID of the return connection, sent only when connHandleBack is not -1.
         */
        private final int connIdBack;

        public EswsAddToBasketParam(
                String basketId, String priceHandle, int connHandleThere, int connIdThere,
                int connHandleBack, int connIdBack) {
            this.basketId = basketId;
            this.priceHandle = priceHandle;
            this.connHandleThere = connHandleThere;
            this.connIdThere = connIdThere;
            this.connHandleBack = connHandleBack;
            this.connIdBack = connIdBack;
        }

        /**
         * Reads the two strings, then the four integers, in save's order.
         */
        public EswsAddToBasketParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readString();
            priceHandle = reader.readString();
            connHandleThere = reader.readInt();
            connIdThere = reader.readInt();
            connHandleBack = reader.readInt();
            connIdBack = reader.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
            dest.write(priceHandle);
            dest.write(connHandleThere);
            dest.write(connIdThere);
            dest.write(connHandleBack);
            dest.write(connIdBack);
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public int getConnHandleThere() {
            return connHandleThere;
        }

        public int getConnIdThere() {
            return connIdThere;
        }

        public int getConnIdBack() {
            return connIdBack;
        }

        public int getConnHandleBack() {
            return connHandleBack;
        }

        /**
         * Compares the four integers first, then the two strings null-safely; the hash below uses
         * the same six fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsAddToBasketParam that = (EswsAddToBasketParam) o;

            if (connHandleThere != that.connHandleThere)
                return false;
            if (connIdThere != that.connIdThere)
                return false;
            if (connHandleBack != that.connHandleBack)
                return false;
            if (connIdBack != that.connIdBack)
                return false;
            if (basketId != null ? !basketId.equals(that.basketId) : that.basketId != null)
                return false;
            return priceHandle != null ? priceHandle.equals(that.priceHandle) : that.priceHandle == null;
        }

        /**
         * Folds the two strings and four integers with the 31 multiplier, a null string counting
         * as 0.
         */
        @Override
        public int hashCode() {
            int result = basketId != null ? basketId.hashCode() : 0;
            result = 31 * result + (priceHandle != null ? priceHandle.hashCode() : 0);
            result = 31 * result + connHandleThere;
            result = 31 * result + connIdThere;
            result = 31 * result + connHandleBack;
            result = 31 * result + connIdBack;
            return result;
        }

        /**
         * Builds the path fixed segment, "basket", basket ID; everything else goes in the query.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
        }

        @Override
        protected void addQueryParams(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                      Map<String, String> queryParams) {
            queryParams.put("priceHandle", priceHandle);
            queryParams.put("connHandleThere", String.valueOf(connHandleThere));
            queryParams.put("connIdThere", String.valueOf(connIdThere));

            // With connHandleBack -1 neither return key is sent, whatever connIdBack holds; e.g.
            // (handle 5, ID 7, back -1, ID 0) sends only priceHandle, connHandleThere=5 and
            // connIdThere=7.
            if (connHandleBack != -1) {
                queryParams.put("connHandleBack", String.valueOf(connHandleBack));
                queryParams.put("connIdBack", String.valueOf(connIdBack));
            }
        }

        /**
         * The reply is parsed as the basket when valid.
         */
        @Override
        protected EswsAddToBasketResult createResult(EswsRequestContext eswsContext,
                                                     TaskRequest.TaskRequestContext source, JSONObject json)
                throws JSONException {
            return new EswsAddToBasketResult(this, json);
        }

        @Override
        public EswsAddToBasketResult createErrorResult(EswsRequestContext eswsContext,
                                                       TaskRequest.TaskRequestContext taskSource,
                                                       TaskErrors.TaskError error) {
            return new EswsAddToBasketResult(this, error, null);
        }

        /**
         * PUT, unlike the other calls that change the basket, which use POST or DELETE.
         */
        @Override
        public String getHttpMethod() {
            return "PUT";
        }
    }

    /**
     * Outcome of adding to the basket: status plus the basket for a valid reply.
     */
    public static class EswsAddToBasketResult extends EswsBase.BaseResult<EswsAddToBasketParam> {
        public final static ApiBase.ApiCreator<EswsAddToBasketResult> CREATOR =
                new ApiBase.ApiCreator<EswsAddToBasketResult>() {
                    @Override
                    public EswsAddToBasketResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsAddToBasketResult(reader);
                    }

                    @Override
                    public EswsAddToBasketResult[] newArray(int size) {
                        return new EswsAddToBasketResult[size];
                    }
                };

        private final EswsGetBasketInfo info;

        public
        EswsAddToBasketResult(EswsAddToBasketParam request, TaskErrors.TaskError error, EswsGetBasketInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * The basket is parsed only after the base constructor accepted the reply.
         */
        public EswsAddToBasketResult(EswsAddToBasketParam request, JSONObject json) throws JSONException {
            super(request, json);

            if (isValidResult()) {
                info = new EswsGetBasketInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsAddToBasketResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsGetBasketInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the basket only when valid.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Reply of basket creation: one data string taken from the "data" key.
     */
    public static class EswsCreateBasketInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsCreateBasketInfo> CREATOR =
                new ApiBase.ApiCreator<EswsCreateBasketInfo>() {
                    @Override
                    public EswsCreateBasketInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsCreateBasketInfo(reader);
                    }

                    @Override
                    public EswsCreateBasketInfo[] newArray(int size) {
                        return new EswsCreateBasketInfo[size];
                    }
                };

        private final String data;

        /**
         * Reads a single string key, and declares no checked exception because nothing here can
         * throw one.
         */
        public EswsCreateBasketInfo(JSONObject jsonObject) {
            this.data = JsonUtils.optStringNotNull(jsonObject, "data");
        }

        /**
         * Copies the data string; the second argument is not read.
         */
        public EswsCreateBasketInfo(EswsCreateBasketInfo src, EswsCreateBasketInfo ignored) {
            this.data = src.data;
        }

        public EswsCreateBasketInfo(ApiDataIO.ApiDataReader reader) {
            this.data = reader.readString();
        }

        public String getData() {
            return data;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(data);
        }
    }

    /**
     * Outcome of creating a basket: status plus the creation data for a valid reply.
     */
    public static class EswsCreateBasketResult extends EswsBase.BaseResult<EswsCreateBasketParam> {
        public static final ApiBase.ApiCreator<EswsCreateBasketResult> CREATOR =
                new ApiBase.ApiCreator<EswsCreateBasketResult>() {
                    @Override
                    public EswsCreateBasketResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsCreateBasketResult(reader);
                    }

                    @Override
                    public EswsCreateBasketResult[] newArray(int size) {
                        return new EswsCreateBasketResult[size];
                    }
                };

        private final EswsCreateBasketInfo info;

        public EswsCreateBasketResult(EswsCreateBasketParam request, TaskErrors.TaskError error,
                                      EswsCreateBasketInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * Declares no JSONException, since the info parser it calls throws none.
         */
        public EswsCreateBasketResult(EswsCreateBasketParam request, JSONObject json) {
            super(request, json);

            if (isValidResult()) {
                info = new EswsCreateBasketInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the creation data only for valid results.
         */
        public EswsCreateBasketResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsCreateBasketInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the data only when valid, keeping the reader in step.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsCreateBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Creates a basket by POSTing to the bare basket path with the customer ID as the only query
     * parameter.
     */
    public static class EswsCreateBasketParam extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsCreateBasketParam> CREATOR =
                new ApiBase.ApiCreator<EswsCreateBasketParam>() {
                    @Override
                    public EswsCreateBasketParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsCreateBasketParam(reader);
                    }

                    @Override
                    public EswsCreateBasketParam[] newArray(int size) {
                        return new EswsCreateBasketParam[size];
                    }
                };

        private final String customerId;

        public EswsCreateBasketParam(String customerId) {
            this.customerId = customerId;
        }

        public EswsCreateBasketParam(ApiDataIO.ApiDataReader reader) {
            this.customerId = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(customerId);
        }

        public String getCustomerId() {
            return customerId;
        }

        /**
         * Equal when the customer IDs are equal or both null; the hash is that ID's hash, or 0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsCreateBasketParam that = (EswsCreateBasketParam) o;

            return customerId != null ? customerId.equals(that.customerId) : that.customerId == null;
        }

        @Override
        public int hashCode() {
            return customerId != null ? customerId.hashCode() : 0;
        }

        /**
         * Builds only the fixed segment and "basket", since the basket does not exist yet.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
        }

        @Override
        protected void addQueryParams(EswsRequestContext eswsContext,
                                      TaskRequest.TaskRequestContext taskSource, Map<String, String> queryParams) {
            // Put even when null; the base request decides how such a value is sent.
            queryParams.put("customerId", customerId);
        }

        @Override
        protected EswsCreateBasketResult createResult(EswsRequestContext eswsContext,
                                                      TaskRequest.TaskRequestContext taskSource, JSONObject json) {
            return new EswsCreateBasketResult(this, json);
        }

        @Override
        public EswsCreateBasketResult createErrorResult(EswsRequestContext eswsContext,
                                                        TaskRequest.TaskRequestContext taskSource,
                                                        TaskErrors.TaskError errorResult) {
            return new EswsCreateBasketResult(this, errorResult, null);
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }
    }

    /**
     * Description of one place in a vehicle, identified by place number and vehicle number. It is
     * parsed from server JSON or derived from a schema place by the converters below.
     */
    public static class EswsBasketOffersPlacesDescInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersPlacesDescInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersPlacesDescInfo>() {
                    @Override
                    public EswsBasketOffersPlacesDescInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersPlacesDescInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersPlacesDescInfo[] newArray(int size) {
                        return new EswsBasketOffersPlacesDescInfo[size];
                    }
                };

        /**
         * Place number; one of the two fields equals and hashCode use.
         */
        private final int num;
        /**
         * Flags from the server or copied from a schema place.
         */
        private final int flags;
        /**
         * Place flags from "placeFlags"; the converters set them to 0.
         */
        private final int placeFlags;
        private final String name;
        private final String ticketName;
        /**
         * Vehicle the place is in; with num it identifies the place.
         */
        private final String vehicleNum;
        /**
         * Class of the place; the JSON constructor sets it to "", while the other two constructors
         * carry a real value.
         */
        private final String classPlaces;
        private final String info;

        /**
         * The "class" key is not read here; classPlaces always starts empty for parsed
         * descriptions.
         */
        public EswsBasketOffersPlacesDescInfo(JSONObject jsonObject) {
            num = jsonObject.optInt("num");
            this.flags = jsonObject.optInt("flags");
            placeFlags = jsonObject.optInt("placeFlags");
            name = JsonUtils.optStringNotNull(jsonObject, "name");
            ticketName = JsonUtils.optStringNotNull(jsonObject, "ticketName");
            vehicleNum = JsonUtils.optStringNotNull(jsonObject, "vehicleNum");
            classPlaces = "";
            info = JsonUtils.optStringNotNull(jsonObject, "info");
        }

        /**
         * Used by the schema converters, which pass placeFlags 0 and empty name and ticket name.
         */
        public EswsBasketOffersPlacesDescInfo(int num, int flags, int placeFlags,
                                              String name, String ticketName, String vehicleNum, String classPlaces,
                                              String info) {
            this.num = num;
            this.flags = flags;
            this.placeFlags = placeFlags;
            this.name = name;
            this.ticketName = ticketName;
            this.vehicleNum = vehicleNum;
            this.classPlaces = classPlaces;
            this.info = info;
        }

        /**
         * Reads all eight fields, classPlaces included, in save's order.
         */
        public EswsBasketOffersPlacesDescInfo(ApiDataIO.ApiDataReader reader) {
            num = reader.readInt();
            flags = reader.readInt();
            placeFlags = reader.readInt();
            name = reader.readString();
            ticketName = reader.readString();
            vehicleNum = reader.readString();
            classPlaces = reader.readString();
            info = reader.readString();
        }

        /**
         * Writes seven fields. classPlaces is not part of this JSON and survives only
         * through save() and the reader constructor.
         */
        public JSONObject createJSON() throws JSONException {
            final JSONObject json = new JSONObject();

            json.put("num", num);
            json.put("flags", flags);
            json.put("placeFlags", placeFlags);
            json.put("name", name);
            json.put("ticketName", ticketName);
            json.put("vehicleNum", vehicleNum);
            json.put("info", info);

            return json;
        }

        public int getNum() {
            return num;
        }

        public int getFlags() {
            return flags;
        }

        public int getPlaceFlags() {
            return placeFlags;
        }

        public String getName() {
            return name;
        }

        public String getTicketName() {
            return ticketName;
        }

        public String getVehicleNum() {
            return vehicleNum;
        }

        public String getClassPlaces() {
            return classPlaces;
        }

        public String getInfo() {
            return info;
        }

        /**
         * this.flags is the place flags field; the parameter of the same name is the write flags
         * passed through by the caller.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(num);
            dest.write(this.flags);
            dest.write(placeFlags);
            dest.write(name);
            dest.write(ticketName);
            dest.write(vehicleNum);
            dest.write(classPlaces);
            dest.write(info);
        }

        /**
         * Only num and vehicleNum count: two descriptions of the same place in the same vehicle
         * are equal even if their flags, class or info differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsBasketOffersPlacesDescInfo eswsBasketOffersPlacesDescInfo = (EswsBasketOffersPlacesDescInfo) o;

            return !(num != eswsBasketOffersPlacesDescInfo.num ||
                    !vehicleNum.equals(eswsBasketOffersPlacesDescInfo.vehicleNum));

        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so sets and maps hold one entry per place
            // and vehicle.
            int result = vehicleNum != null ? vehicleNum.hashCode() : 0;
            result = 31 * result + num;
            return result;
        }
    }

    /**
     * One place of a vehicle's row-and-column schema: number, row, column, flags, class and info.
     */
    public static class EswsBasketOffersPlacesInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersPlacesInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersPlacesInfo>() {
                    @Override
                    public EswsBasketOffersPlacesInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersPlacesInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersPlacesInfo[] newArray(int size) {
                        return new EswsBasketOffersPlacesInfo[size];
                    }
                };

        /**
         * Place number, 0 when the key is missing.
         */
        private final int num;
        /**
         * Row in the vehicle grid, from optInt.
         */
        private final int row;
        /**
         * Column in the vehicle grid, from optInt.
         */
        private final int col;
        private final int flags;
        private final String classPlaces;
        private final String info;

        /**
         * Reads the class from "class", unlike the description's JSON constructor, which leaves
         * its class empty.
         */
        public EswsBasketOffersPlacesInfo(JSONObject jsonObject) {
            num = jsonObject.optInt("num");
            row = jsonObject.optInt("row");
            col = jsonObject.optInt("col");
            flags = jsonObject.optInt("flags");
            classPlaces = JsonUtils.optStringNotNull(jsonObject, "class");
            info = JsonUtils.optStringNotNull(jsonObject, "info");
        }

        public EswsBasketOffersPlacesInfo(ApiDataIO.ApiDataReader reader) {
            num = reader.readInt();
            row = reader.readInt();
            col = reader.readInt();
            flags = reader.readInt();
            classPlaces = reader.readString();
            info = reader.readString();
        }

        /**
         * Writes every key the JSON constructor reads, so a vehicle schema round trip keeps its
         * places.
         */
        public JSONObject createJSON() throws JSONException {
            final JSONObject json = new JSONObject();

            json.put("num", num);
            json.put("row", row);
            json.put("col", col);
            json.put("flags", flags);
            json.put("class", classPlaces);
            json.put("info", info);

            return json;
        }

        public int getNum() {
            return num;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public int getFlags() {
            return flags;
        }

        public String getClassPlaces() {
            return classPlaces;
        }

        public String getInfo() {
            return info;
        }

        /**
         * Writes this.flags, the place's own flags, not the write flags parameter.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(num);
            dest.write(row);
            dest.write(col);
            dest.write(this.flags);
            dest.write(classPlaces);
            dest.write(info);
        }

        /**
         * Builds the description of this place in the given vehicle with placeFlags 0 and empty
         * name and ticket name; e.g. place 34 in vehicle "5" gives num 34 and vehicleNum "5".
         */
        public EswsBasketOffersPlacesDescInfo convertPlaceToPlaceDesc(String vehicleNumEswsBasketOffersVehicle) {
            return new EswsBasketOffersPlacesDescInfo(num, flags, 0, "", "",
                    vehicleNumEswsBasketOffersVehicle, classPlaces, info);
        }

        /**
         * Only the place number, e.g. "34".
         */
        @Override
        public String toString() {
            return "" + num;
        }
    }

    /**
     * One place drawn on a background image of a vehicle, positioned by x, y, width and height
     * instead of row and column.
     */
    public static class EswsBasketOffersBgPlacesInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersBgPlacesInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersBgPlacesInfo>() {
                    @Override
                    public EswsBasketOffersBgPlacesInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersBgPlacesInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersBgPlacesInfo[] newArray(int size) {
                        return new EswsBasketOffersBgPlacesInfo[size];
                    }
                };

        /**
         * Place number, stored under the JSON key "desc".
         */
        private final int num;
        private final int flags;
        private final String classPlaces;
        /**
         * Position and size as floats, taken from the JSON doubles.
         */
        private final float coorX, coorY, width, height;
        private final String info;

        /**
         * Sets all eight fields directly.
         */
        public EswsBasketOffersBgPlacesInfo(int num, int flags, String classPlaces, float coorX, float coorY,
                                            float width, float height, String info) {
            this.num = num;
            this.flags = flags;
            this.classPlaces = classPlaces;
            this.coorX = coorX;
            this.coorY = coorY;
            this.width = width;
            this.height = height;
            this.info = info;
        }

        /**
         * The number comes from "desc"; missing coordinates become NaN through optDouble before
         * the float cast.
         */
        public EswsBasketOffersBgPlacesInfo(JSONObject jsonObject) {
            num = jsonObject.optInt("desc");
            flags = jsonObject.optInt("flags");
            classPlaces = JsonUtils.optStringNotNull(jsonObject, "class");
            coorX = (float) jsonObject.optDouble("x");
            coorY = (float) jsonObject.optDouble("y");
            width = (float) jsonObject.optDouble("width");
            height = (float) jsonObject.optDouble("height");
            info = JsonUtils.optStringNotNull(jsonObject, "info");
        }

        public EswsBasketOffersBgPlacesInfo(ApiDataIO.ApiDataReader reader) {
            num = reader.readInt();
            flags = reader.readInt();
            classPlaces = reader.readString();
            coorX = reader.readFloat();
            coorY = reader.readFloat();
            width = reader.readFloat();
            height = reader.readFloat();
            info = reader.readString();
        }

        /**
         * Writes "desc" for the number, as the JSON constructor reads it; a NaN coordinate makes
         * json.put throw JSONException, since JSON numbers cannot be NaN.
         */
        public JSONObject createJSON() throws JSONException {
            final JSONObject json = new JSONObject();

            json.put("desc", num);
            json.put("flags", flags);
            json.put("class", classPlaces);
            json.put("x", coorX);
            json.put("y", coorY);
            json.put("width", width);
            json.put("height", height);
            json.put("info", info);

            return json;
        }

        public int getNum() {
            return num;
        }

        public int getFlags() {
            return flags;
        }

        public String getClassPlaces() {
            return classPlaces;
        }

        public float getCoorX() {
            return coorX;
        }

        public float getCoorY() {
            return coorY;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public String getInfo() {
            return info;
        }

        /**
         * Writes the fields in the order the reader constructor reads them, coordinates as floats.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(num);
            dest.write(this.flags);
            dest.write(classPlaces);
            dest.write(coorX);
            dest.write(coorY);
            dest.write(width);
            dest.write(height);
            dest.write(info);
        }

        /**
         * Builds a description with placeFlags 0 and empty name and ticket name, in the given
         * vehicle.
         */
        public EswsBasketOffersPlacesDescInfo convertPlaceToPlaceDesc(String vehicleNumEswsBasketOffersVehicle) {
            return new EswsBasketOffersPlacesDescInfo(num, flags, 0, "", "",
                    vehicleNumEswsBasketOffersVehicle, classPlaces, info);
        }

        /**
         * Only the place number, as for grid places.
         */
        @Override
        public String toString() {
            return "" + num;
        }
    }

    /**
     * One vehicle's row-and-column schema: vehicle number, flags, its places, and one description
     * per place derived from them.
     */
    public static class EswsBasketOffersVehicleSchemaInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersVehicleSchemaInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersVehicleSchemaInfo>() {
                    @Override
                    public EswsBasketOffersVehicleSchemaInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersVehicleSchemaInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersVehicleSchemaInfo[] newArray(int size) {
                        return new EswsBasketOffersVehicleSchemaInfo[size];
                    }
                };

        /**
         * Vehicle number as a string; stamped into every derived description.
         */
        private final String num;
        private final int flags;
        private final ImmutableList<EswsBasketOffersPlacesInfo> places;
        /**
         * One description per place, in place order.
         */
        private final ImmutableList<EswsBasketOffersPlacesDescInfo> placeDescs;

        /**
         * Parses places, then derives descriptions from them, so the vehicle number must be read
         * first.
         */
        public EswsBasketOffersVehicleSchemaInfo(JSONObject jsonObject) throws JSONException {
            num = JsonUtils.optStringNotNull(jsonObject, "num");
            flags = jsonObject.optInt("flags");

            ImmutableList.Builder<EswsBasketOffersPlacesInfo> placesBuilder = new ImmutableList.Builder<>();
            JSONArray placesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "places");
            for (int i = 0; i < placesArray.length(); i++) {
                placesBuilder.add(new EswsBasketOffersPlacesInfo(placesArray.getJSONObject(i)));
            }
            this.places = placesBuilder.build();

            // Derives one description per place in place order, stamping each with this vehicle's
            // number; the values are the ones convertPlaceToPlaceDesc(num) would give.
            List<EswsBasketOffersPlacesDescInfo> placesDescTmp = new ArrayList<>();
            for (Iterator<EswsBasketOffersPlacesInfo> i = places.iterator(); i.hasNext(); ) {
                EswsBasketOffersPlacesInfo place = i.next();
                EswsBasketOffersPlacesDescInfo placeDesc = new EswsBasketOffersPlacesDescInfo(
                        place.getNum(), place.getFlags(), 0, "", "", num, place.getClassPlaces(), place.getInfo());
                placesDescTmp.add(placeDesc);
            }

            this.placeDescs = ImmutableList.copyOf(placesDescTmp);
        }

        /**
         * Copies every field from src by reference; the second argument is not read.
         */
        public EswsBasketOffersVehicleSchemaInfo(EswsBasketOffersVehicleSchemaInfo src,
                                                 EswsBasketOffersVehicleSchemaInfo ignored) {
            num = src.num;
            flags = src.flags;
            places = src.places;
            placeDescs = src.placeDescs;
        }

        /**
         * Descriptions are read from the stream as stored, not derived again.
         */
        public EswsBasketOffersVehicleSchemaInfo(ApiDataIO.ApiDataReader reader) {
            num = reader.readString();
            flags = reader.readInt();
            places = reader.readImmutableList(EswsBasketOffersPlacesInfo.CREATOR);
            placeDescs = reader.readImmutableList(EswsBasketOffersPlacesDescInfo.CREATOR);
        }

        /**
         * Descriptions are not written: the JSON constructor derives them again from the places.
         */
        public JSONObject createJSON() throws JSONException {
            final JSONObject json = new JSONObject();

            json.put("num", num);
            json.put("flags", flags);

            {
                final JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersPlacesInfo> i = places.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("places", array);
            }

            return json;
        }

        public String getNum() {
            return num;
        }

        public int getFlags() {
            return flags;
        }

        public ImmutableList<EswsBasketOffersPlacesInfo> getPlaces() {
            return places;
        }

        public ImmutableList<EswsBasketOffersPlacesDescInfo> getPlaceDescs() {
            return placeDescs;
        }

        /**
         * Writes this.flags, then places and descriptions with the caller's flags.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(num);
            dest.write(this.flags);
            dest.write(places, flags);
            dest.write(placeDescs, flags);
        }
    }

    /**
     * Reference to a background image of a vehicle: an ID and an image type code.
     */
    public static class EswsBasketOffersVehicleBgSchemaImageInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersVehicleBgSchemaImageInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersVehicleBgSchemaImageInfo>() {
                    @Override
                    public EswsBasketOffersVehicleBgSchemaImageInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersVehicleBgSchemaImageInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersVehicleBgSchemaImageInfo[] newArray(int size) {
                        return new EswsBasketOffersVehicleBgSchemaImageInfo[size];
                    }
                };

        private final String id;
        private final int imageType;

        /**
         * The type is read with optInt, so 0 when missing.
         */
        public EswsBasketOffersVehicleBgSchemaImageInfo(JSONObject jsonObject) {
            this.id = JsonUtils.optStringNotNull(jsonObject, "id");
            this.imageType = jsonObject.optInt("imageType");
        }

        /**
         * Copies both fields; the second argument is not read.
         */
        public EswsBasketOffersVehicleBgSchemaImageInfo(EswsBasketOffersVehicleBgSchemaImageInfo src,
                                                        EswsBasketOffersVehicleBgSchemaImageInfo ignored) {
            this.id = src.id;
            this.imageType = src.imageType;
        }

        public EswsBasketOffersVehicleBgSchemaImageInfo(ApiDataIO.ApiDataReader reader) {
            this.id = reader.readString();
            this.imageType = reader.readInt();
        }

        public JSONObject createJSON() throws JSONException {
            final JSONObject json = new JSONObject();

            json.put("id", id);
            json.put("imageType", imageType);

            return json;
        }

        public String getId() {
            return id;
        }

        public int getImageType() {
            return imageType;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(id);
            dest.write(imageType);
        }
    }

    /**
     * One vehicle's background schema: number, name, flags, places positioned on its images, their
     * derived descriptions, and the images.
     */
    public static class EswsBasketOffersVehicleBgSchemaInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersVehicleBgSchemaInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersVehicleBgSchemaInfo>() {
                    @Override
                    public EswsBasketOffersVehicleBgSchemaInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersVehicleBgSchemaInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersVehicleBgSchemaInfo[] newArray(int size) {
                        return new EswsBasketOffersVehicleBgSchemaInfo[size];
                    }
                };

        private final String num;
        private final String name;
        private final int flags;
        /**
         * Places with coordinates, from "places".
         */
        private final ImmutableList<EswsBasketOffersBgPlacesInfo> places;
        /**
         * One description per place, derived in place order.
         */
        private final ImmutableList<EswsBasketOffersPlacesDescInfo> placeDescs;
        /**
         * Images the places are drawn on.
         */
        private final ImmutableList<EswsBasketOffersVehicleBgSchemaImageInfo> images;

        /**
         * Reads number, name and flags first, so the number is set before the descriptions are
         * derived from the places.
         */
        public EswsBasketOffersVehicleBgSchemaInfo(JSONObject jsonObject) throws JSONException {
            num = JsonUtils.optStringNotNull(jsonObject, "num");
            name = JsonUtils.optStringNotNull(jsonObject, "name");
            flags = jsonObject.optInt("flags");

            ImmutableList.Builder<EswsBasketOffersBgPlacesInfo> placesBuilder = new ImmutableList.Builder<>();
            JSONArray placesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "places");
            for (int i = 0; i < placesArray.length(); i++) {
                placesBuilder.add(new EswsBasketOffersBgPlacesInfo(placesArray.getJSONObject(i)));
            }
            this.places = placesBuilder.build();

            ImmutableList.Builder<EswsBasketOffersVehicleBgSchemaImageInfo> imagesBuilder =
                    new ImmutableList.Builder<>();
            JSONArray imagesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "images");
            for (int i = 0; i < imagesArray.length(); i++) {
                imagesBuilder.add(new EswsBasketOffersVehicleBgSchemaImageInfo(imagesArray.getJSONObject(i)));
            }
            this.images = imagesBuilder.build();

            // Derives one description per place in place order, with placeFlags 0 and this
            // vehicle's number.
            List<EswsBasketOffersPlacesDescInfo> placesDescTmp = new ArrayList<>();
            for (Iterator<EswsBasketOffersBgPlacesInfo> i = places.iterator(); i.hasNext(); ) {
                EswsBasketOffersBgPlacesInfo place = i.next();
                EswsBasketOffersPlacesDescInfo placeDesc = new EswsBasketOffersPlacesDescInfo(
                        place.getNum(), place.getFlags(), 0, "", "", num, place.getClassPlaces(), place.getInfo());
                placesDescTmp.add(placeDesc);
            }

            this.placeDescs = ImmutableList.copyOf(placesDescTmp);
        }

        /**
         * Reads descriptions from the stream as stored, between places and images as save writes
         * them.
         */
        public EswsBasketOffersVehicleBgSchemaInfo(ApiDataIO.ApiDataReader reader) {
            num = reader.readString();
            name = reader.readString();
            flags = reader.readInt();
            places = reader.readImmutableList(EswsBasketOffersBgPlacesInfo.CREATOR);
            placeDescs = reader.readImmutableList(EswsBasketOffersPlacesDescInfo.CREATOR);
            images = reader.readImmutableList(EswsBasketOffersVehicleBgSchemaImageInfo.CREATOR);
        }

        /**
         * Descriptions are not written; the JSON constructor derives them again from the places.
         */
        public JSONObject createJSON() throws JSONException {
            final JSONObject json = new JSONObject();

            json.put("num", num);
            json.put("name", name);
            json.put("flags", flags);

            {
                final JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersBgPlacesInfo> i = places.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("places", array);
            }

            {
                final JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersVehicleBgSchemaImageInfo> i = images.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("images", array);
            }

            return json;
        }

        public String getNum() {
            return num;
        }

        public String getName() {
            return name;
        }

        public int getFlags() {
            return flags;
        }

        public ImmutableList<EswsBasketOffersBgPlacesInfo> getPlaces() {
            return places;
        }

        public ImmutableList<EswsBasketOffersPlacesDescInfo> getPlaceDescs() {
            return placeDescs;
        }

        public ImmutableList<EswsBasketOffersVehicleBgSchemaImageInfo> getImages() {
            return images;
        }

        /**
         * Writes this.flags, then the three lists with the caller's flags.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(num);
            dest.write(name);
            dest.write(this.flags);
            dest.write(places, flags);
            dest.write(placeDescs, flags);
            dest.write(images, flags);
        }
    }

    /**
     * A reservation option: type code and name.
     */
    public static class EswsReservationType extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsReservationType> CREATOR =
                new ApiBase.ApiCreator<EswsReservationType>() {
                    @Override
                    public EswsReservationType create(ApiDataIO.ApiDataReader reader) {
                        return new EswsReservationType(reader);
                    }

                    @Override
                    public EswsReservationType[] newArray(int size) {
                        return new EswsReservationType[size];
                    }
                };

        private final int type;
        private final String name;

        /**
         * Missing keys give type 0 through optInt.
         */
        public EswsReservationType(JSONObject jsonObject) {
            type = jsonObject.optInt("type");
            name = JsonUtils.optStringNotNull(jsonObject, "name");
        }

        public EswsReservationType(ApiDataIO.ApiDataReader reader) {
            type = reader.readInt();
            name = reader.readString();
        }

        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("name", name);
            return json;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(type);
            dest.write(name);
        }
    }

    /**
     * Reservation limits of a train and the reservation types it offers.
     */
    public static class EswsPriceOfferReservationsInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsPriceOfferReservationsInfo> CREATOR =
                new ApiBase.ApiCreator<EswsPriceOfferReservationsInfo>() {
                    @Override
                    public EswsPriceOfferReservationsInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsPriceOfferReservationsInfo(reader);
                    }

                    @Override
                    public EswsPriceOfferReservationsInfo[] newArray(int size) {
                        return new EswsPriceOfferReservationsInfo[size];
                    }
                };
        /**
         * Lower limit from "minCount", 0 when missing.
         */
        private final int minCount;
        /**
         * Upper limit from "maxCount", 0 when missing.
         */
        private final int maxCount;
        private final ImmutableList<EswsReservationType> reservationTypes;

        /**
         * Reads the limits, then each reservation type from its own JSON object.
         */
        public EswsPriceOfferReservationsInfo(JSONObject jsonObject) throws JSONException {
            minCount = jsonObject.optInt("minCount");
            maxCount = jsonObject.optInt("maxCount");

            ImmutableList.Builder<EswsReservationType> reservationTypesBuilder = new ImmutableList.Builder<>();
            JSONArray reservationTypesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "reservationTypes");
            for (int i = 0; i < reservationTypesArray.length(); i++) {
                reservationTypesBuilder.add(new EswsReservationType(reservationTypesArray.getJSONObject(i)));
            }
            reservationTypes = reservationTypesBuilder.build();
        }

        public EswsPriceOfferReservationsInfo(ApiDataIO.ApiDataReader reader) {
            minCount = reader.readInt();
            maxCount = reader.readInt();
            reservationTypes = reader.readImmutableList(EswsReservationType.CREATOR);
        }

        /**
         * Writes the limits and types under the keys the JSON constructor reads.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("minCount", minCount);
            json.put("maxCount", maxCount);
            JSONArray array = new JSONArray();
            for (Iterator<EswsReservationType> it = reservationTypes.iterator(); it.hasNext(); ) {
                array.put(it.next().createJSON());
            }
            json.put("reservationTypes", array);
            return json;
        }

        public int getMinCount() {
            return minCount;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public ImmutableList<EswsReservationType> getReservationTypes() {
            return reservationTypes;
        }

        /**
         * True when no types are offered, or exactly one is and its code is -1, 0 or 3; e.g. [3]
         * gives true, [3, 1] false, [] true.
         */
        public boolean reservationNotPossible() {
            return getReservationTypes().isEmpty() ||
                    getReservationTypes().size() == 1 && (
                            getReservationTypes().get(0).getType() == -1 ||
                                    getReservationTypes().get(0).getType() == 0 ||
                                    getReservationTypes().get(0).getType() == 3);
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(minCount);
            dest.write(maxCount);
            dest.write(reservationTypes, flags);
        }
    }

    /**
     * One train of a price offer part: free places, both vehicle schema kinds, chosen vehicle,
     * places and passengers, reservation options and chosen type, and place warnings.
     */
    public static class EswsBasketOffersTrainsInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersTrainsInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersTrainsInfo>() {
                    @Override
                    public EswsBasketOffersTrainsInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersTrainsInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersTrainsInfo[] newArray(int size) {
                        return new EswsBasketOffersTrainsInfo[size];
                    }
                };

        /**
         * Index of the train within the connection.
         */
        private final int connectionTrain;
        /**
         * Free places from optInt, 0 when missing.
         */
        private final int freePlaces;
        private final ImmutableList<EswsBasketOffersVehicleSchemaInfo> vehicleSchema;
        private final ImmutableList<EswsBasketOffersVehicleBgSchemaInfo> vehicleBgSchema;
        private final String vehicleNum;
        private final ImmutableList<Integer> places;
        /**
         * Descriptions the server sent for the chosen places, from "placesDesc".
         */
        private final ImmutableList<EswsBasketOffersPlacesDescInfo> placesDescription;
        private final ImmutableList<Integer> passengers;
        /**
         * Reservation limits and types, parsed from the nested "reservationsInfo" object.
         */
        private final EswsPriceOfferReservationsInfo reservationsInfo;
        private final int reservationType;
        /**
         * Warnings about chosen places, one header and text each.
         */
        private final ImmutableList<EswsPriceOfferPlaceDetailInfo> placeDetails;

        /**
         * Parses each list by walking its JSON array; nested schemas derive their own place
         * descriptions while being read.
         */
        public EswsBasketOffersTrainsInfo(JSONObject jsonObject) throws JSONException {
            connectionTrain = jsonObject.optInt("connectionTrain");
            freePlaces = jsonObject.optInt("freePlaces");

            ImmutableList.Builder<EswsBasketOffersVehicleSchemaInfo> vehicleSchemaBuilder =
                    new ImmutableList.Builder<>();
            JSONArray vehicleSchemaArray = JsonUtils.optJSONArrayNotNull(jsonObject, "vehicleSchema");
            for (int i = 0; i < vehicleSchemaArray.length(); i++) {
                vehicleSchemaBuilder.add(new EswsBasketOffersVehicleSchemaInfo(vehicleSchemaArray.getJSONObject(i)));
            }
            vehicleSchema = vehicleSchemaBuilder.build();

            ImmutableList.Builder<EswsBasketOffersVehicleBgSchemaInfo> vehicleBgSchemaBuilder =
                    new ImmutableList.Builder<>();
            JSONArray vehicleBgSchemaArray = JsonUtils.optJSONArrayNotNull(jsonObject, "vehicleBgSchema");
            for (int i = 0; i < vehicleBgSchemaArray.length(); i++) {
                vehicleBgSchemaBuilder.add(
                        new EswsBasketOffersVehicleBgSchemaInfo(vehicleBgSchemaArray.getJSONObject(i)));
            }
            vehicleBgSchema = vehicleBgSchemaBuilder.build();

            vehicleNum = JsonUtils.optStringNotNull(jsonObject, "vehicleNum");

            ImmutableList.Builder<Integer> placesBuilder = new ImmutableList.Builder<>();
            JSONArray placesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "places");
            for (int i = 0; i < placesArray.length(); i++) {
                placesBuilder.add(placesArray.getInt(i));
            }
            places = placesBuilder.build();

            ImmutableList.Builder<EswsBasketOffersPlacesDescInfo> placesDescriptionBuilder =
                    new ImmutableList.Builder<>();
            // The key is "placesDesc", not "placeDescs" as in EswsGetTrainSchemaInfo; createJSON
            // writes the same "placesDesc".
            JSONArray placesDescArray = JsonUtils.optJSONArrayNotNull(jsonObject, "placesDesc");
            for (int i = 0; i < placesDescArray.length(); i++) {
                placesDescriptionBuilder.add(new EswsBasketOffersPlacesDescInfo(placesDescArray.getJSONObject(i)));
            }
            placesDescription = placesDescriptionBuilder.build();

            ImmutableList.Builder<Integer> passengersBuilder = new ImmutableList.Builder<>();
            JSONArray passengersArray = JsonUtils.optJSONArrayNotNull(jsonObject, "passengers");
            for (int i = 0; i < passengersArray.length(); i++) {
                passengersBuilder.add(passengersArray.getInt(i));
            }
            passengers = passengersBuilder.build();

            // The nested object goes to EswsPriceOfferReservationsInfo, which reads its limits
            // with optInt.
            reservationsInfo = new EswsPriceOfferReservationsInfo(
                    JsonUtils.optJSONObjectNotNull(jsonObject, "reservationsInfo"));
            reservationType = jsonObject.optInt("reservationType");

            ImmutableList.Builder<EswsPriceOfferPlaceDetailInfo> placeDetailsBuilder = new ImmutableList.Builder<>();
            JSONArray placeDetailsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "placeDetails");
            for (int i = 0; i < placeDetailsArray.length(); i++) {
                placeDetailsBuilder.add(new EswsPriceOfferPlaceDetailInfo(placeDetailsArray.getJSONObject(i)));
            }
            placeDetails = placeDetailsBuilder.build();
        }

        /**
         * Reads in save's order, ending with the reservation info, the chosen type and the place
         * details.
         */
        public EswsBasketOffersTrainsInfo(ApiDataIO.ApiDataReader reader) {
            connectionTrain = reader.readInt();
            freePlaces = reader.readInt();
            vehicleSchema = reader.readImmutableList(EswsBasketOffersVehicleSchemaInfo.CREATOR);
            vehicleBgSchema = reader.readImmutableList(EswsBasketOffersVehicleBgSchemaInfo.CREATOR);
            vehicleNum = reader.readString();
            places = reader.readIntegers();
            placesDescription = reader.readImmutableList(EswsBasketOffersPlacesDescInfo.CREATOR);
            passengers = reader.readIntegers();
            reservationsInfo = reader.readObject(EswsPriceOfferReservationsInfo.CREATOR);
            reservationType = reader.readInt();
            placeDetails = reader.readImmutableList(EswsPriceOfferPlaceDetailInfo.CREATOR);
        }

        /**
         * Writes every key the JSON constructor reads, in the same names.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("connectionTrain", connectionTrain);
            json.put("freePlaces", freePlaces);

            {
                final JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersVehicleSchemaInfo> i = vehicleSchema.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("vehicleSchema", array);
            }

            {
                final JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersVehicleBgSchemaInfo> i = vehicleBgSchema.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("vehicleBgSchema", array);
            }

            json.put("vehicleNum", vehicleNum);

            {
                final JSONArray array = new JSONArray();
                for (Iterator<Integer> i = places.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("places", array);
            }

            {
                final JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersPlacesDescInfo> i = placesDescription.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("placesDesc", array);
            }

            {
                final JSONArray array = new JSONArray();
                for (Iterator<Integer> i = passengers.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("passengers", array);
            }

            json.put("reservationsInfo", reservationsInfo.createJSON());
            json.put("reservationType", reservationType);

            {
                final JSONArray array = new JSONArray();
                for (EswsPriceOfferPlaceDetailInfo detail : placeDetails) {
                    // Place details are written inline with the header and text keys their JSON
                    // constructor reads, since that type has no createJSON.
                    array.put(new JSONObject().put("header", detail.getHeader()).put("text", detail.getText()));
                }
                json.put("placeDetails", array);
            }

            return json;
        }

        public int getConnectionTrain() {
            return connectionTrain;
        }

        public int getFreePlaces() {
            return freePlaces;
        }

        public ImmutableList<EswsBasketOffersVehicleSchemaInfo> getVehicleSchema() {
            return vehicleSchema;
        }

        public ImmutableList<EswsBasketOffersVehicleBgSchemaInfo> getVehicleBgSchema() {
            return vehicleBgSchema;
        }

        public String getVehicleNum() {
            return vehicleNum;
        }

        public ImmutableList<Integer> getPlaces() {
            return places;
        }

        public ImmutableList<EswsBasketOffersPlacesDescInfo> getPlacesDescription() {
            return placesDescription;
        }

        public ImmutableList<Integer> getPassengers() {
            return passengers;
        }

        public EswsPriceOfferReservationsInfo getReservationsInfo() {
            return reservationsInfo;
        }

        public int getReservationType() {
            return reservationType;
        }

        /** Warnings about the chosen places, each a header and a text. */
        public ImmutableList<EswsPriceOfferPlaceDetailInfo> getPlaceDetails() {
            return placeDetails;
        }

        /**
         * Writes this.flags-free data: only the caller's flags are passed to nested lists, in the
         * order the reader constructor reads them.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(connectionTrain);
            dest.write(freePlaces);
            dest.write(vehicleSchema, flags);
            dest.write(vehicleBgSchema, flags);
            dest.write(vehicleNum);
            dest.writeIntegers(places);
            dest.write(placesDescription, flags);
            dest.writeIntegers(passengers);
            dest.write(reservationsInfo, flags);
            dest.write(reservationType);
            dest.write(placeDetails, flags);
        }
    }

    /**
     * One price line of an offer or ticket: direction, amount, currency, tariff texts, class,
     * ticket flags, and integer lists of passenger IDs, reduction IDs and passenger indexes.
     */
    public static class EswsBasketOffersPricesInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersPricesInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersPricesInfo>() {
                    @Override
                    public EswsBasketOffersPricesInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersPricesInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersPricesInfo[] newArray(int size) {
                        return new EswsBasketOffersPricesInfo[size];
                    }
                };

        private final int direction;
        private final int price;
        private final int currency;
        private final String tarCode;
        private final String warning;
        private final String tarInfo;
        private final String fareType;
        private final String annul;
        /**
         * Class of this price line from "class"; the ticket's getClassTicketInfo collects these.
         */
        private final String classPrices;
        private final String dph;
        private final int ticketFlags;
        private final ImmutableList<Integer> passengerId;
        private final ImmutableList<Integer> reductionId;
        private final ImmutableList<Integer> passengerIdx;

        /**
         * Numbers use optInt and texts optStringNotNull; the three integer arrays are walked with
         * getInt, which throws for a non-number element.
         */
        public EswsBasketOffersPricesInfo(JSONObject jsonObject) throws JSONException {
            direction = jsonObject.optInt("direction");
            price = jsonObject.optInt("price");
            currency = jsonObject.optInt("currency");
            tarCode = JsonUtils.optStringNotNull(jsonObject, "tarCode");
            warning = JsonUtils.optStringNotNull(jsonObject, "warning");
            tarInfo = JsonUtils.optStringNotNull(jsonObject, "tarInfo");
            fareType = JsonUtils.optStringNotNull(jsonObject, "fareType");
            annul = JsonUtils.optStringNotNull(jsonObject, "annul");
            classPrices = JsonUtils.optStringNotNull(jsonObject, "class");
            dph = JsonUtils.optStringNotNull(jsonObject, "dph");
            ticketFlags = jsonObject.optInt("ticketFlags");

            ImmutableList.Builder<Integer> passengerIdBuilder = new ImmutableList.Builder<>();
            JSONArray passengerIdArray = JsonUtils.optJSONArrayNotNull(jsonObject, "passengerId");
            for (int i = 0; i < passengerIdArray.length(); i++) {
                passengerIdBuilder.add(passengerIdArray.getInt(i));
            }
            passengerId = passengerIdBuilder.build();

            ImmutableList.Builder<Integer> reductionIdBuilder = new ImmutableList.Builder<>();
            JSONArray reductionIdArray = JsonUtils.optJSONArrayNotNull(jsonObject, "reductionId");
            for (int i = 0; i < reductionIdArray.length(); i++) {
                reductionIdBuilder.add(reductionIdArray.getInt(i));
            }
            reductionId = reductionIdBuilder.build();

            ImmutableList.Builder<Integer> passengerIdxBuilder = new ImmutableList.Builder<>();
            JSONArray passengerIdxArray = JsonUtils.optJSONArrayNotNull(jsonObject, "passengerIdx");
            for (int i = 0; i < passengerIdxArray.length(); i++) {
                passengerIdxBuilder.add(passengerIdxArray.getInt(i));
            }
            passengerIdx = passengerIdxBuilder.build();
        }

        /**
         * Copies every field from src by reference; the second argument is not read.
         */
        public EswsBasketOffersPricesInfo(EswsBasketOffersPricesInfo src, EswsBasketOffersPricesInfo ignored) {
            direction = src.direction;
            price = src.price;
            currency = src.currency;
            tarCode = src.tarCode;
            warning = src.warning;
            tarInfo = src.tarInfo;
            fareType = src.fareType;
            annul = src.annul;
            classPrices = src.classPrices;
            dph = src.dph;
            ticketFlags = src.ticketFlags;
            passengerId = src.passengerId;
            reductionId = src.reductionId;
            passengerIdx = src.passengerIdx;
        }

        /**
         * Reads in save's order: three integers, seven strings, ticket flags, then the three
         * integer lists.
         */
        public EswsBasketOffersPricesInfo(ApiDataIO.ApiDataReader reader) {
            direction = reader.readInt();
            price = reader.readInt();
            currency = reader.readInt();
            tarCode = reader.readString();
            warning = reader.readString();
            tarInfo = reader.readString();
            fareType = reader.readString();
            annul = reader.readString();
            classPrices = reader.readString();
            dph = reader.readString();
            ticketFlags = reader.readInt();
            passengerId = reader.readIntegers();
            reductionId = reader.readIntegers();
            passengerIdx = reader.readIntegers();
        }

        /**
         * Writes every key the JSON constructor reads, the class under "class".
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("direction", direction);
            json.put("price", price);
            json.put("currency", currency);
            json.put("tarCode", tarCode);
            json.put("warning", warning);
            json.put("tarInfo", tarInfo);
            json.put("fareType", fareType);
            json.put("annul", annul);
            json.put("class", classPrices);
            json.put("dph", dph);
            json.put("ticketFlags", ticketFlags);

            {
                JSONArray array = new JSONArray();
                for (Iterator<Integer> i = passengerId.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("passengerId", array);
            }

            {
                JSONArray array = new JSONArray();
                for (Iterator<Integer> i = reductionId.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("reductionId", array);
            }

            {
                JSONArray array = new JSONArray();
                for (Iterator<Integer> i = passengerIdx.iterator(); i.hasNext(); ) {
                    array.put(i.next());
                }
                json.put("passengerIdx", array);
            }

            return json;
        }

        public int getDirection() {
            return direction;
        }

        public int getPrice() {
            return price;
        }

        public int getCurrency() {
            return currency;
        }

        public String getTarCode() {
            return tarCode;
        }

        public String getWarning() {
            return warning;
        }

        public String getTarInfo() {
            return tarInfo;
        }

        public String getFareType() {
            return fareType;
        }

        public String getAnnul() {
            return annul;
        }

        public String getClassPrices() {
            return classPrices;
        }

        public String getDph() {
            return dph;
        }

        public int getTicketFlags() {
            return ticketFlags;
        }

        public ImmutableList<Integer> getPassengerId() {
            return passengerId;
        }

        public ImmutableList<Integer> getReductionId() {
            return reductionId;
        }

        public ImmutableList<Integer> getPassengerIdx() {
            return passengerIdx;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(direction);
            dest.write(price);
            dest.write(currency);
            dest.write(tarCode);
            dest.write(warning);
            dest.write(tarInfo);
            dest.write(fareType);
            dest.write(annul);
            dest.write(classPrices);
            dest.write(dph);
            dest.write(ticketFlags);
            dest.writeIntegers(passengerId);
            dest.writeIntegers(reductionId);
            dest.writeIntegers(passengerIdx);
        }
    }

    /**
     * A travel class choice with an ID and a name, built from one "id$name" string, from JSON, or
     * from the stream.
     */
    public static class BasketOffersPartsInfoClass extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<BasketOffersPartsInfoClass> CREATOR =
                new ApiBase.ApiCreator<BasketOffersPartsInfoClass>() {
                    @Override
                    public BasketOffersPartsInfoClass create(ApiDataIO.ApiDataReader reader) {
                        return new BasketOffersPartsInfoClass(reader);
                    }

                    @Override
                    public BasketOffersPartsInfoClass[] newArray(int size) {
                        return new BasketOffersPartsInfoClass[size];
                    }
                };

        private final String id;
        private final String name;

        /**
         * Splits at "$": "A$First" gives id "A", name "First"; "A$B$C" also id "A", name "B"; "$B"
         * id "", name "B"; "A$" splits to one part, so the name stays "A$". Without "$", or for
         * null, the value serves as both.
         */
        public BasketOffersPartsInfoClass(String idAndName) {
            // the value may hold "id$name"
            if (idAndName != null && idAndName.contains("$")) {
                String[] idNameArray = idAndName.split("\\$");
                id = idNameArray[0];
                if (idNameArray.length > 1) {
                    name = idNameArray[1];
                } else {
                    name = idAndName;
                }
            } else {
                id = idAndName;
                name = idAndName;
            }
        }

        /**
         * Reads separate id and name keys, the form createJSON writes.
         */
        public BasketOffersPartsInfoClass(JSONObject jsonObject) {
            id = JsonUtils.optStringNotNull(jsonObject, "id");
            name = JsonUtils.optStringNotNull(jsonObject, "name");
        }

        /**
         * Both fields are optional in the stream, matching the nulls a null constructor argument
         * leaves.
         */
        public BasketOffersPartsInfoClass(ApiDataIO.ApiDataReader reader) {
            id = reader.readOptString();
            name = reader.readOptString();
        }

        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("id", id);
            json.put("name", name);

            return json;
        }

        public String getId() {
            return id;
        }


        /**
         * Takes the text after the first "|": "x|Y" gives "Y", "x|Y|Z" also "Y"; "x|" splits to
         * one part and returns "x|" unchanged, and an ID without "|" is returned as is.
         */
        public String getIdForCppClassDescriptionEquals() {
            if (id.contains("|")) {
                String[] idNameArray = id.split("\\|");
                if (idNameArray.length > 1)
                    return idNameArray[1];
                else {
                    return id;
                }
            } else {
                return id;
            }
        }

        public String getName() {
            return name;
        }

        /**
         * Matches on the ID derived above, the plugin and the language; all three must agree.
         */
        public boolean equalsWithOfflineClassDescription(
                String plugin, int language, CppClassDescriptions.CppClassDescription classDescription) {
            return getIdForCppClassDescriptionEquals().equals(classDescription.getId()) &&
                    plugin.equals(classDescription.getPlugin()) &&
                    language == classDescription.getLang();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.writeOpt(id);
            dest.writeOpt(name);
        }

        /**
         * Linear search returning the name of the first class whose ID equals classId, or null
         * when none does.
         */
        public static String getClassNameForId(String classId, List<BasketOffersPartsInfoClass> classes) {
            for (int i = 0; i < classes.size(); i++)
                if (classes.get(i).getId().equals(classId))
                    return classes.get(i).getName();

            return null;
        }
    }

    /**
     * One priced part of an offer in one direction: classes, current class, price and price lines,
     * trains, flags, error text, provider, activation options, and an index set by the caller.
     */
    public static class EswsBasketOffersPartsInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersPartsInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersPartsInfo>() {
                    @Override
                    public EswsBasketOffersPartsInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersPartsInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersPartsInfo[] newArray(int size) {
                        return new EswsBasketOffersPartsInfo[size];
                    }
                };

        /**
         * Part index of the outbound journey, 0 when missing.
         */
        private final int therePart;
        /**
         * Part index of the return journey, 0 when missing.
         */
        private final int backPart;
        private final ImmutableList<BasketOffersPartsInfoClass> classes;
        /**
         * Currently chosen class, from "class".
         */
        private final String currentClass;
        private final int price;
        /**
         * Not final: setPrices replaces the list after parsing.
         */
        private ImmutableList<EswsBasketOffersPricesInfo> prices;
        private final int currency;
        private final ImmutableList<EswsBasketOffersTrainsInfo> trains;
        private final int flags;
        /**
         * Error text; canRollbackPriceOffer treats a non-empty one as a failed change.
         */
        private final String errInfo;
        private final String provider;
        // The activation types the part may be bought with, or null where it offers no choice.
        private final EswsActivationInfo activationInfo;

        /**
         * Not part of the JSON; it stays 0 after the JSON constructor until setIndex, but save and
         * the reader keep it.
         */
        private int index;

        public EswsBasketOffersPartsInfo(JSONObject jsonObject) throws JSONException {
            therePart = jsonObject.optInt("therePart");
            backPart = jsonObject.optInt("backPart");

            ImmutableList.Builder<BasketOffersPartsInfoClass> classesBuilder = new ImmutableList.Builder<>();
            JSONArray classesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "classes");
            for (int i = 0; i < classesArray.length(); i++) {
                // Each class entry is a string, split by the "id$name" constructor.
                classesBuilder.add(new BasketOffersPartsInfoClass(classesArray.getString(i)));
            }
            classes = classesBuilder.build();

            currentClass = JsonUtils.optStringNotNull(jsonObject, "class");
            price = jsonObject.optInt("price");

            ImmutableList.Builder<EswsBasketOffersPricesInfo> pricesBuilder = new ImmutableList.Builder<>();
            JSONArray pricesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "prices");
            for (int i = 0; i < pricesArray.length(); i++) {
                pricesBuilder.add(new EswsBasketOffersPricesInfo(pricesArray.getJSONObject(i)));
            }
            prices = pricesBuilder.build();

            currency = jsonObject.optInt("currency");

            ImmutableList.Builder<EswsBasketOffersTrainsInfo> trainsBuilder = new ImmutableList.Builder<>();
            JSONArray trainsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "trains");
            for (int i = 0; i < trainsArray.length(); i++) {
                trainsBuilder.add(new EswsBasketOffersTrainsInfo(trainsArray.getJSONObject(i)));
            }
            trains = trainsBuilder.build();

            flags = jsonObject.optInt("flags");
            // The error text is read from the lowercase "errinfo" key.
            errInfo = JsonUtils.optStringNotNull(jsonObject, "errinfo");
            provider = JsonUtils.optStringNotNull(jsonObject, "provider");
            // optJSONObject gives null for a missing or non-object value, which leaves
            // activationInfo null.
            JSONObject activationJson = jsonObject.optJSONObject("activationInfo");
            activationInfo = activationJson != null ? new EswsActivationInfo(activationJson) : null;
        }

        /**
         * Unlike the JSON constructor, this restores the index, read just before the optional
         * activation info.
         */
        public EswsBasketOffersPartsInfo(ApiDataIO.ApiDataReader reader) {
            therePart = reader.readInt();
            backPart = reader.readInt();
            classes = reader.readImmutableList(BasketOffersPartsInfoClass.CREATOR);
            currentClass = reader.readString();
            price = reader.readInt();
            prices = reader.readImmutableList(EswsBasketOffersPricesInfo.CREATOR);
            currency = reader.readInt();
            trains = reader.readImmutableList(EswsBasketOffersTrainsInfo.CREATOR);
            flags = reader.readInt();
            errInfo = reader.readString();
            provider = reader.readString();
            index = reader.readInt();
            activationInfo = reader.readOptObject(EswsActivationInfo.CREATOR);
        }

        /**
         * Classes go out as id and name objects through their own createJSON.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("therePart", therePart);
            json.put("backPart", backPart);

            {
                JSONArray array = new JSONArray();
                for (Iterator<BasketOffersPartsInfoClass> i = classes.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("classes", array);
            }

            json.put("class", currentClass);
            json.put("price", price);

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersPricesInfo> i = prices.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("prices", array);
            }

            json.put("currency", currency);

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersTrainsInfo> i = trains.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("trains", array);
            }

            json.put("flags", flags);
            json.put("errInfo", errInfo);
            json.put("provider", provider);

            return json;
        }

        public int getTherePart() {
            return therePart;
        }

        public int getBackPart() {
            return backPart;
        }

        public ImmutableList<BasketOffersPartsInfoClass> getClasses() {
            return classes;
        }

        public String getCurrentClass() {
            return currentClass;
        }

        public int getPrice() {
            return price;
        }

        public ImmutableList<EswsBasketOffersPricesInfo> getPrices() {
            return prices;
        }

        public int getCurrency() {
            return currency;
        }

        public ImmutableList<EswsBasketOffersTrainsInfo> getTrains() {
            return trains;
        }

        public int getFlags() {
            return flags;
        }

        public String getErrInfo() {
            return errInfo;
        }

        public void setPrices(ImmutableList<EswsBasketOffersPricesInfo> prices) {
            this.prices = prices;
        }

        public String getProvider() {
            return provider;
        }

        public int getIndex() {
            return index;
        }

        public EswsActivationInfo getActivationInfo() {
            return activationInfo;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * True if any of bits 10 through 18 is set, the same as (flags & 0x7FC00) != 0; e.g. flags
         * 0x800 gives true, 0x200 and 0x80000 false.
         */
        public boolean isPlaceErrorFlagSet() {
            return ((flags & 0x400) != 0 ||
                    (flags & 0x800) != 0 ||
                    (flags & 0x1000) != 0 ||
                    (flags & 0x2000) != 0 ||
                    (flags & 0x4000) != 0 ||
                    (flags & 0x8000) != 0 ||
                    (flags & 0x10000) != 0 ||
                    (flags & 0x20000) != 0 ||
                    (flags & 0x40000) != 0);
        }

        /**
         * Writes this.flags for the part's flags and the caller's flags for nested lists, then
         * index and the optional activation info last, as the reader expects.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(therePart);
            dest.write(backPart);
            dest.write(classes, flags);
            dest.write(currentClass);
            dest.write(price);
            dest.write(prices, flags);
            dest.write(currency);
            dest.write(trains, flags);
            dest.write(this.flags);
            dest.write(errInfo);
            dest.write(provider);
            dest.write(index);
            dest.writeOpt(activationInfo, flags);
        }
    }

    /**
     * A price offer in the basket: price handle, flags, outbound and return parts, total price,
     * alternative fares, the offer it was asked for, and dog and bike options.
     */
    public static class EswsBasketOffersInfo extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<EswsBasketOffersInfo> CREATOR =
                new ApiBase.ApiCreator<EswsBasketOffersInfo>() {
                    @Override
                    public EswsBasketOffersInfo create(ApiDataIO.ApiDataReader reader) {
                        return new EswsBasketOffersInfo(reader);
                    }

                    @Override
                    public EswsBasketOffersInfo[] newArray(int size) {
                        return new EswsBasketOffersInfo[size];
                    }
                };

        /**
         * Handle of this offer in the basket; priceOfferSkipped treats an empty one as no offer to
         * buy.
         */
        private final String priceHandle;
        /**
         * Offer flags; bit 1 gates buying and bit 2 part buying.
         */
        private final int flags;
        /**
         * Outbound parts.
         */
        private final ImmutableList<EswsBasketOffersPartsInfo> parts;
        /**
         * Return parts; empty for a one-way offer.
         */
        private final ImmutableList<EswsBasketOffersPartsInfo> partsBack;
        /**
         * Total price; a negative value blocks buying in getCanBuyTicketEsws.
         */
        private final int price;
        /**
         * Other fares for the same journey.
         */
        private final ImmutableList<EswsAlternativeOffer> alternativeOffers;
        // The alternative offer this price was asked for, or null for the plain offer.
        private final EswsAlternativeOffer priceOfferRequest;
        // Dogs and bikes that may go along with this offer, or null where the offer allows none.
        private final EswsDogsInfo dogsInfo;
        private final EswsBikesInfo bikesInfo;

        /**
         * Reads the handle and flags, then both part lists, the price and the alternatives, and
         * last the three optional objects.
         */
        public EswsBasketOffersInfo(JSONObject jsonObject) throws JSONException {
            priceHandle = JsonUtils.optStringNotNull(jsonObject, "priceHandle");
            flags = jsonObject.optInt("flags");

            ImmutableList.Builder<EswsBasketOffersPartsInfo> partsBuilder = new ImmutableList.Builder<>();
            JSONArray partsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "parts");
            for (int i = 0; i < partsArray.length(); i++) {
                partsBuilder.add(new EswsBasketOffersPartsInfo(partsArray.getJSONObject(i)));
            }
            parts = partsBuilder.build();

            ImmutableList.Builder<EswsBasketOffersPartsInfo> partsBackBuilder = new ImmutableList.Builder<>();
            JSONArray partsBackArray = JsonUtils.optJSONArrayNotNull(jsonObject, "partsBack");
            for (int i = 0; i < partsBackArray.length(); i++) {
                partsBackBuilder.add(new EswsBasketOffersPartsInfo(partsBackArray.getJSONObject(i)));
            }
            partsBack = partsBackBuilder.build();

            price = jsonObject.optInt("price");

            ImmutableList.Builder<EswsAlternativeOffer> alternativeOffersBuilder = new ImmutableList.Builder<>();
            JSONArray alternativeOffersArray = JsonUtils.optJSONArrayNotNull(jsonObject, "alternativeOffers");
            for (int i = 0; i < alternativeOffersArray.length(); i++) {
                alternativeOffersBuilder.add(new EswsAlternativeOffer(alternativeOffersArray.getJSONObject(i)));
            }
            alternativeOffers = alternativeOffersBuilder.build();
            // Optional objects are read with optJSONObject, which gives null for a missing or
            // non-object value.
            JSONObject requestJson = jsonObject.optJSONObject("priceOfferRequest");
            priceOfferRequest = requestJson != null ? new EswsAlternativeOffer(requestJson) : null;
            JSONObject dogsJson = jsonObject.optJSONObject("dogsInfo");
            dogsInfo = dogsJson != null ? new EswsDogsInfo(dogsJson) : null;
            JSONObject bikesJson = jsonObject.optJSONObject("bikesInfo");
            bikesInfo = bikesJson != null ? new EswsBikesInfo(bikesJson) : null;
        }

        /**
         * Copies every field from src by reference; the second argument is not read.
         */
        public EswsBasketOffersInfo(EswsBasketOffersInfo src, EswsBasketOffersInfo ignored) {
            priceHandle = src.priceHandle;
            flags = src.flags;
            parts = src.parts;
            partsBack = src.partsBack;
            price = src.price;
            alternativeOffers = src.alternativeOffers;
            priceOfferRequest = src.priceOfferRequest;
            dogsInfo = src.dogsInfo;
            bikesInfo = src.bikesInfo;
        }

        /**
         * Reads in save's order; the three optional objects come last.
         */
        public EswsBasketOffersInfo(ApiDataIO.ApiDataReader reader) {
            priceHandle = reader.readString();
            flags = reader.readInt();
            parts = reader.readImmutableList(EswsBasketOffersPartsInfo.CREATOR);
            partsBack = reader.readImmutableList(EswsBasketOffersPartsInfo.CREATOR);
            price = reader.readInt();
            alternativeOffers = reader.readImmutableList(EswsAlternativeOffer.CREATOR);
            priceOfferRequest = reader.readOptObject(EswsAlternativeOffer.CREATOR);
            dogsInfo = reader.readOptObject(EswsDogsInfo.CREATOR);
            bikesInfo = reader.readOptObject(EswsBikesInfo.CREATOR);
        }

        /**
         * Alternative offers are written inline with the keys EswsAlternativeOffer reads, and the
         * request with only its offerID, so a re-parsed request has empty title and descriptions
         * and price 0.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("priceHandle", priceHandle);
            json.put("flags", flags);

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersPartsInfo> i = parts.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("parts", array);
            }

            {
                JSONArray array = new JSONArray();
                for (Iterator<EswsBasketOffersPartsInfo> i = partsBack.iterator(); i.hasNext(); ) {
                    array.put(i.next().createJSON());
                }
                json.put("partsBack", array);
            }

            json.put("price", price);

            {
                JSONArray array = new JSONArray();
                for (EswsAlternativeOffer offer : alternativeOffers) {
                    array.put(new JSONObject().put("offerID", offer.getOfferID()).put("title", offer.getTitle())
                            .put("description", offer.getDescription()).put("descriptionDetails", offer.getDescriptionDetails())
                            .put("price", offer.getPrice()));
                }
                json.put("alternativeOffers", array);
            }
            if (priceOfferRequest != null) {
                json.put("priceOfferRequest", new JSONObject().put("offerID", priceOfferRequest.getOfferID()));
            }

            return json;
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public int getFlags() {
            return flags;
        }

        public ImmutableList<EswsBasketOffersPartsInfo> getParts() {
            return parts;
        }

        public ImmutableList<EswsBasketOffersPartsInfo> getPartsBack() {
            return partsBack;
        }

        public int getPrice() {
            return price;
        }

        public ImmutableList<EswsAlternativeOffer> getAlternativeOffers() {
            return alternativeOffers;
        }

        public EswsAlternativeOffer getPriceOfferRequest() {
            return priceOfferRequest;
        }

        public EswsDogsInfo getDogsInfo() {
            return dogsInfo;
        }

        public EswsBikesInfo getBikesInfo() {
            return bikesInfo;
        }

        /**
         * True when a part in either direction reports an error text: the last change could not
         * be applied as asked, and the summary rolls the price offer back, showing those texts.
         */
        public boolean canRollbackPriceOffer() {
            for (EswsBasketOffersPartsInfo part : parts) {
                if (!part.getErrInfo().isEmpty()) return true;
            }
            for (EswsBasketOffersPartsInfo part : partsBack) {
                if (!part.getErrInfo().isEmpty()) return true;
            }
            return false;
        }

        /** The price request was skipped: the offer holds no price handle to buy with. */
        public boolean priceOfferSkipped() {
            return priceHandle.isEmpty();
        }

        /**
         * Needs flag bit 1, a non-negative price and at least one part in either direction; e.g.
         * flags 3, price 0 and one outbound part give true, price -1 gives false.
         */
        public boolean getCanBuyTicketEsws() {
            return (getFlags() & 1) != 0 && price >= 0 && (!parts.isEmpty() || !partsBack.isEmpty());
        }

        /**
         * As getCanBuyTicketEsws(), and for a basket with a return leg also a return part.
         */
        public boolean getCanBuyTicketEsws(boolean withReturn) {
            return getCanBuyTicketEsws() && (!withReturn || !partsBack.isEmpty());
        }

        /**
         * Tests flag bit 2 only; bit 1 is the buy flag used above.
         */
        public boolean getBuyPartTicketEsws() {
            return (getFlags() & 2) != 0;
        }

        /**
         * Writes this.flags for the offer's flags, then the lists with the caller's flags and the
         * optional objects last.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(priceHandle);
            dest.write(this.flags);
            dest.write(parts, flags);
            dest.write(partsBack, flags);
            dest.write(price);
            dest.write(alternativeOffers, flags);
            dest.writeOpt(priceOfferRequest, flags);
            dest.writeOpt(dogsInfo, flags);
            dest.writeOpt(bikesInfo, flags);
        }
    }

    /**
     * POSTs to the basket's path without query parameters and gets the basket back.
     */
    public static class EswsSetPassengersParam extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsSetPassengersParam> CREATOR =
                new ApiBase.ApiCreator<EswsSetPassengersParam>() {
                    @Override
                    public EswsSetPassengersParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsSetPassengersParam(reader);
                    }

                    @Override
                    public EswsSetPassengersParam[] newArray(int size) {
                        return new EswsSetPassengersParam[size];
                    }
                };

        private final String basketId;

        public EswsSetPassengersParam(String basketId) {
            this.basketId = basketId;
        }

        public EswsSetPassengersParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
        }

        public String getBasketId() {
            return basketId;
        }

        /**
         * Equal when the basket IDs are equal or both null; the hash is that ID's hash, or 0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsSetPassengersParam that = (EswsSetPassengersParam) o;

            return basketId != null ? basketId.equals(that.basketId) : that.basketId == null;
        }

        @Override
        public int hashCode() {
            return basketId != null ? basketId.hashCode() : 0;
        }

        /**
         * Builds the path fixed segment, "basket", basket ID.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
        }

        /**
         * This call adds no query parameters.
         */
        @Override
        protected void addQueryParams(EswsRequestContext eswsContext,
                                      TaskRequest.TaskRequestContext taskSource, Map<String, String> queryParams) {
        }

        /**
         * The reply is parsed as the basket when valid.
         */
        @Override
        protected EswsSetPassengersResult createResult(EswsRequestContext eswsContext,
                                                       TaskRequest.TaskRequestContext source, JSONObject json)
                throws JSONException {
            return new EswsSetPassengersResult(this, json);
        }

        @Override
        public EswsSetPassengersResult createErrorResult(EswsRequestContext eswsContext,
                                                         TaskRequest.TaskRequestContext taskSource,
                                                         TaskErrors.TaskError error) {
            return new EswsSetPassengersResult(this, error, null);
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }
    }

    /**
     * Outcome of setting passengers: status plus the basket for a valid reply.
     */
    public static class EswsSetPassengersResult extends EswsBase.BaseResult<EswsSetPassengersParam> {
        public final static ApiBase.ApiCreator<EswsSetPassengersResult> CREATOR =
                new ApiBase.ApiCreator<EswsSetPassengersResult>() {
                    @Override
                    public EswsSetPassengersResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsSetPassengersResult(reader);
                    }

                    @Override
                    public EswsSetPassengersResult[] newArray(int size) {
                        return new EswsSetPassengersResult[size];
                    }
                };

        private final EswsGetBasketInfo info;

        public EswsSetPassengersResult(EswsSetPassengersParam request, TaskErrors.TaskError error,
                                       EswsGetBasketInfo info) {
            super(request, error);
            this.info = info;
        }

        /**
         * The basket is parsed only after the base constructor accepted the reply.
         */
        public EswsSetPassengersResult(EswsSetPassengersParam request, JSONObject json)
                throws JSONException {
            super(request, json);

            if (isValidResult()) {
                info = new EswsGetBasketInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsSetPassengersResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(EswsGetBasketInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * Writes the basket only when valid.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
            if (isValidResult()) {
                dest.write(info, flags);
            }
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Deletes a whole basket with an HTTP DELETE on the basket path.
     */
    public static class EswsThrowBasketAwayParam extends EswsBase.BaseRequest {
        public static final ApiBase.ApiCreator<EswsThrowBasketAwayParam> CREATOR =
                new ApiBase.ApiCreator<EswsThrowBasketAwayParam>() {
                    @Override
                    public EswsThrowBasketAwayParam create(ApiDataIO.ApiDataReader reader) {
                        return new EswsThrowBasketAwayParam(reader);
                    }

                    @Override
                    public EswsThrowBasketAwayParam[] newArray(int size) {
                        return new EswsThrowBasketAwayParam[size];
                    }
                };

        private final String basketId;

        public EswsThrowBasketAwayParam(String basketId) {
            this.basketId = basketId;
        }

        public EswsThrowBasketAwayParam(ApiDataIO.ApiDataReader reader) {
            basketId = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            dest.write(basketId);
        }

        public String getBasketId() {
            return basketId;
        }

        /**
         * Equal when the basket IDs are equal or both null; the hash is that ID's hash, or 0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            EswsThrowBasketAwayParam that = (EswsThrowBasketAwayParam) o;

            return basketId != null ? basketId.equals(that.basketId) : that.basketId == null;
        }

        @Override
        public int hashCode() {
            return basketId != null ? basketId.hashCode() : 0;
        }

        /**
         * Builds the same path as reading the basket; only the HTTP method makes this a delete.
         */
        @Override
        protected void addPathSegments(EswsRequestContext eswsContext, TaskRequest.TaskRequestContext taskSource,
                                       List<String> pathSegments) {
            pathSegments.add("8A4666F6-EF4A-49CE-AD3E-0225E140D9A6");
            pathSegments.add("basket");
            pathSegments.add(basketId);
        }

        @Override
        protected void addQueryParams(EswsRequestContext eswsContext,
                                      TaskRequest.TaskRequestContext taskSource, Map<String, String> queryParams) {
        }

        /**
         * The result keeps only the status.
         */
        @Override
        protected EswsThrowBasketAwayResult createResult(EswsRequestContext eswsContext,
                                                         TaskRequest.TaskRequestContext source, JSONObject json) {
            return new EswsThrowBasketAwayResult(this, json);
        }

        @Override
        public EswsThrowBasketAwayResult createErrorResult(EswsRequestContext eswsContext,
                                                           TaskRequest.TaskRequestContext taskSource,
                                                           TaskErrors.TaskError error) {
            return new EswsThrowBasketAwayResult(this, error);
        }

        @Override
        public String getHttpMethod() {
            return "DELETE";
        }
    }

    /**
     * Carries only the base status of the deletion.
     */
    public static class EswsThrowBasketAwayResult extends EswsBase.BaseResult<EswsThrowBasketAwayParam> {
        public final static ApiBase.ApiCreator<EswsThrowBasketAwayResult> CREATOR =
                new ApiBase.ApiCreator<EswsThrowBasketAwayResult>() {
                    @Override
                    public EswsThrowBasketAwayResult create(ApiDataIO.ApiDataReader reader) {
                        return new EswsThrowBasketAwayResult(reader);
                    }

                    @Override
                    public EswsThrowBasketAwayResult[] newArray(int size) {
                        return new EswsThrowBasketAwayResult[size];
                    }
                };

        public EswsThrowBasketAwayResult(EswsThrowBasketAwayParam request, TaskErrors.TaskError error) {
            super(request, error);
        }

        public EswsThrowBasketAwayResult(EswsThrowBasketAwayParam request, JSONObject json) {
            super(request, json);
        }

        public EswsThrowBasketAwayResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter dest, int flags) {
            super.save(dest, flags);
        }
    }

    /**
     * Activation types a ticket part can have, and the chosen one.
     */
    public static class EswsActivationInfo extends ApiBase.ApiModel {
        public static final ApiCreator<EswsActivationInfo> CREATOR = new ParcelCreators(11);

        private final ImmutableList<Integer> possibleActivationTypes;
        private final int activationType;

        public EswsActivationInfo(JSONObject json) throws JSONException {
            // The possible types come from optJSONArray, which gives null when the key is missing,
            // and are turned into a list by EswsBase.parseIntegers.
            this.possibleActivationTypes = EswsBase.parseIntegers(json.optJSONArray("possibleActivationTypes"));
            this.activationType = json.optInt("activationType");
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsActivationInfo(ParcelReader in) {
            this.possibleActivationTypes = in.readIntegers();
            this.activationType = in.readInt();
        }

        /**
         * Writes the list, then the chosen type, the order the reader constructor reads them.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeIntegers(possibleActivationTypes);
            out.write(activationType);
        }

        public ImmutableList<Integer> getPossibleActivationTypes() {
            return possibleActivationTypes;
        }

        public int getActivationType() {
            return activationType;
        }
    }

    /**
     * Another fare the service offers for the same journey.
     */
    public static class EswsAlternativeOffer extends ApiBase.ApiModel {
        public static final ApiCreator<EswsAlternativeOffer> CREATOR = new ParcelCreators(14);

        private final String offerID;
        private final String title;
        private final String description;
        private final String descriptionDetails;
        private final int price;

        /**
         * optString and optInt give "" and 0 for missing keys, which is what the request written
         * by EswsBasketOffersInfo.createJSON, with offerID only, turns into.
         */
        public EswsAlternativeOffer(JSONObject json) throws JSONException {
            this.offerID = json.optString("offerID");
            this.title = json.optString("title");
            this.description = json.optString("description");
            this.descriptionDetails = json.optString("descriptionDetails");
            this.price = json.optInt("price");
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsAlternativeOffer(ParcelReader in) {
            this.offerID = in.readString();
            this.title = in.readString();
            this.description = in.readString();
            this.descriptionDetails = in.readString();
            this.price = in.readInt();
        }

        /**
         * Write order ID, title, description, details, price; the reader follows it.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(offerID);
            out.write(title);
            out.write(description);
            out.write(descriptionDetails);
            out.write(price);
        }

        public String getOfferID() {
            return offerID;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getDescriptionDetails() {
            return descriptionDetails;
        }

        public int getPrice() {
            return price;
        }
    }

    /**
     * Price of taking bikes along; partial when only part of the journey allows it.
     */
    public static class EswsBikesInfo extends ApiBase.ApiModel {
        public static final ApiCreator<EswsBikesInfo> CREATOR = new EswsBasketCreator(0);

        private final int count;
        private final int price;
        private final boolean partial;
        private final int maxCount;
        private final boolean reservationTypeEnabled;

        /**
         * Reads every field with an opt method, so missing keys give 0 or false.
         */
        public EswsBikesInfo(JSONObject json) throws JSONException {
            this.count = json.optInt("count");
            this.price = json.optInt("price");
            this.partial = json.optBoolean("partial");
            this.maxCount = json.optInt("maxCount");
            this.reservationTypeEnabled = json.optBoolean("reservationTypeEnabled");
        }

        /**
         * Sets all five fields directly; cloneWithComputedValues uses it.
         */
        public EswsBikesInfo(int count, int price, boolean partial, int maxCount, boolean reservationTypeEnabled) {
            this.count = count;
            this.price = price;
            this.partial = partial;
            this.maxCount = maxCount;
            this.reservationTypeEnabled = reservationTypeEnabled;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsBikesInfo(ParcelReader in) {
            this.count = in.readInt();
            this.price = in.readInt();
            this.partial = in.readBoolean();
            this.maxCount = in.readInt();
            this.reservationTypeEnabled = in.readBoolean();
        }

        /**
         * Writes the five fields in the order the reader constructor reads them.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(count);
            out.write(price);
            out.write(partial);
            out.write(maxCount);
            out.write(reservationTypeEnabled);
        }

        public int getCount() {
            return count;
        }

        public int getPrice() {
            return price;
        }

        public boolean isPartial() {
            return partial;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public boolean isReservationTypeEnabled() {
            return reservationTypeEnabled;
        }

        /**
         * A copy with the count, price and partial flag of a compute result; the limits stay.
         */
        public EswsBikesInfo cloneWithComputedValues(int count, int price, boolean partial) {
            // e.g. an info with maxCount 3 cloned with (2, 40, false) keeps maxCount 3 and the
            // reservation flag.
            return new EswsBikesInfo(count, price, partial, maxCount, reservationTypeEnabled);
        }
    }

    /**
     * Prices taking bikes along on a price offer, without changing it; request holds {"bikesRequest":{"count":n}}.
     */
    public static class EswsComputeBikesParam extends EswsBase.BaseRequest {
        public static final ApiCreator<EswsComputeBikesParam> CREATOR = new EswsBasketCreator(1);

        private final String priceHandle;
        private final String basketId;
        private final String request;

        /**
         * The arguments come basket first, but the stream stores the price handle first; the
         * reader follows save, not this order.
         */
        public EswsComputeBikesParam(String basketId, String priceHandle, String request) {
            this.priceHandle = priceHandle;
            this.basketId = basketId;
            this.request = request;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsComputeBikesParam(ParcelReader in) {
            this.priceHandle = in.readString();
            this.basketId = in.readString();
            this.request = in.readString();
        }

        /**
         * Write order price handle, basket ID, request.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(priceHandle);
            out.write(basketId);
            out.write(request);
        }

        /**
         * Builds the path app ID segment, "basket", basket ID, price handle, "computeBikes".
         */
        @Override
        protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
            path.add(EswsBase.APP_ID);
            path.add("basket");
            path.add(basketId);
            path.add(priceHandle);
            path.add("computeBikes");
        }

        /**
         * This call adds no query parameters.
         */
        @Override
        protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }

        /**
         * Builds a fresh body holding only the "bikesRequest" object from request. Other keys are
         * dropped, a missing one leaves the body empty because JSONObject.put with null removes
         * the key, and text that is not JSON throws.
         */
        @Override
        public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("bikesRequest", new JSONObject(request).optJSONObject("bikesRequest"));
            return json;
        }

        /**
         * The whole reply is read as bikes info when valid.
         */
        @Override
        protected EswsComputeBikesResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
            return new EswsComputeBikesResult(this, json);
        }

        @Override
        public EswsComputeBikesResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
            return new EswsComputeBikesResult(this, error);
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public String getBasketId() {
            return basketId;
        }

        public String getRequest() {
            return request;
        }
    }

    /**
     * Result of pricing bikes.
     */
    public static class EswsComputeBikesResult extends EswsBase.BaseResult<EswsComputeBikesParam> {
        public static final ApiCreator<EswsComputeBikesResult> CREATOR = new EswsBasketCreator(2);

        private final EswsBikesInfo info;

        public EswsComputeBikesResult(EswsComputeBikesParam param, TaskErrors.TaskError error) {
            super(param, error);
            this.info = null;
        }

        /**
         * A valid reply is itself the bikes info: count, price, partial flag and limits sit at the
         * top level of the JSON.
         */
        public EswsComputeBikesResult(EswsComputeBikesParam param, JSONObject json) throws JSONException {
            super(param, json);
            this.info = isValidResult() ? new EswsBikesInfo(json) : null;
        }

        /**
         * Reads the bikes info only for valid results, mirroring save.
         */
        public EswsComputeBikesResult(ParcelReader in) {
            super(in);
            this.info = isValidResult() ? (EswsBikesInfo) in.readObject(EswsBikesInfo.CREATOR) : null;
        }

        /**
         * Writes the info only when valid.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult())
                out.write(info, flags);
        }

        public EswsBikesInfo getInfo() {
            return info;
        }
    }

    /**
     * Price of taking dogs along; partial when only part of the journey allows it.
     */
    public static class EswsDogsInfo extends ApiBase.ApiModel {
        public static final ApiCreator<EswsDogsInfo> CREATOR = new EswsBasketCreator(8);

        private final int count;
        private final int price;
        private final boolean partial;
        private final int maxCount;

        /**
         * Reads every field with an opt method, so missing keys give 0 or false.
         */
        public EswsDogsInfo(JSONObject json) throws JSONException {
            this.count = json.optInt("count");
            this.price = json.optInt("price");
            this.partial = json.optBoolean("partial");
            this.maxCount = json.optInt("maxCount");
        }

        /**
         * Sets all four fields directly; cloneWithComputedValues uses it.
         */
        public EswsDogsInfo(int count, int price, boolean partial, int maxCount) {
            this.count = count;
            this.price = price;
            this.partial = partial;
            this.maxCount = maxCount;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsDogsInfo(ParcelReader in) {
            this.count = in.readInt();
            this.price = in.readInt();
            this.partial = in.readBoolean();
            this.maxCount = in.readInt();
        }

        /**
         * Writes the four fields in the order the reader constructor reads them.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(count);
            out.write(price);
            out.write(partial);
            out.write(maxCount);
        }

        public int getCount() {
            return count;
        }

        public int getPrice() {
            return price;
        }

        public boolean isPartial() {
            return partial;
        }

        public int getMaxCount() {
            return maxCount;
        }

        /**
         * A copy with the count, price and partial flag of a compute result; the limits stay.
         */
        public EswsDogsInfo cloneWithComputedValues(int count, int price, boolean partial) {
            // e.g. an info with maxCount 2 cloned with (1, 30, true) keeps maxCount 2.
            return new EswsDogsInfo(count, price, partial, maxCount);
        }
    }

    /**
     * Prices taking dogs along on a price offer, without changing it; request holds {"dogsRequest":{"count":n}}.
     */
    public static class EswsComputeDogsParam extends EswsBase.BaseRequest {
        public static final ApiCreator<EswsComputeDogsParam> CREATOR = new EswsBasketCreator(3);

        private final String priceHandle;
        private final String basketId;
        private final String request;

        /**
         * The arguments come basket first, but the stream stores the price handle first; the
         * reader follows save.
         */
        public EswsComputeDogsParam(String basketId, String priceHandle, String request) {
            this.priceHandle = priceHandle;
            this.basketId = basketId;
            this.request = request;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsComputeDogsParam(ParcelReader in) {
            this.priceHandle = in.readString();
            this.basketId = in.readString();
            this.request = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(priceHandle);
            out.write(basketId);
            out.write(request);
        }

        /**
         * Builds the path app ID segment, "basket", basket ID, price handle, "computeDogs".
         */
        @Override
        protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
            path.add(EswsBase.APP_ID);
            path.add("basket");
            path.add(basketId);
            path.add(priceHandle);
            path.add("computeDogs");
        }

        @Override
        protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }

        /**
         * Copies only the "dogsRequest" object into a new body; a missing one leaves the body
         * empty because put with null removes the key, and text that is not JSON throws.
         */
        @Override
        public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("dogsRequest", new JSONObject(request).optJSONObject("dogsRequest"));
            return json;
        }

        /**
         * The whole reply is read as dogs info when valid.
         */
        @Override
        protected EswsComputeDogsResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
            return new EswsComputeDogsResult(this, json);
        }

        @Override
        public EswsComputeDogsResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
            return new EswsComputeDogsResult(this, error);
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public String getBasketId() {
            return basketId;
        }

        public String getRequest() {
            return request;
        }
    }

    /**
     * Result of pricing dogs.
     */
    public static class EswsComputeDogsResult extends EswsBase.BaseResult<EswsComputeDogsParam> {
        public static final ApiCreator<EswsComputeDogsResult> CREATOR = new EswsBasketCreator(4);

        private final EswsDogsInfo info;

        public EswsComputeDogsResult(EswsComputeDogsParam param, TaskErrors.TaskError error) {
            super(param, error);
            this.info = null;
        }

        /**
         * A valid reply is itself the dogs info, with its fields at the top level.
         */
        public EswsComputeDogsResult(EswsComputeDogsParam param, JSONObject json) throws JSONException {
            super(param, json);
            this.info = isValidResult() ? new EswsDogsInfo(json) : null;
        }

        /**
         * Reads the dogs info only for valid results, mirroring save.
         */
        public EswsComputeDogsResult(ParcelReader in) {
            super(in);
            this.info = isValidResult() ? (EswsDogsInfo) in.readObject(EswsDogsInfo.CREATOR) : null;
        }

        /**
         * Writes the info only when valid.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult())
                out.write(info, flags);
        }

        public EswsDogsInfo getInfo() {
            return info;
        }
    }

    /**
     * Detail of a reserved place of a price offer.
     */
    public static class EswsPriceOfferPlaceDetailInfo extends ApiBase.ApiModel {
        public static final ApiCreator<EswsPriceOfferPlaceDetailInfo> CREATOR = new EswsBasketCreator(17);

        private final String header;
        private final String text;

        /**
         * optString gives "" for a missing key.
         */
        public EswsPriceOfferPlaceDetailInfo(JSONObject json) throws JSONException {
            this.header = json.optString("header");
            this.text = json.optString("text");
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsPriceOfferPlaceDetailInfo(ParcelReader in) {
            this.header = in.readString();
            this.text = in.readString();
        }

        /**
         * Writes header, then text.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(header);
            out.write(text);
        }

        public String getHeader() {
            return header;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The price request a price offer was made from, as the service gave it back.
     */
    public static class EswsPriceOfferRequest extends ApiBase.ApiModel {
        public static final ApiCreator<EswsPriceOfferRequest> CREATOR = new EswsBasketCreator(18);

        private final String data;

        /**
         * optString gives "" when the key is missing.
         */
        public EswsPriceOfferRequest(JSONObject json) throws JSONException {
            this.data = json.optString("data");
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsPriceOfferRequest(ParcelReader in) {
            this.data = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(data);
        }

        public String getData() {
            return data;
        }
    }

    /**
     * Undoes the last change of a price offer.
     */
    public static class EswsPriceOfferRollbackParam extends EswsBase.BaseRequest {
        public static final ApiCreator<EswsPriceOfferRollbackParam> CREATOR = new EswsBasketCreator(20);

        private final String basketId;
        private final String priceHandle;

        /**
         * Only the two IDs are needed; the path names the offer to roll back.
         */
        public EswsPriceOfferRollbackParam(String basketId, String priceHandle) {
            this.basketId = basketId;
            this.priceHandle = priceHandle;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsPriceOfferRollbackParam(ParcelReader in) {
            this.basketId = in.readString();
            this.priceHandle = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(basketId);
            out.write(priceHandle);
        }

        /**
         * Builds the path app ID segment, "basket", basket ID, price handle, "rollback".
         */
        @Override
        protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
            path.add(EswsBase.APP_ID);
            path.add("basket");
            path.add(basketId);
            path.add(priceHandle);
            path.add("rollback");
        }

        @Override
        protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }

        /**
         * Sends an empty JSON object; the path carries all the call needs.
         */
        @Override
        public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
            JSONObject json = new JSONObject();
            return json;
        }

        /**
         * The reply is parsed as the basket when valid.
         */
        @Override
        protected EswsPriceOfferRollbackResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
            return new EswsPriceOfferRollbackResult(this, json);
        }

        @Override
        public EswsPriceOfferRollbackResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
            return new EswsPriceOfferRollbackResult(this, error);
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }
    }

    /**
     * Result of undoing a price offer change: the basket.
     */
    public static class EswsPriceOfferRollbackResult extends EswsBase.BaseResult<EswsPriceOfferRollbackParam> {
        public static final ApiCreator<EswsPriceOfferRollbackResult> CREATOR = new EswsBasketCreator(21);

        private final EswsGetBasketInfo info;

        public EswsPriceOfferRollbackResult(EswsPriceOfferRollbackParam param, TaskErrors.TaskError error) {
            super(param, error);
            this.info = null;
        }

        /**
         * Parses the basket only after the base constructor accepted the reply.
         */
        public EswsPriceOfferRollbackResult(EswsPriceOfferRollbackParam param, JSONObject json) throws JSONException {
            super(param, json);
            this.info = isValidResult() ? new EswsGetBasketInfo(json) : null;
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsPriceOfferRollbackResult(ParcelReader in) {
            super(in);
            this.info = isValidResult() ? (EswsGetBasketInfo) in.readObject(EswsGetBasketInfo.CREATOR) : null;
        }

        /**
         * Writes the basket only when valid.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult())
                out.write(info, flags);
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Removes a part (a train of the journey there or back) from a price offer.
     */
    public static class EswsRemoveFromPriceOfferParam extends EswsBase.BaseRequest {
        public static final ApiCreator<EswsRemoveFromPriceOfferParam> CREATOR = new EswsBasketCreator(24);

        private final String basketId;
        private final String priceHandle;
        private final boolean back;
        private final int connectionTrain;

        /**
         * Direction and train index are stored for the query, not the path.
         */
        public EswsRemoveFromPriceOfferParam(String basketId, String priceHandle, boolean back, int connectionTrain) {
            this.basketId = basketId;
            this.priceHandle = priceHandle;
            this.back = back;
            this.connectionTrain = connectionTrain;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsRemoveFromPriceOfferParam(ParcelReader in) {
            this.basketId = in.readString();
            this.priceHandle = in.readString();
            this.back = in.readBoolean();
            this.connectionTrain = in.readInt();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(basketId);
            out.write(priceHandle);
            out.write(back);
            out.write(connectionTrain);
        }

        /**
         * Builds the path app ID segment, "basket", basket ID, price handle, "remove".
         */
        @Override
        protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
            path.add(EswsBase.APP_ID);
            path.add("basket");
            path.add(basketId);
            path.add(priceHandle);
            path.add("remove");
        }

        /**
         * Direction and train index go in the query, e.g. back=false and connectionTrain=1, not in
         * the path as in the set-places call.
         */
        @Override
        protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
            query.put("back", String.valueOf(back));
            query.put("connectionTrain", String.valueOf(connectionTrain));
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }

        /**
         * Sends an empty JSON object as the body.
         */
        @Override
        public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
            JSONObject json = new JSONObject();
            return json;
        }

        /**
         * The reply is parsed as the basket when valid.
         */
        @Override
        protected EswsRemoveFromPriceOfferResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
            return new EswsRemoveFromPriceOfferResult(this, json);
        }

        @Override
        public EswsRemoveFromPriceOfferResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
            return new EswsRemoveFromPriceOfferResult(this, error);
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public boolean isBack() {
            return back;
        }

        public int getConnectionTrain() {
            return connectionTrain;
        }
    }

    /**
     * Result of removing a part from a price offer: the basket.
     */
    public static class EswsRemoveFromPriceOfferResult extends EswsBase.BaseResult<EswsRemoveFromPriceOfferParam> {
        public static final ApiCreator<EswsRemoveFromPriceOfferResult> CREATOR = new EswsBasketCreator(25);

        private final EswsGetBasketInfo info;

        public EswsRemoveFromPriceOfferResult(EswsRemoveFromPriceOfferParam param, TaskErrors.TaskError error) {
            super(param, error);
            this.info = null;
        }

        /**
         * Parses the basket only after the base constructor accepted the reply.
         */
        public EswsRemoveFromPriceOfferResult(EswsRemoveFromPriceOfferParam param, JSONObject json) throws JSONException {
            super(param, json);
            this.info = isValidResult() ? new EswsGetBasketInfo(json) : null;
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsRemoveFromPriceOfferResult(ParcelReader in) {
            super(in);
            this.info = isValidResult() ? (EswsGetBasketInfo) in.readObject(EswsGetBasketInfo.CREATOR) : null;
        }

        /**
         * Writes the basket only when valid.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult())
                out.write(info, flags);
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Chooses how a ticket part is activated.
     */
    public static class EswsSetActivationTypeParam extends EswsBase.BaseRequest {
        public static final ApiCreator<EswsSetActivationTypeParam> CREATOR = new EswsBasketCreator(27);

        private final int activationType;
        private final boolean back;
        private final int connectionIndex;
        private final String basketId;
        private final String priceHandle;

        /**
         * The argument order here is also the stream order that save and the reader use.
         */
        public EswsSetActivationTypeParam(int activationType, boolean back, int connectionIndex, String basketId, String priceHandle) {
            this.activationType = activationType;
            this.back = back;
            this.connectionIndex = connectionIndex;
            this.basketId = basketId;
            this.priceHandle = priceHandle;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsSetActivationTypeParam(ParcelReader in) {
            this.activationType = in.readInt();
            this.back = in.readBoolean();
            this.connectionIndex = in.readInt();
            this.basketId = in.readString();
            this.priceHandle = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(activationType);
            out.write(back);
            out.write(connectionIndex);
            out.write(basketId);
            out.write(priceHandle);
        }

        /**
         * Builds the path app ID segment, "basket", basket ID, price handle, "activationType".
         */
        @Override
        protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
            path.add(EswsBase.APP_ID);
            path.add("basket");
            path.add(basketId);
            path.add(priceHandle);
            path.add("activationType");
        }

        /**
         * Query keys are type, back and connIndex, the last carrying connectionIndex; e.g. type 1
         * for the outbound first part sends type=1, back=false, connIndex=0.
         */
        @Override
        protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
            query.put("type", String.valueOf(activationType));
            query.put("back", String.valueOf(back));
            query.put("connIndex", String.valueOf(connectionIndex));
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }

        /**
         * Sends an empty JSON object; the choice travels in the query.
         */
        @Override
        public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
            JSONObject json = new JSONObject();
            return json;
        }

        /**
         * The reply is parsed as the basket when valid.
         */
        @Override
        protected EswsSetActivationTypeResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
            return new EswsSetActivationTypeResult(this, json);
        }

        @Override
        public EswsSetActivationTypeResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
            return new EswsSetActivationTypeResult(this, error);
        }

        public int getActivationType() {
            return activationType;
        }

        public boolean isBack() {
            return back;
        }

        public int getConnectionIndex() {
            return connectionIndex;
        }

        public String getBasketId() {
            return basketId;
        }

        public String getPriceHandle() {
            return priceHandle;
        }
    }

    /**
     * Result of choosing the activation type: the basket.
     */
    public static class EswsSetActivationTypeResult extends EswsBase.BaseResult<EswsSetActivationTypeParam> {
        public static final ApiCreator<EswsSetActivationTypeResult> CREATOR = new EswsBasketCreator(28);

        private final EswsGetBasketInfo info;

        public EswsSetActivationTypeResult(EswsSetActivationTypeParam param, TaskErrors.TaskError error) {
            super(param, error);
            this.info = null;
        }

        /**
         * Parses the basket only after the base constructor accepted the reply.
         */
        public EswsSetActivationTypeResult(EswsSetActivationTypeParam param, JSONObject json) throws JSONException {
            super(param, json);
            this.info = isValidResult() ? new EswsGetBasketInfo(json) : null;
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsSetActivationTypeResult(ParcelReader in) {
            super(in);
            this.info = isValidResult() ? (EswsGetBasketInfo) in.readObject(EswsGetBasketInfo.CREATOR) : null;
        }

        /**
         * Writes the basket only when valid.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult())
                out.write(info, flags);
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Adds bikes to a price offer; request holds {"bikesRequest":{"count":n}}.
     */
    public static class EswsSetBikesParam extends EswsBase.BaseRequest {
        public static final ApiCreator<EswsSetBikesParam> CREATOR = new EswsBasketCreator(29);

        private final String priceHandle;
        private final String basketId;
        private final String request;

        /**
         * The arguments come basket first, but the stream stores the price handle first.
         */
        public EswsSetBikesParam(String basketId, String priceHandle, String request) {
            this.priceHandle = priceHandle;
            this.basketId = basketId;
            this.request = request;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsSetBikesParam(ParcelReader in) {
            this.priceHandle = in.readString();
            this.basketId = in.readString();
            this.request = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(priceHandle);
            out.write(basketId);
            out.write(request);
        }

        /**
         * Builds the path app ID segment, "basket", basket ID, price handle, "bikes"; the compute
         * variant differs only in its last segment and its result type.
         */
        @Override
        protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
            path.add(EswsBase.APP_ID);
            path.add("basket");
            path.add(basketId);
            path.add(priceHandle);
            path.add("bikes");
        }

        @Override
        protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }

        /**
         * Copies only the "bikesRequest" object into a new body, as the compute call does; a
         * missing one leaves the body empty.
         */
        @Override
        public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("bikesRequest", new JSONObject(request).optJSONObject("bikesRequest"));
            return json;
        }

        /**
         * Unlike the compute call, the reply is parsed as the whole basket.
         */
        @Override
        protected EswsSetBikesResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
            return new EswsSetBikesResult(this, json);
        }

        @Override
        public EswsSetBikesResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
            return new EswsSetBikesResult(this, error);
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public String getBasketId() {
            return basketId;
        }

        public String getRequest() {
            return request;
        }
    }

    /**
     * Result of adding bikes: the basket.
     */
    public static class EswsSetBikesResult extends EswsBase.BaseResult<EswsSetBikesParam> {
        public static final ApiCreator<EswsSetBikesResult> CREATOR = new EswsBasketCustomerCreator(0);

        private final EswsGetBasketInfo info;

        public EswsSetBikesResult(EswsSetBikesParam param, TaskErrors.TaskError error) {
            super(param, error);
            this.info = null;
        }

        /**
         * Parses the basket only after the base constructor accepted the reply.
         */
        public EswsSetBikesResult(EswsSetBikesParam param, JSONObject json) throws JSONException {
            super(param, json);
            this.info = isValidResult() ? new EswsGetBasketInfo(json) : null;
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsSetBikesResult(ParcelReader in) {
            super(in);
            this.info = isValidResult() ? (EswsGetBasketInfo) in.readObject(EswsGetBasketInfo.CREATOR) : null;
        }

        /**
         * Writes the basket only when valid.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult())
                out.write(info, flags);
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }

    /**
     * Adds dogs to a price offer; request holds {"dogsRequest":{"count":n}}.
     */
    public static class EswsSetDogsParam extends EswsBase.BaseRequest {
        public static final ApiCreator<EswsSetDogsParam> CREATOR = new EswsBasketCustomerCreator(1);

        private final String priceHandle;
        private final String basketId;
        private final String request;

        /**
         * The arguments come basket first, but the stream stores the price handle first.
         */
        public EswsSetDogsParam(String basketId, String priceHandle, String request) {
            this.priceHandle = priceHandle;
            this.basketId = basketId;
            this.request = request;
        }

        /**
         * Reads the fields in the order save writes them.
         */
        public EswsSetDogsParam(ParcelReader in) {
            this.priceHandle = in.readString();
            this.basketId = in.readString();
            this.request = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(priceHandle);
            out.write(basketId);
            out.write(request);
        }

        /**
         * Builds the path app ID segment, "basket", basket ID, price handle, "dogs".
         */
        @Override
        protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
            path.add(EswsBase.APP_ID);
            path.add("basket");
            path.add(basketId);
            path.add(priceHandle);
            path.add("dogs");
        }

        @Override
        protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
        }

        @Override
        public String getHttpMethod() {
            return "POST";
        }

        /**
         * Copies only the "dogsRequest" object into a new body; a missing one leaves the body
         * empty, and request text that is not JSON throws.
         */
        @Override
        public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("dogsRequest", new JSONObject(request).optJSONObject("dogsRequest"));
            return json;
        }

        /**
         * The reply is parsed as the whole basket, not as dogs info.
         */
        @Override
        protected EswsSetDogsResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
            return new EswsSetDogsResult(this, json);
        }

        @Override
        public EswsSetDogsResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
            return new EswsSetDogsResult(this, error);
        }

        public String getPriceHandle() {
            return priceHandle;
        }

        public String getBasketId() {
            return basketId;
        }

        public String getRequest() {
            return request;
        }
    }

    /**
     * Result of adding dogs: the basket.
     */
    public static class EswsSetDogsResult extends EswsBase.BaseResult<EswsSetDogsParam> {
        public static final ApiCreator<EswsSetDogsResult> CREATOR = new EswsBasketCustomerCreator(2);

        private final EswsGetBasketInfo info;

        public EswsSetDogsResult(EswsSetDogsParam param, TaskErrors.TaskError error) {
            super(param, error);
            this.info = null;
        }

        /**
         * Parses the basket only after the base constructor accepted the reply.
         */
        public EswsSetDogsResult(EswsSetDogsParam param, JSONObject json) throws JSONException {
            super(param, json);
            this.info = isValidResult() ? new EswsGetBasketInfo(json) : null;
        }

        /**
         * Reads the basket only for valid results, mirroring save.
         */
        public EswsSetDogsResult(ParcelReader in) {
            super(in);
            this.info = isValidResult() ? (EswsGetBasketInfo) in.readObject(EswsGetBasketInfo.CREATOR) : null;
        }

        /**
         * Writes the basket only when valid, keeping the stream in step with the reader.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult())
                out.write(info, flags);
        }

        public EswsGetBasketInfo getInfo() {
            return info;
        }
    }
}
