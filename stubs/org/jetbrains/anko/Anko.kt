// Stand-in for Anko's intentFor/newTask/startActivity, which no registry here serves: only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    putExtras(Intent(this, T::class.java), params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor<T>(*params))

fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/** Puts each pair as an extra; only the value types this app passes. */
@PublishedApi
internal fun putExtras(intent: Intent, params: Array<out Pair<String, Any?>>): Intent {
    // Anko also accepts Float, Double, Serializable, Parcelable and arrays; this stub throws.
    for ((key, value) in params) when (value) {
        null -> intent.putExtra(key, null as String?)
        is Int -> intent.putExtra(key, value)
        is Boolean -> intent.putExtra(key, value)
        is String -> intent.putExtra(key, value)
        is Long -> intent.putExtra(key, value)
        else -> throw IllegalArgumentException("Intent extra $key has unsupported type ${value.javaClass.name}")
    }
    return intent
}
