/*
 * Wraps Android error and debug logging under one fixed tag, but prints only when isPrint is true.
 */
package com.cydevio.offlineotp.ext

import android.util.Log

object AppLog{
    private val TAG = "offlineotp"
    /**
     * Fixed at false, so e and d currently never write anything.
     */
    private val isPrint = false

    fun e(msg: String){
        if (isPrint){
            Log.e(TAG, msg)
        }
    }

    fun d(msg: String){
        if (isPrint){
            Log.d(TAG, msg)
        }
    }
}
