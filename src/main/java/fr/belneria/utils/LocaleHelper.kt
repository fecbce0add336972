/*
 * Builds a context carrying the saved language and also makes that language the JVM default, so
 * both resource lookups through the returned context and default-locale formatting follow it.
 */
package fr.belneria.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    /** The context set to the saved language (French unless another was saved). */
    fun onAttach(context: Context): Context {
        val locale = Locale(SharedPreferencesUtils.getLanguage())
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
