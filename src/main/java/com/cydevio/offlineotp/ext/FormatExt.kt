package com.cydevio.offlineotp.ext

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * e.g. 12897485 -> "12.3MB"; B, KB, MB or GB with one decimal.
 */
fun sizeFormatString(size: Long): String {
    var value = size.toDouble()
    var unit = 0
    // The unit index stops at 3, so 5 TB shows as "5120.0GB".
    while (value >= 1024 && unit < 3) {
        value /= 1024
        unit++
    }
    // Locale.US keeps a dot as the decimal mark on every device.
    return String.format(Locale.US, "%.1f%s", value, arrayOf("B", "KB", "MB", "GB")[unit])
}

/**
 * "yyyy-MM-dd HH:mm" in the device's time zone.
 */
fun getCurrentTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(millis))
