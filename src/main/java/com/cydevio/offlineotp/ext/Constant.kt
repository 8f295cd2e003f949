/*
 * Declares top-level compile-time string constants shared across the app, mostly key names and one
 * preferences name, so callers use one spelling for each stored value.
 */
package com.cydevio.offlineotp.ext

const val SHARED_APP_PROTECT_TYPE = "app_protect_type"
const val SHARE_PREFRENS_NAME = "cydevio_offline"
const val USERNAME_KEY = "username_key"
const val USERID_KEY = "userid_key"
const val DELTA_TIME = "delta_time"
const val KEY_IS_FINGER_CHANGE = "is_finger_change"
const val UUID_STR = "378BF88B76D1B867223AF73EF357B81D"
const val RANDOMA_KEY = "rondoma_key"
const val GESTURE_ERROR_COUNT= "app_gesture_error_count"
const val SHOW_PREMISSION = "show_premission"
const val FINGER_ID = "fingerprint_id"
const val GESTURE = "gesture"
