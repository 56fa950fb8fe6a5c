package com.lordario.life.life_beer.telecom

import com.lordario.life.life_beer.fcm.model.RenovaFcmCommunityCallPayload
import com.google.gson.reflect.TypeToken

/**
 * TypeToken for [RenovaFcmCommunityCallPayload] for gson
 */
class RenovaFcmCommunityCallPayloadTypeToken :
    TypeToken<RenovaFcmCommunityCallPayload>()
