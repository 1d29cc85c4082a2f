/*
 * Collects static helpers exposed to Java through @JvmStatic: tag-gated logging, null and set
 * utilities, and the train-schema and cache-file steps. buildTrainSchemaParam turns a
 * TicketTrainSchemaRequest into the service parameter carrying the device's GL texture limits as
 * JSON, and normalizeTrainSchemaInfo merges that request's places into the returned schema info.
 * readCacheFile holds the VersionedFile's lock while it picks the main or temporary file, checks
 * the data version and hands the stream to the DataStreamable listener, calling the listener's
 * init instead whenever no readable data is found.
 */
package app.util2

import android.content.Context
import android.util.Log
import app.log.CommonUtils as LogCommonUtils
import app.log.DataStreamable
import app.connect.DispatchRunnable
import app.log.DeviceInfo
import cz.aldetor.cpsk.esws.EswsTicket.EswsGetTicketTrainSchemaParam
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketPlacesDescInfo
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketTrainSchemaInfo
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataInputStreamWrp
import cz.aldetor.cpsk.lib.utils.FileUtils
import cz.aldetor.cpsk.model.TicketPlacesWrapper
import cz.aldetor.cpsk.model.TicketTrainSchemaRequest
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.DataInputStream
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableSet

object CommonUtils {
    const val DEFAULT_MODE = 0
    const val DEFAULT_FLAGS = 0

    @JvmStatic
    fun logVerbose(message: String) {
        // Log.isLoggable gates the call, so the message is only written when the
        // InstallReferrerClient tag is enabled for VERBOSE; logWarning does the same at WARN.
        if (Log.isLoggable("InstallReferrerClient", Log.VERBOSE)) {
            Log.v("InstallReferrerClient", message)
        }
    }

    @JvmStatic
    fun logWarning(message: String) {
        if (Log.isLoggable("InstallReferrerClient", Log.WARN)) {
            Log.w("InstallReferrerClient", message)
        }
    }

    /**
     * Checks that `Array` contents are not `null`. Throws `NullPointerException`.
     */
    @JvmStatic
    fun checkNoNulls(n: Int, array: Array<Any?>) {
        // Only the first n slots are checked and the first null index found is reported; an n
        // greater than array.size ends in ArrayIndexOutOfBoundsException.
        for (index in 0 until n) {
            if (array[index] == null) {
                throw NullPointerException("at index $index")
            }
        }
    }

    /**
     * Creates a set containing the specified elements.
     */
    @JvmStatic
    inline fun <T> newHashSetOf(vararg elements: T): HashSet<T> {
        // Capacity lets the elements fit under the 0.75 load factor without a rehash: size + 1
        // below 3, else size / 0.75 + 1, capped at Int.MAX_VALUE from 2^30 up; e.g. 2 elements
        // give 3, 6 give 9.
        val set = HashSet<T>(elements.size.let { if (it < 3) it + 1 else if (it < 1073741824) (it / 0.75f + 1.0f).toInt() else Int.MAX_VALUE })
        elements.toCollection(set)
        return set
    }


    @JvmStatic
    fun hasVehicleBgSchema(timeData: EswsTicketTrainSchemaInfo?): Boolean {
        // A null info, a null vehicleBgSchema and an empty one all give false.
        return timeData != null && timeData.vehicleBgSchema != null && !timeData.vehicleBgSchema.isEmpty()
    }

    /**
     * Returns a set containing all elements of this set followed by the given [elements].
     *
     * @param elements elements to add after the elements of this set
     */
    @JvmStatic
    fun Set<Any?>.plusElements(elements: Set<Any?>): java.util.LinkedHashSet<Any?> {
        // Same capacity rule over the combined sizes, e.g. 3 + 3 gives 9.
        val result = java.util.LinkedHashSet<Any?>((this.size + elements.size).let { if (it < 3) it + 1 else if (it < 1073741824) (it / 0.75f + 1.0f).toInt() else Int.MAX_VALUE })
        return result.apply {
            // The receiver goes in first, so iteration follows this set's order and then the new
            // elements; an element in both keeps its first position.
            addAll(this@plusElements)
            addAll(elements)
        }
    }

    /**
     * Creates an [EswsGetTicketTrainSchemaParam] model object.
     *
     * @param request request information.
     * @param context target context.
     */
    @JvmStatic
    fun buildTrainSchemaParam(
        context: Context,
        request: TicketTrainSchemaRequest?
    ): EswsGetTicketTrainSchemaParam? {

        // The first two entries of the returned limits become width and maxHeight, nested under
        // schemaParam.
        val textureLimits = DeviceInfo.getGlTextureLimits(context)
        val bgSchemaParams = JSONObject()
        val schemaParams = JSONObject()
        return try {
            bgSchemaParams.put("width", textureLimits[0])
            bgSchemaParams.put("maxHeight", textureLimits[1])
            schemaParams.put("schemaParam", bgSchemaParams)

            EswsGetTicketTrainSchemaParam(
                request!!.ticketId, request!!.isBack,
                request!!.connectionIndex, schemaParams.toString()
            )
        } catch (e: JSONException) {
            // On a JSON failure the error is reported and the parameter is still built from
            // whatever schemaParams holds, which is {} if the nested object was never added.
            LogCommonUtils.reportError(
                "i",
                "createParam: Failed to build JSON with: " + e.message
            )
            EswsGetTicketTrainSchemaParam(
                request!!.ticketId, request!!.isBack,
                request!!.connectionIndex, schemaParams.toString()
            )
        }

    }

    /**
     * Modifies a train schema information given a request.
     *
     * @param info    internal info model object.
     * @param request request object.
     */
    @JvmStatic
    fun normalizeTrainSchemaInfo(
        info: EswsTicketTrainSchemaInfo,
        request: TicketTrainSchemaRequest?
    ): EswsTicketTrainSchemaInfo {
        // A missing request, placeWrapper, places list or placeDescs list returns info untouched.
        if (request == null) {
            return info
        } else if (request.placeWrapper == null) {
            return info
        }
        val places = request.placeWrapper!!.places
        if (places.isEmpty()) {
            return info
        } else if (info.placeDescs == null || info.placeDescs.isEmpty()) {
            return info
        }
        val oCheckList = info.placeDescs
        // Changes go into a copy so the iterated list is not modified mid-loop; a matched entry is
        // removed by equality and its replacement appended, so replaced entries move to the end.
        val oUpdateList = java.util.ArrayList(oCheckList)
        for (place in places) {
            var oFoundPlace: EswsTicketPlacesDescInfo? = null
            val iterator = oCheckList.listIterator(0)
            while (iterator.hasNext()) {
                oFoundPlace = iterator.next() as EswsTicketPlacesDescInfo
                // A match is a description whose ticketName equals the place's compoundPlace; its
                // replacement passes compoundPlace for both name arguments and keeps the other
                // fields.
                if (oFoundPlace.ticketName.equals(place.compoundPlace)) {
                    (oFoundPlace as EswsTicketPlacesDescInfo?).toString()

                    var placeDesc =
                        EswsTicketPlacesDescInfo(
                            oFoundPlace.num,
                            oFoundPlace.flags,
                            oFoundPlace.placeFlags,
                            place.compoundPlace,
                            place.compoundPlace,
                            oFoundPlace.vehicleNum,
                            oFoundPlace.classPlaces,
                            oFoundPlace.info
                        )
                    oUpdateList.remove(oFoundPlace)
                    oUpdateList.add(placeDesc)
                    placeDesc.toString()
                    break
                } else {
                    oFoundPlace = null
                }
            }


            // Not found
            if (oFoundPlace == null) {
                // A place with no match is appended as a new description with zero flags and empty
                // strings; its num comes from seatNum, e.g. "12" gives 12.
                var parsedNum = -1
                try {
                    parsedNum = Integer.parseInt(place.seatNum)
                } catch (e: NumberFormatException) {
                    LogCommonUtils.reportError(
                        "i",
                        "normalizeTrainSchemaInfo: failed to parse seat number: ${place.seatNum}"
                    )
                    // A non-numeric seatNum returns info as it came in, so replacements and
                    // additions from earlier places in this call are not applied.
                    return info
                }

                var oNewDesc =
                    EswsTicketPlacesDescInfo(parsedNum, 0, 0, place.compoundPlace, place.compoundPlace, place.vehicleNum, "", "")
                (oNewDesc as EswsTicketPlacesDescInfo?)!!.toString()
                oUpdateList.add(oNewDesc)
            }

        }

        // Assign back - closed list
        info.placeDescs = ImmutableList.copyOf(oUpdateList)

        // Returns the same instance it was given, now holding an immutable copy of the merged
        // list.
        return info;
    }


    /**
     * Creates a train schema request for the first premium place.
     *
     * @param wrapper data source.
     * @return request, or null if there is none.
     */
    @JvmStatic
    fun createTrainSchemaRequest(wrapper: TicketPlacesWrapper?): TicketTrainSchemaRequest? {
        // Only a non-empty wrapper flagged isBack can yield a request; the first premium place
        // supplies ticketId, isStanding and sequence, and the wrapper itself is passed along.
        if (wrapper != null && !wrapper!!.places.isEmpty() && wrapper!!.isBack) {
            for (place in wrapper!!.places) {
                if (place.isPremium) {
                    return TicketTrainSchemaRequest(
                        place.ticketId, place.isStanding, place.sequence, wrapper
                    )
                }
            }
        }
        return null

    }


    /**
     * Writes a cache file in a background thread (DispatchRunnable kind 24: "~tmp" first, then renamed).
     */
    @JvmStatic
    fun readCacheInBackground(context: Context, cache: FileUtils.VersionedFile, listener: DataStreamable?) {
        // Each call starts a new thread and returns without waiting for it.
        val thread = Thread(
            DispatchRunnable(context, cache, listener, 24, false)
        )
        thread.start()
    }

    @JvmStatic
    fun readCacheFile(context: Context, cache: FileUtils.VersionedFile, listener: DataStreamable?) {

        // Other code synchronizing on the same lock waits until this read finishes.
        synchronized(cache.lock) {
            var offile: String = cache.fileName
            // Stream still to be closed when leaving
            var APIDataInputStream: ApiDataInputStreamWrp? = null

            try {
                try {
                    // Fall back to the temporary file when the main one is missing
                    if (!context.getFileStreamPath(offile).exists()) {
                        offile = offile + "~tmp"
                        // With neither the main name nor its "~tmp" sibling present, the listener
                        // is initialised instead of given data.
                        if (!context.getFileStreamPath(offile).exists()) {
                            listener!!.init()
                            return
                        }
                    }
                    val stream = ApiDataInputStreamWrp(
                        DataInputStream(
                            BufferedInputStream(
                                context.openFileInput(
                                    offile
                                )
                            )
                        ), cache, cache.customFlags
                    )
                    // Stored outside so the finally block closes it on every exit, including after
                    // readData returns; the listener must not keep the stream.
                    APIDataInputStream = stream

                    // An unaccepted data version initialises the listener and deletes the file
                    // that was opened, which may be the "~tmp" one.
                    if (cache.canReadFile(stream.dataVersion)) {
                        listener!!.readData(stream)
                        return
                    }
                    listener!!.init()
                    stream.close()
                    // Cleared after the explicit close so the finally block does not close it
                    // again.
                    APIDataInputStream = null

                    // Unreadable data version
                    context.deleteFile(offile)
                } catch (ex: Exception) {
                    // Any failure while opening or reading is logged and ends in listener.init().
                    Log.e("i", "Exception while reading $offile", ex)
                    listener!!.init()
                }
            } finally {
                APIDataInputStream?.close()
            }

        }

    }


}
