/*
 * Handles an API response for a batch of pending callbacks. When the response has no error and its
 * JSON has "success" true, the key of every callback in arrayList is removed from
 * CallbackDispatcher. Mode 0 is skipped while CrashGuard reports ReportSender as crashing, and it
 * hands other throwables to CrashGuard. Any other mode runs the same steps without that gate,
 * catching only JSONException. A missing or non-boolean "success" makes getBoolean throw
 * JSONException, which is ignored, so the callbacks stay registered.
 */
package app.anr

import app.crash.CrashGuard
import app.login.CallbackDispatcher
import app.login.PendingCallback
import app.network.ApiResponse
import app.network.GraphRequestCallback
import org.json.JSONException

class ResponseListenerImpl(
    val arrayList: List<PendingCallback>,
    val countGreaterThanCount2: Int
) : GraphRequestCallback {
    override fun onResponse(response: ApiResponse) {
        // The value 0 selects the CrashGuard-wrapped path, and any other value selects the
        // unguarded one.
        when (countGreaterThanCount2) {
            0 -> {
                if (!CrashGuard.isObjectCrashing(ReportSender::class.java)) {
                    try {
                        if (response.error == null) {
                            val jSONObject = response.jsonObject
                            if (jSONObject != null) {
                                if (jSONObject.getBoolean("success")) {
                                    arrayList.forEach {
                                        CallbackDispatcher.remove(it.key)
                                    }
                                }
                            }
                        }
                    } catch (_: JSONException) {

                    } catch (th: Throwable) {
                        CrashGuard.handleThrowable(ReportSender::class.java, th)
                    }
                }
            }
            else -> {
                try {
                    if (response.error == null) {
                        val jSONObject2 = response.jsonObject
                        if (jSONObject2 != null) {
                            if (jSONObject2.getBoolean("success")) {
                                arrayList.forEach {
                                    CallbackDispatcher.remove(it.key)
                                }
                            }
                        }
                    }
                } catch (_: JSONException) {

                }
            }
        }
    }
}
