// The start command's entry (see README): runs StradaApp and its launcher screen in Robolectric, the
// app's host here, with the local stand-ins running, and prints what the screen shows.
// Run by: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package fr.belneria.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.belneria.screens.auth.AuthentificationActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Starts the stub servers, sets up the authentication activity under Robolectric, drains the main
 * looper, then prints each shown, non-blank TextView.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StubServers.start()
        val activity = Robolectric.buildActivity(AuthentificationActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName} (${activity.application.javaClass.simpleName})")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("[${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
