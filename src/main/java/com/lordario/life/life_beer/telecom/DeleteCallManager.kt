/*
 * A suspending wrapper that simply calls DeleteCallManager on the service's sdk.
 */
package com.lordario.life.life_beer.telecom

/**
 * function used for ending ongoing call
 */
internal suspend fun PortSIPService.deleteCallManager() {
    sdk.DeleteCallManager()
}
