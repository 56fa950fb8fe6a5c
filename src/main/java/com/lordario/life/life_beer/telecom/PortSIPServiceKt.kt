/*
 * Timeout constants for the telecom package, visible from Java as PortSIPServiceKt.
 */
@file:JvmName("PortSIPServiceKt")

package com.lordario.life.life_beer.telecom

const val timeoutWithFCM = 40

const val timeoutInviteClose = 60000L

const val timeoutInviteComing = 30000L

const val timeoutCalleeSubId = 3000L
