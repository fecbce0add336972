/*
 * Runs the card reader screen end to end under Robolectric, with a shadow USB device and the
 * Reader stub fed a card image named by the strada.card.image property. read adds the device,
 * names the image and waits until the read completes or the card is refused; send presses OK in
 * the confirmation dialog and waits for a toast or for the loader to close. Sending needs signIn
 * first, which gets an SMS code from the stub servers and stores the credentials. The four system
 * properties the tests change are saved at construction and restored after each test, when the
 * stub servers are also stopped.
 */
package fr.belneria.screens.home

import android.app.AlertDialog
import android.content.*
import android.hardware.usb.*
import com.acs.smartcard.Reader
import com.auth0.android.authentication.PasswordlessType
import fr.belneria.*
import fr.belneria.models.*
import fr.belneria.network.Webservices
import fr.belneria.stubs.StubServers
import fr.belneria.utils.CardFile.Companion.toHex
import fr.belneria.utils.RealmManager
import io.realm.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.setField
import java.io.File
import java.net.ServerSocket
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReadAndSendTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private val device = Shadow.newInstanceOf(UsbDevice::class.java)
    /**
     * Each property's value before the test, null when it was unset, so restore clears those
     * instead of setting them.
     */
    private val saved = listOf("card.image", "auth0.domain", "fleet.url", "files.url").map { "strada.$it" }
        .associateWith { System.getProperty(it) }
    private val g1 = File("stubs/cards/driver_g1.ddd").readBytes()
    private val phone = "33612345678"

    @After
    fun restore() {
        StubServers.stop()
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun state(a: ReaderActivityKotlin) = a.textViewState!!.text.toString()

    private inline fun <reified T : RealmObject> first() = Realm.getDefaultInstance().where(T::class.java).findFirst()!!

    private fun started(a: ReaderActivityKotlin) = shadowOf(a).nextStartedActivity?.component?.className

    private fun read(image: String, scan: Boolean = false): ReaderActivityKotlin {
        // 0x072F is the vendor id the Reader stub accepts, and true grants the USB permission its
        // open requires.
        setField(device, "mName", "/dev/bus/usb/001/002")
        setField(device, "mVendorId", 0x072F)
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        System.setProperty("strada.card.image", "stubs/cards/$image.ddd")
        val intent = Intent(app, ReaderActivityKotlin::class.java).putExtra("scanMode", scan)
        val a = Robolectric.buildActivity(ReaderActivityKotlin::class.java, intent).setup().get()
        // Progress 100 means a full read; the other way out is the message for a card that is not
        // a driver card.
        waitUntil { a.progressBar!!.progress == 100 || state(a) == text(R.string.state_use_driver_card) }
        return a
    }

    private fun signIn() {
        StubServers.start()
        val strada = StradaApp.getInstance()!!
        strada.authenticationClient().passwordlessWithSMS(phone, PasswordlessType.CODE).execute()
        val code = StubServers.codeFor(phone)!!
        // These saved credentials are what the screen's send uses; sendErrors clears them to make
        // it fail.
        strada.credentialsManager().saveCredentials(strada.authenticationClient().loginWithPhoneNumber(phone, code).execute())
    }

    private fun send(a: ReaderActivityKotlin, toast: String? = null) {
        (a.dialogConfirmationEnvoie as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With no toast expected the send only waits for the loader to close.
        waitUntil { if (toast == null) !a.loader.isShowing else ShadowToast.getTextOfLatestToast() == toast }
    }

    // Reading a driver card end to end, then the send dialog.
    @Test
    fun readsDriverCard() {
        val a = read("driver_g1")
        val card = "F1000000000001"
        // F_, the card number, ten digits and .DDD.
        assertTrue(a.fileName.matches(Regex("F_$card\\d{10}\\.DDD")))
        // Right after reading, the saved file holds the image's bytes unchanged.
        assertArrayEquals(g1, File(app.filesDir, a.fileName).readBytes())
        assertEquals(card, RealmManager.getCardIdentification()!!.getCardNumber()!!.getDriverIdentification())
        assertEquals(a.file.path, first<LectureHistory>().file)
        assertEquals("DUPONT;JEAN", (app as StradaApp).getUserName(card))
        assertEquals(100, a.progressBar!!.progress)
        val steps = listOf("ICC", "IC", "Card Download", "Driving Licence Info", "Faults Data", "Driver Activity Data",
            "Vehicles Used", "Places", "Current Usage", "Control Activity Data", "Specific Conditions")
        // "ICC" and "IC" keep their bare names; every other step gets the TACHO prefix, as in
        // "TACHO Places : OK".
        assertEquals(steps.map { if (it.startsWith("IC")) "$it : OK" else "TACHO $it : OK" }, a.log.readingCardSteps)
        assertTrue(a.dialogConfirmationEnvoie!!.isShowing && !a.isFinishing)
    }

    // Known versus new card; a G2 card adds its entries (types 2/3) and log steps.
    @Test
    fun knownAndNewCardWithG2() {
        assertTrue(read("driver_g1").isNewCard)
        // The same card read again is no longer new.
        assertFalse(read("driver_g1").isNewCard)
        val a = read("driver_g2")
        assertTrue(a.isNewCard)
        val g2 = File("stubs/cards/driver_g2.ddd").readBytes()
        // The G2 result inserts the image's first two entries again as type 2 after the first 3079
        // bytes: header 0002 02 0019 is file 0002, type 2, length 0x19 = 25, followed by image
        // bytes 5 to 29; 0005 02 0008 is file 0005 with bytes 35 to 42. Bytes 30 to 34, the second
        // entry's own header in the image, are not copied.
        assertEquals(toHex(g2.copyOf(3079)) + "0002020019" + toHex(g2.copyOfRange(5, 30)) + "0005020008" +
            toHex(g2.copyOfRange(35, 43)) + toHex(g2.copyOfRange(3079, g2.size)), a.resultData)
        // G2 steps are prefixed with G2 or TACHOG2 and are the last seven entries of the log.
        val g2Steps = listOf("ICC", "IC", "Application Identifier", "Card Certificate", "Card Sign Certificate",
            "CA Certificate", "Link Certificate").map { if (it.startsWith("IC")) "G2 $it : OK" else "TACHOG2 $it : OK" }
        assertEquals(g2Steps, a.log.readingCardSteps.takeLast(7))
    }

    // No reader; scan mode with logging off; a company card ends in ReadingFailedStep without a file.
    @Test
    fun noReaderScanModeLoggingOffAndCompanyCard() {
        // No USB device has been added yet, so the screen reports the reader missing.
        val noReader = Robolectric.buildActivity(ReaderActivityKotlin::class.java).setup().get()
        assertEquals(text(R.string.state_reader_missing), state(noReader))
        // Written straight into the preferences file, this turns the step log off for the reads
        // that follow.
        app.getSharedPreferences("strada_preferences", Context.MODE_PRIVATE).edit().putBoolean("logging_enabled", false).commit()
        val a = read("driver_g1", scan = true)
        // Scan mode skips the send dialog and goes home.
        assertEquals(MainActivity::class.java.name, started(a))
        assertTrue(a.isFinishing && a.dialogConfirmationEnvoie == null && a.log.readingCardSteps.isEmpty())
        // File count before the company card, to show that reading it saves nothing.
        val files = app.filesDir.list()!!.size
        val c = read("company")
        assertEquals(text(R.string.state_use_driver_card), state(c))
        assertTrue(c.resultData == null && app.filesDir.list()!!.size == files)
    }

    // Sending after a read, 200: download time on the card and in the file, history sent, home.
    @Test
    fun sendsFile() {
        signIn()
        val a = read("driver_g1")
        send(a, text(R.string.le_fichier_est_envoye_avec_succes))
        // The upload holds the bytes as read; the download time is written afterwards, as the file
        // check below shows.
        assertArrayEquals(g1, StubServers.receivedFiles[a.fileName])
        val time = a.dateTimeToHexa
        // dateTimeToHexa is the time in seconds as hex, and it must be within two minutes of now.
        assertEquals(System.currentTimeMillis() / 1000.0, time.toLong(16).toDouble(), 120.0)
        // After sending, the card is left present but unpowered, so the test powers it on again to
        // read back what was written.
        assertEquals(Reader.CARD_PRESENT, a.reader.getState(0))
        a.powerOn()
        // Selects the TACHO application, then file 050E with SELECT 00 A4 02 0C and a two-byte id.
        assertTrue(a.select(ReaderStartTask.TACHO) && a.select(byteArrayOf(0, 0xA4.toByte(), 2, 12, 2, 5, 14)))
        // READ BINARY of 4 bytes at offset 0 returns the written time followed by status 9000.
        assertEquals(time + "9000", toHex(a.transmit(byteArrayOf(0, 0xB0.toByte(), 0, 0, 4))))
        // In the saved file the same four bytes sit at offsets 875 to 878, and the rest still
        // matches the image.
        assertEquals(toHex(g1.copyOf(875)) + time + toHex(g1.copyOfRange(879, g1.size)), toHex(a.file.readBytes()))
        // The stored download date is that time, seconds times 1000, as a Date string.
        assertEquals(Date(time.toLong(16) * 1000).toString(), first<CardDownload>().date)
        assertTrue(first<LectureHistory>().sentedToTFD)
        assertEquals(MainActivity::class.java.name, started(a))
    }

    // Sending errors: 428 (no driver for the card), another code, no answer, no credentials.
    @Test
    fun sendErrors() {
        signIn()
        val a = read("driver_g2")
        // The stub files server refuses the G2 card with 428; the screen stays open, starts
        // nothing and closes its loader.
        send(a, text(R.string.Precondition_Required_no_associated_driver))
        assertTrue(!a.isFinishing && started(a) == null && !a.loader.isShowing)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            // A new api is created so that the screen sends to the changed URL.
            System.setProperty("strada.files.url", server.url("/").toString())
            a.api = Webservices.create()
            send(a, text(R.string.Erreur_de_connexion_au_serveur, "500"))
        }
        // Port 0 asks for a free port, which is released at once, so nothing listens there and the
        // connection is refused.
        System.setProperty("strada.files.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        a.api = Webservices.create()
        send(a, text(R.string.verifier_votre_connexion_internet_et_réessayer))
        assertFalse(a.loader.isShowing)
        // With no stored credentials the send ends without a toast, so only the log is checked.
        a.manager.clearCredentials()
        send(a)
        assertTrue(a.log.messages.last().contains("CredentialsManagerException"))
    }
}
