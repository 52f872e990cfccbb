/*
 * Obscures strings reversibly: encodeString XORs their GBK bytes with 8, then Base64-encodes the
 * result without line breaks, and decodeString removes the Base64 layer before applying the same
 * XOR.
 */
package io.dcloud.uniapp.util

import android.util.Base64
import java.nio.charset.Charset

object EncryptionUtils {
    // XORs every GBK-encoded byte with 8; applying it twice restores the input
    private fun encryptString(str: String): String {
        return String(str.toByteArray(Charset.forName("GBK"))
            .map { (it.toInt() xor 8).toByte() }
            .toByteArray(), Charset.forName("GBK"))
    }

    fun decodeString(str: String): String {
        // Base64 comes off first because encodeString applied the XOR before encoding.
        return encryptString(
            String(
                Base64.decode(str, Base64.NO_WRAP),
                Charsets.UTF_8
            )
        )
    }

    fun encodeString(str: String): String {
        return String(
            Base64.encode(
                encryptString(str).toByteArray(Charset.forName("GBK")),
                Base64.NO_WRAP
            ), Charsets.UTF_8
        )
    }
}
