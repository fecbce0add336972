/*
 * Receives the result of requesting an OTP code for OtpActivity: success only hides the loader so
 * the code can be entered, and failure also shows Auth0's description. Both run on the UI thread
 * because the callback may arrive elsewhere.
 */
package fr.belneria.screens.auth

import android.widget.Toast

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.AuthenticationCallback

class OtpPasswordlessCodeCallback(private val activity: OtpActivity) : AuthenticationCallback<Void>  {
    /**
     * The Void payload carries no data; success only means the code was requested.
     */
    override fun onSuccess(payload: Void?) {
        activity.runOnUiThread {
            activity.loader.dismiss()
        }
    }

    override fun onFailure(error: AuthenticationException?) {
        activity.runOnUiThread {
            activity.loader.dismiss()
            Toast.makeText(
                activity.applicationContext,
                error!!.description.toString(),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
