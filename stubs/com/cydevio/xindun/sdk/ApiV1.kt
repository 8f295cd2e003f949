// Stand-in for the gesture SDK com.cydevio.xindun.sdk, which no registry here serves: only the five calls this app makes.
package com.cydevio.xindun.sdk

import android.content.Context
import java.nio.ByteBuffer
import java.security.MessageDigest

object ApiV1 {
    private var appId = ""
    private val buf = mutableListOf<Int>()

    fun initEnv(context: Context, appId: String) {
        this.appId = appId
    }

    /** Fills [map] with this user's code for each of the size x size points and empties the buffer. */
    fun initGestureBuf(context: Context, userid: String, map: IntArray, size: Int) {
        buf.clear()
        for (i in 0 until size * size) map[i] = ByteBuffer.wrap(sha256("$appId|$userid|$i")).int
    }

    fun appendGestureBuf(context: Context, code: Int) {
        buf.add(code)
    }

    /** The converted gesture: hex SHA-256 of the user id and the appended codes; clears the buffer. */
    fun endGestureBuf(context: Context, userid: String): String {
        val hex = sha256(userid + buf.joinToString(",", ":")).joinToString("") { "%02x".format(it) }
        buf.clear()
        return hex
    }

    fun checkGesture(context: Context, userid: String, stored: String, input: String): Boolean =
        stored.isNotEmpty() && stored == input

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
}
