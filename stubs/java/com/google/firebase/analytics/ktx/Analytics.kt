/*
 * Stand-in for com.google.firebase analytics' Kotlin extension (not served here): the one
 * FirebaseAnalytics of the process.
 */
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance by lazy { FirebaseAnalytics() }

val Firebase.analytics: FirebaseAnalytics
    get() = instance
