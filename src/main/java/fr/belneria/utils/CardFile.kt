/*
 * Parses the reader's record stream back into files keyed by id and type, then builds the app's
 * models from the type-0 records of a few ids. The constructor does all the parsing. The accessors
 * only look up the map and decode fixed offsets, returning null when a file is missing or too
 * short.
 */
package fr.belneria.utils

import fr.belneria.models.CardDownload
import fr.belneria.models.CardDriverActivity
import fr.belneria.models.CardHolderName
import fr.belneria.models.CardIdentification
import fr.belneria.models.CardNumber
import fr.belneria.models.CardVehiclesUsed
import fr.belneria.models.DriverCardHolderIdentification
import fr.belneria.models.Identification
import java.nio.charset.StandardCharsets
import java.util.Date

/**
 * A driver card file (.DDD): for each card file its 2-byte id, 1-byte type (0 data, 1 signature,
 * 2/3 for the second generation), 2-byte length, then its bytes.
 */
class CardFile(bytes: ByteArray) {

    private val files = HashMap<Int, ByteArray>()

    init {
        var offset = 0
        // With fewer than five bytes left, parsing ends, so a truncated header is ignored; a
        // length running past the end throws in copyOfRange.
        while (offset + 5 <= bytes.size) {
            val id = u16(bytes, offset)
            val length = u16(bytes, offset + 3)
            // The key packs id and type: file 0x0520 type 0 is 0x052000, and its signature is
            // 0x052001.
            val key = id shl 8 or (bytes[offset + 2].toInt() and 0xFF)
            files.putIfAbsent(key, bytes.copyOfRange(offset + 5, offset + 5 + length))
            offset += 5 + length
        }
    }

    private fun data(id: Int) = files[id shl 8]

    /** Identification 0520: Card_Identification (65 bytes) then DriverCardHolderIdentification. */
    val identification: Identification? = data(0x0520)?.takeIf { it.size >= 137 }?.let {
        // The card number is 14 characters from byte 1; the names take 36 bytes each at 65 and
        // 101, ending at 137, hence the size check.
        Identification(
            CardIdentification(CardNumber(String(it, 1, 14, StandardCharsets.ISO_8859_1).trim())),
            DriverCardHolderIdentification(CardHolderName(text(it, 65), text(it, 101)))
        )
    }

    fun cardDriverActivity() = data(0x0504)?.let { CardDriverActivity(it) }

    fun cardVehiclesUsed() = data(0x0505)?.let { CardVehiclesUsed(it) }

    /** Card_Download 050E: seconds since 1970 on 4 bytes. */
    fun cardDownload() = data(0x050E)?.takeIf { it.size >= 4 }?.let {
        // Four big-endian bytes: 00 00 0E 10 is 3600 seconds, so Date(3600000).
        CardDownload(Date((u16(it, 0).toLong() shl 16 or u16(it, 2).toLong()) * 1000).toString())
    }

    companion object {
        private fun u16(bytes: ByteArray, offset: Int) =
            (bytes[offset].toInt() and 0xFF) shl 8 or (bytes[offset + 1].toInt() and 0xFF)

        /** A name field: a code page byte, then 35 characters padded with spaces. */
        private fun text(bytes: ByteArray, offset: Int) =
            String(bytes, offset + 1, 35, StandardCharsets.ISO_8859_1).trim()

        fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

        /**
         * Two hex digits per byte; an odd trailing digit is dropped, and non-hex input throws
         * NumberFormatException.
         */
        fun fromHex(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
