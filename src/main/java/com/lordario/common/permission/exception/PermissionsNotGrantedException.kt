/*
 * An exception that carries the denied permissions and lists their names in its message.
 */
package com.lordario.common.permission.exception

import com.lordario.common.permission.model.Permission

class PermissionsNotGrantedException(val permissions: List<Permission>) : Exception("Permissions not granted: ${permissions.joinToString { it.permission }}")
