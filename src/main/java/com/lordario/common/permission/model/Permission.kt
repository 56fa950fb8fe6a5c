/*
 * Pairs a permission name with its grant status as one value.
 */
package com.lordario.common.permission.model

data class Permission(
    val permission: String,
    val permissionStatus: PermissionStatus,
)
