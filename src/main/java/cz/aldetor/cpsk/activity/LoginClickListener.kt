/*
 * Routes taps on the login screen to one of several actions, fixed by the action code given when
 * the listener is built. Codes 0 to 4 select Facebook login, Google sign-in, registration, or
 * clearing the e-mail or password field. Any other code runs the e-mail and password login. That
 * path disables touches on the window, shows the refresh spinner and queues a login task on the
 * activity's task fragment. The listener works through fields and helpers that the activity
 * exposes, so those must be set up before the first tap.
 */
package cz.aldetor.cpsk.activity

import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import app.ui.ViewHelpers
import com.facebook.login.LoginManager
import cz.aldetor.cpsk.esws.EswsCustomer

/**
 * One instance serves one action; the same class is attached to several views, each with its own
 * code.
 */
class LoginClickListener(val activity: LoginActivity, val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            DO_LOGIN_FACEBOOK -> {
                ViewHelpers.hideKeyboard(activity, activity.btnLoginFacebook)
                // A throwaway WebView built from the activity is passed to resumeAds; it is not
                // kept after this call.
                ViewHelpers.resumeAds(WebView(activity), activity)

                // The login result comes back through the activity's CallbackManager to its
                // ExternalLoginCallback.
                LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
            }

            DO_LOGIN_BY_GPLUS -> {
                ViewHelpers.hideKeyboard(activity, activity.btnLoginGoogle)
                val signInIntent = activity.googleSignInClient.signInIntent
                // The sign-in result arrives in the activity's onActivityResult with this request
                // code, so the handler there must check for the same value.
                activity.startActivityForResult(signInIntent, 9001)
            }

            DO_LOGIN_NO_ACCOUNT -> {
                ViewHelpers.hideKeyboard(activity, activity.noAccountView)
                activity.session.analyticsTracker.logAction("Login", "Login", "OnTap:Action", "NoAccount")
                activity.startActivity(Intent(v.context, RegistrationActivity::class.java))
            }

            // Only the text is cleared; focus and any error state on the field stay as they are.
            DO_LOGIN_ERROR_CLEAR_LOGIN -> activity.etEmail.setText("")
            DO_LOGIN_ERROR_CLEAR_PASSWORD -> activity.etPassword.setText("")
            else -> {
                // login with e-mail and password
                activity.swipeRefreshLayout.setRefreshing(true)
                // From here the whole window ignores touches, and nothing in this method clears
                // the flag, so input stays blocked until other code clears it.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                activity.cancelLoginTasks()

                // The presence of a pending message picks the task. With null, only the e-mail and
                // password are sent as TASK_LOGIN. Otherwise that message travels with them as
                // TASK_LOGIN_WITH_BASKET.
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
