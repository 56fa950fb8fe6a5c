/*
 * Holds the data from a successful prime request. The `SerializedName` keys fix the JSON field
 * names Gson writes, and `Serializable` allows the object to be passed as an Intent extra.
 */
package com.lordario.life.life_beer.tappay

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TapPayPrimeResult(
    @SerializedName("prime") val prime: String,
    @SerializedName("cardInfo") val cardInfo: TapPayCardInfo,
    @SerializedName("cardIdentifier") val cardIdentifier: String,
    @SerializedName("merchantReferenceInfo") val merchantReferenceInfo: MerchantReferenceInfo,
) : Serializable
