/*
 * Stand-in for the USB smart-card reader library and the card in the reader (a device).
 * The card is a .DDD card image named by the system property strada.card.image: entries of a
 * 2-byte file id, a 1-byte type (0 data, 1 its signature; 2 and 3 the same for the second
 * generation application), a 2-byte length and the bytes. No property or no such file: no card.
 * The card answers the APDUs from the image's files; writes stay in memory, never in the file.
 */
package com.acs.smartcard

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.File

class Reader(private val manager: UsbManager) {
    companion object {
        const val CARD_ABSENT = 1
        const val CARD_PRESENT = 2
        const val CARD_POWERED = 6
        const val CARD_POWER_DOWN = 0
        const val CARD_COLD_RESET = 1
        const val CARD_WARM_RESET = 2
        const val PROTOCOL_T0 = 1
        const val PROTOCOL_T1 = 2

        private val TACHO = bytes(0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F)
        private val TACHO_G2 = bytes(0xFF, 0x53, 0x4D, 0x52, 0x44, 0x54)
        private val MF_FILES = setOf(0x0002, 0x0005)
        private val ATR = bytes(0x3B, 0x80, 0x80, 0x01, 0x01)

        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        private fun sw(word: Int) = bytes(word shr 8, word and 0xFF)
    }

    private class CardFile(val id: Int, val type: Int, val data: ByteArray)

    private var opened = false
    private var card: List<CardFile>? = null
    private var powered = false
    private var dfType = -1 // type of the current application's data files: 0 TACHO, 2 TACHO_G2, -1 MF
    private var current = -1 // index of the current EF in the card's files
    private var hashed = -1 // index of the EF of the last PERFORM HASH OF FILE

    fun isSupported(device: UsbDevice): Boolean = device.vendorId == 0x072F

    fun open(device: UsbDevice) {
        require(manager.hasPermission(device)) { "No permission for USB device ${device.deviceName}" }
        val image = System.getProperty("strada.card.image")?.let(::File)?.takeIf { it.isFile }
        card = image?.let { parse(it.readBytes()) }
        opened = true
        powered = false
    }

    fun isOpened(): Boolean = opened

    fun close() {
        opened = false
        card = null
        powered = false
    }

    /**
     * Every slot number gets the same answer, because this stub models one slot holding the card
     * image, while the ACS library reports the slot asked for.
     */
    fun getState(slotNum: Int): Int = when {
        card == null -> CARD_ABSENT
        powered -> CARD_POWERED
        else -> CARD_PRESENT
    }

    /**
     * Powering on returns the same fixed five-byte ATR for every image, where the library returns
     * the ATR of the card in the slot.
     */
    fun power(slotNum: Int, action: Int): ByteArray? {
        checkNotNull(card) { "No card in slot $slotNum" }
        powered = action != CARD_POWER_DOWN
        dfType = -1
        current = -1
        hashed = -1
        return if (powered) ATR.copyOf() else null
    }

    fun setProtocol(slotNum: Int, preferredProtocols: Int): Int =
        if (preferredProtocols and PROTOCOL_T1 != 0) PROTOCOL_T1 else PROTOCOL_T0

    fun transmit(slotNum: Int, sendBuffer: ByteArray, sendBufferLength: Int, recvBuffer: ByteArray, recvBufferLength: Int): Int {
        check(powered) { "Card in slot $slotNum not powered" }
        val response = answer(sendBuffer.copyOf(sendBufferLength))
        require(response.size <= recvBufferLength) { "Receive buffer too small: ${response.size} bytes needed" }
        response.copyInto(recvBuffer)
        return response.size
    }

    private fun parse(image: ByteArray): List<CardFile> {
        fun u(i: Int) = image[i].toInt() and 0xFF
        val files = mutableListOf<CardFile>()
        var i = 0
        while (i + 5 <= image.size) {
            val end = minOf(image.size, i + 5 + (u(i + 3) shl 8 or u(i + 4)))
            files += CardFile(u(i) shl 8 or u(i + 1), u(i + 2), image.copyOfRange(i + 5, end))
            i = end
        }
        return files
    }

    private fun answer(apdu: ByteArray): ByteArray {
        fun u(i: Int) = if (i < apdu.size) apdu[i].toInt() and 0xFF else 0
        val header = u(0) shl 24 or (u(1) shl 16) or (u(2) shl 8) or u(3)
        val offset = u(2) shl 8 or u(3)
        val body = apdu.drop(5).take(u(4)).toByteArray()
        return when {
            header == 0x00A4040C -> selectApplication(body)
            header == 0x00A4020C -> selectFile(u(5) shl 8 or u(6))
            header ushr 16 == 0x00B0 -> read(offset, if (u(4) == 0) 256 else u(4))
            header ushr 16 == 0x00D6 -> update(offset, body)
            header == 0x802A9000.toInt() -> sw(0x9000).also { hashed = current }
            header == 0x002A9E9A -> signature()
            else -> sw(0x6D00)
        }
    }

    private fun selectApplication(aid: ByteArray): ByteArray {
        val type = when {
            aid.contentEquals(TACHO) -> 0
            aid.contentEquals(TACHO_G2) -> 2
            else -> return sw(0x6A82)
        }
        if (card!!.none { it.type / 2 == type / 2 && it.id !in MF_FILES }) return sw(0x6A82)
        dfType = type
        current = -1
        return sw(0x9000)
    }

    private fun selectFile(id: Int): ByteArray {
        val type = if (id in MF_FILES) 0 else dfType
        val index = card!!.indexOfFirst { it.id == id && it.type == type }
        if (index < 0) return sw(0x6A82)
        current = index
        return sw(0x9000)
    }

    private fun read(offset: Int, length: Int): ByteArray {
        val data = card!!.getOrNull(current)?.data ?: return sw(0x6986)
        if (offset >= data.size) return sw(0x6B00)
        val end = minOf(data.size, offset + length)
        return data.copyOfRange(offset, end) + sw(if (end - offset == length) 0x9000 else 0x6282)
    }

    private fun update(offset: Int, bytes: ByteArray): ByteArray {
        val data = card!!.getOrNull(current)?.data ?: return sw(0x6986)
        if (offset + bytes.size > data.size) return sw(0x6B00)
        bytes.copyInto(data, offset)
        return sw(0x9000)
    }

    private fun signature(): ByteArray {
        val file = card!!.getOrNull(hashed)
        val signature = card!!.getOrNull(hashed + 1)
        if (file == null || signature == null || signature.id != file.id || signature.type != file.type + 1) return sw(0x6985)
        return signature.data + sw(0x9000)
    }
}
