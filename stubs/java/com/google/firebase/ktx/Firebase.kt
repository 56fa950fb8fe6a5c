/*
 * Stand-in for com.google.firebase's Kotlin entry point (not served here): the object that the
 * extension properties hang on.
 */
package com.google.firebase.ktx

object Firebase
