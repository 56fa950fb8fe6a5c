/*
 * The card details TapPay returns with a prime: the card's bin code and last four digits. The
 * `SerializedName` keys fix the JSON field names Gson writes.
 */
package com.lordario.life.life_beer.tappay

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TapPayCardInfo(
    @SerializedName("binCode") val binCode: String,
    @SerializedName("lastFour") val lastFour: String,
) : Serializable
