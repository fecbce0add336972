/*
 * Reads a driver card on a worker thread. run calls read for a fixed list of files; each read
 * selects the file, pulls it in chunks of up to 255 bytes, may fetch a signature, appends records
 * to cardFile, then runs its UI step through ui and blocks until that step ends. The stream is
 * then parsed with CardFile and handed to SaveCardDataStep; any exception instead sets status and
 * runs ReadingFailedStep.
 */
package fr.belneria.screens.home

import fr.belneria.utils.CardFile
import fr.belneria.utils.RealmManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reads the driver card's files, off the UI thread, into the activity's resultData (the hex of the
 * card file). After each file its step runs on the UI thread.
 */
class ReaderStartTask(private val activity: ReaderActivityKotlin) : Runnable {

    /**
     * Grows record by record in call order; CardFile parses it back and keeps the first record for
     * each id and type.
     */
    private val cardFile = ByteArrayOutputStream()

    fun getActivity() = activity

    override fun run() {
        try {
            activity.powerOn()
            read(0x0002, 0, false, IccStepLog(activity))
            read(0x0005, 0, false, IcStepLog(activity))
            check(activity.select(TACHO))
            val applicationIdentification = read(0x0501, 0, true, null)
            // An empty file throws on the index; either way the catch below runs the failed step.
            if (applicationIdentification[0].toInt() != DRIVER_CARD) throw IOException("not a driver card")
            read(0xC100, 0, false, null)
            read(0xC108, 0, false, null)
            read(0x0520, 0, true, null)
            read(0x050E, 0, true, CardDownloadStepLog(this))
            read(0x0521, 0, true, DrivingLicenceStepLog(this))
            read(0x0502, 0, true, null)
            read(0x0503, 0, true, FaultsStepLog(activity))
            ui(DriverActivityStepStart(activity))
            read(0x0504, 0, true, DriverActivityStepLog(activity))
            ui(VehiclesUsedStepStart(activity))
            read(0x0505, 0, true, VehiclesUsedStepLog(activity))
            read(0x0506, 0, true, PlacesStepLog(activity))
            read(0x0507, 0, true, CurrentUsageStepLog(this))
            read(0x0508, 0, true, ControlActivityStepLog(this))
            read(0x0522, 0, true, SpecificConditionsStepLog(this))
            // A false select skips the second-generation files without failing; their records use
            // types 2 and 3.
            if (activity.select(TACHO_G2)) {
                read(0x0002, 2, false, G2IccStepLog(this))
                read(0x0005, 2, false, G2IcStepLog(this))
                read(0x0501, 2, true, G2ApplicationIdStepLog(this))
                read(0xC100, 2, false, G2CardCertificateStepLog(this))
                read(0xC101, 2, false, G2CardSignCertificateStepLog(this))
                read(0xC108, 2, false, G2CaCertificateStepLog(this))
                read(0xC109, 2, false, G2LinkCertificateStepLog(this))
            }
            val bytes = cardFile.toByteArray()
            val card = CardFile(bytes)
            // identification is null when file 0x0520 is missing or under 137 bytes, and the !!
            // then sends the reading to the failed step.
            val number = card.identification!!.getCardIdentification().getCardNumber()!!.getDriverIdentification()
            activity.resultData = CardFile.toHex(bytes)
            activity.identification = card.identification
            // With no stored card identification the left side is null, so the card counts as new.
            activity.isNewCard =
                RealmManager.getCardIdentification()?.getCardNumber()?.getDriverIdentification() != number
            ui(
                SaveCardDataStep(
                    activity,
                    card.cardDriverActivity(),
                    card.cardVehiclesUsed(),
                    card.cardDownload()
                )
            )
        } catch (e: Exception) {
            activity.status = e.toString()
            ui(ReadingFailedStep(activity))
        }
    }

    /** Selects and reads one file (and its signature) into the card file, then runs its step. */
    private fun read(id: Int, type: Int, signed: Boolean, step: Runnable?): ByteArray {
        check(activity.select(selectFile(id)))
        val data = ByteArrayOutputStream()
        while (true) {
            val offset = data.size()
            // The offset travels in two bytes: 300 (0x012C) is sent as 0x01 then 0x2C, and up to
            // 0xFF bytes are asked for.
            val answer = activity.transmit(byteArrayOf(0x00, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), 0xFF.toByte()))
            val sw = sw(answer)
            // For a 600-byte file, chunks of 255 come at offsets 0 and 255, then 90 at 510, and
            // that short chunk ends the loop; at exactly 510 bytes, a 0x6B00 answer at 510 ends it
            // instead.
            if (sw == 0x6B00) break
            if (sw != 0x9000 && sw != 0x6282) throw IOException("read %04X: %04X".format(id, sw))
            data.write(answer, 0, answer.size - 2)
            if (sw == 0x6282 || answer.size - 2 < 0xFF) break
        }
        append(id, type, data.toByteArray())
        if (signed) {
            // The first command must answer 0x9000 before the second is sent; the second answer,
            // without its status word, becomes the record of type + 1.
            check(sw(activity.transmit(byteArrayOf(0x80.toByte(), 0x2A, 0x90.toByte(), 0x00))) == 0x9000)
            val signature = activity.transmit(byteArrayOf(0x00, 0x2A, 0x9E.toByte(), 0x9A.toByte(), 0x00))
            if (sw(signature) != 0x9000) throw IOException("signature %04X".format(id))
            append(id, type + 1, signature.copyOf(signature.size - 2))
        }
        // Set before the step runs so the step can report it; ui waits, so the next read cannot
        // overwrite it first.
        activity.status = "OK"
        if (step != null) ui(step)
        return data.toByteArray()
    }

    private fun append(id: Int, type: Int, bytes: ByteArray) {
        // A five-byte header precedes the data: 300 bytes of file 0x0504, type 0, give 05 04 00 01
        // 2C.
        cardFile.write(byteArrayOf((id shr 8).toByte(), id.toByte(), type.toByte(), (bytes.size shr 8).toByte(), bytes.size.toByte()))
        cardFile.write(bytes)
    }

    /** Runs a step on the UI thread and waits for it, so that it sees this step's status. */
    private fun ui(step: Runnable) {
        val done = CountDownLatch(1)
        // countDown sits in finally so the reader is released even if the step throws; await's
        // result is ignored, so after 30 seconds the reader goes on anyway.
        activity.runOnUiThread {
            try {
                step.run()
            } finally {
                done.countDown()
            }
        }
        done.await(30, TimeUnit.SECONDS)
    }

    companion object {
        private const val DRIVER_CARD = 1
        val TACHO = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x0C, 0x06, 0xFF.toByte(), 0x54, 0x41, 0x43, 0x48, 0x4F)
        val TACHO_G2 = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x0C, 0x06, 0xFF.toByte(), 0x53, 0x4D, 0x52, 0x44, 0x54)

        /** SELECT of an elementary file by its id. */
        fun selectFile(id: Int) = byteArrayOf(0x00, 0xA4.toByte(), 0x02, 0x0C, 0x02, (id shr 8).toByte(), id.toByte())

        fun sw(answer: ByteArray) =
            (answer[answer.size - 2].toInt() and 0xFF) shl 8 or (answer[answer.size - 1].toInt() and 0xFF)
    }
}
