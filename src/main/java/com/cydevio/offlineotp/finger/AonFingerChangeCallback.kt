/*
 * Abstract class with one no-argument method that subclasses implement to be notified.
 */
package com.cydevio.offlineotp.finger

/**
 * 系统指纹数据变化回调
 */
abstract class AonFingerChangeCallback {
    abstract fun onFingerDataChange()
}
