/*
 * Reads and writes settings in the private strada_preferences file, reached through the
 * application instance on every access. Getters supply defaults for missing keys, and writes go
 * through apply.
 */
package fr.belneria.utils

import android.content.Context
import fr.belneria.StradaApp

/** The app's settings and session flags, in the application's SharedPreferences. */
object SharedPreferencesUtils {

    /**
     * Looked up anew on each use; a missing application instance throws at the !!.
     */
    private val preferences
        get() = StradaApp.getInstance()!!.getSharedPreferences("strada_preferences", Context.MODE_PRIVATE)

    /**
     * apply stores the value in memory at once and writes it to disk in the background, so a
     * following read already sees it.
     */
    private fun put(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    private fun put(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getIdToken(): String? = preferences.getString("id_token", null)

    fun setIdToken(idToken: String?) = put("id_token", idToken)

    fun setLastMethodeConnexionIsEmail(isEmail: Boolean) = put("last_methode_connexion_is_email", isEmail)

    fun setSCANNEDInFirstTime(scanned: Boolean) = put("scanned_in_first_time", scanned)

    fun isLoggedIn() = preferences.getBoolean("logged_in", false)

    fun setLoggedIn(loggedIn: Boolean) = put("logged_in", loggedIn)

    fun setSeSevenierDeMoi(remember: Boolean) = put("se_souvenir_de_moi", remember)

    /**
     * Logging is on unless turned off.
     */
    fun isLoggingEnabled() = preferences.getBoolean("logging_enabled", true)

    /**
     * Constant, not stored; the reading names its files with this extension.
     */
    fun getFileType() = "DDD"

    fun getNightStart() = preferences.getString("night_start", "21:00")

    fun setNightStart(time: String) = put("night_start", time)

    fun getNightEnd() = preferences.getString("night_end", "06:00")

    fun setNightend(time: String) = put("night_end", time)

    fun isPopupShowDispatcherFile() = preferences.getBoolean("popup_show_dispatcher_file", true)

    fun setPopupShowDispatcherFile(show: Boolean) = put("popup_show_dispatcher_file", show)

    fun isTimeModeHHMM() = preferences.getBoolean("time_mode_hhmm", true)

    fun setTimeModeHHMM(hhmm: Boolean) = put("time_mode_hhmm", hhmm)

    fun getLanguage() = preferences.getString("language", "fr")!!
}
