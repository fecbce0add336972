/*
 * Entry screen for users who are not signed in: it shows a swipeable pager with an indicator,
 * opens AuthActivity on sign-in, and on sign-up shows a dialog that links to another app's store
 * page. When started with the Constants.EXIT extra set to true, it finishes as soon as it is
 * created.
 */
package fr.belneria.screens.auth

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import fr.belneria.R
import fr.belneria.utils.Constants

import kotlinx.android.synthetic.main.activity_authentification.*
import kotlinx.android.synthetic.main.dialog_redirect_vers_qth_driver.*

class AuthentificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentification)
        // finish() only schedules destruction, so the rest of onCreate still runs afterwards.
        checkIfCloseAppTrue()
        val adapter = ViewPagerAdapter(this)
        viewPage.adapter = adapter
        indicator.setViewPager(viewPage)
        btnSignIn.setOnClickListener {
            val intent = Intent(this, AuthActivity::class.java)
            startActivity(intent)
        }

        btnSignUp.setOnClickListener {
            showDialogAlertRedirectVerrsQthDriver()
        }
    }

    private fun checkIfCloseAppTrue() {
        // Defaults to false when the extra is absent.
        if (intent.getBooleanExtra(Constants.EXIT, false)) {
            finish()
        }
    }

    private fun showDialogAlertRedirectVerrsQthDriver() {
        val dialogAlert = Dialog(this)
        // hide the default title of the Dialog
        dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The back key can cancel the dialog without following the link.
        dialogAlert.setCancelable(true)
        dialogAlert.setContentView(R.layout.dialog_redirect_vers_qth_driver)
        val window = dialogAlert.window
        // A transparent background lets the layout's own shape show instead of the default dialog
        // frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAlert.lblLinkPlayStore.setOnClickListener {
            // The market: URI is tried first; if no app can handle it, ActivityNotFoundException
            // is caught and the same listing is opened as a web page.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=fr.saw.qthdriver")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=fr.saw.qthdriver")
                    )
                )
            }

            // Runs after either attempt, so the dialog closes once a link was opened.
            dialogAlert.dismiss()
        }
        dialogAlert.show()
    }
}
