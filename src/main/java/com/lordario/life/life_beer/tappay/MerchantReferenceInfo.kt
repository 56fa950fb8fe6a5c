/*
 * The merchant reference TapPay returns with a prime: the affiliate codes the card matches. The
 * `SerializedName` keys fix the JSON field names Gson writes.
 */
package com.lordario.life.life_beer.tappay

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MerchantReferenceInfo(
    @SerializedName("affiliateCodes") val affiliateCodes: List<String>,
) : Serializable
