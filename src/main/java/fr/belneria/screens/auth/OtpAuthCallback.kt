/*
 * Handles the Auth0 result of an OTP login for OtpActivity. On success it stores the credentials
 * and ID token, looks up the driver by phone number in the UAM API, then branches: no match shows
 * a toast; a login history with two users for the id opens the multi-user dialog; otherwise it
 * resets local data, saves the user, records the login time, and either opens MainActivity from
 * the first stored reading or calls getProducts. The loader is dismissed in every outcome except
 * the getProducts branch.
 */
package fr.belneria.screens.auth

import android.content.Intent
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.AuthenticationCallback
import com.auth0.android.result.Credentials

import fr.belneria.StradaApp
import fr.belneria.models.LectureHistory
import fr.belneria.models.LoginHistory
import fr.belneria.models.User
import fr.belneria.network.UAMApi
import fr.belneria.screens.home.MainActivity
import fr.belneria.utils.RealmManager
import fr.belneria.utils.SharedPreferencesUtils

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Calendar
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OtpAuthCallback(private val activity: OtpActivity) : AuthenticationCallback<Credentials> {
    override fun onSuccess(payload: Credentials) {
        // The Auth0 callback may arrive off the main thread, so UI work and the coroutine launch
        // are moved onto it.
        activity.runOnUiThread {
            activity.manager.saveCredentials(payload)
            SharedPreferencesUtils.setIdToken(payload.idToken)
            activity.initStradaApi()
            // The coroutine belongs to the activity's lifecycleScope and is cancelled if the
            // activity is destroyed.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                try {
                    val idToken = payload.idToken
                    val apiUAM = UAMApi.create()

                    // The plus sign is stripped, e.g. "+33612345678" becomes "33612345678", and
                    // the ID token is sent as a Bearer value.
                    val response = apiUAM.getListDrivers(
                        activity.numTelephone.replace("+", ""),
                        "Bearer $idToken"
                    )
                    // Only exactly 200 continues; any other status, e.g. 401, shows just the
                    // number in a toast.
                    if (response.code() == 200) {
                        response.body()!!.let {
                            if (it.items!!.isNotEmpty()) {
                                // A missing email becomes "" so the User built below receives a
                                // non-null value.
                                if (it.items!![0]?.email == null) {
                                    it.items!![0]?.email = ""
                                }
                                SharedPreferencesUtils.setLastMethodeConnexionIsEmail(true)
                                /** check if exist two users*/
                                RealmManager.open()
                                // When RealmManager reports two users in the login history for
                                // this id, the choice goes to showDialogMultiUsers and no local
                                // data is reset.
                                if (RealmManager.isAppLoginHistoryContainTwoUsers(it.items!![0]?.id)) {
                        activity.loader.dismiss()
                                    activity.showDialogMultiUsers(idToken!!, it.items!![0])
                                } else {
                                    // Realm data, the cached user and the scanned flag are cleared
                                    // before the new user is saved.
                                    RealmManager.clear()
                                    StradaApp.getInstance()?.clearUser()
                                    SharedPreferencesUtils.setSCANNEDInFirstTime(false)
                                    StradaApp.getInstance()!!.saveUser(
                                        User(
                                            it.items!![0]?.id!!, it.items!![0]?.email!!,
                                            activity.numTelephone
                                        )
                                    )
                                    /** Check if activated with lecture data*/
                                    val results =
                                        RealmManager.loadHistoryByUser(it.items!![0]?.id)
                                    val localList: MutableList<LectureHistory> = ArrayList()
                                    localList.addAll(results)
                                    // Ordering follows LectureHistory's own compareTo, and
                                    // localList[0] is the first in that order.
                                    Collections.sort(localList)
                                    /** save the last connexion user in data base*/
                                    val calendar = Calendar.getInstance()
                                    // Records this login with the current epoch time in
                                    // milliseconds.
                                    val connexion = LoginHistory(
                                        it.items!![0]?.id,
                                        calendar.timeInMillis
                                    )
                                    RealmManager.saveLoginHistory(connexion)

                                    /** Check if activated with lecture data*/
                                    if (localList.size>0) {
                                        // With at least one stored reading the user counts as
                                        // logged in, and the first reading's file is read.
                                        SharedPreferencesUtils.setLoggedIn(true)
                                        SharedPreferencesUtils.setSeSevenierDeMoi(true)
                                        val file =
                                            File(localList[0].file)

                                        //create a file Input Stream to read file
                                        val inputStream: InputStream = FileInputStream(file)
                                        // use closes the stream even if readBytes throws, and the
                                        // whole file is loaded into memory.
                                        activity.readFile(inputStream.use { it.readBytes() })
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TASK together with NEW_TASK empties the back
                                        // stack, so Back from MainActivity does not return to the
                                        // login screens.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        activity.startActivity(intent)
                        activity.loader.dismiss()
                                        activity.finish()
                                    } else {
                                        // With no stored readings, control passes to getProducts
                                        // and the loader is not dismissed here.
                                        activity.getProducts(idToken!!, it.items!![0])
                                    }
                                }
                            } else {
                        activity.loader.dismiss()
                                Toast.makeText(
                                    activity,
                                    "utilisateur n'est pas inscrit dans UAM",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        /** response <> 200*/
                        activity.loader.dismiss()
                        Toast.makeText(
                            activity,
                            response.code().toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    // Any exception in the block, including network or file errors, lands here;
                    // e.message may be null, which gives an empty toast.
                    activity.loader.dismiss()
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onFailure(error: AuthenticationException) {
        activity.runOnUiThread {
            // On authentication failure the loader is hidden and Auth0's error description is
            // shown.
            activity.loader.dismiss()
            Toast.makeText(
                activity.applicationContext,
                error.description.toString(),
                Toast.LENGTH_LONG
            ).show()
        }

    }
}
