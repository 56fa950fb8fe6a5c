/*
 * Lists the push actions, and Gson maps each JSON action name to its constant.
 */
package com.lordario.life.life_beer.fcm.model

import com.google.gson.annotations.SerializedName

enum class RenovaFcmAction {
    @SerializedName("CommunityCall") COMMUNITY_CALL,
    @SerializedName("CommunityMessage") COMMUNITY_MESSAGE
}
