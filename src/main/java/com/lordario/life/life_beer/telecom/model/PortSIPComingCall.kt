/*
 * Describes one incoming SIP call as JSON-mapped fields, so it can be parsed with Gson and passed
 * around as Serializable.
 */
package com.lordario.life.life_beer.telecom.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only sessionId and the two exists flags are non-null; every text field may be absent.
 */
data class PortSIPComingCall(
    @SerializedName("sessionId") val sessionId: Long,
    @SerializedName("callerDisplayName") val callerDisplayName: String?,
    @SerializedName("caller") val caller: String?,
    @SerializedName("calleeDisplayName") val calleeDisplayName: String?,
    @SerializedName("callee") val callee: String?,
    @SerializedName("audioCodecNames") val audioCodecNames: String?,
    @SerializedName("videoCodecNames") val videoCodecNames: String?,
    @SerializedName("existsAudio") val existsAudio: Boolean,
    @SerializedName("existsVideo") val existsVideo: Boolean,
    @SerializedName("sipMessage") val sipMessage: String?
) : Serializable
