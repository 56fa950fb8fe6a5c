/*
 * Callback for Activity results; returning true marks the result consumed, which removes the
 * listener's registration.
 */
package com.lordario.common.activity.extension

import android.content.Intent

interface OnActivityResultListener {

    /**
     *
     * @return true if the result was consumed
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
