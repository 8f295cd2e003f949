/*
 * Subclasses implement three outcome handlers, and only onError receives a text.
 */
package com.cydevio.offlineotp.finger

/**
 * 指纹认证结果回调
 */
abstract class SimpleFingerCheckCallback {
    abstract fun onSucceed()

    abstract fun onCancel()

    abstract fun onError(error: String)
}
