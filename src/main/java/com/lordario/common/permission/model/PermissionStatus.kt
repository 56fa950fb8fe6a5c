/*
 * Maps Android's package-manager grant codes onto a two-value enum.
 */
package com.lordario.common.permission.model

import android.content.pm.PackageManager

enum class PermissionStatus(val id: Int) {
    GRANTED(PackageManager.PERMISSION_GRANTED),
    DENIED(PackageManager.PERMISSION_DENIED);

    companion object {
        /**
         * Any code other than PERMISSION_GRANTED, including unknown values, yields DENIED.
         */
        fun fromId(id: Int) =
            if (id == PackageManager.PERMISSION_GRANTED) GRANTED else DENIED
    }
}
