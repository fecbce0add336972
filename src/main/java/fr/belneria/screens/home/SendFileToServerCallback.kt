/*
 * Once credentials arrive, onSuccess builds a JSON body from the checksum, data and file name,
 * sends it through the activity's Webservices and branches on the HTTP result. Each outcome
 * appends to activity.log, rewrites that log under activity.uniqueId in the database and shows a
 * toast. A 200 also records the download time, may rewrite the card file, marks the lecture
 * history as sent and returns to MainActivity. The activity is the shared state for all of this,
 * so its api, loader, log and databaseRef must be ready before the callback fires.
 */
package fr.belneria.screens.home

import android.content.Intent
import android.widget.Toast
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import fr.belneria.R
import fr.belneria.models.LectureHistory
import fr.belneria.network.Webservices
import fr.belneria.utils.RealmManager
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Auth0 credentials callback that uploads the file with the ID token as a Bearer header.
 */
internal class SendFileToServerCallback(
    private val activity: ReaderActivityKotlin,
    private val hashStrFile: String,
    private val strFile: String,
    private val nameFile: String,
    private val lectureHistory: LectureHistory
) :
    BaseCallback<Credentials, CredentialsManagerException> {
    override fun onSuccess(credentials: Credentials?) {
        // credentials is asserted non-null, so a null success value throws here before any request
        // is sent.
        val authorization = "Bearer ${credentials!!.idToken}"

        val fileUploaded = com.google.gson.JsonObject()
        fileUploaded.addProperty("checksum", hashStrFile)
        fileUploaded.addProperty("data", strFile)
        fileUploaded.addProperty("fileName", nameFile)
        // If api is still null, this throws and nothing is uploaded or logged.
        val webservices: Webservices = activity.api!!

        val call: Call<ResponseBody> =
            webservices.fileSending(
                fileUploaded,authorization
            )
        // enqueue sends the request asynchronously, and Retrofit on Android delivers onResponse or
        // onFailure on the main thread by default, so the toasts and dismiss calls below touch the
        // UI directly.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // The raw code is stored before branching, so the saved log records it for every
                // HTTP response, errors included.
                activity.log.responseCodeTFD = response.code().toString()
                // TFD Log
                activity.databaseRef.child(activity.uniqueId).setValue(activity.log)

                // The loader is closed for every HTTP response, before the code is checked.
                activity.loader.dismiss()
                val responseCode = response.code()
                // 428: Precondition Required
                    if (response.code() == 200) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.le_fichier_est_envoye_avec_succes),
                            Toast.LENGTH_LONG
                        ).show()
                        if (activity.dialogConfirmationEnvoie != null) activity.dialogConfirmationEnvoie!!.dismiss()
                        // set downloading
                        val dateDebutTelechargement = Calendar.getInstance(
                            TimeZone.getTimeZone("UTC")
                        )
                        // Integer division turns milliseconds into whole seconds, e.g.
                        // 1700000000123 becomes 1700000000.
                        val currentTimeStamp = dateDebutTelechargement.timeInMillis / 1000
                        // Its boolean result gates the Realm and card-file updates below; PowerOff
                        // runs whatever that result is.
                        val setDownload = activity.SetDownloadTime(currentTimeStamp)
                        activity.PowerOff()
                        activity.log.messages.add("Fichier envoyé avec succès")
                        // Log TFD
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                        // sendMessages holds a short status line and messages holds the readable
                        // text; each append is followed by a full setValue of the log.
                        activity.log.sendMessages.add("success: " + responseCode + "  " + Date().toString())
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)

                        // Only when SetDownloadTime returned true does Realm get the UTC start
                        // time as Date.toString() text and the card file get rewritten.
                        if (setDownload) {
                            RealmManager.updateCardDownload(dateDebutTelechargement.time.toString())

                            val date = activity.dateTimeToHexa
                            // Characters 1750 to 1757 of resultData are replaced by
                            // dateTimeToHexa, so resultData must be non-null and at least 1758
                            // characters long or substring throws.
                            activity.createUpdateFile(
                                nameFile,
                                activity.resultData!!.substring(0, 1750) + date
                                    + activity.resultData!!.substring(1758)
                            )
                        }

                        // The history is marked as sent and saved only on a 200; the other
                        // branches leave it as it was.
                        lectureHistory.sentedToTFD = true
                        RealmManager.saveOrUpdateHistory(lectureHistory)
                        // Navigation and finish() come after every log write and save, so those
                        // still run against a live activity.
                        activity.startActivity(
                            Intent(
                                activity,
                                MainActivity::class.java
                            )
                        )
                        activity.finish()

                    } else if (response.code() == 428) {
                        // On a 428 the screen and the confirmation dialog stay open, and neither
                        // the download time nor the history changes.
                        activity.log.messages.add("Fichier non envoyé : Condition préalable requise: conducteur non associé")

                        // Log TFD
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                        activity.log.sendMessages.add("fail: $responseCode ${Date()}")
                        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)

                        //Toast
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.Precondition_Required_no_associated_driver),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Any other status ends up here, e.g. a 500 shows the server connection
                        // error text filled with 500; the try drops exceptions from the logging,
                        // formatting or toast.
                        try {
                            // log
                            activity.log.messages.add("Fichier non envoyé : Ereure inconnue ")
                            activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                            activity.log.sendMessages.add("fail: unknown " + Date().toString())
                            activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                            // Toast
                            val erreurConnexion = String.format(
                                activity.resources.getString(R.string.Erreur_de_connexion_au_serveur),
                                responseCode.toString()
                            )
                            Toast.makeText(
                                activity,
                                erreurConnexion,
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (ex: java.lang.Exception) {
                        }
                    }
            }

            // This runs when no HTTP response is received, so responseCodeTFD keeps its previous
            // value; a null t.message shows up as the text null in both entries.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                activity.log.messages.add("Fichier non envoyer : " + t.message)
                activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                activity.log.sendMessages.add("fail : " + t.message + "  " + Date().toString())
                activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
                // hide loader
                activity.loader.dismiss()
                // toast
                Toast.makeText(
                    activity,
                    activity.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                    Toast.LENGTH_LONG
                ).show()
            }
        })

    }

    /**
     * Reached when the credentials manager cannot supply credentials, so no upload is attempted.
     */
    override fun onFailure(error: CredentialsManagerException?) {
        activity.log.messages.add(error.toString())
        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)

        // Like every path above, each log append is followed by a full database write of the log.
        activity.log.sendMessages.add("fail:" + error!!.message + " " + Date().toString())
        activity.databaseRef.child(activity.uniqueId).setValue(activity.log)
        // The toast and the loader dismissal are posted to the main thread, whichever thread
        // delivered this callback.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show()
            activity.loader.dismiss()
        }
    }
}
