/*
 * A set system property always wins, so tests can point the backend at a local server; otherwise a
 * missing meta-data key throws at the !!.
 */
package fr.belneria.utils

import android.content.Context
import android.content.pm.PackageManager

/** The backend address: the system property strada.backend.url when set, else the manifest's meta-data. */
class Settings(private val context: Context) {

    @Throws(PackageManager.NameNotFoundException::class)
    fun getBackendUrl(): String = System.getProperty("strada.backend.url")
        ?: context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("fr.belneria.BACKEND_URL")!!
}
