/*
 * Application object that keeps the signed-in driver and the card holder names in the private
 * "strada_user" preferences, and builds the sign-in client. onCreate sets the static instance and
 * initialises Realm, so getInstance returns null and Realm cannot be used until it has run. Every
 * call to authenticationClient or credentialsManager builds new objects. The credentials manager
 * keeps its data in its own SharedPreferencesStorage, not in "strada_user".
 */
package fr.belneria

import android.app.Application
import android.content.Context
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import fr.belneria.models.User
import io.realm.Realm

class StradaApp : Application() {

    private val preferences
        get() = getSharedPreferences("strada_user", Context.MODE_PRIVATE)

    /** The signed-in driver; empty fields when nobody signed in. */
    val user: User
        get() = User(
            preferences.getString("id", "")!!,
            preferences.getString("email", "")!!,
            preferences.getString("phone", "")!!
        )

    override fun onCreate() {
        super.onCreate()
        instance = this
        Realm.init(this)
    }

    fun saveUser(user: User) {
        preferences.edit().putString("id", user.id).putString("email", user.email)
            .putString("phone", user.phone).apply()
    }

    /**
     * Removes only the three driver keys; the name_ entries saved per card number stay.
     */
    fun clearUser() {
        preferences.edit().remove("id").remove("email").remove("phone").apply()
    }

    /** Keeps the card holder's name ("surname;first name") under the card number. */
    fun saveUserName(name: String, cardNumber: String?) {
        preferences.edit().putString("name_$cardNumber", name).apply()
    }

    /**
     * A null card number reads and writes the key "name_null".
     */
    fun getUserName(cardNumber: String?) = preferences.getString("name_$cardNumber", null)

    /** The sign-in service client; the setting strada.auth0.domain replaces its domain. */
    fun authenticationClient() = AuthenticationAPIClient(
        Auth0(
            getString(R.string.com_auth0_client_id),
            System.getProperty("strada.auth0.domain", getString(R.string.com_auth0_domain))
        )
    )

    fun credentialsManager() =
        CredentialsManager(authenticationClient(), SharedPreferencesStorage(this))

    companion object {
        private var instance: StradaApp? = null

        @JvmStatic
        fun getInstance() = instance
    }
}
