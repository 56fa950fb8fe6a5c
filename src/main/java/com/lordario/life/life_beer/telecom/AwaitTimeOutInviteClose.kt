/*
 * Returns whatever isTimeOutInviteClose reports and adds no logic of its own.
 */
package com.lordario.life.life_beer.telecom

internal suspend fun PortSIPService.awaitTimeOutInviteClose(): Boolean {
    return isTimeOutInviteClose()
}
