/*
 * Turns startActivityForResult into a suspend call: the Activity must forward onActivityResult to
 * dispatchActivityResult, which hands it to each listener kept for that Activity in a weak map;
 * a listener resumes or cancels its waiting coroutine and is removed once it consumes the result.
 */
package com.lordario.common.activity.extension

import android.app.Activity
import android.content.Intent
import com.lordario.common.intent.extension.putExtras
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.random.Random

/**
 * Weak keys let a destroyed Activity and its listeners be collected; each Activity keeps a list,
 * so a later registration waits beside an earlier one.
 */
private val externalOnActivityResultListenerMap =
    WeakHashMap<Activity, MutableList<OnActivityResultListener>>()

fun Activity.dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    getOnActivityResultListeners().forEach {
        it.onActivityResult(requestCode, resultCode, data)
    }
}

/**
 * Registers the listener before launching T, so the result cannot arrive unseen; RESULT_OK yields
 * the data Intent, and any other code cancels with ActivityCancelResultException.
 */
suspend inline fun <reified T : Activity> Activity.startActivityForResultSuspend(extras: Map<String, Any> = emptyMap()): Intent? =
    suspendCancellableCoroutine { continuation ->
        val randomRequestCode = abs(Random.nextInt())
        addOnActivityResultListener(object : OnActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {

                if (requestCode == randomRequestCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        continuation.resume(data)
                    } else {
                        continuation.cancel(ActivityCancelResultException())
                    }
                    return true
                }

                return false
            }
        })

        Intent(this, T::class.java).putExtras(extras).let {
            startActivityForResult(it, randomRequestCode)
        }
    }

private fun Activity.getOnActivityResultListeners(): List<OnActivityResultListener> {
    return externalOnActivityResultListenerMap.filter { it.key == this }.flatMap { it.value }
}

fun Activity.addOnActivityResultListener(onActivityResultListener: OnActivityResultListener) {
    externalOnActivityResultListenerMap.getOrPut(this) { mutableListOf() } += object : OnActivityResultListener {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            val consume = onActivityResultListener.onActivityResult(requestCode, resultCode, data)
            if (consume) {
                // Only this wrapper leaves the Activity's list; other registrations stay.
                externalOnActivityResultListenerMap[this@addOnActivityResultListener]?.remove(this)
            }
            return true
        }
    }
}
