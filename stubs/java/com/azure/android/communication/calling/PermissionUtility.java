/*
 * Stand-in for the calling SDK's permission check (the SDK is not served here): audio actions need
 * RECORD_AUDIO, video actions CAMERA.
 */
package com.azure.android.communication.calling;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

final class PermissionUtility {
    private PermissionUtility() {
    }

    static void throwIfNotAppropriatePermissions(Context context, boolean audio, boolean video) {
        require(context, audio, Manifest.permission.RECORD_AUDIO);
        require(context, video, Manifest.permission.CAMERA);
    }

    private static void require(Context context, boolean needed, String permission) {
        if (needed && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(permission + " is not granted");
        }
    }
}
