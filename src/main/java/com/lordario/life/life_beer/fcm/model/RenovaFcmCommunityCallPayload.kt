/*
 * Holds the data of a community call push message. Gson fills each property from the JSON key
 * named in its SerializedName annotation when RenovaFcmMessage deserializes the message's data
 * object.
 */
package com.lordario.life.life_beer.fcm.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

/**
 * Only the time field is converted from text. It is parsed with the yyyy/MM/dd HH:mm:ss pattern
 * set in RenovaFcmMessage, so a time string in any other layout makes Gson fail. Every other value
 * stays exactly as sent.
 */
data class RenovaFcmCommunityCallPayload (
    @SerializedName("CommunityID") val communityId: String,
    @SerializedName("action") val action: RenovaFcmAction,
    @SerializedName("CalleeID") val calleeId: String,
    @SerializedName("CallerName") val callerName: String,
    @SerializedName("CallerModelID") val callerModelId: String,
    @SerializedName("CallerModelSubID") val callerModelSubId: String,
    @SerializedName("CallerID") val callerId: String,
    @SerializedName("CallerSubID") val callerSubId: String,
    @SerializedName("CallerIP") val callerIP: String,
    @SerializedName("LoginPassword") val loginPassword: String,
    @SerializedName("LoginUID") val loginUid: String,
    @SerializedName("JPG") val jpg: String,
    @SerializedName("CalleeSubID") val calleeSubId: String,
    @SerializedName("Time") val time: Date,
    @SerializedName("serial") val serial: String,
    @SerializedName("GMT") val GMT: String,
    @SerializedName("GMTiOS") val GMTiOS: String
) : Serializable

/**
 * The payload's JSON as logs take it: the LoginPassword key is dropped, so the password is never
 * written to logcat or a session log file.
 */
fun String.withoutLoginPassword(): String = JsonParser.parseString(this).withoutLoginPassword()

fun RenovaFcmCommunityCallPayload.withoutLoginPassword(): String = Gson().toJsonTree(this).withoutLoginPassword()

private fun JsonElement.withoutLoginPassword() = asJsonObject.apply { remove("LoginPassword") }.toString()
