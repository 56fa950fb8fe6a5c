/*
 * Base AppCompat activity whose constructor passes the layout resource to the superclass, which
 * sets it as the content view.
 */
package com.lordario.life.life_beer

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity(@LayoutRes contentLayoutId: Int) : AppCompatActivity(contentLayoutId) {
    companion object {
        private const val TAG = "BaseActivity"
    }
}
