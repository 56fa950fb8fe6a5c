/*
 * Exception with a fixed message for an Activity result other than RESULT_OK.
 */
package com.lordario.common.activity.extension

class ActivityCancelResultException : Exception("Activity return cancel result.")
