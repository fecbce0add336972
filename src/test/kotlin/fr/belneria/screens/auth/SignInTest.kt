/*
 * Drives the sign-in screens in Robolectric against the stub servers started before each test: the
 * welcome screen, the phone-number entry, the one-time-code screen and the screen each outcome
 * starts. The helpers run in a fixed order: otp builds the code screen and waits for its loader to
 * close, then signIn types a code, presses validate, waits again and returns the next started
 * activity or null. The user, the toast text and the app are read again on each access, so
 * assertions see the state after the last step. The failure test points the fleet URL system
 * property at its own server and puts it back afterwards.
 */
package fr.belneria.screens.auth

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import fr.belneria.R
import fr.belneria.StradaApp
import fr.belneria.models.LectureHistory
import fr.belneria.models.LoginHistory
import fr.belneria.screens.home.MainActivity
import fr.belneria.screens.home.ReaderActivityKotlin
import fr.belneria.stubs.StubServers
import fr.belneria.utils.Constants
import fr.belneria.utils.RealmManager
import fr.belneria.utils.SharedPreferencesUtils
import fr.belneria.waitUntil
import me.relex.circleindicator.CircleIndicator3
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The number the stub servers sign in as driver d-100, as the tests below assert.
     */
    private val phone = "+33612345678"
    private val app get() = RuntimeEnvironment.getApplication()
    private val user get() = StradaApp.getInstance()!!.user
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun servers() = StubServers.start()

    /**
     * Waiting for the loader to hide keeps the test from typing a code while the screen is still
     * busy; the second overload fills the numTelephone extra this screen reads.
     */
    private fun otp(intent: Intent) =
        Robolectric.buildActivity(OtpActivity::class.java, intent).setup().get().also { waitUntil { !it.loader.isShowing } }

    private fun otp(number: String) = otp(Intent(app, OtpActivity::class.java).putExtra("numTelephone", number))

    /** Types the code, validates it and returns the screen started, if any. */
    private fun signIn(otp: OtpActivity, code: String = StubServers.codeFor(otp.numTelephone)!!): Intent? {
        // The default code is the one the stub server issued for this screen's number, and the
        // default throws if none was issued.
        otp.findViewById<EditText>(R.id.inputCode).setText(code)
        otp.findViewById<Button>(R.id.btnValidateCode).performClick()
        waitUntil { !otp.loader.isShowing }
        // Null means nothing was started, which is how an error toast or a pending dialog shows up
        // in the tests below.
        return shadowOf(otp).nextStartedActivity
    }

    @Test // welcome pages and indicator, sign in, sign-up dialog to the store, EXIT closes
    fun welcomeScreen() {
        val activity = Robolectric.buildActivity(AuthentificationActivity::class.java).setup().get()
        // Three welcome pages, with one indicator dot per page.
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.viewPage).adapter!!.itemCount)
        assertEquals(3, activity.findViewById<CircleIndicator3>(R.id.indicator).childCount)
        activity.findViewById<Button>(R.id.btnSignIn).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.btnSignUp).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.lblLinkPlayStore).performClick()
        // The store link is checked only by its market: scheme.
        assertEquals("market", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // Both must be false: following the link closes the sign-up dialog but leaves the welcome
        // screen open.
        assertFalse(dialog.isShowing || activity.isFinishing)
        val exit = Intent(app, AuthentificationActivity::class.java).putExtra(Constants.EXIT, true)
        // With the EXIT extra the screen is already finishing when setup returns, before any user
        // action.
        assertTrue(Robolectric.buildActivity(AuthentificationActivity::class.java, exit).setup().get().isFinishing)
    }

    @Test // number (empty refused) -> SMS code -> driver d-100 without history -> products -> first scan
    fun signInBySmsCode() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // An empty number is refused with a toast and starts nothing.
        auth.findViewById<Button>(R.id.btnSendCode).performClick()
        assertEquals(auth.getString(R.string.phone_required), toast)
        assertNull(shadowOf(auth).nextStartedActivity)
        auth.findViewById<EditText>(R.id.inputPhone).setText(phone)
        auth.findViewById<Button>(R.id.btnSendCode).performClick()
        // The intent the number screen started is reused, so the code screen gets the typed
        // number.
        val otp = otp(shadowOf(auth).nextStartedActivity)
        val next = signIn(otp)!!
        assertEquals(ReaderActivityKotlin::class.java.name, next.component!!.className)
        // scanMode true: a driver with no reading history goes straight to a first scan.
        assertTrue(next.getBooleanExtra("scanMode", false))
        assertEquals("d-100", user.id)
        assertTrue(SharedPreferencesUtils.isLoggedIn() && otp.isFinishing)
    }

    @Test // OtpAuthCallback history branch: newest reading's file restores the card, then home
    fun historyRestoresNewestCard() {
        // Copies a card image into app storage and records a reading of it at the given date; the
        // newest record decides which card is restored.
        fun reading(card: String, date: Date) = File(app.filesDir, "$card.DDD").let {
            File("stubs/cards/$card.ddd").copyTo(it, true)
            RealmManager.saveHistory(LectureHistory(it.path, card, date.toString(), "jean.dupont@transports.example"))
        }
        // driver_g2 is dated at the epoch and driver_g1 now, so driver_g1 is the newest and its
        // card number F1000000000001 is expected below.
        reading("driver_g2", Date(0))
        reading("driver_g1", Date())
        // A login record for d-100 only, so no two-user dialog interrupts the sign-in.
        RealmManager.saveLoginHistory(LoginHistory("d-100", 1))
        assertEquals(MainActivity::class.java.name, signIn(otp(phone))!!.component!!.className)
        assertEquals("F1000000000001", RealmManager.getCardIdentification()!!.getCardNumber()!!.getDriverIdentification())
        assertTrue(SharedPreferencesUtils.isLoggedIn())
    }

    @Test // showDialogMultiUsers: another driver signed in here; cancel changes nothing, continue signs in
    fun twoUsersDialog() {
        // A record of d-200 makes the d-100 sign-in ask before continuing, so signIn starts
        // nothing.
        RealmManager.saveLoginHistory(LoginHistory("d-200", 1))
        val first = otp(phone)
        assertNull(signIn(first))
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        waitUntil { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        // After cancel no user is set and the first code screen starts nothing.
        assertEquals("", user.id)
        assertNull(shadowOf(first).nextStartedActivity)
        // A fresh code screen for the second attempt, now answered with continue.
        val second = otp(phone)
        assertNull(signIn(second))
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        waitUntil { second.isFinishing }
        assertEquals(ReaderActivityKotlin::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        assertEquals("d-100", user.id)
    }

    @Test // failures toast and close the loader: not in UAM, fleet 500, fleet error, wrong code, code refused
    fun failuresToast() {
        // A number the stubs do not know is refused, and the toast carries the server's message.
        assertNull(signIn(otp("+33600000000")))
        assertEquals("utilisateur n'est pas inscrit dans UAM", toast)
        val fleet = MockWebServer()
        // Kept so that finally can restore it and later tests again reach the stub fleet server.
        val stub = System.getProperty("strada.fleet.url")
        try {
            // Two answers served in order: a 500 for the first sign-in, then a connection dropped
            // at once for the second.
            fleet.enqueue(MockResponse().setResponseCode(500))
            fleet.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
            System.setProperty("strada.fleet.url", fleet.url("/").toString())
            assertNull(signIn(otp(phone)))
            assertEquals("500", toast)
            // The dropped connection's message is not fixed, so only one more toast is counted.
            val count = ShadowToast.shownToastCount()
            assertNull(signIn(otp(phone)))
            assertEquals(count + 1, ShadowToast.shownToastCount())
        } finally {
            System.setProperty("strada.fleet.url", stub)
            fleet.shutdown()
        }
        // A seven-digit code the stubs did not issue.
        assertNull(signIn(otp(phone), "1234567"))
        assertEquals("Wrong phone number or verification code.", toast)
        // An empty number fails as soon as the code screen opens, before any code is typed.
        otp("")
        assertEquals("Missing phone_number.", toast)
        assertEquals("", user.id)
    }
}
