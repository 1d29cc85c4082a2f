package cz.aldetor.cpsk.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import app.callback.CallbackRegistry
import app.callback.RequestCodes
import app.concurrent.TaskDispatcher
import app.crash.CrashGuard
import app.sdk.AppContextProvider
import app.sdk.SdkException
import app.ui.ViewHelpers
import app.util2.AccessTokenState
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.a_2
import com.facebook.login.p_2
import com.facebook.login.w_2
import com.facebook.login.x_2
import com.facebook.login.y_2
import com.facebook.login.z
import cz.aldetor.cpsk.esws.EswsCustomer
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays
import java.util.UUID

/**
 * Each button gets its own listener, and action picks the branch. Any value not among the
 * companion constants falls through to the e-mail and password login.
 */
class LoginClickListener(val activity: LoginActivity, val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            DO_LOGIN_FACEBOOK -> {
                ViewHelpers.hideKeyboard(activity, activity.btnLoginFacebook)
                ViewHelpers.resumeAds(WebView(activity), activity)

                val manager = z.a()

                // Any permission flagged by x_2.a aborts the click with SdkException before a
                // request is built or a callback is registered.
                val permissions = Arrays.asList("public_profile", "email")
                for (i in permissions) {
                    if (x_2.a(i)) {
                        throw SdkException("Cannot pass a publish or manage permission (" + i + ") to a request for read authorization")
                    }
                }
                val it = TaskDispatcher(permissions, 5)
                Log.w(z.g_2, "You're calling logging in Facebook with an activity supports androidx activity result APIs. Please follow our document to upgrade to new APIs to avoid overriding onActivityResult().")
                val codeVerifier = it.tertiary as String
                // This starts as the verifier itself. If hashing throws, the request sends the
                // verifier with PLAIN, so challenge and method always match.
                var codeChallenge: String? = codeVerifier
                var codeChallengeMethod = a_2.S256
                try {
                    codeChallenge = com.bumptech.glide.d.f(codeVerifier, codeChallengeMethod)
                } catch (ex: SdkException) {
                    // fall back to sending the verifier itself
                    codeChallengeMethod = a_2.PLAIN
                }
                val loginBehavior = manager.a
                val defaultAudience = manager.b
                // A fresh id for every click. The same value goes into the request and the
                // start-event bundle, which ties the logged event to this attempt.
                val authId = UUID.randomUUID().toString()
                val request = LoginClient.Request(loginBehavior, it.primary.toSet(), defaultAudience,
                        AppContextProvider.getAppId(), authId,
                        manager.d_2,
                        it.secondary as String?,
                        codeVerifier,
                        codeChallenge,
                        codeChallengeMethod)
                // Logged as isReauthorize in the start event.
                request.f = AccessTokenState.isCurrentTokenActive()
                request.k = null
                request.l = false
                request.n = false
                request.p = false

                val logger = y_2.a.c(activity)
                if (logger != null) {
                    // request.n was set to false just above, so the event name is always
                    // fb_mobile_login_start here.
                    val eventName = if (request.n) "foa_mobile_login_start" else "fb_mobile_login_start"
                    // Logging is skipped while CrashGuard reports this logger as crashing. Any
                    // throwable from logging goes to CrashGuard, so it never stops the login from
                    // starting.
                    if (!CrashGuard.isCrashing(logger)) {
                        try {
                            val bundle = y_2.b(authId)
                            try {
                                val params = JSONObject()
                                params.put("login_behavior", loginBehavior.toString())
                                params.put("request_code", RequestCodes.Login.toRequestCode())
                                params.put("permissions", TextUtils.join(",", request.b))
                                params.put("default_audience", defaultAudience.toString())
                                params.put("isReauthorize", request.f)
                                val facebookVersion = logger.c
                                if (facebookVersion != null) {
                                    params.put("facebookVersion", facebookVersion)
                                }
                                val targetApp = request.m
                                if (targetApp != null) {
                                    params.put("target_app", targetApp.toString())
                                }
                                bundle.putString("6_extras", params.toString())
                            } catch (ex: JSONException) {
                                // extras are optional, the event is logged without them
                            }
                            logger.b.a(bundle, eventName)
                        } catch (ex: Throwable) {
                            CrashGuard.handleThrowable(logger, ex)
                        }
                    }
                }

                // The same request code is used for the callback registration and for
                // startActivityForResult, so the result reaches that callback.
                val h = RequestCodes.Login
                val requestCode = h.toRequestCode()
                val d = w_2(manager)
                // Only the first callback for this request code is kept. A later click leaves the
                // existing entry in place instead of replacing it.
                synchronized(CallbackRegistry.lock) {
                    val callbacks = CallbackRegistry.callbacks
                    if (!callbacks.containsKey(requestCode)) {
                        callbacks.put(requestCode, d)
                    }
                }
                val f = Intent()
                f.setClass(AppContextProvider.getContext(), FacebookActivity::class.java)
                f.action = request.a.toString()
                val extras = Bundle()
                extras.putParcelable("request", request)
                f.putExtra("com.facebook.LoginFragment:Request", extras)

                // Checks that the intent resolves, meaning FacebookActivity is declared. On a
                // successful start the return skips the failure path.
                if (AppContextProvider.getContext().packageManager.resolveActivity(f, 0) != null) {
                    try {
                        activity.startActivityForResult(f, h.toRequestCode())
                        return
                    } catch (ex: ActivityNotFoundException) {
                        // reported below as a failed login attempt
                    }
                }
                // Reached when the activity cannot be resolved or started. The failure is passed
                // to z.b with ERROR first, then thrown.
                val error = SdkException("Log in attempt failed: FacebookActivity could not be started. Please make sure you added FacebookActivity to the AndroidManifest.")
                z.b(activity, p_2.ERROR, null, error, false, request)
                throw error
            }

            DO_LOGIN_BY_GPLUS -> {
                ViewHelpers.hideKeyboard(activity, activity.btnLoginGoogle)
                val signInIntent = activity.googleSignInClient.signInIntent
                // The result comes back to the activity under request code 9001, and whatever
                // handles it must compare against the same number.
                activity.startActivityForResult(signInIntent, 9001)
            }

            DO_LOGIN_NO_ACCOUNT -> {
                ViewHelpers.hideKeyboard(activity, activity.noAccountView)
                activity.session.analyticsTracker.logAction("Login", "Login", "OnTap:Action", "NoAccount")
                activity.startActivity(Intent(v.context, RegistrationActivity::class.java))
            }

            DO_LOGIN_ERROR_CLEAR_LOGIN -> activity.etEmail.setText("")
            DO_LOGIN_ERROR_CLEAR_PASSWORD -> activity.etPassword.setText("")
            else -> {
                // login with e-mail and password
                activity.swipeRefreshLayout.setRefreshing(true)
                // Blocks all touches on the window while the login runs, so the fields and buttons
                // cannot be used meanwhile.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                activity.cancelLoginTasks()

                // If a message is pending, it is sent together with the credentials under
                // TASK_LOGIN_WITH_BASKET instead of a plain TASK_LOGIN.
                if (activity.session.pendingMessage == null) {
                    val objIds = EswsCustomer.EswsLoginParam(activity.etEmail.text.toString(), activity.etPassword.text.toString())
                    activity.getTaskFragment().executeTask("TASK_LOGIN", objIds, null, true, null)
                } else {
                    val objIds = EswsCustomer.EswsLoginWithBasketParam(activity.etEmail.text.toString(), activity.etPassword.text.toString(), activity.session.pendingMessage)
                    activity.getTaskFragment().executeTask("TASK_LOGIN_WITH_BASKET", objIds, null, true, null)
                }
                activity.session.analyticsTracker.logAction("Login", "Login", "OnTap:Action", "IdosAccountLogin")
            }
        }
    }

    companion object {
        private const val DO_LOGIN_FACEBOOK = 0
        private const val DO_LOGIN_BY_GPLUS = 1
        private const val DO_LOGIN_NO_ACCOUNT = 2
        private const val DO_LOGIN_ERROR_CLEAR_LOGIN = 3
        private const val DO_LOGIN_ERROR_CLEAR_PASSWORD = 4
    }
}
