/*
 * Second sign-in step. onCreate requests an SMS code for the number passed by AuthActivity. The
 * validate button sends that number with the typed code, and each answer goes to its own callback
 * object. After sign-in, startSession, showDialogMultiUsers and getProducts decide where to go: a
 * driver with earlier readings gets the newest card file restored and goes home, while a new
 * driver loads the product list and is sent to a first card scan. One loader is shared by every
 * step.
 */
package fr.belneria.screens.auth

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.PasswordlessType
import com.auth0.android.authentication.storage.CredentialsManager
import fr.belneria.R
import fr.belneria.StradaApp
import fr.belneria.models.DriverItem
import fr.belneria.models.LoginHistory
import fr.belneria.models.User
import fr.belneria.models.stripe.ResponseGetProductsAndPrice
import fr.belneria.network.StradaApi
import fr.belneria.network.StradaApiFactory
import fr.belneria.screens.home.MainActivity
import fr.belneria.screens.home.ReaderActivityKotlin
import fr.belneria.utils.CardFile
import fr.belneria.utils.RealmManager
import fr.belneria.utils.SharedPreferencesUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/** Asks the sign-in service for an SMS code and checks the code the driver types. */
class OtpActivity : AppCompatActivity() {

    lateinit var manager: CredentialsManager
    lateinit var loader: Dialog
    var numTelephone = ""
    /**
     * Stays null until initStradaApi runs; getProducts dereferences it with !!, so initStradaApi
     * must be called first.
     */
    var stradaApi: StradaApi? = null
    /**
     * Filled from the product list answer; a null body leaves it empty.
     */
    var products: List<ResponseGetProductsAndPrice> = emptyList()
    private lateinit var authentication: AuthenticationAPIClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        // A missing extra gives an empty number, which is still sent when requesting a code.
        numTelephone = intent.getStringExtra("numTelephone") ?: ""
        findViewById<TextView>(R.id.txtPhone).text = numTelephone
        authentication = StradaApp.getInstance()!!.authenticationClient()
        manager = StradaApp.getInstance()!!.credentialsManager()
        // Not cancelable, so it stays on screen until code dismisses it.
        loader = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading))
            setCancelable(false)
        }
        loader.show()
        authentication.passwordlessWithSMS(numTelephone, PasswordlessType.CODE)
            .start(OtpPasswordlessCodeCallback(this))
        findViewById<Button>(R.id.btnValidateCode).setOnClickListener {
            val code = findViewById<EditText>(R.id.inputCode).text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(this, R.string.code_required, Toast.LENGTH_LONG).show()
            } else {
                loader.show()
                authentication.loginWithPhoneNumber(numTelephone, code).start(OtpAuthCallback(this))
            }
        }
    }

    fun initStradaApi() {
        stradaApi = StradaApiFactory().create()
    }

    /** Another driver's data is on this phone: continuing erases it and signs this driver in. */
    fun showDialogMultiUsers(idToken: String, driver: DriverItem?) {
        AlertDialog.Builder(this)
            .setTitle(R.string.multi_users_title)
            .setMessage(R.string.multi_users_message)
            .setPositiveButton(R.string.continuer) { _, _ -> startSession(idToken, driver!!) }
            .setNegativeButton(R.string.annuler) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** What OtpAuthCallback does for a single driver: new session, then history or products. */
    private fun startSession(idToken: String, driver: DriverItem) {
        loader.show()
        // Clearing comes before saveUser, so the stored user is only ever the new driver.
        RealmManager.clear()
        StradaApp.getInstance()?.clearUser()
        SharedPreferencesUtils.setSCANNEDInFirstTime(false)
        // The driver id must be non-null. A missing email is stored as "", and the phone saved is
        // the number typed here, not the server's phoneNumber.
        StradaApp.getInstance()!!.saveUser(User(driver.id!!, driver.email ?: "", numTelephone))
        // sorted() uses LectureHistory.compareTo, newest first, so history[0] is the latest
        // reading.
        val history = RealmManager.loadHistoryByUser(driver.id).sorted()
        RealmManager.saveLoginHistory(LoginHistory(driver.id, System.currentTimeMillis()))
        if (history.isNotEmpty()) {
            SharedPreferencesUtils.setLoggedIn(true)
            SharedPreferencesUtils.setSeSevenierDeMoi(true)
            // The stored path must still exist, since readBytes throws when the file is gone.
            readFile(File(history[0].file).readBytes())
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            loader.dismiss()
            finish()
        } else {
            getProducts(idToken, driver)
        }
    }

    /** Restores the card data of a card file read before. */
    fun readFile(bytes: ByteArray) {
        val cardFile = CardFile(bytes)
        // The card tables are cleared first so they hold only this file's data; a file without an
        // identification saves null.
        RealmManager.clearCard()
        RealmManager.saveCardIdentification(cardFile.identification?.getCardIdentification())
        RealmManager.saveCardDriverActivity(cardFile.cardDriverActivity())
        RealmManager.saveCardVehiclesUsed(cardFile.cardVehiclesUsed())
        RealmManager.saveCardDownload(cardFile.cardDownload())
    }

    /** Loads the subscription products, then opens the driver's first card scan. */
    fun getProducts(idToken: String, driver: DriverItem?) {
        stradaApi!!.getStripeProductsList().enqueue(object : Callback<List<ResponseGetProductsAndPrice>> {
            override fun onResponse(
                call: Call<List<ResponseGetProductsAndPrice>>,
                response: Response<List<ResponseGetProductsAndPrice>>
            ) {
                loader.dismiss()
                // Only 200 counts as success; any other code keeps the driver here, with a toast
                // showing that code.
                if (response.code() == 200) {
                    products = response.body().orEmpty()
                    SharedPreferencesUtils.setLoggedIn(true)
                    // ReaderActivityKotlin reads this extra into its own scanMode.
                    startActivity(Intent(this@OtpActivity, ReaderActivityKotlin::class.java).putExtra("scanMode", true))
                    finish()
                } else {
                    Toast.makeText(
                        this@OtpActivity,
                        getString(R.string.Erreur_de_connexion_au_serveur, response.code().toString()),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<List<ResponseGetProductsAndPrice>>, t: Throwable) {
                // Reached when no HTTP answer was received or it could not be handled.
                loader.dismiss()
                Toast.makeText(this@OtpActivity, R.string.verifier_votre_connexion_internet_et_réessayer, Toast.LENGTH_LONG).show()
            }
        })
    }
}
