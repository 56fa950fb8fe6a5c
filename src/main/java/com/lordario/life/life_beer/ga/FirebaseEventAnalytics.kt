/*
 * Thin wrapper that sends analytics events once setInstance has supplied a FirebaseAnalytics
 * instance.
 */
package com.lordario.life.life_beer.ga

import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseEventAnalytics {
    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun setInstance(instance: FirebaseAnalytics) {
        firebaseAnalytics = instance
    }

    fun logEvent(eventName: String, params: Map<String, Any>? = null) {
        // Before setInstance is called, events are silently dropped because of the safe call. A
        // null map sends no parameters.
        firebaseAnalytics?.logEvent(eventName, params?.toBundle())
    }

    /**
     * Each entry becomes a key/value pair in the Bundle.
     */
    private fun Map<String, Any>.toBundle(): Bundle = bundleOf(*toList().toTypedArray())
}
