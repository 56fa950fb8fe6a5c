/*
 * Wraps a click listener so that clicks arriving within a time window after an accepted click are
 * dropped.
 */
package com.lordario.common.view.extension

import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun View.setOnClickListenerDebounced(
    debounceTimeMillis: Long = 300L,
    onClickListener: View.OnClickListener,
) {
    // Shared by every click on this view. The listener lambda and the coroutine both capture it.
    var clickable = true
    setOnClickListener {
        if (clickable) {
            onClickListener.onClick(it)
            // Ignore further clicks until the debounce time has passed
            clickable = false
            CoroutineScope(Dispatchers.Main).launch {
                // With the default of 300, a second click 200 ms later is ignored, and one 350 ms
                // later is handled.
                delay(debounceTimeMillis)
                clickable = true
            }
        }
    }
}
