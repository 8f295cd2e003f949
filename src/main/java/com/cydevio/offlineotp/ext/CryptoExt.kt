package com.cydevio.offlineotp.ext

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.gson.Gson
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One TOTP period. Both the counter and the seconds shown in the period derive from it.
 */
private const val STEP_MS = 30_000L

/**
 * Two hex digits per byte, so "0aff" gives two bytes. Non-hex text throws NumberFormatException.
 */
private fun String.hexToBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/**
 * [length] random digits, grouped by four for display, e.g. "1234 5678".
 */
fun randomGenerate(length: Int): String {
    val random = SecureRandom()
    // Digits are grouped only after all are joined. Length 10 gives "1234 5678 90"; length 0 gives
    // "".
    return (1..length).joinToString("") { random.nextInt(10).toString() }.chunked(4).joinToString(" ")
}

/**
 * Lower-case hex MD5 of the code's UTF-8 bytes.
 */
fun md5Randoma(code: String): String =
    MessageDigest.getInstance("MD5").digest(code.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Decrypts a scanned QR text: Base64 of AES/CBC/PKCS5Padding ciphertext, key = the bytes of the hex
 * saved under [RANDOMA_KEY], IV = the bytes of [UUID_STR]. Returns "" when it cannot.
 * The key is read from the app's preferences, so [context] is not needed for it.
 */
@Suppress("UNUSED_PARAMETER")
fun decryptReponse(context: Context, text: String): String = try {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(getValue(RANDOMA_KEY, "").hexToBytes(), "AES"),
        IvParameterSpec(UUID_STR.hexToBytes())
    )
    // Any failure, such as bad Base64, a wrong key or bad padding, falls through to the catch and
    // returns "".
    String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)))
} catch (e: Exception) {
    ""
}

/**
 * The JSON as [clazz], or null for text that is not it.
 */
fun <T> String.json2Object(clazz: Class<T>): T? = try {
    // Gson throws JsonSyntaxException on malformed text; it becomes null here.
    Gson().fromJson(this, clazz)
} catch (e: Exception) {
    null
}

/**
 * RFC 6238 TOTP (HMAC-SHA1, 30 s step, 6 digits) of [timeMillis].
 */
internal fun totp(key: ByteArray, timeMillis: Long): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(key, "HmacSHA1"))
    // The counter is the number of whole 30 s steps as an 8-byte big-endian long. At 59_000 ms the
    // counter is 1.
    val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / STEP_MS).array())
    // The low nibble of the last byte gives offset 0..15. The 4 bytes read from it fit in the
    // 20-byte SHA-1 result.
    val offset = hash.last().toInt() and 0xf
    // Clearing the sign bit keeps the value non-negative before the modulo, so the result is
    // 0..999_999.
    val code = (ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000
    // 42 becomes "000042", so the code always has six digits.
    return code.toString().padStart(6, '0')
}

/**
 * Gives the block, on the main thread, the current one-time password ("" before activation) and the
 * whole seconds already gone in its 30 s period; the clock is corrected by the saved [DELTA_TIME].
 */
fun genEtoken(block: (etoken: String, deltatime: Int) -> Unit) {
    val key = getValue(RANDOMA_KEY, "")
    // The saved offset moves every derived value, both the code and the seconds in the period.
    val now = System.currentTimeMillis() + getValue(DELTA_TIME, 0L)
    val etoken = if (key.isEmpty()) "" else totp(key.hexToBytes(), now)
    // 12_345 ms into the period gives 12.
    val deltatime = (now % STEP_MS / 1000).toInt()
    // Already on the main thread, the block runs before this returns. Otherwise it runs later,
    // with values computed now.
    if (Looper.myLooper() == Looper.getMainLooper()) block(etoken, deltatime)
    else Handler(Looper.getMainLooper()).post { block(etoken, deltatime) }
}
