/*
 * Ends the tunnel session and the call when the invite check reports failure.
 */
package com.lordario.life.life_beer.telecom

import com.lordario.life.life_beer.renova.TutkService
import com.lordario.life.life_beer.util.LogFileUtil
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 最多等待30秒的SIP invite結果，若回報逾時就登出tunnel連線並掛斷
 */

internal suspend fun PortSIPService.checkInviteTimeout() {
    val isSipInviteSuccess = withTimeoutOrNull(timeoutInviteComing) {
        isTimeOutInviteComing()
    }
    // withTimeoutOrNull gives null once 30000 ms pass, so only an explicit false leads to logout;
    // null and true both leave the call up.
    if (isSipInviteSuccess == false) {
        LogFileUtil.appendTextToSessionLogFile(this, "Sip invite 逾時 登出tunnel連線")
        TutkService.logoutAction(this)
        hangUp()

    }

}
