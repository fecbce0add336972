/*
 * Robolectric smoke test: the application object must be StradaApp, and AuthentificationActivity
 * must get through setup, which drives create, start and resume, with its sign-in button reading
 * Se connecter.
 */
package fr.belneria

import android.widget.Button
import org.robolectric.RuntimeEnvironment
import fr.belneria.screens.auth.AuthentificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appAndLauncherScreenStart() {
        assertTrue(RuntimeEnvironment.getApplication() is StradaApp)
        val activity = Robolectric.buildActivity(AuthentificationActivity::class.java).setup().get()
        assertEquals("Se connecter", activity.findViewById<Button>(R.id.btnSignIn).text.toString())
    }
}
