/*
 * Copies a map of values into an Intent. Each value is routed to the putExtra overload for its
 * runtime type, and unsupported types are skipped with a warning. The intent is returned, so calls
 * can be chained.
 */
package com.lordario.common.intent.extension

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import java.io.Serializable

private const val TAG = "IntentExtension"

fun Intent.putExtras(extras: Map<String, Any?>?): Intent {
    // A null map leaves the intent untouched.
    if (extras == null) return this
    extras.forEach {
        // Branch order decides the overload. A null value matches the first nullable branch,
        // Bundle?, so it is stored as a null Bundle. String is matched before CharSequence.
        // Parcelable is matched before Serializable, so a class implementing both is stored as
        // Parcelable.
        when (val value = it.value) {
            is Int -> putExtra(it.key, value)
            is Byte -> putExtra(it.key, value)
            is Char -> putExtra(it.key, value)
            is Long -> putExtra(it.key, value)
            is Float -> putExtra(it.key, value)
            is Short -> putExtra(it.key, value)
            is Double -> putExtra(it.key, value)
            is Boolean -> putExtra(it.key, value)
            is Bundle? -> putExtra(it.key, value)
            is String? -> putExtra(it.key, value)
            is IntArray? -> putExtra(it.key, value)
            is ByteArray? -> putExtra(it.key, value)
            is CharArray? -> putExtra(it.key, value)
            is LongArray? -> putExtra(it.key, value)
            is FloatArray? -> putExtra(it.key, value)
            is Parcelable? -> putExtra(it.key, value)
            is ShortArray? -> putExtra(it.key, value)
            is DoubleArray? -> putExtra(it.key, value)
            is BooleanArray? -> putExtra(it.key, value)
            is CharSequence? -> putExtra(it.key, value)
            is Serializable? -> putExtra(it.key, value)
            else -> Log.w(TAG, "Intent.putExtras: value type with key(${it.key}) not support, skip put this extra.")
        }
    }
    return this
}
