/*
 * Card reading screen. onCreate finds the first USB device the Reader supports and asks for
 * permission if needed. openReader then opens the reader and, on one background thread, polls slot
 * 0 until a card is present before running ReaderStartTask. The reading code and the step
 * runnables share this activity's public fields: views, status, the ReadingLog, the file and the
 * identification. After a read, the send dialog hashes and encodes the file for
 * SendFileToServerCallback.
 */
package fr.belneria.screens.home

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.acs.smartcard.Reader
import com.auth0.android.authentication.storage.CredentialsManager
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import fr.belneria.R
import fr.belneria.StradaApp
import fr.belneria.models.Identification
import fr.belneria.models.LectureHistory
import fr.belneria.models.ReadingLog
import fr.belneria.network.Webservices
import fr.belneria.utils.CardFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

/** Finds the USB card reader, waits for a card, reads it (ReaderStartTask) and sends its file. */
class ReaderActivityKotlin : AppCompatActivity() {

    var progressBar: ReadingProgressBar? = null
    var textViewState: TextView? = null
    var imageViewState: ImageView? = null
    var btnBack: AppCompatImageView? = null
    /**
     * Kept so IccStepLog can close a still-open send dialog when the next reading starts.
     */
    var dialogConfirmationEnvoie: Dialog? = null
    lateinit var loader: Dialog
    lateinit var manager: CredentialsManager
    var api: Webservices? = null
    var scanMode = false
    var isNewCard = true
    var identification: Identification? = null
    var resultData: String? = null
    var fileName = ""
    var fileNameWithOutExtention = ""
    lateinit var file: File
    /**
     * One log per screen, rewritten whole under uniqueId, a random UUID made each time the
     * activity is created; each screen therefore gets its own node in reading_logs.
     */
    var log = ReadingLog()
    val databaseRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("reading_logs")
    var uniqueId = UUID.randomUUID().toString()
    /**
     * Read by the step runnables at the moment they run, so each log entry takes the value current
     * then.
     */
    var status = ""
    var dateTimeToHexa = ""
    lateinit var reader: Reader
    private val usbManager by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }
    /**
     * A single thread, so the wait loop and the reading run one after the other, off the UI
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A denied grant or a missing device shows permission_refused instead of opening.
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                openReader(device)
            } else {
                setState(this@ReaderActivityKotlin, State.permission_refused)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        progressBar = findViewById(R.id.progressBar)
        textViewState = findViewById(R.id.textViewState)
        imageViewState = findViewById(R.id.imageViewState)
        btnBack = findViewById(R.id.btnBack)
        btnBack!!.setOnClickListener { finish() }
        scanMode = intent.getBooleanExtra("scanMode", false)
        loader = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading))
            setCancelable(false)
        }
        manager = StradaApp.getInstance()!!.credentialsManager()
        api = Webservices.create()
        reader = Reader(usbManager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, the receiver is registered not exported, so only broadcasts from
            // this app reach it.
            registerReceiver(permissionReceiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(permissionReceiver, IntentFilter(ACTION_USB_PERMISSION))
        }
        val device = usbManager.deviceList.values.firstOrNull { reader.isSupported(it) }
        when {
            device == null -> setState(this, State.reader_missing)
            usbManager.hasPermission(device) -> openReader(device)
            else -> usbManager.requestPermission(
                device,
                PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE)
            )
        }
    }

    override fun onDestroy() {
        unregisterReceiver(permissionReceiver)
        executor.shutdownNow()
        reader.close()
        super.onDestroy()
    }

    /** Opens the reader, waits for a card, then reads it off the UI thread. */
    private fun openReader(device: UsbDevice) {
        reader.open(device)
        setState(this, State.insert_card)
        executor.execute {
            // Polls every 200 ms; any state other than CARD_ABSENT ends the wait, and
            // ReaderStartTask then runs on this same background thread.
            while (reader.getState(0) == Reader.CARD_ABSENT) Thread.sleep(200)
            setState(this, State.reading)
            ReaderStartTask(this).run()
        }
    }

    fun powerOn() {
        // Warm-resets the card in slot 0, then lets the reader use either T=0 or T=1.
        reader.power(0, Reader.CARD_WARM_RESET)
        reader.setProtocol(0, Reader.PROTOCOL_T0 or Reader.PROTOCOL_T1)
    }

    fun PowerOff() {
        reader.power(0, Reader.CARD_POWER_DOWN)
    }

    /** Sends a command to the card; the answer ends with its status word. */
    fun transmit(command: ByteArray): ByteArray {
        // 258 bytes fit 256 data bytes plus the two status bytes; the copy keeps only the returned
        // length, e.g. a bare 90 00 reply gives two bytes.
        val answer = ByteArray(258)
        return answer.copyOf(reader.transmit(0, command, command.size, answer, answer.size))
    }

    fun select(command: ByteArray) = ReaderStartTask.sw(transmit(command)) == 0x9000

    /** Writes the download time (seconds since 1970) to the card's Card_Download file. */
    fun SetDownloadTime(seconds: Long): Boolean {
        // Big-endian low 32 bits: 0x12345678 seconds gives 12 34 56 78.
        val time = byteArrayOf((seconds shr 24).toByte(), (seconds shr 16).toByte(), (seconds shr 8).toByte(), seconds.toByte())
        dateTimeToHexa = CardFile.toHex(time)
        // Selects TACHO, then file 050E, then runs UPDATE BINARY at offset 0; && stops at the
        // first answer that is not 9000, so nothing is written after a failed select.
        return select(ReaderStartTask.TACHO) &&
            select(ReaderStartTask.selectFile(0x050E)) &&
            ReaderStartTask.sw(transmit(byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x00, 0x04) + time)) == 0x9000
    }

    /** Writes the card file (the bytes of the hex text) in the app's storage. */
    fun createUpdateFile(name: String, hex: String?) {
        // Sets file, which the send dialog reads later, so this must run first; hex must be
        // non-null.
        file = File(filesDir, name)
        file.writeBytes(CardFile.fromHex(hex!!))
    }

    /** Asks to send the file just read; send shows the loader and uploads it with the stored credentials. */
    fun showDialogConfirmationEnvoie(h: LectureHistory) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.send_title)
            .setMessage(R.string.send_message)
            .setPositiveButton(R.string.envoyer, null)
            .setNegativeButton(R.string.annuler) { d, _ -> d.dismiss() }
            .show()
        dialogConfirmationEnvoie = dialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            loader.show()
            val bytes = file.readBytes()
            // Lowercase hex of the SHA-256 of the same bytes that are Base64-encoded without line
            // breaks; e.g. byte 0x0a becomes "0a".
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val data = Base64.encodeToString(bytes, Base64.NO_WRAP)
            manager.getCredentials(SendFileToServerCallback(this, hash, data, fileName, h))
        }
    }

    enum class State(val text: Int) {
        reader_missing(R.string.state_reader_missing),
        permission_refused(R.string.state_permission),
        insert_card(R.string.state_insert_card),
        reading(R.string.state_reading),
        use_driver_card(R.string.state_use_driver_card)
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "fr.belneria.USB_PERMISSION"

        fun setState(activity: ReaderActivityKotlin, state: State) {
            // Posts to the UI thread, so the background reading thread can call it.
            activity.runOnUiThread { activity.textViewState?.setText(state.text) }
        }
    }
}
