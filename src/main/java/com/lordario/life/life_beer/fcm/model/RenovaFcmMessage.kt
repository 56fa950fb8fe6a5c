/*
 * Wraps a push message as an action plus a typed data payload, and builds the community call form
 * from raw JSON.
 */
package com.lordario.life.life_beer.fcm.model

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.io.Serializable

data class RenovaFcmMessage<T> (
    @SerializedName("action") val action: RenovaFcmAction,
    @SerializedName("data") val data: T
    ) : Serializable
{
    companion object
    {
        fun deserializeCommunityCallMessage(json: String): RenovaFcmMessage<RenovaFcmCommunityCallPayload>
        {
            // TypeToken keeps the generic argument that erasure drops, so Gson builds a payload
            // object rather than a map.
            val type = object : TypeToken<RenovaFcmMessage<RenovaFcmCommunityCallPayload>>() {}.type
            val gson = GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss").create()

            // Malformed JSON or an unparseable date makes Gson throw.
            return gson.fromJson(json, type)
        }
    }
}
