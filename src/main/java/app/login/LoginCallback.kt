/*
 * Routes the result of a Graph request to one of four handlers, picked by an integer fixed at
 * construction, and casts the untyped payload to whatever that handler expects. On success, two
 * handlers replay pending requests through CallbackDispatcher: one replays a single request and
 * the other replays a list. A third copies token fields into a TokenRefreshState that the caller
 * keeps. The last reads the user profile, stores it in the LoginActivity session, marks the screen
 * busy and starts an external login task. It shows an error dialog when the response has an error
 * or no user.
 */
package app.login

import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.activity.LoginActivity
import cz.aldetor.cpsk.common.CustomApplication
import cz.aldetor.cpsk.common.MultiCallback
import cz.aldetor.cpsk.esws.EswsCustomer
import app.adapter.TaggedDelegate
import app.log.AppLog
import app.log.TimeConstants
import app.request.PendingRequest
import app.graph.ApiResponse
import app.graph.GraphRequestCallback
import app.graph.TokenRefreshState

import org.json.JSONException

/**
 * Shared Graph request callback; [type] selects how [payload] is handled:
 * 0 and 1 dispatch pending requests on success, 2 stores refreshed token data,
 * any other value finishes a Facebook login.
 */
class LoginCallback(
    val payload: Any?,
    val type: Int,
) : GraphRequestCallback {

    /**
     * The payload must match the type. In the first three branches a mismatch makes the cast throw
     * ClassCastException, which nothing here catches; the final branch uses a safe cast instead.
     */
    override fun onCompleted(response: ApiResponse) {
        when (type) {
            0 -> {
                val pending = payload as PendingCallback
                try {
                    // Dispatch happens only with no error and a "success" value of true. A null
                    // body compares as null, so nothing is dispatched. A missing or non-boolean
                    // "success" makes getBoolean throw, and the catch below drops that silently.
                    if (response.error == null &&
                        response.body?.getBoolean("success") == true
                    ) {
                        CallbackDispatcher.dispatch(pending.request)
                    }
                } catch (_: JSONException) {
                }
            }

            1 -> {
                val pending = payload as ArrayList<PendingRequest>
                try {
                    if (response.error == null &&
                        response.body?.getBoolean("success") == true
                    ) {
                        // Requests are dispatched in list order, and an empty list dispatches
                        // nothing.
                        for (request in pending) {
                            CallbackDispatcher.dispatch(request.request)
                        }
                    }
                } catch (_: JSONException) {
                }
            }

            2 -> {
                val tokens = payload as TokenRefreshState
                // A null body leaves the token state untouched. Missing keys fall back to an empty
                // string or to zero, except graph_domain, which falls back to null.
                response.body?.let { body ->
                    tokens.accessToken = body.optString("access_token")
                    tokens.expiresAt = body.optInt("expires_at")
                    tokens.expiresIn = body.optInt("expires_in")
                    tokens.dataAccessExpirationTime = body.optLong("data_access_expiration_time")
                    tokens.graphDomain = body.optString("graph_domain", null)
                }
            }

            else -> {
                (payload as? MultiCallback)?.let { callback ->
                    val user = response.user
                    // This cast happens before the error check, so the error-dialog branch below
                    // can also reach the activity. A payload that is not a MultiCallback skips the
                    // whole branch without any effect.
                    val delegate = callback.payload as TaggedDelegate
                    if (response.error == null && user != null) {
                        // The e-mail field is optional in the profile response
                        var hasEmail = false
                        // getString throws for a missing key, so hasEmail stays false and the
                        // email below becomes the empty string.
                        try {
                            user.getString("email")
                            hasEmail = true
                        } catch (_: JSONException) {
                        }
                        // A missing first_name, last_name or id throws into the catch below. Steps
                        // that already ran, such as the profile update or the busy state, are not
                        // undone.
                        try {
                            val activity = delegate.target as LoginActivity
                            val email = if (hasEmail) user.getString("email") else ""
                            activity.session.user().updateProfile(
                                "",
                                3,
                                email,
                                user.getString("first_name"),
                                user.getString("last_name"),
                                "",
                                "",
                                TimeConstants.EPOCH,
                                false
                            )
                            activity.session.user().setEmail(email)
                            activity.savePassengerName(
                                user.getString("first_name"),
                                user.getString("last_name"),
                                email
                            )
                            // The refresh indicator and window flags are set before the task
                            // starts, so the screen shows work in progress while the login runs.
                            activity.swipeRefreshLayout.isRefreshing = true
                            activity.window.setFlags(16, 16)
                            activity.cancelLoginTasks()
                            // With no basket in the session, TASK_LOGIN_EXT runs with only the
                            // user's id. With a basket, TASK_LOGIN_EXT_WITH_BASKET passes that
                            // basket along as well.
                            if (activity.session.basket == null) {
                                activity.taskFragment.executeTask(
                                    "TASK_LOGIN_EXT",
                                    EswsCustomer.EswsLoginExtParam(3, user.getString("id")),
                                    null,
                                    true,
                                    null
                                )
                            } else {
                                activity.taskFragment.executeTask(
                                    "TASK_LOGIN_EXT_WITH_BASKET",
                                    EswsCustomer.EswsLoginExtWithBasketParam(
                                        3,
                                        user.getString("id"),
                                        activity.session.basket
                                    ),
                                    null,
                                    true,
                                    null
                                )
                            }
                            // This is logged only once a login task has been started without a
                            // JSON error.
                            activity.session.analyticsTracker.logAction(
                                "Login",
                                "Login",
                                "OnTap:Action",
                                "FacebookLogin"
                            )
                        } catch (e: JSONException) {
                            // A malformed profile is reported with its cause rather than shown to
                            // the user. The error dialog appears only for a response that has an
                            // error or no user.
                            AppLog.reportErrorWithCause(
                                "LoginActivity",
                                "Failed to handle Facebook login response",
                                e
                            )
                        }
                    } else {
                        (delegate.target as LoginActivity).dialogFragment.showError(
                            (delegate.target as LoginActivity).getString(R.string.login_ext_failed),
                            CustomApplication.getDialogBackgroundColor(),
                            CustomApplication.getDialogButtonColor(),
                            CustomApplication.getTextPrimaryColor(),
                            CustomApplication.getSecondaryColor()
                        )
                    }
                }
            }
        }
    }
}
