/*
 * Pairing status result, carrying a status string and an optional Screen.
 */
package com.zalsalia.player.model

data class PairingStatusResponse(
    val status: String?,
    val screen: Screen?,
)
