/*
 * Gson fills these nullable fields from the pairing_code and expires_in JSON keys.
 */
package com.zalsalia.player.model

import com.google.gson.annotations.SerializedName

data class PairingResponse(
    @SerializedName("pairing_code")
    val pairing_code: String?,
    @SerializedName("expires_in")
    val expires_in: Int?,
)
